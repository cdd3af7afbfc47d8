/*
 * Runs the whole game under Robolectric and acts as its host. Host starts the activity, reports
 * the GL surface as created, and paces the game thread one frame at a time through the
 * StandInEGL.vsync semaphore, so a run is repeatable. Each input step is a key, tap, drag or wait,
 * followed by fixed frames and a settle through any loading screen. show then turns the static
 * game state (app state, play status, page, menu words) into text. The test either replays the
 * -Dinput tokens and prints each screen, or asserts that the first screen is the sound question
 * menu.
 */
package Norlania.FurryLegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import app.AppController;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import javax.microedition.khronos.egl.StandInEGL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import widget.Engine;
import widget.Settings;

/**
 * Starts the game as Android would and does the host's part: the surface is reported created,
 * input is fed one step at a time with frames between, and what the game shows is printed after
 * each step. Input, from -Dinput="...": up down left right fire ok back 0-9, tap:X,Y,
 * drag:X1,Y1,X2,Y2, wait:FRAMES, hold:KEY:FRAMES. README: "Start the game".
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  /** Host of one run of the game; tests drive it like the command line does. */
  public static class Host {
    public final ActivityController<xyzApplication> activity;
    public final List<String> screens = new ArrayList<>();

    public Host() {
      // A game thread left by an earlier Host would share the static game state, so the
      // constructor waits for it to end first.
      awaitGameEnd();
      // The host paces the game's frames, so a run takes the same frames on a fast or busy machine.
      StandInEGL.vsync = new Semaphore(0);
      // The activity is built and set up before random is fixed. This keeps the value set here
      // from being replaced during setup, and the order must be kept.
      activity = Robolectric.buildActivity(xyzApplication.class).setup();
      // The game's random numbers are fixed too, so that a run can be repeated.
      CollisionChecks.random = new java.util.Random(0);
      String pkg = AppController.activity.getPackageName();
      // Each listed sound gets media info registered with ShadowMediaPlayer, a 150 ms duration and
      // no preparation delay, under the resource URI the game will open. Without it, the shadow
      // player cannot prepare that sound.
      for (String sound : new String[] {"/sound100"}) {
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://" + pkg + "/" + AppController.getRawId(sound)),
            new ShadowMediaPlayer.MediaInfo(150, 0));
      }
      idle();
      Settings surface = (Settings) Engine.gfx.settings;
      // Reporting the surface as created is the host's part of starting rendering. The three
      // frames and settle then bring the game to its first stable screen.
      surface.surfaceCreated(surface.getHolder());
      frames(3);
      settle();
      screens.add(show());
    }

    /** The activity goes away as Android would end it: pause, which stops the game. */
    public void close() {
      activity.pause();
      // A large release keeps a game thread from blocking on vsync while it shuts down. Half of
      // Integer.MAX_VALUE leaves room for later releases without overflowing the permit count.
      StandInEGL.vsync.release(Integer.MAX_VALUE / 2);
      StandInEGL.vsync = null;
      idle();
      awaitGameEnd();
    }

    /** The game thread ends on its own; a new start must not meet an earlier one still running. */
    private static void awaitGameEnd() {
      // Each thread named "game" gets its own 5-second limit. The main looper is idled between 5
      // ms joins so that UI work the game thread waits on can still run.
      for (Thread t : Thread.getAllStackTraces().keySet()) {
        long limit = System.currentTimeMillis() + 5000;
        while (t.getName().equals("game") && t.isAlive() && System.currentTimeMillis() < limit) {
          shadowOf(Looper.getMainLooper()).idle();
          try { t.join(5); } catch (InterruptedException e) { }
        }
      }
    }

    public void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Lets n frames of the game thread run, doing the UI thread's work meanwhile, and holds the
     * game at the end of the last one.
     */
    public boolean frames(int n) {
      // For example, with tickCount at 10 and n = 3, the target is 13 and the time limit is 30.6
      // seconds. The loop ends only once the count is reached and the game thread is again waiting
      // on vsync, so the game stops at the end of the last frame.
      long end = Clock.tickCount + n;
      long limit = System.currentTimeMillis() + 30000 + n * 200L;
      StandInEGL.vsync.release(n);
      while ((Clock.tickCount < end || !StandInEGL.vsync.hasQueuedThreads())
          && System.currentTimeMillis() < limit && !AppController.finishing) {
        idle();
        try { Thread.sleep(1); } catch (InterruptedException e) { }
      }
      idle();
      // If the frames did not all run, the unused permits are removed so that they cannot let the
      // game run ahead during a later call.
      if (Clock.tickCount < end) StandInEGL.vsync.drainPermits();
      return Clock.tickCount >= end;
    }

    /** Lets loading finish. */
    public void settle() {
      // While appState is 4, the loading state, single frames are run, up to 400 of them. A frame
      // that does not complete means the game thread stopped. The two frames after the loop let
      // the next screen draw.
      for (int i = 0; i < 400 && GameCanvas.appState == 4 && !AppController.finishing; i++) {
        if (!frames(1)) throw new IllegalStateException("the game stopped while loading");
      }
      frames(2);
    }

    private static int code(String key) {
      switch (key) {
        case "up": return KeyEvent.KEYCODE_DPAD_UP;
        case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
        case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
        case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
        case "fire": return KeyEvent.KEYCODE_DPAD_CENTER;
        case "ok": return KeyEvent.KEYCODE_SOFT_LEFT;
        case "back": return KeyEvent.KEYCODE_SOFT_RIGHT;
      }
      // Android's digit key codes are consecutive, so "7" maps to KEYCODE_0 + 7. Any other
      // unmatched name throws.
      if (key.length() == 1 && Character.isDigit(key.charAt(0))) return KeyEvent.KEYCODE_0 + key.charAt(0) - '0';
      throw new IllegalArgumentException("unknown input " + key);
    }

    private void touch(int action, int x, int y) {
      long t = SystemClock.uptimeMillis();
      // The event's down time and event time are the same instant, with meta state 0.
      activity.get().onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** One step of input, then the frames it takes, then what the game shows. */
    public String step(String token) {
      // Tokens split on both ':' and ',', so "drag:10,20,110,60" gives the name followed by four
      // numbers.
      String[] p = token.split("[:,]");
      if (p[0].equals("tap")) {
        touch(MotionEvent.ACTION_DOWN, Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        frames(2);
        touch(MotionEvent.ACTION_UP, Integer.parseInt(p[1]), Integer.parseInt(p[2]));
      } else if (p[0].equals("drag")) {
        int x1 = Integer.parseInt(p[1]), y1 = Integer.parseInt(p[2]);
        int x2 = Integer.parseInt(p[3]), y2 = Integer.parseInt(p[4]);
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 4; i++) {
          frames(2);
          // The finger moves in four equal steps, with integer division. From 10,20 to 110,60 the
          // moves land at 35,30, then 60,40, then 85,50, then 110,60, with two frames before each.
          touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
        }
        frames(2);
        touch(MotionEvent.ACTION_UP, x2, y2);
      } else if (p[0].equals("wait")) {
        frames(Integer.parseInt(p[1]));
      } else {
        int key = code(p[0].equals("hold") ? p[1] : p[0]);
        int held = p[0].equals("hold") ? 0 : 1;
        // For hold, p[2] is the number of frames the key stays down. Math.max below still gives a
        // hold of 0 frames one frame, so the game sees the key down.
        if (p[0].equals("hold")) { key = code(p[1]); held = Integer.parseInt(p[2]); }
        activity.get().onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        frames(Math.max(1, held));
        activity.get().onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
      }
      // Every step ends with six frames and a settle, so the captured screen is the one after the
      // input's effects and any loading it started.
      frames(6);
      settle();
      String screen = show();
      screens.add(screen);
      return screen;
    }

    /**
     * Gives names to the app states this class prints; any other value is shown as "state N".
     */
    private static String state(int s) {
      switch (s) {
        case 3: return "intro";
        case 4: return "loading";
        case 5: return "menus";
        case 6: return "play";
        case 7: return "quit";
        case 8: return "story";
        case 10: return "sound question";
        case 13: return "ending";
      }
      return "state " + s;
    }

    /** What the game shows now, as text. */
    public String show() {
      StringBuilder out = new StringBuilder();
      // Once the activity is finishing, the game state is no longer read.
      if (AppController.finishing) return "activity finished\n";
      GameCanvas game = GameCanvas.getInstance();
      out.append("[").append(state(GameCanvas.appState)).append("]");
      // Outside play, menus are shown for states 5 and 10. In play, a menu is shown when the
      // GameState mode is not 0.
      boolean menu = GameCanvas.appState == 5 || GameCanvas.appState == 10;
      if (GameCanvas.appState == 6) {
        Player hero = EntityManager.getCurrentStage();
        // The level printed is currentLevel when gameMode is 0, and selectedLevel otherwise.
        out.append(" level ").append(GameCanvas.gameMode == 0 ? GameCanvas.currentLevel : GameCanvas.selectedLevel)
            .append(" score ").append(GameState.getScore())
            .append(" health ").append(hero == null ? "-" : String.valueOf(hero.getHealth()))
            .append(hero == null ? "" : " at " + (hero.getPosition().x >> 15) + "," + (hero.getPosition().y >> 15))
            .append(" view ").append(Camera.getTileX()).append(",").append(Camera.getTileY())
            .append(Session.isRunning() ? " cutscene" : "")
            .append(" mode ").append(GameState.getMode());
        menu = GameState.getMode() != 0;
      }
      out.append("\n");
      if (GameCanvas.appState == 6 && Session.isRunning() && Session.textVisible && Session.textLines != null) {
        // At most two lines of the running cutscene are shown, starting at textLineIndex.
        for (int n = Session.textLineIndex; n < Session.textLines.length && n < Session.textLineIndex + 2; n++) {
          out.append("says: ").append(Session.textLines[n]).append("\n");
        }
      }
      if (GameCanvas.appState == 6 && GameState.hasFlag(4) && GameState.textTable != null) {
        for (String[] row : GameState.textTable) out.append("help: ").append(String.join(" ", row)).append("\n");
      }
      int state = GameCanvas.appState;
      // The intro, story and ending states (3, 8 and 13) are page sequences. pageData holds three
      // values per page, and the first value of the current page's group is printed. The story
      // state also shows the loader's progress.
      if (state == 3 || state == 8 || state == 13) {
        out.append("page ").append(GameMenu.pageStep + 1).append("/").append(GameMenu.pageStepCount);
        if (GameMenu.pageAnimation != null) out.append(" animation ").append(GameMenu.pageData[GameMenu.pageStep * 3]);
        if (GameMenu.pageTexture != null) out.append(" picture ").append(GameMenu.pageData[GameMenu.pageStep * 3]);
        if (state == 8) out.append(" loading ").append(SceneLoader.getProgress()).append("%");
        out.append("\n");
        if (GameMenu.pageText != null) out.append("text: ").append(GameMenu.pageText.replace("\n", " / ")).append("\n");
      }
      // menuWords[2] chooses which extra screen content is printed: 5 is results, 6 is name entry,
      // 7 is the table and 1 is help.
      if (menu && game.menuWords != null && game.menuWords[2] == 5 && GameMenu.resultIcons != null) {
        out.append("title: ").append(game.getString(65)).append("\n");
        for (int n = 0; n < GameMenu.resultIcons.length; n++) {
          out.append("  ").append(GameState.getScoreCounts()[n]).append(" x ").append(GameState.scoreDeltas[n]).append("\n");
        }
        out.append(game.getString(66)).append(GameState.score).append("\n")
            .append(game.getString(26)).append(GameMenu.timeBonus).append("\n")
            .append(game.getString(67)).append(GameMenu.finalScore).append("\n");
      }
      if (menu && game.menuWords != null && game.menuWords[2] == 6 && GameMenu.typedChars != null) {
        out.append("title: ").append(game.getString(25)).append("\n")
            .append("name: ").append(new String(GameMenu.typedChars, 0, GameMenu.cursorPos + 1).replace("\0", "")).append("\n");
      }
      if (menu && game.menuWords != null && game.menuWords[2] == 7) {
        out.append("table: ").append(game.getString(GameMenu.tablePage + 3)).append("\n");
        for (int row = 0; row < 5; row++) {
          // saveChars holds four characters per row and five rows per table page. For example,
          // page 1, row 2 is entry 7, printed from characters 28 to 31 together with
          // saveValues[7].
          out.append("  ").append(new String(GameCanvas.saveChars, (GameMenu.tablePage * 5 + row) * 4, 4))
              .append(" ").append(GameCanvas.saveValues[GameMenu.tablePage * 5 + row]).append("\n");
        }
      }
      if (menu && game.menuWords != null && game.menuWords[2] == 1 && GameMenu.helpTexts != null) {
        out.append("help scrolled ").append(-GameMenu.helpLayout[2]).append(" of ").append(GameMenu.helpLayout[3]).append("\n");
        for (int n = 0; n < GameMenu.helpTexts.length; n++) {
          out.append(GameMenu.helpIcons[n] != null ? "  [icon] " : "  ").append(String.join(" ", GameMenu.helpTexts[n])).append("\n");
        }
      }
      if (menu && game.menuWords != null) {
        int[] w = game.menuWords;
        out.append("menu ").append(game.menuId).append("\n");
        // Menu items start at word 3. The low byte of an item's first word is its length in words,
        // and the top byte is its kind.
        for (int index = 0, pos = 3; pos < w.length; pos += w[pos] & 0xff, index++) {
          int kind = w[pos] >>> 24;
          // Only kinds 1 to 5 that are longer than one word carry a string id, in the word after
          // the header.
          String text = kind <= 5 && (w[pos] & 0xff) > 1 ? game.getString(w[pos + 1]) : null;
          // The flag bits 0x200 and 0x400 mark items that toggle sound or the option, and their
          // current state is appended.
          if (kind == 3 && (w[pos] & 0x200) != 0) text += GameCanvas.soundEnabled ? " [on]" : " [off]";
          if (kind == 3 && (w[pos] & 0x400) != 0) text += GameCanvas.optionEnabled ? " [on]" : " [off]";
          String mark = index == game.selectedItem ? " > " : "   ";
          switch (kind) {
            case 1: out.append("title: ").append(text).append("\n"); break;
            // Text items are left out on help screens (menuWords[2] == 1), because the help texts
            // above already print them.
            case 2: if (w[2] != 1) out.append("text: ").append(text.replace("\n", " / ")).append("\n"); break;
            case 3:
              // In menu 7, items whose index is above unlockedLevel are not listed.
              if (game.menuId != 7 || index <= GameCanvas.unlockedLevel) out.append(mark).append(text).append("\n");
              break;
            case 4: out.append("softkey ok: ").append(text).append("\n"); break;
            case 5: out.append("softkey back: ").append(text).append("\n"); break;
          }
        }
      }
      return out.toString();
    }
  }

  /** The README's start command: mvn -B -q test -Dtest=StartTest -Dinput="...". */
  @Test
  public void startShowsTheSoundQuestion() {
    Host host = new Host();
    System.out.print(host.screens.get(0));
    String input = System.getProperty("input", "").trim();
    // With input given, each whitespace-separated token is run and printed. The run stops early
    // once the activity finishes, and no assertions are made in this case.
    if (!input.isEmpty()) {
      for (String token : input.split("\\s+")) {
        System.out.println("> " + token);
        System.out.print(host.step(token));
        if (AppController.finishing) break;
      }
      host.close();
      return;
    }
    // Without input, the first screen must be app state 10 (the sound question), with menu 15 and
    // an ok softkey.
    assertEquals(10, GameCanvas.appState);
    assertEquals(15, GameCanvas.getInstance().menuId);
    assertTrue(host.screens.get(0), host.screens.get(0).contains("softkey ok: "));
    host.close();
  }
}
