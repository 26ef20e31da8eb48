/*
 * Runs the game as a fullscreen activity that hosts a GLSurfaceView with an OpenGL ES 2 context
 * drawn by an AppRenderer. On creation it logs memory figures, removes the title bar and builds
 * the view. setupContext applies the music volume stream and immersive system UI flags when the
 * activity is created or resumed, and again half a second after window focus returns.
 */
package hma.gameengine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import hma.farmcraft.AppRenderer;

public class GLApp extends Activity {

	private GLSurfaceView mGLView;
	public GL2Renderer renderer;
	public boolean immersiveMode = true;
	public boolean volumeControlMusic = true;

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        int memoryClass = activityManager.getMemoryClass();


		// availMem is given in bytes, so dividing by 1048576 gives whole mebibytes.
		long availMb = mi.availMem / 1048576L;
		long freePercent = -1;
		// totalMem exists only from API 16 onward, so on older devices the percentage stays at -1.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
			freePercent = (int) ((float)mi.availMem/mi.totalMem * 100);

		Log.i("App.onCreate","--------------------------------------");
		Log.i("App.onCreate","GameEngine. By: Jordan Doe");
		Log.i("App.onCreate","System state:");
		Log.i("App.onCreate","System Memory: "+availMb+"mb, "+freePercent+"% free.");
		Log.i("App.onCreate","Memory reserved for CastleCraft: "+memoryClass+"mb.");
		Log.i("App.onCreate","--------------------------------------");

        // A window feature must be requested before setContentView is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        mGLView = new GLSurfaceView(this);
        // The client version has to be set before setRenderer, or the context is not created as ES
        // 2.
        mGLView.setEGLContextClientVersion(2);
        mGLView.setPreserveEGLContextOnPause(true);
        
        mGLView.setRenderer(renderer = new AppRenderer(this));
        setupContext(false);
        
        setContentView(mGLView);
        
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Applies the flags through a delayed post, not at once, so they are set again once
			// focus has been regained.
			setupContext(true);
		}
	}
	
	private Runnable setupContextDelayed = new Runnable() {
		@Override
		public void run() {
			setupContext(false);
		}
	};
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setupContext(boolean delay) {
		if (volumeControlMusic)
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Immersive flags exist only from API 19 onward, so older devices keep just the fullscreen
		// window flag.
		if (immersiveMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (!delay)
				mGLView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			else
				new Handler().postDelayed(setupContextDelayed, 500);
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Also reapplies the UI flags on each resume, then resumes the GL thread before the
        // renderer.
        if (mGLView != null)
        {
        	setupContext(false);
	        mGLView.onResume();
	        renderer.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mGLView != null)
	        mGLView.onPause();
    }

    /**
     * Posts to the UI thread so it can be called from other threads, such as the GL render thread.
     */
    public void makeToast(final String bread, final int duration) {
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(GLApp.this, bread, duration).show();
			}
		});
    }
}
