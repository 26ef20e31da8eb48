/*
 * Stacks child drawables in a column or a row. measure sums their sizes along the stacking axis
 * and takes the largest size across it. draw walks the children, moving the matrix by each child's
 * measured size, and restores the matrix at the end.
 */
package hma.gameengine.forms;

import android.graphics.RectF;

import hma.gameengine.GL2Drawable;
import hma.gameengine.GL2Renderer;

import java.util.ArrayList;

public class GL2Layout implements GL2Drawable{
	public boolean verticle = true;
	private RectF layoutBounds = new RectF();
	/**
	 * This is set by setWidth or setHeight. Once it is set, measure returns the stored bounds
	 * unchanged, and the other dimension keeps whatever value the last measure left.
	 */
	private boolean fixedSize = false;
	public ArrayList<GL2Drawable> items = new ArrayList<GL2Drawable>();
	public GL2Layout(GL2Renderer r, boolean verticle){
		this.verticle = verticle;
	}
	public void add(GL2Drawable obj){
		this.items.add(obj);
	}
	public void clear(){
		this.items.clear();
	}
	@Override
	public void draw(GL2Renderer r) {
		//work out size
		RectF size = measure(r);
		
		//draw children
		r.matrixPush();
		RectF m;
		float offset = 0f;
		for (GL2Drawable item:this.items){
			m = item.measure(r);
			offset = 0f;
			//adjust if horizontal
			if (!this.verticle && m!=null){
				// In a row, each child is centred vertically. With a row 50 high and a child 20
				// high, offset is -15, and the later translate moves back up by 15.
				offset = -((size.bottom/2f) - (m.bottom/2f));
				android.opengl.Matrix.translateM(r.activeMatrix, 0, 0, offset, 0);
				r.publishMatrix();
			}
			
			//draw item
			item.draw(r);
			
			//adjust
			if (m!=null){
				// Children that measure null are drawn at the current origin and do not advance
				// it.
				android.opengl.Matrix.translateM(r.activeMatrix, 0, this.verticle?0:m.right, this.verticle?-m.bottom:-offset, 0);
				r.publishMatrix();
			}
		}
		r.matrixPop();		
	}

	@Override
	public RectF measure(GL2Renderer r) {
		//check if using fixed size
		if (this.fixedSize){
			return this.layoutBounds;
		}
		
		//reset
		layoutBounds.set(0, 0, 0, 0);
		RectF m;
		for (GL2Drawable item:items)
		{
			m = item.measure(r);
			if (m!=null) {
				if (this.verticle){
					//look for max width
					if (layoutBounds.right < m.right){
						layoutBounds.right = m.right;
					}
					//add to height
					layoutBounds.bottom += m.bottom;
				} else {
					//look for max height
					if (layoutBounds.bottom < m.bottom){
						layoutBounds.bottom = m.bottom;
					}
					//add to width
					layoutBounds.right += m.right;
				}
			}
		}
		//return
		return layoutBounds;
	}
	
	public void setWidth(float width){
		this.layoutBounds.right = width;
		this.fixedSize = true;
	}
	public void setHeight(float height){
		this.layoutBounds.bottom = height;
		this.fixedSize = true;
	}
}
