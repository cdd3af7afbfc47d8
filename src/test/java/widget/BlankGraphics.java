package widget;

/**
 * A frame that keeps nothing drawn on it, for tests that only need one.
 */
public class BlankGraphics extends Graphics {
  public void setColor(int rgb) { }
  public void fillRect(int x, int y, int width, int height) { }
  public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { }
  public void drawString(String str, int x, int y, int anchor) { }
  public void drawImage(Image img, int x, int y, int anchor) { }
  public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) { }
  public void setClip(int x, int y, int width, int height) { }
  public void clipRect(int x, int y, int width, int height) { }
}
