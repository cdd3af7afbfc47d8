package widget;

import android.app.Activity;
import android.view.Display;

import app.AppController;

/**
 * Shows one widget at a time on the activity and sends it the input. gfx and holder are the same
 * host.
 */
public class Engine {
  public static Screen gfx;
  public static Screen holder;
  public static Widget canvas;
  public static Engine instance;
  public static Engine display;

  public Engine() { }

  /**
   * Makes the engine and its view host for the running activity once; later calls return it.
   */
  public static Engine create(AppController controller) {
    if (instance==null) {
      Display disp = AppController.activity.getWindowManager().getDefaultDisplay();
      gfx = holder = new Screen(AppController.activity, disp.getWidth(), disp.getHeight());
      instance = display = new Engine();
    }
    return instance;
  }

  /**
   * The game gets the input from now on, and its view is put on the activity.
   */
  public void setGame(Widget game) {
    canvas = game;
    final Activity activity = AppController.activity;
    activity.runOnUiThread(new Runnable() {
      public void run() { activity.setContentView(gfx.getView()); }
    });
  }
}
