package widget;

/**
 * Shows one frame each time it runs. A running task has the canvas paint the frame first; a paused
 * one shows what the game drew itself. Busy while a frame is being shown.
 */
public class Task implements Runnable {
  Graphics graphics;
  private volatile boolean paused;
  private volatile boolean busy;

  public void setPaused(boolean paused) { this.paused = paused; }

  public boolean isBusy() { return busy; }

  /**
   * A new Graphics is made when the host has none, e.g. after a resize dropped it.
   */
  public Graphics getGraphics() {
    if (graphics==null) graphics = new Graphics();
    return graphics;
  }

  public void run() {
    busy = true;
    if (!paused && Engine.canvas!=null) Engine.canvas.paint(getGraphics());
    Engine.gfx.getView().postInvalidate();
    busy = false;
  }
}
