package Norlania.FurryLegends;

/**
 * Static timing state plus small pixel, range and interpolation helpers. resetTimers restores the
 * initial field values.
 */
public final class Clock {
	public static long pausedMillis			=  0;
	public static long startMillis				=  0;
	public static boolean paused				= false;
	public static long pausedTicks				=  0;
	public static long pauseStartTicks			=  0;
	public static long tickCount				=  0;
	public static int timeScale				= GameCanvas.toPixels(1);
	
	public static int wrapValue(int value, int min, int max){

	    int result = value;
		// Java's % keeps the dividend's sign, hence the correction: wrapValue(-1, 0, 10) gives -1,
		// then 9. If max equals min this divides by zero.
		result = (result - min) % (max - min) + min;
		
	    if (result < min)	    	
	    	result += (max - (min));
	         
	    return (result);
	  }
	
	public static String formatTime(long time) {
		
		StringBuffer buffer = new StringBuffer();
        int t;
 
        // Hours are not wrapped: 90061000 ms formats as "25:01:01".
        t  = (int)(time/(1000*60*60));
        buffer.append(t);
        buffer.append(":");
 
        t = (int)(time/(1000*60)%60);
        if (t < 10)
            buffer.append(0);
        buffer.append(t);
        buffer.append(":");
 
        t = (int)(time/1000%60);
        if (t < 10)
            buffer.append(0);
        buffer.append(t);
        
        return buffer.toString();
    }
	
	public static void resetTimers() {
		
		pausedMillis			=  0;
		startMillis				=  0;
		paused					= false;
		pausedTicks				=  0;
		pauseStartTicks			=  0;
		tickCount				=  0;
		timeScale				= GameCanvas.toPixels(1);
	}
	
    /**
     * Changes pixels that are not fully transparent to the given alpha level
     * (at least 10)
     * @param pixels the pixels to change
     * @param alpha the new alpha level
     */
	public static void setAlpha (int[] pixels, int alpha) {
				
		if (alpha < 10)
			alpha = 10;
							
		for (int i = 0; i < pixels.length; i++)
			if ((pixels[i] & 0xff000000) != 0) {
							
				pixels[i] &= 0x00ffffff;
				pixels[i] |= alpha << 24;
			}
	}
	
	public static void fillPixels (int[] pixels, int alpha, int rgb) {
		
		// rgb must fit in 24 bits or it spills into the alpha byte.
		int pixel = alpha << 24 | rgb;

		for (int i = 0; i < pixels.length; i++)
			pixels[i] = pixel;
	}
	
	/**
	 * Checks whether two 1D ranges overlap
	 * @param a start of the first range
	 * @param a1 end of the first range
	 * @param b start of the second range
	 * @param b1 end of the second range
	 * @return	 true if the ranges overlap; otherwise, false
	 */
	public static boolean inRange (int a, int a1, int b, int b1) {

		// Inclusive, so ranges that only touch at an end count as overlapping.
		return (a1 >= b) && (a <= b1);
	}

	/**
	 * Checks whether two 2D ranges overlap
	 * @param ax left edge of the first range
	 * @param ay top edge of the first range
	 * @param awidth width of the first range
	 * @param aheight height of the first range
	 * @param bx left edge of the second range
	 * @param by top edge of the second range
	 * @param bwidth width of the second range
	 * @param bheight height of the second range
	 * @return	true if the ranges overlap; otherwise, false
	 */
	public static boolean overlaps (int ax, int ay, int awidth, int aheight, int bx, int by, int bwidth, int bheight) {
	
		return inRange(ax, ax + awidth, bx, bx + bwidth) && inRange(ay, ay + aheight, by, by + bheight);
	}
	
	public static int interpolate(int start, int end, int ticks) {

		if (ticks < 0)
			return start;

		// The result moves linearly from start to end. A
		// quarter of timeScale gives a quarter of the way.
		if (ticks >= timeScale)
			return end;

		return (int) ((long) (end - start) * ticks / timeScale) + start;
	}		
	
	public static void stopTimer() {
		
		// Stops the play clock (GameState stops it when play stops); repeated stops are ignored.
		if (!paused) {
			
			paused = true;
			startMillis = System.currentTimeMillis();
			pauseStartTicks = tickCount;
		}
	}
	
	public static void startTimer() {
		
		if (paused) {
			
			paused = false;
			pausedMillis += (System.currentTimeMillis() - startMillis);
			// Each stop/start pair adds that pause's milliseconds and ticks to the totals that
			// elapsedMillis and elapsedTicks leave out.
			pausedTicks += (tickCount - pauseStartTicks);
		}
	}
	
	public static long elapsedMillis() {
		return System.currentTimeMillis() - pausedMillis;
	}

	public static long elapsedTicks() {
		return (tickCount - pausedTicks) ;
	}
}
