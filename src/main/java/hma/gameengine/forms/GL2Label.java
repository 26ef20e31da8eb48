/*
 * A text label that reports a fixed size for layouts and draws its caption with an optional scale
 * and colour, undoing both afterwards so later items are not affected.
 */
package hma.gameengine.forms;

import android.graphics.RectF;

import hma.gameengine.GL2Drawable;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Vector;

public class GL2Label implements GL2Drawable {
    private RectF labelBounds = new RectF();
    private String caption;
    public GL2Vector colour = null;
    public GL2Vector scale = null;
    public int gravity = 51;
    public GL2Label(GL2Renderer r, String text){
    	caption = text;
    	labelBounds.right = r.font.measureText(text);
    	// Height is 20 scaled units per line. split drops trailing empty strings, so "a\nb" counts
    	// two rows but "a\n" counts one.
    	int rows = caption.split("\n").length;
    	labelBounds.bottom = 20.0f * r.GL_PER_DP2 * rows;
    }
	@Override
	public void draw(GL2Renderer r) {
        //Apply scaling
    	if (this.scale!=null){
    		android.opengl.Matrix.scaleM(r.activeMatrix, 0, this.scale.x, this.scale.y, this.scale.z);
    	}
    	
        //coloured text
        if (this.colour!=null){
            android.opengl.GLES20.glUniform4f(r.aDayLight, this.colour.x, this.colour.y, this.colour.z, 1f);
        }

        //Draw text
		r.font.drawLabel(r, this.caption, this.gravity);
        
        //reset colour
        if (this.colour!=null){
            // The colour is reset to opaque white, whatever colour was set before this label drew.
            android.opengl.GLES20.glUniform4f(r.aDayLight, 1f, 1f, 1f, 1f);
        }
    	
    	//reset any scaling
    	if (this.scale!=null){
    		// This undoes the earlier scale with its reciprocal, so every scale component must be
    		// non-zero.
    		android.opengl.Matrix.scaleM(r.activeMatrix, 0, 1f/this.scale.x, 1f/this.scale.y, 1f/this.scale.z);
    	}
	}
	@Override
	public RectF measure(GL2Renderer r) {
		return labelBounds;
	}
	
	public void setWidth(float newWidth){
		labelBounds.right = newWidth;
	}
	
	public void setHeight(float newHeight){
		labelBounds.bottom = newHeight;
	}
}
