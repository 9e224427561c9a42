package app.ui2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ScreenNavigator implements CommandListener
{
	private Display display;
	private ScreenStack history;
	private boolean showingHistory;
	private Object pendingScreen;
	
	public ScreenNavigator(Display display)
	{
		this.display = display;
		this.history = new ScreenStack();
		this.showingHistory = false;
	}
	
	public final void commandAction(Command c, Displayable d)
	{
		// show the screen queued by runTask, if any
		
		if(pendingScreen != null)
		{
			show(pendingScreen);
			pendingScreen = null;
		}
	}
	
	public final ScreenStack getHistory()
	{
		return history;
	}
	
	public final void show(Object o)
	{
		if(o instanceof Game)
		{
			Game g = (Game)o;
			history.push(g);
			
			if(!showingHistory)
			{
				display.setCurrent(history);
				showingHistory = true;
			}
		}
		else
		{
			display.setCurrent((Displayable)o);
			showingHistory = false;
		}
	}
	
	public final void runTask(CancellableTask task, Object onFinished)
	{
		show(task);
		
		if(task.canRun())
		{
			// use onFinished after task finish
			pendingScreen = onFinished;
			task.setCommandListener(this);
			new Thread(task).start();
		}
	}
	
	public final Object getCurrent()
	{
		if(showingHistory)
			return history.top();
		else
			return display.getCurrent();
	}
}
