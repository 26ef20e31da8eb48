/*
 * Shows a map picker with three map pictures in one row under a "Choose Map:" heading. Maps 2 and
 * 3 are unlocked when a preference key exists; locked maps get a lock picture drawn over them and
 * no title. A tap on an unlocked picture starts that map through the renderer and closes the form,
 * and a tap elsewhere returns to the main menu.
 */
package hma.farmcraft;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;

import hma.gameengine.Buffers;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Sprite;
import hma.gameengine.forms.GL2Form;
import hma.gameengine.forms.GL2Label;
import hma.gameengine.forms.GL2Layout;
import hma.gameengine.forms.GL2PictureBox;
import hma.gameengine.forms.GL2Spacer;

public class FormNew extends GL2Form {

	public FormNew(AppRenderer r) {
		padding = 8 * r.GL_PER_DP;
		// Column width is a sixth of the screen width minus padding, e.g. half-width 3 and padding
		// 0.08 give w = 6/6 - 0.08 = 0.92 and h = 0.736.
		float w = (2 * r.GL_HALF_WIDTH) / 6 - padding;
		float h = 0.8f*w;

		formWidth =  (6*w + (padding * 4));
		formHeight = 2 * h + padding * 2 + 20*r.GL_PER_DP;

		// Check if other map is unlocked
		SharedPreferences sharedPref = r.app.getPreferences( Context.MODE_PRIVATE );
		// Only whether the key exists is checked, not what it holds.
		boolean map2 = sharedPref.contains("map2");
		boolean map3 = sharedPref.contains("map3");

		init( r, formWidth, formHeight, GL2Sprite.getTextureFan( 0, 1, 0, 1 ), Buffers.getTbFan( 3, 1, 16, 16 ), Buffers.getTbFan( 8, 4, 16, 16 ) );

		GL2Spacer padder = new GL2Spacer( r, padding, padding );
		GL2Layout col,row;
		GL2PictureBox picmap;

		col = new GL2Layout( r, true );
		col.add(new GL2Label(r,"Choose Map:"));
		{
			row = new GL2Layout( r, false );

			// The names "1" to "3" are the map numbers onTouch3d parses; parentClass routes taps
			// on this sprite to this form.
			GL2Sprite spr = GL2Sprite.CreateSprite( "1", "map1.ico.png", GL2Sprite.getPlaneFanXY( -w, w, -h, h ), GL2Sprite.getTextureFan(), 1, 100 );
			picmap = new GL2PictureBox(r,spr);
			row.add(picmap);
			spr.parentClass = this;
			// Zero width keeps the picture from advancing the row; the spacers after it set the
			// column step and place the label.
			picmap.setWidth(0);
			row.add(new GL2Spacer(r,w,0));
			GL2Label lbl1 = new GL2Label(r,"Tutorial Island");
			row.add(lbl1);
			lbl1.setWidth(0);
			lbl1.gravity = Gravity.CENTER | Gravity.TOP;
			row.add(new GL2Spacer(r,w,0));
			row.add(padder);
			spr = GL2Sprite.CreateSprite( "2", "map2.ico.png", GL2Sprite.getPlaneFanXY( -w, w, -h, h ), GL2Sprite.getTextureFan(), 1, 100 );
			picmap = new GL2PictureBox(r,spr);
			row.add(picmap);
			picmap.setWidth(0);
			// When map 2 is locked, a nameless lock sprite covers the picture, and the map sprite
			// gets no parentClass, so its taps are not routed here.
			if(!map2) {
				spr = GL2Sprite.CreateSprite( "", "lock.png", GL2Sprite.getPlaneFanXY( -w, w, -h, h ), GL2Sprite.getTextureFan() );
				picmap = new GL2PictureBox(r,spr);
				row.add(picmap);
				picmap.setWidth(0);
			}
            else
                spr.parentClass = this;
			row.add(new GL2Spacer(r,w,0));
			// Only unlocked maps get a title label; locked ones keep just the spacers so the
			// columns stay aligned.
			if(map2) {
				GL2Label lbl2 = new GL2Label(r, "Little Harbour");
				row.add(lbl2);
				lbl2.setWidth(0);
				lbl2.gravity = Gravity.CENTER | Gravity.TOP;
			}
			row.add(new GL2Spacer(r,w,0));
			row.add(padder);
			spr = GL2Sprite.CreateSprite( "3", "map3.ico.png", GL2Sprite.getPlaneFanXY( -w, w, -h, h ), GL2Sprite.getTextureFan(), 1, 100 );
			picmap = new GL2PictureBox(r,spr);
			row.add(picmap);
			picmap.setWidth(0);
			if(!map3) {
				spr = GL2Sprite.CreateSprite( "", "lock.png", GL2Sprite.getPlaneFanXY( -w, w, -h, h ), GL2Sprite.getTextureFan() );
				picmap = new GL2PictureBox(r,spr);
				row.add(picmap);
				picmap.setWidth(0);
			}
			else
				spr.parentClass = this;
			row.add(new GL2Spacer(r,w,0));
			if(map3) {
				GL2Label lbl3 = new GL2Label(r, "Small Islands");
				row.add(lbl3);
				lbl3.setWidth(0);
				lbl3.gravity = Gravity.CENTER | Gravity.TOP;
			}
			row.add(new GL2Spacer(r,w,0));
			col.add(row);
		}

		container = col;
	}

	@Override
	public boolean onTouch3d( GL2Renderer renderer, GL2Input.GestureEvent event )
	{
		AppRenderer ar = (AppRenderer)renderer;
		// A map number starts that map and clears the form; a tap outside returns to the main
		// menu. Every event is reported as handled.
		switch(event.hitObjectName) {
			case "1":
			case "2":
			case "3":
				ar.newMap(Integer.parseInt(event.hitObjectName));
				ar.form = null;
				break;

			case "hitscreen":
			case "resume game":
				ar.form = new FormMenu(ar);
				break;
		}
		return true;
	}
}
