package widget;

/**
 * A piece of text of a widget: its font style and how far it is indented.
 */
public class Component {
  public String text;
  public int font;
  public int indent;

  public Component(String text, int font, int indent) {
    this.text = text;
    this.font = font;
    this.indent = indent;
  }
}
