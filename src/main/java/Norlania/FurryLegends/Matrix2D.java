package Norlania.FurryLegends;

// Matrix2D.java - 2D transform matrix
//
// fixed-point 2x2 matrix used for sprite rotation.  elements use
// 10 fractional bits (1024 = 1.0).  identity transform by default.
public class Matrix2D {
    // identity matrix instance - shared, should not be mutated
    public static final Matrix2D IDENTITY = new Matrix2D(
        // fixed-point 1.0
        1024,0,0,1024);

    // upper-left element
    public int xx;
    // upper-right
    public int xy;
    // lower-left
    public int yx;
    // lower-right
    public int yy;

    public Matrix2D() {
        // initialize to identity (1.0 in 10-bit fixed point)
        xx = 1024;
        xy = 0;
        yx = 0;
        yy = 1024;
    }

    public Matrix2D(int xx, int xy, int yx, int yy) {
        this.xx = xx;
        this.xy = xy;
        this.yx = yx;
        this.yy = yy;
    }

    // inverts the matrix in place using cofactor formula.
    //
    // determinant computed in 64 bits and shifted back to 10-bit
    // fixed point.  the reciprocal is computed as (1L << 40) / det,
    // then each element is scaled by that and shifted.  the result keeps
    // 20 fractional bits (the identity inverts to 1048576), which the
    // shift of 30 in Tether.update expects
    public void invert() {
        int xx = this.xx;
        int xy = this.xy;
        int yx = this.yx;
        int yy = this.yy;
        long det = ((xx * (long) yy) - (xy * (long) yx)) >> 10;

        if (det == 0) {
            // no inverse exists - matrix is singular, and it inverts to the zero matrix
            System.out.println("Determinant is null.");
        }

        // reciprocal of the determinant, scaled by 2^40 (0 for a singular matrix)
        long rcp = det == 0 ? 0 : (1L << 40) / det;
        // adjugate divided by determinant (formula for 2x2 inverse)
        this.xx = (int) ((yy * rcp) >> 20);
        this.xy = -((int) ((xy * rcp) >> 20));
        this.yx = -((int) ((yx * rcp) >> 20));
        this.yy = (int) ((xx * rcp) >> 20);
    }

    // sets the matrix to a rotation by the given angle.
    // uses symmetry to reduce the angle to the first quadrant,
    // then picks cos/sin values from the precalculated sine table
    public void setRotation(int trigAngle) {
        int angle = CollisionChecks.wrapAngle(trigAngle);
        // past half a turn: mirror the angle, which negates the sine
        boolean negateSin = false;
        if (angle > 3294198) {
            angle = 6588397 - angle;
            negateSin = true;
        }
        // past a quarter turn: mirror again, which negates the cosine
        boolean negateCos = false;
        if (angle > 1647099) {
            angle = 3294198 - angle;
            negateCos = true;
        }

        // map the reduced angle [0, 1647099] to a sine table index.
        // the << 1 is equivalent to * 2
        int idx = (angle * (CollisionChecks.sineTable.length - 1) << 1) / 3294198;
        int rawCos = CollisionChecks.sineTable[CollisionChecks.sineTable.length - 1 - idx];
        int rawSin = CollisionChecks.sineTable[idx];

        int cos = negateCos ? -rawCos : rawCos;
        int sin = negateSin ? -rawSin : rawSin;

        xx = cos;
        xy = -sin;
        yx = sin;
        yy = cos;
    }
}
