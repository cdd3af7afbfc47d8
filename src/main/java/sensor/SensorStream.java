/*
 * Marks a sensor data source that can be disconnected.
 */
package sensor;

import http.Disconnectable;

public interface SensorStream extends Disconnectable {
}
