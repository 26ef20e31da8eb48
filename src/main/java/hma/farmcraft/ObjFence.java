/*
 * Places fence segments on the chunk grid, rotated about z by the constructor's angle. On the
 * first draw, the ground's micro heights at the two corners of the fence's edge choose a mesh
 * variant: a straight fence or one that follows a drop at either or both ends. load reloads the
 * model before the base class restores the remaining state.
 */
package hma.farmcraft;

import hma.chunkengine.Chunk;
import hma.chunkengine.ChunkObject;
import hma.gameengine.GL2Vector;
import hma.gameengine.XmlRapidParser;

public class ObjFence extends ChunkObject {

  private boolean inited = false;

  public ObjFence(AppRenderer renderer) {
    super(renderer);
  }

  public ObjFence(AppRenderer renderer, int z) {
    super(renderer);

    object = renderer.getObject(renderer, "fence.obj", null);
    rotate = new GL2Vector(0, 0, z);
  }

  @Override
  public void draw(AppRenderer renderer) {

    // Runs once, because the chosen child then replaces object itself.
    if (!inited) {
      GL2Vector v = getGlobalVector();
      byte b = renderer.save.chunks.globalGet(Math.round(v.x), Math.round(v.y), ((long) v.z) - 1);

      // A corner counts as low when its micro offset is below -0.2. Unrotated fences sample the
      // y=-0.49 edge; rotated ones sample x=0.49. fence2 is chosen when the first corner is low,
      // fence3 when the second is, fence4 when both are, and fence1 when neither is.
      float t = -0.2f;
      if (rotate.z == 0) {
        float z1 = Chunk.GetMicroOffsetZ(b, -0.49f, -0.49f);
        float z2 = Chunk.GetMicroOffsetZ(b, 0.49f, -0.49f);
        if (z1 < t && z2 >= t) {
          object = object.getObject("fence2");
        } else if (z1 >= t && z2 < t) {
          object = object.getObject("fence3");
        } else if (z1 < t && z2 < t) {
          object = object.getObject("fence4");
        } else {
          object = object.getObject("fence1");
        }
      } else {
        float z1 = Chunk.GetMicroOffsetZ(b, 0.49f, -0.49f);
        float z2 = Chunk.GetMicroOffsetZ(b, 0.49f, 0.49f);
        if (z1 < t && z2 >= t) {
          object = object.getObject("fence2");
        } else if (z1 >= t && z2 < t) {
          object = object.getObject("fence3");
        } else if (z1 < t && z2 < t) {
          object = object.getObject("fence4");
        } else {
          object = object.getObject("fence1");
        }
      }

      inited = true;
    }
    super.draw(renderer);
  }

  @Override
  public void load(AppRenderer renderer, SaveSystem saveSystem, XmlRapidParser.Node node) throws Exception {
    object = renderer.getObject(renderer, "fence.obj", null);
    super.load(renderer, saveSystem, node);
  }

  @Override
  public void save(AppRenderer renderer, SaveSystem save) throws Exception {
    save.writeData("<objfence>");
    super.save(renderer, save);
    save.writeData("</objfence>");
  }

}
