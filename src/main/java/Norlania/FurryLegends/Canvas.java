/*
 * Runs a two-dimensional rigid-body step in fixed point with 10 fractional bits, where 1024 stands
 * for 1.0. Bodies go into dynamic and static arrays, each with a BitMap index in mode 0, and an
 * optional grid of shared static shapes is placed cell by cell. step flushes queued removals,
 * applies gravity and drive, advances each active body and sends it through collideWithAll. That
 * runs a separating-axis test, clips up to two contact points, corrects positions and applies
 * normal and friction impulses, and tethers are updated after it. The static scratch arrays are
 * shared by every instance and rewritten on each test. init must come before setup, since it calls
 * clear, and before setGravity, step or any collision, because it creates scratchNormal and the
 * delta vectors.
 */
package Norlania.FurryLegends;

public class Canvas {
	/**
	 * One flag array per grid shape type with one flag per edge, passed as edgeEnabled; setGrid
	 * fills a null entry with all true.
	 */
	public boolean[][] contactEnabled;
	/**
	 * One flag per grid shape type, passed as useOwnEdges, deciding whether the moving body's own
	 * edges may become the contact normal.
	 */
	public boolean[] staticEnabled;
	/**
	 * Indices into gridStatics, first by column (x) and then by row (y); -1 marks an empty cell.
	 */
	public byte[][] cellIndices;
	/**
	 * Each shape here is reused for every cell of its type; collideWithAll moves it to the centre
	 * of the cell being tested just before colliding.
	 */
	public Stage[] gridStatics;
	public int restTicks;
	public int restAngularSpeed;
	/**
	 * Mode 0 uses the BitMap indices and integrates in step; modes 0 and 1 accept additions and
	 * removals; init marks the world ready at once only for mode 3.
	 */
	public byte mode;
	/**
	 * Square of the limit given to init, or -1 when that limit was -1 or 0; read here only through
	 * getSqDistLimit.
	 */
	public long sqDistLimit;
	public Stage[] staticBodies;
	public int staticCount;
	public long[] activeBits;
	public int[] freeList;
	public BitMap staticIndex;
	public BitMap dynamicIndex;
	/**
	 * The first dynamicCount entries are filled, and each body's slot equals its index; addBody
	 * and flushRemovals keep this true.
	 */
	public DynamicBody[] dynamicBodies;
	public int dynamicCount;
	public boolean ready;
	/**
	 * The first contactCount entries hold tethers; removal moves the last one into the gap, so
	 * order is not kept.
	 */
	public Tether[] contacts;
	public int contactCount;
	/**
	 * Number of entries queued at the front of pendingRemoval; addBody rejects them and
	 * flushRemovals empties the queue.
	 */
	public int pendingRemovals;
	public FixedVector scratchVector;
	public FixedVector tmpVelocity;
	/**
	 * Sum of one body's grid position corrections, averaged over pendingCount at the end of
	 * collideWithAll.
	 */
	public FixedVector accumDelta;
	/**
	 * Velocity changes for the first (index 0) and second (index 1) body of the collision being
	 * resolved; cleared per collision and applied after all its contact points.
	 */
	public FixedVector[] positionDeltas;
	/**
	 * Gravity from setGravity, added to each enabled body every step.
	 */
	public FixedVector relVelocity;
	public int[] rotationDeltas;
	public int cellSize;
	/**
	 * log2 of cellSize when it is a power of two above 1, otherwise 0, in which case division is
	 * used.
	 */
	public int cellShift;
	public int pendingCount;
	/**
	 * Number of tether passes per step; init sets 1.
	 */
	public int iterations;
	public int[] pairCache;
	public Object[] pendingRemoval;
	public int[] pendingSlots;
	/**
	 * Contact normal of the latest test, created by init and shared by all instances.
	 */
	public static FixedVector scratchNormal;
	public static int[][] scratchPointsA;
	public static int[][] scratchPointsB;
	public static int[] tmpDelta;
	/**
	 * One projection per vertex, so a shape given to clipEdgePoints may have at most 128 vertices.
	 */
	public static int[] axisProjections;
	public static int[] separationValues;
	public static int[] tmpPoint;
	public static int[] rotationMatrix;
	public static int[][] edgeNormals;
	public static int[] edgeDepths;
	public static int[][] scratchPointsC;

	/**
	 * After construction only the 200-entry removal queue and scratchVector exist; the remaining
	 * vectors come from init.
	 */
	public Canvas() {
		this.scratchVector = new FixedVector();
		pendingRemoval = new Object[200];
		this.pendingSlots = new int[200];
	}

	/**
	 * Allocates the shared scratch buffers; it runs at class load and leaves scratchNormal null
	 * until init creates it.
	 */
	public static void reset() {
		scratchNormal = null;
		Canvas.scratchPointsA = new int[2][2];
		Canvas.scratchPointsB = new int[2][2];
		Canvas.tmpDelta = new int[2];
		Canvas.axisProjections = new int[128];
		Canvas.separationValues = new int[2];
		Canvas.tmpPoint = new int[2];
		Canvas.rotationMatrix = new int[4];
		// Candidate axes from both shapes of one test, at most 128, with their depths in
		// edgeDepths.
		Canvas.edgeNormals = new int[128][2];
		Canvas.edgeDepths = new int[128];
		Canvas.scratchPointsC = new int[2][2];
	}

	/**
	 * The body is empty, so every check calling it carries on with the code that follows unless
	 * the caller returns itself.
	 */
	public static void reportError(final byte errorCode) {

	}

	/**
	 * Collects up to two vertices of the body that lie closest along the given direction
	 * (fixed point, 10 fractional bits) and returns how many were found.
	 */
	public int clipEdgePoints(final int direction_x, final int direction_y, final int speed, final Entity smallBox,
			final int[][] smallPoints) {
		final Matrix2D matrix2D = smallBox.getMatrix();
		// Turns the world direction into the body's local frame with the transpose of its matrix,
		// so local vertices are projected directly.
		final int n = matrix2D.xx * direction_x + matrix2D.yx * direction_y >> 10;
		final int n2 = matrix2D.xy * direction_x + matrix2D.yy * direction_y >> 10;
		final FixedVector[] vertices = smallBox.getShape().parts;
		Canvas.axisProjections[0] = (vertices[0].x * n + vertices[0].y * n2 >> 10);
		int n3 = Canvas.axisProjections[0];
		for (int i = 1; i < vertices.length; ++i) {
			Canvas.axisProjections[i] = (vertices[i].x * n + vertices[i].y * n2 >> 10);
			if (Canvas.axisProjections[i] < n3) {
				n3 = Canvas.axisProjections[i];
			}
		}
		int n4 = 0;
		int n5 = 0;
		for (int j = 0; j < vertices.length; ++j) {
			// Every vertex within 1024 (one unit) of the lowest projection is a candidate; for
			// projections -5120, -4608 and 3072 the first two qualify, since -5120 + 1024 = -4096.
			if (Canvas.axisProjections[j] < n3 + 1024) {
				final FixedVector position = smallBox.getPosition();
				Canvas.tmpPoint[0] = position.x
						+ (int) ((long) vertices[j].x * matrix2D.xx + (long) vertices[j].y * matrix2D.xy >> 10);
				Canvas.tmpPoint[1] = position.y
						+ (int) ((long) vertices[j].x * matrix2D.yx + (long) vertices[j].y * matrix2D.yy >> 10);
				// A positive speed moves the point along getCenter by speed/1024, the same
				// lookahead resolveContact uses for a positive depth.
				if (speed > 0) {
					final FixedVector velocity = smallBox.getCenter();
					Canvas.tmpPoint[0] += (long) velocity.x * speed >> 10;
					Canvas.tmpPoint[1] += (long) velocity.y * speed >> 10;
				}
				// The world point's coordinate across the world direction. Once two candidates are held, later ones
				// only replace whichever slot they extend beyond.
				final int n8 = (int) (-(long) direction_y * Canvas.tmpPoint[0] + (long) Canvas.tmpPoint[1] * direction_x >> 10);
				if (n5 < 2) {
					Canvas.separationValues[n5] = n8;
					smallPoints[n5][0] = Canvas.tmpPoint[0];
					smallPoints[n5][1] = Canvas.tmpPoint[1];
					++n5;
					if (n5 <= 1) {
						continue;
					}
					// n4 marks the slot with the larger cross coordinate, so the other slot holds
					// the smaller.
					if (Canvas.separationValues[1] > Canvas.separationValues[0]) {
						n4 = 1;
					} else {
						n4 = 0;
					}
				} else {
					int n11;
					if (n4 != 0) {
						n11 = 0;
					} else {
						n11 = 1;
					}
					int n12;
					if (n4 != 0) {
						n12 = 1;
					} else {
						n12 = 0;
					}
					// A point below the smaller slot or above the larger one replaces it, so the
					// kept pair spans the widest range seen; a point inside that range is dropped.
					if (n8 < Canvas.separationValues[n11]) {
						Canvas.separationValues[n11] = n8;
						smallPoints[n11][0] = Canvas.tmpPoint[0];
						smallPoints[n11][1] = Canvas.tmpPoint[1];
					} else if (n8 > Canvas.separationValues[n12]) {
						Canvas.separationValues[n12] = n8;
						smallPoints[n12][0] = Canvas.tmpPoint[0];
						smallPoints[n12][1] = Canvas.tmpPoint[1];
					}
				}
			}
		}
		// The result is 1 or 2 for any non-empty shape, since the lowest vertex always qualifies.
		return n5;
	}

	/**
	 * Pairs the clipped points of both bodies into up to two point pairs, entity's in array and
	 * entity2's in array2, and returns the count. Entries may be rows of scratchPointsA or
	 * scratchPointsB, so they are valid only until the next call.
	 */
	public int computeContactPoints(final Entity entity, final Entity entity2, final FixedVector fixedVector,
			final int n, final int[][] array, final int[][] array2) {
		// entity is clipped along the normal and entity2 along its negation, both with the same
		// lookahead n.
		final int clipEdgePoints = this.clipEdgePoints(fixedVector.x, fixedVector.y, n, entity, Canvas.scratchPointsA);
		final int clipEdgePoints2 = this.clipEdgePoints(-fixedVector.x, -fixedVector.y, n, entity2,
				Canvas.scratchPointsB);
		int n2;
		if (clipEdgePoints == 1 && clipEdgePoints2 == 1) {
			array[0] = Canvas.scratchPointsA[0];
			array2[0] = Canvas.scratchPointsB[0];
			n2 = 1;
		} else {
			// project the candidate points onto the contact tangent
			final int n3 = -fixedVector.y;
			final int x = fixedVector.x;
			int n4 = (int) ((long) Canvas.scratchPointsA[0][0] * n3 + (long) Canvas.scratchPointsA[0][1] * x >> 10);
			int n5 = (int) ((long) Canvas.scratchPointsB[0][0] * n3 + (long) Canvas.scratchPointsB[0][1] * x >> 10);
			int minA;
			// A's two points are swapped if needed so row 0 has the smaller tangent coordinate;
			// minA then holds A's lower bound and n4 its upper.
			if (clipEdgePoints == 2) {
				int n6 = (int) ((long) Canvas.scratchPointsA[1][0] * n3 + (long) Canvas.scratchPointsA[1][1] * x >> 10);
				if (n6 < n4) {
					n6 ^= n4;
					n4 ^= n6;
					n6 ^= n4;
					Canvas.scratchPointsA[0][0] ^= Canvas.scratchPointsA[1][0];
					Canvas.scratchPointsA[1][0] ^= Canvas.scratchPointsA[0][0];
					Canvas.scratchPointsA[0][0] ^= Canvas.scratchPointsA[1][0];
					Canvas.scratchPointsA[0][1] ^= Canvas.scratchPointsA[1][1];
					Canvas.scratchPointsA[1][1] ^= Canvas.scratchPointsA[0][1];
					Canvas.scratchPointsA[0][1] ^= Canvas.scratchPointsA[1][1];
				}
				minA = n4;
				n4 = n6;
			} else {
				minA = n4;
			}
			int n13;
			// B is ordered the same way, leaving n5 as its lower bound and n13 as its upper; a
			// single point gives equal bounds.
			if (clipEdgePoints2 == 2) {
				n13 = (int) ((long) n3 * Canvas.scratchPointsB[1][0] + (long) Canvas.scratchPointsB[1][1] * x >> 10);
				if (n13 < n5) {
					n13 ^= n5;
					n5 ^= n13;
					n13 ^= n5;
					Canvas.scratchPointsB[0][0] ^= Canvas.scratchPointsB[1][0];
					Canvas.scratchPointsB[1][0] ^= Canvas.scratchPointsB[0][0];
					Canvas.scratchPointsB[0][0] ^= Canvas.scratchPointsB[1][0];
					Canvas.scratchPointsB[0][1] ^= Canvas.scratchPointsB[1][1];
					Canvas.scratchPointsB[1][1] ^= Canvas.scratchPointsB[0][1];
					Canvas.scratchPointsB[0][1] ^= Canvas.scratchPointsB[1][1];
				}
			} else {
				n13 = n5;
			}
			if (minA > n13 || n5 > n4) {
				n2 = 0;
			} else {

				// The first pair sits at the larger lower bound. Example: if A spans 0 to 2048 and
				// B spans 1024 to 3072, B's row 0 is paired with its closest point on A's segment.
				if (minA == n5) {
					array[0] = Canvas.scratchPointsA[0];
					array2[0] = Canvas.scratchPointsB[0];
					n2 = 0 + 1;
				} else if (minA > n5) {
					array[0] = Canvas.scratchPointsA[0];
					array2[0] = closestPointOnSegment(Canvas.scratchPointsA[0], Canvas.scratchPointsB[0],
							Canvas.scratchPointsB[1]);
					n2 = 0 + 1;
				} else {
					array[0] = closestPointOnSegment(Canvas.scratchPointsB[0], Canvas.scratchPointsA[0],
							Canvas.scratchPointsA[1]);
					array2[0] = Canvas.scratchPointsB[0];
					n2 = 0 + 1;
				}
				// A second pair needs both sides to span a range and sits at the smaller upper
				// bound; in the example A's row 1 at 2048 is paired with its closest point on B.
				if (n4 != minA && n13 != n5) {
					if (n4 <= n13) {
						array[n2] = Canvas.scratchPointsA[1];
						array2[n2] = closestPointOnSegment(Canvas.scratchPointsA[1], Canvas.scratchPointsB[0],
								Canvas.scratchPointsB[1]);
						++n2;
					} else {
						array[n2] = closestPointOnSegment(Canvas.scratchPointsB[1], Canvas.scratchPointsA[0],
								Canvas.scratchPointsA[1]);
						array2[n2] = Canvas.scratchPointsB[1];
						++n2;
					}
				}
			}
		}
		return n2;
	}

	/**
	 * Picks one of n candidate axes, copies it into fixedVector, writes its depth to array3[0] and
	 * returns the axis length for the caller to normalise by.
	 */
	public int pickBestAxis(final int[][] array, final int[] array2, final int n, final FixedVector fixedVector,
			final int[] array3, final boolean b) {
		// With b set the largest positive depth wins without normalising; if none is positive, the
		// normalising pass below runs instead.
		if (b) {
			array3[0] = 0;
			int n2 = -1;
			for (int i = 0; i < n; ++i) {
				if (array2[i] > array3[0]) {
					array3[0] = array2[i];
					fixedVector.x = array[i][0];
					fixedVector.y = array[i][1];
					n2 = i;
				}
			}
			if (n2 != -1) {
				return fixedVector.length();
			}
		}
		int length = 0;
		int n3 = -1;
		for (int j = 0; j < n; ++j) {
			final int approxLength = CollisionChecks.approxLength(array[j][0], array[j][1]);
			final int n4 = j;
			// Depths were measured against unnormalised axes, so each is divided by its axis
			// length to become a distance, overwriting array2.
			array2[n4] = (int) (((long) array2[n4] << 10) / approxLength);
			// The largest normalised depth wins, and since findSeparatingAxis depths are zero or
			// negative, that is the shallowest overlap. Example: -2048 on an axis of length 2048
			// becomes -1024, which beats -1024 on an axis of length 512, which becomes -2048.
			if (n3 == -1 || array2[j] > array3[0]) {
				array3[0] = array2[j];
				fixedVector.x = array[j][0];
				fixedVector.y = array[j][1];
				n3 = j;
				length = approxLength;
			}
		}
		return length;
	}

	/**
	 * Discards any earlier world through clear, then stores the mode, the squared distance limit
	 * and the rest values and creates fresh delta vectors.
	 */
	public void init(final byte mode, final int n, final int restAngularSpeed, final int restTicks) {
		this.tmpVelocity = new FixedVector();
		Canvas.scratchNormal = new FixedVector();
		this.clear();
		this.mode = mode;
		if (n == -1 || n == 0) {
			this.sqDistLimit = -1L;
		} else {
			this.sqDistLimit = (long) n * (long) n;
		}
		this.restAngularSpeed = restAngularSpeed;
		this.restTicks = restTicks;
		this.positionDeltas = new FixedVector[] { new FixedVector(), new FixedVector() };
		this.accumDelta = new FixedVector();
		this.rotationDeltas = new int[2];
		this.relVelocity = new FixedVector();
		this.iterations = 1;
		this.ready = (mode == 3);
	}

	/**
	 * Swap-removes the tether at n, which must be below contactCount, and nulls the freed tail
	 * entry.
	 */
	public void removeContactAt(final int n) {
		--this.contactCount;
		if (n != this.contactCount) {
			this.contacts[n] = this.contacts[this.contactCount];
		}
		this.contacts[this.contactCount] = null;
	}

	/**
	 * freeList entries 1 to maxDynamic hold maxDynamic-1 down to 0. activeBits keeps one bit per body. For
	 * example, 64 bodies need 2 longs.
	 */
	public void setup(final int indexShift, final int worldWidth, final int worldHeight,
			final int maxDynamic, final int maxStatic, final int maxContacts, int i) {
		// The mode must be 0; the check only reports, and allocation goes on either way.
		if (this.mode != 0) {
			reportError((byte) 8);
		}
		this.dynamicIndex = new BitMap(indexShift, worldWidth, worldHeight, maxDynamic);
		this.staticIndex = new BitMap(indexShift, worldWidth, worldHeight, maxStatic);
		this.dynamicBodies = new DynamicBody[maxDynamic];
		this.dynamicCount = 0;
		this.staticBodies = new Stage[maxStatic];
		this.staticCount = 0;
		this.freeList = new int[maxDynamic + 1];
		for (int j = 1; j <= maxDynamic; ++j) {
			this.freeList[j] = j - 1;
		}
		this.activeBits = new long[(maxDynamic >> 6) + 1];
		this.pendingRemovals = 0;
		this.contacts = new Tether[maxContacts];
		this.contactCount = 0;
		// setup marks the world ready whatever the mode.
		this.ready = true;
	}

	public void setGrid(final int cellSize, final byte[][] cellIndices, final Stage[] gridStatics,
			final boolean[][] contactEnabled, final boolean[] staticEnabled) {

		this.cellSize = cellSize;
		// Without cellIndices only the cell size is stored, and collideWithAll skips grid tests.
		if (cellIndices != null) {
			this.cellIndices = cellIndices;
			if (gridStatics == null || contactEnabled == null || staticEnabled == null) {
				reportError((byte) 5);
			}
			this.gridStatics = gridStatics;
			// Every cell index must be below gridStatics.length; -1 passes this check and marks an
			// empty cell.
			for (int i = 0; i < cellIndices.length; ++i) {
				for (int j = 0; j < cellIndices[0].length; ++j) {
					if (this.cellIndices[i][j] >= this.gridStatics.length) {
						reportError((byte) 10);
					}
				}
			}
			this.contactEnabled = contactEnabled;
			if (this.gridStatics.length != this.contactEnabled.length) {
				reportError((byte) 10);
			}
			// A flag array that is given must have one entry per vertex of its shape.
			for (int i = 0; i < this.gridStatics.length; ++i) {
				if (this.contactEnabled[i] != null
						&& this.gridStatics[i].getShape().parts.length != this.contactEnabled[i].length) {
					reportError((byte) 10);
				}
				if (this.contactEnabled[i] == null) {
					this.contactEnabled[i] = new boolean[this.gridStatics[i].getShape().parts.length];
					for (int k = 0; k < this.contactEnabled[i].length; ++k) {
						this.contactEnabled[i][k] = true;
					}
				}
			}
			this.staticEnabled = staticEnabled;
			if (this.staticEnabled.length != this.gridStatics.length) {
				reportError((byte) 10);
			}
		}
		// use a shift instead of a division when the cell size is a power of two
		this.cellShift = 0;
		// Example: 32 halves five times to 1, so cellShift is 5; 48 reaches 3 after four halvings,
		// so cellShift goes back to 0 and division is used.
		int n = this.cellSize;
		while ((n & 0x1) == 0x0) {
			n >>= 1;
			++this.cellShift;
		}
		if (n != 1) {
			this.cellShift = 0;
		}
	}

	/**
	 * Copies into relVelocity, which init allocates, so this call must follow init.
	 */
	public void setGravity(final FixedVector fixedVector) {
		this.relVelocity.copyFrom(fixedVector);
	}

	public void addContact(final Tether tether) {
		if (!this.ready) {
			reportError((byte) 3);
		}
		if (this.contactCount == this.contacts.length) {
			reportError((byte) 12);
		}
		this.contacts[this.contactCount++] = tether;
	}

	/**
	 * Pushes two overlapping bodies apart by the separation (n, n2), split in proportion to each
	 * body's stiffness. With funizable set, the first body's share is collected in accumDelta and
	 * pendingCount for collideWithAll to average instead of being applied at once.
	 */
	public void applyPositionCorrection(final Entity entity, final Entity entity2, final long n, final long n2,
			final boolean funizable) {

		final long stiffness = entity.getStiffness();
		final long stiffness2 = entity2.getStiffness();
		final long n3 = stiffness + stiffness2;
		// Scales the separation by 1034/1024, slightly over one, so the bodies end a little apart
		// instead of exactly touching.
		final long n4 = (1034L * n) >> 10;
		final long n5 = (1034L * n2) >> 10;
		// Example: separation 1024 with equal stiffness becomes 1034, so the first body moves +517
		// and the second -517. A body with zero stiffness or marked solid does not move.
		if (stiffness > 0L && !entity.solid) {
			final int n6 = (int) (n4 * stiffness / n3);
			final int n7 = (int) (stiffness * n5 / n3);
			if (funizable) {
				this.accumDelta.x += n6;
				this.accumDelta.y += n7;
				++this.pendingCount;
			} else {
				final DynamicBody movingObject = (DynamicBody) entity;
				final FixedVector position = movingObject.getPosition();
				position.x += n6;
				position.y += n7;
				movingObject.syncPosition();
			}
		}
		if (stiffness2 > 0L && !entity2.solid) {
			final int n8 = (int) (-stiffness2 * n4 / n3);
			final int n9 = (int) (-stiffness2 * n5 / n3);
			final DynamicBody movingObject2 = (DynamicBody) entity2;
			final FixedVector position = movingObject2.getPosition();
			position.x += n8;
			position.y += n9;
			movingObject2.syncPosition();
		}
	}

	/**
	 * Computes the impulse for one contact pair and adds its effect to positionDeltas and
	 * rotationDeltas instead of to the bodies, so every point of one collision starts from the
	 * same velocities.
	 */
	public void resolveContact(final Entity entity, final Entity entity2, final int[] pointA, final int[] pointB,
			final FixedVector normal, final int depth) {
		final FixedVector position = entity.getPosition();
		final FixedVector position2 = entity2.getPosition();
		final FixedVector velocity = entity.getCenter();
		final FixedVector velocity2 = entity2.getCenter();
		int ax = position.x;
		int ay = position.y;
		int bx = position2.x;
		int by = position2.y;
		if (depth > 0) {
			ax += (long) velocity.x * depth >> 10;
			ay += (long) velocity.y * depth >> 10;
			// A body whose velocity is the shared FixedVector.ZERO instance adds no motion; the
			// test compares identity, not value.
			if (velocity2 != FixedVector.ZERO) {
				bx += (long) velocity2.x * depth >> 10;
				by += (long) velocity2.y * depth >> 10;
			}
		}
		final int leverAX = pointA[0] - ax;
		final int leverAY = pointA[1] - ay;
		final int leverBX = pointB[0] - bx;
		final int leverBY = pointB[1] - by;
		final int angularSpeed = entity.getOffset();
		// Velocity of entity's contact point: linear velocity plus angular speed crossed with the
		// lever arm, the product shifted down 20 bits.
		int relVX = velocity.x + (int) ((long) -leverAY * angularSpeed >> 20);
		int relVY = (int) ((long) leverAX * angularSpeed >> 20) + velocity.y;
		if (velocity2 != FixedVector.ZERO) {
			final int angularSpeed2 = entity2.getOffset();
			relVX -= velocity2.x + (int) ((long) -leverBY * angularSpeed2 >> 20);
			relVY -= (int) ((long) leverBX * angularSpeed2 >> 20) + velocity2.y;
		}
		if (relVX != 0 || relVY != 0) {
			// relative velocity along the contact normal; only approaching bodies are resolved
			final int approach = (int) ((relVX * (long) normal.x + relVY * (long) normal.y) >> 10);
			if (approach <= 0) {
				final int stiffness = entity.getStiffness();
				final int stiffness2 = entity2.getStiffness();
				final int damping = entity.getDamping();
				final int damping2 = entity2.getDamping();
				// Each body's damping weighs its lever arm crossed with the normal, squared, and
				// the summed stiffness shifted down 10 bits is added to form the impulse divisor.
				long normalTerm = 0L;
				if (damping > 0) {
					final int crossA = (int) ((long) leverAX * normal.y - leverAY * (long) normal.x >> 10);
					normalTerm += ((crossA * (long) crossA) >> 10) * damping >> 20;
				}
				if (damping2 > 0) {
					final int crossB = (int) ((long) leverBX * normal.y - leverBY * (long) normal.x >> 10);
					normalTerm += ((crossB * (long) crossB) >> 10) * damping2 >> 20;
				}
				final long normalDivisor = normalTerm + (stiffness + stiffness2 >> 10);
				if (normalDivisor == 0L) {
					reportError((byte) 7);
				}
				// The impulse is -approach times 1024 plus the mean of the two getHeight values,
				// over the divisor. Example: heights 512 and 0 give 256 + 1024 = 1280, a factor of
				// 1.25 against heights of 0.
				final long impulse = -(((long) approach * ((entity.getHeight() + entity2.getHeight() >> 1) + 1024) << 10)
						/ normalDivisor);
				final int impulseX = (int) (normal.x * impulse >> 10);
				final int impulseY = (int) (normal.y * impulse >> 10);
				int tangentX = 0;
				int tangentY = 0;
				int slide = 0;
				final short width = entity.getWidth();
				final short width2 = entity2.getWidth();
				// Friction needs both shapes to have more than one part and a non-zero width sum.
				if (entity.getShape().parts.length != 1 && entity2.getShape().parts.length != 1
						&& width + width2 != 0) {
					tangentX = -normal.y;
					tangentY = normal.x;
					// slide is the relative velocity along the tangent (-normal.y, normal.x); the
					// tangent is flipped when slide is positive, so friction opposes sliding, and
					// cleared when slide is 0.
					slide = (int) ((tangentY * (long) relVY + tangentX * (long) relVX) >> 10);
					if (slide == 0) {
						tangentY = 0;
						tangentX = 0;
					} else if (slide > 0) {
						tangentX = -tangentX;
						tangentY = -tangentY;
					}
				}
				int totalY = impulseY;
				int totalX = impulseX;
				if (tangentX != 0 || tangentY != 0) {
					// friction along the tangent, clamped by the normal impulse
					long tangentTerm = 0L;
					if (damping > 0) {
						final int tangentCrossA = (int) ((leverAX * (long) tangentY - leverAY * (long) tangentX) >> 10);
						tangentTerm += ((tangentCrossA * (long) tangentCrossA) >> 10) * damping >> 20;
					}
					if (damping2 > 0) {
						final int tangentCrossB = (int) ((leverBX * (long) tangentY - leverBY * (long) tangentX) >> 10);
						tangentTerm += ((tangentCrossB * (long) tangentCrossB) >> 10) * damping2 >> 20;
					}
					final long tangentDivisor = tangentTerm + (stiffness + stiffness2 >> 10);
					if (tangentDivisor == 0L) {
						reportError((byte) 7);
					}
					// Friction is |slide| over the tangent divisor, capped at the normal impulse
					// times the mean width. Example: impulse 2048 with widths 512 and 512 caps
					// friction at 1024.
					long frictionImpulse = ((long) Math.abs(slide) << 20) / tangentDivisor;
					final int frictionLimit = (int) (impulse * (entity.getWidth() + entity2.getWidth() >> 1) >> 10);
					if (Math.abs(frictionImpulse) > Math.abs(frictionLimit)) {
						frictionImpulse = frictionLimit;
					}
					totalY += frictionImpulse * tangentY >> 10;
					totalX += tangentX * frictionImpulse >> 10;
				}
				// The two bodies get equal and opposite impulses in slots 0 and 1; a body with
				// zero stiffness gets none.
				if (stiffness > 0) {
					this.accumulateDelta((DynamicBody) entity, totalX, totalY, leverAX, leverAY, 0);
				}
				if (stiffness2 > 0) {
					this.accumulateDelta((DynamicBody) entity2, -totalX, -totalY, leverBX, leverBY, 1);
				}
			}
		}
	}

	/**
	 * Appends a body as dynamic when b is set and as static otherwise, records its index as slot
	 * and marks it in the matching BitMap in mode 0; other modes ignore the call.
	 */
	public synchronized void addBody(final Entity entity, final boolean b) {
		if (!this.ready) {
			reportError((byte) 3);
		} else if (this.mode == 0 || this.mode == 1) {
			// A body still in the removal queue is rejected, since the next flushRemovals would
			// remove it again.
			for (int pendingRemovals = this.pendingRemovals, i = 0; i < pendingRemovals; ++i) {
				if (entity == this.pendingRemoval[i]) {
					reportError((byte) 14);
					return;
				}
			}
			if (b && this.dynamicBodies != null) {
				this.dynamicBodies[this.dynamicCount] = (DynamicBody) entity;
				this.dynamicBodies[this.dynamicCount].slot = this.dynamicCount;
				if (this.mode == 0) {
					this.dynamicIndex.markRect(this.dynamicCount, entity);
				}
				++this.dynamicCount;
			}
			if (!b && this.staticBodies != null) {
				this.staticBodies[this.staticCount] = (Stage) entity;
				this.staticBodies[this.staticCount].slot = this.staticCount;
				if (this.mode == 0) {
					this.staticIndex.markRect(this.staticCount, entity);
				}
				++this.staticCount;
			}
		}
	}

	/**
	 * An impulse (n, n2) at lever arm (n3, n4) becomes a velocity change of impulse times
	 * stiffness shifted down 30 bits in positionDeltas[n5], plus the lever arm crossed with the
	 * impulse, times damping, in rotationDeltas[n5]. Example: x impulse 2048 with stiffness
	 * 1048576 adds 2.
	 */
	public void accumulateDelta(final DynamicBody movingObject, final int n, final int n2, final int n3, final int n4,
			final int n5) {
		final int stiffness = movingObject.getStiffness();
		final FixedVector vector = this.positionDeltas[n5];
		vector.x += (int) ((n * (long) stiffness) >> 30);
		final FixedVector fixedVector2 = vector;
		fixedVector2.y += (int) ((n2 * (long) stiffness) >> 30);
		final int damping = movingObject.getDamping();
		this.rotationDeltas[n5] += ((damping == 0) ? 0
				: (int) (((n3 * (long) n2 - n4 * (long) n) >> 10) * damping >> 20));
	}

	/**
	 * array holds indices into EntityManager.entities for the first activeCount entries. Only mode
	 * 0 integrates, collides and updates tethers; other modes just flush removals.
	 */
	public void step(final int[] array) {
		if (!this.ready) {
			reportError((byte) 3);
		} else {
			this.flushRemovals();
			if (this.mode == 0) {
				int n = EntityManager.activeCount;
				while (--n >= 0) {
					final DynamicBody movingObject = EntityManager.entities[array[n]];
					// Stopped bodies get no gravity or drive and are not advanced.
					if (!movingObject.isStopped()) {
						if (movingObject.isEnabled()) {
							this.tmpVelocity.x = this.relVelocity.x;
							this.tmpVelocity.y = this.relVelocity.y;
							// A paused creature on layer 0 has gravity turned by minDelay: 25
							// pushes along -x, 26 along +x and 27 along -y, each sized by the
							// vertical gravity component; other values keep plain gravity.
							if (movingObject.layer == 0 && ((Creature) movingObject).isPaused) {
								switch (((Creature) movingObject).minDelay) {
									case 25: {
										this.tmpVelocity.x = -this.relVelocity.y;
										this.tmpVelocity.y = 0;
										break;
									}
									case 26: {
										this.tmpVelocity.x = this.relVelocity.y;
										this.tmpVelocity.y = 0;
										break;
									}
									case 27: {
										this.tmpVelocity.x = 0;
										this.tmpVelocity.y = -this.relVelocity.y;
										break;
									}
								}
							}
							movingObject.addOffset(this.tmpVelocity);
						}
						// drive is added even to a body that is not enabled; only gravity depends
						// on isEnabled.
						movingObject.addOffset(movingObject.drive);
						movingObject.advance();
					}
				}
				// Every body moves before any collision, so collisions see this step's new
				// positions.
				int n2 = EntityManager.activeCount;
				while (--n2 >= 0) {
					this.collideWithAll(EntityManager.entities[array[n2]]);
				}
				// Each pass walks the tethers from last to first and updates a tether once for
				// each of its bodies found in EntityManager.updateOrder, so one with two distinct
				// active bodies updates twice per pass and one with neither not at all.
				int i = this.iterations;
				while (--i >= 0) {
					int contactCount = this.contactCount;
					while (--contactCount >= 0) {
						int n3 = EntityManager.activeCount;
						while (--n3 >= 0) {
							final Creature creature = EntityManager.entities[EntityManager.updateOrder[n3]];
							if (creature != this.contacts[contactCount].bodyA
									&& creature != this.contacts[contactCount].bodyB) {
								continue;
							}
							this.contacts[contactCount].update();
						}
					}
				}
			}
		}
	}

	/**
	 * Plain pair test with every edge enabled and the first body's edges allowed as normals.
	 */
	public boolean collide(final Entity entity, final Entity entity2) {
		return this.collideBodies(entity, entity2, null, true);
	}

	/**
	 * Tests the pair, corrects positions, applies impulses and calls both bodies' collide
	 * callbacks; returns true only when contact points were found and resolved.
	 */
	public boolean collideBodies(final Entity entity, final Entity entity2, final boolean[] edgeEnabled,
			final boolean useOwnEdges) {
		Canvas.scratchNormal.reset();
		final int[] depthOut = new int[1];
		if (!this.findSeparatingAxis(entity, entity2, edgeEnabled, useOwnEdges, Canvas.scratchNormal, depthOut)) {
			return false;
		}
		final int depth = depthOut[0];
		// entity gets the normal and entity2 its negation, and both calls run even when the first
		// refuses.
		final boolean acceptedByA = entity.canCollideAt(entity2, Canvas.scratchNormal.x, Canvas.scratchNormal.y, -depth);
		if (entity2.canCollideAt(entity, -Canvas.scratchNormal.x, -Canvas.scratchNormal.y, -depth) && acceptedByA) {
			// The depth is never positive, so -depth is the overlap that gets corrected.
			if (depth < 0) {
				// Example: normal (1024, 0) with depth -300 separates the bodies by (300, 0). Grid
				// collisions, where edgeEnabled is set, go through accumDelta.
				this.applyPositionCorrection(entity, entity2, Canvas.scratchNormal.x * -depth >> 10,
						Canvas.scratchNormal.y * -depth >> 10, edgeEnabled != null);
			} else if (depth != 0 && entity2.getStiffness() == 0) {
				this.scratchVector.copyFrom(entity.getCenter());
				this.scratchVector.scaleBoth(depth - 10);
				((DynamicBody) entity).translate(this.scratchVector);
			}
			final int[][] pointsA = new int[2][];
			final int[][] pointsB = new int[2][];
			// When no contact point is found, false is returned after position correction has
			// already been applied.
			int count = this.computeContactPoints(entity, entity2, Canvas.scratchNormal, depth, pointsA, pointsB);
			if (count == 0) {
				return false;
			}
			// In grid collisions two points merge into their midpoints, so a body gets one impulse
			// point per cell.
			if (edgeEnabled != null && count == 2) {
				count = 1;
				pointsA[0][0] = pointsA[0][0] + pointsA[1][0] >> 1;
				pointsA[0][1] = pointsA[0][1] + pointsA[1][1] >> 1;
				pointsB[0][0] = pointsB[0][0] + pointsB[1][0] >> 1;
				pointsB[0][1] = pointsB[0][1] + pointsB[1][1] >> 1;
			}
			this.positionDeltas[0].reset();
			this.rotationDeltas[0] = 0;
			this.positionDeltas[1].reset();
			this.rotationDeltas[1] = 0;
			for (int i = 0; i < count; ++i) {
				this.resolveContact(entity, entity2, pointsA[i], pointsB[i], Canvas.scratchNormal, depth);
			}
			// A body gets the velocity and angular change only when its radius is positive and it
			// is not solid; a stopped body receiving them is restarted.
			if (entity.getRadius() > 0 && !entity.solid) {
				final DynamicBody movingObject = (DynamicBody) entity;
				movingObject.getCenter().add(this.positionDeltas[0]);
				movingObject.setAngularSpeed(movingObject.getOffset() + this.rotationDeltas[0]);
				if (movingObject.isStopped()) {
					movingObject.restart();
				}
			}
			if (entity2.getRadius() > 0 && !entity2.solid) {
				final DynamicBody movingObject2 = (DynamicBody) entity2;
				movingObject2.getCenter().add(this.positionDeltas[1]);
				movingObject2.setAngularSpeed(movingObject2.getOffset() + this.rotationDeltas[1]);
				if (movingObject2.isStopped()) {
					movingObject2.restart();
				}
			}
			// Each callback gets the points in its own order, the normal as seen from its side and
			// the overlap as a positive value.
			entity.collide(entity2, pointsA, pointsB, count, Canvas.scratchNormal.x, Canvas.scratchNormal.y, -depth);
			entity2.collide(entity, pointsB, pointsA, count, -Canvas.scratchNormal.x, -Canvas.scratchNormal.y, -depth);
			return true;
		}
		return false;
	}

	/**
	 * Separating-axis test carried out in entity2's local frame. It returns false on the first
	 * axis that separates the shapes. On success, normal holds the unit contact normal in world space
	 * and depthOut[0] holds a depth that is zero or negative.
	 */
	public boolean findSeparatingAxis(final Entity entity, final Entity entity2, final boolean[] edgeEnabled,
			final boolean useOwnEdges, final FixedVector normal, final int[] depthOut) {
		final FixedVector[] vertices = entity.getShape().parts;
		final FixedVector[] vertices2 = entity2.getShape().parts;
		// Two single-vertex shapes offer no axis and never collide here.
		if (vertices.length == 1 && vertices2.length == 1) {
			return false;
		}
		final Matrix2D matrix2D = entity2.getMatrix();
		final Matrix2D matrix2D2 = entity.getMatrix();
		// rotation of the first body expressed in the second body's frame
		Canvas.rotationMatrix[0] = (int) ((matrix2D2.xx * (long) matrix2D.xx + matrix2D2.xy * (long) matrix2D.xy) >> 10);
		Canvas.rotationMatrix[1] = (int) ((matrix2D2.xx * (long) matrix2D.yx + matrix2D2.xy * (long) matrix2D.yy) >> 10);
		Canvas.rotationMatrix[2] = (int) ((matrix2D2.yx * (long) matrix2D.xx + matrix2D2.yy * (long) matrix2D.xy) >> 10);
		Canvas.rotationMatrix[3] = (int) ((matrix2D2.yx * (long) matrix2D.yx + matrix2D2.yy * (long) matrix2D.yy) >> 10);
		final FixedVector position = entity.getPosition();
		final FixedVector position2 = entity2.getPosition();
		// Offset of the first centre from the second, expressed in the second body's frame with
		// the transpose of its matrix.
		final int n = (int) (((position.x - position2.x) * (long) matrix2D.xx + (position.y - position2.y) * (long) matrix2D.yx)
				>> 10);
		final int n2 = (int) (((position.x - position2.x) * (long) matrix2D.xy + (position.y - position2.y) * (long) matrix2D.yy)
				>> 10);
		int n3 = 0;
		// A polygon's edges are walked around from the last vertex; a two-vertex shape has only
		// its edge from vertex 0 to 1. Each edge perpendicular is rotated into the second body's
		// frame.
		if (vertices.length > 1) {
			int n4;
			int n5;
			if (vertices.length == 2) {
				n4 = 1;
				n5 = 0;
			} else {
				n4 = 0;
				n5 = vertices.length - 1;
			}
			for (int i = n4; i < vertices.length; n5 = i, ++i) {
				final int axisX = vertices[n5].y - vertices[i].y;
				final int axisY = vertices[i].x - vertices[n5].x;
				Canvas.edgeNormals[n3][0] = (int) (axisX * (long) Canvas.rotationMatrix[0]
						+ axisY * (long) Canvas.rotationMatrix[1] >> 10);
				Canvas.edgeNormals[n3][1] = (int) (axisX * (long) Canvas.rotationMatrix[2]
						+ axisY * (long) Canvas.rotationMatrix[3] >> 10);
				// Any axis that separates the shapes ends the test at once with false.
				if (!this.projectOntoAxis(vertices, vertices2, n, n2, 0, 0, Canvas.rotationMatrix, Canvas.edgeNormals[n3],
						Canvas.edgeDepths, n3, false)) {
					return false;
				}
				// When useOwnEdges is false the slot is reused, so the first body's edges are still tested
				// for separation but can never be chosen as the contact normal.
				if (!useOwnEdges) {
					continue;
				}
				++n3;
			}
		}
		if (vertices2.length > 1) {
			int n14;
			int n15;
			if (vertices2.length == 2) {
				n14 = 1;
				n15 = 0;
			} else {
				n14 = 0;
				n15 = vertices2.length - 1;
			}
			for (int j = n14; j < vertices2.length; n15 = j, ++j) {
				// edgeEnabled holds one flag per edge, indexed by the edge's starting vertex. A disabled
				// edge is neither tested nor offered as a normal.
				if (edgeEnabled == null || edgeEnabled[n15]) {
					// The second body's axes are already in its own frame and need no rotation.
					Canvas.edgeNormals[n3][0] = vertices2[n15].y - vertices2[j].y;
					Canvas.edgeNormals[n3][1] = vertices2[j].x - vertices2[n15].x;
					if (!this.projectOntoAxis(vertices, vertices2, n, n2, 0, 0, Canvas.rotationMatrix,
							Canvas.edgeNormals[n3], Canvas.edgeDepths, n3, false)) {
						return false;
					}
					++n3;
				}
			}
		}
		// For a two-vertex first shape, the same perpendicular as its loop edge is tested again
		// and always stored as a candidate, even when useOwnEdges is false.
		if (vertices.length == 2) {
			final int axisX = vertices[0].y - vertices[1].y;
			final int axisY = vertices[1].x - vertices[0].x;
			Canvas.edgeNormals[n3][0] = (int) ((axisX * (long) Canvas.rotationMatrix[0]
					+ axisY * (long) Canvas.rotationMatrix[1]) >> 10);
			Canvas.edgeNormals[n3][1] = (int) ((axisX * (long) Canvas.rotationMatrix[2]
					+ axisY * (long) Canvas.rotationMatrix[3]) >> 10);
			if (!this.projectOntoAxis(vertices, vertices2, n, n2, 0, 0, Canvas.rotationMatrix,
					Canvas.edgeNormals[n3], Canvas.edgeDepths, n3, false)) {
				return false;
			}
			++n3;
		}
		// The second shape's segment axis is likewise added without checking edgeEnabled.
		if (vertices2.length == 2) {
			Canvas.edgeNormals[n3][0] = vertices2[0].y - vertices2[1].y;
			Canvas.edgeNormals[n3][1] = vertices2[1].x - vertices2[0].x;
			if (!this.projectOntoAxis(vertices, vertices2, n, n2, 0, 0, Canvas.rotationMatrix, Canvas.edgeNormals[n3],
					Canvas.edgeDepths, n3, false)) {
				return false;
			}
			++n3;
		}
		// pickBestAxis writes the chosen depth to depthOut[0] and returns the axis length;
		// divideFixed scales the axis to unit length, and transform turns it into world space.
		normal.divideFixed(this.pickBestAxis(Canvas.edgeNormals, Canvas.edgeDepths, n3, normal, depthOut, false));
		normal.transform(matrix2D);
		return true;
	}

	/**
	 * Collides one dynamic body with nearby dynamic and static bodies through the BitMap indices
	 * in mode 0, then with the grid cells under its bounds in any mode; returns whether any
	 * collision was resolved.
	 */
	public boolean collideWithAll(final DynamicBody movingObject) {
		boolean b = false;
		if (this.mode == 0) {
			// collectIndices returns a count in entry 0 followed by that many indices; the dynamic
			// query passes the body's own slot, the static one -1.
			final int[] collectIndices = this.dynamicIndex.collectIndices(movingObject.slot, this.dynamicCount, movingObject);
			for (int i = 1; i <= collectIndices[0]; ++i) {
				final DynamicBody movingObject2 = this.dynamicBodies[collectIndices[i]];
				// A pair is skipped only when both bodies are stopped.
				if (!movingObject.isStopped() || !movingObject2.isStopped()) {
					if (CollisionChecks.overlapsBounds(movingObject, movingObject2)) {
						if (movingObject.canCollideWith(movingObject2) && movingObject2.canCollideWith(movingObject)) {
							if (this.collide(movingObject, movingObject2)) {
								b = true;
							}
						}
					}
				}
			}
			if (!movingObject.isStopped()) {
				final int[] collectIndices2 = this.staticIndex.collectIndices(-1, this.staticCount, movingObject);
				for (int j = 1; j <= collectIndices2[0]; ++j) {
					final Stage stage = this.staticBodies[collectIndices2[j]];
					if (CollisionChecks.overlapsBounds(movingObject, stage)) {
						if (movingObject.canCollideWith(stage) && stage.canCollideWith(movingObject)) {
							if (this.collide(movingObject, stage)) {
								b = true;
							}
						}
					}
				}
			}
		}
		if (this.cellIndices != null && !movingObject.isStopped()) {
			// This body's grid corrections start from zero and are applied once, averaged, after
			// all cells.
			this.accumDelta.reset();
			this.pendingCount = 0;
			int minX;
			// Bounds are ordered so the cell range runs low to high even if minX or minY exceed
			// their partners.
			if (movingObject.minX < movingObject.maxX) {
				minX = movingObject.minX;
			} else {
				minX = movingObject.maxX;
			}
			int minY;
			if (movingObject.minY < movingObject.maxY) {
				minY = movingObject.minY;
			} else {
				minY = movingObject.maxY;
			}
			int maxX;
			if (movingObject.minX > movingObject.maxX) {
				maxX = movingObject.minX;
			} else {
				maxX = movingObject.maxX;
			}
			int maxY;
			if (movingObject.minY > movingObject.maxY) {
				maxY = movingObject.minY;
			} else {
				maxY = movingObject.maxY;
			}
			int n;
			int n2;
			int n3;
			int n4;
			if (this.cellShift != 0) {
				n = minX >> this.cellShift;
				n2 = minY >> this.cellShift;
				n3 = maxX >> this.cellShift;
				n4 = maxY >> this.cellShift;
			} else {
				n = minX / this.cellSize;
				n2 = minY / this.cellSize;
				n3 = maxX / this.cellSize;
				n4 = maxY / this.cellSize;
			}
			// Cell coordinates are clamped to the grid, so a body partly outside still tests the
			// edge cells. Example: with cellSize 32 (cellShift 5), minX 100 maps to cell 3.
			if (n < 0) {
				n = 0;
			} else if (n >= this.cellIndices.length) {
				n = this.cellIndices.length - 1;
			}
			if (n2 < 0) {
				n2 = 0;
			} else if (n2 >= this.cellIndices[0].length) {
				n2 = this.cellIndices[0].length - 1;
			}
			if (n3 < 0) {
				n3 = 0;
			} else if (n3 >= this.cellIndices.length) {
				n3 = this.cellIndices.length - 1;
			}
			if (n4 < 0) {
				n4 = 0;
			} else if (n4 >= this.cellIndices[0].length) {
				n4 = this.cellIndices[0].length - 1;
			}
			while (n <= n3) {
				for (int l = n2; l <= n4; ++l) {
					if (this.cellIndices[n][l] != -1) {
						final Stage stage2 = this.gridStatics[this.cellIndices[n][l]];
						if (movingObject.canCollideWith(stage2) && stage2.canCollideWith(movingObject)) {
							// place the shared grid body at the centre of this cell
							final FixedVector position = stage2.getPosition();
							if (this.cellShift != 0) {
								// Example: cell 3 with cellSize 32 puts the shape at 96 + 16 =
								// 112.
								position.x = (n << this.cellShift) + (this.cellSize >> 1);
								position.y = (l << this.cellShift) + (this.cellSize >> 1);
							} else {
								position.x = this.cellSize * n + (this.cellSize >> 1);
								position.y = this.cellSize * l + (this.cellSize >> 1);
							}
							// The flags for this shape type decide which edges count and whether
							// the body's own edges may be the normal, and corrections go to
							// accumDelta.
							if (this.collideBodies(movingObject, stage2, this.contactEnabled[this.cellIndices[n][l]],
									this.staticEnabled[this.cellIndices[n][l]])) {
								b = true;
							}
						}
					}
				}
				++n;
			}
			// Example: corrections (30, 0) and (10, 0) from two cells translate the body by (20,
			// 0).
			if (this.pendingCount != 0) {
				this.accumDelta.divide(this.pendingCount);
				movingObject.translate(this.accumDelta);
			}
		}
		return b;
	}

	/**
	 * Tests overlap along axis array4, given in the second shape's frame; the first shape is
	 * offset by (n, n2) and rotated into it by array3. On overlap it stores a depth of zero or
	 * less in array5[n5], flipping array4 when the other end overlaps less.
	 */
	public boolean projectOntoAxis(final FixedVector[] array, final FixedVector[] array2, final long n, final long n2,
			final int n3, final int n4, final int[] array3, final int[] array4, final int[] array5, final int n5, final boolean b) {
		int min = 0;
		int max = 0;
		int n6 = 0;
		int n7 = 0;
		for (int i = 0; i < 2; ++i) {
			int n8;
			int n9;
			FixedVector[] array6;
			if (i == 0) {
				// The axis goes back into the first shape's local frame via the transpose of
				// array3, so its vertices need no transform.
				n8 = (int) ((array4[0] * (long) array3[0] + array4[1] * (long) array3[2]) >> 10);
				n9 = (int) ((array4[0] * (long) array3[1] + array4[1] * (long) array3[3]) >> 10);
				array6 = array;
			} else {
				array6 = array2;
				n8 = array4[0];
				n9 = array4[1];
			}
			int n12 = (int) (((long) array6[0].x * n8 + (long) array6[0].y * n9) >> 10);
			final int length = array6.length;
			int n13 = n12;
			for (int j = 1; j < length; ++j) {
				final int n14 = (int) (((long) array6[j].x * n8 + (long) array6[j].y * n9) >> 10);
				if (n14 < n12) {
					n12 = n14;
				} else if (n14 > n13) {
					n13 = n14;
				}
			}
			if (i == 0) {
				// The offset's projection is added, and the first interval is kept as centre n6
				// and half-width n7.
				final int n15 = (int) ((array4[0] * n + array4[1] * n2) >> 10);
				final int n16 = n12 + n15;
				n13 += n15;
				n6 = n13 + n16 >> 1;
				n7 = n13 - n16 >> 1;
			} else {
				// The second interval is widened by the first's half-width and shifted by its
				// centre, so the shapes overlap exactly when this range contains 0.
				min = n12 - n7 - n6;
				max = n13 + n7 - n6;
			}
		}
		if (min > 0 || max < 0) {
			return false;
		}
		// Example: centre 0 and half-width 1024 against a range 512 to 3072 give min -512 and max
		// 4096, so the axis is flipped and the depth is -512.
		if (Math.abs(min) < Math.abs(max)) {
			array4[0] = -array4[0];
			array4[1] = -array4[1];
			array5[n5] = min;
		} else {
			array5[n5] = -max;
		}
		return true;
	}

	/**
	 * Returns the point on segment array2–array3 closest to array, as a new array, so that a
	 * second call does not overwrite the first result.
	 */
	public int[] closestPointOnSegment(final int[] array, final int[] array2, final int[] array3) {
		tmpDelta[0] = array3[0] - array2[0];
		tmpDelta[1] = array3[1] - array2[1];
		// t is the point's projection in 1024ths of the segment, clamped to 0..1024 to stay on it.
		// Example: segment (0,0)-(2048,0) and point (1024,500) give t = 2097152/4096 = 512 and the
		// result (1024,0).
		int n = (int) (((array[0] - array2[0]) * (long) tmpDelta[0] + (array[1] - array2[1]) * (long) tmpDelta[1])
				/ ((tmpDelta[0] * (long) tmpDelta[0] + tmpDelta[1] * (long) tmpDelta[1]) >> 10));
		if (n < 0) {
			n = 0;
		} else if (n > 1024) {
			n = 1024;
		}
		tmpDelta[0] = (int) ((long) tmpDelta[0] * n >> 10) + array2[0];
		tmpDelta[1] = (int) ((long) tmpDelta[1] * n >> 10) + array2[1];
		return new int[] { tmpDelta[0], tmpDelta[1] };
	}

	/**
	 * Drops the world arrays, grid data and removal count, then asks the JVM to collect garbage;
	 * dynamicCount, staticCount and contactCount keep their values until setup resets them.
	 */
	public void clear() {
		this.contacts = null;
		this.dynamicIndex = null;
		this.staticIndex = null;
		this.dynamicBodies = null;
		this.staticBodies = null;
		if (this.pendingRemovals > 0) {
			this.pendingRemovals = 0;
		}
		this.freeList = null;
		this.cellIndices = null;
		this.gridStatics = null;
		this.contactEnabled = null;
		this.staticEnabled = null;
		this.pairCache = null;
		System.gc();
	}

	/**
	 * Removes the first entry holding this tether by moving the last tether into it; a tether not
	 * found is ignored.
	 */
	public void unregisterContact(final Tether tether) {
		for (int i = 0; i < this.contactCount; ++i) {
			if (this.contacts[i] == tether) {
				this.removeContactAt(i);
				break;
			}
		}
	}

	/**
	 * Swap-removes each queued object, searching dynamic bodies first. The body moved into the gap
	 * is cleared from the index, re-marked under its new index and given that index as slot or
	 * slot. Objects not found are ignored.
	 */
	public void flushRemovals() {
		// In modes other than 0 and 1 the queue is left untouched.
		if (this.mode == 0 || this.mode == 1) {
			for (int pendingRemovals = this.pendingRemovals, i = 0; i < pendingRemovals; ++i) {
				final Object o = this.pendingRemoval[i];
				boolean b = false;
				for (int j = 0; j < this.dynamicCount; ++j) {
					if (this.dynamicBodies[j] == o) {
						if (this.mode == 0) {
							// Index entries are tied to array positions, so both the removed body
							// and the one moved into its place are cleared before the moved body
							// is marked again.
							this.dynamicIndex.clearRect(j, this.dynamicBodies[j]);
						}
						--this.dynamicCount;
						if (j != this.dynamicCount) {
							if (this.mode == 0) {
								this.dynamicIndex.clearRect(this.dynamicCount, this.dynamicBodies[this.dynamicCount]);
							}
							this.dynamicBodies[j] = this.dynamicBodies[this.dynamicCount];
							if (this.mode == 0) {
								this.dynamicIndex.markRect(j, this.dynamicBodies[j]);
							}
							this.dynamicBodies[j].slot = j;
						}
						this.dynamicBodies[this.dynamicCount] = null;
						b = true;
						break;
					}
				}
				// Static bodies are searched only when no dynamic body matched.
				if (!b) {
					for (int k = 0; k < this.staticCount; ++k) {
						if (this.staticBodies[k] == o) {
							if (this.mode == 0) {
								this.staticIndex.clearRect(k, this.staticBodies[k]);
							}
							--this.staticCount;
							if (k != this.staticCount) {
								if (this.mode == 0) {
									this.staticIndex.clearRect(this.staticCount, this.staticBodies[this.staticCount]);
								}
								this.staticBodies[k] = this.staticBodies[this.staticCount];
								if (this.mode == 0) {
									this.staticIndex.markRect(k, this.staticBodies[k]);
								}
								this.staticBodies[k].slot = k;
							}
							this.staticBodies[this.staticCount] = null;
							break;
						}
					}
				}
			}
			this.pendingRemovals = 0;
		}
	}

	public int getRestTicks() {
		return this.restTicks;
	}

	/**
	 * -1 when init received -1 or 0.
	 */
	public long getSqDistLimit() {
		return this.sqDistLimit;
	}

	public int getRestAngularSpeed() {
		return this.restAngularSpeed;
	}

	public byte getMode() {
		return this.mode;
	}

	static {
		// Scratch buffers exist from class load, but scratchNormal stays null until an instance
		// runs init.
		reset();
	}
}
