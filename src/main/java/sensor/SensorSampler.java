/*
 * Sensor stream that acts as its own consumer. When it receives completed buffers, it keeps them,
 * stops sampling and wakes a thread waiting on lock. state is 1 after stop and 4 after disconnect.
 */
package sensor;

import android.hardware.SensorManager;

public class SensorSampler
implements SensorStream,SampleConsumer {
  private String name;
  private OrientationListener listener;
  private SensorManager sensorManager;
  private SampleBuffer buffers[];
  private int state = 1;
  private final Object lock = new Object();

  public SensorSampler(String name, int sampleCount, boolean recordTimes) {
    this.name = name;
  }

  @Override
  public void complete(SensorStream ss, SampleBuffer[] buffers, boolean success) {
    // Stopping comes before notify, so a woken thread finds the listener already unregistered.
    this.buffers = buffers; stop();
    synchronized (lock) { lock.notify(); }
  }

  @Override
  public void disconnect() { stop(); state = 4; }
  public void stop() {
    // Unregisters only once, because sensorManager is set to null afterwards; later calls just
    // reset state.
    if (sensorManager!=null) {
      listener.resetEachSample = false;
      sensorManager.unregisterListener(listener);
      sensorManager = null;
    }
    state = 1;
  }
}
