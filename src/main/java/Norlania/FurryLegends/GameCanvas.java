package Norlania.FurryLegends;

import android.graphics.Paint;
import android.util.Log;
import app.AppController;
import app.BaseActivity;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import media.PlayerFactory;
import recordstore.RecordStore;
import widget.Engine;
import widget.Graphics;
import widget.Image;

/**
 * The game: the widget the engine shows and sends keys and touches to, its loop, and the services
 * the rest of the game reaches through it (resources, text, menus, softkeys, save data, sound).
 *
 * Resources. Every numeric id is the raw resource "r" + id (res/raw/r57.png is image 57), opened
 * through BaseActivity.openRaw / AppController.getRawId:
 * - images: PNG (r57.png);
 * - int tables (readInts: high scores, help tables, menus, regions, packs): text, whitespace-separated
 *   integers, decimal or 0x hex, '#' starts a comment to the end of the line (r243.txt);
 * - menu id: its words as GameMenu reads them, from [0]: menu id, word count, type, then the entries,
 *   each kind << 24 | flags | word count: 0x01 title (+1 string), 0x02 text or help (+1 string or help
 *   table), 0x03 item (+1 string, +3 action), 0x04 confirm softkey and 0x05 back softkey (+1 label
 *   string, +3 action);
 * - region id (RegionFactory): count-prefixed int arrays in this order: its resource row (getEntry:
 *   id, atlas image id or -1), sequences, frames, part lists, parts, atlas regions, markers, arcs,
 *   lines, boxes, filled boxes (the FrameSet arrays);
 * - pack id (loadPack): the ids of the resources whose bytes are held in memory while it is loaded;
 * - char table (readChars, r242.txt): the text's characters as they are (UTF-8);
 * - level id: the bytes LevelLoader reads, 16-bit values big-endian (r36.bin);
 * - strings: res/raw/strings.txt, one "id=text" per line (java.util.Properties, UTF-8, \n for a
 *   line break).
 * Sound n is the raw resource "/sound" + n (res/raw/sound100.wav).
 */
public class GameCanvas extends view.GameCanvas implements Runnable
{
	public static final int TEXT_NORMAL   = 0;
	public static final int TEXT_SELECTED = 1;
	/**
	 * Pixel size of both fonts; a line is 4 px taller.
	 */
	public static final int FONT_SIZE     = 14;
	public static final int MAIN_MENU     = 9;
	/**
	 * Milliseconds per frame: the fixed tick EntityManager steps by.
	 */
	public static final int FRAME_MS      = 45;
	public static final int OVERLAY_SIZE  = 8;
	/**
	 * Image ids above the resources: glyphs (font << 16 | char) and overlays.
	 */
	public static final int GLYPH_IDS     = 0x1000000;
	public static final int OVERLAY_IDS   = 0x800000;

	public static GameCanvas instance;

	public static int fontIndex      = TEXT_SELECTED;
	public static int defaultFont    = TEXT_NORMAL;
	public static int textLineHeight = FONT_SIZE + 4;

	public static int screenWidth;
	public static int screenHeight;
	public static int horizontalRange;
	public static int verticalRange;

	public static int appState;
	public static int pressedKeys;
	public static int heldKeys;
	public static boolean touchTapped;
	public static boolean touchDragging;
	public static int touchX;
	public static int touchY;
	public static int dragX;
	public static int dragY;

	public static boolean soundEnabled;
	public static boolean optionEnabled;
	public static byte currentLevel;
	public static byte unlockedLevel = 1;
	public static boolean campaignStarted;
	public static int totalScore;
	public static int selectedLevel;
	public static boolean finished;
	public static boolean redirectToMain;
	public static int gameMode;
	public static char[] saveChars  = new char[220];
	public static int[] saveValues  = new int[55];

	public static int[] overlayTexture = new int[OVERLAY_SIZE * OVERLAY_SIZE];
	public static int[] panelImage     = new int[OVERLAY_SIZE * OVERLAY_SIZE];
	public static AnimatedSprite loadingSprite;
	public static int[] collisionBoxes;

	public AppController controller;
	public String debugText;
	public String[][] debugEntries = new String[0][];

	public int menuId;
	public int[] menuWords;
	public int selectedItem;
	/**
	 * Label over the back softkey and label over the confirm softkey.
	 */
	public String backLabel;
	public String confirmLabel;

	private volatile boolean running;
	private volatile boolean paused;
	private boolean started;
	private Thread thread;
	private int nextState;
	private int panelState;
	private boolean confirmShown;
	private boolean backShown;
	private long fadeStart;
	private int fadeLength;
	private final int[] fadePixels = new int[OVERLAY_SIZE * OVERLAY_SIZE];

	// Input as the UI thread leaves it, taken in at the start of each frame
	private int latchedPressed;
	private int latchedHeld;
	private boolean tapPending;
	private boolean dragging;
	private int pressX;
	private int pressY;
	private int lastX;
	private int lastY;

	private int font;
	private final Paint[] paints = new Paint[2];
	private final Hashtable glyphs = new Hashtable();
	private final TileSprite glyphSprite = new TileSprite();
	private final Hashtable overlays = new Hashtable();
	private int[] overlaySource;
	private final TileSprite overlaySprite = new TileSprite();

	private final Hashtable images = new Hashtable();
	private final Hashtable packed = new Hashtable();
	private Properties strings;
	private final Hashtable menus = new Hashtable();
	private final Stack menuStack = new Stack();

	private final Hashtable sounds = new Hashtable();
	private media.Player lastSound;
	private boolean soundPaused;

	public GameCanvas()
	{
		super(false);
		instance = this;
		int[] colors = { 0xFFFFFF, 0xFFCC33 };
		for (int i = 0; i < paints.length; i++) {
			paints[i] = new Paint();
			paints[i].setTextSize(FONT_SIZE);
			// Pages keep one bit of alpha, so glyph edges are not smoothed.
			paints[i].setAntiAlias(false);
			paints[i].setColor(0xFF000000 | colors[i]);
		}
	}

	public static GameCanvas getInstance()
	{
		return instance;
	}

	public static GameCanvas getAudio()
	{
		return instance;
	}

	/**
	 * Puts every static back to its start value; ResetManager calls it before a new game is built.
	 */
	public static void reset()
	{
		instance = null;
		fontIndex = TEXT_SELECTED;
		defaultFont = TEXT_NORMAL;
		textLineHeight = FONT_SIZE + 4;
		screenWidth = 0;
		screenHeight = 0;
		horizontalRange = 0;
		verticalRange = 0;
		appState = 0;
		pressedKeys = 0;
		heldKeys = 0;
		touchTapped = false;
		touchDragging = false;
		touchX = 0;
		touchY = 0;
		dragX = 0;
		dragY = 0;
		soundEnabled = false;
		optionEnabled = false;
		currentLevel = 0;
		unlockedLevel = 1;
		campaignStarted = false;
		totalScore = 0;
		selectedLevel = 0;
		finished = false;
		redirectToMain = false;
		gameMode = 0;
		saveChars = new char[220];
		saveValues = new int[55];
		overlayTexture = new int[OVERLAY_SIZE * OVERLAY_SIZE];
		panelImage = new int[OVERLAY_SIZE * OVERLAY_SIZE];
		loadingSprite = null;
		collisionBoxes = null;
	}

	//////////////////////////////////////////////////
	// LIFECYCLE AND LOOP                           //
	//////////////////////////////////////////////////

	/**
	 * Starts the game thread on the first call; later calls find it running.
	 */
	public void start()
	{
		if (thread == null) {
			running = true;
			thread = new Thread(this, "game");
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void resume()
	{
		paused = false;
	}

	/**
	 * Frames stop until resume; a sound playing is stopped, for resumeSound.
	 */
	public void pause()
	{
		paused = true;
		try {
			soundPaused = lastSound != null && ((media.AndroidPlayer) lastSound).player.isPlaying();
			if (soundPaused) lastSound.stop();
		} catch (Exception e) {
			debugLog("pause sound: " + e);
		}
	}

	/**
	 * Ends the loop; the game thread releases GL itself, since its calls belong to that thread.
	 */
	public void destroy()
	{
		running = false;
		java.util.Enumeration e = sounds.elements();
		while (e.hasMoreElements()) ((media.Player) e.nextElement()).close();
		sounds.clear();
		lastSound = null;
	}

	public void run()
	{
		while (running) {
			long frameStart = System.currentTimeMillis();
			if (!paused) {
				Graphics g = getFrame();
				if (g == null) {
					g = new GlGraphics();
					Engine.gfx.setGraphics(g);
				}
				if (!started) setUp(g);
				frame(g);
			}
			try {
				Thread.sleep(Math.max(1, FRAME_MS - (System.currentTimeMillis() - frameStart)));
			} catch (InterruptedException ex) {
			}
		}
		if (started) GlRenderer.getInstance().destroy();
	}

	/**
	 * First frame: what nothing else starts, then the start-up loading and the sound question.
	 */
	private void setUp(Graphics g)
	{
		started = true;
		setScreenSize();
		GlRenderer.getInstance().initialize(g);
		SpriteCache.setScreen(this);
		Clock.fillPixels(panelImage, 128, 0);
		SceneLoader.initLoader();
		SceneLoader.loadSaveData();
		GameMenu.init();
		SceneLoader.enqueueCommands(SceneLoader.getTableFor(5));
		setSection(10);
		changeState(4);
	}

	private void setScreenSize()
	{
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Physics pixels are 32 to a tile where the screen shows 24.
		horizontalRange = screenWidth * 32 / 24;
		verticalRange = screenHeight * 32 / 24;
	}

	private void frame(Graphics g)
	{
		synchronized (this) {
			pressedKeys = latchedPressed;
			latchedPressed = 0;
			heldKeys = latchedHeld;
			touchTapped = tapPending;
			tapPending = false;
			touchDragging = dragging;
			touchX = lastX;
			touchY = lastY;
			dragX = dragging ? lastX - pressX : 0;
			dragY = dragging ? lastY - pressY : 0;
		}
		setScreenSize();
		Clock.tickCount++;

		switch (appState) {
			case 3:
			case 8:
			case 13:
				GameMenu.updatePages();
				break;
			case 4:
				SceneLoader.advanceProgress();
				if (SceneLoader.isDone()) changeState(nextState);
				break;
			case 5:
			case 10:
				GameMenu.update();
				break;
			case 6:
				GameState.update();
				break;
		}

		GlRenderer renderer = GlRenderer.getInstance();
		renderer.waitNative(g);
		renderer.clearFrame();
		renderer.setupViewport();
		switch (appState) {
			case 3:
			case 8:
			case 13:
				GameMenu.drawPages(g);
				drawStatus(g, TEXT_NORMAL);
				break;
			case 4:
				drawLoading(g);
				break;
			case 5:
			case 10:
				GameMenu.drawMenu(g);
				drawStatus(g, TEXT_NORMAL);
				if (confirmShown && GameMenu.leftSoftkey != null) GameMenu.drawLeftSoftkey(g);
				if (backShown && GameMenu.rightSoftkey != null) GameMenu.drawRightSoftkey(g);
				break;
			case 6:
				GameState.render(g);
				break;
		}
		DebugOverlay.render(g);
		SpriteCache.getInstance().flushAll();
		renderer.swapBuffers();
		drawFrame(0, 0, screenWidth, screenHeight);

		pressedKeys = 0;
		touchTapped = false;
	}

	/**
	 * Black screen with the loading sprite of region 230, made again whenever that region is
	 * loaded anew.
	 */
	private void drawLoading(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		FrameSet region = SceneLoader.getRegionSlot(230);
		if (region != null && (loadingSprite == null || loadingSprite.sprite != region))
			loadingSprite = new AnimatedSprite(230, 0, false, 0);
		if (region != null) GameMenu.drawLoading(g, SceneLoader.getProgress());
	}

	//////////////////////////////////////////////////
	// STATES AND SOFTKEYS                          //
	//////////////////////////////////////////////////

	/**
	 * Enters a state: 4 runs the load queue, 5 opens the main menu (or, once the campaign is
	 * finished, loads the ending pages), 6 makes the menu arrows for play, 7 quits, 8 queues the
	 * level, 10 asks about sound.
	 */
	public void changeState(int state)
	{
		appState = state;
		switch (state) {
			case 4:
				SceneLoader.startLoading();
				break;
			case 5:
				if (finished) {
					finished = false;
					SceneLoader.enqueueCommands(SceneLoader.getTable(8, 11));
					setSection(13);
					changeState(4);
					break;
				}
				GameMenu.openMenu(MAIN_MENU, 3840);
				break;
			case 6:
				// The menu arrows left with the menus' sprites; name entry in play draws and taps them.
				GameMenu.createArrows();
				break;
			case 7:
				running = false;
				AppController.activity.runOnUiThread(new Runnable() {
					public void run() { controller.exit(); }
				});
				break;
			case 8:
				// Scene slots 36 to 45 are levels 1 to 10; their tables are indexed from 0.
				int level = gameMode == 0 ? currentLevel : selectedLevel;
				SceneLoader.enqueueCommands(SceneLoader.getTableFor(6));
				SceneLoader.enqueueCommands(SceneLoader.getTable(6, level - 1));
				SceneLoader.startLoading();
				break;
			case 10:
				GameMenu.openMenu(15, 3840);
				break;
		}
	}

	/**
	 * The state entered when the loading state ends.
	 */
	public void setSection(int state)
	{
		nextState = state;
	}

	/**
	 * 6 in play, 8 while a cutscene runs or play is paused: then the softkeys sit on a black bar.
	 */
	public void setPanelState(int state)
	{
		panelState = state;
	}

	public void resetSoftkeys()
	{
		confirmShown = false;
		backShown = false;
	}

	public void showSoftkeys(boolean confirm, boolean back)
	{
		confirmShown = confirm;
		backShown = back;
	}

	public void showBothSoftkeys()
	{
		showSoftkeys(true, true);
	}

	/**
	 * back is shown over the back softkey (right), confirm over the confirm softkey (left); null
	 * shows nothing.
	 */
	public void setSoftkeyLabels(String back, String confirm)
	{
		backLabel = back;
		confirmLabel = confirm;
	}

	public void drawStatus(Graphics g, int font)
	{
		int y = screenHeight - textLineHeight;
		if (confirmShown && confirmLabel != null) drawText(g, confirmLabel, 2, y, 20, font);
		if (backShown && backLabel != null) drawText(g, backLabel, screenWidth - 2, y, 24, font);
	}

	/**
	 * Over the game: the flash of startFade, the panel bar, the softkeys.
	 */
	public void drawOverlay(Graphics g)
	{
		long time = System.currentTimeMillis() - fadeStart;
		if (time < fadeLength) {
			Clock.fillPixels(fadePixels, (int) (255 - time * 255 / fadeLength), 0xFFFFFF);
			drawOverlay(g, fadePixels, screenWidth, screenHeight);
		}
		if (panelState == 8) {
			g.setColor(0);
			g.fillRect(0, screenHeight - textLineHeight, screenWidth, textLineHeight);
		}
		drawStatus(g, TEXT_NORMAL);
	}

	/**
	 * A white flash over the game, fading out in ms milliseconds.
	 */
	public void startFade(int ms)
	{
		fadeStart = System.currentTimeMillis();
		fadeLength = ms;
	}

	/**
	 * Draws the pixels (OVERLAY_SIZE square, with alpha) stretched over w x h from the top left.
	 * Each array keeps a texture of its own; its pixels are sent again on every call.
	 */
	public void drawOverlay(Graphics g, int[] pixels, int w, int h)
	{
		Texture texture = (Texture) overlays.get(pixels);
		if (texture == null) {
			overlaySource = pixels;
			texture = SpriteCache.getInstance().loadImage(OVERLAY_IDS + overlays.size(), true);
			overlays.put(pixels, texture);
		}
		java.util.Enumeration e = SpriteCache.getInstance().pages.elements();
		while (e.hasMoreElements()) {
			GlTexture page = (GlTexture) e.nextElement();
			if (page.sprites.contains(texture)) {
				texture.pixels = pixels;
				page.upload(texture);
				texture.pixels = null;
			}
		}
		SpriteCache.addMemory();
		overlaySprite.setTexture(texture);
		overlaySprite.setBounds(0, 0, w, h);
		overlaySprite.draw();
	}

	/**
	 * The panel behind the in-game help: the screen darkened.
	 */
	public void drawPanel(Graphics g, int[] panel)
	{
		drawOverlay(g, panel, screenWidth, screenHeight);
	}

	//////////////////////////////////////////////////
	// KEYS AND TOUCH                               //
	//////////////////////////////////////////////////

	/**
	 * Key bits: '0'-'9' are 1 << digit, 0x1000 clear, 0x10000 left, 0x20000 right, 0x40000 up,
	 * 0x80000 down, 0x100000 fire, 0x1000000 confirm softkey, 0x2000000 back softkey.
	 */
	private static int keyBit(int code)
	{
		if (code >= '0' && code <= '9') return 1 << (code - '0');
		switch (code) {
			case -1: return 0x40000;
			case -2: return 0x80000;
			case -3: return 0x10000;
			case -4: return 0x20000;
			case -5:
			case '\n':
			case ' ': return 0x100000;
			case -6:
			case -75: return 0x1000000;
			case -7:
			case -74: return 0x2000000;
			case -11:
			case -67: return 0x1000;
		}
		return 0;
	}

	/**
	 * The bits of a direction: the direction and its digit key.
	 */
	public static int keyBits(int action)
	{
		switch (action) {
			case 0x10000: return action | 0x10;
			case 0x20000: return action | 0x40;
			case 0x40000: return action | 0x4;
			case 0x80000: return action | 0x100;
		}
		return action;
	}

	public synchronized void keyPressed(int code)
	{
		latchedPressed |= keyBit(code);
		latchedHeld |= keyBit(code);
	}

	public synchronized void keyRepeated(int code)
	{
		latchedHeld |= keyBit(code);
	}

	public synchronized void keyReleased(int code)
	{
		latchedHeld &= ~keyBit(code);
	}

	/**
	 * A press is a tap for one frame; moving it is a drag, measured from the press point.
	 */
	public synchronized void pointerPressed(int x, int y)
	{
		tapPending = true;
		dragging = false;
		pressX = lastX = x;
		pressY = lastY = y;
	}

	public synchronized void pointerDragged(int x, int y)
	{
		dragging = true;
		lastX = x;
		lastY = y;
	}

	public synchronized void pointerReleased(int x, int y)
	{
		dragging = false;
		lastX = x;
		lastY = y;
	}

	/**
	 * Pressed this frame.
	 */
	public static boolean isKeyPressed(int mask)
	{
		return (pressedKeys & mask) != 0;
	}

	public static boolean isKeyHeld(int mask)
	{
		return (heldKeys & mask) != 0;
	}

	/**
	 * Forgets this frame's keys, so a key that acted once does not act again.
	 */
	public static void clearKeys()
	{
		pressedKeys = 0;
		heldKeys = 0;
	}

	/**
	 * Nothing in the game grants an unlock, so every check stays shut.
	 */
	public static boolean hasUnlock(int unlock)
	{
		return false;
	}

	public static boolean vkCheck(int unlock)
	{
		return false;
	}

	//////////////////////////////////////////////////
	// TEXT                                         //
	//////////////////////////////////////////////////

	private Paint paint(int font)
	{
		if (font == -1) font = this.font;
		return paints[font == TEXT_SELECTED ? 1 : 0];
	}

	public void setFont(Graphics g, int font)
	{
		this.font = font;
	}

	public int getLineHeight(int font)
	{
		return textLineHeight;
	}

	public int measureText(int font, String s)
	{
		return (int) paint(font).measureText(s);
	}

	/**
	 * MIDP anchors: 1 centre, 8 right, 2 middle, 32 bottom; font -1 is the one setFont chose.
	 */
	public void drawText(Graphics g, String s, int x, int y, int anchor, int font)
	{
		if (s == null) return;
		Paint paint = paint(font);
		int style = paint == paints[1] ? 1 : 0;
		if ((anchor & 1) != 0) x -= measureText(font, s) / 2;
		else if ((anchor & 8) != 0) x -= measureText(font, s);
		if ((anchor & 2) != 0) y -= textLineHeight / 2;
		else if ((anchor & 32) != 0) y -= textLineHeight;
		SpriteCache.addMemory();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int advance = (int) paint.measureText(s, i, i + 1);
			Texture glyph = c > ' ' && advance > 0 ? glyph(style, c) : null;
			if (glyph != null) {
				glyphSprite.setTexture(glyph);
				glyphSprite.setPosition(x, y);
				glyphSprite.draw();
			}
			x += advance;
		}
	}

	public void drawTextLines(Graphics g, String[] lines, int x, int y, int anchor, int lineHeight)
	{
		// A middle anchor centres the whole block.
		if ((anchor & 2) != 0) y -= lines.length * lineHeight / 2;
		for (int i = 0; i < lines.length; i++)
			drawText(g, lines[i], x, y + i * lineHeight, anchor & ~2, -1);
	}

	public void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor, int font)
	{
		drawText(g, new String(chars, offset, length), x, y, anchor, font);
	}

	/**
	 * Lines no wider than maxWidth, broken between words and at '\n'.
	 */
	public String[] splitText(String s, int font, int maxWidth)
	{
		Vector lines = new Vector();
		if (s != null) {
			String[] paragraphs = s.split("\n");
			for (int p = 0; p < paragraphs.length; p++) {
				String line = "";
				String[] words = paragraphs[p].split(" ");
				for (int w = 0; w < words.length; w++) {
					String longer = line.length() == 0 ? words[w] : line + " " + words[w];
					if (line.length() > 0 && measureText(font, longer) > maxWidth) {
						lines.addElement(line);
						longer = words[w];
					}
					line = longer;
				}
				lines.addElement(line);
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * null when the string table has no such id.
	 */
	public String getString(int id)
	{
		if (strings == null) {
			strings = new Properties();
			try {
				InputStream in = BaseActivity.openRaw("strings");
				strings.load(new InputStreamReader(in, "UTF-8"));
				in.close();
			} catch (Exception e) {
				debugLog("strings: " + e);
			}
		}
		return strings.getProperty(Integer.toString(id));
	}

	public void cacheGlyphs(int font, char[] chars)
	{
		int style = paint(font) == paints[1] ? 1 : 0;
		for (int i = 0; i < chars.length; i++)
			if (chars[i] > ' ') glyph(style, chars[i]);
	}

	/**
	 * The glyph's texture, put on a page the first time it is asked for.
	 */
	private Texture glyph(int style, char c)
	{
		Integer id = Integer.valueOf(GLYPH_IDS + (style << 16) + c);
		Texture texture = (Texture) glyphs.get(id);
		if (texture == null) {
			texture = SpriteCache.getInstance().loadImage(id.intValue(), false);
			if (texture != null) glyphs.put(id, texture);
		}
		return texture;
	}

	//////////////////////////////////////////////////
	// IMAGES AND DATA                              //
	//////////////////////////////////////////////////

	/**
	 * Image id to the canvas's resource index (the raw resource's Android id, 0 if none).
	 */
	public int resourceId(int id)
	{
		return AppController.getRawId("r" + id);
	}

	/**
	 * The decoded image, kept until discarded; null when there is none. Ids above the resources
	 * are drawn here: glyphs and overlays.
	 */
	public Image getImage(int id)
	{
		if (id >= GLYPH_IDS) {
			Paint paint = paints[(id - GLYPH_IDS) >> 16];
			String c = String.valueOf((char) id);
			android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
					Math.max(1, (int) paint.measureText(c)), textLineHeight, android.graphics.Bitmap.Config.ARGB_8888);
			new android.graphics.Canvas(bitmap).drawText(c, 0, FONT_SIZE, paint);
			return new Image(bitmap);
		}
		if (id >= OVERLAY_IDS) return Image.createRGBImage(overlaySource, OVERLAY_SIZE, OVERLAY_SIZE, true);
		return image(resourceId(id));
	}

	private Image image(int res)
	{
		Image image = (Image) images.get(Integer.valueOf(res));
		if (image == null && res != 0) {
			try {
				InputStream in = BaseActivity.instance.getResources().openRawResource(res);
				image = Image.createImage(in);
				in.close();
				images.put(Integer.valueOf(res), image);
			} catch (Exception e) {
				debugLog("image " + res + ": " + e);
			}
		}
		return image;
	}

	/**
	 * which 0 gives the width, 1 the height.
	 */
	public int imageSize(int res, int unused, int unused2, int which)
	{
		Image image = image(res);
		return which == 0 ? image.getWidth() : image.getHeight();
	}

	public void discardImage(int res)
	{
		images.remove(Integer.valueOf(res));
	}

	/**
	 * Drops the decoded images once what was loaded from them is on the GL pages.
	 */
	public void releaseResources(int unused)
	{
		images.clear();
	}

	/**
	 * The resource's bytes, from the loaded pack when it holds them; null when there is none.
	 */
	public byte[] readRaw(int id)
	{
		byte[] data = (byte[]) packed.get(Integer.valueOf(id));
		if (data != null) return data;
		try {
			InputStream in = BaseActivity.openRaw("r" + id);
			if (in == null) return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			debugLog("resource " + id + ": " + e);
			return null;
		}
	}

	public char[] readChars(int id)
	{
		try {
			return new String(readRaw(id), "UTF-8").toCharArray();
		} catch (Exception e) {
			return null;
		}
	}

	public int[] readInts(int id)
	{
		byte[] data = readRaw(id);
		if (data == null) return null;
		Vector values = new Vector();
		String[] lines = new String(data).split("\n");
		for (int l = 0; l < lines.length; l++) {
			String line = lines[l];
			if (line.indexOf('#') >= 0) line = line.substring(0, line.indexOf('#'));
			String[] words = line.trim().split("\\s+");
			for (int w = 0; w < words.length; w++)
				if (words[w].length() > 0) values.addElement(Long.decode(words[w]));
		}
		int[] result = new int[values.size()];
		for (int i = 0; i < result.length; i++) result[i] = ((Long) values.elementAt(i)).intValue();
		return result;
	}

	/**
	 * The region's resource row: its id and the id of its atlas image.
	 */
	public int[] getEntry(int id)
	{
		int[] data = readInts(id);
		int[] entry = new int[data[0]];
		System.arraycopy(data, 1, entry, 0, entry.length);
		return entry;
	}

	public void loadPack(int id, int unused, int unused2)
	{
		packed.clear();
		int[] ids = readInts(id);
		for (int i = 0; i < ids.length; i++) {
			byte[] data = readRaw(ids[i]);
			if (data != null) packed.put(Integer.valueOf(ids[i]), data);
		}
	}

	public void unloadPack()
	{
		packed.clear();
	}

	public byte[] loadLevelData(int level)
	{
		return readRaw(level);
	}

	public static int readShort(byte[] data, int offset)
	{
		return (data[offset] & 255) << 8 | (data[offset + 1] & 255);
	}

	//////////////////////////////////////////////////
	// MENUS                                        //
	//////////////////////////////////////////////////

	private int[] menu(int id)
	{
		int[] words = (int[]) menus.get(Integer.valueOf(id));
		if (words == null) {
			words = readInts(id);
			menus.put(Integer.valueOf(id), words);
		}
		return words;
	}

	/**
	 * Keeps the open menu to come back to, opens menu id and selects its first entry with a flag
	 * of mask (-1 when none has).
	 */
	public void prepareMenu(int id, int mask)
	{
		if (menuWords != null)
			menuStack.push(new int[][] { { menuId, selectedItem }, menuWords });
		menuId = id;
		menuWords = menu(id);
		selectedItem = -1;
		for (int index = 0, pos = 3; pos < menuWords.length; pos += menuWords[pos] & 0xff, index++) {
			if ((menuWords[pos] & mask) != 0) {
				selectedItem = index;
				break;
			}
		}
		menuSoftkeys();
	}

	public void popMenu()
	{
		int[][] parent = (int[][]) menuStack.pop();
		menuId = parent[0][0];
		selectedItem = parent[0][1];
		menuWords = parent[1];
		menuSoftkeys();
	}

	/**
	 * The softkeys a menu defines, with their labels.
	 */
	private void menuSoftkeys()
	{
		int confirm = findSoftkeyItem(true);
		int back = findSoftkeyItem(false);
		showSoftkeys(confirm != -1, back != -1);
		setSoftkeyLabels(back != -1 ? getString(menuWords[back + 1]) : null,
				confirm != -1 ? getString(menuWords[confirm + 1]) : null);
	}

	public void unloadMenu()
	{
		menus.clear();
		menuStack.removeAllElements();
	}

	/**
	 * Selects the next entry in the direction of step whose flags match mask, going round the ends
	 * when wrap is set.
	 */
	public void moveCursor(int step, int mask, boolean wrap)
	{
		int count = 0;
		for (int pos = 3; pos < menuWords.length; pos += menuWords[pos] & 0xff) count++;
		int index = selectedItem;
		for (int n = 0; n < count; n++) {
			index += step;
			if (index < 0 || index >= count) {
				if (!wrap) return;
				index = index < 0 ? count - 1 : 0;
			}
			if ((menuWords[itemOffset(index)] & mask) != 0) {
				selectedItem = index;
				return;
			}
		}
	}

	public int itemOffset(int index)
	{
		int pos = 3;
		for (int n = 0; n < index; n++) pos += menuWords[pos] & 0xff;
		return pos;
	}

	/**
	 * Offset of the entry of the confirm (true) or back softkey, -1 when the menu has none.
	 */
	public int findSoftkeyItem(boolean confirm)
	{
		int kind = confirm ? 0x04000000 : 0x05000000;
		for (int pos = 3; pos < menuWords.length; pos += menuWords[pos] & 0xff)
			if ((menuWords[pos] & ~0xffffff) == kind) return pos;
		return -1;
	}

	public int[] buildItem(int stringId, int flags, int action)
	{
		return new int[] { 0x03000000 + flags + 4, stringId, 0, action };
	}

	/**
	 * Adds count entries (words) before entry index of the main menu.
	 */
	public void insertItem(int index, int count, int[] words)
	{
		int[] old = menu(MAIN_MENU);
		int pos = 3;
		for (int n = 0; n < index; n++) pos += old[pos] & 0xff;
		int[] grown = new int[old.length + words.length];
		System.arraycopy(old, 0, grown, 0, pos);
		System.arraycopy(words, 0, grown, pos, words.length);
		System.arraycopy(old, pos, grown, pos + words.length, old.length - pos);
		menus.put(Integer.valueOf(MAIN_MENU), grown);
		if (menuWords == old) menuWords = grown;
	}

	/**
	 * Takes count entries from entry index of the main menu, if it is loaded.
	 */
	public void removeItems(int index, int count)
	{
		int[] old = (int[]) menus.get(Integer.valueOf(MAIN_MENU));
		if (old == null) return;
		int pos = 3;
		for (int n = 0; n < index; n++) pos += old[pos] & 0xff;
		int end = pos;
		for (int n = 0; n < count; n++) end += old[end] & 0xff;
		int[] shrunk = new int[old.length - (end - pos)];
		System.arraycopy(old, 0, shrunk, 0, pos);
		System.arraycopy(old, end, shrunk, pos, old.length - end);
		menus.put(Integer.valueOf(MAIN_MENU), shrunk);
		if (menuWords == old) menuWords = shrunk;
	}

	public static void toggleSound()
	{
		soundEnabled = !soundEnabled;
	}

	public static void toggleOption()
	{
		optionEnabled = !optionEnabled;
	}

	//////////////////////////////////////////////////
	// CAMPAIGN, SCORES AND SAVE                    //
	//////////////////////////////////////////////////

	/**
	 * 0 campaign, 1 a level chosen in level select.
	 */
	public static int getGameMode()
	{
		return gameMode;
	}

	public static void setGameMode(int mode)
	{
		gameMode = mode;
	}

	public static void setCurrentLevel(int level)
	{
		currentLevel = (byte) level;
	}

	/**
	 * Would score enter table (0 campaign totals, 1 to 10 the levels, five rows each)?
	 */
	public boolean isHighScore(int score, int table)
	{
		return score > saveValues[table * 5 + 4];
	}

	/**
	 * Puts score and its four-letter name into the table, moving lower rows down.
	 */
	public boolean submitNamedScore(int score, char[] name, int table)
	{
		for (int row = 0; row < 5; row++) {
			if (score > saveValues[table * 5 + row]) {
				for (int r = 4; r > row; r--) {
					saveValues[table * 5 + r] = saveValues[table * 5 + r - 1];
					System.arraycopy(saveChars, (table * 5 + r - 1) * 4, saveChars, (table * 5 + r) * 4, 4);
				}
				saveValues[table * 5 + row] = score;
				System.arraycopy(name, 0, saveChars, (table * 5 + row) * 4, 4);
				return true;
			}
		}
		return false;
	}

	/**
	 * Record slot lives alone in store "save" + slot, written anew each time. A store whose last
	 * save failed stays open with that record, which is dropped first.
	 */
	public boolean saveRecord(byte[] data, int slot)
	{
		try {
			RecordStore.deleteStore("save" + slot);
			RecordStore store = RecordStore.openStore("save" + slot, true);
			while (store.getRecordCount() > 0) store.deleteRecord(1);
			store.addRecord(data, 0, data.length);
			store.close();
			return true;
		} catch (Exception e) {
			debugLog("save " + slot + ": " + e);
			return false;
		}
	}

	/**
	 * null when the slot was never saved.
	 */
	public byte[] loadRecord(int slot)
	{
		try {
			RecordStore store = RecordStore.openStore("save" + slot, false);
			byte[] data = store.getRecord(1);
			store.close();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	//////////////////////////////////////////////////
	// SOUND, LOG, RANDOM                           //
	//////////////////////////////////////////////////

	/**
	 * Plays sound id from its start, while sound is on.
	 */
	public void playSound(int id)
	{
		if (!soundEnabled) return;
		try {
			media.Player player = (media.Player) sounds.get(Integer.valueOf(id));
			if (player == null) {
				player = PlayerFactory.createPlayer("/sound" + id);
				sounds.put(Integer.valueOf(id), player);
			}
			player.stop();
			player.setMediaTime(0);
			player.start();
			lastSound = player;
		} catch (Exception e) {
			debugLog("sound " + id + ": " + e);
		}
	}

	/**
	 * Goes on with the sound that pause stopped.
	 */
	public void resumeSound()
	{
		try {
			if (soundPaused) lastSound.start();
		} catch (Exception e) {
			debugLog("resume sound: " + e);
		}
		soundPaused = false;
	}

	public static void debugLog(String s)
	{
		Log.d("game", s);
	}

	/**
	 * 0 to n - 1, from the generator CollisionChecks keeps.
	 */
	public static int randomInt(int n)
	{
		if (CollisionChecks.random == null) CollisionChecks.random = new Random();
		return CollisionChecks.random.nextInt(n);
	}

	/**
	 * One tile in the fixed-point unit of Camera and Clock.
	 */
	public static int toPixels(int n)
	{
		return n << 10;
	}
}
