/*
 * Moves a sphere of radius _circleRadious through the voxel world each frame and settles it on the
 * ground. onHandle adds heading to a private pos and resolves overlaps with other registered
 * spheres. It probes the six voxel cells at the sphere's surface for walls, applies gravity while
 * above the ground, drops heading to null once motion falls below one frame of gravity, and writes
 * pos back to the chunk store. Registered spheres form a doubly linked list whose tail is
 * renderer.collisionLast, walked backwards through collisionPrev. calcPhysicsValues must run again
 * after the radius, density, friction or damping change.
 */
package hma.chunkengine;

import hma.farmcraft.AppRenderer;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Vector;

/**
 * This class handles moving objects in the game.
 */
public class PhysicsObject extends ChunkObject implements AppRenderer.BackgroundHandler {
	/**
	 * Frames per second used to turn per-second quantities into per-frame ones.
	 */
	public static final int FPS = 45;
	public static float PI = 3.14159265f;
	public static float _GRAVITY = 0.3f;
	/**
	 * 0.3 / 3 = 0.1.
	 */
	public static float _GAMEGRAVITY = _GRAVITY / 3.0f;
	private static GL2Vector groundNormal = new GL2Vector(0, 0, 1);

	public GL2Vector pos = null;
	public GL2Vector rot = null;
	public GL2Vector heading = null;
	public GL2Vector rotationAxis = null;
	public GL2Vector rotationAngle = null;

	private boolean collisionEnabled = false;
	public PhysicsObject collisionPrev = null;
	public PhysicsObject collisionNext = null;

	public boolean advancedCollisionEnabled = false;
	public float _circleRadious = 0.15f;
	public boolean _preventRotation = false;

	public float _rotationDamping = 0.0f;
	public float _linearDamping = 0.0f;
	public float _density = 0.25f;
	public float _friction = 0.5f;
	public float _elasticity = 0.9f;
	public float _objectBase = _circleRadious;

	public float _sphereAreaValue = 0;
	public float _massValue = 0;
	public float _gravityPullValue = 0;
	public float _gravityPullFrameValue = 0;
	public float _gravityPullFrameSqrValue = 0;
	public float _frictionFrame = 0.0f;
	public float _linearDampingFrame = 0.0f;

	public long freeze = -1;
	public long expire = -1;

	public float groundDist = 0;
	public float groundPos = 0;
	public boolean onGround = false;
	/**
	 * Earliest time at which a resting object with a null heading checks again whether it should
	 * start falling.
	 */
	private long nextTest = -1;
	/**
	 * Contact count for the current frame; onHandle resets it, and it caps the recursive rechecks
	 * in checkCollision.
	 */
	private int collisions = 0;

	public PhysicsObject(AppRenderer renderer) {
		super(renderer);

		renderer.handlerRegister(this);
	}

	/**
	 * With the defaults (radius 0.15, density 0.25), _sphereAreaValue is 4*PI*0.15*2 = 3.7699,
	 * mass is 0.9425, pull is 0.09425, and the per-frame pull is 0.09425/45 = 0.0020944, whose
	 * square is about 4.39e-6.
	 */
	public void calcPhysicsValues() {
		_sphereAreaValue = 4 * PI * _circleRadious * 2;
		_massValue = _density * _sphereAreaValue;
		_gravityPullValue = _massValue * _GAMEGRAVITY;
		_gravityPullFrameValue = _gravityPullValue / (float) (FPS);
		_frictionFrame = _friction / (float) (FPS);
		_linearDampingFrame = _linearDamping / (float) (FPS);
		_gravityPullFrameSqrValue = _gravityPullFrameValue * _gravityPullFrameValue;
		_objectBase = _circleRadious;
	}

	/**
	 * Appends this object at the tail of the collision list and recomputes the physics values for
	 * the new radius.
	 */
	public void registerForCollision(AppRenderer renderer, float radious) {
		_circleRadious = radious;
		collisionEnabled = true;

		if (renderer.collisionLast != null) {
			renderer.collisionLast.collisionNext = this;
		}

		this.collisionPrev = renderer.collisionLast;
		renderer.collisionLast = this;

		calcPhysicsValues();
	}

	public GL2Vector getGroundNormal() {
		return groundNormal;
	}

	/**
	 * Height of the sphere's bottom above the ground under its centre. With z at 3.4 and radius
	 * 0.15, realZ is 3.25 and the cell index is 3. If cell 3 is empty and cell 2 is solid by
	 * Chunk.isVortexSolid, the ground is at 3 and the result is 0.25.
	 */
	public float groundDist(AppRenderer renderer) {
		GL2Vector v = getGlobalVector();
		float realZ = v.z - _circleRadious;
		float groundZ;

		long x = Math.round(v.x);
		long y = Math.round(v.y);
		long z = (long) realZ;

		byte cell = renderer.save.chunks.globalGet(x, y, z);
		if (Chunk.isVortexSolid(cell)) {
			cell = renderer.save.chunks.globalGet(x, y, z + 1);
			if (Chunk.isVortexSolid(cell)) {
				groundZ = 2 + z;
			} else {
				groundZ = 1 + z;
			}
		} else {
			cell = renderer.save.chunks.globalGet(x, y, z - 1);
			if (Chunk.isVortexSolid(cell)) {
				groundZ = z;
			} else {
				groundZ = -1;
			}
		}

		return realZ - groundZ;
	}

	@Override
	public void onHandle(AppRenderer renderer, float speed) {
		// pos is a working copy; the chunk store only sees it through globalSetObject at the end.
		if (pos == null) {
			pos = getGlobalVector().clone();
		}

		boolean appliedGravity = false;

		// A null heading means resting. The object stays idle while on the ground; off the ground
		// it wakes at most every 500 ms with a zero heading, so gravity can start it falling.
		if (heading == null) {
			onGround = (groundDist == 0);

			if (onGround || (nextTest >= AppRenderer.TIME)) {
				return;
			}

			heading = new GL2Vector(0, 0, 0);
			nextTest = AppRenderer.TIME + 500;
		} else {
			onGround = (groundDist == 0);
		}

		// Ground friction: 10% of the speed is lost per frame.
		if (onGround) {
			heading.multiply(0.9f);
		}

		// Kept so that a move into a wall can be undone entirely.
		float backupX = pos.x;
		float backupY = pos.y;
		float backupZ = pos.z;

		pos.add(heading.x * speed, heading.y * speed, heading.z * speed);

		if (collisionEnabled) {
			collisions = 0;
			checkCollision(renderer);
		}

		// Probes one cell a radius away on each side of each axis. Here any non-zero cell counts
		// as a wall, unlike the isVortexSolid test used for ground height.
		byte blft = renderer.save.chunks.globalGet(Math.round(pos.x + _circleRadious), Math.round(pos.y),
				(int) (pos.z));
		byte brgt = renderer.save.chunks.globalGet(Math.round(pos.x - _circleRadious), Math.round(pos.y),
				(int) (pos.z));
		byte bfnt = renderer.save.chunks.globalGet(Math.round(pos.x), Math.round(pos.y + _circleRadious),
				(int) (pos.z));
		byte bbak = renderer.save.chunks.globalGet(Math.round(pos.x), Math.round(pos.y - _circleRadious),
				(int) (pos.z));
		byte btop = renderer.save.chunks.globalGet(Math.round(pos.x), Math.round(pos.y),
				(int) (pos.z + _circleRadious));
		byte bbtm = renderer.save.chunks.globalGet(Math.round(pos.x), Math.round(pos.y),
				(int) (pos.z - _circleRadious));

		boolean hitGround = false;

		if (blft != 0 || brgt != 0 || bfnt != 0 || bbak != 0 || btop != 0 || bbtm != 0) {
			GL2Vector n = new GL2Vector(0, 0, 0);

			// Left, front and top win over their opposites, so each normal component is -1, 0 or
			// 1.
			if (blft != 0) {
				n.x = -1;
			} else if (brgt != 0) {
				n.x = 1;
			}

			if (bfnt != 0) {
				n.y = -1;
			} else if (bbak != 0) {
				n.y = 1;
			}

			if (btop != 0) {
				n.z = -1;
			} else if (bbtm != 0) {
				n.z = 1;
			}

			// The move is reverted and heading bounces off the normal with half the elasticity; a
			// floor hit (normal z of 1) suppresses gravity this frame.
			pos.set(backupX, backupY, backupZ);

			if (n.z == 1) {
				hitGround = true;
			}

			GL2Vector.Deflect(heading, heading, n, _elasticity / 2);
		}

		calcGroundPos(renderer);
		groundDist = (pos.z - _circleRadious) - groundPos;

		// While the bottom is above the ground, gravity adds one frame's pull scaled by speed;
		// sinking more than half a radius below the ground counts as on ground.
		if (!hitGround && groundDist > 0) {
			appliedGravity = true;
			heading.z -= _gravityPullFrameValue * speed;
		} else if (groundDist < -_circleRadious / 2) {
			onGround = true;
		}

		// Stops the object once its speed squared is under one frame's pull squared (speed about
		// 0.0021 with the defaults) and no gravity was applied. If it is within that pull above
		// the ground it is snapped down, so the next onHandle sees groundDist == 0 and stays idle.
		if (heading.lengthSquared() < _gravityPullFrameSqrValue && !appliedGravity) {
			heading = null;

			if (groundDist > 0 && groundDist < _gravityPullFrameValue) {
				pos.z -= groundDist;
				groundDist = 0;
			}
		}

		GL2Vector p = this.getGlobalVector();

		// The chunk store is updated only when the position actually changed.
		if (p.x != pos.x || p.y != pos.y || p.z != pos.z) {
			renderer.save.chunks.globalSetObject(pos.x, pos.y, pos.z, this);
		}
	}

	/**
	 * Uses the same cell tests as groundDist(renderer), but reads pos and stores the result in
	 * groundPos and groundDist. With pos.z at 2.1 and radius 0.15, z is 1; if cells 1 and 2 are
	 * solid the ground is at 3 and groundDist is -1.05.
	 */
	public void calcGroundPos(AppRenderer renderer) {
		if (pos != null) {
			long x = Math.round(pos.x);
			long y = Math.round(pos.y);
			long z = (long) (pos.z - _circleRadious);

			byte cell = renderer.save.chunks.globalGet(x, y, z);
			if (Chunk.isVortexSolid(cell)) {
				cell = renderer.save.chunks.globalGet(x, y, z + 1);
				if (Chunk.isVortexSolid(cell)) {
					groundPos = 2 + z;
				} else {
					groundPos = 1 + z;
				}
			} else {
				cell = renderer.save.chunks.globalGet(x, y, z - 1);
				if (Chunk.isVortexSolid(cell)) {
					groundPos = z;
				} else {
					groundPos = z - 1;
				}
			}

			groundDist = (pos.z - _circleRadious) - groundPos;
		}
	}

	/**
	 * Walks the list from the tail and handles only the first partner that collide reports. Both
	 * are lifted out of the ground if below it, and headings longer than 1 are normalised. Each
	 * side repeats the search while its count for the frame stays below 2, which resolves chains
	 * of contacts without endless recursion. Objects with a null pos, such as removed ones, are
	 * skipped.
	 */
	private boolean checkCollision(AppRenderer renderer) {
		PhysicsObject next = renderer.collisionLast;

		while (next != null) {
			if (!next.equals(this) && pos != null && next.pos != null && collide(this, next)) {
				if ((pos.z - _circleRadious - groundPos) < 0) {
					pos.z -= ((pos.z - _circleRadious) - groundPos);
				}

				if ((next.pos.z - next._circleRadious - next.groundPos) < 0) {
					next.pos.z -= ((next.pos.z - next._circleRadious) - next.groundPos);
				}

				if (heading.lengthSquared() > 1.0f) {
					heading.normalize();
				}

				if (next.heading != null && next.heading.lengthSquared() > 1.0f) {
					next.heading.normalize();
				}

				collisions++;

				if (collisions < 2) {
					checkCollision(renderer);
				}

				next.collisions++;

				if (next.collisions < 2) {
					next.checkCollision(renderer);
				}

				return true;
			}

			next = next.collisionPrev;
		}

		return false;
	}

	/**
	 * Unlinks this object from the collision list: a tail passes the tail to its predecessor, and
	 * any other node splices its neighbours together. Nulling pos afterwards keeps checkCollision
	 * from matching it.
	 */
	@Override
	public void remove(AppRenderer renderer) {
		super.remove(renderer);

		renderer.handlerRemove(this);

		if (collisionEnabled) {
			if (this.equals(renderer.collisionLast)) {
				renderer.collisionLast = this.collisionPrev;

				if (collisionPrev != null) {
					collisionPrev.collisionNext = null;
				}
			} else {
				// Arrange collision chain
				if (collisionPrev != null) {
					collisionPrev.collisionNext = collisionNext;
				}

				if (collisionNext != null) {
					collisionNext.collisionPrev = collisionPrev;
				}
			}
		}

		rotationAxis = null;
		rotationAngle = null;

		heading = null;
		pos = null;
	}

	protected GL2Object getObject() {
		return null;
	}

	/**
	 * Tests two spheres for overlap and, when they touch, separates them along the normal and
	 * exchanges a bounce impulse.
	 */
	private static boolean collide(PhysicsObject first, PhysicsObject second) {
		float distance_squared = GL2Vector.lengthSquared(first.pos, second.pos);
		float combined_radius = first._circleRadious + second._circleRadious;
		float combined_radius_squared = combined_radius * combined_radius;

		if (combined_radius_squared < distance_squared) {
			return false;
		} else {
			float distance = (float) Math.sqrt(distance_squared);
			// The normal points from second toward first, so a positive impact_speed means the two
			// are already separating and no impulse is applied. Two objects on the same point have
			// no such direction, so they are parted along x.
			GL2Vector collision_normal = GL2Vector.Subtract(first.pos, second.pos);
			if (distance == 0) {
				collision_normal.set(1, 0, 0);
			} else {
				collision_normal.divide(distance);
			}
			// A grounded or nearly massless object gets an inverse mass of 1e-7, so it hardly
			// moves. If first rests on the ground and second has mass 0.9425 (inverse 1.061),
			// second takes almost the whole intersection depth.
			float inverse_mass_a;
			float inverse_mass_b;
			float intersection_depth = combined_radius - distance;

			if (first.onGround || first._massValue < 0.0000001f) {
				inverse_mass_a = 0.0000001f;
			} else {
				inverse_mass_a = 1 / first._massValue;
			}

			if (second.onGround || second._massValue < 0.0000001f) {
				inverse_mass_b = 0.0000001f;
			} else {
				inverse_mass_b = 1 / second._massValue;
			}

			// The positional correction splits the depth by each object's share of the inverse
			// mass, so two equal masses each move half of it.
			first.pos.add(GL2Vector.Multiply(collision_normal,
					((intersection_depth * inverse_mass_a) / (inverse_mass_a + inverse_mass_b))));
			second.pos.subtract(GL2Vector.Multiply(collision_normal,
					((intersection_depth * inverse_mass_b) / (inverse_mass_a + inverse_mass_b))));

			// Resting objects get a heading so that the impulse can wake them.
			if (first.heading == null) {
				first.heading = new GL2Vector(0, 0, 0);
			}

			if (second.heading == null) {
				second.heading = new GL2Vector(0, 0, 0);
			}

			float impact_speed = ((first.heading.x - second.heading.x) * collision_normal.x)
					+ ((first.heading.y - second.heading.y) * collision_normal.y)
					+ ((first.heading.z - second.heading.z) * collision_normal.z);

			if (impact_speed > 0) {
				return true;
			}

			// Impulse j = -(1 + e) * impact_speed / (ia + ib) along the normal, added as j*ia to
			// first and -j*ib to second; with both elasticities at 0.9, e is 0.9.
			float collision_elasticity = (first._elasticity + second._elasticity) / 2;
			float collision_impulse_magnitude = -(1 + collision_elasticity) * impact_speed
					/ (inverse_mass_a + inverse_mass_b);
			collision_normal.multiply(collision_impulse_magnitude);
			first.heading.add(collision_normal.x * inverse_mass_a, collision_normal.y * inverse_mass_a,
					collision_normal.z * inverse_mass_a);
			second.heading.add(collision_normal.x * -inverse_mass_b, collision_normal.y * -inverse_mass_b,
					collision_normal.z * -inverse_mass_b);

			return true;
		}
	}
}
