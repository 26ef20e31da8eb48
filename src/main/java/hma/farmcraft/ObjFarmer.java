/*
 * Drives the player's farmer character: its animated body with switchable tool meshes, its task
 * state, its walking along routes and its facing. A job starts with setupJob, which asks the task
 * object to accept it; from then on, each finished animation and each waypoint reached is reported
 * back to that task object through onFarmerTask. walkTo picks a destination and route, then
 * onHandle moves the body one step per frame, climbing or dropping between block levels and
 * turning before it advances. draw turns the tool flags into mesh visibility, and save/load
 * persist a few flags plus the bush-spawn timer.
 */
package hma.farmcraft;

import android.util.Log;

import hma.chunkengine.AniSequencer;
import hma.chunkengine.Chunk;
import hma.chunkengine.ChunkObject;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Vector;
import hma.gameengine.GL2VectorAni;
import hma.gameengine.XmlRapidParser;

import java.util.ArrayList;

public class ObjFarmer extends ChunkObject implements AniSequencer.SequenceObject, GL2Input.GL2InputEventHandler, AppRenderer.BackgroundHandler {

  /**
   * Receives the _EVENT_* callbacks for the current job; null when idle.
   */
  FarmerTaskObject taskObject = null;

  /**
   * Tool flags, read in draw to show or hide the matching child mesh.
   */
  boolean bWaterCan = false;
  boolean bRake = false;
  boolean bSheers = false;
  boolean bPickaxe = false;
  boolean bShovel = false;
  boolean bAxe = false;
  boolean bWaterCanSpray = false;
  boolean bThrowSeed = false;
  boolean bBag = false;

  int taskType = 0;

  /**
   * Waypoints of the current walk; routePointer indexes the one being approached, and null means
   * not walking.
   */
  GL2Vector[] route = null;
  private int routePointer = 0;

  /**
   * Desired facing in degrees, or -1 when no turn is pending; onHandle eases rotateZ towards it.
   */
  public float targetAngle = -1.0f;
  private float rotateZ = 0;

  /**
   * Per-step movement vector towards the current waypoint, of length 1/50 after normalising; null
   * forces it to be recomputed on the next frame.
   */
  private GL2Vector heading;

  private GL2Object oRake;
  private GL2Object oSheers;
  private GL2Object oWaterCan;
  private GL2Object oWaterCanSpray;
  private GL2Object oShovel;
  private GL2Object oPickaxe;
  private GL2Object oAxe;
  private GL2Object oThrowSeed;
  private GL2Object oBag;

  ObjFarmer(AppRenderer renderer) {
    super(renderer);
    // The "body" of the model is the root; the tool meshes are found below it by name.
    GL2Object o = renderer.getObject(renderer, "stanley.obj", "body");
    this.object = o;

    try {
      o.installXobjects();
    } catch (Exception e) {
      e.printStackTrace();
    }

    oRake = object.getObject("rake");
    oSheers = object.getObject("sheers");
    oWaterCan = object.getObject("watercan");
    oWaterCanSpray = object.getObject("watercanspray");
    oShovel = object.getObject("shovel");
    oPickaxe = object.getObject("pickaxe");
    oAxe = object.getObject("axe");
    oThrowSeed = object.getObject("throwseed");
    oBag = object.getObject("bag");

    oThrowSeed.transparent = true;
    oWaterCanSpray.transparent = true;

    o.action = 1;
    o.priority = 10;
    o.enableChildHitTesting = true;

    ArrayList<GL2Object> uniqueChild = object.listChildrenToArray(null);
    ChunkObject.VirtualMem vobj = null;

    // One VirtualMem per unique child mesh, each holding the animated rotation vector that draw
    // copies onto that mesh.
    aniVirtualMem = new ChunkObject.VirtualMem[uniqueChild.size()];

    // Animation with one key point per child, each built from that child's own virtual-memory
    // vector, registered under "nullani".
    AniSequencer.AniSequence nullAni = new AniSequencer.AniSequence();
    nullAni.key = "nullani";
    nullAni.ani = new AniSequencer.AniSequencePoint[aniVirtualMem.length];
    nullAni.desiredTime = 0.4f;

    int count = -1;
    for (GL2Object objc : uniqueChild) {
      count++;
      vobj = new ChunkObject.VirtualMem();
      vobj.object = objc;
      vobj.ani = new GL2VectorAni();
      aniVirtualMem[count] = vobj;

      nullAni.ani[count] = new AniSequencer.AniSequencePoint(vobj.object.objname, getVirtualMemVector(vobj.object.objname), 0, 0, 0);

    }

    anis.put(nullAni.key, nullAni);

    renderer.aniSequencer.getAnimationFile(renderer, this, "stanley.ani");

    animationPlayLocal(renderer, "stand2", 1);

    renderer.handlerRegister(this);

  }

  /**
   * When the current animation has expired, it is cleared first so onAniComplete may start a new
   * one. If the task does not handle the completion, the chained next animation plays, using the
   * finished animation's desiredTime.
   */
  private void checkAnis(AppRenderer renderer) {
    AniSequencer.AniSequence ani;
    if (currentAni != null && currentAni.expires <= AppRenderer.TIME) {
      ani = currentAni;
      currentAni = null;
      if (!onAniComplete(renderer, ani.key) && ani.next != null) {
        animationPlayLocal(renderer, ani.next.key, ani.desiredTime);
      }
    }
  }

  /**
   * Spray and seed-throw effects are switched on by the end of "water20"/"seed10" and off by the
   * end of "water30"/"seed20". Returns whether the task object consumed the event, which stops the
   * automatic chain in checkAnis.
   */
  private boolean onAniComplete(AppRenderer renderer, String key) {
    boolean handled = false;

    if ("water20".equals(key)) {
      bWaterCanSpray = true;
    }

    if ("water30".equals(key)) {
      bWaterCanSpray = false;
    }

    if ("seed10".equals(key)) {
      bThrowSeed = true;
    }

    if ("seed20".equals(key)) {
      bThrowSeed = false;
    }

    Log.e("onAniComplete", key);

    if (taskObject != null) {
      handled = taskObject.onFarmerTask(renderer, this, taskObject, _EVENT_ON_ANIMATE, taskType, key, 0);
    }

    return handled;
  }

  /**
   * Sends _EVENT_ON_DESTROY to the old task before dropping it, and clears route and heading so
   * any walk in progress stops on the next frame.
   */
  public void clearJob(AppRenderer renderer) {
    animationPlayLocal(renderer, "stand2", 0.5f);
    if (taskObject != null) {
      taskObject.onFarmerTask(renderer, this, taskObject, _EVENT_ON_DESTROY, taskType, null, 0);
      taskObject = null;
    }
    heading = null;
    route = null;
    taskType = 0;
  }

  static final int _TASK_IDLE = 0;
  static final int _TASK_WATER = 1;
  static final int _TASK_SHEER = 2;
  static final int _TASK_GRAB = 3;
  static final int _TASK_RAKE = 4;
  static final int _TASK_SEED = 5;
  static final int _TASK_WALK = 6;
  static final int _TASK_PICKAXE = 7;
  static final int _TASK_SHOVEL = 8;
  static final int _TASK_AXE = 9;
  static final int _TASK_BAG = 10;
  static final int _TASK_PICKUP = 11;

  static final int _EVENT_ON_INIT = 1;
  static final int _EVENT_ON_DESTROY = 2;
  static final int _EVENT_ON_ANIMATE = 3;
  static final int _EVENT_ON_WALK = 4;

  public void setupJob(AppRenderer renderer, FarmerTaskObject taskObject, int taskType) {
    // Clearing first ends any previous task with its destroy event before the new one is
    // installed.
    clearJob(renderer);

    this.taskType = taskType;
    this.taskObject = taskObject;

    // The task may refuse on init; then clearJob runs again, so the refused task also gets
    // _EVENT_ON_DESTROY. On success at most one tool becomes visible; walk, grab, seed and pickup
    // show none.
    if (taskObject.onFarmerTask(renderer, this, taskObject, _EVENT_ON_INIT, taskType, null, 0)) {
      bWaterCan = taskType == _TASK_WATER;
      bSheers = taskType == _TASK_SHEER;
      bRake = taskType == _TASK_RAKE;
      bPickaxe = taskType == _TASK_PICKAXE;
      bShovel = taskType == _TASK_SHOVEL;
      bAxe = taskType == _TASK_AXE;
      bBag = taskType == _TASK_BAG;

      // Picks one of the five acknowledgement clips at random, played at volume 80.
      int s = (int) (Math.random() * sounds.length);
      renderer.sound.playSound(renderer, this, sounds[s], 80.0f);
    } else {
      this.clearJob(renderer);
    }

  }

  /**
   * Returns false only when no adjacent walkable cell, no closest cell or no route is found. With
   * adjacent set, the goal becomes the walkable neighbour closest to the farmer, while ox/oy/oz
   * keep the clicked spot for facing and distance.
   */
  public boolean walkTo(AppRenderer r, float x, float y, float z, boolean adjacent) {
    this.heading = null;
    this.routePointer = -1;
    this.route = null;
    animationPlayLocal(r, "stand2", 0.3f);
    GL2Vector res, p;

    float ox = x, oy = y, oz = z; // remember original points for adjacent check

    if (adjacent) {
      GL2Vector pos = getGlobalVector();
      GL2Vector[] adj = r.save.chunks.getAdjacentWalkeable(r, x, y, z);
      if (adj == null)
        return false;
      Log.e("beta", adj.length + " adjacent count");
      res = r.save.chunks.getClosestVector(pos.x, pos.y, pos.z, adj, true);
      if (res == null)
        return false;
      Log.e("beta", "found adjacent:" + x + "," + y + "," + z);
      x = res.x;
      y = res.y;
      z = res.z;
    }

    p = getGlobalVector();
    // Squared distance from the farmer to the original target, not to the chosen neighbour.
    float d = GL2Vector.lengthSquared(ox, oy, oz, p.x, p.y, p.z);

    Log.e("beta", "distance:" + d);

    // Already in reach (within 0.9 when adjacent, 0.1 otherwise): no route is built; the farmer
    // only turns to the target and the task gets _EVENT_ON_WALK at once.
    if ((adjacent && (float) Math.sqrt(d) < 0.9f) || (!adjacent && (float) Math.sqrt(d) < 0.1f)) {
      if (taskObject != null) {
        faceTo(r, new GL2Vector(ox, oy, oz));
        taskObject.onFarmerTask(r, this, taskObject, _EVENT_ON_WALK, taskType, null, d);
      }
    } else {
      GL2Vector[] route = getRoute(r, x, y, z);

      if (route == null)
        return false;

      // The final waypoint moves 0.4 towards the original target on each axis where they differ,
      // e.g. x 4 with ox 5 becomes 4.4; equal coordinates stay put.
      if (adjacent) {
        // push the last point to outside the range of the object.
        if (route[route.length - 1].x < ox) {
          route[route.length - 1].x = (float) (route[route.length - 1].x + 0.4);
        } else if (route[route.length - 1].x > ox) {
          route[route.length - 1].x = (float) (route[route.length - 1].x - 0.4);
        }

        if (route[route.length - 1].y < oy) {
          route[route.length - 1].y = (float) (route[route.length - 1].y + 0.4);
        } else if (route[route.length - 1].y > oy) {
          route[route.length - 1].y = (float) (route[route.length - 1].y - 0.4);
        }
      }

      // A one-point route starts at index 0; longer routes skip the first point.
      setRoute(r, route, route.length == 1 ? 0 : 1);
    }

    return true;
  }

  private GL2Vector[] getRoute(AppRenderer r, float x, float y, float z) {
    // The route is searched for renderer.farmer, not for this instance.
    GL2Vector[] route = r.save.chunks.getWalkeableRoute(r, r.farmer, x, y, z);
    if (route == null) {
      Log.e("beta", "no walkeable route");
    }

    return route;

  }

  private void setRoute(AppRenderer renderer, GL2Vector[] route, int pointer) {
    this.route = route;
    this.routePointer = pointer;
    if (this.route != null) {
      this.animationPlayLocal(renderer, "walk10", 0.3f);
    }
  }

  /**
   * Time in ms of the next bush-spawn attempt; -1 makes the first frame try.
   */
  private long randomBush = -1;

  @Override
  public void onHandle(AppRenderer renderer, float STEP) {

    checkAnis(renderer);

    // Every 30 s, picks a random column within ±10 of the farmer. If that column is owned, its top
    // block's value divided by 5 is 2 or 3, and no ObjBushes stands on it, a bush at scale 0.1 is
    // placed there. The timer resets whether or not a bush was placed.
    if (randomBush < AppRenderer.TIME) {
      GL2Vector v = getGlobalVector();
      if (v != null) {
        float x = (float) (v.x + Math.random() * 20 - 10);
        float y = (float) (v.y + Math.random() * 20 - 10);
        if (renderer.save.chunks.getOwner(Math.round(x), Math.round(y))) {
          long z = renderer.save.chunks.getMaxZ(Math.round(x), Math.round(y));
          byte b = (byte) (renderer.save.chunks.globalGetC(Math.round(x), Math.round(y), z) / 5);
          if (b == 2 || b == 3) {
            boolean found = false;
            ArrayList<ChunkObject> result = new ArrayList<ChunkObject>();
            renderer.save.chunks.globalGetObjects(this, Math.round(x), Math.round(y), z + 1, result);
            for (ChunkObject o : result) {
              if (o instanceof ObjBushes) {
                found = true;
                break;
              }
            }
            if (!found) {
              ObjBushes bush = new ObjBushes(renderer);
              bush.scale = 0.1f;
              renderer.save.chunks.globalSetObject(x, y, z + 1, bush);
            }
          }
        }
      }
      randomBush = AppRenderer.TIME + 30 * 1000;
    }

    if (route != null) {

      // move vertically towards targetZ
      if (targetZ != -1) {
        GL2Vector mypos = getGlobalVector();
        float t = 0.1f;
        float STEP2 = 0.01f;
        if (mypos.z + t < targetZ)
          mypos.z += STEP2;
        else if (mypos.z - t > targetZ)
          mypos.z -= STEP2 * 5;
        else {
          animationPlayLocal(renderer, "walk10", 0.3f);
          mypos.z = targetZ;
          targetZ = -1;
        }

        renderer.save.chunks.globalSetObject(mypos.x, mypos.y, mypos.z, this);
      }

      // A fresh heading is built once per waypoint, from the current position to
      // route[routePointer].
      if (heading == null) {
        // setup position check vectors
        GL2Vector mypos = getGlobalVector();
        GL2Vector tpos = route[routePointer];
        nextCliff = renderer.save.chunks.globalGet(Math.round(tpos.x), Math.round(tpos.y), (long) tpos.z) > 0;

        heading = GL2Vector.Subtract(tpos, mypos);
        heading.normalize();
        heading.divide(50);

      } else if (targetZ == -1) {
        GL2Vector mypos = getGlobalVector();
        GL2Vector tpos = route[routePointer];

        // check if we are close to target position
        float dsqr = GL2Vector.lengthSquared(mypos.x, mypos.y, 0, tpos.x, tpos.y, 0);

        // The bearing is recomputed each frame; the farmer moves only on frames where rotateZ
        // already equals it, so he turns in place before walking.
        targetAngle = GL2Vector.getAngleNorm(GL2Vector.getAngle(mypos.x, tpos.x, mypos.y, tpos.y) - 90);

        if (targetAngle == rotateZ) {
          // Arrival means within 0.1 in the XY plane. The pointer then advances, the walk ends
          // after the last point, and the task gets _EVENT_ON_WALK for every waypoint reached.
          if (dsqr < 0.1f && (float) Math.sqrt(dsqr) < 0.1f) {

            this.routePointer = this.routePointer + 1;

            if (this.routePointer > route.length - 1) {
              animationPlayLocal(renderer, "stand2", 0.5f);
              route = null;
            }
            heading = null;

            if (taskObject != null) {
              taskObject.onFarmerTask(renderer, this, taskObject, _EVENT_ON_WALK, taskType, null, dsqr);
            }
          } else {
            long cx = Math.round(mypos.x);
            long cy = Math.round(mypos.y);
            long cz = (long) mypos.z - 1;

            // faster walking on chunk type 14
            if (renderer.save.chunks.globalGet(cx, cy, cz + 1) == Chunk._G_PATH) {
              STEP = 1.5f;
            }

            // A step never passes the waypoint, however long the frame was.
            float step = Math.min(STEP, (float) Math.sqrt(dsqr) * 50);
            mypos.add(heading.x * step, heading.y * step, 0);

            cx = Math.round(mypos.x);
            cy = Math.round(mypos.y);

            // Searches upward for a walkable block, at most two levels above the starting one.
            if (!Chunk.isVortexWalkeable(renderer.save.chunks.globalGet(cx, cy, cz))) {
              cz = cz + 1;
              if (!Chunk.isVortexWalkeable(renderer.save.chunks.globalGet(cx, cy, cz))) {
                cz = cz + 1;
              }
            }

            byte b = renderer.save.chunks.globalGet(cx, cy, (byte) cz - 1);

            // Ground height at the new position is the level plus the block's micro offset at that
            // point.
            float z = cz + Chunk.GetMicroOffsetZ(b, mypos.x, mypos.y);

            float t = 0.2f;
            // A rise of more than 0.2 starts a climb. Its animation time is 0.6 - (0.5 + (z_now -
            // z_ground)) = 0.1 + rise, e.g. a 0.5 rise plays for 0.6. A drop of more than 0.2 sets
            // targetZ with the stand pose; smaller differences snap straight to the ground.
            if (mypos.z + t < z) {
              targetZ = z;
              animationPlayLocal(renderer, "climb", 0.6f - (0.5f + (mypos.z - z)));
            } else if (mypos.z - t > z) {
              targetZ = z;
              animationPlayLocal(renderer, "stand2", 0.5f);
            } else {
              mypos.z = z;
            }

            renderer.save.chunks.globalSetObject(mypos.x, mypos.y, mypos.z, this);
          }
        }
      }
    }

    // Turns by 5*STEP degrees per frame in the direction of the signed angle difference, then
    // snaps and clears targetAngle once within one step.
    if (this.targetAngle != -1 && this.rotateZ != this.targetAngle) {
      // easing towards destination.
      float difAngle = GL2Vector.getAngleDiff(this.targetAngle, this.rotateZ);
      float rotateSpeed = 5 * STEP;

      if (difAngle > rotateSpeed) {
        rotateZ = rotateZ + rotateSpeed;
      } else if (difAngle < -rotateSpeed) {
        rotateZ = rotateZ - rotateSpeed;
      } else {
        this.rotateZ = this.targetAngle;
        this.targetAngle = -1.0f;
      }

    }

  }

  @Override
  public void draw(AppRenderer renderer) {

    oRake.visible = bRake;
    oSheers.visible = bSheers;
    oWaterCan.visible = bWaterCan;
    oPickaxe.visible = bPickaxe;
    oShovel.visible = bShovel;
    oAxe.visible = bAxe;
    oBag.visible = bBag;
    oWaterCanSpray.visible = bWaterCanSpray;
    oThrowSeed.visible = bThrowSeed;

    // Each child's rotation is replaced by its animated vector, so the animation system drives the
    // pose.
    object.parentClass = this;

    for (int i = 0; aniVirtualMem != null && i < aniVirtualMem.length; i++) {
      aniVirtualMem[i].object.rotate = aniVirtualMem[i].ani;
    }

    // The root's animated z rotation is zeroed so that rotateZ alone decides which way the farmer
    // faces.
    if (object.rotate instanceof GL2VectorAni) {
      ((GL2VectorAni) object.rotate).aniz = 0;
    }
    object.rotate.z = rotateZ;

    super.draw(renderer);

  }

  /**
   * Only sets the goal angle; the actual turn happens over later frames in onHandle.
   */
  public void faceTo(AppRenderer r, GL2Vector tpos) {
    GL2Vector mypos = getGlobalVector();
    targetAngle = GL2Vector.getAngleNorm(GL2Vector.getAngle(mypos.x, tpos.x, mypos.y, tpos.y) - 90);
  }

  @Override
  public boolean onTouch3d(GL2Renderer renderer, GL2Input.GestureEvent event) {
    // Returns false, so the touch is not consumed.
    animationPlayLocal((AppRenderer) renderer, "walk", 0.5f);
    return false;
  }

  private boolean nextCliff = false;
  private float targetZ = -1;

  @Override
  public void load(AppRenderer renderer, SaveSystem saveSystem, XmlRapidParser.Node node) throws Exception {
    bWaterCan = Boolean.parseBoolean(node.getNamedAttribute("watercan"));
    bRake = Boolean.parseBoolean(node.getNamedAttribute("rake"));
    bSheers = Boolean.parseBoolean(node.getNamedAttribute("sheers"));
    // The spawn timer is stored as time remaining, e.g. 12000 saved means TIME + 12000 after
    // loading. Only the watering can, rake and shears flags are persisted.
    randomBush = Long.parseLong(node.getNamedAttribute("randombush")) + AppRenderer.TIME;
    super.load(renderer, saveSystem, node);
    // A loaded farmer becomes the renderer's farmer.
    renderer.farmer = this;

  }

  @Override
  public void save(AppRenderer renderer, SaveSystem save) throws Exception {
    save.writeData("<objfarmer watercan='" + bWaterCan + "' rake='" + bRake + "' sheers='" + bSheers + "' randombush='" + (randomBush - AppRenderer.TIME) + "'>");
    super.save(renderer, save);
    save.writeData("</objfarmer>");
  }

  private static final int[] sounds = { R.raw.malealright, R.raw.maleok, R.raw.malerightaway, R.raw.maleyes, R.raw.maleyessir };

}
