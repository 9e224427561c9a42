/*
 * A form that gathers the search text, the replacement text and one option, and shows a count of
 * replaced matches. It handles none of its own commands: the constructor hands every command to
 * the listener it is given, and that listener reads the fields back through the getters.
 */
package app.ui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

final class ReplaceForm
	extends Form
{
	private TextField searchField;
	private TextField replaceField;
	private ChoiceGroup optionGroup;
	private StringItem countItem;

	public ReplaceForm(CommandListener listener)
	{
		super(Strings.text[181]);

		// Both text fields accept any input up to 256 characters and start empty.
		searchField = new TextField(Strings.text[233], "", 256, TextField.ANY);
		replaceField = new TextField(Strings.text[240], "", 256, TextField.ANY);
		// The group has a single entry at index 0, which isIgnoreCase and setIgnoreCase read and
		// write.
		optionGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
		optionGroup.append(Strings.text[247], null);
		countItem = new StringItem(Strings.text[188], "");

		append(searchField);
		append(replaceField);
		append(optionGroup);
		append(countItem);

		// the priority tells the editor what to do: 1 find, 2 replace, 3 replace all
		addCommand
		 (new Command
		   (Strings.text[233],
		    Command.OK, 1));
		addCommand
		 (new Command
		   (Strings.text[240],
		    Command.OK, 2));
		addCommand
		 (new Command
		   (Strings.text[186],
		    Command.OK, 3));
		addCommand
		 (new Command
		   (Strings.text[13],
		    Command.BACK, 4));
		// All four commands, including Back, reach this one listener, so it must tell them apart
		// by type and priority.
		setCommandListener(listener);
	}

	public String getSearchText()
	{
		return searchField.getString();
	}

	public void setSearchText(String text)
	{
		searchField.setString(text);
	}

	public String getReplaceText()
	{
		return replaceField.getString();
	}

	public void setReplaceText(String text)
	{
		replaceField.setString(text);
	}

	// The editor passes this flag on to TextReader.search, where it means "ignore case".
	public boolean isIgnoreCase()
	{
		return optionGroup.isSelected(0);
	}

	public void setIgnoreCase(boolean flag)
	{
		optionGroup.setSelectedIndex(0, flag);
	}

	// The number of matches replaced so far; -1 before any.
	public void setMatchCount(int count)
	{
		// Any negative count blanks the item rather than showing a number.
		countItem.setText(count < 0 ? "" : Integer.toString(count));
	}
}
