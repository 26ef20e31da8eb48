/*
 * Mole that lives under a set of molehills and pops up at one of them from time to time, driven by
 * the background handler rather than by draws. While visible it rises, turns at a random rate and
 * may start hiding. Once hidden it checks once per 1000 time units: it drops hills that were
 * removed, may dig a new hill on flat ground nearby, then reappears at a hill. Touching it sends
 * the farmer with a shovel, and a close enough strike kills it and leaves a gift. Timers are saved
 * relative to the current time, and hill positions are recreated on the next handle.
 */
package hma.farmcraft;

import hma.chunkengine.Chunk;
import hma.chunkengine.ChunkManager;
import hma.chunkengine.ChunkObject;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Vector;
import hma.gameengine.XmlRapidParser;

import java.util.ArrayList;

public class ObjMole extends ChunkObject implements AppRenderer.BackgroundHandler, GL2Input.GL2InputEventHandler, FarmerTaskObject, SaveSystem.Saveable
{
	private ArrayList<ChunkObject> moleHill = new ArrayList<ChunkObject>();
	private boolean isAlive = true;
	private long nextCheck = -1;
	private long nextHill = -1;
	private GL2Vector p = new GL2Vector();
	private GL2Vector rotation = new GL2Vector();
	private boolean hiding = false;
	private float rz = 0f;
	private ArrayList<GL2Vector> initMoleHill = null;
	
	public ObjMole(AppRenderer renderer)
	{
		super(renderer);
		visible = false; // disable from displaying for whole terrian
		object = renderer.getObject(renderer, "molehead.obj", null);
		object.action = 1;
		object.priority = 50;
		renderer.handlerRegister(this);
	}
	
	@Override
	public void onHandle(AppRenderer renderer, float speed)
	{
		// init molehills
		if (initMoleHill != null)
		{
			// Hills read by load are only created here, so they join the list used by the limit,
			// cleanup and pop-up code.
			for (GL2Vector v : initMoleHill)
			{
				ChunkObject hill = new ChunkObject(renderer);
				hill.object = renderer.getObject(renderer, "molehill.obj", null);
				hill.object.filename = "molehill.obj"; // as a new hill has, for the filter below
				moleHill.add(hill);
				renderer.save.chunks.globalSetObject(v.x, v.y, v.z, hill);
			}
			initMoleHill = null;
		}
		if (!isAlive)
		{
			// Death set by the farmer's strike takes effect here, on the next handle call,
			// removing the hills along with the mole.
			for (ChunkObject o : moleHill) { o.remove(renderer); } // Remove mole hill
			remove(renderer);
			return;
		}
		if (visible)
		{
			// p is the head's offset within its cell; negative z means it is still partly below
			// ground. Rising from -0.05 at 0.01 per call, it is fully up after five calls.
			if (p.z < 0) // below ground
			{
				if (hiding)
				{
					p.z -= 0.01f;
					// Hiding starts at -0.01 and sinks 0.01 per call, so after about five calls it
					// passes -0.05 and becomes hidden.
					if (p.z < -0.05f) visible = false;
				}
				else
				{
					p.z += 0.01f;
					if (p.z > 0) p.z = 0;
				}
			}
			else
			{
				rotation.z += rz;
				// Turning continues every call, but a new turn rate (between -1.5 and 1.5) and the
				// 20% hiding roll happen only when the check time has passed.
				if (nextCheck > AppRenderer.TIME) return;
				nextCheck = AppRenderer.TIME+1000; // 1 sec (1000)
				rz = (float) (Math.random()*3 - 1.5);
				if (Math.random() < 0.2f) { p.z = -0.01f; hiding = true; } // 20% chance of hiding
			}
		}
		// change mole hill
		if (!visible)
		{
			if (nextCheck > AppRenderer.TIME) return;
			nextCheck = AppRenderer.TIME+1000; // 1 sec (1000)
			// drop hills that are no longer placed
			for (int i=0;i<moleHill.size();i++)
			{
				// Hills whose parent is null are no longer in the chunks and stop counting toward
				// the limit of six. The i-- keeps the index on the element that moved into this
				// slot.
				if (moleHill.get(i).parent == null) moleHill.remove(i--);
			}
			// make a new mole hill
			ChunkObject chosenHill = null; // new created hill has recently been picked ready for pop up
			if (nextHill < AppRenderer.TIME && moleHill.size() < 6)
			{
				nextHill = AppRenderer.TIME+5000;
				GL2Vector v = getGlobalVector();
				// Up to 50 random tries. Each offset is cast toward zero, so it ranges from -3 to
				// 3, with 0 twice as likely as the others.
				for (int i=0;i<50;i++)
				{
					int x = Math.round(v.x) + ((int) ((Math.random()*8)-4));
					int y = Math.round(v.y) + ((int) ((Math.random()*8)-4));
					int z = (int) renderer.save.chunks.getMaxZ(x, y);
					byte ground = renderer.save.chunks.globalGet(x, y, z);
					if (ground == Chunk._G_FLAT)
					{
						ArrayList<ChunkObject> r = new ArrayList<ChunkObject>();
						renderer.save.chunks.globalGetObjects(null, x, y, z+1, r, new ChunkManager.ObjectFilter()
						{
							// objects that block a new hill
							@Override
							public boolean filter(ChunkObject object)
							{
								return	(object instanceof ObjPlantPot) ||
										(object instanceof ObjTree) ||
										(object instanceof ObjLamp) ||
										(object instanceof ObjPath) ||
										(object.object != null && "molehill.obj".equals(object.object.filename));
							}
						});
						if (r.isEmpty()) // only empty coords
						{
							// Create molehill
							ChunkObject hill = new ChunkObject(renderer);
							hill.object = renderer.getObject(renderer, "molehill.obj", null);
							hill.object.filename = "molehill.obj"; // filename setup
							renderer.save.chunks.globalSetObject(x, y, z+1, hill);
							moleHill.add(hill);
							chosenHill = hill;
						}
						// The search stops at the first flat top block found, even when an object
						// blocks it, so each check tries at most one new hill.
						break;
					}
				}
			}
			// pop up at a hill
			if (!moleHill.isEmpty())
			{
				// The random pick is only used when no new hill was made; a hill made in this same
				// check is always where the mole appears.
				int r = (int) (Math.random()*moleHill.size());
				GL2Vector v = null;
				if (chosenHill == null)
				{
					v = moleHill.get(r).getGlobalVector();
				}
				else v = chosenHill.getGlobalVector();
				renderer.save.chunks.globalSetObject(v.x, v.y, v.z, this);
				// Moving into the hill's cell and starting 0.05 below ground lets the visible
				// branch above raise it.
				p.set(0f, 0f, -0.05f);
				visible = true;
				hiding = false; // come up
				rz = 0f;
			}
		}
	}
	
	@Override
	public void draw(AppRenderer renderer)
	{
		object.parentClass = this;
		object.rotate = rotation;
		object.pos = p;
		super.draw(renderer);
	}
	
	@Override
	public void remove(AppRenderer renderer)
	{
		renderer.handlerRemove(this);
		super.remove(renderer);
	}
	
	@Override
	public boolean onTouch3d(GL2Renderer renderer, GL2Input.GestureEvent event)
	{
		AppRenderer r = (AppRenderer) renderer;
		r.farmer.setupJob(r, this, ObjFarmer._TASK_SHOVEL);
		return true;
	}

	@Override
	public boolean onFarmerTask(AppRenderer renderer, ObjFarmer f, FarmerTaskObject t, int event, int task, String id, double num)
	{
		boolean handled = true;
		GL2Vector v = getGlobalVector();
		switch (event)
		{
		case ObjFarmer._EVENT_ON_INIT: // setup job
			f.walkTo(renderer, v.x, v.y, v.z, true);
			f.faceTo(renderer, getGlobalVector());
			break;
		case ObjFarmer._EVENT_ON_WALK: // handle while processing a task
			if (f.route == null)
			{
				f.faceTo(renderer, getGlobalVector());
				f.animationPlayLocal(renderer, "spadehit", 0.5f);
			}
			break;
		case ObjFarmer._EVENT_ON_ANIMATE: // sound cue from the animation
			if ("spadehit20".equals(id))
			{
				renderer.sound.playSound(renderer, this, R.raw.spadehitmole, 80f);
			}
			else if ("spadehit30".equals(id))
			{
				// The farmer must be within 1.5 units at the strike cue; otherwise the swing has
				// no effect.
				if (Math.sqrt(GL2Vector.lengthSquared(getGlobalVector(), f.getGlobalVector())) <= 1.5) 
				{ 
					isAlive = false; 
					// create a gift for farmer after
					renderer.save.chunks.globalSetObject(v.x, v.y, v.z, ObjGift.CreateGift(renderer, 2));
					renderer.achievments.onAction(renderer, Achievements._ACTION_OTHER, "Mole");
					renderer.inventory.incXp(renderer, this, 5);
				} // kill me
				// Animation events return directly: true for the strike cue, false for any other,
				// including the sound cue.
				return true;
			}
			return false;
		default: break;
		}
		return handled;
	}
	
	@Override
	public void save(AppRenderer renderer, SaveSystem s) throws Exception
	{
		long nextCheck, nextHill;
		// Timers are written as time remaining, with -1 meaning unset. Load adds the current time
		// back, so a check due 400 units later is still due 400 units after loading.
		if (this.nextCheck == -1) nextCheck = -1;
		else nextCheck = this.nextCheck-AppRenderer.TIME;
		if (this.nextHill == -1) nextHill = -1;
		else nextHill = this.nextHill-AppRenderer.TIME;
		s.writeData("<objmole isalive='"+isAlive+"' hiding='"+hiding+"' rz='"+rz+"' nextcheck='"+nextCheck+"' nexthill='"+nextHill+"' p='"+p.toString()+"' r='"+rotation.toString()+"'>");
		for (ChunkObject o : moleHill)
		{
			if (o == null) continue;
			// Only hills still placed in the chunks are written.
			if (o.parent == null) continue;
			s.writeData("<molehill pos='"+o.getGlobalVector()+"' />");
		}
		super.save(renderer, s);
		s.writeData("</objmole>");
	}
	
	@Override
	public void load(AppRenderer renderer, SaveSystem s, XmlRapidParser.Node n) throws Exception
	{
		isAlive = Boolean.parseBoolean(n.getNamedAttribute("isalive"));
		hiding = Boolean.parseBoolean(n.getNamedAttribute("hiding"));
		rz = Float.parseFloat(n.getNamedAttribute("rz"));
		nextCheck = Long.parseLong(n.getNamedAttribute("nextcheck"));
		if (nextCheck != -1) nextCheck += AppRenderer.TIME;
		nextHill = Long.parseLong(n.getNamedAttribute("nexthill"));
		if (nextHill != -1) nextHill += AppRenderer.TIME;
		p = new GL2Vector(n.getNamedAttribute("p"));
		rotation = new GL2Vector(n.getNamedAttribute("r"));
		// hills are placed on the next handle call
		moleHill.clear();
		for (XmlRapidParser.Node k : n.children)
		if (k.name.equals("molehill"))
		{
			if (initMoleHill == null) initMoleHill = new ArrayList<GL2Vector>();
			initMoleHill.add(new GL2Vector(k.getNamedAttribute("pos")));
		}
		super.load(renderer, s, n);
	}
}
