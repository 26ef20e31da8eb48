/*
 * Builds and runs the main menu form: a vertical list of buttons, each pairing a touch-only sprite
 * with a spinning 3D icon and a caption, plus a Google Play Games badge in the top-right corner.
 * The constructor builds the layout, and draw rebuilds it once a farmer appears so that a Resume
 * Game row gets added. Each frame, draw spins the icons and swaps the badge icon when the games
 * client connects or disconnects. onTouch3d turns the lowercased name of the hit sprite into an
 * action: switching form, opening achievements, toggling the games sign-in or finishing the
 * activity.
 */
package hma.farmcraft;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Gravity;

import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

import hma.gameengine.Buffers;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Sprite;
import hma.gameengine.GL2Vector;
import hma.gameengine.forms.GL2Form;
import hma.gameengine.forms.GL2Label;
import hma.gameengine.forms.GL2Layout;
import hma.gameengine.forms.GL2ObjectBox;
import hma.gameengine.forms.GL2PictureBox;
import hma.gameengine.forms.GL2Spacer;

import java.util.Locale;

public class FormMenu extends GL2Form implements GL2Input.GL2InputEventHandler
{
	private GL2Sprite gamesBack;
	private GL2Sprite gamesIcon;
	private float gamesOffsetX;
	private float gamesOffsetY;
	/**
	 * One vector shared by every button's 3D object, so advancing it once per frame in draw spins
	 * all icons in step.
	 */
	private GL2Vector rotate = new GL2Vector();
	/**
	 * Last seen games connection state; draw swaps the icon texture only when this differs from
	 * the client's state.
	 */
	private boolean gamesOffline = true;

	/**
	 * Records whether the layout includes a Resume Game row; draw compares it with the renderer's
	 * farmer to know when to rebuild.
	 */
	private boolean resume = false;
	public FormMenu( AppRenderer r )
	{
		// Sets up the form frame and background tiles first; init then fills container with the
		// button layout.
		init( r, formWidth, formHeight, GL2Sprite.getTextureFan( 0, 1, 0, 1 ), Buffers.getTbFan( 3, 1, 16, 16 ), Buffers.getTbFan( 8, 4, 16, 16 ) );
		init(r);
	}

	private void init(AppRenderer r)
	{
		GL2Layout layout = new GL2Layout( r, true );
		GL2Layout layoutInner = new GL2Layout( r, false );

		layout.add(new GL2Spacer(r, 0, -32f* r.GL_PER_DP2*3)); // push buttons down

		// The Resume Game row is only added when the renderer already holds a farmer.
		resume = (r.farmer!=null);
		if(resume) layout.add(addButton(r,"Resume Game", "clock.obj"));
		layout.add(addButton(r,"New Game", "world.obj"));
		layout.add(addButton(r,"Load Game", "loadgame.obj"));
		layout.add(addButton(r,"Achievements", "trophy.obj"));
		layout.add(addButton(r,"Exit Game", "exit.obj"));

		container = layout;

		// The badge quad is 128 by 64 dp-units; each offset is padding plus a half-size, so the
		// badge centre sits fully inside the top-right corner.
		float hw = 64f * r.GL_PER_DP2;
		float hh = 32f * r.GL_PER_DP2;
		gamesOffsetX = padding + hw;
		gamesOffsetY = padding + hh;

		gamesBack = GL2Sprite.CreateSprite( "gamesback", "games.png", GL2Sprite.getPlaneFanXY( -hw, hw, -hh, hh ), Buffers.getTbFan( 1, 1, 2, 2 ), 1, 150 );
		gamesBack.parentClass = this;

		float iconSize = 24f;
		hw = iconSize * r.GL_PER_DP2;
		hh = iconSize * r.GL_PER_DP2;
		float topPadding = 10f * r.GL_PER_DP2;
		// The icon starts on tile (1,2) of games.png, the same tile draw restores on disconnect,
		// matching gamesOffline starting true.
		gamesIcon = GL2Sprite.CreateSprite( "gamesicon", "games.png", GL2Sprite.getPlaneFanXY( -hw, hw, topPadding - hh, topPadding + hh ), Buffers.getTbFan( 1, 2, 2, 2 ), 1, 150 );
	};
	private GL2Layout addButton(AppRenderer r, String caption, String objname)
	{
		float w = 42f * r.GL_PER_DP2;
		float h = 42f * r.GL_PER_DP2;

		RectF bounds = new RectF(0, 0, w, h);

		// The sprite name is the lowercased caption, which is the key onTouch3d switches on, e.g.
		// "Load Game" becomes "load game"; width 6w makes the touch area cover icon and label.
		GL2Sprite hitTest = GL2Sprite.CreateSprite(caption.toLowerCase(Locale.ENGLISH), "toolbarback.png",
				GL2Sprite.getPlaneFanXY(0, w * 6, -h / 2, h / 2),
				GL2Sprite.getTextureFan(), 1, 200);
		hitTest.hitOnly = true;
		hitTest.parentClass = this;

		GL2Layout row = new GL2Layout(r, false);

		GL2Object obj = r.getObject(r,objname,null);
		obj.pos = new GL2Vector(w/2,-h/2,0);
		GL2ObjectBox objbox = new GL2ObjectBox(r, obj);
		objbox.objectBounds = bounds;
		obj.rotate = rotate;

		GL2PictureBox pic = new GL2PictureBox(r, hitTest);
		row.add(pic);
		// Zero width keeps the hit sprite from pushing the icon and label right, so it lies
		// underneath them.
		pic.setWidth(0);
		row.add(objbox);

		GL2Label label = new GL2Label(r, caption);
		row.add(label);

		return row;
	}
	@Override
	public void draw( GL2Renderer renderer )
	{
		AppRenderer r = (AppRenderer)renderer;
		if (resume == false && r.farmer != null) { // resume game button didnt shown yet
			init(r); // refresh menu
		}

		// Advances the shared rotation one degree per frame; the wrap test uses the value before
		// the increment.
		float y = rotate.y;
		rotate.y++;
		if (y > 360) rotate.y -= 360;

		super.draw( renderer );
		if( gamesOffline && r.app.mGoogleApiClient.isConnected() )
		{
			gamesOffline = false;
			gamesIcon.tb = Buffers.getTbFan( 2, 1, 2, 2 );
		}
		else if( !gamesOffline && !r.app.mGoogleApiClient.isConnected() )
		{
			gamesOffline = true;
			gamesIcon.tb = Buffers.getTbFan( 1, 2, 2, 2 );
		}


		String s = (gamesOffline ? "Offline" : r.app.displayName);

		renderer.matrixPush();

		// Moves the origin to the badge centre; the caption is then drawn 16 dp-units lower and
		// squeezed to 70% width.
		Matrix.translateM( renderer.activeMatrix, 0, renderer.GL_HALF_WIDTH - gamesOffsetX, renderer.GL_HALF_HEIGHT - gamesOffsetY, 0 );
		renderer.publishMatrix();
		gamesBack.draw( renderer );
		gamesIcon.draw( renderer );

		Matrix.translateM( renderer.activeMatrix, 0, 0, -16* r.GL_PER_DP2, 0 );
		Matrix.scaleM( renderer.activeMatrix, 0, .7f, 1, 1 );
		renderer.font.drawLabel( renderer, s, Gravity.CENTER );

		renderer.matrixPop();
	}

	@Override
	public RectF measure( GL2Renderer renderer ) {
		return null;
	}

	@Override
	public boolean onTouch3d(GL2Renderer renderer, GL2Input.GestureEvent event)
	{
		boolean r = false;	// false if the event wasnt handled

		AppRenderer ar = (AppRenderer)renderer;
		// Any named hit counts as handled, even a name that no case matches.
		if (event.hitObjectName != null) {
			Log.e("hit",event.hitObjectName);

			switch(event.hitObjectName.toLowerCase(Locale.ENGLISH))
			{
				case "gamesback":
					// When connected, a tap stores local achievement mode under "achievementmode",
					// sets the local state and signs out; when disconnected, it starts a
					// connection.
					if( ar.app.mGoogleApiClient.isConnected() )
					{
						SharedPreferences sharedPref = ar.app.getPreferences( Context.MODE_PRIVATE );
						SharedPreferences.Editor e = sharedPref.edit();
						e.putString( "achievementmode", "local" );
						e.apply();
						ar.achievments.state = Achievements._LOCAL_PLAY;

						Plus.AccountApi.clearDefaultAccount( ar.app.mGoogleApiClient );
						ar.app.mGoogleApiClient.disconnect();
					}
					else
						ar.app.mGoogleApiClient.connect();
					break;
				case "achievements":
					App app = (App)renderer.context;  // app context
					Intent it;
					// Offline shows the local achievements activity, online the Games achievements
					// screen; both start with request code 21.
					if( gamesOffline )
						it = new Intent( app, AppAchievments.class );
					else
						it = Games.Achievements.getAchievementsIntent( app.mGoogleApiClient );

					app.startActivityForResult( it, 21 );
					break;
				// A tap outside the buttons acts like Resume Game: clearing the form returns to
				// play, and auto-rotation stops if a farmer exists.
				case "hitscreen":
				case "resume game":
					ar.form = null; // dont show the menu anymore
					if(ar.farmer!=null) {
						ar.autoRotate=false;
					}
					break;
				case "new game":
					ar.form = new FormNew(ar);
					break;
				case "load game":
					ar.form = new FormLoad(ar);
					break;
				case "exit game":
					((Activity)ar.context).finish();
					break;
			}

			r = true;
		}

		return r;
	}

	/**
	 * Sets screenshot to 2, then polls every millisecond for up to 500 ms until the renderer
	 * resets it to 0. It then saves to the current save filename and finishes the activity, saving
	 * even when the wait times out.
	 */
	private static class SaveAndExit implements Runnable {
		AppRenderer r;

		public SaveAndExit(AppRenderer r) {
			this.r = r;
		}

		@Override
		public void run() {
			// save screenshot and save map
			try {
				r.screenshot = 2; // Generate Screenshot
				long TIMEOUT = System.currentTimeMillis() + 500;
				while (r.screenshot != 0 && System.currentTimeMillis() < TIMEOUT)
					Thread.sleep(1);
			} catch (Exception e) { e.printStackTrace(); }

			r.save.save(r, r.save.filename);

			((Activity) r.context).finish();
		}
	}
}
