/*
 * Places a path tile on a terrain cell, bends its quad to the ground's micro height and picks a
 * tile from path.png according to which of its four side neighbours hold paths. Creating or
 * pick-axing a path marks or clears the chunk cell and sets the cached mesh of neighbouring paths
 * to null, so each one re-tiles on its next draw or save. While the pick axe is selected, draw()
 * tests the touch ray against the quad. A touch then starts a farmer job whose animation events
 * strike the path three times before it is removed and its item returned. Saved meshes are
 * restored unchanged on load.
 */
package hma.farmcraft;

import android.opengl.GLES20;
import android.opengl.Matrix;

import hma.chunkengine.Chunk;
import hma.chunkengine.ChunkManager;
import hma.chunkengine.ChunkObject;
import hma.farmcraft.inventory.Item;
import hma.gameengine.Buffers;
import hma.gameengine.GL2HitTesting;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Sprite;
import hma.gameengine.GL2Vector;
import hma.gameengine.XmlRapidParser;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * A flat quad laid on one terrain cell, picking its texture tile from which of its four side
 * neighbours are also paths. The mesh is built lazily in draw() (or save()) whenever vb is null, so
 * setting a neighbour's vb to null forces it to re-tile.
 */
public class ObjPath extends ChunkObject implements SaveSystem.Saveable, GL2Input.GL2InputEventHandler, FarmerTaskObject {
    /**
     * Compared with the active motion's action in the hit test; draw() overwrites it each frame
     * with Integer.MIN_VALUE, or with 1 while the pick axe is selected.
     */
    public int action = -1;
    /**
     * Passed with each gesture event this path registers; init() raises it from 1 to 10.
     */
    public int priority = 1;
    /**
     * The quad's corners in local, untranslated coordinates, copied from vb; while null, draw()
     * skips hit testing.
     */
    private GL2Vector hitPlane[] = null;
    /**
     * vb holds four x,y,z vertices in fan order and tb the matching texture coordinates; a null vb
     * is the signal to rebuild both.
     */
    private FloatBuffer vb = null, tb;
    /**
     * Added to the u and v texture coordinates to select a region of path.png; both stay 0 for
     * item names other than the three the constructor checks.
     */
    private float ox = 0, oy = 0;
    /**
     * Tint used while drawing, set only while the pick axe is selected.
     */
    private GL2Vector colour = null;
    /**
     * Inventory item handed back when the path is broken; may be null, in which case nothing is
     * returned.
     */
    private String itemName = null;
    /**
     * Pick-axe strikes left; each 'pickaxe30' animation event removes one, so the third strike
     * breaks the path.
     */
    private int hits = 3;

    /**
     * Bare instance for load() to fill; it has no item name or texture offsets until then.
     */
    public ObjPath(AppRenderer renderer) {
        super(renderer);
    }

    public ObjPath(AppRenderer renderer, long x, long y, long z, Item item) {
        super(renderer);
        // sand, gravel and tarmac are drawn from shifted regions of the path texture.
        itemName = item.name;
        if (itemName.equals("Sand Path")) {
            ox = 0.5f;
        }

        if (itemName.equals("Gravel Path")) {
            oy = 0.5f;
        }

        if (itemName.equals("Tarmac Path")) {
            ox = 0.5f;
            oy = 0.5f;
        }

        // vb is still null here, so this path builds its own tile on its first draw, once its
        // neighbours are known.
        renderer.save.chunks.globalSetObject(x, y, z, this);

        // paths have to tile, so we need to redraw all the neighbours.
        PathFilter filter = new PathFilter();
        ArrayList<ChunkObject> items = new ArrayList<>();
        // tell everyone around me i've changed, I might have been added so neighbours should be notified to redraw

        // tell the local chunk also
        renderer.save.chunks.globalSet(renderer, x, y, z, Chunk._G_PATH, (byte) 0);

        // Each lookup searches one above the highest z reported for that side column; only ObjPath
        // objects pass the filter, so the casts below hold.
        renderer.save.chunks.globalGetObjects(null, x+1, y, 1+renderer.save.chunks.getMaxZ(x+1, y), items, filter);
        renderer.save.chunks.globalGetObjects(null, x-1, y, 1+renderer.save.chunks.getMaxZ(x-1, y), items, filter);
        renderer.save.chunks.globalGetObjects(null, x, y+1, 1+renderer.save.chunks.getMaxZ(x, y+1), items, filter);
        renderer.save.chunks.globalGetObjects(null, x, y-1, 1+renderer.save.chunks.getMaxZ(x, y-1), items, filter);
        // Clearing vb makes each neighbour re-run init() and pick a new tile that counts this
        // path.
        for (ChunkObject item1:items) {
            ((ObjPath) item1).vb = null;
        }
    }

    @Override
    public void remove(AppRenderer renderer) {
        // Clears the chunk cell's path marking that the constructor set, then detaches the object;
        // with no global position, only the object is removed.
        GL2Vector p = getGlobalVector();
        if (p != null) // be paranoid
            renderer.save.chunks.globalSet(renderer, Math.round(p.x), Math.round(p.y), (long) z, Chunk._G_NONE, (byte) 0);

        super.remove(renderer);
    }

    @Override
    public boolean onTouch3d(GL2Renderer renderer, GL2Input.GestureEvent event) {
        AppRenderer r = (AppRenderer)renderer;
        // Only the pick axe starts a job, but the touch is reported as handled whatever tool is
        // selected.
        if ("Pick Axe".equals(r.inventory.quickAccess.getSelName())) {
            r.farmer.setupJob(r, this, ObjFarmer._TASK_PICKAXE);
        }
        return true;
    }

    /**
     * Accepts only path objects, so neighbour scans ignore any other object in the same cell.
     */
    private class PathFilter implements ChunkManager.ObjectFilter {
        @Override
        public boolean filter(ChunkObject item) {
            return (item instanceof ObjPath);
        }
    }

    /**
     * Builds the mesh, texture coordinates and hit plane, reading this object's global position
     * and the neighbouring cells from the chunk manager.
     */
    private void init(AppRenderer renderer) {
        // the path meshes need to take into account the terrain height (a real mess!)
        GL2Vector p = getGlobalVector();
        // Terrain type of the block one below this object's z, which drives the corner height
        // offsets.
        byte type = renderer.save.chunks.globalGet(Math.round(p.x), Math.round(p.y), (long) p.z - 1L);

        // Each corner samples the micro height just inside the cell edge, ±0.4999 from the centre,
        // and scales it by 0.1. That is the same factor draw() applies to z, so the quad follows
        // the ground's slope.
        float pha = Chunk.GetMicroOffsetZ(type, (p.x-0.4999f), (p.y-0.4999f)) * 0.1f;
        float phb = Chunk.GetMicroOffsetZ(type, (p.x+0.4999f), (p.y-0.4999f)) * 0.1f;
        float phc = Chunk.GetMicroOffsetZ(type, (p.x-0.4999f), (p.y+0.4999f)) * 0.1f;
        float phd = Chunk.GetMicroOffsetZ(type, (p.x+0.4999f), (p.y+0.4999f)) * 0.1f;

        // A half-width of 0.1 gives a 0.2-wide quad, matching the 0.2 spacing between cells in
        // draw()'s translation.
        float sx = 0.1f, sy = sx;

        // Corners run (-,-), (+,-), (+,+), (-,+) so they form a fan, which is why phd comes before
        // phc.
        float[] vbuf = new float[] {
                -sx,  -sy,  pha,
                 sx,  -sy,  phb,
                 sx,  sy,  phd,
                -sx,  sy,  phc,
        };

        vb = Buffers.createFloatBuffer(vbuf);

        // Each tile in path.png is 0.0625 wide and 0.046875 tall; tu and tv count tiles from 1
        // inside the region chosen by ox and oy.
        float x = 0.0625f, y = 0.046875f;
        float x1 = x, y1 = y;

        // pick the tile that matches the neighbouring paths
        PathFilter filter = new PathFilter();
        ArrayList<ChunkObject> items = new ArrayList<>();
        // load the items around me
        long px = Math.round(p.x), py = Math.round(p.y);
        // right and left are +x and -x, up and down are +y and -y; items is cleared between
        // lookups so each flag sees only its own side.
        renderer.save.chunks.globalGetObjects(null, px+1, py, 1+renderer.save.chunks.getMaxZ(px+1, py), items, filter);
        boolean right = !items.isEmpty();
        items.clear();
        renderer.save.chunks.globalGetObjects(null, px-1, py, 1+renderer.save.chunks.getMaxZ(px-1, py), items, filter);
        boolean left = !items.isEmpty();
        items.clear();
        renderer.save.chunks.globalGetObjects(null, px, py+1, 1+renderer.save.chunks.getMaxZ(px, py+1), items, filter);
        boolean up = !items.isEmpty();
        items.clear();
        renderer.save.chunks.globalGetObjects(null, px, py-1, 1+renderer.save.chunks.getMaxZ(px, py-1), items, filter);
        boolean down = !items.isEmpty();
        items.clear();

        // The default tile (1,7) covers the two combinations no branch matches: no neighbours and
        // all four. Each of the other fourteen matches exactly one branch, so the order of the
        // tests doesn't matter.
        float tu = 1, tv = 7;
        if (!left && right && down && !up) {
            tu=8; tv=7;
        }

        if (left && !right && down && !up) {
            tu=1; tv=8;
        }

        if (!left && right && !down && up) {
            tu=2; tv=8;
        }

        if (left && !right && !down && up) {
            tu=3; tv=8;
        }

        if (!left && right && !down && !up) {
            tu=4; tv=8;
        }

        if (!left && !right && !down && up) {
            tu=5; tv=8;
        }

        if (left && !right && !down && !up) {
            tu=6; tv=8;
        }

        if (!left && !right && down && !up) {
            tu=7; tv=8;
        }

        if (left && right && !down && !up) {
            tu=2; tv=7;
        }

        if (!left && !right && down && up) {
            tu=3; tv=7;
        }

        if (!left && right && down && up) {
            tu=4; tv=7;
        }

        if (left && right && down && !up) {
            tu=5; tv=7;
        }

        if (left && right && !down && up) {
            tu=6; tv=7;
        }

        if (left && !right && down && up) {
            tu=7; tv=7;
        }

        // Example: with only a right neighbour, tu=4 and tv=8; for a sand path (ox=0.5, oy=0), u
        // spans 0.6875 to 0.75 and v spans 0.328125 to 0.375.
        tb = GL2Sprite.getTextureFan(ox + (tu - 1) * x1, ox + tu * x1, oy + (tv - 1) * y1, oy + tv * y1);
        // The hit plane is rebuilt from vb so touches follow the same sloped corners that are
        // drawn.
        hitPlane = GL2Vector.floatToVectorArray(Buffers.extractBuffer(vb));
        priority = 10;
    }

    @Override
    public void draw(AppRenderer renderer) {
        // An invisible path is neither drawn nor hit-tested.
        if (visible) {
            if (vb == null) {
                init(renderer);
            }

            // Reset every frame so a tint or hit action never outlasts the pick axe selection;
            // with MIN_VALUE, the test below passes only for a motion whose action equals that
            // value.
            action = Integer.MIN_VALUE;
            colour = null;
            if ("Pick Axe".equals(renderer.inventory.quickAccess.getSelName())) {
                // highlight the area we can select
                action = 1;
                colour = renderer.highLight;
            }

            // Nothing is drawn or hit-tested until path.png is set, and the translation is applied
            // and undone only inside this branch.
            if (renderer.tex.setTexture(renderer, "path.png", false)) {
                // Cells are 0.2 apart in x and y and 0.1 apart in z, with z lowered by 0.45 of a
                // layer.
                Matrix.translateM(renderer.activeMatrix, 0, x * 0.2f, y * 0.2f, (z - 0.45f) * 0.1f);
                renderer.publishMatrix();
                GLES20.glEnable(GLES20.GL_BLEND);
                // Premultiplied-alpha blending lets the ground show through the tile's transparent
                // parts.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                // Strides are 3 and 2 floats of 4 bytes each.
                GLES20.glVertexAttribPointer(renderer.aPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vb);
                GLES20.glVertexAttribPointer(renderer.aTexHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, tb);
                if (colour != null)
                    renderer.setColour(colour.x, colour.y, colour.z, 1);

                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);

                // Restore white so later draws aren't tinted by the highlight.
                if (colour != null)
                    renderer.setColour(1, 1, 1, 1);

                GLES20.glDisable(GLES20.GL_BLEND);

                // test the ray against this path

                if (hitPlane != null && renderer.input.activeMotion != null
                        && (action == -1 || action == renderer.input.activeMotion.action))
                {
                    // The ray is built while the translated matrix is active, and it is compared
                    // against hitPlane's untranslated corners.
                    GL2Vector line[] = GL2HitTesting.getRay(renderer.input.activeMotion.x1, renderer.input.activeMotion.y1, renderer.activeMatrix, renderer.matProjection, renderer.SCREEN_WIDTH, renderer.SCREEN_HEIGHT);
                    GL2Vector intersect = GL2HitTesting.hitPlanePos(line, hitPlane);
                    if (intersect != null) {
                        // The first call gives where the ray meets the quad's plane; this second
                        // call decides whether that point counts as a hit.
                        if (GL2HitTesting.hitPlane(intersect, hitPlane)) {
                            GL2Input.HitResult r = new GL2Input.HitResult();
                            r.hit = true;
                            r.hitpos = intersect;
                            // Squared distance from the ray's first point to the hit, carried with
                            // the event.
                            r.distance = GL2Vector.lengthSquared(line[0], r.hitpos);
                            renderer.input.registeredEvents.add(new GL2Input.GestureEvent(r, "path", this, renderer.input.activeMotion.action, priority, this));
                        }
                    }
                }

                // Undo the translation by hand, since no matrix was pushed; without this, every
                // later draw would be shifted.
                Matrix.translateM(renderer.activeMatrix, 0, -x * 0.2f, -y * 0.2f, -(z - 0.45f) * 0.1f);
            }
        }
    }

    /**
     * Joins the floats with commas for the save attributes and cuts the trailing comma; an empty
     * buffer would make substring(0, -1) throw.
     */
    private String getStringFromBuffer(FloatBuffer buffer) {
        String out = "";
        float in[] = Buffers.extractBuffer(buffer);
        for (float f : in) {
            out += f + ",";
        }
        return out.substring(0, out.length() - 1);
    }

    @Override
    public void save(AppRenderer renderer, SaveSystem saveSystem) throws Exception {
        // A path not drawn since it or a neighbour changed has no mesh yet.
        if (vb == null) {
            init(renderer);
        }
        // vb and tb are stored as comma lists, so load() can restore the exact mesh and tile
        // without looking at neighbours.
        saveSystem.writeData("<objpath name='" + itemName + "' ox='" + ox + "' oy='" + oy + "' vb='" + getStringFromBuffer(vb) + "' tb='" + getStringFromBuffer(tb) + "'>");
        super.save(renderer, saveSystem);
        saveSystem.writeData("</objpath>");
    }

    @Override
    public void load(AppRenderer renderer, SaveSystem saveSystem, XmlRapidParser.Node n) throws Exception {
        // A loaded path keeps its stored mesh and tile and re-tiles only when a neighbour change
        // sets vb to null.
        ox = Float.parseFloat(n.getAttributes().get("ox"));
        oy = Float.parseFloat(n.getAttributes().get("oy"));

        String vbs = n.getAttributes().get("vb");
        vb = Buffers.createFloatBuffer(vbs);
        // hitPlane has to be rebuilt here because init() won't run while vb is non-null.
        hitPlane = GL2Vector.floatToVectorArray(Buffers.extractBuffer(vb));

        String tbs = n.getAttributes().get("tb");
        tb = Buffers.createFloatBuffer(tbs);

        itemName = n.getNamedAttribute("name");
        // save() writes a null name as the text null, so both that and empty text mean no item is
        // returned when the path is broken.
        if (itemName != null && (itemName.equals("") || itemName.equals("null"))) {
            itemName = null;
        }

        super.load(renderer, saveSystem, n);
    }

    @Override
    public boolean onFarmerTask(AppRenderer renderer, ObjFarmer farmer, FarmerTaskObject requester, int event, int task, String code, double distanceSquared) {
        // Returns true for the start of the job and for each strike; other events return false.
        switch (event) {
            case ObjFarmer._EVENT_ON_INIT: {
                GL2Vector p = getGlobalVector();
                // The farmer is sent to the path's rounded cell and turned towards it.
                farmer.walkTo(renderer, Math.round(p.x), Math.round(p.y), (long)p.z, true);
                farmer.faceTo(renderer, p);
                return true;
            }

            case ObjFarmer._EVENT_ON_WALK:
                // A null route means the walk has ended; only the pick-axe task starts the swing
                // there.
                if (farmer.route == null) {
                    farmer.faceTo(renderer, getGlobalVector());
                    if (task == ObjFarmer._TASK_PICKAXE) {
                        farmer.animationPlayLocal(renderer, "pickaxe", 0.5f);
                        break;
                    }
                }
                break;

            case ObjFarmer._EVENT_ON_ANIMATE:
                // Only the 'pickaxe30' event counts as a strike; other codes fall through and
                // return false.
                if ("pickaxe30".equals(code)) {
                    renderer.sound.playSound(renderer, this, R.raw.hit, 70);
                    hits --;
                    // Example: hits starts at 3, so the third strike reaches 0 and lifts the path,
                    // while the first two restart the swing.
                    if (hits <= 0) {
                        farmer.clearJob(renderer);
                        if (itemName != null) {
                            renderer.inventory.add(renderer, itemName, 1);
                        }
                        // The position is read before remove() so the neighbour scan below uses
                        // this path's cell.
                        GL2Vector p = getGlobalVector();
                        remove(renderer);
                        int x = Math.round(p.x), y = Math.round(p.y);

                        // paths have to tile, so we need to redraw all the neighbours.
                        PathFilter filter = new PathFilter();
                        // Neighbours re-tile without this path, which remove() has already
                        // detached and cleared from the chunk cell.
                        ArrayList<ChunkObject> items = new ArrayList<>();
                        // tell everyone around me i've changed so neighbours redraw
                        renderer.save.chunks.globalGetObjects(null, x+1, y, 1+renderer.save.chunks.getMaxZ(x+1, y), items, filter);
                        renderer.save.chunks.globalGetObjects(null, x-1, y, 1+renderer.save.chunks.getMaxZ(x-1, y), items, filter);
                        renderer.save.chunks.globalGetObjects(null, x, y+1, 1+renderer.save.chunks.getMaxZ(x, y+1), items, filter);
                        renderer.save.chunks.globalGetObjects(null, x, y-1, 1+renderer.save.chunks.getMaxZ(x, y-1), items, filter);
                        for (ChunkObject item1 : items) {
                            ((ObjPath) item1).vb = null;
                        }
                    }
                    else {
                        // Not yet broken: replay the swing so the next 'pickaxe30' event arrives.
                        farmer.animationPlayLocal(renderer, "pickaxe", 0.5f);
                    }
                    return true;
                }
                break;
        }

        return false;
    }
}
