package widget;

/**
 * What the engine shows and sends input to (the game's canvas). Its size is the view host's. The
 * input callbacks do nothing until a subclass overrides them.
 */
public abstract class Widget {
  public Widget() { }

  protected abstract void paint(Graphics g);

  public int getWidth() { return Engine.gfx.width; }
  public int getHeight() { return Engine.gfx.height; }

  public void keyPressed(int keyCode) { }
  public void keyRepeated(int keyCode) { }
  public void keyReleased(int keyCode) { }
  public void pointerPressed(int x, int y) { }
  public void pointerReleased(int x, int y) { }
  public void pointerDragged(int x, int y) { }
}
