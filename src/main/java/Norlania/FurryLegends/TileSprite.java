package Norlania.FurryLegends;

/**
 * Sprite whose screen rectangle is kept in 16.16 fixed point and whose texture rectangle is scaled
 * per axis. draw() appends one quad of six vertices to the frame's batch.
 */
public class TileSprite extends SpriteBase 
{
    /**
     * Scratch copy of one tile's state, taken by draw() while cropping. It is shared by every
     * TileSprite, so only one clipped draw may be in progress at a time.
     */
    public static int savedTexLeft   = 0;
    public static int savedTexTop    = 0;
    public static int savedTexRight  = 0;
    public static int savedTexBottom = 0;
    public static int savedX         = 0;
    public static int savedY         = 0;
    public static int savedWidth     = 0;
    public static int savedHeight    = 0;

    /**
     * Always fixedX + fixedW and fixedY + fixedH, in the same fixed-point units; every setter
     * recomputes them.
     */
    public int right;
    public int bottom;
    /**
     * bounds.left + bounds.right and bounds.top + bounds.bottom, so bounds.right and bounds.bottom
     * hold sizes, not edges.
     */
    public int texRight;
    public int texBottom;
    
    public static void resetStatics()
    {
    	savedTexLeft   = 0;
	    savedTexTop    = 0;
	    savedTexRight  = 0;
	    savedTexBottom = 0;
	    savedX         = 0;
	    savedY         = 0;
	    savedWidth     = 0;
	    savedHeight    = 0;
    }
    
    @Override
    public void setPosition( int x, int y ) 
    {
	    // Pixels to 16.16 fixed point, e.g. x = 3 becomes 196608.
	    fixedX = (x << 16);
	    fixedY = (y << 16);
	    // Written as the third value of every vertex this sprite emits.
	    timestamp = SpriteCache.textureBytes;
	    
	    // Use axis-aligned box to re-calculate screen rectangle...
	    right  = fixedX + fixedW;
	    bottom = fixedY + fixedH;
    }
    
    @Override
    public void setTexture( Texture texture ) 
    {
	    this.frame = texture;
	    
	    // With a null frame the size and texture bounds keep their previous values; only the
	    // derived edges below are recomputed.
	    if ( frame != null ) {
	    	// frame.right and frame.bottom hold the frame's width and height, shifted to match
	    	// fixedX and fixedY.
	    	fixedW = frame.right << 16;
	    	fixedH = frame.bottom << 16;

	    	// 64 texture units per pixel horizontally and 128 vertically, e.g. left 5 becomes 320;
	    	// draw() divides by the same factors.
	    	bounds.left   = frame.left   * 64;
	    	bounds.top    = frame.top    * 128;
	    	bounds.right  = frame.right  * 64;
	    	bounds.bottom = frame.bottom * 128;
	    }
	    
	    // Use axis-aligned box to re-calculate screen rectangle...
	    right  = fixedX + fixedW;
	    bottom = fixedY + fixedH;
	    
	    // Use axis-aligned box to re-calculate texture bounds...
	    texRight  = bounds.left + bounds.right;
	    texBottom = bounds.top  + bounds.bottom;
    }
    
    @Override
    public void setBounds( int x, int y, int width, int height ) 
    {
	    fixedX = (x << 16);
	    fixedY = (y << 16);
	    fixedW = (width << 16);
	    fixedH = (height << 16);
	    timestamp = SpriteCache.textureBytes;
	    
	    // Use axis-aligned box to re-calculate screen rectangle...
	    right  = fixedX + fixedW;
	    bottom = fixedY + fixedH;
    }
    
    /**
     * Crops to the clip rectangle when clipping is on, appends the tile to its frame's batch, then
     * restores the uncropped state so crops never accumulate.
     */
    public final void draw() 
    {
	    int dx = 0;
	    int dy = 0;
	    int right_cropped = 0;
	    int bottom_cropped = 0;
	    
	    // Allow uncropped tiles to render directly...
	    if ( clipEnabled ) {
		    // Skip tiles lying entirely outside the clip rectangle, and frameless ones, which draw nothing...
		    if ( ( frame == null ) || ( right  <  clipX        ) ||
			    ( bottom <  clipY       ) ||
			    ( fixedX > clipX + clipW )  ||
			    ( fixedY > clipY + clipH ) ) {
			    // clipX, clipY, clipW and clipH are compared directly with fixedX, so they must be
			    // in the same 16.16 units.
			    return;
		    }
		    
		    // Save the tile state so it can be restored after drawing...
		    savedTexLeft = bounds.left;
		    savedTexTop = bounds.top;
		    savedTexRight = bounds.right;
		    savedTexBottom = bounds.bottom;
		    savedX = fixedX;
		    savedY = fixedY;
		    savedWidth = fixedW;
		    savedHeight = fixedH;
		    
		    // Texture origin relative to the frame...
		    // Offset of the tile's texture origin from the frame, in pixels; zero when bounds came
		    // straight from setTexture.
		    int baseTexLeft = (savedTexLeft / 64) - frame.left;
		    int baseTexTop = (savedTexTop / 128) - frame.top;
		    
		    // Correct tile position horizontally...
		    if ( fixedX < clipX ) {
		    	dx = clipX - fixedX;
		    	
		    	// Cancel if the entire tile is off-screen...
		    	if ( dx > fixedW ) {
		    		return;
		    	}
		    }
		    
		    // Correct tile position vertically...
		    if ( fixedY < clipY ) {
		    	dy = clipY - fixedY;
		    	
		    	// Cancel if the entire tile is off-screen...
		    	if ( dy > fixedH ) {
		    		return;
		    	}
		    }
		    
		    // Correct tile extent horizontally...
		    if ( right > clipX + clipW ) {
		    	right_cropped = right - ( clipX + clipW );
		    	
		    	// Cancel if the entire tile is off-screen...
		    	if ( right_cropped > fixedW ) {
		    		return;
		    	}
		    }
		    
		    // Correct tile extent vertically...
		    if ( bottom > clipY + clipH ) {
		    	bottom_cropped = bottom - ( clipY + clipH );
		    	
		    	// Cancel if the entire tile is off-screen...
		    	if ( bottom_cropped > fixedH ) {
		    		return;
		    	}
		    }
		    
		    // A tile remains; build cropped tile for rendering...
		    fixedX = fixedX + dx;
		    fixedY = fixedY + dy;
		    // A left or top crop moves the origin and shrinks the size; a right or bottom crop
		    // only shrinks the size.
		    fixedW = fixedW - dx;
		    fixedH = fixedH - dy;
		    fixedW = fixedW - right_cropped;
		    fixedH = fixedH - bottom_cropped;
		    
		    // Tile properties changed, re-calculate limits...
		    right  = fixedX + fixedW;
		    bottom = fixedY + fixedH;
		    
		    // Truncate fixed point values to integers for API arguments...
		    int clippedTexLeft = baseTexLeft + (dx >> 16);
		    int clippedTexTop = baseTexTop + (dy >> 16);
		    int clippedTexWidth = (fixedW >> 16);
		    int clippedTexHeight = (fixedH >> 16);
		    
		    // Set cropped UV positions in their original variables...
		    setRect( clippedTexLeft, clippedTexTop, clippedTexWidth, clippedTexHeight );
		    
		    // Recalculate the texture bounds based on revised rect...
		    texRight  = bounds.left + bounds.right;
		    texBottom = bounds.top  + bounds.bottom;
	    }
	    
	    if ( frame != null ) {
		    SpriteBatch  batch = frame.batch;
		    
		    if ( batch.capacity <  batch.requiredCount ) { 
		    	batch.grow();
		    }
		    
		    int[] lVerts   = batch.vertices;
		    int[] lIndices = batch.indices;
		    
		    // Three values (x, y, depth) per vertex, appended after the existing ones...
		    int index = batch.count * 3;
		    
		    // Top-left...
		    lVerts[index++] = fixedX;
		    lVerts[index++] = fixedY;
		    lVerts[index++] = timestamp;
		    
		    // Top-right...
		    lVerts[index++] = right;
		    lVerts[index++] = fixedY;
		    lVerts[index++] = timestamp;
		    
		    // Bottom-left...
		    lVerts[index++] = fixedX;
		    lVerts[index++] = bottom;
		    lVerts[index++] = timestamp;
		    
		    // Bottom-left...
		    lVerts[index++] = fixedX;
		    lVerts[index++] = bottom;
		    lVerts[index++] = timestamp;
		    
		    // Top-right...
		    lVerts[index++] = right;
		    lVerts[index++] = fixedY;
		    lVerts[index++] = timestamp;
		    
		    // Bottom-right...
		    lVerts[index++] = right;
		    lVerts[index++] = bottom;
		    lVerts[index++] = timestamp;
		    
		    // Two texture coordinates per vertex...
		    index = batch.count << 1;
		    
		    // Emit texture coordinates according to the flags...
		    if ( flipV || flipH ) {
			    // Maps the texture flipped both ways.
			    if ( flipV && flipH ) {
					lIndices[index++] = texRight;
					lIndices[index++] = texBottom;
					
					lIndices[index++] = bounds.left;
					lIndices[index++] = texBottom;
					
					lIndices[index++] = texRight;
					lIndices[index++] = bounds.top;
					
					lIndices[index++] = texRight;
					lIndices[index++] = bounds.top;
					
					lIndices[index++] = bounds.left;
					lIndices[index++] = texBottom;
					
					lIndices[index++] = bounds.left;
					lIndices[index++] = bounds.top;
			    }
			    
			    // Maps the texture flipped vertically.
			    else if ( flipV ) {
					lIndices[index++] = bounds.left;
					lIndices[index++] = texBottom;
					
					lIndices[index++] = texRight;
					lIndices[index++] = texBottom;
					
					lIndices[index++] = bounds.left;
					lIndices[index++] = bounds.top;
					
					lIndices[index++] = bounds.left;
					lIndices[index++] = bounds.top;
					
					lIndices[index++] = texRight;
					lIndices[index++] = texBottom;
					
					lIndices[index++] = texRight;
					lIndices[index++] = bounds.top;
			    }
			    
			    // Maps the texture flipped horizontally.
			    else if ( flipH ) {
					lIndices[index++] = texRight;
					lIndices[index++] = bounds.top;
					
					lIndices[index++] = bounds.left;
					lIndices[index++] = bounds.top;
					
					lIndices[index++] = texRight;
					lIndices[index++] = texBottom;
					
					lIndices[index++] = texRight;
					lIndices[index++] = texBottom;
					
					lIndices[index++] = bounds.left;
					lIndices[index++] = bounds.top;
					
					lIndices[index++] = bounds.left;
					lIndices[index++] = texBottom;
			    }
			}
				// Use default texture axis-aligned rectangles...
			else {
				lIndices[index++] = bounds.left;
				lIndices[index++] = bounds.top;
				
				lIndices[index++] = texRight;
				lIndices[index++] = bounds.top;
				
				lIndices[index++] = bounds.left;
				lIndices[index++] = texBottom;
				
				lIndices[index++] = bounds.left;
				lIndices[index++] = texBottom;
				
				lIndices[index++] = texRight;
				lIndices[index++] = bounds.top;
				
				lIndices[index++] = texRight;
				lIndices[index++] = texBottom;
			}
		    
		    // Counts vertices, six per tile.
		    batch.count += 6;
	    }
	    
		// Restore cropped tiles for next pass...
		if ( clipEnabled ) {
		    // Every early return above happens before anything is changed, so only a tile that
		    // reached the save step needs restoring.
		    bounds.left   = savedTexLeft;
		    bounds.top    = savedTexTop;
		    bounds.right  = savedTexRight;
		    bounds.bottom = savedTexBottom;
		    texRight      = bounds.left + bounds.right;
		    texBottom     = bounds.top  + bounds.bottom;
		    fixedX        = savedX;
		    fixedY        = savedY;
		    fixedW        = savedWidth;
		    fixedH        = savedHeight;
		    right         = fixedX + fixedW;
		    bottom        = fixedY + fixedH;
		}
    }
}
