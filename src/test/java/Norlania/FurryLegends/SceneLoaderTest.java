/*
 * Checks that SceneLoader reports progress in equal shares of the queued commands. After
 * startLoading it refuses further enqueueCommands calls, and it is only done on the advance after
 * the last command.
 */
package Norlania.FurryLegends;

import static org.junit.Assert.*;

import org.junit.Test;

public class SceneLoaderTest {
  @Test
  public void progressGrowsOneSharePerCommandUntilDone() {
    SceneLoader.initLoader();
    // Four no-op region commands, as the tables hold them.
    SceneLoader.enqueueCommands(new int[] { 3, -1, 3, -1, 3, -1, 3, -1 });
    assertTrue(SceneLoader.startLoading());
    // Once loading has started, enqueueCommands returns false rather than adding to the running
    // queue.
    assertFalse(SceneLoader.enqueueCommands(new int[] { 3, -1 }));
    int[] seen = new int[4];
    for (int i = 0; i < 4; i++) {
      SceneLoader.advanceProgress();
      seen[i] = SceneLoader.getProgress();
      assertFalse(SceneLoader.isDone());
    }
    assertArrayEquals(new int[] { 25, 50, 75, 100 }, seen);
    // The fourth advance reaches 100 but isDone is still false; this fifth one finishes loading,
    // and the progress stays capped at 100.
    SceneLoader.advanceProgress();
    assertTrue(SceneLoader.isDone());
    assertEquals(100, SceneLoader.getProgress());
  }
}
