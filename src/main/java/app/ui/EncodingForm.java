/*
 * A form for picking a text encoding, with OK and Back commands that go to the listener given. The
 * static helpers build the encoding list and convert between a charset number and a choice index;
 * SaveForm uses them too, so both forms number charsets the same way.
 */
package app.ui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;

import app.events.TextCodec;

final class EncodingForm
	extends Form
{
	private ChoiceGroup encodingGroup;

	public EncodingForm(CommandListener listener)
	{
		super(Strings.text[183]);

		encodingGroup = createGroup();
		append(encodingGroup);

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

	// Choice i is charset -1 - i for the three Unicode forms, then the code-page table i - 3.
	static ChoiceGroup createGroup()
	{
		ChoiceGroup group = new ChoiceGroup(Strings.text[183], ChoiceGroup.EXCLUSIVE);
		group.append("Unicode UTF-8", null);
		group.append("Unicode UTF-16BE", null);
		group.append("Unicode UTF-16LE", null);
		for (int i = 0; i < TextCodec.tableKeys.length; i++)
			group.append(TextCodec.tableKeys[i], null);
		return group;
	}

	static void select(ChoiceGroup group, int charset)
	{
		// Worked example: charset -2 gives index 1 (UTF-16BE), and charset 0 gives index 3, the
		// first code-page table.
		group.setSelectedIndex(charset < 0 ? -1 - charset : charset + 3, true);
	}

	static int selected(ChoiceGroup group)
	{
		int index = group.getSelectedIndex();
		// This reverses select: index 2 gives charset -3 (UTF-16LE), and index 5 gives table 2.
		return index < 3 ? -1 - index : index - 3;
	}

	public void setCharset(int charset)
	{
		select(encodingGroup, charset);
	}

	public int getCharset()
	{
		return selected(encodingGroup);
	}
}
