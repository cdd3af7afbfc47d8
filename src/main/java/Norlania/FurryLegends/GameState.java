/*
 * Holds the in-level game session as static state and drives it frame by frame: update() advances
 * the current mode and render() draws it. changeMode switches between play, pause, game over,
 * level complete and the intro fade, stopping or restarting the Clock as it goes. activeFlags
 * layers extra overlays onto play (the help panel, sliding black bars and a debug animation
 * viewer), and addFlag/clearFlag attach Clock and softkey side effects to some bits. init() must
 * run before play so the HUD sprites and score counters exist; endLevel() disposes them, queues
 * the next section and releases level resources, while reset() puts the fields back to their
 * defaults.
 */
package Norlania.FurryLegends;

import widget.Graphics;
import java.util.Vector;

public final class GameState {
	
	/**
	 * Bits of activeFlags; update() blocks player input while any of FLAG_SHOW_MENU, 16 or
	 * FLAG_RAW_INPUT is set.
	 */
	private static final int FLAG_SHOW_MENU = 1 << 2;
	private static final int FLAG_SLIDE_UI = 1 << 7;
	private static final int FLAG_RAW_INPUT = 1 << 8;

	/**
	 * Indices into scrollValues used by updateScroll: entry 2 is the current offset and entry 3
	 * the scroll length, and the offset is kept within [-length, 0].
	 */
	public static final int SCROLL_BAR_IDX = 2;
	public static final int SCROLL_BAR_LEN = 3;

	/**
	 * One of the MODE_* values; changeMode assigns it, and endLevel sets MODE_GAME directly.
	 */
	public static int mode = 0;
	public static int backupMode;
	public static LevelLoader scene = null;
	public static int sceneId = 0;
	public static Menu menu = null;
    
	// Pennello usato per disegnare elementi UI
	public static final SpriteMesh painter = new SpriteMesh();

	public static int activeFlags = 0;

	public static int score = 0;
	/**
	 * Counts run parallel to scoreDeltas: addScore(i) adds scoreDeltas[i] and bumps
	 * scoreCounts[i]; init allocates three counts to match the three deltas.
	 */
	public static int[] scoreCounts = null;
	public static int[] scoreDeltas = { 20, 150, -100 };

	/**
	 * Serves two purposes: init stores the start time in millis, and endGame turns it into the run
	 * length, e.g. a start of 5000 and an end of 65000 leave 60000.
	 */
	public static long elapsedTime = 0;
	public static String elapsedText = null;

	/**
	 * While shaking, update ends the shake once more than shakeDuration ticks have passed since
	 * shakeStart, and otherwise negates wobbleX/wobbleY each frame. setShake fills shakeDuration
	 * from its magnitude argument.
	 */
	public static boolean shaking = false;
	public static int wobbleX = 0;
	public static int wobbleY = 0;
	public static long shakeStart = 0;
	public static int shakeDuration = 0;
	public static boolean biggerBars;

	private static final int HUD_FADE_IN = 0;
	private static final int HUD_FADE_OUT = 24;
	/**
	 * fadeOffset is the height of the top and bottom black bars drawn by renderBars, moved between
	 * HUD_FADE_IN and HUD_FADE_OUT by updateInput from the ticks elapsed since fadeStartTime.
	 */
	public static boolean fadeIn;
	public static int fadeOffset;
	public static long fadeStartTime;

	/**
	 * The intro-fade text in render appears only once more than 500 ms have passed since
	 * messageTime.
	 */
	public static long messageTime;
	public static long lastTime = 0;
	public static int counter = 0;

	public static boolean ready = false;

	public static boolean introDone = false;
	public static Canvas level = null;

	public static int lastKey = -1;
	/**
	 * Debug viewer state: spriteList holds AnimatedSprite objects, currentIndex selects one, and
	 * cursorMode makes the left/right keys step frames instead of sprites.
	 */
	public static boolean cursorMode = false;
	public static int currentIndex = 0;
	private static final int FIRST_INDEX = 0;
	public static Vector spriteList = null;

	public static int[] scrollValues = null;
	public static int lastScroll = 0;
	
	private static final int IMG_HUD_PORTRAIT = 0;
	private static final int IMG_HUD_BAR = 1;
	private static final int IMG_HUD_HEART1 = 2;
	private static final int IMG_HUD_HEART2 = 3;
	private static final int IMG_HUD_HEART3 = 4;
	private static final int IMG_HUD_BOMB = 5;
	private static final int HUD_FACE_ANGRY = 0;
	private static final int HUD_FACE_TAUNT = 1;
	public static AnimatedSprite[] sprites;

	private static final int FLAG_DEBUG = 1 << 10;
	public static String blankText = "";
	public static boolean loaded = false;
	public static boolean firstRun = true;
	public static AnimatedSprite[] extraSprites = null;
	public static final int MODE_GAME = 0;
	public static final int MODE_PAUSE = 1;
	public static final int MODE_GAME_OVER = 3;
	public static final int MODE_LEVEL_COMPLETE = 4;
	public static final int MODE_INTRO_FADEIN = 5;
	public static String pendingTitle = null;
	public static String pendingSubtitle = null;
	public static String[][] textTable = null;
	public static boolean allUnlocked = false;

	/**
	 * scoreDeltas gets a fresh array, so any change to the old one does not carry over; sprites
	 * are only dropped here, not disposed.
	 */
	public static void reset() {
		backupMode = 0;
		spriteList = null;
		currentIndex = FIRST_INDEX;
		cursorMode = false;
		level = null;
		scene = null;
		sceneId = 0;
		menu = null;
		mode = MODE_GAME;
		activeFlags = 0;
		score = 0;
		scoreCounts = null;
		scoreDeltas = new int[] { 20, 150, -100 };
		elapsedTime = 0;
		elapsedText = null;
		shaking = false;
		wobbleX = 0;
		wobbleY = 0;
		shakeStart = 0;
		shakeDuration = 0;
		messageTime = 0;
		lastTime = 0;
		counter = 0;
		ready = false;
		introDone = false;
		extraSprites = null;
		scrollValues = null;
		textTable = null;
		pendingTitle = pendingSubtitle = null;
		fadeStartTime = 0;
		fadeOffset = 0;
		fadeIn = false;
		biggerBars = false;
		sprites = null;
		firstRun = true;
		loaded = false;
		lastKey = -1;
		lastScroll = 0;
		blankText = "";
		allUnlocked = false;
	}

	/**
	 * Keys are cleared before the flag goes on; addFlag(FLAG_SHOW_MENU) stops the Clock and blanks
	 * the softkey labels before GameMenu loads the table.
	 */
	public static void showHelp(int table) {
		GameCanvas.clearKeys();
		addFlag(FLAG_SHOW_MENU);
		GameMenu.loadHelp(table);
	}

	public static void setScene(LevelLoader level, int stageNumber) {
		scene = level;
		sceneId = stageNumber;
	}
	
	public static void setMenu(Menu item) {
		menu = item;
	}
	
	/**
	 * Draw order is scene layers, then the mode's content, then GameCanvas's overlay on top. In
	 * play, the HUD sprites are skipped while a Session runs, and the Session draws after the HUD.
	 */
	public static void render(Graphics g) {
        scene.drawLayers(g);
		switch (mode) {
			case MODE_GAME:
				if (!Session.isRunning()) {
					renderSprites(g);
				}
				renderHud(g);
				if (Session.isRunning())
					Session.draw(g);
				break;

			case MODE_PAUSE:
			case MODE_GAME_OVER:
			case MODE_LEVEL_COMPLETE:
				GameMenu.drawMenu(g);
				break;
				
			case MODE_INTRO_FADEIN:
				GameCanvas.getInstance().drawOverlay(g,
						GameCanvas.overlayTexture, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
				
				// The string is centred horizontally: a 240-pixel screen and 100-pixel text give x
				// = (240-100)/2 = 70.
				if (Clock.elapsedMillis() - messageTime > 500) {
					String s = GameCanvas.getInstance().getString(62);
					GameCanvas
							.getInstance()
							.drawText(
									g,
									s,
									(GameCanvas.screenWidth - GameCanvas
											.getInstance().measureText(
													GameCanvas.fontIndex, s)) / 2,
									GameCanvas.screenHeight / 2,
									20,
									-1);
				}
				break;
		}

		GameCanvas.getInstance().drawOverlay(g);
    }

    /**
     * Passing false only clears the flag and leaves the timing fields as they were; the duration
     * argument goes to startFade only when positive.
     */
    public static void setShake(boolean isShaking, int magnitude, int duration) {
		shaking = isShaking;
		if (shaking) {
			shakeStart = Clock.elapsedTicks();
			shakeDuration = magnitude;
			if (duration > 0)
				GameCanvas.getInstance()
						.startFade(duration);

			wobbleX = 0;
			wobbleY = 0;
		}
	}

	public static void enableShake(boolean isShaking) {
		setShake(isShaking, 16, 400);
	}

	public static long getElapsedTime() {
		return elapsedTime;
	}

	/**
	 * mode is assigned after the switch, so the case actions run while mode still holds the
	 * previous value. Modes without a case only change mode.
	 */
	public static void changeMode(int newMode) {
		switch (newMode) {

			case MODE_GAME:
				GameCanvas.getInstance().setSoftkeyLabels(blankText, blankText);
				GameCanvas.getInstance().setPanelState(6);
				// While the menu overlay is up the Clock stays stopped, its pause open; clearFlag(FLAG_SHOW_MENU)
				// closes it later.
				if (!hasFlag(FLAG_SHOW_MENU))
					Clock.startTimer();
				break;

			case MODE_PAUSE:
				GameCanvas.getInstance().setPanelState(8);
				// The HUD title and subtitle are kept before the HUD reset so proceed() can pass
				// them back.
				pendingTitle = GameCanvas.getInstance().backLabel;
				pendingSubtitle = GameCanvas.getInstance().confirmLabel;
				GameCanvas.getInstance().resetSoftkeys();
				GameMenu.openMenu(10, 3840);
				Clock.stopTimer();
				break;

			case MODE_GAME_OVER:
				GameMenu.openMenu(11, 3840);
				Clock.stopTimer();
				break;

			case MODE_LEVEL_COMPLETE:
				GameMenu.openMenu(12, 3840);
				Clock.stopTimer();
				break;

			case MODE_INTRO_FADEIN:
				GameCanvas.getInstance().setSoftkeyLabels(null,
						GameCanvas.getInstance()
								.getString(38));
				break;
		}
		mode = newMode;
	}

	/**
	 * Draws one heart per health point, starting at IMG_HUD_HEART1: health 2 draws indices 2 and
	 * 3. The score is drawn at the screen's right edge.
	 */
	public static void renderSprites(Graphics g) {
		Player s = EntityManager.getCurrentStage();
		sprites[IMG_HUD_PORTRAIT].draw(g, 0, 0);
		sprites[IMG_HUD_BAR].draw(g, 0, 0);
		for (int i = 0; i < s.getHealth(); ++i) {
			sprites[IMG_HUD_HEART1 + i].draw(g, 0, 0);
		}
		sprites[IMG_HUD_BOMB].draw(g, GameCanvas.screenWidth, 0);

		GameCanvas.getInstance().drawText(g,
				Integer.toString(score), GameCanvas.screenWidth,
				8, 24, 10);
	}

	/**
	 * Records the start tick for the bar slide; true slides the bars in and false slides them out.
	 */
	public static void setFading(boolean isFading) {
		fadeIn = isFading;
		fadeStartTime = Clock.elapsedTicks();
	}

	/**
	 * Starts a run: clears scene, menu, flags and score, marks the start time for endGame, and
	 * builds the HUD sprites that update and render rely on.
	 */
	public static void init() {
		scene = null;
		menu = null;
		activeFlags = 0;
		score = 0;
		counter = 0;
		firstRun = true;
		scoreCounts = new int[3];
		elapsedTime = Clock.elapsedMillis();
		createSprites();
	}

	/**
	 * Side effects run before the bit is set: FLAG_SHOW_MENU stops the Clock and blanks the
	 * softkeys, and FLAG_SLIDE_UI starts the bar slide-in.
	 */
	public static void addFlag(int mask) {
		switch (mask) {
			case FLAG_SHOW_MENU:
				Clock.stopTimer();
				GameCanvas.getInstance().setSoftkeyLabels(blankText, blankText);
				break;

			case FLAG_SLIDE_UI:
				setFading(true);
				break;
		}
		activeFlags |= mask;
	}

	/**
	 * The debug viewer is drawn only when DebugOverlay has FLAG_DEBUG and FLAG_RAW_INPUT is
	 * active. It fills the screen with grey, then draws the selected sprite centred with its
	 * animation index.
	 */
	public static void renderHud(Graphics g) {
		if (hasFlag(FLAG_SHOW_MENU)) {
			GameCanvas.getInstance().drawPanel(g,
					GameCanvas.panelImage);
			GameMenu.drawHelp(g, extraSprites,
					scrollValues, textTable);
			GameCanvas.getInstance().drawStatus(g, GameCanvas.fontIndex);
		}
		if (hasFlag(FLAG_SLIDE_UI))
			renderBars(g);

		if ((DebugOverlay.overlayFlags & FLAG_DEBUG) != 0 && hasFlag(FLAG_RAW_INPUT)) {
			SpriteMesh.setColor(0x999999);
			painter.setBounds(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			painter.emit();
			AnimatedSprite s = ((AnimatedSprite) spriteList.elementAt(currentIndex));
			s.draw(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
			SpriteMesh.setColor(0xffffff);
			g.drawString("anim id: " + ((AnimatedSprite) spriteList.elementAt(currentIndex)).getAnimationIndex(), 0, GameCanvas.screenHeight, 36);
		}
	}

	/**
	 * Runs only in MODE_GAME, so calls after the mode has changed do nothing; elapsedTime becomes
	 * the duration before the switch to game over.
	 */
	public static void endGame() {
		if (mode != MODE_GAME)
			return;

		elapsedTime = Clock.elapsedMillis() - elapsedTime;
		elapsedText = Clock.formatTime(elapsedTime);
		EntityManager.getCurrentStage().setFacing(0);
		changeMode(MODE_GAME_OVER);
	}

	public static void renderBars(Graphics g) {
		SpriteMesh.setColor(0x000000);
		painter.setBounds(0, 0, GameCanvas.screenWidth, fadeOffset);
		painter.emit();
		painter.setBounds(0, GameCanvas.screenHeight - fadeOffset, GameCanvas.screenWidth, fadeOffset);
		painter.emit();
	}


	public static boolean hasFlag(int mask) {
		return (activeFlags & mask) != 0;
	}

	/**
	 * Guarded by sprites != null, and destroySprites nulls them at the end, so a second call does
	 * nothing. It disposes the HUD and extra sprites, queues the next section's commands, then
	 * releases the level, menus, tiles, session and cache before restarting the Clock. level must
	 * be non-null here, since level.clear() runs unconditionally inside the guard.
	 */
	public static void endLevel() {
    	if (sprites != null) {
            for (int i = 0; i < sprites.length; ++i) {
                sprites[i].dispose();
                sprites[i] = null;
            }

            EntityManager.stopManager();

            if (extraSprites != null) {
                for (int i = 0; i < extraSprites.length; ++i) {
                    if (extraSprites[i] != null) {
                        extraSprites[i].dispose();
                        extraSprites[i] = null;
                    }
                }
            }
            extraSprites = null;

			// Game mode 0 outside pause moves to the next level. When it passes 10 (10 becomes 11), the
			// run is marked finished, the level cleared.
			if (GameCanvas.getGameMode() == 0 && mode != MODE_PAUSE) {
				++GameCanvas.currentLevel;
				// unlockedLevel keeps the highest level reached: finishing level 3 makes
				// currentLevel 4 and raises unlockedLevel to 4 if it was lower.
				if (GameCanvas.currentLevel > GameCanvas.unlockedLevel)
					GameCanvas.unlockedLevel = GameCanvas.currentLevel;

				if (GameCanvas.currentLevel > 10) {
					GameCanvas.finished = true;
					GameCanvas.setCurrentLevel(-1);
					GameCanvas.campaignStarted = false;
					GameCanvas.currentLevel = 0;
					SceneLoader.saveData(1);
					SceneLoader.enqueueCommandsFlagged(
							SceneLoader.getTableFor(6),
							true);
					SceneLoader.enqueueCommandsFlagged(
							SceneLoader.getTable(6, GameState.sceneId),
							true);
					SceneLoader.enqueueCommands(SceneLoader
							.getTableFor(5));
					GameCanvas.getInstance().setSection(5);
				} else {
					GameCanvas.getInstance().resetSoftkeys();
					SceneLoader.saveData(1);
					SceneLoader.enqueueCommandsFlagged(
							SceneLoader.getTable(6, GameState.sceneId),
							true);
					SceneLoader.enqueueCommands(SceneLoader.getTable(
							8, GameCanvas.currentLevel));
					GameCanvas.getInstance().setSection(8);
				}
			} else {
				// Reached when quitting from pause or in any game mode other than 0; the level is
				// not advanced and play returns to section 5. In game mode 0 on level 1,
				// campaignStarted is reset before saving.
				GameCanvas.getInstance().resetSoftkeys();
				if (GameCanvas.getGameMode() == 0) {
					if (GameCanvas.currentLevel == 1)
						GameCanvas.campaignStarted = false;
					SceneLoader.saveData(1);
				}
				mode = MODE_GAME;
				SceneLoader.enqueueCommandsFlagged(
						SceneLoader.getTableFor(6), true);
				SceneLoader.enqueueCommandsFlagged(
						SceneLoader.getTable(6, GameState.sceneId),
						true);
				SceneLoader.enqueueCommands(SceneLoader
						.getTableFor(5));
				GameCanvas.getInstance().setSection(5);
			}

			level.clear();
			level = null;
			Menu.unload();
			TileLayer.release();
			GameMenu.releaseResources();

			destroySprites();

			Session.stop();
			Cache.release();
			GameCanvas.getInstance().changeState(4);

			Clock.startTimer();
		}
    }

	/**
	 * The bit is cleared before the side effects so clearKeys already sees the menu flag off.
	 */
	public static void clearFlag(int mask) {
		activeFlags &= ~mask;
		switch (mask) {
			case FLAG_SHOW_MENU:
				Clock.startTimer();
				GameCanvas.getInstance().setSoftkeyLabels(blankText, blankText);
				GameCanvas.clearKeys();
				break;
		}
	}

	/**
	 * Puts back the softkey labels saved when pause opened, then returns to play; changeMode
	 * restarts the Clock unless the help overlay is up.
	 */
	public static void proceed() {
		GameCanvas.getInstance().showBothSoftkeys();
		GameCanvas.getInstance().setSoftkeyLabels(pendingTitle, pendingSubtitle);
		changeMode(MODE_GAME);
	}

	/**
	 * A change is applied only if the score stays above zero: score 50 with delta -100 would give
	 * -50, so it is rejected and the count is not bumped. Score 100 with -100 is also rejected,
	 * since 0 is not above zero.
	 */
	public static void addScore(int index) {
		if (score + scoreDeltas[index] > 0) {
			score += scoreDeltas[index];
			++scoreCounts[index];
		}
	}

	/**
	 * Six sprites, indexed by the IMG_HUD_* constants that renderSprites and updateHud use.
	 */
	public static void createSprites() {
		sprites = new AnimatedSprite[6];
		sprites[IMG_HUD_PORTRAIT] =
				new AnimatedSprite(232, 0, true, 7);
		sprites[IMG_HUD_BAR] =
				new AnimatedSprite(232, 16, true, 7);
		sprites[IMG_HUD_HEART1] =
				new AnimatedSprite(232, 30, true, 7);
		sprites[IMG_HUD_HEART2] =
				new AnimatedSprite(232, 31, true, 7);
		sprites[IMG_HUD_HEART3] =
				new AnimatedSprite(232, 32, true, 7);
		sprites[IMG_HUD_BOMB] =
				new AnimatedSprite(232, 33, true, 7);
	}

	/**
	 * Only drops references; endLevel disposes each sprite before calling this.
	 */
	public static void destroySprites() {
		for (int i = 0; i < sprites.length; ++i)
			sprites[i] = null;
		sprites = null;
	}

	/**
	 * Every HUD sprite advances first; then the combo index picks the portrait frame and which
	 * meter fills the bar. With combo 0, attackReady 0, 50 and 100 give ch 0, 7 and 14 and
	 * sequences 29, 23 and 16. Otherwise energy 0 and 100 give sequences 15 and 2.
	 */
	public static void updateHud() {
		Player s;

		for (int i = sprites.length; --i >= 0;)
			sprites[i].update();

		s = EntityManager.getCurrentStage();

		if (s.getComboIndex() == 0) {
			// cambia faccia HUD
			sprites[IMG_HUD_PORTRAIT].getAnimation().setFrame(HUD_FACE_ANGRY);

			// cambia sfondo barra attacchi
			int ch = s.getAttackReady() * 14 / 100;
			sprites[IMG_HUD_BAR].getAnimation().changeSequence(
					Math.min(29, 30 - ch));
		} else {
			// cambia faccia HUD
			sprites[IMG_HUD_PORTRAIT].getAnimation().setFrame(HUD_FACE_TAUNT);

			// cambia sfondo barra energia
			int ch = s.getEnergy() * 14 / 100;
			sprites[IMG_HUD_BAR].getAnimation().changeSequence(
					Math.min(15, 16 - ch));
		}
	}

	/**
	 * In play the order is: intro and quit keys, shake timing, the pause check, scene refresh,
	 * player input or the running Session script, the entity tick (skipped while help is shown),
	 * overlay input, and the HUD. Other menu modes only update GameMenu.
	 */
	public static void update() {
		switch (mode) {
			case MODE_GAME:
				if (!introDone && GameCanvas.vkCheck(1))
					introDone = true;

				if (GameCanvas.vkCheck(2))
					endGame();

				if (shaking) {
					if (Clock.elapsedTicks() - shakeStart > shakeDuration)
						shaking = false;
					else {
						wobbleX = -wobbleX;
						wobbleY = -wobbleY;
					}
				}

				// The break skips the scene refresh, entity tick and HUD update for the frame that
				// opens pause.
				if (!Session.isRunning() && (GameCanvas.isKeyPressed(4096) || GameCanvas.isKeyPressed(33554432)) ) {
					changeMode(MODE_PAUSE);
					break;
				}

				// Aggiorna scena
				scene.refresh();

				// aggiorna eventuale giocatore
				if (!Session.isRunning() && !hasFlag(FLAG_SHOW_MENU | 16 | FLAG_RAW_INPUT) && Camera.getTarget() == EntityManager.getCurrentStage() && Camera.isArrived())
					EntityManager.getCurrentStage().readInput();
				else if (Session.isRunning()) {
					GameCanvas.getInstance().setSoftkeyLabels(GameCanvas.getInstance().getString(37),
							GameCanvas.getInstance().getString(28));
					GameCanvas.getInstance().setPanelState(8);
					Session.runScript();
					EntityManager.getCurrentStage().clearInput();
				}
				
				// Aggiorna diagetici
				if (!hasFlag(FLAG_SHOW_MENU))
					EntityManager.tick();

				updateInput();
				updateHud();
				break;

			case MODE_PAUSE:
			case MODE_GAME_OVER:
			case MODE_LEVEL_COMPLETE:
				GameMenu.update();
				break;
		}
	}

	public static void updateInput() {
		int i;

		// visualizzatore di animazioni per il debug
		if ((DebugOverlay.overlayFlags & FLAG_DEBUG) != 0 && hasFlag(FLAG_RAW_INPUT)) {
			if (GameCanvas.isKeyPressed(1048576)) {
				clearFlag(FLAG_RAW_INPUT);
				GameCanvas.clearKeys();
			}

			if (GameCanvas.isKeyPressed(16777216))
				cursorMode = !cursorMode;

			if (GameCanvas.isKeyPressed(65536)) {
				if (cursorMode) {
					// Stepping wraps: going left from frame 0 lands on frameCount-1, and going
					// right from the last frame returns to 0.
					int f = ((AnimatedSprite) (spriteList
									.elementAt(currentIndex)))
									.getAnimation().getFrame() - 1;
					if (f < 0)
						f = ((AnimatedSprite) (spriteList
								.elementAt(currentIndex)))
								.getAnimation().getFrameCount() - 1;

					((AnimatedSprite) (spriteList
							.elementAt(currentIndex))).getAnimation()
							.setFrame(f);
				} else {
					// Sprite selection wraps the same way across spriteList.
					--currentIndex;
					if (currentIndex < FIRST_INDEX)
						currentIndex = spriteList.size() - 1;
				}
			}

			if (GameCanvas.isKeyPressed(131072)) {
				if (cursorMode) {
					int f = ((AnimatedSprite) (spriteList
									.elementAt(currentIndex)))
									.getAnimation().getFrame() + 1;
					if (f >= ((AnimatedSprite) (spriteList
							.elementAt(currentIndex))).getAnimation()
							.getFrameCount())
						f = 0;

					((AnimatedSprite) (spriteList
							.elementAt(currentIndex))).getAnimation()
							.setFrame(f);
				} else {
					++currentIndex;
					if (currentIndex >= spriteList.size())
						currentIndex = FIRST_INDEX;
				}
			}
			
			// This counter uses getAnimationIndex and wraps on getSequenceCount, separate from the
			// frame index above.
			i = ((AnimatedSprite) (spriteList
					.elementAt(currentIndex))).getAnimationIndex();
			if (GameCanvas.isKeyPressed(262144)) {
				++i;
				if (i >= ((AnimatedSprite) (spriteList
						.elementAt(currentIndex))).getAnimation()
						.getSequenceCount()) i = 0;
				((AnimatedSprite) (spriteList
						.elementAt(currentIndex))).getAnimation()
						.setFrame(i);
			}
			
			if (GameCanvas.isKeyPressed(524288)) {
				i = i - 1;
				if (i < 0)
					i = ((AnimatedSprite) (spriteList
							.elementAt(currentIndex))).getAnimation()
							.getSequenceCount() - 1;

				((AnimatedSprite) (spriteList
						.elementAt(currentIndex))).getAnimation()
						.setFrame(i);
			}
			
			// The selected sprite animates only outside cursorMode, so a frame picked by hand
			// stays put.
			if (!cursorMode)
				((AnimatedSprite) (spriteList
					.elementAt(currentIndex))).update();
		}

		if (hasFlag(FLAG_SHOW_MENU)) {
			updateScroll();
			GameMenu.updateHelp(scrollValues, extraSprites);
			
			if (GameCanvas.isKeyPressed(32) || GameCanvas.isKeyPressed(16777216) || GameCanvas.isKeyPressed(1048576))
				clearFlag(FLAG_SHOW_MENU);
		}

		if (hasFlag(FLAG_SLIDE_UI)) {
			if (GameCanvas.isKeyPressed(32))
				setFading(false);

			// Slide-in runs from HUD_FADE_IN to HUD_FADE_OUT and slide-out runs back; the progress
			// passed to Clock.interpolate is the elapsed ticks times Clock.timeScale divided by 5.
			if (fadeIn)
				fadeOffset =
						Clock.interpolate(HUD_FADE_IN, HUD_FADE_OUT,
								(int) ((Clock.elapsedTicks() - fadeStartTime)
										* Clock.timeScale / 5));
			else
				fadeOffset =
						Clock.interpolate(HUD_FADE_OUT, HUD_FADE_IN,
								(int) ((Clock.elapsedTicks() - fadeStartTime)
										* Clock.timeScale / 5));

			// The flag is removed only when the bars are sliding out and have reached 0, so
			// renderBars stops drawing them.
			if (!fadeIn && fadeOffset == 0)
				clearFlag(FLAG_SLIDE_UI);
		}
	}

	/**
	 * Scrolls by the change in dragY between frames: lastScroll 100 and dragY 90 give delta 10, so
	 * an offset of -20 becomes -30, clamped to [-length, 0]. lastScroll returns to 0 when there is
	 * neither a tap nor a drag.
	 */
	public static void updateScroll() {
		if (!GameCanvas.touchTapped && !GameCanvas.touchDragging)
			lastScroll = 0;
		else if (GameCanvas.touchDragging) {
			if (lastScroll != GameCanvas.dragY) {
				int delta = lastScroll - GameCanvas.dragY;
				scrollValues[SCROLL_BAR_IDX] -= delta;
				if (-scrollValues[SCROLL_BAR_IDX] > scrollValues[SCROLL_BAR_LEN])
					scrollValues[SCROLL_BAR_IDX] = -scrollValues[SCROLL_BAR_LEN];

				if (scrollValues[SCROLL_BAR_IDX] > 0)
					scrollValues[SCROLL_BAR_IDX] = 0;
			}
			lastScroll = GameCanvas.dragY;
		}
	}

	public static int getMode() {
		return mode;
	}

	public static LevelLoader getScene() {
		return scene;
	}

	public static int getSceneId() {
		return sceneId;
	}

	public static Menu getMenu() {
		return menu;
	}

	public static int getScore() {
		return score;
	}

	/**
	 * Returns the live array, so callers see later addScore increments.
	 */
	public static int[] getScoreCounts() {
		return scoreCounts;
	}
}
