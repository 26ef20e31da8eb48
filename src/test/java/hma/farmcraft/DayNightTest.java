/*
 * Drives the day and night cycle of ShadowEngine through frames of chosen length: a day of 600 s
 * and a night of 300 s, the first-night mission, lamps that set inLight on nearby plants, time
 * away split into day and night stretches for every sleepObject, and the item that skips the day
 * or night. Save, farm and field helpers come from SaveLoadTest.
 */
package hma.farmcraft;

import hma.device.Device;
import hma.farmcraft.inventory.Item;
import hma.gameengine.GL2Renderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static hma.farmcraft.SaveLoadTest.f;
import static hma.farmcraft.SaveLoadTest.farm;
import static hma.farmcraft.SaveLoadTest.ready;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DayNightTest {

	/** Draws one frame that takes the given seconds of game time. */
	static void pass(Device d, double seconds) {
		// Pushing the renderer clock back makes the next frame see the given seconds as elapsed.
		GL2Renderer.TIME -= (long) (seconds * 1000);
		d.frame();
	}

	static Object mission(AppRenderer r, String name, String field) throws Exception {
		for (Object m : r.save.missions.missions)
			if (name.equals(f(m, "name"))) return f(m, field);
		return null;
	}

	@Test
	public void dayTurnsToNightAndBackAndTheFirstNightReachesTheMission() throws Exception {
		Device d = Device.launch();
		AppRenderer r = ready(d);
		farm(r); // level 1, where the mission counts
		d.frames(2);
		r.shadows.sunAngle = 0;
		// 300 s of day at 180/600 degrees per second turn 0 into 90; sin 90 is 1, so the day light
		// is full.
		pass(d, 300);
		assertTrue(r.shadows.day);
		assertEquals(90, r.shadows.sunAngle, 1f);
		assertEquals(1f, r.dayLight.x, 0.01f);
		// 595 s in all: 5 s of day are left and the mission has not moved.
		pass(d, 295);
		assertTrue(r.shadows.day);
		assertEquals(0, mission(r, "Place light", "activeTask"));
		// 5 s end the day at 180, then 5 s of night take off 5*180/300 = 3 degrees, giving 177;
		// the first night advances the mission and the light falls to 0.3.
		pass(d, 10); // a day is 600 s
		assertFalse(r.shadows.day);
		assertEquals(177, r.shadows.sunAngle, 1.5f);
		assertFalse(r.shadows.firstNight);
		assertEquals(1, mission(r, "Place light", "activeTask"));
		assertEquals(0.3f, r.dayLight.x, 0.01f);
		pass(d, 280);
		assertFalse(r.shadows.day);
		// 280 s leave 177-168 = 9 degrees; 15 s end the night and 5 s of day give 1.5.
		pass(d, 20); // a night is 300 s
		assertTrue(r.shadows.day);
		assertEquals(1.5f, r.shadows.sunAngle, 1f);
	}

	@Test
	public void aLampLightsANearbyPlantUntilItIsRemoved() throws Exception {
		Device d = Device.launch();
		AppRenderer r = ready(d);
		farm(r);
		int x = Math.round(r.farmer.getGlobalVector().x), y = Math.round(r.farmer.getGlobalVector().y);
		ObjPlant near = new ObjPlant(r, "Carrot Seed"), far = new ObjPlant(r, "Carrot Seed");
		// A cell is 0.2 GL units wide: the near plant is about 0.2 from the lamp, the far one
		// about 1.0, against a reach of 0.6.
		r.save.chunks.globalSetObject(x - 2, y, -1, near);
		r.save.chunks.globalSetObject(x + 4, y, -1, far);
		ObjLamp lamp = new ObjLamp(r);
		r.save.chunks.globalSetObject(x - 1, y, -1, lamp);
		d.frames(2); // the lamp lights up when first drawn
		assertTrue(near.inLight);
		assertFalse(far.inLight);
		lamp.remove(r);
		// Removing the lamp rechecks the lights, so the near plant goes dark at once.
		assertFalse(near.inLight);
	}

	@Test
	public void timeAwayGrowsPlantsByDayAndNightAndMovesTheSun() throws Exception {
		Device d = Device.launch();
		AppRenderer r = ready(d);
		farm(r);
		ObjPlant carrot = new ObjPlant(r, "Carrot Seed");
		// Watered so the carrot grows during the time away.
		carrot.water = 3;
		r.save.chunks.globalSetObject(r.farmer.getGlobalVector().x - 2, r.farmer.getGlobalVector().y, -1, carrot);
		r.shadows.sunAngle = 170; // 33 s of day left
		new SaveSystem.SaveThread(r).run();
		// the save is made 900 s older: the player was away for 15 minutes
		File save = new File(r.context.getFilesDir(), r.save.filename + ".farm");
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		ZipInputStream in = new ZipInputStream(new FileInputStream(save));
		for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			entries.put(e.getName(), b.toByteArray());
		}
		in.close();
		Matcher m = Pattern.compile("timestamp='(\\d+)'").matcher(new String(entries.get("sav.data.xml")));
		m.find();
		// Every zip entry is copied back in order, with only the timestamp made 900000 ms older.
		entries.put("sav.data.xml", m.replaceFirst("timestamp='" + (Long.parseLong(m.group(1)) - 900000) + "'").getBytes());
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(save));
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			out.putNextEntry(new ZipEntry(e.getKey()));
			out.write(e.getValue());
		}
		out.close();

		final ArrayList<String> slept = new ArrayList<String>();
		// Added before loading, because load reports the time away to every sleepObject and then
		// clears the list.
		r.shadows.sleepObject.add((rr, day, seconds) -> slept.add(day + " " + seconds));
		r.init(1); // as at launch: lastmap is loaded
		ready(d);
		long away = r.save.timePassed;
		assertTrue(away >= 900);
		// 33.3 s end the day (rounded 33), the whole night adds 300 (333 - 33 on the rounded
		// running total), and the rest is day.
		assertEquals(Arrays.asList("true 33", "false 300", "true " + (away - 333)), slept);
		assertTrue(r.shadows.day);
		// Day seconds after the night, away - 333.3, move the sun by 180/600 = 0.3 degrees each.
		assertEquals((away - 1000 / 3f) * 0.3f, r.shadows.sunAngle, 0.01f);
		ObjPlant loaded = (ObjPlant) r.save.chunks.universalGetObjects(o -> o instanceof ObjPlant).get(0);
		long grown = carrot.item.growTimeSeconds - loaded.item.growTimeSeconds;
		// Growth lies between the last day stretch and the whole time away.
		assertTrue(grown >= away - 333 && grown <= away);
	}

	@Test
	public void skippingTheDayAndTheNight() throws Exception {
		Device d = Device.launch();
		AppRenderer r = ready(d);
		r.form = null;
		Item skip = r.inventory.add(r, "Skip Day Or Night", 2);
		// Two skip items are given; at 100 degrees the day has about 267 s left.
		r.shadows.sunAngle = 100;
		r.inventory.quickAccess.setSelected(r, skip);
		d.frames(10); // the form opens
		d.settle();
		assertTrue(r.form instanceof FormSkipDayNight);
		d.tap(640, 425); // OK SKIP TIME
		assertNull(r.form);
		assertEquals("Walk", r.inventory.quickAccess.getSelName());
		// The skip leaves the day at 177 degrees, 10 s before night, so 11 s of frames turn it.
		assertEquals(177, r.shadows.sunAngle, 0.5f);
		assertTrue(r.shadows.day);
		pass(d, 11); // the engine turns to night
		assertFalse(r.shadows.day);

		r.inventory.quickAccess.setSelected(r, skip);
		d.frames(10); // the form opens
		d.settle();
		d.tap(640, 425);
		// Skipping at night starts the next day at 0 and uses the last item.
		assertTrue(r.shadows.day);
		assertEquals(0, r.shadows.sunAngle, 0.5f);
		assertEquals(0, skip.quantity);

		// Back closes the form for good and leaves the game running
		r.inventory.quickAccess.setSelected(r, r.inventory.add(r, "Skip Day Or Night", 1));
		d.frames(10);
		// Back closes the form without finishing the activity.
		d.back();
		assertNull(r.form);
		assertFalse(d.app.isFinishing());
	}
}
