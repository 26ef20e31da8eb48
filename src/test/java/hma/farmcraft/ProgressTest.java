package hma.farmcraft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import hma.chunkengine.ChunkObject;
import hma.device.Device;
import hma.farmcraft.inventory.Inventory;
import hma.farmcraft.inventory.InventoryAndShopTest;
import hma.farmcraft.inventory.Tutor;

/**
 * Missions, the daily challenge, XP and levels, notifications and the map-1 tutorial. Notification
 * row i is tapped at (100, 48 + 48i); the bar's Pick Axe at (932, 660), its Rake at (1076, 660).
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressTest {

	/** Reads a field of the game's private records (missions, the challenge, notifications). */
	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static Object mission(AppRenderer r, String name) throws Exception {
		for (Object m : r.save.missions.missions)
			if (name.equals(get(m, "name")))
				return m;
		return null;
	}

	static void act(AppRenderer r, String... actionsAndExtras) {
		for (int i = 0; i < actionsAndExtras.length; i += 2)
			r.save.missions.onAction(r, actionsAndExtras[i], actionsAndExtras[i + 1]);
	}

	static int notices(AppRenderer r) throws Exception {
		return ((List<?>) get(r.notify, "notifications")).size();
	}

	/** A finger held down or moved for some frames (Device.tap lifts it at once). */
	static void touch(Device d, int action, float x, float y, int frames) {
		long now = android.os.SystemClock.uptimeMillis();
		d.app.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		d.frames(frames);
	}

	@Test
	public void missionStepsRewardAndUnlockTheNext() throws Exception {
		AppRenderer r = InventoryAndShopTest.farm().renderer;
		Object hay = mission(r, "Hay Farm"), corn = mission(r, "Corn");
		assertEquals(true, get(hay, "unlocked"));
		assertEquals(false, get(corn, "unlocked"));
		int cash = r.inventory.cash, xp = r.inventory.xp;
		act(r, "rake", null, "plant", "Hay Seed", "plant", "Hay Seed");
		assertEquals(3, get(hay, "activeTask"));
		act(r, "plant", "Hay Seed");
		assertEquals(true, get(hay, "complete"));
		assertEquals(cash + 50, r.inventory.cash);
		assertEquals(xp + 10, r.inventory.xp);
		assertEquals(true, get(corn, "unlocked"));
	}

	@Test
	public void missionStepOutOfOrderDoesNotCount() throws Exception {
		AppRenderer r = InventoryAndShopTest.farm().renderer;
		r.inventory.level = 2;
		Object corn = mission(r, "Corn");
		act(r, "plant", "Corn Seed", "rake", null, "shop", "Wheat Seed");
		assertEquals(0, get(corn, "activeTask"));
		act(r, "shop", "Corn Seed", "plant", "Corn Seed");
		assertEquals(1, get(corn, "activeTask"));
		// Above the player's level a mission does not move at all.
		Object carrot = mission(r, "Harvest Carrot");
		act(r, "shop", "Carrot Seed");
		assertEquals(0, get(carrot, "activeTask"));
	}

	@Test
	public void allMissionsUnlockTheNextMapThenTheDailyChallenge() throws Exception {
		Device d = InventoryAndShopTest.farm();
		AppRenderer r = d.renderer;
		r.inventory.level = 3;
		for (int y = 0; y < 10; y++)
			r.save.chunks.globalSetObject(30, 30 + y, -1.0, new ObjPlant(r, "Hay Seed"));
		act(r, "Pick Axe", "Bush", "Pick Axe", "Bush", "Pick Axe", "Bush",
				"rake", null, "plant", "Hay Seed", "plant", "Hay Seed", "plant", "Hay Seed",
				"shop", "Corn Seed", "rake", null, "plant", "Corn Seed",
				"shop", "Carrot Seed", "plant", "Carrot Seed", "harvest", "Carrot Seed",
				"game", "firstnight", "place", "Oil Lamp", "shop", "Mud Path", "place", "Mud Path",
				"shop", "Plant Pot", "shop", "Lemon Seed", "place", "Plant Pot");
		assertFalse(r.app.getPreferences(Context.MODE_PRIVATE).contains("map2"));
		act(r, "plant", "Lemon Seed");
		assertTrue(r.app.getPreferences(Context.MODE_PRIVATE).getBoolean("map2", false));
		assertEquals("All missions completed, new map unlocked", ShadowToast.getTextOfLatestToast());

		// With no mission left to show, a level-3 player gets a challenge by day (the missions
		// panel gives way to notices, so those are cleared).
		r.notify = new Notify(r);
		r.shadows.day = true;
		r.shadows.sunAngle = 20;
		d.frame();
		Object challenge = r.save.missions.challenge;
		assertNotNull(challenge);
		int cash = r.inventory.cash;
		r.save.missions.harvestCount = (Integer) get(challenge, "quantityLeft");
		act(r, "harvest", (String) get(challenge, "item"));
		assertNull(r.save.missions.challenge);
		assertEquals(cash + (Integer) get(challenge, "reward"), r.inventory.cash);
		assertEquals("Challenge complete", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void challengeExpires() throws Exception {
		Device d = InventoryAndShopTest.farm();
		AppRenderer r = d.renderer;
		r.inventory.level = 3;
		// A map without missions (id 0) leaves the panel to the challenge.
		r.save.missions.init(r, 0);
		r.notify = new Notify(r);
		r.shadows.day = true;
		r.shadows.sunAngle = 20;
		d.frame();
		Object challenge = r.save.missions.challenge;
		Field expires = challenge.getClass().getDeclaredField("expires");
		expires.setAccessible(true);
		expires.setLong(challenge, AppRenderer.TIME + 60000);
		d.frame();
		assertSame(challenge, r.save.missions.challenge);
		expires.setLong(challenge, AppRenderer.TIME - 1);
		d.frame();
		assertNull(r.save.missions.challenge);
		assertEquals("Challenged expired.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void levelThresholds() {
		AppRenderer r = InventoryAndShopTest.farm().renderer;
		Inventory inv = r.inventory;
		assertEquals(1, inv.level);
		int[] next = new int[6];
		for (int i = 0; i < next.length; i++) {
			next[i] = inv.nextlevelxp;
			inv.incXp(r, null, inv.nextlevelxp - inv.xp - 1);
			assertEquals(i + 1, inv.level);
			inv.incXp(r, null, 1);
		}
		assertArrayEquals(new int[] { 75, 112, 168, 252, 378, 472 }, next);
		assertEquals(7, inv.level);
	}

	@Test
	public void levelUpRewardsAndTheirNotices() throws Exception {
		Device d = InventoryAndShopTest.farm();
		AppRenderer r = d.renderer;
		Inventory inv = r.inventory;
		inv.level = 8;
		r.notify = new Notify(r);
		inv.incXp(r, null, inv.nextlevelxp);
		assertEquals(9, inv.level);
		assertNotNull(inv.get("Oil Lamp"));
		assertEquals(1, inv.get("Deed").quantity);
		assertNull(inv.get("Axe"));
		inv.incXp(r, null, inv.nextlevelxp);
		assertNotNull(inv.get("Axe"));
		assertEquals(2, inv.get("Deed").quantity);
		// Tapping a level-up notice closes it.
		int shown = notices(r);
		d.tap(100, 48);
		assertEquals(shown - 1, notices(r));

		// A plant's notice row turns the camera to the plant.
		r.notify = new Notify(r);
		ObjPlant plant = new ObjPlant(r, "Hay Seed");
		r.save.chunks.globalSetObject(20, 22, -1.0, plant);
		r.notify.showNotification(r, plant.item.tb, "Hay Seed needs water.", 5000, plant);
		d.frames(2);
		d.tap(100, 48);
		assertEquals(-(20 - 9.5f) * 0.2f, r.save.camera.x, 0.001f);
		assertEquals(-(22 - 9.5f) * 0.2f, r.save.camera.y, 0.001f);
		assertFalse(r.notify.hasNotification());
		// A tree's notice row shows the tree tinted blue.
		ObjTree tree = new ObjTree(r, "Apple");
		r.save.chunks.globalSetObject(24, 22, -1.0, tree);
		r.notify.showNotification(r, tree.item.tb, "Apple Sapling needs water.", 5000, tree);
		d.frames(2);
		d.tap(100, 48);
		d.frame();
		assertSame(r.highLightBlue, tree.object.colour);
	}

	@Test
	public void tutorialFollowsThePlayer() throws Exception {
		Device d = Device.launch();
		AppRenderer r = d.renderer;
		// No mole, which the game adds by the farmer, comes to take a tap meant for the bar.
		Field moleCheck = AppRenderer.class.getDeclaredField("nextMoleCheck");
		moleCheck.setAccessible(true);
		moleCheck.setLong(r, Long.MAX_VALUE);
		r.form = null;
		d.frames(2);
		Tutor t = r.tutor;
		d.tap(640, 360);
		assertEquals(2, t.tutorial);
		// Hold the joystick until the camera has moved.
		touch(d, MotionEvent.ACTION_DOWN, 136, 584, 2);
		touch(d, MotionEvent.ACTION_MOVE, 136, 540, 40);
		touch(d, MotionEvent.ACTION_UP, 136, 540, 2);
		assertEquals(3, t.tutorial);
		d.tap(640, 360);
		// Drag to tilt the view.
		d.drag(640, 200, 640, 500);
		assertEquals(5, t.tutorial);
		d.tap(640, 360);
		// Hold the camera's up arrow.
		touch(d, MotionEvent.ACTION_DOWN, 1160, 376, 30);
		touch(d, MotionEvent.ACTION_UP, 1160, 376, 2);
		assertEquals(7, t.tutorial);
		((ObjStart) r.save.chunks.universalGetObjects(o -> o instanceof ObjStart).get(0)).onTouch3d(r, null);
		d.frame();
		assertEquals(8, t.tutorial);
		// Fred waits while notices show; drop the farm-pick notices rather than wait for them.
		r.notify = new Notify(r);
		d.settle();
		d.tap(640, 360);
		d.tap(640, 360);
		d.tap(640, 360);
		assertEquals(11, t.tutorial);
		d.tap(932, 660);
		assertEquals(12, t.tutorial);
		// The farmer's three pick-axe strokes on each of three bushes.
		List<ChunkObject> bushes = r.save.chunks.universalGetObjects(o -> o instanceof ObjBushes);
		for (int b = 0; b < 3; b++) {
			for (int i = 0; i < 3; i++)
				((ObjBushes) bushes.get(b)).onFarmerTask(r, r.farmer, null, 3, 0, "pickaxe30", 0);
			assertEquals(b == 2 ? 14 : 13, t.tutorial);
		}
		d.tap(1076, 660);
		assertEquals(15, t.tutorial);
		ObjRakedGround ground = new ObjRakedGround(r);
		r.save.chunks.globalSetObject(30, 37, -1.0, ground);
		while (!ground.rake(r, r.farmer));
		assertEquals(16, t.tutorial);
		d.tap(1004, 660);
		assertEquals(17, t.tutorial);
		ground.selSeed = r.inventory.get("Hay Seed");
		while (!ground.seed(r, r.farmer));
		assertEquals(18, t.tutorial);
		d.tap(640, 360);
		d.tap(640, 360);
		d.tap(640, 360);
		assertNull(r.tutor);
	}
}
