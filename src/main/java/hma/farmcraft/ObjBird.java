/*
 * A crow that steers itself toward a target point on each `onHandle` call. It lands on ripening
 * crops to eat them, or on flat ground near the farmer, and flees from the farmer when disturbed.
 * The constructor registers it with the renderer and `remove` unregisters it. The fields `target`,
 * `dropping`, `scared`, `speed`, `aniSpeed`, `lastRested` and `food_source` carry the flight state
 * between calls. Touching the bird queues a farmer job. `onFarmerTask` then throws a voxel at the
 * "throw10" frame and scares the bird at "throw20".
 */
package hma.farmcraft;

import android.widget.Toast;

import hma.chunkengine.AniSequencer;
import hma.chunkengine.Chunk;
import hma.chunkengine.ChunkManager;
import hma.chunkengine.ChunkObject;
import hma.chunkengine.Voxel;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Vector;
import hma.gameengine.GL2VectorAni;
import hma.gameengine.XmlRapidParser;

import java.util.ArrayList;

public class ObjBird extends ChunkObject implements SaveSystem.Saveable, AniSequencer.SequenceObject, GL2Input.GL2InputEventHandler, FarmerTaskObject, AppRenderer.BackgroundHandler {
    
    /**
     * True while descending onto a chosen landing point; this replaces the fixed climb and sink
     * rates with a computed glide slope and tightens the arrival distance from 1.0 to 0.2.
     */
    private boolean dropping = false;
    /**
     * Set while fleeing: it raises the turn limit from 2.5 to 7.0 and stops the altitude logic
     * from replacing the flee animation speed; it is cleared when a new wander point is picked.
     */
    private boolean scared = false;
    private float heading_angle = 0.0f; 
    private float speed = 0.02f;
    private float tilt = 0.0f;
    /**
     * Time before which no new landing is chosen; while the bird sits with a null target, it is
     * also the time it takes off. A value of -1 counts as already passed.
     */
    private long lastRested = -1l;
    /**
     * Time of the last scare by a thrown voxel; a landing is only chosen more than 60 s after it.
     */
    private long lastScared = -1l;
    /**
     * Extra tilt and yaw for the model, added to its rotation only for the duration of `draw`.
     */
    private GL2Vector private_rotate = new GL2Vector();
    private ObjPlant food_source = null;
    /**
     * Current "fly" animation speed; it is compared before replaying so the animation only
     * restarts when the speed actually changes.
     */
    private float aniSpeed = 0.25f;
    private GL2Vector heading;
    /**
     * Point being flown to; null means the bird has landed or was reset and is waiting for
     * `lastRested`.
     */
    private GL2Vector target;
    
    public ObjBird( final AppRenderer r ) {
        super( r );
        object = r.getObject(r, "crow.obj", "body");
        try {
            // A failure here is only printed, and construction carries on with the object as
            // loaded.
            object.installXobjects();
        } catch (Exception e) {
            e.printStackTrace();
        }
        object.action = 1;
        object.priority = 10;
        object.parentClass = this;

        // One `VirtualMem` per child of the model, each with its own `GL2VectorAni`; `draw` copies
        // these into the children's rotations.
        ArrayList<GL2Object> objects = object.listChildrenToArray(null);
        aniVirtualMem = new VirtualMem[objects.size()];
        // Neutral sequence keyed "nullani", holding one all-zero point per child with a desired
        // time of 0.4.
        AniSequencer.AniSequence nullAni = new AniSequencer.AniSequence();
        nullAni.key = "nullani";
        nullAni.ani = new AniSequencer.AniSequencePoint[aniVirtualMem.length];
        nullAni.desiredTime = 0.4f;

        for( int i = 0; i < aniVirtualMem.length; i++ ) {
            VirtualMem ani = new VirtualMem();
            ani.object = objects.get(i);
            ani.ani = new GL2VectorAni();
            aniVirtualMem[i] = ani;
            nullAni.ani[i] = new AniSequencer.AniSequencePoint(  aniVirtualMem[i].object.objname, 
                                                    getVirtualMemVector(aniVirtualMem[i].object.objname), 0.0f, 0.0f, 0.0f );
        }
        anis.put(nullAni.key, nullAni);
        // Loads the crow's named sequences, then starts the bird flying at the default speed of
        // 0.25.
        r.aniSequencer.getAnimationFile(r, this, "crow.ani");
        animationPlayLocal(r, "fly", aniSpeed );
        
        heading = new GL2Vector(0.0f, 0.0f, 0.0f);
        // Non-null starting target, so the bird begins in flight instead of waiting to take off.
        target = new GL2Vector(20.0f, 20.0f, 10.0f);
        private_rotate = new GL2Vector();
        r.handlerRegister(this);
        // Delays the first landing attempt by 5 s after creation.
        lastRested = r.TIME + 5000;
    }
    
    public void onHandle(final AppRenderer r, final float frame_speed) {
        checkAnis(r);
        if( target != null ) {        
            final GL2Vector p = getGlobalVector();
            // Forward step of `speed * frame_speed` along x, turned to `heading_angle` at the
            // rotate2 call; for example 0.02 × 1 moves 0.02 units per call.
            heading.set( speed * frame_speed, 0.0f, 0.0f );
            

            if( dropping == true ) {
                final float zdiff = target.z - p.z;

                // Glide slope: `time` is the number of steps needed to cover the horizontal
                // distance, so `zdiff / time` per step reaches the target height on arrival. For
                // example, 2 units at 0.02 per step is 100 steps, and a 5-unit drop gives -0.05
                // per step.
                final float xydist = (float)Math.sqrt(GL2Vector.lengthSquared( p.x, p.y, 0.0f, target.x, target.y, 0.0f));
                final float time = xydist / (speed * frame_speed);
                heading.z = zdiff / time;
            }

            GL2Vector.rotate2( heading, heading_angle, 0.0f, 0.0f, 1.0f );
            p.add(heading);

            // normal z control
            if( dropping == false ) {
                // Outside a ±1 band around the target height, the bird sinks at 0.01 or climbs at
                // 0.03 per frame unit. The fly animation runs at 5.0 when sinking, 0.15 when
                // climbing and 0.25 when level, unless the bird is scared.
                if( target.z < p.z - 1.0f ) {
                    p.z -= 0.01f * frame_speed;
                    if( scared ==  false && aniSpeed != 5.0f) {
                        aniSpeed = 5.0f;
                        animationPlayLocal(r, "fly", aniSpeed );
                    }
                } 
                else if( target.z > p.z + 1.0f ) {
                    p.z += 0.03f * frame_speed;
                    if( scared == false && aniSpeed != 0.15f ) {
                        aniSpeed = 0.15f;
                        animationPlayLocal(r, "fly", aniSpeed );
                    }
                }
                else {
                    if( scared == false && aniSpeed != 0.25f ) {
                        aniSpeed = 0.25f;
                        animationPlayLocal(r, "fly", aniSpeed );
                    }
                }
            }

            // lift out of any solid block
            final byte b = r.save.chunks.globalGet( Math.round( p.x ), Math.round( p.y ), (long)p.z );
            // x and y are rounded but z is truncated; every call inside a non-empty block lifts
            // the bird another 0.1 until it is clear.
            if( b != Chunk._G_NONE ) {
                p.z += 0.1f;
            }

            // If the position cannot be placed, the bird is put at (3,3,10) with a null target, so
            // it waits for `lastRested` and then takes the flee branch.
            if( !r.save.chunks.globalSetObject( p.x, p.y, p.z, this )) {
                // move to a clear space...
                p.set(3.0f, 3.0f, 10.0f);
                r.save.chunks.globalSetObject( p.x, p.y, p.z, this );   
                target = null;
            }
            else {

                // Both angles get +90 so they are compared in the same frame; `getAngleDiff` gives
                // a signed gap.
                final float target_angle = GL2Vector.getAngle(p.x, target.x, p.y, target.y) + 90.0f;
                final float diff_angle = GL2Vector.getAngleDiff(target_angle, heading_angle + 90.0f);

                final float d = (float) Math.sqrt(GL2Vector.lengthSquared( p.x, p.y, 0.0f, target.x, target.y, 0.0f));
                // The turn limit per call shrinks with distance, which is capped at 8. Far away
                // the limit is 2.5/8 = 0.3125 degrees; at d = 2 it is 1.25; below 1 unit it
                // exceeds 2.5.
                final float max_rot = ( (scared ? 7.0f : 2.5f) / (d > 8.0f ? 8.0f : d));


                // Turning builds tilt by 1 per call up to ±15. Once within the limit, the heading
                // snaps to the target and the tilt eases back toward zero by 1 per call, stopping
                // inside ±1.
                if( diff_angle > max_rot ) {
                    heading_angle += max_rot;
                    if( (tilt += 1.0f) > 15.0f ) {
                        tilt = 15.0f;
                    }
                } else if( diff_angle < -max_rot ) {
                    heading_angle -= max_rot;
                    if( (tilt -= 1.0f) < -15.0f ) {
                        tilt = -15.0f;
                    }
                }
                else {
                    if( tilt > 1.0f ) {
                        tilt -= 1.0f;
                    }
                    else if( tilt < -1.0f ) {
                        tilt += 1.0f;
                    }
                    heading_angle += diff_angle;
                }

                private_rotate.set(0.0f, tilt, heading_angle + 90.0f);

                // Arrival radius is 1.0 in normal flight and 0.2 when landing.
                if( (dropping == false && d < 1.0f) || 
                    (dropping == true && d < 0.2f )) {

                    // Landed: the bird eats if it has a crop, otherwise it stands. The null target
                    // keeps it on the ground for 2 to 32 s.
                    if( dropping == true ) {
                        if( food_source != null ) {
                            animationPlayLocal(r, "eat", 0.2f );
                            r.sound.playSound(r, this, R.raw.crow, 70.0f);
                            r.notify.showNotification(r, food_source.item.tb, "Crow eating crop", 10 * 1000, food_source );
                            r.app.makeToast("A crow is eating your seeds.", Toast.LENGTH_SHORT);
                        }
                        else {
                            animationPlayLocal(r, "stand", 0.1f );
                        }
                        target = null;
                        lastRested = r.TIME + 2000 + (long)(Math.random() * 30000);
                    } else {
                        // A new landing needs the rest time passed, 60 s since the last scare, and
                        // `r.shadows.day` true; otherwise the else branch picks a new wander
                        // point.
                        if( lastRested < r.TIME && lastScared + (60 * 1000) < r.TIME &&
                            r.shadows.day == true) {

                            // find the mature crops...
                            final ArrayList<ChunkObject> co = r.save.chunks.universalGetObjects(new ChunkManager.ObjectFilter() {
                                
                                @Override
                                public boolean filter(ChunkObject object) {
                                    boolean isTarget = false;

                                    if( object instanceof ObjPlant ) {
                                        final ObjPlant plant = (ObjPlant)object;
                                        if( plant.getGlobalVector() != null && plant.item != null && 
                                            plant.item.growTimeSeconds > 0 &&
                                            plant.item.growTimeSeconds > (plant.item.totalGrowTimeSeconds * 0.7f)) {

                                            final GL2Vector plant_vector = plant.getGlobalVector();
                                            final GL2Vector farmer_vector = r.farmer.getGlobalVector();
                                            final double plant_distance = Math.sqrt( GL2Vector.lengthSquared( plant_vector, farmer_vector ));
                                            if( plant_distance < 3.0 ) {
                                                // too close! Look somewhere else!
                                            } 
                                            else {                                            
                                                isTarget = true;
                                            }
                                        }
                                    }

                                    return isTarget;
                                }
                            });
                            // With no crop available, up to 999 random columns are tried within
                            // -15..14 of the farmer. The first flat top above z 2 ends the search;
                            // if that spot is within 3 units of the farmer, no target is set.
                            if( co.isEmpty() == true ) {
                                // find a grass block to land on near the farmer
                                int tries = 1000;
                                final GL2Vector v = r.farmer.getGlobalVector();
                                while( --tries > 0 ) {

                                    final int x = Math.round(v.x) + (int)(Math.random() * 30) - 15;
                                    final int y = Math.round(v.y) + (int)(Math.random() * 30) - 15;

                                    final int z = (int)r.save.chunks.getMaxZ(x, y); 
                                    if( z > 2 && r.save.chunks.globalGet(x, y, z) == Chunk._G_FLAT ) {

                                        final float farmer_distance = (float)Math.sqrt( GL2Vector.lengthSquared( x, y, z, v.x, v.y, v.z) );
                                        if( farmer_distance > 3.0f ) {
                                            // z + 1 puts the landing point on top of the found
                                            // block.
                                            target = new GL2Vector( x, y, z + 1 );
                                            dropping = true;
                                        }
                                        break;
                                    }
                                }
                            } else {

                                final int index = (int)(Math.random() * co.size());
                                food_source = (ObjPlant)co.get(index);

                                final GL2Vector v = food_source.getGlobalVector();
                                target = new GL2Vector( v.x, v.y, v.z );
                                dropping = true;
                            }
                            // Set whether or not a landing was found, so the next landing attempt
                            // waits 5 to 15 s.
                            lastRested = r.TIME + 5000 + (long)(Math.random() * 10000);
                        }
                        else {
                            final GL2Vector fpos = r.farmer.getGlobalVector();
                            // Wander point within ±5 of the farmer at 3 to 8 above the ground,
                            // capped at 15; for example, ground at 10 gives 13 to 18, capped to
                            // 15. Reaching here also ends a flee.
                            target.x = fpos.x + (float)(Math.random() * 10) - 5.0f;
                            target.y = fpos.y + (float)(Math.random() * 10) - 5.0f;
                            final float z = r.save.chunks.getMaxZ(Math.round(target.x), Math.round(target.y) );
                            target.z = (3.0f + z + (float)(Math.random() * 5.0));
                            if( target.z > 15.0f ) {
                                target.z = 15.0f;
                            } 
                            scared = false;
                            speed = 0.02f;
                        }
                    }
                }
            }
        }
        else if( lastRested < r.TIME ) {
            r.sound.playSound(r, this, R.raw.crow, 70.0f);
            scared = true;
            dropping = false;

            final GL2Vector v = getGlobalVector();
            final GL2Vector target_vector = r.farmer.getGlobalVector();
            // Subtracting 180 reverses the bearing toward the farmer, so the bird heads away from
            // it.
            final float target_angle = GL2Vector.getAngle(v.x, target_vector.x, v.y, target_vector.y) - 180.0f;
            target = new GL2Vector( 5.0f, 0.0f, 0.0f );
            GL2Vector.rotate2( target, target_angle, 0.0f, 0.0f, 1.0f );
            target.add(v);
            target.z = 12.0f;

            aniSpeed = 0.1f;
            animationPlayLocal(r, "fly", aniSpeed );

            speed = 0.06f;
            lastRested = r.TIME + 2000 + (long)(Math.random() * 30000);
            food_source = null;
        }
    }
     
    @Override
    public void draw( final AppRenderer r ) {        
        // Each child's rotation is set to its animated vector. `private_rotate` is added only
        // around `super.draw` and then subtracted, so `object.rotate` does not build up across
        // frames.
        for( int i = 0; aniVirtualMem != null && i < aniVirtualMem.length; i++ ) {
            aniVirtualMem[i].object.rotate = aniVirtualMem[i].ani;
        }
        object.rotate.add(private_rotate);
        super.draw(r);
        object.rotate.subtract(private_rotate);
    }

    
    private void checkAnis( final AppRenderer r ) {
        
        // The expired sequence is cleared before `onAniComplete` runs. Only if that call does not
        // use it is the chained `next` sequence started, with the old sequence's desired time.
        if( currentAni != null && currentAni.expires <= r.TIME ) {
            final AniSequencer.AniSequence oldAni = currentAni;
            currentAni = null;
            boolean used = onAniComplete( r, oldAni.key );
            if( used == false && oldAni.next != null ) {
                animationPlayLocal(r, oldAni.next.key, oldAni.desiredTime);
            }
        }
    }
    
    private boolean onAniComplete( final AppRenderer r, final String key ) {
        boolean ate = false;
        // Only the "eat20" sequence counts, and only when the plant's `eat` succeeds. Setting
        // `lastRested` to -1 lets the landed bird take off on the next call.
        if( "eat20".equals(key) == true && food_source.eat(r)) {
            r.achievments.onAction(r, Achievements._ACTION_OTHER, "bird_brain");
            food_source = null;
            lastRested = -1l;
            ate = true;
        }
        return ate;
    }
    
    @Override
    public boolean onTouch3d(final GL2Renderer renderer, final GL2Input.GestureEvent event) {        
        final AppRenderer r = (AppRenderer)renderer;
        // Touching the bird queues a `_TASK_SEED` job on the farmer, with this bird as the task
        // object.
        r.farmer.setupJob(r, this, ObjFarmer._TASK_SEED);
        return true;
    }
    
    @Override
    public boolean onFarmerTask(final AppRenderer r, final ObjFarmer farmer, final FarmerTaskObject requester, final int event, final int task, final String text, final double number ) {
        switch( event ) {
            case ObjFarmer._EVENT_ON_INIT:
                // The farmer turns to the bird first; beyond 7.5 units the job is refused with a
                // toast, otherwise the throw animation starts.
                final GL2Vector v = getGlobalVector();
                farmer.faceTo(r, v );
                final float distance = (float)Math.sqrt(GL2Vector.lengthSquared(v, farmer.getGlobalVector()));
                if( distance > 7.5f ) {
                    r.app.makeToast("Too far away.", Toast.LENGTH_SHORT);
                    return false;
                }
                else {
                    farmer.animationPlayLocal(r, "throw", 0.3f );
                }
                return true;
            case ObjFarmer._EVENT_ON_ANIMATE:
                if( "throw10".equals(text) == true ) {
                    // At "throw10" a dense voxel is spawned 1 above the farmer, moving forward and
                    // upward along the bearing toward the bird.
                    final GL2Vector v1 = farmer.getGlobalVector();
                    final Voxel vox = new Voxel(r);
                    vox._density = 5.0f;
                    vox.calcPhysicsValues();
                    vox.heading.set(0.15f, 0.0f, 0.35f);
                    final GL2Vector tpos = getGlobalVector();
                    final float targetAngle = GL2Vector.getAngleNorm(GL2Vector.getAngle(v1.x, tpos.x, v1.y, tpos.y));
                    GL2Vector.rotate2(vox.heading, targetAngle, 0.0f, 0.0f, 1.0f);                
                    r.save.chunks.globalSetObject( v1.x, v1.y, v1.z + 1.0f, vox );
                }
                else if( "throw20".equals(text) == true ) {
                    // At "throw20" the job ends, 3 XP is awarded, and the bird flees using the
                    // same target computation as the take-off branch. It also records `lastScared`
                    // and drops a gift when the bird is over land the player owns.
                    farmer.clearJob( r );
                    r.inventory.incXp(r, this, 3);
                    r.sound.playSound(r, this, R.raw.crow, 70.0f);
                    scared = true;
                    final GL2Vector v1 = getGlobalVector();
                    final GL2Vector target_vector = farmer.getGlobalVector();
                    final float target_angle = GL2Vector.getAngle(v1.x, target_vector.x, v1.y, target_vector.y) - 180.0f;
                    target = new GL2Vector( 5.0f, 0.0f, 0.0f );

                    GL2Vector.rotate2( target, target_angle, 0.0f, 0.0f, 1.0f );
                    target.add(v1);
                    target.z = 12.0f;

                    aniSpeed = 0.1f;
                    animationPlayLocal(r, "fly", aniSpeed );

                    speed = 0.06f;
                    dropping = false;
                    food_source = null;
                    lastScared = r.TIME;
                    r.achievments.onAction(r, Achievements._ACTION_OTHER, "bird_scare");
                    
                    if( r.save.chunks.getOwner(Math.round(v1.x), Math.round(v1.y)) == true ) {
                        r.save.chunks.globalSetObject( v1.x, v1.y, v1.z, ObjGift.CreateGift(r, 2) );
                    }
                }
            break;
        }
        // Every path except a successful init returns false.
        return false;        
    }
    
    @Override
    public void remove( final AppRenderer r ) {
        // Undoes the `handlerRegister` call made in the constructor before the base removal runs.
        r.handlerRemove(this);
        super.remove(r);        
    }

    @Override
    public void load( final AppRenderer r, final SaveSystem saveSystem, final XmlRapidParser.Node objbird ) throws Exception {
        // No flight fields are read, so a loaded bird keeps the values its constructor set.
        super.load(r, saveSystem, objbird);
    }

    @Override
    public void save(final AppRenderer r, final SaveSystem s) throws Exception {

        // Wraps the base data in an objbird element; `load` receives that element as its node.
        s.writeData("<objbird>");
        super.save(r, s);
        s.writeData("</objbird>");
    }
}
