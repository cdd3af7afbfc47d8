/*
 * Plays frame-based sprite animations described by a FrameSet and draws the current frame through
 * a Renderable context, which supplies the screen offset and flip. setSequence and setFrame turn a
 * sequence and frame number into a sequenceIndex. nextFrame, driven by advance, steps frames by
 * their durations and then wraps or calls finish according to loopLimit and direction.
 * drawFrameParts walks the parts listed for sequenceIndex, and drawPart hands each one to a tile,
 * arc, line, box or outline drawer; each of these mirrors coordinates by the context flip. Type-15
 * marker parts are not drawn but can be read back with getMarkerPoint.
 */
package Norlania.FurryLegends;

import widget.Graphics;

/**
 * Animation Player Class
 */
public class AnimationPlayer {

    /**
     * frame is 0-based within the current sequence. A forward sequence restarts at loopLimit after
     * its last frame. A backward one wraps to its end on reaching loopLimit. A negative loopLimit
     * calls finish instead in both cases.
     */
    public int frame , frameCount , sequence , loopLimit ;
    
    public boolean forward ;
    
    /**
     * drawTile grows these to the largest tile width and height of the frame being drawn.
     * drawFrameParts resets them to 24 at the start of each frame.
     */
    public int boundsWidth , boundsHeight ;
    
    /**
     * frameTimer counts ticks spent on the current frame. sequenceIndex is the flags entry whose
     * parts make up that frame.
     */
    public int frameTimer, sequenceIndex ;

    public final byte    typeCode1 = 1 , typeCode3 = 3 , typeCode5 = 5 , typeCode7 = 7 , typeCode9 = 9 , typeCode11 = 11 , typeCode13 = 13, typeCode15 = 15;
    
    /**
     * drawBox and drawOutline share this drawer, fillDrawer draws lines and polygonDrawer draws
     * arcs. setBounds or buildPoints sets each one up right before its emit.
     */
    public SpriteMesh       outlineDrawer = new SpriteMesh() ;
    final public SpriteMesh fillDrawer    = new SpriteMesh( 0 , 2 );
    final public SpriteMesh polygonDrawer = new SpriteMesh( 5 , 10 );

    public FrameSet spriteData ;

    public Renderable context ;
    
    /**
     * Picks no sequence, so frameCount stays 0 and sequenceIndex stays 0 until setSequence runs.
     */
    public AnimationPlayer( FrameSet aniDesc , Renderable context ) {
        this.spriteData = aniDesc ;
        this.context = context ;
        this.boundsWidth    = 24 ;
        this.boundsHeight   = 24 ;
    }
    
    /**
     * After this the player must not be drawn, stepped or given a sequence, since all those paths
     * read spriteData or context.
     */
    public void release() {
        spriteData = null ;
        context    = null ;
    }
    
    public void setSequence(int index) {
        setSequence(index, true);
    }

    public void setSequence(int index, boolean forward) {
        this.sequence = index;
        this.forward = forward;
        int i = this.sequence << 1;
        // vertexX holds a [first, last] pair of global frame numbers per sequence. For example, a
        // pair 4, 7 gives frameCount 4.
        frameCount = (spriteData.vertexX[i + 1] - spriteData.vertexX[i]) + 1;
        // A backward sequence starts on its last frame. onInit runs after the frame is set, so an
        // override sees the new sequence.
        setFrame(forward ? 0 : frameCount - 1);
        onInit();
    }

    public void onInit() {
        // Override me
    }

    /**
     * nextFrame calls this when a sequence with a negative loopLimit runs off its end; the context
     * decides what ending means.
     */
    public void finish() {

        context.finish();
    }

    /**
     * Passing true draws parts at their stored positions plus the context offset. drawAt passes
     * false, which adds x and y in drawFrameParts and leaves the context offset out.
     */
    public void draw(Graphics g) {
        drawFrameParts(g, 0, 0, true );
    }

    public void drawAt(Graphics g, int x, int y) {
        drawFrameParts(g, x, y, false);
    }

    /**
     * Part type bits: bit 0 clear means a tile, bits 1-2 give the flip and bits 3-7 the tile
     * index. Example: 18 gives tile 2, flip 1. Odd types read arcs/filledBoxes with stride 5 and
     * lines/boxes with stride 3. Type 15 and unknown types draw nothing.
     */
    public void drawPart(Graphics graphics, int posX, int posY, int partId, byte partType, boolean ignoreOffset, int i) {
        // even part types are tiles
        if ((partType & 1) == 0) {
            // partType is a signed byte, so the 0xf8 mask also strips its sign extension before
            // the shift.
            drawTile( graphics , posX , posY , (byte)((partType & 0xf8) >> 3) , partId , (byte)((partType & 0x07) >> 1) , ignoreOffset , i );
            return;
        }
        // Each odd type indexes its own table with partId times the stride, so partId counts
        // entries, not ints.
        switch (partType) {
            case 1:
            case 3:
                drawArc(graphics, posX, posY, spriteData.arcs[partId * 5], spriteData.arcs[partId * 5 + 1], spriteData.arcs[partId * 5 + 2], spriteData.arcs[partId * 5 + 3], spriteData.arcs[partId * 5 + 4], (partType == 3), ignoreOffset);
                break;
            case 5:
                drawLine( graphics , posX , posY , spriteData.lines[partId * 3], spriteData.lines[partId * 3 + 1], spriteData.lines[partId * 3 + 2], ignoreOffset);
                break;
            case 7:
            case 9:
                drawOutline( graphics , posX , posY , spriteData.boxes[partId * 3], spriteData.boxes[partId * 3 + 1], spriteData.boxes[partId * 3 + 2], (partType == 9), ignoreOffset);
                break;
            case 11:
            case 13:
                drawBox( graphics , posX , posY , spriteData.filledBoxes[partId * 5], spriteData.filledBoxes[partId * 5 + 1], spriteData.filledBoxes[partId * 5 + 2], spriteData.filledBoxes[partId * 5 + 3], spriteData.filledBoxes[partId * 5 + 4], (partType == 13), ignoreOffset);
                break;
        }
    }
    
    public void drawTile( Graphics g , int posX , int posY , byte tileIndex , int partIndex , byte flipMode , boolean ignoreOffset , int i ) {
		// Draws only when the FrameSet has a model. frameDelay supplies four ints per part, read
		// here as offset x, offset y, width and height.
		if( spriteData.model != null ) {
			int idx = partIndex * 4;
			int ox = spriteData.frameDelay[idx++];
			int oy = spriteData.frameDelay[idx++];
			int w = spriteData.frameDelay[idx++];
			int h = spriteData.frameDelay[idx++];
			int modFlip = getFlip();
			// A part flip equal to the context flip cancels to none. Otherwise a zero flip on
			// either side leaves the other flip. Two different non-zero flips are rejected and
			// nothing is drawn.
			if(flipMode == modFlip) {
				flipMode = 0;
			} else {
				if(flipMode != 0 && modFlip != 0) {
					System.out.println( "FLIP H and FLIP V, cannot be used at a same time, use your own implementation" );
					return;
				}
				flipMode += modFlip;
			}
			// Mirrors the position about the origin by the context flip. For example, flip 1 with
			// posX 5 and w 10 gives -15, so the tile covers -15 to -5 instead of 5 to 15.
			if(modFlip == 1) {
				posX = -posX - w;
			} else if(modFlip == 2) {
				posY = -posY - h;
			}
			if( flipMode == 1 && spriteData.model != null ) {
				int mirroredX = spriteData.model.width - ox - ox ;
			} else if( flipMode == 2 && spriteData.model != null ) {
				int mirroredY = spriteData.model.height - h - oy ;
			}
			if(w > boundsWidth) {
				boundsWidth = w;
			}
			if(h > boundsHeight) {
				boundsHeight = h;
			}
			// A true value adds the context offset here; on the drawAt path, drawFrameParts has
			// already added the caller's position instead.
			if( ignoreOffset ) {
				posX = getOffsetX() + posX;
				posY = getOffsetY() + posY;
			}
			// A part flip of 3 with a context flip of 0 leaves flipMode at 3, which matches no
			// branch and draws nothing.
			if( flipMode == 0 ) {
				TileSprite sp = spriteData.model.sprites[ partIndex ] ;
				sp.setPosition( posX , posY );
				sp.flipH = false ;
				sp.flipV = false ;
				sp.draw() ;
			} else if( flipMode == 1 ) {
				TileSprite sp = spriteData.model.sprites[ partIndex ] ;
				sp.setPosition( posX , posY );
				sp.flipH = true ;
				sp.flipV = false ;
				sp.draw() ;
			} else if( flipMode == 2 ) {
				TileSprite sp = spriteData.model.sprites[ partIndex ] ;
				sp.setPosition( posX , posY );
				sp.flipH = false ;
				sp.flipV = true ;
				sp.draw() ;
			}
		}
    }

    public void drawFrameParts(Graphics graphics, int dx, int dy, boolean ignoreOffset) {
        // flags holds a [start, end) pair of frameIndex positions per entry. Each part in that
        // range takes four ints: partId, x, y and type.
        int i = spriteData.flags[sequenceIndex << 1];
        int end = spriteData.flags[(sequenceIndex << 1) + 1];
        
        // Reset here so the bounds reflect only this frame's tiles and are never below 24.
        boundsWidth = 24;
        boundsHeight = 24;
        for (int part = 0; i < end; part++) {
            int partId = spriteData.frameIndex[i++];
            int px , py ;
            if (ignoreOffset) {
                px = spriteData.frameIndex[i++];
                py = spriteData.frameIndex[i++];
            } else {
                px = spriteData.frameIndex[i++] + dx;
                py = spriteData.frameIndex[i++] + dy;
            }
            byte partType = (byte)spriteData.frameIndex[i++];
            SpriteCache.addMemory() ;
            drawPart(graphics, px, py, partId, partType, ignoreOffset , part );
        }
    }

    

    /**
     * z and q act as width and height, so a flip mirrors the box about the origin the same way
     * drawTile does.
     */
    public void drawBox(Graphics g, int x, int y, int z, int q, int w, int e, int c, boolean refill, boolean reOffset) {
        byte modifier = getFlip();
        if (modifier == 1) {
            x = -x - z;
        } else if (modifier == 2) {
            y = -y - q;
        }

        if (reOffset) {
            x = getOffsetX() + x;
            y = getOffsetY() + y;
        }        
        SpriteMesh.setColor( c ) ;
        if ( refill ) {
            outlineDrawer.setBounds( x, y, z, q);
            outlineDrawer.emit();
        } else {
            outlineDrawer.setBounds( x, y, z, q);
            outlineDrawer.emit();
        }
    }
    
    public void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color, boolean reOffset) {
        // Lines have no width to subtract, so mirroring just negates both endpoints.
        byte modifier = getFlip();
        if (modifier == 1) {
            x2 = -x2;            
            x1 = -x1;
        } else if (modifier == 2) {
            y1 = -y1;            
            y2 = -y2;
        }
        if (reOffset) {
            x1 = getOffsetX() + x1;
            x2 = getOffsetX() + x2;
            y1 = getOffsetY() + y1;
            y2 = getOffsetY() + y2;
		}
        
        SpriteMesh.setColor( color );
        fillDrawer.setBounds( x1 , y1 , x2 , y2 );
        fillDrawer.emit();
    }
    
    public void drawOutline(Graphics g, int x, int y, int z, int q, int c, boolean refill, boolean reOffset) {
        SpriteMesh.setColor( c );
        byte modifier = getFlip();
        if (modifier == 1) {
            x = -x - z;
        } else if (modifier == 2) {
            y = -y - q;
        }

        if (reOffset) {
            x = getOffsetX() + x;
            y = getOffsetY() + y;
        }

        // Without refill the box is drawn as four 1-pixel strips. The bottom and right strips sit
        // at y + q and x + z, so the outline spans z + 1 by q + 1 pixels.
        if ( refill ) {
            outlineDrawer.setBounds( x , y , z , q );
            outlineDrawer.emit();
        } else {
            outlineDrawer.setBounds( x , y , z , 1 );
            outlineDrawer.emit();
            outlineDrawer.setBounds( x , y + q , z , 1 );
            outlineDrawer.emit();
            outlineDrawer.setBounds( x , y , 1 , q );
            outlineDrawer.emit();
            outlineDrawer.setBounds( x + z , y , 1 , q );
            outlineDrawer.emit();
        }
    }

    public void drawArc(Graphics g, int x, int y, int x2, int y2, int x3, int y3, int c, boolean refill, boolean reOffset) {
        // x2 and y2 serve as width and height when mirroring the start point.
        byte modifier = getFlip();
        if (modifier == 1) {
            x = -x - x2;
        } else if (modifier == 2) {
            y = -y - y2;
        }

        if (reOffset) {
            x = getOffsetX() + x;
            y = getOffsetY() + y;
        }
        SpriteMesh.setColor( c );
        if ( refill ) { 
            polygonDrawer.buildPoints( x , y , x2 , x3 , y3 , 14 );
            polygonDrawer.emit();
        } else {
            polygonDrawer.buildPoints( x , y , x2 , x3 , y3 , 14 );
            polygonDrawer.emit();
        }
    }

    public int getSequence() {
        return sequence;
    }

    public void changeSequence(int sequence) {
        // Does nothing when the sequence is unchanged, so calling it every tick keeps the current
        // frame. A change also sets loopLimit to 0, so the new sequence loops from its first
        // frame.
        if (sequence != getSequence()) {
            setLoopLimit(0);
            setSequence(sequence , true );
        }
    }

    public int getFrameCount() {
        return frameCount;
    }

    /**
     * frames holds 4 ints per frame: [0] is the flags entry to draw and [1] the frame duration.
     * Resets the frame timer.
     */
    public void setFrame(int index) {
        frame = index;
        frameTimer = 0;
        int baseFrame = spriteData.vertexX[sequence << 1];
        int end = baseFrame + frame;
        // frames has 4 ints per global frame. For example, a sequence whose first frame is 4, at
        // frame 2, reads frames[24].
        sequenceIndex = spriteData.frames[end << 2];
    }

    public int getFrame() {
        return frame;
    }

    public void setLoopLimit(int limit) {
        loopLimit = limit;
    }

    /**
     * Mode 2 plays the current sequence backwards from the next step on, as setSequence(n, false)
     * does; any other mode plays it forwards. The frame is left where it is.
     */
    public void setMode(int mode) {
        forward = mode != 2;
    }

    /**
     * Runs nextFrame once per tick given.
     */
    public void advance(int ticks) {
        for (int i = 0; i < ticks; i++) {
            nextFrame();
        }
    }

    /**
     * This counts sequences (pairs in vertexX), not frames of the current sequence; use getFrameCount
     * for the latter.
     */
    public int getSequenceCount() {
        return spriteData.vertexX.length >>> 1;
    }
    
    /**
     * Returns the i-th (0-based) type-15 part of the current frame as {x, y, w, h}, with w and h
     * from markers and mirrored like other parts. Returns null if the frame has fewer markers.
     */
    public int[] getMarkerPoint( int i ) {
        // Walks the same part list as drawFrameParts but counts only type-15 parts. For those,
        // partId indexes markers in pairs.
        int n = spriteData.flags[ sequenceIndex <<1 ];
        int next = spriteData.flags[( sequenceIndex << 1 ) + 1 ];
        int off = -1 ;
        
        int[] res = new int[4];
        
        for( int j = n  ; j < next ;  ) {
            int idx = spriteData.frameIndex[  j++ ];
            int x   = spriteData.frameIndex[  j++ ];
            int y   = spriteData.frameIndex[  j++ ];
            int t   = (byte)spriteData.frameIndex[  j++ ];
            if( t == 15 ) {
                off++ ;
                if( off == i ) {
                    res[2] = spriteData.markers[ idx <<1 ] ;//w
                    res[3] = spriteData.markers[ ( idx <<1 ) + 1 ] ;//h
                    switch( getFlip() ) {
                        case 1 :
                            x = - x - res[2] ;
                            break;
                        
                        case 2 :
                            y = - y - res[3] ;
                            break ;
                    }
                    res[0] = x ;
                    res[1] = y ;
                    return res ;
                }
            }
        }
        return null ;
    }
    
    /**
     * Uses the same walk as getMarkerPoint, so valid indexes for it run from 0 to this count minus
     * 1.
     */
    public int countMarkers() {
        int c = 0 ;
        int n = spriteData.flags[ sequenceIndex <<1 ];
        int next = spriteData.flags[ ( sequenceIndex << 1 ) + 1 ];
        for( int j = n  ; j < next ; ) {
            // skip index and position, read the part type
            j += 3 ;
            int t   = (byte)spriteData.frameIndex[  j++ ];
            if( t == 15 ) {
                c++ ;
            }
        }
        return c ;
    }

    public void nextFrame() {
        int currentSequence = sequence << 1;
        int end = spriteData.vertexX[currentSequence];
        int currentFrame = end + frame;
        // For a duration d of at least 1, a frame reached by stepping lasts d ticks, because
        // setFrame zeroes frameTimer and the increment below makes it 1. A frame set directly
        // through setFrame lasts one tick longer.
        if (frameTimer < spriteData.frames[(currentFrame << 2) + 1]) {
            frameTimer++;
        } else {
            if (forward) {
                // Past the last frame, a negative loopLimit finishes. Otherwise frame becomes
                // loopLimit - 1, so setFrame lands on loopLimit. For example, loopLimit 0 restarts
                // at frame 0, and loopLimit frameCount - 1 holds the last frame.
                if (frame >= frameCount - 1) {
                    if (loopLimit < 0) {
                        finish();
                        return;
                    }
                    frame = loopLimit - 1;
                }
                setFrame(frame + 1);
            } else {
                // With a negative loopLimit, frame 0 finishes. Reaching loopLimit sets frame to
                // frameCount, so the step lands on the last frame; loopLimit 0 therefore wraps
                // from frame 0 to the end.
                if (loopLimit < 0 && frame == 0) {
                    finish();
                    return;
                }
                if (loopLimit >= 0 && frame == loopLimit) {
                    frame = frameCount;
                }
                setFrame(frame - 1);
            }

            frameTimer++;
        }
    }

    /**
     * Offset and flip are read from the context on every call, so they can change between frames.
     */
    public int getOffsetX() {
        return context.getOffsetX();
    }

    public int getOffsetY() {
        return context.getOffsetY();
    }

    public byte getFlip() {
        return context.getFlip();
    }
}
