package app.ui2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.events.BaseCanvas;
import app.ui.AppContext;
import app.ui.Config;
import app.ui.BrowserActions;
import app.ui.KeyListener;
import app.ui.KeyMap;
import app.ui.Palette;
import app.ui.Strings;
import app.ui.UiStyle;

/**
 * The browser menu: the actions of one pane of KeyMap (0-6, chosen by the browser's context), or all
 * actions (pane 256) for the key-bindings editor. The chosen action goes to the player after the
 * screen in index is shown again.
 */
public final class MainMenu extends BaseCanvas {
    /** Drawn behind the menu: a snapshot of the screen that opened it. */
    public Image background;
    /** The screen that opened the menu; shown again on leaving it. */
    public Object index;
    /** Runs the chosen action. */
    public KeyListener player;

    private int pane;
    private int[] actions;
    private int[] icons;
    private int count;
    private int selected;
    private int scrollTop;
    private String title;
    private int width, height, rowHeight, barHeight, visibleRows;
    private Font font;

    public MainMenu() {
        // Full screen is set before measuring, because the canvas size depends on the mode.
        setFullScreen(true);
        width = screenWidth();
        height = screenHeight();
        font = Font.getDefaultFont();
        rowHeight = Math.max(UiStyle.iconHeight, font.getHeight()) + 2;
        barHeight = rowHeight;
        // The rows fit between the title bar and the soft-key bar. Example: height 200, rowHeight
        // 20 gives (200 - 40) / 20 = 8 rows.
        visibleRows = (height - 2 * barHeight) / rowHeight;
        player = new BrowserActions(this);
        jumpTo(0);
    }

    /** Shows the actions of a pane; 256 = every action once, with "(none)" first. */
    public void jumpTo(int pane) {
        this.pane = pane;
        // An upper bound: one slot per action pair plus "(none)". Duplicates are skipped, so count
        // can end up smaller.
        int total = 1;
        for (int row = 0; row < KeyMap.bindings.length; row++) {
            total += KeyMap.bindings[row].length / 2;
        }
        actions = new int[total];
        icons = new int[total];
        count = 0;
        if (pane == 256) {
            // Entry 0 is the "(none)" action, with label 149 and icon -1.
            actions[0] = 149;
            icons[0] = -1;
            count = 1;
            for (int row = 0; row < KeyMap.bindings.length; row++) {
                add(row);
            }
        } else {
            // Any pane other than 256 must be a row index of KeyMap.bindings.
            add(pane);
        }
        selected = 0;
        scrollTop = 0;
        prepareTitle();
    }

    // Adds the actions of a KeyMap row that are not listed yet.
    private void add(int row) {
        int[] binding = KeyMap.bindings[row];
        // A row holds the pane icon at 0 (drawn in the title), then action and icon pairs: {icon,
        // a1, i1, a2, i2, ...}.
        for (int col = 1; col < binding.length; col += 2) {
            int i = 0;
            // If an action appears in several rows, its first icon is kept.
            while (i < count && actions[i] != binding[col]) {
                i++;
            }
            if (i == count) {
                actions[count] = binding[col];
                icons[count++] = binding[col + 1];
            }
        }
    }

    /** Sets the title: what the actions apply to, or "Keys" when picking an action for a key. */
    public void prepareTitle() {
        if (pane == 256) {
            title = Strings.text[150];
        } else if (pane == 0 || pane == 6 || AppContext.selectedName == null) {
            title = Strings.text[2];
        } else {
            title = AppContext.selectedName;
        }
        requestRepaint();
    }

    protected void paint(Graphics g) {
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else if (Config.simpleMode) {
            g.setColor(Palette.back1);
            g.fillRect(0, 0, width, height);
        } else {
            UiStyle.fillGradient(g, Palette.back1, Palette.back2, 0, 0, width, height);
        }
        int rows = Math.min(count, visibleRows);
        // The menu sits at the bottom. Example: height 200, bars 20, 3 rows gives top = 200 - 20 -
        // 60 - 20 = 100.
        int top = height - barHeight - rows * rowHeight - barHeight;
        g.setFont(font);
        // Title bar, rows, soft keys.
        g.setColor(Palette.back2);
        g.fillRect(0, top, width, barHeight);
        g.setColor(Palette.back1);
        g.fillRect(0, top + barHeight, width, height - top - barHeight);
        g.setColor(Palette.borderColor);
        g.drawRect(0, top, width - 1, height - top - 1);
        g.drawLine(0, height - barHeight, width, height - barHeight);
        g.setColor(Palette.fore);
        // Pane 256 has no row, so it takes the fixed icon 34.
        UiStyle.drawIcon(g, pane < KeyMap.bindings.length ? KeyMap.bindings[pane][0] : 34, 1, top + 1);
        g.drawString(title, UiStyle.iconWidth + 3, top + 1, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < rows; i++) {
            int item = scrollTop + i;
            int y = top + barHeight + i * rowHeight;
            if (item == selected) {
                if (Config.simpleMode) {
                    g.setColor(Palette.selBack1);
                    g.fillRect(1, y, width - 2, rowHeight);
                } else {
                    UiStyle.fillSelection(g, Palette.selBack1, Palette.selBack2, 1, y, width - 2, rowHeight);
                }
                g.setColor(Palette.selFore);
            } else {
                g.setColor(Palette.fore);
            }
            UiStyle.drawIcon(g, icons[item], 2, y + 1);
            g.drawString(Strings.text[actions[item]], UiStyle.iconWidth + 4, y + 1, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(Palette.fore);
        g.drawString(Strings.text[10], 2, height - barHeight + 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(Strings.text[13], width - 2, height - barHeight + 1, Graphics.RIGHT | Graphics.TOP);
    }

    public void keyPressed(int keyCode) {
        if (keyCode == upKey) {
            // Up and down wrap around, which needs count > 0. With count 5, up from 0 gives 4.
            selected = (selected + count - 1) % count;
        } else if (keyCode == downKey) {
            selected = (selected + 1) % count;
        } else if (keyCode == leftKey) {
            // Left and right move a page of visibleRows and stop at the ends instead of wrapping.
            selected = Math.max(0, selected - visibleRows);
        } else if (keyCode == rightKey) {
            selected = Math.min(count - 1, selected + visibleRows);
        } else if (keyCode == fireKey || keyCode == presetA) {
            choose();
            return;
        } else if (keyCode == presetB || keyCode == presetC) {
            close();
            return;
        } else {
            return;
        }
        // Scrolls only as far as needed to keep the selection visible.
        if (selected < scrollTop) {
            scrollTop = selected;
        } else if (selected >= scrollTop + visibleRows) {
            scrollTop = selected - visibleRows + 1;
        }
        requestRepaint();
    }

    public void keyRepeated(int keyCode) {
        // Only up and down repeat, so holding fire or a paging key acts just once.
        if (keyCode == upKey || keyCode == downKey) {
            keyPressed(keyCode);
        }
    }

    // Goes back to the screen that opened the menu; from the splash screen, on to the browser.
    private void close() {
        if (index != null) {
            AppContext.navigator.show(index);
        } else {
            // With no screen to return to (opened from the splash screen), this goes on to the
            // browser.
            AppContext.launch();
        }
    }

    private void choose() {
        if (index != null) {
            // The opening screen is shown before the action runs, so the action finds it current.
            AppContext.navigator.show(index);
        }
        player.perform(actions[selected]);
    }
}
