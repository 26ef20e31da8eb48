/*
 * Builds, draws, advances and persists the player's farm missions and a single timed harvest
 * challenge. `init` fills `missions` with an ordered, per-map list of `Mission` objects. Each
 * mission has `SubTask` steps, and its `dependent` field holds the index of another mission in
 * that same list. Game code reports events through `onAction`, which moves each matching mission
 * to its next step. `incActiveTask` pays the rewards, unlocks missions that depend on the finished
 * one and stores a map-unlock flag in `SharedPreferences`. `draw` renders one row per visible
 * mission plus the challenge row, and creates a new challenge when conditions allow. `save` and
 * `load` write and read the same state as XML elements, storing the challenge expiry relative to
 * the renderer clock.
 */
package hma.farmcraft;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import hma.chunkengine.ChunkManager;
import hma.chunkengine.ChunkObject;
import hma.farmcraft.inventory.Item;
import hma.gameengine.Buffers;
import hma.gameengine.GL2Sprite;
import hma.gameengine.XmlRapidParser;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;

public class Missions implements SaveSystem.Saveable {
    /**
     * One step of a mission. `action` is compared with the action string passed to `onAction`, and
     * `extra` with its extra argument. The shown code does not read `complete` for progress; it is
     * only copied through `save` and `load`.
     */
    private static class SubTask {
        boolean complete = false;
        String name, action, extra;

        public SubTask(String name, String action, String extra) {
            this.name = name;
            this.action = action;
            this.extra = extra;
            // Only this exact doubled-suffix value is rewritten. The step then compares equal to
            // an action reporting "Red Bell Pepper Seed", the same string the map 3 shop and plant
            // steps use.
            if ("Red Bell Pepper Seed Seed".equals(extra))
                this.extra = "Red Bell Pepper Seed";
        }
    }

    /**
     * A mission's steps and progress. `activeTask` indexes `subTask`, and `dependent` is a
     * position in the owning `missions` array rather than an identifier.
     */
    private static class Mission {
        boolean complete = false, unlocked = false;
        SubTask[] subTask = null;
        /**
         * Every mission built here pays 50 gold. Only `load` can set another value, read from the
         * `reward` attribute.
         */
        int reward = 50;
        /**
         * Index of the step currently awaited. It becomes -1 once the last step is passed, and
         * `onAction` skips any mission at -1.
         */
        int activeTask = 0;
        /**
         * -1 means no prerequisite. Any other value is the index of the mission whose completion
         * sets `unlocked` on this one in `incActiveTask`.
         */
        int dependent = -1;
        /**
         * Frame countdown used by `draw` to slide the row right and tint it. It is set to 300 on
         * progress or unlock and counts down once per drawn frame; zero or below means no
         * highlight.
         */
        int highlight = -1;
        int level;
        String name;
        FloatBuffer icon;
        String completeMessage;

        public Mission(int level, String name, FloatBuffer icon, ArrayList<SubTask> subTasks, String completeMessage, int dependent) {
            // A mission without a prerequisite is visible from the start. Every other mission
            // waits for `incActiveTask` to unlock it.
            if (dependent == -1)
                unlocked = true;
            this.dependent = dependent;
            this.level = level;
            this.name = name;
            this.icon = icon;
            this.completeMessage = completeMessage;
            // With a null list, `subTask` stays null. `load` relies on this and fills the array
            // afterwards from the saved subtask elements.
            if (subTasks != null)
                subTask = subTasks.toArray(new SubTask[subTasks.size()]);
        }
    }

    /**
     * A timed goal to harvest a quantity of one seed item. At most one exists at a time, held in
     * the `challenge` field.
     */
    private static class Challenge {
        /**
         * Absolute time on the `AppRenderer.TIME` clock. `draw` divides the remaining difference
         * by 1000 to get seconds, so the value is in milliseconds.
         */
        long expires;
        FloatBuffer icon;
        String item;
        int quantityLeft;
        int reward;
        /**
         * A newly generated challenge starts highlighted for 200 frames. `load` sets this to -1 so
         * restored challenges appear without the slide.
         */
        int highlight = 200;
    }

    /**
     * Ordered list of missions. A mission's position is what other missions name in their
     * `dependent` field, so reordering entries changes which missions unlock which.
     */
    public Mission[] missions;
    /**
     * Amount deducted from the challenge quantity on each matching harvest action. `onAction`
     * reads it but nothing in this class assigns it, so it must be set before harvests are
     * reported.
     */
    public int harvestCount = 0;
    public Challenge challenge;

    /**
     * Starts with no challenge and the first map's missions. `init` must run before `draw`,
     * because it also builds the vertex and texture buffers that `draw` uses.
     */
    public Missions(AppRenderer renderer) {
        challenge = null;
        init(renderer, 1);
    }

    /**
     * Map whose mission list is loaded. It is saved as the `mapid` attribute and decides which
     * preference key is set when all missions complete.
     */
    private int mapId = 0;

    /**
     * Replaces the whole mission list for the given map and rebuilds the draw buffers. It does not
     * touch `challenge`, so an active challenge survives a map change.
     */
    public void init(AppRenderer renderer, int mapId) {
        this.mapId = mapId;
        ArrayList<Mission> missions = new ArrayList<>();
        switch (mapId) {
            // Map 1 is a dependency chain. Hay Farm and Cleanup weeds need mission 0 (Select
            // Farm). Corn needs 1, and Harvest Carrot needs 2. Place light and Using paths both
            // need 3. Working Farm and Lemon Tree both need 5 (Place light).
            case 1: {
                ArrayList<SubTask> subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Tap a hand to pick a farm", "farm", "init"));
                missions.add(new Mission(0, "Select Farm", Buffers.getTbFan(1, 14, 16, 16), subTasks, null, -1));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Use rake on ground to get raked ground", "rake", null));
                subTasks.add(new SubTask("Use hay on raked ground", "plant", "Hay Seed"));
                subTasks.add(new SubTask("Create hay farm 2/3", "plant", "Hay Seed"));
                subTasks.add(new SubTask("Create hay farm 3/3", "plant", "Hay Seed"));
                missions.add(new Mission(1, "Hay Farm", Buffers.getTbFan(2, 5, 16, 16), subTasks, "Mission complete, harvest your new crop when grown to make money.", 0));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase Corn", "shop", "Corn Seed"));
                subTasks.add(new SubTask("Rake Ground", "rake", null));
                subTasks.add(new SubTask("Plant Corn", "plant", "Corn Seed"));
                missions.add(new Mission(2, "Corn", Buffers.getTbFan(2, 2, 16, 16), subTasks, "Mission complete, new items will be avaliable in the shop as you level up.", 1));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase Carrot", "shop", "Carrot Seed"));
                subTasks.add(new SubTask("Plant Carrot", "plant", "Carrot Seed"));
                subTasks.add(new SubTask("Harvest Carrot", "harvest", "Carrot Seed"));
                missions.add(new Mission(3, "Harvest Carrot", Buffers.getTbFan(3, 5, 16, 16), subTasks, "Mission complete, different plants have different grow times and values.", 2));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Use pickaxe on weed", "Pick Axe", "Bush"));
                subTasks.add(new SubTask("Use pickaxe on weed", "Pick Axe", "Bush"));
                subTasks.add(new SubTask("Use pickaxe on weed", "Pick Axe", "Bush"));
                missions.add(new Mission(1, "Cleanup weeds", Buffers.getTbFan(4, 2, 16, 16), subTasks, "Mission complete, good keep weeds away to keep crops growing.", 0));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Wait until night fall", "game", "firstnight"));
                subTasks.add(new SubTask("Use light on flat ground", "place", "Oil Lamp"));
                missions.add(new Mission(1, "Place light", Buffers.getTbFan(1, 5, 16, 16), subTasks, "Mission complete, use the lamp to let plants grow in the area at night.", 3));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase mud path", "shop", "Mud Path"));
                subTasks.add(new SubTask("Place new path on any empty ground", "place", "Mud Path"));
                missions.add(new Mission(3, "Using paths", Buffers.getTbFan(5, 12, 16, 16), subTasks, "Mission complete, you can walk faster on paths.", 3));
                subTasks = new ArrayList<>();
                // An extra beginning with '#' is not an item name. `onAction` parses the digits as
                // the number of live plants required, and rewrites the bracketed counter in the
                // step name as progress is made.
                subTasks.add(new SubTask("Have 10 active plants [0/10]", "plant", "#10"));
                missions.add(new Mission(1, "Working Farm", Buffers.getTbFan(3, 2, 16, 16), subTasks, "Mission complete, the more active plants, the more money.", 5));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase plant pot", "shop", "Plant Pot"));
                subTasks.add(new SubTask("Purchase lemon", "shop", "Lemon Seed"));
                subTasks.add(new SubTask("Place plantpot on flat ground", "place", "Plant Pot"));
                subTasks.add(new SubTask("Use lemon seed with plant pot", "plant", "Lemon Seed"));
                missions.add(new Mission(2, "Lemon Tree", Buffers.getTbFan(8, 3, 16, 16), subTasks, "Mission complete, the more active plants, the more money.", 5));
                break;
            }
            // On map 2 every mission has dependent -1, so all of them are unlocked at once and
            // gated only by their level.
            case 2: {
                ArrayList<SubTask> subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Have 10 active plants [0/10]", "plant", "#10"));
                missions.add(new Mission(1, "Working Farm", Buffers.getTbFan(3, 2, 16, 16), subTasks, "Mission complete, the more active plants, the more money.", -1));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase plant pot", "shop", "Plant Pot"));
                subTasks.add(new SubTask("Purchase lemon", "shop", "Lemon Seed"));
                subTasks.add(new SubTask("Place plantpot on flat ground", "place", "Plant Pot"));
                subTasks.add(new SubTask("Use lemon seed with plant pot", "plant", "Lemon Seed"));
                missions.add(new Mission(2, "Lemon Tree", Buffers.getTbFan(8, 3, 16, 16), subTasks, "Mission complete, this will grow to a lemon sapling.", -1));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase plant pot", "shop", "Plant Pot"));
                subTasks.add(new SubTask("Purchase orange", "shop", "Orange Seed"));
                subTasks.add(new SubTask("Place plantpot on flat ground", "place", "Plant Pot"));
                subTasks.add(new SubTask("Use orange seed with plant pot", "plant", "Orange Seed"));
                missions.add(new Mission(4, "Orange Tree", Buffers.getTbFan(5, 4, 16, 16), subTasks, "Mission complete, saplings can be planted as trees to harvest fruit.", -1));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase plant pot", "shop", "Plant Pot"));
                subTasks.add(new SubTask("Purchase apple", "shop", "Apple Seed"));
                subTasks.add(new SubTask("Place plantpot on flat ground", "place", "Plant Pot"));
                subTasks.add(new SubTask("Use apple seed with plant pot", "plant", "Apple Seed"));
                missions.add(new Mission(6, "Apple Tree", Buffers.getTbFan(7, 3, 16, 16), subTasks, "Mission complete, different trees produce different crops.", -1));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase plant pot", "shop", "Plant Pot"));
                subTasks.add(new SubTask("Purchase banana", "shop", "Banana Seed"));
                subTasks.add(new SubTask("Place plantpot on flat ground", "place", "Plant Pot"));
                subTasks.add(new SubTask("Use banana seed with plant pot", "plant", "Banana Seed"));
                missions.add(new Mission(8, "Banana Tree", Buffers.getTbFan(2, 7, 16, 16), subTasks, "Mission complete, bananas are quick producing for trees.", -1));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Use axe on tree to get wood", "chop", "tree"));
                subTasks.add(new SubTask("Use wood on raked ground to give vines", "place", "Wood"));
                subTasks.add(new SubTask("Purchase runner bean from shop", "shop", "Runner Bean Seed"));
                subTasks.add(new SubTask("Plant runner bean on raked ground with vine", "plant", "Runner Bean Seed"));
                missions.add(new Mission(10, "Runner Bean", Buffers.getTbFan(6, 7, 16, 16), subTasks, "Mission complete, you can now plant vine plants.", -1));
                break;
            }
            // After the first three independent missions, each mission's dependent is the index of
            // the mission before it. Corn (index 3) needs Hay (2), Carrot (4) needs Corn (3), and
            // so on to Red Bell Pepper Seed (20), which needs Cabbage (19).
            case 3: {
                ArrayList<SubTask> subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Have 10 active plants [0/10]", "plant", "#10"));
                missions.add(new Mission(1, "Small Farm", Buffers.getTbFan(3, 2, 16, 16), subTasks, "Mission complete, the more active plants, the more money.", -1));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Have 50 active plants [0/50]", "plant", "#50"));
                missions.add(new Mission(10, "Super Farm", Buffers.getTbFan(3, 2, 16, 16), subTasks, "Mission complete, the more active plants, the more money.", -1));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Rake Ground", "rake", null));
                subTasks.add(new SubTask("Plant Hay", "plant", "Hay Seed"));
                missions.add(new Mission(1, "Hay", Buffers.getTbFan(2, 5, 16, 16), subTasks, "Mission complete, new items will be avaliable in the shop as you level up.", -1));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase Corn", "shop", "Corn Seed"));
                subTasks.add(new SubTask("Rake Ground", "rake", null));
                subTasks.add(new SubTask("Plant Corn Seed", "plant", "Corn Seed"));
                missions.add(new Mission(2, "Corn", Buffers.getTbFan(2, 2, 16, 16), subTasks, "Mission complete, new items will be avaliable in the shop as you level up.", 2));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase Carrot Seed", "shop", "Carrot Seed"));
                subTasks.add(new SubTask("Rake Ground", "rake", null));
                subTasks.add(new SubTask("Plant Carrot Seed", "plant", "Carrot Seed"));
                missions.add(new Mission(3, "Carrot", Buffers.getTbFan(3, 5, 16, 16), subTasks, "Mission complete, new items will be avaliable in the shop as you level up.", 3));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase Plant Pot", "shop", "Plant Pot"));
                subTasks.add(new SubTask("Purchase Orange Seed", "shop", "Orange Seed"));
                subTasks.add(new SubTask("Place plantpot on flat ground", "place", "Plant Pot"));
                subTasks.add(new SubTask("Plant Orange", "plant", "Orange Seed"));
                missions.add(new Mission(4, "Orange", Buffers.getTbFan(5, 4, 16, 16), subTasks, "Mission complete, new items will be avaliable in the shop as you level up.", 4));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase Melon", "shop", "Melon Seed"));
                subTasks.add(new SubTask("Rake Ground", "rake", null));
                subTasks.add(new SubTask("Plant Melon", "plant", "Melon Seed"));
                missions.add(new Mission(5, "Melon", Buffers.getTbFan(3, 6, 16, 16), subTasks, "Mission complete, new items will be avaliable in the shop as you level up.", 5));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase Lettuce", "shop", "Lettuce Seed"));
                subTasks.add(new SubTask("Rake Ground", "rake", null));
                subTasks.add(new SubTask("Plant Lettuce", "plant", "Lettuce Seed"));
                missions.add(new Mission(6, "Lettuce", Buffers.getTbFan(1, 6, 16, 16), subTasks, "Mission complete, new items will be avaliable in the shop as you level up.", 6));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase Onion", "shop", "Onion Seed"));
                subTasks.add(new SubTask("Rake Ground", "rake", null));
                subTasks.add(new SubTask("Plant Onion", "plant", "Onion Seed"));
                missions.add(new Mission(7, "Onion", Buffers.getTbFan(3, 8, 16, 16), subTasks, "Mission complete, new items will be avaliable in the shop as you level up.", 7));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase Rhubarb", "shop", "Rhubarb Seed"));
                subTasks.add(new SubTask("Rake Ground", "rake", null));
                subTasks.add(new SubTask("Plant Rhubarb", "plant", "Rhubarb Seed"));
                missions.add(new Mission(8, "Rhubarb", Buffers.getTbFan(4, 8, 16, 16), subTasks, "Mission complete, new items will be avaliable in the shop as you level up.", 8));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase Cucumber", "shop", "Cucumber Seed"));
                subTasks.add(new SubTask("Rake Ground", "rake", null));
                subTasks.add(new SubTask("Plant Cucumber", "plant", "Cucumber Seed"));
                missions.add(new Mission(9, "Cucumber", Buffers.getTbFan(2, 9, 16, 16), subTasks, "Mission complete, new items will be avaliable in the shop as you level up.", 9));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Plant Pumpkin", "plant", "Pumpkin Seed"));
                missions.add(new Mission(10, "Pumpkin", Buffers.getTbFan(2, 6, 16, 16), subTasks, "Mission complete, new items will be avaliable in the shop as you level up.", 10));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase Red Grape", "shop", "Red Grape Seed"));
                subTasks.add(new SubTask("Rake Ground", "rake", null));
                subTasks.add(new SubTask("Plant Red Grape", "plant", "Red Grape Seed"));
                missions.add(new Mission(11, "Red Grapes", Buffers.getTbFan(7, 7, 16, 16), subTasks, "Mission complete, new items will be avaliable in the shop as you level up.", 11));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase Tomato", "shop", "Tomato Seed"));
                subTasks.add(new SubTask("Rake Ground", "rake", null));
                subTasks.add(new SubTask("Use wood on raked ground to give vines", "place", "Wood"));
                subTasks.add(new SubTask("Plant Tomato", "plant", "Tomato Seed"));
                missions.add(new Mission(12, "Tomato Tomato", Buffers.getTbFan(1, 9, 16, 16), subTasks, "Mission complete, new items will be avaliable in the shop as you level up.", 12));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase Blueberry", "shop", "Blueberry Seed"));
                subTasks.add(new SubTask("Rake Ground", "rake", null));
                subTasks.add(new SubTask("Use wood on raked ground to give vines", "place", "Wood"));
                subTasks.add(new SubTask("Plant Blueberry", "plant", "Blueberry Seed"));
                missions.add(new Mission(13, "BlueBerry", Buffers.getTbFan(1, 8, 16, 16), subTasks, "Mission complete, new items will be avaliable in the shop as you level up.", 13));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase Potatoe", "shop", "Potatoe Seed"));
                subTasks.add(new SubTask("Rake Ground", "rake", null));
                subTasks.add(new SubTask("Plant Potatoe", "plant", "Potatoe Seed"));
                missions.add(new Mission(14, "Potatoe", Buffers.getTbFan(4, 6, 16, 16), subTasks, "Mission complete, new items will be avaliable in the shop as you level up.", 14));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase Raspberry", "shop", "Raspberry Seed"));
                subTasks.add(new SubTask("Rake Ground", "rake", null));
                subTasks.add(new SubTask("Use wood on raked ground to give vines", "place", "Wood"));
                subTasks.add(new SubTask("Plant Raspberry", "plant", "Raspberry Seed"));
                missions.add(new Mission(15, "Raspberry", Buffers.getTbFan(2, 8, 16, 16), subTasks, "Mission complete, new items will be avaliable in the shop as you level up.", 15));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase Green Bell Pepper", "shop", "Green Bell Pepper Seed"));
                subTasks.add(new SubTask("Rake Ground", "rake", null));
                subTasks.add(new SubTask("Use wood on raked ground to give vines", "place", "Wood"));
                subTasks.add(new SubTask("Plant Green Bell Pepper", "plant", "Green Bell Pepper Seed"));
                missions.add(new Mission(16, "Green Bell Pepper", Buffers.getTbFan(7, 8, 16, 16), subTasks, "Mission complete, new items will be avaliable in the shop as you level up.", 16));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase Yellow Bell Pepper", "shop", "Yellow Bell Pepper Seed"));
                subTasks.add(new SubTask("Rake Ground", "rake", null));
                subTasks.add(new SubTask("Use wood on raked ground to give vines", "place", "Wood"));
                subTasks.add(new SubTask("Plant Yellow Bell Pepper", "plant", "Yellow Bell Pepper Seed"));
                missions.add(new Mission(17, "Yellow Bell Pepper", Buffers.getTbFan(8, 8, 16, 16), subTasks, "Mission complete, new items will be avaliable in the shop as you level up.", 17));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase Broccoli", "shop", "Broccoli Seed"));
                subTasks.add(new SubTask("Rake Ground", "rake", null));
                subTasks.add(new SubTask("Plant Broccoli", "plant", "Broccoli Seed"));
                missions.add(new Mission(18, "Broccoli", Buffers.getTbFan(5, 6, 16, 16), subTasks, "Mission complete, new items will be avaliable in the shop as you level up.", 18));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase Cabbage", "shop", "Cabbage Seed"));
                subTasks.add(new SubTask("Rake Ground", "rake", null));
                subTasks.add(new SubTask("Plant Cabbage", "plant", "Cabbage Seed"));
                missions.add(new Mission(19, "Cabbage", Buffers.getTbFan(4, 5, 16, 16), subTasks, "Mission complete, new items will be avaliable in the shop as you level up.", 19));
                subTasks = new ArrayList<>();
                subTasks.add(new SubTask("Purchase Red Bell Pepper Seed", "shop", "Red Bell Pepper Seed"));
                subTasks.add(new SubTask("Rake Ground", "rake", null));
                subTasks.add(new SubTask("Use wood on raked ground to give vines", "place", "Wood"));
                subTasks.add(new SubTask("Plant Red Bell Pepper Seed", "plant", "Red Bell Pepper Seed"));
                missions.add(new Mission(20, "Red Bell Pepper Seed", Buffers.getTbFan(6, 8, 16, 16), subTasks, "Mission complete, new items will be avaliable in the shop as you level up.", 20));
                break;
            }
        }
        // A map id other than 1 to 3 matches no case and leaves an empty mission array.
        this.missions = missions.toArray(new Mission[missions.size()]);
        // A row quad spans from -size to +size on both axes, where `size` is 24 units of
        // `GL_PER_DP2`. The icon quad is 80 percent of that, so a border of the row background
        // shows around each icon.
        float size = renderer.GL_PER_DP2 * 24;
        rowVertexBuffer = GL2Sprite.getPlaneFanXY(-size, size, -size, size);
        size *= 0.8f;
        iconVertexBuffer = GL2Sprite.getPlaneFanXY(-size, size, -size, size);
        // The row background and challenge background use `getTbFan` arguments with 8, 8 as the
        // last two values, while mission icons use 16, 16.
        rowTexBuffer = Buffers.getTbFan(1, 8, 8, 8);
        challengeTexBuffer = Buffers.getTbFan(2, 8, 8, 8);
    }

    private FloatBuffer rowVertexBuffer, iconVertexBuffer;
    private FloatBuffer rowTexBuffer, challengeTexBuffer;

    /**
     * Draws mission rows down the left edge starting from the top-left corner, then one challenge
     * row below them. When no challenge is active and conditions allow, this method also creates
     * one. It runs between `matrixPush` and `matrixPop` so its translations do not leak to later
     * drawing.
     */
    public void draw(AppRenderer renderer) {
        // No mission or challenge row is drawn, and no challenge is generated, while a tutorial is
        // active below step 7.
        if (renderer.tutor != null && renderer.tutor.tutorial < 7) {
            return;
        }
        float size = renderer.GL_PER_DP2 * 24;
        float gap = renderer.GL_PER_DP2 * 8;
        int controls = 0;
        renderer.matrixPush();
        // The origin moves to the top-left screen corner, inset by one gap on each axis. Each row
        // then steps from there.
        Matrix.translateM(renderer.activeMatrix, 0, -renderer.GL_HALF_WIDTH + gap, renderer.GL_HALF_HEIGHT - gap, 0);
        for (Mission m : missions) {
            // A row needs the mission unlocked, not complete, and a mission level no higher than
            // the player's. A locked mission can still advance through `onAction`, but it stays
            // hidden here.
            if (m.unlocked && !m.complete && m.level <= renderer.inventory.level) {
                // If the texture cannot be bound, the row is skipped entirely. No translation is
                // applied and `controls` is not counted, so the next row takes its place.
                if (renderer.tex.setTexture(renderer, "inventory.png", false)) {
                    //render inventory image size=24
                    controls++;
                    // Moves to the centre of the row quad, which lies half a row right and half a
                    // row down.
                    Matrix.translateM(renderer.activeMatrix, 0, size, -size, 0);
                    // While highlighted, the row is shifted right by one gap and tinted. Both
                    // changes are undone after the label is drawn.
                    if (m.highlight > 0) {
                        Matrix.translateM(renderer.activeMatrix, 0, gap, 0, 0);
                        renderer.setColour(renderer.highLight.x, renderer.highLight.y, renderer.highLight.z, 1);
                    }
                    renderer.publishMatrix();
                    GLES20.glVertexAttribPointer(renderer.aPositionHandle, 3, GLES20.GL_FLOAT, false, 4 * 3, rowVertexBuffer);
                    GLES20.glVertexAttribPointer(renderer.aTexHandle, 2, GLES20.GL_FLOAT, false, 4 * 2, rowTexBuffer);
                    // Draws the background quad first and then the icon on top, each a 4-vertex
                    // triangle fan with the same matrix.
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
                    GLES20.glVertexAttribPointer(renderer.aPositionHandle, 3, GLES20.GL_FLOAT, false, 4 * 3, iconVertexBuffer);
                    GLES20.glVertexAttribPointer(renderer.aTexHandle, 2, GLES20.GL_FLOAT, false, 4 * 2, m.icon);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
                    // The label starts at the right edge of the quad and is drawn at half scale.
                    // The following scale of 2 restores the matrix for the next row.
                    Matrix.translateM(renderer.activeMatrix, 0, size, 0, 0);
                    Matrix.scaleM(renderer.activeMatrix, 0, 0.5f, 0.5f, 1);
                    renderer.publishMatrix();
                    // Three lines: name, one-based step position with step name, and reward. For
                    // example, Corn on its second step shows "Corn", "2/3 Rake Ground" and "50
                    // gold.".
                    renderer.font.drawLabel(renderer, m.name + "\n" + (m.activeTask + 1) + "/" + m.subTask.length + " " + m.subTask[m.activeTask].name + "\n" + m.reward + " gold.", Gravity.LEFT);
                    Matrix.scaleM(renderer.activeMatrix, 0, 2, 2, 1);
                    // Net movement for the row is 0 on x (size + size - 2 size) and -2 size on y.
                    // Each row therefore sits exactly one quad height below the previous one.
                    Matrix.translateM(renderer.activeMatrix, 0, -size - size, -size, 0);
                    // The countdown drops once per drawn frame, so a highlight of 300 lasts 300
                    // frames of this row being visible. Setting `aDayLight` back to white clears
                    // the tint applied above.
                    if (m.highlight > 0) {
                        m.highlight--;
                        Matrix.translateM(renderer.activeMatrix, 0, -gap, 0, 0);
                        GLES20.glUniform4f(renderer.aDayLight, 1f, 1f, 1f, 1f);
                    }
                }
            }
        }
        // The challenge row continues from the matrix position left by the mission rows, so it
        // appears directly beneath the last visible mission.
        if (challenge != null) {
            renderer.tex.setTexture(renderer, "inventory.png", false);
            Matrix.translateM(renderer.activeMatrix, 0, size, -size, 0);
            if (challenge.highlight > 0) {
                Matrix.translateM(renderer.activeMatrix, 0, gap, 0, 0);
                renderer.setColour(renderer.highLight.x, renderer.highLight.y, renderer.highLight.z, 1);
            }
            renderer.publishMatrix();
            GLES20.glVertexAttribPointer(renderer.aPositionHandle, 3, GLES20.GL_FLOAT, false, 4 * 3, rowVertexBuffer);
            GLES20.glVertexAttribPointer(renderer.aTexHandle, 2, GLES20.GL_FLOAT, false, 4 * 2, challengeTexBuffer);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
            GLES20.glVertexAttribPointer(renderer.aPositionHandle, 3, GLES20.GL_FLOAT, false, 4 * 3, iconVertexBuffer);
            GLES20.glVertexAttribPointer(renderer.aTexHandle, 2, GLES20.GL_FLOAT, false, 4 * 2, challenge.icon);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
            Matrix.translateM(renderer.activeMatrix, 0, size, 0, 0);
            Matrix.scaleM(renderer.activeMatrix, 0, 0.5f, 0.5f, 1);
            renderer.publishMatrix();

            long hours = 0, minutes = 0, seconds;
            // Remaining milliseconds are turned into whole seconds by integer division, which
            // drops any fraction.
            seconds = (challenge.expires - AppRenderer.TIME) / 1000;
            // Hours are split off only above 3600 seconds, and minutes only above 70 seconds. For
            // example, 3725 s gives 1 hour with 125 s left, then 2 minutes and 5 seconds. A value
            // of 65 s is shown as 0 minutes and 65 seconds.
            if (seconds > 3600) {
                hours = (seconds / 60) / 60;
                seconds -= (hours * 60) * 60;
            }
            if (seconds > 70) {
                minutes = seconds / 60;
                seconds -= minutes * 60;
            }
            // The format is hours, colon, two-digit minutes, a space, then two-digit seconds. 3725
            // s becomes "1:02 05".
            String time = hours + ":" + (minutes < 10 ? "0" : "") + minutes + " " + (seconds < 10 ? "0" : "") + seconds;
            renderer.font.drawLabel(renderer, "Harvest " + challenge.quantityLeft + " " + challenge.item + "\nReward:" + challenge.reward + "\nTime remaining: " + time, Gravity.LEFT);

            Matrix.scaleM(renderer.activeMatrix, 0, 2, 2, 1);
            Matrix.translateM(renderer.activeMatrix, 0, -size - size, -size, 0);
            if (challenge.highlight > 0) {
                challenge.highlight--;
                Matrix.translateM(renderer.activeMatrix, 0, -gap, 0, 0);
                GLES20.glUniform4f(renderer.aDayLight, 1f, 1f, 1f, 1f);
            }
            // Expiry is checked after the row is drawn, so the final frame still shows the
            // challenge. Clearing it lets the branch below generate a new challenge on a later
            // frame.
            if (challenge.expires < AppRenderer.TIME) {
                renderer.app.makeToast("Challenged expired.", Toast.LENGTH_LONG);
                challenge = null;
            }
        } else if (controls < 2 && renderer.inventory.level >= 3 && renderer.shadows.sunAngle < 45 && renderer.shadows.day) {
            Enumeration<Item> db = renderer.inventory.db.elements();
            ArrayList<Item> items = new ArrayList<>();
            Item item;
            while (db.hasMoreElements()) {
                item = db.nextElement();
                // Eligible items have a `minXp` no greater than the player's level, a name
                // containing "Seed", and a field-seed or vine-seed type.
                if (item.minXp <= renderer.inventory.level && item.name.contains("Seed") && (item.type == Item._TYPE_FIELD_SEED || item.type == Item._TYPE_VINE_SEED)) {
                    items.add(item);
                }
            }
            if (!items.isEmpty()) {
                // `Math.random()` is below 1, so the index ranges from 0 to `size - 1`. If the
                // list is empty, no challenge is made this frame.
                item = items.get((int) (Math.random() * items.size()));
                challenge = new Challenge();
                // `farms` is a random whole number from 1 to 10. It scales both the quantity to
                // harvest and the time allowed.
                int farms = (int) (Math.random() * 10) + 1;
                challenge.item = item.name;
                challenge.quantityLeft = item.spawnCount * farms;
                // Example: with `farms` 3 and a grow time of 600 s, the reward is 3 × 20 + 100 +
                // 600 / 30 = 180.
                challenge.reward = (int) (farms * 20 + 100 + (item.growTimeSeconds / 30));
                // The time allowed is grow time × 1.7 × farms × 300, plus 600, added straight onto
                // `TIME`. With 600 s and 3 farms this gives 918600, which `draw` shows as 918 s,
                // or "0:15 18".
                challenge.expires = AppRenderer.TIME + (long) ((((item.growTimeSeconds * 1.7) * ((farms * 5) * 60)) + (60 * 10)));
                challenge.icon = item.tb;
            }
        }
        renderer.matrixPop();
    }

    /**
     * Handles a game event named by `action` with an optional `extra`. It first applies any
     * matching harvest to the challenge, then checks every mission, so one event can advance
     * several missions. Each mission moves at most one step per call.
     */
    public void onAction(final AppRenderer renderer, String action, String extra) {
        Log.e("onAction", action + ":" + extra + " [mapid:" + mapId + "]");
        // `extra` must be non-null for a harvest action while a challenge exists, because `equals`
        // is called on it. Only an exact item-name match counts.
        if (challenge != null && "harvest".equals(action) && extra.equals(challenge.item)) {
            // Each matching harvest subtracts `harvestCount`. When the quantity reaches zero or
            // below, the reward is paid with 25 XP and the challenge is cleared.
            challenge.quantityLeft -= harvestCount;
            if (challenge.quantityLeft <= 0) {
                renderer.inventory.incCash(renderer, renderer.farmer, challenge.reward);
                renderer.inventory.incXp(renderer, renderer.farmer, 25);
                renderer.app.makeToast("Challenge complete", Toast.LENGTH_LONG);
                challenge = null;
            }
        }

        // Mission progress is gated only by completion and level. `unlocked` is not consulted
        // here.
        for (Mission m : missions)
            if (!m.complete && m.level <= renderer.inventory.level) {
                if (m.activeTask >= 0 && action.equals(m.subTask[m.activeTask].action)) {
                    // an extra of the form "#N" requires N active plants in the world
                    if (action.equals("plant") && (m.subTask[m.activeTask].extra + "").startsWith("#")) {
                        // For "#10", `substring(1)` yields "10", so 10 live plants are required.
                        int count = Integer.parseInt(m.subTask[m.activeTask].extra.substring(1));
                        ArrayList<ChunkObject> result = renderer.save.chunks.universalGetObjects(new ChunkManager.ObjectFilter() {
                            @Override
                            public boolean filter(ChunkObject object) {
                                // A plant pot counts only while it has a selected seed. Every
                                // plant object and every tree object always counts.
                                return object instanceof ObjPlantPot && ((ObjPlantPot) object).selSeed != null || object instanceof ObjPlant || object instanceof ObjTree;
                            }
                        });
                        Log.e("beta", "total plants:" + result.size());
                        // The step passes as soon as the world holds at least the required number
                        // of plants. Fewer plants leave the step in place.
                        if (count <= result.size()) {
                            incActiveTask(renderer, m);
                        } else if (m.subTask[m.activeTask].name.contains("[")) {
                            // Text from the '[' onward is replaced with the live count. With 4
                            // plants, "Have 10 active plants [0/10]" becomes "Have 10 active
                            // plants [4/10]".
                            m.subTask[m.activeTask].name = m.subTask[m.activeTask].name.substring(0, m.subTask[m.activeTask].name.indexOf('[')) + "[" + result.size() + "/" + count + "]";
                        }
                    } else if (extra == null || extra.equals(m.subTask[m.activeTask].extra)) {
                        incActiveTask(renderer, m);
                    }
                }
            }
    }

    /**
     * Moves a mission to its next step and highlights it. When the last step is passed, it
     * finishes the mission: pays the reward, unlocks dependents and checks for map completion.
     */
    private void incActiveTask(AppRenderer renderer, Mission m) {
        m.activeTask++;
        m.highlight = 300;
        // Passing the last index marks completion. For a 3-step mission, this happens when
        // `activeTask` reaches 3.
        if (m.activeTask > m.subTask.length - 1) {
            m.activeTask = -1;
            renderer.inventory.incCash(renderer, renderer.farmer, m.reward);
            renderer.inventory.incXp(renderer, renderer.farmer, 10);
            m.complete = true;
            // Finishing "Cleanup weeds" during tutorial step 13 is what moves the tutorial on.
            if (renderer.tutor != null && renderer.tutor.tutorial == 13) {
                if (m.name.equals("Cleanup weeds")) {
                    renderer.tutor.nextMission(renderer);
                }
            }
            // The reward notification appears only for a positive reward. Cash and XP are added
            // before this check either way.
            if (m.reward > 0) {
                renderer.notify.showNotification(renderer, Buffers.getTbFan(2, 3, 16, 16), "Mission complete reward " + m.reward + " gold.", 5000, null);
            }
            int missionid = -1;
            // Finds the finished mission's position in the array. `Mission` does not override
            // `equals`, so this is an identity match.
            for (int i = 0; i < missions.length && missionid == -1; i++) {
                if (missions[i].equals(m)) {
                    missionid = i;
                }
            }
            // Every mission whose `dependent` equals that position is unlocked and highlighted.
            // Several missions can share one prerequisite, as on map 1.
            for (Mission next : missions) {
                Log.e("beta", "checking dependent:" + missionid + "," + next.dependent + " " + next.name);
                if (next.dependent == missionid) {
                    next.unlocked = true;
                    next.highlight = 300;
                }
            }
            // The map-unlock flag is written only when every mission is complete and `mapId` is
            // positive.
            if (allMissionsComplete() && mapId > 0) {
                SharedPreferences sharedPref = renderer.app.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sharedPref.edit();
                // The flag names the following map. Completing map 2 writes "map3" as true, and
                // completing map 3 writes "map4".
                e.putBoolean("map" + (mapId + 1), true);
                e.apply();
                if (mapId == 3) {
                    renderer.app.makeToast("All missions completed", Toast.LENGTH_LONG);
                } else {
                    renderer.app.makeToast("All missions completed, new map unlocked", Toast.LENGTH_LONG);
                }
                // In this branch the finished mission's message appears as a notification.
                // Otherwise it is shown as a toast, and a null message shows nothing.
                if (m.completeMessage != null)
                    renderer.notify.showNotification(renderer, Buffers.getTbFan(3, 3, 16, 16), m.completeMessage, 5000, null);
            } else if (m.completeMessage != null) {
                renderer.app.makeToast(m.completeMessage, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Returns true when no mission is incomplete, including when the array is empty.
     */
    private boolean allMissionsComplete() {
        for (Mission m : missions) {
            if (!m.complete) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void load(AppRenderer renderer, final SaveSystem saveSystem, XmlRapidParser.Node missionsNode) throws Exception {
        if (missionsNode.getAttributes() != null && missionsNode.getAttributes().containsKey("mapid"))
            mapId = Integer.parseInt(missionsNode.getNamedAttribute("mapid"));
        ArrayList<Mission> missions = new ArrayList<>();
        for (XmlRapidParser.Node n : missionsNode.children) {
            Log.e("mission", "loading:" + n.name);
            if (n.name.equals("mission")) {
                int level = Integer.parseInt(n.getNamedAttribute("level"));
                String name = n.getNamedAttribute("name");
                // The mission is created with no prerequisite, which marks it unlocked. Saved
                // attributes then overwrite those fields where present.
                Mission m = new Mission(level, name, null, null, null, -1);
                if (n.getAttributes().containsKey("completemessage")) {
                    m.completeMessage = n.getNamedAttribute("completemessage");
                    // `save` writes a null message as the text "null", so that text is turned back
                    // into null here.
                    if ("null".equals(m.completeMessage)) {
                        m.completeMessage = null;
                    }
                }
                m.complete = Boolean.parseBoolean(n.getNamedAttribute("complete"));
                m.activeTask = Integer.parseInt(n.getNamedAttribute("activetask"));
                // Without a `dependent` attribute, the mission stays unlocked with no
                // prerequisite. With one, both fields come from the save.
                if (n.getAttributes().containsKey("dependent")) {
                    m.dependent = Integer.parseInt(n.getNamedAttribute("dependent"));
                    m.unlocked = Boolean.parseBoolean(n.getNamedAttribute("unlocked"));
                }
                // Without a `reward` attribute, the default of 50 from `Mission` stays.
                if (n.getAttributes().containsKey("reward"))
                    m.reward = Integer.parseInt(n.getNamedAttribute("reward"));

                ArrayList<SubTask> subTasks = new ArrayList<>();
                for (XmlRapidParser.Node c : n.children) {
                    Log.e("mission", "cloading:" + c.name);
                    switch (c.name) {
                        case "subtask":
                            //String name, String action, String extra
                            SubTask subTask = new SubTask(c.getNamedAttribute("name"), c.getNamedAttribute("a"), c.getNamedAttribute("e"));
                            // A saved action of "purchase" is stored as "shop", the action string
                            // the built-in shop steps use.
                            if (subTask.action.equals("purchase"))
                                subTask.action = "shop";
                            subTask.complete = Boolean.parseBoolean(c.getNamedAttribute("complete"));
                            subTasks.add(subTask);
                            break;
                        case "icon":
                            // The icon element's text holds the comma-separated texture
                            // coordinates written by `save`.
                            m.icon = Buffers.createFloatBuffer(c.value);
                            break;
                    }
                }
                // If no subtask elements are present, `subTask` stays null.
                if (!subTasks.isEmpty())
                    m.subTask = subTasks.toArray(new SubTask[subTasks.size()]);
                missions.add(m);
            } else if (n.name.equals("challenge")) {
                Item item;
                // A challenge element replaces any current challenge.
                challenge = new Challenge();
                challenge.item = n.getNamedAttribute("item");
                challenge.quantityLeft = Integer.parseInt(n.getNamedAttribute("quantityleft"));
                challenge.reward = Integer.parseInt(n.getNamedAttribute("reward"));
                challenge.expires = Long.parseLong(n.getNamedAttribute("expires"));
                // `expires` is saved as milliseconds remaining. The time passed since saving,
                // multiplied by 1000, is deducted before re-basing on the current clock. For
                // example, a saved 600000 with `timePassed` 120 leaves 480000, so `expires`
                // becomes `TIME` + 480000.
                challenge.expires = challenge.expires - (renderer.save.timePassed * 1000);
                challenge.expires = challenge.expires + AppRenderer.TIME;
                // -1 means a restored challenge is drawn without the slide and tint.
                challenge.highlight = -1;
                // The item database is looked up by the item name lowercased with the English
                // locale. A missing name is logged.
                item = renderer.inventory.db.get(challenge.item.toLowerCase(Locale.ENGLISH));
                if (item == null) {
                    Log.e("beta", "cannot find:" + challenge.item);
                }
                challenge.icon = item.tb;
            }
        }
        // An element with no mission children sets `missions` to null rather than an empty array.
        this.missions = missions.size() > 0 ? missions.toArray(new Mission[missions.size()]) : null;
    }

    @Override
    public void save(AppRenderer renderer, SaveSystem saveSystem) throws Exception {
        saveSystem.writeData("<missions mapid='" + mapId + "'>");
        for (Mission m : missions) {
            // `dependent` and `unlocked` are always written, so a reload restores the unlock chain
            // instead of marking everything unlocked.
            saveSystem.writeData("<mission dependent='" + m.dependent + "' unlocked='" + m.unlocked + "' level='" + m.level + "' completemessage='" + m.completeMessage + "' complete='" + m.complete + "' activetask='" + m.activeTask + "' name='" + m.name + "' reward='" + m.reward + "'>");
            float[] f = Buffers.extractBuffer(m.icon);
            // Exactly eight floats are taken from the icon buffer, and `load` turns them back into
            // a buffer.
            saveSystem.writeData("<icon>" + f[0] + "," + f[1] + "," + f[2] + "," + f[3] + "," + f[4] + "," + f[5] + "," + f[6] + "," + f[7] + "</icon>");
            if (m.subTask != null) {
                for (SubTask t : m.subTask) {
                    saveSystem.writeData("<subtask name='" + t.name + "' a='" + t.action + "' e='" + t.extra + "' complete='" + t.complete + "' />");
                }
            }
            saveSystem.writeData("</mission>");
        }
        if (challenge != null) {
            // The expiry is written as milliseconds remaining on `AppRenderer.TIME`, so `load` can
            // re-base it on the clock current at load time.
            saveSystem.writeData("<challenge item='" + challenge.item + "' expires='" + (challenge.expires - AppRenderer.TIME) + "' quantityleft='" + challenge.quantityLeft + "' reward='" + challenge.reward + "' />");
        }
        saveSystem.writeData("</missions>");
    }
}
