/*
 * An animated arrow marking a spot for a farmer job: digging a ground block with a pickaxe,
 * pouring a bag of dirt or other material, or spraying weed killer. The farmer walks to it on
 * ON_INIT and starts the animation on arrival in ON_WALK. The animation's named events come back
 * through ON_ANIMATE, where the world changes happen. Ground blocks are grouped by value / 5, so
 * 10–14 is class 2 and 15–19 is class 3. The spawnVox flag, on while a bag is poured, makes draw
 * emit particles every frame.
 */
package hma.farmcraft;

import android.util.Log;

import hma.chunkengine.Chunk;
import hma.chunkengine.ChunkManager;
import hma.chunkengine.ChunkObject;
import hma.chunkengine.Voxel;
import hma.gameengine.GL2Vector;

import java.util.ArrayList;
import java.util.Locale;

public class ObjTarget extends ChunkObject implements FarmerTaskObject {
	private float rotate = 0;
	/**
	 * The bob offset moves 0.0015 per frame between about 0 and -0.1.
	 */
	private float pos = 0, posdir = -.0015f;
	public String itemName = null;
	private int hits = 3;
	/**
	 * Set true by emptybag20 and false by emptybag40.
	 */
	private boolean spawnVox = false;

	public ObjTarget(AppRenderer r) {
		super(r);
		object = r.getObject(r, "arrow.obj", null);
		if (object.rotate == null) {
			object.rotate = new GL2Vector();
		}
		if (object.pos == null) {
			object.pos = new GL2Vector();
		}
	}

	@Override
	public void draw(AppRenderer r) {
		rotate += 10;
		if (rotate > 360) {
			rotate -= 360;
		}

		pos += posdir;
		// Direction flips only after crossing a limit, so the bob can overshoot by one step.
		if (pos > 0 || pos < -0.1) {
			posdir *= -1f;
		}

		object.rotate.z = rotate;
		object.pos.z = pos;
		if (spawnVox) {
			spawnVox(r, 5, 0);
		}
		super.draw(r);
	}

	private void spawnVox(AppRenderer r, int amount, float height) {
		for (int z = 0; z < amount; z++) {
			GL2Vector v = getGlobalVector();
			Voxel vox = new Voxel(r);
			// While pouring, particles start half a block higher and expire after 800.
			if (spawnVox) {
				v.z += .5f;
				vox.expire = AppRenderer.TIME + 800;
			}
			// A heading of 0.01 forward plus the given rise, turned about z by a random angle.
			vox.heading.set(.01f, 0, height);
			GL2Vector.rotate2(vox.heading, (float) Math.random() * 360, 0, 0, 1);
			r.save.chunks.globalSetObject(v.x, v.y, v.z, vox);
		}
	}

	@Override
	public boolean onFarmerTask(AppRenderer r, ObjFarmer farmer,
			FarmerTaskObject requester, int phase, int type, String taskInfo, double amount) {

		switch (phase) {
		// caller
		case ObjFarmer._EVENT_ON_INIT: {
			GL2Vector v = getGlobalVector();
			boolean autoAdjust = true;
			// Walk tasks go to the exact cell; other tasks let walkTo adjust the target.
			if (type == ObjFarmer._TASK_WALK) {
				autoAdjust = false;
			}
			farmer.faceTo(r, getGlobalVector());
			Log.e("alphawalk","init.a");
			// The job starts only if walkTo succeeds.
			if (v != null && farmer.walkTo(r, Math.round(v.x), Math.round(v.y),
					(long) v.z, autoAdjust)) {
				Log.e("alphawalk","init.c");
				return true;
			} else {
				Log.e("alphawalk","init.b");
				return false;
			}
		}

		case ObjFarmer._EVENT_ON_DESTROY: {
			remove(r);
			break;
		}

		// caller
		case ObjFarmer._EVENT_ON_ANIMATE: {
			if ("pickaxe30".equals(taskInfo)) {
				r.sound.playSound(r, r.farmer, R.raw.hit, 70);
				r.inventory.incXp(r, this, 5);
				// The third hit digs the block.
				hits--;
				if (hits == 0) {
					spawnVox(r, 100, 0);

					// take the dirt block below into the inventory
					GL2Vector v = getGlobalVector();
					long wx = Math.round(v.x);
					long wy = Math.round(v.y);
					long wz = (long) v.z - 1;
					byte val = r.save.chunks.globalGetC(wx, wy, wz);
					// Class from the value: 12 / 5 is 2 and 17 / 5 is 3. Both give one Dirt and
					// clear the block; other classes leave it as it is.
					byte item = (byte) (val / 5);
					if (item == 2) {
						r.inventory.add(r, "Dirt", 1);
						r.save.chunks.globalSet(r, wx, wy, wz, Chunk._G_NONE,
								(byte) 0);
					} else if (item == 3) {
						r.inventory.add(r, "Dirt", 1);
						r.save.chunks.globalSet(r, wx, wy, wz, Chunk._G_NONE,
								(byte) 0);
					}
					// A flat class-3 block under the dug one is reshaded to 10–14, and grass is
					// placed in the dug cell.
					if (wz > 0) {
						val = r.save.chunks.globalGet(wx, wy, wz - 1);
						if (val == Chunk._G_FLAT) {
							val = r.save.chunks.globalGetC(wx, wy, wz - 1);
							item = (byte) (val / 5);
							if (item == 3) {
								val = (byte) (0 + ((Math.random() * 5) + 10));
								r.save.chunks.globalSet(r, wx, wy, wz - 1, Chunk._G_FLAT, val);
								r.save.chunks.globalSetObject(wx, wy, wz,
										new ObjGrass(r));
							}
						}
					}

					r.checkFence(null, wx, wy);
					farmer.clearJob(r);
					return true;
				} else {
					spawnVox(r, 10, .05f);
				}
			} else if ("pickaxe40".equals(taskInfo)) {
				// Once the block is gone the farmer stands instead of swinging again.
				if (hits == 0) {
					farmer.animationPlayLocal(r, "stand2", .5f);
					return true;
				}
			} else if ("emptybag40".equals(taskInfo)) {
				spawnVox = false;

				int item = 3;
				// Dirt is class 2 and anything else class 3, so dirt gets a value of 10–14 and
				// other material 15–19.
				if (itemName.toLowerCase(Locale.ENGLISH).equals("dirt")) {
					item = 2;
				}
				byte sub = (byte) (item * 5 + (Math.random() * 5));

				// The block is placed only if the item is used up; the job ends either way.
				if (r.inventory.useItem(r, itemName.toLowerCase(Locale.ENGLISH))) {
					GL2Vector v = getGlobalVector();
					long wx = Math.round(v.x);
					long wy = Math.round(v.y);
					long wz = (long) v.z - 1;
					ObjGrass objGrass = new ObjGrass(r);
					byte val = r.save.chunks.globalGet(wx, wy, wz);
					// If the cell under the marker holds a value above 1, that cell is overwritten
					// with grass above it; otherwise the block goes one cell higher.
					if (val > 1) {
						r.save.chunks.globalSet(r, wx, wy, wz, Chunk._G_FLAT,
								sub);
						r.save.chunks.globalSetObject(wx, wy, wz + 1,
								objGrass);
					} else {
						r.save.chunks.globalSet(r, wx, wy, wz + 1, Chunk._G_FLAT,
								sub);
						r.save.chunks.globalSetObject(wx, wy, wz + 2,
								objGrass);
					}
					r.checkFence(null, wx, wy);
				}
				farmer.clearJob(r);
			} else if ("emptybag20".equals(taskInfo)) {
				r.sound.playSound(r, this, R.raw.emptybag, 80);
				spawnVox = true;
			} else if ("pickup30".equals(taskInfo)) {
				// The weed killer is used up first; bushes are then found with a filter, passing 3
				// with the marker position.
				if (r.inventory.useItem(r, "Weed Killer")) {
					GL2Vector v = getGlobalVector();
					ArrayList<ChunkObject> obs = r.save.chunks
							.globalGetObjects(Math.round(v.x), Math.round(v.y),
									(long) v.z, 3, new ChunkManager.ObjectFilter() {
										@Override
										public boolean filter(ChunkObject co) {
											return co instanceof ObjBushes;
										}
									});
					for (ChunkObject co : obs) {
						r.inventory.incXp(r, co, 15);
						GL2Vector v2 = co.getGlobalVector();
						// let plants and raked ground on this spot recheck their weeds
						ArrayList<ChunkObject> objects = new ArrayList<ChunkObject>();
						// Flags plants and raked ground at each bush's spot so they drop their
						// weed state on their next draw.
						r.save.chunks.globalGetObjects(this,
								Math.round(v2.x), Math.round(v2.y),
								(long) v2.z, objects);

						for (ChunkObject coo : objects) {
							if (coo instanceof ObjPlant) {
								((ObjPlant) coo).checkWeed = true;
							}
							if (coo instanceof ObjRakedGround) {
								((ObjRakedGround) coo).checkWeed = true;
							}
						}
						co.remove(r);
					}
					// Spawns 30 mist objects at the marker.
					for (int z = 0; z < 30; z++) {
						r.save.chunks.globalSetObject(Math.round(v.x), Math.round(v.y),
								(long) v.z, new ObjGreenMist(r));
					}
				}
				farmer.clearJob(r);
			}
		}
			break;

		// worker
		case ObjFarmer._EVENT_ON_WALK: {
			Log.e("alphawalk","init.d");
			if (farmer.route == null) {
				if (type == ObjFarmer._TASK_PICKAXE) {
					// Hits reset for each new pickaxe job; any task without an animation here
					// clears the job.
					hits = 3;
					farmer.faceTo(r, getGlobalVector());
					farmer.animationPlayLocal(r, "pickaxe", .5f);
				} else if (type == ObjFarmer._TASK_BAG) {
					farmer.faceTo(r, getGlobalVector());
					farmer.animationPlayLocal(r, "emptybag", .8f);
				} else if (type == ObjFarmer._TASK_PICKUP) {
					farmer.faceTo(r, getGlobalVector());
					farmer.animationPlayLocal(r, "pickup", .5f);
				} else {
					farmer.clearJob(r);
				}
			}
		}
			break;
		}
		return false;
	}

	/**
	 * Writes no data for the marker, and does not call the parent save.
	 */
	@Override
	public void save(AppRenderer r, SaveSystem s) throws Exception {
	}
}
