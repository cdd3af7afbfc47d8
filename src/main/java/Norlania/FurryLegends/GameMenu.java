/*
 * Runs every menu screen and the step-by-step image and text pages, with all state held in static
 * fields. openMenu pushes a menu id onto stack and has the canvas build menuWords; word 2 is the
 * menu type, and records start at word 3. Each record's low byte gives its length in words and its
 * top byte gives its kind. Each frame, update reads touch and keys and either calls handleAction
 * or the update method for the current type, and drawMenu renders by type. openPages, nextPage,
 * updatePages, drawPages and leavePages run the page sequence, and reset puts every field back to
 * its declared value.
 */
package Norlania.FurryLegends;

import java.util.Stack;
import widget.Graphics;
import widget.Image;

/**
 * Menu and UI subsystem.
 *
 * Handles menu navigation, text rendering, scrolling lists, image pages,
 * typed-letter input, scoreboard layout, animated overlays, and touch/key
 * routing.
 */
public class GameMenu {
    /**
     * Number of whole text lines that fit the scroll area; openMenu derives it from
     * scrollBarHeight and drawMenu from the click-region height.
     */
    public static int scrollMax;
    public static int textPage;
    public static int linesPerPage;
    public static int textLineCount;
    public static int textPageCount;
    public static int lastIndex;
    /**
     * Image index being faded in by the drawMenu cross-fade; it is -1 when no fade is pending.
     */
    public static int pendingIndex;
    public static long fadeStartTime;
    /**
     * Set to 1 by changeImage while a cross-fade runs; handleAction and the per-type updates in
     * update do nothing until drawMenu sets it back to 0.
     */
    public static int fadeState;
    public static int itemCount;
    public static int rowHeight;
    public static int listHeight;
    public static int visibleItems;
    public static int firstVisible;
    public static boolean overlayShown;
    public static boolean fadeOverlay;
    public static boolean unusedFlag;
    public static boolean unusedFlag2;
    /**
     * Four letters built in name entry; cursorPos indexes the letter being edited, from 0 to 3.
     */
    public static char[] typedChars;
    public static int cursorPos;
    /**
     * Counts up once per updateNameEntry call from -blinkPeriod; drawNameEntry sets it back to
     * -blinkPeriod once it passes blinkPeriod.
     */
    public static int blinkTick;
    public static AnimatedSprite[] resultIcons;
    public static Texture backgroundTexture;
    public static boolean swipeReady;
    public static boolean debugListShown;
    public static int debugListIndex;
    public static AnimatedSprite debugSprite;
    public static Texture frameTopTexture;
    public static Texture frameBottomTexture;
    public static Texture frameMiddleTexture;
    public static long resultStartTime;
    public static int timeBonus;
    public static String[][] helpTexts;
    public static int tablePage;
    public static boolean resetFlag;
    public static int contentWidth;
    public static int paddingY;
    public static int tileHeight;
    public static AnimatedSprite[] arrowSprites;
    public static FixedVector[] arrowPositions;
    public static AnimatedSprite menuFrame;
    public static AnimatedSprite leftSoftkey;
    public static AnimatedSprite rightSoftkey;
    public static AnimatedSprite[] sideArrows;
    public static byte arrowMask;
    /**
     * Running y for list rows: drawMenu sets it to 0 or 94 and drawItem adds rowHeight after each
     * row.
     */
    public static int drawY;
    /**
     * Holds the canvas confirmLabel while the selected record carries the 0x200 or 0x400 flag, so
     * update can put it back afterwards.
     */
    public static String savedTitle;
    public static GameCanvas screen;
    public static long unusedTimestamp;
    public static int touchedItem;
    public static int lastDragY;
    public static int lastDragX;
    public static Image[] images;
    public static int[][] imagePixels;
    public static int[] imagePositions;
    public static Texture pageTexture;
    public static int pageStep;
    public static String pageText;
    public static int pageStepCount;
    public static boolean fadeBetweenSteps;
    public static boolean fading;
    public static boolean fadeSwitched;
    /**
     * Page table from SceneLoader.pageTables, read as three words per step: the image or animation
     * id, the text id and the flags.
     */
    public static int[] pageData;
    public static int pageTextureWidth;
    public static int pageTextureHeight;
    public static int unusedValue;
    public static int pageType;
    public static long pageShownTime;
    public static AnimatedSprite pageAnimation;
    public static String[] pageLines;
    public static int scrollY;
    public static int thumbSize;
    public static int thumbOffset;
    public static int scrollBarHeight;
    public static int textAreaWidth;
    public static TileSprite backgroundSprite = new TileSprite();
    public static boolean scrollEnabled = false;
    /**
     * Alphabet that name entry cycles through; position 0 is the letter a new slot starts with.
     */
    public static String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static int blinkPeriod = 10;
    public static int[] resultIconIds = {232, 232, 232};
    /**
     * -1 until updateResults computes the score; updateResults checks for a negative value so the
     * total is computed only once per results screen.
     */
    public static int finalScore = -1;
    public static AnimatedSprite[] helpIcons = null;
    /**
     * Seven-word array built by layoutHelp; drawHelp, scrollHelp and handleTouch read and change
     * its scroll offset in word 2.
     */
    public static int[] helpLayout = null;
    public static final SpriteMesh mesh = new SpriteMesh();
    public static final int[] imageIds = new int[0];
    /**
     * Menu ids pushed by openMenu and popped by goBack; updateSoftkeys and the title check in
     * drawMenu read its top.
     */
    public static Stack stack = new Stack<>();
    public static int textColor = GameCanvas.TEXT_NORMAL;
    public static boolean softkeysShown = false;
    public static TileSprite frameTop = new TileSprite();
    public static TileSprite frameBottom = new TileSprite();
    public static TileSprite frameMiddle = new TileSprite();

    /**
     * Sets each field back to the value it is declared with, and gives the frame tiles, background
     * sprite and menu stack fresh objects. Sprites and textures are only dropped: dispose and
     * releaseImage are not called on them here, which releaseResources, releasePageImages and
     * leavePages do.
     */
    public static void reset() {
        backgroundTexture = null;
        images = null;
        imagePixels = null;
        imagePositions = null;
        pageTexture = null;
        backgroundSprite = new TileSprite();
        pageStep = 0;
        pageText = null;
        pageStepCount = 0;
        fadeBetweenSteps = false;
        fading = false;
        fadeSwitched = false;
        pageData = null;
        pageTextureWidth = 0;
        pageTextureHeight = 0;
        unusedValue = 0;
        pageType = 0;
        pageShownTime = 0L;
        pageAnimation = null;
        pageLines = null;
        scrollEnabled = false;
        scrollY = 0;
        thumbSize = 0;
        thumbOffset = 0;
        scrollBarHeight = 0;
        textAreaWidth = 0;
        scrollMax = 0;
        textPage = 0;
        linesPerPage = 0;
        textLineCount = 0;
        textPageCount = 0;
        lastIndex = 0;
        pendingIndex = 0;
        fadeStartTime = 0L;
        fadeState = 0;
        itemCount = 0;
        rowHeight = 0;
        listHeight = 0;
        visibleItems = 0;
        firstVisible = 0;
        overlayShown = false;
        fadeOverlay = false;
        unusedFlag = false;
        unusedFlag2 = false;
        typedChars = null;
        cursorPos = 0;
        LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        blinkTick = 0;
        blinkPeriod = 10;
        resultIcons = null;
        resultIconIds = new int[]{232, 232, 232};
        finalScore = -1;
        resultStartTime = 0L;
        timeBonus = 0;
        helpIcons = null;
        helpLayout = null;
        helpTexts = null;
        tablePage = 0;
        resetFlag = false;
        contentWidth = 0;
        paddingY = 0;
        tileHeight = 0;
        arrowSprites = null;
        arrowPositions = null;
        menuFrame = null;
        leftSoftkey = null;
        rightSoftkey = null;
        sideArrows = null;
        arrowMask = 0;
        drawY = 0;
        savedTitle = null;
        screen = null;
        unusedTimestamp = 0L;
        touchedItem = 0;
        lastDragY = 0;
        lastDragX = 0;
        swipeReady = false;
        debugListShown = false;
        debugListIndex = 0;
        debugSprite = null;
        stack = new Stack<>();
        textColor = GameCanvas.TEXT_NORMAL;
        softkeysShown = false;
        frameTopTexture = null;
        frameBottomTexture = null;
        frameMiddleTexture = null;
        frameTop = new TileSprite();
        frameBottom = new TileSprite();
        frameMiddle = new TileSprite();
    }

    /**
     * pageStep starts at -1 so the nextPage call at the end moves to step 0. The step count is the
     * table length divided by three, so a 9-word table gives 3 steps. Cross-fading between steps
     * is on when bits 12 to 15 of the first step's flags word equal 1, that is when it masks to
     * 0x1000.
     */
    public static void openPages(int table) {
        screen = GameCanvas.getInstance();
        pageData = SceneLoader.pageTables[table];
        pageStep = -1;
        pageStepCount = pageData.length / 3;
        fadeBetweenSteps = (pageData[2] & 0xf000) == 4096;
        nextPage();
    }

    /**
     * Pushes the menu before the canvas prepares it, so updateSoftkeys reads the new id from the
     * stack top. The method then scans the records to load help or wrap text, counts the items,
     * sets up text scrolling and any type-specific state (5 results, 6 name entry, 7 score
     * tables), and finally sets the arrows and the visible list window.
     */
    public static void openMenu(int menu, int mode) {
        stack.push(new Integer(menu));
        screen.prepareMenu(menu, mode);
        updateSoftkeys();
        // leavePages sets redirectToMain. The flag is cleared before the recursive call, so menu 3
        // opens just once instead of the requested menu, and both ids stay on the stack.
        if (GameCanvas.redirectToMain) {
            GameCanvas.redirectToMain = false;
            openMenu(3, 3840);
        } else {
            int type = screen.menuWords[2];
            pageLines = null;
            int index = 0;
            // The low byte of each record's first word is that record's length, so pos steps from
            // one record to the next.
            for (int pos = 3; pos < screen.menuWords.length; pos += screen.menuWords[pos + 0] & 0xff) {
                switch (screen.menuWords[pos + 0] & ~0xffffff) {
                    // Kind 0x02000000 is a text record whose second word is a string id; for type
                    // 1 menus that word names the help table instead.
                    case 33554432:
                        if (type == 1) {
                            loadHelp(screen.menuWords[pos + 1]);
                            break;
                        }
                        // Wraps the text at 145 pixels using the selected font; the last text
                        // record in the menu decides pageLines.
                        pageLines = screen.splitText(screen.getString(screen.menuWords[pos + 1]),
                                GameCanvas.TEXT_SELECTED, 145);
                        break;
                    default:
                        break;
                }
                index++;
            }
            countItems();
            // With line height 20 and screen height 240, the bar is 210 high. 15 lines (300 px)
            // overflow it, giving scrollMax 10, thumbSize 210*210/300 = 147 and thumbOffset
            // (15-10)*20 = 100. 5 lines (100 px) fit, and are centred with scrollY (210-100)>>1 =
            // 55.
            if (pageLines != null) {
                int textHeight = pageLines.length * GameCanvas.textLineHeight;
                scrollBarHeight = GameCanvas.screenHeight - GameCanvas.textLineHeight - 10;
                if (textHeight > scrollBarHeight) {
                    scrollEnabled = true;
                    scrollY = 0;
                    scrollMax = scrollBarHeight / GameCanvas.textLineHeight;
                    thumbSize = scrollBarHeight * scrollBarHeight / textHeight;
                    thumbOffset = (pageLines.length - scrollMax) * GameCanvas.textLineHeight;
                } else {
                    scrollEnabled = false;
                    scrollY = scrollBarHeight - textHeight >> 1;
                }
            }
            // The results screen gets three icon sprites using animations 34, 36 and 35 of the ids
            // in resultIconIds, plus its start time.
            if (type == 5) {
                resultIcons = new AnimatedSprite[3];
                resultIcons[0] = new AnimatedSprite(resultIconIds[0], 34, true, 0);
                resultIcons[1] = new AnimatedSprite(resultIconIds[1], 36, true, 0);
                resultIcons[2] = new AnimatedSprite(resultIconIds[2], 35, true, 0);
                GameCanvas.getInstance().resetSoftkeys();
                GameCanvas.getInstance().showSoftkeys(true, false);
                resultStartTime = Clock.elapsedMillis();
            } else if (type == 6) {
                GameCanvas.getInstance().resetSoftkeys();
                GameCanvas.getInstance().showSoftkeys(true, false);
                cursorPos = 0;
                // Name entry starts with one letter shown, the first of LETTERS, and the blink
                // counter at its low end.
                typedChars = new char[4];
                typedChars[cursorPos] = LETTERS.charAt(0);
                blinkTick = -blinkPeriod;
            } else if (type == 7) {
                tablePage = 0;
            }
            updateArrowMask();
            // The list window starts at item index 1.
            layoutList(1);
        }
    }

    public static void moveSelection(int step, int mode, boolean wrap) {
        screen.moveCursor(step, mode, wrap);
    }

    /**
     * Draws the left softkey only when the frame is not on animation 1, or has reached that
     * animation's last frame.
     */
    public static void drawLeftSoftkey(Graphics g) {
        if (menuFrame.getAnimationIndex() != 1
                || menuFrame.getAnimation().getFrame() >= menuFrame.getAnimation().getFrameCount() - 1) {
            leftSoftkey.draw(g, 0, -25);
        }
    }

    /**
     * Picks the loading frame from progress, capped at frame 19; for example progress 47 gives
     * frame 9, and progress 100 gives 20, which is capped to 19.
     */
    public static void drawLoading(Graphics g, int progress) {
        GameCanvas.loadingSprite.getAnimation().setFrame(Math.min(progress / 5, 19));
        GameCanvas.loadingSprite.draw(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2);
    }

    /**
     * The frame sprite is drawn 25 pixels up and left of the given point.
     */
    public static void drawFrame(Graphics g, int x, int y) {
        menuFrame.draw(g, x - 25, y - 25);
    }

    /**
     * Draws a bar 2 pixels high whose width is value percent of 145, so 50 gives 72 pixels.
     */
    public static void drawBar(Graphics g, int x, int y, int value) {
        SpriteMesh.setColor(8403456);
        mesh.setBounds(x, y, value * 145 / 100, 2);
        mesh.emit();
    }

    // arrowMask bits: 1 left, 2 right, 4 down, 8 up
    public static void drawArrows(Graphics g, int centerX, int centerY, int width, int height) {
        // Each drawn arrow stores its centre in arrowPositions, and handleTouch hit-tests those
        // centres with a 30-pixel box. The sprite is drawn at the centre minus half its frame
        // size.
        if ((arrowMask & 1) != 0) {
            // appState 6 places the left arrow from centerX minus the full width; other states use
            // half the width.
            arrowPositions[0].x = GameCanvas.appState == 6
                    ? centerX - width + arrowSprites[0].getFrameWidth() + arrowSprites[0].getFrameWidth() / 2 + 1
                    : centerX - width / 2 + arrowSprites[0].getFrameWidth() / 2 - 2;
            arrowPositions[0].y = centerY;
            arrowSprites[0].draw(g, arrowPositions[0].x - arrowSprites[0].getFrameWidth() / 2,
                    arrowPositions[0].y - arrowSprites[0].getFrameHeight() / 2);
        }
        if ((arrowMask & 2) != 0) {
            arrowPositions[1].x = GameCanvas.appState == 6
                    ? arrowSprites[1].getFrameWidth() + centerX + arrowSprites[1].getFrameWidth() / 2
                    : width / 2 + centerX + arrowSprites[1].getFrameWidth() / 2;
            arrowPositions[1].y = centerY;
            arrowSprites[1].draw(g, arrowPositions[1].x - arrowSprites[1].getFrameWidth() / 2,
                    arrowPositions[1].y - arrowSprites[1].getFrameHeight() / 2);
        }
        if ((arrowMask & 4) != 0) {
            // In appState 5 the down and up arrows sit at the fixed column 130 instead of centerX.
            arrowPositions[2].x = GameCanvas.appState == 5 ? 130 : centerX;
            arrowPositions[2].y = centerY + 0 + height / 2 + arrowSprites[2].getFrameHeight() / 2;
            arrowSprites[2].draw(g, arrowPositions[2].x - arrowSprites[2].getFrameWidth() / 2,
                    arrowPositions[2].y - arrowSprites[2].getFrameHeight() / 2);
        }
        if ((arrowMask & 8) != 0) {
            arrowPositions[3].x = GameCanvas.appState == 5 ? 130 : centerX;
            arrowPositions[3].y = centerY + 0 - height / 2 - arrowSprites[3].getFrameHeight()
                    + arrowSprites[2].getFrameHeight() / 2;
            arrowSprites[3].draw(g, arrowPositions[3].x - arrowSprites[3].getFrameWidth() / 2,
                    arrowPositions[3].y - arrowSprites[3].getFrameHeight() / 2);
        }
    }

    /**
     * Builds the label and draws it at drawY - 15, then moves drawY down one row. Records flagged
     * 0x200 or 0x400 get string 41 or 42 appended, chosen by soundEnabled or optionEnabled. The
     * selected row uses the selected font and colour and gets side arrows. The font ends as
     * TEXT_SELECTED whichever row was drawn.
     */
    public static void drawItem(Graphics g, int offset, int index, String label) {
        int word = screen.menuWords[offset + 0];
        String text;
        if ((word & 0x200) != 0) {
            text = label + (GameCanvas.soundEnabled ? screen.getString(41) : screen.getString(42));
        } else if ((word & 0x400) != 0) {
            text = label + (GameCanvas.optionEnabled ? screen.getString(41) : screen.getString(42));
        } else {
            text = label;
        }
        if (screen.selectedItem == index) {
            screen.setFont(g, GameCanvas.TEXT_SELECTED);
            textColor = GameCanvas.TEXT_SELECTED;
            // Shift binds looser than addition, so the offset is (text width + 10) / 2; a width of
            // 80 gives 45, placing the side arrows at x 85 and 175.
            drawSideArrows(g, screen.measureText(GameCanvas.TEXT_SELECTED, text) + 10 >> 1,
                    drawY + screen.getLineHeight(GameCanvas.TEXT_SELECTED) / 2 - 15);
        } else {
            screen.setFont(g, GameCanvas.TEXT_NORMAL);
            textColor = GameCanvas.TEXT_NORMAL;
        }
        screen.drawText(g, text, textX(), drawY - 15, 17, -1);
        drawY += rowHeight + 0;
        screen.setFont(g, GameCanvas.TEXT_SELECTED);
    }

    /**
     * Stacks the help entries from y = 64 plus half of paddingY, shifted by the scroll offset in
     * layout[2] and clipped to the visible height in layout[1]. An entry with an icon lines up the
     * icon and text on their centres, so the taller of the two sets the row height. Rows are 5
     * pixels apart. A scroll bar is drawn when layout[5] is 1.
     */
    public static void drawHelp(Graphics g, AnimatedSprite[] icons, int[] layout, String[][] texts) {
        int barX = contentWidth + 52 - 50;
        int textLeft;
        if (GameCanvas.appState == 6) {
            textLeft = GameCanvas.screenWidth / 2 - contentWidth / 2 + 24;
            // In appState 6 the text column and bar follow the centred scroll box instead of the
            // fixed column at 52.
            drawScrollBox(g, GameCanvas.screenWidth - contentWidth >> 1, 64 - paddingY, layout[1] + paddingY * 3);
            barX = contentWidth + textLeft - 40;
        } else {
            textLeft = 52;
        }
        int top = 64 + (paddingY >> 1);
        SpriteBase.setClip(0, top, GameCanvas.screenWidth, layout[1]);
        int y = top;
        for (int n = 0; n < texts.length; n++) {
            int textHeight = texts[n].length * GameCanvas.textLineHeight;
            if (icons[n] != null) {
                if (icons[n].getFrameHeight() > textHeight) {
                    // The icon is centred horizontally in the icon column, whose width is
                    // layout[6].
                    icons[n].draw(g, (layout[6] - icons[n].getFrameWidth() >> 1) + textLeft, layout[2] + y);
                    int textX = layout[6] + textLeft + 5;
                    int textY = layout[2] + y;
                    screen.drawTextLines(g, texts[n], textX, (icons[n].getFrameHeight() - textHeight >> 1) + textY, 20,
                            GameCanvas.textLineHeight);
                    y = icons[n].getFrameHeight() + 5 + y;
                } else {
                    int iconY = layout[2] + (textHeight - icons[n].getFrameHeight() >> 1) + y;
                    icons[n].draw(g, (layout[6] - icons[n].getFrameWidth() >> 1) + textLeft, iconY);
                    screen.drawTextLines(g, texts[n], layout[6] + textLeft + 5, layout[2] + y, 20,
                            GameCanvas.textLineHeight);
                    y = textHeight + 5 + y;
                }
            } else {
                screen.drawTextLines(g, texts[n], textLeft, layout[2] + y, 20, GameCanvas.textLineHeight);
                y = textHeight + 5 + y;
            }
        }
        SpriteBase.disableClip();
        if (layout[5] == 1) {
            SpriteMesh.setColor(8403456);
            mesh.setBounds(barX, top, 2, layout[1]);
            mesh.emit();
            SpriteMesh.setColor(16441264);
            // The thumb moves from top to top + (visible - thumb) as the offset goes from 0 to
            // -max. With visible 150, thumb 75, max 150 and offset -75, it sits 75*75/150 = 37
            // pixels down.
            mesh.setBounds(barX, (layout[1] - layout[4]) * -layout[2] / layout[3] + top, 2, layout[4]);
            mesh.emit();
        }
    }

    /**
     * Moves the help content by 5 pixels per call, keeping layout[2] between -layout[3] (fully
     * scrolled) and 0.
     */
    public static void scrollHelp(boolean down, int[] layout) {
        if (down && -layout[2] < layout[3]) {
            layout[2] -= 5;
            if (-layout[2] > layout[3]) {
                layout[2] = -layout[3];
            }
        } else if (!down && layout[2] < 0) {
            layout[2] += 5;
            if (layout[2] > 0) {
                layout[2] = 0;
            }
        }
    }

    /**
     * Releases the current page texture, then discards each image id that appears in the table's
     * steps, skipping -1 entries. The inner loop finds repeats by comparing against earlier steps
     * only.
     */
    public static void releasePageImages(int[] data) {
        if (pageTexture != null) {
            SpriteCache.getInstance().releaseImage(pageTexture);
            pageTexture = null;
        }
        if (data != null) {
            for (int pos = 0; pos < data.length; pos += 3) {
                // the same image may be listed by several steps; release it only once
                int duplicate = 0;
                for (int prev = 0; prev < pos; prev += 3) {
                    if (prev < pos && data[pos] == data[prev]) {
                        duplicate = 1;
                    }
                }
                if (duplicate == 0 && data[pos] != -1) {
                    screen.discardImage(screen.resourceId(data[pos]));
                }
            }
        }
    }

    /**
     * Scrolls only when the layout marked the content as scrollable, and advances the icon
     * animations every call.
     */
    public static void updateHelp(int[] layout, AnimatedSprite[] icons) {
        if (layout[5] == 1) {
            if (GameCanvas.isKeyHeld(262148)) {
                scrollHelp(false, layout);
            } else if (GameCanvas.isKeyHeld(524544)) {
                scrollHelp(true, layout);
            }
        }
        for (int n = 0; n < icons.length; n++) {
            if (icons[n] != null) {
                icons[n].update();
            }
        }
    }

    // layout: [1] visible height, [2] scroll offset, [3] max scroll, [4] thumb height,
    // [5] 1 when scrollable, [6] icon column width
    public static int[] layoutHelp(int table, String[][] texts, AnimatedSprite[] icons) {
        int count = SceneLoader.cachedTables[table].length >> 1;
        int[] layout = new int[7];
        layout[0] = 145;
        layout[2] = 0;
        int contentHeight = 0;
        for (int n = 0; n < count; n++) {
            if (icons[n] != null && icons[n].getFrameHeight() > texts[n].length * GameCanvas.textLineHeight) {
                contentHeight += icons[n].getFrameHeight();
            } else {
                contentHeight += texts[n].length * GameCanvas.textLineHeight;
            }
            if (icons[n] != null && icons[n].getFrameWidth() > layout[6]) {
                layout[6] = icons[n].getFrameWidth();
            }
        }
        // Adds a 5-pixel gap between each pair of entries, with none after the last.
        int totalHeight = (count - 1) * 5 + contentHeight;
        if (totalHeight > 150) {
            layout[1] = 150;
        } else {
            layout[1] = totalHeight;
        }
        if (totalHeight > layout[1]) {
            layout[5] = 1;
            layout[4] = 22500 / totalHeight;
            layout[3] = totalHeight - 150;
        } else {
            layout[5] = 0;
        }
        return layout;
    }

    /**
     * Wraps each entry's string with the selected font. The width depends on appState: 145 in
     * state 5, contentWidth - 48 in state 6, three quarters of the screen otherwise. An entry with
     * an icon loses the icon's width from that.
     */
    public static String[][] wrapHelpTexts(int table, AnimatedSprite[] icons) {
        int[] data = SceneLoader.cachedTables[table];
        int count = data.length >> 1;
        String[][] texts = new String[count][];
        for (int n = 0; n < count; n++) {
            if (icons[n] != null) {
                texts[n] = screen.splitText(screen.getString(data[n * 2 + 1]), GameCanvas.TEXT_SELECTED,
                        GameCanvas.appState == 5 ? 145 - icons[n].getFrameWidth()
                                : GameCanvas.appState == 6 ? contentWidth - 48 - icons[n].getFrameWidth() + 0
                                        : GameCanvas.screenWidth * 3 / 4);
            } else {
                texts[n] = screen.splitText(screen.getString(data[n * 2 + 1]), GameCanvas.TEXT_SELECTED,
                        GameCanvas.appState == 5 ? 145
                                : GameCanvas.appState == 6 ? contentWidth - 48 : GameCanvas.screenWidth * 3 / 4);
            }
        }
        return texts;
    }

    /**
     * Sets screen, which most methods here dereference, so it must run before a menu is opened or
     * drawn. It also clears any cross-fade and sets the row height and frame measurements.
     */
    public static void init() {
        screen = GameCanvas.getInstance();
        textAreaWidth = GameCanvas.screenWidth - 10;
        fadeState = 0;
        lastIndex = 0;
        pendingIndex = -1;
        rowHeight = GameCanvas.textLineHeight;
        measureFrame();
    }

    /**
     * In menu 6 this begins a 500 ms cross-fade to the image Clock.wrapValue picks from lastIndex
     * + step over the images range. In any menu the selection then moves with wrapping.
     */
    public static void changeImage(int step) {
        if (screen.menuId == 6) {
            pendingIndex = Clock.wrapValue(lastIndex + step, 0, images.length);
            fadeStartTime = Clock.elapsedMillis();
            fadeState = 1;
        }
        moveSelection(step, 3840, true);
    }

    /**
     * Draws the right softkey only when the frame is not on animation 1, or has reached that
     * animation's last frame.
     */
    public static void drawRightSoftkey(Graphics g) {
        if (menuFrame.getAnimationIndex() != 1
                || menuFrame.getAnimation().getFrame() >= menuFrame.getAnimation().getFrameCount() - 1) {
            rightSoftkey.draw(g, 0, -25);
        }
    }

    /**
     * The two side arrows sit symmetrically about x 130 and are skipped in appState 6.
     */
    public static void drawSideArrows(Graphics g, int offset, int y) {
        if (GameCanvas.appState != 6) {
            sideArrows[0].draw(g, 130 - offset, y);
            sideArrows[1].draw(g, offset + 130, y);
        }
    }

    /**
     * Loads the top, bottom and middle tile images on first use and keeps them in the frame
     * texture fields. The method then draws the top at the origin, middle tiles from paddingY
     * down, and the bottom paddingY above the box's lower edge. With height 200, padding 20 and
     * tile 30, (200 - 40) / 30 + 1 = 6 middle tiles cover 180 pixels.
     */
    public static void drawScrollBox(Graphics g, int originX, int originY, int height) {
        if (frameTopTexture == null) {
            frameTopTexture = SpriteCache.getInstance().loadImage(58, false);
            frameTop.setTexture(frameTopTexture);
        }
        if (frameBottomTexture == null) {
            frameBottomTexture = SpriteCache.getInstance().loadImage(59, false);
            frameBottom.setTexture(frameBottomTexture);
        }
        if (frameMiddleTexture == null) {
            frameMiddleTexture = SpriteCache.getInstance().loadImage(60, false);
            frameMiddle.setTexture(frameMiddleTexture);
        }
        frameTop.setPosition(originX, originY);
        frameTop.draw();
        for (int n = 0; n < (height - paddingY * 2) / tileHeight + 1; n++) {
            frameMiddle.setPosition(originX, paddingY + originY + tileHeight * n);
            frameMiddle.draw();
        }
        frameBottom.setPosition(originX, originY + height - paddingY);
        frameBottom.draw();
    }

    /**
     * Disposes the frame, softkey, side and arrow sprites and releases the background texture.
     * loadResources recreates them only while backgroundTexture is null, so clearing it here lets
     * the next loadResources call build them again. The menu is unloaded except in appState 10.
     * The item that loadResources inserted at position 0 is removed again.
     */
    public static void releaseResources() {
        finalScore = -1;
        if (menuFrame != null) {
            menuFrame.dispose();
        }
        menuFrame = null;
        if (leftSoftkey != null) {
            leftSoftkey.dispose();
        }
        leftSoftkey = null;
        if (rightSoftkey != null) {
            rightSoftkey.dispose();
        }
        rightSoftkey = null;
        if (sideArrows != null) {
            for (int n = 0; n < sideArrows.length; n++) {
                if (sideArrows[n] != null) {
                    sideArrows[n].dispose();
                }
            }
        }
        sideArrows = null;
        if (arrowSprites != null) {
            for (int n = 0; n < arrowSprites.length; n++) {
                if (arrowSprites[n] != null) {
                    arrowSprites[n].dispose();
                    arrowPositions[n] = null;
                }
            }
        }
        arrowSprites = null;
        arrowPositions = null;
        imagePositions = null;
        if (backgroundTexture != null) {
            SpriteCache.getInstance().releaseImage(backgroundTexture);
        }
        backgroundTexture = null;
        images = null;
        if (GameCanvas.appState != 10) {
            screen.unloadMenu();
        }
        if (overlayShown) {
            screen.removeItems(0, 1);
            overlayShown = false;
        }
    }

    // the high 16 bits select the action, the low 16 bits carry its argument
    public static void handleAction(int action) {
        if (fadeState == 0) {
            switch (~0xffff & action) {
                // Starts frame animation 3 and clears finished, so drawMenu shows only the
                // background and frame until that animation ends.
                case 65536:
                    if (menuFrame != null) {
                        menuFrame.setAnimation(3, -1);
                        menuFrame.finished = false;
                    }
                    openMenu(action & 0xffff, 3840);
                    break;
                case 131072:
                    // Menu 11 adds the level score to the total in game mode 0. It ends the level
                    // unless the level score is a high score, or, in mode 0 on level 10, the total
                    // is; either case moves to the level-complete mode.
                    if (screen.menuId == 11) {
                        if (GameCanvas.getGameMode() == 0) {
                            GameCanvas.totalScore += finalScore;
                        }
                        if (!screen.isHighScore(finalScore,
                                GameCanvas.getGameMode() == 0 ? GameCanvas.currentLevel : GameCanvas.selectedLevel)) {
                            if (GameCanvas.getGameMode() != 0 || GameCanvas.currentLevel != 10
                                    || !screen.isHighScore(GameCanvas.totalScore, 0)) {
                                GameState.endLevel();
                                break;
                            }
                        }
                        GameState.changeMode(GameState.MODE_LEVEL_COMPLETE);
                        break;
                    }
                    if (screen.menuId == 12) {
                        // The non-short-circuit | makes both submissions run on level 10 in mode
                        // 0, and the data is saved if either one was accepted.
                        boolean submitted = screen.submitNamedScore(finalScore, typedChars,
                                GameCanvas.getGameMode() == 0 ? GameCanvas.currentLevel : GameCanvas.selectedLevel);
                        if (GameCanvas.getGameMode() == 0 && GameCanvas.currentLevel == 10
                                ? submitted | screen.submitNamedScore(GameCanvas.totalScore, typedChars, 0)
                                : submitted) {
                            SceneLoader.saveData(2);
                        }
                        GameState.endLevel();
                        break;
                    }
                    if (screen.menuId == 15) {
                        GameCanvas.soundEnabled = (action & 0xffff) == 1;
                        SceneLoader.enqueueCommands(SceneLoader.getTable(8, 0));
                        screen.setSection(3);
                        screen.changeState(4);
                        break;
                    }
                    // Types other than 0 and 2 run the action of the softkey item; lists and type
                    // 0 run the action word stored at offset 3 of the selected record.
                    if (screen.menuWords[2] != 2 && screen.menuWords[2] != 0) {
                        int offset = screen.findSoftkeyItem(true);
                        if (offset != -1) {
                            handleAction(screen.menuWords[offset + 3]);
                        }
                        break;
                    }
                    handleAction(screen.menuWords[screen.itemOffset(screen.selectedItem) + 3]);
                    break;
                case 196608:
                    goBack();
                    break;
                case 262144:
                    screen.changeState(7);
                    break;
                case 327680:
                    GameState.proceed();
                    break;
                case 393216:
                    GameState.endLevel();
                    break;
                case 458752:
                    // Only argument 1 takes effect: save slot 0 is written, the save data is
                    // loaded again, and the menu reinitialises before loading section 5.
                    if ((action & 0xffff) == 1) {
                        resetFlag = true;
                        SceneLoader.saveData(0);
                        SceneLoader.loadSaveData();
                        init();
                        screen.setSection(5);
                        SceneLoader.enqueueCommands(SceneLoader.getTableFor(5));
                        GameCanvas.getInstance().changeState(4);
                    }
                    break;
                case 1048576:
                    screen.changeState(action & 0xffff);
                    break;
                case 2097152:
                    GameCanvas.toggleSound();
                    break;
                case 3145728:
                    GameCanvas.toggleOption();
                    break;
                case 4194304: {
                    // The condition reduces to campaignStarted with an argument other than 1; that
                    // case sends action 65550 (0x1000E), which opens menu 14. Otherwise a new
                    // campaign starts at level 1 with a zero total.
                    if (GameCanvas.campaignStarted && ((action & 0xffff) != 1 || !GameCanvas.campaignStarted)) {
                        handleAction(65550);
                        break;
                    }
                    releaseResources();
                    screen.setSection(8);
                    GameCanvas.currentLevel = 1;
                    GameCanvas.totalScore = 0;
                    GameCanvas.setGameMode(0);
                    GameCanvas.campaignStarted = true;
                    SceneLoader.enqueueCommandsFlagged(SceneLoader.getTableFor(5), true);
                    SceneLoader.enqueueCommands(SceneLoader.getTable(8, GameCanvas.currentLevel));
                    screen.changeState(4);
                    break;
                }
                case 5242880: {
                    releaseResources();
                    screen.setSection(8);
                    GameCanvas.setGameMode(0);
                    SceneLoader.enqueueCommandsFlagged(SceneLoader.getTableFor(5), true);
                    SceneLoader.enqueueCommands(SceneLoader.getTable(8, GameCanvas.currentLevel));
                    screen.changeState(4);
                    break;
                }
                case 16777216: {
                    releaseResources();
                    screen.setSection(action & 0xffff);
                    GameCanvas.setGameMode(1);
                    // Game mode 1 plays the level given by the selected item, and the argument
                    // picks the section and table.
                    GameCanvas.selectedLevel = screen.selectedItem;
                    SceneLoader.enqueueCommands(SceneLoader.getTable(action & 0xffff, GameCanvas.selectedLevel));
                    screen.changeState(4);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Clears the click regions, so only rows drawn this frame can be hit, then draws the
     * background and frame. Types 6, 5 and 7 have their own draw methods; other types walk the
     * records, drawing the title, text or help, and items. Lists of types 2 and 4 get a scroll bar
     * when not all items fit.
     */
    public static void drawMenu(Graphics g) {
        drawY = 0;
        ClickArea.deactivateAll();
        int type = screen.menuWords[2];
        screen.setFont(g, GameCanvas.TEXT_NORMAL);
        if (GameCanvas.appState == 10) {
            SpriteMesh.setColor(0);
            mesh.setBounds(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            mesh.emit();
        }
        if (GameCanvas.appState == 5) {
            if (backgroundTexture != null) {
                SpriteCache.addMemory();
                backgroundSprite.setTexture(backgroundTexture);
                backgroundSprite.setPosition(0, 0);
                backgroundSprite.draw();
            } else {
                SpriteMesh.setColor(0);
                mesh.setBounds(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                mesh.emit();
            }
            drawFrame(g, 0, 0);
            // While menuFrame.finished is false, as handleAction and goBack leave it, only the
            // background and frame are drawn.
            if (!menuFrame.finished) {
                return;
            }
            // The pending image is drawn at alpha a and the current one at 255 - a over it. After
            // 500 ms the pending image becomes current and is drawn opaque.
            if (fadeState == 1) {
                // cross-fade from the current image to the pending one over 500 ms
                if (Clock.elapsedMillis() - fadeStartTime >= 500L) {
                    lastIndex = pendingIndex;
                    pendingIndex = -1;
                    fadeState = 0;
                    g.drawImage(images[lastIndex], imagePositions[lastIndex * 2], imagePositions[lastIndex * 2 + 1], 0);
                } else {
                    int alpha = Clock.interpolate(0, 255,
                            (int) ((Clock.elapsedMillis() - fadeStartTime) * Clock.timeScale / 500L));
                    Clock.setAlpha(imagePixels[pendingIndex], alpha);
                    g.drawRGB(imagePixels[pendingIndex], 0, images[pendingIndex].getWidth(),
                            imagePositions[pendingIndex * 2], imagePositions[pendingIndex * 2 + 1],
                            images[pendingIndex].getWidth(), images[pendingIndex].getHeight(), true);
                    Clock.setAlpha(imagePixels[lastIndex], 255 - alpha);
                    g.drawRGB(imagePixels[lastIndex], 0, images[lastIndex].getWidth(), imagePositions[lastIndex * 2],
                            imagePositions[lastIndex * 2 + 1], images[lastIndex].getWidth(),
                            images[lastIndex].getHeight(), true);
                }
            }
        }
        if (fadeOverlay) {
            screen.drawOverlay(g, GameCanvas.overlayTexture, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        if (type == 6) {
            drawNameEntry(g);
        } else if (type == 5) {
            drawResults(g);
        } else if (type == 7) {
            drawHighscores(g);
        } else {
            if (type == 2 || type == 4) {
                drawY = 94 + 0;
                if (GameState.getMode() == GameState.MODE_PAUSE) {
                    int frameWidth = GameCanvas.getInstance()
                            .imageSize(GameCanvas.getInstance().resourceId(60), 0, 0, 0);
                    drawScrollBox(g, GameCanvas.screenWidth - frameWidth >> 1,
                            drawY - GameCanvas.getInstance().getLineHeight(GameCanvas.TEXT_SELECTED) * 3,
                            (itemCount + 2) * rowHeight);
                }
            }
            int index = 0;
            for (int pos = 3; pos < screen.menuWords.length; pos = (screen.menuWords[pos + 0] & 0xff) + pos) {
                switch (screen.menuWords[pos + 0] & ~0xffffff) {
                    case 16777216:
                        // The title record is not drawn while menu 2 is on top of the stack.
                        if (((Integer) stack.peek()).intValue() != 2) {
                            int offsetY = GameCanvas.appState == 6 ? 0 + 0 : 0;
                            screen.drawText(g, screen.getString(screen.menuWords[pos + 1]), textX(), offsetY + 38, 17,
                                    -1);
                        }
                        break;
                    case 33554432:
                        if (type == 1) {
                            drawHelp(g, helpIcons, helpLayout, helpTexts);
                            int offsetX = 0;
                            int offsetY;
                            if (GameCanvas.appState == 6) {
                                offsetX = 105;
                                offsetY = 10;
                            } else {
                                offsetY = 0;
                            }
                            String title = screen.getString(screen.menuWords[pos - 2]);
                            int titleX = textX() + offsetX;
                            offsetY += 38;
                            screen.drawText(g, title, titleX, offsetY, 17, -1);
                            break;
                        }
                        if (type == 3) {
                            if (GameCanvas.appState == 6) {
                                int frameWidth = GameCanvas.getInstance()
                                        .imageSize(GameCanvas.getInstance().resourceId(60), 0, 0, 0);
                                drawScrollBox(g, GameCanvas.screenWidth - frameWidth >> 1,
                                        scrollY + 5 - GameCanvas.getInstance().getLineHeight(GameCanvas.TEXT_NORMAL),
                                        (pageLines.length + 2)
                                                * GameCanvas.getInstance().getLineHeight(GameCanvas.TEXT_SELECTED));
                            }
                            if (pageLines != null) {
                                g.setClip(GameCanvas.screenWidth - textAreaWidth >> 1, 5, textAreaWidth, scrollBarHeight);
                                screen.drawTextLines(g, pageLines,
                                        GameCanvas.appState == 5 ? 130 : GameCanvas.screenWidth >> 1, scrollY + 5, 17,
                                        GameCanvas.textLineHeight);
                                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            }
                        }
                        break;
                    case 50331648: {
                        String label = screen.getString(screen.menuWords[pos + 1]);
                        // Non-list menus show only the selected item, at two thirds of the screen
                        // height, with arrows around its measured width.
                        if (type != 2 && type != 4) {
                            int labelY = GameCanvas.screenHeight * 2 / 3;
                            if (screen.selectedItem == index) {
                                screen.drawText(g, label, GameCanvas.screenWidth >> 1, labelY, 17, -1);
                                if (arrowSprites != null) {
                                    drawArrows(g, 0, GameCanvas.textLineHeight / 2 + labelY,
                                            screen.measureText(GameCanvas.TEXT_SELECTED, label) + 20, 0);
                                }
                            }
                            break;
                        }
                        // A list row is drawn and made tappable only inside the visible window
                        // and, in menu 7, only up to unlockedLevel unless everything is unlocked.
                        if (index >= firstVisible && index < firstVisible + visibleItems
                                && (screen.menuId != 7 || screen.menuId == 7 && index <= GameCanvas.unlockedLevel
                                        || GameState.allUnlocked)) {
                            screen.cacheGlyphs(textColor, label.toCharArray());
                            ClickArea.addRegion(textX(), drawY - 15, 145, rowHeight, index);
                            drawItem(g, pos, index, label);
                        }
                        break;
                    }
                    default:
                        break;
                }
                index++;
            }
        }
        // The bar is sized from the span of this frame's click regions. With 12 items, 10 visible,
        // line height 20 and a 200-pixel area, content is 240: thumbSize is 166 and thumbOffset
        // 40. With firstVisible 3, scrollY is 40, and the thumb sits 34*40/40 = 34 pixels down.
        if (itemCount > visibleItems) {
            int areaX = ClickArea.minLeft();
            int areaY = ClickArea.minTop();
            int areaWidth = ClickArea.spanWidth();
            int areaHeight = ClickArea.spanHeight();
            int barX = areaX + areaWidth + 10;
            scrollEnabled = true;
            int contentHeight = itemCount * GameCanvas.textLineHeight;
            if (contentHeight > areaHeight) {
                scrollEnabled = true;
                scrollY = (firstVisible - 1) * GameCanvas.textLineHeight;
                scrollMax = areaHeight / GameCanvas.textLineHeight;
                thumbSize = areaHeight * areaHeight / contentHeight;
                thumbOffset = (itemCount - visibleItems) * GameCanvas.textLineHeight;
            } else {
                scrollEnabled = false;
                scrollY = areaHeight - contentHeight >> 1;
            }
            if (scrollEnabled) {
                SpriteCache.addMemory();
                SpriteMesh.setColor(8403456);
                mesh.setBounds((textX() >> 1) + 145 + 10, areaY, 2, areaHeight);
                mesh.emit();
                SpriteMesh.setColor(16441264);
                mesh.setBounds((textX() >> 1) + 145 + 10, areaY + (areaHeight - thumbSize) * scrollY / thumbOffset, 2,
                        thumbSize);
                mesh.emit();
            }
        }
    }

    /**
     * In appState 13 the next table is 11 and redirectToMain is set, so the next openMenu shows
     * menu 3. The page animation is disposed, section 5 is queued for loading and the state
     * changes to 4 before init runs.
     */
    public static void leavePages() {
        int table = 0;
        if (GameCanvas.appState == 13) {
            table = 11;
            GameCanvas.redirectToMain = true;
            if (pageTexture != null) {
                SpriteCache.getInstance().releaseImage(pageTexture);
                pageTexture = null;
            }
        }
        if (pageAnimation != null) {
            pageAnimation.dispose();
        }
        pageAnimation = null;
        screen.setSection(5);
        SceneLoader.enqueueCommandsFlagged(SceneLoader.getTable(8, table), true);
        screen.changeState(4);
        init();
    }

    /**
     * Only list types 2 and 4 use a window; the list is 200 pixels high, so row height 20 with 14
     * items shows 10. Other types keep their old window values.
     */
    public static void layoutList(int first) {
        if (screen.menuWords[2] == 2 || screen.menuWords[2] == 4) {
            listHeight = 200 + 0;
            if (itemCount * (rowHeight + 0) > listHeight) {
                visibleItems = listHeight / (rowHeight + 0);
            } else {
                visibleItems = itemCount;
            }
            firstVisible = first;
        }
    }

    /**
     * Fills the screen black and draws the current step. Types 0 to 2 show the texture at x 40,
     * raised 10 pixels from centre; types 3 and 4 show the animation. Type 4 text is centred;
     * other text is paged into a 145x200 area at x 267. The page counter and softkeys appear once
     * loading is done, and "Loading..." shows until then.
     */
    public static void drawPages(Graphics g) {
        screen.setFont(g, GameCanvas.TEXT_NORMAL);
        SpriteMesh.setColor(0);
        mesh.setBounds(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        mesh.emit();
        int top;
        if (pageType != 3 && pageType != 4) {
            if ((pageType == 2 || pageType == 0 || pageType == 1) && pageTexture != null) {
                top = (GameCanvas.screenHeight - pageTextureHeight) / 2 - 10;
                SpriteCache.addMemory();
                backgroundSprite.setTexture(pageTexture);
                backgroundSprite.setPosition(40, top);
                backgroundSprite.draw();
            } else {
                top = 0;
            }
        } else if (pageAnimation != null) {
            pageAnimation.draw(g, 0, 0, true);
            top = 0;
        } else {
            top = 0;
        }
        if (pageLines != null) {
            if (pageType == 4) {
                screen.drawTextLines(g, pageLines, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3,
                        GameCanvas.textLineHeight);
            } else {
                g.clipRect(0 + 267, top + 10, 145, 200);
                for (int line = 0; line < linesPerPage; line++) {
                    if (textPage * linesPerPage + line < pageLines.length) {
                        GameCanvas.getInstance().drawText(g, pageLines[textPage * linesPerPage + line], 267 + 72,
                                GameCanvas.getInstance().getLineHeight(GameCanvas.TEXT_NORMAL) * line + top + 10, 17,
                                -1);
                    }
                }
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                screen.setFont(g, GameCanvas.TEXT_SELECTED);
                if (SceneLoader.isDone()) {
                    // softkeysShown makes showSoftkeys run once per loaded page; it is cleared
                    // again while loading.
                    if (!softkeysShown) {
                        GameCanvas.getInstance().showSoftkeys(true, true);
                        softkeysShown = true;
                    }
                    if (textPageCount > 1) {
                        GameCanvas.getInstance().drawText(g, "< " + (textPage + 1) + "/" + textPageCount + " >",
                                GameCanvas.screenWidth >> 1,
                                GameCanvas.screenHeight - GameCanvas.getInstance().getLineHeight(GameCanvas.TEXT_NORMAL),
                                17, -1);
                    }
                } else {
                    softkeysShown = false;
                    GameCanvas.getInstance().resetSoftkeys();
                    GameCanvas.getInstance().drawText(g, "Loading...", GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight - GameCanvas.getInstance().getLineHeight(GameCanvas.TEXT_NORMAL),
                            17, -1);
                }
            }
        }
        if (fadeBetweenSteps) {
            screen.drawOverlay(g, GameCanvas.overlayTexture, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        if (GameCanvas.appState == 8) {
            drawBar(g, 267, top + 223, SceneLoader.getProgress());
        }
    }

    // each step of pageData is three words: image or animation id, text id, flags
    public static void nextPage() {
        pageStep++;
        pageLines = null;
        pageText = null;
        if (pageStep < pageStepCount) {
            // The low 4 bits of the flags word give the page type: 0 to 2 use a still image, 3 and
            // 4 an animation.
            pageType = pageData[pageStep * 3 + 2] & 0xf;
            if (pageType != 3 && pageType != 4) {
                if (pageType == 2 || pageType == 0 || pageType == 1) {
                    if (pageData[pageStep * 3] != -1) {
                        pageTexture = SpriteCache.getInstance().loadImage(pageData[pageStep * 3], false);
                        pageTextureWidth = pageTexture.right;
                        pageTextureHeight = pageTexture.bottom;
                    } else {
                        pageTexture = null;
                        // A step without an image keeps a 145x200 space.
                        pageTextureWidth = 145;
                        pageTextureHeight = 200;
                    }
                }
            } else if (pageData[pageStep * 3] > -1) {
                if (pageAnimation != null) {
                    pageAnimation.dispose();
                }
                pageAnimation = null;
                pageAnimation = new AnimatedSprite(pageData[pageStep * 3], pageType == 4, 0);
            } else {
                if (pageAnimation != null) {
                    pageAnimation.dispose();
                }
                pageAnimation = null;
            }
            // On the first step the overlay starts opaque and fadeStartTime is moved back one
            // second, so updatePages goes straight to the fade-out half. fadeSwitched is set so
            // that half does not call nextPage again.
            if (fadeBetweenSteps && pageStep == 0) {
                fading = true;
                fadeSwitched = true;
                Clock.fillPixels(GameCanvas.overlayTexture, 255, 0);
                fadeStartTime = Clock.elapsedMillis() - 1000L;
            }
            int textId = pageData[pageStep * 3 + 1];
            if (textId != -1) {
                pageText = screen.getString(textId);
                if (pageText != null) {
                    pageLines = screen.splitText(pageText, GameCanvas.TEXT_NORMAL,
                            pageType == 4 ? GameCanvas.screenWidth * 3 / 4 : 145);
                    textPage = 0;
                    textLineCount = pageLines.length;
                    // Text is paged at 200 pixels per page, rounding up: 23 lines at height 20
                    // give 10 lines per page and 23/10 = 2 pages, plus 1 for the remainder, so 3.
                    linesPerPage = 200 / GameCanvas.textLineHeight;
                    textPageCount = textLineCount / linesPerPage;
                    if (textLineCount % linesPerPage > 0) {
                        textPageCount++;
                    }
                }
            }
        }
    }

    /**
     * Sizes a box for the icon rows plus three total lines, with 5-pixel gaps, and centres it
     * vertically. Each icon row shows a count times a per-item delta from GameState; the score,
     * timeBonus and finalScore follow.
     */
    public static void drawResults(Graphics g) {
        int rows = resultIcons.length + 3;
        int boxHeight = (rows - 1) * 5 + GameCanvas.textLineHeight * rows;
        int left = (GameCanvas.screenWidth - contentWidth >> 1) + 20;
        int top = GameCanvas.screenHeight - (paddingY * 2 + boxHeight) >> 1;
        drawScrollBox(g, GameCanvas.screenWidth - contentWidth >> 1, top, boxHeight + paddingY);
        screen.drawText(g, screen.getString(65), GameCanvas.screenWidth >> 1, top - 5 - GameCanvas.textLineHeight,
                17, -1);
        int y = paddingY + top;
        for (int n = 0; n < resultIcons.length; n++) {
            resultIcons[n].draw(g, left - 5, y + 10 + n * 2);
            String line = GameState.getScoreCounts()[n] + " x " + GameState.scoreDeltas[n];
            screen.drawText(g, line, resultIcons[n].getFrameWidth() + left + 15, y + 0, 20, -1);
            y = GameCanvas.textLineHeight + 0 + y;
        }
        int x = left + 0;
        int collectedY = y + 0;
        String collected = screen.getString(66) + GameState.score;
        screen.drawText(g, collected, x, collectedY + 5, 20, -1);
        int bonusY = collectedY + (GameCanvas.textLineHeight + 2);
        String bonus = screen.getString(26) + timeBonus;
        screen.drawText(g, bonus, x, bonusY + 5, 20, -1);
        int totalY = bonusY + (GameCanvas.textLineHeight + 2 + 0);
        String total = screen.getString(67) + finalScore;
        screen.drawText(g, total, x, totalY, 20, -1);
    }

    /**
     * Each entry's first word packs the sprite id in the low 16 bits and the animation index in
     * bits 16 to 23. Two flags are set when the top nibble, or bits 24 to 27, equal 1. A -1 word
     * leaves the slot null.
     */
    public static AnimatedSprite[] loadHelpIcons(int table) {
        int[] data = SceneLoader.cachedTables[table];
        int count = data.length >> 1;
        AnimatedSprite[] icons = new AnimatedSprite[count];
        for (int n = 0; n < count; n++) {
            if (data[n * 2] != -1) {
                icons[n] = new AnimatedSprite(data[n * 2] & 0xffff, (data[n * 2] & 0xff0000) >> 16,
                        (data[n * 2] & 0xf0000000) == 268435456, (data[n * 2] & 0xf000000) == 16777216, 0);
            } else {
                icons[n] = null;
            }
        }
        return icons;
    }

    /**
     * Has three cases. With no touch, the drag origin is cleared. A drag is turned into key bits
     * or help scrolling. A tap selects or activates a list row, or presses an on-screen arrow in
     * menu types 6 and 7.
     */
    public static void handleTouch() {
        if (!GameCanvas.touchTapped && !GameCanvas.touchDragging) {
            lastDragY = 0;
            lastDragX = 0;
        } else if (GameCanvas.touchDragging) {
            if (lastDragY != GameCanvas.dragY) {
                int delta = lastDragY - GameCanvas.dragY;
                // Outside menus 2 and 4, a vertical move of more than one row since the last frame
                // sets the key bits for one step. In menus 2 and 4 the drag moves the help offset
                // directly, within the same limits scrollHelp keeps.
                if (screen.menuId != 2 && screen.menuId != 4) {
                    int key;
                    if (delta > 0) {
                        key = GameCanvas.keyBits(262144);
                    } else {
                        key = GameCanvas.keyBits(524288);
                    }
                    if (Math.abs(delta) > rowHeight) {
                        GameCanvas.pressedKeys |= key;
                        GameCanvas.heldKeys |= key;
                    }
                } else {
                    helpLayout[2] -= delta;
                    if (-helpLayout[2] > helpLayout[3]) {
                        helpLayout[2] = -helpLayout[3];
                    }
                    if (helpLayout[2] > 0) {
                        helpLayout[2] = 0;
                    }
                }
            }
            lastDragY = GameCanvas.dragY;
            if (lastDragX != GameCanvas.dragX) {
                int delta = lastDragX - GameCanvas.dragX;
                int key = delta > 0 ? GameCanvas.keyBits(131072) : GameCanvas.keyBits(65536);
                // swipeReady is set again only by a tap, so each touch gives at most one
                // horizontal swipe key, and only after moving more than 20 pixels.
                if (Math.abs(delta) > 20 && swipeReady) {
                    GameCanvas.pressedKeys |= key;
                    swipeReady = false;
                }
                lastDragX = GameCanvas.dragX;
            }
        } else {
            swipeReady = true;
            lastDragY = 0;
            lastDragX = 0;
            int hit = ClickArea.findRegionAt(GameCanvas.touchX, GameCanvas.touchY);
            // Tapping the row that is already selected runs the 0x20000 action on it; tapping
            // another row only selects it.
            if (hit >= 0 && hit < firstVisible + visibleItems) {
                if (hit == screen.selectedItem) {
                    handleAction(131072);
                } else {
                    screen.selectedItem = hit;
                }
            } else {
                touchedItem = -1;
            }
            if (screen.menuWords[2] == 7 || screen.menuWords[2] == 6) {
                for (int n = 0; n < 4; n++) {
                    // Arrow n (0 left, 1 right, 2 down, 3 up, in the order of arrowMask) is hit
                    // within 15 pixels of its stored centre and sets one key bit.
                    if (arrowPositions[n] != null && GameCanvas.touchX > arrowPositions[n].x - 15
                            && GameCanvas.touchX < arrowPositions[n].x + 15
                            && GameCanvas.touchY > arrowPositions[n].y - 15
                            && GameCanvas.touchY < arrowPositions[n].y + 15) {
                        switch (n) {
                            case 0:
                                GameCanvas.pressedKeys |= 0x10000;
                                return;
                            case 1:
                                GameCanvas.pressedKeys |= 0x20000;
                                return;
                            case 2:
                                GameCanvas.pressedKeys |= 0x80000;
                                return;
                            case 3:
                                GameCanvas.pressedKeys |= 0x40000;
                                return;
                            default:
                                return;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Help goes into this menu's fields in appState 5, and in appState 6 while paused. Elsewhere
     * in appState 6 it fills the GameState fields instead, and in other states nothing is loaded.
     */
    public static void loadHelp(int table) {
        if (GameCanvas.appState != 5) {
            if (GameCanvas.appState != 6 || GameState.getMode() != GameState.MODE_PAUSE) {
                if (GameCanvas.appState == 6) {
                    GameState.extraSprites = loadHelpIcons(table);
                    GameState.textTable = wrapHelpTexts(table, GameState.extraSprites);
                    GameState.scrollValues = layoutHelp(table, GameState.textTable, GameState.extraSprites);
                }
                return;
            }
        }
        helpIcons = loadHelpIcons(table);
        helpTexts = wrapHelpTexts(table, helpIcons);
        helpLayout = layoutHelp(table, helpTexts, helpIcons);
    }

    /**
     * Shows one of the score pages, selected by tablePage. Its title is string tablePage + 3 and
     * its five rows hold four-character names and values. Page 2, row 1 reads the name at offset
     * 2*20 + 4 = 44 and the value at 2*5 + 1 = 11.
     */
    public static void drawHighscores(Graphics g) {
        int boxHeight = GameCanvas.textLineHeight * 5 + 20;
        int left = GameCanvas.screenWidth - contentWidth >> 1;
        int top = (GameCanvas.screenHeight - (boxHeight + paddingY * 2) >> 1) + 25;
        screen.drawText(g, screen.getString(24), 130, 38, 17, -1);
        screen.drawText(g, screen.getString(tablePage + 3), 130, GameCanvas.textLineHeight + 38 + 10, 17, -1);
        int arrowsY = GameCanvas.textLineHeight * 3 / 2 + 48;
        drawArrows(g, 125, arrowsY, screen.measureText(GameCanvas.TEXT_SELECTED, "10" + screen.getString(tablePage + 3)),
                0);
        int y = GameCanvas.textLineHeight - 15 + top;
        for (int row = 0; row < 5; row++) {
            int nameOffset = tablePage * 5 * 4 + row * 4;
            int x = (GameCanvas.screenWidth - 10 >> 2) - 85;
            screen.drawChars(g, GameCanvas.saveChars, nameOffset, 4, x, y, 20, -1);
            String value = String.valueOf(GameCanvas.saveValues[tablePage * 5 + row]);
            screen.drawText(g, value, x * 3, y, 17, -1);
            y = GameCanvas.textLineHeight + 5 + y;
        }
    }

    /**
     * Counts item records (kind 0x03000000); in menu 7 only those whose record index is within
     * unlockedLevel, unless all are unlocked. The index counts every record, as drawMenu and
     * selectedItemWord do.
     */
    public static void countItems() {
        int index = 0;
        itemCount = 0;
        for (int pos = 3; pos < screen.menuWords.length; pos += screen.menuWords[pos + 0] & 0xff) {
            if ((screen.menuWords[pos + 0] & ~0xffffff) == 50331648 && (screen.menuId != 7
                    || screen.menuId == 7 && (index <= GameCanvas.unlockedLevel || GameState.allUnlocked))) {
                itemCount++;
            }
            index++;
        }
    }

    /**
     * Shows the letters typed so far, up to the cursor, in a centred box. The four arrows surround
     * the current letter: its centre is (screenWidth + nameWidth - letterWidth) / 2.
     */
    public static void drawNameEntry(Graphics g) {
        int boxHeight = GameCanvas.textLineHeight * 2 + 5 + arrowSprites[2].getFrameHeight() * 2;
        int top = GameCanvas.screenHeight - (paddingY + boxHeight) >> 1;
        drawScrollBox(g, GameCanvas.screenWidth - contentWidth >> 1, top, boxHeight + paddingY);
        int titleY = top + (paddingY >> 1);
        String title = screen.getString(25);
        screen.drawText(g, title, GameCanvas.screenWidth >> 1, titleY, 17, -1);
        int nameY = titleY + (GameCanvas.textLineHeight + 5 + arrowSprites[2].getFrameHeight());
        String name = new String(typedChars, 0, cursorPos + 1);
        screen.drawText(g, name, GameCanvas.screenWidth >> 1, nameY, 17, -1);
        if (blinkTick > blinkPeriod) {
            blinkTick = -blinkPeriod;
        }
        int charWidth = screen.measureText(GameCanvas.TEXT_SELECTED, String.valueOf(name.charAt(cursorPos)));
        drawArrows(g, (GameCanvas.screenWidth + screen.measureText(GameCanvas.TEXT_SELECTED, name) - charWidth) / 2,
                GameCanvas.textLineHeight / 2 + nameY, screen.measureText(GameCanvas.TEXT_SELECTED, name) + 25,
                GameCanvas.textLineHeight + 10);
    }

    /**
     * Runs once per frame. It handles debug keys and the 4096 key, checks for unlocks, keeps the
     * confirm label and reads touch. It then advances the overlay fade and routes the pressed keys
     * to a softkey action or the per-type update, and finally animates the arrows and frame.
     */
    public static void update() {
        if (Debug.mode != 0) {
            if (GameCanvas.isKeyPressed(65536)) {
                if (debugSprite == null) {
                    SceneLoader.clearQueue();
                    SceneLoader.enqueueCommands(SceneLoader.debugTable);
                    SceneLoader.startLoading();
                    // Loads the debug table to completion in a loop before creating or after
                    // disposing the debug sprite.
                    while (!SceneLoader.isDone()) {
                        SceneLoader.advanceProgress();
                    }
                    debugSprite = new AnimatedSprite(189, 0, true, 7);
                } else {
                    SceneLoader.clearQueue();
                    debugSprite.dispose();
                    debugSprite = null;
                    SceneLoader.enqueueCommandsFlagged(SceneLoader.debugTable, true);
                    SceneLoader.startLoading();
                    while (!SceneLoader.isDone()) {
                        SceneLoader.advanceProgress();
                    }
                }
            }
            if (GameCanvas.isKeyPressed(128)) {
                debugListShown = !debugListShown;
                debugListIndex = 0;
                // Opening or closing the list moves to the first entry whose first string is set;
                // the two keys below step to the previous or next such entry.
                for (int n = debugListIndex; n < GameCanvas.getInstance().debugEntries.length; n++) {
                    if (GameCanvas.getInstance().debugEntries[n] != null
                            && GameCanvas.getInstance().debugEntries[n][0] != null) {
                        debugListIndex = n;
                        break;
                    }
                }
            }
            if (debugListShown) {
                if (GameCanvas.isKeyPressed(65536)) {
                    for (int n = debugListIndex - 1; n >= 0; n--) {
                        if (GameCanvas.getInstance().debugEntries[n] != null
                                && GameCanvas.getInstance().debugEntries[n][0] != null) {
                            debugListIndex = n;
                            break;
                        }
                    }
                }
                if (GameCanvas.isKeyPressed(131072)) {
                    for (int n = debugListIndex + 1; n < GameCanvas.getInstance().debugEntries.length; n++) {
                        if (GameCanvas.getInstance().debugEntries[n] != null
                                && GameCanvas.getInstance().debugEntries[n][0] != null) {
                            debugListIndex = n;
                            break;
                        }
                    }
                }
            }
        }
        // Menu 12 is left out, where handleAction submits typedChars. Menu 6 opens menu 5 (action
        // 65541), menu 10 returns to the game, and menu 11 confirms; any other menu goes back.
        if (GameCanvas.getInstance().menuId != 12 && GameCanvas.isKeyPressed(4096)) {
            switch (GameCanvas.getInstance().menuId) {
                case 6:
                    handleAction(65541);
                    return;
                case 10:
                    if (GameCanvas.soundEnabled) {
                        GameCanvas.getInstance().resumeSound();
                    }
                    GameState.changeMode(GameState.MODE_GAME);
                    if (GameState.hasFlag(4)) {
                        screen.setSoftkeyLabels(screen.getString(32), screen.getString(38));
                        return;
                    }
                    screen.setSoftkeyLabels(screen.getString(32), null);
                    return;
                case 11:
                    handleAction(131072);
                    break;
                default:
                    handleAction(196608);
                    return;
            }
        }
        if (!GameState.allUnlocked) {
            GameState.allUnlocked = GameCanvas.hasUnlock(0);
            // Once the unlock appears, menu 7 is reopened so its item count and window include the
            // newly shown levels.
            if (GameState.allUnlocked && screen.menuId == 7) {
                openMenu(screen.menuId, 3840);
            }
        }
        if ((selectedItemWord() & 0x600) != 0) {
            if (savedTitle == null) {
                savedTitle = GameCanvas.getInstance().confirmLabel;
            }
        } else if (savedTitle != null) {
            GameCanvas.getInstance().confirmLabel = savedTitle;
            savedTitle = null;
        }
        handleTouch();
        // The overlay fades from transparent to opaque over 5000 ms after fadeStartTime.
        if (fadeOverlay && Clock.elapsedMillis() > fadeStartTime
                && Clock.elapsedMillis() - fadeStartTime < 5000L) {
            int alpha = Clock.interpolate(0, 255,
                    (int) ((Clock.elapsedMillis() - fadeStartTime) * Clock.timeScale / 5000L));
            Clock.fillPixels(GameCanvas.overlayTexture, alpha, 0);
        }
        // Keys 16777216 or 1048576, or 4096 on results, run the softkey(true) action or finish the
        // frame animation. Otherwise key 33554432, or 4096 outside name entry, runs the
        // softkey(false) action. With neither, the per-type update runs once no cross-fade is
        // active.
        if (!GameCanvas.isKeyPressed(16777216) && !GameCanvas.isKeyPressed(1048576)
                && (screen.menuWords[2] != 5 || !GameCanvas.isKeyPressed(4096))) {
            if (!GameCanvas.isKeyPressed(33554432) && (screen.menuWords[2] == 6 || !GameCanvas.isKeyPressed(4096))) {
                if (fadeState == 0) {
                    switch (screen.menuWords[2]) {
                        case 0:
                            updateImageMenu();
                            break;
                        case 1:
                            updateHelp(helpLayout, helpIcons);
                            break;
                        case 2:
                            updateList();
                            break;
                        case 5:
                            updateResults();
                            break;
                        case 6:
                            updateNameEntry();
                            break;
                        case 7:
                            updateHighscores();
                            break;
                        default:
                            break;
                    }
                }
            } else {
                int offset = screen.findSoftkeyItem(false);
                if (offset != -1) {
                    handleAction(screen.menuWords[offset + 3]);
                }
            }
        } else {
            // a pressed key first skips the opening animation of the menu frame
            if (menuFrame != null && menuFrame.getAnimationIndex() == 1
                    && menuFrame.getAnimation().getFrame() < menuFrame.getAnimation().getFrameCount() - 1) {
                menuFrame.getAnimation().setFrame(menuFrame.getAnimation().getFrameCount() - 1);
                return;
            }
            int offset = screen.findSoftkeyItem(true);
            if (offset != -1) {
                handleAction(screen.menuWords[offset + 3]);
            }
        }
        animateArrows();
        animateFrame();
    }

    public static void updateImageMenu() {
        if (GameCanvas.isKeyPressed(65552)) {
            changeImage(-1);
        } else if (GameCanvas.isKeyPressed(131136)) {
            changeImage(1);
        }
    }

    /**
     * The time bonus is 5000, less 10 per second after 240 s, and never below 0. An elapsed time
     * of 300000 ms gives 5000 - 600 = 4400.
     */
    public static void updateResults() {
        for (int n = 0; n < resultIcons.length; n++) {
            if (resultIcons[n] != null) {
                resultIcons[n].update();
            }
        }
        if (finalScore < 0) {
            timeBonus = 5000;
            if (GameState.getElapsedTime() > 240000L) {
                timeBonus = (int) ((240000L - GameState.getElapsedTime()) / 1000L * 10L + timeBonus);
            }
            timeBonus = Math.max(0, timeBonus);
            finalScore = timeBonus + GameState.getScore();
        }
    }

    public static void updateHighscores() {
        // Steps through 11 score pages with Clock.wrapValue.
        if (GameCanvas.isKeyPressed(65552)) {
            tablePage = Clock.wrapValue(tablePage - 1, 0, 11);
        } else if (GameCanvas.isKeyPressed(131136)) {
            tablePage = Clock.wrapValue(tablePage + 1, 0, 11);
        }
    }

    /**
     * One key set steps the current letter backwards and another forwards, both through
     * Clock.wrapValue over LETTERS. A third advances the cursor, up to position 3, with the new
     * slot at the first letter. The back keys clear the current letter and step left while the
     * cursor is above 0.
     */
    public static void updateNameEntry() {
        int letterIndex = LETTERS.indexOf(typedChars[cursorPos]);
        if (GameCanvas.isKeyPressed(262148)) {
            typedChars[cursorPos] = LETTERS.charAt(Clock.wrapValue(letterIndex - 1, 0, LETTERS.length()));
        } else if (GameCanvas.isKeyPressed(524544)) {
            letterIndex++;
            typedChars[cursorPos] = LETTERS.charAt(Clock.wrapValue(letterIndex, 0, LETTERS.length()));
        } else if (!GameCanvas.isKeyPressed(65552) && !GameCanvas.isKeyPressed(4096)) {
            if (GameCanvas.isKeyPressed(131136) && cursorPos < 3) {
                cursorPos++;
                typedChars[cursorPos] = LETTERS.charAt(0);
            }
        } else if (cursorPos > 0) {
            typedChars[cursorPos] = '\0';
            cursorPos--;
        }
        blinkTick++;
        updateArrowMask();
    }

    public static void updateList() {
        // In menu 7 the selection may not pass unlockedLevel, or 10 when all are unlocked. Moving
        // up past the limit stops at the limit; moving down past it goes back to item 1.
        if (GameCanvas.isKeyPressed(262148)) {
            moveSelection(-1, 3840, true);
            if (GameState.allUnlocked) {
                if (screen.menuId == 7 && screen.selectedItem > 10) {
                    screen.selectedItem = 10;
                }
            } else if (screen.menuId == 7 && screen.selectedItem > GameCanvas.unlockedLevel) {
                screen.selectedItem = GameCanvas.unlockedLevel;
            }
        } else if (GameCanvas.isKeyPressed(524544)) {
            moveSelection(1, 3840, true);
            if (GameState.allUnlocked) {
                if (screen.menuId == 7 && screen.selectedItem > 10) {
                    screen.selectedItem = 1;
                }
            } else if (screen.menuId == 7 && screen.selectedItem > GameCanvas.unlockedLevel) {
                screen.selectedItem = 1;
            }
        }
        // Scrolls the window just enough to keep the selection visible. With firstVisible 1 and 10
        // visible, selecting 12 gives firstVisible 3.
        if (screen.menuWords[2] == 2 || screen.menuWords[2] == 4) {
            if (screen.selectedItem >= firstVisible + visibleItems) {
                firstVisible = screen.selectedItem - visibleItems + 1;
            } else if (screen.selectedItem < firstVisible) {
                firstVisible = screen.selectedItem;
            }
        }
    }

    /**
     * appStates 8 and 13 page the text and leave on a key press or at the end. States 3 and 13
     * wait for loading, then leave on a key press or at the end. Other states step through pages
     * with optional fades and call GameState.proceed after the last step.
     */
    public static void updatePages() {
        if (pageType != 4 && !SceneLoader.isDone() && textPageCount > 1) {
            screen.setSoftkeyLabels(null, null);
        }
        if (GameCanvas.appState != 8 && GameCanvas.appState != 13) {
            if (GameCanvas.appState != 3 && GameCanvas.appState != 13) {
                if (pageStep >= pageStepCount) {
                    GameState.proceed();
                }
            } else if (SceneLoader.isDone()) {
                if (pageStep >= pageStepCount || GameCanvas.appState == 3 && GameCanvas.isKeyPressed(33554432)
                        || GameCanvas.appState == 13 && GameCanvas.isKeyPressed(4096)) {
                    leavePages();
                }
            } else {
                SceneLoader.advanceProgress();
            }
        } else {
            if (SceneLoader.isDone()) {
                if (GameCanvas.isKeyPressed(65552)) {
                    textPage--;
                    if (textPage < 0) {
                        textPage = textPageCount - 1;
                    }
                }
                if (GameCanvas.isKeyPressed(131136) || GameCanvas.isKeyPressed(16777216)) {
                    textPage++;
                    if (textPage > textPageCount - 1) {
                        textPage = 0;
                    }
                }
            }
            if (SceneLoader.isDone()) {
                if (pageType != 4) {
                    if (textPageCount > 1) {
                        screen.setSoftkeyLabels(screen.getString(37), screen.getString(28));
                    } else {
                        screen.setSoftkeyLabels(screen.getString(37), null);
                    }
                } else {
                    screen.setSoftkeyLabels(screen.getString(37), null);
                }
                if (pageStep >= pageStepCount || GameCanvas.isKeyPressed(33554432) || GameCanvas.isKeyPressed(4096)) {
                    if (GameCanvas.appState == 13) {
                        leavePages();
                    } else {
                        releasePageImages(pageData);
                        screen.changeState(6);
                        GameState.changeMode(GameState.MODE_GAME);
                    }
                }
            } else {
                SceneLoader.advanceProgress();
            }
        }
        if (GameCanvas.appState != 8 && GameCanvas.appState != 13) {
            if (fading) {
                if (GameCanvas.isKeyPressed(16777216) || GameCanvas.isKeyPressed(1048576)) {
                    nextPage();
                    // Skipping during a fade shows the next page at once and moves fadeStartTime
                    // back one second, so the fade-out half starts.
                    fadeStartTime = Clock.elapsedMillis() - 1000L;
                    fadeSwitched = true;
                }
                // fade in during the first second, switch the page, fade out during the second
                if (Clock.elapsedMillis() - fadeStartTime < 1000L) {
                    int alpha = Clock.interpolate(0, 255,
                            (int) ((Clock.elapsedMillis() - fadeStartTime) * Clock.timeScale / 1000L));
                    Clock.fillPixels(GameCanvas.overlayTexture, alpha, 0);
                } else if (Clock.elapsedMillis() - fadeStartTime < 2000L) {
                    if (!fadeSwitched) {
                        nextPage();
                        fadeSwitched = true;
                    }
                    int alpha = Clock.interpolate(255, 0,
                            (int) ((Clock.elapsedMillis() - fadeStartTime - 1000L) * Clock.timeScale / 1000L));
                    Clock.fillPixels(GameCanvas.overlayTexture, alpha, 0);
                } else {
                    // Records when the page became fully visible and ends the fade.
                    pageShownTime = Clock.elapsedMillis();
                    fading = false;
                }
            } else if (!GameCanvas.isKeyPressed(16777216) && !GameCanvas.isKeyPressed(1048576)
                    && (pageAnimation == null
                            || pageAnimation.getAnimation().getFrame() != pageAnimation.getAnimation().getFrameCount() - 1)) {
                if ((pageType == 3 || pageType == 4) && pageAnimation != null) {
                    pageAnimation.update();
                }
            } else if (fadeBetweenSteps) {
                fading = true;
                fadeStartTime = Clock.elapsedMillis();
                fadeSwitched = false;
            } else {
                nextPage();
            }
        }
    }

    /**
     * Plays frame animation 4 and hides the menu until it ends. Menus 1 and 8 save slot 0. The
     * canvas menu is popped and the item state rebuilt. The stack is popped only near the end, so
     * updateSoftkeys sees the previous menu.
     */
    public static void goBack() {
        if (menuFrame != null) {
            menuFrame.setAnimation(4, -1);
            menuFrame.finished = false;
        }
        if (screen.menuId == 1 || screen.menuId == 8) {
            SceneLoader.saveData(0);
        }
        if (screen.menuId == 5) {
            fadeOverlay = false;
        }
        screen.popMenu();
        updateArrowMask();
        countItems();
        onBack();
        layoutList(1);
        stack.pop();
        updateSoftkeys();
    }

    /**
     * Builds the sprites only while backgroundTexture is null, so repeated calls do not recreate
     * them. Copies each image's pixels into imagePixels for the cross-fade. In a campaign past
     * level 1, one item is inserted at position 0 with action 5242880; overlayShown keeps it from
     * being inserted twice.
     */
    public static void loadResources() {
        if (backgroundTexture == null) {
            menuFrame = new AnimatedSprite(235, 1, false, 6);
            leftSoftkey = new AnimatedSprite(235, 8, true, 7);
            rightSoftkey = new AnimatedSprite(235, 7, true, 7);
            backgroundTexture = SpriteCache.getInstance().loadImage(57, false);
            sideArrows = new AnimatedSprite[2];
            sideArrows[0] = new AnimatedSprite(235, 5, true, 7);
            sideArrows[1] = new AnimatedSprite(235, 6, true, 7);
            createArrows();
            images = new Image[imageIds.length];
            for (int n = 0; n < imageIds.length; n++) {
                images[n] = screen.getImage(imageIds[n]);
            }
            imagePixels = new int[imageIds.length][];
            for (int n = 0; n < imageIds.length; n++) {
                imagePixels[n] = new int[images[n].getWidth() * images[n].getHeight()];
                images[n].getRGB(imagePixels[n], 0, images[n].getWidth(), 0, 0, images[n].getWidth(),
                        images[n].getHeight());
            }
        }
        if (GameCanvas.campaignStarted && !overlayShown && GameCanvas.currentLevel > 1) {
            screen.insertItem(0, 1, screen.buildItem(18, 256, 5242880));
            overlayShown = true;
        }
    }

    public static void updateSoftkeys() {
        GameCanvas canvas = GameCanvas.getInstance();
        // Menu 8 sets its labels and then falls through to the pause check used by menu 2.
        switch ((Integer) stack.peek()) {
            case 8:
                canvas.resetSoftkeys();
                canvas.showSoftkeys(false, true);
                canvas.setSoftkeyLabels(screen.getString(30), "");
                // falls through
            case 2:
                if (GameState.getMode() == GameState.MODE_PAUSE) {
                    canvas.resetSoftkeys();
                    canvas.showSoftkeys(false, true);
                    canvas.setSoftkeyLabels(screen.getString(30), "");
                }
                break;
            case GameCanvas.MAIN_MENU:
                canvas.resetSoftkeys();
                canvas.showSoftkeys(true, true);
                break;
            case 10:
                canvas.resetSoftkeys();
                canvas.setSoftkeyLabels("", "");
                break;
            default:
                break;
        }
    }

    /**
     * Menus 8 and 10 centre text horizontally; every other menu uses the fixed column 130.
     */
    public static int textX() {
        int x;
        switch (GameCanvas.getInstance().menuId) {
            case 8:
            case 10:
                x = GameCanvas.screenWidth >> 1;
                break;
            default:
                x = 130;
                break;
        }
        return x;
    }

    /**
     * Creates four arrows in the order of arrowMask bits (left, right, down, up), using animation
     * n of sprite 231, each with a position that drawArrows fills in.
     */
    public static void createArrows() {
        arrowSprites = new AnimatedSprite[4];
        arrowPositions = new FixedVector[4];
        for (int n = 0; n < 4; n++) {
            arrowPositions[n] = new FixedVector();
            arrowSprites[n] = new AnimatedSprite(231, n, true, 5);
        }
    }

    /**
     * Types 0 and 7 show left and right (3). Type 2 shows down and up (12) in menus 6 and 7 or
     * when the list overflows, and otherwise keeps the previous mask. Name entry drops left at the
     * first letter (14) and right at the last (13).
     */
    public static void updateArrowMask() {
        switch (screen.menuWords[2]) {
            case 0:
            case 7:
                arrowMask = 3;
                break;
            case 2:
                if (screen.menuId != 7 && screen.menuId != 6 && visibleItems >= itemCount) {
                    break;
                }
                arrowMask = 12;
                break;
            case 6:
                if (cursorPos == 0) {
                    arrowMask = 14;
                    break;
                }
                if (cursorPos == 3) {
                    arrowMask = 13;
                    break;
                }
                arrowMask = 15;
                break;
            default:
                arrowMask = 0;
                break;
        }
    }

    /**
     * Bit 1 << n of arrowMask goes with arrowSprites[n], so only shown arrows animate.
     */
    public static void animateArrows() {
        int bit = 1;
        int n = 0;
        while (bit <= 8) {
            if (arrowSprites != null && (arrowMask & bit) != 0) {
                arrowSprites[n].update();
            }
            bit <<= 1;
            n++;
        }
    }

    /**
     * The side arrows are created with the frame in loadResources, so the frame check covers them
     * too.
     */
    public static void animateFrame() {
        if (menuFrame != null) {
            menuFrame.update();
            sideArrows[0].update();
            sideArrows[1].update();
        }
    }

    /**
     * Walks records counting every record as an index, matching how selectedItem is used in
     * drawMenu, and returns the first word of the selected one, or -1.
     */
    public static int selectedItemWord() {
        int index = 0;
        for (int pos = 3; pos < screen.menuWords.length; pos += screen.menuWords[pos + 0] & 0xff) {
            if (screen.selectedItem == index) {
                return screen.menuWords[pos];
            }
            index++;
        }
        return -1;
    }

    public static void onBack() {}

    /**
     * Reads contentWidth and paddingY from image 58 (the box top tile) and tileHeight from image
     * 60 (the middle tile), which drawScrollBox and the screen layouts use.
     */
    public static void measureFrame() {
        contentWidth = screen.imageSize(screen.resourceId(58), 0, 0, 0);
        paddingY = screen.imageSize(screen.resourceId(58), 0, 0, 1);
        tileHeight = screen.imageSize(screen.resourceId(60), 0, 0, 1);
    }
}
