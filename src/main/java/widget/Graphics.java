package widget;

/**
 * What a frame is drawn with, in pixels. The game gives the host the one that draws on its screen
 * (Engine.gfx.setGraphics). Anchors as in MIDP: 1 centres and 8 right-aligns horizontally, 2
 * centres and 32 bottom-aligns vertically.
 */
public abstract class Graphics {
  private Font font = Font.getFont(0);

  public Font getFont() { return font; }

  public abstract void setColor(int rgb);
  public abstract void fillRect(int x, int y, int width, int height);
  public abstract void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3);
  public abstract void drawString(String str, int x, int y, int anchor);
  public abstract void drawImage(Image img, int x, int y, int anchor);
  public abstract void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha);
  public abstract void setClip(int x, int y, int width, int height);
  public abstract void clipRect(int x, int y, int width, int height);
}
