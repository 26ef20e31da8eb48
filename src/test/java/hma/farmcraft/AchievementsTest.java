/*
 * Robolectric tests of the achievements in both modes. In local mode completions set the
 * renderer's banner and are written at once to achievements.ini, the screen lists every
 * achievement in rows of two with progress wheels and icons, and a daily login streak is kept in
 * shared preferences. After a tap on the badge signs in to Play Games, progress is sent as step
 * increments and loaded back on the next launch. The player property and the static STORE map are
 * process-wide, so each test ends by clearing them.
 */
package hma.farmcraft;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.AchievementBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;
import java.util.Scanner;

import hma.device.Device;
import hma.gameengine.GL2Input;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {
	/**
	 * Value a completed achievement holds, in memory and on its "name,value" line in
	 * achievements.ini.
	 */
	private static final int DONE = Integer.MAX_VALUE;

	@After
	public void signOutEverywhere() throws Exception {
		// Without this, a later launch would find a player and sign in by itself, as the Play
		// Games test shows happens.
		System.clearProperty("playgames.player");
		Field f = com.google.android.gms.games.achievement.Achievements.class.getDeclaredField("STORE");
		f.setAccessible(true);
		((Map<?, ?>) f.get(null)).clear();
	}

	/** The menu row with this caption, as its hit sprite reports a tap. */
	private static void menuRow(Device d, String name) {
		// A fresh FormMenu is drawn for one frame before the tap so the row sprites exist; the
		// gesture carries an empty HitResult and only the caption identifies the row.
		d.renderer.form = new FormMenu(d.renderer);
		d.frame();
		((FormMenu) d.renderer.form).onTouch3d(d.renderer, new GL2Input.GestureEvent(new GL2Input.HitResult(), name, null, 0, 0, d.renderer.form));
	}

	private static String file(Context c) throws Exception {
		InputStream in = c.openFileInput("achievements.ini");
		// The "\\A" delimiter makes the whole stream one token; an empty file would throw
		// NoSuchElementException here.
		String s = new Scanner(in).useDelimiter("\\A").next();
		in.close();
		return s;
	}

	private static int remoteSteps(App app, String key) {
		// Scans every loaded achievement for the id; -1 means the id is absent.
		AchievementBuffer buf = Games.Achievements.load(app.mGoogleApiClient, false).await(1, null).getAchievements();
		for (int i = 0; i < buf.getCount(); i++)
			if (buf.get(i).getAchievementId().equals(key)) return buf.get(i).getCurrentSteps();
		return -1;
	}

	@Test
	public void localCompletionShowsTheBannerAndIsReadOnTheNextLaunch() throws Exception {
		Device d = Device.launch();
		d.frames(2);
		AppRenderer r = d.renderer;
		Achievements a = r.achievments;
		// State 0 is local mode; signing in turns it to 1.
		assertEquals(0, a.state);

		// 1000 cash completes Little Saver at once: value jumps to DONE, the banner is set and the
		// file line is written.
		r.inventory.incCash(r, null, 1000);
		assertEquals(DONE, a.achievementByName("Little Saver").value);
		assertNotNull(r.newAchievement);
		assertTrue(file(d.app).contains("Little Saver," + DONE + "\n"));

		// partial progress: no banner; completed values stay completed
		r.newAchievement = null;
		// "Deed" is written capitalised here and in lower case elsewhere; after it and one more
		// coin Landlord reads 1 and the completed Little Saver stays DONE.
		a.onAction(r, Achievements._ACTION_OTHER, "Deed");
		r.inventory.incCash(r, null, 1);
		assertEquals(1, a.achievementByName("Landlord").value);
		assertEquals(DONE, a.achievementByName("Little Saver").value);
		assertNull(r.newAchievement);

		// A new instance reads only the file: the completion written at once is there, while
		// Landlord's unsaved step reads 0.
		Achievements next = new Achievements(d.app);
		assertEquals(DONE, next.achievementByName("Little Saver").value);
		assertEquals(0, next.achievementByName("Landlord").value);
	}

	@Test
	public void theScreenListsEveryAchievementTwoPerRow() throws Exception {
		Device d = Device.launch();
		AppRenderer r = d.renderer;
		r.inventory.incCash(r, null, 1000);
		r.achievments.onAction(r, Achievements._ACTION_OTHER, "deed");
		// Saves the partial Landlord step so the screen built from the file shows it.
		r.achievments.save(r);

		menuRow(d, "achievements");
		// The activity is recorded, not run, so it is built from the intent by hand.
		Intent it = shadowOf(d.app).getNextStartedActivity();
		assertEquals(AppAchievments.class.getName(), it.getComponent().getClassName());
		AppAchievments screen = Robolectric.buildActivity(AppAchievments.class, it).setup().get();
		LinearLayout body = screen.findViewById(R.id.layBody);
		assertEquals(8, body.getChildCount());

		int[] wheel = new int[3];
		int[] icon = new int[3];
		String[] names = {"Little Saver", "Landlord", "Green Fingers"};
		for (int row = 0; row < body.getChildCount(); row++) {
			for (int side : new int[]{R.id.layLeft, R.id.layRight}) {
				LinearLayout cell = (LinearLayout) ((LinearLayout) body.getChildAt(row).findViewById(side)).getChildAt(0);
				String name = ((android.widget.TextView) cell.findViewById(R.id.txtName)).getText().toString();
				for (int n = 0; n < names.length; n++) {
					if (!names[n].equals(name)) continue;
					wheel[n] = ((ProgressWheel) cell.findViewById(R.id.pw_spinner)).progress;
					icon[n] = shadowOf(((ImageView) cell.findViewById(R.id.imgIcon)).getDrawable()).getCreatedFromResId();
				}
			}
		}
		// Wheels are in degrees: a completed achievement draws 360, Landlord's single step 7, an
		// untouched one 0.
		assertArrayEquals(new int[]{360, 7, 0}, wheel);
		assertArrayEquals(new int[]{R.mipmap.reward_bronze, R.mipmap.reward_silver, R.mipmap.reward_gold}, icon);
	}

	@Test
	public void theLoginStreakCountsDaysAndGivesAddict() {
		SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("App", Context.MODE_PRIVATE);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		// Last login yesterday with a streak of 4.
		prefs.edit().putLong("laston", yesterday.getTimeInMillis()).putInt("loyaltycount", 4).commit();

		Device d = Device.launch();
		// The launch extends yesterday's streak to 5, which completes Addict.
		assertEquals(5, d.renderer.achievments.loyaltyCount);
		assertEquals(DONE, d.renderer.achievments.achievementByName("Addict").value);
		d.frames(3);
		// Three frames later the banner is still up.
		assertNotNull(d.renderer.newAchievement); // shown, its 5 s counted from the screen's creation

		assertEquals(5, new Achievements(d.app).loyaltyCount); // same day: no change
		Calendar older = Calendar.getInstance();
		older.add(Calendar.DAY_OF_YEAR, -3);
		prefs.edit().putLong("laston", older.getTimeInMillis()).commit();
		// A gap of three days resets the streak to 1, and the new count is written back to the
		// preferences.
		assertEquals(1, new Achievements(d.app).loyaltyCount);
		assertEquals(1, prefs.getInt("loyaltycount", 0));
	}

	@Test
	public void playGamesSignInSyncAndSignOut() throws Exception {
		// Sets the signed-in player; its odd case and double space come back as "Farm Hand".
		System.setProperty("playgames.player", "fARM  hand");
		Device d = Device.launch();
		d.settle();
		d.tap(1200, 40); // the badge
		Thread.sleep(300); // the remote progress loads on its own thread
		App app = d.app;
		AppRenderer r = d.renderer;
		assertTrue(app.mGoogleApiClient.isConnected());
		assertEquals("Farm Hand", app.displayName);
		assertEquals("google", app.getPreferences(Context.MODE_PRIVATE).getString("achievementmode", ""));
		assertEquals(1, r.achievments.state);

		String landlord = r.achievments.achievementByName("Landlord").playKey;
		for (int i = 0; i < 3; i++)
			r.achievments.onAction(r, Achievements._ACTION_OTHER, "deed");
		// Each action sends only the difference from the last sent value, so three deeds give 3
		// steps, not a running sum of 1+2+3=6.
		assertEquals(3, remoteSteps(app, landlord)); // only the difference is sent each time
		r.inventory.incCash(r, null, 1000);
		// In Play Games mode completions raise no local banner.
		assertNull(r.newAchievement);
		assertEquals(0, remoteSteps(app, r.achievments.achievementByName("Little Saver").playKey));

		// the next launch connects by itself and starts from the remote progress
		Device d2 = Device.launch();
		d2.settle();
		assertTrue(d2.app.mGoogleApiClient.isConnected());
		Achievements a2 = d2.renderer.achievments;
		// Polls up to 50 times at 100 ms, about 5 seconds, for the remote progress.
		for (int i = 0; i < 50 && a2.achievementByName("Landlord").value != 3; i++)
			Thread.sleep(100); // the remote progress loads on its own thread
		assertEquals(3, a2.achievementByName("Landlord").value);
		a2.onAction(d2.renderer, Achievements._ACTION_OTHER, "deed");
		// One more deed from the loaded 3 reaches 4 remotely.
		assertEquals(4, remoteSteps(d2.app, landlord));

		menuRow(d2, "achievements");
		// Signed in, the menu row opens the Play Games achievements intent instead of the local
		// screen.
		assertEquals("stand-in.playgames.SHOW_ACHIEVEMENTS", shadowOf(d2.app).getNextStartedActivity().getAction());

		// signing out returns to local mode: completions reach the banner and the file again
		d2.tap(1200, 40);
		assertFalse(d2.app.mGoogleApiClient.isConnected());
		assertEquals("local", d2.app.getPreferences(Context.MODE_PRIVATE).getString("achievementmode", ""));
		d2.renderer.inventory.incCash(d2.renderer, null, 10000);
		assertNotNull(d2.renderer.newAchievement);
		assertTrue(file(d2.app).contains("Regular Saver," + DONE + "\n"));
	}
}
