package app.ui;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

/**
 * Reads the phone's acceleration sensor (JSR-256) for the audio player's shake gesture.
 */
public final class SensorReader {

    private SensorConnection sensor;

    private SensorReader(SensorConnection sensor) {
        this.sensor = sensor;
    }

    // A reader of the first acceleration sensor; null when the phone has no sensor API or no such sensor.
    public static SensorReader open() {
        try {
            SensorInfo[] found = SensorManager.findSensors("acceleration", null);
            if (found.length > 0) {
                return new SensorReader((SensorConnection) Connector.open(found[0].getUrl()));
            }
        } catch (Throwable t) {
        }
        return null;
    }

    // The direction (-1, 0 or 1) of the acceleration along an axis (0 = x, 1 = y, 2 = z) when it passes
    // the threshold, given in thousandths of g.
    public int read(int axis, int threshold) {
        try {
            Data[] data = sensor.getData(1);
            int value = (int) (data[axis].getDoubleValues()[0] * 1000 / 9.80665);
            return value > threshold ? 1 : value < -threshold ? -1 : 0;
        } catch (IOException e) {
            return 0;
        }
    }
}
