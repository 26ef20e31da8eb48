/*
 * A patch of raked soil that the farmer lifts into place with four rakes, seeds three times to
 * grow a plant, or breaks with three pickaxe hits back into grass. onTouch3d takes a seed or wood
 * from the quick-access bar and sets up a farmer job. The farmer then reports its phases through
 * onFarmerTask, whose animate phase calls rake or seed. draw runs every frame: it re-checks weeds,
 * sinks a half-raked patch one step every two seconds, and enables touching only when the selected
 * item fits. offset.z is the shared state, with -max.z fully sunk and 0 fully raked.
 */
package hma.farmcraft;

import hma.chunkengine.Chunk;
import hma.chunkengine.ChunkObject;
import hma.farmcraft.inventory.Item;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Vector;
import hma.gameengine.XmlRapidParser;

import java.util.ArrayList;

public class ObjRakedGround extends ChunkObject implements FarmerTaskObject,
		GL2Input.GL2InputEventHandler {
	/**
	 * bVines marks a vine patch, which takes only vine seeds; a plain patch takes field seeds or
	 * wood.
	 */
	public boolean bDebree = false, bVines = false;
	/**
	 * Counts seeding animation steps; the third step turns the patch into a plant.
	 */
	private int seeds = 0;
	/**
	 * Chosen in onTouch3d and read by seed() for its name and quantity, so it must be set before
	 * the seed task animates.
	 */
	public Item selSeed = null;
	public boolean hasWeed = false;
	private ObjPin objPin = null;
	public boolean checkWeed = false;
	/**
	 * Game time of the latest rake; draw waits 2000 after it before sinking the patch a step.
	 */
	private long lastRake = -1;
	/**
	 * Pickaxe hits left before the patch becomes grass.
	 */
	private int hits = 3;

	private GL2Object oDebree, oVines;
	private GL2Vector offset;

	private static final int RAKES = 4;

	public ObjRakedGround(AppRenderer r) {
		super(r);
		object = r.getObject(r, "rakedground.obj", "ground");
		object.priority = 10;
		oDebree = object.getObject("debree");
		oVines = object.getObject("vines");
		// Starts sunk by the full model height; each rake lifts it by a quarter of that.
		offset = new GL2Vector(0, 0, -object.data[0].max.z);
	}

	/**
	 * Puts the patch straight into the fully raked state, with debris shown and vines as given.
	 */
	public void initUsed(AppRenderer r, boolean vine) {
		offset.z = 0;
		visible = true;
		bDebree = true;
		bVines = vine;
	}

	@Override
	public void draw(AppRenderer r) {
		// check whether weeds are still present
		if (hasWeed && checkWeed) {
			GL2Vector v = getGlobalVector();
			if (v != null) {
				// Runs only when another object asked for a recheck and only while a weed is
				// flagged.
				ArrayList<ChunkObject> objects = new ArrayList<ChunkObject>();
				r.save.chunks.globalGetObjects(this, Math.round(v.x),
						Math.round(v.y), (long) v.z, objects);

				boolean found = false;
				for (ChunkObject co : objects) {
					if (co instanceof ObjBushes) {
						found = true;
						break;
					}
				}
				// No bush remains at this spot, so the weed flag drops and the pickaxe pin below
				// is removed.
				if (!found) {
					hasWeed = false;
				}
			}
		}
		if (hasWeed) {
			// The pin is made once and kept while the weed stays; it is removed and nulled when
			// the weed goes.
			if (objPin == null) {
				objPin = new ObjPin(r, this, -1);
			}
			objPin.setType(ObjPin._TYPE_PICKAXE);
		} else if (objPin != null) {
			objPin.remove(r);
			objPin = null;
		}

		// animate raking
		if (visible && offset.z != 0
				&& lastRake + 2000L < AppRenderer.TIME) {
			// Sinks a quarter of the height; with height 1, -0.5 becomes -0.75. Once it reaches
			// -max.z, the patch removes itself.
			offset.z -= object.data[0].max.z / RAKES;
			lastRake = AppRenderer.TIME;

			if (offset.z <= -object.data[0].max.z) {
				remove(r);
			}
		}

		// Reset each frame so the patch cannot be touched unless a rule below enables it.
		object.colour = null;
		object.action = Integer.MIN_VALUE;
		if (r.inventory.quickAccess.getSelected() != null) {
			// Only a fully raked patch offers seeding: field seed or wood on plain ground, vine
			// seed on vine ground, and never fertilizer.
			if (offset.z == 0) {
				if (!r.inventory.quickAccess.getSelName().contains(
						"Fertilizer")) {
					if ((!bVines && r.inventory.quickAccess.getSelected().type == Item._TYPE_FIELD_SEED)
							|| (bVines && r.inventory.quickAccess.getSelected().type == Item._TYPE_VINE_SEED)
							|| (!bVines && "Wood".equals(r.inventory.quickAccess
									.getSelName()))) {
						object.parentClass = this;
						object.action = 1;
						object.colour = r.highLight;
					}
				}
			}
		}
		// Walk makes the patch touchable without a highlight, so onTouch3d can open the info form.
		if ("Walk".equals(r.inventory.quickAccess.getSelName())) {
			object.parentClass = this;
			object.action = 1;
		}

		oDebree.visible = bDebree;
		oVines.visible = bVines;

		object.pos = offset;
		super.draw(r);
	}

	public boolean seed(AppRenderer r, ObjFarmer farmer) {
		seeds++;
		// On the third call the position is read before remove, and a plant named after the seed
		// is placed there.
		if (seeds >= 3) {
			GL2Vector p = getGlobalVector();
			remove(r);
			ObjPlant plant = new ObjPlant(r, selSeed.name);
			r.save.chunks.globalSetObject(p.x, p.y, p.z, plant);
			r.save.missions.onAction(r, "plant", selSeed.name);
			r.achievments.onAction(r, Achievements._ACTION_PLANT, selSeed.name);
			// The weed flag carries over to the plant.
			plant.hasWeed = hasWeed;

			selSeed.quantity--;
			// Using the last seed takes the item out of the inventory.
			if (selSeed.quantity == 0) {
				r.inventory.remove(r, selSeed);
			}
			r.shadows.reCheckLights(r);

			// advance the tutorial
			if (r.tutor != null && r.tutor.tutorial == 17
					&& selSeed.name.equals("Hay Seed")) {
				r.tutor.nextMission(r);
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean rake(AppRenderer r, ObjFarmer farmer) {
		lastRake = AppRenderer.TIME;
		// The first rake on a hidden patch shows it and reshapes the ground block beneath.
		if (!visible) {
			visible = true;

			// turn the ground below into grass with a random shade
			GL2Vector p = getGlobalVector();
			byte gr = r.save.chunks.globalGet(Math.round(p.x),
					Math.round(p.y), (int) p.z - 1);
			// Keeps the sign of the ground byte and picks a shade from 10 to 14, because the cast
			// truncates random values in [10, 15).
			if (gr < 0) {
				gr = (byte) -(0 + ((Math.random() * 5) + 10));
			} else {
				gr = (byte) (0 + ((Math.random() * 5) + 10));
			}
			r.save.chunks.globalSet(r, Math.round(p.x), Math.round(p.y), (int) p.z - 1,
					Chunk._G_FLAT, gr);
		}

		// Starting from -max.z, the fourth call reaches 0. The clamp pins rounding overshoot to
		// exactly 0, which draw and the seeding checks compare against.
		offset.z += object.data[0].max.z / RAKES;
		if (offset.z >= 0) {
			offset.z = 0;
			r.save.missions.onAction(r, "rake", null);

			// advance the tutorial
			if (r.tutor != null && r.tutor.tutorial == 15) {
				r.tutor.nextMission(r);
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onFarmerTask(AppRenderer r, ObjFarmer farmer,
			FarmerTaskObject requester, int phase, int type, String taskInfo, double amount) {

		switch (phase) {
		// caller
		case ObjFarmer._EVENT_ON_INIT: {
			GL2Vector v = getGlobalVector();
			// A grab request becomes a seed task.
			if (type == ObjFarmer._TASK_GRAB) {
				farmer.taskType = ObjFarmer._TASK_SEED;
			}
			farmer.walkTo(r, Math.round(v.x), Math.round(v.y), (long) v.z,
					true);
			farmer.faceTo(r, v);
		}
			return true;

		// caller
		case ObjFarmer._EVENT_ON_ANIMATE: {
			// rake returns true when fully raked, which ends the job with 4 XP; each earlier step
			// gives 2 XP and keeps the raking sound going.
			if ("rake30".equals(taskInfo)) {
				if (rake(r, farmer)) {
					farmer.clearJob(r);
					r.sound.stopSound(R.raw.raking);
					r.inventory.incXp(r, this, 4);
					return true;
				} else {
					r.inventory.incXp(r, this, 2);
					r.sound.playSound(r, farmer, R.raw.raking, 70);
				}
			} else if ("seed20".equals(taskInfo)) {
				// The third seed step ends the job; earlier steps give 2 XP and play the bag
				// sound.
				if (seed(r, farmer)) {
					farmer.clearJob(r);
					return true;
				} else {
					r.inventory.incXp(r, this, 2);
					r.sound.playSound(r, farmer, R.raw.emptybag, 100);
				}
			} else if ("pickaxe30".equals(taskInfo)) {
				r.sound.playSound(r, this, R.raw.hit, 70);
				// On the third hit grass takes the spot, and a vine patch also yields one wood.
				hits--;
				if (hits <= 0) {
					if (bVines) {
						r.inventory.add(r, "wood", 1);
					}
					GL2Vector p = getGlobalVector();
					if (p != null) {
						r.save.chunks.globalSetObject(Math.round(p.x), Math.round(p.y), (long) p.z,
								new ObjGrass(r));
					}
					remove(r);
					farmer.clearJob(r);
				} else {
					farmer.animationPlayLocal(r, "pickaxe", .5f);
				}
				return true;
			}
			break;
		}

		// worker
		case ObjFarmer._EVENT_ON_WALK: {
			// A null route means the farmer has arrived, so the animation for the task starts; its
			// events come back as ON_ANIMATE.
			if (farmer.route == null) {
				farmer.faceTo(r, getGlobalVector());
				if (type == ObjFarmer._TASK_SEED) {
					farmer.animationPlayLocal(r, "seed", .5f);
				} else if (type == ObjFarmer._TASK_RAKE) {
					farmer.animationPlayLocal(r, "rake", .5f);
				} else if (type == ObjFarmer._TASK_PICKAXE) {
					farmer.animationPlayLocal(r, "pickaxe", .5f);
				}
			}
		}
			break;
		}
		return false;
	}

	@Override
	public void save(AppRenderer r, SaveSystem s) throws Exception {
		// Seeds and hits are not written, so they restart at their initial values after a load.
		s.writeData("<objrakedground debrevisible='" + bDebree 
				+ "' hasweed='" + hasWeed 
				+ "' vines='" + bVines 
				+ "' offset='" + offset + "'>");
		super.save(r, s);
		s.writeData("</objrakedground>");
	}

	@Override
	public void load(AppRenderer r, SaveSystem s, XmlRapidParser.Node node) throws Exception {
		bDebree = Boolean.parseBoolean(node.getNamedAttribute("debrevisible"));
		bVines = Boolean.parseBoolean(node.getNamedAttribute("vines"));
		hasWeed = Boolean.parseBoolean(node.getNamedAttribute("hasweed"));
		// Rebuilt from the text that save writes for offset.
		offset = new GL2Vector(node.getNamedAttribute("offset"));
		super.load(r, s, node);
	}

	@Override
	public boolean onTouch3d(GL2Renderer rr, GL2Input.GestureEvent ge) {
		AppRenderer r = (AppRenderer) rr;
		if (r.inventory.quickAccess.getSelected() != null) {
			if ("Wood".equals(r.inventory.quickAccess.getSelName())) {
				// Wood turns the patch into vines only if useItem succeeds; the touch counts as
				// handled either way.
				if (r.inventory.useItem(r, "Wood")) {
					bVines = true;
					r.inventory.quickAccess.setSelected(r, null);
					r.save.missions.onAction(r, "place", "Wood");
				}
				return true;
			} else if (r.inventory.quickAccess.getSelected().type == Item._TYPE_FIELD_SEED
					|| r.inventory.quickAccess.getSelected().type == Item._TYPE_VINE_SEED) {
				// Kept for seed(), and the selection is cleared.
				selSeed = r.inventory.quickAccess.getSelected();
				r.farmer.setupJob(r, this, ObjFarmer._TASK_SEED);
				r.inventory.quickAccess.setSelected(r, null);
				return true;
			} else if ("Walk".equals(r.inventory.quickAccess.getSelName())) {
				// Opens the info form but still returns false.
				r.form = new FormInfo(r, this);
			}
		}
		return false;
	}
}
