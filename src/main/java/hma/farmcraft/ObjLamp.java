/*
 * Placed oil lamp that adds a light at its position on its first draw and takes that light away
 * when removed. While a pick axe is selected it is highlighted, and touching it gives the farmer a
 * pick axe job. The farmer walks to the lamp, faces it and swings. Each hit cue costs one of three
 * hits, and the last one clears the job, returns one Oil Lamp item and removes the lamp.
 */
package hma.farmcraft;

import hma.chunkengine.ChunkObject;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Vector;
import hma.gameengine.XmlRapidParser;

public class ObjLamp extends ChunkObject implements SaveSystem.Saveable, GL2Input.GL2InputEventHandler, FarmerTaskObject
{
	private boolean inited = false;
	private int hits = 3; // hits require to destory lamp
	
	public ObjLamp(AppRenderer renderer)
	{
		super(renderer);
	}

	private void init(AppRenderer renderer)
	{
		GL2Vector v = getGlobalVector();
		object = renderer.getObject(renderer, "oillamp.obj", null);
		object.priority = 10;
		float offsetXY = -1.6f;
		float offsetZ = -0.8f;
		// The light uses world x and y scaled by 0.2 and z+2 scaled by 0.1, each then shifted. A
		// lamp at (10,10,0) gets a light at (0.4, 0.4, -0.6).
		renderer.shadows.addLight(renderer, v.x*0.2f + offsetXY, v.y*0.2f + offsetXY, (v.z+2)*0.1f + offsetZ);
		inited = true;
	}
	
	@Override
	public void draw(AppRenderer renderer)
	{
		if (!inited) init(renderer);
		// Reset on each draw so the highlight and action only stay while the pick axe is the
		// selected tool.
		object.action = Integer.MIN_VALUE;
		object.colour = null;
		object.parentClass = this;
		// allow pickaxe damage
		if ("Pick Axe".equals(renderer.inventory.quickAccess.getSelName()))
		{
			object.action = 1;
			object.colour = renderer.highLight;
		}
		// show object
		super.draw(renderer);
	}

	@Override
	public boolean onFarmerTask(AppRenderer renderer, ObjFarmer f, FarmerTaskObject t, int event, int task, String id, double num)
	{
		boolean handled = true;
		switch (event)
		{
		case ObjFarmer._EVENT_ON_INIT: // setup job
			GL2Vector v = getGlobalVector();
			f.walkTo(renderer, Math.round(v.x), Math.round(v.y), (long)v.z, true);
			f.faceTo(renderer, v);
			break;
		case ObjFarmer._EVENT_ON_WALK: // handle while processing a task
			if (f.route == null)
			{
				f.faceTo(renderer, getGlobalVector());
				// Only the pick axe task starts the swing; the walk event itself is reported as
				// not handled.
				if (task == ObjFarmer._TASK_PICKAXE) f.animationPlayLocal(renderer, "pickaxe", 0.5f);
			}
			handled = false;
			break;
		case ObjFarmer._EVENT_ON_ANIMATE: // sound cue from the animation
			if ("pickaxe30".equals(id))
			{
				renderer.sound.playSound(renderer, this, R.raw.hit, 70f);
				hits--;
				// Three hit cues are needed. Until the count reaches zero, another swing is played
				// instead of removing the lamp.
				if (hits <= 0)
				{
					f.clearJob(renderer);
					renderer.inventory.add(renderer, "Oil Lamp", 1);
					remove(renderer);
				}
				else f.animationPlayLocal(renderer, "pickaxe", 0.5f); // hit again
			}
			else handled = false;
			break;
		default: handled = false;
		}
		return handled;
	}

	@Override
	public boolean onTouch3d(GL2Renderer renderer, GL2Input.GestureEvent event)
	{
		AppRenderer r = (AppRenderer) renderer;
		if ("Pick Axe".equals(r.inventory.quickAccess.getSelName()))
		{
			r.farmer.setupJob(r, this, ObjFarmer._TASK_PICKAXE);
		}
		return true;
	}
	
	@Override
	public void load(AppRenderer renderer, SaveSystem s, XmlRapidParser.Node n) throws Exception
	{
		super.load(renderer, s, n);
	}
	
	@Override
	public void save(AppRenderer renderer, SaveSystem s) throws Exception
	{
		s.writeData("<objlamp>");
		super.save(renderer, s);
		s.writeData("</objlamp>");
	}
	
	@Override
	public void remove(AppRenderer renderer)
	{
		// remove the lamp's light
		GL2Vector p = getGlobalVector();
		if (p != null)
		{
			float offsetXY = -1.6f;
			float offsetZ = -0.8f;
			// These offsets and scales must match init so that the light removed is the one that
			// was added.
			renderer.shadows.removeLight(renderer, p.x*0.2f + offsetXY, p.y*0.2f + offsetXY, (p.z+2)*0.1f + offsetZ);
		}
		super.remove(renderer);
	}
}
