/*
 * Stand-in for JSR-256's javax.microedition.sensor.SensorConnection (see SensorManager): the member the program uses.
 */
package javax.microedition.sensor;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {

    Data[] getData(int bufferSize) throws IOException;
}
