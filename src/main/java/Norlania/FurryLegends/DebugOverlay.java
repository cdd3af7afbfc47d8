/*
 * Keeps static debug state for the game screen and draws it on request. render tests bits of
 * overlayFlags and, for each bit that is set, draws one of four things: the canvas debug text, the
 * stored timings, the message slots or the collision boxes. startTimer and stopTimer record one
 * labelled interval at a time into timings, which the benchmark section lists. Text rows stack
 * downward through debugY, and reset restores every field to its starting value.
 */
package Norlania.FurryLegends;

import java.util.Enumeration;
import java.util.Hashtable;
import widget.Graphics;

public class DebugOverlay 
{
	/**
	 * Bit mask read by render: 0x80 is debug text, 0x20 timings, 0x10 messages and 0x40 collision
	 * boxes. The starting value 0x800 has none of these bits set, so nothing is drawn until the
	 * mask changes.
	 */
	public static int overlayFlags       = 0x00000800;
	
	// Profiling & Benchmarking stuff...
    public static SpriteMesh painter        = new SpriteMesh();
    /**
     * Maps each label to its last elapsed milliseconds as a Long, so timing a label again
     * overwrites the earlier value.
     */
    public static Hashtable timings	  = new Hashtable();
    public static long startTime         = 0L;
    public static String currentLabel    = null;
    
    // Debug messages...
    public static String[] messages      = new String[10];
    
    public static void reset()
    {
    	overlayFlags = 0x00000800;
    	painter    = new SpriteMesh();
    	timings	   = new Hashtable();
    	startTime  = 0L;
    	currentLabel = null;
    	messages   = new String[10];
    }
    
    public static void setMessage( int index, String message ) 
    {
    	// Index must be 0 to 9 for the ten-slot array; storing null hides that slot, since render
    	// skips null entries.
    	messages[index] = message; 
    }
    
    public static void startTimer( String label )
    {
    	// Make sure the last timer has stopped...
    	if ( currentLabel != null ) {
    		// Only one timer runs at a time, so starting a new one records the old interval first.
    		stopTimer();
    	}
    	
    	// Set data for the new timer...
    	currentLabel = label;
    	startTime = Clock.elapsedMillis();
    }
    
    public static long stopTimer()
    {
    	long stopTime = Clock.elapsedMillis();
    	// Must follow startTimer: with no label set the key is null, which Hashtable rejects with
    	// a NullPointerException.
    	timings.put( currentLabel, new Long( stopTime - startTime ) );
    	currentLabel = null;
    	
    	return stopTime - startTime;
    }
    
    public static void render(Graphics g) 
    {
    	// Overlay pages will draw over other information...
    	g.setColor( 0xFF0000 );
    	String page = null;
    	int debugY = 0;
    	
	    //////////////////////////////////////////////////
	    // DEBUG OVERLAY                                //
	    //////////////////////////////////////////////////
		if ( ( overlayFlags & 0x00000080 ) != 0 ) {
		   page = GameCanvas.getInstance().debugText;
		   
		   if ( page != null ) {
				GameCanvas.getInstance().drawText( g, page,
										0, debugY,
										20,
										GameCanvas.defaultFont	);
		   }
		}
		
	    //////////////////////////////////////////////////
	    // BENCHMARK OVERLAY                            //
	    //////////////////////////////////////////////////
        if ( ( overlayFlags & 0x00000020 ) != 0  ) {
            // Rows come out in the Hashtable's enumeration order, not the order the labels were
            // added. Each row steps down by the font height plus one pixel, e.g. 0, 13, 26 for a
            // 12-pixel font.
            Enumeration keys = timings.keys();
			Object currentKey;
			
        	while( keys.hasMoreElements() )
			{
				currentKey = keys.nextElement();
				g.setColor( 0xFFFFFF );
					GameCanvas.getInstance().drawText( g, currentKey.toString() + ": " + timings.get( currentKey ),
											0, debugY,	
											20,
											GameCanvas.defaultFont	);
				
				// Advance the offset for the next message . . .
				debugY = debugY + g.getFont().getHeight() + 1;
	        }
		}
		
	    //////////////////////////////////////////////////
	    // MESSAGE OVERLAY                              //
	    //////////////////////////////////////////////////
		if ( ( overlayFlags & 0x00000010 ) != 0 ) {
		   for ( int i = 0; i < messages.length; i++ )
		   {        	
				if ( messages[i] != null ) {
					g.setColor( 0xFFFFFF );
						GameCanvas.getInstance().drawText( g, messages[i],	
										0, debugY,
										20,
										GameCanvas.defaultFont	);
										
					// Advance the offset for the next message . . .
					debugY = debugY + g.getFont().getHeight() + 1;
				}
			}
		}
		
	    //////////////////////////////////////////////////
	    // COLLISION OVERLAY                            //
	    //////////////////////////////////////////////////
		if ( ( overlayFlags & 0x00000040 ) != 0 ) {
		   // collisionBoxes holds 15 boxes of five ints: left, top, right, bottom and a flag where
		   // zero means skip. For example 10, 20, 50, 60, 1 gives a 40 by 40 box at (10, 20).
		   for ( int i = 0; i < 15; i++ )
		   {        	
		        SpriteMesh.setColor( 0xFFFF00 );
				if ( GameCanvas.collisionBoxes != null && GameCanvas.collisionBoxes[ i*5 +4 ] != 0 ) {
					painter.setBounds( GameCanvas.collisionBoxes[ i*5  ],
										GameCanvas.collisionBoxes[ i*5 +1],	
										GameCanvas.collisionBoxes[ i*5 +2] - GameCanvas.collisionBoxes[i*5  ],
										GameCanvas.collisionBoxes[ i*5 +3] - GameCanvas.collisionBoxes[i*5 +1] );
										
					painter.emit();
				}
			}
		}
    }
}
