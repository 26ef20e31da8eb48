/*
 * Draws the achievement popup near the bottom of the screen: a background panel, a points-tier
 * icon and the achievement name. Each draw grows the vertical scale by 0.07 until it reaches 1.
 * Once 5000 TIME units have passed since creation, the scale shrinks by 0.07 per draw. When it
 * drops below 0, the popup clears r.newAchievement.
 */
package hma.farmcraft.inventory;

import android.opengl.Matrix;
import android.view.Gravity;

import hma.farmcraft.Achievements;
import hma.farmcraft.AppRenderer;
import hma.gameengine.Buffers;
import hma.gameengine.GL2Sprite;

public class NewAchievement {
	float scale = 0, scaleDir = 0.07f;
	Achievements.AchievementMem achievement;
	GL2Sprite sprBack, sprIcon;
	long expire;
	
	public NewAchievement(AppRenderer r, Achievements.AchievementMem a) {
		expire = AppRenderer.TIME + 5000;
		achievement = a;
		float w = 24*r.GL_PER_DP2;
		int tx = 1, ty = 1;
		// Chooses the icon tile in a 2x2 atlas: up to 5 points gives (1,1), up to 10 gives (1,2),
		// and more gives (2,1).
		if (a.points <= 5) {
			tx=1; ty=1;
		} else if (a.points <= 10) {
			tx = 1; ty=2;
		} else {
			tx=2;ty=1;
		}
		float pop = 52*r.GL_PER_DP2, below = 28*r.GL_PER_DP2;
		sprBack = GL2Sprite.CreateSprite("back", "theme2.png", GL2Sprite.getPlaneFanXY(-pop, 2.5f*pop, -below, below), GL2Sprite.getTextureFan());
		sprIcon = GL2Sprite.CreateSprite("icon", "achievements.png", GL2Sprite.getPlaneFanXY(-w-w, 0, -w, w), Buffers.getTbFan(tx,ty,2,2));
	}
	public void draw(AppRenderer r) {
		if (expire < AppRenderer.TIME) {
			scaleDir = -0.07f;
		}
		if (scaleDir>0) {
			scale += scaleDir;
			if (scale > 1) {
				scale = 1;
				scaleDir = 0;
			}
		} else if (scaleDir < 0) {
			scale += scaleDir;
			if (scale <0) {
				// The rest of this draw still runs once more, with a negative scale.
				r.newAchievement = null;
			}
		}
		
		
		r.matrixPush();
		Matrix.translateM(r.activeMatrix,0,0, -r.GL_HALF_HEIGHT+32*r.GL_PER_DP2,0);
		// Scales only the height, so the popup opens and closes vertically around its centre line.
		Matrix.scaleM(r.activeMatrix,0,1,scale, 1f);
		r.publishMatrix();
		sprBack.draw(r);
		sprIcon.draw(r);
		
		Matrix.scaleM(r.activeMatrix,0,.6f,1, 1f);
		r.publishMatrix();
		r.font.drawLabel(r, "Achievement:\n"+achievement.name, Gravity.LEFT);
		r.matrixPop();
	}

}
