/*
 * Manages up to 64 GL texture slots, found by resource name through resourceMap. setTexture binds
 * a loaded texture or, when the name is new, opens it and queues it for the BitmapLoader thread.
 * That thread decodes one bitmap at a time into preloaded and raises bitmapReady. The next
 * setTexture call on the GL thread uploads it, so a new texture can only bind on a later call.
 * clean runs at most every 10 s of renderer time and deletes loaded textures unused for 20 s
 * unless they are marked neverExpire. destroy stops the loader and releases every slot.
 */
package hma.gameengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;

public class GL2Tex{
    
	/**
	 * GL texture names indexed by slot; a slot index is also the value stored in resourceMap.
	 */
	public int[] textures = new int[64];   
 	/**
 	 * A slot is taken while its entry is non-null; getFreeTextureId returns the first null one.
 	 */
 	private TexDef[] inuse=new TexDef[textures.length];
	/**
	 * Written by the loader thread and read by the GL thread only after bitmapReady is set, which
	 * hands over ownership of the TexDef.
	 */
	private volatile TexDef preloaded=null;
	private Hashtable<String, Integer> resourceMap = new Hashtable<String, Integer>();
	/**
	 * Last texture bound by name, letting a repeat request skip the bind; cleared whenever another
	 * bind or a delete may have replaced it.
	 */
	private TexDef curResource=null;
	/**
	 * Starts at -1 so the first clean call scans at once.
	 */
	private long nextclean=-1l;
	public int mode=GL2Tex._MIPMAP;
	
	public final static int _MIPMAP=1;
	public final static int _LINEAR=2;
	public final static int _NEAREST=3;
	
	private final static long EXPIRE_TIME=20000l;
	private final static long CLEAN_DELAY=10000l;
	
	public void resetExpires(){
		for(int i=0;i<inuse.length;i++){
			if(inuse[i]!=null){
				inuse[i].expires=System.currentTimeMillis()+EXPIRE_TIME;
			}
			
		}
	}
	
	
	/**
	 * Clearing the slot also drops a load still in the queue, because the upload step only accepts
	 * a TexDef that still owns its slot.
	 */
	public void removeResource(String resource){
		if(resourceMap.containsKey(resource)){
			Log.w("GLTex.removeResource","Removing resource:"+resource);
			Integer id=resourceMap.get(resource);
			if(id!=null){
				
				TexDef tex=inuse[id.intValue()];
				if(tex!=null){
					tex.resource=null;
					if(tex.loaded) GLES20.glDeleteTextures(1, textures, id.intValue());
				}	
				resourceMap.remove(resource);
				inuse[id.intValue()]=null;												
			}
		}
		
	}
	
	/**
	 * The slot has no resource name, so no name lookup finds it and setTexture(app, index) must be
	 * used with the returned slot; -1 means all 64 are taken.
	 */
	public int createTexture(GLApp app, int width, int height){
		int texid=getFreeTextureId();
		if(texid!=-1){			
			TexDef tex=new TexDef();
			inuse[texid]=tex;
			tex.resource=null;
			tex.expires=System.currentTimeMillis()+EXPIRE_TIME;
			tex.loaded=true;
			tex.textureid=texid;
			tex.mode=mode;
			loadGLTexture(null,tex.textureid,tex.mode);
		}
		return texid;
	}
	
	
	
	/**
	 * index is a slot number such as createTexture returns; an empty slot gives false and binds
	 * nothing.
	 */
	public boolean setTexture(GLApp app, int index){
		clean();
		TexDef tex=inuse[index];
		if(tex==null){
			return false;
		}
		
		tex.expires=System.currentTimeMillis()+EXPIRE_TIME;
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[tex.textureid]);		
		return true;
	}
	
	
    public boolean setTexture(GL2Renderer renderer, String resource, boolean neverExpire){
    	clean();
    	// GL calls must run on the GL thread, so a bitmap the loader finished is uploaded here, on
    	// any call, whatever resource is asked for.
    	if(bitmapLoader.bitmapReady){    		
    		TexDef tex=preloaded;
    		// A texture removed while queued no longer owns its slot and is dropped.
    		if(inuse[tex.textureid]==tex && (tex.b!=null || tex.stream!=null)){
    			tex.expires=GL2Renderer.TIME+EXPIRE_TIME;
    			if(tex.b!=null){
    				loadGLTexture(tex.b,tex.textureid,tex.mode);
    			}
        		tex.b=null;
        		tex.loaded=true;
    		}
    		preloaded=null;
    		bitmapLoader.bitmapReady=false;
    	}
    	
    	// A null resource unbinds and points the sampler at texture unit 0.
    	if(resource==null){
    		if(curResource==null){
    			return true;
    		}else{    			
    			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, -1);
    			GLES20.glUniform1i(renderer.aTexture, 0);
    			curResource=null;
    			return true;
    		}
    	}
    	
		
    	if(curResource!=null && resource.equals(curResource.resource)){
    		curResource.expires=GL2Renderer.TIME+EXPIRE_TIME;
			return true;
    	}
    	    	
    	TexDef tex=null;    	
    	
    	Integer texid=resourceMap.get(resource);
    	if(texid!=null){
    		tex=inuse[texid.intValue()];
    	}    	
   	
		if(tex!=null){
			// A slot found but not yet loaded falls through to return false until its upload has
			// happened.
			if(tex.loaded){
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[tex.textureid]);
				tex.expires=GL2Renderer.TIME+EXPIRE_TIME;
				curResource=tex;				
				return true;
			}	
		}else{
			// Lookup order: the app's assets, then a path under the files directory when the name
			// holds "/", otherwise a private file opened by name.
			InputStream in = null;  
	        try {  
	            in = renderer.context.getAssets().open(resource);
	        } catch (IOException e) {  
	            in=null;
	        }
	        if(in==null){
	        	if(resource.contains("/")){
	        		File file= new File(renderer.context.getFilesDir(), resource);
					try {
						if(file.isFile())in = new FileInputStream(file);
					} catch (Exception e) {								
					}
	        	}else{
	        		try{      
	        			in=renderer.context.openFileInput(resource);
	        		}catch(IOException e){
	        		}
	        	}
	        }   

	        if(in!=null){
	        	tex=new TexDef();
	        	tex.mode=mode;
	        	tex.neverExpire=neverExpire;
	        	tex.textureid=getFreeTextureId();
	        	if(tex.textureid==-1){
	        		Log.e("GLTex.setTexture","Unable to get free texture id, memory full");
	        	}else{	        		
			    	tex.resource=resource;
					tex.expires=System.currentTimeMillis()+EXPIRE_TIME;
					tex.loaded=false;
					tex.stream=in;					
					inuse[tex.textureid]=tex;
					resourceMap.put(resource, tex.textureid);
					Log.e("GLTex.setTexture","pushing to stack");
					// A stack, so the most recently requested texture is decoded first.
					bitmapLoader.stack.push(tex);
	        	}
	        }else{
	        	Log.e("GLTex.setTexture","Unable to get stream for: "+resource);
	        }													
		}    	    	
		// false tells the caller the texture is not ready; GL2Sprite skips the whole draw on it.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, -1);
		curResource=null;
		return false;    	
    }
    
    public static class TexDef{
    	public boolean neverExpire;
    	public String resource="";
    	public long expires=-1l;
    	public boolean loaded=false;
    	public int textureid=-1;
    	public Bitmap b=null;
    	public InputStream stream=null;
    	public int mode=GL2Tex._MIPMAP;
    }
    
    
    private int getFreeTextureId(){
    	for(int i=0;i<textures.length;i++){
    		if(inuse[i]==null){
    			return i;
    		}
    	}
    	return -1;
    }
    
    /**
     * Sets repeat wrapping and the filters for mode, and builds mipmaps after upload only in
     * _MIPMAP. The bitmap is recycled once uploaded, and curResource is cleared because this bind
     * replaced it.
     */
    private void loadGLTexture(Bitmap bitmap, int texture_id, int mode) {
		// generate one texture pointer ...
		GLES20.glGenTextures(1, textures, texture_id);
		// ...and bind it to our array
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[texture_id]);

		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
				GLES20.GL_REPEAT);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
				GLES20.GL_REPEAT);
		if(mode==GL2Tex._MIPMAP){
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);    
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
		}else if(mode==GL2Tex._NEAREST){			
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
		}else if(mode==GL2Tex._LINEAR){
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		}
		
		if(bitmap!=null){
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			bitmap.recycle();
		}		
		if(mode==GL2Tex._MIPMAP)GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);

		GLES20.glFlush();
		
		curResource=null;			
	}
	
    /**
     * Throttled by renderer time: at TIME 25000 it scans and sets nextclean to 35000, and calls
     * before then do nothing. Unloaded slots are skipped so pending loads survive.
     */
    private void clean(){
    	if(nextclean<GL2Renderer.TIME){
    		nextclean=GL2Renderer.TIME+CLEAN_DELAY;
	    	for(int i=0;i<inuse.length;i++){
	    		if(inuse[i]!=null && inuse[i].loaded && inuse[i].expires<GL2Renderer.TIME && !inuse[i].neverExpire){
	    			Log.v("GLTex.clean","Cleaning up texture: "+inuse[i].resource);
	    			GLES20.glDeleteTextures(1, textures, inuse[i].textureid);
	    			GLES20.glFlush();
	    			if(inuse[i].resource!=null){
	    				resourceMap.remove(inuse[i].resource);
	    			}
	    			inuse[i]=null;  
	    			curResource=null;
	    		}
	    	}
    	}
    }
    
    
    /**
     * Clearing running lets the loader leave its loop after its current pass.
     */
    public void destroy(){
    	if(bitmapLoader!=null){
    		bitmapLoader.running=false;
    		// Streams still queued are closed here, as the loader no longer takes them.
    		for(TexDef t:bitmapLoader.stack.toArray(new TexDef[0])){
    			try{ t.stream.close(); }catch(IOException e){}
    		}
    		bitmapLoader=null;
    	}
    	if(textures!=null){
    		try{
    			GLES20.glDeleteTextures(textures.length, textures,0);
    			GLES20.glFlush();
    		}catch(Exception e){
    		}
    	}
    	textures=null;
    	inuse=null;
    	preloaded=null;
    	resourceMap=null;
    	curResource=null;
    	Log.v("GLTex","Destroy completed.");
    }
    
    private BitmapLoader bitmapLoader=new BitmapLoader();
    
    /**
     * Polls every 50 ms and decodes only once the previous bitmap has been consumed, so at most
     * one decoded bitmap waits for upload.
     */
    private class BitmapLoader extends Thread{
    	public volatile boolean bitmapReady=false;   
    	public volatile boolean running=true;
    	public Stack<TexDef> stack=new Stack<GL2Tex.TexDef>();
    	public BitmapLoader(){
    		// The thread starts in the constructor, as soon as GL2Tex is created.
    		start();
    	}    	
    	public void run(){
    		Log.i("GL2Tex","Bitmap loader thread started");
    		while(running){
    			try{
	    			if(!bitmapReady && !stack.isEmpty()){    				
	    				TexDef tex=stack.pop();
				        tex.b=BitmapFactory.decodeStream(tex.stream);
				        // A stream that is no image gives no bitmap; it is still closed and handed
				        // on, and the GL thread marks its slot loaded with no image, so it can expire.
				        Log.i("GL2Tex","Loaded bitmap: "+(tex.b==null ? "none" : tex.b.getWidth()));
				        tex.stream.close();
					    preloaded=tex;
					    bitmapReady=true;					    
	    			}
	    			Thread.sleep(50);
	    		}catch(Exception e){
	    			e.printStackTrace();
	    		}			
    		}    		
    		Log.i("GL2Tex","Bitmap loader thread stopped");
    	}
    }


}
