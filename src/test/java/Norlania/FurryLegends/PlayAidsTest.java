/*
 * Covers aids met during play: a sign's help and a cutscene through StartTest.Host, the hurt sound
 * through Robolectric's ShadowMediaPlayer on a TestLevel, and debug views switched on by setting
 * Debug.mode, DebugOverlay.overlayFlags and collision boxes directly. Each test that opens a host
 * closes it, and the debug test puts Debug.mode back to 0 in a finally block so a failed assert
 * cannot leave it on for later tests.
 */
package Norlania.FurryLegends;

import static Norlania.FurryLegends.TestLevel.record;
import static org.junit.Assert.*;

import android.media.MediaPlayer;
import app.AppController;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Play jobs: the info sign and a cutscene, the hurt sound, the debug aids. */
@RunWith(RobolectricTestRunner.class)
public class PlayAidsTest {

  /** Level 2 from level select: its info sign opens the help, its trigger runs cutscene 3. */
  @Test
  public void anInfoSignOpensTheHelpAndACutsceneIsAdvancedAndSkippedByTheKeys() {
    StartTest.Host host = new StartTest.Host();
    host.step("back");
    host.step("back");
    GameCanvas.unlockedLevel = 2; // as a saved campaign that reached level 2
    // Opens level select, picks level 2, waits out the story page's fade and skips it with back,
    // then walks right toward the sign.
    for (String token : "down fire down fire wait:30 back hold:right:40".split(" ")) host.step(token);
    String help = host.step("fire");
    assertTrue(help, help.contains("help: You learned skill 1."));
    // A second fire closes the help again.
    assertFalse(host.step("fire").contains("help: "));
    host.step("hold:right:60");
    String line = host.step("hold:right:60");
    // Two more walks right reach the trigger, and the screen shows the cutscene with its first
    // line.
    assertTrue(line, line.contains(" cutscene") && line.contains("says: Stop right there!"));
    assertTrue(host.step("fire").contains("says: You will not get past me."));
    // fire moves to the next line; back leaves the cutscene at once.
    assertFalse(host.step("back").contains(" cutscene"));
    host.close();
  }

  /** A hidden hazard next to the hero hits it: the hurt sound starts only while sound is on. */
  @Test
  public void theHurtSoundPlaysWhenTheHeroIsHitOnlyWhileSoundIsOn() throws Exception {
    ActivityController<xyzApplication> activity = Robolectric.buildActivity(xyzApplication.class).setup();
    // ShadowMediaPlayer only plays data sources it has media info for; this registers sound100's
    // raw-resource URI with a length of 150 ms and no preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
        + AppController.activity.getPackageName() + "/" + AppController.getRawId("/sound100")),
        new ShadowMediaPlayer.MediaInfo(150, 0));
    List<MediaPlayer> created = new ArrayList<>();
    // Every MediaPlayer created is recorded, so the list's size tells whether a sound was started.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
    // The first pass is muted and the second has sound: both hits take health from 3 to 2, but
    // only the second creates a player, so the shared list goes from 0 to 1.
    for (boolean on : new boolean[] {false, true}) {
      Player hero = TestLevel.load(record(9, 3, 64, 1000), record(9, 4, 85, 1000, 0, 0, 14));
      new GameCanvas();
      GameCanvas.soundEnabled = on;
      // Ticks stop at the first hit, or after 60 if none comes.
      for (int i = 0; i < 60 && hero.getHealth() == 3; i++) {
        Camera.update();
        EntityManager.tick();
      }
      assertEquals(2, hero.getHealth());
      assertEquals(on ? 1 : 0, created.size());
    }
    assertTrue(created.get(0).isPlaying());
    activity.pause();
  }

  /** Debug.mode, DebugOverlay's pages and the animation viewer, each switched on by the test. */
  @Test
  public void theDebugAidsWorkWhenTheirSwitchesAreSet() {
    StartTest.Host host = new StartTest.Host();
    try {
      // With Debug.mode 1, left sets GameMenu.debugSprite, key 7 shows its list, and left again
      // clears the sprite.
      Debug.mode = 1;
      host.step("left");
      assertNotNull(GameMenu.debugSprite);
      host.step("7");
      assertTrue(GameMenu.debugListShown);
      host.step("left");
      assertNull(GameMenu.debugSprite);
      Debug.mode = 0;

      GameCanvas.getInstance().debugText = "debug text";
      DebugOverlay.setMessage(0, "message");
      DebugOverlay.startTimer("timer");
      DebugOverlay.stopTimer();
      // Fifteen records of five ints each; only the first is filled, so the box page has one box
      // to draw.
      int[] boxes = new int[15 * 5];
      boxes[0] = 10; boxes[1] = 20; boxes[2] = 30; boxes[3] = 50; boxes[4] = 1;
      GameCanvas.collisionBoxes = boxes;
      // These flags switch on the overlay pages, and frames(3) must come back true while they
      // draw.
      DebugOverlay.overlayFlags |= 0x80 | 0x40 | 0x20 | 0x10 | 0x400;
      assertTrue("the overlay pages draw", host.frames(3));

      // These tokens reach app state 6 with more than one entry in GameState.spriteList.
      for (String token : "back back fire wait:30 back".split(" ")) host.step(token);
      assertEquals(6, GameCanvas.appState);
      assertTrue(GameState.spriteList.size() > 1);
      // ok sets flag 256, right moves currentIndex to 1, and fire clears the flag.
      host.step("ok");
      assertTrue(GameState.hasFlag(256));
      host.step("right");
      assertEquals(1, GameState.currentIndex);
      host.step("fire");
      assertFalse(GameState.hasFlag(256));
      assertTrue(host.frames(2));
    } finally {
      Debug.mode = 0;
      host.close();
    }
  }
}
