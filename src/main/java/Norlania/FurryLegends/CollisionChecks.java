package Norlania.FurryLegends;

import java.util.Random;

/**
 * Angle, distance and overlap helpers. One full cycle is 6588397 angle units here.
 */
public class CollisionChecks {
	public static Random random;

	/**
	 * Normalizes angle by aligning it to the nearest full cycle
	 * 
	 * @param angle the input rotation angle
	 * @return an angle from 0 (inclusive) to 6588397 (exclusive)
	 */
	public static int wrapAngle(int angle) {

		// This loops instead of using %, so each cycle away costs one iteration. The result is
		// always in [0, 6588397).
		while (angle < 0)
			angle += 6588397;
		while (angle >= 6588397)
			angle -= 6588397;			
		return (angle);
	}

	/**
	 * Retrieves the approximate length of a vector 
	 * @param x the vector's x component
	 * @param y the vector's y component
	 * @return an approximation of the vector's Euclidean length
	 */
	public static int approxLength (int x, int y) {
		
		// Force positive components (as the data is symmetric)
		if (x < 0)
			x = -x;
		if (y < 0)
			y = -y;
		
		// As an optimization, handle the special case where one of the arguments is zero
		if (x == 0)
			x = y;
		else if (y != 0) {
			
			// Select the maximum between both values
			if (x < y) {
				int swap = x;
				x = y;
				y = swap;
			}
		
			// Estimate the hypotenuse
			y += (y >> 1);			
			// The larger component plus a scaled smaller one, using shifts: (400, 300) gives 504
			// against a true 500.
			x = x - (x >> 5) - (x >> 7) + (y >> 2) + (y >> 6);		
		}
	
		return x;
	}


	/**
	 * Gets the distance between two points.
	 * 
	 * @param a the first point
	 * @param b the second point
	 * @return the distance between points a and b, with the lower 10 bits cleared
	 */	
	public static int distance (FixedVector a, FixedVector b) {

		// Absolute differences of the coordinates
		int x = Math.abs(a.x - b.x);		
		int y = Math.abs(a.y - b.y);
				
		// Drop the fractional bits before squaring
		x >>= 10;
		// Squares are computed in int, so x*x + y*y must stay below 2^31. Differences 3072 and
		// 4096 give 3 and 4, and the result is 5120.
		y >>= 10;
		
		return (int) Math.sqrt(x * x + y * y) << 10;		
	}

	public static void reset() {		
			random = null;
	}
	
	/**
	 * Checks whether two rectangles intersect in 2D space.
	 * 
	 * @param ax      left edge of first rectangle
	 * @param ay      top edge of first rectangle
	 * @param awidth  width of first rectangle
	 * @param aheight height of first rectangle
	 * @param bx      left edge of second rectangle
	 * @param by      top edge of second rectangle
	 * @param bwidth  width of second rectangle
	 * @param bheight height of second rectangle
	 * @return true if the rectangles overlap on both axes; otherwise false
	 */
	public static boolean intersects(int ax, int ay, int awidth, int aheight, int bx, int by, int bwidth, int bheight) {
		// Strict: rectangles that share only an edge do not intersect, unlike Clock.overlaps.
		return bx < ax + awidth && by < ay + aheight && bx + bwidth > ax && by + bheight > ay;
	}
	/**
	 * Determines if a point lies strictly inside the bounding box of the given dynamic body.
	 *
	 * <p>This method performs a quick axis-aligned bounding box (AABB) test using
	 * the body's <code>minX</code>, <code>maxX</code>, <code>minY</code>, and <code>maxY</code> fields.
	 * The test is exclusive, meaning that points lying exactly on the edge of the box
	 * are not considered contained.</p>
	 *
	 * @param x x coordinate of the point
	 * @param y y coordinate of the point
	 * @param dynamic the body to test against
	 * @return <code>true</code> if the point is strictly inside the body's bounding box,
	 *         <code>false</code> otherwise
	 */
	public static boolean containsPoint(int x, int y, DynamicBody dynamic){
		return x > dynamic.minX
		    && x < dynamic.maxX
		    && y > dynamic.minY
		    && y < dynamic.maxY;
	}
	
	/**
	 * Determines whether two bodies' axis-aligned bounding boxes overlap.
	 *
	 * <p>The test is <em>inclusive</em>; that is, bounding boxes that share an
	 * edge or just touch at a corner are considered to overlap.</p>
	 *
	 * @param a the first body to test
	 * @param b the second body to test
	 * @return <code>true</code> if the bounding boxes intersect or touch, <code>false</code> otherwise
	 */
	public static boolean overlapsBounds(Entity a, Entity b) {
		return a.maxX >= b.minX &&
				a.minX <= b.maxX &&
				a.maxY >= b.minY &&
				a.minY <= b.maxY;
	}

	/**
	 * Determines the signed angle difference from one angle to another with the
	 * smallest magnitude, taking one full cycle (6588397) of wrapping into account.
	 * 
	 * @param from the original angle in the range 0 to 6588397
	 * @param to the angle to find the closest difference to
	 * @return the signed difference of smallest magnitude among to - from and its wraps by +/- one cycle
	 */
	public static int nearestWrap (int from, int to) {
								
		int far = to - from;
		int near = to + 6588397 - from;
		// The candidates are the plain difference and that difference moved one cycle either way.
		// From 0 to 6000000 returns -588397.
		int invert = to - 6588397 - from;
		
		// Compare the magnitudes of the three candidates
		int farAbs = far < 0 ? -far : far;
		int nearAbs = near < 0 ? -near : near;
		int invertAbs = invert < 0 ? -invert : invert;
		
		// Select between near, far or inverted
		if (farAbs < nearAbs) {
			// On equal magnitudes invert wins, and near wins over far.
			if (farAbs >= invertAbs)
				far = invert;
		} else if (nearAbs < invertAbs)
			far = near;
		else
			far = invert;
		
				
		return far;
    }

	/**
	 * Lookup table rising from 0 to 1024.
	 */
	public final static short sineTable[] = {0, 6, 13, 19, 25, 31, 38, 44, 50, 57, 63, 69, 75, 82, 88, 94, 100, 107, 113, 119,
			125, 132, 138, 144, 150, 156, 163, 169, 175, 181, 187, 194, 200, 206, 212, 218, 224, 230, 237, 243, 249,
			255, 261, 267, 273, 279, 285, 291, 297, 303, 309, 315, 321, 327, 333, 339, 345, 351, 357, 363, 369, 374,
			380, 386, 392, 398, 403, 409, 415, 421, 426, 432, 438, 443, 449, 455, 460, 466, 472, 477, 483, 488, 494,
			499, 505, 510, 516, 521, 526, 532, 537, 543, 548, 553, 558, 564, 569, 574, 579, 584, 590, 595, 600, 605,
			610, 615, 620, 625, 630, 635, 640, 645, 650, 654, 659, 664, 669, 674, 678, 683, 688, 692, 697, 702, 706,
			711, 715, 720, 724, 729, 733, 737, 742, 746, 750, 755, 759, 763, 767, 771, 775, 779, 784, 788, 792, 796,
			799, 803, 807, 811, 815, 819, 822, 826, 830, 834, 837, 841, 844, 848, 851, 855, 858, 862, 865, 868, 872,
			875, 878, 882, 885, 888, 891, 894, 897, 900, 903, 906, 909, 912, 915, 917, 920, 923, 926, 928, 931, 934,
			936, 939, 941, 944, 946, 948, 951, 953, 955, 958, 960, 962, 964, 966, 968, 970, 972, 974, 976, 978, 980,
			982, 983, 985, 987, 989, 990, 992, 993, 995, 996, 998, 999, 1000, 1002, 1003, 1004, 1006, 1007, 1008, 1009,
			1010, 1011, 1012, 1013, 1014, 1015, 1016, 1016, 1017, 1018, 1018, 1019, 1020, 1020, 1021, 1021, 1022, 1022,
			1022, 1023, 1023, 1023, 1024, 1024, 1024, 1024, 1024, 1024};

	/**
	 * Lookup table rising from 0 to 804.
	 */
	public final static short arcTable[] = {0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 60, 64, 68, 72, 76, 80,
			84, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140, 144, 148, 151, 155, 159, 163, 167,
			171, 175, 179, 183, 187, 191, 194, 198, 202, 206, 210, 214, 218, 221, 225, 229, 233, 237, 240, 244, 248,
			252, 256, 259, 263, 267, 271, 274, 278, 282, 286, 289, 293, 297, 300, 304, 308, 311, 315, 319, 322, 326,
			329, 333, 337, 340, 344, 347, 351, 355, 358, 362, 365, 369, 372, 376, 379, 383, 386, 390, 393, 397, 400,
			403, 407, 410, 414, 417, 420, 424, 427, 430, 434, 437, 440, 444, 447, 450, 454, 457, 460, 463, 467, 470,
			473, 476, 480, 483, 486, 489, 492, 495, 499, 502, 505, 508, 511, 514, 517, 520, 523, 526, 529, 532, 535,
			538, 541, 544, 547, 550, 553, 556, 559, 562, 565, 568, 571, 574, 577, 580, 582, 585, 588, 591, 594, 597,
			599, 602, 605, 608, 610, 613, 616, 619, 621, 624, 627, 629, 632, 635, 637, 640, 643, 645, 648, 651, 653,
			656, 658, 661, 663, 666, 669, 671, 674, 676, 679, 681, 684, 686, 688, 691, 693, 696, 698, 701, 703, 705,
			708, 710, 713, 715, 717, 720, 722, 724, 727, 729, 731, 734, 736, 738, 740, 743, 745, 747, 749, 752, 754,
			756, 758, 760, 762, 765, 767, 769, 771, 773, 775, 777, 780, 782, 784, 786, 788, 790, 792, 794, 796, 798,
			800, 802, 804};
}
