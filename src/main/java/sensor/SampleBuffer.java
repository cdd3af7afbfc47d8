/*
 * Growable, synchronized list of double samples, with optional timestamps for each sample.
 */
package sensor;

public class SampleBuffer {
  private double[] values = new double[8];
  private long[] times = new long[8];
  private int size;
  private boolean recordTimes;

  /**
   * Only resets the size; the capacity already grown is kept.
   */
  public synchronized void clear(){size = 0;}

  public synchronized void add(double value) {
    // Capacity doubles when full: 8, then 16, then 32. The timestamp array is reallocated only
    // when times are recorded.
    if (size>=values.length) {
      double[] values_ = new double[size << 1];
      long[] times_ = recordTimes? new long[size << 1]:null;
      for (int i = 0; i<values.length; ++i) {
        values_[i] = values[i];
        if (recordTimes) times_[i] = times[i];
      }
      values = values_;
      if (recordTimes) times = times_;
    }
    if (recordTimes) times[size] = System.currentTimeMillis();
    values[size++] = value;
  }
}
