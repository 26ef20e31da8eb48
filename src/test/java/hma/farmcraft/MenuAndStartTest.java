package hma.farmcraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.opengl.GLU;
import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import hma.chunkengine.CameraControls;
import hma.chunkengine.ChunkManager;
import hma.chunkengine.ChunkObject;
import hma.device.Device;
import hma.gameengine.GL2Vector;

/**
 * Screen places on the 1280x720 stand-in (xhdpi: 1 dp = 2 px): menu rows are 84 px high from
 * y 186, right of x 650; the map chooser's pictures are centred at y 380, x 240, 640 and 1040;
 * the camera's move region is centred at 136,584, its up arrow at 1160,376.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuAndStartTest {
	private static final float ROW_X = 800;

	private static float row(int i) {
		return 228 + 84 * i;
	}

	private static Device launch() {
		Device d = Device.launch();
		d.settle();
		return d;
	}

	private static ArrayList<ChunkObject> all(AppRenderer r, final Class<?> c) {
		return r.save.chunks.universalGetObjects(new ChunkManager.ObjectFilter() {
			public boolean filter(ChunkObject o) {
				return c.isInstance(o);
			}
		});
	}

	/** Where the middle of a start marker (a post 0.2 high) standing on cell g shows on screen. */
	private static float[] screenOf(AppRenderer r, GL2Vector g) {
		CameraControls c = r.save.camera;
		float[] p = new float[16], m = new float[16], out = new float[3];
		Matrix.perspectiveM(p, 0, 60, r.GL_ASPECT, 0.01f, 7f);
		Matrix.rotateM(p, 0, c.rotatePan, 1, 0, 0);
		Matrix.rotateM(p, 0, c.rotateZ, 0, 0, 1);
		Matrix.translateM(p, 0, c.x, c.y, c.z);
		Matrix.setIdentityM(m, 0);
		GLU.gluProject(g.x * 0.2f - 1.6f, g.y * 0.2f - 1.6f, (g.z - 0.45f) * 0.1f - 0.7f, m, 0, p, 0,
				new int[] { 0, 0, r.SCREEN_WIDTH, r.SCREEN_HEIGHT }, 0, out, 0);
		return new float[] { out[0], r.SCREEN_HEIGHT - out[1] };
	}

	@Test
	public void menuRowsTapOutsideAndBackKey() {
		Device d = launch();
		AppRenderer r = d.renderer;

		d.tap(100, 100); // outside the rows: resume
		assertNull(r.form);
		d.back(); // opens the menu
		assertTrue(r.form instanceof FormMenu);
		d.settle();
		d.tap(ROW_X, row(1));
		assertTrue(r.form instanceof FormLoad);
		d.back(); // closes any other form
		assertNull(r.form);
		d.back();
		d.settle();

		d.tap(ROW_X, row(2));
		assertEquals(AppAchievments.class.getName(), shadowOf(d.app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(r.form instanceof FormMenu);
		d.tap(ROW_X, row(3));
		assertTrue(d.app.isFinishing());
	}

	@Test
	public void cameraControlsLeadTheTutorialToTheStartMarkers() {
		Device d = launch();
		AppRenderer r = d.renderer;
		CameraControls c = r.save.camera;
		float turned = c.rotateZ;
		d.frames(3);
		assertTrue(c.rotateZ != turned); // the menu turns the view
		d.tap(100, 100);
		turned = c.rotateZ;
		d.frames(3);
		assertEquals(turned, c.rotateZ, 0); // until play starts

		ChunkObject marker = all(r, ObjStart.class).get(0);
		GL2Vector g = new GL2Vector(marker.getGlobalVector());
		c.lookAt(r, marker);
		d.settle();
		d.tap(640, 360); // tutorial step 1: tap anywhere
		assertEquals(2, r.tutor.tutorial);
		float[] at = screenOf(r, g);
		d.tap(at[0], at[1]); // markers are hidden before step 7
		assertNull(r.farmer);

		float x = c.x, y = c.y;
		d.drag(136, 584, 436, 584); // the joystick pans
		d.drag(136, 584, 436, 584);
		assertTrue(c.x != x && c.y != y);
		assertEquals(3, r.tutor.tutorial);
		d.tap(640, 360);
		turned = c.rotateZ;
		float tilt = c.rotatePan;
		d.drag(500, 200, 800, 500); // a drag turns and tilts
		assertEquals(turned + 30, c.rotateZ, 0.01);
		assertEquals(tilt + 30, c.rotatePan, 0.01);
		assertEquals(5, r.tutor.tutorial);
		d.tap(640, 360);
		float height = c.offsetZ;
		d.drag(1160, 376, 1160, 376); // holding the up arrow raises the camera
		assertTrue(c.offsetZ > height + 0.2f);
		assertEquals(7, r.tutor.tutorial);

		c.lookAt(r, marker);
		d.settle();
		at = screenOf(r, g);
		d.tap(at[0], at[1]);
		assertNotNull(r.farmer);
	}

	@Test
	public void newGameOpensOnlyUnlockedMaps() {
		Device d = launch();
		AppRenderer r = d.renderer;
		SaveSystem map1 = r.save;

		d.tap(ROW_X, row(0));
		d.settle();
		Object chooser = r.form;
		d.tap(640, 380); // map 2, locked
		d.tap(1040, 380); // map 3, locked
		assertSame(chooser, r.form);
		assertSame(map1, r.save);
		d.tap(640, 650); // outside the chooser: back to the menu
		assertTrue(r.form instanceof FormMenu);

		d.app.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("map2", true).apply();
		d.settle();
		d.tap(ROW_X, row(0));
		d.settle();
		d.tap(640, 380);
		assertNull(r.form);
		assertEquals(2, r.mapNumber);
		assertTrue(map1 != r.save);
		assertNull(r.tutor);
		assertEquals(3, all(r, ObjStart.class).size());
		assertFalse(all(r, ObjBushes.class).isEmpty());
		assertNull(r.farmer);
	}

	@Test
	public void startMarkerGivesTheFarm() {
		Device d = launch();
		AppRenderer r = d.renderer;
		d.app.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("map2", true).apply();
		d.tap(ROW_X, row(0));
		d.settle();
		d.tap(640, 380);
		ChunkObject marker = all(r, ObjStart.class).get(0);
		GL2Vector g = new GL2Vector(marker.getGlobalVector());
		r.save.camera.lookAt(r, marker);
		d.settle();
		float[] at = screenOf(r, g);
		d.tap(at[0], at[1]);

		assertNotNull(r.farmer);
		assertTrue(all(r, ObjStart.class).isEmpty());
		int x = Math.round(g.x), y = Math.round(g.y);
		for (int i = -5; i <= 5; i++)
			for (int j = -5; j <= 5; j++)
				assertEquals(i + "," + j, Math.abs(i) < 5 && Math.abs(j) < 5, r.save.chunks.getOwner(x + i, y + j));
		assertFalse(all(r, ObjFence.class).isEmpty());
		assertFalse(all(r, ObjSaleSign.class).isEmpty());
		String name = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " map 1";
		assertEquals(name, r.save.filename);
		assertEquals(name, d.app.getPreferences(Context.MODE_PRIVATE).getString("lastmap", null));
		assertEquals(1, r.inventory.level); // the 50 XP of level 0

		d.back();
		d.settle();
		d.tap(ROW_X, row(0)); // Resume Game, shown now that there is a farmer
		assertNull(r.form);
		d.back();
		d.back(); // Back on the menu leaves the app
		assertTrue(d.app.isFinishing());
	}
}
