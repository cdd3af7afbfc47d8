package Norlania.FurryLegends;

import widget.Image;

/**
 * Like TileSplitter, but narrows each tile to the columns holding non-transparent pixels.
 */
public class TrimmedTileSplitter 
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
	
	/**
	 * Requires a successful loadImage; pixels is null afterwards.
	 */
	public void splitTrimmed( int twidth, int theight ) 
	{
		columns = imageWidth / twidth;
		rows    = imageHeight / theight;
		
		tileWidth  = twidth;
		tileHeight = theight;
		
		int imgIndex = 0;
		int tileIndex = 0;
		
		tiles = new Texture[ columns * rows ];
		sprites = new TileSprite[ columns * rows ];
		
		// Trimmed copy operation variables. . .
		int realY = 0;
		int realIndex = 0;
		int minX = 0;
		int maxX = 0;
		
		int[] trimmedCopy = null;
		
		// Get the transparent pixel. . .
		int transparentPixel = pixels[ 0 ];
		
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
				
				// Reset local variables . . .
				minX = imageWidth;
				maxX = 0;
				
				// Be sure to copy from the image to every tile . . .
				for ( int y = theight - 1; y >= 0; y-- ) 
				{
					realY = j * theight + y;
					
					for ( int x = twidth - 1; x >= 0; x-- ) 
					{
						// Track the horizontal extent of non-transparent pixels . . .
						if ( transparentPixel != pixels[ k * twidth + x + realY * imageWidth ] ) 
						{
						  if ( x < minX ) 
						  {
							 minX = x;
						  }
						  
						  if ( x > maxX ) 
						  {
							 maxX = x;
						  }
						}
				
						// Calculate array index for image data . . .
						imgIndex = k * twidth + x + realY * imageWidth;
						
						// Copy the image data to the tile. . .
						tiles[ tileIndex ].pixels[ y * twidth + x ] = pixels[ imgIndex ];
					}
				}
				
				// E.g. opaque columns 3 through 10 give 8.
				int trimWidth = maxX - minX + 1;
				
				// A fully transparent tile keeps its full-width copy.
				if ( trimWidth > 0 && minX >= 0 ) 
				{
				  // Create a new array to store the image data . . .
				  trimmedCopy = new int[ trimWidth * theight ];
				  
				  // Fill the array with image data . . .
				  for ( int y = theight - 1; y >= 0; y-- ) 
				  {
					 for ( int x = trimWidth - 1; x >= 0; x-- ) 
					 {
						realIndex = y * trimWidth + x;
						trimmedCopy[ realIndex ] = tiles[ tileIndex ].pixels[ x + minX + y * twidth ];
					}
				  }
				  
				  // Adjust the tile to the new width . . .
				  tiles[ tileIndex ].right = trimWidth;
				  
				  // Set the trimmed image data . . .
				  tiles[ tileIndex ].pixels = trimmedCopy;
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
