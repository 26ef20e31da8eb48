/*
 * Draws text in OpenGL ES 2.0 from one 256x256 glyph atlas that covers character codes 0 to 127.
 * The constructor first tries to read each glyph's texture rectangle from a ".db" file in
 * app-private storage. If that fails, it draws every glyph into a bitmap, saves the bitmap as a
 * PNG and the rectangles as the ".db" file, and builds the glyph table from them. drawLabel turns
 * a string into a triangle list made from the glyphs' quads and caches it per string. It then
 * positions the label by gravity and draws it with the renderer's active program. Cached labels
 * not drawn within 1000 GL2Renderer.TIME units are dropped by a sweep that runs at most once every
 * 5000.
 */
package hma.gameengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Gravity;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.FloatBuffer;
import java.util.Enumeration;
import java.util.Hashtable;

public class GL2Font {
	
	/**
	 * Cached geometry for one string: 3 floats per vertex in vb and 2 in tb, the vertex count in
	 * ibsize, the extents in GL units, and the last TIME it was drawn, which the sweep uses for
	 * eviction.
	 */
	private static class Label {
		String label = "";
		FloatBuffer tb, vb;
		long lastused = -1;
		short ibsize = 0;
		float width = 0, height = 0;
		float offsetX = 0, offsetY = 0;
	}
	
	/**
	 * Units of spacingWidth; getSize converts each one into GL units.
	 */
	public enum SPACING {
		PX, DP, DP2, GL
	}
	
	private static final int TEX_WIDTH = 256;
	private static final int TEX_HEIGHT = 256;
	
	public String tex = null;
	
	/**
	 * Indexed by character code; drawLabel and measureText skip codes outside 0 to 127.
	 */
	public GLChar[] chars = new GLChar[128];
	public boolean transparent = true;
	public boolean allowlinefeeds = true;
	/**
	 * The next TIME at which drawLabel sweeps the label cache.
	 */
	private long lastused_checked = -1;
	
	private Hashtable<String, Label> labels = new Hashtable<String, Label>();
	
	public SPACING spacingMode = SPACING.GL;
	public float spacingWidth = 0.1f;
	
	/**
	 * Converts spacingWidth into the line height in GL units that drawLabel scales glyph quads by;
	 * GL mode returns it unchanged. Example in PX mode: 40 px on an 800-wide screen with
	 * GL_HALF_WIDTH 1 gives 40/800*2 = 0.1.
	 */
	public float getSize(GL2Renderer renderer){
		float size = spacingWidth;
		if(spacingMode == SPACING.DP){
			size = spacingWidth * renderer.GL_PER_DP;
		}
		if(spacingMode == SPACING.DP2){
			size = spacingWidth * renderer.GL_PER_DP2;
		}
		if(spacingMode == SPACING.PX){
			size = (spacingWidth/renderer.SCREEN_WIDTH) * (renderer.GL_HALF_WIDTH*2);
		}
		return size;
	}
	
	/**
	 * The atlas glyphs are always rendered at text size 20; lettersize and spacing only set the
	 * drawn size. color and fontFace take effect only when the cache can't be read, so an existing
	 * cache with the same cachename is reused as it is. Any exception while reading leads to
	 * regeneration.
	 */
	public GL2Font(GL2Renderer renderer, String cachename, float lettersize, GL2Font.SPACING spacing, int color, Typeface fontFace) { //Loads cached font or generates one based on Android font
		spacingMode = spacing;
		spacingWidth = lettersize;
		tex = "font." + cachename + ".png";
		try {
			InputStream in = renderer.context
					.openFileInput(tex + ".db");
			byte[] b = new byte[in.available()];
			in.read(b);
			in.close();
			// Each line of the db becomes the GLChar for the code equal to its position, the order
			// in which the save loop writes them.
			String[] lines = (new String(b)).split("\n");
			for (int i = 0; i < lines.length; i++) {
				chars[i] = new GLChar(lines[i]);
			}
			Log.v("GLFont", "Restored font:"+cachename);
		} catch (Exception e) {
			Log.e("GLFont", "Font not found creating new font:"+tex+".db");
			
			Paint font = new Paint();
			font.setColor(color);
			font.setTextSize(20);
			font.setTypeface(fontFace);
			
			Bitmap bitfont = Bitmap.createBitmap(TEX_WIDTH, TEX_HEIGHT,
					Bitmap.Config.ARGB_8888);
			Canvas canfont = new Canvas(bitfont);
			canfont.setDrawFilter(new PaintFlagsDrawFilter(
					Paint.DITHER_FLAG, 0));
			
			int x = 0, y;
			Rect bounds = new Rect(0,0,0,0);
			// The sample string has tall letters and descenders, so its bounds give a row height
			// that fits every glyph.
			font.getTextBounds("AgjLli", 0, 6, bounds);
			float rowheight = bounds.bottom - bounds.top;
			// The first baseline is one row down, so the first row's glyphs lie inside the bitmap.
			y = (int) rowheight;
			// TEX_WIDTH equals TEX_HEIGHT, so this is also the row height as a fraction of the
			// atlas height.
			float rowheightf = (rowheight / TEX_WIDTH);
			float padding = rowheight / 3;
			for (int c = 0; c < 128; c++) {
				String text = "" + (char) c;
				float letterwidth = font.measureText(text);
				// Wraps to a new row when the glyph plus padding would pass the right edge; for
				// example, x 240, width 12 and padding 8 give 260 > 256.
				if (x + letterwidth + padding > TEX_WIDTH) {
					x = 0;
					y += (int) (rowheight + padding);
				}
				canfont.drawText(text, x, y, font);
				// ty is the baseline plus 3 pixels as an atlas fraction; GLChar samples from ty -
				// height up to ty.
				chars[c] = new GLChar((char) c, (x / (float) TEX_WIDTH),
						((y + 3) / (float) TEX_HEIGHT), letterwidth / TEX_WIDTH,
						rowheightf);
				// Padding between glyphs keeps neighbouring glyphs out of each other's texture
				// rectangle.
				x += (int) (letterwidth + padding);
			}

			// A failed save is only logged; the glyph table built above is still used.
			try {
				OutputStream out = renderer.context.openFileOutput(tex,
						Context.MODE_PRIVATE);
				bitfont.compress(
						Bitmap.CompressFormat.PNG,
						80, out);
				out.close();

				String outstring = "";
				OutputStream outdb = renderer.context.openFileOutput(tex +".db",
						Context.MODE_PRIVATE);
				// One newline-terminated line per glyph in code order, the format GLChar(String)
				// parses back.
				for (GLChar aChar : chars) {
					outstring += aChar.getString();
				}
				outdb.write(outstring.getBytes());
				outdb.close();
			} catch (Exception e4) {
				e4.printStackTrace();
			}
			Log.v("GLFont", "Created font:"+cachename);
		}
		// Puts the first cache sweep at least 5000 TIME units after construction.
		lastused_checked = GL2Renderer.TIME + 5000;
	}
	
	/**
	 * Returns the width of the widest line in GL units, or 0 for null. Labels are cached by text
	 * alone, so changing spacingWidth after a string was first drawn does not change its cached
	 * geometry.
	 */
	public float drawLabel(GL2Renderer renderer, String text, int gravity) {
		if(text == null){
			return 0;
		}
		
		Label label = labels.get(text);
		if (label == null) {
			label = new Label();
			float textx = 0, texty = 0;
			
			short index = 0;
			int textlength = text.length();
			
			float size = getSize(renderer);
			
			// Room for six vertices per character; spaces, newlines and out-of-range codes emit
			// none, so only the first index vertices are copied out.
			float[] vb = new float[textlength * 6 * 3];
			float[] tb = new float[textlength * 6 * 2];
			for (short i = 0; i < text.length(); i++) {
				int c = text.charAt(i);
				// A newline records the line width, returns the pen to x 0 and moves it down one
				// line height.
				if(c == 10 && allowlinefeeds){
					if(label.width < textx){
						label.width = textx;
					}
					textx = 0;
					texty = texty - size;
				} else if(c >= 0 && c < chars.length){
					// Two triangles, corners 0,1,3 and 1,2,3, are taken from the glyph's
					// four-corner fan.
					if(c != 32){ // Don't render spaces
						float[] ftb = Buffers.extractBuffer(chars[c].tb);
						float[] fvb = Buffers.extractBuffer(chars[c].vb);
						copyVertex(index++, tb, vb, (short)0, ftb, fvb, textx, texty, size);
						copyVertex(index++, tb, vb, (short)1, ftb, fvb, textx, texty, size);
						copyVertex(index++, tb, vb, (short)3, ftb, fvb, textx, texty, size);
						
						copyVertex(index++, tb, vb, (short)1, ftb, fvb, textx, texty, size);
						copyVertex(index++, tb, vb, (short)2, ftb, fvb, textx, texty, size);
						copyVertex(index++, tb, vb, (short)3, ftb, fvb, textx, texty, size);
					}
					// The pen advances by the glyph's aspect ratio times the line height, for
					// spaces too.
					textx = textx + (chars[c].char_scale * size);
				}
			}
			label.vb = Buffers.createFloatBuffer(vb, 0, index*3);
			label.tb = Buffers.createFloatBuffer(tb, 0, index*2);
			label.ibsize = index;
			label.label = text;
			if(label.width < textx){
				label.width = textx;
			}
			// Height is negative because lines grow downward; one line gives -size and "ab\nc"
			// gives -2*size.
			label.height = texty - size;
			labels.put(text, label);
		}
		
		int gx = 0, gy = 0;
		// Gravity 0, or an axis with no LEFT/RIGHT or TOP/BOTTOM flag, centres on that axis.
		if(gravity != 0){
			// Calculate screen X gravity position (LEFT / CENTER / RIGHT)
			if(Gravity.isHorizontal(gravity)){
				int hgravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
				if (hgravity == Gravity.LEFT) {
					gx = 1;
				}
				if (hgravity == Gravity.RIGHT) {
					gx = 2;
				}
			}
	
			if(Gravity.isVertical(gravity)){
				int vgravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
				if (vgravity == Gravity.TOP) {
					gy = 1;
				}
				if (vgravity == Gravity.BOTTOM) {
					gy = 2;
				}
			}
		}
		
		// Example with width 0.6: centred gives -0.3, RIGHT gives -0.6 and LEFT gives 0.
		if(gx == 0){
			label.offsetX  = label.width / -2;
		} else if(gx == 2){
			label.offsetX = -label.width;
		} else{
			label.offsetX = 0;
		}
		
		// The label spans y from 0 down to height, so centring shifts it up by half of -height;
		// BOTTOM shifts it up by all of it.
		if(gy == 0){
			label.offsetY = label.height / -2;
		} else if(gy == 2){
			label.offsetY = -label.height;
		} else {
			label.offsetY = 0;
		}
		
		if (transparent) {
			GLES20.glEnable(GLES20.GL_BLEND);
			// GL_ONE for the source factor expects texture colours already multiplied by alpha.
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}
		
		// If setTexture fails, nothing is drawn, but blending is still turned off and lastused is
		// still updated.
		if(renderer.tex.setTexture(renderer, tex, false)){
			renderer.matrixPush();
			// The offset goes onto a pushed matrix that is popped after drawing, so the caller's
			// matrix is unchanged; publishMatrix must run after the translate for the offset to
			// reach the shader.
			Matrix.translateM(renderer.activeMatrix, 0, label.offsetX, label.offsetY, 0);
			
            // get handle to vertex shader's vPosition member
            int mPositionHandle = GLES20.glGetAttribLocation(renderer.activeProgram, "vPosition");
            // Enable a handle to the triangle vertices
            GLES20.glEnableVertexAttribArray(mPositionHandle);
            // Prepare the triangle coordinate data
            int vertexStride = 3 * 4; // 3 floats of 4 bytes per vertex
            GLES20.glVertexAttribPointer(
                    mPositionHandle, 3,
                    GLES20.GL_FLOAT, false,
                    vertexStride, label.vb);

            int mTexHandle = GLES20.glGetAttribLocation(renderer.activeProgram, "vTexCoord");
            GLES20.glEnableVertexAttribArray(mTexHandle);
            int texStride = 2 * 4; // 2 floats of 4 bytes per vertex
            GLES20.glVertexAttribPointer(
                    mTexHandle, 2,
                    GLES20.GL_FLOAT, false,
                    texStride, label.tb);
            
            int mHasColor = GLES20.glGetUniformLocation(renderer.activeProgram, "hasColor");
            GLES20.glUniform1i(mHasColor, 0);
            
			renderer.publishMatrix();

			// ibsize counts vertices, six per drawn glyph.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, label.ibsize);
			
			renderer.matrixPop();
		}
		if (transparent) {
			GLES20.glDisable(GLES20.GL_BLEND);
		}
		
		label.lastused = GL2Renderer.TIME;
		
		// At most every 5000 TIME units, labels not drawn in the last 1000 are removed.
		if(lastused_checked < GL2Renderer.TIME){
			lastused_checked = GL2Renderer.TIME + 5000;
			Enumeration<Label> lbl = labels.elements();
			while(lbl.hasMoreElements()){
				Label l = lbl.nextElement();
				if(l.lastused + 1000 < GL2Renderer.TIME){
					labels.remove(l.label);
				}
			}
		}
		
		return label.width;
	}
	
	/**
	 * Copies one corner: the texture coordinate as it is, x and y scaled by the line height and
	 * shifted by the pen position. Example: x = char_scale with size 0.1 and pen 0.3 gives 0.3 +
	 * 0.1*char_scale.
	 */
	private void copyVertex(short dest_offset, float[] dest_tb, float[] dest_vb, short src_offset, float[] src_tb, float[] src_vb, float offsetX, float offsetY, float size){
		dest_tb[dest_offset*2] = src_tb[src_offset*2];
		dest_tb[dest_offset*2 + 1] = src_tb[src_offset*2 + 1];
		
		dest_vb[dest_offset*3] = (src_vb[src_offset*3] * size) + offsetX;
		dest_vb[dest_offset*3 + 1] = (src_vb[src_offset*3 + 1] * size) + offsetY;
		dest_vb[dest_offset*3 + 2] = src_vb[src_offset*3 + 2];
	}
	
	/**
	 * Sums GLChar.width, which is a fraction of the atlas width, per line and returns the widest
	 * line. The result is in those units, not the GL units drawLabel returns.
	 */
	public float measureText(String text){
		if(text == null || text.length() == 0){
			return 0;
		}
		float width = 0, maxwidth = 0;
		for (int i = 0; i < text.length(); i++) {
			int c = text.charAt(i);
			if(c == 10 && allowlinefeeds){
				if(width > maxwidth){
					maxwidth = width;
				}
				width = 0;
			} else if(c >= 0 && c < chars.length){
				width = width + chars[c].width;
			}
		}
		if(width > maxwidth){
			maxwidth = width;
		}
		return maxwidth;
	}
	
	/**
	 * tx, ty, width and height are fractions of the atlas. char_scale is the width-to-height
	 * ratio, and vb is a unit-height quad spanning x 0 to char_scale and y -1 to 0.
	 */
	private static class GLChar {
		public char charector;
		public float tx = 0, ty = 0, width = 0, height = 0;
		public FloatBuffer tb = null;
		public FloatBuffer vb = null;
		public float char_scale = 1.0f;

		public GLChar(char c, float tx, float ty, float width, float height) {
			charector = c;
			this.tx = tx;
			this.ty = ty;
			this.width = width;
			this.height = height;

			//Texture Buffer
			tb = GL2Sprite.getTextureFan(tx, tx + width, ty - height, ty);
			char_scale = width / height;
			vb = GL2Sprite.getPlaneFanXY(0, char_scale, -1, 0);
		}
		
		/**
		 * Parses the "code,tx,ty,width,height" line written by getString.
		 */
		public GLChar(String from){
			String[] p = from.split(",");
			charector = (char)Integer.parseInt(p[0]);
			tx = Float.parseFloat(p[1]);
			ty = Float.parseFloat(p[2]);
			width = Float.parseFloat(p[3]);
			height = Float.parseFloat(p[4]);

			//Texture Buffer
			tb = GL2Sprite.getTextureFan(tx, tx + width, ty - height, ty);
			char_scale = width / height;
			vb = GL2Sprite.getPlaneFanXY(0, char_scale, -1, 0);
		}
		
		public String getString(){
			return (int)charector + "," + tx + "," + ty + "," + width + "," + height + "\n";
		}
	}
}
