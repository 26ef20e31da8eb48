/*
 * Runs the farming game's rendering on top of GL2Renderer. onCreate builds both shader programs,
 * the shadow engine and sound, then loads the last saved map or generates a new one with start
 * markers, rocks and bushes. Each frame runs the registered background handlers with a time-scaled
 * speed and draws the chunks. It then switches to the no-shadow program for overlays: camera,
 * rain, screenshot capture, notifications, missions, tutor, form, inventory and achievement. Taps
 * on chunk ground check the selected quick-access item against ground type and occupancy before
 * placing an object and giving the farmer a job. World state lives in save, whose chunks, camera
 * and missions are replaced together whenever a map is created.
 */
package hma.farmcraft;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import hma.chunkengine.AniSequencer;
import hma.chunkengine.Chunk;
import hma.chunkengine.ChunkManager;
import hma.chunkengine.ChunkObject;
import hma.farmcraft.inventory.Inventory;
import hma.farmcraft.inventory.Item;
import hma.farmcraft.inventory.NewAchievement;
import hma.farmcraft.inventory.Tutor;
import hma.gameengine.GL2Drawable;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Sprite;
import hma.gameengine.GL2Vector;
import hma.gameengine.Sound;

import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class AppRenderer extends GL2Renderer {
	public App app;
	
	public static final String LOG_TAG = "farmcraft";
	public static final float VERSION = 0.010f;
	
	public Sound sound;
	public Inventory inventory;
	public Notify notify;
	public ShadowEngine shadows;
	public SaveSystem save = null;
	public AniSequencer aniSequencer;
	public Achievements achievments;
	/**
	 * Tints the scene: it is uploaded as the aDayLight uniform for chunk drawing and multiplies
	 * every colour passed to setColour.
	 */
	public GL2Vector dayLight = new GL2Vector();
	
	/**
	 * When non-null, onDrawFrame draws only this message and skips the whole scene.
	 */
	public String error = null;
	
	/**
	 * Null until a farmer exists; newMap clears it. Autosave, the mole check and inventory drawing
	 * all wait for it.
	 */
	public ObjFarmer farmer = null;
	public boolean debugMode = false;
	/**
	 * While true, onDrawFrame sets up the projection and then draws nothing else.
	 */
	public boolean loading = false;
	
	/**
	 * Callback run once per frame by handlerRun; interval is elapsed time scaled so that 1.0 means
	 * 25 ms.
	 */
	public static interface BackgroundHandler {
		public void onHandle(AppRenderer r, float interval);
	};
	/**
	 * Snapshot array rebuilt from dynBackgroundHandlers on every register or remove and null when
	 * there are none, so handlers can change the list while handlerRun iterates.
	 */
	public BackgroundHandler[] backgroundHandlers = null;
	public ArrayList<BackgroundHandler> dynBackgroundHandlers = new ArrayList<BackgroundHandler>();
	
	public GL2Drawable form = null;
	
	/**
	 * One-based map index; newMap reads row mapNumber - 1 of startLocations.
	 */
	public int mapNumber = 1;
	public boolean autoRotate = true;
	
	public Tutor tutor = null;
	
	/**
	 * One row per map, read in triplets; newMap uses the first two values of each triplet as the x
	 * and y of a start marker, so each nine-value row yields three markers.
	 */
	public int[][] startLocations = {
		{30,33,8,48,48,9,39,24,8},
		{21,25,5,18,38,4,35,28,4},
		{28,30,4,105,113,4,62,114,4}
	};
	
	/**
	 * The context must be the App activity, because it is cast to App here and in init.
	 */
	public AppRenderer(Context context) {
		super(context);
		
		this.app = (App) context;
		
		if (this.aniSequencer == null)
			this.aniSequencer = new AniSequencer();
		
		
		this.achievments = new Achievements((App) this.context);
	}
	
	@Override
	public void onCreate(int width, int height, boolean contextLost) {
		// Called with the GL context current, so every GLES20 call and program creation below must
		// stay in this method or later.
		GL2Object.binEnabled = false;
		Log.v("AppRenderer", "onCreate:"+width+","+height);		
		Log.v("GLES20", "Extensions:"+GLES20.glGetString(GLES20.GL_EXTENSIONS));
				
		// Created here so drawing code has a Notify before init, which replaces it with a fresh
		// one.
		this.notify = new Notify(this);
		
		// The shadowed program draws the world; the no-shadow program is switched to in
		// onDrawFrame for the flat overlay pass.
		String vertexShaderCode = loadRawResource(context, R.raw.main_v_program_withshadows);
		String fragmentShaderCode = loadRawResource(context, R.raw.main_f_program_withshadows);
		createProgram("mainprogram", vertexShaderCode, fragmentShaderCode);

		vertexShaderCode = loadRawResource(context, R.raw.main_v_program_noshadows);
		fragmentShaderCode = loadRawResource(context, R.raw.main_f_program_noshadows);
		createProgram("mainprogram_noshadows", vertexShaderCode, fragmentShaderCode);

		// TIME is seeded before any timer use, so autosave, rain and mole checks compare against a
		// real clock from the first frame.
		TIME = System.currentTimeMillis();
		
		// Must exist before init, because newMap writes sunAngle, day, firstNight and
		// spotLightCount on it.
		this.shadows = new ShadowEngine(this);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthMask(true);
		
		// Back-face culling is set up here; onDrawFrame switches the culled face to GL_FRONT every
		// frame.
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);
		   
		GLES20.glClearColor(0f, 0f, 0f, 1.0f);
		
		System.gc();
		
		this.sound = new Sound(this);
		
		// init tries the last saved map first and falls back to generating map 1.
		this.init(1);
		
		// The menu form is created after the world so the map is ready behind it; autoRotate stays
		// on until the form is dismissed.
		this.form = new FormMenu(this);
		this.achievments.checkLoyalty(this);
		System.gc();
		
	}
	
	/**
	 * Starts a session with a fresh save, inventory and notifier, then loads the map named by the
	 * "lastmap" preference. If the preference is absent or save.load returns false, it generates
	 * map 1 instead. On the successful load path this method leaves loading set to true.
	 */
	public void init(int mapNumber) {
		this.tutor = null;
		this.loading = true;
		this.save = new SaveSystem(this);
		this.inventory = new Inventory(this);
		this.notify = new Notify(this);
		
		boolean success = false;
		
		SharedPreferences sharedPref = ((App)this.context).getPreferences(Context.MODE_PRIVATE);
		
		if (sharedPref.contains("lastmap")) {
			Log.e("AR", "we have a last map");
			String lastMap = sharedPref.getString("lastmap", null);
			success = this.save.load(this, lastMap);
		}
		if (! success) {
			Log.e("AR", "no last map");
			this.newMap(1);
			this.loading = false;
		}
	}
	
	/**
	 * Replaces the current world with a freshly generated map. For example, newMap(1) enables the
	 * tutor, centres the camera on the map, places the three start markers from row 0, and
	 * scatters up to 400 rocks and 150 bushes. A mapNumber outside 1 to 3 throws when
	 * startLocations is indexed.
	 */
	public void newMap(int mapNumber) {
		this.tutor = (mapNumber == 1) ? new Tutor(this, 1) : null;
			
		this.autoRotate = true;
		this.mapNumber = mapNumber;
		this.loading = true;
		// The old chunk manager is terminated and all background handlers dropped before save is
		// replaced, so no handler keeps running against the previous map.
		if (this.save != null) {
			if (this.save.chunks != null)
				this.save.chunks.terminate();
			
			this.dynBackgroundHandlers.clear();
			this.backgroundHandlers = null;
		}
		
		this.farmer = null;
		this.save = new SaveSystem(this);
		this.inventory = new Inventory(this);
		this.notify = new Notify(this);
		
		Log.e("beta", "setting up new game");
				
		this.save.chunks = new ChunkManager(this,"map"+mapNumber+".bmp");
		GL2Vector size = this.save.chunks.getMapSize();
		
		// Camera starts over the map centre at height 15; for a 128 by 128 map that is cell 64,64.
		this.save.camera.goTo((int)size.x / 2, (int)size.y / 2, 15);
		this.save.camera.offsetZ = 1;
		
		this.save.chunks.onCameraMove(this);

		this.save.missions = new Missions(this);
		this.save.missions.init(this, mapNumber);
		
		this.shadows.sunAngle = 20;
		this.shadows.day = true;
		this.shadows.firstNight = true;
		this.shadows.spotLightCount = -1;
		

		// Map 1 row {30,33,8,48,48,9,39,24,8} gives markers at (30,33), (48,48) and (39,24).
		int[] start = this.startLocations[this.mapNumber -1];
		for (int i = 0; i < start.length / 3; i++) {
			int x = start[i*3];
			int y = start[i*3 + 1];
			this.save.chunks.globalSetObject(x, y, -1.0, new ObjStart(this));
		}
		
		int rock = 0;
		
		GL2Vector gridSize = this.save.chunks.getMapSize();
		
		int tries = 0;
		
		// Each pass picks a random column and, if its top cell is above z 2, rewrites that cell's
		// second byte to a value from 20 to 24 (20 plus a random 0 to 4.99, truncated). The same
		// column can be picked twice and still counts twice. The 5000-try cap ends the loop on
		// maps with too few high columns.
		while (rock < 400) {
			tries++;
			if (tries >= 5000) break;
			
			int tx = (int) (Math.random() * gridSize.x);
			int ty = (int) (Math.random() * gridSize.y);
			int tz = (int) this.save.chunks.getMaxZ(tx, ty);
			
			if (tz > 2) {
				byte b = this.save.chunks.globalGet(tx, ty, tz);
				this.save.chunks.globalSet(this, tx, ty, tz, b, (byte) (20 + (Math.random() * 5)));
				rock++;
			}
		}
		int bushes = 0;
		tries = 0;
		ArrayList<ChunkObject> result = new ArrayList<ChunkObject>();
		// Tries counts every pick, including rejected ones, so the 5000 cap holds even when most
		// of the map is unsuitable.
		while (bushes < 150) {
			tries++;
			if (tries >= 5000) break;
			
			int tx = (int) (Math.random() * gridSize.x);
			int ty = (int) (Math.random() * gridSize.y);
			int tz = (int) this.save.chunks.getMaxZ(tx, ty);
			
			if (tz > 2) {
				byte groundType = this.save.chunks.globalGet(tx, ty, tz);
				
				if (groundType != Chunk._G_FLAT)
					continue;
				
				result.clear();
				// Only cells with nothing directly above the ground get a bush.
				this.save.chunks.globalGetObjects(null, tx, ty, tz + 1, result);
				if (result.isEmpty()) {
					byte b = this.save.chunks.globalGetC(tx, ty, tz);
					// The colour byte divided by 5 gives a ground band; for example 17 gives 3 and
					// is accepted, while 20 gives 4 and is skipped.
					int t = b / 5;
				
					if (t == 3) {// middle flat ground
						this.save.chunks.globalSetObject(tx, ty, tz + 1, new ObjBushes(this));
						bushes++;
					}
				}
				
			}
		}
		
		// Cleared only after generation is complete, so onDrawFrame never draws a half-built map.
		this.loading = false;
	}
	
	
	
	/**
	 * Fences are collected into a list first and removed afterwards, so removal does not happen
	 * during the scan.
	 */
	private void removeFences() {
		ArrayList<ChunkObject> fences = new ArrayList<ChunkObject>();
		this.save.chunks.globalGetObjects(fences, new ChunkManager.ObjectFilter() {
			@Override
			public boolean filter(ChunkObject object) {
				if (object instanceof ObjFence) return true;
				return false;
			}});
		for (ChunkObject o : fences) {
			o.remove(this);
		}
	}
	
	/**
	 * Flood fill over owned cells starting at x,y. Pass checked as null to begin a new pass: all
	 * existing fences are removed first, then the "k"+x+","+y keys in checked stop any cell from
	 * being processed twice. Each owned neighbour is visited recursively. Each unowned neighbour
	 * gets a sale sign on top if it has none, plus a fence facing 90 for x neighbours or 0 for y
	 * neighbours.
	 */
	public void checkFence(Hashtable<String,Integer> checked, long x, long y) {
		String k = "k" + x + "," + y;
		if (checked == null) {
			removeFences();
			checked = new Hashtable<String,Integer>();
		}
		
		if (! checked.containsKey(k)) {
			checked.put("k" + x + "," + y, 1);
			long z = this.save.chunks.getMaxZ(x,y) + 1;
			
			// The x > 0 and y > 0 guards keep the fill from stepping below coordinate 0 on the
			// left and top edges.
			if (x > 0 && this.save.chunks.getOwner(x - 1, y)) {
				checkFence(checked, x - 1, y);
			} else if (x > 0){
				long z2 = this.save.chunks.getMaxZ(x - 1,y) + 1;
				if (! this.save.chunks.containsInstance(x - 1, y, z2, ObjSaleSign.class)) {
					new ObjSaleSign(this, x - 1, y, z2);
				}
				if (! checked.containsKey("k" + (x - 1) + "," + y))
					checked.put("k" + (x - 1) + "," + y, 1);
				this.save.chunks.globalSetObject(x - 1, y, z2, new ObjFence(this, 90));
			}
			
			if (this.save.chunks.getOwner(x + 1, y)) {
				checkFence(checked, x + 1, y);
			} else {
				long z2 = this.save.chunks.getMaxZ(x + 1,y) + 1;
				if (! this.save.chunks.containsInstance(x + 1, y, z2, ObjSaleSign.class)) {
					new ObjSaleSign(this, x + 1, y, z2);
				}
				
				this.save.chunks.globalSetObject(x, y, z, new ObjFence(this, 90));
			}
			
			if (y > 0 && this.save.chunks.getOwner(x, y - 1)) {
				checkFence(checked, x, y - 1);
			} else if (y > 0){
				long z2 = this.save.chunks.getMaxZ(x,y - 1) + 1;
				if (! this.save.chunks.containsInstance(x, y - 1, z2, ObjSaleSign.class)) {
					new ObjSaleSign(this, x, y - 1, z2);
				}
				this.save.chunks.globalSetObject(x, y, -1.0, new ObjFence(this, 0));
			}
			
			if (this.save.chunks.getOwner(x, y + 1)) {
				checkFence(checked, x, y + 1);
			} else {
				long z2 = this.save.chunks.getMaxZ(x, y + 1) + 1;
				if (! this.save.chunks.containsInstance(x, y + 1, z2, ObjSaleSign.class)) {
					new ObjSaleSign(this, x, y + 1, z2);
				}
				if (! checked.containsKey("k" + x + "," + (y + 1)))
					checked.put("k" + x + "," + (y + 1), 1);
				this.save.chunks.globalSetObject(x, y + 1, z2, new ObjFence(this, 0));
			}
		}
		
	}
	
	/**
	 * 0 means no capture. 1 reads the framebuffer into bb. 2 also writes a JPEG thumbnail through
	 * screenshotToFile.
	 */
	public int screenshot = 0;
	/**
	 * Direct buffer reused between captures; it is allocated on the first capture at four bytes
	 * per screen pixel.
	 */
	private ByteBuffer bb = null;
	@Override
	public void onDrawFrame(boolean firstDraw) {
		
		// autoRotate lasts only while a form is open and is switched off on the first frame
		// without one.
		if (autoRotate && this.form == null) {
			this.autoRotate = false;
		}
		
		try {
			// Busy-waits while another thread holds lock, so state changes guarded by lock never
			// interleave with drawing.
			while (this.lock) {
				Thread.sleep(1);
			}
		} catch (Exception e) {
			Log.e("AppRenderer", "Thread lock error");
		}
		
		// Set for the whole frame; only the normal scene branch at the end sets it back to false.
		this.drawingFrame = true;

		// Autosaves every six minutes (6 * 60 * 1000 ms) once a farmer exists. The "null"
		// comparison skips saves when filename is null, because "" + null yields "null".
		// screenshot = 1 makes this frame read pixels into bb for the save.
		if ((this.farmer != null) && (save.lastSave + (60*1000*6) < TIME) && (! "null".equals("" + save.filename))) {
			save.lastSave = System.currentTimeMillis();
			
			screenshot = 1;
			new SaveSystem.SaveThread(this).start();
			app.makeToast("Autosaved: " + save.filename, Toast.LENGTH_SHORT);
		}
	
		// Pulses the highlight colours by 0.05 per frame. For example, x rising from 1.0 passes
		// 1.5 after eleven steps, and the direction flips. highLightBlue.z moves in step but is
		// not bounded on its own.
		this.highLight.x += this.highLightDirection;
		this.highLight.y += this.highLightDirection;
		this.highLightBlue.z += this.highLightDirection;
		if (this.highLight.x < 0.8f || this.highLight.x > 1.5f)
			this.highLightDirection *= -1;
		
		
		this.setupMatProjection();
		GLES20.glUniformMatrix4fv(this.aPRJMatrixHandle, 1, false, this.matProjection, 0);
		GLES20.glCullFace(GLES20.GL_FRONT);
		
		if (! this.loading) {
			// Selecting the "Skip Day Or Night" item opens its form once; the instanceof check
			// stops a new form being created every frame.
			if ((! (this.form instanceof FormSkipDayNight)) && "Skip Day Or Night".equals(this.inventory.quickAccess.getSelName())) {
				this.form = new FormSkipDayNight(this);
			}
			
			this.shadows.updateShadowTexture(this);
			
			this.tex.mode = 1;
			
			if (this.error != null) {
				GLES20.glUniform4f(this.aDayLight, 1.0f, 1.0f, 1.0f, 1.0f);
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				this.matrixIdentity();
				Matrix.translateM(this.activeMatrix, 0, -GL_HALF_WIDTH * 0.8f, 0, -1.0f);
				this.publishMatrix();
				this.font.drawLabel(this, "Sorry unexpected error.\n\n" + this.error + "\n\nHit back to close app.\n",Gravity.LEFT);
			} else {
				GLES20.glUniform4f(this.aDayLight, this.dayLight.x, this.dayLight.y, this.dayLight.z, 1.0f);
				
				// Handlers run before the chunks are drawn, so their changes show up in the same
				// frame.
				this.handlerRun();
				
				this.save.chunks.draw(this);
				
				// Switches to the overlay program. The projection is uploaded again after this,
				// because uniform values belong to the program in use.
				this.useProgram("mainprogram_noshadows");
				
				this.tex.mode = 3;
	
				GLES20.glUniform4f(this.aDayLight, 1.0f,1.0f,1.0f,1.0f);
				this.setupMatProjection();
				GLES20.glUniformMatrix4fv(this.aPRJMatrixHandle, 1, false, this.matProjection, 0);
				
				this.matrixIdentity();
				Matrix.translateM(this.activeMatrix, 0, 0, 0, -1.0f);
				this.publishMatrix();
				
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				
				// Overlays draw without depth testing, blended as premultiplied alpha.
				GLES20.glDisable(GLES20.GL_DEPTH_TEST);
				GLES20.glEnable(GLES20.GL_BLEND);
				GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
				GLES20.glEnableVertexAttribArray(this.aTexHandle);
				GLES20.glEnableVertexAttribArray(this.aPositionHandle);
				
				// The camera overlay is hidden while a form is open.
				if (this.form == null) {
					this.save.camera.draw(this);
				}
				this.publishMatrix();
				

				GLES20.glEnable(GLES20.GL_BLEND);
				
				/*
				 * Fix for no mole.
				 */
				if ((this.farmer != null) && (nextMoleCheck < TIME)) {
					nextMoleCheck = TIME + 20000;
					ArrayList<ChunkObject> r = this.save.chunks.universalGetObjects(new ChunkManager.ObjectFilter() {
						@Override
						public boolean filter(ChunkObject object) {
							if (object instanceof ObjMole) return true;
							return false;
						} });
					if (r.isEmpty()) {
						GL2Vector v = this.farmer.getGlobalVector();
						this.save.chunks.globalSetObject(v.x, v.y, v.z, new ObjMole(this));
					}
				}
				
				// rainExpire of -1 means no storm is active; otherwise each drop is a full-width
				// textured plane scrolled by its own speed. The activeMatrix translation is undone
				// after each draw so every drop starts from the same base matrix. If the rain
				// texture is not ready, the frame simply skips the rain.
				if (this.rainExpire != -1) {
					if (this.tex.setTexture(this, "rain.jpg", false)) {
						GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);
						int count = 0;
						for (int i = 0; i < this.rain.length; i++) {
							if (this.rain[i] != null) {
								count++;
								this.rain[i].x += this.rain[i].hx;
								this.rain[i].y += this.rain[i].hy;
								
								Matrix.translateM(this.activeMatrix, 0, this.rain[i].x, this.rain[i].y, 0f);
								
								this.publishMatrix();

								GLES20.glVertexAttribPointer(this.aPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, this.rain_vb); 
								GLES20.glVertexAttribPointer(this.aTexHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, this.rain_tb);
								GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
								
								Matrix.translateM(this.activeMatrix, 0, -this.rain[i].x, -this.rain[i].y, 0f);
								
								// A drop that falls below three half-heights is sent back to the
								// top with a new random x and a fall speed from -0.009 to -0.019
								// per frame. Once the storm has expired, the drop is deleted
								// instead.
								if (this.rain[i].y < -GL_HALF_HEIGHT * 3) {
									this.rain[i].y = GL_HALF_HEIGHT;
									this.rain[i].hy = -0.009f - (float) (0.01f * Math.random());
									this.rain[i].x = (float) ((GL_HALF_WIDTH + GL_HALF_WIDTH) * Math.random()) - GL_HALF_WIDTH;
									if (this.rainExpire < TIME)
										this.rain[i] = null;
								}
							}
						}
						this.publishMatrix();
						GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
						// When every drop is gone, the storm ends and the rain background sound
						// stops.
						if (count == 0) {
							this.rainExpire = -1;
							this.sound.setBackgroundSoundType(Sound._BACKGROUND_NOTHING);
						}
					}
				} else {
					// Rolls once every 10 seconds, with a 7% chance of a storm. The roll r also
					// sets the density 300r + 2, from 2 to 22 drops; r = 0.05 gives 17. The storm
					// lasts 10 to 30 seconds.
					if (this.rainCheck < TIME) {
						double r = Math.random();
						if (r < 0.07f) {
							this.makeItRain((int) (300.0*r)+2, 10000 + (long) (Math.random() * 20000.0));
							this.sound.setBackgroundSoundType(Sound._BACKGROUND_RAINSTORM);
						}
						this.rainCheck = TIME + 10000;
					}
				}
				//End of Rain
				
				if (this.screenshot != 0) {
					int screenshotSize = SCREEN_WIDTH * SCREEN_HEIGHT;
				    if (this.bb == null) {
				        this.bb = ByteBuffer.allocateDirect(screenshotSize * 4);
				        this.bb.order(ByteOrder.nativeOrder());
				    } else {
				    	((Buffer) this.bb).position(0);
				    }
				    // Reads the frame as RGBA bytes, rows starting at the bottom, after the world
				    // and rain but before notifications, forms and inventory are drawn.
				    GLES20.glReadPixels(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.bb);
				    if (screenshot == 2) { // to file
					    this.screenshotToFile();
				    }
				    this.screenshot = 0;
				}
				
				this.font.transparent = true;
				GLES20.glBlendFunc(GLES20.GL_ONE,GLES20.GL_ONE_MINUS_SRC_ALPHA);
				this.font.transparent = false;
				
				if (this.form == null) {
					// Notify draw returns false when it shows nothing, and only then do the
					// mission hints draw, so the two never overlap.
					if (! this.notify.draw(this)) {
						this.save.missions.draw(this);
					}
					
					if (this.tutor != null) {
						this.tutor.draw(this);
					}
				}
				
				if (this.form != null) {
					this.form.draw(this);
				}

				if (this.farmer != null) {					
					this.inventory.draw(this);
				}
				
				if (this.newAchievement != null)
					this.newAchievement.draw(this);
				
				GLES20.glDisable(GLES20.GL_BLEND);
				this.sound.backgroundSoundHandle(this);
				this.drawingFrame = false;
			}
		}
	}
	
	/**
	 * Downsamples bb to a 512 by 512 bitmap by nearest sampling; on a 1080-pixel-wide screen, x =
	 * 256 reads column (1080/512)*256 = 540. Row 511 - y flips the bottom-up GL rows. The result
	 * is written as a quality-80 JPEG to the private file "sav.<filename>.jpg". Any failure is
	 * logged and the capture dropped.
	 */
	public void screenshotToFile() {
		try {
			IntBuffer ib = this.bb.asIntBuffer();
			
			Bitmap bitmap = Bitmap.createBitmap(512 , 512, Bitmap.Config.ARGB_8888);
			for (int y = 0; y < 512; y++) {
				for (int x = 0; x < 512; x++) {
					int ix = (int) ((SCREEN_WIDTH / 512f) * x);
					int iy = (int) ((SCREEN_HEIGHT / 512f) * y);
					int c = ib.get(SCREEN_WIDTH * iy + ix);
					// RGBA pixels to ARGB: swap the red and blue channels
					bitmap.setPixel(x, 511 - y, ( c & 0xff00ff00 ) | ( ( c & 0x000000ff ) << 16) | ( ( c & 0x00ff0000) >> 16));
				}
			}
			((Buffer) ib).clear();
			OutputStream outstream = this.context.openFileOutput("sav." + this.save.filename + ".jpg", Context.MODE_PRIVATE); 
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outstream);
			bitmap.recycle();
			outstream.close();
		} catch (Exception e) {
			Log.e("AppRenderer", "Screenshot write to file failed.");
		}
	}
	
	/**
	 * Position and per-frame movement of one rain plane; hy is its fall speed and hx its sideways
	 * drift.
	 */
	private static class RainDrops {
		private float x = 0;
		private float y = -5;
		private float hx = 0;
		private float hy = -0.001f;
		
	}	

	public int rainDensity = 1;
	/**
	 * Absolute TIME at which the storm stops respawning drops, or -1 when there is no storm.
	 */
	public long rainExpire = -1;
	/**
	 * Next TIME at which a storm may start; -1 makes the first check run at once.
	 */
	public long rainCheck = -1;
	
	private FloatBuffer rain_vb = null;
	private FloatBuffer rain_tb;
	
	/**
	 * Starts a storm of density drops lasting timeLength ms and replaces any drops already
	 * falling. The shared plane buffers are built once, 1.5 half-widths either side and two
	 * half-heights tall, with texture coordinates from 0 to 2.
	 */
	public void makeItRain(int density, long timeLength) {
		if (this.rain_vb == null) {
			float w = GL_HALF_WIDTH * 1.5f;
			this.rain_vb = GL2Sprite.getPlaneFanXY(-w,w,0f, GL_HALF_HEIGHT * 2);
			this.rain_tb = GL2Sprite.getTextureFan(0f,2f,0f,2f);
		}
		
		this.rainDensity = density;
		
		this.rain = new RainDrops[density];
		for (int i = 0; i < this.rain.length; i++) {
			this.rain[i] = new RainDrops();
		}
		
		this.rainExpire = TIME + timeLength;
	}
	
	
	/**
	 * Next TIME for the missing-mole check; -1 lets the first check run immediately.
	 */
	private long nextMoleCheck = -1;
	
	/**
	 * The camera gets the first chance at a gesture unless a form is open or no camera exists;
	 * anything it does not consume goes to input. Always reports the event as handled.
	 */
	@Override 
	public boolean onMultiTouch(int action, float x, float y) {
		if ((this.form != null) || (this.save == null) || (this.save.camera == null) || 
				(! this.save.camera.onMultiTouch(this, action, x, y)))
			this.input.onMultiTouch(action, x, y);
		
		return true;
	}
	
	@Override
	public void onResume() {
		if ((this.save != null) && (this.save.chunks != null))
			this.save.chunks.onResume(this);
	}
	
	/**
	 * Set by other threads to hold onDrawFrame at its start until cleared.
	 */
	public boolean lock = false;
	public boolean drawingFrame = false;
	/**
	 * Starts as ten empty slots, so no rain draws until makeItRain fills the array.
	 */
	public RainDrops[] rain = new RainDrops[10];
	
	/**
	 * Applies the day light to every colour; for example dayLight (0.5, 0.5, 0.8) turns white into
	 * (0.5, 0.5, 0.8) and leaves alpha unchanged.
	 */
	@Override
	public void setColour(float r, float g, float b, float a) {
		super.setColour(this.dayLight.x * r, this.dayLight.y * g, this.dayLight.z * b, a);
		
	}
	
	public GL2Vector highLight = new GL2Vector(1f,1f,1f);
	public GL2Vector highLightBlue = new GL2Vector(0.9f,0.9f,2f);
	private float highLightDirection = 0.05f;
	
	public NewAchievement newAchievement = null;
	
	/**
	 * The touched object's parent handler is tried first and ends processing if it consumes the
	 * event. With a form open nothing else happens. A chunk hit uses parentClass as the hit point:
	 * x and y round to the nearest cell, z is truncated. With no item selected the farmer walks
	 * there, on any cell. With an item selected, only owned cells react, and the switch matches
	 * the item name lowercased, so "Pick Axe" becomes "pick axe". Returns false unless the parent
	 * handler consumed the event.
	 */
	@Override
	public boolean onTouch3d(GL2Renderer renderer, GL2Input.GestureEvent event) {
		Log.e("beta",event.hitObjectName+"*");
		if ((event.parentClass != null) && (event.parentClass instanceof GL2Input.GL2InputEventHandler)) {
			GL2Input.GL2InputEventHandler inputObject = (GL2Input.GL2InputEventHandler) event.parentClass;
			if (inputObject.onTouch3d(renderer, event)) {
				return true;
			}
		}
		
		if (this.form != null) return false;
		
		Log.e("touch",event.hitObjectName);

		if (event.hitObject instanceof Chunk) {
			GL2Vector hit = (GL2Vector) event.parentClass;

			Item s = this.inventory.quickAccess.getSelected();

			if (s != null) {
				long cx = Math.round(hit.x);
				long cy = Math.round(hit.y);
				long cz = ((long) hit.z);
				Log.e("beta", "touch:" + cx + "," + cy + "," + cz);
				
				byte ground = this.save.chunks.globalGetC(cx, cy, cz);
				// Ground band from the colour byte, as in newMap; bands 2 and 3 count as workable
				// soil here.
				int groundType = ground / 5;
				ArrayList<ChunkObject> result = new ArrayList<ChunkObject>();
				// Fences, coins, the farmer and walk targets do not block a cell; any other object
				// above the ground makes the cell "not clear".
				this.save.chunks.globalGetObjects(null, cx, cy, cz + 1, result, new ChunkManager.ObjectFilter() {
					@Override
					public boolean filter(ChunkObject object) {
						if (object instanceof ObjFence) return false;
						if (object instanceof ObjCoin) return false;
						if (object instanceof ObjFarmer) return false;
						if (object instanceof ObjTarget) return false;
						return true;
					} });
				
				if (this.save.chunks.getOwner(cx, cy)) {
					switch(s.name.toLowerCase(Locale.ENGLISH)) {
						case "walk":
							ObjTarget co = new ObjTarget(this);
							this.save.chunks.globalSetObject(Math.round(hit.x), Math.round(hit.y), ((long) hit.z) + 1, co);
							
							this.farmer.setupJob(this, co, ObjFarmer._TASK_WALK);
							break;
						case "rake":
							Log.e("beta",groundType + ","+this.save.chunks.globalGet(cx, cy, cz));
							if ((! result.isEmpty()) || ((groundType != 2) && (groundType != 3)) || (this.save.chunks.globalGet(cx, cy, cz) != Chunk._G_FLAT)) {
								app.makeToast("Ground not clear", Toast.LENGTH_SHORT);
								break;
							}

							// Raked ground starts hidden; the farmer's rake job works toward it
							// after walking there.
							ObjRakedGround object = new ObjRakedGround(this);
							object.visible = false;
							this.save.chunks.globalSetObject(cx, cy, cz + 1, object);
							
							this.farmer.setupJob(this, object, ObjFarmer._TASK_RAKE);
							this.inventory.quickAccess.setSelected(this, null);
							break;
						case "pick axe":
							if (! result.isEmpty()) {
								app.makeToast("Ground not clear", Toast.LENGTH_SHORT);
								break;
							}
							
							if ((groundType != 2) && (groundType != 3)) {
								app.makeToast("Pick Axe too weak", Toast.LENGTH_SHORT);
								break;
							}
							
							ObjTarget co1 = new ObjTarget(this);
							this.save.chunks.globalSetObject(Math.round(hit.x), Math.round(hit.y), ((long) hit.z) + 1, co1);
							
							this.farmer.setupJob(this, co1, ObjFarmer._TASK_PICKAXE);
							this.inventory.quickAccess.setSelected(this, null);
							
							break;
						case "grass":
						case "dirt":
							if (! result.isEmpty()) {
								app.makeToast("Ground not clear", Toast.LENGTH_SHORT);
								break;
							}
							
							ObjTarget co2 = new ObjTarget(this);
							// The target remembers which bag, "grass" or "dirt", the farmer is
							// carrying.
							co2.itemName = s.name.toLowerCase(Locale.ENGLISH);
							this.save.chunks.globalSetObject(Math.round(hit.x), Math.round(hit.y), ((long) hit.z) + 1, co2);
							
							this.farmer.setupJob(this, co2, ObjFarmer._TASK_BAG);
							this.inventory.quickAccess.setSelected(this, null);
							this.inventory.quickAccess.setSelected(this, null);
							
							break;
						case "plant pot":
							if (! result.isEmpty()) {
								app.makeToast("Ground not clear", Toast.LENGTH_SHORT);
								break;
							}		
							
							if (this.save.chunks.globalGet(cx, cy, cz) != Chunk._G_FLAT) {
								app.makeToast("Ground not clear", Toast.LENGTH_SHORT);
								break;
							}
							ObjPlantPot pot = new ObjPlantPot(this);
							pot.visible = false;
							
							this.save.chunks.globalSetObject(cx, cy, -1.0, pot);
							
							this.farmer.setupJob(this, pot, ObjFarmer._TASK_SEED);
							this.inventory.quickAccess.setSelected(this, null);
							
							this.save.missions.onAction(this, "place", "Plant Pot");
							
							this.shadows.reCheckLights(this);
							break;
						case "oil lamp":
							if (this.save.chunks.globalGet(cx, cy, cz) != Chunk._G_FLAT) {
								app.makeToast("Ground not clear", Toast.LENGTH_SHORT);
								break;
							}
							// Lamps are consumed from the inventory immediately and placed without
							// a farmer job; nothing is placed if useItem fails.
							if (this.inventory.useItem(this, "Oil Lamp")) {
								ObjLamp lamp = new ObjLamp(this);

								this.save.missions.onAction(this, "place", "Oil Lamp");
								this.save.chunks.globalSetObject(hit.x, hit.y, hit.z + 1, lamp);							
								
								this.inventory.quickAccess.setSelected(this, null);
							}
							break;
						default:
							// These names are compared case-sensitively, unlike the switch cases.
							if (s.name.equals("Weed Killer")) {
								ObjTarget weedTarget = new ObjTarget(this);
								this.save.chunks.globalSetObject(Math.round(hit.x), Math.round(hit.y), ((long) hit.z) + 1, weedTarget);
								
								this.farmer.setupJob(this, weedTarget, ObjFarmer._TASK_PICKUP);
							} else if (s.name.equals("Chicken")) {
								if (this.inventory.useItem(this, s.name)) {
									ObjChicken chicken = new ObjChicken(this);
									this.save.chunks.globalSetObject(cx,cy, -1.0, chicken);
								}
							} else 	if ((s.type == Item._TYPE_GROUND_OBJECT) && s.name.contains("Sapling")) { // Tree
								if ((! result.isEmpty())) {
									app.makeToast("Ground not clear", Toast.LENGTH_SHORT);
									break;
								}
								// Because && binds tighter than ||, this rejects ground that is
								// not flat, or whose band is neither 2 nor 3.
								if ((this.save.chunks.globalGet(cx, cy, cz) != Chunk._G_FLAT) || (groundType != 2) &&(groundType != 3)) {
									app.makeToast("Ground not flat", Toast.LENGTH_SHORT);
									break;
								}

								// The tree type is the name without "sapling"; "Apple Sapling"
								// becomes "apple".
								String type = s.name.toLowerCase(Locale.ENGLISH).replace("sapling", "").trim();
								ObjTree tree = new ObjTree(this,type);
								tree.visible = false;
								this.save.chunks.globalSetObject(cx, cy, -1.0, tree);
								
								tree.treeScale = 0.5f;
								this.farmer.setupJob(this, tree, ObjFarmer._TASK_SEED);
								
								this.inventory.quickAccess.setSelected(this, null);
								
								this.shadows.reCheckLights(this);
							} else if (s.type == Item._TYPE_GROUND_DECOR) { // Decor or path
								if ((! result.isEmpty())) {
									for (ChunkObject o : result) {
										Log.e("beta", o.getClass().getName() + (o.object != null ? o.object.objname : "null") + o.getGlobalVector().toString());
									}
									
									app.makeToast("Ground not clear", Toast.LENGTH_SHORT);
									break;
								}
								
								// Paths skip the flatness check that other decor needs.
								if ((s.name.contains("Path"))) {
									if (this.inventory.useItem(this, s.name)) {
										new ObjPath(this, Math.round(hit.x), Math.round(hit.y), ((long) hit.z) + 1, s);

										this.save.missions.onAction(this, "place", s.name);
										
										this.inventory.quickAccess.setSelected(this, null);
									}
											
								} else {
									if (this.save.chunks.globalGet(cx, cy, cz) != Chunk._G_FLAT) {
										app.makeToast("Ground not flat", Toast.LENGTH_SHORT);
										break;
									}
									Log.e("beta", s.name);
									if (this.inventory.useItem(this, s.name)) {
										this.save.chunks.globalSetObject(cx, cy, -1.0, new ObjDecor(this, s));
										this.achievments.onAction(this, Achievements._ACTION_OTHER, "decor");
										
										this.inventory.quickAccess.setSelected(this, null);
									}
								}
							} else {
								// The fallback message points seed items to where they can be
								// used.
								String msg = "Cannot do this here, got the right thing selected?";
								if (s.type == Item._TYPE_FIELD_SEED)
									msg = "Use seed on raked ground.";
								
								if (s.type == Item._TYPE_VINE_SEED)
									msg = "Use seed on raked ground, with wood.";
								
								if (s.type == Item._TYPE_POT_SEED)
									msg = "Use this seed in a plant pot.";
								
								app.makeToast(msg, Toast.LENGTH_SHORT);
							}
							break;
					}
				}
			} else {
				ObjTarget co = new ObjTarget(this);
				this.save.chunks.globalSetObject(Math.round(hit.x), Math.round(hit.y), ((long) hit.z) + 1, co);
				
				this.farmer.setupJob(this, co, ObjFarmer._TASK_WALK);
			}
		}

		return false;
	}
	
	/**
	 * Adds a handler once; a duplicate is ignored. The snapshot array is rebuilt so it picks up
	 * the new handler on the next run.
	 */
	public void handlerRegister(BackgroundHandler handler) {
		if (! this.dynBackgroundHandlers.contains(handler)) {
			this.dynBackgroundHandlers.add(handler);
			this.backgroundHandlers = new BackgroundHandler[this.dynBackgroundHandlers.size()];
			this.dynBackgroundHandlers.toArray(this.backgroundHandlers);			
		}
	}
	
	/**
	 * Removing an unknown handler still rebuilds the array; an empty list sets it to null.
	 */
	public void handlerRemove(BackgroundHandler handler) {
		this.dynBackgroundHandlers.remove(handler);
		if (this.dynBackgroundHandlers.size() == 0) {
			this.backgroundHandlers = null;			
		} else {
			this.backgroundHandlers = new BackgroundHandler[this.dynBackgroundHandlers.size()];
			this.dynBackgroundHandlers.toArray(this.backgroundHandlers);
		}
	}
	
	private long handlerLastRun = -1;
	/**
	 * Speed is the elapsed milliseconds since the last run divided by 25, so a 50 ms gap gives
	 * 2.0. The first run, or a zero or negative gap, uses 1. With no handlers the timestamp resets
	 * to -1, so the first run after registering uses 1 rather than a long gap.
	 */
	public void handlerRun() {
		try {
			if (this.backgroundHandlers != null) {
				long dif = TIME - this.handlerLastRun;
				float speed;
				if ((this.handlerLastRun == -1) || (dif <= 0)) {
					speed = 1;
				} else {
					speed = dif / 25f;
				}
				// The null check is repeated because a handler may remove the last handler, which
				// sets the array to null mid-loop. A handler that removes itself (or one before it)
				// moves the next one down to its index, which is then read again. If a handler
				// throws, handlerLastRun is not updated, so the next run's speed covers both gaps.
				for (int i = 0; (this.backgroundHandlers != null) && (i < this.backgroundHandlers.length); i++) {
					BackgroundHandler handler = this.backgroundHandlers[i];
					handler.onHandle(this, speed);
					if ((this.backgroundHandlers != null) && (i < this.backgroundHandlers.length) && (this.backgroundHandlers[i] != handler))
						i--;
				}
				this.handlerLastRun = TIME;
			} else {
				this.handlerLastRun = -1;
			}
		} catch (Exception e) {
			Log.w("handlerRun", "Unable to access handler array.");
			e.printStackTrace();
		}
	}
}
