/*
 * Runs a numbered tutorial overlay with a guide sprite, a speech bubble and a caption.
 * setupTutorial sets up each step: its caption, where the guide should stand, any highlights, and
 * a saved camera value where the step needs one. draw runs every frame: it checks whether the
 * player has done the current step's action and, if so, moves to the next step. It then eases the
 * guide toward its target and draws it. onTouch3d moves on from steps that only need a tap, and
 * step 21 sets r.tutor to null to end the tutorial.
 */
package hma.farmcraft.inventory;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Gravity;

import hma.farmcraft.AppRenderer;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Sprite;

public class Tutor implements GL2Input.GL2InputEventHandler {
	public int tutorial;
	/**
	 * World camera position saved when step 2 begins; draw measures camera movement against it.
	 */
	private long savedCamX,savedCamY;
	/**
	 * Holds rotatePan during step 4 and offsetZ during step 6, whichever is the baseline for that
	 * step's check.
	 */
	private float savedCamValue;
	/**
	 * The offsets are the guide's current position; draw moves them toward the targets by at most
	 * 0.04 per axis each frame.
	 */
	public float targetX = 0, targetY = 0, offsetX = 0, offsetY = 0;
	private String caption = "I'm Fred the Farmer\nWelcome to FarmCraft\nI'm your guide.";
	/**
	 * Margins in GL units (dp times GL_PER_DP2); setTargetPos clamps the target between them.
	 */
	private float leftBorder, rightBorder, topBorder, bottomBorder;
	private GL2Sprite fullscreenTouch, sprTutor, sprBubble;
	
	public Tutor(AppRenderer r, int tut){
		leftBorder = 150 * r.GL_PER_DP2;
		rightBorder = 50 * r.GL_PER_DP2;
		topBorder = 96 * r.GL_PER_DP2;
		bottomBorder = 96 * r.GL_PER_DP2;
		float wid = 96 * r.GL_PER_DP2;
		// This sprite spans the whole screen, from minus to plus half width and height.
		fullscreenTouch = GL2Sprite.CreateSprite("touch", null, GL2Sprite.getPlaneFanXY(-r.GL_HALF_WIDTH, r.GL_HALF_WIDTH, -r.GL_HALF_HEIGHT, r.GL_HALF_HEIGHT), null, 1, 100);
		fullscreenTouch.hitOnly = true;
		// The plane runs from -2*wid to 0 in x, so the guide's right edge sits at the offset
		// point.
		sprTutor = GL2Sprite.CreateSprite("tutor", "tutor.png", GL2Sprite.getPlaneFanXY(-wid-wid, 0, -wid, wid), GL2Sprite.getTextureFan(), 1, 10);
		float hig = 36 * r.GL_PER_DP2; wid = 76 * r.GL_PER_DP2;
		sprBubble = GL2Sprite.CreateSprite("tutor", "speechbubble.png", GL2Sprite.getPlaneFanXY(-wid, wid, -hig, hig), GL2Sprite.getTextureFan(), 1, 10);
		sprBubble.parentClass = this;
		sprTutor.parentClass = this;
		fullscreenTouch.parentClass = this;
		setupTutorial(r, tut);
	}
	
	/**
	 * Steps with no case keep the previous caption and target. Case 21 clears r.tutor but leaves
	 * the caption as it was.
	 */
	private void setupTutorial(AppRenderer r, int tut){
		tutorial = tut;
		switch (tutorial){
		case 2:
			savedCamX = r.save.chunks.worldCamX;
			savedCamY = r.save.chunks.worldCamY;
			setTargetPos(r, -r.GL_HALF_WIDTH + leftBorder + (r.save.camera.moveRegionHalfSize*2) , -r.GL_HALF_HEIGHT);
			caption = "To move the camera\nDrag your finger on\nthe mesh left.";
			// This highlight is cleared when step 3 sets the colour back to null.
			r.save.camera.sMoveRegion.colour = r.highLight;
			break;
		case 3:
			caption = "Good\nTap here.";
			setTargetPos(r, 0,0);
			r.save.camera.sMoveRegion.colour = null;
			break;
		case 4:
			savedCamValue = r.save.camera.rotatePan;
			caption = "Drag anywhere\nTo look around.";
			setTargetPos(r, 0 , -r.GL_HALF_HEIGHT);
			break;
		case 5:
			caption = "Good\nTap here.";
			setTargetPos(r, 0,0);
			break;
		case 6:
			savedCamValue = r.save.camera.offsetZ;
			caption = "Use arrows to raise\nand lower the camera.";
			setTargetPos(r, r.GL_HALF_WIDTH , 0);
			r.save.camera.sArrowDown.colour = r.highLight;
			r.save.camera.sArrowUp.colour = r.highLight;
			break;
		case 7:
			caption = "Good, Look around\nFind a hand to select\nYour farms position.";
			setTargetPos(r, -r.GL_HALF_WIDTH , 0);
			r.save.camera.sArrowDown.colour = null;
			r.save.camera.sArrowUp.colour = null;
			break;
		case 8:
			caption = "Missions are shown above\nLets try clearing\nsome weeds.";
			setTargetPos(r, -r.GL_HALF_WIDTH + leftBorder , r.GL_HALF_HEIGHT - topBorder - (96 * r.GL_PER_DP2));
			break;
		case 9:
			caption = "Shown right is quick\ninventory comon item\nare shown here.";
			setTargetPos(r, r.GL_HALF_WIDTH/3 , -r.GL_HALF_HEIGHT);
			break;
		case 10:
			caption = "The rucksack can\nbe used to swop\nless used items\nand to purchase";
			break;
		case 11:
			caption = "Select the pickaxe tool\nTo dig up them weeds.";
			break;
		case 12:
			caption = "Good now select\na bush.\n";
			setTargetPos(r, -r.GL_HALF_WIDTH , -r.GL_HALF_HEIGHT);
			break;
		case 13:
			caption = "Good remove 2 more.\nTo complete mission.";
			break;
		case 14:
			caption = "Good time to farm.\nSelect the rake.";
			break;
		case 15:
			caption = "Rake some flat grass.\nSo we can put seeds\ndown.";
			break;
		case 16:
			caption = "Select the hay seed.\n";
			r.inventory.add(r, "Hay Seed", 1);
			break;
		case 17:
			caption = "Use with raked ground.\nDifferent seeds have\ndifferent grow times.";
			break;
		case 18:
			caption = "Different seeds need\ndifferent amounts of\nwater.";
			break;
		case 19:
			caption = "Seeds give different\nharvests, xp\nand money.";
			break;
		case 20:
			caption = "Good luck, enjoy.\nTry more missions.";
			break;
		case 21: //finish
			r.tutor = null;
			break;
		}
	}

	public void nextMission(AppRenderer r){
		setupTutorial(r, tutorial+1);
	}
	
	public void draw(AppRenderer r){
		// While step 8 has a notification showing, nothing is drawn and no step check runs.
		if (tutorial == 8 && r.notify.hasNotification()) return; //keep notification box free
		if (caption!=null) {
			
		// test for corect move here
		switch (tutorial){
		case 2:
			// The sign flip makes each distance non-negative. Moving 3 units in X and 3 in Y gives
			// 6, which is more than 5, so the step advances.
			long dist = savedCamX - r.save.chunks.worldCamX;
			if (dist<1) dist*=-1;
			long dist2 = savedCamY - r.save.chunks.worldCamY;
			if (dist2<1) dist2*=-1;
			if (dist+dist2>5) setupTutorial(r, tutorial+1);
			break;
		case 4:
			float fdist = savedCamValue - r.save.camera.rotatePan;
			// Turning the view more than 10 either way completes step 4.
			if (fdist>10 || fdist<-10) setupTutorial(r, tutorial+1);			
			break;
		case 6:
			fdist = savedCamValue - r.save.camera.offsetZ;
			if (fdist<-0.2f || fdist>0.2f) setupTutorial(r, tutorial+1);			
			break;
		case 7:
			if (r.farmer != null) setupTutorial(r, tutorial+1);			
			break;
		case 11:
			// Calling equals on the literal means a null selected name simply fails the check.
			if ("Pick Axe".equals(r.inventory.quickAccess.getSelName())) setupTutorial(r, tutorial+1);
			break;
		case 14:
			if ("Rake".equals(r.inventory.quickAccess.getSelName())) setupTutorial(r, tutorial+1);
			break;
		case 16:
			if ("Hay Seed".equals(r.inventory.quickAccess.getSelName())) setupTutorial(r, tutorial+1);
		}
			
			// For example, from 0 toward a target of 0.1 the offset goes 0.04, then 0.08, then
			// 0.12, which is clamped to 0.1 on the third frame.
			float mult = 0.04f;
			if (offsetX>targetX) { offsetX -= mult; if (offsetX<targetX) offsetX = targetX; }
			else if (offsetX<targetX) { offsetX += mult; if (offsetX>targetX) offsetX = targetX; }
			if (offsetY>targetY) { offsetY -= mult; if (offsetY<targetY) offsetY = targetY; }
			else if (offsetY<targetY) { offsetY += mult; if (offsetY>targetY) offsetY = targetY; }
			
			// Push and pop wrap the translations below so they don't leak into later drawing.
			r.matrixPush();
			r.publishMatrix();
			this.fullscreenTouch.draw(r);
			
			Matrix.translateM(r.activeMatrix, 0, offsetX, offsetY , 0);
			r.publishMatrix();
			this.sprTutor.draw(r);
			
			// This move is relative to the guide, so the bubble follows it up and to the left.
			Matrix.translateM(r.activeMatrix, 0, -15 * r.GL_PER_DP2, 60 * r.GL_PER_DP2 , 0);
			r.publishMatrix();
			this.sprBubble.draw(r);
			// Shrinks the caption text to fit inside the bubble.
			Matrix.scaleM(r.activeMatrix, 0, 0.5f, 0.7f, 1);
			r.setColour(0,0,0,1);
			r.font.drawLabel(r, caption, Gravity.CENTER);
			// Sets the daylight uniform back to white after the black label is drawn.
			GLES20.glUniform4f(r.aDayLight, 1, 1, 1, 1);
			r.matrixPop();			
		} 
	}
	
	/**
	 * Targets are clamped inside the borders. For example, an x of -GL_HALF_WIDTH becomes
	 * -GL_HALF_WIDTH+leftBorder.
	 */
	public void setTargetPos(GL2Renderer r, float targetX, float targetY){
		// calculate where to put us.
		if (targetX<-r.GL_HALF_WIDTH+leftBorder) targetX=-r.GL_HALF_WIDTH+leftBorder;
		if (targetX>r.GL_HALF_WIDTH-rightBorder) targetX=r.GL_HALF_WIDTH-rightBorder;
		if (targetY>r.GL_HALF_HEIGHT-topBorder) targetY=r.GL_HALF_HEIGHT-topBorder;
		if (targetY<-r.GL_HALF_HEIGHT+bottomBorder) targetY=-r.GL_HALF_HEIGHT+bottomBorder;
	
		this.targetX = targetX;
		this.targetY = targetY;
	}

	@Override
	public boolean onTouch3d(GL2Renderer r, GL2Input.GestureEvent e) {
		boolean handled=false;
		AppRenderer rr = (AppRenderer) r;
		switch (tutorial){
		// These steps only show a message, so any touch advances them and the touch counts as
		// handled. In all other steps touches return false.
		case 1: case 3: case 5: case 8: case 9: case 10: case 18: case 19: case 20:
			// just look and move on
			Log.e("beta", "tutorial got here:"+tutorial);
			setupTutorial(rr, tutorial+1);
			handled = true;
			break;
		}
		return handled;
	}
}
