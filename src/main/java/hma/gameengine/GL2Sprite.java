/*
 * Draws a flat polygon through a GL2Renderer as a triangle fan, with optional texture coordinates,
 * translation, rotation, colour tint and blending. The vertex buffer holds 3 floats per vertex and
 * the optional texture buffer 2. The six-argument CreateSprite also copies the vertices into
 * hitPlane. After drawing, draw then casts a ray from the renderer's active motion through the
 * sprite's still-applied matrix, tests it against hitPlane and queues a GestureEvent on a hit.
 * Static helpers build four-corner fans for texture coordinates and for axis-aligned planes in XY,
 * YZ and XZ.
 */
package hma.gameengine;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

public class GL2Sprite{

	public FloatBuffer vb=null;	
	public FloatBuffer tb=null;		
	public String texture=null;	
	public String name=null;
	public boolean transparent=false;
	public boolean visible=true;
	public boolean hitOnly=false;
	public GL2Vector pos=null;
	public GL2Vector rotate=null;
	public GL2Vector colour=null;
	/**
	 * Vertex count used by glDrawArrays, the float count of vb divided by 3; a 12-float plane fan
	 * gives 4.
	 */
	protected int capacity=-1;
	/**
	 * -1 accepts a motion of any action; any other value only registers hits for motions with that
	 * exact action.
	 */
	public int action=-1;
	public int priority=1;
	public GL2Vector[] hitPlane=null;
	public Object parentClass=null;

	
	public static GL2Sprite CreateSprite(String name,String resource,FloatBuffer vertexBuffer, FloatBuffer textureBuffer,int action,int priority){
		GL2Sprite sprite=CreateSprite(name,resource,vertexBuffer,textureBuffer);
		sprite.action=action;
		sprite.priority=priority;	
		// Hit testing uses the same model-space corners that are drawn, so the two agree under any
		// translation or rotation.
		sprite.hitPlane=GL2Vector.floatToVectorArray(Buffers.extractBuffer(vertexBuffer));
		return sprite;
	}
	
	
	public static GL2Sprite CreateSprite(String name,String resource,FloatBuffer vertexBuffer, FloatBuffer textureBuffer){
		GL2Sprite sprite=new GL2Sprite();
		sprite.name=name;
		sprite.texture=resource;	
		sprite.tb=textureBuffer;
		sprite.vb=vertexBuffer;
		sprite.capacity=vertexBuffer.capacity()/3;
		return sprite;
	}	
	
	/**
	 * Reuses pos instead of allocating each frame; the position then persists for later calls to
	 * draw(renderer).
	 */
	public void draw(GL2Renderer renderer,float x,float y,float z){
		if(pos==null){
			pos=new GL2Vector(x,y,z);
		}else{
			pos.set(x,y,z);
		}
		draw(renderer);
	}
	
	
	public void draw(GL2Renderer renderer){
		if(!visible)return;
		// When the texture bind returns false, as it does while the image is still loading, this
		// frame neither draws nor hit-tests the sprite.
		if(texture==null || renderer.tex.setTexture(renderer,texture, false)){
			GLES20.glVertexAttribPointer(renderer.aPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vb);
			if(tb!=null){
				GLES20.glVertexAttribPointer(renderer.aTexHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, tb);
			}
			if(transparent){
				GLES20.glEnable(GLES20.GL_BLEND);
				GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			}
	
			if(colour!=null){
				renderer.setColour(colour.x, colour.y, colour.z,1);
			}
			
			// The push happens only when a transform exists, and the pop further down checks the
			// same condition, so pos and rotate must not change in between or the matrix stack
			// loses balance.
			if(pos!=null || rotate!=null){
				renderer.matrixPush();
				if(pos!=null){					
					Matrix.translateM(renderer.activeMatrix,0, pos.x, pos.y, pos.z);
				}
				// Angles go to Matrix.rotateM in degrees, applied about X, then Y, then Z; a zero
				// angle skips its axis.
				if(rotate!=null){
					if(rotate.x != 0){
						Matrix.rotateM(renderer.activeMatrix,0,rotate.x,1f,0f,0f);
					}
					if(rotate.y != 0){
						Matrix.rotateM(renderer.activeMatrix,0,rotate.y,0f,1f,0f);
					}			
					if(rotate.z != 0){
						Matrix.rotateM(renderer.activeMatrix,0,rotate.z,0f,0f,1f);
					}			
				}	
				renderer.publishMatrix();
			}
			
			// hitOnly sprites skip the draw call but still reach the hit test below, giving
			// invisible touch areas.
			if(!hitOnly)GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, capacity);
			
			if(colour!=null){
				// Puts the aDayLight uniform back to opaque white so the tint does not carry over
				// to later draws.
				GLES20.glUniform4f(renderer.aDayLight, 1f, 1f, 1f,1f);
			}
	
			if(hitPlane!=null && renderer.input.activeMotion != null){
				if(action==-1 || action==renderer.input.activeMotion.action){
	
					// The ray is built before matrixPop, while activeMatrix still holds this
					// sprite's transform, so it meets hitPlane in the sprite's own space.
					GL2Vector[] ray=GL2HitTesting.getRay(renderer.input.activeMotion.x1, renderer.input.activeMotion.y1, renderer.activeMatrix, renderer.matProjection, renderer.SCREEN_WIDTH, renderer.SCREEN_HEIGHT);
					
					GL2Vector hit=GL2HitTesting.hitPlanePos(ray, hitPlane);	
					if(hit!=null){
						if(GL2HitTesting.hitPlane(hit, hitPlane)){
							GL2Input.HitResult result=new GL2Input.HitResult();
							result.hit=true;
							result.hitpos=hit;
							// Squared length from the ray's first point to the hit, avoiding a
							// square root.
							result.distance=GL2Vector.lengthSquared(ray[0], result.hitpos);						
							renderer.input.registeredEvents.add(new GL2Input.GestureEvent(result,name, this,renderer.input.activeMotion.action, priority,parentClass));
						}
					}
				}
			}
			if(pos!=null || rotate!=null)renderer.matrixPop();
			if(transparent)GLES20.glDisable(GLES20.GL_BLEND);
		}
	}
	
	
	/**
	 * Corners pair with getPlaneFanXY order, but v runs y2 to y1 while the plane runs y1 to y2, so
	 * the first vertex gets v = y2.
	 */
	public static FloatBuffer getTextureFan(float x1,float x2,float y1,float y2){
		float[] fan ={
				x1, y2,
				x2, y2,
				x2, y1, 
				x1, y1				
		};
		return Buffers.createFloatBuffer(fan);		
	}
	
	public static FloatBuffer getTextureFan(){		
		return getTextureFan(0f,1f,0f,1f);
	}
	
	/**
	 * Insets all four edges by t; t = 0.01 gives coordinates 0.01 to 0.99.
	 */
	public static FloatBuffer getTextureFan(float t){		
		return getTextureFan(0f+t,1f-t,0f+t,1f-t);
	}
	
	
	public static FloatBuffer getPlaneFanXY(float x1,float x2,float y1,float y2){
		float[] fan ={
					x1,y1,0f,
					x2,y1,0f,
					x2,y2,0f,
					x1,y2,0f
		};
		
		return Buffers.createFloatBuffer(fan);
	}
	
	public static FloatBuffer getPlaneFanYZ(float y1,float y2,float z1,float z2){
		float[] fan ={
					0f,y1,z1,
					0f,y1,z2,
					0f,y2,z2,
					0f,y2,z1
		};
		
		return Buffers.createFloatBuffer(fan);
	}
	
	

	public static FloatBuffer getPlaneFanXZ(float x1,float x2,float z1,float z2){
		float[] fan ={
				x1,0f,z2,
				x2,0f,z2,
				x2,0f,z1,
				x1,0f,z1				
		};
		return Buffers.createFloatBuffer(fan);
	}	


}
