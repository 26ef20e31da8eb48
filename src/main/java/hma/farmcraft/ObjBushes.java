/*
 * A weed bush that grows to a size limit and then spreads copies of itself onto nearby free ground
 * of owned land, marking plants there as weedy. Growth, spreading and the Pick Axe highlight are
 * all driven from `draw`, so they advance only as the bush is drawn. Touching the bush starts a
 * pickaxe job, and `onFarmerTask` removes the bush after its remaining `hits` reach zero. `save`
 * and `load` keep the bush name, scale, maxscale, rotation and hits.
 */
package hma.farmcraft;

import hma.chunkengine.Chunk;
import hma.chunkengine.ChunkManager;
import hma.chunkengine.ChunkObject;
import hma.farmcraft.inventory.Item;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Vector;
import hma.gameengine.XmlRapidParser;

import java.util.ArrayList;

public class ObjBushes extends ChunkObject implements GL2Input.GL2InputEventHandler, FarmerTaskObject {
    
    /**
     * Current size, grown toward `maxscale` a little on every draw.
     */
    protected float scale; 
    protected float maxscale; 
    protected float rotate; 
    /**
     * Pickaxe strikes left; each "pickaxe30" frame takes one, and the bush is removed at zero.
     */
    private int hits = 3;
    /**
     * Time of the next spread attempt, rescheduled 5 to 65 s ahead each time.
     */
    private long growth_check = -1l;
    /**
     * Whether z has already been raised by the block's surface offset; `load` sets it true because
     * a saved position already includes it.
     */
    private boolean micro_offset = false;
    /**
     * Reused scratch vector for spread offsets, so no allocation happens per attempt.
     */
    private GL2Vector rVector = new GL2Vector();

    public ObjBushes( final AppRenderer r ) {
        super( r );
        // Picks bush1..bush5 and a scale of 0.4 to 1.0, starting fully grown.
        final int variant = (int)(Math.random() * 5) + 1;
        scale = 0.4f + ((float)Math.random() * 0.6f);
        maxscale = scale;
        init( r, "bush" + variant, scale, maxscale );
    }
    
    /**
     * Child bush: same model as the parent, starting at 0.1 and growing to the parent's
     * `maxscale`.
     */
    public ObjBushes( final AppRenderer r, final ObjBushes parent ) {
        super( r );
        init( r, parent.object.objname, 0.1f, parent.maxscale );
    }
    
    private void init( final AppRenderer r, final String bush, final float scale, final float maxscale ) {
        // The named part is taken out of bushes.obj and detached from its parent; missing scale or
        // rotate vectors are created so `draw` can write to them.
        final GL2Object bushes = r.getObject(r, "bushes.obj", null);
        object = bushes.getObject(bush);
        object.parent = null;
        object.priority = 50;
        if( object.scale == null ) {
            object.scale = new GL2Vector( 1.0f, 1.0f, 1.0f );
        }
        if( object.rotate == null ) {
            object.rotate = new GL2Vector( 0.0f, 0.0f, 0.0f );
        }
        object.transparent = true;
        // Random yaw; `load` overwrites it after calling `init`.
        rotate = (float)Math.random() * 360.0f;
        this.scale = scale;
        this.maxscale = maxscale;
        growth_check = r.TIME + (5 * 1000) + (long)(Math.random() * (60 * 1000));
    }
    
    @Override
    public void drawShadows(final AppRenderer r, final ShadowEngine s ) {
        super.drawShadows(r, s);
    }
    
    @Override
    public void draw( final AppRenderer r ) {
        
        // Done once, on the first draw: the bush is raised by the micro offset of the block below
        // it and placed again.
        if( micro_offset == false ) {
            final GL2Vector v = getGlobalVector();
            final byte b = r.save.chunks.globalGet(Math.round(v.x), Math.round(v.y), (long)v.z - 1l);
            v.z += Chunk.GetMicroOffsetZ(b, v.x, v.y);
            r.save.chunks.globalSetObject( v.x, v.y, v.z, this );
            micro_offset = true;
        }
        
        // grow...
        if( scale < maxscale ) {
            // Grows 0.0001 per draw, so a child going from 0.1 to 1.0 takes 9000 draws.
            scale += 0.0001f;
            if( scale > maxscale ) {
                scale = maxscale;
            }
        }
        else {
            // grow more.
            if( growth_check < r.TIME ) {
                final GL2Vector v = getGlobalVector();
                // Only on owned land: up to 4 attempts, each at a random direction and 0.6 to 1.2
                // units away, stopping at the first success.
                if( r.save.chunks.getOwner(Math.round(v.x), Math.round(v.y)) == true ) {
                    int tries = 5;
                    while( --tries > 0 ) {
                        final float d = (float)(0.6f + Math.random() * 0.6f);
                        rVector.set(0.0f, d, 0.0f );
                        GL2Vector.rotate2(rVector, (float)(Math.random() * 360.0f), 0.0f, 0.0f, 1.0f);
                        if( spread( r, v.x + rVector.x, v.y + rVector.y )) {
                            // stop trying.
                            break;
                        }
                    }
                }
                growth_check = r.TIME + (5 * 1000) + (long)(Math.random() * (60 * 1000));                
            }
        }
        


        object.rotate.z = rotate;
        object.scale.set(scale, scale, scale);
        // The highlight and `action` are reset every draw and restored only while the Pick Axe is
        // selected and the land is owned.
        final Item item = r.inventory.quickAccess.getSelected();
        object.colour = null;
        object.action = Integer.MIN_VALUE;
        if( item != null && item.name.equals("Pick Axe") ) {
            final GL2Vector p = getGlobalVector();
            if( r.save.chunks.getOwner(Math.round(p.x), Math.round(p.y)) == true ) {
                object.colour = r.highLight;
                object.action = 1;
                object.parentClass = this;
            }
        }

        super.draw(r);
    }
    
    /**
     * Matches every `ObjBushes`, and is used to gather existing bushes around a spread spot.
     */
    private static class Filter implements ChunkManager.ObjectFilter {
        
        @Override
        public boolean filter(final ChunkObject object) {
            return (object instanceof ObjBushes);
        }
    }
    
    private boolean spread( final AppRenderer r, final float x, final float y ) {
        // z is one above the column top; the top block's `globalGetC` value divided by 5 must
        // equal 2 for the bush to spread there.
        final long z = r.save.chunks.getMaxZ(Math.round(x), Math.round(y)) + 1l;
        final byte g = (byte)(r.save.chunks.globalGetC(Math.round(x), Math.round(y), z - 1l) / 5);

        if( g == 2 ) {

            final ArrayList<ChunkObject> result = new ArrayList<ChunkObject>();
            final Filter filter = new Filter();
            // Checks the surface objects of the 3×3 columns around the spot; any bush with a
            // horizontal squared distance under 0.6 (about 0.77 units) blocks the spread.
            for( float x2 = x - 1.0f; x2 <= x + 1.0f; x2+=1.0f ) {
                for( float y2 = y - 1.0f; y2 <= y + 1.0f; y2+=1.0f ) {
                    final long z2 = r.save.chunks.getMaxZ(Math.round(x2), Math.round(y2)) + 1l;                    
                    r.save.chunks.globalGetObjects(null, Math.round(x2), Math.round(y2), z2, result, filter );
                }            
            }

            for( ChunkObject o : result ) {
                final GL2Vector v = o.getGlobalVector();
                if( GL2Vector.lengthSquared( v.x, v.y, 0.0f, x, y, 0.0f) < 0.6 ) {
                    return false;
                }
            }
            // Places the child bush and reports a "Weed" plant action.
            r.save.chunks.globalSetObject( x, y, z, new ObjBushes( r, this ));
            r.achievments.onAction(r, Achievements._ACTION_PLANT, "Weed" );

            final GL2Vector v1 = new GL2Vector(x, y, z);

            result.clear();

            // Plants and raked ground in the new bush's cell are flagged as weedy.
            r.save.chunks.globalGetObjects(this, Math.round(v1.x), Math.round(v1.y), (long)v1.z, result);
            for( ChunkObject o : result ) {
                if( o instanceof ObjPlant ) {
                    ((ObjPlant)o).hasWeed = true;
                }
                if( o instanceof ObjRakedGround ) {
                    ((ObjRakedGround)o).hasWeed = true;
                }
            }

            return true;
        }
        return false;
    }
    
    @Override
    public void load( final AppRenderer r, final SaveSystem saveSystem, final XmlRapidParser.Node objbushes ) throws Exception {
        // scale, rotate and hits must be present for parsing to succeed; maxscale is optional, and
        // when it is absent the instance keeps its current `maxscale`.
        scale = Float.parseFloat(objbushes.getNamedAttribute("scale"));
        final String maxscaleAttribute = objbushes.getNamedAttribute("maxscale");
        if( maxscaleAttribute != null ) {
            maxscale = Float.parseFloat(maxscaleAttribute);
        }
        init( r, objbushes.getNamedAttribute("bush"), scale, maxscale );
        rotate = Float.parseFloat(objbushes.getNamedAttribute("rotate"));
        hits = Integer.parseInt(objbushes.getNamedAttribute("hits"));
        micro_offset = true;
        super.load(r, saveSystem, objbushes);
    }

    @Override
    public void save(final AppRenderer r, final SaveSystem s) throws Exception {
        // Attribute names match those `load` reads back.
        s.writeData("<objbushes bush='" + object.objname + "' scale='" + scale + "' maxscale='" + maxscale + "' rotate='" + rotate + "' hits='" + hits + "' >"); 
        super.save(r, s);
        s.writeData("</objbushes>");
  
    }
    
    @Override
    public void remove( final AppRenderer r ) {
        // Removing a bush during tutorial step 12 advances the tutorial.
        if( r.tutor != null && r.tutor.tutorial == 12 ) {
            r.tutor.nextMission(r);
        }
        super.remove(r);
    }
    
    
    @Override
    public boolean onTouch3d(final GL2Renderer renderer, final GL2Input.GestureEvent event) {
        final AppRenderer r = (AppRenderer)renderer;
        if( r.farmer == null ) {
            return false;
        }
        
        // Queues the pickaxe job and clears the quick-access selection. Plants in the bush's cell
        // are flagged as weedy.
        r.farmer.setupJob(r, this, ObjFarmer._TASK_PICKAXE);
        // cheat on plants
        r.inventory.quickAccess.setSelected(r, null);
        final GL2Vector v = getGlobalVector();
        final ArrayList<ChunkObject> result = new ArrayList<ChunkObject>();
        r.save.chunks.globalGetObjects(this, Math.round(v.x), Math.round(v.y), (long)v.z, result);
        for( ChunkObject o : result ) {
            if( o instanceof ObjPlant ) {
                ((ObjPlant)o).hasWeed = true;
            }
            if( o instanceof ObjRakedGround ) {
                ((ObjRakedGround)o).hasWeed = true;
            }
        }

        
        return true;        
    }
        
    @Override
    public boolean onFarmerTask(final AppRenderer r, final ObjFarmer farmer, final FarmerTaskObject requester, final int event, final int task, final String text, final double number ) {
        switch( event ) {
            case ObjFarmer._EVENT_ON_INIT:
                // On init the farmer walks to the bush and faces it; the event then falls to the
                // final return true.
                final GL2Vector p = getGlobalVector();
                farmer.walkTo(r, p.x, p.y, p.z, true );
                farmer.faceTo(r, p );
                break;
            case ObjFarmer._EVENT_ON_ANIMATE:
                // Each "pickaxe30" frame plays a hit sound and gives 5 XP. The position is read
                // before `remove`; objects in that cell are then told to check again for weed.
                if( "pickaxe30".equals(text) == true ) {
                    r.sound.playSound(r, r.farmer, R.raw.hit, 70.0f);

                    r.inventory.incXp(r, this, 5);

                    if( --hits == 0 ) {
                        
                        // force plants to search for weed.
                        final GL2Vector v = getGlobalVector();                        
                        
                        remove(r);
                        farmer.clearJob( r );

                        r.save.missions.onAction(r, "Pick Axe", "Bush");

                        final ArrayList<ChunkObject> result = new ArrayList<ChunkObject>();
                        r.save.chunks.globalGetObjects(this, Math.round(v.x), Math.round(v.y), (long)v.z, result);
                        for( ChunkObject o : result ) {
                            if( o instanceof ObjPlant ) {
                                ((ObjPlant)o).checkWeed = true;
                            }
                            if( o instanceof ObjRakedGround ) {
                                ((ObjRakedGround)o).checkWeed = true;
                            }
                        }                        
                        return true;
                    }
                }
                else if( "pickaxe40".equals(text) == true ) {
                    // After the last hit, "pickaxe40" ends the swing with the stand2 animation.
                    if( hits == 0 ) {
                        farmer.animationPlayLocal(r, "stand2", 0.5f);
                        return true;
                    }
                }
                // Other animation frames, and hits that leave `hits` above zero, return false.
                return false;
            case ObjFarmer._EVENT_ON_WALK:
                // A null route means the farmer has arrived, so it faces the bush and starts
                // swinging; this event also falls to return true.
                if( farmer.route == null ) {
                    farmer.faceTo(r, getGlobalVector() );
                    farmer.animationPlayLocal(r, "pickaxe", 0.5f);
                }
        }        
        return true;
    }    
}
