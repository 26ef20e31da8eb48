/*
 * Draws a short-lived cloud of textured quads at the object's position: either a continuous smoke
 * plume or a one-off burst of dust. The constructor chooses the mode and fills the particle pool.
 * draw runs each frame. It retests whether the camera can see the object only when the chunk
 * store's camChangeId changes. It then moves, fades and draws every live particle, spawns smoke
 * while fireActive is set, and removes the object once no particle is left alive (for smoke, only
 * after fireActive is cleared). The pool has a fixed size and its slots are recycled.
 */
package hma.chunkengine;

import android.opengl.GLES20;
import android.opengl.Matrix;

import hma.farmcraft.AppRenderer;
import hma.farmcraft.SaveSystem;
import hma.gameengine.Buffers;
import hma.gameengine.GL2Sprite;
import hma.gameengine.GL2Vector;

import java.nio.FloatBuffer;

public class ParticleObject extends ChunkObject implements AppRenderer.BackgroundHandler {
	public String texture = "lightparticle.png";
	/**
	 * Absolute AppRenderer.TIME after which the next smoke particle may spawn; -1 lets the first
	 * drawn frame spawn at once.
	 */
	long delay = -1;
	/**
	 * Absolute time at which the wind is rolled again; -1 forces a roll on the first drawn frame.
	 */
	long nextWind = -1;

	/**
	 * Per-frame offset shared by all smoke particles; dust particles move by their own dx, dy, dz
	 * instead.
	 */
	GL2Vector wind = new GL2Vector(0, 0, -1);

	public long delayTime = 400;
	/**
	 * camChangeId seen at the last visibility test; -1 never matches, so the first draw always
	 * tests.
	 */
	private long lastCamChangeId = -1;
	public int mode = 1;

	public final static int _MODE_SMOKE = 1;
	public final static int _MODE_DUST = 2;
	public final static int _MODE_DUST_SMALL = 3;

	public float minScale = 1.0f;
	public float maxScale = 5.0f;
	private Particle[] particles = null;
	public boolean fireActive = true;
	/**
	 * Alpha each particle loses per drawn frame: at the smoke default of 0.005 a particle starting
	 * at 1 lives about 200 frames, and dust at 0.05 starting from 0.7 lives about 14.
	 */
	public float fade = 0.005f;
	private boolean lastCamVisible = false;

	private FloatBuffer vb, tb;

	/**
	 * Pooled particle state, relative to the object's origin; alpha both fades the quad and drives
	 * its scale, and alpha <= 0 marks the slot free for reuse.
	 */
	private static class Particle {
		public float x = 0;
		public float y = 0;
		public float z = 0;

		public float dx = 0;
		public float dy = 0;
		public float dz = 0;

		public long expires = -1;
		public float alpha = 1;

		public float rX = 0;
		public float rZ = 0;

		public Particle() {

		}

		public Particle(float dx, float dy, float dz, float alpha) {
			this.dx = dx;
			this.dy = dy;
			this.dz = dz;
			this.alpha = alpha;
		}
	}

	public ParticleObject(AppRenderer renderer, int mode) {
		super(renderer);

		this.mode = mode;

		renderer.handlerRegister(this);

		float s = renderer.GL_PER_DP2 * 8.0f;
		vb = GL2Sprite.getPlaneFanXZ(-s, s, -s, s);
		tb = Buffers.getTbFan();

		// Dust bursts are fully populated up front, with 36 particles of equal speed 0.005, one
		// every 10 degrees about the axis given as 0,0,1, so they spread in a ring and are never
		// respawned.
		if (mode == _MODE_DUST) {
			particles = new Particle[36];
			GL2Vector d = new GL2Vector();
			fade = 0.05f;
			minScale = 0.1f;
			maxScale = 2.0f;

			for (int i = 0; i < 36; i++) {
				d.set(0.005f, 0, 0);
				GL2Vector.rotate2(d, i * 10, 0, 0, 1);

				particles[i] = new Particle(d.x, d.y, d.z, 0.7f);
			}
		} else if (mode == _MODE_DUST_SMALL) {
			particles = new Particle[18];
			GL2Vector d = new GL2Vector();
			fade = 0.05f;
			minScale = 0.1f;
			maxScale = 0.6f;

			for (int i = 0; i < 18; i++) {
				d.set(0.002f, 0, 0);
				GL2Vector.rotate2(d, i * 20, 0, 0, 1);

				particles[i] = new Particle(d.x, d.y, d.z, 0.7f);
			}
		} else {
			// Smoke starts empty; createParticle fills slots while fireActive is set.
			particles = new Particle[50];
		}
	}

	@Override
	public void onHandle(AppRenderer renderer, float speed) {

	}

	public void draw(AppRenderer renderer) {
		// Visibility is cached and retested only when the camera moves, because the test may walk
		// up to 100 voxels.
		if (lastCamChangeId != renderer.save.chunks.camChangeId) {
			lastCamChangeId = renderer.save.chunks.camChangeId;

			GL2Vector camGroundPos = new GL2Vector(renderer.save.chunks.worldCamX, renderer.save.chunks.worldCamY,
					renderer.save.chunks.worldCamZ);

			// Squared distance, so beyond about 44.7 units (the square root of 2000) the particles
			// are hidden without any ray test.
			lastCamVisible = (GL2Vector.lengthSquared(getGlobalVector(), camGroundPos) < 2000.0f);
			if (lastCamVisible) {
				GL2Vector start = getGlobalVector().clone();
				start.z += 1.0f;

				// camGroundPos is not used again, so it is shifted in place.
				GL2Vector ending = camGroundPos;
				ending.z += 3.0f;

				GL2Vector heading = GL2Vector.Subtract(ending, start);
				heading.normalize();
				float dist = GL2Vector.lengthSquared(start, ending);

				lastCamVisible = true;
				// Steps one unit at a time from the object toward the camera. It stops after 100
				// steps, or once the distance starts growing (the target was passed), or when a
				// cell with a value above 0 is hit, which hides the particles.
				for (int timeout = 0; timeout < 100; timeout++) {
					if (!lastCamVisible) {
						break;
					}

					start.add(heading);
					float newDist = GL2Vector.lengthSquared(start, ending);

					if (newDist > dist) {
						break;
					} else {
						dist = newDist;
					}

					if (renderer.save.chunks.globalGet(Math.round(start.x), Math.round(start.y), (int) start.z) > 0) {
						lastCamVisible = false;
					}
				}
			}
		}

		if (lastCamVisible) {
			// While the texture fails to bind nothing is drawn or updated, so the particles also
			// stop fading.
			if (particles != null && renderer.tex.setTexture(renderer, texture, false)) {
				// Enable required settings for particle drawing
				GLES20.glDisable(GLES20.GL_DEPTH_TEST);
				GLES20.glEnable(GLES20.GL_BLEND);

				// Activate blending settings when required
				if (mode == _MODE_SMOKE) {
					// With GL_FUNC_REVERSE_SUBTRACT and the blend factors below, the result is
					// dst*(1-srcAlpha) - src, so smoke darkens the scene; dust blends additively.
					GLES20.glBlendEquation(GLES20.GL_FUNC_REVERSE_SUBTRACT);
				}

				GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

				int mPositionHandle = GLES20.glGetAttribLocation(renderer.activeProgram, "vPosition");
				GLES20.glEnableVertexAttribArray(mPositionHandle);
				GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vb);

				int mTexHandle = GLES20.glGetAttribLocation(renderer.activeProgram, "vTexCoord");
				GLES20.glEnableVertexAttribArray(mTexHandle);
				GLES20.glVertexAttribPointer(mTexHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, tb);

				renderer.matrixPush();
				Matrix.translateM(renderer.activeMatrix, 0, this.x * 0.2f, this.y * 0.2f, this.z * 0.2f);

				if (nextWind < AppRenderer.TIME) {
					float angle = (float) Math.random() * 360.0f;
					wind.set(0.00001f + (float) (Math.random() * 0.0005f), 0, 0.003f);
					GL2Vector.rotate2(wind, angle, 0, 0, 1);
					nextWind = AppRenderer.TIME + 500 + (long) (Math.random() * 2000);
				}

				int count = 0;

				for (Particle p : particles) {
					if (p != null && p.alpha > 0) {
						count++;
						p.alpha -= fade;

						renderer.matrixPush();

						GLES20.glBlendColor(0, 0, 0, p.alpha);
						GLES20.glUniform4f(renderer.aDayLight, 1.0f, 1.0f, 1.0f, p.alpha);

						if (mode == _MODE_SMOKE) {
							p.x += wind.x;
							p.y += wind.y;
							p.z += wind.z;
						} else {
							p.x += p.dx;
							p.y += p.dy;
							p.z += p.dz;
						}

						Matrix.translateM(renderer.activeMatrix, 0, p.x, p.y, p.z);

						// Scale grows as the particle fades: for dust after its first frame alpha
						// is 0.65, giving 0.1 + 1.9 * 0.35 = 0.765.
						float s = minScale + (maxScale - minScale) * (1 - p.alpha);
						Matrix.scaleM(renderer.activeMatrix, 0, s, s, s);

						// Turns the XZ quad by the camera's rotateZ and rotatePan; the z rotation
						// is skipped when its angle is exactly 0.
						if (-renderer.save.camera.rotateZ + 180 != 0) {
							Matrix.rotateM(renderer.activeMatrix, 0, -renderer.save.camera.rotateZ + 180, 0, 0, 1);
						}

						Matrix.rotateM(renderer.activeMatrix, 0, 90 + renderer.save.camera.rotatePan, 1, 0, 0);

						// Publish matrix
						renderer.publishMatrix();

						// Draw the particle using
						// our vertex buffer
						GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);

						// Return model to its
						// original form.
						renderer.matrixPop();
					}
				}

				// At most one smoke particle per delayTime ms (400 by default); it spawns after
				// the draw loop, so it is first drawn and faded on the next frame.
				if (mode == _MODE_SMOKE && fireActive) {
					if (delay < AppRenderer.TIME) {
						delay = AppRenderer.TIME + delayTime;

						Particle p = createParticle();
						if (p != null) {
							p.x = 0;
							p.y = 0;
							p.z = 0;
							p.alpha = 1;

							p.rX = (float) Math.random() * 360.0f;
							p.rZ = (float) Math.random() * 360.0f;
						}
					}
				}

				// Restores shared GL state that later draws depend on: the additive blend
				// equation, blending off, depth test on, and the day-light tint that each particle
				// overwrote.
				GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
				GLES20.glDisable(GLES20.GL_BLEND);

				// Turn depth testing back on
				GLES20.glEnable(GLES20.GL_DEPTH_TEST);
				renderer.matrixPop();

				// Reset object colour to normal value
				GLES20.glUniform4f(renderer.aDayLight, renderer.dayLight.x, renderer.dayLight.y, renderer.dayLight.z,
						1.0f);

				// count only includes particles drawn this frame, so a dust burst removes itself
				// as soon as every particle has faded.
				if (count == 0) {
					if (mode == _MODE_DUST || mode == _MODE_DUST_SMALL) {
						renderer.handlerRemove(this);
						remove(renderer);
					} else if (mode == _MODE_SMOKE) {
						if (!fireActive) {
							renderer.handlerRemove(this);
							remove(renderer);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the first null slot, filled with a new Particle, or the first faded one for reuse,
	 * and null when all slots are live, in which case the spawn is skipped. The caller resets
	 * position and alpha.
	 */
	private Particle createParticle() {
		for (int i = 0; i < particles.length; i++) {
			if (particles[i] == null) {
				particles[i] = new Particle();
				return particles[i];
			} else if (particles[i].alpha <= 0) {
				return particles[i];
			}
		}

		return null;
	}

	public void save(AppRenderer renderer, SaveSystem save) throws Exception {

	}
}
