/*
 * Full-screen popup menu drawn over an optional background image. It shows a column of headers,
 * each opening a submenu of items from itemLabels, with each item's quick key from choiceCodes
 * shown at the right. reset sets which items are enabled from the editor's state, and it must run
 * before a submenu opens because selectedSet starts at -1 and is used to index choiceCodes. Keys
 * move the selection, open or close submenus, or pass the chosen item's label index to the
 * KeyActionHandler. Holding a valid key binds it to the selected item, and findKey performs the
 * item bound to a code.
 */
package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.events.BaseCanvas;
import app.events.FontWidthCache;

public final class KeypadMenu extends BaseCanvas {

	/** Return display object. */
	public Object returnDisplay;

	/** Background image. */
	public Image image;
	
	/** Command listener. */
	private KeyListener listener = null;

	/** Codes for using digit keys for navigation. */
	public static int[][][] choiceCodes = { {
			{ '*', '*' | 0x80000000, '0' | 0x80000000 },
			{ '5', '3' | 0x80000000, '9' | 0x80000000 },
			{ '3', '9', '0', '1' | 0x80000000,
					'7' | 0x80000000 }, { '1', '7' } } };

	/** Valid keys mapping. */
	private static boolean[][] digitAllowed = {
			{ true, false, true, true, false, true, false, true, false, true,
					false, true } };

	/** Text representation for options. */
	private static int[][] itemLabels = { { 104, 20, 229, 227 },
			{ 230, 180, 231, 232 },
			{ 181, 233, 234, 169, 242, 243 },
			{ 235, 182, 183 }, };

	/** Choice availability matrix. */
	private static boolean[][][] defaultEnabled = { { { false, false, true,
			true },
			{ false, false, false, false },
			{ false, true, true, true, true, true },
			{ false, true, false } } };

	/** Selected choice set. */
	private int selectedSet;

	/** Selected item row. */
	private int selectedRow;

	/** Selected item column. */
	private int selectedColumn;

	/** Screen width. */
	private int width;

	/** Main menu column width. */
	private int menuWidth;

	/** Main menu height. */
	private int rowHeight;

	/** Main menu x position. */
	private int menuX;

	/** Main menu y position. */
	private int menuY;

	/** Sub-menu column width. */
	private int subWidth;

	/** Sub-menu height. */
	private int subHeight;

	/** Sub-menu x position. */
	private int subX;

	/** Sub-menu y position. */
	private int subY;

	/** Screen height. */
	private int height;

	/** Font object. */
	private Font font;

	/** Font and item row heights. */
	private int fontHeight, itemHeight;

	/** Font metrics object. */
	private FontWidthCache textMetrics;

	/** Enabled/disabled options flags. */
	private boolean[][] enabledItems;

	/** Digit key hold count. */
	private int pressCount;

	/** Digit code selection prompt text buffer. */
	private static char[] charBuffer = new char[2];

	/**
	 * Main constructor.
	 */
	public KeypadMenu() {
		super();
		returnDisplay = null;
		image = null;
		selectedSet = -1;
		selectedRow = 0;
		selectedColumn = -1;
		setFullScreen(true);
		width = screenWidth();
		height = screenHeight();
		// Font.getFont(0, 0, 8) is the small plain system face. Because itemHeight equals
		// fontHeight, the (itemHeight - fontHeight) / 2 centring offset in paint is 0.
		font = Font.getFont(0, 0, 8);
		fontHeight = font.getHeight() + 1;
		textMetrics = FontWidthCache.getInstance(font);
		itemHeight = fontHeight;
		// measure the longest string in itemLabels, including the ">"
		int prefix = textMetrics.stringWidth("  0+");
		int suffix = textMetrics.stringWidth("  >");
		menuWidth = 0;
		for (int i = 0; i < itemLabels.length; ++i) {
			int w = textMetrics.stringWidth(Strings.text[itemLabels[i][0]])
					+ suffix;
			if (w > menuWidth) {
				menuWidth = w;
			}
		}
		// rowHeight covers every header row plus three pixels for the frame.
		menuWidth += 4;
		rowHeight = itemHeight * itemLabels.length + 3;
		menuX = menuY = 7;
		// measure the longest string in itemLabels[*][1..n]
		subWidth = 0;
		for (int i = 0; i < itemLabels.length; ++i) {
			for (int j = 1; j < itemLabels[i].length; ++j) {
				int w = textMetrics.stringWidth(Strings.text[itemLabels[i][j]])
						+ prefix;
				if (w > subWidth) {
					subWidth = w;
				}
			}
		}
		subWidth += 4;
		subHeight = -1;
		// The submenu normally overlaps the menu's right border by one pixel. If it would run off
		// screen it is placed flush with the right edge instead. For example, width 176, menuWidth
		// 60 and subWidth 120 give 7 + 60 + 120 = 187 > 176, so subX = 56.
		if (menuX + menuWidth + subWidth > width) {
			subX = width - subWidth;
		} else {
			subX = menuX + menuWidth - 1;
		}
		// mark all valid options as allowed
		enabledItems = new boolean[itemLabels.length][];
		for (int i = 0; i < itemLabels.length; ++i) {
			enabledItems[i] = new boolean[itemLabels[i].length];
			for (int j = 0; j < itemLabels[i].length; ++j) {
				enabledItems[i][j] = true;
			}
		}
		listener = new KeyActionHandler(this);
	}

	/**
	 * Sets the proper choice states.
	 */
	public final void reset(int selectedSet) {
		// Always uses set 0. Defaults are copied from defaultEnabled, then four items are taken
		// from the editor's state. Last, each header (column 0) is enabled only when at least one
		// of its items is, and keyPressed depends on that rule when it opens a submenu.
		this.selectedSet = 0;
		selectedRow = 0;
		selectedColumn = -1;
		for (int i = 0; i < itemLabels.length; ++i) {
			System.arraycopy(defaultEnabled[0][i], 0, enabledItems[i], 0,
					defaultEnabled[0][i].length);
		}
		enabledItems[0][1] = AppContext.editor.hasHistory();
		enabledItems[1][1] = AppContext.editor.isFileBacked();
		enabledItems[1][2] = AppContext.editor.canGoBack();
		enabledItems[1][3] = AppContext.editor.canGoForward();
		enabledItems[3][2] = true;
		for (int i = 0; i < enabledItems.length; ++i) {
			enabledItems[i][0] = false;

			for (int j = 1; j < enabledItems[i].length; ++j) {
				if (enabledItems[i][j]) {
					enabledItems[i][0] = true;
					break;
				}
			}
		}
	}

	/**
	 * Paints the menu.
	 *
	 * @param g
	 *            Graphics object
	 */
	public final void paint(Graphics g) {
		// Each header is drawn with a '>' at its right and is greyed when disabled. Only the
		// selected, enabled header gets the selection style that Config picks: outline, flat fill
		// or gradient.
		if (image != null) {
			g.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
		g.setColor(Palette.back1);
		if (Config.simpleMode) {
			g.fillRect(menuX, menuY, menuWidth, rowHeight);
		} else {
			UiStyle.fillGradient(g, Palette.back1, Palette.back2,
					menuX, menuY, menuWidth, rowHeight);
		}
		g.setColor(Palette.borderColor);
		g.drawRect(menuX, menuY, menuWidth - 1, rowHeight - 1);
		g.setFont(font);
		for (int i = 0; i < itemLabels.length; ++i) {
			if (enabledItems[i][0]) {
				if (i == selectedRow) {
					g.setColor(Palette.selBack1);
					if (Config.outlineSelection) {
						g.drawRect(menuX + 1, menuY + 1 + i * itemHeight,
								menuWidth - 3, itemHeight);
					} else if (Config.simpleMode) {
						g.fillRect(menuX + 1, menuY + 1 + i * itemHeight,
							menuWidth - 2, itemHeight + 1);
					} else {
						UiStyle.fillSelection(g, Palette.selBack1,
							Palette.selBack2, menuX + 1,
							menuY + 1 + i * itemHeight, menuWidth - 2,
							itemHeight + 1);
					}
					g.setColor(Palette.selFore);
					g.drawString(Strings.text[itemLabels[i][0]], menuX + 2,
							menuY + 2 + i * itemHeight + (itemHeight - fontHeight) / 2,
							Graphics.LEFT | Graphics.TOP);
				} else {
					g.setColor(Palette.fore);
					g.drawString(Strings.text[itemLabels[i][0]], menuX + 2, menuY
							+ 2 + i * itemHeight + (itemHeight - fontHeight) / 2,
							Graphics.LEFT | Graphics.TOP);
					g.setColor(Palette.fore1Color);
				}
			} else {
				g.setColor(Palette.disabledColor);
				g.drawString(Strings.text[itemLabels[i][0]], menuX + 2, menuY + 2
						+ i * itemHeight + (itemHeight - fontHeight) / 2, Graphics.LEFT | Graphics.TOP);
			}
			g
					.drawChar('>', menuX + menuWidth - 2, menuY + 2 + i
							* itemHeight + (itemHeight - fontHeight) / 2, Graphics.RIGHT
							| Graphics.TOP);
		}
		// The submenu's height follows its item count, and its top starts level with the selected
		// header. The top is then moved up so the submenu ends 14 pixels above the screen bottom,
		// but never above 0. For example, 5 items with itemHeight 14 give subHeight 73.
		if (selectedColumn >= 0) {
			int rc = itemLabels[selectedRow].length - 1;
			subHeight = rc * itemHeight + 3;
			subY = menuY + selectedRow * itemHeight;
			if (subY + subHeight > height - 14) {
				subY = height - subHeight - 14;
			}
			if (subY < 0) {
				subY = 0;
			}
			g.setColor(Palette.back1);
			if (Config.simpleMode) {
				g.fillRect(subX, subY, subWidth, subHeight);
			} else {
				UiStyle.fillGradient(g, Palette.back1, Palette.back2, subX, subY,
					subWidth, subHeight);
			}
			g.setColor(Palette.borderColor);
			g.drawRect(subX, subY, subWidth - 1, subHeight - 1);
			for (int j = 0; j < rc; ++j) {
				if (enabledItems[selectedRow][j + 1]) {
					if (j == selectedColumn) {
						g.setColor(Palette.selBack1);
						if (Config.outlineSelection) {
							g.drawRect(subX + 1, subY + 1 + j * itemHeight, subWidth -
								3, itemHeight);
						} else if (Config.simpleMode) {
							g.fillRect(subX + 1, subY + 1 + j * itemHeight,
									subWidth - 2, itemHeight + 1);
						} else {
							UiStyle.fillSelection(g, Palette.selBack1,
									Palette.selBack2, subX + 1, subY
											+ 1 + j * itemHeight, subWidth - 2,
									itemHeight + 1);
						}
						g.setColor(Palette.selFore);
						g.drawString(Strings.text[itemLabels[selectedRow][j + 1]],
								subX + 2, subY + 2 + j * itemHeight
										+ (itemHeight - fontHeight) / 2, Graphics.LEFT
										| Graphics.TOP);
					} else {
						g.setColor(Palette.fore);
						g.drawString(Strings.text[itemLabels[selectedRow][j + 1]],
								subX + 2, subY + 2 + j * itemHeight
										+ (itemHeight - fontHeight) / 2, Graphics.LEFT
										| Graphics.TOP);
						g.setColor(Palette.fore1Color);
					}
				} else {
					g.setColor(Palette.disabledColor);
					g.drawString(Strings.text[itemLabels[selectedRow][j + 1]],
							subX + 2, subY + 2 + j * itemHeight
									+ (itemHeight - fontHeight) / 2, Graphics.LEFT
									| Graphics.TOP);
				}
				// Zero means no quick key. A code with the high bit set is drawn as the key
				// followed by '+', like "3+"; otherwise it is drawn as a space and the key,
				// right-aligned.
				if (choiceCodes[selectedSet][selectedRow][j] != 0) {
					int cc = choiceCodes[selectedSet][selectedRow][j];
					if ((cc & 0x80000000) != 0) {
						charBuffer[0] = (char) (cc & 0x7fffffff);
						charBuffer[1] = '+';
					} else {
						charBuffer[0] = ' ';
						charBuffer[1] = (char) cc;
					}
					g.drawChars(charBuffer, 0, 2, subX + subWidth - 2, subY + 2
							+ j * itemHeight + (itemHeight - fontHeight) / 2,
							Graphics.RIGHT | Graphics.TOP);
				}
			}
		}
	}

	/**
	 * Restores the returned screen.
	 */
	public final void restoreDisplay() {
		// Switches only when the navigator is not already showing that screen. The reference is
		// then cleared, so a second call does nothing.
		if (returnDisplay != null) {
			if (AppContext.navigator.getCurrent() != returnDisplay) {
				AppContext.navigator.show(returnDisplay);
			}
			returnDisplay = null;
		}
	}

	/**
	 * When Config asks for it, the soft keys trade roles before any test below.
	 */
	protected final void keyPressed(int keyCode) {
		if (Config.swapSoftKeys) {
			if (keyCode == presetA) {
				keyCode = presetB;
			} else if (keyCode == presetB) {
				keyCode = presetA;
			}
		}
		// Down moves to the next enabled header, or inside a submenu to the next enabled item,
		// wrapping at the end. For example, with five items column 4 moves to 0. In a submenu the
		// search stops back at the start.
		if (keyCode == downKey) {
			if (selectedColumn == -1) {
				int start = selectedRow;
				int count = itemLabels.length;
				while (true) {
					selectedRow = (selectedRow + 1) % count;
					if (enabledItems[selectedRow][0] || selectedColumn == start) {
						break;
					}
				}
			} else {
				int start = selectedColumn;
				int count = itemLabels[selectedRow].length - 1;
				while (true) {
					selectedColumn = (selectedColumn + 1) % count;
					if (enabledItems[selectedRow][selectedColumn + 1]
							|| selectedColumn == start) {
						break;
					}
				}
			}
			requestRepaint();
		} else if (keyCode == upKey) {
			if (selectedColumn == -1) {
				int start = selectedRow;
				int count = itemLabels.length;
				while (true) {
					// Adding count before the modulo keeps the index non-negative, so row 0 moves
					// up to row 3.
					selectedRow = (selectedRow - 1 + count) % count;
					if (enabledItems[selectedRow][0] || selectedColumn == start) {
						break;
					}
				}
			} else {
				int start = selectedColumn;
				int count = itemLabels[selectedRow].length - 1;
				while (true) {
					selectedColumn = (selectedColumn - 1 + count) % count;
					if (enabledItems[selectedRow][selectedColumn + 1]
							|| selectedColumn == start) {
						break;
					}
				}
			}
			requestRepaint();
		} else if (keyCode == presetA || keyCode == presetC || keyCode == presetE) {
			// Back keys close an open submenu first. Only from the headers do they leave through
			// restoreDisplay.
			if (selectedColumn == -1) {
				restoreDisplay();
			} else {
				selectedColumn = -1;
				requestRepaint();
			}
		} else if (keyCode == fireKey || keyCode == presetD || keyCode == presetB
				|| keyCode == presetF) {
			// Select keys open the submenu, or perform the selected item by passing its label's
			// string index to the listener.
			if (selectedColumn == -1) {
				selectedColumn = 0;
				// Relies on reset's rule that an enabled header has at least one enabled item.
				while (!enabledItems[selectedRow][selectedColumn + 1])
					++selectedColumn;
				requestRepaint();
			} else if (listener != null) {
				listener.perform(itemLabels[selectedRow][selectedColumn + 1]);
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		// Fewer than three repeats count as a plain press, which is forwarded only when mapKeyCode
		// changes the code. After a longer hold, the code just bound is cleared from every other
		// item in the set, so each code selects one item.
		if (pressCount < 3) {
			// execute the normal action
			if (mapKeyCode(keyCode) != keyCode) {
				keyPressed(mapKeyCode(keyCode));
			}
		} else {
			// disable any previous assignments to this code
			for (int row = 0; row < choiceCodes[selectedSet].length; ++row) {
				for (int col = 0; col < choiceCodes[selectedSet][row].length; ++col) {
					if (choiceCodes[selectedSet][row][col] == choiceCodes[selectedSet][selectedRow][selectedColumn]
							&& (row != selectedRow || col != selectedColumn)) {
						choiceCodes[selectedSet][row][col] = 0;
					}
				}
			}
			requestRepaint();
		}
		pressCount = 0;
	}

	/**
	 * Searches set 0 and performs the first item bound to the code, returning false when none
	 * matches. The match includes the high flag bit.
	 */
	public final boolean findKey(int keySet, int code) {
		for (int row = 0; row < choiceCodes[0].length; ++row) {
			for (int col = 0; col < choiceCodes[0][row].length; ++col) {
				if (choiceCodes[0][row][col] == code) {
					listener.perform(itemLabels[row][col + 1]);
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isValidKey(int set, int key_code) {
		// digitAllowed[set] holds '*' at index 0, '#' at index 1 and the digits '0' to '9' at
		// indexes 2 to 11. Set 0 admits '*', '0' and the odd digits; for example, '7' reads index
		// 9, which is true.
		if ((key_code == '*' && digitAllowed[set][0])
				|| (key_code == '#' && digitAllowed[set][1])
				|| (key_code >= '0' && key_code <= '9' && digitAllowed[set][key_code
						- '0' + 2])) {
			return true;
		}
		return false;
	}

	protected final void keyRepeated(int key_num) {
		// While a submenu is open, repeats of a valid key are counted. The third binds the key to
		// the selected item, and the seventh adds the high bit, which is shown as '+'. Other keys
		// repeat as navigation through mapKeyCode.
		if (isValidKey(selectedSet, key_num)) {
			if (selectedColumn >= 0 && ++pressCount == 3) {
				// assign this mapping as choice quickkey
				choiceCodes[selectedSet][selectedRow][selectedColumn] = key_num;
				requestRepaint();
			} else if (pressCount == 7) {
				choiceCodes[selectedSet][selectedRow][selectedColumn] |= 0x80000000;
				requestRepaint();
			}
		} else {
			keyPressed(mapKeyCode(key_num));
		}
	}

}
