package hma.farmcraft;

import android.opengl.GLU;
import android.opengl.Matrix;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import hma.chunkengine.Chunk;
import hma.chunkengine.ChunkObject;
import hma.device.Device;
import hma.farmcraft.inventory.Inventory;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Vector;

import static org.junit.Assert.*;

/** Jobs 8 (land) and 9 (crops): a tap with an item selected, the farmer's job, its result. */
@RunWith(RobolectricTestRunner.class)
public class LandAndCropsTest {
	private Device d;
	private AppRenderer r;
	private Inventory inv;

	/** Starts a farm as a tap on the start marker at 30,33 does: owned cells x 26..34, y 29..37, ground at level 6. */
	private void farm() {
		d = Device.launch();
		r = d.renderer;
		r.rainCheck = Long.MAX_VALUE; // no random rain, which waters plants, from the first frame on
		try { // no mole, which the game adds by the farmer every 20 s and which can take a tap meant for a crop
			java.lang.reflect.Field moleCheck = AppRenderer.class.getDeclaredField("nextMoleCheck");
			moleCheck.setAccessible(true);
			moleCheck.setLong(r, Long.MAX_VALUE);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		d.frame();
		r.form = null;
		r.tutor = null;
		ObjStart start = null;
		for (ChunkObject o : r.save.chunks.universalGetObjects(o -> o instanceof ObjStart))
			if (Math.round(o.getGlobalVector().x) == 30)
				start = (ObjStart) o;
		start.onTouch3d(r, null);
		r.save.filename = null; // no autosave during the test
		inv = r.inventory;
		d.frame();
		for (ChunkObject o : r.save.chunks.universalGetObjects(o -> o instanceof ObjBushes || o instanceof ObjMole))
			o.remove(r);
	}

	/** Frames at 100 ms of game time each, with the day clock held. */
	private void step(int n) {
		for (int i = 0; i < n; i++) {
			AppRenderer.TIME += 100;
			GL2Renderer.elapsedtime = 0;
			r.onDrawFrame(false);
			d.idle();
		}
	}

	/** Frames until the farmer's job ends. */
	private void work() {
		for (int i = 0; i < 900 && r.farmer.taskObject != null; i++)
			step(1);
		assertNull(r.farmer.taskObject);
	}

	private void select(String name) {
		inv.quickAccess.setSelected(r, inv.get(name));
	}

	/** Makes x,y flat grass with nothing on it; returns its level. */
	private long ground(long x, long y) {
		long z = r.save.chunks.getMaxZ(x, y);
		r.save.chunks.globalSet(r, x, y, z, (byte) 1, (byte) 15);
		for (ChunkObject o : objects(x, y, z + 1))
			o.remove(r);
		return z;
	}

	private ArrayList<ChunkObject> objects(long x, long y, long z) {
		ArrayList<ChunkObject> l = new ArrayList<ChunkObject>();
		r.save.chunks.globalGetObjects(null, x, y, z, l, o -> !(o instanceof ObjFarmer) && !(o instanceof ObjCoin) && !(o instanceof ObjFence));
		return l;
	}

	private <T> T at(long x, long y, long z, Class<T> c) {
		for (ChunkObject o : objects(x, y, z))
			if (c.isInstance(o))
				return c.cast(o);
		return null;
	}

	/** The event the ground's hit test hands AppRenderer.onTouch3d for a tap on cell x,y. */
	private void tap(long x, long y) {
		long z = r.save.chunks.getMaxZ(x, y);
		GL2Input.HitResult hit = new GL2Input.HitResult();
		hit.hit = true;
		hit.hitpos = new GL2Vector();
		r.onTouch3d(r, new GL2Input.GestureEvent(hit, "chunk", r.save.chunks.getChunk((int) x / 16, (int) y / 16, (int) z / 16),
				MotionEvent.ACTION_UP, 1, new GL2Vector(x, y, z)));
	}

	/** The event an object's hit test hands AppRenderer.onTouch3d. */
	private void tap(ChunkObject o) {
		GL2Input.HitResult hit = new GL2Input.HitResult();
		hit.hit = true;
		hit.hitpos = new GL2Vector();
		r.onTouch3d(r, new GL2Input.GestureEvent(hit, o.object == null ? "path" : o.object.objname, o.object, MotionEvent.ACTION_UP, 10, o));
	}

	/** A tap on a button of the open form. */
	private void button(String name) {
		GL2Input.HitResult hit = new GL2Input.HitResult();
		hit.hit = true;
		hit.hitpos = new GL2Vector();
		r.onTouch3d(r, new GL2Input.GestureEvent(hit, name, null, MotionEvent.ACTION_UP, 50, r.form));
	}

	/** Raked ground as a harvest leaves it, ready for seed. */
	private ObjRakedGround raked(long x, long y) {
		ObjRakedGround g = new ObjRakedGround(r);
		g.initUsed(r, false);
		r.save.chunks.globalSetObject(x, y, ground(x, y) + 1, g);
		return g;
	}

	/** Where a point h above the base of cell x,y,z shows on screen, from the matrix objects there draw with. */
	private float[] screen(long x, long y, long z, float h) {
		final float[][] m = new float[2][];
		ChunkObject spy = new ChunkObject(r) {
			@Override
			public void draw(AppRenderer a) {
				m[0] = a.activeMatrix.clone();
				m[1] = a.matProjection.clone();
				Matrix.translateM(m[0], 0, this.x * 0.2f, this.y * 0.2f, (this.z - 0.45f) * 0.1f);
			}
		};
		r.save.chunks.globalSetObject(x, y, z, spy);
		d.frame();
		spy.remove(r);
		float[] win = new float[3];
		GLU.gluProject(0, 0, h, m[0], 0, m[1], 0, r.viewPort, 0, win, 0);
		return new float[] { win[0], r.SCREEN_HEIGHT - win[1] };
	}

	private void refused(String item, long x, long y, String toast) {
		select(item);
		int shown = ShadowToast.shownToastCount();
		tap(x, y);
		d.idle();
		assertEquals(item, inv.quickAccess.getSelName());
		assertNull(r.farmer.taskObject);
		if (toast == null) {
			assertEquals(shown, ShadowToast.shownToastCount());
		} else {
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
	}

	/** Seconds of growth a plant makes in 4 s of game time. */
	private long grown(ObjPlant p, boolean day) {
		r.shadows.day = false;
		boolean lit = p.inLight;
		p.inLight = false;
		p.onHandle(r, 1); // the dark stops the growth clock
		r.shadows.day = day;
		p.inLight = lit;
		long left = p.item.growTimeSeconds;
		p.onHandle(r, 1);
		AppRenderer.TIME += 4000;
		p.onHandle(r, 1);
		return left - p.item.growTimeSeconds;
	}

	/** The active step of mission i of map 1 (1 Hay Farm, 4 Cleanup weeds). */
	private int mission(int i) throws Exception {
		Object m = r.save.missions.missions[i];
		java.lang.reflect.Field f = m.getClass().getDeclaredField("activeTask");
		f.setAccessible(true);
		return f.getInt(m);
	}

	private int count(String name) {
		return inv.get(name) == null ? 0 : inv.get(name).quantity;
	}

	@Test
	public void landJobs() throws Exception {
		farm();
		// Walk, by the fewest steps: three diagonal ones from the start at 30,33 to 27,30
		assertEquals(4, r.save.chunks.getWalkeableRoute(r, r.farmer, 27, 30, 7).length);
		ground(28, 31);
		select("Walk");
		tap(28, 31);
		work();
		GL2Vector f = r.farmer.getGlobalVector();
		assertEquals(28, Math.round(f.x));
		assertEquals(31, Math.round(f.y));
		assertNull(at(28, 31, 7, ObjTarget.class));
		// frames held long (as by an autosave) stop him at each waypoint, not past it
		ground(33, 31);
		tap(33, 31);
		for (int i = 0; i < 100 && r.farmer.taskObject != null; i++) {
			AppRenderer.TIME += 2000;
			step(1);
		}
		f = r.farmer.getGlobalVector();
		assertEquals(33, Math.round(f.x));
		assertEquals(31, Math.round(f.y));

		// Rake: the ground is raised into raked ground, with XP and the Hay Farm mission's first step
		ground(27, 35);
		int xp = inv.xp;
		select("Rake");
		tap(27, 35);
		work();
		ObjRakedGround raked = at(27, 35, 7, ObjRakedGround.class);
		assertNotNull(raked);
		assertTrue(raked.visible);
		assertTrue(inv.xp > xp);
		assertEquals(1, mission(1));
		assertEquals("Walk", inv.quickAccess.getSelName());

		// Pick axe on bare ground: the block is dug out into Dirt; Dirt puts a block back
		ground(32, 30);
		select("Pick Axe");
		tap(32, 30);
		work();
		assertEquals(5, r.save.chunks.getMaxZ(32, 30));
		assertEquals(1, count("Dirt"));
		ground(32, 30); // the grass that sprouts in the hole would block it
		select("Dirt");
		tap(32, 30);
		work();
		assertEquals(6, r.save.chunks.getMaxZ(32, 30));
		assertEquals(0, count("Dirt"));

		// Pick axe on a bush clears it (Cleanup weeds mission); Weed Killer clears bushes within 3 cells
		ObjBushes bush = new ObjBushes(r);
		ground(29, 36);
		r.save.chunks.globalSetObject(29, 36, 7, bush);
		select("Pick Axe");
		step(1);
		tap(bush);
		work();
		assertNull(bush.parent);
		assertEquals(1, mission(4));
		ObjBushes bush2 = new ObjBushes(r);
		ground(31, 36);
		r.save.chunks.globalSetObject(31, 36, 7, bush2);
		inv.add(r, "Weed Killer", 1);
		select("Weed Killer");
		tap(30, 35);
		work();
		assertNull(bush2.parent);
		assertEquals(0, count("Weed Killer"));

		// A path, and the pick axe takes it back
		ground(26, 30);
		inv.add(r, "Mud Path", 1);
		select("Mud Path");
		tap(26, 30);
		ObjPath path = at(26, 30, 7, ObjPath.class);
		assertNotNull(path);
		assertEquals(0, count("Mud Path"));
		select("Pick Axe");
		tap(path);
		work();
		assertNull(path.parent);
		assertEquals(1, count("Mud Path"));

		// An oil lamp, taken back the same way
		ground(33, 37);
		inv.add(r, "Oil Lamp", 1);
		select("Oil Lamp");
		tap(33, 37);
		ObjLamp lamp = at(33, 37, 7, ObjLamp.class);
		assertNotNull(lamp);
		step(1);
		select("Pick Axe");
		tap(lamp);
		work();
		assertNull(lamp.parent);
		assertEquals(1, count("Oil Lamp"));

		// Decor
		ground(26, 37);
		inv.add(r, "Barrel", 1);
		select("Barrel");
		tap(26, 37);
		assertNotNull(at(26, 37, 7, ObjDecor.class));
		assertEquals(0, count("Barrel"));

		// A Deed on a sale sign buys its cell
		ObjSaleSign sign = at(25, 33, 7, ObjSaleSign.class);
		inv.add(r, "Deed", 1);
		select("Deed");
		tap(sign);
		assertTrue(r.save.chunks.getOwner(25, 33));
		assertNull(sign.parent);
		assertEquals(0, count("Deed"));
	}

	@Test
	public void cropJobs() {
		farm();
		// A field seed on raked ground is sown in three throws
		ObjRakedGround g = raked(27, 35);
		select("Hay Seed");
		step(1);
		tap(g);
		work();
		assertNull(g.parent);
		ObjPlant hay = at(27, 35, 7, ObjPlant.class);
		assertEquals("Hay Seed", hay.item.name);
		assertEquals(2, count("Hay Seed"));

		// Wood gives raked ground vines, which take vine seed
		ObjRakedGround v = raked(29, 35);
		inv.add(r, "Wood", 1);
		select("Wood");
		step(1);
		tap(v);
		assertTrue(v.bVines);
		assertEquals(0, count("Wood"));
		inv.add(r, "Tomato Seed", 1);
		select("Tomato Seed");
		step(1);
		tap(v);
		work();
		ObjPlant tomato = at(29, 35, 7, ObjPlant.class);
		assertEquals(hma.farmcraft.inventory.Item._TYPE_VINE_SEED, tomato.item.type);

		// Walk opens the info form; its water button waters the plant to the full 3
		select("Walk");
		step(1);
		tap(hay);
		assertTrue(r.form instanceof FormInfo);
		button("water");
		assertNull(r.form);
		work();
		assertEquals(3f, hay.water, 0f);

		// Fertilizer is spread from the bag onto the plant: the tap ends there, the job with the boost
		inv.add(r, "Double Speed Fertilizer", 1);
		select("Double Speed Fertilizer");
		float[] p = screen(27, 35, 7, 0.01f);
		int shown = ShadowToast.shownToastCount();
		d.tap(p[0], p[1]);
		work();
		assertEquals(shown, ShadowToast.shownToastCount());
		assertEquals("Double Speed Fertilizer", hay.boostItem.name);
		assertEquals(0, count("Double Speed Fertilizer"));

		// Harvest from the form once grown: the seeds, 1 cash, XP, and used raked ground is left
		hay.item.growTimeSeconds = 0;
		select("Walk");
		step(1);
		int cash = inv.cash;
		tap(hay);
		button("pick");
		work();
		assertNull(hay.parent);
		assertEquals(4, count("Hay Seed"));
		assertEquals(cash + 1, inv.cash);
		assertTrue(at(27, 35, 7, ObjRakedGround.class).bDebree);

		// Remove: a vine plant gives its wood back; raked ground goes back to grass
		tap(tomato);
		button("remove");
		work();
		assertNull(tomato.parent);
		assertEquals(1, count("Wood"));
		ObjRakedGround left = at(27, 35, 7, ObjRakedGround.class);
		tap(left);
		button("remove");
		work();
		assertNull(left.parent);
		assertNotNull(at(27, 35, 7, ObjGrass.class));
	}

	@Test
	public void rules() throws Exception {
		farm();
		// A bush takes a tap only with the Pick Axe selected
		ObjBushes bush = new ObjBushes(r);
		bush.scale = bush.maxscale = 1f;
		r.save.chunks.globalSetObject(31, 34, ground(31, 34) + 1, bush);
		float[] p = screen(31, 34, 7, 0.04f);
		select("Hay Seed");
		d.tap(p[0], p[1]);
		assertEquals("Hay Seed", inv.quickAccess.getSelName());
		assertNull(r.farmer.taskObject);
		select("Pick Axe");
		d.tap(p[0], p[1]);
		assertSame(bush, r.farmer.taskObject);
		r.farmer.clearJob(r);

		// Refused taps: land not owned, ground not clear, rock, the wrong item
		ground(21, 33);
		refused("Rake", 21, 33, null);
		refused("Rake", 31, 34, "Ground not clear");
		ground(28, 36);
		r.save.chunks.globalSet(r, 28, 36, 6, (byte) 1, (byte) 20);
		refused("Pick Axe", 28, 36, "Pick Axe too weak");
		refused("Rake", 28, 36, "Ground not clear");
		ground(28, 30);
		refused("Hay Seed", 28, 30, "Use seed on raked ground.");
		inv.add(r, "Tomato Seed", 1);
		refused("Tomato Seed", 28, 30, "Use seed on raked ground, with wood.");
		inv.add(r, "Lemon Seed", 1);
		refused("Lemon Seed", 28, 30, "Use this seed in a plant pot.");

		// Growth: by day in full, at night 75% in lamp light and none in the dark; none when dry unless it rains
		ObjPlant plant = new ObjPlant(r, "Hay Seed");
		r.save.chunks.globalSetObject(27, 31, ground(27, 31) + 1, plant);
		assertEquals(0, grown(plant, true));
		r.rainDensity = 20;
		r.rainExpire = AppRenderer.TIME + 60000;
		assertEquals(4, grown(plant, true));
		assertTrue(plant.water > 0);
		r.rainExpire = -1;
		assertEquals(4, grown(plant, true));
		assertEquals(0, grown(plant, false));
		ground(28, 31);
		inv.add(r, "Oil Lamp", 1);
		select("Oil Lamp");
		tap(28, 31);
		step(1);
		assertTrue(plant.inLight);
		assertEquals(3, grown(plant, false));
		plant.boostItem = new hma.farmcraft.inventory.Item(inv.db.get("triple speed fertilizer"), 1);
		assertEquals(3, grown(plant, true)); // fertilizer: 1/60 of its time per step, whatever the time
		plant.boostItem = null;

		// Harvest before full growth yields 80% of the seeds (2 -> 1), through the plant's pin
		r.shadows.day = false;
		at(28, 31, 7, ObjLamp.class).remove(r);
		assertFalse(plant.inLight); // in the dark it stays as it is while the farmer works
		plant.item.growTimeSeconds = 10;
		int seeds = count("Hay Seed");
		step(1);
		tap(at(27, 31, 7, ObjPin.class));
		work();
		assertNull(plant.parent);
		assertEquals(seeds + 1, count("Hay Seed"));

		// The farmer's weed timer sows no bush where one stands already
		r.save.chunks.globalSetObject(24, 33, -1.0, r.farmer);
		for (long x = 26; x <= 34; x++)
			for (long y = 29; y <= 37; y++)
				r.save.chunks.globalSetObject(x, y, -1.0, new ObjBushes(r));
		int bushes = r.save.chunks.universalGetObjects(o -> o instanceof ObjBushes).size();
		try {
			java.lang.reflect.Field timer = ObjFarmer.class.getDeclaredField("randomBush");
			timer.setAccessible(true);
			for (int i = 0; i < 500; i++) {
				timer.setLong(r.farmer, -1);
				r.farmer.onHandle(r, 1);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		assertEquals(bushes, r.save.chunks.universalGetObjects(o -> o instanceof ObjBushes).size());

		// nor does a bush spread next to another, in the row above it as well
		long z = r.save.chunks.getMaxZ(30, 39);
		r.save.chunks.globalSet(r, 30, 39, z, (byte) 1, (byte) 10);
		r.save.chunks.globalSetObject(30, 40, -1.0, new ObjBushes(r));
		java.lang.reflect.Method spread = ObjBushes.class.getDeclaredMethod("spread", AppRenderer.class, float.class, float.class);
		spread.setAccessible(true);
		assertEquals(false, spread.invoke(new ObjBushes(r), r, 30f, 39.4f));

		// A cell dug while its chunk's mesh is being built is built into the mesh once that build ends
		Chunk c = r.save.chunks.getChunk(1, 1, 0);
		java.lang.reflect.Field count = Chunk.class.getDeclaredField("vertexBufferCount");
		count.setAccessible(true);
		for (int i = 0; i < 100 && (c.queued || c.changed); i++)
			step(1);
		int built = count.getInt(c);
		c.queued = true;
		r.save.chunks.globalSet(r, 30, 30, r.save.chunks.getMaxZ(30, 30), (byte) 0, (byte) 0);
		step(1);
		c.queued = false;
		for (int i = 0; i < 100 && count.getInt(c) == built; i++) {
			step(1);
			Thread.sleep(10);
		}
		assertNotEquals(built, count.getInt(c));
	}
}
