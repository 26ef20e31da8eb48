package hma.gameengine;

import android.graphics.RectF;

/**
	generic drawable obj
 */
public interface GL2Drawable {
	//GL_MATRIX requires - use push/pop to restore if required. 
	public void draw(GL2Renderer sc);
	
	/**
	 * Returns the bounds as a RectF. Each implementation decides how to compute them.
	 */
	public RectF measure(GL2Renderer sc);
	
}
