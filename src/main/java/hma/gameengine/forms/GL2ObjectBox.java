/*
 * Wraps a GL2Object so it can sit in a layout, sizing it from the x and y extent of its first data
 * entry's min and max. The object therefore needs at least one data entry, and draw just delegates
 * to it.
 */
package hma.gameengine.forms;

import android.graphics.RectF;

import hma.gameengine.GL2Drawable;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Renderer;

public class GL2ObjectBox implements GL2Drawable {
    private GL2Object object;
    public RectF objectBounds = new RectF();
	public GL2ObjectBox(GL2Renderer r, GL2Object object){
		this.object = object;
		//calc objects size
		objectBounds.right = this.object.data[0].max.x - this.object.data[0].min.x;
		objectBounds.bottom = this.object.data[0].max.y - this.object.data[0].min.y;
	}
	@Override
	public void draw(GL2Renderer r) {
		this.object.draw(r);
	}

	@Override
	public RectF measure(GL2Renderer r) {
		return objectBounds;
	}

}
