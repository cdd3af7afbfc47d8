/*
 * Abstract base for bodies in a Canvas. It keeps a ShapeModel, a position, a size and an
 * axis-aligned box, while subclasses supply the rotation matrix, center, angle and the stiffness,
 * damping, offset and radius values. Coordinates are fixed point with 10 fractional bits, so 1024
 * is one unit, and every matrix product is shifted right by 10. The position must be set through
 * setPosition or teleport before updateBounds or raycast run, because both read it; teleport
 * refreshes the box itself.
 */
package Norlania.FurryLegends;

public abstract class Entity {
	
	public boolean usePolygonBounds;
	
	public Canvas level = null;
	public ShapeModel shape; 

	public FixedVector position;
	
	public short width;
	public short height;

	public boolean solid;

	public byte kind = -1;

	public int layer = -1; // 索引定位

	public int indexA = -1; // 索引定位
	public int indexB = -1; // 索引定位

	public int minX;
	public int minY;
	public int maxX;
	public int maxY;

	public void init(Canvas level, ShapeModel shape, int w, int h)
	{
		this.level = level;
		this.width = (short) w;
		this.height = (short) h;
		// A null shape falls back to the shared ShapeModel instance, so shape is never null after
		// init.
		if ((this.shape = shape) == null) {
			this.shape = ShapeModel.getInstance();
		}
	}

	public abstract int getStiffness(); 

	public abstract int getDamping(); 
	
	public abstract int getOffset();
	
	public abstract int getRadius();
	
	public abstract int getAngle();

	
	public void collide(Entity other, int[][] points, int[][] otherPoints, int count, int normalX, int normalY, int depth) {}

	public abstract FixedVector getCenter(); 

	public abstract Matrix2D getMatrix(); 

	public int getIndexA() {
		return indexA;
	}

	public int getIndexB() {
		return indexB;
	}

	public void setIndexA(int index) {
		indexA = index;
	}

	public FixedVector getPosition() {
		return position;
	}

	public void setIndexB(int index) {
		indexB = index;
	}

	public boolean canCollideWith(Entity other) {
		return true;
	}

	public boolean canCollideAt(Entity other, int normalX, int normalY, int depth) {
		return true;
	}

	/**
	 * Refreshes minX to maxY in one of two ways: from every rotated shape vertex, or, more
	 * cheaply, from the shape's own box offset by the position, which ignores rotation.
	 */
	public void updateBounds() {
		
		if (usePolygonBounds) {
			// The bounds start inverted so the first vertex sets all four; a shape with no parts
			// leaves them inverted.
			minX = minY = 0x7fffffff;
			maxX = maxY = 0x80000000;
			FixedVector[] parts = shape.parts;
			Matrix2D mtx = getMatrix();
			for (int i = 0; i < parts.length; i++) {
				FixedVector point = parts[i];
				// Each vertex is rotated by the matrix and then moved to world space. For a
				// quarter-turn matrix (xx=0, xy=-1024, yx=1024, yy=0), the local point (1024,0)
				// becomes the position plus (0,1024).
				int rotationX = (int) ((long) (point.x) * mtx.xx + (long) (point.y)
						* mtx.xy >> 10)
						+ position.x;
				int rotationY = (int) ((long) (point.x) * mtx.yx + (long) (point.y)
						* mtx.yy >> 10)
						+ position.y;
				if (rotationX < minX)
					minX = rotationX;
				if (rotationY < minY)
					minY = rotationY;
				if (rotationX > maxX)
					maxX = rotationX;
				if (rotationY > maxY)
					maxY = rotationY;
			}
		}
		//below is for rectangular bounding
		else {
			minX = position.x + shape.minX;
			minY = position.y + shape.minY;
			maxX = position.x + shape.maxX;
			maxY = position.y + shape.maxY;
		}
	}
	
	
	

	public void setPosition(FixedVector p) {
		if (position == null)
			position = new FixedVector();
		position.copyFrom(p);
	}

	/**
	 * The angle argument is not used, and a missing level is reported through Canvas.reportError
	 * but the move still happens. The position becomes a fresh copy, so later changes to
	 * newPosition do not move the entity.
	 */
	public void teleport(FixedVector newPosition, int angle) {
		if (level == null) {
			Canvas.reportError((byte) 6);
		}
		position = new FixedVector(newPosition);
		updateBounds(); // update field minX etc
	}

	public short getWidth() {
		return this.width;
	}

	public short getHeight() {
		return this.height;
	}

	public void setWidth(int w)
	{
		width = (short) w;
	}
	
	public void setHeight(int h) {
		height = (short) h;
	}

	public ShapeModel getShape() {
		return shape;
	}

	/**
	 * Clips a ray against the convex polygon of shape parts, edge by edge. It returns the entry
	 * parameter in fixed point, where 0 is the start and 1024 is one full direction length. It
	 * returns -1 when the shape has fewer than two parts or when the ray misses.
	 */
	public int raycast(int sx, int sy, int ex, int ey) {
		FixedVector[] parts = getShape().parts;
		if (parts.length < 2)
			return -1;
		FixedVector position = getPosition();
		Matrix2D matrix = getMatrix();
		int tempX = sx - position.x;
		int tempY = sy - position.y;
		// The start is moved into the body's local frame by the transposed matrix. The end
		// coordinates are rotated without subtracting the position, so they act as a direction
		// from the start.
		int startX = (int) ((long) (tempX) * matrix.xx + (long) (tempY)
				* matrix.yx >> 10);
		int startY = (int) ((long) (tempX) * matrix.xy + (long) (tempY)
				* matrix.yy >> 10);
		tempX = ex;
		tempY = ey;
		int endX = (int) ((long) (tempX) * matrix.xx + (long) (tempY)
				* matrix.yx >> 10);
		int endY = (int) ((long) (tempX) * matrix.xy + (long) (tempY)
				* matrix.yy >> 10);
		int tMin = 0;
		int tMax = 0x7fffffff;
		for (int i = 0, j = parts.length - 1; i < parts.length; j = i++) {
			int nX = parts[j].y - parts[i].y;
			int nY = parts[i].x - parts[j].x;
			long d = ((long) (parts[j].x - startX) * (long) nX + (long) (parts[j].y - startY)
					* (long) nY) >> 10;
			// d is the start's signed distance to the edge and den is the direction's rate along
			// the edge normal, so t = d/den in fixed point; for example, d=512 and den=1024 give
			// t=512, halfway along.
			long den = ((long) endX * (long) nX + (long) endY * nY) >> 10;
			// When the ray is parallel to this edge, it can only hit if the start lies on the
			// non-positive side.
			if (den == 0L) {
				if (d > 0L) {
					return -1;
				}
			} else {
				int t = (int) ((d << 10) / den);
				// A positive den raises the lower bound and a negative den lowers the upper bound;
				// once the two bounds cross, there is no hit.
				if (den > 0L) {
					if (t > tMax) {
						return -1;
					}
					if (t > tMin) {
						tMin = t;
					}
				} else {
					if (t < tMin) {
						return -1;
					}
					if (t < tMax) {
						tMax = t;
					}
				}
			}
		}
		return tMin;
	}
}
