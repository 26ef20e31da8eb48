/*
 * Simulates one farm chicken that lives in the chunk world: it wanders around owned ground near
 * the farmer, eats where it was fed, gets hungry, falls sick, lays eggs and dies of starvation,
 * leaving feathers behind. Each frame, onHandle calls grow about once a second to advance the
 * hunger, food and egg counters, then checkAnis, then picks or follows a walk target. While the
 * game is closed, processSleepTime replays one grow per second. Egg laying and feeding cross
 * between methods through the layEgg and offlinePlaceEgg flags, the "layegg20" animation step and
 * the foodPos spot set by the farmer's seed animation.
 */
package hma.farmcraft;

import android.opengl.Matrix;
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

public class ObjChicken extends ChunkObject implements SaveSystem.Saveable, AniSequencer.SequenceObject, FarmerTaskObject, GL2Input.GL2InputEventHandler, AppRenderer.BackgroundHandler, ShadowEngine.ProcessSleep {

    /**
     * Ground position the chicken is walking to; null while it stands, and keeping it null stops
     * new targets from being picked.
     */
    private GL2Vector target = null;
    public float food = 0;
    /**
     * Spot where the farmer scattered seed; null once the food is used up, and it decides whether
     * arriving plays "eat" or "stand".
     */
    private GL2Vector foodPos = null;
    public float hunger = 0;
    public float egg = 0;
    private long expire = -1;       //time to find a new path
    private float rotateZ = 0;              //current rotation
    /**
     * Set by load and cleared at the start of the next onHandle, so grow never removes a starved
     * chicken in between.
     */
    private boolean postLoadRequired = false;
    private boolean walking = false;
    /**
     * Heading still to turn to, in degrees; -1 means no turn is pending.
     */
    private float targetAngle = -1;
    private long lastGrown = -1;
    private boolean offlinePlaceEgg = false;
    private boolean sick = false;
    private boolean layEgg = false;
    private ObjPin objPin = null;


    public ObjChicken(AppRenderer renderer) {
        super(renderer);

        object = renderer.getObject(renderer, "chicken.obj", "body");
        object.action = 1;
        object.priority = 10;
        object.rotate = new GL2Vector();


        try {
            object.installXobjects();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //setup the virtual memory with references so we don't have to search every frame
        ArrayList<GL2Object> objects = object.listChildrenToArray(null);

        // One slot per part of the model, so animation values reach each part by index without a
        // name search every frame.
        aniVirtualMem = new VirtualMem[objects.size()];

        //create null base animation so it doesn't have to set the correct values
        AniSequencer.AniSequence nullAni = new AniSequencer.AniSequence();
        nullAni.key = "nullani";
        nullAni.ani = new AniSequencer.AniSequencePoint[aniVirtualMem.length];
        nullAni.desiredTime = 0.4f;


        // Each part gets its own animation vector, and nullAni stores a zero key point for that
        // part's vector.
        for (int i = 0; i < aniVirtualMem.length; i++) {
            aniVirtualMem[i] = new VirtualMem();
            aniVirtualMem[i].object = objects.get(i);

            //reset each part
            aniVirtualMem[i].ani = new GL2VectorAni();

            //setup base ani item

            nullAni.ani[i] = new AniSequencer.AniSequencePoint(aniVirtualMem[i].object.objname, getVirtualMemVector(aniVirtualMem[i].object.objname), 0, 0, 0);

        }

        anis.put(nullAni.key, nullAni);

        //load animations
        renderer.aniSequencer.getAnimationFile(renderer, this, "chicken.ani");

        animationPlayLocal(renderer, "stand", 0.5f);

        //handler
        renderer.handlerRegister(this);

    }


    @Override
    public boolean onTouch3d(GL2Renderer renderer, GL2Input.GestureEvent event) {
        AppRenderer r = (AppRenderer) renderer;


        // The touch only opens the info form while "Walk" is the selected quick-access entry; it
        // always returns true, consuming the gesture.
        if ("Walk".equals(r.inventory.quickAccess.getSelName())) {
            r.form = new FormInfo(r, this);
        }

        return true;
    }

    @Override
    public void onHandle(AppRenderer renderer, float speed) {
        postLoadRequired = false;


        // The offline egg flag is set by grow during sleep processing; the egg goes one block
        // above the chicken.
        if (offlinePlaceEgg) {
            offlinePlaceEgg = false;
            GL2Vector v = getGlobalVector();
            renderer.save.chunks.globalSetObject(v.x, v.y, v.z + 1, new ObjPickup(renderer, "egg"));
        }


        // With lastGrown at -1, milis is TIME + 1, never -1, so a live grow always takes the
        // animated egg path, not the offline one.
        if (lastGrown == -1 || lastGrown + 1000 < renderer.TIME) {
            grow(renderer, renderer.shadows.day, renderer.TIME - lastGrown);
            // A chicken that starved was removed there, so it no longer walks.
            if (parent == null) return;
        }

        checkAnis(renderer);

        //scan - put in a thread?
        if (target == null && renderer.farmer != null && !layEgg) {
            int tries = 0;
            GL2Vector v = renderer.farmer.getGlobalVector();

            if (foodPos != null && hunger > 0.1f) {
                //walk to food
                target = foodPos.clone();
                // Jitter of ±0.25 on x and y spreads several chickens around the same seed spot; z
                // is put one block above the top solid block.
                target.x += (float) (Math.random() * 0.5 - .25);
                target.y += (float) (Math.random() * 0.5 - .25);
                target.z = renderer.save.chunks.getMaxZ(Math.round(target.x), Math.round(target.y)) + 1;
            } else if (v != null && !sick) {


                //pick a random owned spot near the farmer
                while (tries++ < 100) {
                    int ox = (int) ((Math.random() * 100) - 50);
                    int oy = (int) ((Math.random() * 100) - 50);

                    if (renderer.save.chunks.getOwner(Math.round(v.x) + ox, Math.round(v.y) + oy)) {
                        target = new GL2Vector(Math.round(v.x) + ox, Math.round(v.y) + oy, 0);
                        target.z = renderer.save.chunks.getMaxZ(Math.round(target.x), Math.round(target.y)) + 1;
                        tries = 1000;
                    }
                }
            }
            if (target != null) {
                sick = false;
                //walk towards target
                GL2Vector v2 = getGlobalVector();
                // The target lasts 2000 ms; after that it is cleared and the next frame picks a
                // new one.
                expire = renderer.TIME + 2000;
                walking = true;
                animationPlayLocal(renderer, "walk", 0.5f);
                targetAngle = GL2Vector.getAngle(v2.x, target.x, v2.y, target.y);
            }
        }

        if (target != null) {
            GL2Vector v = getGlobalVector();

            GL2Vector difference = new GL2Vector(v.x - target.x, v.y - target.y, 0);
            float dist = difference.lengthSquared();

            difference.normalize();

            // Normalizing and then dividing by -100 gives a step of 0.01 towards the target on
            // each call, whatever the frame speed.
            difference.divide(-100);

            if (targetAngle != -1 && targetAngle != rotateZ) {


                float difAngle = GL2Vector.getAngleDiff(targetAngle, rotateZ);
                // Turning is 5 × speed degrees per call, in the sign of the angle difference; for
                // example, a 30° difference at speed 1 takes six calls, and the last step snaps to
                // targetAngle.
                float rotateSpeed = 5 * speed;

                if (difAngle > rotateSpeed) {
                    rotateZ += rotateSpeed;
                } else if (difAngle < -rotateSpeed) {
                    rotateZ -= rotateSpeed;
                } else {
                    rotateZ = targetAngle;
                    targetAngle = -1;
                }

                rotateZ = GL2Vector.getAngleNorm(rotateZ);
            }


            v.add(difference);

            difference.set(v.x - target.x, v.y - target.y, 0);
            float dist2 = difference.lengthSquared();

            // Arrival is found by overshoot: if the step made the squared distance larger, the
            // chicken passed the target, so it is not moved this call.
            if (dist < dist2) {
                //chicken reached target
                if (walking) {
                    walking = false;
                    if (foodPos == null) {
                        animationPlayLocal(renderer, "stand", 0.5f);
                    } else {
                        animationPlayLocal(renderer, "eat", 0.5f);
                        // Each arrival at food uses up 0.3 food and takes away 0.4 hunger.
                        food -= 0.3f;
                        hunger -= 0.4f;
                    }
                }
                v = null;
            }

            if (v != null) {
                // The height snaps to the top block plus its micro offset, so the chicken follows
                // slopes; globalSetObject then moves it in the chunk data.
                v.z = renderer.save.chunks.getMaxZ(Math.round(v.x), Math.round(v.y));
                byte b = renderer.save.chunks.globalGet(Math.round(v.x), Math.round(v.y), (long) v.z);
                v.z += Chunk.GetMicroOffsetZ(b, v.x, v.y) + 1;

                renderer.save.chunks.globalSetObject(v.x, v.y, v.z, this);
            }

            if (expire < renderer.TIME) {
                target = null;
            }

            // The feed pin is moved with the chicken, onto the same position.
            if (objPin != null && v != null) {
                renderer.save.chunks.globalSetObject(v.x, v.y, v.z, objPin);
            }
        }


    }


    @Override
    public void processSleepTime(AppRenderer renderer, boolean day, long seconds) {


        // One grow per slept second, passing -1 so that eggs go through offlinePlaceEgg instead of
        // animating.
        for (int i = 0; i < seconds; i++) {
            grow(renderer, day, -1);

            if (food > 0 && hunger > .1f) {
                food -= 1f / 14400;  //4 hours
                hunger -= 1f / 14400;

                if (egg > 1.1f) {
                }
            }

        }
    }

    @Override
    public void remove(AppRenderer renderer) {
        // Unregistering first stops onHandle being called on a chicken already taken out of the
        // chunks.
        renderer.handlerRemove(this);
        super.remove(renderer);

    }

    public void grow(AppRenderer renderer, boolean day, long milis) {

        // Each call adds 1.5/43200 hunger, about 1.5 per 12 hours at one call a second. Above 3
        // the chicken drops 5 feathers and removes itself; above 1 with no food it turns sick
        // once.
        if (foodPos == null) food = 0;

        hunger += 1.5f / 43200;
        if (!postLoadRequired && hunger > 3) {
            GL2Vector v = getGlobalVector();
            ObjPickup p = new ObjPickup(renderer, "feather");
            p.quantity = 5;
            renderer.save.chunks.globalSetObject(v.x, v.y, v.z, p);

            remove(renderer);
        } else if (hunger > 1 && !sick && food <= 0) {
            sick = true;
            animationPlayLocal(renderer, "sick", 2);
        }


        //graze
        food -= 3f / 43200;           //12 hours
        if (food < 0) {
            foodPos = null;
            food = 0;
        }

        lastGrown = renderer.TIME;

        // Egg progress only builds while hunger is below 1, at 1/3600 per call, so about an hour
        // of calls lays one egg. Sleep processing uses a threshold of 1.1, live play 1.0.
        if (hunger < 1) {

            egg += 1f / 3600;      //1 hour


            if (milis == -1 && egg > 1.1f) {
                //offline: place the egg on the next handle call
                offlinePlaceEgg = true;
                egg = 0;
            } else if (milis != -1 && egg > 1.0f) {
                egg = 0;
                // layEgg blocks new targets until checkAnis sees the "layegg20" step end and
                // places the egg.
                layEgg = true;
                target = null;
                animationPlayLocal(renderer, "layegg", 3.0f);
            }
        }
    }

    private void checkAnis(AppRenderer renderer) {
        // When the current animation expires, the egg step spawns its egg and any chained next
        // animation starts with the old desiredTime.
        if (currentAni != null && currentAni.expires <= renderer.TIME) {
            AniSequencer.AniSequence oldAni = currentAni;
            currentAni = null;

            if (oldAni.key.equals("layegg20")) {

                //new egg
                GL2Vector v = getGlobalVector();
                renderer.save.chunks.globalSetObject(v.x, v.y, v.z, new ObjPickup(renderer, "egg"));

                layEgg = false;

            }

            if (oldAni.next != null) animationPlayLocal(renderer, oldAni.next.key, oldAni.desiredTime);

        }
    }

    @Override
    public void draw(AppRenderer renderer) {


        // Each part's rotation is pointed at its animation vector, so sequencer updates show up
        // without copying.
        for (int i = 0; aniVirtualMem != null && i < aniVirtualMem.length; i++) {
            aniVirtualMem[i].object.rotate = aniVirtualMem[i].ani;
        }

        // The feed pin is kept up to date even when the chicken is not visible: it shows while
        // hunger is above 0.7 and no food is left.
        if (hunger > 0.7f && food <= 0) {
            if (objPin == null) {
                objPin = new ObjPin(renderer, this, -1);//hover above object

            }
            objPin.setType(ObjPin._TYPE_FEED);
        } else if (objPin != null) {
            objPin.remove(renderer);
            objPin = null;
        }


        if (!visible) return;

        if (object != null) {
            renderer.matrixPush();
            // Chunk coordinates become scene units at 0.2 per x/y and 0.1 per z, with a 0.45 drop
            // so the model sits on the block.
            Matrix.translateM(renderer.activeMatrix, 0, x * 0.2f, y * 0.2f, (z - 0.45f) * 0.1f);
            Matrix.rotateM(renderer.activeMatrix, 0, rotateZ, 0, 0, 1);
            object.parentClass = this;
            object.draw(renderer);


            renderer.matrixPop();


        }
    }

    @Override
    public void save(AppRenderer renderer, SaveSystem save) throws Exception {

        // A null foodPos is written as the text "null" by string concatenation, which load checks
        // for.
        save.writeData("<objchicken hunger='" + hunger + "' food='" + food + "' foodpos='" + foodPos + "' egg='" + egg + "'>");
        super.save(renderer, save);
        save.writeData("</objchicken>");
    }

    @Override
    public void load(AppRenderer renderer, SaveSystem saveSystem, XmlRapidParser.Node n) throws Exception {

        postLoadRequired = true;

        //from map data
        egg = Float.parseFloat(n.getNamedAttribute("egg"));
        hunger = Float.parseFloat(n.getNamedAttribute("hunger"));
        food = Float.parseFloat(n.getNamedAttribute("food"));

        String sFoodPos = n.getNamedAttribute("foodpos");
        if (!"null".equals(sFoodPos)) {
            foodPos = new GL2Vector(sFoodPos);
        }


        super.load(renderer, saveSystem, n);

        // Loaded chickens are added to the shadow engine's sleep list, so processSleepTime covers
        // the time the game was closed.
        renderer.shadows.sleepObject.add(this);
    }

    @Override
    public boolean onFarmerTask(AppRenderer renderer, ObjFarmer farmer, FarmerTaskObject requester, int event, int task, String valueString, double value) {
        boolean jobComplete = false;

        switch (event) {
            case ObjFarmer._EVENT_ON_ANIMATE:
                Log.e("beta", "anim:" + valueString + ", food:" + food);
                // On the farmer's "seed20" step, food lands one unit from the farmer towards the
                // chicken and food rises by 0.6. Starting from 0 it reaches 0.6, then 1.2, so the
                // second throw ends the job.
                if ("seed20".equals(valueString)) {
                    foodPos = farmer.getGlobalVector().clone();
                    GL2Vector diff = GL2Vector.Subtract(getGlobalVector(), foodPos);
                    diff.normalize();
                    foodPos.add(diff.x, diff.y, 0);


                    food += 0.6f;
                    if (food > 1) {

                        farmer.animationPlayLocal(renderer, "stand2", 0.5f);
                        farmer.clearJob(renderer);

                        jobComplete = true;
                    }
                }
                break;
            case ObjFarmer._EVENT_ON_INIT:
                // Seeding makes the farmer face the chicken and play "seed"; any other task turns
                // the chicken into 5 feathers in the inventory.
                if (task == ObjFarmer._TASK_SEED) {
                    //animate feed
                    farmer.faceTo(renderer, getGlobalVector());
                    farmer.animationPlayLocal(renderer, "seed", 0.5f);
                    jobComplete = true;
                } else {
                    renderer.inventory.add(renderer, "feather", 5);
                    remove(renderer);
                }
                break;
        }
        return jobComplete;
    }

}
