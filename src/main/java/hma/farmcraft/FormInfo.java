/*
 * Builds and shows an information panel for one farm object picked on the map: a header with the
 * object's icon and name, then status lines and action buttons that depend on its type. The
 * constructor sizes the form and builds the content once. After that, draw rebuilds it at most
 * once per 1000 units of AppRenderer.TIME so the percentages stay current. Each button's icon
 * sprite is named after an action and points back to this form, so onTouch3d gets that name, gives
 * the farmer the matching task for the shown object and closes the form by clearing r.form.
 */
package hma.farmcraft;

import hma.chunkengine.ChunkObject;
import hma.farmcraft.inventory.Inventory;
import hma.farmcraft.inventory.Item;
import hma.gameengine.Buffers;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Sprite;
import hma.gameengine.GL2Vector;
import hma.gameengine.forms.GL2Form;
import hma.gameengine.forms.GL2Label;
import hma.gameengine.forms.GL2Layout;
import hma.gameengine.forms.GL2PictureBox;
import hma.gameengine.forms.GL2Spacer;

import java.nio.FloatBuffer;
import java.util.Locale;

public class FormInfo extends GL2Form {
    /**
     * Time after which draw rebuilds the content. Starting at -1 makes the first draw with a
     * non-negative TIME rebuild.
     */
    private long update = -1l;
    /**
     * The object being described; read again on every rebuild and passed to the farmer as the job
     * target.
     */
    private ChunkObject object;

    public FormInfo(GL2Renderer r, ChunkObject object) {
        this.object = object;

        // Sizes are GL units per density point: 8dp padding and an 18dp unit. The width holds the
        // quick-access item count minus one at two units each, plus padding on both sides; the
        // height is four paddings plus fourteen units.
        float p = r.GL_PER_DP2 * 8f;
        float h = r.GL_PER_DP2 * 18f;
        float formWidth = p*2 + (Inventory.QUICK_ACCESS_ITEM_LIMIT-1)*h * 2;
        float formHeight = p*4 + h * 2 * 7;

        // The superclass init runs before init(r) builds the content, which reads formWidth and
        // padding.
        init(r,formWidth, formHeight, GL2Sprite.getTextureFan(0f,1f, 0f,1f), Buffers.getTbFan(3,1,16,16),Buffers.getTbFan(8,4,16,16));

        init(r);
    }

    /**
     * Turns a count of seconds into short text. Above 60 it divides to minutes, and above 60
     * minutes to hours, then truncates to one decimal: 5400 gives 90 mins, then "1.5 hours", and
     * 125 gives "2.0 mins". At 60 or below the float is printed as it is, so 45 gives "45.0 secs".
     */
    private String getTimeString(long seconds) {
        String w = "secs";
        float g = seconds;
        if (g > 60f) {
            g /= 60f;
            w = "mins";
            if (g > 60f) {
                g /= 60f;
                w = "hours";
            }
            // keep one decimal place
            g = ((int) (g * 10)) / 10f;
        }
        return g + " " + w;
    }

    /**
     * Rebuilds the whole content tree from the object's current state. Each branch fills layout2
     * with lines and a row of buttons and sets item, whose icon and name form the header. If the
     * object matches none of the five types, item stays null and container keeps its earlier
     * content.
     */
    public void init(GL2Renderer r) {
        float p = r.GL_PER_DP * 12f;

        Item item = null;
        GL2Layout layout2 = new GL2Layout(r,true);
        if (object instanceof ObjPlant) {
            ObjPlant obj = (ObjPlant) object;
            item = obj.item;

            // The count of waterings is waterNeeded divided by 3, with the remainder dropped by
            // the int cast.
            layout2.add(new GL2Label(r,obj.item.name + " grows on "+
                    (item.type==Item._TYPE_VINE_SEED?"raked ground with vines ":"raked ground ")+
                        "\nUsual grow time "+getTimeString(item.totalGrowTimeSeconds)+" with "+((int)(item.waterNeeded/3))+" waters"+
                        "\nHarvest quantity: "+item.spawnCount+" seeds, sale value: "+item.value+"\n \n"));

            // Fraction already grown, from the remaining time over the total: 300 of 1200 seconds
            // left gives 0.75, shown as "Grown: 75%".
            float growth = 1f - (float)item.growTimeSeconds/(float)item.totalGrowTimeSeconds;

            GL2Label lightLabel;
            layout2.add(lightLabel = new GL2Label(r,"Day light: 100% / Night light: "+(obj.inLight?"75%":"10%")));

            if (obj.hasWeed) {
                GL2Label weedLabel;
                layout2.add(weedLabel = new GL2Label(r,"Clear weeds with pickaxe."));
                weedLabel.colour = new GL2Vector(0.7f,0.1f,0.1f);
            }

            GL2Label waterLabel;
            // Plant water runs on a scale of 3, so 1.5 shows 50%, and below 0.3 (10%) the line
            // turns red.
            layout2.add(waterLabel = new GL2Label(r,"Water: "+((int)(obj.water/ 3 *100))+"%"));
            if (obj.water/ 3 < 0.1f)
                waterLabel.colour = new GL2Vector(0.7f,0.1f,0.1f);

            layout2.add(new GL2Label(r,"Grown: "+((int)(growth*100))+"% light needed: "+getTimeString(item.growTimeSeconds)+"."));
            if (obj.boostItem != null) {
                GL2Layout topLayout = new GL2Layout(r, false);
                topLayout.add(new GL2Label(r, "Bonus:"));
                float sc2 = p;
                topLayout.add(new GL2PictureBox(r,GL2Sprite.CreateSprite("bonus", "inventory.png",
                        GL2Sprite.getPlaneFanXY(-sc2, sc2, -sc2, sc2), obj.boostItem.tb)));
                topLayout.add(new GL2Label(r," "+obj.boostItem.name));
                layout2.add(topLayout);
            }

            GL2Layout topLayout = new GL2Layout(r,false);
            // Watering is offered only below half of that scale. Picking is offered only when
            // under 10% of the grow time remains, that is, once the plant is over 90% grown.
            if (obj.water < 1.5f)
                addButton(r,topLayout, "water", Buffers.getTbFan(4,11,16,16));
            if (item.growTimeSeconds < (item.totalGrowTimeSeconds*0.1))
                addButton(r,topLayout, "pick", Buffers.getTbFan(5,11,16,16));
            addButton(r,topLayout, "remove", Buffers.getTbFan(8,11,16,16));
            layout2.add(topLayout);

        } else if (object instanceof ObjRakedGround) {

            // Raked ground has no item of its own, so one is built from the database's rake entry
            // and renamed for the header.
            item = new Item(((AppRenderer)r).inventory.db.get("rake"),1);

            item.name = "Raked Ground";

            ObjRakedGround obj = (ObjRakedGround) object;

            if (obj.hasWeed) {
                GL2Label weedLabel;
                layout2.add(weedLabel = new GL2Label(r,"Weeds are stopping growth (clear with pick axe)"));
                weedLabel.colour = new GL2Vector(0.7f,0.1f,0.1f);
            }

            if (obj.bVines) {
                layout2.add(new GL2Label(r, "Has vines use vine seed plants here."));
            } else {
                layout2.add(new GL2Label(r, "No vines use normal seeds here."));
                layout2.add(new GL2Label(r, "(Use wood with this to add vines.)"));
            }
            GL2Layout topLayout = new GL2Layout(r,false);
            addButton(r,topLayout, "remove", Buffers.getTbFan(8,11,16,16));
            layout2.add(topLayout);

        } else if (object instanceof ObjTree) {
            ObjTree obj = (ObjTree) object;
            item = obj.item;
            // Saplings are told apart only by their item name. This decides the text shown and
            // whether picking is offered.
            boolean isSapling = obj.item.name.contains("Sapling");
            if (isSapling) {
                layout2.add(new GL2Label(r, item.name +
                        "\nUsual grow time " + getTimeString(item.totalGrowTimeSeconds) + " with " + ((int) (item.waterNeeded / 3)) + " waters" +
                        "\nTree sale value: " + item.value + "\n \n"));
            } else {
                layout2.add(new GL2Label(r, item.name +
                        "\nUsual harvest time " + getTimeString(item.totalGrowTimeSeconds) + " with " + ((int) (item.waterNeeded / 3)) + " waters" +
                        "\nHarvest quantity: " + item.spawnCount + " seeds, sale value: " + item.value + "\n \n"));
            }

            float growth = 1f - (float)item.growTimeSeconds/(float)item.totalGrowTimeSeconds;

            GL2Label lightLabel;
            layout2.add(lightLabel = new GL2Label(r,"Day light: 100% / Night light: "+(obj.inLight?"75%":"10%")));

            GL2Label waterLabel;
            // Trees use a water scale of 5, so 2.5 shows 50% and anything below 0.5 is red. The
            // water button appears only below 1.
            layout2.add(waterLabel = new GL2Label(r,"Water: "+((int)(obj.water/ 5 *100))+"%"));
            if (obj.water/ 5 < 0.1f)
                waterLabel.colour = new GL2Vector(0.7f,0.1f,0.1f);

            if (isSapling) {
                layout2.add(new GL2Label(r, "Tree is a sapling and needs to grow to maturity."));
            }

            layout2.add(new GL2Label(r,"Grown: "+((int)(growth*100))+"% light needed: "+getTimeString(item.growTimeSeconds)+"."));
            if (obj.boost != null) {
                GL2Layout topLayout = new GL2Layout(r, false);
                topLayout.add(new GL2Label(r, "Bonus: "));
                float sc2 = p;
                topLayout.add(new GL2PictureBox(r,GL2Sprite.CreateSprite("bonus", "inventory.png",
                        GL2Sprite.getPlaneFanXY(-sc2, sc2, -sc2, sc2), obj.boost.tb)));
                topLayout.add(new GL2Label(r," "+obj.boost.name));
                layout2.add(topLayout);
            }
            GL2Layout topLayout = new GL2Layout(r,false);
            if (obj.water < 1f)
                addButton(r,topLayout, "water", Buffers.getTbFan(4,11,16,16));
            if (!isSapling) {
                if (item.growTimeSeconds < (item.totalGrowTimeSeconds*0.1))
                    addButton(r,topLayout, "pick", Buffers.getTbFan(5,11,16,16));
            }

            // Chopping is offered only while the inventory holds an item found under "Axe";
            // otherwise a hint takes the button's place.
            if (((AppRenderer) r).inventory.get("Axe")!=null) {
                addButton(r, topLayout, "chop", Buffers.getTbFan(8, 6, 16, 16));
            } else {
                topLayout.add(new GL2Label(r,"Need axe to remove item."));
            }
            layout2.add(topLayout);
        } else if (object instanceof ObjChicken) {
            item = new Item(((AppRenderer)r).inventory.db.get("chicken"),1);

            ObjChicken obj = (ObjChicken) object;
            GL2Layout topLayout = new GL2Layout(r,true);
            // Hunger, food and egg are fractions shown as whole percentages; for example, 0.456
            // shows as 45%.
            topLayout.add(new GL2Label(r,"Hunger: "+((int)(obj.hunger *100))+"%"));
            topLayout.add(new GL2Label(r,"Food: "+((int)(obj.food *100))+"%"));
            topLayout.add(new GL2Label(r,"Egg: "+((int)(obj.egg *100))+"%"));
            layout2.add(topLayout);
            GL2Layout buttonLayout = new GL2Layout(r,false);
            addButton(r,buttonLayout, "pickup", Buffers.getTbFan(8,11,16,16));
            layout2.add(buttonLayout);
        } else if (object instanceof ObjPlantPot) {

            // The pot's header always shows the plant pot item. The planted seed, if there is one,
            // gets its own icon row below.
            item = new Item(((AppRenderer)r).inventory.db.get("plant pot"),1);
            GL2Layout topLayout = new GL2Layout(r,false);
            ObjPlantPot obj = (ObjPlantPot) object;
            if (obj.item!=null) {
                layout2.add(new GL2Label(r,obj.item.name+"\nSeed to sapling grow time "+getTimeString(obj.item.totalGrowTimeSeconds)+"\nTotal "+((int)(obj.item.waterNeeded/3))+" waters.\n\n"));

                float sc2 = p;
                topLayout.add(new GL2PictureBox(r,GL2Sprite.CreateSprite("icon", "inventory.png",
                        GL2Sprite.getPlaneFanXY(-sc2, sc2, -sc2, sc2), obj.item.tb)));
                topLayout.add(new GL2Label(r," "+obj.item.name));
                layout2.add(topLayout);

                float growth = 1f - (float)obj.item.growTimeSeconds/(float)obj.item.totalGrowTimeSeconds;

                GL2Label lightLabel;
                layout2.add(lightLabel = new GL2Label(r, "Day light: 100% / Night light: " + (obj.inLight ? "75%" : "10%")));

                GL2Label waterLabel;

                layout2.add(waterLabel = new GL2Label(r,"Water: "+((int)(obj.water/ 5 *100))+"%"));
                if (obj.water/ 5 < 0.1f)
                    waterLabel.colour = new GL2Vector(0.7f,0.1f,0.1f);

                layout2.add(new GL2Label(r,"Grown: "+((int)(growth*100))+"% light needed: "+getTimeString(obj.item.growTimeSeconds)+"."));
                if (obj.boost != null) {
                    GL2Layout topLayout2 = new GL2Layout(r, false);
                    topLayout2.add(new GL2Label(r, "Bonus: "));
                    float sc3 = p;
                    topLayout2.add(new GL2PictureBox(r,GL2Sprite.CreateSprite("bonus", "inventory.png",
                            GL2Sprite.getPlaneFanXY(-sc3, sc3, -sc3, sc3), obj.boost.tb)));
                    topLayout2.add(new GL2Label(r, " " + obj.boost.name));
                    layout2.add(topLayout2);
				}
				// The seed's icon row is already in layout2, so topLayout is replaced with a new
				// row for the buttons.
				topLayout = new GL2Layout(r, false);
                if (obj.water < 1f)
                    addButton(r,topLayout, "water", Buffers.getTbFan(4, 11, 16, 16));
                if (obj.item.growTimeSeconds < (obj.item.totalGrowTimeSeconds * 0.1))
                    addButton(r,topLayout, "pick", Buffers.getTbFan(5, 11, 16, 16));
            } else {
                layout2.add(new GL2Label(r,"Needs tree seed."));
            }
            // Pickup is added in both cases: to the button row when there is a seed, or to the
            // still-empty row made at the start when there is none.
            addButton(r,topLayout, "pickup", Buffers.getTbFan(8,11,16,16));

            layout2.add(topLayout);


        }

        // The final tree is a vertical layout: the header row, a blank label as a gap, then the
        // type-specific content.
        if (item!=null) {
            GL2Layout layout = new GL2Layout(r, true);

            GL2Layout topLayout = new GL2Layout(r, false);
            float sc = p;
            // The header bar spans the form width less padding on both sides. Its width is set to
            // zero, so it takes no room in the row and the icon and name are laid out over it.
            GL2PictureBox p0 = new GL2PictureBox(r, GL2Sprite.CreateSprite("topbarback", "inventory.png",
                    GL2Sprite.getPlaneFanXY(0, formWidth - padding - padding, -sc, sc),
                    Buffers.getTbFan(2, 2, 64, 64)));
            topLayout.add(p0);
            p0.setWidth(0f);
            topLayout.add(new GL2PictureBox(r, GL2Sprite.CreateSprite("icon", "inventory.png",
                    GL2Sprite.getPlaneFanXY(-sc, sc, -sc, sc), item.tb)));
            topLayout.add(new GL2Label(r, " " + item.name));
            layout.add(topLayout);

            layout.add(new GL2Label(r, "\n\n"));
            layout.add(layout2);

            container = layout;
        }
    }

    /**
     * Adds one action button to a row: a 26dp background, a 24dp icon sprite named after the
     * action, and a padding-wide spacer. The icon's name is what onTouch3d switches on, and its
     * parentClass sends the touch to this form. The background's width is set to 2dp, so the icon
     * sits over it rather than beside it.
     */
    private void addButton(GL2Renderer r, GL2Layout layout, String action, FloatBuffer tb) {
        float s = r.GL_PER_DP * 26f;
        float q = r.GL_PER_DP * 24f;
        float r0 = r.GL_PER_DP * 2f;
        GL2PictureBox p0 = new GL2PictureBox(r,GL2Sprite.CreateSprite("btn", "inventory.png",
                GL2Sprite.getPlaneFanXY(-s, s, -s, s), Buffers.getTbFan(1,1,16,16)));
        layout.add(p0);
        p0.setWidth(r0);
        GL2Sprite sp = GL2Sprite.CreateSprite(action, "inventory.png",
                GL2Sprite.getPlaneFanXY(-q, q, -q, q), tb, 1, 50);
        layout.add(new GL2PictureBox(r,sp));
        layout.add(new GL2Spacer(r,padding,0f));
        sp.parentClass = this;
    }

    @Override
    public void draw(GL2Renderer r) {
        // Rebuilding once per 1000 units of TIME, rather than on every frame, keeps the shown
        // levels fresh without rebuilding the layout on each draw.
        if (update < AppRenderer.TIME) {
            init(r);
            update = AppRenderer.TIME + (1000);
        }
        super.draw(r);
    }

    @Override
    public boolean onTouch3d(GL2Renderer rr, GL2Input.GestureEvent event) {
        AppRenderer r = (AppRenderer)rr;
        // Names are lowercased with a fixed locale, so the match does not depend on the device
        // language. Each action casts the object to FarmerTaskObject, starts the matching farmer
        // task and closes the form; "pick" grabs from a plant pot but shears anything else.
        // Unknown names fall through, and the touch is still reported as handled.
        switch (event.hitObjectName.toLowerCase(Locale.ENGLISH)) {
            case "hitscreen" :
                r.form = null;
                break;
            case "water":
                r.farmer.setupJob(r,(FarmerTaskObject) object, ObjFarmer._TASK_WATER);
                r.form = null;
                break;
            case "pick":
                r.farmer.setupJob(r,(FarmerTaskObject) object, object instanceof ObjPlantPot ? ObjFarmer._TASK_GRAB : ObjFarmer._TASK_SHEER);
                r.form = null;
                break;
            case "remove":
                r.farmer.setupJob(r,(FarmerTaskObject) object, ObjFarmer._TASK_PICKAXE);
                r.form = null;
                break;
            case "pickup":
                r.farmer.setupJob(r,(FarmerTaskObject) object, ObjFarmer._TASK_PICKUP);
                r.form = null;
                break;
            case "chop":
                r.farmer.setupJob(r,(FarmerTaskObject) object, ObjFarmer._TASK_AXE);
                r.form = null;
                break;
        }
        return true;
    }
}
