package Norlania.FurryLegends;

import static Norlania.FurryLegends.TestLevel.record;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CanvasTest {
  @Test
  public void fallingBodiesComeToRestOnASolidBodyAndOnTheFloorTiles() throws Exception {
    // The ledge is spawned first: a body only meets bodies of higher slots, so the pair is found
    // from the ledge's side, through the falling player's entry in the dynamic index.
    Player player = TestLevel.load(
        record(7, 3, 65, 1000, 0, 0, 14),  // kind 1 held in place (actionState 14)
        record(4, 3, 64, 1000),
        record(8, 12, 65, 1000));          // kind 1 left to fall
    Creature ledge = EntityManager.entities[0];
    Creature crate = EntityManager.entities[2];
    int ledgeY = ledge.getPosition().y;
    for (int i = 0; i < 60; i++) EntityManager.tick();
    assertEquals(ledgeY, ledge.getPosition().y);
    assertEquals(ledge.minY, player.maxY, 2048);
    assertEquals(TestLevel.FLOOR_ROW * 32 << 10, crate.maxY, 2048);
  }

  @Test
  public void storedDriveIsAddedOnEveryStep() throws Exception {
    Player player = TestLevel.load(record(4, 3, 64, 1000));
    EntityManager.tick();
    int x = player.getPosition().x;
    player.setVelocityX(165000);
    GameState.level.step(EntityManager.updateOrder);
    int first = player.getCenter().x;
    for (int i = 1; i < 10; i++) GameState.level.step(EntityManager.updateOrder);
    assertTrue(first > 0);
    assertEquals(10 * first, player.getCenter().x);
    assertTrue(player.getPosition().x > x);
  }
}
