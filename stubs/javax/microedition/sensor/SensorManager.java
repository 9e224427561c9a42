/*
 * Stand-in for JSR-256's javax.microedition.sensor.SensorManager (the phone's motion sensor), which
 * MicroEmulator lacks: it finds one acceleration sensor, opened through Connector as "sensor:acceleration"
 * (served by the stand-in org.microemu.cldc.sensor.Connection).
 */
package javax.microedition.sensor;

public final class SensorManager {

    private SensorManager() {
    }

    public static SensorInfo[] findSensors(String quantity, String contextType) {
        if (!"acceleration".equals(quantity)) {
            return new SensorInfo[0];
        }
        return new SensorInfo[] {new AccelerationSensor()};
    }
}
