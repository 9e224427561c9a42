/*
 * Stand-in for JSR-256's javax.microedition.sensor.Data (see SensorManager): the values of one channel.
 */
package javax.microedition.sensor;

public interface Data {

    double[] getDoubleValues();
}
