/*
 * Holds the arrays of one frame set and, through loadFrame, the RegionSplitter model built from a
 * GameCanvas entry.
 */
package Norlania.FurryLegends;

public class FrameSet {

	public short flags[];
	public int filledBoxes[];
	public int lines[];
	public int boxes[];
	public int arcs[];
	public short vertexX[];
	public short frames[];
	public short frameIndex[];

	public short frameDelay[];
	public boolean loaded;
	public RegionSplitter model;

	public short markers[];
	public short uvV[];

	public FrameSet(boolean hasVertexColor)
	{
		loaded = hasVertexColor;
	}

	/**
	 * Negative indices are ignored; otherwise the entry's second element is passed to SpriteCache.
	 */
	public void loadFrame(int idx)
	{
		if (idx >= 0)
			model = SpriteCache.getInstance().loadShape(this,
					GameCanvas.getInstance().getEntry(idx)[1], false);
	}
}
