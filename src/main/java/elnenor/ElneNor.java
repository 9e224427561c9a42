/*
 * MIDlet entry point that serves as the PlatformHost for AppContext, supplying its Display and
 * classpath resources. Start is forwarded to the controller, and destroy releases AppContext
 * before notifying the platform.
 */
package elnenor;

import app.ui.AppContext;
import app.ui.PlatformHost;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ElneNor
        extends MIDlet
        implements PlatformHost {

    private AppContext controller;

    public ElneNor() {
        controller = new AppContext(this);
    }

    public void startApp() {
        controller.start();
        
    }

    public void pauseApp() {
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        AppContext.release();
        notifyDestroyed();

    }

    public final Display getDisplay() {
        return Display.getDisplay(this);
    }

    public final InputStream getResourceStream(String name) {
        return getClass().getResourceAsStream(name);
    }

}
