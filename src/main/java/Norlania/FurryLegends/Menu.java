/*
 * Selects the per-stage tileset, palette and sprite set from a static stageId; only 52, 53 and 54
 * are matched, and other ids give null or -1. It also draws a tile map in 24-pixel cells.
 * drawTileLayer paints each visible cell from the tileset or as a loop effect, and an optional
 * second pass paints fixed-effect overlays on top. stageId is static, so setStageId on any
 * instance affects all instances. loadTileset must run before drawTileLayer meets a positive tile.
 */
package Norlania.FurryLegends;

import widget.Graphics;

public class Menu {
	public static TileSplitter tileset ;
	public static int  stageId ;
	
	/**
	 * getPalette returns these for stages 52, 53 and 54 in that order, and getPaletteIndex gives
	 * the matching 0, 1 or 2.
	 */
	public final static int[] paletteA = { 46 , -1 , -1 , 0x00FFFDD9, 0x00B09677, 0x0094715F };
	public final static int[] paletteB = { 47    , -1 , -1 , 0x00E29927, 0x00493843, 0x00362E32 };
	public final static int[] paletteC = { 48   , -1 , -1 , 0x00DFD1BF, 0x008C9D9E, 0x00939D92 };
	
	public static void reset() {
		tileset = null ;
		stageId = 0 ;
	} 
	
	public static void unload() {
		if( Menu.tileset != null ) {
			SpriteCache.getInstance().releaseTile( tileset );
			Menu.tileset = null ;
		}        
	}
	
    public static int[] getPalette() {
		switch( stageId ) {
			case 52:
				return paletteA ;
			case 53:
				return paletteB ;
			case 54:
				return paletteC ;
		}
		return null ;
    }
	
	public static int getSpriteId() {
		switch( stageId ) {
			case 52:
				return 215 ;
			case 53:
				return 217 ;
			case 54:
				return 216 ;
		}
		return - 1 ;		
	}
	
    public static int getPaletteIndex() {
		switch( stageId ) {
			case 52:
				return 0 ;
			case 53:
				return 1 ;
			case 54:
				return 2 ;
		}
		return - 1 ;		
	}
    
    public void setStageId( int id ) {
        stageId = id ;
    }
    
    public void drawOverlay(Graphics g, int x, int y, int flag) {
        if( flag != 0 ) {
            Cache.drawFixedEffect( g , x , y , flag );
        }        
    }

    /**
     * data and flags are row-major, with the scene width as row length. sx to ex and sy to ey are
     * inclusive cell ranges, and tx, ty is the pixel position of cell (sx, sy).
     */
    public void drawTileLayer(Graphics g, int tx, int ty, int sx, int sy, int ex, int ey, short[] data, byte[] flags ) {
        int cy , scy , ecy , cx ;
        int cols = GameState.getScene().getWidth() ;
        int rows = GameState.getScene().getHeight() ;
        
        // Clipped leading tiles move the pixel origin by 24 per tile: sx=-2 adds 48 to tx and
        // starts at column 0. Clipped trailing tiles leave the origin where it is.
        if( sx < 0 ) {
            tx += -sx * 24 ;
            sx = 0 ;
        }
        if( sy < 0 ) {
            ty += -sy * 24 ;
            sy = 0 ;
        }
        if( ex >= cols ) {
            ex = cols - 1 ;
        }
        if( ey >= rows ) {
            ey = rows - 1 ;
        }
        
        
        scy = sy * cols ;
        ecy = ey * cols ;
        cy = ty ;
        
        for( int i =  scy ; i <= ecy ; i += cols ) {
            cx = tx ;
            for( int j = sx ; j <= ex ; j++ ) {
                int tileId = data[ i + j ] ;
                // A negative value v draws loop effect -v - 1, so -1 is effect 0. Zero is empty,
                // and a positive v draws tileset sprite v - 1.
                if( tileId < 0 ) {
                    Cache.drawLoopEffect(g, cx, cy , - tileId - 1 );
                } else if( tileId != 0 ) {
                    tileId -= 1 ;
					
					TileSprite sp = tileset.sprites[ tileId ] ;
					sp.setPosition( cx , cy ) ;
					sp.draw() ;
                }
                cx += 24 ;
            }
            cy += 24 ;
        }
        // Overlays go in a second pass so they sit above every tile. ty is advanced per row here,
        // since cy is not used again, and a flag of 0 draws nothing.
        if( flags != null ) {
            for( int i =  scy ; i <= ecy ; i += cols ) {
                cx = tx ;
                for( int j = sx ; j <= ex ; j++ ) {
                    drawOverlay(g, cx, ty, flags[i + j]);
                    cx += 24 ;
                }
                ty += 24 ;
            }
        }
    }

    /**
     * Releases the previous tileset before loading so only one is held. The return value is always
     * 100.
     */
    public int loadTileset() {
        if( stageId != -1 ) {
            if( tileset != null ) {
                SpriteCache.getInstance().releaseTile( tileset );
                tileset = null ;
            }
            tileset = SpriteCache.getInstance().loadTile( stageId , false , 24 , 24 );
        }
        return 100 ;
    }
}
