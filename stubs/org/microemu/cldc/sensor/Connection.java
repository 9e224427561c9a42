/*
 * Stand-in for the phone's motion sensor: MicroEmulator's Connector opens "sensor:" URLs with this class
 * (JSR-256, see javax.microedition.sensor.SensorManager). Channels x, y, z in m/s2; it reports no motion
 * (all 0) unless a test sets a reading.
 */
package org.microemu.cldc.sensor;

import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, SensorConnection {

    public static double[] reading = new double[3];

    public javax.microedition.io.Connection open(String name) {
        return this;
    }

    public Data[] getData(int bufferSize) {
        Data[] data = new Data[reading.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = new Channel(reading[i]);
        }
        return data;
    }

    public void close() {
    }
}
