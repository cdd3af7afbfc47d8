/*
 * Checks the player on a level built by TestLevel.load: collecting a pickup, dying after falling
 * off the map, and the speed reached while a key is held. Each test loads object records and then
 * steps the game with EntityManager.tick, with Camera.update before it where the camera has to
 * move. It then reads shared static state such as the GameState score, Cache.cellFlags, and the
 * hero's health and speed.
 */
package Norlania.FurryLegends;

import static Norlania.FurryLegends.TestLevel.WIDTH;
import static Norlania.FurryLegends.TestLevel.record;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
  @Test
  public void playerCollectsThePickupLevelLoaderPutUnderIt() throws Exception {
    TestLevel.load(record(8, 3, 64, 1000), record(9, 3, 96), record(9, 20, 96));
    EntityManager.tick();
    assertEquals(20, GameState.getScore());
    // Cache.cellFlags is indexed row-major with WIDTH columns, so row 9, column 3 is 9 * 64 + 3 =
    // 579. That cell is cleared, while the untouched record at column 20 still holds its flag.
    assertEquals(0, Cache.cellFlags[9 * WIDTH + 3]);
    assertEquals(1, Cache.cellFlags[9 * WIDTH + 20]);
  }

  @Test
  public void fallingBelowTheLevelIsOneDeath() throws Exception {
    Player hero = TestLevel.load(record(9, 3, 64, 1000));
    new GameCanvas();
    hero.animator.spriteData.vertexX[31] = 7; // the dying sequence 15 gets four frames
    // The shift applies to the whole sum because + binds tighter than <<. (12 * 32 + 32) << 10
    // gives 416 << 10 = 425984, which is one row past the bottom of the twelve rows.
    hero.getPosition().y = TestLevel.HEIGHT * 32 + 32 << 10;
    for (int i = 0; i < 3; i++) {
      Camera.update();
      EntityManager.tick();
    }
    assertEquals(-3, hero.getHealth());
  }

  @Test
  public void holdingLeftKeepsTheSpeedAtTheLimit() throws Exception {
    Player hero = TestLevel.load(record(9, 40, 64, 1000));
    EntityManager.tick();
    for (int i = 0; i < 10; i++) {
      GameCanvas.heldKeys = 65552;
      hero.readInput();
      Camera.update();
      EntityManager.tick();
    }
    // heldKeys is static, so it is cleared here so that no key stays held for whatever runs next.
    GameCanvas.heldKeys = 0;
    assertEquals(-110, hero.speed2);
  }
}
