/*
 * Runnable task that says whether it can start and takes a command listener.
 */
package app.ui2;

import javax.microedition.lcdui.CommandListener;

public interface CancellableTask extends Runnable
{
	public boolean canRun();
	public void setCommandListener(CommandListener me);
}
