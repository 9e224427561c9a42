/*
 * Stand-in (see Connection): the value of one channel of the motion sensor.
 */
package org.microemu.cldc.sensor;

import javax.microedition.sensor.Data;

final class Channel implements Data {

    private double value;

    Channel(double value) {
        this.value = value;
    }

    public double[] getDoubleValues() {
        return new double[] {value};
    }
}
