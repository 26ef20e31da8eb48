/*
 * Builds and runs a full-screen inventory form whose container draws the inventory layout on the
 * left half and a FormShop layout beside it on the right half. doLayout rebuilds all sprites and
 * layouts from the inventory and the selection `sel`, and it is rerun after each change of
 * selection or quick-access membership. Its first call creates the CustomLayout container and its
 * FormShop, and later calls reuse them. draw writes the scroll offset into the shop's first
 * spacer, draws the container, and then draws the close button and top bar over it. onTouch3d
 * dispatches on the touched sprite's name, so an item key equal to an action name such as "up" or
 * "sell" would be handled by that action instead.
 */
package hma.farmcraft.inventory;

import android.graphics.RectF;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;

import hma.farmcraft.AppRenderer;
import hma.farmcraft.R;
import hma.gameengine.Buffers;
import hma.gameengine.GL2Drawable;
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
import java.util.Iterator;

public class FormInventory extends GL2Form implements GL2Input.GL2InputEventHandler {

    /**
     * Container of the form: draws the inventory layout at the current origin and the shop layout
     * shifted right by half the screen width. doLayout fills its fields before the first draw.
     */
    private class CustomLayout implements GL2Drawable {

        /**
         * Zero-sized, and measure returns it as is, so this drawable reports no extent.
         */
        private RectF bounds = new RectF(0,0,0,0);

        public GL2Layout shop;
        public GL2Layout inventory;
        public FormShop formShop;

        @Override
        public void draw(GL2Renderer r) {

            inventory.draw(r);

            // This shift is made before the push, so it stays on the matrix after the pop below,
            // and the shop's top bar is drawn in the right half too; FormInventory.draw wraps the
            // whole container draw in its own push and pop, which removes it again.
            Matrix.translateM(r.activeMatrix, 0, r.GL_HALF_WIDTH, 0, 0);

            r.matrixPush();
            // Offsets only the shop content by the shop's negative top bar height minus this
            // form's padding, to start below that bar; the bar is drawn after the pop and so isn't
            // offset.
            Matrix.translateM(r.activeMatrix, 0,0, formShop.topBarHeight-padding, 0);

            shop.draw(r);

            Matrix.translateM(r.activeMatrix, 0,-r.GL_HALF_WIDTH, 0, 0);
            r.matrixPop();
            r.publishMatrix();

            formShop.topBarBack.draw(r);
            formShop.topBar.draw(r);
        }

        @Override
        public RectF measure(GL2Renderer r) {
            return bounds;
        }
    }

    /**
     * Header holding the "INVENTORY" label over its backdrop; draw places both at the top-left
     * corner, inset by padding.
     */
    private GL2Layout topBar;
    private GL2Sprite topBarBack;

    /**
     * Selected item or null; doLayout highlights its button and shows the detail and action row
     * only when its value is above -1, and both sell cases reset it to null once its quantity
     * reaches zero.
     */
    protected Item sel = null;

    private GL2Sprite btnClose;
    private GL2Sprite btnCloseBack;
    /**
     * Hit-only sprite with button geometry, routed to this form through parentClass.
     */
    private GL2Sprite hitTester;

    /**
     * Scroll amount written into the shop's first spacer on every draw; the move handler adds 1.5
     * times each drag step and clamps it at zero, so it stays at or below zero there.
     */
    public float offset = 0;
    /**
     * Touch y of the last down or move event, used as the base of each drag step.
     */
    private float downY =0;
    /**
     * Time of the last press, used to tell a tap from a drag.
     */
    private long downTime =0;
    private static final int rows = 5;
    private GL2Spacer spacer;

    /**
     * Texture coordinate fans from the 16 by 16 tile grid of inventory.png, one per button face.
     */
    private FloatBuffer tUp = Buffers.getTbFan(4,1,16,16);
    private FloatBuffer tDown = Buffers.getTbFan(5,1,16,16);
    private FloatBuffer tButton = Buffers.getTbFan(1,1,16,16);
    private FloatBuffer tButtonSel = Buffers.getTbFan(2,1,16,16);
    private FloatBuffer tSell = Buffers.getTbFan(6,1,16,16);
    private FloatBuffer tSell10 = Buffers.getTbFan(2,13,16,16);
    private FloatBuffer tMarket = Buffers.getTbFan(7,1,16,16);
    private FloatBuffer tQuantityBack = Buffers.getTbFan(1,13,16,16);

    /**
     * Negative; doLayout negates it for the spacer that keeps the quick-access row clear of the
     * top bar.
     */
    private float topBarHeight;
    /**
     * One centred quad shared by every button and icon, 2*btnHWidth wide and 2*btnHHeight tall.
     */
    private FloatBuffer vButton;
    private float btnHWidth;
    private float btnHHeight;

    public FormInventory(AppRenderer r){
        super();

        // Set first because the button width below and the top bar in doLayout both use it.
        padding = 8*r.GL_PER_DP;
        // Fits QUICK_ACCESS_ITEM_LIMIT - 1 buttons in half the screen less padding on both sides;
        // with a half width of 500, padding 8 and a limit of 6, a button is (500-16)/5 = 96.8
        // wide, so its half width is 48.4.
        btnHWidth = (r.GL_HALF_WIDTH - padding - padding)/(Inventory.QUICK_ACCESS_ITEM_LIMIT -1)/2;
        btnHHeight = 18*r.GL_PER_DP2;

        vButton = GL2Sprite.getPlaneFanXY(-btnHWidth,btnHWidth,-btnHHeight,btnHHeight);

        topBarHeight = -28* r.GL_PER_DP2;

        // Square of 48 dp-scaled units whose right edge is at +half width and lower edge at -half
        // height; the icon sprite gets hit arguments and parentClass this, the backing does not.
        FloatBuffer vButtonExit = GL2Sprite.getPlaneFanXY(
                r.GL_HALF_WIDTH - 48*r.GL_PER_DP2, r.GL_HALF_WIDTH,
                -r.GL_HALF_HEIGHT, -r.GL_HALF_HEIGHT+48*r.GL_PER_DP2);

        btnCloseBack = GL2Sprite.CreateSprite("btnclose", "inventory.png", vButtonExit,Buffers.getTbFan(2,14,16,16));
        btnClose = GL2Sprite.CreateSprite("btnclose", "inventory.png", vButtonExit,Buffers.getTbFan(8,4,16,16),1,250);
        btnClose.parentClass = this;

        // The form spans the full screen width and height.
        init(r, r.GL_HALF_WIDTH*2, r.GL_HALF_HEIGHT*2, GL2Sprite.getTextureFan(0,1,0,1), Buffers.getTbFan(3,1,16,16), Buffers.getTbFan(8,4,16,16));
        hitScreen.action = -1;

        hitTester = GL2Sprite.CreateSprite("forminventory", null, vButton, null,1,110);
        hitTester.hitOnly = true;
        hitTester.parentClass = this;

        // Runs last because it needs vButton, padding and topBarHeight, and on this first call it
        // creates the container.
        doLayout(r);
    }

    /**
     * Stacks in main a spacer below the top bar, the quick-access row, the selected-item row and
     * the grid rows; each sprite named after an item key or an action gets parentClass this so its
     * touches reach onTouch3d.
     */
    public void doLayout(AppRenderer r){

        GL2Layout main = new GL2Layout(r, true);
        GL2Layout iRows;
        GL2Sprite sprite;
        GL2PictureBox pic;
        GL2Label lbl;
        int cc = Inventory.QUICK_ACCESS_ITEM_LIMIT;
        int count = 0;
        int column = 0;
        topBarBack = GL2Sprite.CreateSprite("topbarback","inventory.png", GL2Sprite.getPlaneFanXY(
                -padding, r.GL_HALF_WIDTH,
                topBarHeight,padding*2), Buffers.getTbFan(2,2,64,64));

        topBar = new GL2Layout(r, false);
        topBar.add(new GL2Label(r, "INVENTORY"));

        // quick access
        GL2Layout qa = new GL2Layout(r, false);
        for(Item i : r.inventory.quickAccess.items) {

            // Null slots and the entry named "Inventory" take no slot and aren't counted.
            if (i==null || i.name.equals("Inventory")){
                continue;
            }
            count ++;

            // Items valued above -1 get a selectable backing button named by their key,
            // highlighted when selected; its zero width lets the icon added next sit over it.
            if(i.value>-1) {
                sprite = GL2Sprite.CreateSprite(i.key, "inventory.png", vButton, i.equals(sel)?tButtonSel:tButton, 1, 50);
                pic = new GL2PictureBox(r, sprite);

                qa.add(pic);
                pic.setWidth(0);
                sprite.parentClass = this;
            }

            sprite = GL2Sprite.CreateSprite(i.name, "inventory.png", vButton, i.tb);

            pic = new GL2PictureBox(r, sprite);
            qa.add(pic);

            // Items added less than 500 AppRenderer.TIME units ago are tinted with the highlight
            // colour.
            if(i.added !=-1 && i.added+500>AppRenderer.TIME){
                sprite.colour = r.highLight;
            }

            // For stacks above one, the icon, a quantity backdrop and a scaled, right-aligned
            // count share the slot.
            if(i.quantity>1){

                pic.setWidth(0);

                sprite = GL2Sprite.CreateSprite(i.name, "inventory.png", vButton, tQuantityBack);
                qa.add(new GL2PictureBox(r, sprite));

                lbl = new GL2Label(r, ""+i.quantity);
                qa.add(lbl);
                lbl.scale = new GL2Vector(0.6f,0.5f,1);
                lbl.setWidth(0);
                lbl.gravity = Gravity.RIGHT;

            }

        }

        // Pads the row with blank buttons up to cc-1 slots: with a limit of 6 and 3 items shown,
        // count becomes 4 and 5 and two blanks are added, giving 5; with 5 or more items, none are
        // added.
        while(++count < cc) {
            sprite = GL2Sprite.CreateSprite("", "inventory.png", vButton, tButton);
            qa.add(new GL2PictureBox(r, sprite));
        }

        main.add(new GL2Spacer(r, 0, -topBarHeight+padding));
        main.add(qa);

        // Selected item
        GL2Layout bs = new GL2Layout(r, false);

        // Full button height plus padding, so the row keeps its height when nothing is selected.
        bs.add(new GL2Spacer(r,0,btnHHeight*2+padding));
        if(sel !=null && sel.value>-1) {
            boolean qSel = false;
            // Decides whether the item gets a "down" button (leave quick access) or an "up" button
            // (join it).
            for(Item i : r.inventory.quickAccess.items) {
                if(sel.equals(i)){
                    qSel=true;
                }
            }
            sprite = GL2Sprite.CreateSprite(null, "inventory.png", vButton, sel.tb);
            bs.add(new GL2PictureBox(r, sprite));

            lbl = new GL2Label(r, (sel.quantity>1?(sel.quantity+" * "):"")+sel.name
                + "\nSale value:"+sel.value);

            bs.add(lbl);
            lbl.scale = new GL2Vector(0.7f,0.7f,1);
            // Leaves room for four buttons, eight half widths: the icon and the three action
            // buttons.
            lbl.setWidth(r.GL_HALF_WIDTH - btnHWidth*8 -padding);

            Log.e("beta","measure scale?"+r.font.spacingMode);

            sprite = GL2Sprite.CreateSprite(null, "inventory.png", vButton, tButton);
            pic = new GL2PictureBox(r, sprite);
            bs.add(pic);
            pic.setWidth(0);

            if(qSel ) {
                sprite = GL2Sprite.CreateSprite("down", "inventory.png", vButton, tDown, 1, 50);
                bs.add(new GL2PictureBox(r, sprite));
                sprite.parentClass = this;
            } else {
                sprite = GL2Sprite.CreateSprite("up", "inventory.png", vButton, tUp, 1, 50);
                bs.add(new GL2PictureBox(r, sprite));
                sprite.parentClass = this;
            }

            sprite = GL2Sprite.CreateSprite(null, "inventory.png", vButton, tButton);
            pic = new GL2PictureBox(r, sprite);
            bs.add(pic);
            pic.setWidth(0);

            sprite = GL2Sprite.CreateSprite("sell", "inventory.png", vButton, tSell, 1, 50);
            bs.add(new GL2PictureBox(r, sprite));
            sprite.parentClass = this;

            sprite = GL2Sprite.CreateSprite(null, "inventory.png", vButton, tButton);
            pic = new GL2PictureBox(r, sprite);
            bs.add(pic);
            pic.setWidth(0);

            sprite = GL2Sprite.CreateSprite("sell10", "inventory.png", vButton, tSell10, 1, 50);
            bs.add(new GL2PictureBox(r, sprite));
            sprite.parentClass = this;
        }
        main.add(bs);
        // inventory

        count = 0;
        iRows = null;

        Iterator<Item> it = r.inventory.items.iterator();
        Item i;
        boolean sk=false;
        // Fills INVENTORY_LIMIT - QUICK_ACCESS_ITEM_LIMIT slots in rows of cc-1, each row created
        // on demand and dropped once full; with limits 30 and 6 that is 24 slots, four rows of 5
        // and one of 4.
        while(count < r.inventory.INVENTORY_LIMIT-Inventory.QUICK_ACCESS_ITEM_LIMIT) {

            if(iRows == null){
                iRows = new GL2Layout(r, false);
                main.add(iRows);
                column=0;
            }
            sk=false;
            if(it.hasNext()){
                i = it.next();
                // don't repeat quick access items
                for(Item j : r.inventory.quickAccess.items) {
                    if(j != null && j.equals(i)){
                        sk=true;
                    }
                }
                // Quick-access items are skipped without counting, so they use no grid slot.
                if(sk){
                    continue;
                }

                // The key becomes the sprite name, which the default case of onTouch3d matches to
                // select the item.
                sprite = GL2Sprite.CreateSprite(i.key, "inventory.png", vButton, i.equals(sel)?tButtonSel:tButton,1,50);
                pic = new GL2PictureBox(r, sprite);
                iRows.add(pic);
                pic.setWidth(0);
                sprite.parentClass = this;

                sprite = GL2Sprite.CreateSprite(null, "inventory.png", vButton, i.tb);
                pic = new GL2PictureBox(r, sprite);
                iRows.add(pic);

                if(i.quantity>1){

                    pic.setWidth(0);

                    sprite = GL2Sprite.CreateSprite(i.name, "inventory.png", vButton, tQuantityBack);
                    iRows.add(new GL2PictureBox(r, sprite));

                    lbl = new GL2Label(r, ""+i.quantity);
                    iRows.add(lbl);
                    lbl.scale = new GL2Vector(0.6f,0.5f,1);
                    lbl.setWidth(0);
                    lbl.gravity = Gravity.RIGHT;
                }

                if(++column >= cc-1) {
                    iRows = null;
                }
                count++;
            } else {
                // Once the items run out, blank buttons fill the remaining slots.
                sprite = GL2Sprite.CreateSprite("", "inventory.png", vButton, tButton);
                iRows.add(new GL2PictureBox(r, sprite));
                if(++column >= cc-1) {
                    iRows = null;
                }
                count++;
            }
        }

        // shop side by side with the inventory
        CustomLayout custom;
        // The constructor's call creates the container and a FormShop that points back to this
        // form; later calls reuse the same FormShop.
        if(container == null) {
            custom = new CustomLayout();
            custom.formShop = new FormShop(r);
            custom.formShop.inventory = this;
            container = custom;
        } else {
            custom = (CustomLayout)container;
        }
        GL2Layout l = (GL2Layout)custom.formShop.container;
        // Casts require the shop's container to be a GL2Layout whose first item is a GL2Spacer, or
        // a ClassCastException is thrown.
        spacer = (GL2Spacer)l.items.get(0);
        custom.shop = (GL2Layout)custom.formShop.container;
        custom.inventory = main;
    }

    @Override
    public void draw(GL2Renderer r){

        // The push and pop around super.draw undo any matrix changes the container makes,
        // including the half-width shift of CustomLayout.
        r.matrixPush();
        spacer.rect.bottom = offset;
        r.publishMatrix();

        super.draw(r);

        r.matrixPop();
        r.publishMatrix();

        // Drawn after the container so the close button and top bar stay on top.
        btnCloseBack.draw(r);
        btnClose.draw(r);

        r.matrixPush();
        Matrix.translateM(r.activeMatrix, 0, -formWidth/2+padding, formHeight/2-padding, 0);
        r.publishMatrix();

        topBarBack.draw(r);
        topBar.draw(r);

        r.matrixPop();
    }

    /**
     * Consumes every event by returning true.
     */
    @Override
    public boolean onTouch3d(GL2Renderer r, GL2Input.GestureEvent event) {
        AppRenderer ar = (AppRenderer)r;
        switch (event.hitObjectName) {
            case "up": {
                // Selection is cleared and the layout rebuilt so the row reflects the new
                // quick-access membership.
                ar.inventory.quickAccess.add(sel);
                sel = null;
                doLayout(ar);
                break;
            }
            case "down": {
                ar.inventory.quickAccess.remove(sel);
                sel = null;
                doLayout(ar);
                break;
            }
            case "btnclose": {
                // Clears the quick-access selection and drops this form by setting ar.form to
                // null.
                ar.inventory.quickAccess.setSelected(ar, null);
                ar.form = null;
                break;
            }
            case "market": {
                ar.form = new FormShop(ar);
                break;
            }
            case "sell": {

                // Sells one unit for its value and removes the item when none are left; only the
                // shop's layout is rebuilt here.
                sel.quantity--;
                ar.inventory.incCash(ar , null, sel.value);
                ar.sound.playSound(R.raw.cash, 70);
                if(sel.quantity == 0) {
                    ar.inventory.remove(ar , sel);
                    sel = null;
                }
                ((CustomLayout)container).formShop.doLayout(ar);

                break;
            }
            case "sell10": {

                // Sells at most ten: with quantity 4 and value 3, i becomes 4, cash rises by 12
                // and the emptied item is removed.
                int i = 10;
                if(i > sel.quantity) {
                    i = sel.quantity;
                }

                sel.quantity-=i;
                ar.inventory.incCash(ar , null, sel.value*i);
                ar.sound.playSound(R.raw.cash, 70);
                if(sel.quantity == 0) {
                    ar.inventory.remove(ar , sel);
                    sel = null;
                }
                ((CustomLayout)container).formShop.doLayout(ar);

                break;
            }
            case "hitscreen": {
                switch (event.eventAction) {
                    case MotionEvent.ACTION_MOVE: {
                        // drag scrolls the inventory
                        float dy = downY - event.hitPos.y;
                        offset +=  dy*1.5f;
                        if(offset>0){
                            offset=0;
                        }
                        downY = event.hitPos.y;
                        break;
                    }
                    case MotionEvent.ACTION_DOWN: {
                        downY = event.hitPos.y;
                        downTime = AppRenderer.TIME;
                        break;
                    }
                    // Any action other than move or down, such as a release, closes the form only
                    // within 250 time units of the press, so a slow drag leaves it open.
                    default: {
                        // a short tap closes the form
                        if(downTime + 250 > AppRenderer.TIME) {
                            ar.form = null;
                            ar.inventory.quickAccess.setSelected(ar, null);
                        }
                    }
                }
                break;
            }
            // Toggles selection of the item whose key was touched; break leaves only the loop, and
            // an unknown name changes nothing.
            default:
                for (Item i : ar.inventory.items) {
                    if (i.key.equals(event.hitObjectName)) {
                        sel = i.equals(sel)?null:i;
                        doLayout(ar);
                        break;
                    }
                }
        }
        return true;
    }

    /**
     * Returns null.
     */
    @Override
    public RectF measure(GL2Renderer r) {
        return null;
    }
}
