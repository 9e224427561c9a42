/*
 * Collects error messages in one growing text item and brings itself to the front on each new
 * error. It remembers the screen it covered so that Return can go back there and clear the log;
 * with no screen to return to, Return ends the midlet through destroyApp, as Exit does.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ErrorLogForm
	extends Form
	implements CommandListener
{
	private Object previousScreen;
	private StringItem logText;
	/**
	 * Static, so every instance shares these two commands.
	 */
	private static Command returnCommand =
		new Command("Return", Command.BACK, 1);
	private static Command exitCommand =
		new Command("Exit", Command.EXIT, 2);

	public ErrorLogForm()
	{
		super("Error log");

		previousScreen = null;
		logText = new StringItem("", "");
		append(logText);

		addCommand(returnCommand);
		addCommand(exitCommand);
		setCommandListener(this);
	}

	public void appendError(String message)
	{
		// A blank line follows each message.
		logText.setText(logText.getText() + message + "\n\n");
		show();
	}

	// Shows the log; Return goes back to the screen shown before.
	public void show()
	{
		// Only a screen other than the log itself is recorded, so several errors in a row keep the
		// first return target.
		if (AppContext.navigator.getCurrent() != this)
			previousScreen = AppContext.navigator.getCurrent();
		AppContext.navigator.show(this);
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == returnCommand)
		{
			// The log is cleared before leaving, so a later error starts fresh.
			logText.setText("");
			if (previousScreen != null)
				AppContext.navigator.show(previousScreen);
			else
			{
				AppContext.midlet.destroyApp(false);
			}
		}
		else if (c == exitCommand)
			AppContext.midlet.destroyApp(true);
	}
}
