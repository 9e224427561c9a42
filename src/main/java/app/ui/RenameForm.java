package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Asks for the pattern of a batch rename of the buffered entries: [N] name, [E] extension,
 * [C] counter ([Cnnn] starts it at nnn), [+] / [-] counter up / down, [[ a '['.
 */
public final class RenameForm extends TextBox implements CommandListener {
    private Object returnTo;

    public RenameForm(Object object) {
        // The default "[N].[E]" keeps each name and extension as they are. The pattern is limited
        // to 256 characters.
        super(Strings.text[177], "[N].[E]", 256, TextField.ANY);
        returnTo = object;

        addCommand(new Command(Strings.text[40], Command.OK, 1));
        addCommand(new Command(Strings.text[13], Command.BACK, 2));
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // The previous screen comes back before the task starts, for OK and BACK alike.
        AppContext.navigator.show(returnTo);

        if (command.getCommandType() == Command.OK) {
            JarReader.open(new BatchRenameTask(getString()));
        }
    }
}
