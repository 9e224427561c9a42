/*
 * Collects a name and one checkbox option, and on OK builds a NamePattern from them, wraps it in a
 * DirectoryScanner and passes that to JarReader.open. Both commands first show the object given to
 * the constructor.
 */
package app.ui;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import app.ui2.NamePattern;

/**
 * Form that asks for a name and an option before starting a scan.
 */
public final class FileSearchForm extends Form implements CommandListener {
    private Object returnTo;
    private TextField nameField;
    private ChoiceGroup choice;

    public FileSearchForm(Object object) {
        super(Strings.text[181]);
        returnTo = object;

        nameField = new TextField(Strings.text[233], "", 256, 0);
        choice = new ChoiceGroup(null, Choice.MULTIPLE);
        choice.append(Strings.text[247], null);

        append(nameField);
        append(choice);
        addCommand(new Command(Strings.text[233], Command.OK, 1));
        addCommand(new Command(Strings.text[13], Command.BACK, 2));
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Runs before the command type is checked, so OK and Back alike leave this form for the
        // stored screen.
        AppContext.navigator.show(returnTo);

        if (command.getCommandType() == Command.OK) {
            // Index 0 is the only entry appended to the choice group, so isSelected(0) reads that
            // single option.
            JarReader.open(new DirectoryScanner(new NamePattern(nameField.getString(), choice.isSelected(0))));
        }
    }
}
