package hma.chunkengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.view.MotionEvent;

import hma.farmcraft.AppRenderer;
import hma.farmcraft.SaveSystem;
import hma.farmcraft.ShadowEngine;
import hma.gameengine.Buffers;
import hma.gameengine.GL2HitTesting;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Vector;
import hma.gameengine.XmlRapidParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Chunk engine, uses a 3d array of chunks to form the world.
 */
public class ChunkManager implements SaveSystem.Saveable {

	/**
	 * Shared pool of spare A* entries. It is static, so every manager draws from the same list.
	 */
	private static ArrayList<AStarData> astarDataStore = new ArrayList<AStarData>();

	private BackgroundChunkPrep backPrep = null;
	private Chunk[] drawArray = null;

	Chunk cameraChunk;

	FloatBuffer wVertexBuffer = null, wColorBuffer = null, wTextureBuffer = null;
	int wVertexBufferCount = -1;
	long camChangeId = -1;// Time of the last camera rotation.
	private float waveZ = 0f, waveD = 0.01f;

	// World tile coordinates of the camera.
	public long worldCamX = 0, worldCamY = 0, worldCamZ = 0;

	/**
	 * Counted in chunk layers, not tiles; the world is maxZ*16 tiles high.
	 */
	private int minZ = 0, maxZ = 1;
	// Which input actions trigger tile hit testing.
	boolean handleDown = false, handleMove = false, handleUp = true;

	private Chunk[][][] chunks = null;
	Chunk[] chunkList = null;

	/** Array describing the hit triangle of each level tile. */
	private float[] hitTriangleVertices = new float[] {
			-0.1f, -0.1f, 0.05f, 0.1f, -0.1f,
			0.05f, 0.1f, 0.1f, 0.05f, -0.1f,
			0.1f, 0.05f };
	/** Hit detection. */
	private GL2Vector[] hittri = null;
	
	private long nextExpireCheck = -1;
	
	private GL2Vector mapSize = new GL2Vector();

	/** Reusable A* search grid. */
	AStarData[][] data = new AStarData[32][32];
	
	public ChunkManager(){}
	
	// Generates a flat world.
	public ChunkManager(AppRenderer r, int width, int height) {
		// Generate chunk list.
		int cqx = width / Chunk.CHUNK_SIZE, cqy = height / Chunk.CHUNK_SIZE;
		// Sizes are rounded down to whole chunks, so 70 becomes 64 and the rest is dropped.
		width = cqx * Chunk.CHUNK_SIZE;
		height = cqy * Chunk.CHUNK_SIZE;
		// maxZ is 1, so the world is a single chunk layer 16 tiles high.
		this.chunks = new Chunk[cqx][cqy][this.maxZ];
		chunkList = new Chunk[cqx * cqy * this.maxZ];
		int chunki = 0;
		for (int x = 0; x < cqx; x++) {
			for (int y = 0; y < cqy; y++) {
				for (int z = this.minZ; z < this.maxZ; z++) {
					Chunk c = new Chunk(x, y, z);
					this.chunks[x][y][z] = c;
					chunkList[chunki++] = c;
				}
			}
		}
		// Add some floor.
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				float p = 0.39215687f;
				if (p > 0f) {
					int ccx = x / Chunk.CHUNK_SIZE, ccy = y / Chunk.CHUNK_SIZE;
					int tx = x % Chunk.CHUNK_SIZE, ty = y % Chunk.CHUNK_SIZE;
					Chunk c = this.getChunk(ccx, ccy, 0);
					int hillstart = 2, hillend = (int) (Math.random() * 1) + hillstart;
					if (c != null) {
						// Create hill.
						byte tc = (byte) (int) (Math.random() * 5);
						// (int)(Math.random() * 1) is always 0, so hillend equals hillstart and
						// this fills z 1 to 4.
						for (int z = 1; z < 3 || z < hillend + 3; z++) {
							// Tiles are stored flat as x*256 + y*16 + z, with each axis 0..15,
							// giving 4096 entries per chunk. tx=2, ty=3, z=5 gives index 565.
							c.grid[(tx << Chunk.BIT_X) + (ty << Chunk.BIT_Y) + z] = Chunk._G_FLAT;
							// tc is 0..4, so colours fall in 15..19.
							c.gridc[(tx << Chunk.BIT_X) + (ty << Chunk.BIT_Y) + z] = (byte) (tc + 15);
						}
					} else {
						Log.e("ChunkManager", "Unable to find chunk:" + ccx + "," + ccy + "," + 0 + "("
								+ x + "," + y + ")");
					}
				}
			}
		}
		// Water setup.
		this.prepareWater(r);
		this.backPrep = new BackgroundChunkPrep();
		this.onCameraMove(r);
	}

	/** Loads a height map image. */
	public ChunkManager(AppRenderer r, String mapname) {
		// Open image.
		Bitmap bitmap = null;
		try {
			InputStream is = r.context.getAssets().open(mapname);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Get the size of the terrain we're drawing.
		int size = (bitmap.getWidth() > bitmap.getHeight()) ? bitmap.getWidth() : bitmap
				.getHeight();

		// Generate chunk list.
		int cq = size / Chunk.CHUNK_SIZE + 1;
		this.chunks = new Chunk[cq][cq][this.maxZ];
		chunkList = new Chunk[cq * cq * this.maxZ];
		int chunki = 0;
		for (int x = 0; x < cq; x++) {
			for (int y = 0; y < cq; y++) {
				for (int z = this.minZ; z < this.maxZ; z++) {
					Chunk c = new Chunk(x, y, z);
					this.chunks[x][y][z] = c;
					chunkList[chunki++] = c;
				}
			}
		}
		// Load height and tilemap data.
		for (int x = 1; x < bitmap.getWidth() - 1
				&& x < cq * Chunk.CHUNK_SIZE; x++) {
			for (int y = 1; y < bitmap.getHeight() - 1
					&& y < cq * Chunk.CHUNK_SIZE; y++) {
				// Process RGB to get the height of this point.
				int c = bitmap.getPixel(x, y);
				// Only the average is used, so channel order does not affect the height.
				int red = (c & 0xFF), green = (c >> 8 & 0xFF), blue = (c >> 16 & 0xFF);
				int average = (red + green + blue) / 3;
				float p = (float) (average) / 255f;
				int ccx = x / Chunk.CHUNK_SIZE, ccy = y / Chunk.CHUNK_SIZE;
				int tx = x % Chunk.CHUNK_SIZE, ty = y % Chunk.CHUNK_SIZE;
				Chunk chunk = this.getChunk(ccx, ccy, 0);
				int hillstart = 3;
				if (chunk != null) {
					// Create hill.
					byte tc = (byte) (int) (Math.random() * 5);
					chunk.grid(tx, ty, 2, Chunk._G_FLAT);
					chunk.gridc(tx, ty, 2, (byte) (tc + 5));
					// Column height is 3 + 10*brightness, capped at 16: a white pixel fills z
					// 0..12, a black one z 0..2. Material bands by depth are z up to 3 band 1
					// (5..9), z 4..10 band 3 (15..19) and above 10 band 4 (20..24).
					for (int z = 0; z < hillstart + 10f * p && z < Chunk.CHUNK_SIZE; z++) {
						byte lvl = 1;
						if (z <= 3)
							lvl = 1;
						else if (z > 10)
							lvl = 4;
						else
							lvl = 3;
						byte material = (byte) (lvl * 5 + tc);
						chunk.grid(tx, ty, z, Chunk._G_FLAT);
						chunk.gridc(tx, ty, z, material);
					}
				} else {
					Log.e("ChunkManager", "Unable to find chunk:" + ccx + "," + ccy + ",0("
							+ x + "," + y + ")");
				}
			}
		}

		// Fine tune ground tile.
		for (int x = 1; x < bitmap.getWidth() - 1
				&& x < cq * Chunk.CHUNK_SIZE; x++) {
			for (int y = 1; y < bitmap.getHeight() - 1
					&& y < cq * Chunk.CHUNK_SIZE; y++) {
				// Neighbours are read one level above this column's top, so a 1 there means that
				// neighbour column is taller.
				long maxz = this.getMaxZ(x, y)+1;
				byte w = this.globalGet(x - 1, y, maxz), e = this.globalGet(x + 1, y, maxz), n = this
						.globalGet(x, y + 1, maxz), s = this.globalGet(x, y - 1, maxz);
				byte sw = this.globalGet(x - 1, y - 1, maxz), ne = this.globalGet(x + 1, y + 1,
						maxz), nw = this.globalGet(x - 1, y + 1, maxz), se = this.globalGet(x + 1,
						y - 1, maxz);

				// Material / 5 recovers the band from the loading step. surface*5+tc keeps the
				// band and rerolls the shade.
				byte surface = (byte) (this.globalGetC(x, y, maxz-1)/5);
				byte tc = (byte) (int) (Math.random() * 5);

				if (n == 1 && s != 1) {
					if (e == 1 && w != 1) {
						globalSet(r,x, y, maxz, Chunk._G_HILL_1, (byte) (surface * 5 + tc));
					} else if (e != 1 && w == 1) {
						globalSet(r,x, y, maxz, Chunk._G_HILL_2, (byte) (surface * 5 + tc));
					} else {
						globalSet(r,x, y, maxz, Chunk._G_SLOPE_2, (byte) (surface * 5 + tc));
					}
				} else if (n != 1 && s == 1) {
					if (e == 1 && w != 1) {
						globalSet(r,x, y, maxz, Chunk._G_HILL_3, (byte) (surface * 5 + tc));
					} else if (e != 1 && w == 1) {
						globalSet(r,x, y, maxz, Chunk._G_HILL_4, (byte) (surface * 5 + tc));
					} else {
						globalSet(r,x, y, maxz, Chunk._G_SLOPE_1, (byte) (surface * 5 + tc));
					}
				}
				
				// This block runs after the north/south block and may overwrite its choice for the
				// same tile.
				if (w != 1 && e == 1) {
					if (n == 1 && s != 1) {
						globalSet(r,x, y, maxz, Chunk._G_HILL_1, (byte) (surface * 5 + tc));
					} else if (n != 1 && s == 1) {
						globalSet(r,x, y, maxz, Chunk._G_HILL_3, (byte) (surface * 5 + tc));
					} else {
						globalSet(r,x, y, maxz, Chunk._G_SLOPE_4, (byte) (surface * 5 + tc));
					}
				} else if (w == 1 && e != 1) {
					if (n == 1 && s != 1) {
						globalSet(r,x, y, maxz, Chunk._G_HILL_2, (byte) (surface * 5 + tc));
					} else if (n != 1 && s == 1) {
						globalSet(r,x, y, maxz, Chunk._G_HILL_4, (byte) (surface * 5 + tc));
					} else {
						globalSet(r,x, y, maxz, Chunk._G_SLOPE_3, (byte) (surface * 5 + tc));
					}
				}
				
				// Add corners.
				if (w != 1 && e != 1&& s != 1&& n != 1) {
					if (sw == 1) {
						globalSet(r,x, y, maxz, Chunk._G_RHILL_1, (byte) (surface * 5 + tc));
					}
					if (se == 1) {
						globalSet(r,x, y, maxz, Chunk._G_RHILL_2, (byte) (surface * 5 + tc));
					}
					if (nw == 1) {
						globalSet(r,x, y, maxz, Chunk._G_RHILL_3, (byte) (surface * 5 + tc));
					}
					if (ne == 1) {
						globalSet(r,x, y, maxz, Chunk._G_RHILL_4, (byte) (surface * 5 + tc));
					}
				}
			}
		}

		// Water setup.
		this.prepareWater(r);
		this.backPrep = new BackgroundChunkPrep();
		this.onCameraMove(r);
	}

	public GL2Vector getMapSize() {
		if (this.chunks==null) {
			return null;
		} else {
			// The same vector is returned and overwritten on every call, so callers must copy it
			// before keeping it.
			mapSize.set(this.chunks.length*Chunk.CHUNK_SIZE, this.chunks[0].length*Chunk.CHUNK_SIZE, this.chunks[0][0].length*Chunk.CHUNK_SIZE);
			return mapSize;
		}
	}
	
	/** Attemps to get chunk, may return null if not exists. */
	public Chunk getChunk(int cx, int cy, int cz) {
		// Expects chunks to be built and non-empty, since it reads chunks[0] and chunks[0][0].
		return (cx < 0 || cx > this.chunks.length - 1 || cy < 0 || cy > this.chunks[0].length - 1
				|| cz < 0 || cz > this.chunks[0][0].length - 1) ? null : this.chunks[cx][cy][cz];
	}

	/** Check if this location is on the border of the map. */
	public boolean isEdge(long x, long y, long z) {
		return x == 0 || y == 0 || z == 0
				|| x == this.chunks.length * Chunk.CHUNK_SIZE - 1
				|| y == this.chunks[0].length * Chunk.CHUNK_SIZE - 1
				|| z == this.chunks[0][0].length * Chunk.CHUNK_SIZE - 1;
	}

	private void prepareWater(AppRenderer r) {
		// Stored water height.
		int cx = Chunk.CHUNK_SIZE, cy = Chunk.CHUNK_SIZE;
		// The height grid is one larger than the cell grid, so the +1 corners exist. Only the
		// interior 1..14 gets a random offset of up to ±0.05; the outer ring stays flat.
		float[][] wh = new float[cx + 1][cy + 1];
		float[] wPrepV = new float[18 * cx * cy], wPrepC = new float[24 * cx * cy], wPrepT = new float[12
				* cx * cy];
		// Water set wave.
		for (int x = 1; x < cx - 1; x++) {
			for (int y = 1; y < cy - 1; y++) {
				wh[x][y] = (float) (Math.random() - 0.5f) * 0.1f;
			}
		}
		// Create wave.
		int wCount = 0;
		// Each of the 16x16 cells is two triangles, or six vertices, for 1536 vertices in all. Per
		// cell the arrays hold 18 floats of position, 12 of texture and 24 of colour.
		for (int x = 0; x < cx; x++) {
			for (int y = 0; y < cy; y++) {
				float s = 0.1f, x1 = (x) * Chunk.VOXEL_SIZE, y1 = (y) * Chunk.VOXEL_SIZE, z1 = 0f;
				int k = wCount * 3;
				float h1 = wh[x][y], h2 = wh[x + 1][y], h3 = wh[x][y + 1], h4 = wh[x + 1][y + 1];
				wPrepV[k++] = s + x1;
				wPrepV[k++] = -s + y1;
				wPrepV[k++] = s + z1 + h2;
				wPrepV[k++] = s + x1;
				wPrepV[k++] = s + y1;
				wPrepV[k++] = s + z1 + h4;
				wPrepV[k++] = -s + x1;
				wPrepV[k++] = -s + y1;
				wPrepV[k++] = s + z1 + h1;
				wPrepV[k++] = -s + x1;
				wPrepV[k++] = -s + y1;
				wPrepV[k++] = s + z1 + h1;
				wPrepV[k++] = s + x1;
				wPrepV[k++] = s + y1;
				wPrepV[k++] = s + z1 + h4;
				wPrepV[k++] = -s + x1;
				wPrepV[k++] = s + y1;
				wPrepV[k++] = s + z1 + h3;

				k = wCount * 2;
				// Each cell spans 1/16 of the texture, so the 16 cells cover it exactly once.
				float t1 = 4 * 0.015625f, t2 = 4 * 0.015625f, x2 = (x) * t1, y2 = (y) * t2;
				wPrepT[k++] = t1 + x2;
				wPrepT[k++] = y2;
				wPrepT[k++] = t1 + x2;
				wPrepT[k++] = t2 + y2;
				wPrepT[k++] = x2;
				wPrepT[k++] = y2;
				wPrepT[k++] = x2;
				wPrepT[k++] = y2;
				wPrepT[k++] = t1 + x2;
				wPrepT[k++] = t2 + y2;
				wPrepT[k++] = x2;
				wPrepT[k++] = t2 + y2;

				// Colour is the height shifted into roughly 0.45..0.55 grey, so raised vertices
				// draw lighter.
				h1 += 0.5f;
				h2 += 0.5f;
				h3 += 0.5f;
				h4 += 0.5f;
				k = wCount * 4;
				wPrepC[k++] = h2;
				wPrepC[k++] = h2;
				wPrepC[k++] = h2;
				wPrepC[k++] = 1f;
				wPrepC[k++] = h4;
				wPrepC[k++] = h4;
				wPrepC[k++] = h4;
				wPrepC[k++] = 1f;
				wPrepC[k++] = h1;
				wPrepC[k++] = h1;
				wPrepC[k++] = h1;
				wPrepC[k++] = 1f;
				wPrepC[k++] = h1;
				wPrepC[k++] = h1;
				wPrepC[k++] = h1;
				wPrepC[k++] = 1f;
				wPrepC[k++] = h4;
				wPrepC[k++] = h4;
				wPrepC[k++] = h4;
				wPrepC[k++] = 1f;
				wPrepC[k++] = h3;
				wPrepC[k++] = h3;
				wPrepC[k++] = h3;
				wPrepC[k++] = 1f;
				wCount += 6;
			}
		}
		// Compact buffers to waste less space.
		this.wVertexBuffer = Buffers.createFloatBuffer(wPrepV, 0, wCount * 3);
		this.wColorBuffer = Buffers.createFloatBuffer(wPrepC, 0, wCount * 4);
		this.wTextureBuffer = Buffers.createFloatBuffer(wPrepT, 0, wCount * 2);
		this.wVertexBufferCount = wCount;
	}

	/** Called when the camera changes position. */
	public void onCameraMove(AppRenderer r) {
		// Viewport - check what chunks are within viewport.
		// Get the top z tile where the given x-y values are.
		long worldcamx = (long) (-r.save.camera.x / Chunk.VOXEL_SIZE) + Chunk.CHUNK_SIZE / 2,
				worldcamy = (long) (-r.save.camera.y / Chunk.VOXEL_SIZE) + Chunk.CHUNK_SIZE / 2,
				worldcamz = (long) (-r.save.camera.z / Chunk.VOXEL_HEIGHT) + Chunk.CHUNK_SIZE / 2;
		// Tiles are 0.2 units wide in x and y and 0.1 high in z. The +8 (half a chunk) matches the
		// -1.6/-0.8 shift in hit testing. A camera x near -3.2 lands on about tile 16 + 8 = 24.
		this.worldCamX = worldcamx;
		this.worldCamY = worldcamy;
		this.worldCamZ = worldcamz;
		// Tile 24 is chunk 1, local tile 8. Negative tiles leave a negative remainder, which abs
		// folds back into 0..15.
		int cx = (int) worldcamx / Chunk.CHUNK_SIZE, cy = (int) worldcamy / Chunk.CHUNK_SIZE;
		worldcamx = worldcamx % Chunk.CHUNK_SIZE;
		worldcamy = worldcamy % Chunk.CHUNK_SIZE;
		worldcamx = Math.abs(worldcamx);
		worldcamy = Math.abs(worldcamy);
		long maxZ = this.getMaxZ(cx, cy, (int) worldcamx, (int) worldcamy);
		// Converts the top tile back to camera units and keeps the camera from going below it. A
		// top tile of 12 gives -0.4, and the limit is never above 0.
		float max = -((maxZ - Chunk.CHUNK_SIZE / 2) * Chunk.VOXEL_HEIGHT);
		if (max > 0)
			max= 0;
		r.save.camera.minZ = max;
		if (max<r.save.camera.z) {
			r.save.camera.z= max;
			// Camera z changed, so the tile z is recomputed from it.
			worldcamz = (long) (-r.save.camera.z / Chunk.VOXEL_HEIGHT) + Chunk.CHUNK_SIZE / 2;
			this.worldCamZ = worldcamz;
		}
		// Get disposable chunks.
		ArrayList<Chunk> drawArray = new ArrayList<Chunk>();
		// Add top layers down.
		for (int cz = this.minZ; cz < this.maxZ; cz++) {
			// A 5x5 block of chunks around the camera chunk, on every layer, forms the draw set.
			// Chunks not yet prepared are queued for background preparation.
			for (int ox = -2; ox <= 2; ox++) {
				for (int oy = -2; oy <= 2; oy++) {
					// Get chunk and update status.
					Chunk c = this.getChunk(cx + ox, cy + oy, cz);
					if (c != null) {
						drawArray.add(c);
						c.chunkCameraVisible = true;
						// Prepare chunk if not already drawn.
						if (!c.prepared) {
							this.backPrep.requestPrepareChunk(r, c);
						}
					}
				}
			}
		}
		this.drawArray = drawArray.toArray(new Chunk[drawArray.size()]);
		// Move occurs as well as it may change invisible area.
		this.onCameraRotate(r);
		r.sound.setCamPos(this.worldCamX, this.worldCamY, maxZ);
	}

	/** Called when the camera changes rotation. */
	public void onCameraRotate(AppRenderer r) {
		if (this.drawArray == null) {
			// onCameraMove builds drawArray and then calls back here with it set.
			this.onCameraMove(r);
		} else {
			// Depending on camera angle we may or may not need to draw certain
			// chunks.
			float camtol = 3.2f, 
					size= 3.2f;
			int saving = 0;
			for (Chunk c : this.drawArray) {
				c.cameraChanged = true;
				float angle1 = GL2Vector.getAngle(-r.save.camera.x, c.chunkX * size, -r.save.camera.y,
						c.chunkY * size) - 90;
				angle1 = GL2Vector.getAngleNorm(angle1);
				float angle2 = GL2Vector.getAngleNorm(-r.save.camera.rotateZ);
				float angledif = GL2Vector.getAngleDiff(angle1, angle2);
				// Can we see this chunk?
				// For optimization use squared length since only to determine
				// full visibility of chunk.
				float dist = GL2Vector.lengthSquared(-r.save.camera.x,
						-r.save.camera.y,-r.save.camera.z, c.chunkX * size, c.chunkY
						* size,-r.save.camera.z);
				// A chunk is kept when its origin is within one chunk width horizontally (compared
				// squared, 10.24) or within 90 degrees either side of the view direction. Both
				// points use the camera z, so height is ignored.
				c.chunkCameraVisible = dist < camtol * camtol || (angledif > -90 && angledif < 90);
				if (!c.chunkCameraVisible) {
					saving++;
				}
			}
			this.camChangeId = AppRenderer.TIME;
		}
	}

	/** Gets the tile type at the given world coordinates, -1 outside the map. */
	public byte globalGet(long x1, long y1, long z1) {
		// Trivial check.
		if (x1 < 0 || y1 < 0 || z1 < 0) {
			// Negatives are rejected before dividing because integer division rounds toward zero:
			// -5/16 is 0 and would read chunk 0.
			return -1;
		}
		// Get tile to get.
		int cx = (int) x1 / Chunk.CHUNK_SIZE, cy = (int) y1 / Chunk.CHUNK_SIZE, cz = (int) z1
				/ Chunk.CHUNK_SIZE;
		// Get chunk from current.
		Chunk c = this.getChunk(cx, cy, cz);
		if (c == null) {
			// -1 (outside the map) is not 0 (empty), so checks written as != 0 treat the map
			// border as occupied.
			return -1;
		}
		// Get the tile of relative position.
		x1 = x1 % Chunk.CHUNK_SIZE;
		y1 = y1 % Chunk.CHUNK_SIZE;
		z1 = z1 % Chunk.CHUNK_SIZE;
		return c.grid((int) x1, (int) y1, (int) z1);
	}

	/** Gets the material at the given world coordinates, -1 outside the map. */
	public byte globalGetC(long x1, long y1, long z1) {
		// Trivial check.
		if (x1 < 0 || y1 < 0 || z1 < 0) {
			return -1;
		}
		// Get tile to get.
		int cx = (int) x1 / Chunk.CHUNK_SIZE, cy = (int) y1 / Chunk.CHUNK_SIZE, cz = (int) z1
				/ Chunk.CHUNK_SIZE;
		// Get chunk from current.
		Chunk c = this.getChunk(cx, cy, cz);
		if (c == null) {
			return -1;
		} else {
			// Get the tile of relative position.
			x1 = x1 % Chunk.CHUNK_SIZE;
			y1 = y1 % Chunk.CHUNK_SIZE;
			z1 = z1 % Chunk.CHUNK_SIZE;
			return c.gridc((int) x1, (int) y1, (int) z1);
		}
	}

	/** Interface used for filtering, return false to avoid adding an object to a list. */
	public static interface ObjectFilter{
		public boolean filter(ChunkObject o);
	}
	
	/** Gets all objects on every chunk(use sparsely). */
	public ArrayList<ChunkObject> universalGetObjects(ObjectFilter filter) {
		ArrayList<ChunkObject> out = new ArrayList<ChunkObject>();
		for (Chunk c: chunkList) {
			if (c!=null) {
				if (c.objects!=null)
					for (ChunkObject o: c.objects) {
						if (filter.filter(o))
							out.add(o);
					}
			}
		}
		return out;
	}
	
	/** Gets all objects around a position within a distance. Can return null if radius is too large. */
	public ArrayList<ChunkObject> globalGetObjects(long x, long y, long z, int radius, ObjectFilter filter) {
		// Check if the radius is too big:
		ArrayList<ChunkObject> output = null;
		int rd = Chunk.CHUNK_SIZE;
		// Probing ±radius from the centre reaches only adjacent chunks, which covers the radius
		// only up to one chunk width. Larger radii return null.
		if (radius>rd) {
			Log.e("getGlobalObjects", "Radious '"+radius+"' too large.");
		} else {
			output = new ArrayList<ChunkObject>();
			ArrayList<Chunk> checkList = new ArrayList<Chunk>();
			// Chunk check:
			long cid = AppRenderer.TIME;
			float radiussquared = radius*radius;
			for (int oX = -1;oX<2;oX++) {
				for (int oY = -1;oY<2;oY++) {
					for (int oZ = -1;oZ<2;oZ++) {
						int cx = (int) (x + (oX * radius)) / rd,cy = (int) (y + (oY*radius)) / rd, cz = (int) (z + (oZ*radius)) / rd;
						Chunk c = this.getChunk(cx,cy,cz);
						if (c!=null)
							if (c.checked!=cid) {
								c.checked = cid;
								checkList.add(c);
								for (ChunkObject o : c.objects) {
									GL2Vector v = o.getGlobalVector();
									float dist = GL2Vector.lengthSquared(x, y, z, v.x, v.y, v.z);
									if (dist<=radiussquared && (filter==null||filter!=null&&filter.filter(o))&&!output.contains(o))
										output.add(o);
								}
							}
					}
				}
			}
			// Reset chunks.
			for (Chunk c:checkList) {
				// Cleared afterwards so a second call in the same frame does not skip these
				// chunks.
				c.checked = -1;
			}
		}
		return output;
	}
	
	public int globalGetObjects(ChunkObject caller,long x, long y, long z, ArrayList<ChunkObject> o) {
		return globalGetObjects(caller,x,y,z,o,null);
	}
	
	public int globalGetObjects(ArrayList<ChunkObject> o, ObjectFilter filter) {
		int count = 0;
		for (Chunk c: chunkList) {
			if (c!=null) {
				if (c.objects!=null) {
					for (ChunkObject obj: c.objects) {
						if (filter!=null&&!filter.filter(obj)) {
							continue;
						}
						o.add(obj);
						count++;
					}
				}
			}
		}
		return count;
	}
	
	/** Gets all base objects of this location.
	 * 
	 * @return  -1 if chunk is not found, else the number of objects found, can be 0.
	 */
	public int globalGetObjects(ChunkObject caller, long x, long y, long z, ArrayList<ChunkObject> output, ObjectFilter filter) {
		int out = 0;
		// A list created here is never seen by the caller; only the count is returned.
		if (output==null)
			output = new ArrayList<ChunkObject>();
		int cx = (int) x / Chunk.CHUNK_SIZE, cy = (int) y / Chunk.CHUNK_SIZE, cz = (int) z
				/ Chunk.CHUNK_SIZE;
		// Get chunk.
		Chunk c = this.getChunk(cx, cy, cz);
		if (c == null) {
			out = -1;
		} else {
			// Local coordinates.
			long lx = x % Chunk.CHUNK_SIZE, ly = y % Chunk.CHUNK_SIZE, lz = z
					% Chunk.CHUNK_SIZE;
			// Iterate a chunk for the one we need.
			for (ChunkObject obj : c.objects) {
				if (obj.checkOccupies(caller, (int) lx, (int) ly, (int) lz)) {
					if (filter==null||filter.filter(obj)) {
						output.add(obj);
						out++;
					}
				}
			}
		}
		return out;
	}
	
	/** Sets a tile using absolute coordinates.
	 * Also marks affected chunks for parsing.
	 */ 
	public boolean globalSet(AppRenderer r,long x1, long y1, long z1, byte type, byte color) {
		// Trivial check.
		if (x1 < 0 || y1 < 0 || z1 < 0) {
			return false;
		}
		// Get tile to set on.
		int cx = (int) x1 / Chunk.CHUNK_SIZE, cy = (int) y1 / Chunk.CHUNK_SIZE, cz = (int) z1
				/ Chunk.CHUNK_SIZE;
		// Get chunk from current.
		Chunk c = this.getChunk(cx, cy, cz);
		if (c == null) {
			return false;
		} else {
			// Keep the world position for the checks above this tile.
			long gx = x1, gy = y1, gz = z1;
			// Get the tile of relative position.
			x1 = x1 % Chunk.CHUNK_SIZE;
			y1 = y1 % Chunk.CHUNK_SIZE;
			z1 = z1 % Chunk.CHUNK_SIZE;
			// Has the tile actually changed from the original?
			byte oldtile = c.grid((int) x1, (int) y1, (int) z1);
			// Old material.
			byte oldm = c.gridc((int) x1, (int) y1, (int) z1);
			// When both type and colour are unchanged, nothing is marked or moved and false is
			// returned.
			if (type == oldtile&&color==oldm)
				return false;
			// Same flat layout as grid(x,y,z), using the chunk-local values computed above.
			c.grid[(int) ((x1 << Chunk.BIT_X) + (y1 << Chunk.BIT_Y) + z1)] = type;
			c.gridc[(int) ((x1 << Chunk.BIT_X) + (y1 << Chunk.BIT_Y) + z1)] = color;
			// Change this chunk, if this is on the edge we will mark some other chunks as well.
			c.changed = true;
			// A tile on a chunk face borders the next chunk, so that chunk is marked changed too.
			if (x1 == 0) {
				Chunk tc = this.getChunk(cx - 1, cy, cz);
				if (tc != null)
					tc.changed = true;
			}
			if (y1 == 0) {
				Chunk tc = this.getChunk(cx, cy - 1, cz);
				if (tc != null)
					tc.changed = true;
			}
			if (z1 == 0) {
				Chunk tc = this.getChunk(cx, cy, cz - 1);
				if (tc != null)
					tc.changed = true;
			}
			if (x1 == 15) {
				Chunk tc = this.getChunk(cx + 1, cy, cz);
				if (tc != null)
					tc.changed = true;
			}
			if (y1 == 15) {
				Chunk tc = this.getChunk(cx, cy + 1, cz);
				if (tc != null)
					tc.changed = true;
			}
			if (z1 == 15) {
				Chunk tc = this.getChunk(cx, cy, cz + 1);
				if (tc != null)
					tc.changed = true;
			}
			// Move objects if they are standing on the replaced floor tile.
			int osize = c.objects.size();
			for (int x = 0;x<osize;x++) {
				ChunkObject o = c.objects.get(x);
				if (o!=null)
					if (Math.round(o.x) ==  x1&&Math.round(o.y)==y1) {
						if (o instanceof PhysicsObject) {
							PhysicsObject physicsObject = (PhysicsObject) o;
							physicsObject.calcGroundPos(r);
						}
					}
			}
			// Check if connected.
			if (type == 0) {
				// Upper tile.
				byte upper = 0;
				if (z1 < 15) {
					upper = c.grid((int) x1, (int) y1, (int) z1 + 1);
				} else {
					// Get tile.
					upper = this.globalGet(gx, gy, gz + 1);
				}
				// Only removing a tile (type 0) with something above it starts the floating check.
				// looseCount is reset so each check gets its own budget.
				if (upper != 0) {
					// Check if the tiles above are left floating.
					looseCount= -1;
					isLoose(r,gx,gy,gz+1);
				}
			}
			return true;
		}
	}
	private int looseCount =-1;
	/** Checks if the tile at the given world coordinates is loose, that is not supported from below.
	 * 
	 * @return true if it is loose.
	 */
	private boolean isLoose(AppRenderer r,long x,long y,long z) {
		// Budget of 51 visits. Neighbours are not remembered, so without this cap the four-way
		// recursion would bounce between tiles without end.
		looseCount++;
		if (looseCount>50)
			return true; 
		byte tile = globalGet(x,y,z),tile2;
		// Air counts as loose, so it never stops the spread. Any tile below, including -1 outside
		// the map, counts as support.
		if (tile==0) {
			// No ground found.
			return true;
		}
		// Supported by the tile below?
		tile2 =globalGet(x,y,z-1);
		if (tile2!=0) {
			return false;
		}
		// Recurse through surounding branches.
		int mnemonic = tile/5;
		if (mnemonic>=7&&mnemonic<=10) {
			// Directional tile, check the neighbouring tile below.
			switch (mnemonic) {
			case 7:
				if (globalGet(x+1, y, z-1)!=0) {
					return false;
				}
				removeWall(r,x+1,y,z);
				break;
			case 8:
				if (globalGet(x-1, y, z-1)!=0) {
					return false;
				}
				removeWall(r,x-1,y,z);
				break;
			case 9:
				if (globalGet(x, y+1, z-1)!=0) {
					return false;
				}
				removeWall(r,x,y+1,z);
				break;
			case 10:
				if (globalGet(x, y-1, z-1)!=0) {
					return false;
				}
				removeWall(r,x,y-1,z);
				break;
			default:
				break;
			}
		} else if (mnemonic != 6) {
			// All other cases support branching.
			if (!isLoose(r,x-1, y, z))
				return false;
			if (!isLoose(r,x+1, y, z))
				return false;
			if (!isLoose(r,x, y-1, z))
				return false;
			if (!isLoose(r,x, y+1, z))
				return false;
		}
		removeWall(r,x,y,z);
		return true;
	}
	/** Removal of a loose wall; does nothing at the moment. */
	private void removeWall(AppRenderer r,long x,long y,long z) {
	}

	/** Gets every object that has its base on the given coordinates. */
	public ArrayList<ChunkObject> globalGetObjects(long x1, long y1, long z1) {
		// Create list of objects.
		ArrayList<ChunkObject> output = null;
		// Trivial check.
		if (x1 < 0 || y1 < 0 || z1 < 0) {
			return output;
		}
		// Get tile to set on.
		int cx = (int) x1 / Chunk.CHUNK_SIZE, cy = (int) y1 / Chunk.CHUNK_SIZE, cz = (int) z1
				/ Chunk.CHUNK_SIZE;
		// Get chunk from current.
		Chunk c = this.getChunk(cx, cy, cz);
		if (c == null) {
		} else {
			// Get the tile of relative position.
			output = new ArrayList<ChunkObject>();
			int lx = (int) x1 % Chunk.CHUNK_SIZE;
			int ly = (int) y1 % Chunk.CHUNK_SIZE;
			int lz = (int) z1 % Chunk.CHUNK_SIZE;
			for (ChunkObject o : c.objects) {
				if (Math.round(o.x) == lx && Math.round(o.y) == ly && Math.round(o.z) == lz) {
					output.add(o);
				}
			}
			if (output.isEmpty()) {
				output = null;
			}
		}
		return output;
	}

	/**
	 * Moves an object into the map chunk engine. with the absolute x,y,z
	 * position.
	 * If z is negative then the height is taken from the highest tile.
	 */
	public boolean globalSetObject(double x, double y, double z1, ChunkObject o) {
		// Sanity check.
		if (x<0||y<0) return false;
		// Automatic height calculation.
		if (z1<0) {
			// Places the object one above the highest drawable tile. A column with none gives -1 +
			// 1 = 0.
			z1 = this.getMaxZ(Math.round(x),Math.round(y))+1;
		}
		// Get tile to set on.
		int cx = (int) ((Math.round(x)) / Chunk.CHUNK_SIZE), cy = (int) ((Math.round(y)) / Chunk.CHUNK_SIZE), cz = (int) z1
				/ Chunk.CHUNK_SIZE;
		// Get chunk from current.
		Chunk c;
		// Try to find possible related to save a call.
		if (o.parent!=null&&o.parent.chunkX==cx&&o.parent.chunkY==cy&&o.parent.chunkZ==cz)
			c = o.parent;
		else
			c = this.getChunk(cx, cy, cz);
		if (c == null) {
			Log.e("globalSetObject","Could not find chunk:"+cx+","+cy+","+cz);
			new Exception().printStackTrace();
			return false;
		} else {
			// Get local postition and set it on chunk.
			o.camDistance= -1; //recalculate camera distance
			// Place on if not already on (perhaps are moving inside the chunk),
			// as to not create duplicates in any of the object lists.
			if (!c.equals(o.parent))
				c.addObject(o);
			// The chunk is chosen from rounded x,y but the stored offset is not rounded, so local
			// values run from -0.5 to under 15.5. x 31.7 rounds to 32, giving chunk 2 and local
			// -0.3.
			o.x = (float) x - cx * Chunk.CHUNK_SIZE;
			o.y = (float) y - cy * Chunk.CHUNK_SIZE;
			o.z = (float) z1 - cz * Chunk.CHUNK_SIZE;
			if (o.relatedParent&&o.related!=null) {
				for (ChunkObject child :o.related) {
					// Children follow at their stored offsets from the new position.
					this.globalSetObject(child.relatedOffsetX+x,child.relatedOffsetY+y,child.relatedOffsetZ+z1,child);
				}
			}
			return true;
		}
	}

	/** Gets a chunk Object through id, returns the first one that has this id. */
	public ChunkObject getChunkObject(long refid){
		for (Chunk c:chunkList) {
			if (c==null||c.objects==null) {
			}else {
				for (ChunkObject cobj:c.objects) {
					if (cobj.objectId==refid) {
						return cobj;
					}
				}
			}
		}
		return null;
	}
	
	public void drawShadow(AppRenderer r,ShadowEngine shadow) {
		if (this.drawArray == null) {
		} else {
			// Draw visible chunks.
			float size = 3.2f,sizey = 1.6f;
			GLES20.glEnableVertexAttribArray(r.aPositionHandle);
			for (int x1 = 0; x1 < this.drawArray.length; x1++) {
				Chunk c = this.drawArray[x1];
				if (c.changed&&!c.queued) {
					this.backPrep.requestPrepareChunk(r, c);
					c.changed = false;
				}
				r.matrixPush();
				{
					float gx = c.chunkX * size,
							gy = c.chunkY * size,
							gz = c.chunkZ * sizey;
					Matrix.translateM(r.activeMatrix, 0,gx, gy, gz);
					if (c.chunkCameraVisible) {
						c.drawShadow(r,shadow);
					}
				}
				r.matrixPop();
			}
			for (int x1 = 0; x1 < this.drawArray.length; x1++) {
				Chunk c = this.drawArray[x1];
				if (c.chunkCameraVisible) {
					r.matrixPush();
					{
						float gx = c.chunkX * size,
								gy = c.chunkY * size,
								gz = c.chunkZ * sizey;
						Matrix.translateM(r.activeMatrix, 0,gx, gy, gz);
						this.drawArray[x1].drawObjectsShadows(r,shadow);
					}
					r.matrixPop();
				}
			}
		}
		
	}
	
	public void draw(GL2Renderer glRenderer) {
		AppRenderer r = (AppRenderer) glRenderer;
		if (this.drawArray == null) {
		} else {
			// Reset wave.
			this.waveZ+=this.waveD;
			// waveZ moves 0.01 per frame and flips direction once past ±0.3, so it can overshoot
			// by one step.
			if (this.waveZ<-0.3f||this.waveZ>0.3f){
				this.waveD*=-1;
			}
			// Draw visible chunks.
			float size = 3.2f,sizey = 1.6f;
			GLES20.glEnableVertexAttribArray(r.aPositionHandle);
			GLES20.glEnableVertexAttribArray(r.aColorHandle);
			GLES20.glEnableVertexAttribArray(r.aTexHandle);
			if (r.tex.setTexture(r, "terrain.png", false)) {
				// Draw sprites.
				GLES20.glUniform1i(r.aHasColor, 1);
				for (int x1 = 0; x1 < this.drawArray.length; x1++) {
					Chunk c = this.drawArray[x1];
					// Changed chunks are requeued once no preparation is pending and the flag
					// cleared; a later change sets it again.
					if (c.changed&&!c.queued) {
						this.backPrep.requestPrepareChunk(r, c);
						c.changed = false;
					}
					r.matrixPush();
					{
						float gx = c.chunkX * size,
								gy = c.chunkY * size,
								gz = c.chunkZ * sizey;
						Matrix.translateM(r.activeMatrix, 0,gx, gy, gz);
						if (c.chunkCameraVisible) {
							c.draw(r,this.waveZ);
						} else {
							// In-range chunks that are not drawn are still stamped as used, so the
							// expiry check below keeps them.
							c.lastUsed = AppRenderer.TIME;
						}
					}
					r.matrixPop();
				}
				GLES20.glUniform1i(r.aHasColor, 0);

				// Perform hit testing for moving data.
				if (r.input.activeMotion!=null&&((r.input.activeMotion.action==MotionEvent.ACTION_DOWN&&
						this.handleDown)||
						(r.input.activeMotion.action==MotionEvent.ACTION_MOVE&&
						this.handleMove)||
						(r.input.activeMotion.action==MotionEvent.ACTION_UP&&
						this.handleUp))) {
					{
						// The hit quad is a tile top, ±0.1 wide at height 0.05, built once.
						if (this.hittri==null)
							this.hittri = GL2Vector.floatToVectorArray(this.hitTriangleVertices);
						// Get approximate tile hit info.
						r.matrixPush();
						{
							Matrix.translateM(r.activeMatrix, 0, this.worldCamX*Chunk.VOXEL_SIZE,
									this.worldCamY*Chunk.VOXEL_SIZE,this.worldCamZ*Chunk.VOXEL_HEIGHT);
							// Shifts back half a chunk (8 tiles of 0.2 and of 0.1), undoing the +8
							// offset in worldCam.
							Matrix.translateM(r.activeMatrix, 0, -1.6f,
									-1.6f, -0.8f);
							// Create ray.
							r.updateRay(r.input.activeMotion.x1, r.input.activeMotion.y1,
									r.activeMatrix, r.matProjection);
							GL2Vector[] ray = new GL2Vector[2];
							
							ray[0] = new GL2Vector(r.rayClose[0], r.rayClose[1], r.rayClose[2]);
							ray[1] = new GL2Vector(r.rayFar[0], r.rayFar[1], r.rayFar[2]);
							ray[1].normalize();
							// Each step advances 0.1 units, so 200 steps reach 20 units.
							ray[1].multiply(0.1f);
							float px = this.worldCamX*Chunk.VOXEL_SIZE+ray[0].x,
									py = this.worldCamY*Chunk.VOXEL_SIZE+ray[0].y,
									pz = this.worldCamZ*Chunk.VOXEL_HEIGHT+ray[0].z,
									dx = ray[1].x,
									dy = ray[1].y,
									dz = ray[1].z;
							boolean found = false;
							// Step along the ray checking the tile and its neighbours.
							for (int loop = 0;loop<200&&!found;loop++) {
								long gx = Math.round(px/Chunk.VOXEL_SIZE), gy = Math.round(py/Chunk.VOXEL_SIZE), gz = Math.round(pz/Chunk.VOXEL_HEIGHT);
								if (checkHit(r, ray, gx,gy,gz)) {
									found = true;
								}
								if (!found) {
									// All six neighbours are tested even after one hits, so a
									// single step can register several gesture events.
									if (checkHit(r, ray, gx+1,gy,gz)) {
										found = true;
									}
									if (checkHit(r, ray, gx-1,gy,gz)) {
										found = true;
									}
									if (checkHit(r, ray, gx,gy+1,gz)) {
										found = true;
									}
									if (checkHit(r, ray, gx,gy-1,gz)) {
										found = true;
									}
									if (checkHit(r, ray, gx,gy,gz+1)) {
										found = true;
									}
									if (checkHit(r, ray, gx,gy,gz-1)) {
										found = true;
									}
								}
								px += dx;
								py += dy;
								pz+= dz;
							}
						}
						r.matrixPop();
					}
				}
			}
			// Now draw the objects for this level.
			GLES20.glDisableVertexAttribArray(r.aColorHandle);
			GLES20.glEnableVertexAttribArray(r.aTexHandle);
			GLES20.glEnableVertexAttribArray(r.aPositionHandle);
			for (int x1 = 0; x1 < this.drawArray.length; x1++) {
				Chunk c = this.drawArray[x1];
				if (c.chunkCameraVisible) {
					r.matrixPush();
					{
						float gx = c.chunkX * size,
								gy = c.chunkY * size,
								gz = c.chunkZ * sizey;
						Matrix.translateM(r.activeMatrix, 0,gx, gy, gz);
						this.drawArray[x1].drawObjects(r);
					}
					r.matrixPop();
				}
			}
			// Check every 3 seconds for chunks to expire.
			if (nextExpireCheck<AppRenderer.TIME) {
				nextExpireCheck= AppRenderer.TIME+3000L;
				for (Chunk c:chunkList) {
					// Deprepare chunk.
					if (c!=null&&c.prepared&&(c.lastUsed+3000L<AppRenderer.TIME&&c.lastUsed!=-1)) {
						c.lastUsed = -1;
						Log.e("ChunkManager", "[BackgroundChunkProcess] Unprepared chunks:"+c.getKey());
						c.unprepareChunk();
					}
				}
			}
		}
	}

	private boolean checkHit(GL2Renderer r,GL2Vector[] ray,long gx,long gy,long gz) {
		byte rb = this.globalGet(Math.round(gx), Math.round(gy), Math.round(gz));
		if (Chunk.isVortexDraweable(rb)) {
			// Did we get a surounded chunk?
			int cx = (int) gx / Chunk.CHUNK_SIZE, cy = (int) gy / Chunk.CHUNK_SIZE, cz = (int) gz
					/ Chunk.CHUNK_SIZE;
			Chunk c = this.getChunk(cx, cy, cz);
			// Tiles enclosed on every side are not tested.
			if (c!=null&&!c.isVortexSurounded((int) (gx-c.chunkX*Chunk.CHUNK_SIZE),
					(int) (gy-c.chunkY*Chunk.CHUNK_SIZE),
					(int) (gz-c.chunkZ*Chunk.CHUNK_SIZE))) {
				// Calculate translation of this tile against player.
				float difx = 0, dify =0, difz =0;
				difx = Math.round(gx)-worldCamX;
				dify = Math.round(gy)-worldCamY;
				difz = Math.round(gz)-worldCamZ;
				// The ray is rebuilt in this tile's frame and the matrix shifted back at once,
				// because the caller keeps using the same matrix for the next tiles.
				Matrix.translateM(r.activeMatrix, 0,
						difx*Chunk.VOXEL_SIZE, dify*Chunk.VOXEL_SIZE, difz*Chunk.VOXEL_HEIGHT);
				r.updateRay(r.input.activeMotion.x1, r.input.activeMotion.y1, r.activeMatrix,
						r.matProjection);
				Matrix.translateM(r.activeMatrix, 0,
						-difx*Chunk.VOXEL_SIZE, -dify*Chunk.VOXEL_SIZE, -difz*Chunk.VOXEL_HEIGHT);
				// Overwriting ray does not alter the march: the caller copied the step into dx,
				// dy, dz before the loop.
				ray[0].set(r.rayClose[0], r.rayClose[1], r.rayClose[2]);
				ray[1].set(r.rayFar[0], r.rayFar[1], r.rayFar[2]);
				// Check the ray colliding against the test plane.
				GL2Vector hitpos = GL2HitTesting.hitPlanePos(ray, this.hittri);
				if (hitpos != null && GL2HitTesting.hitPlane(hitpos, this.hittri)) {
					// Check distance between in case other objects are displaying.
					GL2Input.HitResult res = new GL2Input.HitResult();
					res.hit = true;
					res.hitpos = hitpos;
					// Squared distance from the ray start, used to compare this hit with others.
					res.distance = GL2Vector.lengthSquared(ray[0], res.hitpos);
					GL2Input.GestureEvent ev = new GL2Input.GestureEvent(res,
							"chunk", c, r.input.activeMotion.action, 1, new GL2Vector(
									Math.round(gx),Math.round(gy),Math.round(gz)));
					r.input.registeredEvents.add(ev);
					return true;
				}
			}
		}
		return false;
	}
	
	public void postLoad(AppRenderer r) {
		for (Chunk c:chunkList) {
			// Assumes every chunkList entry is non-null.
			c.postLoad(r);
		}
	}
	
	/** 
	 * Tries to get a vector for each tile it can walk on surounding this one.
	 ***/
	public GL2Vector[] getAdjacentWalkeable(AppRenderer r,float x,float y,float z) {
		GL2Vector sourceVector = new GL2Vector(x,y,z);
		ArrayList<GL2Vector> routeList = new ArrayList<GL2Vector>();
		
		// Eight neighbours on the level below, the same level and the level above, up to 24
		// results. The source tile itself is never included.
		for (int dz=-1;dz<2;dz++) {
			if (this.isWalkeable(r,sourceVector.x-1, sourceVector.y-1, sourceVector.z+dz)) {
				routeList.add(new GL2Vector(sourceVector.x-1,sourceVector.y-1,sourceVector.z+dz));
			}
			if (this.isWalkeable(r,sourceVector.x, sourceVector.y-1, sourceVector.z+dz)) {
				routeList.add(new GL2Vector(sourceVector.x,sourceVector.y-1,sourceVector.z+dz));
			}
			if (this.isWalkeable(r,sourceVector.x+1, sourceVector.y-1, sourceVector.z+dz)) {
				routeList.add(new GL2Vector(sourceVector.x+1,sourceVector.y-1,sourceVector.z+dz));
			}
			if (this.isWalkeable(r,sourceVector.x+1, sourceVector.y, sourceVector.z+dz)) {
				routeList.add(new GL2Vector(sourceVector.x+1,sourceVector.y,sourceVector.z+dz));
			}
			if (this.isWalkeable(r,sourceVector.x-1, sourceVector.y, sourceVector.z+dz)) {
				routeList.add(new GL2Vector(sourceVector.x-1,sourceVector.y,sourceVector.z+dz));
			}
			if (this.isWalkeable(r,sourceVector.x-1, sourceVector.y+1, sourceVector.z+dz)) {
				routeList.add(new GL2Vector(sourceVector.x-1,sourceVector.y+1,sourceVector.z+dz));
			}
			if (this.isWalkeable(r,sourceVector.x, sourceVector.y+1, sourceVector.z+dz)) {
				routeList.add(new GL2Vector(sourceVector.x,sourceVector.y+1,sourceVector.z+dz));
			}
			if (this.isWalkeable(r,sourceVector.x+1, sourceVector.y+1, sourceVector.z+dz)) {
				routeList.add(new GL2Vector(sourceVector.x+1,sourceVector.y+1,sourceVector.z+dz));
			}
		}
		
		if (routeList.isEmpty()) {
			return null;
		}
		return routeList.toArray(new GL2Vector[routeList.size()]);
	}
	
	/** Returns and optionally removes the closest vector to aim**/
	public GL2Vector getClosestVector(float x,float y,float z, GL2Vector[] list, boolean remove) {
		if (list==null) {
			return null;
		} else {
			GL2Vector aim = new GL2Vector(x, y, z),candidate = null;
			float d = Float.MAX_VALUE;
			int final_i =-1;
			for (int i =0;i<list.length;i++) {
				Log.e("closest", i+":"+final_i+":"+d+"["+x+","+y+","+z+"] ["+list[i]+"]");
				if (list[i]!=null) {
					float nd = (float) Math.sqrt(GL2Vector.lengthSquared(list[i],aim));
					if (nd<d) {
						d = nd;
						final_i = i;
					}
				}
			}
			if (final_i!=-1) {
				candidate = list[final_i];
				// Removing nulls the slot, so repeated calls return the next closest. Null slots
				// are skipped, and null comes back once all are used.
				if (remove) 
					list[final_i] = null;
			}
			return candidate;
		}
	}

	public boolean isWalkeable(AppRenderer r,float x,float y,float z) {
		if (x<0||y<0||z<0) return false;
		// Get tile to set on.
		int cx = Math.round(x) / Chunk.CHUNK_SIZE, cy = Math.round(y) / Chunk.CHUNK_SIZE, cz = (int) z
				/ Chunk.CHUNK_SIZE;
		// Get chunk from current.
		Chunk c = this.getChunk(cx, cy, cz);
		if (c == null) {
			return false;
		} else {
			// Get the tile of relative position.
			int x1 = Math.round(x)%Chunk.CHUNK_SIZE;
			int y1 = Math.round(y)%Chunk.CHUNK_SIZE;
			int z1 = (int)z%Chunk.CHUNK_SIZE;
			byte surface =c.grid(x1, y1, z1);
			Log.e("walkeable","surface:"+surface+"["+x1+","+y1+","+z1+"]");
			// The tile itself must be air or water.
			if (surface != 0&&surface!=14) {
				return false;
			} else {
				// Is there space in front of the character?
				if (z1<15) {
					surface = c.grid(x1, y1, z1+1);
					Log.e("walkeable","sky:"+surface);
					if (surface !=0&&surface!=14) {
						return false;
					} 
				}
				// Is there ground to stand on?
				Log.e("walkeable","ground:"+c.grid(x1, y1, z1-1));
				// At z 0 no ground is required.
				if (z1>0&&c.grid(x1, y1, z1-1)==0) {
					return false;
				} 
				Log.e("walkeable","yes");
				return true;
			}
		}
	}
	
	/** A* search for a walkable route from the source object to the destination, null if none is found. **/
	public GL2Vector[] getWalkeableRoute(AppRenderer r,ChunkObject source, float x, float y, float z) {
		if (x<0||y<0||z<0||source==null||source.parent==null) return null;
		// Get tile to set on.
		int cx = (int) x / Chunk.CHUNK_SIZE, cy = (int) y / Chunk.CHUNK_SIZE, cz = (int) z
				/ Chunk.CHUNK_SIZE;
			// Get chunk from current.
			Chunk c = this.getChunk(cx, cy, cz);
			if (c == null) {
				return null;
			} else {
				// Get the bounds of the area to search in, used as an offset into the search grid.
				float source_x = 0,source_y = 0,source_z = 0,destination_x = 0,destination_y=0,destination_z=0;
				
				source_x = Math.round(source.parent.chunkX*Chunk.CHUNK_SIZE+source.x);
				source_y =Math.round(source.parent.chunkY*Chunk.CHUNK_SIZE+source.y);
				source_z = (int)(source.parent.chunkZ*Chunk.CHUNK_SIZE+source.z);
				destination_x = x;
				destination_y = y;
				destination_z = z;
				int od_x = -1,od_y=-1,od_z=-1;
				if (source_x>destination_x) {
					od_x=Math.round(destination_x);
				} else {
					od_x=Math.round(source_x);
				}
				if (source_y>destination_y) {
					od_y=Math.round(destination_y);
				} else {
					od_y=Math.round(source_y);
				}
				if (source_z>destination_z) {
					od_z=Math.round(destination_z);
				} else {
					od_z=Math.round(source_z);
				}
				int og_x =-1,og_y=-1,og_z=-1;
				if (source_x<destination_x) {
					og_x=Math.round(destination_x);
				} else {
					og_x=Math.round(source_x);
				}
				if (source_y<destination_y) {
					og_y=Math.round(destination_y);
				} else {
					og_y=Math.round(source_y);
				}
				if (source_z<destination_z) {
					og_z=Math.round(destination_z);
				} else {
					og_z=Math.round(source_z);
				}
				int tolerancec = 10,
						toleranceOut = 5;
				// The search box is the bounding box of source and destination, padded by 10 tiles
				// in x and y and by 5 in z, then clamped at 0. od_x and od_y are also the grid
				// origin: source x 40 and destination x 45 give a grid covering x 30..61.
				od_x-=tolerancec;
				og_x+=tolerancec;
				if (od_x<0)
					od_x=0;
				od_y-=tolerancec;
				og_y+=tolerancec;
				if (od_y<0)
					od_y=0;
				od_z-=toleranceOut;
				og_z+=toleranceOut;
				if (od_z<0)
					od_z=0;
				if (og_z>=Chunk.CHUNK_SIZE*this.maxZ-1)
					og_z = Chunk.CHUNK_SIZE*this.maxZ-1;
				// Reuse the search grid, unlinking the entries of the previous search.
				AStarData[][] data = this.data;
				// Stale entries can still be reached through the grid, so their links are cleared
				// here to keep old nodes out of the new open list.
				for (AStarData[] a:data) {
					for (AStarData b:a) {
						if (b!=null)
							b.searchListNext=b.searchListPrev =null;
					}
				}
				// A fresh id makes every entry left from earlier searches stale without clearing
				// the grid. Stale entries are recycled lazily by getZ and setZ.
				int cid = ++astarcheckid;
				searchList = null;
				AStarData startpos = new AStarData(cid,null, Math.round(source_x), Math.round(source_y),	(int) source_z);
				// Destination.
				GL2Vector dest = new GL2Vector(Math.round(destination_x), Math.round(destination_y), (int) destination_z);
				
				AStarData current_cell = startpos,next_cell = null;
				boolean foundonce = false;
				if ((startpos.x==dest.x&&startpos.y==dest.y&&startpos.z==dest.z)) {
					// The start is the end, return full vector.
					GL2Vector[] out = new GL2Vector[1];
					out[0] = dest;
					return out;
				}
				
				// Estimate max spend of tiles. Always bail out if this cost is > than the estimate.
				int maxestimatedSpend = (int) ((Math.abs(startpos.x-dest.x)
						+Math.abs(startpos.y-dest.y)
						+Math.abs(startpos.z-dest.z)))*10;
				int maxspend = (int) (maxestimatedSpend*2f);
				if (maxspend<400)
					maxspend=400;
				Log.e("maxSpend",""+maxspend);
				int searchCount = 0,maxSearches = 1000;
				Log.e("astarsearch", "offset:"+od_x+","+od_y+","+od_z);
				while(searchCount<maxSearches&&current_cell!=null) {
					searchCount++;
					// The current cell is evaluated first, then the four diagonals, then the four
					// straight neighbours. The first step that reaches the destination ends the
					// search.
					foundonce = getWalkeableRouteRecursive(r,cid,source, data,od_x,od_y,od_z,
								current_cell,current_cell.x,current_cell.y,current_cell.z,dest);
					if (!foundonce){
					foundonce = getWalkeableRouteRecursive(r,cid,source, data,od_x,od_y,od_z,
								current_cell,current_cell.x-1,current_cell.y-1,current_cell.z,dest);
					}
					if (!foundonce){
						foundonce = getWalkeableRouteRecursive(r,cid,source, data,od_x,od_y,od_z,
								current_cell,current_cell.x-1,current_cell.y+1,current_cell.z,dest);
					}
					if (!foundonce){
						foundonce = getWalkeableRouteRecursive(r,cid,source, data,od_x,od_y,od_z,
							current_cell,current_cell.x+1,current_cell.y-1,current_cell.z,dest);
					}
					if (!foundonce){
						foundonce = getWalkeableRouteRecursive(r,cid,source, data,od_x,od_y,od_z,
								current_cell,current_cell.x+1,current_cell.y+1,current_cell.z,dest);
					}
					
					if (!foundonce)
						foundonce = getWalkeableRouteRecursive(r,cid,source, data,od_x,od_y,od_z,current_cell,current_cell.x-1,current_cell.y,current_cell.z,dest);
					if (!foundonce)
						foundonce = getWalkeableRouteRecursive(r,cid,source, data,od_x,od_y,od_z,current_cell,current_cell.x+1,current_cell.y,current_cell.z,dest);
					if (!foundonce)
						foundonce = getWalkeableRouteRecursive(r,cid,source, data,od_x,od_y,	od_z, current_cell,current_cell.x,current_cell.y-1,current_cell.z,dest);
					if (!foundonce)
						foundonce = getWalkeableRouteRecursive(r,cid,source, data,od_x,od_y,	od_z, current_cell,current_cell.x,current_cell.y+1,current_cell.z,dest);
					
					if (foundonce) {
						// Route found. Iterate through data list of current cell and reverse.
						int size = 0;
						// The destination entry was created by the successful step, so this lookup
						// returns it with its parent chain intact.
						current_cell=getWalkeableRouteData(cid,data, od_x, od_y, od_z, (int) dest.x, (int) dest.y, (int) dest.z, null);
						AStarData start = current_cell;
						while(current_cell!=null) {
							current_cell = current_cell.parent;
							size++;
						}
						GL2Vector[] out = new GL2Vector[size];
						int offset =-1;
						current_cell=start;
						while(current_cell!=null) {
							GL2Vector v = new GL2Vector(current_cell.x,current_cell.y,current_cell.z);
							// Fills from the back, so out[0] is the start and the last entry is
							// the destination. With size 3, offsets 0, 1 and 2 write indices 2, 1
							// and 0.
							out[size-(offset+=1)-1] = v;
							current_cell = current_cell.parent;
							if (r.debugMode) 
								r.save.chunks.globalSetObject(v.x,v.y,v.z,new Test(r,1000L,Test._CUBE));
						}
						return out;
					}
					// Prepare next cell.
					next_cell = searchListPop();
					current_cell = next_cell;
					
					// Check estimated spend.
					if (current_cell!=null) {
						// Never search further once we've given up on searching for it.
						if (current_cell.totalCost+current_cell.estimatedSpend > maxspend) {
							Log.e("beta", "bailed out, not worth it at:"+searchCount);
							break;
						}
					}
					
				}// End search.
		} 
		return null;
	}
	
	private AStarData searchList = null;
	private int astarcheckid =1;
	
	private AStarData searchListPop() {
		
		Log.e("alphawalk", "pop");
		// Top of the list has the lowest cost. Pop it.
		AStarData out = null;
		
		if (searchList==null) {
		} else {
			// Pop.
			out = searchList;
			if (searchList.searchListNext==null) {
				searchList= null;
			} else {
				searchList = searchList.searchListNext;
				searchList.searchListPrev = null;
			}
			out.searchListPrev =out.searchListNext=null;
		}
		
		return out;
	}
	
	private void searchListAdd(AStarData item) {
		Log.e("alphawalk", "push:"+item.x+","+item.y+","+item.z);
		// Add to the list appropiately.
		int cost = item.totalCost+item.estimatedSpend;
		item.searchListNext = item.searchListPrev = null;
		if (searchList!=null) {
			
			// Place on coresponding order.
			AStarData mysearch = searchList;
			// Remembers visited nodes, so a cycle in the links ends the walk instead of looping.
			HashSet<AStarData> visited = new HashSet<AStarData>();
			// Walks to the first node whose cost plus estimate is not lower than the new one. The
			// new item is linked in front of that node, or after the tail when every node is cheaper.
			while (mysearch.searchListNext!=null&&(mysearch.totalCost+mysearch.estimatedSpend)<cost) {
				Log.e("alphawalk","item.we_2:"+mysearch.x+","+mysearch.y+","+mysearch.z);
				if (visited.contains(mysearch)) {
					new Exception().printStackTrace();
					break;
				} else {
					visited.add(mysearch);
					mysearch = mysearch.searchListNext;
					if (mysearch.equals(mysearch.searchListNext))
						break;
				}
			}
			if (mysearch.searchListNext==null&&(mysearch.totalCost+mysearch.estimatedSpend)<cost) {
				mysearch.searchListNext = item;
				item.searchListPrev = mysearch;
			} else {
				item.searchListPrev = mysearch.searchListPrev;
				item.searchListNext = mysearch;
				mysearch.searchListPrev = item;
				// With no predecessor, the node it now precedes was the head, so the new item
				// becomes the head.
				if (item.searchListPrev==null) {
					searchList = item;
				} else {
					item.searchListPrev.searchListNext = item;
				}
			}
		} else {
			searchList =item;
		}
	}
	
	
	
	/**
	 * One A* node per tile. checkid ties it to one search. totalCost is 0 while unvisited and -1
	 * while in progress. floating records how the tile was entered (1 climb, -1 fall, 3 water, 5
	 * diagonal) and selects the step cost. Other z levels at the same x,y are kept in data.
	 */
	private static final class AStarData{
		AStarData parent = null;
		int totalCost = 0;
		int x = 0,y=0,z=-1;
		int estimatedSpend = 0;
		int floating = 0;
		int checkid = 0;
		private ArrayList<AStarData> data = null;
		private AStarData(int cid,AStarData parent,int x,int y,int z) {
			this.checkid = cid;
			this.parent = parent;
			this.x=x;
			this.y=y;
			this.z=z;
		}
		/**
		 * Takes the last pooled entry when there is one and resets every field, because pooled
		 * entries keep values from earlier searches.
		 */
		public static AStarData Create(int cid,AStarData parent,int x,int y,int z) {
			AStarData data = null;
			int s = astarDataStore.size();
			if (s>0) {
				data = astarDataStore.get(s-1);
				astarDataStore.remove(s-1);
			}
			if (data==null) {
				data = new AStarData(cid,parent,x,y,z);
			} else {
				data.checkid = cid;
				data.data= null;
				data.x=x;
				data.y=y;
				data.z=z;
				data.parent=parent;
				data.totalCost=0;
				data.estimatedSpend=0;
				data.floating=0;
				data.searchListPrev=null;
				data.searchListNext = null;
			}
			return data;
		}
		private AStarData searchListPrev = null;
		private AStarData searchListNext = null;
		
		/** Gets the entry for the given z of this search, null if there is none. */
		public AStarData getZ(int cid,int z) {
			if (this.z==z&&this.checkid==cid) {
				return this;
			} else if (data==null) {
				return null;
			} else {
				// While scanning, entries from earlier searches move to the shared pool, so the
				// list keeps only the current search.
				int count = data.size();
				for (int i =0;i<count;i++) {
					AStarData d = data.get(i);
					if (d.checkid!=cid) {
						astarDataStore.add(d);
						data.remove(i);
						i--;
						count--;
					} else if (d.z==z) {
						return d;
					}
				}
				return null;
			}
		}
		/** Overwrites this entry if unused, else stores data as another z entry. */
		public void setZ(AStarData data) {
			if(data==null) {
				
			}else if (z==-1) {
				checkid = data.checkid;
				x = data.x;
				y = data.y;
				z = data.z;
				totalCost = data.totalCost;
				estimatedSpend = data.estimatedSpend;
				floating = data.floating;
				parent= data.parent;
			} else {
				if (this.data==null)
					this.data = new ArrayList<AStarData>();
				int count = this.data.size();
				for (int i =0;i<count;i++) {
					AStarData d = this.data.get(i);
					// Keeps at most one entry per z for the current search. Replaced and stale
					// entries go back to the pool.
					if (d.z==data.z||data.checkid!=d.checkid) {
						// Get rid of z duplicates and from other astar evaluations.
						this.data.remove(i);
						astarDataStore.add(d);
						i--;
						count--;
					}
				}
				this.data.add(data);
			}
		}
	}
	
	private AStarData getWalkeableRouteData(int cid, AStarData[][] data, int od_x,int od_y,int offset_z,int cx,int cy,int cz,AStarData parent) {
		final AStarData out;
		try {
			// The grid is indexed relative to the search corner, so only tiles od_x..od_x+31 and
			// od_y..od_y+31 fit. Anything outside throws and is returned as null below. Z has no
			// slot of its own: other levels at the same x,y hang off the cell through setZ.
			AStarData tmpout = data[cx-od_x][cy-od_y];
			if (tmpout!= null) {
				if (tmpout.z!=cz||tmpout.checkid!=cid) {
					tmpout = tmpout.getZ(cid, cz);
				}
			}
			
			// A new entry takes the given parent; an existing one keeps the parent it was created
			// with.
			if (tmpout==null) {
				tmpout = AStarData.Create(cid,parent,cx,cy,cz);
				if (data[cx-od_x][cy-od_y]==null) {
					data[cx-od_x][cy-od_y] = tmpout;	
				} else {
					data[cx-od_x][cy-od_y].setZ(tmpout);
				}
				
			}
			out = tmpout;
		} catch (Exception e ){
			// Outside of the search grid.
			return null;
		}
		return out;
	}
	
	/** Recursively search for a path from current to adjacent walkeable vectors. */
	private boolean getWalkeableRouteRecursive(AppRenderer r,int cid,ChunkObject unit, AStarData[][] data,int dataOffsetX,int dataOffsetY,int dataOffsetZ,
			AStarData searchParent,
			int searchX,int searchY,int searchZ,GL2Vector destPos) {
		AStarData searchPos = getWalkeableRouteData(cid,data, dataOffsetX,dataOffsetY,dataOffsetZ,searchX, searchY, searchZ,searchParent);
		// A non-zero cost means this entry was already reached in this search. It is set to -1 at
		// once, so the recursive climb and fall steps cannot enter it again.
		if (searchPos==null||searchPos.totalCost!=0) {
			return false;
		}
		searchPos.totalCost=-1;// Used to avoid trying something twice.
		// There must be air or water above the position.
		byte bair = globalGet(searchPos.x, searchPos.y, searchPos.z+1);
		// Head room: the tile above must be air (0) or water (14).
		if (bair!=0&&bair!=14) {
			return false;
		}
		byte bpos = globalGet(searchPos.x, searchPos.y, searchPos.z);
		if (bpos!=0&&bpos!=14) {
			// Solid tile, try to climb on top of it.
			if (bpos!=127&&searchPos.parent!=null&&searchPos.parent.z==searchPos.z) {
				AStarData search_parent = searchPos.parent;
				searchPos = getWalkeableRouteData(cid,data,dataOffsetX,dataOffsetY,dataOffsetZ,searchPos.x,searchPos.y, searchPos.z+1, null);
				if (searchPos==null||searchPos.totalCost!=0) {
					return false;
				}
				searchPos.parent= search_parent;
				searchPos.floating = 1;
				if (getWalkeableRouteRecursive(r,cid,unit, data,dataOffsetX,dataOffsetY,dataOffsetZ,searchPos.parent,searchPos.x,searchPos.y, searchPos.z,destPos)) {
					return true;
				}
			}
			return false;
		}
		byte bground = globalGet(searchPos.x, searchPos.y, searchPos.z-1);
		if (bground!=0&&bground!=14) {
			// Tile 127 and -1 (outside the map) never count as ground.
			if (bground==127||bground==-1) {
				return false;
			}
			if (searchPos.parent!=null&&searchPos.x!=searchPos.parent.x&&
					searchPos.y!=searchPos.parent.y&&
					searchPos.z==searchPos.parent.z) {
				// Diagnal.
				int offx= searchPos.x-searchPos.parent.x,
						offy = searchPos.y-searchPos.parent.y;
				searchPos.floating = 5;
			}
			// Check surroundings if its able to traverse.
			if (!getOwner(searchPos.x, searchPos.y))
				return false;
			if (bpos==14) {
				searchPos.floating = 3;
			}
			// Step costs are 10 straight, 12 diagonal, 50 climbing and 30 falling. Water costs -2,
			// which lowers the running total.
			int moveCost = 10;
			switch(searchPos.floating) {
			case 5:// Diagonal.
			{
				moveCost = 12;
			}
			break;
			case 2:
			case -2:
			{
				moveCost = 11;
			}
			break;
			case -1:
			{
				moveCost = 30;
			}
			break;
			case 1:
			{
				moveCost = 50;// Most penalty for climbing.
			}
			break;
			case 3:
			{
				// Water tile.
				moveCost = -2;
			}
			break;
			default:
				break;
			}
			searchPos.totalCost = ((searchPos.parent==null?0:searchPos.parent.totalCost) + moveCost);
			if (searchPos.x==destPos.x&&searchPos.y==destPos.y&&searchPos.z==destPos.z) {
				return true;
			}
			// Manhattan distance times 10: tiles 3, 4 and 0 away give 70.
			searchPos.estimatedSpend = (int) (Math.abs(searchPos.x-destPos.x)
					+Math.abs(searchPos.y-destPos.y)
					+Math.abs(searchPos.z-destPos.z))*10;
			searchListAdd(searchPos);
			if (searchPos.searchListNext!=null&&searchPos.searchListNext.equals(searchPos)){
				new Exception().printStackTrace();
			}
			return false;
		}
		// Nothing below, fall one tile if there is ground two tiles down.
		byte bground2 = globalGet(searchPos.x, searchPos.y, searchPos.z-2);
		if (bground2!=0&&bground2!=14) {
			boolean foundonce=false;
			// Drops only one level, and only from a cell on its parent's level, so each step falls
			// at most one tile.
			if (searchPos.parent!=null&&searchPos.parent.z==searchPos.z) {
				AStarData search_parent = searchPos.parent;
				// Create tile we are falling to.
				searchPos = getWalkeableRouteData(cid,data,dataOffsetX,dataOffsetY,dataOffsetZ,searchPos.x,searchPos.y, searchPos.z-1, null);
				if (searchPos==null||searchPos.totalCost!=0) {
					return false;
				}
				searchPos.parent= search_parent;
				searchPos.floating = -1;
				foundonce = getWalkeableRouteRecursive(r,cid,unit, data,dataOffsetX,dataOffsetY,dataOffsetZ,searchPos.parent,searchPos.x,searchPos.y, searchPos.z,destPos);
				return foundonce;
			}
		}
		return false;
	}

	
	public void onResume(AppRenderer r) {
		if (this.chunkList!=null) {
			for  (Chunk c:this.chunkList) {
				// Clearing the stamps keeps time spent paused from expiring every chunk on the
				// first frame after resume.
				c.lastUsed = -1;
			}
		}
	}
	
	/** Does someone own this tile? */
	public boolean getOwner(long x, long y) {
		int cx = (int) x / Chunk.CHUNK_SIZE, cy = (int) y / Chunk.CHUNK_SIZE;
		int xpos = (int) (x - cx * Chunk.CHUNK_SIZE);
		int ypos = (int) (y - cy * Chunk.CHUNK_SIZE);
		// Ownership lives only on the bottom chunk layer.
		Chunk c = getChunk(cx, cy, 0);
		if (c != null) {
			return c.getOwner(xpos, ypos);
		} else {
			return false;
		}
	}

	public void setOwner(long x, long y, boolean v) {
		int cx = (int) x / Chunk.CHUNK_SIZE, cy = (int) y / Chunk.CHUNK_SIZE;
		int xpos = (int) (x - cx * Chunk.CHUNK_SIZE);
		int ypos = (int) (y - cy * Chunk.CHUNK_SIZE);
		Chunk c = getChunk(cx, cy, 0);
		if (c != null)
			c.setOwner(xpos, ypos, v);
	}

	public boolean containsInstance(long x, long y, long z, Class instance) {
		if (x < 0 || y < 0 || z < 0)
			return false;
		int cx = (int) x / Chunk.CHUNK_SIZE, cy = (int) y / Chunk.CHUNK_SIZE, cz = (int) z
				/ Chunk.CHUNK_SIZE;
		// get chunk.
		Chunk c = this.getChunk(cx, cy, cz);
		if (c != null) {
			int zpos = (int) (z - cz * Chunk.CHUNK_SIZE);
			int ypos = (int) (y - cy * Chunk.CHUNK_SIZE);
			int xpos = (int) (x - cx * Chunk.CHUNK_SIZE);
			for (ChunkObject o : c.objects) {
				// Exact class match; subclasses do not count.
				if (!o.getClass().equals(instance))
					continue;
				if (o.checkOccupies(null, xpos, ypos, zpos))
					return true;
			}
		}
		return false;
	}

	/**
	 * Gets the highest drawable z tile for the given x-y location on the map,
	 * returns -1 if no z found.
	 */
	public long getMaxZ(long x, long y) {
		int cx = (int) x / Chunk.CHUNK_SIZE, cy = (int) y / Chunk.CHUNK_SIZE;
		int xpos = (int) (x - cx * Chunk.CHUNK_SIZE);
		int ypos = (int) (y - cy * Chunk.CHUNK_SIZE);
		return getMaxZ(cx,cy,xpos,ypos);
	}
	private long getMaxZ(int cx, int cy, int camX,int camY) {
		// Start with the highest chunk.
		long out = -1;
		// Scans from the top layer down and returns the first drawable tile as a world z: layer 0
		// tile 12 gives 12. A missing chunk ends the scan with -1.
		for (int cz=this.maxZ-1;cz>=this.minZ;cz--) {
			Chunk c = this.getChunk(cx, cy, cz);
			if (c==null)
				break;
			for (int z1 = 15;z1 >=  0;z1--) {
				byte grid = c.grid(camX, camY, z1);
				if (Chunk.isVortexDraweable(grid)) {
					return cz*Chunk.CHUNK_SIZE+z1;
				}
			}
		}
		return out;
	}

	@Override
	public void load(AppRenderer r,SaveSystem s, XmlRapidParser.Node node)
			throws Exception {
		// Reset to free ram.
		this.backPrep = null;
		this.chunks = null;
		this.chunkList = null;
		this.drawArray = null;
		this.cameraChunk = null;
		this.worldCamX = this.worldCamY = this.worldCamZ = 0;
		this.handleDown = this.handleMove = false;
		this.handleUp = true;
		this.hittri = null;
		
		ArrayList<XmlRapidParser.Node> childList = node.children;
		int slotCount = childList.size();
		
		// Create chunks for the map.
		int cqx = 0, cqy = 0,cqz=0;
		ArrayList<Chunk> alchunks = new ArrayList<Chunk>();
		for (int x = 0;x<slotCount;x++) {
			XmlRapidParser.Node slot = childList.get(x);
			// Child nodes other than chunk are ignored.
			switch(slot.name) {
			case "chunk":
			{
				Chunk ch = new Chunk();
				ch.load(r, s, slot);
				alchunks.add(ch);
				if(ch.chunkX>cqx)
					cqx=ch.chunkX;
				if(ch.chunkY>cqy)
					cqy=ch.chunkY;
				if(ch.chunkZ>cqz)
					cqz=ch.chunkZ;
			}
			break;
			}
		}
		// The size comes from the largest chunk index on each axis. Indices with no saved chunk
		// stay null in chunks, while chunkList holds only the loaded ones.
		this.chunks= new Chunk[cqx+1][cqy+1][cqz+1];
		for (Chunk ch: alchunks) {
				this.chunks[ch.chunkX][ch.chunkY][ch.chunkZ] =ch;
		}
		// Store used list as array.
		chunkList= alchunks.toArray(new Chunk[alchunks.size()]);
		// Water setup.
		this.prepareWater(r);
		this.backPrep = new BackgroundChunkPrep();
		this.onCameraMove(r);
	}
	
	@Override
	public void save(AppRenderer r, SaveSystem s) throws Exception{
		// Saving chunk loop:
		s.writeData("<chunkmanager minz='"+this.minZ+"' maxz='"+this.maxZ+"' >");
		// Save every chunk.
		for (Chunk c: chunkList) {
			c.save(r,s);
		}
		s.writeData("</chunkmanager>");
	}
	
	/**
	 * A single worker thread at lowered priority, so chunks are prepared one at a time in request
	 * order.
	 */
	static class BackgroundChunkPrep extends HandlerThread {
		private Handler mHandler = null;
		 
		BackgroundChunkPrep() {
			super("chunkprep", Process.THREAD_PRIORITY_LESS_FAVORABLE);
			start();
		}
		@Override
		protected void onLooperPrepared() {
			this.mHandler = new Handler(this.getLooper());
		}
		/**
		 * HandlerThread.getLooper blocks until the looper exists, so a request made before
		 * onLooperPrepared still gets a working handler.
		 */
		synchronized void waitUntilReady() {
			this.mHandler = new Handler(this.getLooper());
		}
		
		void requestPrepareChunk(AppRenderer r,Chunk c) {
			// queued keeps the same chunk from being posted twice while a preparation is pending.
			// The flag is cleared only after prepareChunk finishes on the worker thread.
			if (!c.queued) {
				c.queued = true;
				
				if (this.mHandler == null) {
					this.waitUntilReady();
				}
				this.mHandler.post(new Task(r,c));
			}
		}
		private static class Task implements Runnable {
			public AppRenderer r;
			public Chunk c;
			Task(AppRenderer r,Chunk c) {
				this.r = r;
				this.c= c;
			}
			@Override
            public void run() {
                c.prepareChunk(this.r);
                this.c.queued = false;
            }
        }
	}
	public void terminate() {
		if (this.backPrep!=null) {
			// quit drops pending preparations; join waits for the one running.
			this.backPrep.quit();
			try {
				this.backPrep.join();
			} catch (Exception e) {}
		}
	}
}
