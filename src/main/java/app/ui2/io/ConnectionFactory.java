/*
 * Every connection comes back as a ConnectionStream, which takes the URL and access mode.
 */
package app.ui2.io;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * Opens "file:///" URLs as ConnectionStreams over JSR-75 FileConnections.
 */
public final class ConnectionFactory {

    /**
     * Without a mode, read-write access is requested.
     */
    public static Connection open(String url) throws IOException {
        return open(url, Connector.READ_WRITE);
    }

    public static Connection open(String url, int mode) throws IOException {
        return new ConnectionStream(url, mode);
    }
}
