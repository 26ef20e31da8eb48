/*
 * Arranges sprites, text labels and nested layouts inside a rectangle centred on the current
 * matrix origin. Items can overlap freely (frame), run left to right (horizontal) or run top to
 * bottom (vertical). Items are added through addItem and laid out again on every draw call. Draw
 * walks the list in order, pushes a matrix per item, applies edge position, alignment and running
 * cursor translations, renders the object, then grows halfWidth and halfHeight to fit what was
 * drawn. Label and nested-layout sizes are learned only while drawing, so the first frame can
 * place them differently from later frames.
 */
package hma.gameengine;

import android.opengl.Matrix;
import android.view.Gravity;

import java.util.ArrayList;

public class GL2Layout{

    /**
     * Layout modes for the layout field; frame mode uses no running cursor, so each item is placed
     * only by its position and align gravities.
     */
    public static final int _LAYOUTFRAME = 0;
    public static final int _LAYOUTHORIZONTAL = 1;
    public static final int _LAYOUTVERTICAL = 2;

    public int layout = _LAYOUTFRAME;

    public ArrayList<Item> items = new ArrayList<Item>();

    /**
     * Background plane sized to the current half extents; its geometry is fixed at creation, so
     * draw rebuilds it whenever the layout grows.
     */
    private GL2Sprite back = null;
    /**
     * Draw only ever increases these half extents, never shrinks them.
     */
    public float halfWidth = 0, halfHeight = 0;
    public float padding = 0;

    /**
     * With no desired size the background starts as a zero-area plane and becomes visible only
     * after draw has grown the layout to its content.
     */
    public GL2Layout(String background_texture, int layout, float padding){
        this.padding = padding;
        this.layout = layout;
        halfHeight = halfWidth = 0;
        if(background_texture != null) {
            back = GL2Sprite.CreateSprite("back", background_texture, GL2Sprite.getPlaneFanXY(-halfWidth, halfWidth, -halfHeight, halfHeight), GL2Sprite.getTextureFan());
        }
    }

    public GL2Layout(String background_texture, int layout, float padding, float desiredWidth, float desiredHeight){
        this.padding = padding;
        this.layout = layout;
        halfWidth = desiredWidth / 2;
        halfHeight = desiredHeight / 2;
        if(background_texture != null){
            back = GL2Sprite.CreateSprite("back", background_texture, GL2Sprite.getPlaneFanXY(-halfWidth, halfWidth, -halfHeight, halfHeight), GL2Sprite.getTextureFan());
        }
    }

    /**
     * The background is drawn before the items, so a size change made during this call shows in
     * the background only on the next frame.
     */
    public void draw(GL2Renderer renderer){
        if(back != null){
            back.draw(renderer);
        }

        renderer.matrixPush();
        float c_x = 0;
        float c_y = 0;

        int count = 0;
        float tmp = 0;
        float tmp_x = 0, tmp_y = 0;

        // In stacking modes with a known size, the origin moves to the left edge (horizontal) or
        // top edge (vertical) so the cursor can run from there; with zero size the cursor starts
        // at the centre.
        if(layout == _LAYOUTHORIZONTAL && halfWidth > 0){
            // SET Start X
            Matrix.translateM(renderer.activeMatrix, 0, -halfWidth, 0, 0);
        }else if(layout == _LAYOUTVERTICAL && halfHeight > 0){
            // SET Start Y
            Matrix.translateM(renderer.activeMatrix, 0, 0, halfHeight, 0);
        }
        renderer.publishMatrix();

        count = items.size();
        for(int i=0;i < count;i++){
            // Null entries are skipped before the push, so every push inside the loop has a
            // matching pop at its end.
            if(items.get(i)== null){
                continue;
            }else{
                renderer.matrixPush();
            }

            tmp_x = 0;
            tmp_y = 0;

            // Item Align
            if(items.get(i).align != 0 && items.get(i).halfWidth != -1){
                // Alignment shifts the item inward by its own half size plus padding, so an item
                // whose origin sits on an edge ends up fully inside it. The shift is skipped while
                // the item's size is unknown (halfWidth -1).
                if((Gravity.isHorizontal(items.get(i).align))){
                    tmp = items.get(i).align &Gravity.HORIZONTAL_GRAVITY_MASK;
                    if(tmp == Gravity.LEFT) tmp_x = items.get(i).halfWidth + padding;
                    if(tmp == Gravity.RIGHT) tmp_x = -items.get(i).halfWidth - padding;
                }

                if((Gravity.isVertical(items.get(i).align))){
                    tmp = items.get(i).align &Gravity.VERTICAL_GRAVITY_MASK;
                    if(tmp == Gravity.TOP) tmp_y = -items.get(i).halfHeight - padding;
                    if(tmp == Gravity.BOTTOM) tmp_y = items.get(i).halfHeight + padding;
                }

                if(tmp_x != 0 || tmp_y != 0 ) {
                    Matrix.translateM(renderer.activeMatrix, 0, tmp_x, tmp_y, 0);
                }
            }

            tmp_x = 0;
            tmp_y = 0;

            // Item Position
            if(layout != _LAYOUTHORIZONTAL){
                // Position moves the item's origin to a layout edge: LEFT sets tmp_x to halfWidth,
                // and the negated translation below puts the origin at -halfWidth. Example:
                // halfWidth 20, padding 2, item halfWidth 5, position and align LEFT gives -20 + 5
                // + 2 = -13, so the item's left edge sits at -18.
                if((Gravity.isHorizontal(items.get(i).position))){
                    tmp = items.get(i).position &Gravity.HORIZONTAL_GRAVITY_MASK;
                    if(tmp == Gravity.LEFT) tmp_x = halfWidth;
                    if(tmp == Gravity.RIGHT) tmp_x = -halfWidth;
                }
            }

            // The stacking axis is skipped here because the cursor places items along it.
            if(layout != _LAYOUTVERTICAL){
                if((Gravity.isVertical(items.get(i).position))){
                    tmp = items.get(i).position &Gravity.VERTICAL_GRAVITY_MASK;
                    if(tmp == Gravity.TOP) tmp_y = -halfHeight;
                    if(tmp == Gravity.BOTTOM) tmp_y = halfHeight;
                }
            }

            if(tmp_x != 0 || tmp_y != 0 ) {
                Matrix.translateM(renderer.activeMatrix, 0, -tmp_x, -tmp_y, 0);
            }

            // Draw Step X,Y
            if(layout == _LAYOUTHORIZONTAL){
                // The cursor advances by half the item plus padding before drawing and by the
                // other half after, centring each item in its slot. Example: padding 2 and item
                // half widths 10 and 5 give centres 12 and 29 and a final cursor of 34. halfWidth
                // becomes 17, so the centres land at -5 and 12 after the start shift. Vertical
                // mode also tests halfWidth, since -1 there marks an unknown size.
                if(items.get(i).halfWidth != -1){
                    c_x += items.get(i).halfWidth + padding;
                }
            }else if(layout == _LAYOUTVERTICAL){
                if(items.get(i).halfWidth != -1){
                    c_y -= items.get(i).halfHeight + padding;
                }
            }

            // Absolute Position
            if(c_x != 0 || c_y != 0 ) {
                Matrix.translateM(renderer.activeMatrix, 0, c_x, c_y, 0);
            }

            // RENDER OBJECT
            renderer.publishMatrix();
            // Nested layouts and labels report their size only here, so their half extents are
            // copied back into the Item for the stepping below and for next frame's alignment.
            if(items.get(i).object instanceof GL2Layout){
                ((GL2Layout)items.get(i).object).draw(renderer);
                items.get(i).halfWidth = ((GL2Layout)items.get(i).object).halfWidth;
                items.get(i).halfHeight = ((GL2Layout)items.get(i).object).halfHeight;
            }else if(items.get(i).object instanceof GL2Sprite){
                // A non-null Item name overwrites the sprite's own name on every draw.
                if(items.get(i).name != null) {
                    ((GL2Sprite)items.get(i).object).name = items.get(i).name;
                }
                ((GL2Sprite)items.get(i).object).draw(renderer);
            }else if(items.get(i).object instanceof String){
                // A label's half width is half the value drawLabel returns; its half height is
                // fixed at 6 * GL_PER_DP2.
                items.get(i).halfWidth = renderer.font.drawLabel(renderer, (String)items.get(i).object, 0) / 2.0f;
                items.get(i).halfHeight=6 *renderer.GL_PER_DP2;
            }

            // The layout grows to half the cursor's total run along the stacking axis and to the
            // largest item half extent across it. Frame mode never grows, so its size stays what
            // the constructor set.
            if(layout == _LAYOUTHORIZONTAL){
                if(items.get(i).halfWidth != -1){
                    c_x += items.get(i).halfWidth;
                    if(halfWidth < c_x/2 ||
                        halfHeight < items.get(i).halfHeight){
                        if(halfWidth < c_x/2) halfWidth = c_x/2;
                        if(halfHeight < items.get(i).halfHeight) halfHeight = items.get(i).halfHeight;
                        if(back != null) {
                            back = GL2Sprite.CreateSprite("back", back.texture, GL2Sprite.getPlaneFanXY(-halfWidth, halfWidth, -halfHeight, halfHeight), GL2Sprite.getTextureFan());
                        }
                    }
                }
            }else if(layout == _LAYOUTVERTICAL){
                if(items.get(i).halfWidth != -1){
                    c_y -= items.get(i).halfHeight;
                    if(halfWidth < items.get(i).halfWidth ||
                        halfHeight < -c_y/2){
                        if(halfWidth < items.get(i).halfWidth) halfWidth = items.get(i).halfWidth;
                        if(halfHeight < -c_y/2) halfHeight = -c_y/2;
                        if(back != null) {
                            back = GL2Sprite.CreateSprite("back", back.texture, GL2Sprite.getPlaneFanXY(-halfWidth, halfWidth, -halfHeight, halfHeight), GL2Sprite.getTextureFan());
                        }
                    }
                }
            }
            renderer.matrixPop();
        }
        renderer.matrixPop();
    }

    /**
     * Entry in the layout list; halfWidth -1 marks an object whose size is not known yet, which
     * turns off alignment and cursor stepping for it.
     */
    static public class Item{
        public Object object;
        public int position = 0;
        public int align = 0;
        public float halfWidth = -1;
        public float halfHeight;
        public String name = null;  // GL2Sprite only

        public Item(Object obj, int position, int alignment){
            object = obj;
            this.position = position;
            this.align = alignment;

            // Sprites get their size up front from the bounding box of their vertex buffer, read
            // as x, y, z triples; the first vertex seeds all four bounds. Example: x from -3 to 5
            // gives halfWidth 4.
            if(object instanceof  GL2Sprite){
                GL2Sprite sprite = (GL2Sprite)object;
                float val[] = Buffers.extractBuffer(sprite.vb);
                float minX = 0, maxX = 0, minY = 0, maxY=0;
                for(int i=0; i<val.length/3;i++){
                    if (i == 0 || (val[i * 3]) < minX) {
                        minX = (val[i * 3]);
                    }
                    if (i == 0 || (val[i * 3]) > maxX) {
                        maxX = (val[i * 3]);
                    }
                    if (i == 0 || (val[i * 3 + 1]) < minY) {
                        minY = (val[i * 3 + 1]);
                    }
                    if (i == 0 || (val[i * 3 + 1]) > maxY) {
                        maxY = (val[i * 3 + 1]);
                    }
                }

                halfWidth = (maxX - minX)/2;
                halfHeight = (maxY - minY)/2;
            }
        }
    };

    // Shortcuts
    public Item addItem(Object which){
        return addItem(which, 0, 0);
    }
    /**
     * This shortcut uses one value for both position and alignment, so an item placed at an edge
     * is also pushed inward to sit inside it.
     */
    public Item addItem(Object which, int position){
        return addItem(which, position, position);
    }
    public Item addItem(Object object, int position, int alignment){
        Item item_new = new Item(object, position, alignment);
        items.add(item_new);
        return item_new;
    }
}
