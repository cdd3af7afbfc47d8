package widget;

/**
 * One entry of a list, drawn as its wrapped lines. It remembers where it was last drawn, which is
 * where a pointer finds it.
 */
public class Item extends Component {
  public boolean highlighted;
  public boolean selected;
  public String[] lines;
  private int x, y, width, height;

  public Item(String text, int font, int indent) { super(text, font, indent); }

  public boolean contains(int px, int py) {
    return px>=x && px<x+width && py>=y && py<y+height;
  }

  /**
   * Draws a bar behind a highlighted item; where items are selected (modes 1 and 2) a square
   * before the text marks a selected one. Returns the height drawn.
   */
  public int paint(Graphics g, int x, int y, int w, int selectMode) {
    int lineHeight = Font.getFont(font).getHeight();
    this.x = x;
    this.y = y;
    width = w;
    height = lineHeight*lines.length;
    if (highlighted) {
      g.setColor(0x0000ff);
      g.fillRect(x, y, w, height);
    }
    g.setColor(0);
    int left = x+indent;
    if (selectMode==1 || selectMode==2) {
      if (selected) g.fillRect(left, y+lineHeight/4, lineHeight/2, lineHeight/2);
      left += lineHeight;
    }
    for (int i = 0; i<lines.length; i++) g.drawString(lines[i], left, y+i*lineHeight, 20);
    return height;
  }
}
