/*
 * Asks the user whether to leave the application or go on loading. OK sets Config.exitMode to 0
 * and shows the loading screen; EXIT sets it to 1 and calls destroyApp(false) on the midlet.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The form that offers to exit
 * or to go on loading.
 */

public final class ExitConfirmForm extends Form implements CommandListener {

    public ExitConfirmForm() {
        super(Strings.text[77]);

        append(Strings.getExitMessage());

        addCommand(new Command(Strings.text[19], Command.EXIT, 1));
        addCommand(new Command(Strings.text[18], Command.OK, 1));
        setCommandListener(this);
    }

    public final void commandAction(Command aCommand, Displayable aDisplayable) {

        if(aCommand.getCommandType() == Command.OK) {

            // exitMode is assigned before the screen change or shutdown, so it already holds the
            // choice when those calls run.
            Config.exitMode = 0;
            LoadingScreen.showLoading();
        } else if(aCommand.getCommandType() == Command.EXIT) {

            Config.exitMode = 1;
            AppContext.midlet.destroyApp(false);
        }
    }
}
