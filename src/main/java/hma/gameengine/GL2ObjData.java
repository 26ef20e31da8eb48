/*
 * Holds one mesh group in the OBJ style and turns it into buffers that OpenGL ES can draw. Callers
 * fill the flat lists v, vt and vn and set hasNormals, then call addFace once for each face
 * corner, and then call compile once. addFace builds each vertex only once and gives it a short
 * index; compile packs the vertices into float and short buffers, works out the bounds, and frees
 * the raw lists. toBytes and fromBytes save and restore the compiled buffers and metadata as a run
 * of records, each a tag byte, a 4-byte length and a payload.
 */
package hma.gameengine;

import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.microedition.khronos.opengles.GL10;

public class GL2ObjData {
	
	public String o = "";
	public String usemtl = "";
	public GL2Materials.GLMaterial material = null;
	
	/**
	 * Holds flat x,y,z triples, read with a stride of 3. vt holds u,v pairs with a stride of 2. vn
	 * is read only when hasNormals is set.
	 */
	public ArrayList<Float> v = new ArrayList<Float>();
	public ArrayList<Float> vt = new ArrayList<Float>();
	public ArrayList<Float> vn = null;
	public boolean hasNormals = false;
	
	public int facecount = 0;
	
	/**
	 * Keyed by the raw corner token, so an identical token reuses its vertex. Tokens that share a
	 * position but differ in texture coordinate or normal become separate vertices.
	 */
	private Hashtable<String, RawDataVertex> faceVertexMap = new Hashtable<String, RawDataVertex>();
	private ArrayList<Short> faces = new ArrayList<Short>();
	
	/**
	 * Kept in id order, so entry i of the compiled buffers belongs to the vertex whose id is i.
	 */
	private ArrayList<RawDataVertex> orderedVertices = new ArrayList<RawDataVertex>();
	
	public static class RawDataVertex {
		float x = 0, y = 0, z = 0;	// vertex
		float nx = 0, ny = 0, nz = 0;	// normal
		float tx = 0, ty = 0;	// texture coordinate
		short id = 0;			// index
	}
	
	public FloatBuffer _vb = null;
	public FloatBuffer _tb = null;
	public FloatBuffer _vn = null;
	public ShortBuffer _ib = null;
	
	/**
	 * _ibCapacity counts indices, and _vbCapacity counts vertices (the float count divided by 3).
	 */
	public int _ibCapacity = 0;
	public int _vbCapacity = 0;
	
	public GL2Vector min = null;
	public GL2Vector max = null;
	public GL2Vector center = null;
	
	/**
	 * These are taken away from the 1-based index in a token, so a group can index lists that hold
	 * only its own entries. With offsetV 10, token "12" gives (12-1-10)*3 = 3, which is the second
	 * triple.
	 */
	private int offsetV = 0;
	private int offsetVT = 0;
	private int offsetN = 0;
	
	public int TRIANGLE_MODE = GL10.GL_TRIANGLES;
	
	public GL2ObjData() {
		
	}
	public GL2ObjData(int offsetV, int offsetVT, int offsetN) {
		this.offsetV = offsetV;
		this.offsetVT = offsetVT;
		this.offsetN = offsetN;
	}
	public GL2ObjData(FloatBuffer _vb, FloatBuffer _tb, FloatBuffer _vn, ShortBuffer _ib, int TRIANGLE_MODE) {
		this._vb = _vb;
		this._tb = _tb;
		this._ib = _ib;
		this._vn = _vn;
		this.TRIANGLE_MODE = TRIANGLE_MODE;
	}

	/**
	 * Reads the thirteen records in the same order that toBytes writes them. A null record leaves
	 * its field unchanged. The method returns the offset just past the last record, so several
	 * objects can be read one after another from the same array. material is not restored;
	 * installMaterial does that.
	 */
	public int fromBytes(byte[] data, int offset) {
	    byte[] inarr;
	    byte[] b_o, b_usemtl, b_vb, b_tb, b_vn, b_ib, b_min, b_max, b_center;
	    byte[] b_offsetV, b_offsetVT, b_offsetN;
	    byte[] b_triangleMode;
	    
	    inarr = b_o = ReadBytes(data, offset);
	    offset = GL2ObjData.IncOffset(inarr, offset);
	    inarr = b_usemtl = ReadBytes(data, offset);
	    offset = GL2ObjData.IncOffset(inarr, offset);
	    inarr = b_vb = ReadBytes(data, offset);
  		offset = GL2ObjData.IncOffset(inarr, offset);
  		inarr = b_tb = ReadBytes(data, offset);
  		offset = GL2ObjData.IncOffset(inarr, offset);
  		inarr = b_vn = ReadBytes(data, offset);
		offset = GL2ObjData.IncOffset(inarr, offset);
  		inarr = b_ib = ReadBytes(data, offset);
		offset = GL2ObjData.IncOffset(inarr, offset);
  		inarr = b_min = ReadBytes(data, offset);
		offset = GL2ObjData.IncOffset(inarr, offset);
  		inarr = b_max = ReadBytes(data, offset);
		offset = GL2ObjData.IncOffset(inarr, offset);
  		inarr = b_center = ReadBytes(data, offset);
		offset = GL2ObjData.IncOffset(inarr, offset);
  		inarr = b_offsetV = ReadBytes(data, offset);
		offset = GL2ObjData.IncOffset(inarr, offset);
  		inarr = b_offsetVT = ReadBytes(data, offset);
		offset = GL2ObjData.IncOffset(inarr, offset);
  		inarr = b_offsetN = ReadBytes(data, offset);
		offset = GL2ObjData.IncOffset(inarr, offset);
  		inarr = b_triangleMode = ReadBytes(data, offset);
		offset = GL2ObjData.IncOffset(inarr, offset);
		
		if(b_vb != null) {
			_vb = Buffers.createFloatBuffer(b_vb);
			_vbCapacity = _vb.capacity() / 3;
		}
		if(b_tb != null) {
			_tb = Buffers.createFloatBuffer(b_tb);	
		}
		if(b_vn != null) {
			_vn = Buffers.createFloatBuffer(b_vn);	
		}
		if(b_ib != null) {
			_ib = Buffers.createShortBuffer(b_ib);
			_ibCapacity = _ib.capacity();
		}
		
		if(b_o != null)
	        o = new String(b_o);
	    if(b_usemtl != null)
	        usemtl = new String(b_usemtl);
	    if(b_min != null)
	        min = new GL2Vector(new String(b_min));
	    if(b_max != null)
	        max = new GL2Vector(new String(b_max));
	    if(b_center != null)
	        center = new GL2Vector(new String(b_center));
 		if(b_offsetV != null)
	        offsetV = Integer.parseInt(new String(b_offsetV));
		if(b_offsetVT != null)
	        offsetVT = Integer.parseInt(new String(b_offsetVT));
   	    if(b_offsetN != null)
	        offsetN = Integer.parseInt(new String(b_offsetN));
		if(b_triangleMode != null)
	        TRIANGLE_MODE = Integer.parseInt(new String(b_triangleMode));
	    return offset;
	}
	/**
	 * Each record takes 1 tag byte, 4 length bytes and its payload, and a null record takes just 5
	 * bytes. A 12-byte payload moves the offset on by 17.
	 */
	public static int IncOffset(byte[] bytes, int offset) {
		
	    if(bytes == null)	return offset + 5;
		return offset + bytes.length + 5;
	}
	/**
	 * Returns null if any write throws. Null buffers and null bounds are written as empty-tag
	 * records.
	 */
	public byte[] toBytes() {
		byte[] bytes_out=null;
	    try {
			java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
				os.write(SignBytes(o.getBytes()));
				os.write(SignBytes(usemtl.getBytes()));
		        os.write(SignBytes(Buffers.extractBytes(_vb)));
		        os.write(SignBytes(Buffers.extractBytes(_tb)));
		     	os.write(SignBytes(Buffers.extractBytes(_vn)));
		     	os.write(SignBytes(Buffers.extractBytes(_ib)));
			    os.write(SignBytes(min==null? null : min.toString().getBytes()));
			    os.write(SignBytes(max==null? null : max.toString().getBytes()));
			    os.write(SignBytes(center==null? null : center.toString().getBytes()));
				// Integers are stored as decimal text, which fromBytes reads back with
				// Integer.parseInt.
				os.write(SignBytes((new String("" + offsetV)).getBytes()));
				os.write(SignBytes((new String("" + offsetVT)).getBytes()));
				os.write(SignBytes((new String("" + offsetN)).getBytes()));
				os.write(SignBytes((new String("" + TRIANGLE_MODE)).getBytes()));
				bytes_out = os.toByteArray();
	    }
	    catch (Exception e) {
			e.printStackTrace();
	    }
	    return bytes_out;
	}
	/**
	 * Present data gets tag 0x30 ('0'), and null gets tag 0x31 ('1') with a zero length.
	 * BigInteger.toByteArray gives the minimal big-endian bytes, which are padded on the left to
	 * four. For a length of 300 this gives {0x01,0x2C}, written as 00 00 01 2C.
	 */
	public static byte[] SignBytes(byte[] in) {
		byte[] out;
		if(in == null) return new byte[] {(byte)0x31,0,0,0,0};
		
		out = new byte[in.length + 5];
		out[0] = (byte) 0x30;
		
		// 4-byte big-endian length follows the tag byte
		byte[] head = java.math.BigInteger.valueOf(in.length).toByteArray();
		
		for(int i = 0; i < 4 - head.length; i++)
			out[i+1] = 0;
		for(int i = 0; i < head.length; i++)
			out[i + 1 + (4 - head.length)] = head[i];
		
		System.arraycopy(in, 0, out, 5, in.length);
	    return out;
	}
	public static byte[] ReadBytes(byte[] data, int offset)
	{
		byte[] out = null;
	    // The tag is compared as the characters '0' and '1', which match the tags SignBytes
	    // writes. The length is read as unsigned big-endian. Any other tag is logged, and the
	    // method returns null.
	    if(data[offset] == '0')
	    {
	    	byte[] size = new byte[4];
	        System.arraycopy(data, offset+1, size, 0, 4);
	        int l;
	        l = (new java.math.BigInteger(1,size)).intValue(); 
	        out = new byte[l];
	        System.arraycopy(data, offset+5, out, 0, l);
	    }
	    else if(data[offset] == '1')
	    {
	        out = null;
	    }
	    else
	        Log.e("readBytes", "Fatel error head should be value of 48, or 49");
	    return out;
	}
	/**
	 * Keeps center where it is and scales the half-extent max-center. With center 0, max 2 and
	 * scale 0.5, the result is min -1 and max 1. It needs center and max to be set, for example by
	 * compile.
	 */
	public void scaleBounds(float scale) {
		GL2Vector dif = GL2Vector.Subtract(max, center);
		dif.multiply(scale);
		min = GL2Vector.Subtract(center, dif);
		max = GL2Vector.Add(center, dif);
	}
	
	/**
	 * Accepts tokens of the forms "v", "v/vt", "v//vn" and "v/vt/vn".
	 */
	public void addFace(String ind) {
		RawDataVertex v;
		v = faceVertexMap.get(ind);
		if(v != null) {
			faces.add(v.id);
		} else {
			v = new RawDataVertex();
			int dash1 = ind.indexOf('/');
			int dash2 = -1;
						
			int vertexIndex = -1;
			int texCoordIndex = -1;
			int normalIndex = -1;
						
			if(dash1 == -1) {	// vertex only
				vertexIndex = ((Short.parseShort(ind) - 1) - offsetV) * 3;
			} else {
				dash2 = ind.indexOf('/', dash1+1);
				
				vertexIndex = ((Short.parseShort(ind.substring(0, dash1)) - 1) - offsetV)* 3;
				if(dash2 == -1) {	// texture and vertex
					texCoordIndex = ((Short.parseShort(ind.substring(dash1+1)) - 1) - offsetVT) * 2;
				} else if(dash2 > dash1 + 1) {	// a texture index; "v//vn" has none
					texCoordIndex = ((Short.parseShort(ind.substring(dash1+1, dash2)) - 1) - offsetVT) * 2;
				}
				if(dash2 != -1) {	// normal, texture and vertex
					normalIndex = ((Short.parseShort(ind.substring(dash2+1)) - 1) - offsetN) * 3;
				}
			}

			v.x = this.v.get(vertexIndex);
			v.y = this.v.get(vertexIndex + 1);
			v.z = this.v.get(vertexIndex + 2);
			if(texCoordIndex != -1) {
				v.tx = vt.get(texCoordIndex);
				v.ty = vt.get(texCoordIndex + 1);
			}
			// A normal is copied only when its whole triple lies inside vn. If not, it is logged
			// and the normal stays 0,0,0.
			if(hasNormals && normalIndex != -1) {
				if(vn.size() > normalIndex + 2 && normalIndex >= 0 )
				{
				v.nx = vn.get(normalIndex);
				v.ny = vn.get(normalIndex + 1);
				v.nz = vn.get(normalIndex + 2);
				}
				else Log.e("GL2ObjData.addFace", "" + normalIndex + " of " + vn.size());
			}
			
			// The id is the map size before the insert, so ids run 0,1,2… in the order they are
			// first seen. The cast to short makes ids past 32767 wrap to negative values.
			v.id = (short) faceVertexMap.size();
			faceVertexMap.put(ind, v);
			
			orderedVertices.add(v);
			
			faces.add(v.id);
		}
	}
	
	/**
	 * Must run after all addFace calls and only once. Afterwards the raw lists are null, so
	 * addFace or a second compile would throw NullPointerException.
	 */
	public void compile(GL2Materials materials) {
		float[] vb = new float[faceVertexMap.size() * 3];
		float[] vn = hasNormals ? new float[faceVertexMap.size() * 3] : null;
		float[] tb = new float[faceVertexMap.size() * 2];
		short[] ib = new short[faces.size()];
		
		RawDataVertex v;
		for(int i = 0; i < orderedVertices.size(); i++) {
			
			v = orderedVertices.get(i);
			// The first vertex seeds both bounds; clone keeps max from sharing min's object. Using
			// else-if is sound because a value below min cannot also be above max.
			if (i == 0) {
				min = new GL2Vector(v.x, v.y, v.z);
				max = min.clone();
			} else {
				if (v.x < min.x) min.x = v.x;
				else if (v.x > max.x) max.x = v.x;
				if (v.y < min.y) min.y = v.y;
				else if (v.y > max.y) max.y = v.y;
				if (v.z < min.z) min.z = v.z;
				else if (v.z > max.z) max.z = v.z;
			}
			
			vb[i * 3 + 0] = v.x;
			vb[i * 3 + 1] = v.y;
			vb[i * 3 + 2] = v.z;
			
			if(hasNormals) {
				vn[i * 3 + 0] = v.nx;
				vn[i * 3 + 1] = v.ny;
				vn[i * 3 + 2] = v.nz;
			}
			
			tb[i * 2 + 0] = v.tx;
			tb[i * 2 + 1] = v.ty;
		}
		// The midpoint of the box, for example min (0,0,0) and max (2,4,6) give a center of
		// (1,2,3).
		center = GL2Vector.Divide(GL2Vector.Add(min, max), 2.0F);
		
		for(int i = 0; i < faces.size(); i++) 
			ib[i] = faces.get(i);
		
		_vb = Buffers.createFloatBuffer(vb);
		_vn = hasNormals ?  Buffers.createFloatBuffer(vn) : null;	
		_tb = Buffers.createFloatBuffer(tb);
		_ib = Buffers.createShortBuffer(ib);
		
		_ibCapacity = _ib.capacity();
		_vbCapacity = _vb.capacity() / 3;
		
		// Hashtable.get returns null for an unknown usemtl, which leaves material null.
		if(materials != null) {
			material = materials.materials.get(usemtl);
		}

		faceVertexMap.clear();
		faceVertexMap = null;
		
		orderedVertices.clear();
		orderedVertices = null;
		
		faces.clear();
		faces = null;
					
		this.vn = null;
		vt = null;
		this.v = null;
	}
	/**
	 * Binds material again from usemtl, for example after fromBytes, which restores the name but
	 * not the material object.
	 */
	public void installMaterial(GL2Materials materials) {
		if(materials != null) {
			material = materials.materials.get(usemtl);
		} else
			material = null;
	}
}
