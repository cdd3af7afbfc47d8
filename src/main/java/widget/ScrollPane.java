package widget;

/**
 * A scrolling part of a screen. It lies viewportHeight pixels down and is laid out to a width and
 * height. A locked one takes keys and pointer itself, so its subclass does nothing with them.
 */
public abstract class ScrollPane {
  public interface Listener {
    void onSelected(Component component, ScrollPane source);
  }

  public Listener listener;
  public boolean scrollToFocus;
  public boolean locked;
  public int viewportHeight;
  public int scrollOffset;
  public int scrollDelay;
  public int contentHeight;
  private int width, height;

  public abstract void handleKey(int key);

  /**
   * Up, down, left, right and fire as xyzApplication maps them (-1 to -5) give the game actions
   * 1, 6, 2, 5 and 8; other keys give 0.
   */
  public int getGameAction(int key) {
    switch (key) {
      case -1: return 1;
      case -2: return 6;
      case -3: return 2;
      case -4: return 5;
      case -5: return 8;
    }
    return 0;
  }

  public boolean handleAction(int action) { return locked; }

  public boolean pointerPressed(int x, int y) { return locked; }

  public boolean pointerReleased(int x, int y) { return locked; }

  /**
   * Has the host show a new frame.
   */
  public void invalidate() {
    if (Engine.gfx!=null) Engine.gfx.resume();
  }

  public void onChildRemoved(Component component) { invalidate(); }

  protected abstract void paint(Graphics g);

  public int getWidth() { return width; }
  public int getHeight() { return height; }

  public void layout(int vpWidth, int vpHeight) {
    width = vpWidth;
    height = vpHeight;
    invalidate();
  }
}
