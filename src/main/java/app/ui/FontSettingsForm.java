/*
 * Lets the user pick a font's size, face and styles in three choice groups, and converts between
 * those choices and an lcdui Font. Callers load the form from a font with setFromFont and read the
 * result with buildFont. The OK and Back commands go to the listener passed in, which decides what
 * follows.
 */
package app.ui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

final class FontSettingsForm
	extends Form
{
	private ChoiceGroup sizeGroup;
	private ChoiceGroup faceGroup;
	private ChoiceGroup styleGroup;

	public FontSettingsForm(CommandListener listener)
	{
		super(Strings.text[182]);

		sizeGroup = new ChoiceGroup(Strings.text[46], ChoiceGroup.EXCLUSIVE);
		sizeGroup.append(Strings.text[189], null);
		sizeGroup.append(Strings.text[190], null);
		sizeGroup.append(Strings.text[191], null);

		faceGroup = new ChoiceGroup(Strings.text[192], ChoiceGroup.EXCLUSIVE);
		faceGroup.append(Strings.text[196], null);
		faceGroup.append(Strings.text[197], null);
		faceGroup.append(Strings.text[198], null);

		// MULTIPLE lets several styles be combined; entries 0, 1 and 2 are read as bold, italic
		// and underlined.
		styleGroup = new ChoiceGroup(Strings.text[193], ChoiceGroup.MULTIPLE);
		styleGroup.append(Strings.text[194], null);
		styleGroup.append(Strings.text[195], null);
		styleGroup.append(Strings.text[199], null);

		append(sizeGroup);
		append(faceGroup);
		append(styleGroup);

		addCommand
		 (new Command
		   (Strings.text[40],
		    Command.OK, 1));
		addCommand
		 (new Command
		   (Strings.text[13],
		    Command.BACK, 2));
		// The form handles no commands itself.
		setCommandListener(listener);
	}

	public void setFromFont(Font font)
	{
		// A size or face that matches none of the cases leaves the earlier selection in place.
		switch (font.getSize())
		{
		case Font.SIZE_SMALL:
			sizeGroup.setSelectedIndex(0, true);
			break;
		case Font.SIZE_MEDIUM:
			sizeGroup.setSelectedIndex(1, true);
			break;
		case Font.SIZE_LARGE:
			sizeGroup.setSelectedIndex(2, true);
		}

		switch (font.getFace())
		{
		case Font.FACE_MONOSPACE:
			faceGroup.setSelectedIndex(0, true);
			break;
		case Font.FACE_PROPORTIONAL:
			faceGroup.setSelectedIndex(1, true);
			break;
		case Font.FACE_SYSTEM:
			faceGroup.setSelectedIndex(2, true);
		}

		// Each style entry is set or cleared, so no earlier style choice carries over.
		styleGroup.setSelectedIndex(0, font.isBold());
		styleGroup.setSelectedIndex(1, font.isItalic());
		styleGroup.setSelectedIndex(2, font.isUnderlined());
	}

	public Font buildFont()
	{
		int face;
		switch (faceGroup.getSelectedIndex())
		{
		case 0:
			face = Font.FACE_MONOSPACE;
			break;
		case 1:
			face = Font.FACE_PROPORTIONAL;
			break;
		case 2:
			face = Font.FACE_SYSTEM;
			break;
		// With nothing selected, getSelectedIndex returns -1 and the system face is used; size
		// falls back to medium the same way.
		default:
			face = Font.FACE_SYSTEM;
		}
		int style = Font.STYLE_PLAIN;
		if (styleGroup.isSelected(0))
			style = Font.STYLE_BOLD;
		if (styleGroup.isSelected(1))
			style |= Font.STYLE_ITALIC;
		if (styleGroup.isSelected(2))
			style |= Font.STYLE_UNDERLINED;
		int size;
		switch (sizeGroup.getSelectedIndex())
		{
		case 0:
			size = Font.SIZE_SMALL;
			break;
		case 1:
			size = Font.SIZE_MEDIUM;
			break;
		case 2:
			size = Font.SIZE_LARGE;
			break;
		default:
			size = Font.SIZE_MEDIUM;
		}
		return Font.getFont(face, style, size);
	}
}
