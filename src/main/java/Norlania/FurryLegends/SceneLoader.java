/*
 * Runs a queue of load and release commands spread over many frames, and reads and writes three
 * save records. Callers enqueue (code, argument) pairs while idle, startLoading freezes the count
 * and rewinds the cursor, and each advanceProgress call runs the command at the cursor and returns
 * overall percent. A command that returns less than 100 is called again on the next step, which
 * lets scene and menu loading spread over frames. Scenes, menus and region frame sets are kept in
 * slot arrays indexed by argument minus 36, 52 and 189. The static tables hold ready-made command
 * lists in the same pair format.
 */
package Norlania.FurryLegends;

import java.util.Vector;

public final class SceneLoader {
	/**
	 * Returns the percent done of the command at the cursor. Codes with no case here, such as 2 in
	 * the tables, and one-shot codes finish at once with 100.
	 */
	public static int runLoadCommand(final int code) {
		switch (code) {
		case -1:
			return 100;
		case 0:
			// Scene slots take arguments 36 to 45 in the 10-slot array. The scene is created on
			// the first step only; later steps keep calling advance until it reports 100.
			if (SceneLoader.sceneSlots[SceneLoader.commandArgs[SceneLoader.cursor] - 36] == null) {
				SceneLoader.sceneSlots[SceneLoader.commandArgs[SceneLoader.cursor] - 36] = new LevelLoader();
				SceneLoader.sceneSlots[SceneLoader.commandArgs[SceneLoader.cursor] - 36].loadLevel(SceneLoader.commandArgs[SceneLoader.cursor]);
			}
			return SceneLoader.sceneSlots[SceneLoader.commandArgs[SceneLoader.cursor] - 36].advance();
		// Menu arguments 52 to 54 map to the three menu slots; like scenes, a menu is created once
		// and loadTileset is polled until 100.
		case 1:
			if (SceneLoader.menuSlots[SceneLoader.commandArgs[SceneLoader.cursor] - 52] == null) {
				SceneLoader.menuSlots[SceneLoader.commandArgs[SceneLoader.cursor] - 52] = new Menu();
				SceneLoader.menuSlots[SceneLoader.commandArgs[SceneLoader.cursor] - 52].setStageId(SceneLoader.commandArgs[SceneLoader.cursor]);
			}
			return SceneLoader.menuSlots[SceneLoader.commandArgs[SceneLoader.cursor] - 52].loadTileset();
		case 3:
			// An argument of -1 makes the step a no-op; the tables use it as padding.
			if (SceneLoader.commandArgs[SceneLoader.cursor] != -1) {
				if (SceneLoader.regionSlots[SceneLoader.commandArgs[SceneLoader.cursor] - 189] == null) {
					try {
						SceneLoader.regionSlots[SceneLoader.commandArgs[SceneLoader.cursor] - 189] = RegionFactory.create(SceneLoader.commandArgs[SceneLoader.cursor], false);
						// With debug flag bit 0x400 set, a sprite for the same id is also kept in
						// GameState.spriteList.
						if ((DebugOverlay.overlayFlags & 0x400) != 0x0) {
							if (GameState.spriteList == null) {
								GameState.spriteList = new Vector<AnimatedSprite>();
							}
							GameState.spriteList.addElement(new AnimatedSprite(SceneLoader.commandArgs[SceneLoader.cursor], 0, true, 7));
						}
					} catch (Exception ex2) {
						ex2.printStackTrace();
					}
				}
				SceneLoader.regionSlots[SceneLoader.commandArgs[SceneLoader.cursor] - 189].loadFrame(SceneLoader.commandArgs[SceneLoader.cursor]);
			}
			break;
		case 4:
			GameMenu.loadResources();
			break;
		case 5: {
			GameCanvas.getInstance().loadPack(SceneLoader.commandArgs[SceneLoader.cursor], 0, 0);
			break;
		}
		case 6: {
			loadSaveData();
			break;
		}
		case 16:
			// Passes the loaded scene and its slot number; argument 37 gives slot 1.
			GameState.setScene(getSceneSlot(SceneLoader.commandArgs[SceneLoader.cursor]), SceneLoader.commandArgs[SceneLoader.cursor] - 36);
			break;
		case 17:
			GameState.setMenu(getMenuSlot(SceneLoader.commandArgs[SceneLoader.cursor]));
			break;
		case 18:
			GameState.init();
			break;
		case 19:
			GameMenu.openPages(SceneLoader.commandArgs[SceneLoader.cursor]);
			break;
		case 21:
			loadTables();
			break;
		}
		return 100;
	}

	/**
	 * Drops all arrays, so initLoader must run again before any enqueue or load.
	 */
	public static void resetLoader() {
		SceneLoader.sceneSlots = null;
		SceneLoader.menuSlots = null;
		SceneLoader.regionSlots = null;
		SceneLoader.commandCodes = null;
		SceneLoader.commandArgs = null;
		SceneLoader.loading = false;
		SceneLoader.stepPending = false;
		SceneLoader.cursor = 0;
		SceneLoader.commandCount = 0;
		SceneLoader.progress = 0;
		SceneLoader.tableIndex = 0;
		SceneLoader.cachedTables = null;
	}

	public static boolean enqueueCommands(final int[] array) {
		return enqueueCommandsFlagged(array, false);
	}

	/**
	 * Reads the array as code, argument pairs: the body's extra i++ plus the loop's ++i steps by
	 * two. {3, 189, 0, 36} adds codes 3 and 0 with arguments 189 and 36. The array needs even
	 * length, and while loading nothing is queued and false is returned.
	 */
	public static boolean enqueueCommandsFlagged(final int[] array, final boolean release) {
		if (!SceneLoader.loading) {
			for (int i = 0; i < array.length; ++i) {
				// With release set, bit 0x40000000 is added so runCurrentCommand sends the pair to
				// releaseLoadCommand.
				SceneLoader.commandCodes[SceneLoader.cursor] = (release ? (array[i++] | 0x40000000) : array[i++]);
				SceneLoader.commandArgs[SceneLoader.cursor] = array[i];
				++SceneLoader.cursor;
			}
			return true;
		}
		return false;
	}

	/**
	 * Code 5 gives the base list, code 6 a step table by index or the fallback list for -1, and
	 * code 8 a tableTypes entry; other codes give null.
	 */
	public static int[] getTable(final int code, final int index) {
		switch (code) {
		case 5:
			return SceneLoader.baseCommands;
		case 6:
			return (index == -1) ? SceneLoader.fallbackCommands : SceneLoader.stepTables[index];
		case 8:
			return SceneLoader.tableTypes[index];
		default:
			return null;
		}
	}

	/**
	 * Every release finishes in one call with 100; spriteList is dropped whatever the code.
	 */
	public static int releaseLoadCommand(final int code) {
		GameState.spriteList = null;
		switch (code) {
		case 0:
			// Releasing a scene also clears the GameState scene and stops EntityManager, which
			// disposes all creatures.
			SceneLoader.sceneSlots[SceneLoader.commandArgs[SceneLoader.cursor] - 36].releaseData();
			SceneLoader.sceneSlots[SceneLoader.commandArgs[SceneLoader.cursor] - 36] = null;
			GameState.setScene(null, -1);
			EntityManager.stopManager();
			break;
		case 1:
			SceneLoader.menuSlots[SceneLoader.commandArgs[SceneLoader.cursor] - 52] = null;
			GameState.setMenu(null);
			break;
		case 3:
			if (SceneLoader.commandArgs[SceneLoader.cursor] != -1 && SceneLoader.regionSlots != null && SceneLoader.commandArgs[SceneLoader.cursor] < SceneLoader.regionSlots.length) {
				// The model is handed back to SpriteCache before the slot is cleared.
				SpriteCache.getInstance().releaseShape(SceneLoader.regionSlots[SceneLoader.commandArgs[SceneLoader.cursor] - 189].model);
				SceneLoader.regionSlots[SceneLoader.commandArgs[SceneLoader.cursor] - 189].model = null;
				SceneLoader.regionSlots[SceneLoader.commandArgs[SceneLoader.cursor] - 189] = null;
				break;
			}
			break;
		case 5:
			GameCanvas.getInstance().unloadPack();
			break;
		}
		return 100;
	}

	public static void initLoader() {
		// Allocates a 64-pair queue; clearQueue then marks every code -1.
		SceneLoader.commandCodes = new int[64];
		SceneLoader.commandArgs = new int[64];
		SceneLoader.sceneSlots = new LevelLoader[10];
		SceneLoader.menuSlots = new Menu[3];
		SceneLoader.regionSlots = new FrameSet[480];
		clearQueue();
	}

	public static LevelLoader getSceneSlot(final int n) {
		return SceneLoader.sceneSlots[n - 36];
	}

	public static boolean startLoading() {
		// A -1 in the first code means nothing was queued. The queue count is taken from the
		// cursor left by enqueueing; with five pairs queued, commandCount is 5 and the cursor goes
		// back to 0.
		if (!SceneLoader.loading && SceneLoader.commandCodes[0] != -1) {
			SceneLoader.loading = true;
			SceneLoader.commandCount = SceneLoader.cursor;
			SceneLoader.cursor = 0;
			SceneLoader.progress = 0;
			return true;
		}
		return false;
	}

	public static Menu getMenuSlot(final int n) {
		return SceneLoader.menuSlots[n - 52];
	}

	/**
	 * Only the codes are reset; the arguments keep old values until overwritten.
	 */
	public static boolean clearQueue() {
		if (!SceneLoader.loading) {
			for (int i = 0; i < SceneLoader.commandCodes.length; ++i) {
				SceneLoader.commandCodes[i] = -1;
			}
			SceneLoader.cursor = 0;
			SceneLoader.commandCount = 0;
			SceneLoader.stepPending = false;
			return true;
		}
		return false;
	}

	public static int advanceProgress() {
		if (SceneLoader.loading) {
			// Loading ends when the cursor passes the last command, or when the last command has
			// already reported 100.
			if (SceneLoader.cursor == SceneLoader.commandCount || (SceneLoader.stepPending && SceneLoader.cursor + 1 == SceneLoader.commandCount)) {
				SceneLoader.loading = false;
				SceneLoader.progress = 100;
				clearQueue();
				System.gc();
				return SceneLoader.progress;
			}
			// The cursor moves only on the call after a command reported 100, so a command that is
			// still running is called again.
			if (SceneLoader.stepPending) {
				++SceneLoader.cursor;
				SceneLoader.stepPending = false;
			}
			// Finished commands count cursor*100/commandCount, and the current one adds its share
			// scaled by its percent. With 4 commands, cursor 1 and 50 percent: 25 + 25*50/100 =
			// 37.
			SceneLoader.progress = SceneLoader.cursor * 100 / SceneLoader.commandCount + 100 / SceneLoader.commandCount * runCurrentCommand() / 100;
		} else {
			SceneLoader.progress = 100;
		}
		return SceneLoader.progress;
	}

	public static FrameSet getRegionSlot(final int n) {
		return SceneLoader.regionSlots[n - 189];
	}

	public static int runCurrentCommand() {
		// bit 0x40000000 marks a release command instead of a load command
		final int percent = ((SceneLoader.commandCodes[SceneLoader.cursor] & 0x40000000) != 0x0) ? releaseLoadCommand(SceneLoader.commandCodes[SceneLoader.cursor] & 0xBFFFFFFF) : runLoadCommand(SceneLoader.commandCodes[SceneLoader.cursor]);
		// Marks the step as done so advanceProgress moves the cursor on its next call.
		if (percent == 100) {
			SceneLoader.stepPending = true;
		}
		return percent;
	}

	/**
	 * Record 0 is the option flag; record 1 is unlocked level, current level, started flag and a
	 * 24-bit big-endian score, which is zero when no campaign is started.
	 */
	public static void saveData(final int n) {
		switch (n) {
		case 0: {
			final byte[] array = new byte[1];
			array[0] = (byte) (GameCanvas.optionEnabled ? 1 : 0);
			GameCanvas.getInstance().saveRecord(array, 0);
			break;
		}
		case 1: {
			final byte[] array2 = new byte[6];
			array2[0] = GameCanvas.unlockedLevel;
			array2[1] = GameCanvas.currentLevel;
			array2[2] = (byte) (GameCanvas.campaignStarted ? 1 : 0);
			if (GameCanvas.campaignStarted) {
				array2[3] = (byte) (GameCanvas.totalScore >> 16);
				array2[4] = (byte) (GameCanvas.totalScore >> 8);
				array2[5] = (byte) GameCanvas.totalScore;
			} else {
				array2[5] = 0;
				array2[4] = 0;
				array2[3] = 0;
			}
			GameCanvas.getInstance().saveRecord(array2, 1);
			break;
		}
		case 2: {
			// 335 bytes hold 220 chars as low bytes, 5 values as 3 bytes and 50 values as 2 bytes:
			// 220 + 15 + 100 = 335 with 55 values.
			final byte[] array3 = new byte[335];
			int n2 = 0;
			for (int i = 0; i < 220; ++i) {
				array3[n2++] = (byte) GameCanvas.saveChars[i];
			}
			for (int j = 0; j < 5; ++j) {
				array3[n2] = (byte) (GameCanvas.saveValues[j] >> 16);
				array3[n2 + 1] = (byte) (GameCanvas.saveValues[j] >> 8);
				array3[n2 + 2] = (byte) GameCanvas.saveValues[j];
				n2 += 3;
			}
			for (int k = 5; k < GameCanvas.saveValues.length; ++k) {
				array3[n2] = (byte) (GameCanvas.saveValues[k] >> 8);
				array3[n2 + 1] = (byte) GameCanvas.saveValues[k];
				n2 += 2;
			}
			GameCanvas.getInstance().saveRecord(array3, 2);
			break;
		}
		}
	}

	public static void loadDefaultSlot() {
		try {
			// Slot 39 is 228 minus 189, so getRegionSlot(228) finds this frame set.
			SceneLoader.regionSlots[39] = RegionFactory.create(228, false);
			SceneLoader.regionSlots[39].loadFrame(228);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static int[] getTableFor(final int n) {
		return getTable(n, -1);
	}

	public static boolean isDone() {
		return !SceneLoader.loading;
	}

	public static int getProgress() {
		return SceneLoader.progress;
	}

	/**
	 * Reads records 0, 1 and 2 in order. If any record is missing, defaults are written through
	 * resetSaveData and its result is returned at once, so later records are not read.
	 */
	public static boolean loadSaveData() {
		GameCanvas.debugLog("AA");
		for (int i = 0; i < 3; ++i) {
			GameCanvas.debugLog("BB");
			byte[] array = null;
			// When resetFlag is set, record 2 is rebuilt from resources and written instead of
			// read. The flag is cleared further down.
			if (i != 2 || !GameMenu.resetFlag) {
				GameCanvas.debugLog("CC");
				array = GameCanvas.getInstance().loadRecord(i);
				GameCanvas.debugLog("DD");
				if (array == null) {
					if (!resetSaveData()) {
						GameCanvas.debugLog("EE");
						return false;
					}
					GameCanvas.debugLog("FF");
					return true;
				}
			} else {
				GameCanvas.debugLog("GG");
				GameCanvas.getInstance().saveRecord(buildSaveBytes(), 2);
				GameCanvas.debugLog("HH");
			}
			GameCanvas.debugLog("II " + i);
			switch (i) {
			case 0:
				GameCanvas.optionEnabled = (array[0] == 1);
				break;
			case 1:
				GameCanvas.unlockedLevel = array[0];
				GameCanvas.currentLevel = array[1];
				// The saved started flag counts only when the current level is above 1.
				GameCanvas.campaignStarted = (array[2] == 1 && GameCanvas.currentLevel > 1);
				// The 0xFF masks stop sign extension; bytes 0x01, 0x02, 0x03 give 66051.
				GameCanvas.totalScore = ((array[3] & 0xFF) << 16 | (array[4] & 0xFF) << 8 | (array[5] & 0xFF));
				break;
			case 2:
				if (!GameMenu.resetFlag) {
					int n = 0;
					for (int c = 0; c < 220; ++c) {
						GameCanvas.saveChars[c] = (char) (array[n++] & 0xFF);
					}
					for (int j = 0; j < 5; ++j) {
						GameCanvas.saveValues[j] = ((array[n] & 0xFF) << 16 | (array[n + 1] & 0xFF) << 8 | (array[n + 2] & 0xFF));
						n += 3;
					}
					for (int k = 5; k < 55; ++k) {
						GameCanvas.saveValues[k] = ((array[n] & 0xFF) << 8 | (array[n + 1] & 0xFF));
						n += 2;
					}
					break;
				}
				GameMenu.resetFlag = false;
				break;
			}
		}
		return true;
	}

	/**
	 * The counter starts at 3 and each successful write adds one, so true means all three writes
	 * succeeded (3 + 3 = 6).
	 */
	public static boolean resetSaveData() {
		GameCanvas.optionEnabled = false;
		GameCanvas.unlockedLevel = 1;
		GameCanvas.currentLevel = 0;
		GameCanvas.totalScore = 0;
		GameCanvas.campaignStarted = false;
		int n = 3;
		final byte[] array = new byte[1];
		array[0] = (byte) (GameCanvas.optionEnabled ? 1 : 0);
		if (GameCanvas.getInstance().saveRecord(array, 0)) {
			++n;
		}
		final byte[] array2 = new byte[6];
		array2[0] = GameCanvas.unlockedLevel;
		array2[1] = GameCanvas.currentLevel;
		array2[2] = (byte) (GameCanvas.campaignStarted ? 1 : 0);
		if (GameCanvas.campaignStarted) {
			array2[3] = (byte) (GameCanvas.totalScore >> 16);
			array2[4] = (byte) (GameCanvas.totalScore >> 8);
			array2[5] = (byte) GameCanvas.totalScore;
		} else {
			array2[5] = 0;
			array2[4] = 0;
			array2[3] = 0;
		}
		if (GameCanvas.getInstance().saveRecord(array2, 1)) {
			++n;
		}
		if (GameCanvas.getInstance().saveRecord(buildSaveBytes(), 2)) {
			++n;
		}
		return n == 6;
	}

	/**
	 * Fills the save globals from resources 242 and 243 and encodes them in the same 335-byte
	 * layout that saveData uses for record 2.
	 */
	public static byte[] buildSaveBytes() {
		final byte[] array = new byte[335];
		final char[] chars = GameCanvas.getInstance().readChars(242);
		for (int i = 0; i < 220; ++i) {
			GameCanvas.saveChars[i] = chars[i];
		}
		int n = 0;
		for (int j = 0; j < 220; ++j) {
			array[n++] = (byte) GameCanvas.saveChars[j];
		}
		final int[] values = GameCanvas.getInstance().readInts(243);
		for (int k = 0; k < 55; ++k) {
			GameCanvas.saveValues[k] = values[k];
		}
		int n2 = 220;
		for (int l = 0; l < 5; ++l) {
			array[n2] = (byte) (values[l] >> 16);
			array[n2 + 1] = (byte) (values[l] >> 8);
			array[n2 + 2] = (byte) values[l];
			n2 += 3;
		}
		for (int n3 = 5; n3 < GameCanvas.saveValues.length; ++n3) {
			array[n2] = (byte) (values[n3] >> 8);
			array[n2 + 1] = (byte) values[n3];
			n2 += 2;
		}
		return array;
	}

	/**
	 * Reads resources 244 to 259 once; later calls do nothing until resetLoader drops the cache.
	 */
	public static void loadTables() {
		if (SceneLoader.cachedTables == null) {
			SceneLoader.cachedTables = new int[16][];
			for (int i = 0; i < 16; ++i) {
				SceneLoader.cachedTables[i] = GameCanvas.getInstance().readInts(i + 244);
			}
		}
	}

	public static int[] commandCodes;
	public static int[] commandArgs;
	public static boolean loading;
	public static boolean stepPending;
	/**
	 * Write position while commands are enqueued and read position while they load.
	 */
	public static int cursor;
	public static int commandCount;
	public static int progress;
	public static LevelLoader[] sceneSlots;
	public static Menu[] menuSlots;
	public static FrameSet[] regionSlots;
	public static int[][] cachedTables;
	/**
	 * Pairs of code and argument, run in order by advanceProgress.
	 */
	public static final int[] baseCommands = { 3, 231, 2, 57, 3, 235, 3, 230, 3, -1, 21, -1, 4, 6 };
	public static final int[] fallbackCommands = { 3, 231, 3, 230, 3, -1, 3, 232, 18, -1 };
	/**
	 * Table i ends by setting menu and pack, then loading and showing scene 36 + i; the last two
	 * entries are empty.
	 */
	public static final int[][] stepTables = { { 1, 52, 3, 189, 3, 192, 3, 193, 3, 196, 3, 199, 3, 201, 3, 206, 3, 215, 3, 218, 3, 219, 2, 46, 2, -1, 2, -1, 17, 52, 5, 19, 0, 36, 16, 36 }, { 1, 52, 3, 189, 3, 193, 3, 194, 3, 196, 3, 199, 3, 200, 3, 201, 3, 206, 3, 215, 3, 218, 3, 219, 3, 225, 3, 190, 3, 191, 2, 46, 2, -1, 2, -1, 17, 52, 5, 19, 0, 37, 16, 37 }, { 1, 52, 3, 189, 3, 192, 3, 193, 3, 194, 3, 195, 3, 196, 3, 199, 3, 200, 3, 201, 3, 206, 3, 215, 3, 219, 2, 46, 2, -1, 2, -1, 17, 52, 5, 19, 0, 38, 16, 38 }, { 1, 53, 3, 189, 3, 192, 3, 193, 3, 224, 3, 195, 3, 196, 3, 197, 3, 198, 3, 199, 3, 200, 3, 203, 3, 201, 3, 206, 3, 210, 3, 217, 3, 219, 3, 218, 2, 47, 2, -1, 2, -1, 17, 53, 5, 20, 0, 39, 16, 39 }, { 1, 53, 3, 189, 3, 224, 3, 195, 3, 196, 3, 197, 3, 198, 3, 199, 3, 200, 3, 203, 3, 201, 3, 206, 3, 208, 3, 209, 3, 210, 3, 217, 3, 219, 3, 218, 3, 226, 3, 225, 3, 190, 3, 191, 2, 47, 2, -1, 2, -1, 17, 53, 5, 20, 0, 40, 16, 40 }, { 1, 54, 3, 189, 3, 193, 3, 194, 3, 195, 3, 196, 3, 199, 3, 200, 3, 202, 3, 203, 3, 201, 3, 206, 3, 216, 3, 213, 3, 210, 3, 214, 3, 219, 3, 225, 3, 190, 2, 48, 2, -1, 2, -1, 17, 54, 5, 21, 0, 41, 16, 41 }, { 1, 54, 3, 189, 3, 192, 3, 193, 3, 194, 3, 195, 3, 196, 3, 197, 3, 198, 3, 199, 3, 200, 3, 202, 3, 203, 3, 201, 3, 204, 3, 205, 3, 206, 3, 216, 3, 213, 3, 219, 3, 225, 3, 190, 2, 48, 2, -1, 2, -1, 17, 54, 5, 21, 0, 42, 16, 42 }, { 1, 54, 3, 189, 3, 195, 3, 196, 3, 198, 3, 199, 3, 200, 3, 202, 3, 203, 3, 201, 3, 204, 3, 205, 3, 206, 3, 216, 3, 213, 3, 212, 3, 219, 3, 225, 3, 190, 2, 48, 2, -1, 2, -1, 17, 54, 5, 21, 0, 43, 16, 43 }, { 1, 54, 3, 189, 3, 193, 3, 195, 3, 196, 3, 197, 3, 199, 3, 200, 3, 202, 3, 203, 3, 201, 3, 205, 3, 206, 3, 216, 3, 213, 3, 219, 3, 220, 3, 221, 3, 222, 3, 225, 3, 190, 3, 191, 3, 227, 2, 48, 2, -1, 2, -1, 17, 54, 5, 21, 0, 44, 16, 44 }, { 1, 53, 3, 189, 3, 193, 3, 195, 3, 196, 3, 199, 3, 200, 3, 202, 3, 203, 3, 201, 3, 205, 3, 206, 3, 207, 3, 211, 3, 212, 3, 217, 3, 219, 3, 220, 3, 221, 3, 222, 3, 229, 3, 225, 3, 190, 3, 191, 2, 47, 2, -1, 2, -1, 17, 53, 5, 20, 0, 45, 16, 45 }, new int[0], new int[0] };
	public static int tableIndex = 0;
	public static final int[][] tableTypes;
	public static final int[][] pageTables;
	public static final int[] debugTable = { 3, 189 };

	static {
		// tableIndex++ runs in order, so the code-19 steps open pages 0 to 11 and tableIndex ends
		// at 12.
		tableTypes = new int[][] { { 3, 233, 3, 234, 19, SceneLoader.tableIndex++ }, { 2, 26, 19, SceneLoader.tableIndex++ }, { 2, 27, 19, SceneLoader.tableIndex++ }, { 2, 28, 19, SceneLoader.tableIndex++ }, { 2, 29, 19, SceneLoader.tableIndex++ }, { 2, 30, 19, SceneLoader.tableIndex++ }, { 2, 31, 19, SceneLoader.tableIndex++ }, { 2, 32, 19, SceneLoader.tableIndex++ }, { 2, 26, 19, SceneLoader.tableIndex++ }, { 2, 34, 19, SceneLoader.tableIndex++ }, { 2, 34, 19, SceneLoader.tableIndex++ }, { 19, SceneLoader.tableIndex++ } };
		pageTables = new int[][] { { -1, 68, 4100, 233, -1, 4, -1, 69, 4, 234, -1, 4 }, { 26, 70, 0 }, { 27, 71, 0 }, { 28, 72, 0 }, { 29, 73, 0 }, { 30, 74, 0 }, { 31, 75, 0 }, { 32, 76, 0 }, { 33, 77, 0 }, { 34, 78, 0 }, { 35, 79, 0 }, { 35, 80, 0 } };
	}
}
