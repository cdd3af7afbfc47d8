/*
 * Wraps an Android Bitmap, built from a stream or an ARGB array, and reads its pixels back into
 * int arrays.
 */
package widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * A decoded picture. Pixels are read as ARGB ints, as Bitmap.getPixels gives them.
 */
public class Image {
  public final Bitmap bitmap;

  public Image(Bitmap bitmap) { this.bitmap = bitmap; }

  public static Image createImage(InputStream in) throws IOException {
    Bitmap b = BitmapFactory.decodeStream(in);
    // decodeStream gives null for data it cannot decode, so this becomes an IOException.
    if (b==null) throw new IOException("not an image");
    return new Image(b);
  }

  /**
   * Without processAlpha every pixel is taken as opaque.
   */
  public static Image createRGBImage(int[] argb, int width, int height, boolean processAlpha) {
    Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // With processAlpha the caller's array is used as it is; otherwise a copy is made so that
    // array keeps its values.
    int[] px = argb;
    if (!processAlpha) {
      px = new int[width*height];
      // Setting the top byte to 0xff makes the pixel fully opaque, so 0x00112233 becomes
      // 0xff112233.
      for (int i = 0; i<px.length; i++) px[i] = argb[i] | 0xff000000;
    }
    b.setPixels(px, 0, width, 0, 0, width, height);
    return new Image(b);
  }

  public int getWidth() { return bitmap.getWidth(); }
  public int getHeight() { return bitmap.getHeight(); }

  public void getRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
    // Row r of the area goes to rgb[offset + r * scanlength].
    bitmap.getPixels(rgb, offset, scanlength, x, y, width, height);
  }
}
