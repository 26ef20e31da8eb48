/*
 * Scene-graph node that loads Wavefront OBJ models, with optional per-frame animation, and draws
 * and hit-tests them through OpenGL ES 2.0. The constructor first tries a binary cache in
 * app-private storage (loadBin then fromBytes). If that fails, init parses the text model through
 * fromInputStream and saveBin writes the toBytes result for next time. Each node keeps a per-frame
 * GL2ObjData array indexed by frameid - 1, a parent link, optional children, and materials that
 * descendants find by climbing the parent chain. draw pushes the renderer matrix, applies the
 * node's transforms, renders, tests the active touch against the node's box and queues gesture
 * events, recurses into children and pops, so children inherit every transform of their ancestors.
 */
package hma.gameengine;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import hma.farmcraft.AppRenderer;
import hma.farmcraft.ShadowEngine;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class GL2Object
{
	/**
	 * When false, loadBin returns false without reading, so every blocking load parses the text
	 * model and rewrites the cache file.
	 */
	public static boolean binEnabled = true;
	
	private static GL2Vector lightPos1 = new GL2Vector();
	private static GL2Vector lightPos2 = new GL2Vector();
	
	public GL2Vector pos = null;
	public GL2Vector scale = null;
	public GL2Vector rotate = null;
	/**
	 * Pivot for rotation: draw translates by centre, applies pos, scale and rotation, then
	 * translates by minus centre. A vertex is therefore moved so centre sits at the origin,
	 * rotated about x, then y, then z (degrees), scaled, shifted by pos and moved back by centre.
	 */
	public GL2Vector centre = null;
	public GL2Vector colour = null;
	public String objname = "";
	/**
	 * One entry per animation frame, read as data[frameid - 1]; frames named by copy lines in an
	 * .ani file, and clones, share the same GL2ObjData instances.
	 */
	public GL2ObjData[] data = null;
	public GL2Object[] children = null;
	public GL2Object parent = null;
	/**
	 * Set by installXobjects from the centre of an "x.<name>.tip" marker object.
	 */
	public GL2Vector tip = null;
	public GL2Materials materials = null;
	public boolean visible = true;
	public long objectId = -1;
	/**
	 * Directory of the source file with a trailing slash, or an empty string when there is none;
	 * mtllib paths are resolved against it.
	 */
	private String root = null;
	public boolean transparent = false;
	public boolean loaded = false;
	public String filename = null;
	/**
	 * When true the node is not rendered and is skipped with its subtree by drawShadows, but draw
	 * still hit-tests it and visits its children.
	 */
	public boolean hitOnlyObject = false;
	/**
	 * Recomputed on every draw: true when a GL2VectorAni transform on this node or on any
	 * descendant reported that it advanced this frame.
	 */
	public boolean animated = false;
	
	/**
	 * One-based frame index: frame 1 reads data[0]; valid values run from 1 to framecount.
	 */
	public int frameid = 1;
	public int framecount = 1;
	public Object parentClass = null;

	private int bufferVb = -1;
	
	/**
	 * Integer.MIN_VALUE turns hit testing off, -1 accepts any motion action, and any other value
	 * must equal the active motion's action. Descendants ignore their own value and use the one on
	 * the top of their tree.
	 */
	public int action = Integer.MIN_VALUE;
	/**
	 * Copied into gesture events; a hit on a descendant reports the root's priority plus one.
	 */
	public int priority = 1;
	
	/**
	 * Cleared at each draw and set when this node's box is hit during that draw.
	 */
	private boolean hit = false;
	
	/**
	 * Read only on a tree's root: lets descendants hit-test, with their events reported against
	 * the root.
	 */
	public boolean enableChildHitTesting = false;
	
	/**
	 * When true, draw renders without installing the frame's material.
	 */
	public boolean skipMatrials = false;
	
	/**
	 * Blank node used for children, clones and background loading; the caller or fromBytes fills
	 * its fields.
	 */
	public GL2Object()
	{
		
	}
	
	/**
	 * Blocking load: the cache name is the model path plus ".objbin". On a cache miss the model is
	 * parsed by init and then written back, so the next run can take the binary path.
	 */
	private GL2Object(GL2Renderer renderer, String filename, String parent, float maxsize)
	{
		Log.v("GL2Object","Loading object: " + filename);
		long milis = System.currentTimeMillis();
		if(!loadBin(renderer,filename + ".objbin"))
		{
			Log.w("GL2Object","Loaded object from text file. " + (System.currentTimeMillis() - milis) + " milis.");
			init(renderer, filename, parent, maxsize);
			
			Log.w("GL2Object","Saving new bin object file: " + filename);
			saveBin(renderer,filename + ".objbin");
		}
		else
		{
			Log.v("GL2Object","Loaded object from bin file." + (System.currentTimeMillis() - milis) + " milis.");
		}

		System.gc();
	}
	
	/**
	 * Slashes become underscores because openFileOutput accepts only a plain file name, e.g.
	 * "models/cow.obj.objbin" is stored as "models_cow.obj.objbin". Exceptions, including a null
	 * from toBytes, are printed and not passed on.
	 */
	public void saveBin(GL2Renderer renderer, String filename)
	{
		try
		{
			filename = filename.replace('/','_');
			
			OutputStream fout = renderer.context.openFileOutput(filename,Context.MODE_PRIVATE);
			fout.write(toBytes());
			fout.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns true only when the cache file was read and fromBytes finished without an exception.
	 * A missing file is the normal first-run case and is silently reported as false, which makes
	 * the constructor fall back to parsing.
	 */
	public boolean loadBin(GL2Renderer renderer, String filename)
	{
		try
		{
			if(GL2Object.binEnabled)
			{
				filename = filename.replace('/','_');
				
				InputStream fin = renderer.context.openFileInput(filename);
				byte[] buffer = new byte[fin.available()];
				fin.read(buffer);
				fin.close();
				fromBytes(renderer, null, buffer, 0);
				return true;
			}
		}
		catch(FileNotFoundException ex)
		{
			//DATA NOT YET SAVED...
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Writes each field as one record through GL2ObjData.SignBytes, in an order that fromBytes
	 * must read in exactly the same way. Null fields are written as null records. Vectors are
	 * stored as their toString text. Only fields written here survive a cache round trip; centre,
	 * tip, colour, action and priority are left out. Returns null if any write throws.
	 */
	public byte[] toBytes()
	{
		byte[] tobytes = null;
		try
		{
			ByteArrayOutputStream writer = new ByteArrayOutputStream();
			writer.write(GL2ObjData.SignBytes(objname.getBytes() ));
			writer.write(GL2ObjData.SignBytes(filename == null ? null : filename.getBytes() ));
			writer.write(GL2ObjData.SignBytes(pos == null ? null : pos.toString().getBytes() ));
			writer.write(GL2ObjData.SignBytes(scale == null ? null : scale.toString().getBytes() ));
			writer.write(GL2ObjData.SignBytes(rotate == null ? null : rotate.toString().getBytes() ));
			writer.write(GL2ObjData.SignBytes(materials == null ? null : materials.toBytes() ));
			writer.write(GL2ObjData.SignBytes((visible + "").getBytes() ));
			writer.write(GL2ObjData.SignBytes(root == null ? null : root.getBytes() ));
			writer.write(GL2ObjData.SignBytes((transparent + "").getBytes() ));
			writer.write(GL2ObjData.SignBytes((frameid + "").getBytes() ));
			writer.write(GL2ObjData.SignBytes((framecount + "").getBytes() ));
			// The child count goes before the child records as decimal text, so the reader knows
			// how many nested records follow; a null array is written as count 0.
			writer.write(GL2ObjData.SignBytes( (((children == null) ? 0 : children.length) + "").getBytes() ));
			if(children != null)
			{
				for(int cn = 0; cn < children.length; cn++)
				{
					writer.write(GL2ObjData.SignBytes( children[cn].toBytes() ));
				}
			}
			writer.write(GL2ObjData.SignBytes( (((data == null) ? 0 : data.length) + "").getBytes() ));
			if(data != null)
			{
				for(int cn = 0; cn < data.length; cn++)
				{
					byte[] childbytes = null;
					// A missing frame is written as a null record with a logged warning, and
					// fromBytes turns it back into a null slot.
					if(data[cn] != null){
						childbytes = data[cn].toBytes();
					}
					if(childbytes == null){
						Log.e("warning","encoding null data file:" + cn);
					}
					writer.write(GL2ObjData.SignBytes( childbytes ));
				}
			}
			tobytes = writer.toByteArray();
				
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return tobytes;
	}

	/**
	 * Reads the records in the order toBytes wrote them; each IncOffset call moves past the record
	 * just read, so the next read starts at the following record. Returns the offset just after
	 * the last data record. Children are rebuilt recursively from their own byte slices starting
	 * at 0.
	 */
	public int fromBytes(GL2Renderer renderer, GL2Object parent, byte[] masterbytes, int offset)
	{
		int offset1, offset2, offset3, offset4, offset5, offset6;
		int offset7,offset8,offset9,offset10,offset11,offset12;
		
		// The parent is linked before children and frames are rebuilt, so getMaterials can reach
		// an ancestor's materials when this node has none of its own.
		this.parent = parent;
		
		byte[] objnamebytes = GL2ObjData.ReadBytes(masterbytes, offset);
		offset1 = GL2ObjData.IncOffset(objnamebytes,offset);
		byte[] filenamebytes = GL2ObjData.ReadBytes(masterbytes, offset1);
		offset2 = GL2ObjData.IncOffset(filenamebytes,offset1);
		byte[] positionbytes = GL2ObjData.ReadBytes(masterbytes, offset2);
		offset3 = GL2ObjData.IncOffset(positionbytes,offset2);
		byte[] scalebytes = GL2ObjData.ReadBytes(masterbytes, offset3);
		offset4 = GL2ObjData.IncOffset(scalebytes,offset3);
		byte[] rotatebytes = GL2ObjData.ReadBytes(masterbytes, offset4);
		offset5 = GL2ObjData.IncOffset(rotatebytes,offset4);
		byte[] materialsbytes = GL2ObjData.ReadBytes(masterbytes, offset5);
		offset6 = GL2ObjData.IncOffset(materialsbytes,offset5);
		byte[] visiblebytes = GL2ObjData.ReadBytes(masterbytes, offset6);
		offset7 = GL2ObjData.IncOffset(visiblebytes,offset6);
		byte[] rootbytes = GL2ObjData.ReadBytes(masterbytes, offset7);
		offset8 = GL2ObjData.IncOffset(rootbytes,offset7);
		byte[] transparentbytes = GL2ObjData.ReadBytes(masterbytes, offset8);
		offset9 = GL2ObjData.IncOffset(transparentbytes,offset8);
		byte[] frameidbytes = GL2ObjData.ReadBytes(masterbytes, offset9);
		offset10 = GL2ObjData.IncOffset(frameidbytes,offset9);
		byte[] framecountbytes = GL2ObjData.ReadBytes(masterbytes, offset10);
		
		offset11 = GL2ObjData.IncOffset(framecountbytes, offset10);
		
		// A null record leaves the field at its current value, except materials, which is set to
		// null.
		if(objnamebytes != null){
			objname = new String(objnamebytes);
		}
		if(filenamebytes != null){
			filename = new String(filenamebytes);
		}
		if(positionbytes != null){
			// Transforms come back as GL2VectorAni, so draw can step them as animations.
			this.pos = new GL2VectorAni(new String(positionbytes));
		}
		if(scalebytes != null){
			this.scale = new GL2VectorAni(new String(scalebytes));
		}
		if(rotatebytes != null){
			this.rotate = new GL2VectorAni(new String(rotatebytes));
		}
		if(materialsbytes != null){
			this.materials = new GL2Materials();
			this.materials.fromBytes(materialsbytes, 0);
		}else{
			this.materials = null;
		}
		if(visiblebytes != null){
			this.visible = Boolean.parseBoolean(new String(visiblebytes));
		}
		if(rootbytes != null){
			this.root = new String(rootbytes);
		}
		if(transparentbytes != null){
			this.transparent = Boolean.parseBoolean(new String(transparentbytes));
		}
		if(frameidbytes != null){
			this.frameid = Integer.parseInt(new String(frameidbytes));
		}
		if(framecountbytes != null){
			this.framecount = Integer.parseInt(new String(framecountbytes));
		}
		
		byte[] childrencountbytes = GL2ObjData.ReadBytes(masterbytes, offset11);
		offset12 = GL2ObjData.IncOffset(childrencountbytes, offset11);
		
		if(childrencountbytes != null){
			int countval = Integer.parseInt(new String(childrencountbytes));
			// A count of zero or less leaves children null and the loop does not run.
			if(countval <= 0){
				this.children = null;
			}else{
				this.children = new GL2Object[countval];
			}
			for(int cn = 0; cn < countval; cn++){
				byte[] child = GL2ObjData.ReadBytes(masterbytes, offset12);
				offset12 = GL2ObjData.IncOffset(child, offset12);
				
				if(child != null){
					GL2Object addChild = new GL2Object();
					addChild.fromBytes(renderer, this, child, 0);
					this.children[cn] = addChild;
				}else{
					this.children[cn] = null;
				}
			}
		}else{
			this.children = null;
		}
		
		byte[] datacountbytes = GL2ObjData.ReadBytes(masterbytes, offset12);
		offset12 = GL2ObjData.IncOffset(datacountbytes, offset12);
		
		if(datacountbytes != null){
			int countval = Integer.parseInt(new String(datacountbytes));
			if(countval <= 0){
				this.data = null;
			}else{
				this.data = new GL2ObjData[countval];
			}
			for(int cn = 0; cn < countval; cn++){
				byte[] child = GL2ObjData.ReadBytes(masterbytes, offset12);
				offset12 = GL2ObjData.IncOffset(child, offset12);
				
				if(child != null){
					GL2ObjData addChild = new GL2ObjData();
					addChild.fromBytes(child, 0);
					this.data[cn] = addChild;
					// Each restored frame is bound to the nearest materials found on this node or
					// an ancestor.
					this.data[cn].installMaterial(this.getMaterials());
				}else{
					this.data[cn] = null;
				}
			}
		}else{
			this.data = null;
		}
		
		return offset12;
	}
	
	/**
	 * Climbs from this node through parent links and returns the first non-null materials, or null
	 * when no node on the path has any.
	 */
	private GL2Materials getMaterials()
	{
		GL2Object iteration = this;
		while(iteration != null){
			if(iteration.materials != null){
				return iteration.materials;
			}
			iteration = iteration.parent;
		}
		return null;
	}
	
	/**
	 * Frame data arrays are shared with the source rather than copied, materials are cloned, and
	 * children are cloned recursively and relinked to the new node. A null name keeps the source
	 * name; nested children keep their own names. Transforms, colour, action and priority are not
	 * copied, and objectId is reset to -1.
	 */
	public GL2Object clone(String name)
	{
		GL2Object clone = new GL2Object();
		clone.filename = this.filename;
		if(name == null){
			clone.objname = objname;
		}else{
			clone.objname = name;
		}
		clone.data = data;
		if(materials != null){
			clone.materials = this.materials.clone();
		}
		if(this.children != null){
			clone.children = new GL2Object[this.children.length];
			for(int cn = 0; cn < this.children.length; cn++){		
				clone.children[cn] = this.children[cn].clone(null);
				clone.children[cn].parent = clone;
			}
		}
		clone.visible = visible;
		clone.objectId = -1;
		return clone;
	}
	
	/**
	 * Throws if data is null or frameid is outside 1 to data.length.
	 */
	public GL2ObjData curdata()
	{
		return data[this.frameid - 1];
	}
	
	/**
	 * Looks in the APK assets first and then in the app's files directory; returns null when
	 * neither has the file. The caller owns the stream and must close it.
	 */
	private InputStream openStream(GL2Renderer renderer, String filename)
	{
		
		InputStream fin = null;
		try
		{
			fin = renderer.context.getAssets().open(filename);
		}
		catch (Exception ex)
		{
			File datafile = new File(renderer.context.getFilesDir(),filename);
			try
			{
				if(datafile.isFile()){
					fin = new FileInputStream(datafile);
				}
			}
			catch(Exception ex2)
			{
				ex2.printStackTrace();
			}
			
		}
		return fin;
	}
	
	/**
	 * Parses the model from text: it finds the animation frames, parses frame 1 from filename and
	 * then each further frame, re-roots on the named parent if one is given, builds a bounding box
	 * when the root has no geometry of its own, and scales to maxsize. It sets loaded only at the
	 * very end.
	 */
	private void init(GL2Renderer renderer, String filename, String parent, float maxsize)
	{
		this.filename = filename;
		long milis = System.currentTimeMillis();
		ArrayList<String> framefiles = new ArrayList<String>();
		int[] framecopy = null;
		
		// For "models/cow.obj" root becomes "models/"; for "cow.obj" getParent is null and root
		// becomes "".
		this.root = new File(filename).getParent();
		if(root != null && root.length() != 0){
			this.root = this.root + "/";
		}else{
			this.root = "";
		}
		
		// An underscore after the first character marks a frame-numbered name. For "cow_0001.obj",
		// prefix is "cow_", testframeid "0001" and testframeext ".obj", and the animation file
		// probed is "cow_0001.ani". The search covers the whole path, directories included.
		int postfix = filename.indexOf('_');
		if(postfix > 0)
		{
			String prefix = filename.substring(0, postfix + 1);
			String testframeid = filename.substring(postfix + 1);
			String testframeext = "";
			
			if(testframeid.indexOf('.') > 0){
				testframeext = testframeid.substring(testframeid.indexOf('.'));
			}
			if(testframeext.length() > 0){
				testframeid = testframeid.substring(0, testframeid.length() - testframeext.length());
			}
			
			InputStream aniinput = this.openStream(renderer,prefix + testframeid + ".ani");
			if(aniinput != null){
				Log.v("GL2Object.init","Found animation file.");
				try
				{
					String anidata = new String(Buffers.readAll(aniinput));
					aniinput.close();
					// The .ani file is read as CRLF-separated lines. "frames,N" sets framecount
					// and fills framecopy slots 1 to N with -1, leaving slot 0 unused. "copy,a,b"
					// makes frame a reuse frame b.
					String[] lines = anidata.split("\r\n");
					for(int cn = 0; cn < lines.length; cn++)
					{
						if(lines[cn].length() > 0)
						{
							String[] cols = lines[cn].split(",");
							if(cols[0].equals("frames"))
							{
								this.framecount = Integer.parseInt(cols[1]);
								framecopy = new int[ this.framecount +1 ];
								for(int sn = 1; sn <= this.framecount; sn++){
									framecopy[sn] = -1;
								}
								Log.v("GL2Object.init","Animation frames:" + this.framecount);
							}
							else if(cols[0].equals("copy"))
							{
								int a = Integer.parseInt(cols[1]);
								int b = Integer.parseInt(cols[2]);
								framecopy[a] = b;
								Log.v("GL2Object.init","Animation copy from:" + b + ", to:" + a);
							}
						}
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
			// Without a frame count from an .ani file, frames 2, 3, ... are probed until a name is
			// missing. Each candidate is opened only to test that it exists and is closed again.
			if(this.framecount == 1)
			{
				int frameidcount = 1;
				while(true)
				{
					frameidcount++;
					// The number is formatted to four digits and then zero-padded to the width of
					// the first frame's number, e.g. "00001" leads to "00002".
					String nextframeid = String.format(Locale.ENGLISH, "%04d", frameidcount);
					while(nextframeid.length() < testframeid.length()){
						nextframeid = "0" + nextframeid;
					}
					InputStream fin = this.openStream(renderer,prefix + nextframeid + testframeext);
					if(fin != null)
					{
						try
						{
							fin.close();
						}
						catch(Exception ex){}
						this.framecount = frameidcount;
						framefiles.add(prefix + nextframeid + testframeext);
					}
					else
					{
						break;
					}
				}
			}
			else
			{
				// With a count from the .ani file, names for frames 2 to N are generated without
				// checking that the files exist. Entry cn - 2 belongs to frame cn, which the
				// loading loop relies on.
				for(int cn = 2; cn <= this.framecount; cn++)
				{
					String nextframeid = String.format(Locale.ENGLISH, "%04d", cn);
					while(nextframeid.length() < testframeid.length())
					{
						nextframeid = "0" + nextframeid;
					}
					framefiles.add(prefix + nextframeid + testframeext);
				}
			}
		}
		
		InputStream fin = this.openStream(renderer,filename);
		this.fromInputStream(this.root, fin, renderer, 1);
		
		if(this.framecount > 1)
		{
			for(int cn = 2; cn <= this.framecount; cn++)
			{
				// A copied frame reuses the GL2ObjData already stored for its source frame. The
				// source must have a lower number, because later slots are still empty when this
				// runs.
				if(framecopy != null && framecopy[cn] != -1)
				{
					this.data[cn - 1] = this.data[framecopy[cn] - 1];
				}
				else
				{
					fin = this.openStream(renderer,framefiles.get(cn - 2));
					this.fromInputStream(this.root, fin, renderer, cn);
				}
			}
		}
		this.objectId = GL2Renderer.TIME;
		
		// The parent name is looked up in the freshly loaded tree; setParent then gives this root
		// that node's name and data.
		if(parent != null){
			GL2Object parentobj = this.getObject(parent);
			if(parentobj == null)
			{
				Log.e("GL2Object.init","Unable to find parent: " + parent);
			}
			else
			{
				this.setParent(parentobj);
			}
		}
		
		// A root with no geometry of its own gets a box for the current frame only, starting from
		// copies of child 0's bounds and widened on each axis. For example, child x ranges [-1,1]
		// and [0,3] give [-1,3]. Other frame slots of the new array stay null.
		if(this.data == null && this.children != null && this.children.length > 0
				&& this.children[0].data != null && this.children[0].data[this.frameid - 1] != null
				&& this.children[0].data[this.frameid - 1].min != null && this.children[0].data[this.frameid - 1].max != null)
		{
			if(this.data == null){
				this.data = new GL2ObjData[this.framecount];
			}
			this.data[this.frameid - 1] = new GL2ObjData(0,0,0);
			this.data[this.frameid - 1].min = this.children[0].data[this.frameid - 1].min.clone();
			this.data[this.frameid - 1].max = this.children[0].data[this.frameid - 1].max.clone();
	
			for(int cn = 1; cn < this.children.length; cn++)
			{
				if(this.children[cn].data != null && this.children[cn].data[this.frameid - 1].min != null && this.children[cn].data[this.frameid - 1].max != null)
				{
					if(this.children[cn].data[this.frameid - 1].min.x < this.data[this.frameid - 1].min.x){
						this.data[this.frameid - 1].min.x = this.children[cn].data[this.frameid - 1].min.x;
					}
					if(this.children[cn].data[this.frameid - 1].max.x > this.data[this.frameid - 1].max.x){
						this.data[this.frameid - 1].max.x = this.children[cn].data[this.frameid - 1].max.x;
					}
					if(this.children[cn].data[this.frameid - 1].min.y < this.data[this.frameid - 1].min.y){
						this.data[this.frameid - 1].min.y = this.children[cn].data[this.frameid - 1].min.y;
					}
					if(this.children[cn].data[this.frameid - 1].max.y > this.data[this.frameid - 1].max.y){
						this.data[this.frameid - 1].max.y = this.children[cn].data[this.frameid - 1].max.y;
					}
					if(this.children[cn].data[this.frameid - 1].min.z < this.data[this.frameid - 1].min.z){
						this.data[this.frameid - 1].min.z = this.children[cn].data[this.frameid - 1].min.z;
					}
					if(this.children[cn].data[this.frameid - 1].max.z > this.data[this.frameid - 1].max.z){
						this.data[this.frameid - 1].max.z = this.children[cn].data[this.frameid - 1].max.z;
					}
				}
			}
		}
		// Uniform scale that fits the largest box extent to maxsize; -1 disables it. For a 2 x 4 x
		// 1 box and maxsize 1 the largest extent is 4, so the scale is 0.25 on every axis.
		if(this.data != null && maxsize != -1)
		{
			GL2Vector diff = GL2Vector.Subtract(this.data[this.frameid - 1].max, this.data[this.frameid - 1].min);
			float highest = 0;
			if(diff.x > diff.y){
				highest = diff.x;
			}else{
				highest = diff.y;
			}
			if(!(highest > diff.z)){
				highest = diff.z;
			}
			
			float scale = maxsize / highest;
			this.scale = new GL2Vector(scale,scale,scale);
		}
		milis = System.currentTimeMillis() - milis;
		Log.v("GL2Object.init","Loaded object:" + filename + ", in: " + milis + " milis.");
		this.loaded = true;
	}
	
	/**
	 * Blocking load with no re-rooting and no size fitting.
	 */
	public static GL2Object Load(GL2Renderer renderer, String filename)
	{
		return new GL2Object(renderer,filename,null,-1);
	}
	
	public static GL2Object Load(GL2Renderer renderer, String filename, String parent, float maxsize)
	{
		return new GL2Object(renderer,filename,parent, maxsize);
	}
	
	/**
	 * Same as the four-argument load, then sets the hit-test action and priority.
	 */
	public static GL2Object Load(GL2Renderer renderer, String filename, String parent, float maxsize, int action, int priority)
	{
		GL2Object result = new GL2Object(renderer,filename,parent, maxsize);
		result.action = action;
		result.priority = priority;
		return result;
	}
	
	/**
	 * Returns an empty node at once and runs init on a new thread, which does not read or write
	 * the binary cache. loaded becomes true only when parsing ends, and the handler is called on
	 * the loader thread.
	 */
	public static GL2Object BackgroundLoad(GL2Renderer renderer, String filename, String parent, float maxsize,
			int action, int priority, GLObjectLoadHandler loadhandler)
	{
		GL2Object result = new GL2Object();
		result.action = action;
		result.priority = priority;
		BackgroundLoader loader = new BackgroundLoader(result,renderer,filename,parent, maxsize, loadhandler);
		loader.start();
		return result;
	}
	
	private static class BackgroundLoader extends Thread
	{
		private GL2Object object;
		private GL2Renderer renderer;
		private String filename;
		private String parent;
		private float size;
		private GLObjectLoadHandler loadhandler;
		public BackgroundLoader(GL2Object object, GL2Renderer renderer, String filename, String parent, float size, GLObjectLoadHandler loadhandler)
		{
			this.object = object;
			this.renderer = renderer;
			this.filename = filename;
			this.parent = parent;
			this.size = size;
			this.loadhandler = loadhandler;
		}
		@Override
		public void run()
		{
			this.object.init(renderer,filename, parent, size);
			if(this.loadhandler != null){
				this.loadhandler.GLObjectLoaded(this.object);
			}
			// The references are dropped once the work is done, so the Thread object no longer
			// holds the model, renderer or handler.
			object = null;
			renderer = null;
			loadhandler = null;
		}
	}
	
	/**
	 * Takes the given node's name and data and removes that node from this node's children. Unless
	 * it is this node, it must be one of this node's direct children, because the new array is
	 * exactly one element shorter.
	 */
	public void setParent(GL2Object newparent)
	{
		if(newparent.equals(this)){
			return;
		}
		this.objname = newparent.objname;
		this.data = newparent.data;
		
		GL2Object[] newarray = new GL2Object[this.children.length - 1];
		int count = 0;
		for(int cn = 0; cn < this.children.length; cn++){
			if(!this.children[cn].equals(newparent)){
				newarray[count] = this.children[cn];
				count++;
			}
		}
		this.children = newarray;
	}
	
	/**
	 * Depth-first, pre-order search that returns the first node whose name equals the argument and
	 * skips null children. Parsed names are lowercase and cut at the first underscore, so lookups
	 * must use that form.
	 */
	public GL2Object getObject(String name)
	{
		if(this.objname.equals(name)){
			return this;
		}
		if(children != null)
		{
			for(int cn = 0; cn < children.length; cn++)
			{
				if(children[cn] != null)
				{
					GL2Object result = children[cn].getObject(name);
					if(result != null){
						return result;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Resolves marker objects named "x.<parent>", "x.<parent>.<child>" or "x.<parent>.tip" using
	 * each marker's frame-1 centre. "x.arm.hand" moves hand under arm (unless arm is this body)
	 * and makes the centre hand's pivot. "x.arm.tip" sets arm.tip, and "x.arm" sets arm.centre.
	 * Markers are detached afterwards.
	 */
	public void installXobjects() throws Exception
	{
		if(!this.objname.equals("body")){
			throw new Exception("Body must be parent. Current parent:" + this.objname);
		}
		this.enableChildHitTesting = true;
		// A snapshot is used because addChild and removeChild replace the children array while the
		// loop runs.
		GL2Object[] x2objects = this.children.clone();
		for(int cn = 0; cn < x2objects.length; cn++){
			String objname = x2objects[cn].objname;
			if(objname.startsWith("x."))
			{
				String[] elements = objname.split("\\.");
				GL2Vector centre = x2objects[cn].data[0].center;
				GL2Object parent = this.getObject(elements[1]);
				GL2Object child = null;
				if(elements.length > 2){
					child = this.getObject(elements[2]);
				}
				if(child != null && parent != null)
				{
					if(this != parent){
						parent.addChild(child);
					}
					child.centre = new GL2Vector(centre.x, centre.y, centre.z);
					
				}
				else if(parent != null)
				{
					if(elements.length > 2 && elements[2].equals("tip"))
					{
						parent.tip = x2objects[cn].data[0].center.clone();
					}
					else
					{
						parent.centre = new GL2Vector(centre.x, centre.y, centre.z);
					}
				}
			}
		}
		// Markers are removed only after every marker has been read, and only while they are still
		// attached to a parent.
		for(int cn = 0; cn < x2objects.length; cn++)
		{
			if(x2objects[cn].objname.startsWith("x.") && x2objects[cn].parent != null)
			{
				x2objects[cn].parent.removeChild(x2objects[cn]);
			}
		}
	}
	
	/**
	 * Collects this node and all descendants in pre-order, keeping those whose name contains
	 * filter; a null filter keeps every node.
	 */
	public ArrayList<GL2Object> listChildrenToArray(String filter)
	{
		ArrayList<GL2Object> output = new ArrayList<GL2Object>();
		listChildrenToArray(this,output,filter);
		return output;
	}
	
	private void listChildrenToArray(GL2Object parent, ArrayList<GL2Object> array, String filter)
	{
		if(filter == null || (parent.objname != null && parent.objname.contains(filter)) ){
			array.add(parent);
		}
		if(parent.children != null){
			for(int cn = 0; cn < parent.children.length; cn++)
			{
				listChildrenToArray(parent.children[cn],array,filter);
			}
		}
	}
	
	/**
	 * Detaches child from its current parent first, so a node is never listed under two parents.
	 * It then appends the child to a copied array one element longer. Adding an existing child
	 * moves it to the end.
	 */
	public void addChild(GL2Object child)
	{
		if(child.parent != null){
			child.parent.removeChild(child);
		}
		if(this.children == null)
		{
			this.children = new GL2Object[1];
			this.children[0] = child;
		}
		else
		{
			GL2Object[] newchildren = new GL2Object[this.children.length + 1];
			for(int cn = 0; cn < this.children.length; cn++){
				newchildren[cn] = this.children[cn];
			}
			newchildren[newchildren.length - 1] = child;
			this.children = newchildren;
		}
		child.parent = this;
	}

	/**
	 * children must be non-null. Nodes are matched by equals, which for GL2Object is identity, and
	 * the array is rebuilt without the matches. The last child leaves children null. The parent
	 * link is cleared only if it pointed here.
	 */
	public void removeChild(GL2Object child)
	{
		boolean found = false;
		for(int cn = 0; cn < children.length; cn++)
		{
			if(children[cn].equals(child)){
				found = true;
			}
		}
		if(found)
		{
			if(this.children.length == 1){
				this.children = null;
			}else{
				GL2Object[] newchildren = new GL2Object[this.children.length - 1];
				int count = 0;
				for(int cn = 0; cn < children.length; cn++){
					if(!children[cn].equals(child)){
						newchildren[count] = children[cn];
						count++;
					}
				}
				this.children = newchildren;
			}
		}
		if(this.equals(child.parent)){
			child.parent = null;
		}
	}
	
	/**
	 * Overwrites pos in place, creating it if absent, then draws.
	 */
	public boolean draw(GL2Renderer renderer, float posx, float posy, float posz)
	{
		if(this.pos == null){
			this.pos = new GL2Vector(posx,posy,posz);
		}else{
			this.pos.set(posx, posy, posz);
		}
		return this.draw(renderer);
	}
	
	/**
	 * Shadow pass: it uses the same transform order as draw, but does not step animations, install
	 * materials, set colours or hit-test, and sends only vertex positions.
	 */
	public void drawShadows(AppRenderer renderer, ShadowEngine s)
	{
		if(!this.visible || this.hitOnlyObject){
			return;
		}
		renderer.matrixPush();
		if(this.centre != null){
			Matrix.translateM(renderer.activeMatrix, 0, this.centre.x, this.centre.y, this.centre.z);
		}
        if(this.pos != null){
        	Matrix.translateM(renderer.activeMatrix, 0, this.pos.x, this.pos.y, this.pos.z);
        }
        if(this.scale != null){
        	Matrix.scaleM(renderer.activeMatrix, 0, this.scale.x, this.scale.y, this.scale.z);
        }
        if(this.rotate != null)
        {
            if(this.rotate.z != 0){
            	Matrix.rotateM(renderer.activeMatrix, 0, this.rotate.z, 0, 0, 1);
            }
            if(this.rotate.y != 0){
            	Matrix.rotateM(renderer.activeMatrix, 0, this.rotate.y, 0, 1, 0);
            }
            if(this.rotate.x != 0){
            	Matrix.rotateM(renderer.activeMatrix, 0, this.rotate.x, 1, 0, 0);
            }
        }
        if(this.centre != null){
        	Matrix.translateM(renderer.activeMatrix, 0, 0 - this.centre.x, 0 - this.centre.y, 0 - this.centre.z);
        }
        // Only the position attribute is set here, so indices or vertex count must match the
        // position buffer alone.
        if(this.data != null && this.data[this.frameid - 1]._vb != null)
        {
    	    //--Vertex--
    	    //Point to our vertex buffer
    		GLES20.glVertexAttribPointer(renderer.aPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, this.data[this.frameid - 1]._vb);
    		
    		//--Final--
    	    renderer.publishMatrix();
    	    
    	    //--Draw
    	    if(this.data[this.frameid - 1]._ib != null){
    	    	GLES20.glDrawElements(this.data[this.frameid - 1].TRIANGLE_MODE, this.data[this.frameid - 1]._ibCapacity, GLES20.GL_UNSIGNED_SHORT, this.data[this.frameid - 1]._ib);
    	    }else{
    	    	GLES20.glDrawArrays(this.data[this.frameid - 1].TRIANGLE_MODE, 0, this.data[this.frameid - 1]._vbCapacity);
    	    }
        }
		
		if(this.children != null)
		{
			for (GL2Object child : this.children)
			{
				child.drawShadows(renderer, s);
			}
		}
		
		renderer.matrixPop();
	}
	
	 
	
	/**
	 * Returns true only when this node itself registered a hit; results from children are not
	 * passed up. An invisible node returns before the push, so its subtree is neither drawn nor
	 * hit-tested.
	 */
	public boolean draw(GL2Renderer renderer)
	{
		this.animated = false;
		if(!this.visible){
			return false;
		}
		
		boolean result = false;
		renderer.matrixPush();
		if(this.centre != null){
			Matrix.translateM(renderer.activeMatrix, 0, this.centre.x, this.centre.y, this.centre.z);
		}
        if(this.pos != null)
        {
        	if(this.pos instanceof GL2VectorAni){
        		if(((GL2VectorAni)this.pos).render()){
        			this.animated = true;
        		}
        	}
        	Matrix.translateM(renderer.activeMatrix, 0, this.pos.x, this.pos.y, this.pos.z);
        }
        if(this.scale != null)
        {
        	if(this.scale instanceof GL2VectorAni){
        		if(((GL2VectorAni)this.scale).render()){
        			this.animated = true;
        		}
        	}
        	Matrix.scaleM(renderer.activeMatrix, 0, this.scale.x, this.scale.y, this.scale.z);
        }
        if(this.rotate != null)
        {
        	if(this.rotate instanceof GL2VectorAni){
        		if(((GL2VectorAni)this.rotate).render()){
        			this.animated = true;
        		}
        	}
            if(this.rotate.z != 0){
            	Matrix.rotateM(renderer.activeMatrix, 0, this.rotate.z, 0, 0, 1);
            }
            if(this.rotate.y != 0){
            	Matrix.rotateM(renderer.activeMatrix, 0, this.rotate.y, 0, 1, 0);
            }
            if(this.rotate.x != 0){
            	Matrix.rotateM(renderer.activeMatrix, 0, this.rotate.x, 1, 0, 0);
            }
        }
        if(this.centre != null){
        	Matrix.translateM(renderer.activeMatrix, 0, 0 - this.centre.x, 0 - this.centre.y, 0 - this.centre.z);
        }

        // The material test uses frame 1's material for every frame; if install reports false, the
        // mesh is not rendered but hit testing still runs.
        if(!this.hitOnlyObject && this.data != null && this.data[this.frameid - 1]._vb != null && (this.skipMatrials || this.data[0].material == null || this.data[0].material.install(renderer)))
        {
        	// Premultiplied-alpha blending, switched on only for this node's draw call and
        	// switched off afterwards.
        	if(this.transparent)
        	{
        		GLES20.glEnable(GLES20.GL_BLEND);
        		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        	}
        	if(this.colour != null)
        	{
        		renderer.setColour(this.colour.x,this.colour.y,this.colour.z,1);
        	}
        	
    	    //--Vertex--
    	    //Point to our vertex buffer
    		GLES20.glVertexAttribPointer(renderer.aPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, this.data[this.frameid - 1]._vb);
    	    
    	    // Texture coordinates use a separate buffer with two floats per vertex.
    	    GLES20.glVertexAttribPointer(renderer.aTexHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, this.data[this.frameid - 1]._tb);
    		
    		//--Final--
    	    renderer.publishMatrix();
    	    
    	    //--Draw
    	    if(this.data[this.frameid - 1]._ib != null){
    	    	// Indices are 16-bit unsigned, so an indexed mesh can address at most 65536
    	    	// vertices.
    	    	GLES20.glDrawElements(this.data[this.frameid - 1].TRIANGLE_MODE, this.data[this.frameid - 1]._ibCapacity, GLES20.GL_UNSIGNED_SHORT, this.data[this.frameid - 1]._ib);
    	    }else{
    	    	GLES20.glDrawArrays(this.data[this.frameid - 1].TRIANGLE_MODE, 0, this.data[this.frameid - 1]._vbCapacity);
    	    }
        	
        	if(this.colour != null)
        	{
        		// The tint is reset to white so it does not carry over to later objects.
        		renderer.setColour(1,1,1,1);
        	}
    		if(this.transparent)
    		{
    			GLES20.glDisable(GLES20.GL_BLEND);
    		}
        }
        this.hit = false;
        
        // Finds the top of the tree. For a root, objparent stays null and its own action applies;
        // for any descendant, actionobj is the root and its action applies. A hand under arm under
        // body uses body's action.
        GL2Object objparent = this.parent;
        GL2Object actionobj = null;
        
        while(objparent != null)
        {
        	if(objparent.parent == null){
        		actionobj = objparent;
        		break;
        	} else {
        		objparent = objparent.parent;
        	}
        }
        
        int action = this.action;
        if(objparent == null)
        {
        	action = this.action;
        }
        else
        {
        	if(actionobj != null){
        		action = actionobj.action;
            }
        }

       // Hit testing runs only when the chosen action is enabled, a motion is active, and the
       // action is -1 or equals the motion's action.
       if( action != Integer.MIN_VALUE && renderer.input.activeMotion != null &&
    		   (action == -1 || action == renderer.input.activeMotion.action))
       {
	        //Hit test the object itself when it has no parent.
	    	if(objparent == null)
	    	{
		    	// The ray is built from the touch point with the current matrix, which by now
		    	// includes this node's transforms, and is tested against the frame-1 box
		    	// data[0].min and data[0].max.
		    	GL2Vector[] ray = GL2HitTesting.getRay(renderer.input.activeMotion.x1, renderer.input.activeMotion.y1,
		    			renderer.activeMatrix, renderer.matProjection,
		    			renderer.SCREEN_WIDTH, renderer.SCREEN_HEIGHT);
		    	
		    	//Test against hit box
		    	GL2Input.HitResult r = GL2HitTesting.hitRectangle(ray, this.data[0].min, this.data[0].max);
		    	
		    	if(r.hit)
		    	{
		    		// Both the ray origin and the hit point are scaled by this node's scale before
		    		// the squared distance between them is stored.
		    		if(this.scale != null)
		    		{
		    			ray[0].multiply(this.scale);
		    			r.hitpos.multiply(this.scale);
		    		}
		    		
		    		r.distance = GL2Vector.lengthSquared(ray[0], r.hitpos);
		    		this.hit = true;
		    		renderer.input.registeredEvents.add(new GL2Input.GestureEvent(r, this.objname, this, renderer.input.activeMotion.action, this.priority, this.parentClass));
		    		result = true;
		        }
	    	}
	    	else
	    	{
	    		// Descendants are tested only when their root allows it. The event carries the
	    		// child's name but reports the root as its object, with the root's priority plus
	    		// one and the root's parentClass.
	    		if(objparent.enableChildHitTesting)
		    	{
		    		GL2Vector[] ray = GL2HitTesting.getRay(renderer.input.activeMotion.x1, renderer.input.activeMotion.y1,
		    				renderer.activeMatrix, renderer.matProjection,
		    				renderer.SCREEN_WIDTH, renderer.SCREEN_HEIGHT);
		    		
		    		//Test against hit box
		    		GL2Input.HitResult r = GL2HitTesting.hitRectangle(ray, this.data[0].min, this.data[0].max);
		    		
		    		if(r.hit)
		    		{
		    			if(this.scale != null)
		    			{
		    				ray[0].multiply(this.scale);
		    				r.hitpos.multiply(this.scale);
		    			}
			    		
			    		r.distance = GL2Vector.lengthSquared(ray[0], r.hitpos);
			    		this.hit = true;
			    		renderer.input.registeredEvents.add(new GL2Input.GestureEvent(r, this.objname, objparent, renderer.input.activeMotion.action, objparent.priority + 1, objparent.parentClass));
			            result = true;
			        }
		    	}
	    	}
        }
        
		// Children are drawn inside this node's push and pop, so they inherit its transform; any
		// animated child marks this node animated too.
		if(this.children != null)
		{
			for (GL2Object child : this.children)
			{
				child.draw(renderer);
				if(child.animated){
					this.animated = true;
				}
			}
		}
		
		renderer.matrixPop();
		
        return result;
	}
	
	/**
	 * Parses one OBJ frame into frame slot frameid - 1. In frame 1 each "o" line creates a new
	 * child. In later frames the existing children are reused in order, or this node when frame 1
	 * held a single object, so every frame must list the same objects in the same order.
	 */
	@SuppressWarnings("resource")
	private void fromInputStream(String root, InputStream fin, GL2Renderer renderer, int frameid)
	{
		// A single normals list shared by every object in the frame, because OBJ normal indices
		// count through the whole file.
		ArrayList<Float> vn = new ArrayList<Float>();
		int objectv = 0;
		int objectvt = 0;
		
		ArrayList<GL2Object> children = new ArrayList<GL2Object>(0);
		GL2Object currentobj = null;
		int ObjectIndex = 0;
		
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(fin,"ASCII"));
			String line = null;
			while((line = reader.readLine()) != null)
			{
				int spacepos = line.indexOf(' ');
				if(spacepos > 0)
				{
					String commands = line.substring(0, spacepos).toLowerCase(Locale.ENGLISH);
					
					if(commands.equals("o"))
					{
						if(currentobj != null && currentobj.data != null)
						{
							// OBJ face indices also count through the whole file, so the running
							// vertex and texture-coordinate totals of the earlier objects are
							// passed to the next GL2ObjData. After an 8-vertex object, the next
							// one starts with 8.
							objectv += (currentobj.data[frameid - 1].v.size() / 3);
							objectvt += (currentobj.data[frameid - 1].vt.size() / 2);
						}
						if(frameid == 1)
						{
							currentobj = new GL2Object();
							children.add(currentobj);
						}
						else if(this.children == null)
						{
							currentobj = this;
							children.add(currentobj);
						}
						else
						{
							currentobj = this.children[ObjectIndex];
							children.add(currentobj);
							ObjectIndex++;
						}
						if(currentobj.data == null){
							currentobj.data = new GL2ObjData[this.framecount];
						}
						currentobj.data[frameid - 1] = new GL2ObjData(objectv, objectvt, 0);
						currentobj.data[frameid - 1].vn = vn;
						// "o Arm_Left.001" gives the name "arm": text after "o " is lowercased,
						// trimmed and cut at the first underscore.
						currentobj.objname = line.substring(2).toLowerCase(Locale.ENGLISH).trim();
						//Strip any suffix after '_' from the object name
						if(currentobj.objname.indexOf('_') > 0)
						{
							currentobj.objname = currentobj.objname.substring(0, currentobj.objname.indexOf('_'));
						}
						currentobj.data[frameid - 1].o = currentobj.objname;
					}
					else if (commands.equals("mtllib") && frameid == 1)
					{
						String filename = "";
						if(line.length() > (commands.length() + 1)){
							filename = line.substring(commands.length() + 1);
						}
						if(this.materials == null){
							this.materials = new GL2Materials();
						}
						// Materials are read only while parsing frame 1, with the library path
						// taken relative to root.
						this.materials.loadMtlStream(root, this.openStream(renderer, root + filename), true);
					}
					else if(currentobj != null)
					{
						if(commands.equals("v"))
						{
							String[] points = line.split(" ");
							// Only lines that split into exactly four tokens are used, so a fourth
							// w value or doubled spaces cause the vertex to be skipped.
							if(points.length == 4)
							{
								currentobj.data[frameid - 1].v.add(Float.parseFloat(points[1]));
								currentobj.data[frameid - 1].v.add(Float.parseFloat(points[2]));
								currentobj.data[frameid - 1].v.add(Float.parseFloat(points[3]));
							}
						}
						else if(commands.equals("vn"))
						{
							String[] points = line.split(" ");
							if(points.length == 4)
							{
								currentobj.data[frameid - 1].hasNormals = true;
								vn.add(Float.parseFloat(points[1]));
								vn.add(Float.parseFloat(points[2]));
								vn.add(Float.parseFloat(points[3]));
							}
						}
						else if(commands.equals("vt"))
						{
							String[] uvsplit = line.split(" ");
							if(uvsplit.length == 3)
							{
								currentobj.data[frameid - 1].vt.add(Float.parseFloat(uvsplit[1]));
								// The vertical texture coordinate is flipped, e.g. 0.25 is stored
								// as 0.75; only two-value vt lines are accepted.
								currentobj.data[frameid - 1].vt.add(1f - Float.parseFloat(uvsplit[2]));
							}
						}
						else if(commands.equals("usemtl"))
						{
							// Only the first usemtl of an object is kept, and it is always stored
							// on frame 1's data.
							if(currentobj.data[0].usemtl.length() == 0)
							{
								currentobj.data[0].usemtl = "";
								if(line.length() > (commands.length() + 1)){
									currentobj.data[0].usemtl = line.substring(commands.length() + 1);
								}
							}
						}
						else if(commands.equals("f"))
						{
							String[] fsplit = line.split(" ");
							// facecount counts source faces, so a quad counts once. Faces with
							// more than four corners are counted but add no triangles.
							currentobj.data[frameid - 1].facecount++;
							if(fsplit.length == 4)
							{
								currentobj.data[frameid - 1].addFace(fsplit[1]);
								currentobj.data[frameid - 1].addFace(fsplit[2]);
								currentobj.data[frameid - 1].addFace(fsplit[3]);
							}
							//also concider quad faces, if its a 4 point poly, treat as 2 triangles
							else if(fsplit.length == 5)
							{
								//Triangle 1
								currentobj.data[frameid - 1].addFace(fsplit[1]);
								currentobj.data[frameid - 1].addFace(fsplit[2]);
								currentobj.data[frameid - 1].addFace(fsplit[3]);
								
								//Triangle 2
								currentobj.data[frameid - 1].addFace(fsplit[1]);
								currentobj.data[frameid - 1].addFace(fsplit[3]);
								currentobj.data[frameid - 1].addFace(fsplit[4]);
							}
						}
					}
				}
			}
			
			// Several objects become children, each compiled with this node's materials. A single
			// object is folded into this node, which takes its name and data and has no children.
			// No objects only logs an error.
			if(children.size() > 1)
			{
				this.children = new GL2Object[children.size()];
				for(int cn = 0; cn < children.size(); cn++){
					this.children[cn] = children.get(cn);
					this.children[cn].parent = this;
					this.children[cn].data[frameid - 1].compile(this.materials);
				}
			}
			else if(children.size() == 1)
			{
				this.children = null;
				this.objname = children.get(0).objname;
				this.data = children.get(0).data;
				this.data[frameid - 1].compile(this.materials);
			}
			else
			{
				Log.e("GL2Object.fromString","Failed to load wavefront object.");
			}
			fin.close();
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return;
	}
	
	/**
	 * Drops references to frame data, materials and the whole subtree, and unlinks the node from
	 * its parent.
	 */
	public void destroy()
	{
		this.data = null;
		if(children != null)
		{
			for(int cn = 0; cn < children.length; cn++){
				children[cn].destroy();
			}
		}
		this.children = null;
		this.parent = null;
		this.materials = null;
	}
	
	/**
	 * Restores filled triangle drawing for every frame of every node in the subtree.
	 */
	public void wireframeDisable()
	{
		if(children != null)
		{
			for(int cn = 0; cn < children.length; cn++){
				if(children[cn] != null){
					children[cn].wireframeDisable();
				}
			}
		}
		if(this.data != null)
		{
			for(int cn = 0; cn < data.length; cn++){
				if(data[cn] != null){
					data[cn].TRIANGLE_MODE = GLES20.GL_TRIANGLES;
				}
			}
		}
	}
	
	/**
	 * With GL_LINE_LOOP each draw call becomes one closed line through its vertices in order,
	 * giving an outline view of every frame in the subtree.
	 */
	public void wireframeEnable()
	{
		if(children != null)
		{
			for(int cn = 0; cn < children.length; cn++){
				if(children[cn] != null){
					children[cn].wireframeEnable();
				}
			}
		}
		if(this.data != null)
		{
			for(int cn = 0; cn < data.length; cn++){
				if(data[cn] != null){
					data[cn].TRIANGLE_MODE = GLES20.GL_LINE_LOOP;
				}
			}
		}
	}
	
	/**
	 * Returns the top of the tree, or this node when it has no parent.
	 */
	public GL2Object getParent()
	{
		GL2Object iterate = this;
		while(iterate.parent != null){
			iterate = iterate.parent;
		}
		return iterate;
	}
	
	public boolean pointInBox(float x, float y, float z)
	{
	    if(children != null){
	    	for(int cn = 0; cn < children.length; cn++){
	    		children[cn].pointInBox(x, y, z);
	    	}
	    }
	    return false;
	}
	
	/**
	 * True when pt is inside all three edges and within 0.01 of the triangle's plane. The distance
	 * is measured against an unnormalised normal, so the tolerance grows with triangle size. For
	 * (0,0,0),(1,0,0),(0,1,0) the normal is (0,0,1), and pt (0.2,0.2,0.005) gives d = -0.005, so
	 * it passes.
	 */
	public static boolean pointInTriangle2(GL2Vector pt, GL2Vector v1, GL2Vector v2, GL2Vector v3)
	{
	    if (GL2Object.sameSide(pt, v1, v2, v3) && 
	        GL2Object.sameSide(pt, v2, v1, v3) && 
	        GL2Object.sameSide(pt, v3, v1, v2)){
	      GL2Vector vc1 = GL2Vector.Cross(GL2Vector.Subtract(v1, v2), GL2Vector.Subtract(v1, v3));
	      float d = GL2Vector.Dot(GL2Vector.Subtract(v1, pt), vc1);
	      if(Math.abs(d) <= 0.01f){
	    	  return true;
	      }
	    }
	    return false;
	}
	
	/**
	 * Two points lie on the same side of line AB when the cross products of AB with A-to-point
	 * point the same way, i.e. their dot product is at least zero. A point on the line counts as
	 * inside.
	 */
	private static boolean sameSide(GL2Vector p1, GL2Vector p2, GL2Vector A, GL2Vector B)
	{
	    GL2Vector cp1 = GL2Vector.Cross(GL2Vector.Subtract(B, A), GL2Vector.Subtract(p1, A));
	    GL2Vector cp2 = GL2Vector.Cross(GL2Vector.Subtract(B, A), GL2Vector.Subtract(p2, A));
	    if(GL2Vector.Dot(cp1, cp2) >= 0){
	    	return true;
	    }
	    return false;
	}
	
	/**
	 * Callback for BackgroundLoad, invoked on the loader thread after init completes.
	 */
	public static interface GLObjectLoadHandler
	{
		public void GLObjectLoaded(GL2Object item);
	}
	
}
