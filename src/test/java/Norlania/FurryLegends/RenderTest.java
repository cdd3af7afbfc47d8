/*
 * Checks rendering paths against the EGL and GL classes on the test class path. These cover
 * context creation when no config matches, the texture coordinates a flipped TileSprite writes
 * into its SpriteBatch, and the batch count when a clipped sprite has no texture. They also cover
 * the vertex count of one filled SpriteMesh and where Menu.drawTileLayer places tiles when the
 * requested area runs past the map. Most tests first build the host activity, the Engine and a
 * GameCanvas, because batches are sized from the canvas's screen.
 */
package Norlania.FurryLegends;

import static org.junit.Assert.*;

import app.HostActivity;
import javax.microedition.khronos.egl.StandInEGL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import widget.Engine;

@RunWith(RobolectricTestRunner.class)
public class RenderTest {
  @Test
  public void aDeviceWithNoMatchingConfigFallsBackToOneItHas() {
    // configsMatch is a static switch, so the finally block restores it, and later tests in the
    // same JVM get matching configs again.
    StandInEGL.configsMatch = false;
    try {
      GlRenderer gpu = new GlRenderer();
      gpu.createContext();
      assertNotNull(gpu.context);
    } finally {
      StandInEGL.configsMatch = true;
    }
  }

  @Test
  public void tilesDrawFlippedBothWaysAndClippedWithoutAFrame() {
    // The batch is sized from the canvas's screen.
    Robolectric.setupActivity(HostActivity.class);
    Engine.create(null);
    new GameCanvas();
    SpriteBatch batch = new SpriteBatch(false, 0);
    Texture frame = new Texture();
    frame.right = 2;
    frame.bottom = 2;
    frame.batch = batch;
    TileSprite sprite = new TileSprite();
    sprite.setTexture(frame);
    sprite.flipV = true;
    sprite.flipH = true;
    sprite.draw();
    // Six (u, v) pairs, each corner mirrored both ways (SpriteBase.maskD), and nothing past them.
    int[] uv = new int[24];
    // Only the first twelve entries are filled; the last twelve of the 24 compared entries must
    // stay zero, which shows the sprite wrote exactly six pairs.
    System.arraycopy(new int[] { 128, 256, 0, 256, 128, 0, 128, 0, 0, 256, 0, 0 }, 0, uv, 0, 12);
    assertArrayEquals(uv, java.util.Arrays.copyOf(batch.indices, 24));
    assertEquals(6, batch.count);

    // With a clip set and the texture removed, draw must add nothing, so the count asserted below
    // stays at the 6 from the first draw.
    SpriteBase.setClip(0, 0, 100, 100);
    try {
      sprite.setTexture(null);
      sprite.draw();
    } finally {
      SpriteBase.disableClip();
    }
    assertEquals(6, batch.count);
  }

  @Test
  public void aFilledRectangleCountsItsSixVerticesOnce() {
    Robolectric.setupActivity(HostActivity.class);
    Engine.create(null);
    new GameCanvas();
    GlRenderer gpu = new GlRenderer();
    gpu.createContext();
    // The renderer's gl field is set from the new context so that SpriteCache and SpriteMesh.emit
    // reach a working GL object.
    GlRenderer.getInstance().gl = (gl.GlStateApi) gpu.context.getGl();
    new SpriteCache();
    SpriteMesh rect = new SpriteMesh();
    rect.setBounds(1, 2, 3, 4);
    rect.emit();
    assertEquals(6, SpriteCache.batches[0].count);
  }

  @Test
  public void aLayerClippedAtTheMapsFarEdgesKeepsItsOrigin() {
    GameState.setScene(new LevelLoader(), 0);
    LevelLoader.width = 4;
    LevelLoader.height = 3;
    Menu.tileset = new TileSplitter();
    Menu.tileset.sprites = new TileSprite[12];
    short[] data = new short[12];
    for (int i = 0; i < 12; i++) {
      Menu.tileset.sprites[i] = new TileSprite();
      data[i] = (short) (i + 1);
    }
    // Columns 0-5 and rows 0-4 asked for; the map ends at column 3 and row 2.
    new Menu().drawTileLayer(null, 10, 20, 0, 0, 5, 4, data, null);
    // Positions are read as fixed point with 16 fraction bits; the whole-pixel part is taken with
    // >> 16.
    assertEquals(10, Menu.tileset.sprites[0].fixedX >> 16);
    assertEquals(20, Menu.tileset.sprites[0].fixedY >> 16);
    // Sprite 11 is the last cell of the 4 x 3 map, at column 3 and row 2. With a 24-pixel step it
    // lands at 10 + 72 = 82 and 20 + 48 = 68, so the clipped request still starts at the layer's
    // origin.
    assertEquals(10 + 3 * 24, Menu.tileset.sprites[11].fixedX >> 16);
    assertEquals(20 + 2 * 24, Menu.tileset.sprites[11].fixedY >> 16);
    // Menu.tileset is static and is cleared so that later tests do not draw with these sprites.
    Menu.tileset = null;
  }
}
