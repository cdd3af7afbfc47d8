/*
 * Drives the game through StartTest.Host with step tokens such as keys, taps, drags, holds and
 * waits, then checks static state on GameCanvas, GameMenu and ClickArea. step returns the screen
 * text, which several asserts search. A host started after an earlier one is closed sees what that
 * one saved, which is how saved options and campaign progress are checked.
 */
package Norlania.FurryLegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.AppController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu jobs, each tried as a user would, through the start command's host. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

  /** Answers the sound question with No and skips the intro: the main menu. */
  private static StartTest.Host toMainMenu() {
    StartTest.Host host = new StartTest.Host();
    host.step("back");
    host.step("back");
    return host;
  }

  private static GameCanvas game() {
    return GameCanvas.getInstance();
  }

  @Test
  public void soundQuestionIntroAndMenuNavigation() {
    StartTest.Host host = new StartTest.Host();
    host.step("ok");
    assertTrue(GameCanvas.soundEnabled);
    // ok answers the sound question with yes, switching sound on and moving to app state 3.
    assertEquals(3, GameCanvas.appState);
    host.step("fire");
    // fire takes the next step at once during a fade, else at the middle of the fade it starts
    host.step("wait:30");
    assertTrue(GameMenu.pageStep >= 1);
    host.step("back");
    assertEquals(5, GameCanvas.appState);
    assertEquals(9, game().menuId);
    // The main menu opens with item 1 selected; down, down, up nets one step, so item 2.
    assertEquals(1, game().selectedItem);
    host.step("down");
    host.step("down");
    host.step("up");
    assertEquals(2, game().selectedItem);
    // The first tap at 130,125 only selects the row under it, item 3; a second tap on the now
    // selected row opens menu 1.
    host.step("tap:130,125");
    assertEquals(3, game().selectedItem);
    host.step("tap:130,125");
    assertEquals(1, game().menuId);
    host.step("back");
    assertEquals(9, game().menuId);
    host.close();
  }

  @Test
  public void fireDuringTheFirstHalfOfAFadeTakesOneIntroStep() {
    StartTest.Host host = new StartTest.Host();
    host.step("ok");
    int step = GameMenu.pageStep;
    // A fade to the next step, held in its first half however slow the machine is.
    GameMenu.fading = true;
    GameMenu.fadeSwitched = false;
    GameMenu.fadeStartTime = Clock.elapsedMillis() + 60000L;
    host.step("fire");
    assertEquals(step + 1, GameMenu.pageStep);
    host.close();
  }

  @Test
  public void aMenuRowIsTouchableAcrossItsWidthFromItsFirstDraw() {
    // A list row is drawn centred on x 130 and registered 145 wide at each draw.
    ClickArea.regions.removeAllElements();
    // x 70 lies inside a row 145 wide centred on 130, which spans about 57 to 202; adding the same
    // region again must still find id 2.
    ClickArea.addRegion(130, 100, 145, 20, 2);
    assertEquals(2, ClickArea.findRegionAt(70, 110));
    ClickArea.addRegion(130, 100, 145, 20, 2);
    assertEquals(2, ClickArea.findRegionAt(70, 110));
    // The region list is static, so it is emptied to keep these rows from answering taps in later
    // tests.
    ClickArea.regions.removeAllElements();
  }

  @Test
  public void optionsChangeAndTheOptionSurvivesANewStart() {
    StartTest.Host host = toMainMenu();
    host.step("down");
    host.step("down");
    host.step("fire");
    assertEquals(1, game().menuId);
    // Each fire on a selected option flips it and redraws the options screen with the new value.
    assertTrue(host.step("fire").contains("Sound: [on]"));
    host.step("down");
    assertTrue(host.step("fire").contains("Second option: [on]"));
    host.step("back");
    host.close();
    // A new host reloads the saved options: the second option stays on, and sound stays off
    // because toMainMenu answered No.
    StartTest.Host again = new StartTest.Host();
    assertTrue(GameCanvas.optionEnabled);
    assertFalse(GameCanvas.soundEnabled);
    again.close();
  }

  @Test
  public void helpAboutHighScoresResetAndQuit() {
    StartTest.Host host = toMainMenu();
    for (int i = 0; i < 3; i++) host.step("down");
    String help = host.step("fire");
    assertTrue(help, help.contains("[icon] Left (4): walk left."));
    // Holding down scrolls the help, leaving a negative offset in helpLayout[2]; dragging 100
    // downward brings it back to exactly 0.
    host.step("hold:down:10");
    assertTrue(GameMenu.helpLayout[2] < 0);
    host.step("drag:130,150,130,250");
    assertEquals(0, GameMenu.helpLayout[2]);
    host.step("back");
    host.step("down");
    host.step("down");
    host.step("down");
    assertTrue(host.step("fire").contains("text: Norlania / A small adventure"));
    host.step("back");
    host.step("up");
    String scores = host.step("fire");
    assertTrue(scores, scores.contains("table: Campaign\n  NORA 50000\n"));
    // A planted level 1 score of 9999 shows in the Level 1 table after right pages there from the
    // campaign table.
    GameCanvas.saveValues[5] = 9999;
    assertTrue(host.step("right").contains("table: Level 1\n  NORA 9999\n"));
    // The first ok opens the reset confirmation, menu 13; the second confirms, returns to the main
    // menu and puts the score back to 5000.
    host.step("ok");
    assertEquals(13, game().menuId);
    host.step("ok");
    assertEquals(9, game().menuId);
    assertEquals(5000, GameCanvas.saveValues[5]);
    // From the reset row, up lands on Quit, and fire sets AppController.finishing.
    assertTrue(host.step("up").contains(" > Quit"));
    host.step("fire");
    assertTrue(AppController.finishing);
  }

  @Test
  public void levelSelectNewGameAndContinue() {
    StartTest.Host host = toMainMenu();
    host.step("down");
    host.step("fire");
    assertEquals(7, game().menuId);
    // With only level 1 unlocked, level select lists one item; with three unlocked it lists three,
    // as checked further down.
    assertEquals(1, GameMenu.itemCount);
    host.step("back");
    // A campaign at level 3 is saved so that New game first shows menu 14; ok then starts level 1,
    // whose story page is string 70.
    GameCanvas.currentLevel = 3;
    GameCanvas.unlockedLevel = 3;
    GameCanvas.campaignStarted = true;
    SceneLoader.saveData(1);
    host.step("up");
    host.step("fire");
    assertEquals(14, game().menuId);
    host.step("ok");
    assertEquals(8, GameCanvas.appState);
    assertEquals(1, GameCanvas.currentLevel);
    assertEquals(game().getString(70), GameMenu.pageText);
    host.close();

    host = toMainMenu();
    // host.screens keeps each screen shown; index 2 is the main menu after the second back, which
    // now starts with Continue.
    assertTrue(host.screens.get(2), host.screens.get(2).contains(" > Continue"));
    host.step("down");
    host.step("down");
    host.step("fire");
    assertEquals(3, GameMenu.itemCount);
    host.step("back");
    host.step("up");
    host.step("up");
    host.step("fire");
    assertEquals(8, GameCanvas.appState);
    assertEquals(3, GameCanvas.currentLevel);
    // Continue resumes the saved level 3, whose story page is string 72, two past level 1's string
    // 70.
    assertEquals(game().getString(72), GameMenu.pageText);
    host.close();
  }
}
