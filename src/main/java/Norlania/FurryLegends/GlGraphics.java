package Norlania.FurryLegends;

import widget.Graphics;
import widget.Image;

/**
 * The Graphics the game draws with, on its GL screen: shapes go into the SpriteCache batches in
 * SpriteMesh's colour, text through GameCanvas.drawText, and the clip is SpriteBase's, so what is
 * drawn here shows among the sprites, ordered by depth like them.
 */
public class GlGraphics extends Graphics
{
    private final SpriteMesh rect = new SpriteMesh();
    /**
     * Page that pictures are put on one at a time to be drawn.
     */
    private GlTexture page;

    public void setColor(int rgb)
    {
        SpriteMesh.setColor(rgb);
    }

    public void fillRect(int x, int y, int width, int height)
    {
        rect.setBounds(x, y, width, height);
        rect.emit();
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        if (SpriteCache.batches != null) {
            SpriteBatch batch = SpriteCache.batches[0];
            int[] xy = { x1, y1, x2, y2, x3, y3 };
            int vertexIndex = batch.count * 3;
            int colorIndex = batch.count * 4;
            for (int i = 0; i < 6; i += 2) {
                batch.vertices[vertexIndex++] = xy[i] << 16;
                batch.vertices[vertexIndex++] = xy[i + 1] << 16;
                batch.vertices[vertexIndex++] = SpriteCache.textureBytes;
                batch.colorBytes[colorIndex++] = SpriteMesh.red;
                batch.colorBytes[colorIndex++] = SpriteMesh.green;
                batch.colorBytes[colorIndex++] = SpriteMesh.blue;
                batch.colorBytes[colorIndex++] = SpriteMesh.alpha;
            }
            batch.count += 3;
            SpriteCache.addMemory();
        }
    }

    /**
     * In the current font; GameCanvas.drawText must not come back here.
     */
    public void drawString(String str, int x, int y, int anchor)
    {
        GameCanvas.getInstance().drawText(this, str, x, y, anchor, -1);
    }

    public void drawImage(Image img, int x, int y, int anchor)
    {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        if ((anchor & 1) != 0) x -= w / 2; else if ((anchor & 8) != 0) x -= w;
        if ((anchor & 2) != 0) y -= h / 2; else if ((anchor & 32) != 0) y -= h;
        drawRGB(rgb, 0, w, x, y, w, h, true);
    }

    /**
     * Uploads the pixels to the picture page and draws them at once; the depth of the moment
     * orders them among the batches drawn later. Without processAlpha the pixels are opaque.
     */
    public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
    {
        Texture picture = new Texture();
        picture.right = width;
        picture.bottom = height;
        picture.pixels = new int[width * height];
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++)
                picture.pixels[row * width + col] = rgb[offset + row * scanlength + col] | (processAlpha ? 0 : 0xff000000);
        if (page == null) page = new GlTexture(0, 1024, 512, true);
        if (!page.addSprite(picture)) return;
        TileSprite sprite = new TileSprite();
        sprite.setTexture(picture);
        sprite.setPosition(x, y);
        sprite.draw();
        page.flush();
        page.removeSprite(picture);
    }

    public void setClip(int x, int y, int width, int height)
    {
        SpriteBase.setClip(x, y, width, height);
    }

    /**
     * Narrows the clip to its overlap with the given rectangle; with no clip set it becomes the
     * clip.
     */
    public void clipRect(int x, int y, int width, int height)
    {
        if (SpriteBase.clipEnabled) {
            int cx = SpriteBase.clipX >> 16;
            int cy = SpriteBase.clipY >> 16;
            int right = Math.min(x + width, cx + (SpriteBase.clipW >> 16));
            int bottom = Math.min(y + height, cy + (SpriteBase.clipH >> 16));
            x = Math.max(x, cx);
            y = Math.max(y, cy);
            width = right - x;
            height = bottom - y;
        }
        SpriteBase.setClip(x, y, width, height);
    }
}
