package hma.farmcraft.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import hma.chunkengine.ChunkCube;
import hma.device.Device;
import hma.farmcraft.AppRenderer;
import hma.farmcraft.ObjStart;

/**
 * Quick access, the inventory form and the shop inside it, driven by taps. A 1280x720 phone
 * (xhdpi) gives a 13-slot bar and a 7-cell bag (the default 1280dp screen fits 26 slots, which
 * leaves the 20-stack bag no cells). Screen points: bar slot j at (1220 - 72j, 660);
 * in the form, the k-th bar item at (50 + 50k, 124), the selected item's down/up, sell and sell10
 * at (510|570|620, 204), the first bag cell at (50, 284), the shop filters at y 40 and its buy
 * buttons at x 1220 (first row y 120, next 190), close at (1230, 690).
 */
@RunWith(RobolectricTestRunner.class)
public class InventoryAndShopTest {

	/** Launches, leaves the menu and the tutorial, and takes the first farm site. */
	public static Device farm() {
		Device d = Device.launch();
		d.frames(2);
		AppRenderer r = d.renderer;
		r.form = null;
		r.tutor = null;
		((ObjStart) r.save.chunks.universalGetObjects(o -> o instanceof ObjStart).get(0)).onTouch3d(r, null);
		// What is not drawn yet for want of its texture is not hit either.
		d.settle();
		return d;
	}

	/** Taps the Inventory button and lets the form's opening animation finish. */
	static void openInventory(Device d) {
		d.tap(1220, 660);
		d.frames(10);
	}

	static int litCubes(AppRenderer r) {
		return r.save.chunks.universalGetObjects(o -> o instanceof ChunkCube && ((ChunkCube) o).colour == r.highLight).size();
	}

	static boolean inBar(Inventory inv, Item i) {
		return Arrays.asList(inv.quickAccess.items).contains(i);
	}

	@Test
	public void quickAccessSelectsHighlightsAndOpensInventory() {
		Device d = farm();
		AppRenderer r = d.renderer;
		d.tap(1220 - 72 * 2, 660);
		assertEquals("Rake", r.inventory.quickAccess.getSelName());
		assertTrue(litCubes(r) > 0);
		d.tap(1220 - 72 * 2, 660);
		assertEquals("Walk", r.inventory.quickAccess.getSelName());
		assertEquals(0, litCubes(r));
		openInventory(d);
		assertTrue(r.form instanceof FormInventory);
	}

	@Test
	public void aFullBarGivesUpItsLeastRecentlyUsedItem() {
		Device d = farm();
		AppRenderer r = d.renderer;
		QuickAccess bar = r.inventory.quickAccess;
		while (Arrays.asList(bar.items).contains(null))
			bar.add(new Item(r.inventory.db.get("hay seed"), 1));
		Item used = null;
		for (Item i : bar.items)
			if (used == null && !"Inventory".equals(i.name))
				used = i;
		bar.setSelected(r, used);
		bar.setSelected(r, null);
		Item lamp = new Item(r.inventory.db.get("oil lamp"), 1);
		bar.add(lamp);
		assertTrue(inBar(r.inventory, used));
		assertTrue(inBar(r.inventory, r.inventory.get("walk")));
		assertTrue(inBar(r.inventory, lamp));
	}

	@Test
	public void inventoryMovesBetweenBarAndBagAndSells() {
		Device d = farm();
		AppRenderer r = d.renderer;
		Inventory inv = r.inventory;
		Item hay = inv.get("Hay Seed");
		openInventory(d);
		d.tap(150, 124);
		d.tap(510, 204);
		assertFalse(inBar(inv, hay));
		assertTrue(inv.items.contains(hay));
		d.tap(50, 284);
		d.tap(510, 204);
		assertTrue(inBar(inv, hay));
		int cash = inv.cash;
		d.tap(150, 124);
		d.tap(570, 204);
		assertEquals(2, hay.quantity);
		assertEquals(cash + 1, inv.cash);
		d.tap(620, 204);
		assertEquals(cash + 3, inv.cash);
		assertNull(inv.get("Hay Seed"));
		d.tap(1230, 690);
		assertNull(r.form);
	}

	@Test
	public void sellingLimits() {
		Device d = farm();
		AppRenderer r = d.renderer;
		Inventory inv = r.inventory;
		openInventory(d);
		int cash = inv.cash;
		// Walk and Rake have no sale value, so tapping them selects nothing and offers no sale.
		d.tap(100, 124);
		d.tap(570, 204);
		assertNotNull(inv.get("Rake"));
		assertEquals(cash, inv.cash);
		// Ten at most per tap.
		Item hay = inv.get("Hay Seed");
		hay.quantity = 15;
		d.tap(150, 124);
		d.tap(620, 204);
		assertEquals(5, hay.quantity);
		assertEquals(cash + 10, inv.cash);
		// a sale of ten that passes a saver's goal completes it at once
		inv.cash = 998;
		d.tap(620, 204);
		assertEquals(Integer.MAX_VALUE, r.achievments.achievementByName("Little Saver").value);
	}

	@Test
	public void shopBuysByLevelWithFilters() {
		Device d = farm();
		AppRenderer r = d.renderer;
		Inventory inv = r.inventory;
		openInventory(d);
		int cash = inv.cash;
		// Corn Seed (second row) needs level 2, so its row has no buy button yet.
		d.tap(1220, 190);
		assertNull(inv.get("Corn Seed"));
		d.tap(1220, 120);
		assertEquals(4, inv.get("Hay Seed").quantity);
		assertEquals(cash - 1, inv.cash);
		// Hiding field seeds takes Hay Seed off the list; the first row is then a locked item.
		d.tap(970, 40);
		d.tap(1220, 120);
		assertEquals(4, inv.get("Hay Seed").quantity);
		assertEquals(cash - 1, inv.cash);
		inv.level = 2;
		d.tap(970, 40);
		d.tap(1220, 190);
		assertEquals(1, inv.get("Corn Seed").quantity);
	}

	@Test
	public void fullBagSellsWhatIsBought() {
		Device d = farm();
		AppRenderer r = d.renderer;
		Inventory inv = r.inventory;
		inv.remove(r, inv.get("Hay Seed"));
		while (inv.items.size() <= inv.INVENTORY_LIMIT)
			inv.items.add(new Item(inv.db.get("egg"), 1));
		int stacks = inv.items.size(), cash = inv.cash;
		openInventory(d);
		d.tap(1220, 120);
		assertNull(inv.get("Hay Seed"));
		assertEquals(stacks, inv.items.size());
		assertEquals(cash, inv.cash);
		assertEquals("Inventory full item sold for: 1", ShadowToast.getTextOfLatestToast());
	}
}
