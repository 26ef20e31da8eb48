/*
 * A placeable object that sits inside a chunk: it draws itself at its chunk-local voxel position,
 * blocks or frees ground cells in the shared chunk grid, and saves and loads itself as a
 * chunkobject XML element. Objects that cover several tiles form a group through the related list:
 * one member has relatedParent true and the others are children that store their tile offset from
 * it. Removing, occupancy checks and walkable-tile search all resolve a member to that group
 * parent first. Named animation sequences in anis are played by installing their tracks into the
 * per-part aniVirtualMem slots.
 */
package hma.chunkengine;

import android.opengl.Matrix;
import android.util.Log;

import hma.farmcraft.AppRenderer;
import hma.farmcraft.ObjPlant;
import hma.farmcraft.SaveSystem;
import hma.farmcraft.ShadowEngine;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Vector;
import hma.gameengine.GL2VectorAni;
import hma.gameengine.XmlRapidParser;

import java.util.ArrayList;
import java.util.Hashtable;

public class ChunkObject implements SaveSystem.Saveable{
	// position
	public float x,y,z;
	// 3d object
	public GL2Object object = null;
	// should we render?
	public boolean visible = true;
	// parent chunk
	public Chunk parent = null;
	// relation status
	public ArrayList<ChunkObject> related = null;
	public boolean relatedParent = true;
	/**
	 * Tile offset of a child from its group parent; remove adds it to the parent's global position
	 * to clear the child's ground cell.
	 */
	public int relatedOffsetX = 0;
	public int relatedOffsetY = 0;
	public int relatedOffsetZ = 0;
	public boolean selected = false;
	public boolean drawLast = false;
	// optional rotation
	public GL2Vector rotate = null;
	// camera angle and distance detection
	public float camDistance = -1;
 	public float camAngle = -1;
  
	// health value for object
	public float health = 0.5f;
	// when saving, keep track of object ids
	public long objectId = 0;
	// keep potential global vector
	private GL2Vector tmpGlobalVector = null;
	// shadow object
	protected GL2Object shadow = null;
	/**
	 * False means this object has marked its ground cell as an obstacle (-1) through
	 * setGroundWalkeable.
	 */
	public boolean walkeable = true;
	
	/**
	 * One slot per animatable part; animationPlayLocal matches a slot to a sequence track by the
	 * part's object name.
	 */
	public VirtualMem[] aniVirtualMem = null;
	public Hashtable<String, AniSequencer.AniSequence> anis = new Hashtable<String,AniSequencer.AniSequence>();
	
	public static class VirtualMem{
		public GL2Object object = null;
		public GL2VectorAni ani = null;
	}
	
	public ChunkObject(AppRenderer renderer){
		// Each construction consumes one id from the renderer's counter; load gives it back when
		// the id comes from the save.
		objectId = renderer.objectIdCounter++;
	}
	
	public ChunkObject(AppRenderer renderer, Chunk parent, float X, float Y, float Z, GL2Object obj){
		objectId = renderer.objectIdCounter++;
		x = X;
		y = Y;
		z = Z;
		object = obj;
		this.parent = parent;
	}
	
	public ChunkObject(AppRenderer renderer, GL2Object obj){
		objectId = renderer.objectIdCounter++;
		object = obj;
	}

	/**
	 * Moves this into the other object's chunk at that object's position plus the offsets, and
	 * makes it a group child whose related list holds only that object.
	 */
	public void convertToChild(ChunkObject object, int offsetX, int offsetY, int offsetZ){
		if( this.parent != null){
			this.parent.objects.remove(this);
		}
		this.parent = object.parent;
		if( this.parent != null){
			this.parent.objects.add(this);
		}
		x = object.x + offsetX;
		y = object.y + offsetY;
		z = object.z + offsetZ;
		relatedOffsetX = offsetX;
		relatedOffsetY = offsetY;
		relatedOffsetZ = offsetZ;
		relatedParent = false;
		this.related = new ArrayList<ChunkObject>();
		related.add(object);
	}
	
	public void draw(AppRenderer Rer){
		if( !visible ) return;
		if( object == null ) return;

		Rer.matrixPush();
    	// Chunk-local x and y are scaled by VOXEL_SIZE and z by VOXEL_HEIGHT, lowered by 0.45 of a
    	// voxel; drawShadows uses the same translation so the shadow lines up.
    	Matrix.translateM(Rer.activeMatrix, 0,  x * Chunk.VOXEL_SIZE, y * Chunk.VOXEL_SIZE, (z - 0.45f) * Chunk.VOXEL_HEIGHT );
    	if( rotate != null ){
    		// The shared model keeps whatever rotation it last had when this object has none of
    		// its own.
    		object.rotate = rotate;
    	}
    	object.parentClass = this;
    	object.draw(Rer);
    	Rer.matrixPop();
	
	}
	
	public void postLoad(AppRenderer Rer){
	}

	public GL2Vector getGlobalVector(){
		// Chunk-local position plus the chunk index times CHUNK_SIZE, e.g. x 3 in chunk 2 gives 3
		// + 2*CHUNK_SIZE.
		if( parent == null) return null;
		if( tmpGlobalVector == null ) tmpGlobalVector = new GL2Vector();
		tmpGlobalVector.set(
			x + (parent.chunkX * Chunk.CHUNK_SIZE),
			y + (parent.chunkY * Chunk.CHUNK_SIZE),
			z + (parent.chunkZ * Chunk.CHUNK_SIZE));
		return tmpGlobalVector;
	}

	public void remove(AppRenderer rer){
		GL2Vector vec = null;
		if( !walkeable){
			setGroundWalkeable( rer, true);
		}
		// A child never removes itself directly: it removes the whole group through its parent,
		// whose loop below clears each child's ground cell and takes it out of its chunk.
		if( !relatedParent ){
			ChunkObject po = null;
			po = getRelatedParent();
			if( po!=null)po.remove(rer);
			return;
		}
		if( parent==null) vec = null; else vec = getGlobalVector();
		if( related!=null){
			for( ChunkObject child : related){
				if( child.parent != null){
					// Each child's cell is found from the parent's global position plus the
					// child's stored offset and is reset to 0.
					rer.save.chunks.globalSet(rer, Math.round(vec.x+child.relatedOffsetX),
						Math.round(vec.y+child.relatedOffsetY),
						(long)vec.z+child.relatedOffsetZ, (byte)0, (byte)0);
					child.parent.objects.remove(child);
				}
			}
		}
		if( parent != null ){
			parent.objects.remove(this);
			parent = null;
		}
	}

	/**
	 * x, y and z are chunk-local; this.x and this.y are rounded and this.z is truncated, so x 2.6
	 * matches 3 and z 1.9 matches 1. Members of the caller's own group never count as occupying.
	 */
	public boolean checkOccupies( ChunkObject caller, int x, int y, int z){
		if( caller instanceof ObjPlant){
			Log.e("beta","selected:"+selected);
			Log.e("beta","check ocupied caller:"+caller.getGlobalVector());
			Log.e("beta","check ocupied:"+getGlobalVector());
			Log.e("beta","check ocupied xyz:"+x+","+y+","+z);
			Log.e("beta","check ocupied cxyz:"+Math.round(this.x)+","+Math.round(this.y)+","+(int)this.z);
			Log.e("beta","check instance:"+getClass().getName());
		}
		// check if x,y,z occupies position
		if( visible ){
			if( caller != null ){
				if( isRelated(caller) ) return false;
			}
			if( parent != null ){
				if( Math.round(this.x) == x && Math.round(this.y) == y && (int)this.z == z ) return true;
			}
		}
		return false;
	}
	
	// valid position means : around position we have not objects in way
	public GL2Vector[] getWalkeableAdjacentTiles( AppRenderer rer ){
		ArrayList<GL2Vector> targets = new ArrayList<GL2Vector>();
		GL2Vector v = getGlobalVector();
		targets.add(new GL2Vector(v.x+1,v.y,v.z));
		targets.add(new GL2Vector(v.x-1,v.y,v.z));
		targets.add(new GL2Vector(v.x,v.y+1,v.z));
		targets.add(new GL2Vector(v.x,v.y-1,v.z));
		if( related != null ){
			for(ChunkObject obj : related){
				v = obj.getGlobalVector();
				targets.add(new GL2Vector(v.x+1,v.y,v.z));
				targets.add(new GL2Vector(v.x-1,v.y,v.z));
				targets.add(new GL2Vector(v.x,v.y+1,v.z));
				targets.add(new GL2Vector(v.x,v.y-1,v.z));
			}
		}
		byte b;
		
		// drop tiles that are blocked
		for( int i = 0 ; i < targets.size(); i++){
			v = targets.get(i);
			b = rer.save.chunks.globalGet(Math.round(v.x), Math.round(v.y), Math.round(v.z));
			if( b != 0 ){
				targets.remove(i);
				// Steps back after removal so the element shifted into slot i is still checked.
				i--;
			}
		}
		
		if( targets.size() == 0 ) return null;
		return targets.toArray(new GL2Vector[targets.size()]);
	}
	
	/**
	 * True for the same object, or when both resolve to the same group parent; an object with no
	 * group parent matches only itself.
	 */
	protected final boolean isRelated( ChunkObject caller ){
		boolean is = true;
		if( equals(caller)){ 
				return true;
		}
		ChunkObject parentRel = caller.getRelatedParent();
		ChunkObject thisRel = getRelatedParent();
		if( parentRel == null || !parentRel.equals(thisRel)) return false;

		return is;
	}
	
	/**
	 * Returns this for a parent, otherwise the first related entry flagged as parent, or null if
	 * the child has none.
	 */
	public ChunkObject getRelatedParent(){
		if( relatedParent ) return this;
		if( related!=null){
			for( ChunkObject po : related){
				if( po.relatedParent) return po;
			}
		}
		return null;
	}
	
	@Override
	public void load(AppRenderer rer, SaveSystem save, XmlRapidParser.Node root) throws Exception{
		// Accepts either the chunkobject node itself or a wrapper that contains one; a wrapper
		// without it loads nothing.
		if( !root.name.equals("chunkobject")){
			// check if we have sub root
			boolean hasSubRoot = false;
			ArrayList<XmlRapidParser.Node> nodes = root.children;
			int nsize = nodes.size();
			for(int i =0 ; i < nsize; i++){
				if( nodes.get(i).name.equals("chunkobject")){
					root = nodes.get(i);
					hasSubRoot = true;
					break;
				}
			}
			if( !hasSubRoot) return;
		}
		// id, x, y and z are required: a missing one makes the parse throw, while missing booleans
		// read as false.
		objectId = Long.parseLong(root.getAttributes().get("id") );
		// give back the id taken by the constructor
		rer.objectIdCounter--;
		// A loaded id at or above the counter pushes the counter one past it, so new objects do not
		// take that id.
		if( objectId >= rer.objectIdCounter ){
			rer.objectIdCounter = objectId + 1;
		}
		x = Float.parseFloat(root.getAttributes().get("x"));
		y = Float.parseFloat(root.getAttributes().get("y"));
		z = Float.parseFloat(root.getAttributes().get("z"));
		visible = Boolean.parseBoolean(root.getAttributes().get("visible"));
		drawLast = Boolean.parseBoolean(root.getAttributes().get("drawlast"));
		walkeable = Boolean.parseBoolean(root.getNamedAttribute("walkeable"));
		String healthAttr = root.getAttributes().get("health");
		if( healthAttr != null ) health = Float.parseFloat(healthAttr);
		ArrayList<XmlRapidParser.Node> nodes = root.children;
		int nsize = nodes.size();
		for(int i =0 ; i < nsize; i++){
			XmlRapidParser.Node n = nodes.get(i);
			switch( n.name){
				case "related":
					// save writes this tag before relatedchildren, so a parent's flag is set here
					// and then confirmed true when its children are linked.
					relatedParent = Boolean.parseBoolean(n.getAttributes().get("isparent"));
					relatedOffsetX = Integer.parseInt(n.getAttributes().get("offsetx"));
					relatedOffsetY = Integer.parseInt(n.getAttributes().get("offsety"));
					relatedOffsetZ = Integer.parseInt(n.getAttributes().get("offsetz"));
				break;
				case "rotate":
					rotate = new GL2Vector(n.value);
					break;
				case "relatedchildren":
					if( n.children == null) break;
					if( n.children.size()<=0) break;
					ArrayList<XmlRapidParser.Node> rels = n.children;
					int relsSize = rels.size();
					for( int o =0; o < relsSize; o++){
						XmlRapidParser.Node rel = rels.get(o);
						// Each child tag is rebuilt by the save system; ChunkObject results are
						// linked both ways and added to their own chunk's object list.
						SaveSystem.Saveable saveable = save.handleExtraTag(rer, rel);
						if( saveable != null ){
							if( saveable instanceof ChunkObject ){
								ChunkObject po = (ChunkObject)saveable;
								if( po.parent != null){
									po.parent.objects.add(po);
								}
								if( this.related == null ) this.related = new ArrayList<ChunkObject>();
								this.related.add(po);
								relatedParent = true;
								// make opposite
								if( po.related == null ) po.related = new ArrayList<ChunkObject>();
								po.related.add(this);
								po.relatedParent = false;
							}
						}
					}
					break;
				case "chunkobject":
					// A nested chunkobject is loaded into this same instance, overwriting the
					// fields read above.
					load(rer, save, n);
			}
		}
	
	}
	
	/**
	 * Grid byte 0 is free and -1 is an object obstacle; any other value is refused. Asking for the
	 * state the cell already has also returns false. The walkeable field is updated before these
	 * checks, so it holds the requested value even when false is returned.
	 */
	public boolean setGroundWalkeable(AppRenderer r, boolean walkeable){
		// set ground on position
		GL2Vector v = getGlobalVector();
		if( v==null) return false;
		this.walkeable = walkeable;
		byte b = r.save.chunks.globalGet(Math.round(v.x), Math.round(v.y), (long)v.z);
		// dont allow to set obstacle on obstacle
		if( b != 0 && b != -1 ) return false;
		if( b == 0 && walkeable ) return false;
		if( b == -1 && !walkeable ) return false;
		// if we try free-  place, check objects under only, object may be in ground for now, ok!
		ArrayList<ChunkObject> obj = new ArrayList<ChunkObject>();
		r.save.chunks.globalGetObjects(this, Math.round(v.x), Math.round(v.y), (long)v.z, obj);
		// A cell is freed only if no non-walkable object found at that position still stands on
		// it.
		if( walkeable ){
			// dont allow move floor to under objects (like grass)
			for(ChunkObject o : obj){
				if(!o.walkeable) return false;
			}
		}
		r.save.chunks.globalSet(r, Math.round(v.x), Math.round(v.y), (long)v.z, (walkeable ? (byte)0 : (byte)(-1) ), (byte)0);
		return true;	
	}

	@Override
	public void save(AppRenderer Rer, SaveSystem save) throws Exception{
		if( parent == null ) return;
		String dat = "<chunkobject id='"+objectId+"' x='"+x+"' y='"+y+"' z='"+z+"' visible='"+visible+"' drawlast='"+drawLast+"' chunk='"+parent.getKey()+"' health='"+health+"' walkeable='"+walkeable+"'>";
		if( rotate != null ) dat += "<rotate>"+rotate.toString()+"</rotate>";
		dat += "<related isparent='"+relatedParent+"' offsetx='"+relatedOffsetX+"' offsety='"+relatedOffsetY+"' offsetz='"+relatedOffsetZ+"' />";
		// Only a group parent writes its children, nested inside its own element. The buffered
		// opening is written first so the children's output follows it, and dat then restarts with
		// the closing tag.
		if( relatedParent && related!= null){
			dat += "<relatedchildren>";
			save.writeData(dat);
			for(ChunkObject r : related){
				if(r!=null) r.save(Rer,save);
			}
			dat ="</relatedchildren>";
		}
		dat += "</chunkobject>";
		save.writeData(dat);
	}

	public float groundDist(){
		int xc = Math.round(x);
		if( xc >= Chunk.CHUNK_SIZE ) xc = 15;
		int yc = Math.round(y);
		if( yc >= Chunk.CHUNK_SIZE ) yc = 15;
		int zc = (int)z;
		for( int c = 15; c > 0 ; c--){
			if( parent.grid(xc, yc, c)!=0){
				
			}
		}
		return 0;
	}
	
	public void drawShadows(AppRenderer Rer, ShadowEngine s){
		if( !visible ) return;
		if( object == null ) return;
		Rer.matrixPush();
    	Matrix.translateM(Rer.activeMatrix, 0,  x * Chunk.VOXEL_SIZE, y * Chunk.VOXEL_SIZE, (z - 0.45f) * Chunk.VOXEL_HEIGHT );
    	if( rotate != null ){
    		object.rotate = rotate;
    	}
    	object.drawShadows(Rer, s );
    	Rer.matrixPop();
	}

	public Hashtable<String,AniSequencer.AniSequence> getAnis(){
		return anis;
	}
	
	/**
	 * Returns null when no slot holds the named part.
	 */
	public GL2VectorAni getVirtualMemVector(String objName){
		GL2Object obj = object.getObject(objName);
		for( int i = 0 ; i < aniVirtualMem.length; i++){
			if( aniVirtualMem[i].object.equals(obj)){
				return aniVirtualMem[i].ani;
			}
		}
		return null;
	}
	
	
	
	/**
	 * The sequence started last; its expiry drives the switch to the next sequence in checkAnis.
	 */
	protected AniSequencer.AniSequence currentAni = null;
	
	public boolean animationPlayLocal(AppRenderer renderer, String what, float desiredTime ) {
		boolean is = false;
		if( what == null) what = "nullani";
		AniSequencer.AniSequence ani = anis.get(what);
		if( ani == null){
			Log.e("playAnimation","Unable to find: '"+what+"'");
			return false;
		}
		currentAni = ani;
		
		// A NaN duration becomes 1; expiry is desiredTime*1000 added to AppRenderer.TIME, e.g. 2.5
		// gives 2500.
		if(  Float.isNaN(desiredTime)) desiredTime = 1f;
		
		currentAni.desiredTime = desiredTime;
		
		currentAni.expires = AppRenderer.TIME + (long)( currentAni.desiredTime * 1000f );
		
		// go thought all object memory indices
		boolean anyRunning = false;
		for( int y = 0 ; y < aniVirtualMem.length; y++){
			// Every slot is paused first, so parts with no track in this sequence stay still.
			aniVirtualMem[y].ani.pause = true;
			int ai;
			for( ai = 0; ai < ani.ani.length; ai++ ){
				if( aniVirtualMem[y].object.objname.equals(ani.ani[ai].objectName)){
					ani.ani[ai].install(currentAni.desiredTime);
					if( !ani.ani[ai].rotation.pause ){
						anyRunning=true;
					}

					break;
				}	
			}	
		}
		if( anyRunning ) is = true;
		// When no installed track runs, the sequence ends at once and its next one starts with the
		// same duration; true is returned even though the chained call's result is ignored.
		if( !is ){
			AniSequencer.AniSequence endedAni = currentAni;
			currentAni = null;	
			if( endedAni.next == null) return is;
			animationPlayLocal(renderer, endedAni.next.key, endedAni.desiredTime);
			return true;
			
		}
		return is;
	}
	
	/**
	 * Runs the same ending as animationPlayLocal once the expiry time is reached; when there is no
	 * next sequence, the object is simply left with none.
	 */
	private void checkAnis(AppRenderer renderer) {
		// check ani status
		if( currentAni != null && currentAni.expires <= AppRenderer.TIME ){
			AniSequencer.AniSequence endedAni = currentAni;
			currentAni = null;
			if( endedAni.next == null) return;
			animationPlayLocal(renderer, endedAni.next.key, endedAni.desiredTime);
		}
	}
}
