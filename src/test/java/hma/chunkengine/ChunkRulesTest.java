package hma.chunkengine;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import hma.device.Device;
import hma.farmcraft.AppRenderer;
import hma.gameengine.GL2VectorAni;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the chunk engine the jobs rest on: the height map, the .ani format, the mesh and ring walks. */
@RunWith(RobolectricTestRunner.class)
public class ChunkRulesTest {

	@Test
	public void mapGreyLevelsGiveColumnHeightsAndTheBorderIsSea() throws Exception {
		AppRenderer r = Device.launch().renderer;
		ChunkManager m = new ChunkManager(r, "map1.bmp");
		Bitmap b = BitmapFactory.decodeStream(r.context.getAssets().open("map1.bmp"));
		int w = b.getWidth(), h = b.getHeight(), tops = 0;
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++) {
				if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
					assertEquals(x + "," + y, -1, m.getMaxZ(x, y));
					continue;
				}
				int c = b.getPixel(x, y);
				float p = ((c & 0xFF) + (c >> 8 & 0xFF) + (c >> 16 & 0xFF)) / 3 / 255f;
				int top = (int) Math.ceil(3 + 10f * p) - 1;
				for (int z = 0; z <= top; z++)
					assertEquals(x + "," + y + "," + z, 1, m.globalGet(x, y, z));
				assertNotEquals(1, m.globalGet(x, y, top + 1));
				// The top is the highest drawable tile: the solid one, or the slope laid on it.
				assertEquals(m.globalGet(x, y, top + 1) == 0 ? top : top + 1, m.getMaxZ(x, y));
				tops |= 1 << top;
			}
		assertTrue(Integer.bitCount(tops) > 1);
		// Ownership is per column, on the chunk the column lies in; outside the map nothing is owned.
		m.setOwner(17, 2, true);
		m.setOwner(9999, 2, true);
		assertTrue(m.getOwner(17, 2));
		assertFalse(m.getOwner(2, 17));
		assertFalse(m.getOwner(1, 2));
		assertFalse(m.getOwner(9999, 2));
	}

	@Test
	public void aniFilesParseAndLinkPerObject() throws Exception {
		AppRenderer r = Device.launch().renderer;
		Files.write(new File(r.app.getFilesDir(), "t.ani").toPath(), ("; a comment\n"
				+ "ani:+Wave{\n;arm,90\narm,10,,5\nnext,wave2\n}\n"
				+ "ani:wave2{\narm,0\ntime,2\nnext,Wave\n}\n"
				+ "anikeyframes:walk{\nkeyframe,delay,1,1,1\nkeyframe,repeat,1\narm,x,1,2,3\n}\n"
				+ "anikeyframes:run{\nkeyframe,delay,1,1\narm,x,1,2\n}\n").getBytes());
		Hashtable<String, AniSequencer.AniSequence> a = anis(r), other = anis(r);
		AniSequencer.AniSequence wave = a.get("wave"), wave2 = a.get("wave2");
		assertEquals(1, wave.ani.length);
		assertEquals(10f, wave.ani[0].x, 0f);
		assertTrue(Float.isNaN(wave.ani[0].y));
		assertEquals(5f, wave.ani[0].z, 0f);
		assertEquals(2f, wave2.desiredTime, 0f);
		// next points into the object's own copies; a link to a key not written in lower case is lost.
		assertSame(wave2, wave.next);
		assertNotSame(other.get("wave2"), wave.next);
		assertNull(wave2.next);
		// a keyframe block's last frame links back to its repeat frame, else to its base key
		assertSame(a.get("walk.1"), a.get("walk.2").next);
		assertSame(a.get("run"), a.get("run.1").next);
		assertNull(r.aniSequencer.getAnimationFile(r, null, "missing.ani"));
	}

	@Test
	public void slopesHideSharedWallsAndRingWalksMeasureFromTheirStart() throws Exception {
		AppRenderer r = Device.launch().renderer;
		// two like slopes side by side show no wall between them
		Field n = Chunk.class.getDeclaredField("vertexBufferCount");
		n.setAccessible(true);
		int[] count = new int[2];
		for (int i = 0; i < 2; i++) {
			Chunk c = new Chunk(40, 40, 0);
			for (int x = 5; x <= 5 + i; x++)
				c.grid(x, 5, 3, Chunk._G_SLOPE_1);
			c.prepareChunk(r);
			count[i] = n.getInt(c);
		}
		assertTrue(count[1] < 2 * count[0]);
		// on flat ground whose west and south ring cells are too steep to step from, a walk starts
		// on each other ring cell and measures from it (north-west, north-east, south-west,
		// south-east, north-south, east-west)
		Chunk c = new Chunk(40, 40, 0);
		for (int k = 3; k <= 12; k++)
			for (int z = 1; z < 6; z++) {
				c.grid(3, k, z, (byte) 1);
				c.grid(k, 12, z, (byte) 1);
			}
		ChunkAbstractPath p = new ChunkAbstractPath();
		p.init(r, c, (byte) 4, (byte) 4, (byte) 1, (byte) 1);
		assertArrayEquals(new float[] { 10, 10, -1, 10, 80, 80 }, new float[] { p.pathNorthWest, p.pathNorthEast,
				p.pathSouthWest, p.pathSouthEash, p.pathNorth, p.pathEast }, 0f);
	}

	private static Hashtable<String, AniSequencer.AniSequence> anis(AppRenderer r) {
		final Hashtable<String, AniSequencer.AniSequence> own = new Hashtable<String, AniSequencer.AniSequence>();
		return r.aniSequencer.getAnimationFile(r, new AniSequencer.SequenceObject() {
			public Hashtable<String, AniSequencer.AniSequence> getAnis() {
				return own;
			}

			public GL2VectorAni getVirtualMemVector(String key) {
				return new GL2VectorAni();
			}
		}, "t.ani");
	}
}
