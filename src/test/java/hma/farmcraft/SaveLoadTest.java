/*
 * Robolectric tests that save a farm and load it back. Each test launches a Device, waits for the
 * renderer to finish loading, and starts a farm from a start marker. It then drives frames, pauses
 * and relaunches. scene() flattens the farm objects, camera, a map window, inventory, missions,
 * challenge, tutorial and sun into one string, so the state before a save and after a relaunch can
 * be compared for equality. joinSaves waits for background save threads, so files are on disk
 * before assertions read them.
 */
package hma.farmcraft;

import android.content.Context;

import hma.chunkengine.ChunkObject;
import hma.device.Device;
import hma.farmcraft.inventory.Item;
import hma.gameengine.Buffers;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Sprite;
import hma.gameengine.forms.GL2Layout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {

	/**
	 * Polls the loading flag every 10 ms with no timeout, so a load that never ends hangs the test
	 * rather than failing it.
	 */
	static AppRenderer ready(Device d) throws Exception {
		while (d.renderer.loading) Thread.sleep(10);
		return d.renderer;
	}

	/** Taps the first start marker: plot, fences, sale signs, bird, farmer, file name and lastmap. */
	static void farm(AppRenderer r) {
		((ObjStart) r.save.chunks.universalGetObjects(o -> o instanceof ObjStart).get(0)).onTouch3d(r, null);
		// Clears the form so that none stays open after the marker tap and later frames and taps
		// run against the farm.
		r.form = null;
	}

	/**
	 * Takes a snapshot of live threads and joins each SaveSystem.SaveThread in it; a save thread
	 * started after the snapshot is not waited for.
	 */
	static void joinSaves() throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof SaveSystem.SaveThread) t.join();
	}

	/**
	 * Walks from the runtime class up through its superclasses and returns the first declared
	 * field with that name, so a subclass field shadows one of the same name in a parent; throws
	 * NoSuchFieldException when no class has it.
	 */
	static Object f(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field fd = c.getDeclaredField(name);
				fd.setAccessible(true);
				return fd.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Null-safe so that objects without a model yet print "null" instead of failing.
	 */
	static String model(GL2Object o) {
		return o == null ? null : o.objname;
	}

	/** What the player sees of the farm, object by object (sorted), then the rest of the game. */
	static String scene(AppRenderer r) throws Exception {
		ArrayList<String> out = new ArrayList<String>();
		// Keeps only objects attached to a parent whose class is among the values of save.classes,
		// so only object kinds the save system registers take part in the comparison.
		for (ChunkObject o : r.save.chunks.universalGetObjects(o -> o.parent != null && r.save.classes.containsValue(o.getClass()))) {
			// Fences and lamps leave out their model, so only the other kinds compare the model
			// name.
			String s = o.getClass().getSimpleName() + "@" + o.getGlobalVector() + " v=" + o.visible + " rot=" + o.rotate
					+ (o instanceof ObjFence || o instanceof ObjLamp ? "" : " m=" + model(o.object)); // chosen on first draw
			if (o instanceof ObjPlant) {
				ObjPlant p = (ObjPlant) o;
				s += p.item.name + p.plantScale + p.inLight + p.hasWeed + model(p.manure) + p.plant.centre;
			} else if (o instanceof ObjTree)
				s += ((ObjTree) o).treeScale + " " + ((ObjTree) o).item.name + f(o, "fruitScale");
			else if (o instanceof ObjPlantPot)
				s += model(((ObjPlantPot) o).seedling) + model(((ObjPlantPot) o).manure) + ((ObjPlantPot) o).scale;
			else if (o instanceof ObjRakedGround)
				s += ((ObjRakedGround) o).bDebree + " " + ((ObjRakedGround) o).bVines + f(o, "offset");
			else if (o instanceof ObjBushes)
				s += ((ObjBushes) o).scale + " " + ((ObjBushes) o).maxscale + " " + ((ObjBushes) o).rotate;
			else if (o instanceof ObjPath)
				s += f(o, "itemName") + Arrays.toString(Buffers.extractBuffer(
						(java.nio.FloatBuffer) f(o, "tb"))) + r.save.chunks.globalGet(Math.round(o.getGlobalVector().x), Math.round(o.getGlobalVector().y), (long) o.getGlobalVector().z);
			else if (o instanceof ObjDecor || o instanceof ObjGrass || o instanceof ObjPickup)
				s += o instanceof ObjDecor ? f(o, "itemName") : o instanceof ObjGrass ? f(o, "offsetZ") : f(o, "item") + "*" + ((ObjPickup) o).quantity;
			else if (o instanceof ObjMole)
				s += "" + f(o, "isAlive") + f(o, "hiding") + f(o, "p") + f(o, "rotation");
			else if (o instanceof ObjSaleSign)
				s += f(o, "rotateSign");
			// Each object contributes one line: class, position, visibility, rotation, then the
			// fields that kind saves.
			out.add(s);
		}
		// Sorting makes the comparison independent of the order in which the chunks enumerate
		// their objects after a reload.
		Collections.sort(out);
		StringBuilder b = new StringBuilder();
		for (String s : out) b.append(s).append('\n');
		b.append("camera ").append(r.save.camera.x).append(',').append(r.save.camera.y).append(',').append(r.save.camera.z)
				.append(',').append(r.save.camera.rotateZ).append(',').append(r.save.camera.rotatePan).append('\n');
		// Map window x 20..39 by y 25..44, which is 400 cells. Each cell adds an owner mark and,
		// for z 0..15, the block and its C value.
		for (int x = 20; x < 40; x++)
			for (int y = 25; y < 45; y++) {
				b.append(r.save.chunks.getOwner(x, y) ? '#' : '.');
				for (int z = 0; z < 16; z++) b.append(r.save.chunks.globalGet(x, y, z)).append(r.save.chunks.globalGetC(x, y, z));
			}
		b.append("\ninventory ").append(r.inventory.cash).append(' ').append(r.inventory.xp).append(' ').append(r.inventory.level);
		for (Item i : r.inventory.items) b.append(' ').append(i.name).append('*').append(i.quantity);
		b.append("\nquick");
		for (Item i : r.inventory.quickAccess.items) b.append(' ').append(i == null ? null : i.name);
		b.append("\nmissions");
		for (Object m : r.save.missions.missions)
			b.append(' ').append(f(m, "name")).append(f(m, "unlocked")).append(f(m, "complete")).append(f(m, "activeTask"))
					.append(f(m, "dependent")).append(f(m, "reward")).append(f(m, "completeMessage"));
		Object c = r.save.missions.challenge;
		b.append("\nchallenge ").append(c == null ? null : f(c, "item") + "*" + f(c, "quantityLeft") + " " + f(c, "reward"));
		// Uses -1 when there is no tutor, so a missing tutor still compares equal across a reload.
		b.append("\ntutorial ").append(r.tutor == null ? -1 : r.tutor.tutorial);
		b.append("\nsun ").append(r.shadows.day).append(r.shadows.firstNight);
		return b.toString();
	}

	@Test
	public void autosaveAndRelaunchRestoreEverySavedObject() throws Exception {
		// Places one object of each saved kind around the farmer, autosaves through a frame, and
		// checks the archive layout and the lastmap preference. It then relaunches and expects an
		// identical scene.
		Device d = Device.launch();
		AppRenderer r = ready(d);
		farm(r);
		r.save.lastSave = System.currentTimeMillis();
		d.frames(3); // the game adds its mole next to the farmer
		int x = Math.round(r.farmer.getGlobalVector().x), y = Math.round(r.farmer.getGlobalVector().y);
		ObjPlant carrot = new ObjPlant(r, "Carrot Seed");
		carrot.water = 3;
		r.save.chunks.globalSetObject(x - 2, y, -1, carrot);
		r.save.chunks.globalSetObject(x - 2, y + 2, -1, new ObjPlant(r, "Runner Bean Seed"));
		r.save.chunks.globalSetObject(x - 1, y, -1, new ObjLamp(r));
		ObjRakedGround raked = new ObjRakedGround(r);
		raked.initUsed(r, true);
		r.save.chunks.globalSetObject(x - 3, y - 2, -1, raked);
		r.save.chunks.globalSetObject(x + 2, y - 2, -1, new ObjTree(r, "Apple"));
		r.save.chunks.globalSetObject(x - 6, y, -1, new ObjBushes(r));
		new ObjPath(r, x + 1, y + 2, r.save.chunks.getMaxZ(x + 1, y + 2) + 1, r.inventory.db.get("sand path"));
		r.save.chunks.globalSetObject(x + 2, y + 2, -1, new ObjDecor(r, r.inventory.db.get("barrel")));
		r.save.chunks.globalSetObject(x, y + 3, -1, new ObjGrass(r));
		r.save.chunks.globalSetObject(x + 3, y, -1, new ObjChicken(r));
		ObjPickup eggs = new ObjPickup(r, "egg");
		eggs.quantity = 3;
		r.save.chunks.globalSetObject(x + 1, y - 3, -1, eggs);
		// a pot with a lemon seedling and fertilizer, the way the farmer's job cues make it
		ObjPlantPot pot = new ObjPlantPot(r);
		r.save.chunks.globalSetObject(x - 2, y - 3, -1, pot);
		// inventory.add returns the item it added, which becomes the quick-access selection that
		// the pot tap then uses.
		r.inventory.quickAccess.setSelected(r, r.inventory.add(r, "Lemon Seed", 2));
		pot.onTouch3d(r, null);
		// Calls the farmer job cues on the pot directly, in the order the job would: seed first,
		// then the fertilizer bag.
		pot.onFarmerTask(r, r.farmer, pot, 3, 3, "pickup30", 0);
		r.inventory.quickAccess.setSelected(r, r.inventory.add(r, "Double Speed Fertilizer", 1));
		pot.onTouch3d(r, null);
		pot.onFarmerTask(r, r.farmer, pot, 3, 10, "emptybag40", 0);
		r.farmer.clearJob(r);
		r.inventory.incCash(r, null, 120);
		r.save.missions.onAction(r, "rake", null);
		String name = r.save.filename;

		// 361000 ms is 6 min 1 s. The second test shows 300000 ms does not autosave, so the
		// threshold lies between these two values.
		r.save.lastSave = AppRenderer.TIME - 361000; // six minutes since the last save
		d.frame(); // autosaves while it draws the new objects for the first time
		assertEquals("Autosaved: " + name, ShadowToast.getTextOfLatestToast());
		// The autosave writes on a SaveThread, so the files are read only after it has been
		// joined.
		joinSaves();
		assertTrue(carrot.inLight);
		String before = scene(r);
		float sun = r.shadows.sunAngle;
		ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(r.context.getFilesDir(), name + ".farm")));
		ArrayList<String> entries = new ArrayList<String>();
		for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
		zip.close();
		// The archive holds exactly these two entries in this order.
		assertEquals(Arrays.asList("sav.data.xml", "sav.data.bin"), entries);
		// The thumbnail stays a loose file next to the archive, while the XML is not left outside
		// it.
		assertTrue(new File(r.context.getFilesDir(), "sav." + name + ".jpg").exists());
		assertFalse(new File(r.context.getFilesDir(), "sav." + name + ".xml").exists());
		assertEquals(name, r.app.getPreferences(Context.MODE_PRIVATE).getString("lastmap", null));
		// Guards against a vacuous equality by checking that each of these kinds actually appears
		// in the scene.
		for (String n : new String[] { "Decor", "Bushes", "Mole", "PlantPot", "Lamp", "Fence", "SaleSign", "Pickup", "Chicken", "Grass", "Path", "Tree", "RakedGround", "Farmer" })
			assertTrue(n, before.contains("Obj" + n + "@"));

		AppRenderer r2 = ready(Device.launch()); // AppRenderer.init reloads lastmap
		assertEquals(name, r2.save.filename);
		assertNotNull(r2.farmer);
		assertEquals(before, scene(r2));
		// a new object takes an id past every loaded one
		long last = r2.save.chunks.universalGetObjects(o -> true).stream().mapToLong(o -> o.objectId).max().getAsLong();
		// Constructing a ChunkObject assigns the next id, which must exceed the largest id
		// restored from the save.
		assertTrue(new ChunkObject(r2).objectId > last);
		// The sun angle moves on by timePassed times 0.3 after loading, with a tolerance of 0.35.
		assertEquals(sun + r2.save.timePassed * 0.3f, r2.shadows.sunAngle, 0.35f);
	}

	@Test
	public void saveRulesAndAMissingSave() throws Exception {
		Device d = Device.launch();
		AppRenderer r = ready(d);
		File files = r.context.getFilesDir();
		r.save.filename = "nofarmer"; // no farmer: neither the autosave nor the pause writes anything
		r.save.lastSave = -1;
		d.frame();
		d.controller.pause();
		joinSaves();
		// The filter counts .farm archives in the files directory, so 0 means nothing was saved.
		assertEquals(0, files.list((dir, n) -> n.endsWith(".farm")).length);

		d.controller.resume();
		farm(r);
		File save = new File(files, r.save.filename + ".farm");
		r.save.lastSave = AppRenderer.TIME - 300000; // five minutes: no autosave yet
		d.frame();
		r.save.lastSave = AppRenderer.TIME - 4000; // four seconds: pausing does not save again
		d.controller.pause();
		joinSaves();
		assertFalse(save.exists());
		d.controller.resume();
		// Six seconds since the last save is enough for the pause to save, so the pause threshold
		// lies between 4 and 6 seconds.
		r.save.lastSave = AppRenderer.TIME - 6000;
		d.controller.pause();
		joinSaves();
		assertTrue(save.exists());

		// a path laid since the last frame is saved; a full disk fails a save, but drawing goes on
		int x = Math.round(r.farmer.getGlobalVector().x) + 1, y = Math.round(r.farmer.getGlobalVector().y) + 2;
		new ObjPath(r, x, y, r.save.chunks.getMaxZ(x, y) + 1, r.inventory.db.get("sand path"));
		r.save.save(r, r.save.filename);
		// Links the save's .bin to /dev/full, so writing it fails with no space left.
		Files.createSymbolicLink(new File(files, "sav." + r.save.filename + ".bin").toPath(), Paths.get("/dev/full"));
		r.save.save(r, r.save.filename);
		// The failed save must leave the renderer unlocked, or later frames would stay blocked.
		assertFalse(r.lock);
		// the same save, cut off inside its inventory (after its map)
		ZipInputStream in = new ZipInputStream(new FileInputStream(save));
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(files, "cut.farm")));
		for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
			byte[] b = in.readAllBytes();
			out.putNextEntry(new ZipEntry(e.getName()));
			// Keeps the XML only up to the index of "<inventory" plus 12. "<inventory" is 10
			// characters, so two more are kept. The map section before it is whole and the
			// inventory is broken; the .bin is copied unchanged.
			out.write(e.getName().endsWith(".xml") ? Arrays.copyOf(b, new String(b).indexOf("<inventory") + 12) : b);
		}
		in.close();
		out.close();

		// lastmap names a save that does not exist. The launch falls back to a fresh world: no
		// farmer, three start markers, tutorial step 1.
		r.app.getPreferences(Context.MODE_PRIVATE).edit().putString("lastmap", "gone").commit();
		AppRenderer r2 = ready(Device.launch());
		assertNull(r2.farmer);
		assertEquals(3, r2.save.chunks.universalGetObjects(o -> o instanceof ObjStart).size());
		assertEquals(1, r2.tutor.tutorial);

		// loading the save cut short restores its map, farmer and path, and then ends
		r2.app.getPreferences(Context.MODE_PRIVATE).edit().putString("lastmap", "cut").commit();
		Device d3 = Device.launch();
		// Bounded wait of at most 500 × 10 ms, so a load that stalls on the cut file fails the
		// assertion instead of hanging.
		for (int i = 0; i < 500 && d3.renderer.loading; i++) Thread.sleep(10);
		assertFalse(d3.renderer.loading);
		d3.frame();
		assertNotNull(d3.renderer.farmer);
		// Exactly one path is loaded: the path laid before the save, with no duplicate.
		assertEquals(1, d3.renderer.save.chunks.universalGetObjects(o -> o instanceof ObjPath).size());
	}

	@Test
	public void loadGameListsScrollsAndLoadsTheTappedSave() throws Exception {
		Device d = Device.launch();
		AppRenderer r = ready(d);
		farm(r);
		String name = r.save.filename;
		r.save.lastSave = AppRenderer.TIME - 361000;
		d.frame();
		joinSaves();
		File dir = r.context.getFilesDir();
		long now = System.currentTimeMillis();
		// The real save is 4,000,000 ms old and copy i is i × 1,000,000 ms old, so newest first
		// the list reads copy1, copy2, copy3, then the real save.
		new File(dir, name + ".farm").setLastModified(now - 4000000);
		for (int i = 1; i <= 3; i++) { // newer saves without thumbnails
			File copy = new File(dir, "copy" + i + ".farm");
			Files.copy(new File(dir, name + ".farm").toPath(), copy.toPath());
			copy.setLastModified(now - i * 1000000);
		}
		FormLoad load = new FormLoad(r);
		r.form = load;
		ArrayList<String> shown = new ArrayList<String>();
		// The container's second item holds the rows. Each row layout's first item has a sprite
		// named "#" plus the save name, textured with its thumbnail or mapmissing.png.
		for (Object o : ((GL2Layout) ((GL2Layout) load.container).items.get(1)).items)
			if (o instanceof GL2Layout) {
				GL2Sprite s = (GL2Sprite) f(((GL2Layout) o).items.get(0), "sprite");
				shown.add(s.name + " " + s.texture);
			}
		assertEquals(Arrays.asList("#copy1 mapmissing.png", "#copy2 mapmissing.png", "#copy3 mapmissing.png",
				"#" + name + " sav." + name + ".jpg"), shown);
		d.frames(10); // the form opens
		d.settle(); // thumbnails load
		// Dragging from x 1100 to x 100 scrolls the list so that the oldest save lies under x
		// 1100; the form stays open because a drag does not count as a tap.
		d.drag(1100, 360, 100, 360); // the oldest save scrolls into view; a drag loads nothing
		assertSame(load, r.form);
		d.tap(1100, 360);
		assertNull(r.form);
		// The tap starts a load, so this waits for loading to end before checking the loaded file
		// name.
		ready(d);
		assertEquals(name, r.save.filename);
		assertEquals(name, r.app.getPreferences(Context.MODE_PRIVATE).getString("lastmap", null));
		assertNotNull(r.farmer);
	}
}
