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

  @Test
  public void pagesPackWithoutOverlapAndFreedSpaceIsReused() {
    // The batches are sized from the canvas's screen; the GPU is the stand-in on the test class path.
    Robolectric.setupActivity(HostActivity.class);
    Engine.create(null);
    new GameCanvas();
    GlRenderer gpu = new GlRenderer();
    gpu.createContext();
    GlRenderer.getInstance().gl = (GlStateApi) gpu.context.getGl();
    SpriteCache cache = new SpriteCache();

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
}
