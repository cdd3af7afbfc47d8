/*
 * Measures text with an Android Paint; each getFont call makes a new Font with its own Paint.
 */
package widget;

import android.graphics.Paint;

/**
 * Measures text. Style bit 1 is bold.
 */
public class Font {
  private final Paint paint = new Paint();

  public static Font getFont(int style) { return new Font(style); }

  public Font(int style) { paint.setFakeBoldText((style & 1)!=0); }

  public int getHeight() {
    Paint.FontMetricsInt m = paint.getFontMetricsInt();
    // The ascent is negative, so subtracting it adds the two parts into the full line height.
    return m.descent - m.ascent;
  }

  /**
   * Rounds up, so a width of 10.2 counts as 11.
   */
  public int stringWidth(String s) { return (int) Math.ceil(paint.measureText(s)); }
}
