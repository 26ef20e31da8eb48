/*
 * A floating task pin placed at a farmer task object's position, showing one icon (grab, sheer,
 * water, pickaxe or feed) chosen by setType. Each draw call lifts the pin to the top of the
 * owner's model, turns it toward the camera and removes the pin once the owner has lost its
 * parent. Touching the pin asks the farmer to set up a job of the pin's type on the owner; for the
 * pickaxe type, the job goes to bushes found at the owner's cell instead.
 */
package hma.farmcraft;

import android.util.Log;

import hma.chunkengine.Chunk;
import hma.chunkengine.ChunkObject;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Vector;

import java.util.ArrayList;

public class ObjPin extends ChunkObject implements GL2Input.GL2InputEventHandler {

	/**
	 * Type codes that are also passed to the farmer as job types; ObjPlant compares ObjPin._TYPE_*
	 * against the job type in onFarmerTask.
	 */
	static final int _TYPE_GRAB = 3, _TYPE_SHEER = 2,
	 _TYPE_WATER = 1,
	_TYPE_PICKAXE = 7, _TYPE_FEED = 5;
	
	/**
	 * setType leaves at most one of these flags true, and draw copies them into the visibility of
	 * the matching icon meshes.
	 */
	private boolean bGrab = false, bSheer = false, bWater = false, bPickaxe = false,
	bFeed = false;
	
	private GL2Object oGrab, oSheer, oWater, oPickaxe, oFeed;
	
	private int type = -1; // pin type, -1 while unset
	private FarmerTaskObject owner = null;
	
	/**
	 * A type of -1 leaves every icon hidden until setType is called.
	 */
	ObjPin(AppRenderer r, FarmerTaskObject owner, int type) {
		super(r);
		this.owner = owner;
		object = r.getObject(r, "pinicon.obj", "pin");
		object.action = 1;
		object.priority = 10; // above everything else
		
		// draw writes into rotate and pos every frame, so both vectors must exist.
		if(object.rotate == null) object.rotate = new GL2Vector();
		if(object.pos == null) object.pos = new GL2Vector();
		
		oGrab = object.getObject("grab");
		oSheer = object.getObject("sheer");
		oWater = object.getObject("water");
		oPickaxe = object.getObject("pickaxe");
		oFeed = object.getObject("feed");
		
		if(type != -1)
			setType(type);
		
		// place the pin at the owner's position
		if(((ChunkObject) owner).parent != null) {
			GL2Vector p = ((ChunkObject) owner).getGlobalVector();		
			r.save.chunks.globalSetObject(p.x, p.y, p.z, this);
		}
	}

	@Override
	public void drawShadows(AppRenderer r, ShadowEngine s) {
		
	}

	/**
	 * Wobble tilt: onTouch3d sets it to -20 and draw steps it back by 0.5 per frame, so it is back
	 * at 0 after 40 frames.
	 */
	private float rotateY = 0;
	
	@Override
	public void draw(AppRenderer r) {
		if(owner == null || ((ChunkObject) owner).parent == null) {
			remove(r);
			return;
		}
		
		boolean highLightBlue = false;
		// The pin takes the blue tint while the owner's highlight timer is set.
		if(owner instanceof ObjPlant && ((ObjPlant) owner).highLightBlue != -1 || 
			owner instanceof ObjTree && ((ObjTree) owner).highLightBlue != -1 
			|| owner instanceof ObjPlantPot && ((ObjPlantPot) owner).highLightBlue != -1)
			highLightBlue = true;

		if(highLightBlue)
			r.setColour(r.highLightBlue.x, r.highLightBlue.y, r.highLightBlue.z, 1.f);

		GL2Vector v = getGlobalVector();
		// The pin height defaults to the top of the owner's first mesh; plants use their growth
		// scale, so a half-grown plant puts the pin at half the plant height.
		float offset = ((ChunkObject) owner).object.data[0].max.z;
		
		if(owner instanceof ObjTree) {
			ObjTree t = (ObjTree) owner;
			offset *= t.treeScale;
		}
		else if(owner instanceof ObjPlant) {
			ObjPlant p = (ObjPlant) owner;
			offset = p.plant.data[0].max.z * p.plantScale.z;
		}
		else if(owner instanceof ObjPlantPot) {
			ObjPlantPot p = (ObjPlantPot) owner;
			if(p.seedling != null)
				offset = p.seedling.data[0].max.z * p.scale;
		}
		
		object.pos.z = offset;
		
		float o = -1.6f;
		// The yaw comes from the pin position (scaled by 0.2 into render units) and the offset
		// camera position, so the pin turns toward the viewer.
		object.rotate.z = GL2Vector.getAngle(v.x * 0.2f, -r.save.camera.x - o, 
		v.y * 0.2f, -r.save.camera.y - o);
		
		if(rotateY < 0)
			rotateY += 0.5f;
		
		object.rotate.y = rotateY;
		
		// Makes touches on the pin mesh reach this object's onTouch3d.
		object.parentClass = this;
		oGrab.visible = bGrab;
		oSheer.visible = bSheer;
		oWater.visible = bWater;
		oPickaxe.visible = bPickaxe;
		oFeed.visible = bFeed;
		
		super.draw(r);
		
		// Resets the colour to white so the tint does not spill into the next objects drawn.
		if(highLightBlue)
			r.setColour(1.f, 1.f, 1.f, 1.f);
	}
	
	@Override
	public boolean onTouch3d(GL2Renderer p3dr, GL2Input.GestureEvent e) {
		AppRenderer r = (AppRenderer) p3dr;
		// Touches are ignored while a form is open.
		if(r.form != null) return false;
		
		rotateY = -20;
		
		// remember the currently selected quick access item on the owner
		if(owner instanceof ObjRakedGround) {
			((ObjRakedGround) owner).selSeed = r.inventory.quickAccess.getSelected();
		}
		
		if(owner instanceof ObjPlantPot) {
			((ObjPlantPot) owner).selSeed = r.inventory.quickAccess.getSelected();
		}
		
		// pickaxe requires custom code
		if(type == _TYPE_PICKAXE) {
			GL2Vector v = ((ChunkObject) owner).getGlobalVector();
			if(v != null) {
				ArrayList<ChunkObject> bushes = new ArrayList<ChunkObject>();
				// These local cell values are only used in the log line.
				int lx = Math.round(v.x) % Chunk.CHUNK_SIZE;
				int ly = Math.round(v.y) % Chunk.CHUNK_SIZE;
				int lz = (int) v.z % Chunk.CHUNK_SIZE;
				Log.e("beta", "searching:" + lx + "," + ly + "," + lz);
				// The lookup runs at the owner's rounded global cell; the first ObjBushes found
				// becomes the job target.
				r.save.chunks.globalGetObjects((ChunkObject) owner, 
				Math.round(v.x), Math.round(v.y), (long) v.z, bushes);
				boolean found = false;
				for(ChunkObject b : bushes) {
					Log.e("beta", "found object..");
					if(b instanceof ObjBushes) {
						// the job targets the bushes rather than the owner
						r.farmer.setupJob(r, (ObjBushes) b, type);
						found = true;
						break;
					}
				}
				if(!found)
					Log.e("beta", "could not find any bushes..");
			}
			else
				Log.e("beta", "object not setup");
		}
		else
			r.farmer.setupJob(r, owner, type);
		
		return true;
	}
	
	public void setType(int type) {
		// Re-setting the same type does nothing, so draw can call this every frame.
		if(this.type == type) return;
		
		bGrab = false;
		bSheer = false;
		bWater = false;
		bPickaxe = false;
		bFeed = false;
		
		this.type = type;
		if(type == _TYPE_GRAB)
			bGrab = true;
		if(type == _TYPE_SHEER)
			bSheer = true;
		if(type == _TYPE_WATER)
			bWater = true;
		if(type == _TYPE_PICKAXE)
			bPickaxe = true;
		if(type == _TYPE_FEED)
			bFeed = true;
	}

}
