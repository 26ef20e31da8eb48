/*
 * Shows a dropped inventory item as a highlighted sprite that turns with the camera, using the
 * item's icon from inventory.png. Touching it always starts a farmer pickup job: the farmer walks
 * to it and plays the pickup animation. On the animation's 'pickup30' event, the stored quantity
 * of the item goes into the inventory and the object is removed. Item and quantity are saved, and
 * the sprite is rebuilt from them on load.
 */
package hma.farmcraft;

import android.opengl.Matrix;

import hma.chunkengine.ChunkObject;
import hma.farmcraft.inventory.Item;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Sprite;
import hma.gameengine.GL2Vector;
import hma.gameengine.XmlRapidParser;

public class ObjPickup extends ChunkObject implements SaveSystem.Saveable, GL2Input.GL2InputEventHandler, FarmerTaskObject {
    /**
     * Built by init(); an instance made with the bare constructor has none until load() runs, so
     * draw() needs one of the two first.
     */
    private GL2Sprite pickup;
    private String item;
    public int quantity = 1;

    public ObjPickup(AppRenderer renderer) {
        super(renderer);
    }

    public ObjPickup(AppRenderer renderer, String item) {
        super(renderer);
        init(renderer, item, 1);
    }

    /**
     * Looks the item up in the inventory database for its icon's texture coordinates and builds a
     * square XZ plane with half-width renderer.GL_PER_DP2 * 16.
     */
    private void init(AppRenderer renderer, String item, int q) {
        this.item = item;
        quantity = q;
        Item i = renderer.inventory.db.get(item);
        float sz = renderer.GL_PER_DP2 * 16;
        pickup = GL2Sprite.CreateSprite("pickup", "inventory.png", GL2Sprite.getPlaneFanXZ(-sz, sz, sz, -sz), i.tb, 1, 10);
        pickup.colour = renderer.highLight;
        pickup.transparent = true;
    }

    @Override
    public void draw(AppRenderer renderer) {
        if (visible) {
            // Push and pop keep this translation and rotation from leaking into later draws.
            renderer.matrixPush();
            Matrix.translateM(renderer.activeMatrix, 0, x * 0.2f, y * 0.2f, (z - 0.45f) * 0.1f);
            GL2Vector p = getGlobalVector();
            float handle = -1.6F;
            // Yaw comes from this object's world position (cell times 0.2) and the negated camera
            // position shifted by 1.6, less 270 degrees and normalised, so the sprite turns about
            // z as the camera moves.
            float angle = GL2Vector.getAngle(p.x * 0.2f, -renderer.save.camera.x-handle, p.y * 0.2f, -renderer.save.camera.y-handle) - 270;
            angle = GL2Vector.getAngleNorm(angle);
            Matrix.rotateM(renderer.activeMatrix, 0, angle, 0, 0, 1);
            renderer.publishMatrix();
            pickup.parentClass = this;
            pickup.draw(renderer);
            renderer.matrixPop();
        }
    }

    @Override
    public boolean onFarmerTask(AppRenderer renderer, ObjFarmer farmer, FarmerTaskObject requester, int event, int task, String code, double distanceSquared) {
        switch (event) {
            case ObjFarmer._EVENT_ON_INIT:
                GL2Vector p = getGlobalVector();
                farmer.faceTo(renderer, p);
                farmer.walkTo(renderer, p.x, p.y, p.z, true);
                return true;

            case ObjFarmer._EVENT_ON_WALK:
                // Once the route is done, the pickup animation starts on each walk event; facing
                // is updated on every walk event.
                if (farmer.route == null) {
                    farmer.animationPlayLocal(renderer, "pickup", 0.5f);
                }
                farmer.faceTo(renderer, getGlobalVector());
                break;

            case ObjFarmer._EVENT_ON_ANIMATE:
                // Only this event code completes the pickup; the method returns false for every
                // event, init included.
                if ("pickup30".equals(code)) {
                    renderer.inventory.add(renderer, this.item, quantity);
                    remove(renderer);
                    farmer.clearJob(renderer);
                }
                break;
        }

        return false;
    }

    @Override
    public boolean onTouch3d(GL2Renderer renderer, GL2Input.GestureEvent event) {
        AppRenderer r = (AppRenderer)renderer;
        r.farmer.setupJob(r, this, ObjFarmer._TASK_PICKUP);
        return true;
    }

    @Override
    public void load(AppRenderer renderer, SaveSystem saveSystem, XmlRapidParser.Node n) throws Exception {
        item = n.getNamedAttribute("item");
        quantity = Integer.parseInt(n.getNamedAttribute("quantity"));
        super.load(renderer, saveSystem, n);
        // init() runs after the parent load so the sprite is rebuilt from the item and quantity
        // just read.
        init(renderer, item, quantity);
    }

    @Override
    public void save(AppRenderer renderer, SaveSystem saveSystem) throws Exception {
        saveSystem.writeData("<objpickup item='" + item + "' quantity='" + quantity + "'>");
        super.save(renderer, saveSystem);
        saveSystem.writeData("</objpickup>");
    }
}
