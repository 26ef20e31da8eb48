/*
 * Draws one triangle mesh at a chunk position with the terrain texture, applying an optional scale
 * and colour tint; save writes nothing.
 */
package hma.chunkengine;

import android.opengl.GLES20;
import android.opengl.Matrix;

import hma.farmcraft.AppRenderer;
import hma.farmcraft.SaveSystem;
import hma.gameengine.GL2Vector;
import hma.gameengine.GL2VectorAni;

import java.nio.FloatBuffer;

public class ChunkCube extends ChunkObject
{
    public GL2Vector colour = null;
    /**
     * Positions, colours and texture coordinates use 3, 4 and 2 floats per vertex, matching the
     * byte strides of 12, 16 and 8 in draw.
     */
    FloatBuffer v;
    FloatBuffer c;
    FloatBuffer t;
    public GL2Vector scale = null;
    public ChunkCube(AppRenderer ren) {
        super(ren);
    }

    @Override
    public void save(AppRenderer ren, SaveSystem sys) throws Exception
    {
    }

    @Override
    public void draw(AppRenderer ren)
    {
        ren.matrixPush();
        Matrix.translateM(ren.activeMatrix, 0, x*Chunk.VOXEL_SIZE, y*Chunk.VOXEL_SIZE, z*Chunk.VOXEL_HEIGHT);
        // If the texture can't be set, nothing is drawn, but the matrix is still popped, so pushes
        // and pops stay balanced.
        if(ren.tex.setTexture(ren,"terrain.png", false))
        {
            if(scale != null)
            {
                // An animated scale is advanced before its components are read.
                if(scale instanceof GL2VectorAni)
                    ((GL2VectorAni)scale).render();
                Matrix.scaleM(ren.activeMatrix, 0, scale.x, scale.y, scale.z);
            }
            if(colour != null)
                ren.setColour(colour.x, colour.y, colour.z, 1);
            GLES20.glVertexAttribPointer(ren.aPositionHandle, 3, GLES20.GL_FLOAT, false, 12, v);
            GLES20.glVertexAttribPointer(ren.aColorHandle, 4, GLES20.GL_FLOAT, false, 16, c);
            GLES20.glVertexAttribPointer(ren.aTexHandle, 2, GLES20.GL_FLOAT, false, 8, t);
            ren.publishMatrix();
            int buffSize = v.capacity() / 3;
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, buffSize);
            // The colour is reset to white so later draws are not tinted.
            if(colour != null)
                ren.setColour(1, 1, 1, 1);
        }
        ren.matrixPop();
    }
}
