/*
 * Shows a modal panel: a full-screen backdrop, a centred panel of the given size, an optional
 * close button and a container drawn inside the panel. init creates the sprites, so it must run
 * before draw. Each draw pushes the matrix and draws the backdrop and button unscaled. It then
 * widens the panel over successive frames, places the container at the panel's inner top-left
 * corner, and pops the matrix.
 */
package hma.gameengine.forms;

import android.graphics.RectF;

import hma.gameengine.GL2Drawable;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Sprite;

import java.nio.FloatBuffer;

//UI Element box

public class GL2Form implements GL2Drawable, GL2Input.GL2InputEventHandler {
    //Form panel graphics
    private GL2Sprite form;
    
    //Open animation scale
    protected float scale = 0f;
    
    //Back screen
    protected GL2Sprite hitScreen;
    
    //Layout and close button
    protected float padding;
    protected float formWidth;
    protected float formHeight;
    protected GL2Sprite btnClose = null;
    
    //Form contents
    public GL2Drawable container = null;
    
    public void init(GL2Renderer r, float formWidth, float formHeight, FloatBuffer tbBack, FloatBuffer tbForm, FloatBuffer tbClose){
    	//setup coordinates
    	padding = 8.0f * r.GL_PER_DP;
    	float btnHWidth = 18.0f * r.GL_PER_DP2;
    	//form
    	this.formWidth = formWidth;
    	this.formHeight = formHeight;
    	
        //build back buffers
        FloatBuffer vBack =GL2Sprite.getPlaneFanXY(-r.GL_HALF_WIDTH, r.GL_HALF_WIDTH, -r.GL_HALF_HEIGHT, r.GL_HALF_HEIGHT);
        hitScreen = GL2Sprite.CreateSprite("hitscreen", "menuback.png", vBack, tbBack, 1, 5);
        hitScreen.parentClass = this;
    	
    	//create mesh
        vBack = GL2Sprite.getPlaneFanXY(-formWidth/2f, formWidth/2f, -formHeight/2f, formHeight/2f);
        form = GL2Sprite.CreateSprite("form", null, vBack, tbForm, 1, 9);
        form.parentClass = this;
        
        //if we have close
        if (tbClose != null){
        	//create mesh
        	vBack = GL2Sprite.getPlaneFanXY(r.GL_HALF_WIDTH -padding - (btnHWidth*3f), r.GL_HALF_WIDTH-padding,
        			-r.GL_HALF_HEIGHT+padding, -r.GL_HALF_HEIGHT+(btnHWidth*3f)+padding);
            // The close button is a square 3*btnHWidth wide, inset by padding from the +x, -y
            // corner of the screen.
            btnClose = GL2Sprite.CreateSprite("btnclose", null, vBack, tbClose, 1, 10);
        }
    }
    
    @Override
    public void draw(GL2Renderer r) {
    	r.matrixPush();
    	hitScreen.draw(r);
    	// This is bound before the close button and panel are drawn, since their sprites were
    	// created without a texture name of their own.
    	r.tex.setTexture(r, "inventory.png", false);
    	
    	//Close button
    	if (btnClose!=null){ btnClose.draw(r); }
    	
    	//animation
        if (scale<1f){
        	// The panel's x scale grows by 0.1 per draw and is clamped at 1. It is 0.1 on the
        	// first frame and reaches full width after about ten frames, after which no scaling is
        	// applied.
        	scale = scale+0.1f;
        	if (scale>1){scale=1;}
        }
    	
        //work out scale
        if (scale<1f){ android.opengl.Matrix.scaleM(r.activeMatrix,0, scale, 1f, 1f); }
        
        //draw form panel
    	r.publishMatrix();
        form.draw(r);
        
        //position for actual content
        android.opengl.Matrix.translateM(r.activeMatrix,0, -formWidth/2f + padding, formHeight/2f - padding, 0f);
        // The translate above comes after the scale, so the container shares the opening
        // animation; with formWidth 200 and padding 8, its origin x is -92.
        r.publishMatrix();
        
        //Draw dynamic contents
        if (this.container!=null){ this.container.draw(r);	}
        
        //done
    	r.matrixPop();
    }

	@Override
	public RectF measure(GL2Renderer r) {
		return null;
	}

	@Override
	public boolean onTouch3d(GL2Renderer r, GL2Input.GestureEvent e) {
		return false;
	}
}
