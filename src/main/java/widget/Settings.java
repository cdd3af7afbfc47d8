package widget;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The view EGL draws the game into. ready follows what Android reports of its surface; requested
 * is set by EGL when it asks for that surface. initialized tells whether one was made since the
 * activity began.
 */
public class Settings extends SurfaceView implements SurfaceHolder.Callback {
  public static boolean initialized;
  public volatile boolean requested;
  public volatile boolean ready;

  public Settings(Context context) {
    super(context);
    getHolder().addCallback(this);
    initialized = true;
  }

  public void surfaceCreated(SurfaceHolder holder) { ready = true; }

  /**
   * The host takes the surface's size and shows a frame in it.
   */
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    Engine.gfx.width = width;
    Engine.gfx.height = height;
    Engine.gfx.resume();
  }

  public void surfaceDestroyed(SurfaceHolder holder) { ready = false; }
}
