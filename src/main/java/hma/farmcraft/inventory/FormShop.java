/*
 * Builds and runs a scrollable shop screen. doLayout reads every entry of the inventory database
 * and keeps those that have a purchase price and pass the five hide flags. It sorts them by
 * required level, then price, and builds a top bar of filter toggles plus one row per item. draw
 * shifts the item list through the spacer's height while the top bar stays fixed at the form's
 * top-left corner. onTouch3d scrolls the list by drag and closes the shop on a quick tap. It also
 * flips a filter and rebuilds, or buys an item whose button name is a database key, which also
 * rebuilds the shop and any linked inventory form.
 */
package hma.farmcraft.inventory;

import android.graphics.RectF;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import hma.farmcraft.AppRenderer;
import hma.farmcraft.R;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Locale;

public class FormShop extends GL2Form {
    /**
     * First child of the scroll layout; draw resizes it every frame so the rows start below the
     * top bar and move with the scroll offset.
     */
    private GL2Spacer spacer;
    public GL2Sprite topBarBack;
    public GL2Layout topBar;

    /**
     * Filtered and sorted shop entries, cleared and refilled on each doLayout.
     */
    private ArrayList<Item> items = new ArrayList<>();

    private FloatBuffer vButton;
    /**
     * Scroll amount, kept between minus the overflow and zero by onTouch3d and reset to zero
     * whenever a filter is toggled.
     */
    private float offset = 0;
    /**
     * Number of visible items from the last layout, used to compute how far the list may scroll.
     */
    private int itemCount = 0;
    /**
     * Y of the previous touch event; each move updates it, so every move scrolls only by the
     * change since the last event.
     */
    private float downY = 0;
    /**
     * Time of the last touch down, compared on release to tell a quick tap from a drag.
     */
    private long downTime = 0L;

    /**
     * Negative, so the bar extends downward from the form's top edge and -topBarHeight is its
     * height.
     */
    public float topBarHeight;

    /**
     * Filter flags, each flipped by its top-bar button and applied on the next doLayout.
     */
    private boolean hideLocked = false;
    private boolean hideVineSeed = false;
    private boolean hideTrees = false;
    private boolean hideFieldSeed = false;
    private boolean hideMisc = false;

    /**
     * Optional linked inventory form; it is relaid out after each shop layout and its scroll reset
     * when a filter changes.
     */
    public FormInventory inventory = null;

    public FormShop(AppRenderer r) {
        init(r, r.GL_HALF_WIDTH, r.GL_HALF_HEIGHT * 2,
                GL2Sprite.getTextureFan(0, 10, 0, 7),
                Buffers.getTbFan(3, 1, 16, 16),
                Buffers.getTbFan(8, 4, 16, 16));
        this.hitScreen.action = -1;
        this.padding = r.GL_PER_DP * 6f;

        float btnHWidth = r.GL_PER_DP2 * 18f;
        vButton = GL2Sprite.getPlaneFanXY(-btnHWidth, btnHWidth, -btnHWidth * 0.95f, btnHWidth * 0.95f);
        topBarHeight = -28f * r.GL_PER_DP2;
        doLayout(r);
    }

    public void doLayout(final AppRenderer r) {
        FloatBuffer tButton = Buffers.getTbFan(1, 1, 16, 16);
        FloatBuffer tLock = Buffers.getTbFan(7, 2, 16, 16);
        FloatBuffer tCost = Buffers.getTbFan(2, 3, 16, 16);
        FloatBuffer tPurchase = Buffers.getTbFan(8, 1, 16, 16);
        FloatBuffer tXp = Buffers.getTbFan(3, 3, 16, 16);
        FloatBuffer tClock = Buffers.getTbFan(5, 9, 16, 16);

        FloatBuffer tMisc = Buffers.getTbFan(1, 10, 16, 16);
        FloatBuffer tFieldSeed = Buffers.getTbFan(3, 10, 16, 16);
        FloatBuffer tVineSeed = Buffers.getTbFan(4, 10, 16, 16);
        FloatBuffer tTrees = Buffers.getTbFan(2, 10, 16, 16);

        Enumeration<Item> ele = r.inventory.db.elements();
        items.clear();
        while (ele.hasMoreElements()) {
            Item i = ele.nextElement();

            // An item counts as locked when the player's level is below its minXp or the cash is
            // below its price, e.g. minXp 5 at level 3 locks it whatever the cash.
            boolean locked = i.minXp > r.inventory.level || i.purchaseValue > r.inventory.cash;

            boolean visible = true;
            if (hideLocked && locked) visible = false;

            // Trees are matched by type and also by name, so any item whose name contains
            // "Sapling" or "Tree" is hidden, whatever its type.
            if (hideTrees && (i.type == Item._TYPE_POT_SEED || i.name.contains("Sapling") || i.name.contains("Tree")))
                visible = false;
            if (hideFieldSeed && i.type == Item._TYPE_FIELD_SEED) visible = false;
            if (hideVineSeed && i.type == Item._TYPE_VINE_SEED) visible = false;
            // The misc filter covers two types: other and ground decor.
            if (hideMisc && (i.type == Item._TYPE_OTHER || i.type == Item._TYPE_GROUND_DECOR)) visible = false;

            // A purchaseValue of -1 keeps an item out of the shop regardless of the flags.
            if (i.purchaseValue != -1 && visible) items.add(i);
        }
        itemCount = items.size();

        Collections.sort(items, new Comparator<Item>() {
            @Override
            public int compare(Item item, Item t1) {
                // Level dominates by a factor of 1000 and price breaks ties; e.g. A (minXp 2,
                // price 50) against B (minXp 1, price 900) gives 1000 - 850 = 150, so A sorts
                // after B.
                return (item.minXp - t1.minXp) * 1000 + (item.purchaseValue - t1.purchaseValue);
            }
        });

        float w = 14 * r.GL_PER_DP2;
        // Common width of the numeric labels for cash, level, price and XP.
        float box_label_width = 45 * r.GL_PER_DP + padding;
        FloatBuffer vb_icon = GL2Sprite.getPlaneFanXY(-w, w, -w, w);
        // w is reused as the half-size of the small icons.
        w = 12 * r.GL_PER_DP2;
        FloatBuffer vb_icon_s = GL2Sprite.getPlaneFanXY(-w, w, -w, w);
        FloatBuffer vb_half_icon = GL2Sprite.getPlaneFanXY(-w / 2f, w / 2f, -w / 2f, w / 2f);

        // One of two indicator tiles is chosen by the flag's state; the same pair of tiles and the
        // same mapping are used for every toggle below.
        FloatBuffer texture = !hideFieldSeed ? Buffers.getTbFan(5, 10, 16, 16) :
                Buffers.getTbFan(6, 10, 16, 16);

        // The background spans from -padding to formWidth across and from topBarHeight up to twice
        // the padding.
        topBarBack = GL2Sprite.CreateSprite("topbarback", "inventory.png",
                GL2Sprite.getPlaneFanXY(-padding, formWidth, topBarHeight, padding * 2f),
                Buffers.getTbFan(2, 2, 64, 64));

        GL2Label lbl;
        topBar = new GL2Layout(r, false);
        topBar.add(lbl = new GL2Label(r, "SHOP"));
        lbl.scale = new GL2Vector(0.6f, 1.0f, 1.0f);
        // The width is set to the measured text width times the horizontal scale, so the label
        // takes only the space its squeezed text needs.
        lbl.setWidth(lbl.measure(r).right * lbl.scale.x);

        {
            GL2Layout la = new GL2Layout(r, false);
            la.add(new GL2PictureBox(r, GL2Sprite.CreateSprite("cashicon", "inventory.png", vb_icon_s, tCost)));
            lbl = new GL2Label(r, "" + r.inventory.cash);
            la.add(lbl);
            lbl.setWidth(box_label_width);
            lbl.scale = new GL2Vector(0.8f, 1.0f, 1.0f);
            la.add(new GL2PictureBox(r, GL2Sprite.CreateSprite("xpicon", "inventory.png", vb_icon_s, tXp)));
            lbl = new GL2Label(r, "" + r.inventory.level);
            la.add(lbl);
            lbl.setWidth(box_label_width);
            lbl.scale = new GL2Vector(0.8f, 1.0f, 1.0f);
            // The cash and level group gets the width left after five icon slots of w+w, the
            // padding and the measured level label.
            la.setWidth(formWidth - (w + w) * 5 - padding - lbl.measure(r).right);
            topBar.add(la);
        }

        GL2PictureBox pic;
        GL2Sprite sprite;

        // Each toggle is a button sprite, then a category icon, then a state indicator. The
        // button's name is the hitObjectName matched in onTouch3d, and parentClass is set on it.
        topBar.add(pic = new GL2PictureBox(r, sprite = GL2Sprite.CreateSprite("hidefieldseed", "inventory.png", vb_icon_s, tButton, 1, 150)));
        pic.setWidth(0);
        sprite.parentClass = this;
        topBar.add(pic = new GL2PictureBox(r, GL2Sprite.CreateSprite("", "inventory.png", vb_icon_s, tFieldSeed)));
        pic.setWidth(0);
        topBar.add(new GL2PictureBox(r, GL2Sprite.CreateSprite("", "inventory.png", vb_icon_s, texture)));

        topBar.add(pic = new GL2PictureBox(r, sprite = GL2Sprite.CreateSprite("hidevineseed", "inventory.png", vb_icon_s, tButton, 1, 150)));
        pic.setWidth(0);
        sprite.parentClass = this;
        topBar.add(pic = new GL2PictureBox(r, GL2Sprite.CreateSprite("", "inventory.png", vb_icon_s, tVineSeed)));
        pic.setWidth(0);
        texture = !hideVineSeed ? Buffers.getTbFan(5, 10, 16, 16) :
                Buffers.getTbFan(6, 10, 16, 16);
        topBar.add(new GL2PictureBox(r, GL2Sprite.CreateSprite("", "inventory.png", vb_icon_s, texture)));

        topBar.add(pic = new GL2PictureBox(r, sprite = GL2Sprite.CreateSprite("hidetrees", "inventory.png", vb_icon_s, tButton, 1, 150)));
        pic.setWidth(0);
        sprite.parentClass = this;
        topBar.add(pic = new GL2PictureBox(r, GL2Sprite.CreateSprite("", "inventory.png", vb_icon_s, tTrees)));
        pic.setWidth(0);
        texture = !hideTrees ? Buffers.getTbFan(5, 10, 16, 16) :
                Buffers.getTbFan(6, 10, 16, 16);
        topBar.add(new GL2PictureBox(r, GL2Sprite.CreateSprite("", "inventory.png", vb_icon_s, texture)));

        topBar.add(pic = new GL2PictureBox(r, sprite = GL2Sprite.CreateSprite("hidemisc", "inventory.png", vb_icon_s, tButton, 1, 150)));
        pic.setWidth(0);
        sprite.parentClass = this;
        topBar.add(pic = new GL2PictureBox(r, GL2Sprite.CreateSprite("", "inventory.png", vb_icon_s, tMisc)));
        pic.setWidth(0);
        texture = !hideMisc ? Buffers.getTbFan(5, 10, 16, 16) :
                Buffers.getTbFan(6, 10, 16, 16);
        topBar.add(new GL2PictureBox(r, GL2Sprite.CreateSprite("", "inventory.png", vb_icon_s, texture)));

        topBar.add(pic = new GL2PictureBox(r, sprite = GL2Sprite.CreateSprite("hidelocked", "inventory.png", vb_icon_s, tButton, 1, 150)));
        pic.setWidth(0);
        sprite.parentClass = this;
        topBar.add(pic = new GL2PictureBox(r, GL2Sprite.CreateSprite("", "inventory.png", vb_icon_s, tLock)));
        pic.setWidth(0);
        texture = hideLocked ? Buffers.getTbFan(6, 10, 16, 16) :
                Buffers.getTbFan(5, 10, 16, 16);
        topBar.add(new GL2PictureBox(r, GL2Sprite.CreateSprite("", "inventory.png", vb_icon_s, texture)));

        // w becomes the half-height of a row, used for the row background and the column widths
        // below.
        w = 16 * r.GL_PER_DP2;
        // Each row background runs from 0 to the form width (GL_HALF_WIDTH) less padding on both
        // sides.
        FloatBuffer vb_row = GL2Sprite.getPlaneFanXY(0, r.GL_HALF_WIDTH - padding - padding, -w, w);

        GL2Layout scroll = new GL2Layout(r, true);
        scroll.add(spacer = new GL2Spacer(r, 0, 0));

        // Rows alternate between two background tiles.
        boolean even = true;
        for (Item item : items) {
            GL2Layout row = new GL2Layout(r, false);

            row.add(pic = new GL2PictureBox(r,
                    GL2Sprite.CreateSprite("rowback", "inventory.png", vb_row,
                            Buffers.getTbFan(even ? 3 : 4, 13, 16, 16))));
            pic.setWidth(0);
            even = !even;

            row.add(new GL2PictureBox(r, GL2Sprite.CreateSprite("icon", "inventory.png", vb_icon, item.tb)));

            lbl = new GL2Label(r, item.name);
            lbl.scale = new GL2Vector(0.6f, 1.0f, 1.0f);
            // The name label gets whatever width is left after the icon, time column, price/XP
            // column, buy button and padding, so the rest of the row fits.
            lbl.setWidth(formWidth - (w + w + padding) - (w + w) - (w + box_label_width) - (w + w + padding) - padding);
            row.add(lbl);

            // Only items with a positive total grow time show a clock and time. Others get a
            // spacer of the same width so the later columns stay aligned.
            if (item.totalGrowTimeSeconds > 0) {
                row.add(pic = new GL2PictureBox(r,
                        GL2Sprite.CreateSprite("icon", "inventory.png", vb_icon, tClock)));
                pic.setWidth(0);
                String unit = "m";
                // Seconds become minutes and switch to hours once above 99 minutes, e.g. 5400 s
                // gives 90m while 7200 s gives 120, which becomes 2h.
                int t = (int) item.growTimeSeconds / 60;
                if (t > 99) {
                    t /= 60;
                    unit = "h";
                }
                // For fertilizer the number stays but the unit shows as x.
                if (item.name.contains("Fertilizer")) unit = "x";

                row.add(new GL2Spacer(r, 5 * r.GL_PER_DP2, 0));

                // Single-digit values get a leading space, e.g. 5 becomes " 5m".
                lbl = new GL2Label(r, (t < 10 ? " " : "") + t + unit);
                row.add(lbl);
                lbl.setWidth(w + w + padding - 5 * r.GL_PER_DP2);
                lbl.colour = new GL2Vector(0.2f, 0.2f, 0.8f);
                lbl.scale = new GL2Vector(0.4f, 0.7f, 1.0f);
                // Android Gravity TOP | LEFT
                lbl.gravity = 51;
            } else {
                row.add(new GL2Spacer(r, w + w + padding, w + w));
            }

            // Vertical stack with the price line on top and the XP line below.
            GL2Layout la = new GL2Layout(r, true);
            {
                GL2Layout lr = new GL2Layout(r, false);
                la.add(lr);
                lr.add(new GL2PictureBox(r, GL2Sprite.CreateSprite("cashicon", "inventory.png", vb_half_icon, tCost)));
                lbl = new GL2Label(r, "" + item.purchaseValue);
                lr.add(lbl);
                lbl.setWidth(box_label_width);
                lbl.setHeight(w / 2f);
                lbl.scale = new GL2Vector(0.8f, 0.7f, 1.0f);
                // The price turns red when the player cannot afford it, and the XP below turns red
                // when the level is too low.
                if (item.purchaseValue > r.inventory.cash) {
                    lbl.colour = new GL2Vector(0.8f, 0.2f, 0.2f);
                }
            }
            {
                GL2Layout lr = new GL2Layout(r, false);
                la.add(lr);
                lr.add(new GL2PictureBox(r, GL2Sprite.CreateSprite("xpicon", "inventory.png", vb_half_icon, tXp)));
                lbl = new GL2Label(r, "" + item.minXp);
                lr.add(lbl);
                lbl.setWidth(box_label_width);
                lbl.setHeight(w / 2f);
                lbl.scale = new GL2Vector(0.8f, 0.7f, 1.0f);
                if (item.minXp > r.inventory.level) {
                    lbl.colour = new GL2Vector(0.8f, 0.2f, 0.2f);
                }
            }
            row.add(la);

            // Uses the same locked rule as the filter. Unlocked rows get a buy button named after
            // the item in lower case under the English locale, so the name does not depend on the
            // device locale.
            boolean locked = item.minXp > r.inventory.level || item.purchaseValue > r.inventory.cash;
            if (!locked) {
                pic = new GL2PictureBox(r, sprite = GL2Sprite.CreateSprite(item.name.toLowerCase(Locale.ENGLISH),
                        "inventory.png", vb_icon, tButton, 1, 150));
                sprite.parentClass = this;
                pic.setWidth(0);
                row.add(pic);
            }

            // The last column shows a lock icon for locked rows and a purchase icon otherwise.
            row.add(new GL2PictureBox(r,
                    GL2Sprite.CreateSprite("icon", "inventory.png", vb_icon, locked ? tLock : tPurchase)));
            scroll.add(row);
        }

        // Each layout replaces the container with a new scroll layout, dropping the old rows.
        container = scroll;

        if (inventory != null) inventory.doLayout(r);
    }

    @Override
    public void draw(GL2Renderer renderer) {
        // Set before super.draw so the list starts below the top bar. offset, which is zero or
        // negative, shortens the spacer as the list scrolls up.
        spacer.rect.bottom = -topBarHeight + offset;

        super.draw(renderer);

        AppRenderer r = (AppRenderer) renderer;
        r.matrixPush();
        // Moves the origin to the form's top-left corner so the top bar is drawn in form-local
        // coordinates. The push and pop leave the caller's matrix unchanged.
        Matrix.translateM(renderer.activeMatrix, 0, -(formWidth / 2f), formHeight / 2f, 0f);
        r.publishMatrix();

        topBarBack.draw(r);
        topBar.draw((r));

        r.matrixPop();
    }


    @Override
    public RectF measure(GL2Renderer r) {
        return null;
    }

    @Override
    public boolean onTouch3d(GL2Renderer renderer, GL2Input.GestureEvent event) {
        // Every hit name is logged before dispatch.
        Log.e("formshop", event.hitObjectName);

        AppRenderer r = (AppRenderer) renderer;
        switch (event.hitObjectName) {
            case "hitscreen":
                // 0: touch down, 2: move
                if (event.eventAction == MotionEvent.ACTION_DOWN) {
                    downY = event.hitPos.y;
                    downTime = AppRenderer.TIME;
                } else if (event.eventAction == MotionEvent.ACTION_MOVE) {
                    // Drag distance since the previous event, amplified by 1.5 when added to the
                    // offset.
                    float d = downY - event.hitPos.y;
                    this.offset += d * 1.5f;
                    float row = 34 * r.GL_PER_DP2;
                    // Content height (itemCount + 2 rows plus two paddings) minus the visible
                    // height, which is the full screen height plus the bar height. With row 34,
                    // padding 6, 10 items and visible 2*150 + 28 = 328, this gives 408 + 12 - 328
                    // = 92, so offset stays within [-92, 0]. When the content fits, the upper
                    // clamp runs last and leaves offset at 0.
                    float formOverflow = ((itemCount + 2) * row + padding + padding - (renderer.GL_HALF_HEIGHT + renderer.GL_HALF_HEIGHT - topBarHeight));
                    if (offset < -formOverflow) offset = -formOverflow;
                    if (offset > 0) offset = 0;

                    downY = event.hitPos.y;
                } else {
                    // Any other action within 250 TIME units of the touch down counts as a tap. It
                    // closes the shop by clearing r.form and deselects the quick-access item.
                    if (downTime + 250 > AppRenderer.TIME) {
                        r.form = null;
                        r.inventory.quickAccess.setSelected(r, null);
                    }
                }
                break;

            case "hidefieldseed":
                // Every toggle resets both the shop and the inventory scroll, flips its flag and
                // rebuilds, so the list and indicator match the new state.
                if (inventory != null) inventory.offset = 0;
                offset = 0;
                hideFieldSeed = !hideFieldSeed;
                doLayout(r);
                break;

            case "hidevineseed":
                if (inventory != null) inventory.offset = 0;
                offset = 0;
                hideVineSeed = !hideVineSeed;
                doLayout(r);
                break;

            case "hidetrees":
                if (inventory != null) inventory.offset = 0;
                offset = 0;
                hideTrees = !hideTrees;

                Log.e("beta", "hide trees new value:" + hideTrees);
                doLayout(r);
                break;

            case "hidemisc":
                if (inventory != null) inventory.offset = 0;
                offset = 0;
                hideMisc = !hideMisc;
                doLayout(r);
                break;

            case "hidelocked":
                if (inventory != null) inventory.offset = 0;
                offset = 0;
                hideLocked = !hideLocked;
                doLayout(r);
                break;

            default:
                // Any other hit name that is a key in the item database is a purchase. The price
                // is deducted, one item is added, a sound plays, the "shop" mission action is
                // reported and the layout is rebuilt so cash, colours and locks update.
                // Affordability is decided in doLayout, which creates buy buttons only for
                // unlocked items.
                if (r.inventory.db.containsKey(event.hitObjectName)) {
                    Item item = r.inventory.db.get(event.hitObjectName);
                    r.inventory.cash -= item.purchaseValue;
                    r.inventory.add(r, item.name, 1);
                    r.sound.playSound(R.raw.cash, 70f);
                    r.save.missions.onAction(r, "shop", item.name);
                    doLayout(r);
                }
                break;
        }
        // Every event is reported as handled.
        return true;
    }
}
