/*
 * Lets the user pick a theme preset and a language. Any command stores the theme index and
 * language code in Config, sets exitMode to 1 and calls destroyApp(false) on the midlet.
 */
package app.ui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import app.events.BaseCanvas;

/**
 * A simple form used to pick the theme and the language.
 */


public final class ThemeForm extends Form implements CommandListener {

    private ChoiceGroup themeGroup,
                        languageGroup;

    public ThemeForm() {
        super(Strings.text[172]);

        themeGroup = new ChoiceGroup(Strings.text[171], ChoiceGroup.EXCLUSIVE);

        for(int i = 0; i < BaseCanvas.presetNames.length; ++i) {
            themeGroup.append(BaseCanvas.presetNames[i], null);

            // Selects the preset whose index equals Config.theme.
            themeGroup.setSelectedIndex(i, (i == Config.theme));
        }

        languageGroup = new ChoiceGroup(Strings.text[151], ChoiceGroup.EXCLUSIVE);

        for(int i = 0; i < Strings.languageNames.length; ++i) {
            languageGroup.append(Strings.languageNames[i], null);

            // Selects the language whose code equals Config.language.
            languageGroup.setSelectedIndex(i, Config.language.equals(Strings.languageCodes[i]));
        }

        append(languageGroup);
        append(themeGroup);
        addCommand(new Command(Strings.text[255], Command.OK, 1));
        setCommandListener(this);
    }

    /**
     * Only one command is added, so the command type is not checked.
     */
    public final void commandAction(Command aCommand, Displayable aDisplayable) {

        // The index is stored as a byte.
        Config.theme = (byte)themeGroup.getSelectedIndex();
        // Only the code is stored; unlike in SettingsForm, Strings is not reloaded here.
        Config.language = Strings.languageCodes[languageGroup.getSelectedIndex()];

        Config.exitMode = 1;
        AppContext.midlet.destroyApp(false);
    }
}
