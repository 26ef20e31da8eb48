package hma.gameengine;

import android.util.Log;

/**
 * Plain three-float vector. Instance methods change this vector in place. Capitalised static
 * methods return a new vector, except Deflect, which writes into its first argument.
 */
public class GL2Vector {
	public float x, y, z;
	
	
	/** Blanked Vector **/
	public GL2Vector()
	{
		x = 0.0f;
		y = 0.0f;
		z = 0.0f;
	}
	

	
	/**
	 * Reads only the first three elements, so the array must hold at least three; extra elements
	 * are ignored.
	 */
	public GL2Vector(float[] xyz)
	{
		x = xyz[0];
		y = xyz[1];
		z = xyz[2];
	}
	
	/** Creates a new Vector from String, formatted x,y,z **/
	public GL2Vector(String xyz)
	{
		// The limit of 3 leaves any further commas inside the third part, where parseFloat then
		// throws. Fewer than three parts only logs, leaving the vector at 0,0,0. A part that is
		// not a number throws NumberFormatException.
		String[] p = xyz.split(",", 3);
		if (p.length != 3) {
			Log.e("GL2Vector", "Failed to parse vector from string '" + xyz + "', p.length:" + p.length);
		} else {
			x = Float.parseFloat(p[0]);
			y = Float.parseFloat(p[1]);
			z = Float.parseFloat(p[2]);
		}
	}
		
	/** Creates a new Vector from X,Y,Z **/
	public GL2Vector(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/** Creates a new vector from another vector **/
	public GL2Vector(GL2Vector src)
	{
		this.x = src.x;
		this.y = src.y;
		this.z = src.z;
	}

	/** Sets the Vector **/
	public void set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/** Returns the length of the vector. **/
	public float scaler()
	{
		// Same result as length().
		return (float) (Math.sqrt((this.x*this.x) + (this.y*this.y) + (this.z*this.z)));
	}
	
	/** Returns the length of the vector **/
	public float length() {
		return (float) (Math.sqrt((this.x*this.x) + (this.y*this.y) + (this.z*this.z)));
	}
	
	/** Returns the Length Squared of the vector **/
	public float lengthSquared()
	{
		return (this.x*this.x) + (this.y*this.y) + (this.z*this.z);
	}
	
	/** Returns the squared distance between two points
	 */
	public static float lengthSquared(GL2Vector p1, GL2Vector p2)
	{
		float
			x = p1.x-p2.x,
			y = p1.y-p2.y,
			z = p1.z-p2.z;
		return (x*x) + (y*y) + (z*z);
	}
	
	/** Returns the squared distance between two points
	 */
	public static float lengthSquared(float x1, float y1, float z1, float x2, float y2, float z2)
	{
		float
			x = x1-x2,
			y = y1-y2,
			z = z1-z2;
		return (x*x) + (y*y) + (z*z);
	}
	
	/** Multiply two vectors ( vector * other ) **/
	public void multiply(GL2Vector v2)
	{
		// Multiplies component by component; this is neither a dot nor a cross product.
		this.x = this.x * v2.x;
		this.y = this.y * v2.y;
		this.z = this.z * v2.z;
	}
	
	/** Multiply two vectors ( v1 * v2 ) **/
	public static GL2Vector Multiply(GL2Vector v1, GL2Vector v2)
	{
		return new GL2Vector(v1.x * v2.x, v1.y * v2.y,v1.z * v2.z);
	}
	
	/** Multiply vector by a float ( vector * other ) **/
	public void multiply(float f)
	{
		this.x = this.x * f;
		this.y = this.y * f;
		this.z = this.z * f;
	}
	
	public static GL2Vector Multiply(GL2Vector v1, float f)
	{
		return new GL2Vector(v1.x * f, v1.y * f, v1.z * f);
	}
	
	
	/** Divide one vector by another ( vector / other ) **/
	public void divide(GL2Vector v2)
	{
		// A zero component in v2 gives an Infinity or NaN component, as in IEEE float division.
		this.x = this.x / v2.x;
		this.y = this.y / v2.y;
		this.z = this.z / v2.z;
	}
	/** Deflect an object from a surface
	 * @param outvelocity the output velocity
	 * @param velocity the input velocity
	 * @param uNormal the plane normal
	 * @param bounce the amount of bounce
	 */
	public static void Deflect(GL2Vector outvelocity, GL2Vector velocity, GL2Vector uNormal, float bounce)
	{
		// Reflects velocity about the plane as v - 2(v.n)n and then scales by bounce, so uNormal
		// must be unit length. Example: v=(1,-1,0), n=(0,1,0) gives dot=-2 and out=(1,1,0)*bounce.
		// outvelocity may be the same object as velocity, because dot is taken first and each line
		// reads only its own component.
		final float dot = GL2Vector.Dot(velocity, uNormal)*2f;
		outvelocity.x = (velocity.x + (uNormal.x) * -dot) * bounce;
		outvelocity.y = (velocity.y + (uNormal.y) * -dot) * bounce;
		outvelocity.z = (velocity.z + (uNormal.z) * -dot) * bounce;
	}
	
	/** Divides a vector by a float ( vector / other )  **/
	public void divide(float f)
	{
		this.x = this.x / f;
		this.y = this.y / f;
		this.z = this.z / f;
	}
	
	/** Divides a vector by a float ( vector / other ) **/
	public static GL2Vector Divide(GL2Vector v1, float f)
	{
		return new GL2Vector(v1.x / f, v1.y / f, v1.z / f);
	}
	
	/** Divides a vector by another ( v1 / v2 ) **/
	public static GL2Vector Divide(GL2Vector v1, GL2Vector v2)
	{
		return new GL2Vector(v1.x / v2.x, v1.y / v2.y, v1.z / v2.z);
	}
	
	/** Checks two vectors and see's if both are in the same direction **/
	public static boolean sameDirection (GL2Vector v1, GL2Vector v2) {
		// Ratios are 0/0 = NaN only where both components are zero. Those axes take the ratio of
		// the last defined axis. Example: (2,4,0) vs (1,2,0) gives ratios 2, 2 and NaN, so the
		// result is true. If every axis is 0/0 the result is true. Equality is exact float
		// equality, and the ratio must not be negative: opposite vectors give -1.
		double ratio = Double.NaN;
		double ratioX = v1.x / v2.x;
		if (!Double.isNaN(ratioX)) ratio = ratioX;
		double ratioY = v1.y / v2.y;
		if (!Double.isNaN(ratioY)) ratio = ratioY;
		double ratioZ = v1.z / v2.z;
		if (!Double.isNaN(ratioZ)) ratio = ratioZ;
		if (Double.isNaN(ratio))
			return true;

		if (Double.isNaN(ratioX)) ratioX = ratio;
		if (Double.isNaN(ratioY)) ratioY = ratio;
		if (Double.isNaN(ratioZ)) ratioZ = ratio;
		
		return ratio >= 0 && ratioX == ratio && ratioY == ratio && ratioZ == ratio;
	}
	
	
	/** Subtract one vector from another ( vector - other ) **/
	public void subtract(GL2Vector v2)
	{
		this.x -= v2.x;
		this.y -= v2.y;
		this.z -= v2.z;
	}
	
	/** Subtract one vector from another ( v1 - v2 ) **/
	public static GL2Vector Subtract(GL2Vector v1, GL2Vector v2)
	{
		return new GL2Vector(v1.x - v2.x, v1.y - v2.y, v1.z - v2.z);
	}
		
	/** Adds two vectors ( vector + other ) **/
	public void add(GL2Vector v2)
	{
		this.x += v2.x;
		this.y += v2.y;
		this.z += v2.z;
	}
	
	/** Adds floats to a vector ( vector + xyz ) **/
	public void add(float x, float y, float z)
	{
		this.x += x;
		this.y += y;
		this.z += z;
	}
	
	/** Adds two vectors together ( v1 + v2 ) **/
	public static GL2Vector Add(GL2Vector v1, GL2Vector v2)
	{
		return new GL2Vector(v1.x + v2.x, v1.y + v2.y, v1.z + v2.z);
	}
	
	
	/** Cross's two vectors ( v1 x v2 ) **/
	public static GL2Vector Cross(GL2Vector v1, GL2Vector v2)
	{
	    return new GL2Vector (v1.y* v2.z - v1.z*v2.y, 
	    						v1.z*v2.x- v1.x*v2.z, 
	    						v1.x*v2.y-v1.y*v2.x);
	}
	
	/**
	 * The angle is multiplied by each axis value, so an axis value also scales the rotation. The y
	 * and z angles are negated. Every block reads v1's unrotated components. A later block
	 * overwrites components an earlier block set: y writes z after x wrote it, and z writes y and
	 * x.
	 */
	public static GL2Vector rotate(GL2Vector v1, float angleDegrees, float x, float y, float z) {
		GL2Vector rotatedVector = new GL2Vector(v1);
		if (angleDegrees != 0f) {
			if (x!=0f) {
				final double sx = Math.toRadians(angleDegrees * x);
				rotatedVector.y = (float) (Math.cos(sx) * v1.y - Math.sin(sx) * v1.z);
				rotatedVector.z = (float) (Math.sin(sx) * v1.y + Math.cos(sx) * v1.z);
			}
			if (y!=0f) {
				final double sy = Math.toRadians(angleDegrees * y * -1f);
				rotatedVector.x = (float) (Math.cos(sy) * v1.x - Math.sin(sy) * v1.z);
				rotatedVector.z = (float) (Math.sin(sy) * v1.x + Math.cos(sy) * v1.z);
			}
			if (z!=0f) {
				final double sz = Math.toRadians(angleDegrees * z * -1f);
				rotatedVector.y = (float) (Math.cos(sz) * v1.y - Math.sin(sz) * v1.x);
				rotatedVector.x = (float) (Math.sin(sz) * v1.y + Math.cos(sz) * v1.x);
			}
		}
		return rotatedVector;
	}

	/**
	 * In-place form of rotate. The originals are saved first because v1's fields are overwritten
	 * as the blocks run.
	 */
	public static void rotate2(GL2Vector v1, float angleDegrees, float x, float y, float z) {
		final float ox = v1.x;
		final float oy = v1.y;
		final float oz = v1.z;

		if (angleDegrees != 0f) {
			if (x!=0f) {
				final double sx = Math.toRadians(angleDegrees * x);
				v1.y = (float) (Math.cos(sx) * oy - Math.sin(sx) * oz);
				v1.z = (float) (Math.sin(sx) * oy + Math.cos(sx) * oz);
			}
			if (y!=0f) {
				final double sy = Math.toRadians(angleDegrees * y * -1f);
				v1.x = (float) (Math.cos(sy) * ox - Math.sin(sy) * oz);
				v1.z = (float) (Math.sin(sy) * ox + Math.cos(sy) * oz);
			}
			if (z!=0f) {
				final double sz = Math.toRadians(angleDegrees * z * -1f);
				v1.y = (float) (Math.cos(sz) * oy - Math.sin(sz) * ox);
				v1.x = (float) (Math.sin(sz) * oy + Math.cos(sz) * ox);
			}
		}
	}

	
	/**
	 * Checks if both vectors hold the same values
	 * @param v1 vector 1
	 * @param v2 vector 2
	 * @return whether the vectors are the same or not
	 */
	public static boolean Compare(GL2Vector v1, GL2Vector v2) {
		// Exact comparison: 0.0f equals -0.0f, and a NaN component never matches.
		return v1.x == v2.x && v1.y == v2.y && v1.z == v2.z;
	} 	
	
	public boolean compare(GL2Vector v1) {
		return this.x == v1.x && this.y == v1.y && this.z == v1.z;
	} 	

	/**
	 * Square Dots the vector
	 * @return the vectors square
	 */
	public float dot() {
		// Returns the squared length.
		return GL2Vector.Dot(this, this);
	}

	/**
	 * Dots two vectors together ( v1 * v2 ) 
	 * @param v1 vector 1
	 * @param v2 vector 2
	 * @return the float value
	 */
	public static float Dot(GL2Vector v1, GL2Vector v2) {
		return (v1.x * v2.x) + (v1.y * v2.y) + (v1.z * v2.z);
	}
	
	
	/** Normalises the Vector down **/
	public void normalize()
	{
		// A zero-length vector becomes NaN in every component, since 0/0 is NaN.
		GL2Vector.this.divide(this.scaler());
	}
	
	/** Normalises the Vector down **/
	public static GL2Vector Normalize(GL2Vector v1) {
		return GL2Vector.Divide(v1, v1.scaler());
	}
	
	/********************************************************************
	 * Returns the angle in radians from 0 to 2π from v1 to v2 in the X/Y plane.
	 * Zero is East; the angle increases anticlockwise.
	 ********************************************************************/
	public static float getRad(GL2Vector v1, GL2Vector v2)
	{	
		// -1 is returned only when a coordinate is NaN, because then every comparison is false.
		double x=-1;
		if (v1.x==v2.x){
			if (v2.y>=v1.y){
				return (float) (Math.PI/2);
			} else if (v2.y<v1.y){
				return (float) (Math.PI/2 + Math.PI);
			}
		} else {
			if (v2.x>v1.x && v2.y>=v1.y){
				// atan gives -pi/2..pi/2. Adding 2pi or pi moves the result into the right
				// quadrant. Example: v1=(0,0), v2=(-1,1) gives atan(-1)+pi = 3pi/4.
				return (float) Math.atan((v2.y - v1.y) / (v2.x - v1.x));
			} else if (v2.x>v1.x && v2.y<v1.y){
				return (float) (Math.atan((v2.y-v1.y)/(v2.x-v1.x))+Math.PI*2);
			} else if (v2.x<v1.x && v2.y<v1.y){
				return (float) (Math.atan((v2.y - v1.y) / (v2.x - v1.x))+Math.PI);
			} else if (v2.x<v1.x && v2.y>=v1.y){
				return (float) (Math.atan((v2.y - v1.y) / (v2.x - v1.x))+Math.PI);
			}
		}
		return (float) x;
	}
	
	/********************************************************************
	 * Returns the angle in radians between two already normalised vectors.
	 ********************************************************************/
	public static float getRadNormalised(GL2Vector normalVector1, GL2Vector normalVector2)
	{
		//get the dot product
		final float dot = GL2Vector.Dot(normalVector1, normalVector2);
		//get the arc cosine of the dot (acos) is all you have to do
		return (float) Math.acos(dot);
	}
	
	/********************************************************************
	 * Returns the angle in radians between two vectors.
	 * This method performs normalisation before using the dot method
	 ********************************************************************/
	public static float getRadNotNormalised(GL2Vector v1, GL2Vector v2)
	{
		final GL2Vector nv1 = GL2Vector.Normalize(v1);
		final GL2Vector nv2 = GL2Vector.Normalize(v2);
		//get the dot product
		final float dot = GL2Vector.Dot(nv1, nv2);
		//get the arc cosine of the dot (acos) is all you have to do
		return (float) Math.acos(dot);
	}
	
	
	/**
	 * Converts a float array to vector array
	 * @param f array to be converted
	 * @return the vector array
	 */
	public static GL2Vector[] floatToVectorArray(float[] f) {
		// Leftover floats are dropped: 7 floats give 2 vectors.
		final GL2Vector[] v = new GL2Vector[f.length / 3];
		for (int i = 0; i < f.length / 3; i++) {
			v[i] = new GL2Vector(f[(i * 3)], f[(i * 3) + 1], f[(i * 3) + 2]);
		}
		return v;
	}

	/**
	 * Turns a vector array to a float array
	 *
	 * @param v vector float to be converted
	 * @return the float array
	 */
	public static float[] vectorArrayToFloat(GL2Vector[] v) {
		final float[] f = new float[v.length * 3];
		for (int i = 0; i < v.length; i++) {
			f[i * 3] = v[i].x;
			f[(i * 3) + 1] = v[i].y;
			f[(i * 3) + 2] = v[i].z;
		}
		return f;
	}
	
	/**
	 * Gets the intersecting point of two lines on the X/Z plane
	 * @param ps1 line 1 start
	 * @param pe1 line 1 end
	 * @param ps2 line 2 start
	 * @param pe2 line 2 end 
	 * @return the intersect point, or null if the lines are parallel
	 */
		public static GL2Vector LineIntersectXZ(GL2Vector ps1, GL2Vector pe1, GL2Vector ps2, GL2Vector pe2)
		{
		// builds both line equations and solves them for the intersect
		    final float a1, a2, b1, b2, c1, c2;
		    final float denom;
		    
		    // Each line is written as a*x + b*z + c = 0 through its two points. The lines are
		    // infinite, not segments.
		    a1= pe1.z-ps1.z;
		    b1= ps1.x-pe1.x;
		    c1= pe1.x * ps1.z - ps1.x * pe1.z;
		 
		    a2= pe2.z-ps2.z;
		    b2= ps2.x-pe2.x;
		    c2= pe2.x * ps2.z - ps2.x * pe2.z;
		    
		    denom= a1 * b2 - a2 * b1;
		    // Zero for parallel or coincident lines. Example: (0,0)-(2,2) and (0,2)-(2,0) give
		    // denom=-8 and the point (1,0,1). y of the result is always 0.
		    if (denom == 0)
		    	return null;
		    
		    final float intersectX= (b1 * c2 - b2 * c1) / denom;
		    final float intersectZ= (a2 * c1 - a1 * c2) / denom;
		    
		    return new GL2Vector(intersectX, 0, intersectZ);
		}

	/**
	 * Argument order is x1, x2, y1, y2. The atan angle is cut to whole degrees by the int cast
	 * before the quadrant offset. A small negative angle such as -0.5 becomes 0+360, so 360 can be
	 * returned.
	 */
	public static float getAngle(float x1, float x2, float y1, float y2) {
		if (x2==x1){
			if (y2>=y1){
				return 90;
			} else if (y2<y1){
				return 270;
			}
		} else {
			if (x2>x1 && y2>=y1){
				return (int) Math.toDegrees(Math.atan((y2 - y1) / (x2 - x1)));
			} else if (x2>x1 && y2<y1){
				return (int) Math.toDegrees(Math.atan((y2 - y1) / (x2 - x1)))+360;
			} else if (x2<x1 && y2<y1){
				return (int) Math.toDegrees(Math.atan((y2 - y1) / (x2 - x1)))+180;
			} else if (x2<x1 && y2>=y1){
				return (int) Math.toDegrees(Math.atan((y2 - y1) / (x2 - x1)))+180;
			}
		}
		return  -1;
	}

	public static float getAngleXZ(GL2Vector v){
		// Angle from the origin to v, with z playing the role of y.
		return getAngle(0, v.x, 0, v.z);
	}
	
	public static float getAngleNorm(float a) {
		// Adjusts only once, so input must lie within one turn of 0..360: -30 becomes 330, -400
		// becomes -40, and 360 is left as 360.
		if (a<0) a+=360;
		else if (a>360) a-=360;
        return a;
    }

    public static float getAngleNorm2(float a) {
        while (a<0) a+=360;
        while (a>=360) a-=360;
        return a;
    }

	public static float getAngleDiff(float a1, float a2){
		a1 = a1 - a2;
		// For inputs in 0..360 the result lies in -180..180. Example: 10 and 350 give -340, then
		// 20.
		if (a1>180) a1-=360;
		else if (a1<-180) a1+=360;
		return a1;
	}
	
	/**
	 * Copy command, will copy the source into the destination
	 * @param source the vector to copy
	 */
	public void copy(GL2Vector source) {
		this.x = source.x;
		this.y = source.y;
		this.z = source.z;
	}
	
	/**
	 * Copies the vector into a new vector
	 * @param source the vector to copy
	 * @return the new copied vector.
	 */
	public static GL2Vector Clone(GL2Vector source) {
		return new GL2Vector(source.x, source.y, source.z);
	}

	public GL2Vector clone() {
		return new GL2Vector(this.x, this.y, this.z);
	}
	
	/**
	 * Converts the vector to a float array
	 * @return the array x,y,z
	 */
	public float[] toFloat() {
		return new float[] {this.x, this.y, this.z};
	}
	
	/**
	 * Converts the vector to a string
	 * @return The vector as a string x,y,z
	 */
	public String toString() {
		// Same x,y,z layout the String constructor parses.
		return ""+this.x+","+this.y+","+this.z;
	}

	public String toString(int pow10){
		float m = 1;
		// m = 10^pow10, or 1 when pow10 <= 0. Example: 1.23456 with pow10=2 gives
		// round(123.456)/100 = 1.23.
		for (int i = 0; i<pow10; i++) m*=10;
		return ""+Math.round(x*m)/m+","+Math.round(y*m)/m+","+Math.round(z*m)/m;
	}
}
