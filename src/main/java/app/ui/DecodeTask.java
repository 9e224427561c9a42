/*
 * Runs as a background task that streams the file at path through cipher.xorStream into a new file
 * named after path without its last extension. The listener, when present, gets the byte total and
 * the file name, and is passed on to the cipher to receive progress.
 */
package app.ui;

import java.io.InputStream;
import java.io.OutputStream;

import app.ui2.SplineCipher;
import app.ui2.io.ConnectionStream;

/**
 * Decodes a file with a SplineCipher into the file beside it that has its name without the last extension;
 * progress counts bytes.
 */
final class DecodeTask extends BackgroundTask {
    private SplineCipher cipher;
    private String path;

    DecodeTask(SplineCipher cipher, String path) {
        this.cipher = cipher;
        this.path = path;
    }

    public final void run() {
        try {
            if (listener != null) {
                // The gauge maximum is the size in bytes; when the size is unknown, fileSize gives
                // -1.
                listener.setGaugeMax((int) FileUtil.fileSize(path));
                listener.resetGauge(0);
                listener.updateText(path.substring(path.lastIndexOf('/') + 1));
            }
            InputStream in = FileUtil.openInput(path);
            ConnectionStream file = null;
            OutputStream out = null;
            try {
                // "a/b.txt.sec" gives "a/b.txt". A path with no '.' makes substring throw, and the
                // catch below reports it.
                file = FileUtil.create(path.substring(0, path.lastIndexOf('.')));
                out = file.openOutputStream();
                cipher.xorStream(in, out, listener);
            } finally {
                in.close();
                // These stay null when create or openOutputStream throws, so they are closed only
                // if they were opened.
                if (out != null) {
                    out.close();
                }
                if (file != null) {
                    file.close();
                }
            }
        } catch (Exception e) {
            appendError(e);
        }
    }
}
