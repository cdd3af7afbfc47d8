/*
 * Packs many small sprite images into one OpenGL texture and draws them together. The constructor
 * allocates zeroed storage in one of five pixel layouts. addSprite asks the inherited rectangle
 * tree for room, converts the sprite's ARGB pixels into that layout and writes them into its
 * region, and points the sprite's batch at this object's shared batch. flush later binds the
 * texture and draws that batch. The sprites list mirrors the tree's contents, and clear empties
 * both and deletes the GL texture name.
 */
package Norlania.FurryLegends;

import gl.GlStateApi;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.khronos.opengles.GL11;

public class GlTexture
extends RectNode {
    /**
     * Every Texture added by addSprite, in insertion order. It lists the same textures the
     * inherited tree holds, and the remove and clear methods keep the two in step by removing from
     * the tree first.
     */
    public Vector sprites = new Vector();
    /**
     * A one-element array because genTextures writes the generated name into an array slot. It
     * stays 0 under the two short constructors, which never call genTextureId.
     */
    public int[] textureId = new int[1];
    /**
     * One batch shared by every sprite in this atlas: addSprite points each texture's batch here,
     * and flush draws it with this texture bound.
     */
    public SpriteBatch buffer = new SpriteBatch(false, 0);
    /**
     * Copied from the constructor's blend flag; the constructor itself always sets clamp-to-edge
     * wrapping.
     */
    public boolean repeatable;
    /**
     * Layout code 0 to 4 chosen at construction. upload switches on it, so it must match the
     * layout the GL storage was allocated with; other values allocate nothing, and upload then
     * only binds.
     */
    public int format;

    public GlTexture(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public GlTexture() {
    }

    /**
     * Allocates width by height of zeroed storage in the given format.
     * Sprites are later written into sub-regions by upload().
     */
    public GlTexture(int format, int width, int height, boolean blend) {
        super(0, 0, width, height);
        this.buffer.blend = blend;
        this.repeatable = blend;
        GlStateApi gl = GlRenderer.getGl();
        // genTextureId() calls genTextures, so textureId[0] holds a fresh name before it is bound.
        this.genTextureId();
        this.format = format;
        gl.bindTexture(GL11.GL_TEXTURE_2D, this.textureId[0]);
        gl.setTexEnv(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);
        gl.setTexParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
        gl.setTexParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
        gl.setTexParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        gl.setTexParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        // The 16-bit layouts (0 to 2) get 2-byte row alignment and the int layouts (3, 4) get
        // 4-byte alignment. Any other code leaves the earlier pixel store settings in place.
        switch (format) {
            case 0: 
            case 1: 
            case 2: {
                gl.setPixelStore(GL11.GL_UNPACK_ALIGNMENT, 2);
                gl.setPixelStore(GL11.GL_PACK_ALIGNMENT, 2);
                break;
            }
            case 3: 
            case 4: {
                gl.setPixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
                gl.setPixelStore(GL11.GL_PACK_ALIGNMENT, 4);
                break;
            }
        }
        // Each case hands GL an all-zero buffer of width*height elements: shorts for codes 0 to 2,
        // ints for 3 and 4. Example: a 256 by 128 atlas of code 1 allocates 32768 shorts.
        switch (format) {
            case 0: {
                ShortBuffer shortBuffer = ShortBuffer.wrap(new short[width * height]);
                ((Buffer) shortBuffer).rewind();
                gl.texImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_SHORT_4_4_4_4, shortBuffer);
                break;
            }
            case 1: {
                ShortBuffer shortBuffer = ShortBuffer.wrap(new short[width * height]);
                ((Buffer) shortBuffer).rewind();
                gl.texImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_SHORT_5_5_5_1, shortBuffer);
                break;
            }
            case 2: {
                ShortBuffer shortBuffer = ShortBuffer.wrap(new short[width * height]);
                ((Buffer) shortBuffer).rewind();
                gl.texImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB, width, height, 0, GL11.GL_RGB, GL11.GL_UNSIGNED_SHORT_5_6_5, shortBuffer);
                break;
            }
            case 3: {
                IntBuffer intBuffer = IntBuffer.wrap(new int[width * height]);
                ((Buffer) intBuffer).rewind();
                gl.texImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB, width, height, 0, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, intBuffer);
                break;
            }
            case 4: {
                IntBuffer intBuffer = IntBuffer.wrap(new int[width * height]);
                ((Buffer) intBuffer).rewind();
                gl.texImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, intBuffer);
                break;
            }
        }
        // Turns on 2D texturing globally as a side effect of building an atlas.
        gl.enable(GL11.GL_TEXTURE_2D);
    }

    /**
     * Has to run before bind is useful; only the format constructor calls it.
     */
    public void genTextureId() {
        GlRenderer.getGl().genTextures(1, this.textureId, 0);
    }

    /**
     * Writes the texture's pixels into the rectangle at left, top with size right by bottom.
     * Binding comes first because texSubImage2D writes to whichever texture is bound.
     */
    public final void upload(Texture texture) {
        GlStateApi gl = GlRenderer.getGl();
        this.bind();
        switch (this.format) {
            case 0: {
                // One short per pixel, right*bottom in all. The pack methods loop over
                // pixels.length, so the pixel array must not be longer than this.
                short[] packed = new short[texture.right * texture.bottom];
                this.pack4444(texture.getPixels(), packed);
                ShortBuffer shortBuffer = ShortBuffer.wrap(packed);
                ((Buffer) shortBuffer).rewind();
                // The texture's left/top are its packed position inside the atlas.
                gl.texSubImage2D(GL11.GL_TEXTURE_2D, 0, texture.left, texture.top, texture.right, texture.bottom, GL11.GL_RGBA, GL11.GL_UNSIGNED_SHORT_4_4_4_4, shortBuffer);
                break;
            }
            case 1: {
                short[] packed = new short[texture.right * texture.bottom];
                this.pack5551(texture.getPixels(), packed);
                ShortBuffer shortBuffer = ShortBuffer.wrap(packed);
                ((Buffer) shortBuffer).rewind();
                gl.texSubImage2D(GL11.GL_TEXTURE_2D, 0, texture.left, texture.top, texture.right, texture.bottom, GL11.GL_RGBA, GL11.GL_UNSIGNED_SHORT_5_5_5_1, shortBuffer);
                break;
            }
            case 2: {
                short[] packed = new short[texture.right * texture.bottom];
                this.pack565(texture.getPixels(), packed);
                ShortBuffer shortBuffer = ShortBuffer.wrap(packed);
                ((Buffer) shortBuffer).rewind();
                gl.texSubImage2D(GL11.GL_TEXTURE_2D, 0, texture.left, texture.top, texture.right, texture.bottom, GL11.GL_RGB, GL11.GL_UNSIGNED_SHORT_5_6_5, shortBuffer);
                break;
            }
            case 3: {
                // Codes 3 and 4 rewrite the texture's own pixel array rather than a copy. The
                // converted data reaches GL only if getPixels returns the same array on both
                // calls.
                this.shiftBytes(texture.getPixels());
                IntBuffer intBuffer = IntBuffer.wrap(texture.getPixels());
                ((Buffer) intBuffer).rewind();
                gl.texSubImage2D(GL11.GL_TEXTURE_2D, 0, texture.left, texture.top, texture.right, texture.bottom, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, intBuffer);
                break;
            }
            case 4: {
                this.swapBytes(texture.getPixels());
                IntBuffer intBuffer = IntBuffer.wrap(texture.getPixels());
                ((Buffer) intBuffer).rewind();
                gl.texSubImage2D(GL11.GL_TEXTURE_2D, 0, texture.left, texture.top, texture.right, texture.bottom, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, intBuffer);
                break;
            }
        }
    }

    /**
     * ARGB to RGBA: the top alpha byte moves to the lowest byte and the colour bytes shift up one.
     * The & 255 drops the sign bits the arithmetic shift brings in. Example: 0x80FF2010 becomes
     * 0xFF201080.
     */
    public void swapBytes(int[] pixels) {
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = pixels[i] >> 24 & 255 | pixels[i] << 8;
        }
    }

    // ARGB8888 to RGBA5551
    public void pack5551(int[] pixels, short[] packed) {
        // Alpha collapses to one bit, set for any nonzero alpha, and each colour keeps its top
        // five bits. Example: 0x80FF8040 gives alpha 1, red 31, green 16, blue 8, packed as
        // 0xFC11.
        for (int i = 0; i < pixels.length; ++i) {
            int alpha = pixels[i] >> 24 & 255;
            int red = pixels[i] >> 16 & 255;
            int green = pixels[i] >> 8 & 255;
            int blue = pixels[i] & 255;
            alpha = alpha > 0 ? 1 : 0;
            red >>= 3;
            green >>= 3;
            blue >>= 3;
            packed[i] = (short)(alpha | blue << 1 | green << 6 | red << 11);
        }
    }

    // RGB888 to RGB565
    public void pack565(int[] pixels, short[] packed) {
        // Alpha is ignored, green keeps six bits and red and blue five. Example: 0xFF8040 packs to
        // 0xFC08.
        for (int i = 0; i < pixels.length; ++i) {
            int red = pixels[i] >> 16 & 255;
            int green = pixels[i] >> 8 & 255;
            int blue = pixels[i] & 255;
            packed[i] = (short)(blue >> 3 | green >> 2 << 5 | red >> 3 << 11);
        }
    }

    /**
     * Removes the first sprite with a matching image id that the tree also agrees to remove; a
     * match the tree rejects is skipped and the search goes on. Unlike clear, it does not unload
     * the texture or erase its pixels from the atlas.
     */
    public boolean removeById(int id) {
        Texture texture;
        if (!this.sprites.isEmpty()) {
            Enumeration enumeration = this.sprites.elements();
            do {
                if (!enumeration.hasMoreElements()) break;
                texture = (Texture)enumeration.nextElement();
                if (texture.getImageId() != id || !super.remove(texture)) continue;
                this.sprites.removeElement(texture);
                return true;
            } while (true);
        }
        return false;
    }

    public final void bind() {
        GlRenderer.getGl().bindTexture(GL11.GL_TEXTURE_2D, this.textureId[0]);
    }

    /**
     * Used for code 3: shifts RGB up one byte and drops alpha. Example: 0xFF102030 becomes
     * 0x10203000.
     */
    public void shiftBytes(int[] pixels) {
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = pixels[i] << 8;
        }
    }

    // ARGB8888 to RGBA4444
    public void pack4444(int[] pixels, short[] packed) {
        // Each channel keeps its top four bits, packed red, green, blue, alpha from the high
        // nibble down. Example: 0x80FF8040 gives alpha 8, red 15, green 8, blue 4, packed as
        // 0xF848.
        for (int i = 0; i < pixels.length; ++i) {
            int alpha = pixels[i] >> 24 & 255;
            int red = pixels[i] >> 16 & 255;
            int green = pixels[i] >> 8 & 255;
            int blue = pixels[i] & 255;
            alpha >>= 4;
            red >>= 4;
            green >>= 4;
            blue >>= 4;
            packed[i] = (short)(alpha | blue << 4 | green << 8 | red << 12);
        }
    }

    /**
     * Linear scan that stops at the first texture whose image id matches.
     */
    public boolean hasSpriteId(int id) {
        Enumeration enumeration = this.sprites.elements();
        while (enumeration.hasMoreElements()) {
            if (((Texture)enumeration.nextElement()).getImageId() != id) continue;
            return true;
        }
        return false;
    }

    public boolean addSprite(Texture texture) {
        // insert returns null when the tree has no room. The texture is uploaded, given this
        // atlas's batch and listed only after insert succeeds, so a sprite that doesn't fit
        // changes nothing and false is returned.
        RectNode rectNode = super.insert(texture);
        if (rectNode != null) {
            this.upload(texture);
            texture.batch = this.buffer;
            this.sprites.addElement(texture);
        }
        return rectNode != null;
    }

    public Texture spriteById(int id) {
        // Returns the first match in insertion order, or null when none matches.
        Enumeration enumeration = this.sprites.elements();
        Texture texture;
        while (enumeration.hasMoreElements()) {
            texture = (Texture)enumeration.nextElement();
            if (texture.getImageId() == id) {
                return texture;
            }
        }
        return null;
    }

    public final void flush() {
        // An empty batch is skipped without binding.
        if (this.buffer.count > 0) {
            this.bind();
            this.buffer.drawTextured();
        }
    }

    public boolean removeSprite(Texture texture) {
        boolean removed = false;
        // The list is checked first, so with no sprites the tree is never asked. A texture the
        // tree won't remove stays listed and false is returned.
        if (!this.sprites.isEmpty() && super.remove(texture)) {
            this.sprites.removeElement(texture);
            removed = true;
        }
        return removed;
    }

    /**
     * Each texture is taken out of the tree and unloaded before the list is emptied. The GL name
     * is deleted even when there were no sprites.
     */
    public void clear() {
        GlStateApi gl = GlRenderer.getGl();
        Texture texture;
        if (!this.sprites.isEmpty()) {
            Enumeration enumeration = this.sprites.elements();
            while (enumeration.hasMoreElements()) {
                texture = (Texture)enumeration.nextElement();
                super.remove(texture);
                texture.unload();
            }
            this.sprites.removeAllElements();
        }
        gl.deleteTextures(1, this.textureId, 0);
    }

    /**
     * 0 until genTextureId has run.
     */
    public int getTextureId() {
        return this.textureId[0];
    }
}
