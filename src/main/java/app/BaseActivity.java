/*
 * Base activity that registers itself in a static field, opens a full-screen window with no title,
 * and keeps the static orientation and landscape flags in step with the configuration. When the
 * requested orientation is free, a configuration change resizes the Engine graphics to the
 * display. When it is fixed to landscape (0) or portrait (1), the activity requests that
 * orientation again if the view's shape does not match it. Subclasses supply the readiness and
 * size hooks and onBegin, which runs on every onStart.
 */
package app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import widget.Engine;

import java.io.InputStream;

public abstract class BaseActivity extends Activity {
  public static BaseActivity instance;
  public static int orientation = -1;

  /**
   * Returns null when no raw resource matches the normalized name; otherwise returns a stream
   * opened by Resources.openRawResource.
   */
  public static InputStream openRaw(String name) {
    int id = AppController.getRawId(name);
    return
    id==0
    ? null
    : instance.getResources().openRawResource(id);
  }

  abstract public boolean isReady();
  abstract public boolean isRunning();
  abstract public boolean isSupported();
  abstract public int getMinWidth();
  abstract public int getMinHeight();
  abstract public void onBegin();

  public static boolean landscape = false;

  /**
   * Waits for the graphics to be idle, so that clearing and resizing never overlap with drawing.
   */
  public static void configureDisplay() {
    while (Engine.gfx.isBusy()) Thread.yield();
    // Only a free orientation follows the display size
    if (orientation==0 || orientation==1) return;
    Engine.gfx.setGraphics(null);
    Display disp =
    instance.getWindow().getWindowManager().
    getDefaultDisplay();
    Engine.gfx.setSize(disp.getWidth(),disp.getHeight());
  }

  @Override public void onConfigurationChanged(Configuration config) {
    // ActivityInfo uses 0 for landscape and 1 for portrait; any other value, such as -1 for
    // unspecified, counts as free.
    orientation = getRequestedOrientation();
    if (orientation!=0 && orientation!=1)
    {
      landscape = config.orientation==
      Configuration.ORIENTATION_LANDSCAPE;
      configureDisplay();
    }
    else
    {
      landscape = orientation==0;
      View view = Engine.gfx.getView();

      // The empty branch means the view already has the requested shape. For example, landscape
      // with an 800x480 view needs no change.
      if ((landscape && view.getWidth()>view.getHeight()) ||
          (!landscape && view.getWidth()<view.getHeight())) {
      }
      else {
        if (landscape) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
    }
    super.onConfigurationChanged(config);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before any content view is set, or requestWindowFeature
    // throws.
    getWindow().setFlags(
    WindowManager.LayoutParams.FLAG_FULLSCREEN,
    WindowManager.LayoutParams.FLAG_FULLSCREEN);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    requestWindowFeature(Window.FEATURE_PROGRESS);

    BaseActivity.instance = this;
    orientation = getRequestedOrientation();
    // Only an explicit landscape request sets the flag. Unspecified (-1) and portrait both leave
    // it false.
    landscape = orientation==
    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
  }

  @Override protected void onStart() {
    super.onStart();
    onBegin();
  }
}
