package Norlania.FurryLegends;

import java.io.IOException;

/**
 * Builds a region's FrameSet from its data resource (the int table of the same id): count-prefixed
 * arrays, in order its resource row, sequences (vertexX), frames, part lists (flags),
 * parts (frameIndex), atlas regions (frameDelay), markers, arcs, lines,
 * boxes and filled boxes.
 */
public class RegionFactory {
    public static FrameSet create(int id, boolean hasVertexColor) throws IOException {
        int[] data = GameCanvas.getInstance().readInts(id);
        if (data == null) {
            throw new IOException("no region " + id);
        }
        // at[0] is the read position; the resource row is skipped, getEntry reads it.
        int[] at = { data[0] + 1 };
        FrameSet set = new FrameSet(hasVertexColor);
        set.vertexX = shorts(data, at);
        set.frames = shorts(data, at);
        set.flags = shorts(data, at);
        set.frameIndex = shorts(data, at);
        set.frameDelay = shorts(data, at);
        set.markers = shorts(data, at);
        set.arcs = ints(data, at);
        set.lines = ints(data, at);
        set.boxes = ints(data, at);
        set.filledBoxes = ints(data, at);
        return set;
    }

    public static int[] ints(int[] data, int[] at) {
        int[] values = new int[data[at[0]]];
        System.arraycopy(data, at[0] + 1, values, 0, values.length);
        at[0] += values.length + 1;
        return values;
    }

    public static short[] shorts(int[] data, int[] at) {
        int[] values = ints(data, at);
        short[] result = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (short) values[i];
        }
        return result;
    }
}
