/*
 * Checks that a GameCanvas attached to a new Engine has no frame until one is set on Engine.gfx.
 * It then checks that drawFrame hands that frame to the view: once the main looper runs, the
 * graphics are no longer busy and the view was invalidated.
 */
package view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import app.HostActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import widget.BlankGraphics;
import widget.Engine;
import widget.Graphics;

@RunWith(RobolectricTestRunner.class)
public class GameCanvasTest {
  @Test
  public void drawFrameHandsTheFrameToTheViewHost() {
    Robolectric.setupActivity(HostActivity.class);
    Engine.instance = null;
    GameCanvas game = new GameCanvas(false) { };
    Engine.create(null).setGame(game);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(game.getFrame());
    Graphics frame = new BlankGraphics();
    Engine.gfx.setGraphics(frame);
    assertSame(frame, game.getFrame());
    View view = Engine.gfx.getView();
    // Resets the flag so the later check sees only the invalidation caused by drawFrame.
    shadowOf(view).clearWasInvalidated();
    game.drawFrame(0, 0, game.getWidth(), game.getHeight());
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(Engine.gfx.isBusy());
    assertTrue(shadowOf(view).wasInvalidated());
  }
}
