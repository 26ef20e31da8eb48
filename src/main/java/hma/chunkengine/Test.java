/*
 * Debug marker placed in the chunk store: either the cube.obj model or a single coloured point,
 * optionally removing itself after a given number of milliseconds.
 */
package hma.chunkengine;

import android.opengl.GLES20;
import android.opengl.Matrix;

import hma.farmcraft.AppRenderer;
import hma.gameengine.Buffers;

import java.nio.FloatBuffer;

public class Test extends ChunkObject {
	public static final int _CUBE = 1;
	public static final int _POINT_WHITE = 2;
	public static final int _POINT_RED = 3;
	public static final int _POINT_GREEN = 4;
	public static final int _POINT_BLUE = 5;
	public long expires = -1;
	public FloatBuffer vb = null;
	private int type = 0;

	public Test(AppRenderer renderer, long expires, int type) {
		super(renderer);

		this.type = type;
		// expires arrives as a duration and is stored as an absolute AppRenderer.TIME; -1 keeps
		// the marker until it is removed some other way.
		this.expires = (expires != -1) ? (AppRenderer.TIME + expires) : -1;

		if (type == _CUBE) {
			object = renderer.getObject(renderer, "cube.obj", null);
		} else {
			vb = Buffers.createFloatBuffer(new float[] { 0, 0, 0 });
		}
	}

	/**
	 * Builds the marker and stores it in the chunk store at the given world position.
	 */
	public static Test CreateTest(AppRenderer renderer, double x, double y, double z, long expires, int type) {
		Test test = new Test(renderer, expires, type);
		renderer.save.chunks.globalSetObject(x, y, z, test);
		return test;
	}

	@Override
	public void draw(AppRenderer renderer) {
		// Expiry is checked only while the marker is being drawn.
		if (expires != -1 && expires < AppRenderer.TIME) {
			remove(renderer);
		} else if (object != null) {
			super.draw(renderer);
		} else if (vb != null) {
			renderer.matrixPush();

			renderer.tex.setTexture(renderer, "white.png", false);
			Matrix.translateM(renderer.activeMatrix, 0, this.x * Chunk.VOXEL_SIZE, this.y * Chunk.VOXEL_SIZE, (this.z - 0.45f) * Chunk.VOXEL_HEIGHT);
			renderer.publishMatrix();

			if (type == _POINT_RED)
				renderer.setColour(1, 0, 0, 1);

			if (type == _POINT_GREEN)
				renderer.setColour(0, 1, 0, 1);

			if (type == _POINT_BLUE)
				renderer.setColour(0, 0, 1, 1);

			// The one-vertex buffer feeds both the position and the texture-coordinate attributes.
			GLES20.glVertexAttribPointer(renderer.aTexHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, vb);
			GLES20.glVertexAttribPointer(renderer.aPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vb);
			GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);

			// Resets the colour to white so later draws are not tinted; the white type never
			// changes the colour.
			if (type != _POINT_WHITE)
				renderer.setColour(1, 1, 1, 1);

			renderer.matrixPop();
		}
	}
}
