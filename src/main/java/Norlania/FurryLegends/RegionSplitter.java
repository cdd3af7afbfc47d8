/*
 * Cuts rectangular regions out of one image into separate Texture tiles, each with a fresh
 * TileSprite. loadImage reads the image's ARGB pixels and its size. splitRegions then reads
 * regions as groups of four ints from the frameset's frameDelay array, so loadImage must come
 * first. Splitting frees the full-image pixels afterwards.
 */
package Norlania.FurryLegends;

import widget.Image;

public class RegionSplitter 
{
	public int width;
	public int height;
	
	public Texture[]  tiles;
	public TileSprite[] sprites;
	public int[] pixels;
	public FrameSet source;
	
	public int imageId = -1;
	
	public void releaseTiles() 
	{
		if ( tiles != null ) 
		{
			int i = tiles.length;
			while( --i >= 0 ) 
			{			
				tiles[i].pixels = null;
			}
		}
	}
	
	public boolean splitRegions( FrameSet frameset ) 
	{
		// Return status . . .
		boolean status = true;
		source = frameset;
		
		if ( source == null ) 
		{
			// A null frameset reports failure and drops any loaded pixels.
			status = false;
			pixels = null;
		}
		else 
		{
			// Local program variables . . .
			int x = 0;
			int y = 0;
			int w = 0;
			int h = 0;
			int dataIndex = 0;
			// Each region is stored as four values: x, y, width, height . . .
			int i = source.frameDelay.length >> 2;
			
			// Create necessary storage . . .
			tiles = new Texture[i];
			sprites = new TileSprite[i];
			
			while( --i >= 0 ) 
			{
				dataIndex = i << 2;
				x = source.frameDelay[ dataIndex ];
				y = source.frameDelay[ dataIndex + 1 ];
				w = source.frameDelay[ dataIndex + 2 ];
				h = source.frameDelay[ dataIndex + 3 ];
				
				if ( x < 0 ) 
				{
					x = 0;
				}
				
				if ( y < 0 ) 
				{
					y = 0;
				}
				
				// Clamps the corner into the image, then trims the size so the region ends at the
				// image edge: with width 100, x 90 and w 20, w becomes 20 - (110 - 100) = 10.
				if ( x > width - 1) 
				{
					x = width - 1;
				}
				
				if ( y > height - 1) 
				{
					y = height - 1;
				}
					
				if ( x + w > width - 1) 
				{
					w -= x + w - width;
				}
				
				if ( y + h > height - 1 ) 
				{
					h -= y + h - height;
				}
				
				tiles[i] = new Texture();
				tiles[i].right = w;
				tiles[i].bottom = h;
				tiles[i].pixels = new int[w * h];
				tiles[i].imageId = imageId;
				
				sprites[i] = new TileSprite();
				
				// Be sure to copy from the image to every tile . . .
				for ( int iy = h - 1; iy >= 0; iy-- ) 
				{
					for ( int ix = w - 1; ix >= 0; ix-- ) 
					{						
						// Row-major copy: tile row iy comes from image row y + iy, starting x
						// pixels in.
						tiles[i].pixels[ iy * w + ix ] = pixels[ x + ix + ( y + iy ) * width ];
					}
				}
			}
			
			pixels = null;
		}
		
		return status;
	}
	
	public boolean loadImage( GameCanvas context, int id ) 
	{
		// Return status
		boolean status = true;
		
		// Stored before the lookup so tiles made later carry this id.
		imageId = id;
		
		// Get the image from the resource manager . . .
		Image image = context.getImage( imageId );
		
		if ( image == null ) 
		{
			status = false;
		}
		else 
		{
			// Grab properties of the image . . .
			width  = image.getWidth();
			height = image.getHeight();
			
			// Get to the image pixels . . .
			pixels = new int[ width * height ];
			
			if ( pixels == null ) 
			{
				status = false;
			}
			else 
			{
				image.getRGB( pixels, 0, width, 0, 0, width, height );
			}
		}
		
		return status;
	}
}
