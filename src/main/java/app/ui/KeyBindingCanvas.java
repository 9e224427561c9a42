/*
 * Lists 34 bindable keys, each beside the label of the action it is assigned, in a scrolling list
 * with a proportional scrollbar. Up and down move the selection with wrap-around and keep it
 * centered. Fire or presetA paints the screen into an image, hands that image to the shared menu
 * as its background, sets this canvas as the menu's player and index, and shows the menu. perform
 * writes a chosen code into the selected row. presetC or presetB restores the saved player,
 * returns to the saved screen and rereads menuKey. The static keyCodes table is shared by every
 * instance.
 */
package app.ui;

import app.events.BaseCanvas;
import app.events.FontWidthCache;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeyBindingCanvas extends BaseCanvas implements KeyListener {
    private KeyListener previous;
    private Font smallFont;
    private Font defaultFont;
    private int width;
    private int height;
    private String[] keyNames;
    /**
     * Screen to return to, taken from AppContext.menu.index in show.
     */
    private Object savedTarget = null;
    private int lineHeight;
    private int defaultFontHeight;
    private int selectedIndex;
    private int scrollTop;
    private int visibleRows;
    private int topBarHeight;
    private int bottomBarHeight;
    private int colWidth;
    private Image buffer;
    /**
     * Key that findMenuKey finds for the action code in row 10; it stays -1 until a match is
     * found.
     */
    public static int menuKey = -1;
    /**
     * Action code for each row, parallel to keyNames, with -1 meaning unassigned. Because the
     * table is static, changes made through perform apply to every instance.
     */
    public static int[] keyCodes;
    /**
     * String-table indexes that name rows 0 to 10.
     */
    private static int[] displayIndexes;

    static {
        // Default action for each row; row 16 and rows 19 onward start unassigned.
        int[] codes = new int[34];
        codes[0] = 2;
        codes[1] = 13;
        codes[2] = 88;
        codes[3] = 13;
        codes[4] = 13;
        codes[5] = 88;
        codes[6] = 133;
        codes[7] = 134;
        codes[8] = 131;
        codes[9] = 132;
        codes[10] = 10;
        codes[11] = 179;
        codes[12] = 148;
        codes[13] = 173;
        codes[14] = 176;
        codes[15] = 175;
        codes[16] = -1;
        codes[17] = 178;
        codes[18] = 177;
        codes[19] = -1;
        codes[20] = -1;
        codes[21] = -1;
        codes[22] = -1;
        codes[23] = -1;
        codes[24] = -1;
        codes[25] = -1;
        codes[26] = -1;
        codes[27] = -1;
        codes[28] = -1;
        codes[29] = -1;
        codes[30] = -1;
        codes[31] = -1;
        codes[32] = -1;
        codes[33] = -1;
        keyCodes = codes;
        int[] indexes = new int[11];
        indexes[0] = 126;
        indexes[1] = 127;
        indexes[2] = 129;
        indexes[3] = 130;
        indexes[4] = 158;
        indexes[5] = 159;
        indexes[6] = 124;
        indexes[7] = 125;
        indexes[8] = 122;
        indexes[9] = 123;
        indexes[10] = 128;
        displayIndexes = indexes;
    }

    public KeyBindingCanvas() {
        this.setFullScreen(true);
        this.width = this.screenWidth();
        this.height = this.screenHeight();
        this.defaultFont = Font.getDefaultFont();
        this.smallFont = Font.getFont(0, 0, 8);
        FontWidthCache.getInstance(this.smallFont);
        // Row names: rows 0..10 come from the string table, 11 and 12 are "*" and "#", 13..22 are
        // the digits 0..9, 23 is "#+", and 24..33 are the digits each followed by "+".
        this.keyNames = new String[keyCodes.length];
        for (int i = 0; i < displayIndexes.length; ++i) {
            this.keyNames[i] = Strings.text[displayIndexes[i]];
        }
        this.keyNames[11] = "*";
        this.keyNames[12] = "#";
        this.keyNames[23] = "#+";
        for (int i = 0; i < 10; ++i) {
            this.keyNames[i + 13] = String.valueOf(i);
            this.keyNames[i + 24] = new StringBuffer().append(this.keyNames[i + 13]).append("+").toString();
        }
        this.selectedIndex = 0;
        this.scrollTop = 0;
        // Width of each bottom-bar column, used to center its label, after keeping one and a half
        // icon widths free.
        this.colWidth = (this.width - UiStyle.iconWidth * 3 / 2) / 2;
        this.lineHeight = this.smallFont.getHeight();
        this.defaultFontHeight = this.defaultFont.getHeight();
        this.topBarHeight = Math.max(UiStyle.iconHeight + 2, this.defaultFontHeight + 2);
        this.bottomBarHeight = this.topBarHeight;
        // Example: a 320-pixel screen with 20-pixel bars and a 12-pixel small font gives 280 / 12
        // = 23 whole rows.
        this.visibleRows = (this.height - this.topBarHeight - this.bottomBarHeight) / this.lineHeight;
        // Off-screen copy of this screen, handed to the menu as its background.
        this.buffer = Image.createImage(this.width, this.height);
        findMenuKey();
    }

    // Rows of the key map hold action/key pairs starting at index 1.
    private static void findMenuKey() {
        // Stops at the first pair whose action equals row 10's code and copies the key that
        // follows it; if nothing matches, menuKey keeps its old value.
        boolean pending = true;
        for (int row = 0; row < KeyMap.bindings.length; ++row) {
            for (int col = 1; col < KeyMap.bindings[row].length; col += 2) {
                if (KeyMap.bindings[row][col] == keyCodes[10]) {
                    menuKey = KeyMap.bindings[row][col + 1];
                    pending = false;
                    break;
                }
            }
            if (!pending) break;
        }
    }

    protected final void paint(Graphics graphics) {
        if (Config.simpleMode) {
            graphics.setColor(Palette.back1);
            graphics.fillRect(0, 0, this.width, this.height);
        } else {
            UiStyle.fillGradient(graphics, Palette.back1, Palette.back2, 0, 0, this.width, this.height);
        }
        graphics.setColor(Palette.fore);
        graphics.setFont(this.defaultFont);
        graphics.drawLine(0, this.topBarHeight - 1, this.width, this.topBarHeight - 1);
        graphics.drawLine(0, this.height - this.bottomBarHeight, this.width, this.height - this.bottomBarHeight);
        // Centers the two bottom labels in the left and right columns.
        graphics.drawString(Strings.text[10], this.colWidth / 2, this.height - this.bottomBarHeight + (this.bottomBarHeight - this.defaultFontHeight) / 2, 17);
        graphics.drawString(Strings.text[13], this.width - this.colWidth / 2 - 1, this.height - this.bottomBarHeight + (this.bottomBarHeight - this.defaultFontHeight) / 2, 17);
        UiStyle.drawIcon(graphics, 34, 1, (this.topBarHeight - UiStyle.iconHeight) / 2);
        graphics.drawString(Strings.text[150], UiStyle.iconWidth + 3, (this.topBarHeight - this.defaultFontHeight) / 2, 20);
        graphics.setFont(this.smallFont);
        // The clip keeps rows inside the list area and clear of the 3-pixel scrollbar strip on the
        // right.
        graphics.setClip(0, this.topBarHeight, this.width - 3, this.height - this.topBarHeight - this.bottomBarHeight);
        for (int row = this.scrollTop; row < keyCodes.length && row < this.scrollTop + this.visibleRows; ++row) {
            if (row == this.selectedIndex) {
                if (Config.simpleMode) {
                    graphics.setColor(Palette.selBack1);
                    graphics.fillRect(0, this.topBarHeight + (row - this.scrollTop) * this.lineHeight, this.width, 1 + this.lineHeight);
                } else {
                    UiStyle.fillSelection(graphics, Palette.selBack1, Palette.selBack2, 0, this.topBarHeight + (row - this.scrollTop) * this.lineHeight, this.width, 1 + this.lineHeight);
                }
                graphics.setColor(Palette.selFore);
            } else {
                graphics.setColor(Palette.fore);
            }
            int code;
            // Unassigned rows show string 149, which perform turns back into -1.
            if ((code = keyCodes[row]) < 0) {
                code = 149;
            }
            graphics.drawString(new StringBuffer().append(this.keyNames[row]).append(": ").append(Strings.text[code]).toString(), 1, this.topBarHeight + (row - this.scrollTop) * this.lineHeight, 20);
        }
        graphics.setClip(0, 0, this.width, this.height);
        graphics.setColor(Palette.fore);
        graphics.drawLine(this.width - 2, this.topBarHeight, this.width - 2, this.height - this.bottomBarHeight);
        // The scrollbar thumb is proportional. With an area of 280, 34 rows, 23 visible and
        // scrollTop 11, its top is 20 + 3080 / 34 = 110 and its height 6440 / 34 = 189.
        int barTop = this.topBarHeight + (this.height - this.topBarHeight - this.bottomBarHeight) * this.scrollTop / keyCodes.length;
        int barHeight;
        // Caps the thumb at the area height when visibleRows exceeds the row count.
        if ((barHeight = (this.height - this.topBarHeight - this.bottomBarHeight) * this.visibleRows / keyCodes.length) > this.height - this.topBarHeight - this.bottomBarHeight) {
            barHeight = this.height - this.topBarHeight - this.bottomBarHeight;
        }
        graphics.drawLine(this.width - 1, barTop, this.width - 1, barTop + barHeight);
        graphics.drawLine(this.width - 3, barTop, this.width - 3, barTop + barHeight);
    }

    public final void show() {
        // Saves the menu's current player and index so that presetC or presetB can restore them
        // when leaving.
        this.previous = AppContext.menu.player;
        this.savedTarget = AppContext.menu.index;
        AppContext.navigator.show(this);
    }

    public final void keyPressed(int key) {
        if (key == downKey) {
            // Up and down wrap around all 34 rows.
            this.selectedIndex = (this.selectedIndex + 1) % keyCodes.length;
        } else if (key == upKey) {
            this.selectedIndex = (this.selectedIndex + keyCodes.length - 1) % keyCodes.length;
        } else if (key == fireKey || key == presetA) {
            // Paints into the buffer first so the menu can draw this screen behind itself, then
            // makes this canvas the menu's player and index before showing the menu.
            this.paint(this.buffer.getGraphics());
            AppContext.menu.background = this.buffer;
            AppContext.menu.player = this;
            AppContext.menu.index = this;
            AppContext.menu.jumpTo(256);
            AppContext.navigator.show(AppContext.menu);
            return;
        } else if (key == presetC || key == presetB) {
            // Leaving restores the previous player, returns to the saved screen if there is one,
            // and rereads menuKey because row 10 may have changed.
            AppContext.menu.player = this.previous;
            if (this.savedTarget != null) {
                AppContext.navigator.show(this.savedTarget);
            }
            findMenuKey();
            return;
        }
        // Keeps the selection centered where possible. Row 30 with 23 visible rows gives 19, and
        // since 19 + 23 > 34 it is pulled back to 11.
        this.scrollTop = this.selectedIndex - this.visibleRows / 2;
        if (this.scrollTop < 0) {
            this.scrollTop = 0;
        } else if (this.scrollTop + this.visibleRows > keyCodes.length) {
            this.scrollTop = Math.max(0, keyCodes.length - this.visibleRows);
        }
        requestRepaint();
    }

    public final void perform(int code) {
        // 149, the label paint shows for an unassigned row, is stored as -1.
        if (code == 149) {
            code = -1;
        }
        // Writes into the shared static table at the selected row, then asks the menu to rebuild
        // its title.
        keyCodes[this.selectedIndex] = code;
        AppContext.menu.prepareTitle();
    }
}
