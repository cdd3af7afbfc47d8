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
    assertEquals(0, Cache.buffer[9 * WIDTH + 3]);
    assertEquals(1, Cache.buffer[9 * WIDTH + 20]);
  }
}
