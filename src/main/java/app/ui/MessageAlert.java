/*
 * Shows an error alert that uses the given key as its text, or, for a null or empty key, an info
 * alert with fixed texts. A worker started in the constructor refreshes the browser after 1.5
 * seconds, but only in the info case. OK interrupts that wait so the refresh happens at once; for
 * errors, whose worker has already ended, OK refreshes directly.
 */
package app.ui;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Alert dialog for success and error messages.
 */
public final class MessageAlert extends AlertDialog implements Runnable, CommandListener {
    private Thread worker;
    private boolean autoClose;

    public MessageAlert(String key) {
        super("", "", null, null);

        if (key != null && !key.equalsIgnoreCase("")) {
            setAlertType(AlertType.ERROR);
            setMessage(Strings.text[22]);
            setText(key);
            setIcon(UiStyle.errorIcon);
            autoClose = false;
        } else {
            setAlertType(AlertType.INFO);
            setMessage(Strings.text[164]);
            setText(Strings.text[84]);
            setIcon(UiStyle.infoIcon);
            autoClose = true;
        }

        addCommand(new Command(Strings.text[40], Command.OK, 1));
        setCommandListener(this);
        worker = new Thread(this);
        worker.start();
    }

    public final void run() {
        if (autoClose) {
            try {
                Thread.sleep(1500L);
            } catch (InterruptedException ie) {
            }
            AppContext.browser.refresh();
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            // The interrupt makes a sleeping info worker skip the rest of its 1500 ms wait and
            // refresh immediately.
            worker.interrupt();
            if (!autoClose) {
                AppContext.browser.refresh();
            }
        }
    }
}
