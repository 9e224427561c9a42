package app.ui2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import app.ui.AppContext;

/**
 * CanvasScreen objects are pushed onto one ScreenStack that is shown as a single Displayable; any
 * other object is set on the Display directly.
 */
public final class ScreenNavigator implements CommandListener
{
	private Display display;
	private ScreenStack history;
	private boolean showingHistory;
	private Object pendingScreen;
	private Object[] sessions = new Object[8];
	private int current;
	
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
		if(o instanceof CanvasScreen)
		{
			CanvasScreen g = (CanvasScreen)o;
			history.push(g);
			
			// setCurrent is skipped while the stack is already current, so pushing alone changes
			// the top screen.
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
		// task must be a CanvasScreen or a Displayable, since show casts anything else to
		// Displayable.
		show(task);
		
		if(task.canRun())
		{
			// use onFinished after task finish
			pendingScreen = onFinished;
			// Any command then shows onFinished once; a null onFinished shows nothing.
			task.setCommandListener(this);
			new Thread(task).start();
		}
	}
	
	public final void runTask(CancellableTask task, Object onFinished, int slot)
	{
		current = slot;
		runTask(task, onFinished);
	}
	
	// Shows a screen in the given session slot (the browser's slot is 0).
	public final void showAt(Object o, int slot)
	{
		current = slot;
		show(o);
	}
	
	public final int currentIndex()
	{
		return current;
	}
	
	// A free session slot for a viewer.
	public final int nextId()
	{
		// Slot 0 belongs to the browser. When every slot is taken, the last slot is returned and
		// attach overwrites it.
		for(int i = 1; i < sessions.length; i++)
			if(sessions[i] == null)
				return i;
		return sessions.length - 1;
	}
	
	// Puts a viewer in its slot and shows it.
	public final void attach(Object screen, int slot)
	{
		sessions[slot] = screen;
		showAt(screen, slot);
	}
	
	public final void activate(int slot)
	{
		current = slot;
	}
	
	public final void detach(int slot)
	{
		sessions[slot] = null;
	}
	
	// Leaves the viewer running and goes back to the browser.
	public final void back()
	{
		showAt(AppContext.browser, 0);
	}
	
	// Closes the viewer of the current slot and goes back to the browser.
	public final void closeCurrent()
	{
		// back resets current to 0, so this slot has to be cleared first.
		sessions[current] = null;
		back();
	}
	
	public final Object getCurrent()
	{
		// While the stack is on display, its top screen is the visible one.
		if(showingHistory)
			return history.top();
		else
			return display.getCurrent();
	}
}
