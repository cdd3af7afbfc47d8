package Norlania.FurryLegends;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayStartTest {
  /** New game from the start command: level 1 is walked to its exit, which opens the results. */
  @Test
  public void theFirstLevelIsPlayedToItsExitAndShowsTheResults() {
    StartTest.Host host = new StartTest.Host();
    for (String token : "ok fire wait:10 fire wait:10 fire wait:10 fire wait:10 fire wait:10 fire wait:30 back".split(" ")) {
      host.step(token);
    }
    assertTrue(host.show(), host.show().startsWith("[play] level 1 score 0 health 3 at 2,20"));
    String screen = host.step("hold:right:60");
    assertTrue(screen, GameState.getScore() > 0 && EntityManager.getCurrentStage().getPosition().x >> 15 > 2);
    for (int i = 0; i < 6 && GameState.getMode() == 0; i++) host.step("hold:right:60");
    assertEquals(3, GameState.getMode());
    assertEquals(11, GameCanvas.getInstance().menuId);
    host.close();
  }
}
