package app.ui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * Dialog that either packs the current selection into an archive or names a target folder,
 * depending on the constructor flag; it is its own command and item listener.
 */
public final class ExportForm
extends Form
implements CommandListener, ItemStateListener {
    /**
     * Chooses the mode for the whole lifetime of the form: true builds an archive name with a
     * format choice, false asks only for a name taken from the current path.
     */
    private boolean exporting;
    private TextField nameField;
    private ChoiceGroup formatChoice;
    private Gauge progress;
    private Object owner;
    private String baseName;
    // True when the form buffered the selected entry for itself.
    private boolean buffered;
    /**
     * When the reader holds no entries, the selection is loaded first. The name is then derived
     * from the only entry, or from the current path when there are zero or several entries.
     */
    public ExportForm(Object o, boolean bl) {
        super(Strings.text[bl ? 111 : 244]);
        this.owner = o;
        this.exporting = bl;
        this.nameField = new TextField(Strings.text[bl ? 45 : 44], "", 1024, 0);
        if (bl) {
            if (JarReader.size() == 0) {
                this.buffered = true;
                JarReader.load(new StringBuffer().append(AppContext.currentPath).append(AppContext.selectedName).toString(), false);
            }
            if (JarReader.size() == 1) {
                this.baseName = (String)JarReader.entries().nextElement();
            } else {
                // Drops the last character of the path, assumed to be its trailing separator; for
                // example "root/games/" becomes "root/games", which later becomes "games".
                this.baseName = AppContext.currentPath.substring(0, AppContext.currentPath.length() - 1);
            }
            if (this.baseName.charAt(this.baseName.length() - 1) == '/') {
                this.baseName = this.baseName.substring(0, this.baseName.length() - 1);
            }
            int n;
            // Keeps only the last path segment, and then cuts at the last colon. So an entry
            // "dir/file.txt" gives "file.txt", and a path "e:/" gives "e:" and then "e".
            if ((n = this.baseName.lastIndexOf('/')) >= 0) {
                this.baseName = this.baseName.substring(n + 1);
            }
            if ((n = this.baseName.lastIndexOf(':')) >= 0) {
                this.baseName = this.baseName.substring(0, n);
            }
            this.nameField.setString(new StringBuffer().append(this.baseName).append(".zip").toString());
        } else {
            int n = FileUtil.findStart(AppContext.currentPath);
            this.nameField.setString(AppContext.currentPath.substring(n));
        }
        // Type 1 is an exclusive choice. The format group exists in both modes but is only added
        // to the form when exporting.
        this.formatChoice = new ChoiceGroup(Strings.text[78], 1);
        this.formatChoice.append("ZIP", UiStyle.icon(FileUtil.index(5)));
        this.formatChoice.append("PAK", UiStyle.icon(FileUtil.index(8)));
        this.formatChoice.setSelectedIndex(0, true);
        // Interactive gauge with range 0 to 9 that starts at 9; its value is handed to the job as
        // is.
        this.progress = new Gauge(Strings.text[112], true, 9, 9);
        if (bl) {
            this.append(this.nameField);
            this.append(this.progress);
            this.append(this.formatChoice);
        } else {
            this.append(this.nameField);
            this.append(this.progress);
        }
        this.addCommand(new Command(Strings.text[41], 2, 1));
        this.addCommand(new Command(Strings.text[40], 4, 1));
        this.setCommandListener(this);
        this.setItemStateListener(this);
    }
    /**
     * The owner screen is shown again before any command is handled, whichever command was
     * pressed.
     */
    public final void commandAction(Command command, Displayable displayable) {
        AppContext.navigator.show(this.owner);
        // Type 4 is the OK command. In export mode every format index reaches the default branch,
        // so the job target is always the current path plus the typed name.
        if (command.getCommandType() == 4) {
            if (this.exporting) {
                int n = this.formatChoice.getSelectedIndex();
                switch (n) {
                    default:
                        JarReader.push(new Job(new StringBuffer().append(AppContext.currentPath).append(this.nameField.getString()).toString(), null, this.progress.getValue()));
                        return;
                }
            } else {
                int n = this.formatChoice.getSelectedIndex();
                switch (n) {
                    case 0:
                        String string;
                        int n2;
                        // A non-empty folder name gets a trailing slash, for example "out" becomes
                        // "out/"; an empty name stays empty.
                        if ((n2 = (string = this.nameField.getString()).length()) > 0 && string.charAt(n2 - 1) != '/') {
                            string = new StringBuffer().append(string).append('/').toString();
                        }
                        JarReader.push(new Job(null, string, this.progress.getValue()));
                        return;
                }
            }
        } else if (this.buffered) {
            JarReader.pop();
        }
    }
    public final void itemStateChanged(Item item) {
        if (item == this.formatChoice) {
            // Takes the typed name and cuts at its last dot, for example "games.zip" becomes
            // "games", before the extension for the chosen format is added.
            this.baseName = this.nameField.getString();
            int n;
            if ((n = this.baseName.lastIndexOf('.')) >= 0) {
                this.baseName = this.baseName.substring(0, n);
            }
            switch (this.formatChoice.getSelectedIndex()) {
                case 0:
                    this.nameField.setString(new StringBuffer().append(this.baseName).append(".zip").toString());
                    return;
                case 1:
                    this.nameField.setString(new StringBuffer().append(this.baseName).append(".pak").toString());
                    return;
                case 2:
                    if (JarReader.history.size() == 1) {
                        this.nameField.setString(new StringBuffer().append(this.baseName).append(".gz").toString());
                        return;
                    }
                    this.nameField.setString(new StringBuffer().append(this.baseName).append(".pak.gz").toString());
                    return;
            }
        }
    }
}
