package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import app.ui2.SplineCipher;

/**
 * Opens an encrypted file (type 13): asks for the key, then writes the decoded file beside it,
 * under its name without the last extension.
 */
public final class FileOpenScreen extends TextBox implements CommandListener {
    private FileBrowser owner;
    private String path;

    public FileOpenScreen(FileBrowser owner, String path) {
        super(path.substring(path.lastIndexOf('/') + 1), "", 256, TextField.PASSWORD);
        this.owner = owner;
        this.path = path;

        addCommand(new Command(Strings.text[40], Command.OK, 1));
        addCommand(new Command(Strings.text[41], Command.CANCEL, 2));
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        AppContext.navigator.show(owner);

        if (command.getCommandType() == Command.OK) {
            JarReader.open(new DecodeTask(new SplineCipher(getString()), path));
        }
    }
}
