/*
 * Stores a rectangle's four integer edges, all written at once by setBounds without any checks.
 */
package Norlania.FurryLegends;

public class Rect {
	
	public int bottom = 0;
	public int right = 0;
	public int top = 0;	
	public int left = 0;
	
	public void setBounds(int minX, int minY, int maxX,	int maxY) {
		left = minX;
		top = minY;
		right = maxX;
		bottom = maxY;
	}
}
