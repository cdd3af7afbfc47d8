/*
 * Holds an image's ARGB pixels row by row, with its size in the inherited right and bottom. load
 * fills them from GameCanvas by id, and unload drops the array.
 */
package Norlania.FurryLegends;

import widget.Image;

public class Texture extends Rect
{
  public int[] pixels;
  public int cacheIndex = -1;
  public int scale      = (1 << 16);
  public int imageId    = -1;
  public SpriteBatch batch;

  public void load( GameCanvas context, int id )
  {
	imageId = id;
	
	Image image = context.getImage( id );
	
	right  = image.getWidth();
	bottom = image.getHeight();

	pixels = new int[ right * bottom ];
	image.getRGB( pixels, 0, right, 0, 0, right, bottom );
  }
  
  public int[] getPixels()
  {
  	return pixels;
  }
  
  public void unload()
  {
  	pixels = null;
  	System.gc();
  }
  
  public int getImageId() { return imageId; }
}
