package hma.farmcraft;

import android.opengl.GLU;
import android.opengl.Matrix;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import hma.chunkengine.ChunkManager;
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

	/** Starts a farm as a tap on the start marker at 30,33 does: owned cells x 25..33, y 29..37, ground at level 6. */
	private void farm() {
		d = Device.launch();
		r = d.renderer;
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
		// Walk
		ground(28, 31);
		select("Walk");
		tap(28, 31);
		work();
		GL2Vector f = r.farmer.getGlobalVector();
		assertEquals(28, Math.round(f.x));
		assertEquals(31, Math.round(f.y));
		assertNull(at(28, 31, 7, ObjTarget.class));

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
		ground(25, 37);
		inv.add(r, "Barrel", 1);
		select("Barrel");
		tap(25, 37);
		assertNotNull(at(25, 37, 7, ObjDecor.class));
		assertEquals(0, count("Barrel"));

		// A Deed on a sale sign buys its cell
		ObjSaleSign sign = at(24, 33, 7, ObjSaleSign.class);
		inv.add(r, "Deed", 1);
		select("Deed");
		tap(sign);
		assertTrue(r.save.chunks.getOwner(24, 33));
		assertNull(sign.parent);
		assertEquals(0, count("Deed"));
	}
}
