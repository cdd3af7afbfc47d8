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
   * Null until the game gives the host its Graphics, and again after a resize dropped it.
   */
  public Graphics getGraphics() { return graphics; }

  public void run() {
    busy = true;
    if (!paused && graphics!=null) Engine.canvas.paint(graphics);
    Engine.gfx.getView().postInvalidate();
    busy = false;
  }
}
