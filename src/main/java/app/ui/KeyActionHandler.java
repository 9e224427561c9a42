package app.ui;

public final class KeyActionHandler
	implements Listener
{
	private KeypadMenu host;

	public KeyActionHandler(KeypadMenu host)
	{
		this.host = host;
	}

	public void handleKey(int keyCode)
	{
		host.restoreDisplay();

		if (AppController.navigator.getCurrent() == AppController.editor)
			switch (keyCode)
			{
			case 20:
				if (AppController.editor.hasHistory())
					AppController.editor.saveDocument();
				break;
			case 169:
				AppController.editor.showScrollForm();
				break;
			case 180:
				if (AppController.editor.isFileBacked())
					AppController.editor.endSelection();
				break;
			case 182:
			{
				EditorScreen editor = AppController.editor;
				editor.searchForm.setFromFont(editor.font);
				AppController.navigator.show(editor.searchForm);
				break;
			}
			case 183:
				AppController.editor.showEncodingForm();
				break;
			case 227:
				try
				{
					AppController.navigator.show(null);
				}
				catch (Exception e) { }
				break;
			case 229:
				AppController.editor.saveAs();
				break;
			case 231:
				if (AppController.editor.canGoBack())
					AppController.editor.goBack();
				break;
			case 232:
				if (AppController.editor.canGoForward())
					AppController.editor.goForward();
				break;
			case 233:
				AppController.editor.startSearch();
				break;
			case 234:
				AppController.editor.findNext(false);
				break;
			case 242:
				AppController.editor.rewindToStart();
				break;
			case 243:
				AppController.editor.scrollToEnd();
				break;
			}
	}
}
