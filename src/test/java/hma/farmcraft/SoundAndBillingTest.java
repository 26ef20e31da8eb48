/*
 * Robolectric tests of sound and in-app billing. They cover the cash effect on opening a gift, the
 * storm music loop during rain, and the forest background when three trees share the camera's
 * chunk. They also cover billing setup without and with test store offers, and the release of the
 * billing helper, receiver and API client when the activity is destroyed. resetStore runs after
 * each test and clears the test offers, so a later launch in any test finds no store.
 */
package hma.farmcraft;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import hma.device.Device;
import hma.googlepay.IabHelper;
import hma.googlepay.SkuDetails;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundAndBillingTest {

	@After
	public void resetStore() {
		// A null offer array leaves the next launch without a store, which is the case
		// billingUnpaidThenOffered expects first.
		IabHelper.setStoreOffersForTest((SkuDetails[]) null);
	}

	/**
	 * Counts the log entries under the tag whose message starts with the prefix.
	 */
	private static int count(String tag, String prefix) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.startsWith(prefix)) n++;
		return n;
	}

	@Test
	public void openingAGiftPlaysTheCashEffect() {
		Device d = Device.launch();
		d.frames(5);
		AppRenderer r = d.renderer;
		ObjGift.CreateGift(r, 0).onTouch3d(r, null);
		assertTrue(shadowOf(r.sound.soundPool).wasResourcePlayed(R.raw.cash));
	}

	@Test
	public void rainSwitchesTheMusicToTheStormLoop() throws Exception {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records every MediaPlayer as it is created. The list is locked because the music thread
		// creates players while the test thread reads them.
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> {
			synchronized (players) { players.add(player); }
		});
		Device d = Device.launch();
		AppRenderer r = d.renderer;
		r.rainCheck = Long.MAX_VALUE; // no random rain on the first frame, whose first ambient pick would undo the storm
		d.settle();
		d.tap(640, 600); // leave the menu, so the camera stops turning
		assertNull(r.form);
		// Forces a rain check on each frame, for up to 300 frames, until rain starts and sets
		// rainExpire.
		for (int i = 0; i < 300 && r.rainExpire == -1; i++) {
			r.rainCheck = -1;
			d.frame();
		}
		assertNotEquals(-1, r.rainExpire);
		MediaPlayer storm = null;
		// The music thread creates the player, then sets it looping and starts it.
		for (int i = 0; i < 50 && (storm == null || !storm.isPlaying()); i++) {
			Thread.sleep(100);
			synchronized (players) {
				for (MediaPlayer p : players)
					if (shadowOf(p).getSourceResId() == R.raw.bgrainstorm) storm = p;
			}
		}
		assertNotNull(storm);
		assertTrue(storm.isPlaying());
		assertTrue(storm.isLooping());
	}

	@Test
	public void threeTreesInTheCamerasChunkPlayTheForest() throws Exception {
		Device d = Device.launch();
		AppRenderer r = d.renderer;
		d.frames(2);
		for (int i = 0; i < 3; i++)
			r.save.chunks.globalSetObject(36 + i, 38, -1.0, new ObjTree(r, "apple"));
		java.lang.reflect.Field type = hma.gameengine.Sound.class.getDeclaredField("backgroundSoundType");
		type.setAccessible(true);
		r.sound.setCamPos(40, 40, 8);
		r.sound.backgroundSoundHandle(r);
		assertEquals(hma.gameengine.Sound._BACKGROUND_FOREST, type.getInt(r.sound));
		r.sound.setCamPos(40, 60, 8);
		r.sound.backgroundSoundHandle(r);
		assertEquals(hma.gameengine.Sound._BACKGROUND_NOTHING, type.getInt(r.sound));
	}

	@Test
	public void billingUnpaidThenOffered() {
		Device d = Device.launch();
		d.frames(1);
		// With no offers, setup fails, logs the problem once, and registers no purchase receiver.
		assertEquals(1, count("App", "Problem setting up In-app Billing"));
		assertNull(d.app.mBroadcastReceiver);

		IabHelper.setStoreOffersForTest(new SkuDetails("100_deed", "Deed", "A piece of land", "0.99", "USD"));
		d = Device.launch();
		d.frames(1);
		// With an offer, setup succeeds and registers exactly one receiver. The offer's
		// description and price are each logged once.
		assertEquals(1, shadowOf(d.app.getApplication()).getRegisteredReceivers().size());
		assertEquals(1, count("purchase", "des:A piece of land"));
		assertEquals(1, count("purchase", "price:USD 0.99"));
		// A purchases-updated broadcast runs a second inventory query, so "Query inventory
		// finished." appears twice.
		d.app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		d.frames(1);
		assertEquals(2, count("App", "Query inventory finished."));

		// Tearing down the activity releases the helper and unregisters the receiver.
		d.controller.pause().stop().destroy();
		assertNull(d.app.mHelper);
		assertNull(d.app.mBroadcastReceiver);
		assertTrue(shadowOf(d.app.getApplication()).getRegisteredReceivers().isEmpty());

		// closed before its surface (and so any save) exists, it releases them too
		ActivityController<App> c = Robolectric.buildActivity(App.class).setup();
		// Runs the main looper's pending work so that billing setup completes before the receiver
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(c.get().mBroadcastReceiver);
		c.pause().stop().destroy();
		assertNull(c.get().mHelper);
		assertNull(c.get().mGoogleApiClient);
		assertTrue(shadowOf(c.get().getApplication()).getRegisteredReceivers().isEmpty());
	}
}
