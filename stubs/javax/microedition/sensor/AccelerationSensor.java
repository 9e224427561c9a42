/*
 * Stand-in (see SensorManager): the description of the one acceleration sensor.
 */
package javax.microedition.sensor;

final class AccelerationSensor implements SensorInfo {

    public String getUrl() {
        return "sensor:acceleration";
    }
}
