/*
 * Callback that receives finished sample buffers from a sensor stream, with a success flag.
 */
package sensor;

public interface SampleConsumer {
  public void complete(SensorStream ss, SampleBuffer[] buffers, boolean success);
}
