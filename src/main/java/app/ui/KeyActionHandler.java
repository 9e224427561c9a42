/*
 * Runs editor actions for the key codes passed to perform, after first asking the host menu to
 * restore the display. A code acts only while the editor is the current screen, and unlisted codes
 * do nothing. Several actions are guarded: saving needs history, ending a selection needs a
 * file-backed document, and back or forward needs a place to go.
 */
package app.ui;

public final class KeyActionHandler
	implements KeyListener
{
	private KeypadMenu host;

	public KeyActionHandler(KeypadMenu host)
	{
		this.host = host;
	}

	public void perform(int keyCode)
	{
		host.restoreDisplay();

		// This is checked after restoreDisplay, so the test sees the screen that is in front now.
		if (AppContext.navigator.getCurrent() == AppContext.editor)
			switch (keyCode)
			{
			case 20:
				if (AppContext.editor.hasHistory())
					AppContext.editor.saveDocument();
				break;
			case 169:
				AppContext.editor.showScrollForm();
				break;
			case 180:
				if (AppContext.editor.isFileBacked())
					AppContext.editor.endSelection();
				break;
			case 182:
			{
				EditorScreen editor = AppContext.editor;
				// The font form is filled from the editor's current font before it is shown.
				editor.fontForm.setFromFont(editor.font);
				AppContext.navigator.show(editor.fontForm);
				break;
			}
			case 183:
				AppContext.editor.showEncodingForm();
				break;
			case 227:
				try
				{
					// Exceptions from showing null are dropped, so this key cannot abort perform.
					AppContext.navigator.show(null);
				}
				catch (Exception e) { }
				break;
			case 229:
				AppContext.editor.saveAs();
				break;
			case 231:
				if (AppContext.editor.canGoBack())
					AppContext.editor.goBack();
				break;
			case 232:
				if (AppContext.editor.canGoForward())
					AppContext.editor.goForward();
				break;
			case 233:
				AppContext.editor.showSearchForm();
				break;
			case 234:
				AppContext.editor.findNext(false);
				break;
			case 242:
				AppContext.editor.rewindToStart();
				break;
			case 243:
				AppContext.editor.scrollToEnd();
				break;
			}
	}
}
