package widget;

import java.util.ArrayList;

/**
 * Breaks text into lines no wider than a width.
 */
public class BodyList {
  /**
   * With words set a line ends after the last space that fits, else after the last character
   * that fits. Every line holds at least one character; empty text gives one empty line.
   */
  public static String[] wrap(String text, int font, int width, boolean words) {
    Font f = Font.getFont(font);
    ArrayList lines = new ArrayList();
    int start = 0;
    do {
      int end = Math.min(start+1, text.length());
      while (end<text.length() && f.stringWidth(text.substring(start, end+1))<=width) end++;
      if (words && end<text.length()) {
        int space = text.lastIndexOf(' ', end);
        if (space>start) end = space+1;
      }
      lines.add(text.substring(start, end));
      start = end;
    } while (start<text.length());
    return (String[]) lines.toArray(new String[lines.size()]);
  }
}
