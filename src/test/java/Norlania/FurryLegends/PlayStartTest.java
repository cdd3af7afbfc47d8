package Norlania.FurryLegends;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayStartTest {
  /**
   * New game from the start command: level 1 is walked to its exit, which opens the results; then
   * the high-score name, level 2's story, pause and quit to the menus, and a new start.
   */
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
    int heroX = EntityManager.getCurrentStage().getPosition().x >> 15;
    assertTrue("the camera follows", heroX >= Camera.getTileX() && heroX < Camera.getTileX() + Camera.getTilesWide());
    assertEquals(11, GameCanvas.getInstance().menuId);

    // Results: the item counts, score, time bonus and total.
    int total = GameState.getScore() + 5000;
    String results = host.show();
    assertTrue(results, results.contains("  " + GameState.getScoreCounts()[0] + " x 20\n")
        && results.contains("Score: " + GameState.getScore() + "\nTime bonus: 5000\nTotal: " + total + "\n"));
    // A high score asks for a four-letter name, which goes into level 1's table.
    host.step("ok");
    assertEquals(12, GameCanvas.getInstance().menuId);
    for (String token : "down right up right right".split(" ")) host.step(token);
    assertTrue(host.show().contains("name: BZAA"));
    // The campaign goes on to level 2's story page.
    host.step("ok");
    assertEquals(8, GameCanvas.appState);
    assertEquals(GameCanvas.getInstance().getString(71), GameMenu.pageText);
    // Pause: continue, help, options, and quit to the menus.
    host.step("wait:40");
    host.step("back");
    host.step("back");
    assertEquals(10, GameCanvas.getInstance().menuId);
    host.step("fire");
    assertEquals(0, GameState.getMode());
    host.step("back");
    host.step("down");
    host.step("fire");
    assertEquals(2, GameCanvas.getInstance().menuId);
    host.step("back");
    host.step("down");
    host.step("fire");
    assertEquals(8, GameCanvas.getInstance().menuId);
    host.step("back");
    host.step("down");
    host.step("fire");
    assertEquals(9, GameCanvas.getInstance().menuId);
    host.close();

    // A new start offers Continue at level 2 and keeps the name in the high scores.
    host = new StartTest.Host();
    host.step("back");
    assertTrue(host.step("back").contains(" > Continue"));
    assertEquals(2, GameCanvas.currentLevel);
    for (String token : "up up up fire".split(" ")) host.step(token);
    assertTrue(host.show(), host.step("right").contains("table: Level 1\n  BZAA " + total + "\n"));
    host.close();
  }

  /**
   * With the campaign saved at level 10, Continue plays it through its scene to its exit: the name
   * entry, the ending page, the credits, the menus. Then level 1 from level select: its high score
   * goes into level 1's table and play returns to the menus.
   */
  @Test
  public void theCampaignEndsAfterLevelTenAndLevelSelectReturnsToTheMenus() {
    StartTest.Host host = new StartTest.Host();
    GameCanvas.currentLevel = 10;
    GameCanvas.unlockedLevel = 10;
    GameCanvas.campaignStarted = true;
    SceneLoader.saveData(1);
    host.close();
    host = new StartTest.Host();
    host.step("back");
    host.step("back");
    for (String token : "fire wait:40 back".split(" ")) host.step(token);
    assertTrue(host.show(), host.show().startsWith("[play] level 10 "));
    // On the way, the level's scene brings in the boss; ok moves its lines on.
    for (int i = 0; i < 80 && GameState.getMode() == 0; i++) host.step(Session.isRunning() ? "ok" : "hold:right:60");
    assertEquals(5, Session.scriptIndex);
    host.step("ok");
    host.step("ok");
    assertEquals(13, GameCanvas.appState);
    assertEquals(GameCanvas.getInstance().getString(80), GameMenu.pageText);
    host.step("back");
    assertEquals(3, GameCanvas.getInstance().menuId);
    assertTrue(host.step("back").contains("menu 9\ntitle: Main menu\n > New game\n"));

    for (String token : "down fire fire wait:40 back".split(" ")) host.step(token);
    assertTrue(host.show(), host.show().startsWith("[play] level 1 "));
    for (int i = 0; i < 10 && GameState.getMode() == 0; i++) host.step("hold:right:60");
    int total = GameMenu.finalScore;
    host.step("ok");
    assertEquals(12, GameCanvas.getInstance().menuId);
    host.step("ok");
    assertEquals(5, GameCanvas.appState);
    assertEquals(9, GameCanvas.getInstance().menuId);
    assertEquals(total, GameCanvas.saveValues[5]);
    host.close();
  }
}
