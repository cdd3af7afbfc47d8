/*
 * Checks that stopping and restarting Clock's timer leaves the stopped span out of both elapsed
 * time and elapsed ticks.
 */
package Norlania.FurryLegends;

import static org.junit.Assert.*;

import org.junit.Test;

public class ClockTest {
  @Test
  public void aPauseIsLeftOutOfPlayTime() throws Exception {
    Clock.resetTimers();
    // GameState.init takes the start; pausing calls stopTimer, resuming startTimer; frames count on.
    long start = Clock.elapsedMillis();
    Clock.tickCount += 3;
    Thread.sleep(30);
    Clock.stopTimer();
    Clock.tickCount += 40;
    Thread.sleep(600);
    Clock.startTimer();
    Clock.tickCount += 2;
    Thread.sleep(30);
    long played = Clock.elapsedMillis() - start;
    assertTrue("played " + played, played >= 60 && played < 600);
    // Only the 3 + 2 ticks added while the timer ran count; the 40 added while stopped do not.
    assertEquals(5, Clock.elapsedTicks());
  }
}
