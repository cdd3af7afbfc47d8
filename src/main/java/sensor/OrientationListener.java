/*
 * Converts orientation sensor readings to radians, stores them in three per-axis buffers, and
 * hands the buffers to a consumer once the interval has passed or the sample limit is reached.
 * Between readings it sleeps to slow the sensor callbacks.
 */
package sensor;

import android.hardware.SensorListener;

final class OrientationListener implements SensorListener {
  @Override
  public void onAccuracyChanged(int sensor, int accuracy) { }

  private long lastFlush;
  private SampleConsumer consumer;
  public boolean resetEachSample;
  private int count, sampleLimit;
  private long intervalMs;
  
  private SampleBuffer xBuffer = new SampleBuffer(), yBuffer = new SampleBuffer(), zBuffer = new SampleBuffer();
  private SampleBuffer buffers[] = { xBuffer, yBuffer, zBuffer };

  @Override
  public void onSensorChanged(int sensor, float[] values) {
    // Degrees to radians
    xBuffer.add(Math.PI * ((double)values[0]) / 180 );
    yBuffer.add(Math.PI * ((double)values[1]) / 180 );
    zBuffer.add(Math.PI * ((double)values[2]) / 180 );
    ++count;

    long elapsed = System.currentTimeMillis() - lastFlush;
    if (consumer!=null && (
        (intervalMs>0 && elapsed>=intervalMs) ||
        (sampleLimit>0 && count>=sampleLimit)))
    {
      // The buffers are passed by reference; unless resetEachSample is set, they keep growing
      // across flushes.
      consumer.complete(null,buffers,false);
      if (resetEachSample) { count = 0; xBuffer.clear(); yBuffer.clear(); zBuffer.clear(); }
      lastFlush = lastFlush + elapsed;
    }

    // Sleeps for half the time left. Example: intervalMs 100 and elapsed 40 give a 30 ms sleep on
    // the sensor thread.
    if (elapsed<intervalMs) {
      try { Thread.sleep((intervalMs-elapsed)>>1); }
      catch (InterruptedException ix) { }
    }
  }
}
