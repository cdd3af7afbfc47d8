/*
 * Makes an Entity that stays fixed: its physical overrides report zero radius, damping, stiffness,
 * angle and offset, an identity matrix and a zero centre. teleport moves it through the base class
 * and then registers it with its level again. In level mode 0, update copies the previous bounds
 * into static fields shared by all instances, recomputes the bounds and re-marks the level's
 * static index on the layer in slot. setup runs the base init and then fixes polygon bounds off
 * and the position.
 */
package Norlania.FurryLegends;

public class Stage
extends Entity {
    /**
     * Shared by every Stage, so each mode 0 update overwrites the values left by the previous one.
     * resetSaved sets all four to 0.
     */
    public static int savedA = 0;
    public static int savedB = 0;
    public static int savedC = 0;
    public static int savedD = 0;
    /**
     * The layer passed to staticIndex.markRect in update.
     */
    public int slot;
    /**
     * Has 33 rows, the same as offsets, and is not read within this class.
     */
    public static final int[][] shapes = new int[][]{
        {4, 80, 67, 15, 15, 16, 16, 1, 16, -15, 1, -15, -15, 1, -15, 16, 1},
        {3, 185, 68, 15, 15, 16, 16, 0, 16, 1, 1, -15, 16, 0},
        {4, 221, 73, 15, 15, 16, 16, 0, 16, -15, 1, -15, 0, 0, -15, 16, 0},
        {3, 285, 69, 15, 15, 16, 16, 0, 16, -15, 1, -15, 16, 0},
        {3, 348, 69, 15, 15, 16, 16, 1, -15, -15, 0, -15, 16, 0},
        {4, 412, 72, 15, 15, 16, 16, 0, 16, 0, 1, -15, -15, 0, -15, 16, 0},
        {3, 449, 73, 15, 15, 16, 16, 1, -15, 1, 0, -15, 16, 0},
        {4, 519, 71, 15, 15, 16, 16, 0, 16, -15, 0, -15, -15, 0, -15, 4, 1},
        {4, 596, 32, 15, 15, 1, 16, 1, 16, -15, 0, -15, -15, 0, -15, 16, 0},
        {3, 595, 70, 15, 15, 1, -15, 0, -15, -15, 0, -15, 16, 1},
        {3, 654, 58, 15, 15, 16, -15, 0, -15, -15, 0, -15, 16, 1},
        {4, 715, 53, 15, 15, 16, 1, 0, 16, -15, 0, -15, -15, 0, -15, 16, 1},
        {3, 752, 53, 15, 15, 16, -15, 0, -15, -15, 0, -15, 0, 1},
        {3, 818, 36, 15, 15, 1, 16, 1, -15, -15, 0, -15, 16, 0},
        {4, 816, 100, 15, 15, 16, 16, 1, 1, -15, 0, -15, -15, 0, -15, 16, 0},
        {3, 923, 50, 15, 15, 16, 0, 0, 16, -15, 0, -15, -15, 1},
        {4, 973, 55, 15, 15, 16, 16, 0, 16, -15, 0, -15, -15, 0, -15, 1, 1},
        {4, 1034, 62, 15, 15, 16, 16, 0, 16, -15, 0, -15, -15, 1, 0, 16, 0},
        {3, 1032, 111, 15, 15, 16, 16, 0, 16, -15, 0, 0, -15, 1},
        {3, 1189, 75, 15, 15, 16, 16, 0, 16, -15, 1, 1, 16, 0},
        {4, 1198, 116, 15, 15, 16, 16, 0, 16, -15, 0, 0, -15, 1, -15, 16, 0},
        {3, 1291, 62, 15, 15, 16, 16, 0, 16, -15, 0, -15, -15, 1},
        {4, 1352, 67, 15, 15, 16, 16, 0, 16, -15, 0, -15, -15, 1, 5, 16, 1},
        {4, 1425, 66, 15, 15, -3, 16, 1, 16, -15, 0, -15, -15, 0, -15, 16, 1},
        {4, 80, 67, 15, 15, 16, 16, 1, 16, -15, 1, -15, -15, 1, -15, 16, 1},
        {4, 80, 67, 15, 15, 16, 16, 1, 16, -15, 1, -15, -15, 1, -15, 16, 1},
        {4, 80, 67, 15, 15, 16, 16, 1, 16, -15, 1, -15, -15, 1, -15, 16, 1},
        {4, 80, 67, 15, 15, 16, 16, 1, 16, -15, 1, -15, -15, 1, -15, 16, 1},
        {4, 1493, 114, 0, 0, 15, -3, 0, 15, -17, 0, -16, -17, 0, -16, -3, 0},
        {4, 1415, 290, 0, 0, 14, 17, 0, 14, -14, 0, -5, -14, 0, -5, 17, 0},
        {4, 1457, 289, 0, 0, 5, 17, 0, 5, -14, 0, -14, -14, 0, -14, 17, 0},
        {4, 80, 67, 15, 15, 16, 16, 1, 16, -15, 1, -15, -15, 1, -15, 16, 1},
        {4, 79, 111, 15, 15, 16, 16, 1, 16, 0, 1, -15, 0, 1, -15, 16, 1}};
    /**
     * Each row is 1024 or -1024 followed by 0.
     */
    public static final int[][] offsets = new int[][]{
        {1024, 0},
        {1024, 0},
        {1024, 0},
        {1024, 0},
        {1024, 0},
        {1024, 0},
        {1024, 0},
        {-1024, 0},
        {-1024, 0},
        {-1024, 0},
        {-1024, 0},
        {-1024, 0},
        {-1024, 0},
        {1024, 0},
        {1024, 0},
        {-1024, 0},
        {-1024, 0},
        {-1024, 0},
        {-1024, 0},
        {1024, 0},
        {1024, 0},
        {-1024, 0},
        {-1024, 0},
        {-1024, 0},
        {1024, 0},
        {1024, 0},
        {1024, 0},
        {1024, 0},
        {1024, 0},
        {1024, 0},
        {1024, 0},
        {1024, 0},
        {1024, 0}};

    public static void resetSaved() {
        savedC = 0;
        savedD = 0;
        savedB = 0;
        savedA = 0;
    }

    /**
     * These overrides return the same values whatever the stage's position, so its physical state
     * reads as fixed.
     */
    @Override
    public int getRadius() {
        return 0;
    }

    @Override
    public int getDamping() {
        return 0;
    }

    @Override
    public int getStiffness() {
        return 0;
    }

    @Override
    public Matrix2D getMatrix() {
        return Matrix2D.IDENTITY;
    }

    @Override
    public int getAngle() {
        return 0;
    }

    @Override
    public FixedVector getCenter() {
        return FixedVector.ZERO;
    }

    @Override
    public int getOffset() {
        return 0;
    }

    @Override
    public void teleport(FixedVector position, int angle) {
        super.teleport(position, angle);
        this.level.addBody(this, false);
    }

    public void setupDefault(Canvas canvas, ShapeModel shapeModel) {
        // Uses friction 512 and restitution 0.
        this.setup(canvas, shapeModel, 512, 0);
    }

    /**
     * With no level, or a level in another mode, only updateBounds runs.
     */
    public void update() {
        // Copy the current bounds before updateBounds overwrites them, so savedA..savedD
        // hold the previous box.
        if (this.level != null && this.level.getMode() == 0) {
            savedA = this.minX;
            savedB = this.minY;
            savedC = this.maxX;
            savedD = this.maxY;
        }
        this.updateBounds();
        // Only in mode 0 is the static index re-marked with the new bounds, using slot as the
        // layer.
        if (this.level != null && this.level.getMode() == 0) {
            this.level.staticIndex.markRect(this.slot, this);
        }
    }

    public void setup(Canvas canvas, ShapeModel shapeModel, int friction, int restitution) {
        // usePolygonBounds is set after init, so it replaces whatever init left there. The
        // position is then set to a newly constructed FixedVector.
        super.init(canvas, shapeModel, friction, restitution);
        this.usePolygonBounds = false;
        this.setPosition(new FixedVector());
    }
}
