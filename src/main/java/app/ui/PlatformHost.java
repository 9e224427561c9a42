package app.ui;

import java.io.InputStream;

import javax.microedition.lcdui.Display;

/**
 * What the application needs of the MIDlet that hosts it.
 */
public interface PlatformHost {

    Display getDisplay();

    InputStream getResourceStream(String name);

    void destroyApp(boolean unconditional);
}
