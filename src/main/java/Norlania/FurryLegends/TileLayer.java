/*
 * Static state for a background layer. initTiles loads the first identifier's image through
 * SpriteCache and records the view's size in 24-pixel tiles. renderTiles fills the screen with a
 * colour and repeats that image along the top, and release hands the textures back to SpriteCache.
 * drawTile passes an inner range of tiles to the menu's layer drawing, and reset and resetView
 * return the fields to zero or null.
 */
package Norlania.FurryLegends;

import widget.Graphics;

public final class TileLayer 
{
    // Composition manager...
    public static int columnCount = 0;
    public static int rowCount    = 0;
    
    // Texture data . . .
    public static int viewWidth  = 0;
    public static int viewHeight = 0;

    // Tile planes . . .
    public static Texture[] tiles    = null;
    public static int[] sheetIds     = null;
    
    public static TileSprite[] sprites = null;
    
    public static int[] heights = null;
    public static int[] widths  = null;
    public static boolean singleRow = false;
    
    public static int frameCount = 0;

	public final static SpriteMesh painter = new SpriteMesh(); // shared painter
    
    public static void reset()
    {
		columnCount = 0;
		rowCount    = 0;
		
		// Texture data . . .
		viewWidth  = 0;
		viewHeight = 0;

		// Tile planes . . .
		tiles    = null;
		sheetIds = null;
		
		sprites = null;
		
		heights = null;
		widths  = null;
		singleRow = false;
		frameCount = 0;
    }
    
    public static void initTiles( int width, int height, int[] tids )
    {
		resetView();
		
		// tids holds two halves of equal length: the first starts with the image id and the second
		// gives the sheetIds. For example {7, c} loads image 7 and stores c as sheetIds[0].
		frameCount = (tids.length >> 1);
		heights  = new int[frameCount];
		widths   = new int[frameCount];
		singleRow = false;
		
		// Transfer properties . . .
		viewWidth  = width;
		viewHeight = height;

		// Number of 24-pixel tiles covering the view . . .
		columnCount = viewWidth / 24;
		rowCount    = viewHeight / 24;

		// Allocate storage for identifiers . . .
		sheetIds = new int[ frameCount ];
		tiles = new Texture[ tids.length / 2 ];
		sprites = new TileSprite[tids.length / 2];
		for ( int i = 0; i < sprites.length; i++ ) {
			sprites[i] = new TileSprite();
		}
		
		// A two-entry identifier array describes a single tile frame . . .
		if ( tids.length - 1 == 1 ) 
		{
		  singleRow = true;
		}
		
		// Transfer identifiers . . .
		for ( int i = 0; i < frameCount; i++ ) 
		{
		    sheetIds[ i ] = tids[ frameCount + i ];
		}
		
		tiles[0] = SpriteCache.getInstance().loadImage( tids[0], false );
		
		sprites[0].setTexture( tiles[0] );
		heights[0] = tiles[0].bottom;
		widths[0]  = tiles[0].right;
		
    }
    
    public static void renderTiles( Graphics g ) 
    {
    	SpriteCache.addMemory();
    
		// Fill the background . . .
		SpriteMesh.setColor( sheetIds[0] );
	    painter.setBounds( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
		painter.emit();
		
		// Repeat the first tile across the screen width . . .
		for ( int jj = 0; jj < GameCanvas.screenWidth; jj += widths[0] ) 
		{
			sprites[0].setPosition( jj, 0 );
			sprites[0].draw();
		}
	}
    
    public static void drawTile( Graphics g, int tileX, int tileY,
								int x, int y, short[] map, byte[] layer )
    {
		// Starts one tile in, 24 pixels right and down, and stops one short of the view's column
		// and row counts.
		GameState.getMenu().drawTileLayer( g, x + 24, y + 24, tileX + 1, tileY + 1, tileX + columnCount - 1, rowCount + tileY - 1, map, layer );
    }
    
    public static void release()
    {
		if ( tiles != null ) 
		{	
			for ( int i = 0; i < tiles.length; i++ ) 
			{
				if ( tiles[i] != null ) 
				{
				  SpriteCache.getInstance().releaseImage( tiles[i] );
					sprites[i].setTexture( null );
				}
				
				tiles[i] = null;
			}
		}
    }
    
    public static void resetView() 
    {
		// Transfer properties . . .
		viewWidth  = 0;
		viewHeight = 0;

		columnCount = 0;
		rowCount    = 0;
    }
}
