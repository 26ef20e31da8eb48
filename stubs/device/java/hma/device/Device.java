/*
 * Stand-in for the phone: its GPU, screen, touch panel and speaker. Under Robolectric nothing drives a
 * GLSurfaceView.Renderer (there is no EGL), so this class launches App in landscape, calls the surface
 * callbacks, draws frames in real time on the main thread and idles the main looper between them. It
 * plays the speaker's part for SoundPool and MediaPlayer, prints Log lines and toasts to stdout, and
 * (from main) reads typed commands: tap X Y, drag X1 Y1 X2 Y2, back, wait SECONDS, quit.
 */
package hma.device;

import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import hma.farmcraft.App;
import hma.farmcraft.AppRenderer;
import hma.farmcraft.R;
import hma.gameengine.GL2Tex;

import static org.robolectric.Shadows.shadowOf;

public class Device {
	public static final int WIDTH = 1280;
	public static final int HEIGHT = 720;

	public final ActivityController<App> controller;
	public final App app;
	public final AppRenderer renderer;
	private final Map<Integer, Integer> soundsLoaded = new HashMap<Integer, Integer>();
	private int toasts = 0;

	private Device() {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		controller = Robolectric.buildActivity(App.class).setup();
		app = controller.get();
		renderer = (AppRenderer) app.renderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
	}

	/** Starts App the way its launcher does and creates its surface. */
	public static Device launch() {
		return new Device();
	}

	/** Draws one frame, then lets the main thread run what was posted to it. */
	public void frame() {
		renderer.onDrawFrame((javax.microedition.khronos.opengles.GL10) null);
		idle();
	}

	public void frames(int count) {
		for (int i = 0; i < count; i++)
			frame();
	}

	/** Draws frames in real time for the given seconds. */
	public void waitSeconds(double seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end)
			frame();
	}

	/** Draws frames until every texture the game asked for is uploaded (at most 10 s). */
	public void settle() {
		long end = System.currentTimeMillis() + 10000;
		do
			frame();
		while (texturesPending() && System.currentTimeMillis() < end);
	}

	private boolean texturesPending() {
		try {
			Field f = GL2Tex.class.getDeclaredField("inuse");
			f.setAccessible(true);
			for (GL2Tex.TexDef t : (GL2Tex.TexDef[]) f.get(renderer.tex))
				if (t != null && !t.loaded)
					return true;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		return false;
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		speaker();
		if (ShadowToast.shownToastCount() != toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("TOAST: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** The speaker's part: SoundPool reports a clip loaded once the game has asked for it. */
	private void speaker() {
		SoundPool pool = renderer.sound == null ? null : renderer.sound.soundPool;
		if (pool == null)
			return;
		for (Field f : R.raw.class.getFields()) {
			try {
				int id = f.getInt(null);
				// Reported on ten frames, as the game registers a clip just after asking for it.
				Integer reports = soundsLoaded.get(id);
				if (reports == null || reports < 10) {
					shadowOf(pool).notifyResourceLoaded(id, true);
					soundsLoaded.put(id, reports == null ? 1 : reports + 1);
				}
			} catch (IllegalArgumentException notLoadedYet) {
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		app.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger down and up at one point, with frames between so the game sees both. */
	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(2);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(3);
	}

	public void drag(float x1, float y1, float x2, float y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		frames(2);
		for (int i = 1; i <= 10; i++) {
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
			frames(2);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		frames(3);
	}

	/** The Back key, through the activity. */
	public void back() {
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		frames(2);
	}

	/** The typed session of the start command. */
	@RunWith(RobolectricTestRunner.class)
	public static class Session {
		@Test
		public void run() throws Exception {
			ShadowLog.stream = System.out;
			final LinkedBlockingQueue<String> typed = new LinkedBlockingQueue<String>();
			Thread keyboard = new Thread() {
				public void run() {
					try {
						BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
						String line;
						while ((line = in.readLine()) != null)
							typed.add(line);
					} catch (Exception e) {
						e.printStackTrace();
					}
					typed.add("quit");
				}
			};
			keyboard.setDaemon(true);
			keyboard.start();

			Device device = launch();
			System.out.println("READY: commands are tap X Y, drag X1 Y1 X2 Y2, back, wait SECONDS, quit");
			while (true) {
				String line = typed.poll();
				if (line == null) {
					device.frame();
					continue;
				}
				String[] w = line.trim().split("\\s+");
				System.out.println("> " + line.trim());
				try {
					if (w[0].equals("quit") || device.app.isFinishing())
						break;
					else if (w[0].equals("tap"))
						device.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
					else if (w[0].equals("drag"))
						device.drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4]));
					else if (w[0].equals("back"))
						device.back();
					else if (w[0].equals("wait"))
						device.waitSeconds(Double.parseDouble(w[1]));
					else if (!w[0].isEmpty())
						System.out.println("unknown command: " + line);
				} catch (RuntimeException e) {
					System.out.println("bad command: " + line + " (" + e + ")");
				}
				if (device.app.isFinishing()) {
					System.out.println("App finished.");
					break;
				}
			}
			device.controller.pause().stop().destroy();
		}
	}

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Session.class);
		for (org.junit.runner.notification.Failure f : result.getFailures())
			System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
