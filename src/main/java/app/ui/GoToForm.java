/*
 * Asks for a jump target either as a percentage on a 0 to 100 gauge or as a number typed into a
 * numeric field. The OK and Back commands go to the caller's listener, which reads the values
 * through getProgress and getInputInt.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

final class GoToForm
	extends Form
	implements ItemStateListener
{
	private Gauge progressGauge;
	private TextField inputField;

	public GoToForm(CommandListener listener)
	{
		super(Strings.text[169]);

		// The gauge is interactive with a maximum of 100, so its value can be read directly as a
		// percent.
		progressGauge = new Gauge("0%", true, 100, 0);
		inputField = new TextField(Strings.text[237], "", 20, TextField.NUMERIC);

		append(progressGauge);
		append(inputField);

		addCommand
		 (new Command
		   (Strings.text[40],
		    Command.OK, 1));
		addCommand
		 (new Command
		   (Strings.text[13],
		    Command.BACK, 2));
		setCommandListener(listener);
		setItemStateListener(this);
	}

	public int getProgress()
	{
		return progressGauge.getValue();
	}

	public int getInputInt()
	{
		try
		{
			// Empty text, or a number too large for an int, yields 0.
			return Integer.parseInt(inputField.getString());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public void setProgress(int progress)
	{
		progressGauge.setValue(progress);
		progressGauge.setLabel(Integer.toString(progress) + "%");
		// Setting the progress also clears any typed number.
		inputField.setString("");
	}

	public void itemStateChanged(Item i)
	{
		// Keeps the label in step with the gauge as the user moves it.
		progressGauge.setLabel
		 (Integer.toString(progressGauge.getValue()) + "%");
	}
}
