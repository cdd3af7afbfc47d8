/*
 * Checks SpriteCache packing of images into pages, release and eviction, and page dropping when a
 * page empties. It also checks that GlTexture.addSprite uploads each atlas format's colour for a
 * known pixel, and that TrimmedTileSplitter trims transparent columns without losing the last
 * opaque one. The image helper builds sized Textures without a canvas, and gpu() prepares the
 * activity, Engine, GameCanvas and GL context that the cache's batches need.
 */
package Norlania.FurryLegends;

import static org.junit.Assert.*;

import app.HostActivity;
import gl.GlStateApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import widget.Engine;

@RunWith(RobolectricTestRunner.class)
public class SpriteCacheTest {
  /** An image of the given size, as Texture.load leaves it (no canvas needed). */
  private static Texture image(final int w, final int h) {
    // Overriding load lets an image get its id, size and pixel array without reading resources or
    // needing a GameCanvas.
    return new Texture() {
      @Override
      public void load(GameCanvas context, int id) {
        imageId = id;
        right = w;
        bottom = h;
        pixels = new int[w * h];
      }
    };
  }

  /** The batches are sized from the canvas's screen; the GPU is the stand-in on the test class path. */
  private static void gpu() {
    Robolectric.setupActivity(HostActivity.class);
    Engine.create(null);
    new GameCanvas();
    GlRenderer gpu = new GlRenderer();
    gpu.createContext();
    GlRenderer.getInstance().gl = (GlStateApi) gpu.context.getGl();
  }

  @Test
  public void pagesPackWithoutOverlapAndFreedSpaceIsReused() {
    gpu();
    SpriteCache cache = new SpriteCache();

    // Two 600 x 300 images do not share page 0, so b opens page 1. The 400 x 200 image c still
    // fits below a on page 0, at top 300.
    Texture a = cache.placeImage(image(600, 300), 1, false);
    Texture b = cache.placeImage(image(600, 300), 2, false);
    Texture c = cache.placeImage(image(400, 200), 3, false);
    assertEquals(0, a.cacheIndex);
    assertEquals(1, b.cacheIndex);
    assertEquals(0, c.cacheIndex);
    assertEquals(0, a.left);
    assertEquals(0, a.top);
    assertEquals(0, c.left);
    assertEquals(300, c.top);

    cache.releaseImage(a);
    // Releasing a frees its space at the top of page 0, and d of the same size takes it back
    // instead of opening a third page.
    Texture d = cache.placeImage(image(600, 300), 4, false);
    assertEquals(0, d.cacheIndex);
    assertEquals(0, d.top);
    assertEquals(2, cache.pages.size());

    // Emptying the first page drops it; b, on the next, must still free its page.
    cache.releaseImage(c);
    cache.releaseImage(d);
    assertEquals(1, cache.pages.size());
    cache.releaseImage(b);
    assertEquals(0, cache.pages.size());
  }

  @Test
  public void evictingAnIdFreesItOnEveryPageAndRenumbersTheRest() {
    gpu();
    SpriteCache cache = new SpriteCache();
    cache.placeImage(image(1000, 500), 5, false);
    cache.placeImage(image(1000, 500), 5, false);
    Texture other = cache.placeImage(image(1000, 500), 6, false);
    // Both images placed under id 5 are removed, so only the page holding id 6 remains. Releasing
    // that page's image then leaves no pages.
    cache.evict(5);
    assertNull(cache.findImage(5));
    assertEquals(1, cache.pages.size());
    cache.releaseImage(other);
    assertEquals(0, cache.pages.size());
  }

  @Test
  public void eachAtlasFormatUploadsTheSpritesOwnColours() {
    gpu();
    final java.nio.Buffer[] sent = new java.nio.Buffer[1];
    final GlStateApi gl = GlRenderer.getInstance().gl;
    // The proxy forwards every call to the real GlStateApi. It also keeps the ninth argument of
    // texSubImage2D, the pixel buffer, so the uploaded colour can be read back.
    GlRenderer.getInstance().gl = (GlStateApi) java.lang.reflect.Proxy.newProxyInstance(
        GlStateApi.class.getClassLoader(), new Class<?>[] { GlStateApi.class }, (proxy, m, args) -> {
          if (m.getName().equals("texSubImage2D")) sent[0] = (java.nio.Buffer) args[8];
          return m.invoke(gl, args);
        });
    // This table is indexed by format, and only entries 2 to 4 are read, because the loop starts
    // at format 2.
    int[] expected = { 0, 0, 0xFA04, 0xFF402000, 0xFF402080 };
    for (int format = 2; format <= 4; format++) {
      Texture sprite = image(1, 1);
      sprite.load(null, 1);
      sprite.pixels[0] = 0x80FF4020;
      assertTrue(new GlTexture(format, 1024, 512, false).addSprite(sprite));
      // Format 2 uploads 16-bit values, so the short is masked with 0xFFFF to compare it as
      // unsigned; the other formats upload one int per pixel.
      int got = format == 2 ? ((java.nio.ShortBuffer) sent[0]).get(0) & 0xFFFF : ((java.nio.IntBuffer) sent[0]).get(0);
      assertEquals(expected[format], got);
    }
    GlRenderer.getInstance().gl = gl;
  }

  @Test
  public void aTrimmedTileKeepsItsRightmostOpaqueColumn() {
    TrimmedTileSplitter splitter = new TrimmedTileSplitter();
    splitter.imageWidth = 4;
    splitter.imageHeight = 1;
    splitter.pixels = new int[] { 0, 7, 8, 0 };
    // In a row of { 0, 7, 8, 0 }, the leading and trailing zero columns are dropped. The tile
    // keeps width 2 and pixels 7 and 8, including column 2, the rightmost non-zero one.
    splitter.splitTrimmed(4, 1);
    assertEquals(2, splitter.tiles[0].right);
    assertArrayEquals(new int[] { 7, 8 }, splitter.tiles[0].pixels);
  }
}
