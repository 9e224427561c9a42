/*
 * Builds a form holding a path field, filled with the folder part of Config.paletteFile, and two
 * exclusive choice groups that offer the same three entries. Its single command returns to the
 * screen passed in; the fields are public so that other code can read the values entered.
 */
package app.ui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

final class SchemeExtrasForm extends Form implements CommandListener {
    private Displayable returnScreen;
    public TextField pathField;
    public ChoiceGroup flagChoice;
    public ChoiceGroup modeChoice;

    public SchemeExtrasForm(Displayable d) {
        super(Strings.text[136]);
        this.returnScreen = d;
        String path;
        int sep;
        // Keep only the folder part of the stored path.
        if ((sep = Config.paletteFile.lastIndexOf('/')) >= 0 && sep < Config.paletteFile.length()) {
            path = Config.paletteFile.substring(0, sep + 1);
        } else {
            path = Config.paletteFile;
        }
        this.pathField = new TextField(Strings.text[225], path, 1024, 0);
        // Both choice groups list the same three strings and start with the first one selected.
        this.modeChoice = new ChoiceGroup(Strings.text[221], 1);
        this.modeChoice.append(Strings.text[222], (Image) null);
        this.modeChoice.append(Strings.text[223], (Image) null);
        this.modeChoice.append(Strings.text[224], (Image) null);
        this.modeChoice.setSelectedIndex(0, true);
        this.flagChoice = new ChoiceGroup("<don't touch that>", 1);
        this.flagChoice.append(Strings.text[222], (Image) null);
        this.flagChoice.append(Strings.text[223], (Image) null);
        this.flagChoice.append(Strings.text[224], (Image) null);
        this.flagChoice.setSelectedIndex(0, true);
        this.append(this.pathField);
        this.append(this.modeChoice);
        this.append(this.flagChoice);
        this.addCommand(new Command(Strings.text[40], 4, 1));
        this.setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        // Goes back to the screen given to the constructor, whatever the command.
        AppContext.navigator.show(this.returnScreen);
    }
}
