package Norlania.FurryLegends;

import static Norlania.FurryLegends.TestLevel.record;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayRulesTest {
  private static void ticks(int n) {
    for (int i = 0; i < n; i++) {
      Camera.update();
      EntityManager.tick();
    }
  }

  @Test
  public void aDeathRespawnsThePlayerAtTheLastCheckpointWithFullHealth() throws Exception {
    Player hero = TestLevel.load(record(9, 3, 64, 1000), record(9, 6, 77, 1000, 0, 0, 14));
    new GameCanvas();
    Creature checkpoint = EntityManager.entities[1];
    hero.getPosition().x = checkpoint.getPosition().x;
    ticks(2);
    hero.getPosition().x += 20 << 15;
    hero.takeHit(6, hero.getPosition().x, true);
    assertTrue(hero.getHealth() <= 0);
    ticks(300);
    assertEquals(3, hero.getHealth());
    assertEquals(6, hero.getPosition().x >> 15);
  }

  @Test
  public void aSwitchTurnsTheGateOfTheSameSpeed() throws Exception {
    TestLevel.load(record(9, 3, 64, 1000), record(9, 3, 72, 1000, 0, 0, 14), record(8, 12, 73, 1000, 2, 1, 14));
    Creature gate = EntityManager.entities[2];
    int heading = gate.getLevel();
    ticks(60);
    assertEquals(9, gate.actionState);
    assertTrue(gate.isEngaged);
    assertNotEquals(heading, gate.getLevel());
  }
}
