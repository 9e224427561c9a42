/*
 * Maps numeric action ids to what the file browser does, for both menu choices and bound keys. A
 * single switch in perform calls the browser, opens forms through the shared navigator, or changes
 * favourites in Config. Forms receive target(), so they return to the screen that opened the menu.
 * Ids not in the switch do nothing.
 */
package app.ui;

import app.events.BaseCanvas;
import app.ui2.MainMenu;

/**
 * Runs the browser's actions, chosen from the menu or bound to a key (KeyMap, KeyBindingCanvas).
 */
public final class BrowserActions implements KeyListener {
    private MainMenu menu;

    public BrowserActions(MainMenu menu) {
        this.menu = menu;
    }

    // The screen that forms go back to: the browser, or the menu itself when no screen opened it.
    private Object target() {
        // menu.index holds the screen the menu was opened from, if any.
        return menu.index != null ? menu.index : menu;
    }

    // Path of the highlighted entry.
    private static String selectedPath() {
        // Reads the shared browser's highlighted item, so it depends on the browser existing.
        return AppContext.browser.itemAt(AppContext.browser.selectedIndex).getPath();
    }

    public void perform(int actionId) {
        FileBrowser browser = AppContext.browser;
        switch (actionId) {
            case 2:
                browser.showMenu();
                return;
            case 3:
                AppContext.midlet.destroyApp(true);
                return;
            case 10:
                browser.activate();
                return;
            case 13:
                browser.goUp();
                return;
            case 88:
                browser.exitMarkMode();
                return;
            case 131:
                browser.moveSelection(BaseCanvas.leftKey);
                return;
            case 132:
                browser.moveSelection(BaseCanvas.rightKey);
                return;
            case 133:
                browser.moveSelection(BaseCanvas.upKey);
                return;
            case 134:
                browser.moveSelection(BaseCanvas.downKey);
                return;
            case 148:
                // The browser is repainted right after the flip so the new mode shows.
                browser.setFullScreen(!browser.fullScreen);
                browser.requestRepaint();
                return;
            case 179:
                browser.toggleMark();
                return;
            case 150:
                // The return target is stored in the menu before the key binding screen opens.
                AppContext.menu.index = target();
                new KeyBindingCanvas().show();
                return;
            case 171:
                AppContext.navigator.show(new ThemeForm());
                return;
            case 38:
                AppContext.navigator.show(new SettingsForm(target()));
                return;
            case 178:
                AppContext.errorLog.show();
                return;
            case 81:
                // From the buffer itself there is nothing to switch to; Back still leads to where it was opened.
                if (!"buf:/".equals(AppContext.currentPath)) {
                    browser.switchToBuffer();
                }
                return;
            case 173:
                // The marked entries, or else the highlighted one.
                if (browser.markCount > 0) {
                    // The scan starts at index 1, so the entry at index 0 is never loaded.
                    for (int i = 1; i < browser.items.size(); i++) {
                        if (browser.itemAt(i).isSelected()) {
                            JarReader.load(browser.itemAt(i).getPath(), false);
                        }
                    }
                    // Mark mode ends once every marked entry has been loaded.
                    browser.exitMarkMode();
                } else {
                    JarReader.load(selectedPath(), false);
                }
                return;
            case 175:
                Config.addFavorite(selectedPath());
                return;
            case 176:
                Config.removeFavorite(selectedPath());
                // The listing is rebuilt with the remembered name after the favourite is removed.
                browser.refresh(AppContext.selectedName);
                return;
            case 181:
                // The root list is not a folder, so the search starts from the highlighted entry's
                // path instead.
                AppContext.rootPath = AppContext.currentPath == null || AppContext.currentPath.length() == 0
                        ? selectedPath() : AppContext.currentPath;
                AppContext.navigator.show(new FileSearchForm(target()));
                return;
            case 185:
                try {
                    // Opening the file can fail; the error is logged under code 85 and no form
                    // opens.
                    AppContext.navigator.show(new ChecksumForm(FileUtil.openInput(selectedPath()), target()));
                } catch (Exception e) {
                    AppContext.reportError(85, e);
                }
                return;
            case 111:
                AppContext.navigator.show(new ExportForm(target(), true));
                return;
            case 244:
                AppContext.navigator.show(new ExportForm(target(), false));
                return;
            case 177:
                AppContext.navigator.show(new RenameForm(target()));
                return;
        }
    }
}
