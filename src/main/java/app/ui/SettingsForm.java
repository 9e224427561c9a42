/*
 * Builds one form of choice groups and text fields that mirror many static Config values. On OK it
 * copies every selection back into Config, applies the palette, language, vibration and margins,
 * then shows the loading screen. Multiple-choice groups map each index to one boolean. Exclusive
 * groups map to indexes, with offsets for the encoding and palette entries. Choosing the last size
 * entry opens a ColorSchemeForm. BACK returns to the target without touching Config.
 */
package app.ui;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import app.events.TextCodec;

/**
 * The settings form used to control the game settings.
 */

public final class SettingsForm extends Form implements CommandListener, ItemStateListener {

    /**
     * Lists Palette.names, then two extra entries: index names.length (paletteIndex -2, palette
     * loaded from a file) and names.length + 1 (paletteIndex -1, opens the color form). It is
     * package-visible so SaveSchemeForm can select the file entry.
     */
    ChoiceGroup sizeGroup;

    private ChoiceGroup featureGroup,
                        modeGroup,
                        difficultyGroup,
                        soundGroup,
                        screenGroup,
                        controlGroup,
                        languageGroup,
                        encodingGroup;

    private TextField nameField,
                      widthField,
                      heightField;

    /**
     * Screen passed to navigator.show when BACK is chosen.
     */
    private Object target;
    
    /**
     * True until the first language change in this form instance, so the warning is shown at most
     * once per form.
     */
    private boolean warningShown = true;

    /**
     * Each group's index order set up here must match the indexes read back in commandAction; for
     * example, feature index 9 is stored into Config.writeBom.
     */
    public SettingsForm(Object aTarget) {
        super(Strings.text[38]);

        this.target = aTarget;

        // Create the feature group.
        featureGroup = new ChoiceGroup(Strings.text[55], ChoiceGroup.MULTIPLE);

        // Add the values.
        featureGroup.append(Strings.text[58], null);
        featureGroup.setSelectedIndex(0, Config.showLineEnd);

        featureGroup.append(Strings.text[110], null);
        featureGroup.setSelectedIndex(1, Config.showCarriageReturn);

        featureGroup.append(Strings.text[59], null);
        featureGroup.setSelectedIndex(2, Config.expandTabs);

        featureGroup.append(Strings.text[200], null);
        featureGroup.setSelectedIndex(3, Config.rightAlignTitle);

        featureGroup.append(Strings.text[221], null);
        featureGroup.setSelectedIndex(4, Config.simpleMode);

        featureGroup.append(Strings.text[245], null);
        featureGroup.setSelectedIndex(5, Config.pageScroll);

        featureGroup.append(Strings.text[57], null);
        featureGroup.setSelectedIndex(6, Config.showBar);

        featureGroup.append(Strings.text[260], null);
        featureGroup.setSelectedIndex(7, Config.splitLines);

        featureGroup.append(Strings.text[246], null);
        featureGroup.setSelectedIndex(8, Config.preallocate);

        featureGroup.append(Strings.text[256], null);
        featureGroup.setSelectedIndex(9, Config.writeBom);

        // Create the mode group.
        modeGroup = new ChoiceGroup(Strings.text[56], ChoiceGroup.MULTIPLE);

        // Add the values.
        modeGroup.append(Strings.text[54], null);
        modeGroup.setSelectedIndex(0, Config.fileFilter);

        modeGroup.append(Strings.text[153], null);
        modeGroup.setSelectedIndex(1, Config.readAttributes);

        modeGroup.append(Strings.text[154], null);
        modeGroup.setSelectedIndex(2, Config.openUnknownAsText);

        modeGroup.append(Strings.text[91], null);
        modeGroup.setSelectedIndex(3, Config.showClock);
        
        modeGroup.append(Strings.text[238], null);
        modeGroup.setSelectedIndex(4, Config.centerStatus);

        // Create the difficulty group.
        difficultyGroup = new ChoiceGroup(Strings.text[155], ChoiceGroup.EXCLUSIVE);

        // Add the values.
        difficultyGroup.append(Strings.text[248], null);
        difficultyGroup.append(Strings.text[249], null);
        difficultyGroup.append(Strings.text[250], null);
        difficultyGroup.append(Strings.text[251], null);
        difficultyGroup.append(Strings.text[252], null);

        // Config.sortMode is used directly as the index into five entries, so it must be between 0
        // and 4.
        difficultyGroup.setSelectedIndex(Config.sortMode, true);

        // Create the sound group.
        soundGroup = new ChoiceGroup(Strings.text[253], ChoiceGroup.MULTIPLE);

        // Add the values.
        soundGroup.append(Strings.text[254], null);
        soundGroup.setSelectedIndex(0, Config.sortReverse);

        soundGroup.append(Strings.text[247], null);
        soundGroup.setSelectedIndex(1, Config.sortIgnoreCase);

        // Create the screen group.
        screenGroup = new ChoiceGroup(Strings.text[160], ChoiceGroup.MULTIPLE);

        // Add the values.
        screenGroup.append(Strings.text[161], null);
        screenGroup.setSelectedIndex(0, Config.outlineSelection);

        screenGroup.append(Strings.text[266], null);
        screenGroup.setSelectedIndex(1, Config.vibration);

        // Create a text field for the player name.
        nameField = new TextField(Strings.text[163], Config.cacheName, 1024, TextField.ANY);

        // Create the control group.
        controlGroup = new ChoiceGroup(Strings.text[165], ChoiceGroup.MULTIPLE);

        // Add the values.
        controlGroup.append(Strings.text[166], null);
        controlGroup.setSelectedIndex(0, Config.swapSoftKeys);

        controlGroup.append(Strings.text[167], null);
        controlGroup.setSelectedIndex(1, Config.shuffle);

        controlGroup.append(Strings.text[168], null);
        controlGroup.setSelectedIndex(2, Config.muted);

        controlGroup.append(Strings.text[170], null);
        controlGroup.setSelectedIndex(3, Config.soundEnabled);

        // Create the size group.
        sizeGroup = new ChoiceGroup(Strings.text[152], ChoiceGroup.EXCLUSIVE);

        // Add the values.
        for(int i = 0; i < Palette.names.length; ++i) sizeGroup.append(Palette.names[i], null);

        // These two entries sit after the named palettes. With three names, paletteIndex -2
        // selects index 3 and -1 selects index 4; any other negative value sets no selection.
        sizeGroup.append(Strings.text[203], null);
        sizeGroup.append(Strings.text[184], null);

        // Set the default selection.
        if(Config.paletteIndex >= 0) sizeGroup.setSelectedIndex(Config.paletteIndex, true);
        else if(Config.paletteIndex == -2) sizeGroup.setSelectedIndex(Palette.names.length, true);
        else if(Config.paletteIndex == -1) sizeGroup.setSelectedIndex(Palette.names.length + 1, true);

        // Create the language group.
        languageGroup = new ChoiceGroup(Strings.text[151], ChoiceGroup.EXCLUSIVE);

        // Add the values.
        for(int i = 0; i < Strings.languageNames.length; ++i) {
            languageGroup.append(Strings.languageNames[i], null);
            // Selects the entry whose code equals Config.language.
            languageGroup.setSelectedIndex(i, Config.language.equals(Strings.languageCodes[i]));
        }

        // Create the encoding group.
        encodingGroup = new ChoiceGroup(Strings.text[205], ChoiceGroup.EXCLUSIVE);

        // UTF-8 is the first entry.
        encodingGroup.append("Unicode UTF-8", null);

        // Add the values.
        for(int i = 0; i < TextCodec.tableKeys.length; ++i) encodingGroup.append(TextCodec.tableKeys[i], null);

        // Set the default selection.
        if(Config.lastCharset < 0) {
            encodingGroup.setSelectedIndex(0, true);
        } else {
            // Shifted by one because UTF-8 takes slot 0. For example, lastCharset 2 selects index
            // 3, which is tableKeys[2]; any negative value selects UTF-8.
            encodingGroup.setSelectedIndex(Config.lastCharset + 1, true);
        }

        // Screen margins.
        widthField = new TextField(Strings.text[267], Integer.toString(Config.marginWidth), 20, TextField.NUMERIC);
        heightField = new TextField(Strings.text[268], Integer.toString(Config.marginHeight), 20, TextField.NUMERIC);

        // Add the group to the form.
        append(languageGroup);
        // Append order sets only the on-screen order; the index mapping inside each group is
        // unaffected.
        append(modeGroup);
        append(difficultyGroup);
        append(soundGroup);
        append(featureGroup);
        append(controlGroup);
        append(screenGroup);
        append(nameField);
        append(sizeGroup);
        append(encodingGroup);

        append(widthField);
        append(heightField);

        addCommand(new Command(Strings.text[41], Command.BACK, 1));
        addCommand(new Command(Strings.text[40], Command.OK, 1));
        setCommandListener(this);

        // Add the form as an item state listener.
        setItemStateListener(this);


    }

    /**
     * On OK, plain values are copied first, then the palette, language and vibrator are applied,
     * and margins are parsed and applied last, before the loading screen is shown.
     */
    public final void commandAction(Command aCommand, Displayable aDisplayable) {

        if(aCommand.getCommandType() == Command.OK) {

            // Save the feature selections.
            Config.showLineEnd = featureGroup.isSelected(0);
            Config.showCarriageReturn = featureGroup.isSelected(1);
            Config.expandTabs = featureGroup.isSelected(2);
            Config.rightAlignTitle = featureGroup.isSelected(3);
            Config.simpleMode = featureGroup.isSelected(4);
            Config.pageScroll = featureGroup.isSelected(5);
            Config.showBar = featureGroup.isSelected(6);
            Config.splitLines = featureGroup.isSelected(7);
            Config.preallocate = featureGroup.isSelected(8);
            Config.writeBom = featureGroup.isSelected(9);

            // Save the encoding selection.
            if(encodingGroup.getSelectedIndex() == 0) Config.lastCharset = -1;
            else Config.lastCharset = encodingGroup.getSelectedIndex() - 1;

            // Save the mode settings.
            Config.fileFilter = modeGroup.isSelected(0);
            Config.readAttributes = modeGroup.isSelected(1);
            Config.openUnknownAsText = modeGroup.isSelected(2);
            Config.showClock = modeGroup.isSelected(3);
            Config.centerStatus = modeGroup.isSelected(4);

            // Save the difficulty settings.
            Config.sortMode = difficultyGroup.getSelectedIndex();

            // Save the sound settings.
            Config.sortReverse = soundGroup.isSelected(0);
            Config.sortIgnoreCase = soundGroup.isSelected(1);

            // Save the control settings.
            Config.swapSoftKeys = controlGroup.isSelected(0);
            Config.shuffle = controlGroup.isSelected(1);
            Config.muted = controlGroup.isSelected(2);
            Config.soundEnabled = controlGroup.isSelected(3);

            // Save the screen settings.
            Config.outlineSelection = screenGroup.isSelected(0);
            Config.vibration = screenGroup.isSelected(1);

            // Save the player name.
            Config.cacheName = nameField.getString();

            // Set the size id.
            if(sizeGroup.getSelectedIndex() == Palette.names.length) {

                // Set before loading, so it stays -2 even when Palette.load fails and error 49 is
                // reported.
                Config.paletteIndex = -2;
               
                try {
                    Palette.load(Config.paletteFile);
                } catch(Exception e) {
                    AppContext.reportError(49, e);
                }
            } else if(sizeGroup.getSelectedIndex() == Palette.names.length + 1) {

                // Custom colors; no palette is loaded on this path.
                Config.paletteIndex = -1;
            } else {

                try {
                    // The assignment runs before Palette.select, so paletteIndex holds the new
                    // index even if select throws.
                    Palette.select(Config.paletteIndex = sizeGroup.getSelectedIndex());
                } catch(Exception e) {
                   
                    AppContext.reportError(49, e);
                }
            }

            // Get the selected language.
            try {
                // Config.language takes Strings.currentLanguage only when the load succeeds.
                Strings.load(Strings.languageCodes[languageGroup.getSelectedIndex()]);

                Config.language = Strings.currentLanguage;
            } catch(Exception e) {

                // After reporting error 50, the previously configured language is reloaded; a
                // second failure is ignored.
                AppContext.reportError(50, e);

                try {
                    Strings.load(Config.language);
                } catch(Exception ex) {
                }
            }

            // Create or drop the vibrator.
            try {
                // Any Throwable raised while creating the vibrator leaves it null instead of
                // failing the save.
                if(Config.vibration) AppContext.vibrator = new Vibrator();
                else AppContext.vibrator = null;
            } catch(Throwable t) {
                AppContext.vibrator = null;
            }

            // Save the game margins.
            Config.marginWidth = parseMargin(widthField.getString());
            Config.marginHeight = parseMargin(heightField.getString());

            // Only the width is clamped to 0..100, so 250 becomes 100; the height is passed on as
            // parsed.
            if(Config.marginWidth < 0) Config.marginWidth = 0;
            else if(Config.marginWidth > 100) Config.marginWidth = 100;

            // Applied after clamping, so Layout receives the stored values.
            Layout.setMargins(Config.marginWidth, Config.marginHeight);

            // Show the loading screen.
            LoadingScreen.showLoading();

        } else if(aCommand.getCommandType() == Command.BACK) {

            // Config is left unchanged; every selection made on this form is dropped.
            AppContext.navigator.show(target);
        }
    }

    // A cleared margin field counts as no margin.
    private static int parseMargin(String s) {
        // Example: "12" gives 12, while "" or "-" throws NumberFormatException and gives 0.
        try {
            return Integer.parseInt(s);
        } catch(NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Called for user edits of this form's items; only the language group and the size group are
     * handled.
     */
    public final void itemStateChanged(Item aItem) {

        // Display a language warning.
        if((aItem == languageGroup) && warningShown) {
            // Shown only on the first language change, while warningShown is still true.
            AlertDialog warning = new AlertDialog(
                Strings.text[69],
                Strings.text[94],
                UiStyle.warningIcon,
                AlertType.WARNING
            );
            // The alert disappears after 3000 ms.
            warning.setTimeout(3000);

            AppContext.navigator.runTask(warning, this);

            // Cleared so later language changes reach the size check below and simply return.
            warningShown = false;

            return;
        }

        // The size group changes need to be handled in order to open the colors form.
        if(aItem != sizeGroup) return;
        
        // The last entry opens the color settings form.
        if(sizeGroup.getSelectedIndex() == Palette.names.length + 1) {
            // A new ColorSchemeForm is built each time the last entry is chosen, with this form
            // passed to it. Other size entries take effect only on OK.
            AppContext.navigator.show(new ColorSchemeForm(this));
        }
    }
}
