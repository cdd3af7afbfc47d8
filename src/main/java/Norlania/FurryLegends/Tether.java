/*
 * Couples two entities at an anchor. Each update computes an impulse that drives their anchor
 * velocities together and corrects a tenth of the gap between the anchors. It then optionally
 * keeps their relative angle between minAngle and maxAngle. Stiffness enters as an inverse-mass
 * term and damping as an inverse-inertia term, and only bodies with positive values are changed.
 * Every Tether shares the static scratch objects, which each constructor reallocates and
 * clearScratch nulls, so update must not run after clearScratch until another Tether is
 * constructed.
 */
package Norlania.FurryLegends;

public class Tether {

	public FixedVector pointA = new FixedVector();
	public FixedVector pointB = new FixedVector();

	/**
	 * 0 disables the angle limit; otherwise update sets 1 inside the range, 2 at the lower limit
	 * and 3 at the upper limit.
	 */
	public byte state = 0;
	public Entity bodyA;
	public Entity bodyB;

	public int minAngle = 0;
	public int maxAngle = 0;

	public FixedVector restA;
	public FixedVector restB;

	// Shared scratch objects
	public static FixedVector scratchA;
	public static FixedVector scratchB;
	public static FixedVector scratchC;
	public static FixedVector relA;
	public static FixedVector relB;
	public static Matrix2D scratchMatrix;
	public static FixedVector scratchForce;
	public static FixedVector scratchImpulse;

	public final SpriteMesh lineDrawer = new SpriteMesh(0, 2);

	public static void clearScratch() {
		scratchA = null;
		scratchB = null;
		scratchC = null;
		relA = null;
		relB = null;
		scratchMatrix = null;
		scratchForce = null;
		scratchImpulse = null;
	}

	public void allocScratch() {
		scratchA = new FixedVector();
		scratchB = new FixedVector();
		scratchC = new FixedVector();
		relA = new FixedVector();
		relB = new FixedVector();
		scratchMatrix = new Matrix2D();
		scratchForce = new FixedVector();
		scratchImpulse = new FixedVector();
	}

	public Tether(Entity a, Entity b, FixedVector ref) {
		bodyA = a;
		bodyB = b;

		allocScratch();

		// cache the anchor in each body's local frame
		pointA.copyFrom(ref);
		// Subtracting the position and applying the transposed matrix turns the world point into
		// body-local coordinates; restA then aliases pointA.
		pointA.decrease(a.getPosition());
		pointA.rotate(a.getMatrix());
		this.restA = pointA;

		pointB.copyFrom(ref);
		pointB.decrease(b.getPosition());
		pointB.rotate(b.getMatrix());
		this.restB = pointB;

	}

	/**
	 * Takes the local anchors directly, so pointA and pointB stay at zero.
	 */
	public Tether(Entity a, Entity b, FixedVector refA, FixedVector refB) {
		bodyA = a;
		bodyB = b;
		allocScratch();
		restA = new FixedVector(refA);
		restB = new FixedVector(refB);
	}

	public void update() {
		int stiffA = bodyA.getStiffness();
		int stiffB = bodyB.getStiffness();

		int dampA = bodyA.getDamping();

		int dampB = bodyB.getDamping();

		// anchors in world orientation
		relA.copyFrom(restA);
		relA.transform(bodyA.getMatrix());

		relB.copyFrom(restB);
		relB.transform(bodyB.getMatrix());

		// build the 2x2 K matrix
		int m = (stiffA + stiffB) >> 10;
		scratchMatrix.xx = m;
		scratchMatrix.xy = 0;
		scratchMatrix.yx = 0;
		scratchMatrix.yy = m;

		scratchMatrix.xx += (int) (((long) dampA * relA.y >> 20) * relA.y >> 10);
		m = -(int) (((long) dampA * relA.x >> 20) * relA.y >> 10);
		scratchMatrix.xy += m;
		scratchMatrix.yx += m;
		scratchMatrix.yy += (int) (((long) dampA * relA.x >> 20) * relA.x >> 10);

		scratchMatrix.xx += (int) (((long) dampB * relB.y >> 20) * relB.y >> 10);
		m = -(int) (((long) dampB * relB.x >> 20) * relB.y >> 10);
		scratchMatrix.xy += m;
		scratchMatrix.yx += m;
		scratchMatrix.yy += (int) (((long) dampB * relB.x >> 20) * relB.x >> 10);

		// invert K
		scratchMatrix.invert();

		// positional error: (posA + relA) - (posB + relB)
		scratchForce.copyFrom(bodyA.getPosition());
		scratchForce.add(relA);
		scratchForce.subtract(bodyB.getPosition());
		scratchForce.subtract(relB);
		scratchForce.scaleFixed(102); // about 0.1 of the error

		// relative velocity at the anchors
		scratchImpulse.rotateQuarter(relB);
		// Each anchor's velocity is its getCenter vector plus the perpendicular anchor scaled by
		// getOffset, dropping 20 bits. The B-minus-A difference is the relative velocity.
		scratchImpulse.scaleShift(bodyB.getOffset(), 2);
		scratchA.rotateQuarter(relA);
		scratchA.scaleShift(bodyA.getOffset(), 2);
		scratchImpulse.subtract(scratchA);
		scratchImpulse.add(bodyB.getCenter());
		scratchImpulse.subtract(bodyA.getCenter());
		// add the positional bias
		scratchImpulse.subtract(scratchForce);
		scratchImpulse.x = -scratchImpulse.x;
		scratchImpulse.y = -scratchImpulse.y;
		scratchImpulse.transform(scratchMatrix);

		// apply the impulse to both bodies
		if (stiffA > 0) {
			// A body with stiffness > 0 must be a DynamicBody, or the cast throws.
			DynamicBody ma = (DynamicBody) bodyA;
			scratchA.copyFrom(scratchImpulse);
			// Shifting by 30 bits brings the impulse times stiffness back to the velocity scale; A
			// receives the negative share and B the positive share, both changed in place.
			scratchA.scaleShift(stiffA, 3);
			ma.getCenter().subtract(scratchA);
			if (dampA > 0)
				ma.setAngularSpeed(ma.getOffset() - (int) ((long) dampA * relA.cross(scratchImpulse) >> 20));
			
			// A stopped body is restarted so it does not stay stopped after receiving the impulse.
			if (ma.isStopped())
				ma.restart();
			

		}

		if (stiffB > 0) {
			DynamicBody mb = (DynamicBody) bodyB;
			scratchA.copyFrom(scratchImpulse);
			scratchA.scaleShift(stiffB, 3);

			mb.getCenter().add(scratchA);
			if (dampB > 0)
				mb.setAngularSpeed(mb.getOffset() + (int) ((long) dampB
						* relB.cross(scratchImpulse) >> 20));
			
			if (mb.isStopped())
				mb.restart();
		}

		if (state != 0) {
			// angular limit
			int ratio = CollisionChecks.nearestWrap(bodyA.getAngle(),
					bodyB.getAngle());
			if (ratio <= minAngle)
				state = 2; // at lower limit
			else if (ratio >= maxAngle)
				state = 3; // at upper limit
			else
				state = 1;

			if (state != 1) {
				// This is the angular impulse that would cancel the relative angular speed,
				// divided by the summed damping terms. It throws when dampA+dampB is zero.
				ratio = (int) (-((long) (bodyB.getOffset() - bodyA.getOffset()) << 20) / (dampA + dampB));

				// only push away from the reached limit
				if (state == 2) {
					if (ratio < 0)
						ratio = 0;
				} else if (state == 3) {
					if (ratio > 0)
						ratio = 0;
				}
				// correct the angular speeds
				if (dampA > 0)
					((DynamicBody) bodyA).setAngularSpeed(bodyA.getOffset()
							- (int) ((long) ratio * dampA >> 20));
				if (dampB > 0)
					((DynamicBody) bodyB).setAngularSpeed((int) ((long) dampB
							* ratio >> 20)
							+ bodyB.getOffset());

			}

		}

	}
}
