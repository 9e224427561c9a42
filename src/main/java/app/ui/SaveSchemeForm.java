/*
 * Saves the current color palette and some optional extras to a file path the user types, then
 * returns to the previous screen. The file holds the header bytes 'M','C','S', ten palette ints, a
 * short entry count, then tagged entries that are first collected in memory. The previous screen
 * must be a ColorSchemeForm whose previousScreen is a SettingsForm, because both are cast during a
 * save. After a successful write the path goes into Config.paletteFile and the settings form's
 * size group selects the file palette entry.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import app.draw.Module;
import app.ui2.io.ConnectionFactory;
import app.ui2.io.ConnectionStream;

final class SaveSchemeForm extends Form implements CommandListener {

    /**
     * Screen shown again after a successful save or on BACK; during a save it is also cast to
     * ColorSchemeForm to read its extras form.
     */
    private Displayable previousDisplay;
    private TextField pathField;

 
    public SaveSchemeForm(Displayable aPreviousDisplay) {
        super(Strings.text[20]);

        this.previousDisplay = aPreviousDisplay;

       
        pathField = new TextField(Strings.text[45], Config.paletteFile, 1024, TextField.ANY);
        append(pathField);

        addCommand(new Command(Strings.text[40], Command.OK, 1));
        addCommand(new Command(Strings.text[41], Command.BACK, 2));
        setCommandListener(this);

    }

  
    public final void commandAction(Command aCommand, Displayable aDisplayable) {
        
        if(aCommand.getCommandType() == Command.OK) {

            try {
                // The factory result is cast to ConnectionStream, which provides the directory,
                // existence and truncate calls used below.
                ConnectionStream loadStream = (ConnectionStream)ConnectionFactory.open("file:///" + pathField.getString());

                // Do not overwrite existing folders!
                if(loadStream.isDirectory()) {
                    // A directory path ends the save quietly: nothing is written and this form
                    // stays on screen.
                    loadStream.close();
                    return;
                }

                // Create the file or empty an existing one.
                if(!loadStream.exists()) {
                    loadStream.create();
                } else {
                    // Truncating to zero keeps old bytes from trailing behind new content that is
                    // shorter.
                    loadStream.truncate(0L);
                }

                DataOutputStream outputStream = new DataOutputStream(loadStream.openOutputStream());

                // Write the file header bytes.
                outputStream.writeByte('M');
                outputStream.writeByte('C');
                outputStream.writeByte('S');

                // Write the palette values.
                outputStream.writeInt(Palette.fore);
                outputStream.writeInt(Palette.fore1Color);
                outputStream.writeInt(Palette.fore2Color);
                outputStream.writeInt(Palette.borderColor);
                outputStream.writeInt(Palette.disabledColor);
                outputStream.writeInt(Palette.back1);
                outputStream.writeInt(Palette.back2);
                outputStream.writeInt(Palette.selFore);
                outputStream.writeInt(Palette.selBack1);
                outputStream.writeInt(Palette.selBack2);

                // Requires the previous screen to be a ColorSchemeForm; its extrasForm supplies
                // the file path and the two choice groups read below.
                ColorSchemeForm paletteForm = (ColorSchemeForm)previousDisplay;
                // Counts the entries written to the buffer. The count must be written before the
                // entries, which is why they are buffered.
                int palettesChanged = 0;

                // Buffer the optional entries so that their count can be written first.
                ByteArrayOutputStream hack_os = new ByteArrayOutputStream();
                DataOutputStream us = new DataOutputStream(hack_os);

                try {
                    // Embed the chosen file, if it can be read whole.
                    InputStream fontStream = Connector.openInputStream("file:///" + paletteForm.extrasForm.pathField.getString());
                    byte data[];
                    try {
                        data = Module.readAll(new byte[0], fontStream);
                    } finally {
                        fontStream.close();
                    }

                    // Counted only after the whole file was read, so a missing or unreadable file
                    // leaves neither a count nor a partial entry.
                    ++palettesChanged;

                    // Entry layout: tag byte 1, an int length, then the raw bytes.
                    us.writeByte(1);
                    us.writeInt(data.length);
                    us.write(data);
                } catch(Exception e) {
                }

                // Store the first toggle unless it is left unchanged.
                if(paletteForm.extrasForm.modeChoice.getSelectedIndex() != 0) {
                    // Tag 2. Index 1 stores true and any other nonzero index stores false; for
                    // example, index 2 writes false.
                    us.writeByte(2);
                    us.writeBoolean((paletteForm.extrasForm.modeChoice.getSelectedIndex() == 1 ? true : false));
                    ++palettesChanged;
                }

                // Store the second toggle unless it is left unchanged.
                if(paletteForm.extrasForm.flagChoice.getSelectedIndex() != 0) {
                    // Tag 4, with the same index-to-boolean rule as the tag 2 entry.
                    us.writeByte(4);
                    us.writeBoolean((paletteForm.extrasForm.flagChoice.getSelectedIndex() == 1 ? true : false));
                    ++palettesChanged;
                }

                // Example: a readable file plus mode index 1 gives a count of 2, followed by 1,
                // length, data, 2, true.
                outputStream.writeShort(palettesChanged);

                // Write the buffered entries.
                outputStream.write(hack_os.toByteArray());

                // Streams are closed from the innermost wrapper out to the connection.
                us.close();
                outputStream.close();
                loadStream.close();

                // The path is stored only after every write succeeded, so a failed save keeps the
                // previous path.
                Config.paletteFile = pathField.getString();
                SettingsForm settingsForm = (SettingsForm)paletteForm.previousScreen;
                // Index Palette.names.length is the entry that SettingsForm's OK handler maps to
                // paletteIndex -2, which loads Config.paletteFile. A selection set from code does
                // not fire itemStateChanged under MIDP, so the color form is not reopened.
                settingsForm.sizeGroup.setSelectedIndex(Palette.names.length, true);

                AppContext.navigator.show(previousDisplay);
            } catch(IOException ex) {
                // Any IOException is reported with message 78, and this form stays shown so the
                // path can be corrected.
                AppContext.reportError(78, ex);
            }
        } else if(aCommand.getCommandType() == Command.BACK) {
            // BACK leaves without writing anything.
            AppContext.navigator.show(previousDisplay);
        }
    }
 
}
