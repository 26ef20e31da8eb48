/*
 * An invisible layout item that takes up a fixed width and height and draws nothing, leaving gaps
 * between other items.
 */
package hma.gameengine.forms;

import android.graphics.RectF;

import hma.gameengine.GL2Drawable;
import hma.gameengine.GL2Renderer;

public class GL2Spacer implements GL2Drawable {
	public RectF rect;
	public GL2Spacer(GL2Renderer r, float width, float height){
		rect = new RectF(0, 0, width, height);
	}
	@Override
	public void draw(GL2Renderer r) {
		
	}
	@Override
	public RectF measure(GL2Renderer r) {
		return rect;
	}
}
