/*
 * Keeps the player's items, cash, experience and level, and draws the cash and experience display
 * over the game. The constructor fills db with item templates keyed by lower-case name, then
 * builds a starting set of stacks; add, useItem and remove change those stacks and keep the
 * QuickAccess slots in step with them. incXp and incCash change the counters, spawn coin objects
 * in the world, and set a spin on the icons that draw winds down frame by frame. save and load
 * write and read this state as XML, with item nodes written before quickaccess keys so that load
 * can match each key to an item.
 */
package hma.farmcraft.inventory;

import android.opengl.Matrix;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import hma.chunkengine.ChunkObject;
import hma.farmcraft.Achievements;
import hma.farmcraft.AppRenderer;
import hma.farmcraft.ObjCoin;
import hma.farmcraft.R;
import hma.farmcraft.SaveSystem;
import hma.gameengine.Buffers;
import hma.gameengine.GL2Sprite;
import hma.gameengine.GL2Vector;
import hma.gameengine.XmlRapidParser;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class Inventory implements SaveSystem.Saveable {
	
	/**
	 * Starts at 10, but the constructor overwrites this static from the screen width, so its value
	 * only holds after an Inventory has been built.
	 */
	public static int QUICK_ACCESS_ITEM_LIMIT = 10;
	/**
	 * add sells a new stack for cash instead of storing it once items already holds more than this
	 * many entries.
	 */
	public int INVENTORY_LIMIT = 20;

	public ArrayList<Item> items = new ArrayList<Item>();
	public int cash = 100;
	public int xp = 0;
	public int level = 0;
	/**
	 * Equals getNextLevelXp(0); each level up and each load recompute it from level.
	 */
	public int nextlevelxp = 50;

	/**
	 * Item templates keyed by lower-case English name. add copies new stacks from here, so every
	 * lookup must use the lower-cased name, as the starting items below do.
	 */
	public Hashtable<String, Item> db = new Hashtable<String, Item>();
	/**
	 * Set as the XP sprite's rotate vector, so adding to z in incXp spins the icon and draw winds
	 * it back to zero.
	 */
	private GL2Vector rotateXp = new GL2Vector();;
	private GL2Vector rotateCash = new GL2Vector();;

	public QuickAccess quickAccess;
	private GL2Sprite sCash;
	private GL2Sprite sXp;

	private GL2Sprite sBarBack;

	private GL2Sprite sBar;

	float barWidth;

	public Inventory(AppRenderer app) {

		// Screen width in GL units, minus three 8dp margins and the camera's full move region,
		// divided by a 36dp slot width and truncated, gives how many slots fit.
		QUICK_ACCESS_ITEM_LIMIT = (int) ((((app.GL_HALF_WIDTH * 2) - (8 * app.GL_PER_DP2 * 3)) - (app.save.camera.moveRegionHalfSize * 2)) / (36 * app.GL_PER_DP2));

		// addToDb(name, quantity, purchase value, sell value, texture, min level, type, grow minutes, spawn count, water cans)
		app.inventory = this;
		// --these ones cant be bought.
		addToDb("Walk", 0, -1, -1, Buffers.getTbFan(2, 4, 16, 16), -1, 0, 0, 0, 0);
		addToDb("Inventory", 0, -1, -1, Buffers.getTbFan(6, 3, 16, 16), -1, 0, 0, 0, 0);
		addToDb("Rake", 0, -1, -1, Buffers.getTbFan(3, 2, 16, 16), -1, 3, 0, 0, 0);
		addToDb("Pick Axe", 0, -1, 100, Buffers.getTbFan(4, 2, 16, 16), 0, 3, 0, 0, 0);
		addToDb("Axe", 0, -1, 100, Buffers.getTbFan(8, 6, 16, 16), 10, 0, 0, 0, 0);
		
		addToDb("Dirt", 0, -1, 10, Buffers.getTbFan(1, 3, 16, 16), 5, 3, 0, 0, 0);
		addToDb("Grass", 0, -1, 10, Buffers.getTbFan(5, 3, 16, 16), 5, 3, 0, 0, 0);
		addToDb("Oil Lamp", 0, -1, 0, Buffers.getTbFan(1, 5, 16, 16), 0, 3, 0, 0, 0);
		
		addToDb("Chicken", 1, 50, 1, Buffers.getTbFan(7, 13, 16, 16), 7, 3, 0, 0, 0);
		addToDb("Egg", 1, 10, 8, Buffers.getTbFan(8, 13, 16, 16), 8, 3, 0, 0, 0);
		addToDb("Feather", 1, 5, 3, Buffers.getTbFan(8, 14, 16, 16), 9, 3, 0, 0, 0);

		addToDb("Deed", 0, -1, 0, Buffers.getTbFan(7, 5, 16, 16), 0, 0, 0, 0, 0);
		addToDb("Skip Day Or Night", 0, 1000, 0, Buffers.getTbFan(8, 5, 16, 16), 5, 0, 0, 0, 0);
		addToDb("Cash", 0, -1, 1, Buffers.getTbFan(2, 3, 16, 16), 0, 0, 0, 0, 0);

		// plants can be bought.(also a level xp must be achieved before
		// purchasing available.)
		addToDb("Hay Seed", 1, 1, 1, Buffers.getTbFan(2, 5, 16, 16), 1, 2, 2, 2, 1);

		addToDb("Lemon Seed", 1, 50, 4, Buffers.getTbFan(4, 4, 16, 16), 2, 1, 35, 4, 1);
		addToDb("Plant Pot", 1, 50, 0, Buffers.getTbFan(8, 3, 16, 16), 2, 3, 0, 0, 0);
		addToDb("Corn Seed", 1, 2, 3, Buffers.getTbFan(2, 2, 16, 16), 2, 2, 5, 2, 1);
		
		addToDb("Mud Path",1,10,5,Buffers.getTbFan(5, 12, 16, 16),3, 5,0,0,0);
		addToDb("Carrot Seed", 1, 20, 15, Buffers.getTbFan(3, 5, 16, 16), 3, 2, 45, 4, 2);
		addToDb("Wheat Seed", 1, 1, 2, Buffers.getTbFan(3, 4, 16, 16), 3, 2, 15, 3, 1);
		
		addToDb("Orange Seed", 1, 75, 5, Buffers.getTbFan(5, 4, 16, 16), 4, 1, 45, 5, 2);
		addToDb("Lemon Sapling", 1, 250, 125, Buffers.getTbFan(7, 4, 16, 16), 4, 3, 480, 1, 4);
		addToDb("Double Speed Fertilizer", 1, 25, 1, Buffers.getTbFan(1, 11, 16, 16), 4, 2, 2, 2, 1);
		addToDb("Barrel", 1, 250, 250, Buffers.getTbFan(8, 9, 16, 16), 5, 5, 0, 0, 0);
		addToDb("Pea Seed", 1, 10, 2, Buffers.getTbFan(5, 5, 16, 16), 5, 2, 8, 8, 2);
		addToDb("Sunflower Seed", 1, 80, 15, Buffers.getTbFan(6, 5, 16, 16), 5, 2, 60, 9, 3);
		addToDb("Melon Seed", 1, 40, 19, Buffers.getTbFan(3, 6, 16, 16), 5, 2, 40, 4, 2);
		addToDb("Lettuce Seed", 1, 20, 13, Buffers.getTbFan(1, 6, 16, 16), 6, 2, 15, 2, 2);
		addToDb("Apple Seed", 1, 50, 5, Buffers.getTbFan(7, 3, 16, 16), 6, 1, 30, 3, 1);
		addToDb("Orange Sapling", 1, 375, 180, Buffers.getTbFan(6, 4, 16, 16), 6, 3, 1800, 1, 8);
		addToDb("Picnic Table", 1, 750, 250, Buffers.getTbFan(6, 9, 16, 16), 7, 5, 0, 0, 0);
		
		addToDb("Onion Seed", 1, 40, 15, Buffers.getTbFan(3, 8, 16, 16), 7, 2, 20, 4, 1);
		addToDb("Cauliflower Seed", 1, 15, 10, Buffers.getTbFan(6, 6, 16, 16), 7, 2, 30, 4, 1);
		
		addToDb("Apple Sapling", 1, 250, -1, Buffers.getTbFan(1, 4, 16, 16), 8, 3, 900, 1, 4);
		addToDb("Banana Seed", 1, 100, 1, Buffers.getTbFan(2, 7, 16, 16), 8, 1, 360, 1, 2);
		addToDb("Rhubarb Seed", 1, 80, 80, Buffers.getTbFan(4, 8, 16, 16), 8, 2, 720, 10, 1);
		addToDb("Barrels", 1, 500, 250, Buffers.getTbFan(7, 9, 16, 16), 8, 5, 0, 0, 0);
		
		addToDb("Cucumber Seed", 1, 10, 5, Buffers.getTbFan(2, 9, 16, 16), 9, 2, 10, 4, 2);
		addToDb("Kiwi Seed", 1, 500, 50, Buffers.getTbFan(3, 9, 16, 16), 9, 1, 1440, 20, 2);
		addToDb("Sand Path",1,20,10,Buffers.getTbFan(6, 12, 16, 16),9, 5,0,0,0);
		
		addToDb("5 * Speed Fertilizer", 1, 100, 1, Buffers.getTbFan(3, 11, 16, 16), 10, 2, 5, 2, 1);
		addToDb("Balloons1",1,300,150,Buffers.getTbFan(1, 12, 16, 16),10, 5,0,0,0);
		
		addToDb("Wood", 1, -1, 1, Buffers.getTbFan(5, 7, 16, 16), 10, 2, 5, 2, 1);
		addToDb("Runner Bean Seed", 1, 50, 8, Buffers.getTbFan(6, 7, 16, 16), 10, 4, 20, 10, 1);
		addToDb("Pumpkin Seed", 1, 80, 40, Buffers.getTbFan(2, 6, 16, 16), 10, 2, 60, 4, 2);
		addToDb("Banana Sapling", 1, 500, 250, Buffers.getTbFan(4, 7, 16, 16), 10, 3, 360, 1, 2);
		
		addToDb("Plum Seed", 1, 100, 4, Buffers.getTbFan(1, 7, 16, 16), 11, 1, 720, 1, 3);
		addToDb("Red Grape Seed", 1, 70, 50, Buffers.getTbFan(7, 7, 16, 16), 11, 4, 120, 4, 2);
		addToDb("Kiwi Sapling", 1, 1500, 500, Buffers.getTbFan(4, 9, 16, 16), 11, 3, 1440, 20, 2);

		// This name repeats an earlier entry, and Hashtable.put keeps only the latest value, so db
		// holds this level 12 entry for it.
		addToDb("Barrels", 1, 500, 250, Buffers.getTbFan(7, 9, 16, 16), 12, 5, 0, 0, 0);
		addToDb("Tomato Seed", 1, 50, 8, Buffers.getTbFan(1, 9, 16, 16), 12, 4, 20, 10, 2);
		addToDb("Plum Sapling", 1, 500, -1, Buffers.getTbFan(3, 7, 16, 16), 13, 3, 720, 1, 3);
		
		addToDb("Tractor Wheel", 1, 500, 250, Buffers.getTbFan(8, 10, 16, 16), 13, 5, 0, 0, 0);
		addToDb("Blueberry Seed", 1, 100, 40, Buffers.getTbFan(1, 8, 16, 16), 13, 4, 480, 20, 2);

		addToDb("Potatoe Seed", 1, 18, 10, Buffers.getTbFan(4, 6, 16, 16), 14, 2, 90, 9, 2);
		addToDb("Eggplant Seed", 1, 80, 70, Buffers.getTbFan(5, 8, 16, 16), 14, 4, 90, 3, 2);
		
		addToDb("Raspberry Seed", 1, 80, 60, Buffers.getTbFan(2, 8, 16, 16), 15, 4, 360, 10, 2);
		addToDb("Balloons2", 1, 350, 200, Buffers.getTbFan(2, 12, 16, 16), 15, 5, 0, 0, 0);
		addToDb("Triple Speed Fertilizer", 1, 50, 1, Buffers.getTbFan(2, 11, 16, 16), 15, 2, 3, 2, 1);
		
		addToDb("Green grape Seed", 1, 70, 70, Buffers.getTbFan(8, 7, 16, 16), 16, 4, 360, 6, 2);
		addToDb("Green Bell Pepper Seed", 1, 100, 60, Buffers.getTbFan(7, 8, 16, 16), 16, 4, 120, 4, 2);

		addToDb("Yellow Bell Pepper Seed", 1, 100, 80, Buffers.getTbFan(8, 8, 16, 16), 17, 4, 180, 4, 2);
		addToDb("Broccoli Seed", 1, 15, 10, Buffers.getTbFan(5, 6, 16, 16), 18, 2, 30, 4, 1);

		addToDb("Gravel Path",1,50,25,Buffers.getTbFan(7, 12, 16, 16),18, 5,0,0,0);
		addToDb("Cabbage Seed", 1, 15, 10, Buffers.getTbFan(4, 5, 16, 16), 19, 2, 15, 3, 3);
		addToDb("Red Bell Pepper Seed", 1, 100, 50, Buffers.getTbFan(6, 8, 16, 16), 20, 4, 60, 4, 2);
		addToDb("Balloons3", 1, 400, 250, Buffers.getTbFan(3, 12, 16, 16), 20, 5, 0, 0, 0);
		
		addToDb("Brussel Sprout Seed", 1, 20, 2, Buffers.getTbFan(7, 6, 16, 16), 21, 2, 180, 80, 2);
		addToDb("Small Silo", 1, 2500, 250, Buffers.getTbFan(7, 10, 16, 16), 22, 5, 0, 0, 0);
		
		
		addToDb("Balloons4", 1, 450, 300, Buffers.getTbFan(4, 12, 16, 16), 25, 5, 0, 0, 0);

		
		
		addToDb("Tarmac Path",1,50,25,Buffers.getTbFan(8, 12, 16, 16),27, 5,0,0,0);
		
		addToDb("Weed Killer", 1, 30, 20, Buffers.getTbFan(6, 13, 16, 16), 6, 5,0,0,0);
		
		
		// These tree entries have a purchase value of -1, so incXp never announces them as
		// buyable; four of them pass a null texture.
		addToDb("Apple Tree", 1, -1, -1, null, 5, 3, 30, 1, 8);
		addToDb("Lemon Tree", 1, -1, -1, null, 5, 3, 35, 1, 8);
		addToDb("Orange Tree", 1, -1, -1, null, 5, 3, 45, 1, 8);
		addToDb("Banana Tree", 1, -1, -1, null,-1 , 3, 10, 8, 1);
		addToDb("Plum Tree", 1, -1, -1, null, -1, 3, 360, 40, 2);
		addToDb("Kiwi Tree", 1, -1, -1, Buffers.getTbFan(4, 9, 16, 16),19, 3, 1440, 20, 2);

		// set up inventory
		quickAccess = new QuickAccess(app);

		// Lower-case keys are required because addToDb stores names lower-cased; a mixed-case key
		// would return null here.
		items.add(new Item(db.get("inventory"), 1));
		items.add(new Item(db.get("walk"), 1));
		items.add(new Item(db.get("rake"), 1));
		items.add(new Item(db.get("hay seed"), 3));
		items.add(new Item(db.get("pick axe"), 1));
		quickAccess.setSelected(app, null);
		items.add(new Item(db.get("chicken"), 1));
		for (Item item : items) {
			quickAccess.add(item);
		}

		float img = 18 * app.GL_PER_DP2;
		sCash = GL2Sprite.CreateSprite("cash", "inventory.png", GL2Sprite.getPlaneFanXY(-img, img, -img, img), Buffers.getTbFan(2, 3, 16, 16));
		sXp = GL2Sprite.CreateSprite("xp", "inventory.png", GL2Sprite.getPlaneFanXY(-img, img, -img, img), Buffers.getTbFan(3, 3, 16, 16));

		float offset = 0.001f;
		// 0.0625 is one tile of a 16 by 16 atlas, so this picks column 3, row 2, inset by 0.001 on
		// each side so sampling stays inside the tile.
		float tx = 3f * 0.0625f + offset;
		float ty = 2f * 0.0625f + offset;
		float tw = 0.0625f - offset - offset;
		// The bar back uses the top quarter of that tile's height.
		float th = (0.25f * 0.0625f) - offset - offset;

		barWidth = 100 * app.GL_PER_DP2;
		img = img * 0.4f;
		sBarBack = GL2Sprite.CreateSprite("barback", "inventory.png", GL2Sprite.getPlaneFanXY(0, barWidth, -img, img), GL2Sprite.getTextureFan(tx, tx + tw, ty, ty + th));

		// Moves down past the first quarter and both insets, so the filled bar samples the next
		// quarter of the same tile.
		ty = ty + th + offset + offset;
		img = img * 0.9f;
		sBar = GL2Sprite.CreateSprite("bar", "inventory.png", GL2Sprite.getPlaneFanXY(0, barWidth, -img, img), GL2Sprite.getTextureFan(tx, tx + tw, ty, ty + th));

		sXp.rotate = rotateXp;
		sCash.rotate = rotateCash;
	}

	/**
	 * Steps 1 to 5 multiply by 1.5 and later steps by 1.25, so the need keeps rising: level 5
	 * needs 378, level 6 needs 472. Each step truncates to int: level 2 gives 50, 75, 112. The
	 * result is never below 50.
	 */
	private int getNextLevelXp(int level) {
		int v = 50;
		for (int n = 1; n <= level; n++) {
			if (n <= 5) {
				v *= 1.5f;// quicker level up on easy levels
			} else {
				v *= 1.25f;// slow level up on harder levels
			}

		}
		return v;
	}

	/**
	 * Adds current xp to the thresholds getNextLevelXp(n) for n from 1 to level minus 1; at level
	 * 0 or 1 it returns xp alone. Level 3 with xp 10 gives 10 + 75 + 112 = 197.
	 */
	private int getTotalXp() {
		int c = xp;
		for (int n = 1; n < level; n++) {
				c += getNextLevelXp(n);
		}
		return c;
	}

	public void incXp(AppRenderer app, ChunkObject givenBy, int val) {
		// Each gain spins the icon a further 45 degrees; draw takes 5 off per frame, so one gain
		// settles after 9 frames.
		rotateXp.z += 45;
		xp += val;
		// Only one level can be gained per call, and xp restarts at 0, so any amount beyond the
		// threshold is not carried into the new level.
		if (xp >= nextlevelxp) {
			xp = 0;
			level++;
			app.notify.showNotification(app, Buffers.getTbFan(3, 3, 16, 16), "Leveled up!! You are now level:" + level, 5000, app.notify.closeOnTap);

			// announce items that become purchasable at this level.
			Enumeration<Item> e = app.inventory.db.elements();
			while (e.hasMoreElements()) {
				Item item = e.nextElement();
				// A purchase value of -1 marks items that cannot be bought, so only buyable items
				// unlocked at exactly this level are announced.
				if (item.minXp == level && item.purchaseValue > -1) {
					app.notify.showNotification(app, item.tb, "New you can now buy: " + item.name, 7000, app.notify.closeOnTap);
				}
			}
			// Must run after level++ so the new threshold belongs to the new level: reaching level
			// 1 sets it to 75.
			nextlevelxp = getNextLevelXp(level);

			GL2Vector p = app.farmer.getGlobalVector();
			app.sound.playSound(R.raw.chime, 100);
			for (int n = 0; n < 20; n++) {
				// Spawns 20 XP coin objects at the farmer's position as a level-up burst, separate
				// from the coins spawned per gain below.
				app.save.chunks.globalSetObject(p.x, p.y, p.z, new ObjCoin(app, ObjCoin._TYPE_XP));
			}

			if (level > 5) {
				// add returns null when the inventory is full and the deed has been sold instead,
				// so the notice is shown only when a deed was really stored.
				Item item = add(app, "deed", 1);
				if (item != null) {
					app.notify.showNotification(app, item.tb, "You have been given a deed to buy land.", 10000, app.notify.closeOnTap);
				}
			}

			if (level == 3) {
				app.notify.showNotification(app, db.get("pick axe").tb, "Pick Axe can now remove ground", 10000, app.notify.closeOnTap);
			}

			if (level == 9 || level == 16 || level == 24 || level == 33) {
				// Goes straight into items and quick access, bypassing add, so the stack limit and
				// the full-inventory sale do not apply.
				Item item = new Item(db.get("oil lamp"), 1);
				items.add(item);
				quickAccess.add(item);
				app.notify.showNotification(app, item.tb, "Oil Lamp added to see and grow at night.", 10000, app.notify.closeOnTap);
			}
			if (level == 10) {
				Item item = new Item(db.get("axe"), 1);
				items.add(item);
				quickAccess.add(item);
				app.notify.showNotification(app, item.tb, "You have been given an axe.", 10000, app.notify.closeOnTap);
			}
		}
		if (givenBy != null) {
			GL2Vector p = givenBy.getGlobalVector();
			// One coin per 3 XP, rounded up: val 10 spawns coins at n = 0, 3, 6, 9, four in all;
			// zero or negative val spawns none.
			for (int n = 0; n < val; n += 3) {
				ObjCoin part = new ObjCoin(app, ObjCoin._TYPE_XP);
				app.save.chunks.globalSetObject(p.x, p.y, p.z, part);
			}
		}
	}

	public boolean incCash(AppRenderer app, ChunkObject givenBy, int val) {
		rotateCash.z += 45;
		boolean allow = true;
		// A change that would leave cash negative is refused, with cash untouched and false
		// returned; cash 30 with val -50 fails. The icon still spins.
		if (cash + val < 0) {
			allow = false;
		} else {
			cash += val;
			if (val > 0) {
				app.achievments.onAction(app, Achievements._ACTION_OTHER, "Cash");
			}
			if (givenBy != null) {
				GL2Vector p = givenBy.getGlobalVector();
				// One coin per 5 cash, rounded up: val 12 gives 3 coins. Spending, where val is
				// negative, spawns none.
				for (int n = 0; n < val; n += 5) {
					ObjCoin part = new ObjCoin(app, ObjCoin._TYPE_COIN);
					app.save.chunks.globalSetObject(p.x, p.y, p.z, part);
				}
			}
		}
		return allow;
	}

	/**
	 * The key is lower-cased with Locale.ENGLISH so lookups do not depend on the device's language
	 * rules. Times are given in minutes: Hay Seed's 2 becomes 120 seconds, and its 1 water can
	 * becomes 3.
	 */
	private void addToDb(String name, int quantity, int purchaseVal, int value, FloatBuffer tb, int levelAvailable, int type, int growTimeMinutes, int spawnCount, float waterCans) {
		// Grow time is stored in seconds and the water cans are tripled.
		Item item = new Item(name, quantity, tb, value, purchaseVal, levelAvailable, type, growTimeMinutes * 60, spawnCount, waterCans * 3);
		db.put(name.toLowerCase(Locale.ENGLISH), item);

	}

	public void draw(AppRenderer app) {
		// The whole display, including quick access, is skipped while a form is open.
		if (app.form == null) {
			if (rotateXp.z > 0) {
				rotateXp.z -= 5;
			} else {
				rotateXp.z = 0;
			}
			if (rotateCash.z > 0) {
				rotateCash.z -= 5;
			} else {
				rotateCash.z = 0;
			}

			app.matrixPush();
			float img = 18 * app.GL_PER_DP2;

			float off = 8 * app.GL_PER_DP2;
			// Moves to the top right, one 8dp margin in from the right edge and two down from the
			// top, so the bar, whose plane runs from 0 to barWidth, ends just inside the edge.
			Matrix.translateM(app.activeMatrix, 0, app.GL_HALF_WIDTH - barWidth - off, app.GL_HALF_HEIGHT - off - off, 0);
			app.publishMatrix();

			sBarBack.draw(app);
			// Fraction of the current level already earned: xp 25 of 50 gives 0.5, and the scale
			// below then draws the bar at half width from its left end.
			float p = (float) xp / nextlevelxp;
			if (p > 0) {
				app.matrixPush();
				// Scaling happens inside its own push and pop so it does not shrink the icons and
				// labels drawn afterwards.
				Matrix.scaleM(app.activeMatrix, 0, p, 1.0f, 1.0f);

				app.publishMatrix();
				sBar.draw(app);
				app.matrixPop();
			}// xp text

			// Steps left by one icon half-width and a margin from the bar's left end to place the
			// XP icon and the level number.
			Matrix.translateM(app.activeMatrix, 0, -img - off, 0, 0);

			app.publishMatrix();
			sXp.draw(app);
			app.font.drawLabel(app, "" + level, 0);
			String c = "" + cash;
			float wd = app.font.measureText(c);
			

			// Moves back right by the bar width less the text's measured width, so the cash icon
			// and amount end near the bar's right end however many digits cash has.
			Matrix.translateM(app.activeMatrix, 0, barWidth-wd, -0.1f, 0);
			app.publishMatrix();
			sCash.draw(app);

			// cash
			Matrix.translateM(app.activeMatrix, 0, img + off, 0, 0);
			app.publishMatrix();

			app.font.drawLabel(app, "" + c, Gravity.LEFT);

			
			app.matrixPop();

			// Quick access slots draw only when the inventory atlas can be bound.
			if (app.tex.setTexture(app, "inventory.png", false)) {
				quickAccess.draw(app);
			}
		}
	}

	/**
	 * Quick access slots are searched first and may be null; then the stacks in items. Names match
	 * without regard to case, and null means no match.
	 */
	public Item get(String name) {
		name = name.toLowerCase(Locale.ENGLISH);
		for (Item item : quickAccess.items) {
			if (item != null && name.equals(item.name.toLowerCase(Locale.ENGLISH))) {
				return item;
			}
		}
		for (Item item : items) {
			if (name.equals(item.name.toLowerCase(Locale.ENGLISH))) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Prefers the selected quick access item when its name matches, so the stack the player picked
	 * is used before any other stack of the same name.
	 */
	public boolean useItem(AppRenderer app, String name) {
		Item aItem = null;
		name = name.toLowerCase(Locale.ENGLISH);
		if (name.equals(quickAccess.getSelName().toLowerCase(Locale.ENGLISH))) {
			aItem = quickAccess.getSelected();
		}

		// A selected stack that is already empty falls back to a search by name.
		if (aItem == null || aItem.quantity == 0) {
			aItem = get(name);
		}
		if (aItem != null) {
			if (aItem.quantity != 0) {
				aItem.quantity--;
				if (aItem.quantity == 0) {
					remove(app, aItem);
				}
			} else {
				// A matching stack with zero quantity is not used and reports false; when no stack
				// is found the method also returns false.
				return false;
			}
		}
		return aItem != null;
	}

	/**
	 * Returns the last stack touched, or null when the inventory was full and the new stack was
	 * sold.
	 */
	public Item add(AppRenderer app, String name, int count) {
		name = name.toLowerCase(Locale.ENGLISH);
		Item aItem = null;

		for (Item item : items) {
			// Only stacks below 99 take more, so full stacks are passed over.
			if (item.quantity < 99 && item.name.toLowerCase(Locale.ENGLISH).equals(name)) {
				aItem = item;
				break;
			}
		}

		if (aItem == null) {
			aItem = new Item(db.get(name), count);
			aItem.added = AppRenderer.TIME;
			// The check runs before adding, so items can grow to INVENTORY_LIMIT + 1 entries
			// before new stacks start being sold.
			if (items.size() > INVENTORY_LIMIT) {
				// Sale price is the template's sell value times the new stack's quantity, with no
				// coins spawned since givenBy is null.
				int totalValue = aItem.value * aItem.quantity;
				incCash(app, null, totalValue);
				app.app.makeToast("Inventory full item sold for: " + totalValue, Toast.LENGTH_LONG);
				return null;
			} else {
				items.add(aItem);
			}
		} else {
			aItem.added = AppRenderer.TIME;
			aItem.quantity += count;
			if (aItem.quantity > 99) {
				// overflow beyond the stack limit goes into a new stack
				int maxitem = aItem.quantity - 99;
				aItem.quantity = 99;
				// Stack 95 plus 10 becomes 99, and the recursive call places the remaining 6 in
				// another stack below 99 or a new one, and that stack is returned.
				aItem = add(app, name, maxitem);
			}
		}
		// Runs for every call, recursive ones included, so each stack a call creates or fills is
		// handed to quick access.
		quickAccess.add(aItem);

		app.achievments.onAction(app, Achievements._ACTION_INVONTORY, name);
		return aItem;
	}

	/**
	 * A null item is ignored.
	 */
	public void remove(AppRenderer app, Item item) {
		if (item != null) {
			items.remove(item);

			// Every slot holding this stack is cleared, since a stack may sit in more than one
			// slot.
			for (int n = 0; n < quickAccess.items.length; n++) {
				if (item.equals(quickAccess.items[n])) {
					quickAccess.items[n] = null;
				}
			}
			// Deselects only after the slots are cleared, so no selection points at a removed
			// stack.
			if (item.equals(quickAccess.getSelected())) {
				quickAccess.setSelected(app, null);
			}
		}

	}

	@Override
	public void load(AppRenderer app, SaveSystem save, XmlRapidParser.Node node) throws Exception {
		// cash, all items, quick access keys
		items.clear();
		// Clears every slot before reading so the loaded state replaces the current one rather
		// than merging with it.
		for (int n = 0; n < quickAccess.items.length; n++) {
			quickAccess.items[n] = null;
		}
		cash = Integer.parseInt(node.getNamedAttribute("cash"));
		xp = Integer.parseInt(node.getNamedAttribute("xp"));
		level = Integer.parseInt(node.getNamedAttribute("level"));
		// The saved nextlevelxp attribute is not read; the threshold is rebuilt from level, so the
		// two always agree after a load.
		nextlevelxp = getNextLevelXp(level);

		for (XmlRapidParser.Node n : node.children) {
			if ("item".equals(n.name)) {
				Item item = new Item();
				item.load(app, save, n);
				// Items whose texture buffer comes back null are left out of the inventory.
				if (item.tb != null) {
					Log.e("item", "added:" + item.key);
					items.add(item);
				}
			} else

			if ("quickaccess".equals(n.name)) {
				String key = n.getNamedAttribute("key");
				Log.e("quickaccess", "key:" + key);
				for (Item item : items) {
					if (item.key.equals(key)) {
						Log.e("beta", "found..");
						quickAccess.add(item);
					}
				}
			}
		}

	}

	@Override
	public void save(AppRenderer app, SaveSystem save) throws Exception {
		// Attribute values are written with single quotes and are numbers only, so no escaping is
		// needed for them.
		save.writeData("<inventory cash='" + cash + "' xp='" + xp + "' level='" + level + "' nextlevelxp='" + nextlevelxp + "'>");
		for (Item item : items) {
			item.save(app, save);
		}
		// Empty slots are skipped; the remaining keys are written after all items so load can
		// resolve them.
		for (Item item : quickAccess.items) {
			if (item != null) {
				save.writeData("<quickaccess key='" + item.key + "' />");
			}
		}
		save.writeData("</inventory>");

	}

}
