/*
 * Wraps a sprite so it can sit in a layout, reporting a size taken from its vertex data and
 * drawing it unchanged.
 */
package hma.gameengine.forms;

import android.graphics.RectF;

import hma.gameengine.Buffers;
import hma.gameengine.GL2Drawable;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Sprite;
import hma.gameengine.GL2Vector;

public class GL2PictureBox implements GL2Drawable {
    private GL2Sprite sprite;
    private RectF pictureBounds;
	public GL2PictureBox(GL2Renderer r, GL2Sprite sprite){
		this.sprite = sprite;
		
		//calc size
		float[] v = Buffers.extractBuffer(sprite.vb);
		pictureBounds = new RectF(0.0f, 0.0f, v[6] - v[0], v[7] - v[1]);
		// A mesh that starts below zero in x or y is rebuilt to run from x 0 to the width and from
		// y minus the height to 0, so the sprite hangs from the origin like other layout items.
		// Its hit plane is rebuilt to match.
		if (v[0]<0 || v[1]<0){
			sprite.vb = GL2Sprite.getPlaneFanXY(pictureBounds.left, pictureBounds.right, -pictureBounds.bottom, pictureBounds.top);
			sprite.hitPlane = GL2Vector.floatToVectorArray(Buffers.extractBuffer(sprite.vb));
		}
	}
	@Override
	public void draw(GL2Renderer r) {
		this.sprite.draw(r);
	}

	@Override
	public RectF measure(GL2Renderer r) {
		return pictureBounds;
	}
	
	public void setWidth(float newWidth){
		this.pictureBounds.right = newWidth;
	}
}
