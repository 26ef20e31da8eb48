/*
 * A planted tree in the chunk world that grows from sapling to fruit-bearing tree over time and
 * uses up water as it grows. The farmer can water, fertilize, harvest or chop it through queued
 * tasks. onHandle feeds elapsed time into grow during the day or while the tree is lit, and
 * processSleepTime replays growth one second at a time for sleep periods. grow updates the current
 * Item's remaining seconds and the water level, which draw turns into tree and fruit scales, pins
 * and highlight colours. Touches with the selected quick-access tool queue a farmer job, and
 * onFarmerTask walks the farmer over and acts on named animation frame events.
 */
package hma.farmcraft;

import android.opengl.Matrix;

import hma.chunkengine.ChunkObject;
import hma.chunkengine.Voxel;
import hma.farmcraft.inventory.Item;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Vector;
import hma.gameengine.XmlRapidParser;

import java.util.Locale;

public class ObjTree extends ChunkObject implements FarmerTaskObject, ShadowEngine.ProcessSleep, AppRenderer.BackgroundHandler, GL2Input.GL2InputEventHandler, Notify.NotificationEvent {
    /**
     * Fruit child of the tree model; draw scales it by fruitScale, hides it until the tree is
     * grown, and offsets it by fall while it drops.
     */
    private GL2Object oFruit;
    private String treeType;
    /**
     * Starts at 0.6 and is derived from growth progress while below 1; it becomes 1 when the
     * sapling turns into a tree, after which draw updates fruitScale instead.
     */
    float treeScale = 0.6f;
    /**
     * Fertilizer tag model, loaded by init only when a boost is set and drawn alongside the tree.
     */
    private GL2Object manure = null;
    /**
     * Ranges from 0.6 to 1.0 with fruit growth; above 0.93 draw shows the shears pin.
     */
    private float fruitScale = 0.7f;
    /**
     * Water level consumed by grow; rain refills up to 5, sleep up to 3, and the watering task
     * ends once it passes 5.
     */
    public float water = 1f;
    private ObjPin objPin = null;
    /**
     * Offset of the falling fruit, non-null only between the two pick calls or until the fall
     * finishes; draw lowers z by 0.008 each frame.
     */
    private GL2Vector fall = null;
    /**
     * Time of the last growth step, or -1 while timing is paused at night without light.
     */
    private long lastGrown = -1;
    public boolean inLight = false;
    /**
     * item is the current growth stage (sapling, then tree); boost is the applied fertilizer.
     */
    public Item item = null, boost = null;
    /**
     * lastWarning throttles the water warning to once a minute; highLightBlue is the time until
     * which draw tints the tree blue, -1 when off.
     */
    public long lastWarning = -1, highLightBlue = -1;
    /**
     * True between the emptybag20 and emptybag40 animation events, so every drawn frame in that
     * window spawns particles.
     */
    private boolean spawnVox = false;
    /**
     * Fertilizer selected when the tree was touched, consumed at the emptybag40 event.
     */
    private Item taskItem = null;
    private int chops = 0;

    /**
     * Used for loading; load fills treeType, item and boost before calling init.
     */
    public ObjTree(AppRenderer renderer) {
        super(renderer);
    }

    /**
     * Starts as a sapling: for type "Pear" the item is looked up as "pear sapling" and the model
     * as "peartree.obj".
     */
    public ObjTree(final AppRenderer renderer, String type) {
        super(renderer);
        item = new Item(renderer.inventory.db.get(type.toLowerCase(Locale.ENGLISH) + " sapling"), 1);
        init(renderer, type);
    }

    private void init(AppRenderer renderer, String type) {
        treeType = type;
        object = renderer.getObject(renderer, type.toLowerCase(Locale.ENGLISH) + "tree.obj", "tree");
        oFruit = object.getObject("fruit");
        // draw calls set on both scale vectors every frame, so they must exist.
        if (oFruit.scale == null) {
            oFruit.scale = new GL2Vector();
        }
        object.action = 1;
        object.priority = 1;
        object.enableChildHitTesting = true;
        if (object.scale == null) {
            object.scale = new GL2Vector();
        }
        rotate = new GL2Vector(0, 0, (float) Math.random() * 360);
        renderer.handlerRegister(this);
        // The tag name defaults to "double" and switches to "triple" or "fivespeed" by exact boost
        // name.
        if (boost != null) {
            manure = renderer.getObject(renderer, "manuretag.obj", null);
            String manureName = "double";
            if (boost.name.equals("Triple Speed Fertilizer")) {
                manureName = "triple";
            }
            if (boost.name.equals("5 * Speed Fertilizer")) {
                manureName = "fivespeed";
            }
            manure = manure.getObject(manureName);
            manure.transparent = true;
        }
    }

    /**
     * Night without light resets lastGrown so dark time is never counted later. Otherwise at most
     * one step runs per second with the measured gap, e.g. lastGrown 10000 and TIME 11200 grows by
     * 1200 ms.
     */
    @Override
    public void onHandle(AppRenderer renderer, float time) {
        if (item != null && item.growTimeSeconds > 0) {
            // still need to grow tree
            if ((!renderer.shadows.day) && (!inLight)) {
                lastGrown = -1;
            } else if (lastGrown == -1) {
                lastGrown = AppRenderer.TIME;
            } else if (lastGrown + 1000 < AppRenderer.TIME) {
                grow(renderer, renderer.shadows.day, AppRenderer.TIME - lastGrown);
                lastGrown = AppRenderer.TIME;
            }
        }
    }

    private void grow(AppRenderer renderer, boolean day, long growthTimeMS) {
        // While rain lasts, each step adds rainDensity/200 as long as water is below 5.
        if (renderer.rainExpire > AppRenderer.TIME) {
            if (water < 5f) {
                water += renderer.rainDensity / 200f;
            }
        }
        if ((item != null) && (item.growTimeSeconds > 0) && (water > 0)) {
            float growthRate = 1; // seconds of growth / second

            // Rate is 1 in daylight, 0.75 at night when lit, 0.1 at night in the dark; e.g. 2000
            // ms at night in light gives 1.5 seconds of growth.
            if (!day) {
                if (inLight) {
                    growthRate = 0.75f;
                } else {
                    growthRate = 0.1f;
                }
            }
            growthRate *= (growthTimeMS / 1000f); // convert to seconds

            if (boost != null) {
                // A boost replaces the time-based rate with a fixed, truncated amount per step,
                // e.g. a boost total of 600 gives 10 seconds each step whatever the elapsed time.
                growthRate = (int) (boost.totalGrowTimeSeconds / 60);
            }
            item.growTimeSeconds -= growthRate;
            // Water used per step does not depend on how much time the step covers.
            water -= item.waterNeeded / item.totalGrowTimeSeconds;

            // A finished sapling is replaced by the "<type> tree" item with its full grow time,
            // and treeScale 1 switches draw to fruit scaling.
            if ((item.growTimeSeconds <= 0) && (item.name.toLowerCase(Locale.ENGLISH).contains("sapling"))) {
                treeScale = 1;
                item = new Item(renderer.inventory.db.get(treeType.toLowerCase(Locale.ENGLISH) + " tree"), 1);
                item.growTimeSeconds = item.totalGrowTimeSeconds;
            } else if (item.growTimeSeconds <= 0) {
                item.growTimeSeconds = 0;
                renderer.achievments.onAction(renderer, Achievements._ACTION_GROWN, item.name);
                // is ready for harvest
                renderer.notify.showNotification(renderer, item.tb,
                        item.name + " can be harvested.", 5000, this);
                lastWarning = AppRenderer.TIME;
                highLightBlue = AppRenderer.TIME + 1000;
            }
            // lastWarning is shared with the harvest notice, so a harvest notification also holds
            // back the water warning for a minute.
            if ((water <= 0) && (lastWarning + 60000) < AppRenderer.TIME) {
                water = 0;
                renderer.notify.showNotification(renderer, item.tb,
                        item.name + " needs water.", 5000, this);
                lastWarning = AppRenderer.TIME;
                highLightBlue = AppRenderer.TIME + 1000;
            }
        }
    }

    @Override
    public void onNotificationClick(AppRenderer renderer, Notify notify, Notify.Notification notification) {
        // The camera only moves to the tree while it is attached to a parent.
        if (parent != null) {
        renderer.save.camera.lookAt(renderer, this);
        }
        notify.removeNotification(notification);
        highLightBlue = AppRenderer.TIME + 1000;
    }

    @Override
    public void processSleepTime(AppRenderer renderer, boolean day, long growthTimeSeconds) {
        // One iteration per slept second, e.g. 3600 seconds adds up to 0.9 water while below 3 and
        // runs 3600 one-second growth steps.
        for (int c = 0; c < growthTimeSeconds; c++) {
            if (water < 3f) {
                water += 0.000250f;
            }
            if (water > 0) {
                grow(renderer, day, 1000);
            }
        }
    }

    @Override
    public void draw(AppRenderer renderer) {
        if (treeScale >= 1) {
            // Progress is 1 minus remaining over total; e.g. 30 of 120 seconds left gives 0.6 +
            // 0.75 * 0.4 = 0.9.
            fruitScale = 0.6f + (1 - ((float) item.growTimeSeconds / (float) item.totalGrowTimeSeconds)) * 0.4f;
        } else {
            treeScale = 0.6f + (1 - ((float) item.growTimeSeconds / (float) item.totalGrowTimeSeconds)) * 0.4f;
        }

        // Interaction is off unless the selected tool is Walk, a fertilizer or the Axe;
        // parentClass is later kept only when action ends up 1.
        object.action = Integer.MIN_VALUE;
        if ((highLightBlue != -1) && (highLightBlue > AppRenderer.TIME)) {
            object.colour = renderer.highLightBlue;
        } else {
            object.colour = null;
            highLightBlue = -1;
        }

        if ("Walk".equals(renderer.inventory.quickAccess.getSelName())) {
            object.parentClass = this;
            object.action = 1;
        }
        if (renderer.inventory.quickAccess.getSelected() != null) {
            if (renderer.inventory.quickAccess.getSelName().contains("Fertilizer")) {
                object.parentClass = this;
                object.action = 1;
                object.colour =  renderer.highLight;
            } else if (renderer.inventory.quickAccess.getSelName().equals("Axe")) {
                object.parentClass = this;
                object.action = 1;
                object.colour =  renderer.highLight;
            }
        }

        // The water pin only shows while fruit is unripe and water is empty; ripe fruit shows the
        // shears pin; otherwise any pin is removed.
        if ((fruitScale < 1) && (water <= 0)) {
            if (objPin == null) {
                objPin = new ObjPin(renderer, this, -1);
            }
            objPin.setType(ObjPin._TYPE_WATER);
        } else if (fruitScale > 0.93f) {
            if (objPin == null) {
                objPin = new ObjPin(renderer, this, -1);
            }
            objPin.setType(ObjPin._TYPE_SHEER);
        } else {
            if (objPin != null) {
                objPin.remove(renderer);
                objPin = null;
            }
        }

        if (fall != null) {
            fall.z -= 0.008f;
            // After about 125 frames (1 / 0.008) the fall ends unpicked, and the fruit regrows
            // from the start with no water.
            if (fall.z < -1f) {
                fall = null;
                water = 0;
                item.growTimeSeconds = item.totalGrowTimeSeconds;
                fruitScale = 0.7f;

            }
        }
        oFruit.pos = fall;
        object.parentClass = null;
        if (object.action == 1) {
            object.parentClass = this;
        }
        oFruit.visible = (treeScale >= 1);
        object.scale.set(treeScale, treeScale, treeScale);
        oFruit.scale.set(fruitScale, fruitScale, 1);

        if ((object != null) && (visible == true)) {
            renderer.matrixPush();
            // Grid coordinates map to world units: x and y scaled by 0.2, z shifted by 0.45 and
            // scaled by 0.1.
            Matrix.translateM(renderer.activeMatrix, 0, x * 0.2f, y * 0.2f, (z - 0.45f) * 0.1f);

            if (rotate != null) {
                object.rotate = rotate;
            }

            object.draw(renderer);
            if (manure != null) {
                manure.draw(renderer);
            }
            renderer.matrixPop();
            if (spawnVox) {
                spawnVox(renderer, 5, 0);
            }
        }
    }

    /**
     * Each particle starts at the tree's global position, raised 0.5 and expiring after 800 ms
     * while spawnVox is set, with a 0.01 horizontal heading turned by a random angle about z.
     */
    private void spawnVox(final AppRenderer renderer, int count, float z) {
        GL2Vector pos;
        for (int c = 0; c < count; c++) {
            pos = getGlobalVector();
            Voxel vx = new Voxel(renderer);
            if (spawnVox) {
                pos.z += 0.5f;
                vx.expire = AppRenderer.TIME + 800;
            }
            vx.heading.set(0.01f, 0, z);
            GL2Vector.rotate2(vx.heading, (float) Math.random() * 360, 0, 0, 1);
            renderer.save.chunks.globalSetObject(pos.x, pos.y, pos.z, vx);
        }
    }

    /**
     * The post-increment means the first three calls return false and the fourth yields 3 wood and
     * removes the tree.
     */
    public boolean chop(AppRenderer renderer, ObjFarmer farmer) {
        if (chops++ >= 3) {
            renderer.inventory.add(renderer, "wood", 3);
            remove(renderer);
            renderer.achievments.onAction(renderer, Achievements._ACTION_OTHER, "choptree");
            renderer.save.missions.onAction(renderer, "chop", "tree");
            return true;
        }
        return false;
    }

    /**
     * Each call adds 1; from 0 the sixth call reaches 6 and returns true, since 5 is not above 5.
     */
    public boolean water(AppRenderer renderer, ObjFarmer farmer) {
        water += 1f;
        if (water > 5f) {
            return true;
        }

        return false;
    }

    /**
     * Works in two phases: the first call only starts the fruit falling and returns false, and the
     * second collects 5 seeds if fruit was full size or 3 otherwise, plus cash and xp, then clears
     * the fertilizer and restarts growth dry.
     */
    public boolean pick(AppRenderer renderer, ObjFarmer farmer) {
        if (fall == null) {
            // start the fruit falling
            fall = new GL2Vector(0, 0, 0);
        } else {
            // picked
            boost = null;
            manure = null;
            renderer.inventory.add(renderer, treeType.toLowerCase(Locale.ENGLISH) + " seed", fruitScale >= 1 ? 5 : 3);
            renderer.inventory.incCash(renderer, this, 1);
            renderer.inventory.incXp(renderer, this, 6);
            fall = null;
            item.growTimeSeconds = item.totalGrowTimeSeconds;
            water = 0;
            return true;
        }
        return false;
    }

    @Override
    public boolean onFarmerTask(AppRenderer renderer, ObjFarmer farmer, FarmerTaskObject requester, int event, int task, String textData, double distanceSquared) {
        boolean taskDone = false;
        switch (event) {
            // On start the farmer walks to the tree's rounded global position.
            case ObjFarmer._EVENT_ON_INIT:
                GL2Vector vector = getGlobalVector();
                farmer.walkTo(renderer, Math.round(vector.x), Math.round(vector.y), (long) vector.z, true);
                taskDone = true;
                break;
            case ObjFarmer._EVENT_ON_ANIMATE:
                // Each water30 marker adds water; the job ends and the sound stops once water
                // passes 5, otherwise the sound plays again.
                if ("water30".equals(textData)) {
                    if (water(renderer, farmer)) {
                        farmer.clearJob(renderer);
                        taskDone = true;
                        renderer.sound.stopSound(R.raw.watering);
                        break;
                    } else {
                        renderer.sound.playSound(renderer, farmer, R.raw.watering, 70f);
                    }
                } else if ("sheer20".equals(textData)) {
                    farmer.bSheers = false;
                    renderer.sound.playSound(renderer, farmer, R.raw.chopwood, 70f);
                    farmer.animationPlayLocal(renderer, "pickup", 0.5f);
                    pick(renderer, farmer);
                    taskDone = true;
                    break;
                } else if ("pickup30".equals(textData)) {
                    // Planting consumes a "<type> Sapling"; without one the tree removes itself,
                    // otherwise its ground cell becomes unwalkable.
                    if (task == ObjFarmer._TASK_SEED) {
                        visible = renderer.inventory.useItem(renderer, treeType + " Sapling");
                        if (!visible) {
                            remove(renderer);
                        } else {
                            setGroundWalkeable(renderer, false);
                        }
                        farmer.clearJob(renderer);
                        farmer.animationPlayLocal(renderer, "stand2", 0.5f);
                    } else if (pick(renderer, farmer)) {
                        farmer.clearJob(renderer);
                        taskDone = true;
                        farmer.animationPlayLocal(renderer, "stand2", 0.5f);
                        break;
                    }
                } else if ("emptybag20".equals(textData)) {
                    renderer.sound.playSound(renderer, this, R.raw.emptybag, 80f);
                    spawnVox = true;
                } else if ("emptybag40".equals(textData)) {
                    spawnVox = false;
                    if (renderer.inventory.useItem(renderer, taskItem.name)) {
                        boost = new Item(taskItem, 1);
                        renderer.inventory.quickAccess.setSelected(renderer, null);
                        init(renderer, treeType);
                    }
                    farmer.clearJob(renderer);
                } else if ("axe30".equals(textData)) {
                    renderer.sound.playSound(renderer, farmer, R.raw.chopwood, 70f);
                } else if (("axe40".equals(textData)) && (chop(renderer, farmer))) {
                    farmer.clearJob(renderer);
                    taskDone = true;
                    farmer.animationPlayLocal(renderer, "stand2", 0.5f);
                    break;
                }
                break;
            case ObjFarmer._EVENT_ON_WALK:
                // A null route means the farmer has arrived, so the task animation starts and the
                // farmer turns to face the tree.
                if (farmer.route == null) {
                    if (task == ObjFarmer._TASK_WATER) {
                        farmer.animationPlayLocal(renderer, "water", 0.5f);
                    }
                    if (task == ObjFarmer._TASK_SHEER) {
                        farmer.animationPlayLocal(renderer, "sheer", 0.5f);
                    }
                    if (task == ObjFarmer._TASK_SEED) {
                        farmer.animationPlayLocal(renderer, "pickup", 0.5f);
                    }
                    if (task == ObjFarmer._TASK_AXE) {
                        farmer.animationPlayLocal(renderer, "axe", 0.3f);
                    }
                    if (task == ObjFarmer._TASK_BAG) {
                        farmer.animationPlayLocal(renderer, "emptybag", 0.8f);
                    }
                    farmer.faceTo(renderer, getGlobalVector());
                }
                break;
        }
        return taskDone;
    }

    @Override
    public void load(AppRenderer renderer, SaveSystem s, XmlRapidParser.Node node) throws Exception {
        // Attributes are restored first, then the item and boost children, because init needs
        // treeType and boost to choose the model and tag.
        treeScale = Float.parseFloat(node.getNamedAttribute("treescale"));
        fruitScale = Float.parseFloat(node.getNamedAttribute("fruitscale"));
        water = Float.parseFloat(node.getNamedAttribute("water"));
        treeType = node.getNamedAttribute("treetype");
        for (XmlRapidParser.Node nd : node.children) {
            if (nd.name.equals("item")) {
                item = new Item(renderer, s, nd);
            }
            if (nd.name.equals("boost")) {
                // The boost item is the first child of the wrapping boost element written by save.
                boost = new Item(renderer, s, nd.children.get(0));
            }
        }
        init(renderer, treeType);
        super.load(renderer, s, node);
        // Registering with the sleep list lets processSleepTime replay growth for loaded trees.
        renderer.shadows.sleepObject.add(this);
    }

    @Override
    public void save(AppRenderer renderer, SaveSystem s) throws Exception {
        s.writeData("<objtree treescale='" + treeScale + "' fruitscale='" + fruitScale + "' water='" + water + "' treetype='" + treeType + "'>");
        if (item != null) {
            item.save(renderer, s);
        }
        if (boost != null) {
            s.writeData("<boost>");
            boost.save(renderer, s);
            s.writeData("</boost>");
        }
        super.save(renderer, s);
        s.writeData("</objtree>");
    }

    @Override
    public void remove(final AppRenderer renderer) {
        // Unregistering stops onHandle and touch callbacks before the chunk object is removed.
        renderer.handlerRemove(this);
        super.remove(renderer);
    }

    @Override
    public boolean onTouch3d(GL2Renderer glRenderer, GL2Input.GestureEvent event) {
        AppRenderer renderer = (AppRenderer) glRenderer;
        // The Axe queues a chop job and clears the selection; Walk opens the info form; a selected
        // fertilizer is remembered in taskItem for the bag job; any other touch returns false.
        if ("Axe".equals(renderer.inventory.quickAccess.getSelName())) {
            renderer.farmer.setupJob(renderer, this, ObjFarmer._TASK_AXE);
            renderer.inventory.quickAccess.setSelected(renderer, null);
        } else if ("Walk".equals(renderer.inventory.quickAccess.getSelName())) {
            renderer.form = new FormInfo(renderer, this);
        } else {
            if ((renderer.inventory.quickAccess.getSelected() != null) && (renderer.inventory.quickAccess.getSelName().contains("Fertilizer"))) {
                taskItem = renderer.inventory.quickAccess.getSelected();
                renderer.farmer.setupJob(renderer, this, ObjFarmer._TASK_BAG);
                return true;
            }
            return false;
        }
        return true;
    }
}
