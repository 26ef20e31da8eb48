/*
 * Shows a confirmation window that offers to skip the rest of the current day or night by using an
 * inventory item. draw paints a full-screen backdrop, a close button, the window, a message giving
 * the seconds to be skipped, and an OK button. onTouch3d consumes the item on OK and moves the sun
 * angle forward, and any tap closes the form and clears the quick-access selection.
 */
package hma.farmcraft;

import android.graphics.RectF;
import android.opengl.Matrix;
import android.view.Gravity;

import hma.farmcraft.inventory.Inventory;
import hma.gameengine.Buffers;
import hma.gameengine.GL2Drawable;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Sprite;

import java.nio.FloatBuffer;
import java.util.Locale;

public class FormSkipDayNight implements GL2Drawable, GL2Input.GL2InputEventHandler
{
	private int rows = 5;
	private GL2Sprite btnOk;
	private GL2Sprite form, hitTester, hitScreen;
	private FloatBuffer vButton;
	private float formWidth, formHeight, padding, btnHWidth;
	private FloatBuffer tBack = Buffers.getTbFan( 3, 1, 16, 16 );
	private FloatBuffer tButton = Buffers.getTbFan( 1, 1, 16, 16 );
	private FloatBuffer tButtonSel = Buffers.getTbFan( 2, 1, 16, 16 );
	private GL2Sprite btnClose;

	public FormSkipDayNight(AppRenderer r)
	{
		padding = 8 * r.GL_PER_DP;
		btnHWidth = (r.GL_PER_DP2 * 20);

		// Width comes from the quick-access slot count minus one, in button widths; height fits
		// rows plus two buttons and four paddings.
		formWidth = padding * 2 + ((btnHWidth * 2)) * (Inventory.QUICK_ACCESS_ITEM_LIMIT - 1);
		formHeight = padding * 4 + ((btnHWidth * 2)) * (rows + 2);

		float w = 90 * r.GL_PER_DP2;
		float h = 12 * r.GL_PER_DP2;
		btnOk = GL2Sprite.CreateSprite( "ok", "inventory.png", GL2Sprite.getPlaneFanXY( -w, w, -h, h ), tButton, 1, 150 );

		vButton = GL2Sprite.getPlaneFanXY( -formWidth / 2, formWidth / 2, -btnHWidth, btnHWidth );

		FloatBuffer vBack = GL2Sprite.getPlaneFanXY( -formWidth / 2, formWidth / 2, -formHeight / 2, formHeight / 2 );
		form = GL2Sprite.CreateSprite( "form", null, vBack, tBack, 1, 109 );
		form.parentClass = this;
		hitTester = GL2Sprite.CreateSprite( "forminventory", null, vButton, null, 1, 110 );
		hitTester.hitOnly = true;
		hitTester.parentClass = this;
		// Full-screen sprite named "hitscreen", drawn first so it lies behind the window; taps
		// outside the window land on it and close the form.
		hitScreen = GL2Sprite.CreateSprite( "hitscreen", "toolbarback.png", GL2Sprite.getPlaneFanXY( -r.GL_HALF_WIDTH, r.GL_HALF_WIDTH, -r.GL_HALF_HEIGHT, r.GL_HALF_HEIGHT ), GL2Sprite.getTextureFan( 0, 10, 0, 7 ), 1, 100 );
		hitScreen.parentClass = this;

		// UI
		w = btnHWidth * 3;
		h = btnHWidth * 3;
		// Close button is a square three half-widths wide, inset by padding from the bottom-right
		// corner.
		btnClose = GL2Sprite.CreateSprite( "btnclose", null, GL2Sprite.getPlaneFanXY(  r.GL_HALF_WIDTH-padding-w, r.GL_HALF_WIDTH-padding, -r.GL_HALF_HEIGHT+padding, -r.GL_HALF_HEIGHT+h+padding ), Buffers.getTbFan( 8, 4, 8, 8 ) );
	}

	@Override
	public void draw( GL2Renderer renderer )
	{
		AppRenderer r = (AppRenderer)renderer;

		// A day lasts 600 s and a night 300 s over 180 degrees of sun angle, e.g. day at angle 90
		// gives 600/180*90 = 300 s, night at 90 gives 150 s.
		long timeLeft = (long)((r.shadows.day?60f*10f:60f*5f)/180f*(r.shadows.day?180-r.shadows.sunAngle:r.shadows.sunAngle)); // skip time in seconds

		r.matrixPush();

		r.publishMatrix();
		hitScreen.draw( r );

		// display window
		r.tex.setTexture( r, "inventory.png", false );

		btnClose.draw( r );

		form.draw( r );

		r.font.drawLabel( r, "Do you want to this "+(r.shadows.day?"day":"night")+"?\nThis will skip time by '"+timeLeft+"' seconds.", Gravity.CENTER );


		Matrix.translateM( r.activeMatrix, 0, 0, -42*r.GL_PER_DP2, 0 );
		r.publishMatrix();
		// parentClass is set before the button is drawn so its taps reach this handler.
		btnOk.parentClass = this;
		btnOk.draw( r );
		r.font.drawLabel( r, "OK SKIP TIME", Gravity.CENTER );

		r.matrixPop();

	}

	@Override
	public RectF measure( GL2Renderer renderer ) {
		return null;
	}

	@Override
	public boolean onTouch3d(GL2Renderer renderer, GL2Input.GestureEvent event)
	{
		boolean r = false;	// false if th event wasnt handled

		AppRenderer ar = (AppRenderer)renderer;
		if (event.hitObjectName != null) {
			switch(event.hitObjectName.toLowerCase(Locale.ENGLISH))
			{
				case "ok": // use clock
					// Time only changes when the item is used. By day the sun jumps to 177 and the
					// day flag stays as is; by night it resets to 0 and the flag turns to day.
					if( ar.inventory.useItem( ar, "Skip Day Or Night" ) )
					{
						if(ar.shadows.day) {
							ar.shadows.sunAngle=177;
							ar.form = null;
							ar.inventory.quickAccess.setSelected( ar, null );
							break;
						}
						else
						{
							ar.shadows.sunAngle=0;
							ar.shadows.day=!ar.shadows.day;
						}
					}
					// The form closes and the selection clears whether or not the item could be
					// used.
					ar.form = null;
					ar.inventory.quickAccess.setSelected( ar, null );
					break;
				case "hitscreen":
					ar.form = null;
					ar.inventory.quickAccess.setSelected( ar, null );
					break;
			}

			r = true;
		}

		return r;
	}
}
