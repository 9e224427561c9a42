/*
 * Edits the ten colors held in Palette as hex text fields and writes them back when the user
 * applies them. The constructor fills each field from the current Palette value. Apply and
 * apply-and-edit both parse every field and assign all ten Palette colors, then show either the
 * previous screen or a new SaveSchemeForm built on this form. The extras form is created once with
 * this form as its parent and is reused on each visit, while the help form is built anew for each
 * request; Cancel leaves Palette unchanged.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ColorSchemeForm
	extends Form
	implements CommandListener
{
	/**
	 * Screen shown again after Apply or Cancel.
	 */
	protected Displayable previousScreen;

	private TextField foreColor;
	private TextField fore1Color;
	private TextField fore2Color;
	private TextField borderColor;
	private TextField disabledColor;
	private TextField back1Color;
	private TextField back2Color;
	private TextField selForeColor;
	private TextField selBack1Color;
	private TextField selBack2Color;

	/**
	 * Priorities 1 to 5 order these commands for the device menu, and Cancel is the only BACK
	 * command.
	 */
	private Command applyCommand =
		new Command(Strings.text[40], Command.OK, 1);
	private Command extrasCommand =
		new Command(Strings.text[136], Command.OK, 2);
	private Command applyAndEditCommand =
		new Command(Strings.text[20], Command.OK, 3);
	private Command helpCommand =
		new Command(Strings.text[39], Command.OK, 4);
	private Command cancelCommand =
		new Command(Strings.text[41], Command.BACK, 5);

	public SchemeExtrasForm extrasForm;

	public ColorSchemeForm(Displayable previousScreen)
	{
		super(Strings.text[152]);

		this.previousScreen = previousScreen;

		int value;

		// Values are shown without leading zeros and limited to eight characters: 0x00FF00 appears
		// as "FF00", and eight hex digits hold a full 32-bit value.
		foreColor =
			new TextField
			 ("Fore", Integer.toHexString(value = Palette.fore).toUpperCase(),
			  8, TextField.ANY);

		fore1Color =
			new TextField
			 ("Fore 1", Integer.toHexString(value = Palette.fore1Color).toUpperCase(),
			  8, TextField.ANY);

		fore2Color =
			new TextField
			 ("Fore 2", Integer.toHexString(value = Palette.fore2Color).toUpperCase(),
			  8, TextField.ANY);

		borderColor =
			new TextField
			 ("Border", Integer.toHexString(value = Palette.borderColor).toUpperCase(),
			  8, TextField.ANY);

		disabledColor =
			new TextField
			 ("Disabled", Integer.toHexString(value = Palette.disabledColor).toUpperCase(),
			  8, TextField.ANY);

		back1Color =
			new TextField
			 ("Back 1", Integer.toHexString(value = Palette.back1).toUpperCase(),
			  8, TextField.ANY);

		back2Color =
			new TextField
			 ("Back 2", Integer.toHexString(value = Palette.back2).toUpperCase(),
			  8, TextField.ANY);

		selForeColor =
			new TextField
			 ("Sel Fore", Integer.toHexString(value = Palette.selFore).toUpperCase(),
			  8, TextField.ANY);

		selBack1Color =
			new TextField
			 ("Sel Back 1", Integer.toHexString(value = Palette.selBack1).toUpperCase(),
			  8, TextField.ANY);

		selBack2Color =
			new TextField
			 ("Sel Back 2", Integer.toHexString(value = Palette.selBack2).toUpperCase(),
			  8, TextField.ANY);

		append(foreColor);
		append(fore1Color);
		append(fore2Color);
		append(borderColor);
		append(disabledColor);
		append(back1Color);
		append(back2Color);
		append(selForeColor);
		append(selBack1Color);
		append(selBack2Color);

		addCommand(applyCommand);
		addCommand(extrasCommand);
		addCommand(applyAndEditCommand);
		addCommand(helpCommand);
		addCommand(cancelCommand);
		setCommandListener(this);

		extrasForm = new SchemeExtrasForm(this);
	}

	private static int parseHex(String s)
	{
		try
		{
			// The text is parsed as a long so that eight-digit values above 0x7FFFFFFF are
			// accepted and then cut down to an int, which turns "FFFFFFFF" into -1; surrounding
			// spaces are trimmed first.
			return (int)Long.parseLong(s.trim(), 16);
		}
		catch (NumberFormatException e)
		{
			// Empty or non-hex text becomes color 0 instead of raising an error.
			return 0;
		}
	}

	public void commandAction(Command c, Displayable s)
	{
		if (c == applyCommand || c == applyAndEditCommand)
		{
			// Every field is parsed whether it was edited or not, so a cleared field sets its
			// color to 0.
			Palette.fore = parseHex(foreColor.getString());
			Palette.fore1Color = parseHex(fore1Color.getString());
			Palette.fore2Color = parseHex(fore2Color.getString());
			Palette.borderColor = parseHex(borderColor.getString());
			Palette.disabledColor = parseHex(disabledColor.getString());
			Palette.back1 = parseHex(back1Color.getString());
			Palette.back2 = parseHex(back2Color.getString());
			Palette.selFore = parseHex(selForeColor.getString());
			Palette.selBack1 = parseHex(selBack1Color.getString());
			Palette.selBack2 = parseHex(selBack2Color.getString());

			// Palette already holds the new colors here, so the save form sees them.
			if (c == applyAndEditCommand)
				AppContext.navigator.show(new SaveSchemeForm(this));
			else
				AppContext.navigator.show(previousScreen);
		}
		else if (c == extrasCommand)
		{
			// The same extras instance keeps its state across visits.
			AppContext.navigator.show(extrasForm);
		}
		else if (c == helpCommand)
		{
			AppContext.navigator.show(new ColorHelpForm(this));
		}
		else if (c == cancelCommand)
		{
			AppContext.navigator.show(previousScreen);
		}
	}
}
