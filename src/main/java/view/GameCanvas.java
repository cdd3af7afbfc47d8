/*
 * Widget that draws through the Engine graphics task. Each frame pauses the task, resumes the
 * engine, and spins until the task is no longer busy. paint and repaint both lead to drawFrame
 * over the whole widget.
 */
package view;

import widget.Engine;
import widget.Graphics;
import widget.Task;
import widget.Widget;

public abstract class GameCanvas extends Widget {
  protected GameCanvas(boolean suppressKeyEvents) { }
  public void drawFrame(int x, int y, int width, int height) {
    Task task = Engine.gfx.task;
    if (task!=null) {
      task.setPaused(true);
      Engine.gfx.resume();
      // Any exception while waiting is ignored and the frame simply returns.
      try { while (task.isBusy()) Thread.yield(); }
      catch (Exception ex) { }
    }
  }
  
  @Override
  public void paint(Graphics g) { repaint(); }
  public void repaint() { drawFrame(0, 0, getWidth(), getHeight()); }
  protected Graphics getFrame() {
    Graphics g = null;
    // Returns null when there is no task or getGraphics fails, after printing the stack trace.
    try { g = Engine.gfx.task.getGraphics(); }
    catch (Exception x) { x.printStackTrace(); }  
    return g;
  }
}
