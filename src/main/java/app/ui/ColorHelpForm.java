/*
 * Builds a form of ten labeled text fields, one for each palette color role, each filled with its
 * own string-table entry. It carries one command, which returns to the screen passed to the
 * constructor.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class ColorHelpForm extends Form implements CommandListener {
    private Displayable returnScreen;
    private TextField foreField;
    private TextField fore1Field;
    private TextField fore2Field;
    private TextField borderField;
    private TextField disabledField;
    private TextField back1Field;
    private TextField back2Field;
    private TextField selForeField;
    private TextField selBack1Field;
    private TextField selBack2Field;

    public ColorHelpForm(Displayable d) {
        super(Strings.text[39]);
        this.returnScreen = d;
        // Each field's maximum size equals the length of its initial text, so it cannot hold
        // anything longer.
        this.foreField = new TextField("Fore", Strings.text[211], Strings.text[211].length(), 0);
        this.fore1Field = new TextField("Fore 1", Strings.text[212], Strings.text[212].length(), 0);
        this.fore2Field = new TextField("Fore 2", Strings.text[213], Strings.text[213].length(), 0);
        this.borderField = new TextField("Border", Strings.text[214], Strings.text[214].length(), 0);
        this.disabledField = new TextField("Disabled", Strings.text[215], Strings.text[215].length(), 0);
        this.back1Field = new TextField("Back 1", Strings.text[216], Strings.text[216].length(), 0);
        this.back2Field = new TextField("Back 2", Strings.text[217], Strings.text[217].length(), 0);
        this.selForeField = new TextField("Sel Fore", Strings.text[218], Strings.text[218].length(), 0);
        this.selBack1Field = new TextField("Sel Back 1", Strings.text[219], Strings.text[219].length(), 0);
        this.selBack2Field = new TextField("Sel Back 2", Strings.text[220], Strings.text[220].length(), 0);
        this.append(this.foreField);
        this.append(this.fore1Field);
        this.append(this.fore2Field);
        this.append(this.borderField);
        this.append(this.disabledField);
        this.append(this.back1Field);
        this.append(this.back2Field);
        this.append(this.selForeField);
        this.append(this.selBack1Field);
        this.append(this.selBack2Field);
        // This is the only command added, so commandAction does not check which command arrived.
        this.addCommand(new Command(Strings.text[40], 4, 1));
        this.setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        // Goes back to the screen given to the constructor, whatever the command.
        AppContext.navigator.show(this.returnScreen);
    }
}
