/*
 * Transparent mist puff that flies off in a random direction along an arc, spinning, and removes
 * itself after 1000 time units.
 */
package hma.farmcraft;

import hma.chunkengine.ChunkObject;
import hma.gameengine.GL2Vector;

public class ObjGreenMist extends ChunkObject
{
	private float rotate = 0f;
	private GL2Vector heading = null;
	private long expire = AppRenderer.TIME+1000;
	
	public ObjGreenMist(AppRenderer renderer)
	{
		super(renderer);
		object = renderer.getObject(renderer, "greenmist.obj", null);
		object.transparent = true;
		heading = new GL2Vector(1f,0f,0f);
		GL2Vector.rotate2(heading, (float) Math.random()*360f, 0f,0f,1f);
		heading.z = 2f;
		// Per draw this gives 1/30 horizontally and 2/30 upward. With 0.001 taken off each draw,
		// it turns downward after about 67 draws.
		heading.divide(30f);
		if (object != null)
		if (object.rotate == null) object.rotate = new GL2Vector();
	}

	@Override
	public void draw(AppRenderer renderer)
	{
		GL2Vector p = getGlobalVector();
		heading.z -= 0.001f;
		p.add(heading);
		renderer.save.chunks.globalSetObject(p.x, p.y, p.z, this);
		rotate += 5f;
		if (rotate > 360f) rotate -= 360f;
		object.rotate.set(0f,0f,rotate);
		super.draw(renderer);
		if (expire < AppRenderer.TIME) remove(renderer);
	}
}
