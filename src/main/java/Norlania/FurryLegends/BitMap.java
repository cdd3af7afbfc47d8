/*
 * Keeps a coarse spatial index for broad-phase collision: the area is split into square cells of
 * 2^shift pixels, and each column and each row of cells holds a bit set with one bit per object
 * ID. Marking sets an object's bit in every column and row its bounds span. collectIndices ORs the
 * words of the query's columns and of its rows separately, then ANDs the two, which leaves objects
 * whose column range and row range both overlap the query. Moving objects go through markBounds or
 * markArea, which clear the old cells before marking the new ones, and capacity grows in 64-ID
 * words whenever an ID falls beyond it.
 */
package Norlania.FurryLegends;

// fast spatial grid collision

public class BitMap {

    /**
     * Cells are 1 << shift pixels wide, so a pixel coordinate becomes a cell index by shifting
     * right by shift.
     */
    public int shift = -1;
    public int cellCols;
    public int cellRows;
    /**
     * Number of longs per cell in both arrays; the words of column or row i sit at [i*wordsPerRow,
     * (i+1)*wordsPerRow), and bitsPerRow = 64*wordsPerRow is the ID capacity.
     */
    public int wordsPerRow;
    public long[] columnBits;
    public long[] rowBits;

    /**
     * collectIndices fills it in place, and resize swaps in a new array, so a reference held
     * across a resize stops seeing results.
     */
    public int[] resultBuffer; // reused result buffer, count at index 0
    public SpriteMesh drawer = new SpriteMesh();
    public int bitsPerRow;
    public int[] lookupTable;

    public BitMap(int sh, int sectionWidth, int sectionHeight, int numObjects) {
        shift = sh;

        // Calculate grid dimensions
        cellCols = sectionWidth >> shift;
        // Example: width 100 with shift 5 gives 100 >> 5 = 3 columns, and the remainder 100 % 32 =
        // 4 adds a fourth, so the columns cover pixels 0..127.
        cellRows = sectionHeight >> shift;

        // round up partial cells
        if((sectionWidth % (1 << shift)) != 0)
            cellCols++;

        if((sectionHeight % (1 << shift)) != 0)
            cellRows++;

        // 64 objects per long word
        wordsPerRow = numObjects >> 6;
        bitsPerRow = wordsPerRow << 6;

        columnBits = new long[cellCols * wordsPerRow];
        rowBits = new long[cellRows * wordsPerRow];

        resultBuffer = new int[bitsPerRow + 1];
        lookupTable = new int[bitsPerRow + 1];

    }

    /**
     * Grows to objectID/64 + 1 words, e.g. ID 130 gives 3 words and 192 IDs, and copies each
     * cell's old words to the start of its wider stride so existing bits keep their IDs. The shown
     * callers only call it when objectID >= bitsPerRow, so the new stride is never narrower than
     * the old one.
     */
    public void resize(int objectID) {
        int new_wordsPerRow = ((objectID >> 6) + 1);
        long[] new_columnBits =
                new long[cellCols * new_wordsPerRow];
        long[] new_rowBits = new long[cellRows * new_wordsPerRow];

        for(int i = 0, new_idx = 0, idx = 0; i < cellCols; i++, idx +=
                wordsPerRow, new_idx += new_wordsPerRow)
            System.arraycopy(columnBits, idx, new_columnBits, new_idx,
                    wordsPerRow);

        for(int i = 0, new_idx = 0, idx = 0; i < cellRows; i++, idx +=
                wordsPerRow, new_idx += new_wordsPerRow)
            System.arraycopy(rowBits, idx, new_rowBits, new_idx,
                    wordsPerRow);

        columnBits = null;
        rowBits = null;
        resultBuffer = null;
        lookupTable = null;

        columnBits = new_columnBits;
        rowBits = new_rowBits;
        wordsPerRow = new_wordsPerRow;
        bitsPerRow = wordsPerRow << 6;
        resultBuffer = new int[bitsPerRow + 1];
        lookupTable = new int[bitsPerRow + 1];
    }

    // Marks an object's bit over a range of columns and rows.

    public void markRegion(int objectID, int c1, int r1, int c2, int r2){

        // resize if necessary
        if(objectID >= bitsPerRow)
            resize(objectID);

        // Clamping pulls a range that lies wholly off-grid onto the nearest edge: columns -3..-1
        // both become 0, so column 0 still gets marked.
        if(c1 < 0) c1 = 0;
        if(r1 < 0) r1 = 0;
        if(c2 < 0) c2 = 0;
        if(r2 < 0) r2 = 0;

        if(c1 >= cellCols) c1 = cellCols - 1;
        if(r1 >= cellRows) r1 = cellRows - 1;
        if(c2 >= cellCols) c2 = cellCols - 1;
        if(r2 >= cellRows) r2 = cellRows - 1;

        int m = c1 * wordsPerRow;
        int n = r1 * wordsPerRow;
        // x is the word and the shift is the ID mod 64: ID 70 gives word 1 and bit 1L << 6.
        int x = objectID >> 6;
        long bit = 1L << (objectID - (x << 6));

        // If c1 > c2 after clamping, the loop marks nothing.
        for(int i = c1; i <= c2; ++i, m += wordsPerRow)
            columnBits[m + x] |= bit;

        for(int j = r1; j <= r2; ++j, n += wordsPerRow)
            rowBits[n + x] |= bit;
    }

    public void markRect(int objectID, Entity rect) {
        // Bounds are inclusive: with shift 5, minX 40 and maxX 100 map to columns 1 through 3.
        int c1 = rect.minX >> shift;
        int r1 = rect.minY >> shift;
        int c2 = rect.maxX >> shift;
        int r2 = rect.maxY >> shift;
        markRegion(objectID, c1, r1, c2, r2);
    }

    /**
     * DynamicBody.saved* must hold this object's previous bounds; when the cell range is
     * unchanged only capacity is ensured.
     */
    public void markBounds(int id, DynamicBody mo) {
        int c1 = DynamicBody.savedLeft >> shift;
        int r1 = DynamicBody.savedTop >> shift;
        int c2 = DynamicBody.savedRight >> shift;
        int r2 = DynamicBody.savedBottom >> shift;
        int n_c1 = mo.minX >> shift;
        int n_r1 = mo.minY >> shift;
        int n_c2 = mo.maxX >> shift;
        int n_r2 = mo.maxY >> shift;

        if(c1 == n_c1 &&
            r1 == n_r1 &&
            c2 == n_c2 &&
            r2 == n_r2 ) {
            // resize if necessary
            if(id >= bitsPerRow)
                resize(id);
        } else {
            // Clearing before marking matters for cells that lie in both the old and the new
            // range; the other order would strip the fresh bit from those shared cells.
            clearRegion(id, c1, r1, c2, r2);
            markRegion(id, n_c1, n_r1, n_c2, n_r2);
        }
    }

    /**
     * Same as markBounds, but the previous bounds come from Stage.savedA..savedD.
     */
    public void markArea(int id, Stage a) {
        int c1 = Stage.savedA >> shift;
        int r1 = Stage.savedB >> shift;
        int c2 = Stage.savedC >> shift;
        int r2 = Stage.savedD >> shift;
        int n_c1 = a.minX >> shift;
        int n_r1 = a.minY >> shift;
        int n_c2 = a.maxX >> shift;
        int n_r2 = a.maxY >> shift;

        if(c1 == n_c1 &&
            r1 == n_r1 &&
            c2 == n_c2 &&
            r2 == n_r2 ) {
            // resize if necessary
            if(id >= bitsPerRow)
                resize(id);
        } else {
            clearRegion(id, c1, r1, c2, r2);
            markRegion(id, n_c1, n_r1, n_c2, n_r2);
        }
    }

    // Returns a list of potential collisions.
    // False positives can occur; it's up to you to discard them.

    public int[] collectIndices(int cachedIndex, int max, Entity rect) {
        // max is only tested for zero; the empty result is the buffer with count 0.
        if(max == 0 || wordsPerRow == 0)  {
            resultBuffer[0] = 0;
            return resultBuffer;
        }

        int c1 = rect.minX >> shift;
        int r1 = rect.minY >> shift;
        int c2 = rect.maxX >> shift;
        int r2 = rect.maxY >> shift;

        if(c1 < 0) c1 = 0;
        if(r1 < 0) r1 = 0;
        if(c2 < 0) c2 = 0;
        if(r2 < 0) r2 = 0;

        if(c1 >= cellCols) c1 = cellCols - 1;
        if(r1 >= cellRows) r1 = cellRows - 1;
        if(c2 >= cellCols) c2 = cellCols - 1;
        if(r2 >= cellRows) r2 = cellRows - 1;

        int m1 = c1 * wordsPerRow;
        int n1 = r1 * wordsPerRow;
        int m2 = c2 * wordsPerRow;
        int n2 = r2 * wordsPerRow;
        // With cachedIndex >= 0, only IDs above it are returned. The loop starts at word x, so
        // earlier words are skipped, and skip masks bits 0..y of word x. Example: cachedIndex 66
        // gives x=1, y=2 and skip=0b111, so IDs 64-66 drop out and the search starts at 67. y==63
        // is handled on its own because Java masks the shift count, so 1L<<64 would give 1 and
        // skip would become 0 instead of all ones.
        int x = cachedIndex >> 6;
        int y = cachedIndex == -1 ? -1 :
                cachedIndex - (x << 6);
        long skip = (cachedIndex == -1 ? 0L : (
                y == 63 ? -1L : (1L << (y + 1)) - 1));

        long a, b;
        int index = 0;

        if(cachedIndex == -1) cachedIndex = 0;
        else cachedIndex = x;

        // resulting collision mask is nonzero only when there are collisions

        for(int k = cachedIndex; k < wordsPerRow; ++k) {
            // An object at columns 0-1 and rows 5-6, queried with columns 1-2 and rows 0-1, passes
            // the column OR but not the row OR, so the AND drops it. Survivors share cells, not
            // necessarily pixels.
            a = 0L;
            for(int i = m1; i <= m2; i += wordsPerRow)
                a |= columnBits[i + k];
            b = 0L;
            for(int j = n1; j <= n2; j += wordsPerRow)
                b |= rowBits[j + k];

            long mask = a & b;

            // Returns bit positions in LSB-first order

            while(mask != 0L) {
                // isolate the lowest set bit
                long lowest = (-mask & mask);

                // ignore entries from skip portion
                if((lowest & skip) != 0L && k == x) {
                    mask ^= lowest;
                    continue;
                }

                int bit = 0;

                // binary search for the bit's position
                if ((0xFFFFFFFFL & lowest) == 0L) bit += 32;
                if ((0xFFFFL << bit & lowest) == 0L) bit += 16;
                if ((0xFFL << bit & lowest) == 0L) bit += 8;
                if ((0xFL << bit & lowest) == 0L) bit += 4;
                if ((0x3L << bit & lowest) == 0L) bit += 2;
                if ((0x1L << bit & lowest) == 0L) bit ++;

                // The ID is the bit plus 64 times the word index, so results come out in ascending
                // ID order.
                resultBuffer[++index] = bit + (k << 6);
                mask ^= lowest;
            }
        }
        resultBuffer[0] = index;

        return resultBuffer;
    }

    /**
     * Mirrors markRegion with AND-NOT and the same clamping, so passing the same pixel bounds that
     * were used for marking clears exactly those cells; it also ensures capacity for the ID.
     */
    public void clearRegion(int objectID, int c1, int r1, int c2, int r2) {

        // resize if necessary
        if(objectID >= bitsPerRow)
            resize(objectID);

        if(c1 < 0) c1 = 0;
        if(r1 < 0) r1 = 0;
        if(c2 < 0) c2 = 0;
        if(r2 < 0) r2 = 0;

        if(c1 >= cellCols) c1 = cellCols - 1;
        if(r1 >= cellRows) r1 = cellRows - 1;
        if(c2 >= cellCols) c2 = cellCols - 1;
        if(r2 >= cellRows) r2 = cellRows - 1;

        int m = c1 * wordsPerRow;
        int n = r1 * wordsPerRow;
        int x = objectID >> 6;
        long bit = ~(1L << (objectID - (x << 6)));

        for(int i = c1; i <= c2; ++i, m += wordsPerRow)
            columnBits[m + x] &= bit;

        for(int j = r1; j <= r2; ++j, n += wordsPerRow)
            rowBits[n + x] &= bit;
    }

    // Removes the marks of a single object.

    public void clearRect(int objectID, Entity rect){
        // Must be given the bounds that were used when marking; different bounds leave stale bits
        // in cells outside them.
        int c1 = rect.minX >> shift;
        int r1 = rect.minY >> shift;
        int c2 = rect.maxX >> shift;
        int r2 = rect.maxY >> shift;
        clearRegion(objectID, c1, r1, c2, r2);
    }
}
