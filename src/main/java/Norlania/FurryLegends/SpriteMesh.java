/*
 * Builds untextured, single-colour geometry and appends it to shared SpriteCache batches instead
 * of drawing at once. Mode 1 is a rectangle written as two triangles to batches[0]. Mode 0 is one
 * line and mode 5 a polyline, both written to batches[1]. Each vertex is an x, y, timestamp triple
 * plus four colour bytes taken from the static colour, so setColor, then setBounds or buildPoints,
 * must come before emit.
 */
package Norlania.FurryLegends;

public class SpriteMesh
extends SpriteBase {
    /**
     * Picks the batch and vertex layout in emit: 1 is a rectangle, 0 one line, 5 a polyline.
     */
    public int mode;
    /**
     * Far corner in 16.16, set only by this class's setBounds; setPosition leaves it unchanged.
     */
    public int xMax;
    public int yMax;
    /**
     * Polyline points in 16.16 for mode 5. emit reads xs at every index of ys, so xs must be at
     * least as long.
     */
    public int[] xs;
    public int[] ys;
    /**
     * Static colour shared by every mesh. resetStatics sets all four to 0, and setColor sets alpha
     * to -1, which is 255 as an unsigned byte.
     */
    public static byte alpha = 0;
    public static byte red = 0;
    public static byte green = 0;
    public static byte blue = 0;

    public SpriteMesh() {
        this.mode = 1;
    }

    /**
     * Only modes other than 0 and 1 allocate point arrays of count entries; for 0 and 1, count is
     * ignored.
     */
    public SpriteMesh(int mode, int count) {
        this.mode = mode;
        if (mode != 1 && mode != 0) {
            this.xs = new int[count];
            this.ys = new int[count];
        }
    }

    public static void resetStatics() {
        SpriteMesh.blue = 0;
        SpriteMesh.green = 0;
        SpriteMesh.red = 0;
        SpriteMesh.alpha = 0;
    }

    /**
     * Example: 0x336699 gives red 0x33, green 0x66 and blue 0x99. The top byte of color is ignored
     * and alpha is always set to fully opaque.
     */
    public static final void setColor(int color) {
        SpriteMesh.alpha = -1;
        SpriteMesh.red = (byte)(color >> 16 & 255);
        SpriteMesh.green = (byte)(color >> 8 & 255);
        SpriteMesh.blue = (byte)(color & 255);
    }

    public final void emit() {
        // Nothing is emitted until SpriteCache.batches exists. The GL current colour is set as
        // well as the per-vertex colour bytes.
        if (SpriteCache.batches != null) {
            GlRenderer.getGl().setColor(SpriteMesh.red, SpriteMesh.green, SpriteMesh.blue, SpriteMesh.alpha);
            SpriteBatch spriteBatch = null;
            if (this.mode == 1) {
                spriteBatch = SpriteCache.batches[0];
            }
            if (this.mode == 0 || this.mode == 5) {
                spriteBatch = SpriteCache.batches[1];
            }
            // This check comes before the arrays are fetched below, so if grow replaces them the
            // writes go to the new ones.
            if (spriteBatch.capacity < spriteBatch.requiredCount) {
                spriteBatch.grow();
            }
            if (spriteBatch != null) {
                int[] vertices = spriteBatch.vertices;
                byte[] colors = spriteBatch.colorBytes;
                // count is measured in vertices, at 3 ints and 4 colour bytes each. Example: count
                // 6 starts writing at vertex index 18 and colour index 24.
                int vertexIndex = spriteBatch.count * 3;
                int colorIndex = spriteBatch.count * 4;
                SpriteCache.addMemory();
                // The triangles are (x, y), (xMax, y), (x, yMax) and (x, yMax), (xMax, y), (xMax,
                // yMax), each with timestamp as its third value.
                if (this.mode == 1) {
                    // two triangles covering the rectangle
                    vertices[vertexIndex++] = this.fixedX;
                    vertices[vertexIndex++] = this.fixedY;
                    vertices[vertexIndex++] = this.timestamp;
                    vertices[vertexIndex++] = this.xMax;
                    vertices[vertexIndex++] = this.fixedY;
                    vertices[vertexIndex++] = this.timestamp;
                    vertices[vertexIndex++] = this.fixedX;
                    vertices[vertexIndex++] = this.yMax;
                    vertices[vertexIndex++] = this.timestamp;
                    vertices[vertexIndex++] = this.fixedX;
                    vertices[vertexIndex++] = this.yMax;
                    vertices[vertexIndex++] = this.timestamp;
                    vertices[vertexIndex++] = this.xMax;
                    vertices[vertexIndex++] = this.fixedY;
                    vertices[vertexIndex++] = this.timestamp;
                    vertices[vertexIndex++] = this.xMax;
                    vertices[vertexIndex++] = this.yMax;
                    vertices[vertexIndex++] = this.timestamp;
                    colors[colorIndex++] = SpriteMesh.red;
                    colors[colorIndex++] = SpriteMesh.green;
                    colors[colorIndex++] = SpriteMesh.blue;
                    colors[colorIndex++] = SpriteMesh.alpha;
                    colors[colorIndex++] = SpriteMesh.red;
                    colors[colorIndex++] = SpriteMesh.green;
                    colors[colorIndex++] = SpriteMesh.blue;
                    colors[colorIndex++] = SpriteMesh.alpha;
                    colors[colorIndex++] = SpriteMesh.red;
                    colors[colorIndex++] = SpriteMesh.green;
                    colors[colorIndex++] = SpriteMesh.blue;
                    colors[colorIndex++] = SpriteMesh.alpha;
                    colors[colorIndex++] = SpriteMesh.red;
                    colors[colorIndex++] = SpriteMesh.green;
                    colors[colorIndex++] = SpriteMesh.blue;
                    colors[colorIndex++] = SpriteMesh.alpha;
                    colors[colorIndex++] = SpriteMesh.red;
                    colors[colorIndex++] = SpriteMesh.green;
                    colors[colorIndex++] = SpriteMesh.blue;
                    colors[colorIndex++] = SpriteMesh.alpha;
                    colors[colorIndex++] = SpriteMesh.red;
                    colors[colorIndex++] = SpriteMesh.green;
                    colors[colorIndex++] = SpriteMesh.blue;
                    colors[colorIndex++] = SpriteMesh.alpha;
                    spriteBatch.count += 6;
                }
                // The end point is (fixedW, fixedH), read as a position rather than a size:
                // setBounds(0, 0, 10, 5) gives a line from the origin to (10, 5) in 16.16.
                if (this.mode == 0) {
                    // a single line segment
                    vertices[vertexIndex++] = this.fixedX;
                    vertices[vertexIndex++] = this.fixedY;
                    vertices[vertexIndex++] = this.timestamp;
                    vertices[vertexIndex++] = this.fixedW;
                    vertices[vertexIndex++] = this.fixedH;
                    vertices[vertexIndex++] = this.timestamp;
                    colors[colorIndex++] = SpriteMesh.red;
                    colors[colorIndex++] = SpriteMesh.green;
                    colors[colorIndex++] = SpriteMesh.blue;
                    colors[colorIndex++] = SpriteMesh.alpha;
                    colors[colorIndex++] = SpriteMesh.red;
                    colors[colorIndex++] = SpriteMesh.green;
                    colors[colorIndex++] = SpriteMesh.blue;
                    colors[colorIndex++] = SpriteMesh.alpha;
                    spriteBatch.count += 2;
                }
                if (this.mode == 5) {
                    // Missing arrays become one point each, so ys.length - 1 is 0 and no segment
                    // is counted.
                    if (this.xs == null) {
                        this.xs = new int[1];
                    }
                    if (this.ys == null) {
                        this.ys = new int[1];
                    }
                    // one line segment between each pair of consecutive points
                    for (int i = 0; i < this.ys.length; ++i) {
                        // Index 0 has no previous point. Each later index adds a segment from
                        // point i-1 to point i, so n points give n-1 segments and 2(n-1) vertices.
                        if (i <= 0) continue;
                        vertices[vertexIndex++] = this.xs[i - 1];
                        vertices[vertexIndex++] = this.ys[i - 1];
                        vertices[vertexIndex++] = this.timestamp;
                        vertices[vertexIndex++] = this.xs[i];
                        vertices[vertexIndex++] = this.ys[i];
                        vertices[vertexIndex++] = this.timestamp;
                        colors[colorIndex++] = SpriteMesh.red;
                        colors[colorIndex++] = SpriteMesh.green;
                        colors[colorIndex++] = SpriteMesh.blue;
                        colors[colorIndex++] = SpriteMesh.alpha;
                        colors[colorIndex++] = SpriteMesh.red;
                        colors[colorIndex++] = SpriteMesh.green;
                        colors[colorIndex++] = SpriteMesh.blue;
                        colors[colorIndex++] = SpriteMesh.alpha;
                    }
                    colors[colorIndex++] = SpriteMesh.red;
                    colors[colorIndex++] = SpriteMesh.green;
                    colors[colorIndex++] = SpriteMesh.blue;
                    colors[colorIndex++] = SpriteMesh.alpha;
                    // count grows by the segment vertices only.
                    spriteBatch.count += (this.ys.length - 1) * 2;
                }
            }
        }
    }

    /**
     * Samples count points evenly along a circular arc, in radians from startAngle across arc,
     * stores them in 16.16 and switches the mesh to polyline mode. Example: count 5 with arc π
     * places a point every π/4.
     */
    public void buildPoints(float centerX, float centerY, float radius, float startAngle, float arc, int count) {
        if (this.xs == null) {
            this.xs = new int[count];
        }
        if (this.ys == null) {
            this.ys = new int[count];
        }
        this.mode = 5;
        float step = arc / (float)(count - 1);
        // The update below works out to x cos - y sin and y cos + x sin, which is a rotation by
        // step.
        float tan = (float)Math.tan(step);
        float cos = (float)Math.cos(step);
        float x = (float)Math.cos(startAngle) * radius;
        float y = (float)Math.sin(startAngle) * radius;
        // Existing arrays are reused when their length already equals count.
        if (this.xs.length != count) {
            this.xs = new int[count];
        }
        if (this.ys.length != count) {
            this.ys = new int[count];
        }
        for (int i = 0; i < count; ++i) {
            // Example: centre (10, 20), radius 4 and startAngle 0 give a first point of (14, 20),
            // stored as 917504 and 1310720.
            this.xs[i] = (int)((x + centerX) * 65536.0f);
            this.ys[i] = (int)((y + centerY) * 65536.0f);
            // rotate the point around the center by the step angle
            float nextY = y + x * tan;
            x = (-y * tan + x) * cos;
            y = nextY * cos;
        }
    }

    /**
     * Also caches the far corner for mode 1. Example: setBounds(2, 3, 10, 5) gives xMax 786432,
     * which is 12 << 16, and yMax 8 << 16.
     */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        this.fixedX = x << 16;
        this.fixedY = y << 16;
        this.fixedW = width << 16;
        this.fixedH = height << 16;
        this.timestamp = SpriteCache.textureBytes;
        this.xMax = this.fixedX + this.fixedW;
        this.yMax = this.fixedY + this.fixedH;
    }
}
