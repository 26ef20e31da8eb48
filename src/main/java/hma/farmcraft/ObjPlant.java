/*
 * A growing crop placed in the chunk world, built from a seed item whose growTimeSeconds counts
 * down to harvest. init registers it as a background handler, and onHandle then calls grow about
 * once per second while it is day or the plant is lit, spending water and applying the weed,
 * fertilizer and light rules. processSleepTime replays the same grow step once for each slept
 * second. draw scales the plant mesh from the remaining grow time and keeps one ObjPin showing the
 * next needed task (pickaxe for weeds, water, or sheer). Farmer jobs arrive through onFarmerTask,
 * whose animation callbacks harvest, water, fertilize or clear the plant.
 */
package hma.farmcraft;

import android.opengl.Matrix;

import hma.chunkengine.ChunkObject;
import hma.chunkengine.Voxel;
import hma.farmcraft.inventory.Item;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Vector;
import hma.gameengine.XmlRapidParser;

import java.util.ArrayList;
import java.util.Locale;

public class ObjPlant extends ChunkObject implements FarmerTaskObject, 
GL2Input.GL2InputEventHandler, AppRenderer.BackgroundHandler, ShadowEngine.ProcessSleep, Notify.NotificationEvent {

	public GL2Object plant;
	public GL2Object manure = null;
	private GL2Vector plantPos = new GL2Vector();
	/**
	 * z is the growth fraction that draw sets; y grows with it only for vine seeds.
	 */
	public GL2Vector plantScale = new GL2Vector(1, 1, 0);
	/**
	 * Capped at 3 by water() and by rain in grow; each grow step with water spends some of it.
	 */
	public float water = 0.0f; // we have 0 water initially
	private ObjPin objPin = null;
	
	private String seedType;
	
	public Item item = null; // item data of the planted seed
	// fertilizer applied to this plant, null when none
	public Item boostItem = null;
	
	public boolean inLight = false;
	private long lastGrown = -1;
	/**
	 * Absolute time in ms until which the plant and its pin are tinted blue.
	 */
	public long highLightBlue = -1; // highlight expiry time, -1 when off
	
	public ObjPlant(AppRenderer r) {
		super(r);
	}
	
	public ObjPlant(AppRenderer r, String seedType) {
		super(r);
		this.seedType = seedType;
		
		// The seed name is lowercased for the item lookup; this item's growTimeSeconds is the
		// countdown that grow decrements.
		item = new Item(r.inventory.db.get(seedType.toLowerCase(Locale.ENGLISH)), 1);
		init(r);
	}
	
	private void init(AppRenderer r) {
		// The model name is the seed name with "seed" removed, e.g. "Carrot Seed" becomes "carrot"
		// and loads "carrot.obj".
		String plantType = seedType.toLowerCase(Locale.ENGLISH).replace("seed", "").trim();
		
		object = r.getObject(r, plantType + ".obj", "ground");
		plant = object.getObject("plant");
		plant.pos = new GL2Vector();
		if(item.type == Item._TYPE_VINE_SEED)
			plant.centre = new GL2Vector(0, 0, plant.data[0].max.z * 0.85f);
		
		// The tag mesh is chosen by the fertilizer name; any name other than the triple or 5x ones
		// gets the "double" tag.
		if(boostItem != null) {
			manure = r.getObject(r, "manuretag.obj", null);
			String boost = "double";
			
			if(boostItem.name.equals("Triple Speed Fertilizer"))
				boost = "triple";
			
			if(boostItem.name.equals("5 * Speed Fertilizer"))
				boost = "fivespeed";
			
			manure = manure.getObject(boost);
			manure.transparent = true;
		
		}
		
		// init runs again after load and after fertilizing, rebuilding the meshes each time.
		r.handlerRegister(this);
	}
	
	private long lastWarning = -1;
	public boolean hasWeed = false;
	public boolean checkWeed = false;
	
	@Override
	public void onHandle(AppRenderer r, float dt) {
		// if we have weeds, check whether the bushes still exist;
		// once they are gone the weeds are cleared
		if(hasWeed && checkWeed) {
			GL2Vector v = getGlobalVector();
			if(v != null) {
				ArrayList<ChunkObject> result = new ArrayList<ChunkObject>();
				r.save.chunks.globalGetObjects(this, Math.round(v.x), Math.round(v.y),
					(long) v.z, result);
				boolean found = false;
				for(ChunkObject o : result) {
					if(o instanceof ObjBushes) {
						found = true;
						break;
					}
				}
				
				if(!found)
					hasWeed = false;
					
			}
		}
		// warn
		else if(hasWeed && lastWarning + 60 * 1000 < AppRenderer.TIME) {
			r.notify.showNotification(r, item.tb, item.name + " cannot grow due to weeds.", 5 * 1000, this);
			lastWarning = AppRenderer.TIME;
		}
			
		if(item != null && item.growTimeSeconds > 0) {
			// The first lit tick only starts the clock; after that, grow receives the elapsed ms
			// once more than 1000 have passed. Darkness resets the clock, so time spent dark is
			// never counted.
			if(r.shadows.day || inLight) {
				if(lastGrown == -1)
					lastGrown = AppRenderer.TIME;
				else if(lastGrown + 1000 < AppRenderer.TIME) {
					grow(r, r.shadows.day, (AppRenderer.TIME - lastGrown));
					lastGrown = AppRenderer.TIME;
				}
			}
			else
				lastGrown = -1;
		}
	}
	
	
	private void grow(AppRenderer r, boolean day, long dt) {
		// While rain lasts and water is under 3, each call adds rainDensity/200; a density of 100
		// adds 0.5.
		if(r.rainExpire > AppRenderer.TIME && water < 3) {
			water += r.rainDensity / 200f;
		}
		
		if(!hasWeed) {
		
			float inLightMultiply = 1;
			
			// At night a lit plant grows at 0.75 speed and an unlit one at 0.1.
			if(!day) {
				if(inLight) inLightMultiply = 1f - 0.25f;
				else inLightMultiply = 0.1f;
			}
			
			if(this.item == null || this.item.growTimeSeconds <= 0) return;
			
			if(water > 0 && this.item.growTimeSeconds > 0) {
			
				// Example: dt 1200 ms at night in light gives 0.75 * 1.2 = 0.9 seconds off the
				// countdown.
				float timeSeconds = inLightMultiply * (dt / 1000f);
				
				
				// With fertilizer, each call removes the fertilizer's totalGrowTimeSeconds / 60,
				// truncated, whatever dt is; a value of 120 removes 2 seconds per call.
				if(boostItem != null)
					timeSeconds = (int) (boostItem.totalGrowTimeSeconds / 60); // per minute
				
				item.growTimeSeconds -= timeSeconds;
				// Water drains by a fixed share per call, scaled by light but not by dt.
				water -= (item.waterNeeded / item.totalGrowTimeSeconds) * inLightMultiply;
				
				// The countdown is clamped at zero, and the harvest notice fires on the call that
				// reaches it.
				if(item.growTimeSeconds <= 0) {
					item.growTimeSeconds = 0;
					r.achievments.onAction(r, Achievements._ACTION_GROWN, seedType);
					// show notification to pick item
					r.notify.showNotification(r, item.tb, item.name + " can be harvested.", 5 * 1000, this);
					lastWarning = AppRenderer.TIME;
					highLightBlue = AppRenderer.TIME + (1 * 1000);
				}
				else if(water <= 0 && lastWarning + 60 * 1000 < AppRenderer.TIME) {
					// notification that plant needs watering
					r.notify.showNotification(r, item.tb, item.name + " needs water.", 5 * 1000, this);
					lastWarning = AppRenderer.TIME;
					highLightBlue = AppRenderer.TIME + (1 * 1000);
				}
			}
		}
	}
	

	@Override
	public void draw(AppRenderer r) {
		// The highlight clears itself once its time has passed.
		if(highLightBlue != -1) {
			if(highLightBlue > AppRenderer.TIME) {
				object.colour = r.highLightBlue;
			}
			else {
				object.colour = null;
				highLightBlue = -1;
			}
		}
		else
			object.colour = null;
			
		// While a fertilizer is selected, the plant is highlighted and made touchable so it can be
		// fertilized.
		if(r.inventory.quickAccess.getSelected() != null && 
		r.inventory.quickAccess.getSelName().contains("Fertilizer")) {
			object.parentClass = this;
			object.action = 1;
			object.colour = r.highLight;
		}
		
		// Example: total 100 s with 25 s left gives a scale of 0.75.
		plantScale.z = 1 - (float) item.growTimeSeconds / (float) item.totalGrowTimeSeconds;
		plantScale.y = item.type == Item._TYPE_VINE_SEED ? 1 - (float) item.growTimeSeconds / (float) item.totalGrowTimeSeconds : 1f;
		plant.scale = plantScale;
		
		// Pin priority: weeds first, then a growing plant out of water, then harvest; with none of
		// these the pin is removed.
		if(hasWeed) {
			if(objPin == null)
				objPin = new ObjPin(r, this, -1);
			objPin.setType(ObjPin._TYPE_PICKAXE);
		}
		// plant needs watering
		else if(plant.scale.z < 1 && water <= 0) {
			if(objPin == null)
				objPin = new ObjPin(r, this, -1);
			objPin.setType(ObjPin._TYPE_WATER);
		}
		// pin it
		else if(plant.scale.z > 0.9f) {
			if(objPin == null)
				objPin = new ObjPin(r, this, -1);
			objPin.setType(ObjPin._TYPE_SHEER);
		}
		else
		// nothing to do - we no longer need the pin
		if(objPin != null) {
			objPin.remove(r);
			
			objPin = null;
		}
			
		
		if("Walk".equals(r.inventory.quickAccess.getSelName())) {
			object.action = 1;
		}
		
		object.parentClass = this;
		
		// The pin logic above still runs while the plant is hidden.
		if(!visible) return;
		
		if(object != null) {
			r.matrixPush();
			// Grid coordinates become render units: x and y by 0.2, z lowered by 0.45 and then
			// scaled by 0.1.
			Matrix.translateM(r.activeMatrix, 0, 
			this.x * 0.2f, this.y * 0.2f, (this.z - 0.45f) * 0.1f);
	
			if(rotate != null)
				object.rotate = rotate;
			
			object.draw(r);
			if(manure != null)
				manure.draw(r);
			
			r.matrixPop();
			
			// spawnVox is on between the emptybag20 and emptybag40 callbacks, so 5 voxels spawn on
			// every frame in that span.
			if(spawnVox)
				spawnVox(r, 5, 0.f);
		}
	}
	
	private void spawnVox(AppRenderer r, int count, float headingZ) {
		// spawn voxels in random directions
		for(int i = 0; i < count; i++) {
			GL2Vector v = getGlobalVector();
			Voxel vox = new Voxel(r);
			if(spawnVox) {
				v.z += 0.5f;
				vox.expire = AppRenderer.TIME + (800); // show for 0.8 seconds only
			}
					
			vox.heading.set(0.01f, 0, headingZ);
			// Each voxel gets a 0.01 heading turned by a random angle around z.
			GL2Vector.rotate2(vox.heading, (float) Math.random() * 360, 0, 0, 1);
			r.save.chunks.globalSetObject(v.x, v.y, v.z, vox);
		}
	}

	
	@Override
	public void drawShadows(AppRenderer r, ShadowEngine s) {
		plant.scale = plantScale;
		super.drawShadows(r, s);
	}
	
	private boolean sheer(AppRenderer r) {
		hits++;
		// Only the third call harvests; ON_INIT resets hits to zero.
		if(hits < 3) return false; // need to hit 3 times
		
		GL2Vector v  = getGlobalVector();
		
		if(v != null) {
			
			// Full yield at full growth, otherwise 80% truncated: a spawnCount of 5 gives 4.
			r.inventory.add(r, seedType, 
				plantScale.z >= 1 ? item.spawnCount : (int) (item.spawnCount * 0.8f));
			
			r.save.missions.harvestCount = plantScale.z >= 1 ? item.spawnCount : (int) (item.spawnCount * 0.8f);
			r.save.missions.onAction(r, "harvest", item.name);
			
			// give player cash
			r.inventory.incCash(r, this, 1);
			// Extra XP is one point per 900 s of grow time still left, e.g. 1800 s gives 2.
			int extra = (int) (item.growTimeSeconds / 900);
			r.inventory.incXp(r, this, 6 + extra);
			
			// The plant is removed before used raked ground is placed at the same global position.
			remove(r);
			
			// replace the plant with used raked ground
			ObjRakedGround g = new ObjRakedGround(r);
			g.initUsed(r, item.type == Item._TYPE_VINE_SEED);
			r.save.chunks.globalSetObject(v.x, v.y, v.z, g);
			
			// achievment
			r.achievments.onAction(r, Achievements._ACTION_HARVESTED, seedType);
			
			return true;
		}
		
		return false;
	}
	
	private long lastDamaged = -1;
	private float damage = 0; // over 1 the plant is eaten
	private boolean spawnVox = false;
	private Item taskItem = null;
	
	/**
	 * Each bite adds 0.1, and a gap of more than 10 seconds between bites resets the damage, so
	 * the plant dies only after about ten quick bites.
	 */
	public boolean eat(AppRenderer r) {
		// livestock eats the plant; damage resets after 10 seconds without a bite
		
		if(lastDamaged + 10 * 1000 < AppRenderer.TIME)
			damage = 0;
		lastDamaged = AppRenderer.TIME;
		
		damage += 0.1f;
		
		
		
		if(damage > 1) {
			// plant dies
			remove(r);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true once full at 3, which ends the watering job; starting from 0 this takes three
	 * calls.
	 */
	private boolean water() {
		water += 1.f;
		if(water > 3) water = 3;
		return water == 3;
	}
	
	private int hits = 0;
	
	@Override
	public boolean onFarmerTask(AppRenderer r, ObjFarmer f, FarmerTaskObject requester,
			int state, int type, String callback, double distanceSquared) {
		// The farmer walks to this plant's rounded cell, and the job then proceeds through walk
		// and animation events.
		switch(state) {
		case ObjFarmer._EVENT_ON_INIT:
			hits = 0;
			GL2Vector v = getGlobalVector();
			f.walkTo(r, Math.round(v.x), Math.round(v.y), (long) v.z, true);
			f.faceTo(r, v);
			return true;
		
		case ObjFarmer._EVENT_ON_ANIMATE:
			if("sheer20".equals(callback)) {
				if(sheer(r)) {
					f.clearJob(r);
					return true;
				}
				r.sound.playSound(r, f, R.raw.sheering, 70);
			}
			else if("water30".equals(callback)) {
				if(water()) {
					f.clearJob(r);
					r.sound.stopSound(R.raw.watering);
					return true;
				}
				
				r.inventory.incXp(r, this, 1);
				r.sound.playSound(r, f, R.raw.watering, 70);
						
			}
			else if("emptybag20".equals(callback)) {
				r.sound.playSound(r, this, R.raw.emptybag, 80);
				spawnVox = true;
			}
			else if("emptybag40".equals(callback)) {
				// The fertilizer is applied only if the inventory can use one; init then attaches
				// the tag mesh for it.
				spawnVox = false;
				// done spawning vox, lets init boost.. non null equals
				if(r.inventory.useItem(r, this.taskItem.name)) {
					boostItem = new Item(this.taskItem, 1);
					r.inventory.quickAccess.setSelected(r, null);
					init(r);
				}
				f.clearJob(r);
			}
			else if("pickaxe30".equals(callback)) {
				r.sound.playSound(r, this, R.raw.hit, 70);
				hits++;
				// The third pickaxe hit turns the cell into grass; vines also give one wood.
				if(hits >= 3) {
					// set object to grass and remove our self
					if(item != null && item.type == Item._TYPE_VINE_SEED)
						r.inventory.add(r, "wood", 1);
					GL2Vector v1 = getGlobalVector();
					if(v1 != null)
					r.save.chunks.globalSetObject(Math.round(v1.x), Math.round(v1.y), (long) v1.z, new ObjGrass(r));
					remove(r);
					f.clearJob(r);
				}
				else
					f.animationPlayLocal(r, "pickaxe", 0.5f);
				return true;
			}
			
			break;
		case ObjFarmer._EVENT_ON_WALK:
			// A null route means the farmer has arrived, so the animation for the job type starts,
			// and its named callbacks later drive ON_ANIMATE.
			if(f.route == null) {
				if(type == ObjPin._TYPE_WATER)
					f.animationPlayLocal(r, "water", 0.5f);
				if(type == ObjPin._TYPE_SHEER)
					f.animationPlayLocal(r, "sheer", 0.3f);
				if(type == ObjPin._TYPE_PICKAXE)
					f.animationPlayLocal(r, "pickaxe", 0.5f);
					
				if(type == ObjFarmer._TASK_BAG)
					f.animationPlayLocal(r, "emptybag", 0.8f);
					
				f.faceTo(r, getGlobalVector());
			}
			
			break;
		}

		return false;
	}
	
	@Override
	public void save(AppRenderer r, SaveSystem output) throws Exception {
		// The attribute names here must match the ones load reads.
		output.writeData("<objplant water='"+water+"' seedtype='"+seedType+"' " +
			"hasweed='"+hasWeed+"' "+
			"plantpos='"+plantPos.toString()+"' plantscale='"+plantScale.toString()+"'>");
		if(item != null)
			item.save(r, output);
		if(boostItem != null) {
			output.writeData("<boost>");
			boostItem.save(r, output);
			output.writeData("</boost>");
		}
		super.save(r, output);
	
		output.writeData("</objplant>");
	}
	
	@Override
	public void load(AppRenderer r, SaveSystem loader, XmlRapidParser.Node data) throws Exception {
		water = Float.parseFloat(data.getNamedAttribute("water"));
		seedType = data.getNamedAttribute("seedtype");
		plantPos = new GL2Vector(data.getNamedAttribute("plantpos"));
		plantScale = new GL2Vector(data.getNamedAttribute("plantscale"));
		hasWeed = Boolean.parseBoolean(data.getNamedAttribute("hasweed"));
		
		// The plant's own item comes from the "item" child, and the fertilizer from the first
		// child of "boost".
		for(XmlRapidParser.Node n : data.children) {
			if(n.name.equals("item"))
				item = new Item(r, loader, n);
			if(n.name.equals("boost"))
				boostItem = new Item(r, loader, n.children.get(0));
		}
		
		super.load(r, loader, data);
	
		// init needs seedType and item, so it runs after they are loaded; adding the plant to
		// sleepObject lets processSleepTime replay growth over sleep.
		init(r);
		r.shadows.sleepObject.add(this);
	}


	@Override
	public boolean onTouch3d(GL2Renderer r, GL2Input.GestureEvent e) {
		AppRenderer r1 = (AppRenderer) r;
		// With the walk tool selected, a touch opens the info form and is not consumed.
		if(item != null && "Walk".equals(r1.inventory.quickAccess.getSelName())) {
			r1.form = new FormInfo(r1, this);
			return false;
		}
		
		if(r1.inventory.quickAccess.getSelected() != null && 
		r1.inventory.quickAccess.getSelName().contains("Fertilizer")) {
			taskItem = r1.inventory.quickAccess.getSelected();
			r1.farmer.setupJob(r1, this, ObjFarmer._TASK_BAG);
			return true;
		}
		
		return false;
	}
	
	@Override
	public void remove(AppRenderer r) {
		// Unregistering stops onHandle; otherwise the handler would keep running after removal.
		r.handlerRemove(this);
		super.remove(r);
	}

	@Override
	public void processSleepTime(AppRenderer r, boolean day, long seconds) {
		// Each slept second adds 0.00025 water (up to 3) and runs one 1000 ms grow step if there
		// is any water, using a single day flag for the whole sleep.
		for(int i = 0; i < seconds; i++) {
			if(water < 3) water += 0.00025f;
			if(water > 0) {
				grow(r, day, 1000); // simulate 1 second
			}
		}
	}

	@Override
	public void onNotificationClick(AppRenderer r, Notify n, Notify.Notification nn) {
		// camera to me
		if(parent != null)
			r.save.camera.lookAt(r, this);
		// Clicking the notification removes it and highlights the plant for 1 second, after moving
		// the camera to the plant if it is still placed.
		n.removeNotification(nn);
		highLightBlue = AppRenderer.TIME + (1 * 1000);
	}

	
}
