package hma.chunkengine;

import hma.farmcraft.AppRenderer;
import hma.farmcraft.SaveSystem;
import hma.gameengine.GL2Vector;

public class Voxel extends PhysicsObject{

	public GL2Vector deployPos;
	public long expire=-1;
	public long nextDeploy=-1;
	public int deploy = -1;
	private float shade;

	public Voxel(AppRenderer renderer) {
		super(renderer);
		
		// Lifetime is randomised so voxels do not all vanish together. Expiry falls between 2000
		// and 5000 TIME units after creation.
		expire = AppRenderer.TIME+2000+(long)(Math.random()*3000);
		object = renderer.getObject(renderer, "voxel.obj", null);
		//initial heading
		heading = new GL2Vector(0,0,-0.1f);
		//circle to represend the item in space for collisions etc
		_circleRadious = (object.data[0].max.x-object.data[0].min.x)/2f * 0.8f; 
		
		//movement settings
		_elasticity = 0.1f; //low = bouncy, high = stopper

		_density = 0.8f;
		
		advancedCollisionEnabled=false;
		
		//creates the collision mask for movement
		registerForCollision(renderer, _circleRadious/0.2f);
		shade=0.6f+(float)(Math.random()*0.4f);
		calcPhysicsValues();	
	}

	@Override
	public void draw(AppRenderer renderer) {
		super.draw(renderer);
		
		if (expire<AppRenderer.TIME){
			remove(renderer);
			//check that selected item is still available.
			if (renderer.inventory.quickAccess.getSelected()!=null){
				
				renderer.inventory.quickAccess.setSelected(renderer, renderer.inventory.quickAccess.getSelected());
			}
		}
	}

	@Override
	public void save(AppRenderer renderer, SaveSystem save) throws Exception {}

}
