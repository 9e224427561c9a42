/*
 * A save dialog: a path field, the encoding list from EncodingForm, and a one-item checkbox for
 * the byte order mark. OK and Back go to the listener given. Mode values follow EncodingForm's
 * charset numbers, where negative values are the Unicode forms and 0 and up are code-page tables.
 */
package app.ui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class SaveForm
	extends Form
{
	private TextField pathField;
	private ChoiceGroup encodingGroup;
	private ChoiceGroup bomGroup;

	public SaveForm(CommandListener listener)
	{
		super(Strings.text[229]);

		pathField = new TextField(Strings.text[104], "", 256, TextField.ANY);
		encodingGroup = EncodingForm.createGroup();
		// A MULTIPLE group with one item acts as a single checkbox. setFlag and getFlag use item
		// 0.
		bomGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
		bomGroup.append(Strings.text[187], null);

		append(pathField);
		append(encodingGroup);
		append(bomGroup);

		addCommand
		 (new Command
		   (Strings.text[40],
		    Command.OK, 1));
		addCommand
		 (new Command
		   (Strings.text[13],
		    Command.BACK, 2));
		setCommandListener(listener);
	}

	public void setPath(String path)
	{
		pathField.setString(path);
	}

	public String getPath()
	{
		return pathField.getString();
	}

	public void setMode(int charset)
	{
		EncodingForm.select(encodingGroup, charset);
	}

	public int getMode()
	{
		// The result uses the same numbering as the value passed to setMode.
		return EncodingForm.selected(encodingGroup);
	}

	// Whether a byte order mark is written.
	public void setFlag(boolean flag)
	{
		bomGroup.setSelectedIndex(0, flag);
	}

	public boolean getFlag()
	{
		return bomGroup.isSelected(0);
	}
}
