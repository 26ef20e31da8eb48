/*
 * Tracks player achievements. It builds a fixed list of achievements and loads saved progress from
 * a private file. Game actions update that progress through onAction, and completions are reported
 * either with a local popup and save, or by queueing them for Google Play Games. The `state` field
 * chooses between these two paths. An achievement's value becomes Integer.MAX_VALUE once it
 * reaches its max, and that value then means "complete". The constructor also updates a
 * daily-login streak kept in shared preferences.
 */
package hma.farmcraft;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import hma.chunkengine.ChunkManager;
import hma.chunkengine.ChunkObject;
import hma.farmcraft.inventory.Item;
import hma.farmcraft.inventory.NewAchievement;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Achievements {
	/**
	 * One achievement's progress record; value counts progress toward max and is replaced by
	 * Integer.MAX_VALUE once complete.
	 */
	public static class AchievementMem{
		public String name = "";
		public String description = "";
		public String playKey = "";
		public int value = 0; //no of times
		public int max = 0; //achieved
		public int points = 0;
		/**
		 * playSendCache subtracts this from the current value to decide how many steps to send.
		 */
		public int remoteValue = 0; //the value in web DB, used to know when to increment rather then set
		
		public AchievementMem(String name, String playKey, int value, int max, int points, String description){
			this.name = name;
			this.description = description;
			this.playKey = playKey;
			this.value = value;
			this.remoteValue = value;
			this.max = max;
			this.points = points;
		}
	}
	public AchievementMem[] achievements = null;

	
	/**
	 * Pending Play updates, used as a stack: push adds at the front and pop takes from the front,
	 * so the newest entry is sent first.
	 */
	private LinkedList<AchievementMem> playCache = new LinkedList<AchievementMem>();
	public int loyaltyCount = 1;
	/**
	 * Either _LOCAL_PLAY or _GOOGLE_PLAY; it starts at local play, and notify and sendCache branch
	 * on it.
	 */
	public int state = 0;
	/**
	 * Starting at -1 lets the first sendCache call pass the 10-second throttle.
	 */
	private long lastUpdated = -1;
	
	public static final int _LOCAL_PLAY=0, _GOOGLE_PLAY=1;
	public static final int _ACTION_PLANT=1, _ACTION_GROWN=2, _ACTION_HARVESTED=3, _ACTION_OTHER=4, _ACTION_PURCHASE=5, _ACTION_INVONTORY=7;
	
	/**
	 * Streak rule: if the last login was yesterday, the count grows by one (3 becomes 4); if it
	 * was today, nothing changes; otherwise, or with no record, it resets to 1.
	 */
	public Achievements(Activity context){
		Calendar last = null;
		//first load the progress of the player for each achievement
			load(context);
			
			//check the player has logged us many times (and for many days in a row)
			SharedPreferences sharedPref = context.getPreferences(android.content.Context.MODE_PRIVATE);
			
			long laston = sharedPref.getLong("laston", 0);
			loyaltyCount = sharedPref.getInt("loyaltycount", 1);

			// A stored 0 means no previous login, so last stays null and the streak restarts.
			if (laston!=0){
				last = Calendar.getInstance();
			}
			if (last!=null){
				last.setTimeInMillis(laston);
			}
			
			Calendar today = Calendar.getInstance();
			Calendar yest = Calendar.getInstance();  
			// Subtracting one DAY_OF_YEAR also rolls the month and year, so yesterday is correct
			// across month and year boundaries.
			yest.add(Calendar.DAY_OF_YEAR, -1);
			// A second launch on the same day writes nothing, so the streak grows at most once per
			// calendar day.
			if (last!=null && dateCompares(today, last)){
				//already played
			}else{
				//played?
				if (last!=null && dateCompares(yest, last)){
					//yest log
					loyaltyCount++;
				}else{
					//lets start again
					loyaltyCount=1;
				}
				//update the loyaltycounter record in the setting file
				
				SharedPreferences.Editor e = sharedPref.edit();
				e.putInt("loyaltycount", loyaltyCount);
				e.putLong("laston", today.getTimeInMillis());
				e.apply();
			}
		

	}
	/**
	 * Compares only day, month and year, so two times on the same calendar date match whatever
	 * their hours.
	 */
	private boolean dateCompares(Calendar last, Calendar current) {
		return last.get(Calendar.DAY_OF_MONTH)==current.get(Calendar.DAY_OF_MONTH) && last.get(Calendar.MONTH)==current.get(Calendar.MONTH) && last.get(Calendar.YEAR)==current.get(Calendar.YEAR);
	}
	/**
	 * A streak of 5 or more sets Addict to its max, which notify then turns into completion; an
	 * already complete Addict is skipped.
	 */
	public void checkLoyalty(AppRenderer renderer){
		if (loyaltyCount>=5){
			AchievementMem a = achievementByName("Addict");
			if (a.value!=Integer.MAX_VALUE){
				a.value=a.max;
				notify(renderer, a, a.value);
			}
		}
	}
	/**
	 * extra is lower-cased with the English locale before matching, so it must not be null. Action
	 * codes with no case below (grown, harvested, purchase) do nothing.
	 */
	public void onAction(final AppRenderer renderer, final int action, String extra){
		extra=extra.toLowerCase(Locale.ENGLISH);
		final String s = extra;
		AchievementMem a;
		
		switch (action){
		case _ACTION_PLANT:
		{
			if (s.equals("pumpkin seed")){
				a = achievementByName("Pumpkin King");
				if (a.value!=Integer.MAX_VALUE){
					// Scans every plant object and counts those whose item name matches the seed
					// name; that count replaces the stored value.
					ArrayList<ChunkObject> objects = renderer.save.chunks.universalGetObjects(new ChunkManager.ObjectFilter(){
						@Override
						public boolean filter(ChunkObject object) {
							return object instanceof ObjPlant;
						}});
					//count the number of pumpkin fields
					int count=0;
					for (ChunkObject obj : objects){
						if (((ObjPlant)obj).item.name.toLowerCase(Locale.ENGLISH).equals(s)){
							count++;
						}
					}
					notify(renderer, a, count);
				}
			}else if ("weed".equals(s)){
				a = achievementByName("Messy Nessy");
				if (a.value!=Integer.MAX_VALUE){
					ArrayList<ChunkObject> objects = renderer.save.chunks.universalGetObjects(new ChunkManager.ObjectFilter(){
						@Override
						public boolean filter(ChunkObject object) {
							// Because && binds tighter than ||, this matches a weedy plant or a
							// weedy raked ground.
							return object instanceof ObjPlant && ((ObjPlant)object).hasWeed || (object instanceof ObjRakedGround && ((ObjRakedGround)object).hasWeed);
						}});
					if (objects.size()>a.value){
						a.value = objects.size();
						notify(renderer, a, a.value);
					}
				}
			}
			
			//check if tree limit has been reached.
			a = achievementByName("Tree Surgeon");
			if (a.value!=Integer.MAX_VALUE){
				ArrayList<ChunkObject> objects = renderer.save.chunks.universalGetObjects(new ChunkManager.ObjectFilter(){
					@Override
					public boolean filter(ChunkObject object) {
						return object instanceof ObjTree;
					}});
				// The Hashtable serves as a set of distinct tree item names.
				Hashtable<String, Boolean> found = new Hashtable<String, Boolean>();
				Item item;
				for (ChunkObject obj : objects){
					item = ((ObjTree)obj).item;
					if (item!=null){
						if (!found.containsKey(item.name)) found.put(item.name, true);
					}
				}
				// Tree Surgeon is only notified once the distinct tree count reaches max (6), so
				// it jumps straight to completion.
				if (found.size()>=a.max){
					a.value = found.size();
					notify(renderer, a, a.value);
				}
			}
			
			a = achievementByName("5 a day");
			// Skips the world scan when both achievements that need it are already complete.
			if (a.value==Integer.MAX_VALUE && achievementByName("Green Fingers").value==Integer.MAX_VALUE) break;
			ArrayList<ChunkObject> objects = renderer.save.chunks.universalGetObjects(new ChunkManager.ObjectFilter(){
				@Override
				public boolean filter(ChunkObject object) {
					return object instanceof ObjPlant || object instanceof ObjTree;
				}});
			
			if (a.value!=Integer.MAX_VALUE){
				Hashtable<String, Boolean> found = new Hashtable<String, Boolean>();

				for (ChunkObject obj : objects){
					Item item = null;
					
					if (obj instanceof ObjPlant){
						item = ((ObjPlant)obj).item;
					}else if (obj instanceof ObjTree){
						item = ((ObjTree)obj).item;
					}else if (obj instanceof ObjPlantPot){
						item = ((ObjPlantPot)obj).item;
					}
					
					if (item!=null){
						if (!found.containsKey(item.name)) found.put(item.name, true);
					}
				}
				if (found.size()>a.value){
					a.value = found.size();
					notify(renderer, a, a.value);
				}
			}
			
			//Green Fingers
			int size = objects.size();
			// Counts plants and trees together. Once complete, the value is Integer.MAX_VALUE,
			// which no object count can exceed, so it is not notified again.
			a = achievementByName("Green Fingers");
			if (size>a.value){
				a.value = objects.size();
				notify(renderer, a, a.value);
			}
			
			break;
		}
		case _ACTION_OTHER:
			// Counter achievements grow by one per event; for example, Landlord at 49 becomes 50,
			// reaches max and completes.
			if ("deed".equals(s)){
				a = achievementByName("Landlord");
				if (a.value==Integer.MAX_VALUE) break;
				notify(renderer, a, ++a.value);
			}
			if ("cash".equals(s)){
				//only one saver level is awarded per call
				if (renderer.inventory.cash>=1000){
					a = achievementByName("Little Saver");
					if (a.value!=Integer.MAX_VALUE){
						notify(renderer, a, 1);
						break;
					}
				}
				// Example: with 20000 cash and Little Saver incomplete, only Little Saver is
				// awarded; the next "cash" call awards Regular Saver.
				if (renderer.inventory.cash>=10000){
					a = achievementByName("Regular Saver");
					if (a.value!=Integer.MAX_VALUE){
						notify(renderer, a, 1);
						break;
					}
				}
				if (renderer.inventory.cash>=100000){
					a = achievementByName("Big Saver");
					if (a.value!=Integer.MAX_VALUE){
						notify(renderer, a, 1);
					}
				}
				break;
			}
			// These checks are independent ifs, but any break inside them leaves the whole switch.
			if ("mole".equals(s)){
				a = achievementByName("Mole Brutality");
				if (a.value==Integer.MAX_VALUE) break;
				notify(renderer, a, ++a.value);
			}
			if ("bird_scare".equals(s)){
				a = achievementByName("Scaredy Crow");
				if (a.value==Integer.MAX_VALUE) break;
				notify(renderer, a, ++a.value);
			}
			if ("bird_brain".equals(s)){
				a = achievementByName("Bird Brain");
				if (a.value==Integer.MAX_VALUE) break;
				notify(renderer, a, ++a.value);
			}
			if ("choptree".equals(s)){
				a = achievementByName("Lumber Jack");
				if (a.value==Integer.MAX_VALUE) break;
				notify(renderer, a, ++a.value);
			}
			if ("decor".equals(s)){
				a = achievementByName("Decorating Queen");
				if (a.value==Integer.MAX_VALUE) break;
				// Decorating Queen tracks the current number of decoration objects on the map, and
				// the value is raised only when that number is higher.
				ArrayList<ChunkObject> objects = renderer.save.chunks.universalGetObjects(new ChunkManager.ObjectFilter(){
					@Override
					public boolean filter(ChunkObject object) {
						return object instanceof ObjDecor;
					}});
				if (objects.size()>a.value){
					a.value = objects.size();
					notify(renderer, a, a.value);
				}
			}
			break;
		case _ACTION_INVONTORY:
			a = achievementByName("Horder");
			if (a.value==Integer.MAX_VALUE) break;
			int counter=0;
			// Sums the quantities of every item except "Cash"; a total of 500 or more completes
			// Horder in one step.
			for (Item item : renderer.inventory.items){
				if (!item.name.equals("Cash")) counter+=item.quantity;
			}
			if (counter>=500){
				a.value = a.max;
				notify(renderer, a, a.value);
			}
			break;
		}
	}
	/**
	 * Stores the value and clamps it to Integer.MAX_VALUE at max. In local play, only a completion
	 * shows a popup and saves the file, so partial progress is written only by a later completion.
	 * In Play mode, the entry is queued once and one send is tried straight away.
	 */
	private void notify(AppRenderer renderer, AchievementMem a, int value){
		a.value = value;
		if (a.value>=a.max) a.value=Integer.MAX_VALUE;
		
		switch (state){
		case _LOCAL_PLAY:
			if (a.value==Integer.MAX_VALUE){
				//create a popup to notify
				renderer.newAchievement = new NewAchievement(renderer, a);
				save(renderer);
			}
			break;
		case _GOOGLE_PLAY:
			//queue the achievement and send it to the google play api
			if (!playCache.contains(a)) playCache.push(a);
			
			playSendCache(renderer);
			break;
		}
	}
	
	/**
	 * Linear search that returns null for an unknown name; onAction dereferences the result
	 * directly, so names used there must match the list built in load.
	 */
	public AchievementMem achievementByName(String name){
		for (AchievementMem a : achievements){
			if (a.name.equals(name)) return a;
		}
		return null;
	}
	/**
	 * Same search keyed by the Play achievement id instead of the display name.
	 */
	public AchievementMem achievementByPlayKey(String playKey){
		for (AchievementMem a : achievements){
			if (a.playKey.equals(playKey)) return a;
		}
		return null;
	}
	
	//builds the list of achievements and loads the players saved progress
	public void load(android.content.Context context){
		
		//first build the list of achievements
		ArrayList<AchievementMem> a = new ArrayList<AchievementMem>();
		// Arguments are name, playKey, starting value, max, points and description; a max of 1
		// marks a one-shot achievement.
		a.add(new AchievementMem("Pumpkin King", "CgkI3LHd-NIKEAIQAQ", 0, 10, 10, "Have 10 pumpkin fields on a single farm") );
		a.add(new AchievementMem("Little Saver", "CgkI3LHd-NIKEAIQAw", 0, 1, 5, "Save over 1000 on a map") );
		a.add(new AchievementMem("Regular Saver", "CgkI3LHd-NIKEAIQBA", 0, 1, 10, "Save over 10000 on a map") );
		a.add(new AchievementMem("Big Saver", "CgkI3LHd-NIKEAIQBQ", 0, 1, 15, "Save over 100000 on a map") );
		a.add(new AchievementMem("5 a day", "CgkI3LHd-NIKEAIQDA", 0, 5, 5, "Growing 5 different types of fruit and veg") );
		a.add(new AchievementMem("Scaredy Crow", "CgkI3LHd-NIKEAIQBw", 0, 50, 15, "Scare the crow away over 50 times.") );
		a.add(new AchievementMem("Bird Brain", "CgkI3LHd-NIKEAIQCQ", 0, 10, 5, "Loose 10 farms in total to birds") );
		a.add(new AchievementMem("Messy Nessy", "CgkI3LHd-NIKEAIQDw", 0, 5, 5, "Have 5 or more plants blocked by weeds.") );
		a.add(new AchievementMem("Landlord", "CgkI3LHd-NIKEAIQAg", 0, 50, 10, "Purchase 50 peaces on land in total") );
		a.add(new AchievementMem("Mole Brutality", "CgkI3LHd-NIKEAIQCA", 0, 10, 5, "Hit 10 moles on the head with a spade.") );
		a.add(new AchievementMem("Horder", "CgkI3LHd-NIKEAIQDQ", 0, 1, 10, "Have over 500 things in your inventory") );
		a.add(new AchievementMem("Decorating Queen", "CgkI3LHd-NIKEAIQBg", 0, 10, 10, "Place 10 decorations on a single map.") );
		a.add(new AchievementMem("Tree Surgeon", "CgkI3LHd-NIKEAIQCw", 0, 6, 15, "planted 6 kinds of trees at once") );
		a.add(new AchievementMem("Green Fingers", "CgkI3LHd-NIKEAIQEA", 0, 50, 15, "Growing over 50 plants at once") );
		a.add(new AchievementMem("Lumber Jack", "CgkI3LHd-NIKEAIQCg", 0, 10, 10, "Chop 10 trees down in total") );
		a.add(new AchievementMem("Addict", "CgkI3LHd-NIKEAIQDg", 0, 1, 5, "Played for 5 days in a row") );
		
		achievements = a.toArray(new AchievementMem[a.size()]);
		
		//load last saved values
		try{
			String[] p;
			
			// Expects lines of the form "name,value". Lines whose first field is "#" and names not
			// in the list are ignored. A missing file is caught below, and the defaults of 0 stay.
			InputStream in = context.openFileInput("achievements.ini");
	        byte[] b = new byte[in.available()];
	        if (in.read(b)<b.length) Log.w("Achievements", "Warning didn't read all data in file.");
	        in.close();
	        String[] l = new String(b).split("\n");
	        AchievementMem achievement;
	        
	        for (String s : l){
	        	p = s.split(",");
	        	if (!p[0].equals("#") && p.length>1){
	        		achievement = achievementByName(p[0]);
	        		if (achievement!=null){
	        			// A non-numeric value throws, which the catch handles, so the remaining
	        			// lines are not loaded.
	        			achievement.value = Integer.parseInt(p[1]);
	        			Log.e("beta", achievement.name+","+achievement.value);
	        		}
	        	}
	        }
			
		}catch(Exception e){
			Log.w("Achievements", "Unable to load achievements file.");
			e.printStackTrace();
		}
	}
	/**
	 * Rewrites the whole file with one "name,value" line per achievement; completed ones are
	 * stored as Integer.MAX_VALUE, and load reads them back as complete.
	 */
	public void save(AppRenderer renderer){
		Log.e("beta", "saving");
		try{
			OutputStream out = renderer.context.openFileOutput("achievements.ini", android.content.Context.MODE_PRIVATE);
			try{
				for (AchievementMem a : achievements){
					out.write((a.name+","+a.value+"\n").getBytes());
				}
			}finally{
				out.close();
			}
		}catch(Exception e){e.printStackTrace();}
	}
	/**
	 * Blocks the calling thread for up to 5 seconds waiting for the server's achievement list. On
	 * a non-OK status it returns without changing anything and without checking loyalty.
	 */
	public void playGetAchievements(AppRenderer renderer){

		// load the achievements
		boolean fullLoad=false;
		
		PendingResult<com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult> p = Games.Achievements.load(((App)renderer.context).mGoogleApiClient,
				fullLoad);
		com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult r = p.await(5, TimeUnit.SECONDS);
		int status = r.getStatus().getStatusCode();
		boolean unlocked, incremental;
		int value, bufSize;
		String id;
		Achievement ach;
		
		if (status != GamesStatusCodes.STATUS_OK) {
			r.release();
			return;
		}

		
		AchievementBuffer buf = r.getAchievements();
		bufSize = buf.getCount();
		for (int i = 0; i < bufSize; i++) {
			ach = buf.get(i);
			id = ach.getAchievementId();

			// Incremental achievements take their server step count; one-shot achievements become
			// 1 if unlocked, otherwise 0.
			unlocked = ach.getState() == Achievement.STATE_UNLOCKED;
			
			incremental = ach.getType() == Achievement.TYPE_INCREMENTAL;

			value=0;
			if (incremental) {
				value = ach.getCurrentSteps();
			}else if (unlocked){
				value = 1;
			}
			
			for (AchievementMem a : achievements){
				if (a.playKey.equals(id)){
					a.value = value;
					a.remoteValue = value;
					// Both value and remoteValue take the server figure, so nothing is re-sent;
					// value is then clamped to mark completion.
					if (a.value>=a.max) a.value=Integer.MAX_VALUE;	
				}
			}

		}
		buf.close();
		r.release();
		
		checkLoyalty(renderer);
	}
	
	//call on update, call more often if achievement is awaited to be displayed
	public void sendCache(AppRenderer renderer){
		if (state==_LOCAL_PLAY) return; //no play services
		// Waits at least 10 seconds between successful sends; lastUpdated only moves when
		// something was sent.
		if (lastUpdated+10000>AppRenderer.TIME) return; //wait till later
		switch(state){
			case _GOOGLE_PLAY: if (playSendCache(renderer)) lastUpdated = AppRenderer.TIME;
		}
	}
	/**
	 * Sends at most one queued achievement per call and returns true only when an entry was
	 * popped.
	 */
	private boolean playSendCache(AppRenderer renderer){
		boolean r = false;
		if (playCache.isEmpty()) return false;
		
		
		App context = ((App)renderer.context);
		AchievementMem a = playCache.pop();
		
		// A complete one-shot achievement is unlocked rather than incremented.
		if (a.value==Integer.MAX_VALUE && a.max==1){
			Games.Achievements.unlock(context.mGoogleApiClient, a.playKey);
		}else{
			//max>1, increment by the diff
			int increment= (a.value==Integer.MAX_VALUE ? a.max : a.value)-a.remoteValue;
			if (increment>=1){
				Games.Achievements.increment(context.mGoogleApiClient, a.playKey, increment);
				a.remoteValue = a.value;
			}
		}
		r=true;
		
		return r;
	}

}
