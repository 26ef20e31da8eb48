/*
 * Loads text animation scripts from app assets or the app files directory, parses them into named
 * AniSequence tables cached by filename, and gives each SequenceObject its own copies bound to its
 * rotation vectors. getAnimationFile checks the cache, calls loadAnimationFile on a miss, then
 * clones every sequence into the object's table and relinks next pointers to those clones.
 * AniSequencePoint.install turns target angles into per-axis animation rates on a GL2VectorAni.
 * The correction fields shift angles only while a file is parsed, so they must be set before that
 * file is first loaded.
 */
package hma.chunkengine;

import android.util.Log;

import hma.farmcraft.AppRenderer;
import hma.gameengine.GL2Vector;
import hma.gameengine.GL2VectorAni;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

public class AniSequencer {

	/**
	 * Supplies the table that receives cloned sequences and the rotation vector for each object
	 * name.
	 */
	public static interface SequenceObject { 
		public Hashtable<String, AniSequence> getAnis();
		public GL2VectorAni getVirtualMemVector(String key);
	}
	
	public static class AniSequence {
		public String key = null;
		public AniSequencePoint[] ani = null;
		public AniSequence next = null;
		public float desiredTime = 1f;
		public long expires;
		
		public AniSequence() {}
		
		/**
		 * Copies the scalar fields and clones each point against sObject; next still references
		 * the template sequence until getAnimationFile relinks it.
		 */
		public AniSequence(AniSequence clone, SequenceObject sObject) {
			this.key = clone.key;
			this.next = clone.next;
			this.desiredTime = clone.desiredTime;
			this.expires = clone.expires;
			
			ani = new AniSequencePoint[clone.ani.length];
			for ( int i = 0; i < ani.length; i++ ) {
				ani[i] = new AniSequencePoint(clone.ani[i], sObject);
			}
		}
	}
	
	public static class AniSequencePoint {
		public String objectName = "";
		public GL2VectorAni rotation = null;
		/**
		 * NaN marks an axis the script did not give; install gives that axis a zero rate.
		 */
		public float x = Float.NaN;
		public float y = Float.NaN;
		public float z = Float.NaN;
		public boolean repeat = false;
		public int loops = 1;
		
		public AniSequencePoint(AniSequencePoint clone, SequenceObject creature) {
			this.objectName = clone.objectName;
			// The rotation is looked up by object name on the target, because template points from
			// the parser carry a null rotation.
			this.rotation = creature.getVirtualMemVector(objectName);
			this.x = clone.x;
			this.y = clone.y;
			this.z = clone.z;
			this.repeat = clone.repeat;
			this.loops = clone.loops;
		}
	
		public AniSequencePoint(String objectName, GL2VectorAni vectorAni, float x, float y, float z) {
			this.objectName = objectName;
			this.rotation = vectorAni;
			this.x = x;
			this.y = y;
			this.z = z;
		}
		
		/**
		 * Each axis rate is the getAngleDiff result between the target and the normalized current
		 * angle, divided by desiredTime; for example, a difference of 60 with desiredTime 2 gives
		 * a rate of 30.
		 */
		public float install(float desiredTime) {
			float difX = (Float.isNaN(x)) ? 0f : GL2Vector.getAngleDiff(x, GL2Vector.getAngleNorm2(rotation.x))/desiredTime;
			float difY = (Float.isNaN(y)) ? 0f : GL2Vector.getAngleDiff(y, GL2Vector.getAngleNorm2(rotation.y))/desiredTime;
			float difZ = (Float.isNaN(z)) ? 0f : GL2Vector.getAngleDiff(z, GL2Vector.getAngleNorm2(rotation.z))/desiredTime;
			
			// If every axis is unchanged or unspecified, the vector is paused instead of animated.
			if ( difX == 0 && difY == 0 && difZ == 0 ) {
				rotation.pause = true;
			} else {
				
				// The first and third arguments are ordered bounds: a negative rate puts the
				// target as the lower bound and the current angle as the upper, a positive rate
				// the reverse. An axis with no change has its ani value reset to 0.
				if ( difX != 0f ) rotation.quickAniX(difX < 0f?x:rotation.x, rotation.x, difX > 0f?x:rotation.x, difX, repeat, loops); else rotation.anix = 0;
				if ( difY != 0f ) rotation.quickAniY(difY < 0f?y:rotation.y, rotation.y, difY > 0f?y:rotation.y, difY, repeat, loops); else rotation.aniy = 0;
				if ( difZ != 0f ) rotation.quickAniZ(difZ < 0f?z:rotation.z, rotation.z, difZ > 0f?z:rotation.z, difZ, repeat, loops); else rotation.aniz = 0;
				
				//When animating downwards, shift a wrapped minimum below the current angle
				if ( difX < 0f && rotation.minx > 180f && rotation.minx > rotation.x ) rotation.minx = rotation.minx - 360f;
				if ( difY < 0f && rotation.miny > 180f && rotation.miny > rotation.y ) rotation.miny = rotation.miny - 360f;
				if ( difZ < 0f && rotation.minz > 180f && rotation.minz > rotation.z ) rotation.minz = rotation.minz - 360f;
				
				rotation.pause = false;
			}
			// The duration is returned unchanged so the caller can schedule the next step.
			return desiredTime;
		}
	} 
	
	
	/**
	 * Added to each parsed angle, then normalized; zero leaves angles untouched, and a NaN axis
	 * stays NaN.
	 */
	public float correctionX = 0f;
	public float correctionY = 0f;
	public float correctionZ = 0f;
	/**
	 * Templates keyed by filename; their points have null rotations and are only ever cloned,
	 * never installed directly.
	 */
	public Hashtable<String, Hashtable<String, AniSequence>> aniSequences = new Hashtable<String, Hashtable<String, AniSequence>>();
	
	/**
	 * Returns null when the file cannot be opened. Otherwise the object's own table is filled with
	 * clones, replacing any entries under the same keys.
	 */
	public Hashtable<String, AniSequence> getAnimationFile(AppRenderer renderer, SequenceObject sObject, String filename) {
		Hashtable<String, AniSequence> anis; 
		if ( aniSequences.containsKey(filename) ) {
			anis = aniSequences.get(filename);
		} else {
			anis = loadAnimationFile(renderer, filename);
			if ( anis != null ) aniSequences.put(filename, anis);
		}
		
		Hashtable<String, AniSequence> out = (anis == null) ? null : sObject.getAnis();
		
		if ( anis != null ) {
			Set<String> keys = anis.keySet();
			for ( String key: keys ) {
				AniSequence ani = new AniSequence(anis.get(key), sObject);
			
				out.put(key, ani);
			}
			
			// A second pass is needed because a next target may be a key that is cloned later in
			// the first pass.
			keys = anis.keySet();
			for ( String key: keys ) {
				AniSequence ani = out.get(key); 
				// Points next at this object's clone with the same key instead of the shared
				// template.
				if ( ani.next != null ) ani.next = out.get(ani.next.key);
			}
		}

		return out;
	}
	
	/**
	 * Tries the assets first and falls back to the files directory only if that open throws. A
	 * parse exception is printed and whatever sequences were already stored are still returned.
	 */
	protected Hashtable<String, AniSequence> loadAnimationFile(AppRenderer renderer, String filename) {
		InputStream in = null;
		
		try {
			in = renderer.app.getAssets().open(filename);
		} catch (Exception e) {
			File file = new File(renderer.app.getFilesDir(), filename);
			try {
				if ( file.isFile() ) {
					in = new FileInputStream(file);
				}
			} catch ( Exception ee ) {
				ee.printStackTrace();
			}
		}
		
		if ( in == null ) return null;
		
		Hashtable<String, AniSequence> anis = new Hashtable<String, AniSequence>();
		try {
			Hashtable<String, String> links = new Hashtable<String, String>();
			// The whole stream is read in one call sized by available().
			byte[] bytes = new byte[in.available()];
			in.read(bytes);
			in.close();
			
			String data = new String(bytes);
			// Removing '+' and putting each brace on its own line turns a header like "ani:walk{"
			// into separate "ani:walk" and "{" lines.
			data = data.replace("+", "");
			data = data.replace("{", "\n{\n");
			data = data.replace("}", "\n}\n");
			String[] lines = data.split("\n");
			String[] parts;
			
			String key, cmd, param;
			AniSequence ani = null;
			ArrayList<AniSequencePoint> aniArray = new ArrayList<AniSequencePoint>();
			boolean keyFrames = false;
			String keyFramesKey = null;
			ArrayList<AniSequencePoint>[] keyFrame = null;
			int i, cpos, n;
	
			float[] keyFrameDelay;
			float keyFrameRepeat = 0f;
			
			float x, y, z;
			String objectName;
			AniSequencePoint point;
			
			for ( i = 0; i < lines.length; i++ ) {
				lines[i] = lines[i].trim().replace("\t", "");
				
				// Blank lines and lines starting with ';' are comments.
				if ( lines[i].length() <= 0 || lines[i].charAt(0) == ';' ) continue;
				
				// A line with a colon is a command; "ani:" starts a plain sequence, "nextani:a,b"
				// records a link, and "anikeyframes:" starts a keyframe block.
				cpos = lines[i].indexOf(':');
				if ( cpos > -1 ) {
					cmd = lines[i].substring(0, cpos).toLowerCase(Locale.ENGLISH); 
					param = lines[i].substring(cpos+1);
					switch ( cmd ) {
						case "ani": 
							ani = new AniSequence();
							ani.key = param.toLowerCase(Locale.ENGLISH);
							aniArray.clear();
							break;
							
						case "nextani": 
							parts = param.split(",");
							links.put(parts[0], parts[1]);
							break;
							
						case "anikeyframes":
							keyFrames = true;
							keyFramesKey = param.toLowerCase(Locale.ENGLISH);
							keyFrameRepeat = 0f;
							break;
					}
				} else if ( lines[i].equals("}") ) {
					//Finish out key
					
					if ( !keyFrames ) {
						// A closing brace of a plain sequence freezes its collected points and
						// stores it under its lowercased key.
						ani.ani = aniArray.toArray(new AniSequencePoint[0]);
						anis.put(ani.key, ani); 
						ani = null;
						aniArray.clear();
					} else {
						// One sequence is made per delay column, named key, key.1, key.2 and so
						// on, each linked to the following column. The last links back to the base
						// key, or to key.N when repeat is nonzero; with three columns and repeat
						// 1, jump goes to jump.1, then jump.2, then back to jump.1.
						for ( n = 0; n < keyFrame.length; n++ ) {
							ani = new AniSequence();
							ani.key = ((n == 0) ? keyFramesKey : keyFramesKey+"."+n);
							ani.ani = keyFrame[n].toArray(new AniSequencePoint[keyFrame[n].size()]);
							ani.desiredTime = 1f;
							key = (n == keyFrame.length-1) ? ((keyFrameRepeat == 0f) ? keyFramesKey : keyFramesKey+"."+(int) keyFrameRepeat) : (keyFramesKey+"."+(n+1));
							links.put(ani.key, key);
							anis.put(ani.key, ani);
							ani = null;
						}
						keyFrame = null;
					}
					
					keyFrames = false;
				} else if ( keyFrames ) {
					parts = lines[i].split(",");
					
					if ( parts.length > 0 ) {
						key = parts[0].toLowerCase(Locale.ENGLISH); 
						
						if ( key.equals("keyframe") ) {
							
							if ( parts.length > 1 ) {
								key = parts[1].toLowerCase(Locale.ENGLISH);
		
								if ( key.equals("delay") ) {
									// "keyframe,delay,a,b,c" allocates one column per value after
									// the first two fields.
									keyFrameDelay = new float[parts.length-2];
									keyFrame = new ArrayList[keyFrameDelay.length];
									for ( n = 0; n < parts.length-2; n++ ) {
										keyFrameDelay[n] = Float.parseFloat(parts[n+2]);
										keyFrame[n] = new ArrayList<AniSequencePoint>();
									}
								} else if ( key.equals("repeat") ) {
									// "keyframe,repeat,N" picks the column the last frame loops
									// back to.
									if ( parts.length > 2 ) keyFrameRepeat = Float.parseFloat(parts[2]);
								}
							} 
							
						} else if ( keyFrame != null ) {
							// Object lines in a keyframe block read "name,axis,v0,v1,..."; an
							// empty field leaves that column without a value for the axis.
							objectName = parts[0];
							key = parts[1].toLowerCase(Locale.ENGLISH);
							
							for ( n = 0; n < parts.length-2; n++ ) {
								if ( parts[n+2].length() > 0 ) {
									point = null;
									
									x = key.equals("x") ? Float.parseFloat(parts[n+2]) : Float.NaN;
									y = key.equals("y") ? Float.parseFloat(parts[n+2]) : Float.NaN;
									z = key.equals("z") ? Float.parseFloat(parts[n+2]) : Float.NaN;
									
									for ( int z2 = 0; z2 < keyFrame[n].size(); z2++ ) {
										if ( keyFrame[n].get(z2).objectName.equals(objectName) ) {
											point = keyFrame[n].get(z2);
										}
									}
									
									if ( correctionX != 0 ) x = GL2Vector.getAngleNorm(correctionX + x);
									if ( correctionY != 0 ) y = GL2Vector.getAngleNorm(correctionY + y);
									if ( correctionZ != 0 ) z = GL2Vector.getAngleNorm(correctionZ + z);
									
									// Separate x, y and z lines for the same object in a column
									// merge into one point.
									if ( point == null ) {
										point = new AniSequencePoint(objectName, null, x, y, z);
										keyFrame[n].add(point);
									} else {
										if ( !Float.isNaN(x) ) point.x = x;
										if ( !Float.isNaN(y) ) point.y = y;
										if ( !Float.isNaN(z) ) point.z = z;
									}
								}
							}
						}
					}
					
				} else if ( ani != null ) {
					//If not init'd ignore information until init'd
					
					parts = lines[i].split(",");
					// In a plain sequence, "next,key" records a link, "time,t" sets desiredTime,
					// and any other line is "name,x,y,z" with optional repeat and loop count;
					// single-field lines such as "{" are ignored.
					if ( parts.length > 1 ) { switch ( parts[0] ) {
						case "next": links.put(ani.key, parts[1]); break;
						case "time": ani.desiredTime = Float.parseFloat(parts[1]); break;
						
						default:
							objectName = parts[0];
							x = (parts.length > 1 && parts[1].length() > 0) ? Float.parseFloat(parts[1]) : Float.NaN;
							y = (parts.length > 2 && parts[2].length() > 0) ? Float.parseFloat(parts[2]) : Float.NaN;
							z = (parts.length > 3 && parts[3].length() > 0) ? Float.parseFloat(parts[3]) : Float.NaN;
							
							if ( correctionX != 0 ) x = GL2Vector.getAngleNorm(correctionX + x);
							if ( correctionY != 0 ) y = GL2Vector.getAngleNorm(correctionY + y);
							if ( correctionZ != 0 ) z = GL2Vector.getAngleNorm(correctionZ + z);
							
							point = new AniSequencePoint(objectName, null, x, y, z);
							
							if ( parts.length > 4 ) point.repeat = Boolean.parseBoolean(parts[4]);
							if ( parts.length > 5 ) point.loops = Integer.parseInt(parts[5]);
							
							aniArray.add(point);
							break;
					} }
	
					continue;
				}
			}
			
			// Links are resolved after all parsing so a sequence may name one defined later; if
			// either end is missing, the link is logged and skipped.
			Enumeration<String> enu = links.keys();
			while ( enu.hasMoreElements() ) {
				key = enu.nextElement();
				param = links.get(key);
				if ( anis.containsKey(key) & anis.containsKey(param) ) anis.get(key).next = anis.get(param);
				else Log.e("loadAnimation", "Next ani cannot find either ani: '"+key+"' or '"+param+"'");
			}
	
			links.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return anis;
	}
}
