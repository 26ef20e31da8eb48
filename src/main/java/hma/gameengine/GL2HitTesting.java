package hma.gameengine;

import android.opengl.GLU;

import java.util.LinkedList;

/**
 * Ray picking helpers. A ray is {origin, direction}, and the direction is not normalised.
 */
public class GL2HitTesting {
	/**
	 * Intersects the ray with the infinite plane through p[0], p[1] and p[3]. Returns null if the
	 * ray is parallel to the plane or the plane lies behind the origin. Collinear points give a
	 * zero normal and so also return null.
	 */
	public static GL2Vector hitPlanePos(
			GL2Vector[] ray, GL2Vector[] p) {

		//Get 2 vectors v from a point to another.
		float v1x = p[1].x - p[0].x;
		float v1y = p[1].y - p[0].y;
		float v1z = p[1].z - p[0].z;
		float v2x = p[3].x - p[0].x;
		float v2y = p[3].y - p[0].y;
		float v2z = p[3].z - p[0].z;

		//Cross product of 2 vectors forms a vector perpendicular to the first two
		//a = (b - a) X (c - a)
		float cpx = (v1y * v2z) - (v1z * v2y);
		float cpy = (v1z * v2x) - (v1x * v2z);
		float cpz = (v1x * v2y) - (v1y * v2x);

		//Parametric equation of plane:
		////A * (x - x0) + B * (y - y0) + C * (z - z0) = 0
		//A * x + B * y + C * z + (-A * x0 - B * y0 - C * z0) = 0
		//A * x + B * y + C * z + D = 0
		//D = (-A * x0 - B * y0 - C * z0)
		//Take an normal vector of the plane and a point on a plane x - x0, y - y0, z - z0
		//Dot product of these is zero
		//A * (x - x0) + B * (y - y0) + C * (z - z0) = 0

		//Build plane equation
		float pA = cpx;
		float pB = cpy;
		float pC = cpz;
		float pD;

		//Insert a known point on the plane into formula
		//D = (-A * x0 - B * y0 - C * z0)
		float x0 = p[3].x;
		float y0 = p[3].y;
		float z0 = p[3].z;
		// Any point on the plane gives the same D.
		pD = -pA * x0 - pB * y0 - pC * z0;

		//Get the ray to check.
		float xs = ray[0].x;
		float ys = ray[0].y;
		float zs = ray[0].z;
		float xd = ray[1].x;
		float yd = ray[1].y;
		float zd = ray[1].z;

		//Find if the ray intersects at point P with the plane.
		//(A, B, C, D) * P = 0
		//(A, B, C, D) * (xs + t * xd, ys + t * yd, zs + t * zd) = 0
		//(A, B, C, D) * (xs, ys, zs) + (A, B, C, D) * (t * xd, t * yd, t * zd) = 0
		//(A, B, C, D) * (xs, ys, zs) + t * (A, B, C, D) * (xd, yd, zd) = 0
		//t * (A, B, C, D) * (xd, yd, zd) =- (A, B, C, D) * (xs, ys, zs)
		float id = xd * pA + yd * pB + zd * pC;
		if (id != 0) {
			float t = (-pD - pA * xs - pB * ys - pC * zs) / (id);
			// Only forward hits count. With a ray from getRay, t = 1 is the far unprojected point.
			if (t >= 0) {
				float x = xs + t * xd;
				float y = ys + t * yd;
				float z = zs + t * zd;
				return new GL2Vector(x, y, z);
			}
		}
		return null;
	}

	public static boolean hitPlane(GL2Vector hit, GL2Vector[] plane){
		if(hit == null){
			return false;
		}
		// Splits the quad into triangles 0,1,2 and 0,2,3, so corners must be given in perimeter
		// order.
		return (hitTriangle(hit, plane[0], plane[1], plane[2]) || hitTriangle(hit, plane[0], plane[2], plane[3]));
	}

	public static float getDistance(GL2Vector raypos, GL2Vector hit){
		// This is a squared distance. A miss gives Float.MAX_VALUE, never -1.
		return (hit == null ? Float.MAX_VALUE : GL2Vector.lengthSquared(raypos, hit));
	}

	/* Heron's Formula
       An Area Formula from Ancient Greece

    If we know the lengths of the sides of a triangle,
    we can calculate its area with Heron's formula.
    s is half the perimeter.
    s = (a+b+c)/2

    Area = sqrt(s(s-a)(s-b)(s-c))
     */
	public static boolean hitTriangle(GL2Vector point, GL2Vector c1, GL2Vector c2, GL2Vector c3){
		float s12 = (float)Math.sqrt(GL2Vector.lengthSquared(c1, c2));
		float s23 = (float)Math.sqrt(GL2Vector.lengthSquared(c2, c3));
		float s31 = (float)Math.sqrt(GL2Vector.lengthSquared(c3, c1));

		float mainarea = triangleArea(s12, s23, s31);

		float s1p = (float)Math.sqrt(GL2Vector.lengthSquared(c1, point));
		float s2p = (float)Math.sqrt(GL2Vector.lengthSquared(c2, point));
		float s3p = (float)Math.sqrt(GL2Vector.lengthSquared(c3, point));

		float tri1a = triangleArea(s12, s1p, s2p);
		float tri2a = triangleArea(s23, s2p, s3p);
		float tri3a = triangleArea(s31, s3p, s1p);

		float hitarea = tri1a + tri2a + tri3a;

		// Inside, the three parts add up to the whole. Float error grows with the area, so the
		// allowance does too; a NaN part (a point on a side) counts as a miss.
		return (hitarea - mainarea <= 0.0005f + mainarea * 0.0001f);
	}

	private static float triangleArea(float side1, float side2, float side3){
		float s = (side1+side2+side3)/2;
		// On nearly flat triangles, float error can make the product negative and produce NaN.
		return (float)Math.sqrt((s-side1)*s*(s-side2)*(s-side3));
	}

	public static GL2Vector[] getRay(float x, float y,
			float[] modelview,
			float[] projection, final int viewport_width, final int viewport_height){

		int[] view = {0, 0, viewport_width, viewport_height};
		float[] rayFar = new float[4];
		// Screen y points down and GL y points up. Window depths 0.1 and 0.9 give two points on
		// the pick ray.
		GLU.gluUnProject(x, viewport_height - y, 0.9f, modelview, 0, projection, 0, view, 0, rayFar, 0);
		// Perspective divide, skipped when w is 0.
		if(rayFar[3] != 0){
			rayFar[0] = rayFar[0]/rayFar[3];
			rayFar[1] = rayFar[1]/rayFar[3];
			rayFar[2] = rayFar[2]/rayFar[3];
		}
		float[] rayClose = new float[4];
		GLU.gluUnProject(x, viewport_height - y, 0.1f, modelview, 0, projection, 0, view, 0, rayClose, 0);
		if(rayClose[3] != 0){
			rayClose[0] = rayClose[0]/rayClose[3];
			rayClose[1] = rayClose[1]/rayClose[3];
			rayClose[2] = rayClose[2]/rayClose[3];
		}

		GL2Vector[] v = new GL2Vector[2];
		v[0] = new GL2Vector(rayClose[0], rayClose[1], rayClose[2]);
		// The direction runs from near to far and is left unnormalised.
		v[1] = new GL2Vector(rayFar[0] - rayClose[0], rayFar[1] - rayClose[1], rayFar[2] - rayClose[2]);

		return v;
	}

	/**
	 * Axis-aligned box between min and max. Tests all six faces and keeps the hit with the
	 * smallest squared distance from the ray origin.
	 */
	public static GL2Input.HitResult hitRectangle(
			GL2Vector[] ray, GL2Vector min, GL2Vector max) {
		GL2Vector[] b = new GL2Vector[8];
		b[0] = min;
		b[1] = new GL2Vector(max.x, min.y, min.z);
		b[2] = new GL2Vector(min.x, max.y, min.z);
		b[3] = new GL2Vector(max.x, max.y, min.z);
		b[4] = max;
		b[5] = new GL2Vector(max.x, min.y, max.z);
		b[6] = new GL2Vector(min.x, max.y, max.z);
		b[7] = new GL2Vector(min.x, min.y, max.z);

		//Faces - max z, min z, min x, max x, max y, min y
		int[] planedef = { 6, 4, 5, 7, 2, 3, 1, 0, 2, 6, 7, 0, 3, 4, 5, 1,
				2, 3, 4, 6, 0, 1, 5, 7, };

		LinkedList<GL2Vector> hits = new LinkedList<GL2Vector>();
		LinkedList<Integer> hitsplane = new LinkedList<Integer>();

		for (int i = 0; i < 6; i++) {
			GL2Vector[] plane = GL2HitTesting.hitTestQuickPlane(b[planedef[i * 4 + 0]], b[planedef[i * 4 + 1]], 
					b[planedef[i * 4 + 2]], b[planedef[i * 4 + 3]]);
			GL2Vector hitpos = GL2HitTesting.hitPlanePos(ray, plane);
			if(hitpos != null && GL2HitTesting.hitPlane(hitpos, plane)){
				hits.add(hitpos);
				hitsplane.add(i);
			}
		}

		GL2Input.HitResult r = new GL2Input.HitResult();
		r.hit = (hits.size() > 0);
		if(r.hit){
			r.distance = GL2HitTesting.getDistance(ray[0], hits.get(0));
			r.hitpos = hits.get(0);
			for(int i = 1; i < hits.size(); i++){
				float newdist = GL2HitTesting.getDistance(ray[0], hits.get(i));
				if(newdist != -1 && (r.distance == -1 || (newdist < r.distance))){
					r.distance = newdist;
					r.hitpos = hits.get(i);
				}
			}
		}

		return r;
	}

	public static GL2Vector[] hitTestQuickPlane(GL2Vector p1, GL2Vector p2, 
			GL2Vector p3, GL2Vector p4){
		GL2Vector[] v = new GL2Vector[4];
		v[0] = p1;
		v[1] = p2;
		v[2] = p3;
		v[3] = p4;
		return v;
	}
}
