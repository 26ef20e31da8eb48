/*
 * Physics-driven gift box holding one inventory item; touching it adds the item to the inventory
 * and replaces the box with the item's icon, which rises and is then removed. CreateGift rolls a
 * random item together with its matching box mesh.
 */
package hma.farmcraft;

import hma.chunkengine.PhysicsObject;
import hma.farmcraft.inventory.Item;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Sprite;
import hma.gameengine.GL2Vector;

public class ObjGift extends PhysicsObject implements GL2Input.GL2InputEventHandler {

  /**
   * Rise offset of the icon after collection; 0 while the box is still uncollected.
   */
  private float oz = 0.0f;
  private Item item;
  private GL2Sprite icon;

  public ObjGift(AppRenderer renderer, Item item, int boxid) {
    super(renderer);
    this.item = item;
    GL2Object o = renderer.getObject(renderer, "gifts.obj", null);
    this.object = o.getObject("box" + boxid);
    object.parent = null;
    object.action = 1;
    object.priority = 50;
    object.parentClass = this;
    object.colour = renderer.highLight;
    heading = new GL2Vector(0.0f, 0.0f, -0.1f);

    // calculate proper circle radious.
    _circleRadious = ((object.data[0].max.x - object.data[0].min.x) / 2) * 0.8f;

    _elasticity = 0.1f;
    _density = 0.5f;
    advancedCollisionEnabled = false;
    registerForCollision(renderer, this._circleRadious / 0.2f);
    calcPhysicsValues();

    float w = 20 * renderer.GL_PER_DP2;
    // Icon quad 40 dp wide, textured from inventory.png using the item's texture coordinates.
    icon = GL2Sprite.CreateSprite("icon", "inventory.png", GL2Sprite.getPlaneFanXZ(-w, w, w, -w), item.tb);
    icon.transparent = true;
    icon.rotate = new GL2Vector();
  }

  @Override
  public void draw(AppRenderer renderer) {
    // After collection the icon climbs 0.05 per frame and turns towards the camera; passing 4
    // (about 80 frames after 0.01) removes the gift.
    if (oz > 0) {
      oz = oz + 0.05f;
      GL2Vector v = getGlobalVector();
      icon.rotate.z = GL2Vector.getAngle(v.x, renderer.save.chunks.worldCamX, v.y, renderer.save.chunks.worldCamY) + 90;
      icon.draw(renderer, x * 0.2f, y * 0.2f,
          (z + 0.5f + oz) * 0.1f);
      if (oz > 4) {
        remove(renderer);
      }
    } else
      super.draw(renderer);
  }

  /**
   * Rolls 1 to 10: 1-3 gives cash 5-54 in box 4; 4-7 gives 1-3 hay or corn seeds, evenly split, in
   * box 1; 8-9 gives one pumpkin seed in box 2; 10 gives a deed in box 3.
   */
  public static ObjGift CreateGift(AppRenderer renderer, int reward) {
    Item item;
    int box = (int) (Math.random() * 10) + 1;

    if (box <= 3) {
      box = 4;
      item = new Item(renderer.inventory.db.get("cash"), 5 + (int) (Math.random() * 50));
    } else {
      if (box <= 7) {
        box = 1;
        int rnd = (int) (Math.random() * 2);
        item = new Item(renderer.inventory.db.get((rnd < 1 ? "hay" : "corn") + " seed"), 1 + (int) (Math.random() * 3));
      } else {
        if (box <= 9) {
          box = 2;
          item = new Item(renderer.inventory.db.get("pumpkin seed"), 1);
        } else {
          box = 3;
          item = new Item(renderer.inventory.db.get("deed"), 1);
        }
      }
    }

    return new ObjGift(renderer, item, box);
  }

  @Override
  public boolean onTouch3d(GL2Renderer renderer, GL2Input.GestureEvent event) {
    AppRenderer r = (AppRenderer) renderer;
    r.inventory.add(r, item.name, item.quantity);
    // A non-zero oz switches draw from the box to the rising icon.
    oz = 0.01f;
    r.sound.playSound(R.raw.cash, 100);
    return true;
  }

}
