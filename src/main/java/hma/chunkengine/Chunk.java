/*
 * Stores one 16×16×16 block of terrain as two parallel byte arrays (a shape code per cell and a
 * second byte that selects colour and texture), an optional per-column flag array, and a list of
 * placed objects. prepareChunk reads the grid together with the border layers of the six
 * neighbouring chunks from appRenderer.save.chunks. It turns each drawable cell into triangles
 * through prepareCube and prepareCubeColor, writing into static scratch arrays, then copies the
 * used part into float buffers that draw and drawShadow issue. Both draw methods do nothing until
 * prepareChunk has set prepared. drawObjects and drawObjectsShadows cull and depth-sort objects
 * through one reused list. load and save move the grid arrays through the save manager's binary
 * stream and everything else through XML tags.
 */
package hma.chunkengine;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import hma.farmcraft.AppRenderer;
import hma.farmcraft.ObjStart;
import hma.farmcraft.SaveSystem;
import hma.farmcraft.ShadowEngine;
import hma.gameengine.Buffers;
import hma.gameengine.GL2Vector;
import hma.gameengine.XmlRapidParser;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Takes part in saving through the load and save overrides at the end; both rely on the grid being
 * written and read back in the same order.
 */
public class Chunk implements SaveSystem.Saveable {

    /**
     * World width of one cell on x and y. A chunk therefore spans 16 × 0.2 = 3.2 units on x and y,
     * and 16 × 0.1 = 1.6 units on z.
     */
    public static final float VOXEL_SIZE = 0.20f;
    public static final float VOXEL_HEIGHT = (VOXEL_SIZE / 2);
    public static final int CHUNK_SIZE = 16;
    /**
     * Shift amounts for the flat cell index x*256 + y*16 + z used by every grid accessor; they
     * match only because CHUNK_SIZE is 16. For example, cell (1,2,3) maps to 256 + 32 + 3 = 291.
     */
    public static final int BIT_X = 8;
    public static final int BIT_Y = 4;

    /**
     * Shape codes stored in grid. Only 1 through 13 produce geometry (see isVortexDraweable).
     * SLOPE, HILL and RHILL lower two, one or three of a cell's four top corners, as the switches
     * in prepareChunk, getCube, hasCliff and GetMicroOffsetZ spell out.
     */
    public static final byte _G_RESERVED = -1;
    public static final byte _G_NONE = 0;
    public static final byte _G_FLAT = 1;
    public static final byte _G_SLOPE_1 = 2;
    public static final byte _G_SLOPE_2 = 3;
    public static final byte _G_SLOPE_3 = 4;
    public static final byte _G_SLOPE_4 = 5;
    public static final byte _G_HILL_1 = 6;
    public static final byte _G_HILL_2 = 7;
    public static final byte _G_HILL_3 = 8;
    public static final byte _G_HILL_4 = 9;
    public static final byte _G_RHILL_1 = 10;
    public static final byte _G_RHILL_2 = 11;
    public static final byte _G_RHILL_3 = 12;
    public static final byte _G_RHILL_4 = 13;
    public static final byte _G_PATH = 14;

    /**
     * Face selector for prepareCubeColor and hasCliff. In prepareCubeColor, BOTTOM only changes
     * the shading; hasCliff is never called with TOP or BOTTOM.
     */
    private enum Position {TOP, BOTTOM, LEFT, RIGHT, FRONT, BACK}

    /**
     * Scratch arrays shared by every chunk: 16³ cells × 18 vertices × 3, 4 or 2 floats.
     * prepareChunk allocates them on its first call and reuses them for every later build, and
     * getCube writes into them too. Each build's result survives only as the buffers copied out of
     * them.
     */
    private static float prepV[] = null;
    private static float prepC[] = null;
    private static float prepT[] = null;

    /**
     * Starts true and is cleared by prepareChunk before the grid is read.
     */
    public boolean changed = true;
    public boolean empty = false;
    public boolean prepared = false;
    public boolean queued = false;
    /**
     * When true, the next drawObjects or drawObjectsShadows call recomputes every object's cached
     * distance and bearing. prepareChunk sets it, and both object draw methods clear it at their
     * end.
     */
    public boolean cameraChanged = true;
    /**
     * Stamped with AppRenderer.TIME by draw and prepareChunk.
     */
    public long lastUsed = -1;

    public int chunkX;
    public int chunkY;
    public int chunkZ;

    /**
     * Membership is kept consistent with each object's parent field by addObject. drawObjects also
     * drops objects whose parent has become null.
     */
    public ArrayList<ChunkObject> objects = new ArrayList<ChunkObject>();

    private FloatBuffer vertexBuffer = null;
    private FloatBuffer colorBuffer = null;
    private FloatBuffer textureBuffer = null;
    /**
     * Vertex count handed to glDrawArrays; it stays -1 until a non-empty build.
     */
    private int vertexBufferCount = -1;

    public boolean chunkCameraVisible = true;
    /**
     * Set by prepareChunk when any cell in layer z = 3 is not drawable. draw then adds the shared
     * water mesh on top.
     */
    private boolean hasWater = false;


    /**
     * Cell shape codes, indexed as in grid(x, y, z). The constructor with coordinates, initGrid or
     * load must allocate this array before any accessor is used.
     */
    public byte grid[] = null;
    /**
     * Per-cell byte parallel to grid. It is passed to prepareCubeColor, where value / 5 picks a
     * texture column and value % 5 a shade.
     */
    public byte gridc[] = null;
    /**
     * Per-column flags indexed x*16 + y, where 1 means set. The array is null until setOwner or an
     * owner tag in load creates it.
     */
    public byte owner[] = null;
    public long checked = -1;


    /**
     * Leaves grid and gridc null; load allocates them.
     */
    public Chunk() {
    }

    public Chunk(int x, int y, int z) {
        chunkX = x;
        chunkY = y;
        chunkZ = z;

        initGrid();
    }

    /**
     * Moves the object out of its previous chunk's list before adding it, so the object sits in
     * one list only. Calling it again with the same chunk changes nothing because the parent
     * already equals this.
     */
    public void addObject(ChunkObject o) {
        if (!this.equals(o.parent)) {
            if (o.parent != null) o.parent.objects.remove(o);
            objects.add(o);
            o.parent = this;
        }
    }

    /**
     * True for codes 1 to 13 (FLAT through RHILL_4). NONE, PATH, RESERVED (-1) and any value above
     * 14, such as the 15–19 written by load, are not drawn.
     */
    public static boolean isVortexDraweable(byte val) {
        return val > _G_NONE && val < _G_PATH;
    }

    /**
     * Any non-zero code counts as solid here, including PATH and RESERVED.
     */
    public static boolean isVortexSolid(byte val) {
        if (val == _G_NONE) return false;
        return true;
    }

    public static boolean isVortexWalkeable(byte val) {
        if (val == _G_NONE || val == _G_PATH) return true;
        return false;
    }

    /**
     * Chunk (2,-1,0) gives "k2,-1,0". load parses this form back by splitting on commas and
     * dropping the first character.
     */
    public String getKey() {
        return "k" + chunkX + "," + chunkY + "," + chunkZ;
    }

    /**
     * Only interior cells (1 to 14 on every axis) can return true, so border cells never read
     * neighbouring chunks. The last pair uses non-short-circuit &, which gives the same boolean
     * but evaluates both sides.
     */
    public boolean isVortexSurounded(int x, int y, int z) {
        return ((x > 0 && x < 15) && (y > 0 && y < 15) && (z > 0 && z < 15) &&
                (
                        ( (isVortexDraweable(grid(x - 1, y, z)))) &&
                                ( (isVortexDraweable(grid(x + 1, y, z)))) &&
                                ((isVortexDraweable(grid(x, y - 1, z)))) &&
                                ((isVortexDraweable(grid(x, y + 1, z)))) &&
                                (((isVortexDraweable(grid(x, y, z - 1)))) &
                                        ((isVortexDraweable(grid(x, y, z + 1)))))
                ));
    }

    /**
     * Allocates only when grid is still null, so calling it on a loaded or filled chunk keeps its
     * data. gridc is assumed to be null exactly when grid is.
     */
    public void initGrid() {

        if (grid == null) {
            grid = new byte[CHUNK_SIZE * CHUNK_SIZE * CHUNK_SIZE];
            gridc = new byte[CHUNK_SIZE * CHUNK_SIZE * CHUNK_SIZE];

            for (int i = 0; i < grid.length; i++) grid[i] = 0;
            for (int i = 0; i < gridc.length; i++) gridc[i] = 0;
        }
    }

    /**
     * Returns false when no flag array exists or the index falls outside it; for example, (3,5)
     * reads index 53. The range check matters because load sizes the array from the file, and a
     * negative x gives a negative index.
     */
    public boolean getOwner(int x, int y) {
        if (owner == null) return false;
        int idx = x * Chunk.CHUNK_SIZE + y;
        if (idx < 0 || idx > owner.length - 1) return false;
        if (owner[idx] == 1) return true;
        return false;
    }

    /**
     * Allocates the 256-entry array on first use. The index is not range checked, so coordinates
     * outside 0–15 can land on another column or throw ArrayIndexOutOfBoundsException.
     */
    public void setOwner(int x, int y, boolean o) {
        if (owner == null) {
            owner = new byte[Chunk.CHUNK_SIZE * Chunk.CHUNK_SIZE];
            for (int i = 0; i < owner.length; i++) owner[i] = 0;
        }
        owner[x * Chunk.CHUNK_SIZE + y] = (byte) (o ? 1 : 0);
    }

    /**
     * Issues only positions, using whatever program and matrix the shadow pass has bound. Like
     * draw, it returns before touching the matrix when the chunk is unprepared.
     */
    public void drawShadow(AppRenderer appRenderer, ShadowEngine shadowEngine) {
        if (!prepared) return;
        // Vertices are built from (0,0,0) upward, so shifting by minus half a chunk (-1.6, -1.6,
        // -0.8) centres the chunk on the current origin. The matching translate at the end returns
        // the caller's matrix to where it was.
        Matrix.translateM(appRenderer.activeMatrix, 0,
                VOXEL_SIZE * CHUNK_SIZE * -0.5f,
                VOXEL_SIZE * CHUNK_SIZE * -0.5f,
                VOXEL_HEIGHT * CHUNK_SIZE * -0.5f);
        // An empty chunk still performs the translate pair but skips the draw, since its buffers
        // are null.
        if (!empty) {
            GLES20.glVertexAttribPointer(appRenderer.aPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);
            appRenderer.publishMatrix();
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexBufferCount);
        }

        Matrix.translateM(appRenderer.activeMatrix, 0,
                VOXEL_SIZE * CHUNK_SIZE * 0.5f,
                VOXEL_SIZE * CHUNK_SIZE * 0.5f,
                VOXEL_HEIGHT * CHUNK_SIZE * 0.5f);

    }

    /**
     * lastUsed is stamped before the prepared check, so a chunk that is still waiting for its mesh
     * also records the frame it was requested in.
     */
    public void draw(AppRenderer appRenderer, float waveZ) {
        lastUsed = AppRenderer.TIME;
        if (!prepared) return;

        Matrix.translateM(appRenderer.activeMatrix, 0,
                VOXEL_SIZE * CHUNK_SIZE * -0.5f,
                VOXEL_SIZE * CHUNK_SIZE * -0.5f,
                VOXEL_HEIGHT * CHUNK_SIZE * -0.5f);

        // Terrain is drawn only when the atlas texture binds. If setTexture returns false, this
        // frame shows no terrain for the chunk, but the water can still draw.
        if (!empty && appRenderer.tex.setTexture(appRenderer, "terrain.png", false)) {
            GLES20.glVertexAttribPointer(appRenderer.aPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);
            GLES20.glVertexAttribPointer(appRenderer.aColorHandle, 4, GLES20.GL_FLOAT, false, 4 * 4, colorBuffer);
            GLES20.glVertexAttribPointer(appRenderer.aTexHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, textureBuffer);
            appRenderer.publishMatrix();
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexBufferCount);
        }

        // The water mesh lives on appRenderer.save.chunks and is shared by all chunks. The
        // push/pop pair keeps its raise and z scale out of the closing translate below.
        if (hasWater && appRenderer.tex.setTexture(appRenderer, "water2.jpg", false)) {
            appRenderer.matrixPush();

            GLES20.glVertexAttribPointer(appRenderer.aPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, appRenderer.save.chunks.wVertexBuffer);
            GLES20.glVertexAttribPointer(appRenderer.aColorHandle, 4, GLES20.GL_FLOAT, false, 4 * 4, appRenderer.save.chunks.wColorBuffer);
            GLES20.glVertexAttribPointer(appRenderer.aTexHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, appRenderer.save.chunks.wTextureBuffer);

            // Raises the water three cell heights (0.3 units) above the chunk base, then scales it
            // on z by waveZ.
            Matrix.translateM(appRenderer.activeMatrix, 0, 0, 0, VOXEL_HEIGHT * 3);
            Matrix.scaleM(appRenderer.activeMatrix, 0, 1, 1, waveZ);
            appRenderer.publishMatrix();

            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, appRenderer.save.chunks.wVertexBufferCount);
            appRenderer.matrixPop();

        }

        Matrix.translateM(appRenderer.activeMatrix, 0,
                VOXEL_SIZE * CHUNK_SIZE * 0.5f,
                VOXEL_SIZE * CHUNK_SIZE * 0.5f,
                VOXEL_HEIGHT * CHUNK_SIZE * 0.5f);
    }

    /**
     * Reused list of objects selected for this frame, kept sorted by camDistance in ascending
     * order. It is emptied at the end of both drawObjects and drawObjectsShadows, which share it,
     * so the two must not run inside each other.
     */
    private ArrayList<ChunkObject> aDrawObjects = new ArrayList<>();

    public void drawObjects(AppRenderer appRenderer) {
        if (objects.isEmpty()) return;

        // Chunk origin in cells minus half a chunk, done in int arithmetic. For chunkX = 2 this is
        // 32 - 8 = 24, so an object at o.x = 3 sits at (3 + 24) × 0.2 = 5.4 on x.
        float offsetX = chunkX * Chunk.CHUNK_SIZE - Chunk.CHUNK_SIZE / 2;
        float offsetY = chunkY * Chunk.CHUNK_SIZE - Chunk.CHUNK_SIZE / 2;
        float offsetZ = chunkZ * Chunk.CHUNK_SIZE - Chunk.CHUNK_SIZE / 2;

        Matrix.translateM(appRenderer.activeMatrix, 0,
                VOXEL_SIZE * CHUNK_SIZE * -0.5f,
                VOXEL_SIZE * CHUNK_SIZE * -0.5f,
                VOXEL_HEIGHT * CHUNK_SIZE * -0.5f);

        // Camera heading normalised the same way as each object's bearing, so getAngleDiff
        // compares like with like.
        float camAngle = GL2Vector.getAngleNorm(-appRenderer.save.camera.rotateZ);

        try {
            int total = objects.size();
            for (int index = 0; index < total; index++) {

                ChunkObject o = objects.get(index);

                // Distance and bearing are cached on the object. They are recomputed only after a
                // camera change, or when camDistance is -1, which marks an object that has no
                // cached value yet.
                if (cameraChanged || o.camDistance == -1) {
                    // The reference point is (-camera.x, -camera.y, -camera.z). The thresholds 10,
                    // 3 and 0.5 below compare against this value as GL2Vector.lengthSquared
                    // returns it.
                    o.camDistance = GL2Vector.lengthSquared((o.x + offsetX) * VOXEL_SIZE, (o.y + offsetY) * VOXEL_SIZE, (o.z + offsetZ) * VOXEL_HEIGHT,
                            -appRenderer.save.camera.x,
                            -appRenderer.save.camera.y,
                            -appRenderer.save.camera.z);
                    // Bearing in the xy plane from the camera point to the object, shifted by -90
                    // and normalised, so it can be compared with the camera heading.
                    o.camAngle = GL2Vector.getAngleNorm(GL2Vector.getAngle(
                            -appRenderer.save.camera.x, (o.x + offsetX) * VOXEL_SIZE,
                            -appRenderer.save.camera.y, (o.y + offsetY) * VOXEL_SIZE) - 90);

                }

                // Signed difference between the object's bearing and the camera heading. The
                // window of ±95 below keeps objects roughly in front of the camera.
                float diffA = GL2Vector.getAngleDiff(o.camAngle, camAngle);
                // Keeps an object only while it still has a parent, it is within range 10
                // (ObjStart is exempt from the range), and it is inside the ±95 window. Objects
                // nearer than 0.5 ignore the window. For example, diffA 100 at distance 0.3 is
                // kept, while diffA 100 at distance 2 is dropped.
                if (o.parent != null &&
                        ((o.camDistance < 10 || o instanceof ObjStart) &&
                                (((diffA > -95) && (diffA < 95)) || o.camDistance < 0.5f)
                        )) { // Check camera view

                    // Insert sorted by camera distance
                    int total2 = aDrawObjects.size();
                    boolean isInserted = false;
                    for (int i = 0; i < total2; i++) {
                        // Inserts before the first entry that is strictly farther away. Equal
                        // distances therefore go after the entries already present, in list order.
                        if (o.camDistance < aDrawObjects.get(i).camDistance) {
                            aDrawObjects.add(i, o);
                            isInserted = true;
                            break;
                        }
                    }
                    // Reached when no stored entry is farther, so the object goes at the end.
                    if (!isInserted && (aDrawObjects.size() == total2)) {
                        aDrawObjects.add(o);
                    }
                }
                // Detached objects leave this list here. Stepping index and total back makes the
                // loop revisit the slot the next element shifted into. For example, removing at
                // index 4 of 10 continues at index 4 with total 9.
                if (o.parent == null) {
                    objects.remove(index);
                    index--;
                    total--;
                }
            }
            // Walks the sorted list from its end, so the farthest objects draw first and nearer
            // ones draw over them.
            for (int i = aDrawObjects.size()-1;i>=0;i--) aDrawObjects.get(i).draw(appRenderer);
        } catch (IndexOutOfBoundsException ignored) {
        } catch (Exception e) {
            // An IndexOutOfBoundsException ends the loop silently; other exceptions are logged.
            // Either way control falls through to the closing translate and the clear, so the
            // matrix and the shared list are restored.
            Log.e("Chunk.drawObjects", "Array changed, cannot draw object.");
            e.printStackTrace();
        }

        Matrix.translateM(appRenderer.activeMatrix, 0,
                VOXEL_SIZE * CHUNK_SIZE * 0.5f,
                VOXEL_SIZE * CHUNK_SIZE * 0.5f,
                VOXEL_HEIGHT * CHUNK_SIZE * 0.5f);
        // Must run every call, because the next call's insertion sort expects an empty list.
        aDrawObjects.clear();

        // Later frames reuse the cached distances until something sets cameraChanged again.
        cameraChanged = false;
    }

    /**
     * Same selection and sort as drawObjects, with three differences: a tighter range of 3, no
     * ObjStart exemption and no parent check. Objects are drawn through drawShadows, and detached
     * objects are not removed here.
     */
    public void drawObjectsShadows(AppRenderer appRenderer, ShadowEngine shadowEngine) {
        if (objects.isEmpty()) return;

        float offsetX = chunkX * Chunk.CHUNK_SIZE - Chunk.CHUNK_SIZE / 2;
        float offsetY = chunkY * Chunk.CHUNK_SIZE - Chunk.CHUNK_SIZE / 2;
        float offsetZ = chunkZ * Chunk.CHUNK_SIZE - Chunk.CHUNK_SIZE / 2;

        Matrix.translateM(appRenderer.activeMatrix, 0,
                VOXEL_SIZE * CHUNK_SIZE * -0.5f,
                VOXEL_SIZE * CHUNK_SIZE * -0.5f,
                VOXEL_HEIGHT * CHUNK_SIZE * -0.5f);

        float camAngle = GL2Vector.getAngleNorm(-appRenderer.save.camera.rotateZ);

        try {
            int total = objects.size();
            for (int index = 0; index < total; index++) {

                ChunkObject o = objects.get(index);

                if (cameraChanged || o.camDistance == -1) {
                    o.camDistance = GL2Vector.lengthSquared((o.x + offsetX) * VOXEL_SIZE, (o.y + offsetY) * VOXEL_SIZE, (o.z + offsetZ) * VOXEL_HEIGHT,
                            -appRenderer.save.camera.x,
                            -appRenderer.save.camera.y,
                            -appRenderer.save.camera.z);
                    o.camAngle = GL2Vector.getAngleNorm(GL2Vector.getAngle(
                            -appRenderer.save.camera.x, (o.x + offsetX) * VOXEL_SIZE,
                            -appRenderer.save.camera.y, (o.y + offsetY) * VOXEL_SIZE) - 90);

                }

                float diffA = GL2Vector.getAngleDiff(o.camAngle, camAngle);
                if (o.camDistance < 3 &&
                        (((diffA > -95) && (diffA < 95)) || o.camDistance < 0.5f)) { // Check camera view

                    // Insert sorted by camera distance
                    int total2 = aDrawObjects.size();
                    boolean isInserted = false;
                    for (int i = 0; i < total2; i++) {
                        if (o.camDistance < aDrawObjects.get(i).camDistance) {
                            aDrawObjects.add(i, o);
                            isInserted = true;
                            break;
                        }
                    }
                    if (!isInserted && (aDrawObjects.size() == total2)) {
                        aDrawObjects.add(o);
                    }
                }

            }
            for (int i = aDrawObjects.size()-1;i>=0;i--) aDrawObjects.get(i).drawShadows(appRenderer, shadowEngine);
        } catch (IndexOutOfBoundsException ignored) {
        } catch (Exception e) {
            Log.e("Chunk.drawObjects", "Array changed, cannot draw object.");
            e.printStackTrace();
        }

        Matrix.translateM(appRenderer.activeMatrix, 0,
                VOXEL_SIZE * CHUNK_SIZE * 0.5f,
                VOXEL_SIZE * CHUNK_SIZE * 0.5f,
                VOXEL_HEIGHT * CHUNK_SIZE * 0.5f);
        aDrawObjects.clear();

        cameraChanged = false;
    }

    /**
     * Returns the terrain height offset, in cell heights, at a point inside a cell of shape gType.
     * It blends the cell's four corner heights (0 or -1) bilinearly: gZ1 sits at the low-x low-y
     * corner, gZ2 at high x, gZ3 at high y and gZ4 at high x and high y.
     */
    public static float GetMicroOffsetZ(final byte gType, float x, float y) {
        float gZ1 = 0;
        float gZ2 = 0;
        float gZ3 = 0;
        float gZ4 = 0;

        // Position into the voxel.
        float wx = ((x + .5f) - (int) (x + .5f));
        float wy = ((y + .5f) - (int) (y + .5f));

        switch (gType) {
            case Chunk._G_SLOPE_1:
                gZ1 = 0;
                gZ2 = 0;
                gZ3 = -1;
                gZ4 = -1;
                break;
            case Chunk._G_SLOPE_2:
                gZ1 = -1;
                gZ2 = -1;
                gZ3 = 0;
                gZ4 = 0;
                break;
            case Chunk._G_SLOPE_3:
                gZ1 = 0;
                gZ2 = -1;
                gZ3 = 0;
                gZ4 = -1;
                break;
            case Chunk._G_SLOPE_4:
                gZ1 = -1;
                gZ2 = 0;
                gZ3 = -1;
                gZ4 = 0;
                break;
            case Chunk._G_HILL_1:
                gZ1 = -1;
                break;
            case Chunk._G_HILL_2:
                gZ2 = -1;
                break;
            case Chunk._G_HILL_3:
                gZ3 = -1;
                break;
            case Chunk._G_HILL_4:
                gZ4 = -1;
                break;
            case Chunk._G_RHILL_1:
                gZ1 = 0;
                gZ2 = -1;
                gZ3 = -1;
                gZ4 = -1;
                break;
            case Chunk._G_RHILL_2:
                gZ1 = -1;
                gZ2 = 0;
                gZ3 = -1;
                gZ4 = -1;
                break;
            case Chunk._G_RHILL_3:
                gZ1 = -1;
                gZ2 = -1;
                gZ3 = 0;
                gZ4 = -1;
                break;
            case Chunk._G_RHILL_4:
                gZ1 = -1;
                gZ2 = -1;
                gZ3 = -1;
                gZ4 = 0;
                break;
            // RESERVED and PATH lower all four corners, so the whole surface sits one cell height
            // down. NONE, FLAT and unlisted codes fall to the default and stay at 0.
            case Chunk._G_RESERVED:
            case Chunk._G_PATH:
                gZ1 = -1;
                gZ2 = -1;
                gZ3 = -1;
                gZ4 = -1;
                break;
            default:
                gZ1 = 0;
                gZ2 = 0;
                gZ3 = 0;
                gZ4 = 0;
                break;
        }

        // Interpolates along x on the wy = 0 edge; the next line does the same on the wy = 1 edge.
        float micro_z1 = gZ1 + (gZ2 - gZ1) * wx;
        float micro_z2 = gZ3 + (gZ4 - gZ3) * wx;

        // Blends the two edges along y. For example, SLOPE_1 at x = 2.25, y = 3.0 gives wx = 0.75
        // and wy = 0.5, so the result is 0.5 × 0 + 0.5 × -1 = -0.5.
        return (1 - wy) * micro_z1 + micro_z2 * wy;
    }

    /**
     * Builds a standalone mesh for one cell: only its top face, centred at the origin, with the
     * cell's shape and colour byte. It returns null for non-drawable shapes and for z below 2. It
     * writes into the static scratch arrays, so prepareChunk must have run once to allocate them.
     * Because prepareChunk copies its result out before returning, overwriting the scratch arrays
     * here leaves already-built chunks intact.
     */
    public ChunkCube getCube(AppRenderer appRenderer, int x, int y, int z) {

        int vertexOffset = 0;
        Log.e("prep", x + "," + y + "," + z);
        byte gType = grid(x, y, z);
        if (!isVortexDraweable(gType) || z < 2) return null;

        byte gz = gridc(x, y, z);

        // Corner heights in cell units start 0.05 up. Lowered corners become 0.05 - 1 = -0.95;
        // after scaling by VOXEL_HEIGHT these are 0.005 and -0.095 units.
        float gz1 = 0.05f;
        float gz2 = 0.05f;
        float gz3 = 0.05f;
        float gz4 = 0.05f;
        switch (gType) {
            case Chunk._G_SLOPE_1:
                gz3 = 0.05f - 1;
                gz4 = 0.05f - 1;
                break;
            case Chunk._G_SLOPE_2:
                gz2 = 0.05f - 1;
                gz1 = 0.05f - 1;
                break;
            case Chunk._G_SLOPE_3:
                gz2 = 0.05f - 1;
                gz4 = 0.05f - 1;
                break;
            case Chunk._G_SLOPE_4:
                gz3 = 0.05f - 1;
                gz1 = 0.05f - 1;
                break;
            case Chunk._G_HILL_1:
                gz1 = 0.05f - 1;
                break;
            case Chunk._G_HILL_2:
                gz2 = 0.05f - 1;
                break;
            case Chunk._G_HILL_3:
                gz3 = 0.05f - 1;
                break;
            case Chunk._G_HILL_4:
                gz4 = 0.05f - 1;
                break;
            case Chunk._G_RHILL_1:
                gz2 = 0.05f - 1;
                gz3 = 0.05f - 1;
                gz4 = 0.05f - 1;
                break;
            case Chunk._G_RHILL_2:
                gz1 = 0.05f - 1;
                gz3 = 0.05f - 1;
                gz4 = 0.05f - 1;
                break;
            case Chunk._G_RHILL_3:
                gz1 = 0.05f - 1;
                gz2 = 0.05f - 1;
                gz4 = 0.05f - 1;
                break;
            case Chunk._G_RHILL_4:
                gz1 = 0.05f - 1;
                gz2 = 0.05f - 1;
                gz3 = 0.05f - 1;
                break;
            default:
                break;
        }

        // Requests the top face only; the side flags are false, so the preview has no walls.
        vertexOffset = prepareCube(prepV, prepC, prepT, vertexOffset,
                0.0f,
                0.0f,
                VOXEL_HEIGHT * gz1, VOXEL_HEIGHT * gz2, VOXEL_HEIGHT * gz3, VOXEL_HEIGHT * gz4,
                true,
                false,
                false,
                false,
                false,
                false, gz);

        ChunkCube cube = new ChunkCube(appRenderer);

        // Copies only the vertices written. A single top face gives 6 vertices, which is 18
        // position, 24 colour and 12 texture floats.
        cube.v = Buffers.createFloatBuffer(prepV, 0, vertexOffset * 3);
        cube.c = Buffers.createFloatBuffer(prepC, 0, vertexOffset * 4);
        cube.t = Buffers.createFloatBuffer(prepT, 0, vertexOffset * 2);

        return cube;
    }

    /**
     * Marks the chunk unprepared, so draw and drawShadow skip it until prepareChunk runs again.
     * The null check covers empty chunks, whose buffers were never created.
     */
    public void unprepareChunk() {
        prepared = false;
        if (vertexBuffer != null) {
            ((Buffer) vertexBuffer).clear();
            ((Buffer) colorBuffer).clear();
            ((Buffer) textureBuffer).clear();
        }
        vertexBuffer = null;
        colorBuffer = null;
        textureBuffer = null;
    }

    public void prepareChunk(AppRenderer appRenderer) {
        // Forces the next drawObjects call to refresh object distances after a rebuild.
        cameraChanged = true;
        lastUsed = AppRenderer.TIME;
        if (prepV == null) {
            prepV = new float[Chunk.CHUNK_SIZE * Chunk.CHUNK_SIZE * Chunk.CHUNK_SIZE * 3 * 6 * 3];
            prepC = new float[Chunk.CHUNK_SIZE * Chunk.CHUNK_SIZE * Chunk.CHUNK_SIZE * 3 * 6 * 4];
            prepT = new float[Chunk.CHUNK_SIZE * Chunk.CHUNK_SIZE * Chunk.CHUNK_SIZE * 3 * 6 * 2];
        }

        // Without the chunk map, neighbours cannot be fetched, so the method returns here. In that
        // case prepared and changed keep their old values, although the scratch arrays may already
        // be allocated.
        if (appRenderer == null || appRenderer.save == null || appRenderer.save.chunks == null) return;
        // Cleared before the grid is read, so a change made during the build marks it again.
        changed = false;
        // Any neighbour may be null. Faces on that border then see NONE and are drawn.
        Chunk chunkLeft = appRenderer.save.chunks.getChunk(chunkX - 1, chunkY, chunkZ);
        Chunk chunkRight = appRenderer.save.chunks.getChunk(chunkX + 1, chunkY, chunkZ);
        Chunk chunkTop = appRenderer.save.chunks.getChunk(chunkX, chunkY, chunkZ + 1);
        Chunk chunkBottom = appRenderer.save.chunks.getChunk(chunkX, chunkY, chunkZ - 1);
        Chunk chunkBack = appRenderer.save.chunks.getChunk(chunkX, chunkY + 1, chunkZ);
        Chunk chunkFront = appRenderer.save.chunks.getChunk(chunkX, chunkY - 1, chunkZ);

        // vertexOffset counts vertices written to the scratch arrays. vertexWOffset only decides
        // hasWater at the end.
        int vertexOffset = 0;
        int vertexWOffset = 0;
        for (int x = 0; x < CHUNK_SIZE; x++) {
            for (int y = 0; y < CHUNK_SIZE; y++) {
                // Layers 0 to 2 are never meshed.
                for (int z = 3; z < CHUNK_SIZE; z++) {

                    byte gLeft, gRight, gFront, gBack, gTop, gBot;

                    byte gType = grid(x, y, z);

                    if (!isVortexDraweable(gType) || z < 3) {
                        // Each non-drawable cell in layer 3 counts toward water, so a single gap
                        // in that layer turns the water mesh on.
                        if (z == 3) vertexWOffset += 6;
                        continue;
                    }

                    // Neighbour lookups cross the chunk border when needed. For example, x = 0
                    // reads the left chunk's x = 15 column at the same y and z.
                    if (x > 0) gLeft = grid(x - 1, y, z);
                    else if (chunkLeft != null) gLeft = chunkLeft.grid(15, y, z);
                    else gLeft = _G_NONE;

                    if (x < 15) gRight = grid(x + 1, y, z);
                    else if (chunkRight != null) gRight = chunkRight.grid(0, y, z);
                    else gRight = _G_NONE;

                    if (y > 0) gFront = grid(x, y - 1, z);
                    else if (chunkFront != null) gFront = chunkFront.grid(x, 15, z);
                    else gFront = _G_NONE;

                    if (y < 15) gBack = grid(x, y + 1, z);
                    else if (chunkBack != null) gBack = chunkBack.grid(x, 0, z);
                    else gBack = _G_NONE;

                    if (z < 15) gTop = grid(x, y, z + 1);
                    else if (chunkTop != null) gTop = chunkTop.grid(x, y, 0);
                    else gTop = _G_NONE;

                    if (z > 0) gBot = grid(x, y, z - 1);
                    else if (chunkBottom != null) gBot = chunkBottom.grid(x, y, Chunk.CHUNK_SIZE - 1);
                    else gBot = _G_NONE;

                    // Corner heights in cell units: gz1 is the low-x low-y corner, gz2 high x, gz3
                    // high y, gz4 high x and high y. Lowered corners drop by one. For example,
                    // SLOPE_1 at z = 5 gives top corners 5, 5, 4, 4, so its high-y edge is one
                    // cell lower.
                    float gz1 = z;
                    float gz2 = z;
                    float gz3 = z;
                    float gz4 = z;
                    switch (gType) {
                        case _G_SLOPE_1:
                            gz3 = z - 1;
                            gz4 = z - 1;
                            break;
                        case _G_SLOPE_2:
                            gz2 = z - 1;
                            gz1 = z - 1;
                            break;
                        case _G_SLOPE_3:
                            gz2 = z - 1;
                            gz4 = z - 1;
                            break;
                        case _G_SLOPE_4:
                            gz3 = z - 1;
                            gz1 = z - 1;
                            break;
                        case _G_HILL_1:
                            gz1 = z - 1;
                            break;
                        case _G_HILL_2:
                            gz2 = z - 1;
                            break;
                        case _G_HILL_3:
                            gz3 = z - 1;
                            break;
                        case _G_HILL_4:
                            gz4 = z - 1;
                            break;
                        case _G_RHILL_1:
                            gz2 = z - 1;
                            gz3 = z - 1;
                            gz4 = z - 1;
                            break;
                        case _G_RHILL_2:
                            gz1 = z - 1;
                            gz3 = z - 1;
                            gz4 = z - 1;
                            break;
                        case _G_RHILL_3:
                            gz1 = z - 1;
                            gz2 = z - 1;
                            gz4 = z - 1;
                            break;
                        case _G_RHILL_4:
                            gz1 = z - 1;
                            gz2 = z - 1;
                            gz3 = z - 1;
                            break;
                        default:
                            break;
                    }

                    // Side faces are always considered for non-flat cells. A flat cell only gets a
                    // wall where its neighbour is not also flat.
                    boolean drawLeft = ((gType > Chunk._G_FLAT) || (gLeft != Chunk._G_FLAT));
                    boolean drawRight = ((gType > Chunk._G_FLAT) || (gRight != Chunk._G_FLAT));
                    boolean drawFront = ((gType > Chunk._G_FLAT) || (gFront != Chunk._G_FLAT));
                    boolean drawBack = ((gType > Chunk._G_FLAT) || (gBack != Chunk._G_FLAT));
                    // The top face is hidden only when the cell above is drawable, that is, codes
                    // 1 to 13.
                    boolean drawTop = !isVortexDraweable(gTop);
                    boolean drawBottom = ((gType > Chunk._G_FLAT) || (gBot != Chunk._G_FLAT));

                    // Drops the wall on the side where the shape's top has already come down. For
                    // example, SLOPE_4 lowers its low-x corners (gz1, gz3), so it has no left
                    // wall.
                    if ((gType == _G_SLOPE_4) || (gType == _G_RHILL_4) || (gType == _G_RHILL_2)) drawLeft = false;
                    if ((gType == _G_SLOPE_3) || (gType == _G_RHILL_3) || (gType == _G_RHILL_1)) drawRight = false;
                    if ((gType == _G_SLOPE_2) || (gType == _G_RHILL_4) || (gType == _G_RHILL_3)) drawFront = false;
                    if ((gType == _G_SLOPE_1) || (gType == _G_RHILL_2) || (gType == _G_RHILL_1)) drawBack = false;

                    // When the neighbour is itself a sloped or hill shape (codes 2 to 13),
                    // hasCliff decides whether a height difference remains along the shared edge.
                    if (drawLeft && ((gLeft > _G_FLAT) && (gLeft < _G_PATH)))
                        drawLeft = hasCliff(Position.LEFT, gType, gLeft);
                    if (drawRight && ((gRight > _G_FLAT) && (gRight < _G_PATH)))
                        drawRight = hasCliff(Position.RIGHT, gType, gRight);
                    if (drawFront && ((gFront > _G_FLAT) && (gFront < _G_PATH)))
                        drawFront = hasCliff(Position.FRONT, gType, gFront);
                    if (drawBack && ((gBack > _G_FLAT) && (gBack < _G_PATH)))
                        drawBack = hasCliff(Position.BACK, gType, gBack);

                    // Places the cell at its x and y times 0.2; heights are scaled by
                    // VOXEL_HEIGHT. For example, a flat cell at z = 5 has its top corners at 0.5.
                    vertexOffset = prepareCube(prepV, prepC, prepT, vertexOffset,
                            x * VOXEL_SIZE,
                            y * VOXEL_SIZE,
                            VOXEL_HEIGHT * gz1, VOXEL_HEIGHT * gz2, VOXEL_HEIGHT * gz3, VOXEL_HEIGHT * gz4,
                            drawTop,
                            drawBottom,
                            drawLeft,
                            drawRight,
                            drawFront,
                            drawBack, gridc(x, y, z));
                }
            }
        }

        // A chunk with no visible faces keeps null buffers, and draw skips it.
        empty = vertexOffset == 0;

        if (empty) {
            vertexBuffer = null;
            colorBuffer = null;
            textureBuffer = null;

        } else {
            // Copies out only the vertices used, because the shared scratch arrays will be
            // overwritten by the next build.
            vertexBuffer = Buffers.createFloatBuffer(prepV, 0, vertexOffset * 3);
            colorBuffer = Buffers.createFloatBuffer(prepC, 0, vertexOffset * 4);
            textureBuffer = Buffers.createFloatBuffer(prepT, 0, vertexOffset * 2);
            vertexBufferCount = vertexOffset;
        }

        hasWater = vertexWOffset != 0;

        // Set last, after the buffers and counts are assigned, so draw never sees a half-built
        // state through this flag.
        prepared = true;
    }

    /**
     * Decides whether a wall is needed between two sloped or hill cells. Each cell's four corners
     * are marked 1 (high) or 0 (lowered), and RESERVED marks all four low. A wall is drawn when
     * any corner of this cell on the shared side is higher than the corresponding corner of the
     * neighbour.
     */
    private boolean hasCliff(Position side, byte type1, byte type2) {
        float fromZ1 = 1;
        float fromZ2 = 1;
        float fromZ3 = 1;
        float fromZ4 = 1;
        switch (type1) {
            case _G_RESERVED:
                fromZ1 = 0;
                fromZ2 = 0;
                fromZ3 = 0;
                fromZ4 = 0;
                break;
            case _G_SLOPE_1:
                fromZ3 = 0;
                fromZ4 = 0;
                break;
            case _G_SLOPE_2:
                fromZ1 = 0;
                fromZ2 = 0;
                break;
            case _G_SLOPE_3:
                fromZ2 = 0;
                fromZ4 = 0;
                break;
            case _G_SLOPE_4:
                fromZ1 = 0;
                fromZ3 = 0;
                break;
            case _G_HILL_1:
                fromZ1 = 0;
                break;
            case _G_HILL_2:
                fromZ2 = 0;
                break;
            case _G_HILL_3:
                fromZ3 = 0;
                break;
            case _G_HILL_4:
                fromZ4 = 0;
                break;
            case _G_RHILL_1:
                fromZ2 = 0;
                fromZ3 = 0;
                fromZ4 = 0;
                break;
            case _G_RHILL_2:
                fromZ1 = 0;
                fromZ3 = 0;
                fromZ4 = 0;
                break;
            case _G_RHILL_3:
                fromZ1 = 0;
                fromZ2 = 0;
                fromZ4 = 0;
                break;
            case _G_RHILL_4:
                fromZ1 = 0;
                fromZ2 = 0;
                fromZ3 = 0;
                break;
            default:
                break;
        }

        float viewZ1 = 1;
        float viewZ2 = 1;
        float viewZ3 = 1;
        float viewZ4 = 1;
        switch (type2) {
            case _G_RESERVED:
                viewZ1 = 0;
                viewZ2 = 0;
                viewZ3 = 0;
                viewZ4 = 0;
                break;
            case _G_SLOPE_1:
                viewZ3 = 0;
                viewZ4 = 0;
                break;
            case _G_SLOPE_2:
                viewZ1 = 0;
                viewZ2 = 0;
                break;
            case _G_SLOPE_3:
                viewZ2 = 0;
                viewZ4 = 0;
                break;
            case _G_SLOPE_4:
                viewZ1 = 0;
                viewZ3 = 0;
                break;
            case _G_HILL_1:
                viewZ1 = 0;
                break;
            case _G_HILL_2:
                viewZ2 = 0;
                break;
            case _G_HILL_3:
                viewZ3 = 0;
                break;
            case _G_HILL_4:
                viewZ4 = 0;
                break;
            case _G_RHILL_1:
                viewZ2 = 0;
                viewZ3 = 0;
                viewZ4 = 0;
                break;
            case _G_RHILL_2:
                viewZ1 = 0;
                viewZ3 = 0;
                viewZ4 = 0;
                break;
            case _G_RHILL_3:
                viewZ1 = 0;
                viewZ2 = 0;
                viewZ4 = 0;
                break;
            case _G_RHILL_4:
                viewZ1 = 0;
                viewZ2 = 0;
                viewZ3 = 0;
                break;
            default:
                break;
        }
        // The pairs are written out per side. For example, a flat cell with a SLOPE_3 neighbour on
        // the left: the neighbour's viewZ2 is 0, and fromZ1 = 1 > 0, so the wall is drawn. With a
        // SLOPE_4 neighbour, every compared pair is 1 against 1, so no wall is drawn.
        switch (side) {
            case LEFT:
                return (fromZ1 > viewZ2 || fromZ3 > viewZ4);
            case RIGHT:
                return (fromZ2 > viewZ1 || fromZ4 > viewZ3);
            case FRONT:
                return (fromZ3 > viewZ1 || fromZ2 > viewZ4 || fromZ1 > viewZ3);
            case BACK:
                return (fromZ3 > viewZ1 || fromZ4 > viewZ2);
        }
        // Reached only for TOP and BOTTOM, which prepareChunk never passes.
        return true;
    }

    /**
     * Counts any code other than 0 and 127 as ground, so PATH, RESERVED and the 15–19 values from
     * load all count.
     */
    private boolean isSolidGround(byte grndType) {
        return grndType != 0 && grndType != 127;
    }

    /**
     * Returns the surface layer near cell (x, y, z). x and y may lie up to one chunk width outside
     * 0–15; they are wrapped into the left, right, front or back chunk at the same chunkZ
     * (diagonal when both wrap). z is not wrapped. When the needed chunk is not loaded, z comes
     * back unchanged.
     */
    public int getHillZ(AppRenderer appRenderer, int x, int y, int z) {
        Chunk chunk = this;
        int checkChunkX = chunkX;
        int checkChunkY = chunkY;
        if (x < 0) {
            checkChunkX--;
            x += CHUNK_SIZE;
        } else if (x >= CHUNK_SIZE) {
            checkChunkX++;
            x = x - CHUNK_SIZE;
        }
        if (y < 0) {
            checkChunkY--;
            y += CHUNK_SIZE;
        } else if (y >= CHUNK_SIZE) {
            checkChunkY++;
            y = y - CHUNK_SIZE;
        }
        if (checkChunkX != chunkX || checkChunkY != chunkY) {
            chunk = appRenderer.save.chunks.getChunk(checkChunkX, checkChunkY, chunkZ);
            if (chunk == null) return z;
        }
        // On solid ground, the method looks one and two layers up and returns the last solid layer
        // before a gap. For example, at z = 5 with 6 solid and 7 empty it returns 6; with 6 empty
        // it returns 5. If both layers above are solid, it returns z + 1, capped at 15.
        if (isSolidGround(chunk.grid(x, y, z))) {
            for (int i = z + 1; i <= z + 2; i++) {
                if (i < CHUNK_SIZE && !isSolidGround(chunk.grid(x, y, i))) return i - 1;
            }
            z = z + 1 < CHUNK_SIZE ? z + 1 : 15;
        } else {
            // Off the ground, the result is the layer below, which can reach -1 at z = 0.
            z = z - 1;
        }
        return z;
    }

    /**
     * Forwards to each object; meant to run after load has filled the object list.
     */
    public void postLoad(AppRenderer appRenderer) {
        for (int i = 0; i < objects.size(); i++) {
            objects.get(i).postLoad(appRenderer);
        }
    }


    /**
     * Appends six vertices per requested face, two triangles each, starting at vertex index from.
     * After each face, prepareCubeColor fills the colours and texture coordinates for those six,
     * and the method returns the next free vertex index. (tx, ty) is the cell centre, and z1 to z4
     * are corner heights already in world units.
     */
    private static final int prepareCube(float[] v, float[] c, float[] t, int from, float tx, float ty, float z1, float z2, float z3, float z4,
                                         boolean drawTop, boolean drawBottom, boolean drawLeft, boolean drawRight, boolean drawFront, boolean drawBack, byte cubeType) {
        // Negative colour bytes are made positive, so -7 is treated as 7. -128 stays -128, because
        // its negation overflows the byte.
        if (cubeType < 0) cubeType *= -1;
        // Half extents of a cell: 0.1 on x and y, 0.05 on z. Every face spans ±gw around the
        // centre.
        float gw = VOXEL_SIZE / 2;
        float gh = VOXEL_HEIGHT / 2;
        // Each face writes six vertices, then colours and texture coordinates for those same six.
        if (drawTop) {//top
            v[from * 3] = gw + tx;
            v[from * 3 + 1] = -gw + ty;
            v[from * 3 + 2] = gh + z2;
            from++;

            v[from * 3] = gw + tx;
            v[from * 3 + 1] = gw + ty;
            v[from * 3 + 2] = gh + z4;
            from++;

            v[from * 3] = -gw + tx;
            v[from * 3 + 1] = -gw + ty;
            v[from * 3 + 2] = gh + z1;
            from++;

            v[from * 3] = -gw + tx;
            v[from * 3 + 1] = -gw + ty;
            v[from * 3 + 2] = gh + z1;
            from++;

            v[from * 3] = gw + tx;
            v[from * 3 + 1] = gw + ty;
            v[from * 3 + 2] = gh + z4;
            from++;

            v[from * 3] = -gw + tx;
            v[from * 3 + 1] = gw + ty;
            v[from * 3 + 2] = gh + z3;
            from++;

            from = prepareCubeColor(tx, ty, z1, v, c, t, from - 6, cubeType, Position.TOP);
        }
        // The front wall lies at y = -gw. Its bottom edge sits at z1 - gh, and the colour call
        // gets that bottom height as its reference.
        if (drawFront) {//front;
            v[from * 3] = -gw + tx;
            v[from * 3 + 1] = -gw + ty;
            v[from * 3 + 2] = -gh + z1;
            from++;

            v[from * 3] = gw + tx;
            v[from * 3 + 1] = -gw + ty;
            v[from * 3 + 2] = -gh + z1;
            from++;

            v[from * 3] = -gw + tx;
            v[from * 3 + 1] = -gw + ty;
            v[from * 3 + 2] = gh + z1;
            from++;

            v[from * 3] = gw + tx;
            v[from * 3 + 1] = -gw + ty;
            v[from * 3 + 2] = -gh + z1;
            from++;

            v[from * 3] = gw + tx;
            v[from * 3 + 1] = -gw + ty;
            v[from * 3 + 2] = gh + z2;
            from++;

            v[from * 3] = -gw + tx;
            v[from * 3 + 1] = -gw + ty;
            v[from * 3 + 2] = gh + z1;
            from++;

            from = prepareCubeColor(tx, ty, z1 - gh, v, c, t, from - 6, cubeType, Position.FRONT);
        }
        if (drawBack) {//back
            // The back wall is left out when both high-y corners sit more than one cell height
            // below z1. The same test on other corners guards the right and left walls below.
            if (z4 < z1 - VOXEL_HEIGHT && z3 < z1 - VOXEL_HEIGHT) {

            } else {
                v[from * 3] = -gw + tx;
                v[from * 3 + 1] = +gw + ty;
                v[from * 3 + 2] = gh + z3;
                from++;

                v[from * 3] = +gw + tx;
                v[from * 3 + 1] = +gw + ty;
                v[from * 3 + 2] = -gh + z1;
                from++;

                v[from * 3] = -gw + tx;
                v[from * 3 + 1] = +gw + ty;
                v[from * 3 + 2] = -gh + z1;
                from++;

                v[from * 3] = -gw + tx;
                v[from * 3 + 1] = +gw + ty;
                v[from * 3 + 2] = gh + z3;
                from++;

                v[from * 3] = gw + tx;
                v[from * 3 + 1] = gw + ty;
                v[from * 3 + 2] = gh + z4;
                from++;

                v[from * 3] = gw + tx;
                v[from * 3 + 1] = gw + ty;
                v[from * 3 + 2] = -gh + z1;
                from++;

                from = prepareCubeColor(tx, ty, z1, v, c, t, from - 6, cubeType, Position.BACK);
            }
        }
        if (drawRight) {//right
            if (z2 < z1 - VOXEL_HEIGHT && z4 < z1 - VOXEL_HEIGHT) {

            } else {
                v[from * 3] = gw + tx;
                v[from * 3 + 1] = -gw + ty;
                v[from * 3 + 2] = gh + z2;
                from++;

                v[from * 3] = gw + tx;
                v[from * 3 + 1] = -gw + ty;
                v[from * 3 + 2] = -gh + z1;
                from++;

                v[from * 3] = gw + tx;
                v[from * 3 + 1] = gw + ty;
                v[from * 3 + 2] = gh + z4;
                from++;

                v[from * 3] = gw + tx;
                v[from * 3 + 1] = gw + ty;
                v[from * 3 + 2] = gh + z4;
                from++;

                v[from * 3] = gw + tx;
                v[from * 3 + 1] = -gw + ty;
                v[from * 3 + 2] = -gh + z1;
                from++;

                v[from * 3] = gw + tx;
                v[from * 3 + 1] = gw + ty;
                v[from * 3 + 2] = -gh + z1;
                from++;

                from = prepareCubeColor(tx, ty, z1, v, c, t, from - 6, cubeType, Position.RIGHT);
            }
        }
        if (drawLeft) {//left
            if (z3 < z1 - VOXEL_HEIGHT) {

            } else {
                v[from * 3] = -gw + tx;
                v[from * 3 + 1] = +gw + ty;
                v[from * 3 + 2] = gh + z3;
                from++;

                v[from * 3] = -gw + tx;
                v[from * 3 + 1] = -gw + ty;
                v[from * 3 + 2] = -gh + z1;
                from++;

                v[from * 3] = -gw + tx;
                v[from * 3 + 1] = -gw + ty;
                v[from * 3 + 2] = gh + z1;
                from++;

                v[from * 3] = -gw + tx;
                v[from * 3 + 1] = +gw + ty;
                v[from * 3 + 2] = -gh + z1;
                from++;

                v[from * 3] = -gw + tx;
                v[from * 3 + 1] = -gw + ty;
                v[from * 3 + 2] = -gh + z1;
                from++;

                v[from * 3] = -gw + tx;
                v[from * 3 + 1] = +gw + ty;
                v[from * 3 + 2] = gh + z3;
                from++;

                from = prepareCubeColor(tx, ty, z1, v, c, t, from - 6, cubeType, Position.LEFT);
            }
        }

        return from;
    }


    /**
     * No bounds check is made. Coordinates outside 0–15 read another cell or throw; for example,
     * (0, 0, 16) reads index 16, which is cell (0, 1, 0).
     */
    public byte grid(int x, int y, int z) {
        return grid[(x << BIT_X) + (y << BIT_Y) + z];
    }

    public byte gridc(int x, int y, int z) {
        return gridc[(x << BIT_X) + (y << BIT_Y) + z];
    }

    public void grid(int x, int y, int z, byte val) {
        grid[(x << BIT_X) + (y << BIT_Y) + z] = val;
    }

    /**
     * Sets shape and colour for the same cell in one call.
     */
    public void grid(int x, int y, int z, byte valg, byte valc) {
        grid[(x << BIT_X) + (y << BIT_Y) + z] = valg;
        gridc[(x << BIT_X) + (y << BIT_Y) + z] = valc;
    }

    public void gridc(int x, int y, int z, byte val) {
        gridc[(x << BIT_X) + (y << BIT_Y) + z] = val;
    }

    /**
     * Fills colour and texture coordinates for the six vertices starting at from. The atlas is an
     * 8 × 8 grid of tiles (tile_s = 0.125). color / 5 picks a tile column and color % 5 a shade.
     * For example, 12 gives column 2 (tx = 0.125), row 0 and shade 2/5, so the base colour is 0.2
     * + 0.4/3 ≈ 0.333.
     */
    private static final int prepareCubeColor(float x, float y, float z, float[] v, float[] c, float[] t, int from, byte color, Position p) {
        float tile_s = (1f / 8f);
        float ty = 0 * tile_s;
        float eps = 0.001f;

        int cube_t = color / 5;
        float cube_c = color % 5;
        // Colours 30 to 34: shades 3 and 4 move down one or two rows, and the shade is then fixed
        // at 4.
        if (cube_t == 6) {
            if (cube_c == 3) {
                ty += tile_s;
            } else if (cube_c == 4) {
                ty += tile_s + tile_s;
            }
            cube_c = 4;
        }

        // Colours 35 to 54. Types 9 and 10 become 1 and 2 on row 4, and on side faces they switch
        // to columns 7 and 8, or column 6 on front and back, both on row 0. Types 7 and 8 use
        // column 6 on left and right. For example, 46 gives tx = 0 and ty = 0.5 on top, and tx =
        // 0.75 and ty = 0 on the left wall.
        if (cube_t == 7 || cube_t == 8 || cube_t == 9 || cube_t == 10) {
            if (cube_t > 8) {
                cube_t -= 8;
                ty = tile_s * 4;
            }
            if (cube_t == 1 || cube_t == 2) {
                if (p == Position.LEFT || p == Position.RIGHT) {
                    cube_t += 6;
                    ty = 0;
                } else if (p == Position.FRONT || p == Position.BACK) {
                    cube_t = 6;
                    ty = 0;
                }
            } else if (p == Position.LEFT || p == Position.RIGHT) {
                cube_t = 6;
            }
            if (cube_c == 3) {
                ty += tile_s;
            } else if (cube_c == 4) {
                ty += tile_s + tile_s;
            }
            cube_c = 4;
        }
        cube_c = cube_c / 5f;
        float tx = (cube_t - 1) * tile_s;

        float co_changer = 0;
        // Lighter front and left faces, darker back and right faces, and darkest bottom. Only red
        // and green receive this change; blue does not.
        if (p == Position.FRONT || p == Position.LEFT) co_changer = 0.15f;
        if (p == Position.BACK || p == Position.RIGHT) co_changer = -0.15f;
        if (p == Position.BOTTOM) co_changer = -0.3f;

        int px;
        int py;
        float pxn;
        float pyn;
        // Chooses the two vertex axes that lie in the face's plane, and the reference values that
        // split each axis into the tile's near and far edge.
        if (p == Position.FRONT || p == Position.BACK) {
            px = 0;
            py = 2;
            pxn = x;
            pyn = z;
        } else if (p == Position.LEFT || p == Position.RIGHT) {
            px = 1;
            py = 2;
            pxn = y;
            pyn = z;
        } else {
            px = 0;
            py = 1;
            pxn = x;
            pyn = y;
        }

        // Brightens with height. A reference z of 0.8 (cell 8) adds 8 / 16 × 0.8 = 0.4, so colour
        // values can exceed 1.
        float mz = (z / Chunk.VOXEL_HEIGHT) / 16f * 0.8f;

        for (int i = 0; i < 6; i++) {
            c[from * 4] = 0.2f + cube_c / 3 + co_changer + mz;
            c[from * 4 + 1] = 0.2f + cube_c / 3 + co_changer + mz;
            c[from * 4 + 2] = 0.2f + cube_c / 3 + mz;
            c[from * 4 + 3] = 1.0f;
            // A vertex above the reference gets the tile's far edge, otherwise the near edge. Both
            // are pulled 0.001 inward so the coordinates stay inside the tile.
            t[from * 2] = v[from * 3 + px] > pxn ? tx + tile_s - eps : tx + eps;
            t[from * 2 + 1] = v[from * 3 + py] > pyn ? ty + tile_s - eps : ty + eps;
            from++;
        }
        return from;
    }

    // LOAD
    @Override
    public void load(AppRenderer appRenderer, SaveSystem manager, XmlRapidParser.Node node) throws Exception {
        // Parses the key written by getKey; for example, "k2,-1,0" becomes (2, -1, 0) after
        // dropping the leading character.
        String attrKey[] = node.getAttributes().get("key").split(",");
        chunkX = Integer.parseInt(attrKey[0].substring(1));
        chunkY = Integer.parseInt(attrKey[1]);
        chunkZ = Integer.parseInt(attrKey[2]);
        String attrBinP = node.getAttributes().get("bin");
        int binP = Integer.parseInt(attrBinP);
        // bin = -1 marks a chunk saved without grid data, which gets fresh zeroed arrays.
        // Otherwise the method seeks to the recorded offset and reads grid and then gridc, the
        // same order save writes them.
        if (binP == -1) {
            empty = true;
            grid = new byte[CHUNK_SIZE * CHUNK_SIZE * CHUNK_SIZE];
            gridc = new byte[CHUNK_SIZE * CHUNK_SIZE * CHUNK_SIZE];
        } else {
            empty = false;
            manager.readBinDataSeek(binP);
            grid = new byte[CHUNK_SIZE * CHUNK_SIZE * CHUNK_SIZE];
            gridc = new byte[CHUNK_SIZE * CHUNK_SIZE * CHUNK_SIZE];
            manager.readBinData(grid, grid.length);
            manager.readBinData(gridc, gridc.length);
        }
        ArrayList<XmlRapidParser.Node> childList = node.children;
        int total = childList == null ? 0 : childList.size();
        for (int i = 0; i < total; i++) {
            XmlRapidParser.Node childNode = childList.get(i);
            switch (childNode.name) {
                case "objectspawnpoint":
                    // Fills a 4 × 4 × 2 block of grid cells around the rounded spawn position with
                    // random codes 15 to 19, clipped to the chunk. For example, propX = 5 covers x
                    // = 3 to 6, and z covers propZ - 1 to propZ. gridc is left as it was.
                    if (childNode.children != null && !childNode.children.isEmpty()
                            && childNode.children.get(0).name.equals("chunkobject")) {
                        XmlRapidParser.Node propNode = childNode.children.get(0);
                        int propX = Math.round(Float.parseFloat(propNode.attributes.get("x")));
                        int propY = Math.round(Float.parseFloat(propNode.attributes.get("y")));
                        int propZ = (int) (Float.parseFloat(propNode.attributes.get("z")));
                        for (int x = propX - 2; x < propX + 2; x++) {
                            for (int y = propY - 2; y < propY + 2; y++) {
                                for (int z = propZ - 1; z < propZ + 1; z++) {
                                    if (x >= 0 && y >= 0 && z >= 0 && x < CHUNK_SIZE && y < CHUNK_SIZE && z < CHUNK_SIZE)
                                        grid[(x << BIT_X) + (y << BIT_Y) + z] = (byte) (15 + (Math.random() * 5));
                                }
                            }
                        }
                    }
                    break;
                case "chunkobject":
                    ChunkObject o = new ChunkObject(appRenderer);
                    o.load(appRenderer, manager, childNode);
                    objects.add(o);
                    break;
                case "owner":
                    // The flag array takes its length from the list in the file, which is why
                    // getOwner checks the range.
                    String[] owners = childNode.value.split(",");
                    owner = new byte[owners.length];
                    for (int ii=0;ii<owners.length;ii++) owner[ii] = (byte)Integer.parseInt(owners[ii]);
                    break;
                default:
                    // Unknown tags go to the save manager. A ChunkObject it returns is attached to
                    // this chunk with its parent set.
                    SaveSystem.Saveable saveable = manager.handleExtraTag(appRenderer, childNode);
                    if (saveable != null && saveable instanceof ChunkObject) {
                        ((ChunkObject) saveable).parent = this;
                        objects.add(((ChunkObject) saveable));
                    }
                    break;
            }
        }
    }

    // SAVE
    @Override
    public void save(AppRenderer appRenderer, SaveSystem manager) throws Exception {
        // Only a chunk already flagged empty is scanned, and any non-zero grid cell cancels the
        // empty state. A chunk not flagged empty always writes its grid, and gridc is not
        // examined.
        boolean isEmpty = empty;
        if (isEmpty) {
            isEmpty = true;
            for (int x = 0; isEmpty && x < CHUNK_SIZE; x++) {
                for (int y = 0; isEmpty && y < CHUNK_SIZE; y++) {
                    for (int z = 0; isEmpty && z < CHUNK_SIZE; z++) {
                        if (grid(x, y, z) != 0) {
                            isEmpty = false;
                        }
                    }
                }
            }
        }
        if (isEmpty) {
            Log.w("chunk save","chunk empty:"+getKey());
            manager.writeData("<chunk key='" + getKey() + "' bin='-1'>");
        } else {
            // Records the binary offset before writing, so load can seek there and read grid then
            // gridc back in this order.
            manager.writeData("<chunk key='" + getKey() + "' bin='" + manager.getPointerBin() + "'>");
            manager.writeBinary(grid);
            manager.writeBinary(gridc);
        }
        if (owner != null) {
            String ownerStr = "";
            // Joins the flags with commas and drops the trailing comma; for example, flags 1 and 0
            // give "1,0".
            for (int i=0;i<owner.length;i++) ownerStr += owner[i]+",";
            manager.writeData("<owner>"+ownerStr.substring(0,ownerStr.length()-1)+"</owner>");
        }
        try {
            // Only objects with relatedParent set are written. A failure while saving objects is
            // printed, and the closing tag is still written.
            for (ChunkObject object : objects) if (object.relatedParent) object.save(appRenderer, manager);
        } catch (Exception e) { e.printStackTrace(); }
        manager.writeData("</chunk>");
    }

}
