/*
 * Works out how an 8 by 8 block of cells inside a chunk can be crossed on foot. init builds a 10
 * by 10 height map with a one-cell border read through getGround, and blocks border cells whose
 * step inward is too steep. It then flood-fills from each open border cell with checkWalkeable.
 * Each fill compares steps with getDifference and stores, in the float fields, the shortest scaled
 * distance from its entry side to an inner edge. The fields start at -1 and are only ever lowered,
 * so calling init again on the same instance keeps the earlier minimums.
 */
package hma.chunkengine;

import hma.farmcraft.AppRenderer;
import hma.gameengine.GL2Vector;

public class ChunkAbstractPath
{
    /**
     * Cells per side of the block; paths adds one border cell on each side, hence its size of 10
     * and the +1 offsets when indexing it.
     */
    public static final int ABSTRACT_SIZE = 8;
    /**
     * Each of these fields holds the smallest scaled distance found for one pairing of start side
     * and reached inner edge, or -1 while none is found; checkWalkeable picks the field from which
     * border (x or y of -1 or ABSTRACT_SIZE) the walk began on.
     */
    float pathNorth = -1;
    float pathEast = -1;
    float pathNorthWest = -1;
    float pathNorthEast = -1;
    float pathSouthWest = -1;
    float pathSouthEash = -1;

    /**
     * ax and ay are the block's low corner in chunk cells; maxChange limits a step between two
     * non-negative heights and maxWalkable a step where either height is negative, as the sign
     * from getDifference decides.
     */
    public void init(AppRenderer ren, Chunk currentIter, byte ax, byte ay, byte maxChange, byte maxWalkable)
    {
        // [-1:8][-1:8]
        byte[][] paths = new byte[10][10];
        // Initialise paths with ground-height
        for(byte px = -1; px <= ABSTRACT_SIZE; px++)
        {
            for(byte py = -1; py <= ABSTRACT_SIZE; py++)
            {
                // Corners get 127 so no walk ever starts there; only side cells touch the block
                // directly.
                if((px==-1&&py==-1)||(px==ABSTRACT_SIZE&&py==-1)||(px==ABSTRACT_SIZE&&py==ABSTRACT_SIZE)||(px==-1&&py==ABSTRACT_SIZE))
                {
                    paths[px+1][py+1] = 127;
                }
                else
                {
                    paths[px+1][py+1] = getGround(ren, currentIter, (byte)(px+ax), (byte)(py+ay));
                }
            }
        }
        // Block NSEW edge cells that are too steep to step onto
        for(int l = 0; l < ABSTRACT_SIZE; l++)
        {
            byte ground = 0;
            // Example: with maxChange 2, a border height of 6 beside an inner height of 3 differs
            // by 3, which is more than 2, so the border cell becomes 127 and no walk starts from
            // it.
            ground = getDifference(paths[0][l+1], paths[1][l+1]);
            if(      (ground < 0 && ground < -maxWalkable)
                    || (ground > 0 && ground > maxChange))
            {
                paths[0][l+1] = 127;
            }
            ground = getDifference(paths[ABSTRACT_SIZE][l+1], paths[ABSTRACT_SIZE+1][l+1]);
            if(      (ground < 0 && ground < -maxWalkable)
                    || (ground > 0 && ground > maxChange))
            {
                paths[ABSTRACT_SIZE+1][l+1] = 127;
            }
            ground = getDifference(paths[l+1][0], paths[l+1][1]);
            if(      (ground < 0 && ground < -maxWalkable)
                    || (ground > 0 && ground > maxChange))
            {
                paths[l+1][0] = 127;
            }
            ground = getDifference(paths[l+1][ABSTRACT_SIZE+1], paths[l+1][ABSTRACT_SIZE]);
            if(      (ground < 0 && ground < -maxWalkable)
                    || (ground > 0 && ground > maxChange))
            {
                paths[l+1][ABSTRACT_SIZE+1] = 127;
            }
        }
        // Walk paths
        byte walkvisited[][] = new byte[ABSTRACT_SIZE][ABSTRACT_SIZE];
        for(int m1 = 0; m1 < ABSTRACT_SIZE; m1++)
        {
            for(int m2 = 0; m2 < ABSTRACT_SIZE; m2++)
            {
                walkvisited[m1][m2] = 0;
            }
        }
        // Marks start at 1, as the unvisited cells hold 0.
        byte walkset = 1;
        // The ring holds 36 cells, minus the 4 blocked corners, so at most 32 walks run and
        // walkset stays within a byte.
        for(byte walkx = 0; walkx < 10; walkx++)
        {
            for(byte walky = 0; walky < 10; walky++)
            {
                if(walkx==0||walky==0||walkx==ABSTRACT_SIZE+1||walky==ABSTRACT_SIZE+1)
                {
                    if(paths[walkx][walky] != 127)
                    {
                        // Start, previous and current cell are all the border cell, shifted by -1
                        // into inner coordinates from -1 to 8.
                        checkWalkeable(paths, walkvisited, maxChange, maxWalkable, walkset++, (byte)(walkx-1), (byte)(walky-1), (byte)(walkx-1), (byte)(walky-1), (byte)(walkx - 1), (byte)(walky - 1));
                    }
                }
            }
        }
        // Gather paths
        for(byte resx = 0; resx < 10; resx++)
        {
            for(byte resy = 0; resy < 10; resy++)
            {
                long ddx = ax-1+resx+(currentIter.chunkX*Chunk.CHUNK_SIZE);
                long ddy = ay-1+resy+(currentIter.chunkY*Chunk.CHUNK_SIZE);
                byte val = paths[resx][resy];
                if(val < 0)
                    val *= -1;
                long ddz = val+(currentIter.chunkZ*Chunk.CHUNK_SIZE);
            }
        }
    }

    private static class Path
    {
        byte x1, y1, z1;
        byte x2, y2, z2;
        float cost;
    }

    /**
     * Recursive four-way flood fill. A cell is entered only if it lies inside 0..7 or is the
     * start. The start is never marked, so the fill can step back onto it, but its one inner
     * neighbour is already marked and the recursion stops there.
     */
    private void checkWalkeable(byte[][] paths, byte[][] walkvisited, byte maxChange, byte maxWalkable, byte walkset, byte startx, byte starty, byte prevx, byte prevy, byte walkx, byte walky)
    {
        if(!((walkx >= 0 && walky >= 0 && walkx <= ABSTRACT_SIZE-1 && walky <= ABSTRACT_SIZE-1) || (startx == walkx && starty == walky)))
            return;
        if(startx != walkx || starty != walky)
        {
            // Marking before the steepness test means a cell rejected from one neighbour is not
            // retried from another neighbour during the same walk.
            if(walkvisited[walkx][walky] == walkset)
                return;
            walkvisited[walkx][walky] = walkset;
            // Get height difference
            byte ground = getDifference(paths[walkx+1][walky+1], paths[prevx+1][prevy+1]);
            if(      (ground < 0 && ground < -maxWalkable)
                    || (ground > 0 && ground > maxChange))
            {
                return;
            }
            // Save point if is edge point here
            // else keep going
            float dist = 0;
            // The start check skips reaching the edge on the walk's own side: a start at (-1,3)
            // reaching (0,3) records nothing. Starts on the other three sides select a field.
            if(walkx == 0 && startx != -1)
            {
                // Distances run from the walk's start cell and are scaled by ten, so a start next to
                // the cell gives 10.
                dist = (float)Math.sqrt(GL2Vector.lengthSquared(startx,starty,0,walkx,walky,0))*10f;
                if(starty == -1 && (dist < pathNorthWest || pathNorthWest == -1))
                    pathNorthWest = dist;
                else if(starty == ABSTRACT_SIZE && (dist < pathSouthWest || pathSouthWest == -1))
                    pathSouthWest = dist;
                else if(startx == ABSTRACT_SIZE && (dist < pathEast || pathEast == -1))
                    pathEast = dist;
            }
            if(walky == 0 && starty != -1)
            {
                dist = (float)Math.sqrt(GL2Vector.lengthSquared(startx,starty,0,walkx,walky,0))*10f;
                if(startx == -1 && (dist < pathNorthWest || pathNorthWest == -1))
                    pathNorthWest = dist;
                else if(startx == ABSTRACT_SIZE && (dist < pathNorthEast || pathNorthEast == -1))
                    pathNorthEast = dist;
                else if(starty == ABSTRACT_SIZE && (dist < pathNorth || pathNorth == -1))
                    pathNorth = dist;
            }
            // Example: a start at (-1,3) that reaches (7,3) records 80 in pathEast, unless a
            // smaller value is already there.
            if(walkx == ABSTRACT_SIZE-1 && startx != ABSTRACT_SIZE)
            {
                dist = (float)Math.sqrt(GL2Vector.lengthSquared(startx,starty,0,walkx,walky,0))*10f;
                if(starty == -1 && (dist < pathNorthEast || pathNorthEast == -1))
                    pathNorthEast = dist;
                else if(starty == ABSTRACT_SIZE && (dist < pathSouthEash || pathSouthEash == -1))
                    pathSouthEash = dist;
                else if(startx == -1 && (dist < pathEast || pathEast == -1))
                    pathEast = dist;
            }
            if(walky == ABSTRACT_SIZE-1 && starty != ABSTRACT_SIZE)
            {
                dist = (float)Math.sqrt(GL2Vector.lengthSquared(startx,starty,0,walkx,walky,0))*10f;
                if(startx == -1 && (dist < pathSouthWest || pathSouthWest == -1))
                    pathSouthWest = dist;
                else if(startx == ABSTRACT_SIZE && (dist < pathSouthEash || pathSouthEash == -1))
                    pathSouthEash = dist;
                else if(starty == -1 && (dist < pathNorth || pathNorth == -1))
                    pathNorth = dist;
            }
        }
        checkWalkeable(paths, walkvisited, maxChange, maxWalkable, walkset, startx, starty, walkx, walky, (byte)(walkx+1), (byte)(walky+0));
        checkWalkeable(paths, walkvisited, maxChange, maxWalkable, walkset, startx, starty, walkx, walky, (byte)(walkx-1), (byte)(walky+0));
        checkWalkeable(paths, walkvisited, maxChange, maxWalkable, walkset, startx, starty, walkx, walky, (byte)(walkx+0), (byte)(walky+1));
        checkWalkeable(paths, walkvisited, maxChange, maxWalkable, walkset, startx, starty, walkx, walky, (byte)(walkx+0), (byte)(walky-1));

    }

    /**
     * Returns the absolute difference when both heights are non-negative; otherwise it returns
     * minus the difference of their magnitudes. So 5 and 2 give 3, -5 and 2 give -3, and 2 and -5
     * give -3. The sign thus picks which limit the caller tests, and equal magnitudes give 0,
     * which passes both limits.
     */
    private byte getDifference(byte ground, byte neightbour)
    {
        if(ground >= 0 && neightbour >= 0)
        {
            ground -= neightbour;
            if(ground < 0)
                ground *= -1;
            return ground;
        }
        else
        {
            if(ground < 0)
                ground *= -1;
            ground -= (neightbour < 0) ? (neightbour * -1) : (neightbour);
            if(ground < 0)
                return ground;
            else
                return (byte)(ground * -1);
        }
    }

    /**
     * Positions may lie one chunk outside on either axis. The x step picks the side chunk and the
     * y step moves on from that chunk, so diagonal positions reach the corner chunk.
     */
    private byte getGround(AppRenderer ren, Chunk currentIter, byte posx, byte posy)
    {
        Chunk targetChunk = currentIter;
        if(posx < 0)
        {
            posx += Chunk.CHUNK_SIZE;
            targetChunk = ren.save.chunks.getChunk(targetChunk.chunkX - 1, currentIter.chunkY, currentIter.chunkZ);
        }
        else if(posx >= Chunk.CHUNK_SIZE)
        {
            posx -= Chunk.CHUNK_SIZE;
            targetChunk = ren.save.chunks.getChunk(targetChunk.chunkX + 1, currentIter.chunkY, currentIter.chunkZ);
        }
        if(posy < 0)
        {
            posy += Chunk.CHUNK_SIZE;
            targetChunk = ren.save.chunks.getChunk(targetChunk.chunkX, targetChunk.chunkY - 1, targetChunk.chunkZ);
        }
        else if(posy >= Chunk.CHUNK_SIZE)
        {
            posy -= Chunk.CHUNK_SIZE;
            targetChunk = ren.save.chunks.getChunk(targetChunk.chunkX, targetChunk.chunkY + 1, targetChunk.chunkZ);
        }

        // Scans the column upward from layer 1, so layer 0 is never read. It returns the first
        // empty layer as the height, negated when the voxel below it holds a negative value. For
        // example, filled positive layers 1 to 3 with layer 4 empty give 4. A column with no empty
        // layer gives 127.
        byte prev = 0;
        for(byte k = 1; k < Chunk.CHUNK_SIZE; k++)
        {
            // The layer k sits in the low bits, with x and y shifted by BIT_X and BIT_Y.
            int index = (posx<<Chunk.BIT_X) + (posy<<Chunk.BIT_Y) + k;
            byte val = targetChunk.grid[index];
            if(val != 0)
                prev = val;
            else
            {
                if(prev < 0)
                    k = (byte)(k * -1);
                return k;
            }
        }
        return 127;
    }
}
