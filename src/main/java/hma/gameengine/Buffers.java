package hma.gameengine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public abstract class Buffers {
	/** Reads the stream to its end, as available() and one read may give less than the whole of it. */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
		return out.toByteArray();
	}

	public static FloatBuffer createFloatBuffer(int capacity) {
		// Four bytes per float. The direct buffer uses native order, as GL expects.
		ByteBuffer vbb = ByteBuffer.allocateDirect(capacity * 4);
		vbb.order(ByteOrder.nativeOrder());
		return vbb.asFloatBuffer();
	}

	public static FloatBuffer createFloatBuffer(byte[] b) {
		// This buffer keeps ByteBuffer's default big-endian order, so the bytes are read as
		// big-endian floats. Any 1 to 3 leftover bytes are dropped.
		ByteBuffer buf = ByteBuffer.allocateDirect(b.length);
		buf.put(b);
		((Buffer) buf).position(0);
		FloatBuffer tmpbuf = buf.asFloatBuffer();
		float[] f = extractBuffer(tmpbuf);
		return createFloatBuffer(f);
	}

	public static FloatBuffer createFloatBuffer(float[] f) {
		if (f == null) return null;
		ByteBuffer vbb = ByteBuffer.allocateDirect(f.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer fbb = vbb.asFloatBuffer();
		fbb.put(f);
		((Buffer) fbb).position(0);
		return fbb;
	}

	public static FloatBuffer createFloatBuffer(float[] f, int index,int length) {
		ByteBuffer vbb = ByteBuffer.allocateDirect(length * 4);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer fbb = vbb.asFloatBuffer();
		fbb.put(f,index,length);
		((Buffer) fbb).position(0);
		return fbb;
	}

	public static FloatBuffer createFloatBuffer(String str) {
		// Comma-separated values: "1,2.5" gives two floats. Any bad token throws
		// NumberFormatException.
		String[] arr = str.split(",");
		float[] pf = new float[arr.length];
		for (int i = 0; i < arr.length; i++) {
			pf[i] = Float.parseFloat(arr[i]);
		}
		return Buffers.createFloatBuffer(pf);
	}

	public static ShortBuffer createShortBuffer(byte[] b) {
		// Bytes are read big-endian, then copied into a native-order buffer.
		ByteBuffer buf = ByteBuffer.allocateDirect(b.length);
		buf.put(b);
		((Buffer) buf).rewind();
		short[] s = extractBuffer(buf.asShortBuffer());
		return createShortBuffer(s);
	}

	public static ShortBuffer createShortBuffer(short[] f) {
		ByteBuffer vbb = ByteBuffer.allocateDirect(f.length * 2);
		vbb.order(ByteOrder.nativeOrder());
		ShortBuffer fbb = vbb.asShortBuffer();
		fbb.put(f);
		((Buffer) fbb).position(0);
		return fbb;
	}

	public static ShortBuffer createShortBuffer(short[] f,int index, int length) {
		ByteBuffer vbb = ByteBuffer.allocateDirect(length * 2);
		vbb.order(ByteOrder.nativeOrder());
		ShortBuffer fbb = vbb.asShortBuffer();
		fbb.put(f,index,length);
		((Buffer) fbb).position(0);
		return fbb;
	}
	

	/**
	 * Extract byte array from ShortBuffer.
	 * <p>
	 *
	 * (1)Create ByteBuffer from ShortBuffer<br>
	 * (2)Put ShortBuffer to ByteBuffer, therefore, automatically ShortBuffer ->
	 * byte[] is carried out<br>
	 * (3)Acquire byte[] using ByteBuffer.array()<br>
	 * <p>
	 *
	 * @param buffer Extraction source ShortBuffer
	 *
	 * @return Extracted byte[]
	 */
	public static byte[] extractBytes(ShortBuffer buffer) {
		if (buffer == null) return null;
		// The heap buffer is big-endian, so the result is big-endian whatever the source order.
		// Copying starts at the source's current position.
		ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.capacity() * 2);
		byteBuffer.asShortBuffer().put(buffer);
		((Buffer) byteBuffer).position(0);
		((Buffer) buffer).position(0);
		return byteBuffer.array();
	}

	/**
	 * Extract byte array from FloatBuffer.
	 * <p>
	 *
	 * (1)Create ByteBuffer from FloatBuffer<br>
	 * (2)Put FloatBuffer to ByteBuffer, therefore, automatically FloatBuffer ->
	 * byte[] is carried out<br>
	 * (3)Acquire byte[] using ByteBuffer.array()<br>
	 * <p>
	 *
	 * @param buffer Extraction source FloatBuffer
	 *
	 * @return Extracted byte[]
	 */
	public static byte[] extractBytes(FloatBuffer buffer) {
		if (buffer == null) return null;
		ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.capacity() * 4);
		byteBuffer.asFloatBuffer().put(buffer);
		((Buffer) byteBuffer).position(0);
		((Buffer) buffer).position(0);
		return byteBuffer.array();
	}

	/**
	 * Extract float array from FloatBuffer.
	 * <p>
	 *
	 * @param buffer Extraction source FloatBuffer
	 *
	 * @return Extracted float[]
	 */
	public static float[] extractBuffer(FloatBuffer buffer) {
		if (buffer == null) return null;
		// Reads the full capacity, so this throws BufferUnderflowException if the position is not
		// 0 or the limit is below capacity. Both buffers are rewound afterwards.
		float[] r = new float[buffer.capacity()];
		buffer.get(r);
		((Buffer) buffer).position(0);
		return r;
	}

	/**
	 * Extract short array from ShortBuffer.
	 * <p>
	 *
	 * @param buffer Extraction source ShortBuffer
	 *
	 * @return Extracted short[]
	 */
	public static short[] extractBuffer(ShortBuffer buffer) {
		if (buffer == null) return null;
		short[] r = new short[buffer.capacity()];
		buffer.get(r);
		((Buffer) buffer).position(0);
		return r;
	}

/**
Texturespace coords for cell in a 1 off square or whole mesh
	*/
	public static FloatBuffer getTbFanNoMargin(int xCel,int yCel,int numHorzCells,int numVertCells)
	 {
		/* full width
		 * x1,y2   x2,y2
		 * x1,y1   x2,y1
		 * 0,1  1,1
		 * 0,0  1,0
		 * */
		float tolx = 0.0f;
		float toly = 0.0f;
		// Cells are 1-based. xCel 2 of 4 gives w 0.25 and an x range of 0.25 to 0.5.
		float w = 1.0f/numHorzCells;
		float h = 1.0f/numVertCells;
		float x1 = (xCel-1)*w;
		float y1 = (yCel-1)*h;
		float x2 = (x1 + w)-tolx;
		float y2 = (y1 + h)-toly;
		x1 +=tolx;
		y1 +=toly;
		// Vertex order is top-left, top-right, bottom-right, bottom-left.
		float[] v = {x1,y2,x2,y2,x2,y1,x1,y1,};
		return createFloatBuffer(v);
	}

	/**
Texturespace coords for cell in a 1 off square or whole mesh
	*/
	public static FloatBuffer getTbFan(int xCel,int yCel,int numHorzCells,int numVertCells)
	 {
		/* full width
		 * x1,y2   x2,y2
		 * x1,y1   x2,y1
		 * 0,1  1,1
		 * 0,0  1,0
		 * */
		float tolx = 0.001f;
		// Insets the cell edges so sampling stays inside it. xCel 2 of 4 gives 0.251 to 0.499.
		float toly = 0.0025f;
		float w = 1.0f/numHorzCells;
		float h = 1.0f/numVertCells;
		float x1 = (xCel-1)*w;
		float y1 = (yCel-1)*h;
		float x2 = (x1 + w)-tolx;
		float y2 = (y1 + h)-toly;
		x1 +=tolx;
		y1 +=toly;
		float[] v = {x1,y2,x2,y2,x2,y1,x1,y1,};
		return createFloatBuffer(v);
	}
	
	public static FloatBuffer getTbFan()
	 {
		// The whole texture, still inset by the tolerances.
		return getTbFan(1,1,1,1);
	}
}
