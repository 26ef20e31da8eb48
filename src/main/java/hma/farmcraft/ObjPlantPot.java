package hma.farmcraft;

import android.opengl.Matrix;
import android.util.Log;

import hma.chunkengine.ChunkObject;
import hma.chunkengine.Voxel;
import hma.farmcraft.inventory.Item;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Vector;
import hma.gameengine.XmlRapidParser;

import java.util.Locale;

/**
 * A pot object that holds one seed, grows it into a sapling over time while watered, shows pins
 * and highlights for the player, runs farmer jobs (plant, pick, water, fertilize, pick up) and
 * saves or restores its state as XML.
 */
public class ObjPlantPot extends ChunkObject implements ShadowEngine.ProcessSleep, FarmerTaskObject, GL2Input.GL2InputEventHandler, AppRenderer.BackgroundHandler, Notify.NotificationEvent
{
	/**
	 * Marker over the pot, created lazily in draw: a grab pin once fully grown, a water pin when
	 * dry, removed when neither holds.
	 */
	private ObjPin pin=null;
	/**
	 * Non-null means a plant is in the pot; set by plant() or load() and cleared by pick().
	 */
	GL2Object seedling=null;
	GL2Object fruit=null;
	GL2Object manure=null;
	/**
	 * Seed chosen on touch, consumed later by plant() when the farmer's animation completes.
	 */
	Item selSeed=null;
	/**
	 * Recomputed every draw from remaining grow time, from 0 up to 0.5; 0.5 or more counts as
	 * fully grown.
	 */
	float scale=0;
	/**
	 * Water level: plant() sets 5, each grow tick drains it, and rain and sleep top it up.
	 */
	float water=5;
	private String treeType=null;
	public Item item=null;
	public Item boost=null;
	public boolean inLight=false;
	/**
	 * -1 means the grow tick has not started; reset to -1 in unlit darkness so the dark period is
	 * not counted later as elapsed growth.
	 */
	private long lastGrown=-1;
	public long lastWarning=-1;
	/**
	 * Time until which draw tints the pot blue; -1 means no tint.
	 */
	public long highLightBlue=-1;
	/**
	 * True between the "emptybag20" and "emptybag40" animation events; while set, each draw spills
	 * 5 voxels.
	 */
	private boolean spawnVox=false;
	/**
	 * Fertilizer picked on touch, used when the bag animation ends.
	 */
	private Item taskItem=null;
	
	public ObjPlantPot(AppRenderer r)
	{
		super(r);
		object=r.getObject(r,"plantpot.obj", null);
		object.priority=10;	
		// Registers with the renderer; remove() undoes this.
		r.handlerRegister(this);
		init(r);
	}
	
	/**
	 * Builds the manure tag only when a boost is set, choosing the sub-object by fertilizer name
	 * with "double" as the default; called again after fertilizing and after loading.
	 */
	private void init(AppRenderer r)
	{
		if(boost!=null)
		{
			manure=r.getObject(r, "manuretag.obj",null);
			String manureName="double";
			if(boost.name.equals("Triple Speed Fertilizer"))
				manureName="triple";
			if(boost.name.equals("5 * Speed Fertilizer"))
				manureName="fivespeed";
			manure=manure.getObject(manureName);
			manure.transparent=true;
		}
	}
	
	@Override
	public void onHandle(AppRenderer r, float speed)	
	{
		if(item!=null&&item.growTimeSeconds>0)
		{
			// Example: lastGrown=10000 and TIME=11200 calls grow with 1200 ms, then restarts
			// timing from 11200.
			if(r.shadows.day||inLight)
			{
			// if game just started start grow tick
			if(lastGrown==-1)
				lastGrown=AppRenderer.TIME;
			
			// if game has been already running do the ticking
			else if(lastGrown+1000<AppRenderer.TIME)
			{
				grow(r,r.shadows.day,AppRenderer.TIME-lastGrown);
				lastGrown=AppRenderer.TIME;
			}
			}else
			{
				lastGrown=-1;
				
			}
		}
	}
	
	/**
	 * Example: at night under light, 1200 ms gives 0.75*1.2=0.9 seconds off the remaining grow
	 * time; growTimeSeconds may go below zero, which makes scale exceed 0.5.
	 */
	private void grow(AppRenderer r, boolean day,long growthTimeMS)
	{
		// if raining and not full water take off some rain fall
		if(r.rainExpire>AppRenderer.TIME&&water<5)
			water+=r.rainDensity/200f;

		// if tree not complete
		if(item!=null&&item.growTimeSeconds>0&&water>0)
		{
			// 1 normal, .75 in light, 0.1 in dark
			float growRate=1;
			if(!day)
			{
				if(inLight)
					growRate=0.75f;
				else
					growRate=0.1f;
			}

			// With a boost the elapsed time is ignored: a boost whose totalGrowTimeSeconds is 300
			// removes a fixed 5 each tick.
			float grow=growRate*(growthTimeMS/1000f);
			// a boost sets a fixed grow step
			if(boost!=null)
				grow=(int)(boost.totalGrowTimeSeconds/60);

			item.growTimeSeconds-=grow;
			// use up water in proportion to total grow time
			water-=item.waterNeeded/item.totalGrowTimeSeconds;
			// warn at most once a minute
			if(water<=0&&(lastWarning+1000*60)<AppRenderer.TIME)
			{
				// Water is clamped to zero only when a warning fires, so between warnings it can
				// sit below zero; the water>0 check then stops growth until watered.
				water=0;
				r.notify.showNotification(r,item.tb,item.name+" needs water.",5000,this);
				lastWarning=AppRenderer.TIME;
				highLightBlue=AppRenderer.TIME+1000;
			}
		}
	}
	
	@Override
	public void processSleepTime(AppRenderer r, boolean day, long time)
	{
		// Treats time as a count of seconds, running one 1000 ms grow tick per second, and adds
		// 0.00025 water each second while below 3, so 3600 seconds adds at most 0.9.
		Log.e("beta", "platn pot processing sleep time for:"+time);
		// one grow tick per second asleep
		for(int i=0;i<time;i++)
		{
			if(water<3)
				water+=0.00025f;
			if(water>0)
				grow(r,day,1000);
				
		}

	}

	@Override
	public void draw(AppRenderer r)
	{
		// Colour and action are reset every frame, so a tint or action lasts only while its
		// condition holds.
		if(highLightBlue!=-1)
		{
			if(highLightBlue>AppRenderer.TIME)
				object.colour=r.highLightBlue;
			else
			{
				object.colour=null;
				highLightBlue=-1;
			}
		}else
			object.colour=null;

	
		// Integer.MIN_VALUE marks no action offered; 1 is set below when the selected tool applies
		// to this pot.
		object.action=Integer.MIN_VALUE;
	
		// if object can take seed or has seed place then highlight it
		if(r.inventory.quickAccess.getSelected()!=null)
		{
			// either has no seed already ... or using pick axe
			if((seedling==null&&r.inventory.quickAccess.getSelected().type==Item._TYPE_POT_SEED)||"Pick Axe".equals(r.inventory.quickAccess.getSelName()))
			{
				object.colour=r.highLight;
				object.parentClass=this;
				object.action=1;
			}
			if("Walk".equals(r.inventory.quickAccess.getSelName()))
			{
				object.parentClass=this;
				object.action=1;
			}
			// Checked last, so fertilizer highlighting overrides the earlier checks on the same
			// frame.
			if(seedling!=null&&r.inventory.quickAccess.getSelected()!=null&&r.inventory.quickAccess.getSelName().contains("Fertilizer"))
			{
				object.parentClass=this;
				object.action=1;
				object.colour=r.highLight;
			}
		}
	
	
		// Example: total 100, remaining 40 gives (1-0.4)*0.5=0.3.
		scale=(item==null)?0:(1-(float)item.growTimeSeconds/(float)item.totalGrowTimeSeconds)*0.5f;
		// A grown plant takes priority over a dry one when choosing the pin type.
		if(seedling!=null&&scale>=0.5f)
		{
			if(pin==null)
				pin=new ObjPin(r,this,ObjPin._TYPE_GRAB);
			pin.setType(ObjPin._TYPE_GRAB);
		}else if(seedling!=null&&water<=0)	
		{
			if(pin==null)
				pin=new ObjPin(r,this,ObjPin._TYPE_WATER);
			pin.setType(ObjPin._TYPE_WATER);
		}else if(pin!=null)
		{
			pin.remove(r);
			pin=null;
		}
		if(visible&&object!=null)
		{
			r.matrixPush();
			// Grid coordinates are scaled to world units, with z lowered by 0.45 before scaling.
			Matrix.translateM(r.activeMatrix,0,x*0.2f,y*0.2f,(z-0.45f)*0.1f);
			if(rotate!=null)
				object.rotate=rotate;
			object.parentClass=this;
			object.draw(r);
			if(seedling!=null)
			{
				// hide the fruit
				if(fruit!=null)
					fruit.visible=false;
				seedling.parentClass=this;
				seedling.scale.set(scale,scale,scale);
				seedling.draw(r);
			}
			if(manure!=null)
				manure.draw(r);
			r.matrixPop();
			// draw vox in open manure bag
			if(spawnVox)
				spawnVox(r,5,0);
			
		}
		
	}
	
	/**
	 * Each voxel gets a small heading rotated by a random angle around z; while spilling from a
	 * bag it starts 0.5 higher and expires after 800 ms.
	 */
	private void spawnVox(AppRenderer r,int num,float velz)
	{
		// spawn fertilizer vox falling out bags
		for(int i=0;i<num;i++)
		{
			GL2Vector global=getGlobalVector();
			Voxel v=new Voxel(r);
			if(spawnVox)
			{
				global.z+=0.5f;
				v.expire=AppRenderer.TIME+800;
			}
			v.heading.set(0.01f,0,velz);
			GL2Vector.rotate2(v.heading,(float)Math.random()*360,0,0,1);
			r.save.chunks.globalSetObject(global.x,global.y,global.z,v);
		}		
	}
	
	private boolean plant(AppRenderer r,ObjFarmer farmer)
	{
		// The seed count is decremented before its name is read; the seed is removed from
		// inventory when it reaches zero but the reference is kept.
		water=5;
		// remove the seed from inventory when used up
		if(selSeed!=null&&selSeed.quantity>0&&--selSeed.quantity<=0)
			r.inventory.remove(r,selSeed);

		if(selSeed!=null)								
			treeType=selSeed.name.toLowerCase(Locale.ENGLISH).replace("seed","").trim();
		item=new Item(r.inventory.db.get(treeType.toLowerCase(Locale.ENGLISH)+" sapling"),1);
		
		seedling=r.getObject(r,treeType+"tree.obj","tree");
		
		if(seedling.scale==null)
			seedling.scale=new GL2Vector(1,1,1);
		fruit=seedling.getObject("fruit");			
		
		if(fruit.scale==null)
			fruit.scale=new GL2Vector();
		r.save.missions.onAction(r,"plant",selSeed.name);
		r.inventory.incXp(r,this,3);
		return true;
	}
	
	/**
	 * Returns a capitalised sapling, for example "oak" gives "Oak Sapling", and clears the plant,
	 * seed and boost so the pot can be replanted.
	 */
	private boolean pick(AppRenderer r,ObjFarmer farmer)
	{
		if(seedling!=null)
		{
			// give sapling to player
			r.inventory.add(r,treeType.substring(0, 1).toUpperCase() + treeType.substring(1)+" Sapling",1);
			seedling=null;
			treeType=null;
			item=null;
			selSeed=null;
			boost=null;
			manure=null;
			scale=0;
		}
		return true;
	}
	
	/**
	 * Returns true to end the watering job; each call still adds 1, so water 4.5 becomes 5.5 and
	 * returns false, then the next call sees 5.5 and returns true.
	 */
	public boolean water(AppRenderer r,ObjFarmer farmer)
	{
		// if plant is fully grown
		if(scale>=0.5f)
			return true;
		// if plant was already full stop watering
		float previous=water;
		water+=1;
		if(previous>=5)
			return true;
		return false;
	}
	
	@Override
	public boolean onFarmerTask(AppRenderer r,ObjFarmer farmer,FarmerTaskObject p,int event,int task,String animation,double distanceSquared)
	{
		switch(event)
		{
			// let obj give farmer waypoint to walk to
			case ObjFarmer._EVENT_ON_INIT:
				GL2Vector pos=getGlobalVector();
				farmer.walkTo(r,Math.round(pos.x),Math.round(pos.y),(long)pos.z,true);
				farmer.faceTo(r,pos);
				return true;
			// animation complete, job waypoint was reached
			case ObjFarmer._EVENT_ON_ANIMATE:
				// at this point farmer is stood at water obj and is doing watering animation
				// now we set the obj to be wet
				if("water30".equals(animation))
				{
					if(water(r,farmer))
					{
						farmer.clearJob(r);
						return true;
					}
					// XP and the sound only come when watering continues.
					r.inventory.incXp(r,this,1);
					
					r.sound.playSound(r,farmer,R.raw.watering,70);
				}else if("emptybag20".equals(animation))
				{
					r.sound.playSound(r,this,R.raw.emptybag,80);
					spawnVox=true;					
				}else if("emptybag40".equals(animation))
				{
					spawnVox=false;
					// The fertilizer becomes a boost only if the inventory could use it; the job
					// ends either way.
					if(r.inventory.useItem(r,taskItem.name))
					{
						boost=new Item(taskItem,1);
						r.inventory.quickAccess.setSelected(r, null);
						init(r);
					}
					farmer.clearJob(r);
				}else if("pickup30".equals(animation))
				{
					// this value used to pickup pot
					if(task==ObjFarmer._TASK_PICKUP)
					{
						remove(r);
						// add to inventory
						r.inventory.add(r,"Plant Pot",1);
						r.farmer.clearJob(r);
						return true;
					}else if(task==ObjFarmer._TASK_SEED)
					{
						// Placing a pot stays visible only if a Plant Pot was taken from
						// inventory; otherwise the pot removes itself.
						visible=r.inventory.useItem(r,"Plant Pot");
						if(!visible)
							remove(r);
						else
							setGroundWalkeable(r,false);
						farmer.clearJob(r);
						farmer.animationPlayLocal(r,"stand2",0.5f);	
					}else if(seedling!=null&&pick(r,farmer))
					{
						farmer.clearJob(r);
						farmer.animationPlayLocal(r,"stand2",0.5f);	
					}else if(seedling==null&&plant(r,farmer))
					{
						farmer.clearJob(r);
						farmer.animationPlayLocal(r,"stand2",0.5f);	
					}
				}
			break;
			// task waypoint reached (robot is stood in front of obj)
			case ObjFarmer._EVENT_ON_WALK:
				// A null route means the farmer has arrived, so the matching animation starts.
				if(farmer.route==null)
				{
					if(task==ObjFarmer._TASK_SEED)
					{
						farmer.animationPlayLocal(r,"pickup",0.5f);
					}
					if(task==ObjFarmer._TASK_WATER)
					{
						farmer.animationPlayLocal(r,"water", 0.5f);
					}
					if(task==ObjFarmer._TASK_PICKUP)
						farmer.animationPlayLocal(r,"pickup",0.5f);
					if(task==ObjFarmer._TASK_GRAB)
						farmer.animationPlayLocal(r,"pickup",0.5f);					
					if(task==ObjFarmer._TASK_BAG)
					{
						farmer.animationPlayLocal(r,"emptybag",0.8f);	
					}
					farmer.faceTo(r, getGlobalVector());
				}
			break;
		}
		return false;
	}

	@Override
	public void save(AppRenderer r,SaveSystem ss) throws Exception
	{
		// Both seedling and treetype store treeType, written as an empty string when there is no
		// plant.
		ss.writeData("<objplantpot "+
		"seedling='"+(treeType==null?"":treeType)+"' "+
		"selseed='"+(selSeed==null?"":selSeed.name)+"' "+
		"scale='"+scale+"' "+
		"water='"+water+"' "+
		"treetype='"+(treeType==null?"":treeType)+"'"+
		">");
		if(item!=null)
			item.save(r,ss);
		if(boost!=null)
		{
			ss.writeData("<boost>");
			boost.save(r, ss);
			ss.writeData("</boost>");
		}
		
		super.save(r,ss);
		ss.writeData("</objplantpot>");
	}
	
	@Override
	public void load(AppRenderer r,SaveSystem ss,XmlRapidParser.Node e) throws Exception
	{
		// Scale is restored but draw recomputes it from the item on the next frame.
		scale=Float.parseFloat(e.getNamedAttribute("scale"));
		water=Float.parseFloat(e.getNamedAttribute("water"));
		treeType=e.getNamedAttribute("treetype");
		if("".equals(treeType))
			treeType=null;
		String str=e.getNamedAttribute("selseed");
		if(!str.equals("null"))
			selSeed=r.inventory.get(str);
		str=e.getNamedAttribute("seedling");
		// A saved tree type rebuilds the model and a fresh sapling item; the item child read below
		// then replaces it with the saved growth state.
		if(!str.equals(""))
		{
			item=new Item(r.inventory.db.get(treeType.toLowerCase(Locale.ENGLISH)+" sapling"),1);
			
			seedling=r.getObject(r,treeType+"tree.obj","tree");
			
			if(seedling.scale==null)
				seedling.scale=new GL2Vector(1,1,1);
			fruit=seedling.getObject("fruit");
			
			if(fruit.scale==null)
				fruit.scale=new GL2Vector();
		}
		
		// load item and boost children
		for(XmlRapidParser.Node c:e.children)
		{
			if(c.name.equals("item"))
			{
				item=new Item(r,ss,c);
			}
			if(c.name.equals("boost"))
			{
				boost=new Item(r,ss,c.children.get(0));
			}			
		}
		
		init(r);
		super.load(r,ss,e);
		// Registers the pot for sleep-time growth.
		r.shadows.sleepObject.add(this);
	}
	
	@Override
	public boolean onTouch3d(GL2Renderer renderer, GL2Input.GestureEvent event)	
	{
		AppRenderer r=(AppRenderer)renderer;
		
		// Dispatches on the selected tool and returns true when the touch starts an action.
		if(r.inventory.quickAccess.getSelected()!=null)
		{
			if(r.inventory.quickAccess.getSelected().type==Item._TYPE_POT_SEED)
			{
				// no seed already so plant if available	
				selSeed=r.inventory.quickAccess.getSelected();
				r.inventory.quickAccess.setSelected(r,null);								
				r.farmer.setupJob(r,this,ObjFarmer._TASK_GRAB);
				return true;
			}else
			if("Pick Axe".equals(r.inventory.quickAccess.getSelName()))
			{
				// dont remove seed if picking up plant pot
				r.farmer.setupJob(r,this,ObjFarmer._TASK_PICKUP);
				r.inventory.quickAccess.setSelected(r,null);
				return true;
			}else if("Walk".equals(r.inventory.quickAccess.getSelName()))
			{
				r.form=new FormInfo(r,this);
				return true;
			}else if(r.inventory.quickAccess.getSelected()!=null&&r.inventory.quickAccess.getSelName().contains("Fertilizer"))
			{
				// The selection is not cleared here; it is cleared only after the fertilizer is
				// used in the bag animation.
				taskItem=r.inventory.quickAccess.getSelected();
				r.farmer.setupJob(r,this,ObjFarmer._TASK_BAG);
				return true;
			}
		}
		return false;
	}

	@Override
	// called when notify with info is clicked
	public void onNotificationClick(AppRenderer r, Notify toast, Notify.Notification n)
	{
		// The camera moves only when the pot is attached to a parent.
		if(parent!=null)
			r.save.camera.lookAt(r,this);
		toast.removeNotification(n);
		// blue tint the object
		highLightBlue=AppRenderer.TIME+1000;
	}
	@Override
	public void remove(AppRenderer r)
	{
		Log.e("beta","pot remove");
		r.handlerRemove(this);
		super.remove(r);
	}
}
