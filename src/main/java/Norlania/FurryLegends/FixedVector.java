/*
 * Mutable 2D integer vector for fixed-point math with 10 fractional bits, so 1024 means 1.0. Most
 * methods change the vector in place and widen to long before shifting back down by 10 bits, which
 * keeps intermediate products from overflowing int. times, multiply and divide work in plain int
 * instead.
 */
package Norlania.FurryLegends;

public class FixedVector {
	public int x, y;

	public static final FixedVector ZERO = new FixedVector(0, 0);

	public FixedVector() {
		this.y = 0;
		this.x = 0;
	}

	public FixedVector(int i, int j) {
		this.x = i;
		this.y = j;
	}

	public FixedVector(FixedVector vector) {
		this.x = vector.x;
		this.y = vector.y;
	}

	/**
	 * No shift is applied, so the result carries 20 fractional bits when both inputs carry 10; the
	 * int products can overflow for large values.
	 */
	public FixedVector times(Matrix2D m) {
		int nx = x * m.xx + y * m.xy;
		int ny = x * m.yx + y * m.yy;
		return new FixedVector(nx, ny);
	}

	public FixedVector scaleUp() { // to fixed point
		x = x << 10;
		y = y << 10;
		return this;
	}

	public FixedVector scaleDownBy(int times) {
		x >>= times * 10;
		y >>= times * 10;
		return this;
	}

	public FixedVector scaleDown() {
		x = x >> 10;
		y = y >> 10;
		return this;
	}

	public void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public void negateInto(FixedVector out) {
		out.x = -x;
		out.y = -y;
	}

	public void multiply(int value) {
		x *= value;
		y *= value;
	}

	/**
	 * Multiplies by scale and then drops shift*10 bits; for example, shift 2 removes 20 bits from
	 * the product.
	 */
	public void scaleShift(int scale, int shift) {
		this.x = (int) ((long) this.x * (long) scale >> shift
				* 10);
		this.y = (int) ((long) this.y * (long) scale >> shift
				* 10);
	}

	public void add(FixedVector v) {
		this.x += v.x;
		this.y += v.y;
	}

	public void reset() {
		y = 0;
		x = 0;
	}

	public void scaleFixed(int s) {
		this.x = (int) ((long) this.x * (long) s >> 10);
		this.y = (int) ((long) this.y * (long) s >> 10);
	}

	public void set(int i, int j) {
		x = i;
		y = j;
	}

	public void subtract(FixedVector v) {
		this.x -= v.x;
		this.y -= v.y;
	}

	public void transform(Matrix2D m) {
		int nx = (int) ((long) this.x * m.xx + (long) this.y * m.xy >> 10);
		int ny = (int) ((long) this.x * m.yx + (long) this.y * m.yy >> 10);
		this.x = nx;
		this.y = ny;
	}

	// multiplies by the transposed matrix
	public void rotate(Matrix2D m) {

		final int a = (int) ((long) this.x * m.xx + (long) this.y * m.yx >> 10);
		final int b = (int) ((long) this.x * m.xy + (long) this.y * m.yy >> 10);
		this.x = a;
		this.y = b;

	}

	public int dot(FixedVector p) {
		return (int) ((long) x * p.x + (long) y * p.y >> 10);
	}

	/**
	 * Divides by the approximate length so the result has a length near 1024, and returns the old
	 * length. A zero vector makes the long division throw ArithmeticException.
	 */
	public int normalize() {
		int len = length();
		if (len != 1024) {
			x = (int) (((long) x << 10) / len);
			y = (int) (((long) y << 10) / len);
		}
		return len;
	}

	// approximate length without a square root
	public int length() {
		int b = x;
		if (b < 0) {
			b = -b;
		}

		int c = y;
		if (c < 0) {
			c = -c;
		}

		if (b == 0) {
			b = c;
		} else {
			if (c != 0) {

				// Swaps the values so b holds the larger magnitude and c the smaller.
				if (b < c) {
					b ^= c;
					c ^= b;
					b ^= c;
				}

				// Computes about 0.961*max + 0.398*min. For (3072,4096), c becomes 4608 and b
				// becomes 4096-128-32+1152+72 = 5160, close to the true length of 5120.
				c += c >> 1;
				b = b - (b >> 5) - (b >> 7) + (c >> 2) + (c >> 6);

			}
		}
		return b;
	}

	public void scaleY(int i) {
		this.y = (int) ((long) this.y * (long) i >> 10);
	}

	public long lengthSquared() {
		return (long) x * (long) x + (long) y * (long) y;
	}

	/**
	 * Z component of the 2D cross product, shifted back to 10 fractional bits.
	 */
	public int cross(FixedVector p) {
		return (int) (((long) this.x * (long) p.y - (long) this.y
				* (long) p.x) >> 10);
	}

	public void divide(int i) {
		x /= i;
		y /= i;
	}

	public void divideFixed(int i) {
		this.x = (int) (((long) this.x << 10) / i);
		this.y = (int) (((long) this.y << 10) / i);
	}

	public void copyFrom(FixedVector p) {
		x = p.x;
		y = p.y;
	}

	public void scaleBoth(int f) {
		this.x = (int) ((long) this.x * (long) f >> 10);
		this.y = (int) ((long) this.y * (long) f >> 10);
	}

	/**
	 * Stores p turned a quarter turn counterclockwise, so (x,y) becomes (-y,x).
	 */
	public void rotateQuarter(FixedVector p) {

		this.x = -p.y;
		this.y = p.x;
	}

	public void scaleX(int i) {
		this.x = (int) ((long) this.x * (long) i >> 10);
	}

	public void decrease(FixedVector p) {
		x -= p.x;
		y -= p.y;
	}
}
