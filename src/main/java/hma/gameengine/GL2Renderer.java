/*
 * Base renderer for a GLSurfaceView that owns the OpenGL ES 2 shader programs, a 16-slot
 * model-view matrix stack, the projection matrix, screen metrics and a queue of touch events.
 * onTouch2d pushes touches and the start of each onDrawFrame drains them, and both queue methods
 * are synchronized so these can run on different threads. onSurfaceChanged derives the metrics
 * through setupScreen and calls the subclass onCreate. onDrawFrame binds "mainprogram", which
 * createProgram must have registered first. It then draws either the GL2Screen stack or the
 * subclass frame, and sleeps to cap the rate at maxFPS.
 */
package hma.gameengine;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import hma.chunkengine.PhysicsObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GL2Renderer implements GLSurfaceView.Renderer, GL2Input.GL2InputEventHandler {

	/**
	 * One folded touch action and its view coordinates, held in the queue until the next frame
	 * drains it.
	 */
	private static class TouchEvent {
		int action;
		float eventX;
		float eventY;

		public TouchEvent(int action, float eventX, float eventY) {
			super();
			this.action = action;
			this.eventX = eventX;
			this.eventY = eventY;
		}
	}

	/**
	 * Static, so every renderer instance shares it; onDrawFrame sets elapsedtime to the
	 * milliseconds since the previous frame.
	 */
	public static long TIME = System.currentTimeMillis();
	public static long elapsedtime = 0;

	/**
	 * Stays 1.0 when the device size class matches none of the four cases checked in the
	 * constructor.
	 */
	public float SCREEN_SIZE = 1.0f;
	public float GL_ASPECT;
	public float GL_HALF_WIDTH;
	public float GL_HALF_HEIGHT;
	public float LOGICAL_DENSITY;
	/**
	 * GL units per density-independent pixel on the z = -1 plane; setupScreen gives an example.
	 */
	public float GL_PER_DP;
	public float GL_PER_DP2;
	
	public int[] viewPort;
	/**
	 * After updateRay this holds the ray direction (far point minus near point), not the far point
	 * itself.
	 */
	public float[] rayFar;
	/**
	 * After updateRay this holds the unprojected near point, the ray origin.
	 */
	public float[] rayClose;
	public int SCREEN_WIDTH;
	public int SCREEN_HEIGHT;

	public float[] matProjection = new float[16];
	
	/**
	 * These handles are looked up again on every useProgram call, and hold -1 when the current
	 * program lacks that name.
	 */
	public int aPositionHandle;
	public int aColorHandle;
	public int aTexHandle;
	public int aMVPMatrixHandle;
	public int aPRJMatrixHandle;
	public int aTexture;
	public int aDayLight;
	public int aHasColor;
	public int aLights;
	public int aLightCount;
	
	// OBJECT KEYED
	private Hashtable<String, GL2Object> objectCache = new Hashtable<String, GL2Object>();
	/**
	 * Only the name key is checked, so a later call with a different objectname still returns the
	 * object first cached under that name.
	 */
	public long objectIdCounter = 0;
	
	/**
	 * 16 slots of 16 floats, so the pointer can rise from 0 to 15; a 16th push past matrixIdentity
	 * indexes outside the array and throws.
	 */
	private float[][] matrixStack;
	
	/**
	 * Aliases one slot of matrixStack, so writes to it change that slot directly.
	 */
	public float[] activeMatrix;
	public int activeProgram;
	/**
	 * A 3x3 identity, uploaded to uTEXMatrix every frame.
	 */
	public float[] texMatrix;
	public int aTEXMatrix;
	private int matrixStackPointer;

	// PHYSICS
	public PhysicsObject collisionLast = null;
	
	// CLASS
	public Context context;
	public GL2Tex tex;
	public GL2Font font;
	public GL2Input input;
	
	private boolean mFirstDraw;
	private boolean mSurfaceCreated;
	/**
	 * -1 means no size is known yet, so the next onSurfaceChanged always counts as a change.
	 */
	private int mWidth;
	private int mHeight;
	
	/**
	 * Starting at -1 makes the first frame's elapsed time huge, so the first frame never sleeps.
	 */
	private long mLastFrame = -1;
	private long mTotalDelay = 0;
	
	/**
	 * Gives an integer frame budget of 1000 / maxFPS, which is 25 ms at 40; a value of 0 would
	 * divide by zero.
	 */
	public int maxFPS = 40;
	private long mLastTime;
	private int mFPS;
	
	public boolean lock = false;
	public int loggedFPS = 0;
	public int loggedDelay = 0;
	
	
	// MAP VARIABLES
	
	public int aLightPosUniform;
	public int aShadowProjMatrixUniform;
	public int aShadowTexture;
	public int aMapStepXUniform;
	public int aMapStepYUniform;

	// ENGINE VARS
	private Hashtable<String, Integer> programs = new Hashtable<String, Integer>();

	/**
	 * Density and size class are read here, before any surface exists, because setupScreen later
	 * needs LOGICAL_DENSITY and SCREEN_SIZE.
	 */
	public GL2Renderer(Context context) {

		this.matrixStack = new float[16][16];
		this.activeMatrix = matrixStack[0];
		this.texMatrix = new float[] { 1,0,0, 0,1,0, 0,0,1 };
		this.matrixStackPointer = 0;

		this.rayFar = new float[4];
		this.rayClose = new float[4];
		this.viewPort = new int[4];
		this.screens = null;

		this.eventQueue = new LinkedList<GL2Renderer.TouchEvent>();

		this.context = context;
		this.mFirstDraw = true;
		this.mSurfaceCreated = false;
		this.mWidth = -1;
		this.mHeight = -1;
		this.mLastTime = System.currentTimeMillis();
		this.mFPS = 0;

		input = new GL2Input();
		tex = new GL2Tex();

		// logical density is required for 2D rendering
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		// Android's baseline is 160 dpi, so a 480 dpi display gives 3.0.
		LOGICAL_DENSITY = dm.densityDpi / 160.0f;

		// screen size class scales 2D layout
		int screenSize = context.getResources().getConfiguration().screenLayout;
		// The mask keeps only the size-class bits of screenLayout.
		if ((screenSize & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			// layout_size="large" 
			SCREEN_SIZE = 1.1f;
		} else if ((screenSize & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			// layout_size="normal"
			SCREEN_SIZE = 1.0f;
		} else if ((screenSize & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			// layout_size="small" 
			SCREEN_SIZE = 0.9f;
		} else if ((screenSize & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			// layout_size="xlarge"
			SCREEN_SIZE = 1.15f;
		}

		Typeface type = Typeface.createFromAsset(context.getAssets(),
				"font/verdana.ttf");
		this.font = new GL2Font(this, "mainfont", 20, GL2Font.SPACING.DP2,
				Color.WHITE, type);
		this.font.transparent = true;
	}

	// stack of screens
	public GL2Screen[] screens;
	/**
	 * The top of the stack is the last array element; this is null when no screens exist.
	 */
	public GL2Screen activeScreen() {
		return this.screens == null ? null : this.screens[this.screens.length - 1];
	}

	/**
	 * A cache miss loads the object with -1 as the last argument, logs the name and stores the
	 * result; later calls return that same instance.
	 */
	public GL2Object getObject(GL2Renderer renderer, String name, String objectname) {
		GL2Object object;
		if(this.objectCache.containsKey(name)) {
			object = this.objectCache.get(name);
		} else {
			object = GL2Object.Load(renderer, name, objectname, -1);
			Log.e("getObject", "" + name);
			this.objectCache.put(name, object);
		}
		return object;
	}
	
	/**
	 * For portrait 1080x1920, the FOV is 100, so the half-height is tan(50°) ≈ 1.192. With aspect
	 * 0.5625, the half-width is ≈ 0.670. At 480 dpi, GL_PER_DP ≈ 3 * (1.341 / 1080) ≈ 0.00372.
	 */
	public void setupScreen(int w, int h) {
		this.viewPort[0] = 0;
		this.viewPort[1] = 0;
		this.viewPort[2] = w;
		this.viewPort[3] = h;

		this.SCREEN_WIDTH = w;
		this.SCREEN_HEIGHT = h;
		// Landscape uses 60 degrees; portrait and square screens use 100.
		float renderFOV = (this.SCREEN_WIDTH > this.SCREEN_HEIGHT ? 60.0f : 100.0f);
		this.GL_ASPECT = (float) this.SCREEN_WIDTH / this.SCREEN_HEIGHT;
		this.GL_HALF_HEIGHT = (float) Math.tan(Math
				.toRadians(0.5f * renderFOV));
		this.GL_HALF_WIDTH = this.GL_HALF_HEIGHT * this.GL_ASPECT;
		this.GL_PER_DP = this.LOGICAL_DENSITY
				* ((2 * GL_HALF_WIDTH) / this.SCREEN_WIDTH);
		this.GL_PER_DP2 = this.GL_PER_DP * this.SCREEN_SIZE;
		setupMatProjection();
		return;
	}

	/**
	 * Reads GL_ASPECT, so setupScreen must have set it first; the near plane is 0.01 and the far
	 * plane is 7.0.
	 */
	public void setupMatProjection() {
		// field of view depends on orientation
		float renderFOV = (this.SCREEN_WIDTH > this.SCREEN_HEIGHT ? 60.0f : 100.0f);
		Matrix.perspectiveM(this.matProjection, 0, renderFOV, this.GL_ASPECT,
				0.01f, 7.0f);
	}

	/**
	 * The name must already be registered by createProgram; an unknown name makes programs.get
	 * return null, and unboxing it into int throws NullPointerException.
	 */
	public int useProgram(String name) {
		final int programId = programs.get(name);
		this.activeProgram = programId;
		GLES20.glUseProgram(programId);

		this.aLightPosUniform = GLES20.glGetUniformLocation(this.activeProgram, "uLightPos");
		this.aShadowProjMatrixUniform = GLES20.glGetUniformLocation(this.activeProgram, "uShadowProjMatrix");
		this.aShadowTexture = GLES20.glGetUniformLocation(this.activeProgram, "uShadowTexture");
		this.aMapStepXUniform = GLES20.glGetUniformLocation(this.activeProgram, "uxPixelOffset");
		this.aMapStepYUniform = GLES20.glGetUniformLocation(this.activeProgram, "uyPixelOffset");
		
		aPositionHandle = GLES20.glGetAttribLocation(programId, "vPosition");
		aColorHandle = GLES20.glGetAttribLocation(programId, "vColor");
		aTexHandle = GLES20.glGetAttribLocation(programId, "vTexCoord");
		aHasColor = GLES20.glGetUniformLocation(programId, "hasColor");
		aLights = GLES20.glGetUniformLocation(programId, "lights");
		aLightCount = GLES20.glGetUniformLocation(programId, "lightCount");
		aPRJMatrixHandle = GLES20.glGetUniformLocation(programId, "uPRJMatrix");
		aDayLight = GLES20.glGetUniformLocation(programId, "dayLight");
		aMVPMatrixHandle = GLES20.glGetUniformLocation(programId, "uMVPMatrix");
		aTexture = GLES20.glGetUniformLocation(programId, "uTexture");
		aTEXMatrix = GLES20.glGetUniformLocation(programId, "uTEXMatrix");
		return programId;
	}

	/**
	 * Y is flipped because view coordinates grow downward while GL window coordinates grow upward.
	 * Points at window depths 0.1 and 0.9 are unprojected, and each is divided by w when w is
	 * nonzero.
	 */
	public void updateRay(float x, float y, float[] matModelView,
			float[] matProjection) {
		GLU.gluUnProject(x, SCREEN_HEIGHT - y, 0.9f, matModelView, 0,
				matProjection, 0, this.viewPort, 0, this.rayFar, 0);
		if (this.rayFar[3] != 0) {
			this.rayFar[0] /= this.rayFar[3];
			this.rayFar[1] /= this.rayFar[3];
			this.rayFar[2] /= this.rayFar[3];
		}

		GLU.gluUnProject(x, SCREEN_HEIGHT - y, 0.1f, matModelView, 0,
				matProjection, 0, this.viewPort, 0, this.rayClose, 0);
		if (this.rayClose[3] != 0) {
			this.rayClose[0] /= this.rayClose[3];
			this.rayClose[1] /= this.rayClose[3];
			this.rayClose[2] /= this.rayClose[3];
		}

		// ray end - ray start = ray direction
		this.rayFar[0] -= this.rayClose[0];
		this.rayFar[1] -= this.rayClose[1];
		this.rayFar[2] -= this.rayClose[2];
	}

	/**
	 * A compile failure in either shader logs the info log and ends the process. On success the
	 * program is linked, stored under key and made current through useProgram, so all handles
	 * describe the new program.
	 */
	public int createProgram(String key, String vertexShaderCode,
			String fragmentShaderCode) {

		final int programId = GLES20.glCreateProgram();

		int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
		GLES20.glShaderSource(vertexShader, vertexShaderCode);
		GLES20.glCompileShader(vertexShader);
		GLES20.glAttachShader(programId, vertexShader);

		// The same one-element array is reused for the fragment shader status.
		final int[] compileStatus = new int[1];
		GLES20.glGetShaderiv(vertexShader, GLES20.GL_COMPILE_STATUS,
				compileStatus, 0);

		if (compileStatus[0] == 0) {
			Log.e("GL2Renderer", "createProgram could not compile vertex shader:"
					+ GLES20.glGetShaderInfoLog(vertexShader));
			System.exit(0);
		}

		int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
		GLES20.glShaderSource(fragmentShader, fragmentShaderCode);
		GLES20.glCompileShader(fragmentShader);
		GLES20.glAttachShader(programId, fragmentShader);

		GLES20.glGetShaderiv(fragmentShader, GLES20.GL_COMPILE_STATUS,
				compileStatus, 0);

		if (compileStatus[0] == 0) {
			Log.e("GL2Renderer", "createProgram could not compile fragment shader:"
					+ GLES20.glGetShaderInfoLog(fragmentShader));
			System.exit(0);
		}

		GLES20.glLinkProgram(programId);

		programs.put(key, programId);

		useProgram(key);

		return programId;
	}

	/**
	 * Starting the depth over at zero means the next matrixPush writes slot 1 again, so call this
	 * before each frame's pushes.
	 */
	public void matrixIdentity() {
		this.matrixStackPointer = 0;
		Matrix.setIdentityM(this.activeMatrix, 0);
	}

	/**
	 * The current matrix is copied into the next slot before that slot becomes active, so changes
	 * made after a push are undone by the matching matrixPop.
	 */
	public void matrixPush() {
		System.arraycopy(this.activeMatrix, 0,
				this.matrixStack[++this.matrixStackPointer], 0, 16);
		this.activeMatrix = this.matrixStack[matrixStackPointer];
	}

	/**
	 * Nothing is copied; the previous slot becomes active again, and popping at depth 0 indexes -1
	 * and throws.
	 */
	public void matrixPop() {
		this.activeMatrix = this.matrixStack[--this.matrixStackPointer];
	}

	/**
	 * Uploads to the uMVPMatrix handle of whichever program useProgram last bound.
	 */
	public void publishMatrix() {
		GLES20.glUniformMatrix4fv(aMVPMatrixHandle, 1, false, activeMatrix, 0);
	}
	
	/**
	 * The size is cleared so the following onSurfaceChanged rebuilds everything for the new
	 * context even when the dimensions are unchanged.
	 */
	@Override
	public void onSurfaceCreated(GL10 notused, EGLConfig config) {
		Log.i("farmcraft", "Surface created.");
		this.mSurfaceCreated = true;
		this.mWidth = -1;
		this.mHeight = -1;
	}
	
	@Override
	public void onSurfaceChanged(GL10 notused, int width, int height) {
		if (this.mSurfaceCreated || (width != this.mWidth)
				|| (height != this.mHeight)) {
			String text = "Surface changed width:" + width + " height:"
					+ height;
			if (this.mSurfaceCreated) {
				text += " context lost.";
			} else {
				text += ".";
			}
			Log.i("farmcraft", text);
			this.mWidth = width;
			this.mHeight = height;

			// Cleared before onCreate, so both onCreate calls below always receive restored =
			// false.
			this.mSurfaceCreated = false;

			setupScreen(this.mWidth, this.mHeight);

			onCreate(this.mWidth, this.mHeight, this.mSurfaceCreated);
			if(this.activeScreen() != null) this.activeScreen().onCreate(this, width, height, false);
			
		} else {
			Log.i("farmcraft", "Surface changed but already handled.");
		}
	}

	/**
	 * Writes the dayLight uniform of the current program.
	 */
	public void setColour(float red, float green, float blue, float alpha) {
		GLES20.glUniform4f(aDayLight, red, green, blue, alpha);
	}

	@Override
	public void onDrawFrame(GL10 notused) {

		// Draining here runs each queued touch on the render thread, before this frame draws.
		TouchEvent touchEvent = popEvent(); // pop event from queue
		while (touchEvent != null) {
			onMultiTouch(touchEvent.action, touchEvent.eventX, touchEvent.eventY);
			touchEvent = popEvent(); // pop next event from queue
		}
			
		if (this.input != null) this.input.draw();

		long systemTime = System.currentTimeMillis();
		elapsedtime = systemTime - TIME;
		TIME = systemTime;

		GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		useProgram("mainprogram");

		GLES20.glUniformMatrix4fv(aPRJMatrixHandle, 1, false, matProjection, 0);
		GLES20.glUniform1i(aHasColor, 0);
		GLES20.glUniformMatrix3fv(aTEXMatrix, 1, false, texMatrix, 0);

		// With screens present, the screen stack draws; otherwise the subclass
		// onDrawFrame(boolean) draws the whole frame.
		if(this.screens != null) {
			
			GLES20.glUniform4f(aDayLight, 1, 1, 1, 1);
			
			// TEXTURING: turn off z buffer
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			// TEXTURING: select unit 0
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

			this.matrixIdentity();
			// Moving to z = -1 puts 2D drawing on the plane where the visible half-extents are
			// exactly GL_HALF_WIDTH and GL_HALF_HEIGHT.
			Matrix.translateM(this.activeMatrix, 0, 0, 0, -1);
			this.publishMatrix();
			
			// draw from the top screen down until a full screen one is reached
			GL2Screen screen = this.activeScreen();
			// Starting from the top screen, each screen draws and gets input, then its parent is
			// drawn, until a full-screen one or the bottom of the stack ends the loop.
			do {
				
				screen.onDraw(this);
				if(this.input != null) this.input.getEvents(this, screen);
				if(screen.isFullScreen()) break;
				screen = screen.parent;
			} while(screen != null);
			
		} else {
			onDrawFrame(this.mFirstDraw);
			if(this.input != null) this.input.getEvents(this, this);
		}

		this.mFPS++;
		long now = System.currentTimeMillis();
		// At maxFPS 40 the budget is 25 ms. If 10 ms have passed since the last frame ended, sleep
		// is 15 and the thread sleeps 14 ms, which is added to mTotalDelay.
		long sleep = (1000 / this.maxFPS) - (now - this.mLastFrame);
		if (sleep > 1) {
			try {
				this.mTotalDelay += sleep - 1;
				Thread.sleep(sleep - 1);
			} catch (Exception e) {
				Log.e("GL2Renderer.onDrawFrame", "Unable to delay frame");
			}
			this.mLastFrame = System.currentTimeMillis();
		} else {
			this.mLastFrame = now;
		}

		// mFPS is at least 1 here because it was incremented above, so the average delay never
		// divides by zero.
		if (now - this.mLastTime >= 1000) {
			this.loggedFPS = this.mFPS;
			this.loggedDelay = (int) (this.mTotalDelay / this.mFPS);
			
			Log.i("farmcraft", "FPS: " + this.mFPS + ", AvgDelay:"
					+ (this.mTotalDelay / this.mFPS));
			this.mFPS = 0;
			this.mLastTime = now;
			this.mTotalDelay = 0;
		}

		if (this.mFirstDraw) {
			this.mFirstDraw = false;
		}

	}

	/* draw event handlers */

	public abstract boolean onMultiTouch(int action, float x, float y);

	/**
	 * Receives restored = false in every call made by onSurfaceChanged.
	 */
	public abstract void onCreate(int width, int height, boolean restored);

	/**
	 * Called only while there are no screens; firstDraw is true only on the first frame.
	 */
	public abstract void onDrawFrame(boolean firstDraw);

	/**
	 * Returns the frames counted so far in the current second; loggedFPS holds the last full
	 * second's count.
	 */
	public int getFPS() {
		return this.mFPS;
	}
	
	// input events
	private LinkedList<TouchEvent> eventQueue;

	/**
	 * Pointer down and up actions are folded into plain DOWN and UP and queued for the next frame;
	 * the method always returns false. For a second finger down on API 8+, masking leaves
	 * ACTION_POINTER_DOWN, which becomes DOWN, and getActionIndex gives pointer 1.
	 */
	public boolean onTouch2d(MotionEvent event) {
		int action = event.getAction();
		int pointerIndex = 0;
		// On these old API levels only the first two pointers are told apart, by comparing against
		// the raw action constants.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
			// API 7
			if (action == MotionEvent.ACTION_POINTER_UP)
				action = MotionEvent.ACTION_UP;
			if (action == MotionEvent.ACTION_POINTER_2_UP) {
				action = MotionEvent.ACTION_UP;
				pointerIndex = 1;
			}
			if (action == MotionEvent.ACTION_POINTER_DOWN)
				action = MotionEvent.ACTION_DOWN;
			if (action == MotionEvent.ACTION_POINTER_2_DOWN) {
				action = MotionEvent.ACTION_DOWN;
				pointerIndex = 1;
			}
		} else {
			// API 8+
			// The pointer index is masked out, so a third or later finger folds too.
			action = action & MotionEvent.ACTION_MASK;
			if (action == MotionEvent.ACTION_POINTER_DOWN
					|| action == MotionEvent.ACTION_POINTER_2_DOWN) {
				action = MotionEvent.ACTION_DOWN;
			}
			if (action == MotionEvent.ACTION_POINTER_UP
					|| action == MotionEvent.ACTION_POINTER_2_UP) {
				action = MotionEvent.ACTION_UP;
			}
			pointerIndex = event.getActionIndex();
		}

		// A MOVE carries every pointer, so one MOVE event is queued per pointer in the same order.
		if (action == MotionEvent.ACTION_MOVE) {
			for (int i = 0; i < event.getPointerCount(); i++) {
				float x2 = event.getX(i);
				float y2 = event.getY(i);
				pushEvent(new TouchEvent(action, x2, y2));
			}
		} else {
			float x = event.getX(pointerIndex);
			float y = event.getY(pointerIndex);
			pushEvent(new TouchEvent(action, x, y));
		}

		return false;
	}


	
	public void onResume() {
		
	}
	
	// event queue
	private synchronized void pushEvent(TouchEvent event) {
		// Synchronized together with popEvent; the queue is unbounded.
		this.eventQueue.add(event);
	}

	private synchronized TouchEvent popEvent() {
		return this.eventQueue.isEmpty() ? null : this.eventQueue
				.pollFirst();
	}


	// util: scanning for storage
	public boolean fileExists(String filename) {
		// Assets are checked first. If the asset is missing, a name containing "/" is tested as a
		// file under getFilesDir, and any other name is opened with openFileInput.
		boolean exists = false;
		InputStream istream = null;
		try {
			istream = this.context.getAssets().open(filename);
			istream.close();
		} catch (IOException e) {
			if(filename.contains("/")) {
				File f = new File(this.context.getFilesDir(), filename);
				if (f.isFile()) return true;
			} else {
				try {
					istream = this.context.openFileInput(filename);
					istream.close();
				} catch (Exception f) {
					return false;
				}
			}
		}
		// istream is non-null only after an open succeeded; the "/" branch returns early on
		// success and otherwise leaves it null, giving false.
		exists = (istream == null ? false : true);
		return exists;
	}
	
	/**
	 * Sizes the buffer with available(), fills it with a single read and decodes it with the
	 * default charset; any exception prints a stack trace and returns null.
	 */
	public String loadRawResource(final Context pContext,
			final int pResourceID) {
		String result = null;

		try {
			final InputStream inputStream = pContext.getResources()
					.openRawResource(pResourceID);
			final byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();
			result = new String(buffer);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
