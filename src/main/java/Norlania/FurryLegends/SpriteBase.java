/*
 * Holds the shared state of a drawable: position and size in 16.16 fixed point, an optional frame
 * Texture, and a bounds rectangle scaled by 64 horizontally and 128 vertically. setPosition and
 * setBounds also record SpriteCache.textureBytes as a timestamp. The clip rectangle and four 0/1
 * tables are static and shared by every sprite; resetStatics restores their initial values.
 */
package Norlania.FurryLegends;

public abstract class SpriteBase {
    /**
     * Filled by setTexture and setRect, with x and width scaled by 64 and y and height by 128.
     */
    public Rect bounds = new Rect();
    /**
     * 16.16 fixed point: the integer shifted left 16, so 5 is stored as 327680.
     */
    public int fixedX;
    public int fixedY;
    public int fixedW;
    public int fixedH;
    public int timestamp;
    public boolean flipV;
    public boolean flipH;
    /**
     * Static and shared by all sprites; the coordinates below are stored in 16.16 like the
     * position fields.
     */
    public static boolean clipEnabled = false;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipW = 0;
    public static int clipH = 0;
    /**
     * resetStatics assigns fresh arrays holding these same values, which undoes any in-place edits
     * to them.
     */
    public static int[] maskA = new int[]{0, 0, 1, 0, 0, 1, 0, 1, 1, 0, 1, 1};
    public static int[] maskB = new int[]{1, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1};
    public static int[] maskC = new int[]{0, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 0};
    public static int[] maskD = new int[]{1, 1, 0, 1, 1, 0, 1, 0, 0, 1, 0, 0};
    public Texture frame;

    public static void resetStatics() {
        SpriteBase.maskD = new int[]{1, 1, 0, 1, 1, 0, 1, 0, 0, 1, 0, 0};
        SpriteBase.maskC = new int[]{0, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 0};
        SpriteBase.maskB = new int[]{1, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1};
        SpriteBase.maskA = new int[]{0, 0, 1, 0, 0, 1, 0, 1, 1, 0, 1, 1};
        SpriteBase.clipH = 0;
        SpriteBase.clipW = 0;
        SpriteBase.clipY = 0;
        SpriteBase.clipX = 0;
        SpriteBase.clipEnabled = false;
    }

    /**
     * Example: setClip(10, 20, 100, 50) stores clipX as 655360. Clipping stays on until
     * disableClip or resetStatics.
     */
    public static final void setClip(int x, int y, int width, int height) {
        SpriteBase.clipEnabled = true;
        SpriteBase.clipX = x << 16;
        SpriteBase.clipY = y << 16;
        SpriteBase.clipW = width << 16;
        SpriteBase.clipH = height << 16;
    }

    /**
     * Only the flag is cleared; the stored rectangle is kept.
     */
    public static void disableClip() {
        SpriteBase.clipEnabled = false;
    }

    public void setPosition(int x, int y) {
        this.fixedX = x << 16;
        this.fixedY = y << 16;
        this.timestamp = SpriteCache.textureBytes;
    }

    /**
     * A null frame is stored, but the sizes and bounds keep their previous values.
     */
    public void setTexture(Texture texture) {
        this.frame = texture;
        if (this.frame != null) {
            this.fixedW = this.frame.right << 16;
            this.fixedH = this.frame.bottom << 16;
            // right and bottom hold scaled width and height, not far edges. Example: frame left 3 and
            // right 10 give left 192 and right 640.
            this.bounds.left = this.frame.left * 64;
            this.bounds.top = this.frame.top * 128;
            this.bounds.right = this.frame.right * 64;
            this.bounds.bottom = this.frame.bottom * 128;
        }
    }

    /**
     * Unlike setPosition, this also overwrites fixedW and fixedH, replacing the size setTexture
     * took from the frame.
     */
    public void setBounds(int x, int y, int width, int height) {
        this.fixedX = x << 16;
        this.fixedY = y << 16;
        this.fixedW = width << 16;
        this.fixedH = height << 16;
        this.timestamp = SpriteCache.textureBytes;
    }

    public int getWidth() {
        return this.frame != null ? this.frame.right : 0;
    }

    /**
     * With a frame, x and y are offsets from the frame's left and top, but width and height are
     * not offset. Example: frame left 3, x 2 and width 4 give left 320 and right 256.
     */
    public void setRect(int x, int y, int width, int height) {
        if (this.frame != null) {
            this.bounds.left = (this.frame.left + x) * 64;
            this.bounds.top = (this.frame.top + y) * 128;
            this.bounds.right = width * 64;
            this.bounds.bottom = height * 128;
        } else {
            this.bounds.left = x * 64;
            this.bounds.top = y * 128;
            this.bounds.right = width * 64;
            this.bounds.bottom = height * 128;
        }
    }

    public int getHeight() {
        return this.frame != null ? this.frame.bottom : 0;
    }
}
