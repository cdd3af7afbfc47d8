/*
 * Checks how BaseActivity resizes the Engine on configuration changes. setUp starts HostActivity,
 * creates an Engine with an empty game Widget, and installs a known Graphics. With a free
 * orientation, a landscape configuration swaps the engine to wide and drops its graphics. With a
 * locked orientation, the width, the lock and the same Graphics are kept.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import widget.BlankGraphics;
import widget.Engine;
import widget.Graphics;
import widget.Widget;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
  private HostActivity activity;
  private final Graphics frame = new BlankGraphics();

  @Before
  public void setUp() {
    activity = Robolectric.setupActivity(HostActivity.class);
    // Engine.instance is cleared before create so that each test works with a newly created
    // Engine.
    Engine.instance = null;
    Engine.create(null).setGame(new Widget() {
      protected void paint(Graphics g) { }
    });
    // The main looper is idled to run work the activity and engine posted, before the Graphics is
    // installed.
    shadowOf(Looper.getMainLooper()).idle();
    // A known Graphics object lets the tests tell whether the engine kept it (assertSame) or
    // dropped it (assertNull).
    Engine.gfx.setGraphics(frame);
  }

  @Test
  public void freeOrientationResizesTheEngineToTheDisplay() {
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    assertTrue(Engine.gfx.width < Engine.gfx.height);
    // The "land" qualifier makes the resources' configuration report landscape, which is passed to
    // onConfigurationChanged as Android would pass it.
    RuntimeEnvironment.setQualifiers("land");
    activity.onConfigurationChanged(activity.getResources().getConfiguration());
    assertTrue(BaseActivity.landscape);
    assertTrue(Engine.gfx.width > Engine.gfx.height);
    assertNull(Engine.gfx.task.getGraphics());
  }

  @Test
  public void lockedOrientationKeepsTheEngineAndItsLock() {
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    int width = Engine.gfx.width;
    // A copy of the configuration is changed to portrait, leaving the activity's own configuration
    // untouched.
    Configuration config = new Configuration(activity.getResources().getConfiguration());
    config.orientation = Configuration.ORIENTATION_PORTRAIT;
    activity.onConfigurationChanged(config);
    assertTrue(BaseActivity.landscape);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    assertEquals(width, Engine.gfx.width);
    assertSame(frame, Engine.gfx.task.getGraphics());
  }
}
