/*
 * Checks that a moving platform brings the other members of its group into EntityManager's update
 * list even when a member lies far out of view, so that member is still moved.
 */
package Norlania.FurryLegends;

import static Norlania.FurryLegends.TestLevel.record;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntityManagerTest {
  @Test
  public void movingPlatformPullsItsGroupIntoTheUpdateListFromOutOfView() throws Exception {
    TestLevel.load(
        record(8, 3, 64, 1000),
        record(5, 8, 88, 1), record(6, 8, 65, 1000, 0, 0, 5),  // group 1: platform (actionState 5)
        record(5, 50, 88, 1), record(6, 50, 65, 1000));        // group 1: body far out of view
    Creature far = EntityManager.entities[2];
    int y = far.getPosition().y;
    EntityManager.tick();
    assertFalse(far.inRange);
    boolean listed = false;
    // Only the first activeCount entries of updateOrder are live; the far body's index 2 must be
    // among them, though inRange is false.
    for (int i = 0; i < EntityManager.activeCount; i++) listed |= EntityManager.updateOrder[i] == 2;
    assertTrue(listed);
    assertTrue(far.getPosition().y > y);
  }
}
