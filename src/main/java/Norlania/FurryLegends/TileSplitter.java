/*
 * Cuts an image into a grid of equal tiles, each a Texture with its own pixel copy plus a
 * TileSprite. loadImage must run first to fill pixels and the image size. split consumes them and
 * frees the full image, and releaseTiles later drops each tile's pixels while keeping the Texture
 * objects.
 */
package Norlania.FurryLegends;

import widget.Image;

public class TileSplitter 
{
	public int columns;
	public int rows;
	
	public int tileWidth;
	public int tileHeight;
	
	public int imageWidth;
	public int imageHeight;
	
	public Texture[] tiles;
	public TileSprite[] sprites;
	public int[] pixels;
	
	public int imageId = -1;
	
	public void releaseTiles() 
	{
		if ( tiles != null ) 
		{
			for ( int i = 0; i < tiles.length; i++ ) 
			{
				tiles[i].pixels = null;
			}
		}
	}
	
	public void split( int twidth, int theight ) 
	{
		// Integer division ignores leftover edge pixels: a 100 by 50 image cut into 24 by 24 tiles
		// gives 4 columns, 2 rows and 8 tiles.
		columns = imageWidth / twidth;
		rows    = imageHeight / theight;
		
		tileWidth  = twidth;
		tileHeight = theight;
		
		int imgIndex = 0;
		int tileIndex = 0;
		
		tiles = new Texture[ columns * rows ];
		sprites = new TileSprite[ columns * rows ];
		
		// Loop rows and columns . . .
		for ( int j = 0; j < rows; j++ ) 
		{
			for ( int k = 0; k < columns; k++ ) 
			{
				tileIndex = ( columns * j ) + k;
				
				tiles[ tileIndex ] = new Texture();
				tiles[ tileIndex ].right   = twidth;
				tiles[ tileIndex ].bottom  = theight;
				tiles[ tileIndex ].pixels  = new int[ twidth * theight ];
				tiles[ tileIndex ].imageId = imageId;
				
				sprites[ tileIndex ] = new TileSprite();
				
				// Be sure to copy from the image to every tile . . .
				for ( int y = theight - 1; y >= 0; y-- ) 
				{
					for ( int x = twidth - 1; x >= 0; x-- ) 
					{
						// Tile (k, j) starts at image pixel (k * twidth, j * theight), and tiles
						// are stored row by row.
						imgIndex = ( j * theight + y ) * imageWidth + ( k * twidth + x );
						tiles[ tileIndex ].pixels[ y * twidth + x ] = pixels[imgIndex];
					}
				}
			}
		}
		
		// Clean up the image pixels . . .
		pixels = null;
	}
	
	public boolean loadImage( GameCanvas context, int id ) 
	{
		// Return status
		boolean status = true;
		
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
			imageWidth  = image.getWidth();
			imageHeight = image.getHeight();
			
			// Get to the image pixels . . .
			pixels = new int[ imageWidth * imageHeight ];
			image.getRGB( pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight );
		}
		
		return status;
	}
}
