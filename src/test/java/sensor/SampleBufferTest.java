/*
 * Smoke tests that pass as long as nothing throws: a SampleBuffer grown past its first capacity,
 * and an OrientationListener fed one reading.
 */
package sensor;

import org.junit.Test;

public class SampleBufferTest {

  @Test
  public void samplesAddToANewBuffer() {
    SampleBuffer buffer = new SampleBuffer();
    for (int i = 0; i < 9; i++) buffer.add(i); // one past the first capacity
  }

  @Test
  public void orientationEventIsTaken() {
    new OrientationListener().onSensorChanged(0, new float[] {90, 0, 180});
  }
}
