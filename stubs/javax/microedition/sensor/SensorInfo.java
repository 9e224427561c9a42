/*
 * Stand-in for JSR-256's javax.microedition.sensor.SensorInfo (see SensorManager): the member the program uses.
 */
package javax.microedition.sensor;

public interface SensorInfo {

    String getUrl();
}
