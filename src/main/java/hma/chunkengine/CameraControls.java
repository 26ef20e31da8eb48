/*
 * Turns touch input into camera motion for the 3D voxel scene and draws the on-screen camera
 * controls. onMultiTouch converts each touch to GL coordinates and hands it to one of three
 * handlers: a joystick in the bottom-left region, up/down arrow buttons on the right, or a
 * drag-to-rotate gesture anywhere else. It only records state (heading, moveZ, angles).
 * setupMatrix, run each frame, applies that state to the position, transforms the projection
 * matrix, and draws the skybox and the sun or moon. draw renders the 2D control sprites, and
 * save/load persist position and angles as a camera XML element.
 */
package hma.chunkengine;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import hma.farmcraft.AppRenderer;
import hma.farmcraft.SaveSystem;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Sprite;
import hma.gameengine.GL2Vector;
import hma.gameengine.XmlRapidParser;

public class CameraControls implements SaveSystem.Saveable {
    
    /**
     * Centre and half size of the square joystick touch region, in GL units.
     */
    public float moveRegionX;
    public float moveRegionY;
    public float moveRegionHalfSize;
    public GL2Sprite sMoveRegion;
    public float moveAreaHalfSize;
    
    /**
     * A value of -1 in moveX/moveY means no joystick drag is active. tiltX/tiltY hold the last raw
     * screen position of a rotate drag.
     */
    private float moveX = -1;
    private float moveY = -1;
    private float tiltX = -1;
    private float tiltY = -1;

    /**
     * Offset of the finger from the joystick start point, clamped to a radius of moveAreaHalfSize.
     * setupMatrix reads it to move the camera.
     */
    private GL2Vector moveHeading = new GL2Vector();
    /**
     * Summed absolute pixel travel of the current rotate drag; above 20 the drag counts as a
     * camera rotation. ACTION_DOWN resets it to -1.
     */
    private float totalTilted = 0;
    
    private long lastUserInput = -1;

    public GL2Sprite sMoveAreaBack;
    public GL2Sprite sMoveAreaArrow;
    
    private float arrowHalfSize;
    public GL2Sprite sArrowDown;
    public GL2Sprite sArrowUp;
    
    /**
     * x/y/z are the translation applied to the projection, which is the negated world position
     * (see goTo). rotateZ is yaw in degrees and rotatePan is pitch.
     */
    public float x = 0;
    public float y = 0;
    public float z = 0;
    public float rotateZ = 0;
    public float rotatePan = -90;
    /**
     * Height above minZ, clamped to -0.3..1.5 in setupMatrix; z is always recomputed as minZ -
     * offsetZ there.
     */
    public float offsetZ = 0;

    public float minZ = 0;
    
    /**
     * Per-frame change subtracted from offsetZ while an arrow button is held: the up arrow sets
     * -0.01, so offsetZ grows by 0.01 each frame.
     */
    private float moveZ = 0;

    private GL2Object skyBox;
    
    public boolean lockCameraControl = false;
    /**
     * Horizontal shift of the joystick region, used in both the hit test and draw; setupMatrix
     * resets it to 0 every frame.
     */
    private float controlOffsetX = 0;
    private float cloudRotate = 0;

    /**
     * Loaded lazily on the first setupMatrix call.
     */
    private GL2Object sun;
    private GL2Object moon;
    
    public CameraControls(AppRenderer appRenderer) {
        onCreate(appRenderer);
    }
    
    public void onCreate(AppRenderer appRenderer) {
        // Every size is scaled by GL_PER_DP2 so the controls keep a fixed dp size; the region sits
        // 8 units in from the bottom-left corner.
        float moveRegionInset = 8 * appRenderer.GL_PER_DP2;

        moveRegionHalfSize = 60 * appRenderer.GL_PER_DP2;
        moveRegionX = -appRenderer.GL_HALF_WIDTH + moveRegionInset + moveRegionHalfSize;
        moveRegionY = -appRenderer.GL_HALF_HEIGHT + moveRegionInset + moveRegionHalfSize;
        moveAreaHalfSize = moveRegionHalfSize / 2;
        
        sMoveRegion = GL2Sprite.CreateSprite("moveregion", "toolbarback.png",
            GL2Sprite.getPlaneFanXY(moveRegionX - moveRegionHalfSize,moveRegionX + moveRegionHalfSize, moveRegionY - moveRegionHalfSize,moveRegionY + moveRegionHalfSize),
            GL2Sprite.getTextureFan(0,3,0,3));
        sMoveAreaBack = GL2Sprite.CreateSprite("moveareaback", "movearea.png",
            GL2Sprite.getPlaneFanXY(-moveAreaHalfSize,moveAreaHalfSize, -moveAreaHalfSize,moveAreaHalfSize),
            GL2Sprite.getTextureFan());
        sMoveAreaArrow = GL2Sprite.CreateSprite("moveareaarrow", "moveobject.png",
            GL2Sprite.getPlaneFanXY(-moveAreaHalfSize,moveAreaHalfSize, -moveAreaHalfSize,moveAreaHalfSize),
            GL2Sprite.getTextureFan());

        sMoveRegion.transparent = true;
        sMoveAreaBack.transparent = true;
        sMoveAreaArrow.transparent = true;
        sMoveAreaBack.visible = false;
        sMoveAreaArrow.visible = false;

        // These sprites get their own vectors because onMultiTouch moves them to the touch point.
        sMoveAreaBack.pos = new GL2Vector();
        sMoveAreaArrow.pos = new GL2Vector();
        sMoveAreaArrow.rotate = new GL2Vector();

        float updownOffset = 64 * appRenderer.GL_PER_DP2;
        float arrowSize = 48 * appRenderer.GL_PER_DP2;
        arrowHalfSize = arrowSize / 2;
        // The down arrow centre sits arrowStep + updownOffset above the bottom edge. arrowYHeight
        // adds two more half sizes, so the up button sits exactly one button height above it.
        float arrowStep = 18 * appRenderer.GL_PER_DP2 * 2;
        float arrowRightX = appRenderer.GL_HALF_WIDTH - arrowStep - arrowHalfSize;
        float arrowY = -appRenderer.GL_HALF_HEIGHT + arrowHalfSize + arrowStep + updownOffset;
        float arrowYHeight = -appRenderer.GL_HALF_HEIGHT + arrowHalfSize + arrowStep + arrowHalfSize + arrowHalfSize + updownOffset;

        sArrowUp = GL2Sprite.CreateSprite("arrowup", "arrowbutton.png",
            GL2Sprite.getPlaneFanXY(-arrowHalfSize,arrowHalfSize, -arrowHalfSize,arrowHalfSize),
            GL2Sprite.getTextureFan());
        sArrowUp.pos = new GL2Vector(arrowRightX,arrowYHeight,0);
        // One texture serves both buttons, rotated +90 and -90 degrees to point up and down.
        sArrowUp.rotate = new GL2Vector(0,0,90);
        sArrowDown = GL2Sprite.CreateSprite("arrowdown", "arrowbutton.png",
            GL2Sprite.getPlaneFanXY(-arrowHalfSize,arrowHalfSize, -arrowHalfSize,arrowHalfSize),
            GL2Sprite.getTextureFan());
        sArrowDown.pos = new GL2Vector(arrowRightX,arrowY,0);
        sArrowDown.rotate = new GL2Vector(0,0,-90);

        sArrowUp.transparent = true;
        sArrowDown.transparent = true;

        skyBox = GL2Object.Load(appRenderer, "skybox.obj");

        // GLES queries need a current GL context, so onCreate must run on the GL thread.
        int[] tmpArray = new int[1];
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, tmpArray, 0);
        Log.e("MaxTexSize", ""+tmpArray[0]);
    }

    /**
     * Returns true when the camera consumed the event. Touches are ignored while a screen is open
     * or chunks are in handleMove mode.
     */
    public boolean onMultiTouch(AppRenderer appRenderer, int motionEvent, float x, float y) {
        if (appRenderer.screens != null) {
            return false;
        }
        if (appRenderer.save.chunks.handleMove) {
            return false;
        }

        // tilting works on raw screen coordinates
        float screenX = x;
        float screenY = y;
        
        // Maps pixels to GL coordinates centred on the origin, with y flipped because screen y
        // grows downward. For example, with SCREEN_WIDTH 1000 and GL_HALF_WIDTH 1, x = 750 becomes
        // 0.5.
        x = (x / appRenderer.SCREEN_WIDTH * appRenderer.GL_HALF_WIDTH * 2) - appRenderer.GL_HALF_WIDTH;
        y = ((appRenderer.SCREEN_HEIGHT - y) / appRenderer.SCREEN_HEIGHT * appRenderer.GL_HALF_HEIGHT * 2) - appRenderer.GL_HALF_HEIGHT;

        // An active joystick drag continues only while the point stays within moveRegionHalfSize
        // (2 × moveAreaHalfSize) of the last joystick point. Farther points fall through to the
        // other handlers without ending the drag.
        if (moveX != -1 && (GL2Vector.lengthSquared(moveX,moveY,0,x,y,0) < ((moveAreaHalfSize * 2) * (moveAreaHalfSize * 2)))) {
            if (motionEvent == MotionEvent.ACTION_UP) {
                this.moveX = -1;
                this.moveY = -1;
                sMoveAreaBack.visible = false;
                sMoveAreaArrow.visible = false;
            } else {
                // The heading runs from the drag's start point to the finger and is clamped to the
                // circle. With a half size of 0.3, an offset of (0.6, 0) becomes (0.3, 0).
                moveHeading.set(x - sMoveAreaBack.pos.x, y - sMoveAreaBack.pos.y, 0);
                if (moveHeading.lengthSquared() > (moveAreaHalfSize * moveAreaHalfSize)) {
                    moveHeading.normalize();
                    moveHeading.multiply(moveAreaHalfSize);
                }
                
                // setupMatrix moves the camera only while the arrow sprite is visible, so its
                // visibility doubles as the "moving" flag.
                sMoveAreaArrow.rotate.z = GL2Vector.getAngle(0,moveHeading.x, 0,moveHeading.y);
                sMoveAreaArrow.pos.x = sMoveAreaBack.pos.x + moveHeading.x;
                sMoveAreaArrow.pos.y = sMoveAreaBack.pos.y + moveHeading.y;
                sMoveAreaArrow.visible = true;
                
                this.moveX = x;
                this.moveY = y;
            }
            return true;
        }

        if (x > moveRegionX + controlOffsetX - moveRegionHalfSize && x < moveRegionX + controlOffsetX + moveRegionHalfSize &&
                y > moveRegionY - moveRegionHalfSize && y < moveRegionY + moveRegionHalfSize) {
            // Only ACTION_DOWN inside the region starts a drag; the start point becomes the centre
            // of the back sprite. The arrow stays hidden until the first move, so no motion
            // happens before then.
            if (motionEvent == MotionEvent.ACTION_DOWN) {
                Log.e("CameraControls", x+","+y);
                this.moveX = x;
                this.moveY = y;
                sMoveAreaBack.pos.x = moveX;
                sMoveAreaBack.pos.y = moveY;
                sMoveAreaBack.visible = true;
                return true;
            }
        } else {
            // On ACTION_DOWN this only resets the travel counter and stores the position. Later
            // events rotate by the difference from the previous raw position.
            if (motionEvent != MotionEvent.ACTION_DOWN) {
                float tiltXDif = tiltX - screenX;
                float tiltYDif = tiltY - screenY;

                if (tiltXDif > 0) {
                    totalTilted += tiltXDif;
                } else {
                    totalTilted -= tiltXDif;
                }
                if (tiltYDif > 0) {
                    totalTilted += tiltYDif;
                } else {
                    totalTilted -= tiltYDif;
                }
                // Ten pixels give one degree, and rotation is applied even below the 20-pixel
                // threshold. For example, dragging right by 50 px gives tiltXDif -50, so rotateZ
                // grows by 5. Pitch is clamped to -119..0.
                rotateZ -= tiltXDif / 10;
                rotatePan -= tiltYDif / 10;
                rotateZ = GL2Vector.getAngleNorm(rotateZ);
                if (rotatePan < -119 ) {
                    rotatePan = -119;
                } else if (rotatePan > 0) {
                    rotatePan = 0;
                }
                // Once travel passes 20 px, autoRotate is switched off and the chunks are told the
                // camera rotated.
                if (totalTilted > 20) {
                    lastUserInput = GL2Renderer.TIME;
                    appRenderer.autoRotate = false;

                    appRenderer.save.chunks.onCameraRotate(appRenderer);
                }
            } else {
                totalTilted = -1;
            }
            tiltX = screenX;
            tiltY = screenY;

            // A drag past the threshold cancels any held arrow and consumes the event.
            if (totalTilted > 20) {
                moveZ = 0;
                return true;
            }
        }

        // The arrow buttons lie outside the joystick region, so they are reached through the
        // rotate branch, which returns early only after 20 px of travel.
        if (motionEvent == MotionEvent.ACTION_DOWN) {
            if (x > sArrowUp.pos.x - arrowHalfSize && x < sArrowUp.pos.x + arrowHalfSize
                    && y > sArrowUp.pos.y - arrowHalfSize && y < sArrowUp.pos.y + arrowHalfSize) {
                moveZ = -0.01f;
                return true;
            } else if (x > sArrowDown.pos.x - arrowHalfSize && x < sArrowDown.pos.x + arrowHalfSize
                    && y > sArrowDown.pos.y - arrowHalfSize && y < sArrowDown.pos.y + arrowHalfSize) {
                moveZ = 0.01f;
                return true;
            }
        }

        // moveZ persists across frames until ACTION_UP, giving press-and-hold behaviour.
        if (moveZ != 0) {
            if (motionEvent == MotionEvent.ACTION_UP) {
                moveZ = 0;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Must run once per frame after matProjection holds the base projection, because this method
     * rotates and translates it in place.
     */
    public void setupMatrix(AppRenderer appRenderer) {

        if (appRenderer.autoRotate) {
            // Auto-rotate turns 0.5 degrees per frame at a fixed -55 degree pitch.
            rotateZ += 0.5f;
            if (rotateZ > 360) {
                rotateZ -= 360;
            }
            rotatePan = -55;
            if (appRenderer.save != null && appRenderer.save.chunks != null) {
                appRenderer.save.chunks.onCameraMove(appRenderer);
            }
        }

        controlOffsetX = 0;

        if (sMoveAreaArrow.visible) {
            // The heading is negated because x/y are negated world coordinates. It is scaled so
            // full deflection (half of moveRegionHalfSize) moves 0.5 / 10 = 0.05 units per frame.
            // It is then rotated by pitch and yaw into world axes, and only its x/y are used.
            float dx = -moveHeading.x;
            float dy = -moveHeading.y;
            GL2Vector move = new GL2Vector(dx/moveRegionHalfSize/10,dy/moveRegionHalfSize/10,0);
            GL2Vector.rotate2(move, rotatePan + 90, 1,0,0);
            GL2Vector.rotate2(move, rotateZ, 0,0,-1);

            x += move.x;
            y += move.y;

            appRenderer.save.chunks.onCameraMove(appRenderer);
        }
        offsetZ -= moveZ;
        if (offsetZ < -0.3f) {
            offsetZ = -0.3f;
        } else if (offsetZ > 1.5f) {
            offsetZ = 1.5f;
        }
        z = minZ - offsetZ;
        
        // Pitch and yaw are applied and uploaded before the translation, so the skybox stays
        // centred on the camera.
        Matrix.rotateM(appRenderer.matProjection,0, rotatePan, 1,0,0);
        Matrix.rotateM(appRenderer.matProjection,0, rotateZ, 0,0,1);
        GLES20.glUniformMatrix4fv(appRenderer.aPRJMatrixHandle, 1, false, appRenderer.matProjection, 0);

        appRenderer.matrixPush();
        // With depth testing off, the skybox never hides world geometry. Its slow 0.03
        // degree-per-frame spin is confined by matrixPush/matrixPop.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        cloudRotate += 0.03f;
        if (cloudRotate > 360) {
            cloudRotate = 0;
        }
        if (cloudRotate > 0) {
            Matrix.rotateM(appRenderer.activeMatrix, 0, cloudRotate, 0, 0, 1);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);

        GLES20.glEnableVertexAttribArray(appRenderer.aTexHandle);
        GLES20.glEnableVertexAttribArray(appRenderer.aPositionHandle);

        skyBox.draw(appRenderer);
        appRenderer.matrixPop();
        
        // Translating after the skybox draw means everything drawn from here on is offset by the
        // camera position.
        Matrix.translateM(appRenderer.matProjection, 0, x, y, z);

        if (sun == null) {
            sun = appRenderer.getObject(appRenderer, "sun.obj", null);
            sun.pos = new GL2Vector();
            sun.rotate = new GL2Vector();

            moon = appRenderer.getObject(appRenderer, "moon.obj", null);
            moon.pos = new GL2Vector();
            moon.rotate = new GL2Vector();
        }

        // Full white light keeps the sun and moon unlit; the scene's dayLight is restored after
        // them.
        GLES20.glUniform4f(appRenderer.aDayLight, 1,1,1,1);
        if (appRenderer.shadows.day) {
            // The sun sits opposite the shadow sunVector and spins 0.1 degrees per frame; the moon
            // takes the same place at night.
            sun.pos.set(-appRenderer.shadows.sunVector.x, -appRenderer.shadows.sunVector.y, -appRenderer.shadows.sunVector.z);
            sun.draw(appRenderer);
            sun.rotate.z += 0.1f;
            if (sun.rotate.z > 360) {
                sun.rotate.z -= 360;
            }
        } else {
            moon.pos.set(-appRenderer.shadows.sunVector.x, -appRenderer.shadows.sunVector.y, -appRenderer.shadows.sunVector.z);
            moon.draw(appRenderer);
            moon.rotate.z += 0.1f;
            if (moon.rotate.z > 360) {
                moon.rotate.z -= 360;
            }
        }
        GLES20.glUniform4f(appRenderer.aDayLight, appRenderer.dayLight.x, appRenderer.dayLight.y, appRenderer.dayLight.z, 1);
        
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    /**
     * Draws the 2D controls, skipped in handleMove mode or while a screen is open.
     */
    public void draw(AppRenderer appRenderer) {

        if (appRenderer.save.chunks.handleMove) {
            return;
        }
        if (appRenderer.screens == null) {
            if (controlOffsetX != 0) {
                // The offset applies only to the region sprite and is undone right after.
                // publishMatrix follows each change so each sprite draw uses the current matrix.
                Matrix.translateM(appRenderer.activeMatrix, 0, controlOffsetX, 0, 0);
            }
            appRenderer.publishMatrix();
            sMoveRegion.draw(appRenderer);
            if (controlOffsetX != 0) {
                Matrix.translateM(appRenderer.activeMatrix, 0, -controlOffsetX, 0, 0);
            }
            appRenderer.publishMatrix();
            sMoveAreaBack.draw(appRenderer);
            sMoveAreaArrow.draw(appRenderer);

            sArrowDown.draw(appRenderer);
            sArrowUp.draw(appRenderer);
        }
    }
    
    public void goTo(int x, int y, int z) {
        // Converts voxel coordinates to camera translation by shifting by 8 and negating. For
        // example, x = 10 gives -(2 × VOXEL_SIZE), and the int cast truncates toward zero.
        this.x = -((int)(x-8f) * Chunk.VOXEL_SIZE);
        this.y = -((int)(y-8f) * Chunk.VOXEL_SIZE);
        this.z = -((int)(z-8f) * Chunk.VOXEL_HEIGHT);
    }
    
    public void lookAt(AppRenderer appRenderer, ChunkObject chunkObject) {
        GL2Vector pos = chunkObject.getGlobalVector();
        // Centres the view 1.5 voxels past the object's position, with a fixed 45 degree yaw, -60
        // degree pitch and height offset 0.5.
        x = -(pos.x - 8 - 1.5f) * Chunk.VOXEL_SIZE;
        y = -(pos.y - 8 - 1.5f) * Chunk.VOXEL_SIZE;
        offsetZ = 0.5f;
        rotateZ = 45;
        rotatePan = -60;
        appRenderer.save.chunks.onCameraMove(appRenderer);
        z = minZ - offsetZ;
    }
    
    @Override
    public void load(AppRenderer appRenderer, SaveSystem saveSystem, XmlRapidParser.Node node) throws Exception {
        // Clears all transient touch state so no drag or held button survives a load.
        moveX = -1;
        moveY = -1;
        tiltX = -1;
        tiltY = -1;
        sMoveAreaBack.visible = false;
        sMoveAreaArrow.visible = false;

        moveHeading = new GL2Vector();
        totalTilted = 0;
        lastUserInput = -1;

        moveZ = 0;

        lockCameraControl = false;

        // x, y, z, rotatez and rotatepan are required, since Float.parseFloat throws on null. minz
        // and offsetz are optional and keep their current values when absent.
        x = Float.parseFloat(node.getAttributes().get("x"));
        y = Float.parseFloat(node.getAttributes().get("y"));
        z = Float.parseFloat(node.getAttributes().get("z"));
        rotateZ = Float.parseFloat(node.getAttributes().get("rotatez"));
        rotatePan = Float.parseFloat(node.getAttributes().get("rotatepan"));
        String read = node.getAttributes().get("minz");
        if (read != null) {
            minZ = Float.parseFloat(read);
        }
        read = node.getAttributes().get("offsetz");
        if (read != null) {
            offsetZ = Float.parseFloat(read);
        }
    }
    
    @Override
    public void save(AppRenderer appRenderer, SaveSystem saveSystem) throws Exception {
        // Attribute names here must match those read in load.
        saveSystem.writeData("<camera x='" + x + "' y='" + y + "' z='" + z + "' offsetz='" + offsetZ + "' minz='" + minZ + "' rotatez='" + rotateZ +
                "' rotatepan='" + rotatePan + "' />");
    }

}
