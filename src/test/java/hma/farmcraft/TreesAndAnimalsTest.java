package hma.farmcraft;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import hma.chunkengine.AniSequencer;
import hma.chunkengine.Chunk;
import hma.chunkengine.ChunkManager;
import hma.chunkengine.ChunkObject;
import hma.device.Device;
import hma.farmcraft.inventory.Item;
import hma.gameengine.GL2Drawable;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Sprite;
import hma.gameengine.GL2Vector;
import hma.gameengine.forms.GL2Layout;
import hma.gameengine.forms.GL2PictureBox;

/** Issue 6, second half: trees and pots, animals and pests (jobs 10 and 11). */
@RunWith(RobolectricTestRunner.class)
public class TreesAndAnimalsTest {
	private Device d;
	private AppRenderer r;
	private final ArrayList<long[]> cells = new ArrayList<long[]>();
	private ObjChicken chicken;

	/** Launches, closes the menu and starts a farm the way a tap on a start marker does. */
	private void start() {
		d = Device.launch();
		r = d.renderer;
		r.rainCheck = Long.MAX_VALUE; // no random rain, which waters a picked tree, from the first frame on
		d.frames(3);
		r.form = null;
		// the ground highlight of a selected item draws only once terrain.png is uploaded
		until(() -> r.tex.setTexture(r, "terrain.png", false));
		all(ObjStart.class).get(0).onTouch3d(r, null);
		d.frames(3);
		GL2Vector f = r.farmer.getGlobalVector();
		// flat, farmable, empty owned cells next to the farmer, nearest first
		for (int ring = 1; ring <= 2; ring++)
			for (long x = Math.round(f.x) - ring; x <= Math.round(f.x) + ring; x++)
				for (long y = Math.round(f.y) - ring; y <= Math.round(f.y) + ring; y++) {
					long z = r.save.chunks.getMaxZ(x, y);
					int type = r.save.chunks.globalGetC(x, y, z) / 5;
					if (Math.max(Math.abs(x - Math.round(f.x)), Math.abs(y - Math.round(f.y))) == ring && r.save.chunks.getOwner(x, y)
							&& r.save.chunks.globalGet(x, y, z) == 1 && (type == 2 || type == 3)
							&& r.save.chunks.globalGetObjects(null, x, y, z + 1, new ArrayList<ChunkObject>()) == 0)
						cells.add(new long[] { x, y, z });
				}
		assertTrue(cells.size() >= 3);
	}

	@SuppressWarnings("unchecked")
	private <T> ArrayList<T> all(final Class<T> c) {
		return (ArrayList<T>) (ArrayList<?>) r.save.chunks.universalGetObjects(new ChunkManager.ObjectFilter() {
			public boolean filter(ChunkObject o) { return c.isInstance(o); }
		});
	}

	private GL2Input.GestureEvent event(String name, Object hit, Object parentClass) {
		GL2Input.HitResult h = new GL2Input.HitResult();
		h.hitpos = new GL2Vector();
		return new GL2Input.GestureEvent(h, name, hit, 1, 1, parentClass);
	}

	private void select(String name) {
		r.inventory.quickAccess.setSelected(r, name == null ? null : r.inventory.get(name));
		d.frame();
	}

	/** A tap on ground cell c, as the hit test reports it (chunk hit, hit point as parentClass). */
	private void tapGround(long[] c) {
		Chunk chunk = r.save.chunks.getChunk((int) c[0] / 16, (int) c[1] / 16, (int) c[2] / 16);
		r.onTouch3d(r, event("chunk", chunk, new GL2Vector(c[0], c[1], c[2])));
	}

	/** A tap on an object, with the parentClass its draw gave the hit model. */
	private boolean tap(ChunkObject o) {
		d.frame();
		return r.onTouch3d(r, o.object == null ? event("pickup", null, o) : event("obj", o.object, o.object.parentClass));
	}

	private String toast(long[] c) {
		tapGround(c);
		d.frame();
		return ShadowToast.getTextOfLatestToast();
	}

	/** A tap on the info form's button; the form must offer it. */
	private void button(String name) throws Exception {
		assertTrue(name, hasButton(((FormInfo) r.form).container, name));
		r.onTouch3d(r, event(name, null, r.form));
	}

	private boolean hasButton(GL2Drawable g, String name) throws Exception {
		if (g instanceof GL2Layout) {
			for (GL2Drawable c : ((GL2Layout) g).items)
				if (hasButton(c, name)) return true;
		} else if (g instanceof GL2PictureBox) {
			Field f = GL2PictureBox.class.getDeclaredField("sprite");
			f.setAccessible(true);
			return name.equals(((GL2Sprite) f.get(g)).name);
		}
		return false;
	}

	/** Draws one frame with the running animations of the farmer (and chicken) at their end. */
	private void frame() {
		try {
			Field f = ChunkObject.class.getDeclaredField("currentAni");
			f.setAccessible(true);
			for (ChunkObject o : new ChunkObject[] { r.farmer, chicken })
				if (o != null && f.get(o) != null) ((AniSequencer.AniSequence) f.get(o)).expires = 0;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		d.frame();
	}

	/** Draws frames until the farmer's job ends. */
	private void work() {
		until(() -> r.farmer.taskObject == null);
	}

	private int qty(String name) {
		int n = 0;
		for (Item i : r.inventory.items)
			if (i.name.equalsIgnoreCase(name)) n += i.quantity;
		return n;
	}

	@Test
	public void treesAndPots() throws Exception {
		start();
		r.inventory.add(r, "plant pot", 1);
		r.inventory.add(r, "lemon seed", 1);
		r.inventory.add(r, "axe", 1);

		select("Plant Pot");
		tapGround(cells.get(0));
		work();
		ObjPlantPot pot = all(ObjPlantPot.class).get(0);
		assertTrue(pot.visible);
		assertEquals(0, qty("plant pot"));

		select("Lemon Seed");
		tap(pot);
		work();
		assertEquals("Lemon Sapling", pot.item.name);
		assertEquals(0, qty("lemon seed"));

		// fertilizer: the tap is taken, and the bag job ends with the boost
		r.inventory.add(r, "double speed fertilizer", 1);
		select("Double Speed Fertilizer");
		assertTrue(tap(pot));
		work();
		assertEquals("Double Speed Fertilizer", pot.boost.name);

		pot.item.growTimeSeconds = 0;
		select(null);
		tap(pot);
		button("pick");
		work();
		assertEquals(1, qty("lemon sapling"));
		assertNull(pot.seedling);
		assertNull(pot.item); // the emptied pot needs a tree seed again

		select("Lemon Sapling");
		tapGround(cells.get(1));
		work();
		final ObjTree tree = all(ObjTree.class).get(0);
		assertTrue(tree.visible);
		assertEquals(0, qty("lemon sapling"));

		tree.item.growTimeSeconds = 1;
		until(() -> "Lemon Tree".equals(tree.item.name));

		tree.item.growTimeSeconds = 0;
		tree.water = 0.5f;
		select(null);
		tap(tree);
		button("water");
		work();
		assertTrue(tree.water > 5);

		tap(tree);
		button("pick");
		work();
		assertEquals(5, qty("lemon seed"));
		assertEquals(tree.item.totalGrowTimeSeconds, tree.item.growTimeSeconds);

		r.inventory.add(r, "double speed fertilizer", 1);
		select("Double Speed Fertilizer");
		assertTrue(tap(tree));
		work();
		assertEquals("Double Speed Fertilizer", tree.boost.name);

		select("Axe");
		tap(tree);
		work();
		assertEquals(3, qty("wood"));
		assertNull(tree.parent);

		select("Pick Axe");
		tap(pot);
		work();
		assertNull(pot.parent);
		assertEquals(1, qty("plant pot"));
	}

	/** Draws frames until cond holds (at most 15 s). */
	private void until(java.util.function.BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end)
			frame();
		assertTrue(cond.getAsBoolean());
	}

	/** Puts the crow on its target, lets it choose as if ms had passed; true when it then drops to land. */
	private boolean arrives(ObjBird crow, long ms) throws Exception {
		Field target = ObjBird.class.getDeclaredField("target"), dropping = ObjBird.class.getDeclaredField("dropping");
		target.setAccessible(true);
		dropping.setAccessible(true);
		GL2Vector t = (GL2Vector) target.get(crow);
		r.save.chunks.globalSetObject(t.x, t.y, t.z, crow);
		AppRenderer.TIME += ms;
		crow.onHandle(r, 1);
		AppRenderer.TIME -= ms;
		return dropping.getBoolean(crow);
	}

	@Test
	public void animalsAndPests() throws Exception {
		start();
		select("Chicken");
		tapGround(cells.get(0));
		chicken = all(ObjChicken.class).get(0);
		assertEquals(0, qty("chicken"));

		// a hungry chicken shows the feed pin; tapping it feeds the chicken
		chicken.hunger = 0.8f;
		select(null);
		until(() -> !all(ObjPin.class).isEmpty());
		tap(all(ObjPin.class).get(0));
		work();
		assertTrue(chicken.food > 1 - 0.3f); // fed past 1; it may have eaten once since

		// an egg is laid as a pickup; the farmer picks it up
		chicken.hunger = 0;
		chicken.egg = 1;
		until(() -> !all(ObjPickup.class).isEmpty());
		tap(all(ObjPickup.class).get(0));
		work();
		assertEquals(1, qty("egg"));

		// the mole, held still, is hit with the spade and leaves a gift
		final ObjMole mole = all(ObjMole.class).get(0);
		Field next = ObjMole.class.getDeclaredField("nextCheck");
		next.setAccessible(true);
		next.set(mole, Long.MAX_VALUE);
		long[] c = cells.get(1);
		r.save.chunks.globalSetObject(c[0], c[1], c[2] + 1, mole);
		mole.visible = true;
		int xp = r.inventory.xp;
		tap(mole);
		until(() -> mole.parent == null);
		assertEquals(xp + 5, r.inventory.xp);
		assertEquals(1, all(ObjGift.class).size());

		// a crow out of reach leaves the farmer free; one nearby is scared off with a throw and drops a gift over the farm
		ObjBird crow = all(ObjBird.class).get(0);
		GL2Vector f = r.farmer.getGlobalVector();
		r.save.chunks.globalSetObject(f.x + 9, f.y, f.z + 3, crow);
		tap(crow);
		assertEquals("Too far away.", ShadowToast.getTextOfLatestToast());
		assertNull(r.farmer.taskObject);
		r.save.chunks.globalSetObject(f.x + 1, f.y, f.z + 3, crow);
		tap(crow);
		work();
		assertEquals(xp + 8, r.inventory.xp);
		assertEquals(2, all(ObjGift.class).size());
		// once fled, it keeps off the farm's seed for a minute, then comes down for it
		r.save.chunks.globalSetObject(f.x - 4, f.y, -1.0, new ObjPlant(r, "Hay Seed"));
		r.shadows.day = true;
		assertFalse(arrives(crow, 40000));
		assertTrue(arrives(crow, 61000));

		// opening a gift puts its item in the inventory
		int items = 0;
		for (Item i : r.inventory.items) items += i.quantity;
		final ObjGift gift = all(ObjGift.class).get(0);
		d.frame();
		r.onTouch3d(r, event("obj", gift.object, gift)); // both gifts may share one box model and its parentClass
		int after = 0;
		for (Item i : r.inventory.items) after += i.quantity;
		assertTrue(after > items);
		until(() -> gift.parent == null);

		// two gifts dropped on the same point are pushed apart
		ObjGift[] two = { ObjGift.CreateGift(r, 2), ObjGift.CreateGift(r, 2) };
		for (ObjGift g : two)
			r.save.chunks.globalSetObject(c[0], c[1], c[2] + 3, g);
		d.frames(2);
		assertTrue(Math.abs(two[0].pos.x - two[1].pos.x) > 0.1f);

		// a chicken that starves on its way somewhere is removed and walks no further
		Field target = ObjChicken.class.getDeclaredField("target"), grown = ObjChicken.class.getDeclaredField("lastGrown");
		target.setAccessible(true);
		grown.setAccessible(true);
		target.set(chicken, r.farmer.getGlobalVector().clone());
		grown.setLong(chicken, -1);
		chicken.hunger = 3.1f;
		chicken.onHandle(r, 1);
		assertNull(chicken.parent);
		assertTrue(all(ObjChicken.class).isEmpty());
	}

	@Test
	public void rules() throws Exception {
		start();
		r.inventory.add(r, "apple sapling", 3);
		r.inventory.add(r, "egg", 1);
		r.inventory.add(r, "apple seed", 1);
		long[] a = cells.get(0);

		// refused taps: not owned, ground not clear, not flat, wrong item (no tree from an egg)
		select("Apple Sapling");
		long x = a[0];
		while (r.save.chunks.getOwner(x, a[1])) x++;
		tapGround(new long[] { x, a[1], r.save.chunks.getMaxZ(x, a[1]) });
		assertTrue(all(ObjTree.class).isEmpty());
		r.save.chunks.globalSetObject(a[0], a[1], a[2] + 1, new ObjDecor(r, r.inventory.db.get("barrel")));
		assertEquals("Ground not clear", toast(a));
		long[] b = cells.get(1);
		assertEquals("Ground not flat", toast(new long[] { b[0], b[1], b[2] + 1 }));
		select("Egg");
		assertEquals("Cannot do this here, got the right thing selected?", toast(b));
		select("Apple Seed");
		assertEquals("Use this seed in a plant pot.", toast(b));
		assertTrue(all(ObjTree.class).isEmpty());

		// growth: 1 s per s by day, 0.75 at night in lamp light, none in the dark; a grown sapling becomes a tree
		ObjTree tree = new ObjTree(r, "apple");
		r.save.chunks.globalSetObject(b[0], b[1], -1.0, tree);
		long t = AppRenderer.TIME, left = tree.item.growTimeSeconds;
		tree.onHandle(r, 1);
		AppRenderer.TIME = t + 4000;
		tree.onHandle(r, 1);
		assertEquals(left - 4, tree.item.growTimeSeconds);
		r.shadows.day = false;
		tree.inLight = true;
		AppRenderer.TIME = t + 8000;
		tree.onHandle(r, 1);
		assertEquals(left - 7, tree.item.growTimeSeconds);
		tree.inLight = false;
		AppRenderer.TIME = t + 20000;
		tree.onHandle(r, 1);
		AppRenderer.TIME = t + 30000;
		tree.onHandle(r, 1);
		assertEquals(left - 7, tree.item.growTimeSeconds);
		r.shadows.day = true;
		tree.item.growTimeSeconds = 1;
		AppRenderer.TIME = t + 40000;
		tree.onHandle(r, 1);
		AppRenderer.TIME = t + 42000;
		tree.onHandle(r, 1);
		assertEquals("Apple Tree", tree.item.name);

		// harvest yield: 5 seeds from full fruit, 3 from fruit picked early
		tree.item.growTimeSeconds = 0;
		d.frame();
		tree.onFarmerTask(r, r.farmer, tree, 3, 2, "sheer20", 0);
		tree.onFarmerTask(r, r.farmer, tree, 3, 2, "pickup30", 0);
		assertEquals(6, qty("apple seed"));
		tree.item.growTimeSeconds = tree.item.totalGrowTimeSeconds / 20;
		d.frame();
		tree.onFarmerTask(r, r.farmer, tree, 3, 2, "sheer20", 0);
		tree.onFarmerTask(r, r.farmer, tree, 3, 2, "pickup30", 0);
		assertEquals(9, qty("apple seed"));
	}
}
