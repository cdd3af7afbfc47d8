package Norlania.FurryLegends;

// Layout.java — shared layout constants
//
// colour pairs plus sizes derived from one tile and from the display size.
public interface Layout {
    // colour pairs, three entries of two values each
    int[][] palettes = {
        {7000857, 1871648},
        {7493781, 2892090},
        {7911230, 4416299},
    };

    // fractions of one tile in pixels

    // half a tile
    int halfSize = GameCanvas.toPixels(1) >> 1;
    // third of a tile
    int thirdSize = GameCanvas.toPixels(1) / 3;
    // quarter of a tile
    int quarterSize = GameCanvas.toPixels(1) / 4;
    int quarterSizeAlt = GameCanvas.toPixels(1) / 4;
    // 1.75 tiles
    int sevenQuarterSize = GameCanvas.toPixels(1) * 7 / 4;
    // third of a tile
    int thirdSizeAlt = GameCanvas.toPixels(1) / 3;
    // sixth of a tile
    int sixthSize = GameCanvas.toPixels(1) / 6;
    // eighth of a tile
    int eighthSize = GameCanvas.toPixels(1) / 8;
    // third of a tile
    int thirdSizeWide = GameCanvas.toPixels(1) / 3;
    int sixteenthSize = GameCanvas.toPixels(1) >> 4;
    // quarter of the screen width
    int screenWidthQuarter = GameCanvas.getInstance().getWidth() / 4;
    // half screen height
    int screenHeightHalf = GameCanvas.getInstance().getHeight() / 2;
}
