/*
 * Grass model that rises out of the ground over time and then becomes a ground block. Each draw
 * lifts it in proportion to the elapsed time. Once fully up, it writes a flat ground block beneath
 * itself and removes itself. Its remaining offset is saved and restored.
 */
package hma.farmcraft;

import hma.chunkengine.Chunk;
import hma.chunkengine.ChunkObject;
import hma.gameengine.GL2Vector;
import hma.gameengine.XmlRapidParser;

public class ObjGrass extends ChunkObject implements SaveSystem.Saveable
{
	private float offsetZ = 0f;
	private long lastUpdate = -1L;
	
	public ObjGrass(AppRenderer renderer)
	{
		super(renderer);
		object = renderer.getObject(renderer, "grass.obj", null);
		// initial offset
		if (object.pos == null) object.pos = new GL2Vector();
		offsetZ = object.data[0].max.z;
	}

	@Override
	public void draw(AppRenderer renderer)
	{
		// sink a little for every 20 time units since the last update; once fully down, remove it and set the ground block underneath
		long steps = (lastUpdate == -1 ? 0 : AppRenderer.TIME-lastUpdate)/20+1;
		// Example: 100 time units since the last draw give 100/20+1 = 6 steps, lifting it by
		// 0.0003. The first draw takes one step.
		for (int i=0;i<steps;i++) offsetZ -= 0.00005f;
		if (offsetZ < 0f)
		{
			offsetZ = 0f;
			// Math.random() is below 1, so the ground value is 15 to 19.
			byte ground = (byte) (15 + Math.random()*5);
			GL2Vector v = getGlobalVector();
			renderer.save.chunks.globalSet(renderer, Math.round(v.x), Math.round(v.y), (long)v.z-1, Chunk._G_FLAT, ground);
			remove(renderer);
		}
		// update position
		object.pos.z = -offsetZ;
		// draw
		super.draw(renderer);
		lastUpdate = AppRenderer.TIME;
	}
	
	@Override
	public void save(AppRenderer renderer, SaveSystem s) throws Exception
	{
		s.writeData("<objgrass offset='"+offsetZ+"'>");
		super.save(renderer, s);
		s.writeData("</objgrass>");
	}
	
	@Override
	public void load(AppRenderer renderer, SaveSystem s, XmlRapidParser.Node n) throws Exception
	{
		offsetZ = Float.parseFloat(n.getNamedAttribute("offset"));
		lastUpdate = AppRenderer.TIME-30000; // half a minute
		super.load(renderer, s, n);
	}
}
