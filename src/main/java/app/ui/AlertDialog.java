/*
 * Draws a full-screen alert: a title with an underline and an optional icon, wrapped and centered
 * text that can be scrolled when it is too tall, an optional percentage gauge, and a two-button
 * bar at the bottom. Commands are kept sorted by priority. The first goes on the left button and a
 * second on the right, while three or more turn the right button into a pop-up menu of every
 * command after the first. Setters recompute cached pixel positions right away, so paint only
 * draws, and refresh then repaints. Key presses and releases send the chosen command to the
 * CommandListener, and run sends Alert.DISMISS_COMMAND once the timeout has passed.
 */
package app.ui;

import java.util.Vector;

import app.events.BaseCanvas;
import app.events.Callback;
import app.events.FontWidthCache;
import app.ui2.CancellableTask;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AlertDialog extends BaseCanvas implements CancellableTask, Callback {
    /**
     * Shared by every dialog and used only to play the alert sound; until setDisplay is called it
     * stays null and no sound plays.
     */
    private static Display display;
    private int width;
    private int height;
    /**
     * Y where the text area begins, just below the title underline that paint draws at textTop -
     * 1.
     */
    private int textTop;
    private int buttonBarHeight;
    private int halfWidth;
    private int buttonY;
    private boolean leftPressed;
    private boolean rightPressed;
    private String leftLabel;
    private String rightLabel;
    private int leftLabelX;
    private int rightLabelX;
    private int buttonTextY;
    private boolean showGauge;
    private int gaugeMax;
    private int gaugeValue;
    private int gaugeX;
    private int gaugeY;
    private int gaugeWidth;
    private int gaugeHeight;
    /**
     * Pixel width of the filled part of the gauge, recomputed by updateGauge.
     */
    private int gaugeFilled;
    private String gaugePercentText;
    private int gaugeTextX;
    private int gaugeTextY;
    private Image icon;
    private String message;
    private int messageX;
    private int messageY;
    private int messageWidth;
    private int iconX;
    private int iconY;
    private String text;
    private String[] textLines;
    private int[] textLineX;
    /**
     * Screen Y of the first text line; the up and down keys move it by one font height.
     */
    private int textScrollY;
    private int textHeight;
    private int textWidth;
    /**
     * Height of the clipped text band, which depends on whether the gauge is shown.
     */
    private int textAreaHeight;
    private Font font;
    private FontWidthCache fontMetrics;
    private int fontHeight;
    /**
     * True between showNotify and hideNotify; refresh forces an immediate repaint only while this
     * is set.
     */
    private boolean shown = false;
    private Vector commands;
    private boolean menuOpen;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private int menuItemHeight;
    private CommandListener commandListener;
    /**
     * Row in the pop-up menu, from 0 to commands.size() - 2; row i stands for command i + 1.
     */
    private int menuSelected;
    /**
     * Index of the first command whose type is 4 or 8, or -1 if there is none; the fire key
     * triggers it.
     */
    private int leftCommandIndex;
    /**
     * Index of the first command whose type is 3, 2 or 7, or -1 if there is none; presetE and
     * presetC trigger it.
     */
    private int rightCommandIndex;
    /**
     * Set when the fire key goes down outside simple mode, so that its release fires only after a
     * matching press.
     */
    private boolean leftHeld;
    private boolean rightHeld;
    private AlertType alertType;
    /**
     * Milliseconds that run sleeps before dismissing; a value of -2 makes canRun refuse.
     */
    private int timeout;

    public static void setDisplay(Display d) {
        display = d;
    }

    /**
     * Lays out the fixed geometry from the screen size and the default font height first, because
     * every setter below reads it. Example with a 240x320 screen and a 12-pixel font: textTop 12 +
     * 4 + 1 = 17, buttonBarHeight 15, buttonY 305, gaugeHeight 18, gaugeY 305 - 18 - 12 = 275,
     * gaugeWidth 240 - 14 = 226, buttonTextY 305 + 4 / 2 = 307.
     */
    public AlertDialog(String message, String text, Image icon, AlertType type) {
        this.setFullScreen(true);
        this.width = this.screenWidth();
        this.height = this.screenHeight();
        this.font = Font.getDefaultFont();
        this.fontMetrics = FontWidthCache.getInstance(this.font);
        this.fontHeight = this.font.getHeight();
        this.textTop = this.fontHeight + 2 * 2 + 1;
        this.buttonBarHeight = this.fontHeight + 2 + 1;
        this.halfWidth = this.width / 2;
        this.buttonY = this.height - this.buttonBarHeight;
        this.gaugeX = 7;
        this.gaugeWidth = this.width - (this.gaugeX << 1);
        this.gaugeHeight = this.fontHeight * 3 / 2;
        this.gaugeY = this.buttonY - this.gaugeHeight - this.fontHeight;
        this.gaugeTextY = this.gaugeY + (this.gaugeHeight - this.fontHeight) / 2;
        this.textWidth = this.gaugeWidth;
        this.leftLabel = "";
        this.rightLabel = "";
        this.leftPressed = false;
        this.rightPressed = false;
        this.buttonTextY = this.buttonY + (this.buttonBarHeight - this.fontHeight + 1) / 2;
        this.leftLabelX = (this.halfWidth - this.fontMetrics.stringWidth(this.leftLabel)) / 2;
        this.rightLabelX = this.halfWidth + (this.halfWidth - this.fontMetrics.stringWidth(this.rightLabel)) / 2;
        this.commands = new Vector();
        this.leftCommandIndex = -1;
        this.rightCommandIndex = -1;
        this.leftHeld = false;
        this.rightHeld = false;
        this.menuOpen = false;
        this.menuX = this.halfWidth;
        this.menuY = this.height;
        this.menuWidth = this.halfWidth;
        this.menuHeight = 0;
        this.menuItemHeight = this.fontHeight + 1;
        // setGaugeMax runs before resetGauge, so the start value is clamped against a max of at
        // least 1.
        this.setGaugeMax(1);
        this.resetGauge(0);
        // The timeout is set before setText because setText may replace it with -2 when the text
        // overflows. setGaugeVisible must also run before setText, which centers the text inside
        // textAreaHeight.
        this.setTimeout(Alert.FOREVER);
        this.setGaugeVisible(false);
        this.setMessage(message);
        this.setText(text);
        this.setIcon(icon);
        this.setAlertType(type);
    }

    /**
     * Inserts cmd before the first command with a higher priority number. The list stays sorted
     * ascending, and commands of equal priority keep the order in which they were added.
     */
    public final void addCommand(Command cmd) {
        boolean inserted = false;
        for (int i = 0; i < this.commands.size(); ++i) {
            if (((Command) this.commands.elementAt(i)).getPriority() > cmd.getPriority()) {
                this.commands.insertElementAt(cmd, i);
                inserted = true;
                break;
            }
        }
        if (!inserted) {
            this.commands.addElement(cmd);
        }
        // Both indexes are rebuilt from scratch because the insertion can shift positions; each
        // one takes the first command that matches.
        this.leftCommandIndex = -1;
        this.rightCommandIndex = -1;
        for (int i = 0; i < this.commands.size(); ++i) {
            Command c = (Command) this.commands.elementAt(i);
            if (this.leftCommandIndex < 0 && (c.getCommandType() == 4 || c.getCommandType() == 8)) {
                this.leftCommandIndex = i;
            } else if (this.rightCommandIndex < 0 && (c.getCommandType() == 3 || c.getCommandType() == 2 || c.getCommandType() == 7)) {
                this.rightCommandIndex = i;
            }
        }
        // The list cannot be empty here, because cmd was just added.
        this.leftLabel = ((Command) this.commands.elementAt(0)).getLabel();
        if (this.commands.size() == 2) {
            this.rightLabel = ((Command) this.commands.elementAt(1)).getLabel();
        } else if (this.commands.size() > 2) {
            // The right button opens a menu with all commands after the first one.
            this.rightLabel = Strings.text[2];
            // Example with 4 commands and a 12-pixel font: items are 13 high, so menuHeight is 3 *
            // 13 + 3 = 42 and menuY is 305 - 42 + 1 = 264, overlapping the top line of the bar by
            // one pixel.
            this.menuHeight = (this.commands.size() - 1) * this.menuItemHeight + 3;
            this.menuY = this.buttonY - this.menuHeight + 1;
        } else {
            this.rightLabel = "";
        }
        // Centers each label in its half of the bar; the positions are recomputed whenever a label
        // changes.
        this.leftLabelX = (this.halfWidth - this.fontMetrics.stringWidth(this.leftLabel)) / 2;
        this.rightLabelX = this.halfWidth + (this.halfWidth - this.fontMetrics.stringWidth(this.rightLabel)) / 2;
        this.refresh();
    }

    /**
     * Removes the first matching entry, or nothing if cmd is absent. It then redoes the same
     * index, label and menu layout as addCommand, leaving both labels empty when no command is
     * left.
     */
    public final void removeCommand(Command cmd) {
        this.commands.removeElement(cmd);
        this.leftCommandIndex = -1;
        this.rightCommandIndex = -1;
        for (int i = 0; i < this.commands.size(); ++i) {
            Command c = (Command) this.commands.elementAt(i);
            if (this.leftCommandIndex < 0 && (c.getCommandType() == 4 || c.getCommandType() == 8)) {
                this.leftCommandIndex = i;
            } else if (this.rightCommandIndex < 0 && (c.getCommandType() == 3 || c.getCommandType() == 2 || c.getCommandType() == 7)) {
                this.rightCommandIndex = i;
            }
        }
        if (this.commands.size() > 0) {
            this.leftLabel = ((Command) this.commands.elementAt(0)).getLabel();
            if (this.commands.size() == 2) {
                this.rightLabel = ((Command) this.commands.elementAt(1)).getLabel();
            } else if (this.commands.size() > 2) {
                this.rightLabel = Strings.text[2];
                this.menuHeight = (this.commands.size() - 1) * this.menuItemHeight + 3;
                this.menuY = this.buttonY - this.menuHeight + 1;
            } else {
                this.rightLabel = "";
            }
        } else {
            this.leftLabel = "";
            this.rightLabel = "";
        }
        this.leftLabelX = (this.halfWidth - this.fontMetrics.stringWidth(this.leftLabel)) / 2;
        this.rightLabelX = this.halfWidth + (this.halfWidth - this.fontMetrics.stringWidth(this.rightLabel)) / 2;
        this.refresh();
    }

    public final void setCommandListener(CommandListener l) {
        this.commandListener = l;
    }

    public final void setMessage(String message) {
        if (message != null) {
            this.message = message;
        } else {
            this.message = "";
        }
        this.messageX = 4;
        this.messageY = 2;
        // Length of the underline in paint: the title width plus 8, giving 4 pixels on each side
        // of the title, which starts at x 4.
        this.messageWidth = this.fontMetrics.stringWidth(this.message) + 8;
    }

    public final void setIcon(Image icon) {
        this.icon = icon;
        if (this.icon != null) {
            // Right-aligns the icon 4 pixels from the screen edge; with a null icon the old
            // position is kept and paint draws nothing.
            this.iconX = this.width - this.icon.getWidth() - 4;
            this.iconY = 4;
        }
    }

    public final void setGaugeVisible(boolean show) {
        this.showGauge = show;
        // With the gauge shown, the text band ends 4 pixels above it; otherwise it ends 4 pixels
        // above the button bar.
        if (this.showGauge) {
            this.textAreaHeight = this.gaugeY - this.textTop - 4;
        } else {
            this.textAreaHeight = this.height - this.buttonBarHeight - this.textTop - 4;
        }
    }

    public final void setText(String text) {
        if (text != null) {
            this.text = text;
        } else {
            this.text = "";
        }
        // Wraps the text to the gauge width and centers each line within that band, which starts
        // at gaugeX.
        this.textLines = this.fontMetrics.wrapText(this.text, this.textWidth);
        this.textHeight = this.fontHeight * this.textLines.length;
        this.textLineX = new int[this.textLines.length];
        for (int i = 0; i < this.textLines.length; ++i) {
            this.textLineX[i] = this.gaugeX + (this.textWidth - this.fontMetrics.stringWidth(this.textLines[i])) / 2;
        }
        // Centers the block vertically. Example: textAreaHeight 100 and 5 lines of 12 pixels give
        // (100 - 60) / 2 = 20, which becomes 20 + 17 + 2 = 39 after the offset below.
        this.textScrollY = (this.textAreaHeight - this.textHeight) / 2;
        if (this.textScrollY < 0) {
            // Text needs scrolling, so the dialog must not close by itself.
            this.textScrollY = 0;
            this.setTimeout(-2);
        }
        // Turns the offset inside the text area into a screen Y; the area begins 2 pixels below
        // textTop.
        this.textScrollY += this.textTop + 2;
        this.refresh();
    }

    public final void setTimeout(int ms) {
        this.timeout = ms;
    }

    public final void setAlertType(AlertType type) {
        this.alertType = type;
    }

    public final void setGaugeMax(int max) {
        this.gaugeMax = max;
        // A max of zero or less becomes 1, so updateGauge never divides by zero; a value above the
        // new max is pulled down to it.
        if (this.gaugeMax <= 0) {
            this.gaugeMax = 1;
        }
        if (this.gaugeValue > this.gaugeMax) {
            this.gaugeValue = this.gaugeMax;
        }
        this.updateGauge();
    }

    public final void resetGauge(int min) {
        this.gaugeValue = min;
        // Clamps the start value into the range 0..gaugeMax.
        if (this.gaugeValue < 0) {
            this.gaugeValue = 0;
        } else if (this.gaugeValue > this.gaugeMax) {
            this.gaugeValue = this.gaugeMax;
        }
        this.updateGauge();
    }

    public final void incrementGaugeMax(int offset) {
        ++this.gaugeMax;
        if (this.gaugeMax <= 0) {
            this.gaugeMax = 1;
        }
        if (this.gaugeValue > this.gaugeMax) {
            this.gaugeValue = this.gaugeMax;
        }
        this.updateGauge();
    }

    public final void addToGauge(int value) {
        // value may be negative; the sum is clamped into 0..gaugeMax.
        this.gaugeValue += value;
        if (this.gaugeValue < 0) {
            this.gaugeValue = 0;
        } else if (this.gaugeValue > this.gaugeMax) {
            this.gaugeValue = this.gaugeMax;
        }
        this.updateGauge();
    }

    private void updateGauge() {
        // Example: width 226, value 3 and max 8 give a fill of 678 / 8 = 84 pixels and the text
        // 300 / 8 = 37%, which is then centered over the bar.
        this.gaugeFilled = this.gaugeWidth * this.gaugeValue / this.gaugeMax;
        this.gaugePercentText = new StringBuffer().append(Integer.toString(this.gaugeValue * 100 / this.gaugeMax)).append("%").toString();
        this.gaugeTextX = this.gaugeX + (this.gaugeWidth - this.fontMetrics.stringWidth(this.gaugePercentText)) / 2;
        // A hidden gauge only updates its cached values and is not repainted.
        if (this.showGauge) {
            this.refresh();
        }
    }

    public final void updateText(String text) {
        this.setText(text);
    }

    protected final void showNotify() {
        this.shown = true;
        // Plays the alert type's sound only when sound is enabled in Config, a type was given, and
        // setDisplay has supplied a Display.
        if (Config.soundEnabled && this.alertType != null && display != null) {
            this.alertType.playSound(display);
        }
    }

    protected final void hideNotify() {
        this.shown = false;
    }

    private void refresh() {
        // requestRepaint is always called, and repaintNow is added only while the canvas is shown.
        this.requestRepaint();
        if (this.shown) {
            this.repaintNow();
        }
    }

    public final void paint(Graphics g) {
        // Resets the clip to the whole screen, since each later section narrows it.
        g.setClip(0, 0, this.width, this.height);
        if (Config.simpleMode) {
            g.setColor(Palette.back1);
            g.fillRect(0, 0, this.width, this.height);

        } else {
            UiStyle.fillGradient(g, Palette.back1, Palette.back2, 0, 0, this.width, this.height);
        }
        g.setColor(Palette.fore);
        g.drawLine(0, this.textTop - 1, this.messageWidth, this.textTop - 1);
        if (this.icon != null) {
            g.drawImage(this.icon, this.iconX, this.iconY, 20);
        }
        g.drawString(this.message, this.messageX, this.messageY, 20);
        // Clips the text to its band so that scrolled lines are cut off at its edges; the band
        // starts at the same x as the gauge.
        g.setClip(7, this.textTop + 2, this.textWidth, this.textAreaHeight);
        for (int i = 0; i < this.textLines.length; ++i) {
            g.drawString(this.textLines[i], this.textLineX[i], this.textScrollY + i * this.fontHeight, 20);
        }
        if (this.showGauge) {
            // The percentage is drawn twice, clipped to the filled and the empty part.
            g.setClip(this.gaugeX, this.gaugeY, this.gaugeFilled, this.gaugeHeight);
            g.setColor(Palette.selBack1);
            g.fillRect(this.gaugeX, this.gaugeY, this.gaugeFilled, this.gaugeHeight);
            g.setColor(Palette.selFore);
            g.drawString(this.gaugePercentText, this.gaugeTextX, this.gaugeTextY, 20);
            g.setClip(this.gaugeX + this.gaugeFilled, this.gaugeY, this.gaugeWidth - this.gaugeFilled, this.gaugeHeight);
            g.setColor(Palette.fore);
            g.drawString(this.gaugePercentText, this.gaugeTextX, this.gaugeTextY, 20);
            g.setClip(this.gaugeX, this.gaugeY, this.gaugeWidth, this.gaugeHeight);
            g.drawRect(this.gaugeX, this.gaugeY, this.gaugeWidth - 1, this.gaugeHeight - 1);
        }
        // Button bar: a line on top, a divider at halfWidth, and each half filled with the
        // selection color while its button is pressed.
        g.setClip(0, this.buttonY, this.width, this.buttonBarHeight);
        g.drawLine(0, this.buttonY, this.width, this.buttonY);
        g.drawLine(this.halfWidth, this.buttonY, this.halfWidth, this.height);
        if (this.leftPressed) {
            g.setColor(Palette.selBack1);
            g.fillRect(0, this.buttonY, this.halfWidth, this.buttonBarHeight);
            g.setColor(Palette.selFore);
        } else {
            g.setColor(Palette.fore);
        }
        g.drawString(this.leftLabel, this.leftLabelX, this.buttonTextY, 20);
        if (this.rightPressed) {
            g.setColor(Palette.selBack1);
            g.fillRect(this.halfWidth, this.buttonY, this.halfWidth, this.buttonBarHeight);
            g.setColor(Palette.selFore);
        } else {
            g.setColor(Palette.fore);
        }
        g.drawString(this.rightLabel, this.rightLabelX, this.buttonTextY, 20);
        if (this.menuOpen) {
            g.setClip(this.menuX, this.menuY, this.menuWidth, this.menuHeight);
            if (Config.simpleMode) {
                g.setColor(Palette.back1);
                g.fillRect(this.menuX, this.menuY, this.menuWidth, this.menuHeight);
            } else {
                UiStyle.fillGradient(g, Palette.back1, Palette.back2, this.menuX, this.menuY, this.menuWidth, this.menuHeight);
            }
            g.setColor(Palette.fore);
            g.drawRect(this.menuX, this.menuY, this.menuWidth - 1, this.menuHeight - 1);
            // Menu rows list commands from index 1 on, because the first command is already on the
            // left button.
            for (int i = 0; i < this.commands.size() - 1; ++i) {
                if (i == this.menuSelected) {
                    g.setColor(Palette.selBack1);
                    // The selected row is drawn as an outline, as a plain fill in simple mode, or
                    // as a two-color fill otherwise.
                    if (Config.outlineSelection) {
                        g.drawRect(this.menuX + 1, this.menuY + 1 + i * this.menuItemHeight, this.menuWidth - 3, this.menuItemHeight);
                    } else if (Config.simpleMode) {
                        g.fillRect(this.menuX + 1, this.menuY + 1 + i * this.menuItemHeight, this.menuWidth - 2, this.menuItemHeight + 1);
                    } else {
                        UiStyle.fillSelection(g, Palette.selBack1, Palette.selBack2, this.menuX + 1, this.menuY + 1 + i * this.menuItemHeight, this.menuWidth - 2, this.menuItemHeight + 1);
                    }
                    g.setColor(Palette.selFore);
                } else {
                    g.setColor(Palette.fore);
                }
                g.drawString(((Command) this.commands.elementAt(i + 1)).getLabel(), this.menuX + 2, this.menuY + 2 + i * this.menuItemHeight + (this.menuItemHeight - this.fontHeight) / 2, 20);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // An open menu takes every key first: some keys close it, some choose the selected row,
        // and up and down move between rows with wrap-around.
        int key = mapKeyCode(keyCode);
        if (this.menuOpen) {
            if (key == presetA || key == leftKey || key == presetE || key == presetC) {
                this.menuOpen = false;
            } else if (key == presetB || key == fireKey || key == rightKey || key == presetD) {
                this.menuOpen = false;
                if (this.commandListener != null) {
                    // menuSelected + 1 skips the first command, which the menu does not list.
                    this.commandListener.commandAction((Command) this.commands.elementAt(this.menuSelected + 1), this.getDisplayable());
                }
            } else if (key == upKey) {
                --this.menuSelected;
                if (this.menuSelected < 0) {
                    // Wraps to the last row. With 4 commands the rows are 0..2, so pressing up on
                    // row 0 goes to row 2.
                    this.menuSelected = this.commands.size() - 2;
                }
            } else if (key == downKey) {
                ++this.menuSelected;
                if (this.menuSelected > this.commands.size() - 2) {
                    this.menuSelected = 0;
                }
            }
        } else if (key == presetA || key == 49) {
            // In simple mode commands fire on press, otherwise on release.
            if (Config.simpleMode) {
                this.leftPressed = false;
                if (this.commands.size() > 0 && this.commandListener != null) {
                    this.commandListener.commandAction((Command) this.commands.elementAt(0), this.getDisplayable());
                }
            } else {
                this.leftPressed = true;
            }
        } else if (key == presetB || key == 51) {
            if (Config.simpleMode) {
                this.rightPressed = false;
                // Three or more commands open the menu instead of firing, exactly two fire the
                // second command, and a single command does nothing.
                if (this.commands.size() > 2) {
                    this.menuOpen = true;
                } else if (this.commands.size() == 2 && this.commandListener != null) {
                    this.commandListener.commandAction((Command) this.commands.elementAt(1), this.getDisplayable());
                }
            } else {
                this.rightPressed = true;
            }
        } else if (key == fireKey) {
            if (Config.simpleMode) {
                this.leftHeld = false;
                // Lights the button that shows leftCommandIndex. That is the left button for index
                // 0, and the right button only for index 1 when there are exactly two commands,
                // since with more the right button shows the menu label.
                if (this.leftCommandIndex == 0) {
                    this.leftPressed = false;
                } else if (this.leftCommandIndex == 1 && this.commands.size() == 2) {
                    this.rightPressed = false;
                }
                // The matching command fires even if it sits in the menu and neither button is
                // lit.
                if (this.leftCommandIndex >= 0 && this.commandListener != null) {
                    this.commandListener.commandAction((Command) this.commands.elementAt(this.leftCommandIndex), this.getDisplayable());
                }
            } else {
                this.leftHeld = true;
                if (this.leftCommandIndex == 0) {
                    this.leftPressed = true;
                } else if (this.leftCommandIndex == 1 && this.commands.size() == 2) {
                    this.rightPressed = true;
                }
            }
        } else if (key == presetE || key == presetC) {
            if (Config.simpleMode) {
                this.rightHeld = false;
                if (this.rightCommandIndex == 0) {
                    this.leftPressed = false;
                } else if (this.rightCommandIndex == 1 && this.commands.size() == 2) {
                    this.rightPressed = false;
                }
                if (this.rightCommandIndex >= 0 && this.commandListener != null) {
                    this.commandListener.commandAction((Command) this.commands.elementAt(this.rightCommandIndex), this.getDisplayable());
                }
            } else {
                this.rightHeld = true;
                if (this.rightCommandIndex == 0) {
                    this.leftPressed = true;
                } else if (this.rightCommandIndex == 1 && this.commands.size() == 2) {
                    this.rightPressed = true;
                }
            }
        } else if (key == upKey) {
            // Scrolls up one line only while the text is taller than its band and the first line
            // lies above the band's top at textTop + 2.
            if (this.textHeight > this.textAreaHeight && this.textScrollY < this.textTop + 2) {
                this.textScrollY += this.fontHeight;
            }
        } else if (key == downKey && this.textHeight > this.textAreaHeight && this.textScrollY + this.textHeight > this.textTop + 2 + this.textAreaHeight) {
            this.textScrollY -= this.fontHeight;
        }
        // Repaints after every key, whether it was handled or not.
        this.refresh();
    }

    public final void keyReleased(int keyCode) {
        // Releases are ignored while the menu is open, so the menu reacts only to presses.
        if (this.menuOpen) {
            return;
        }
        int key;
        if ((key = mapKeyCode(keyCode)) == presetA || key == 49) {
            // Fires only if the matching press set the flag outside simple mode, so a release with
            // no press on this canvas does nothing.
            if (this.leftPressed && !Config.simpleMode) {
                this.leftPressed = false;
                if (this.commands.size() > 0 && this.commandListener != null) {
                    this.commandListener.commandAction((Command) this.commands.elementAt(0), this.getDisplayable());
                }
            }
        } else if (key == presetB || key == 51) {
            if (this.rightPressed && !Config.simpleMode) {
                this.rightPressed = false;
                if (this.commands.size() > 2) {
                    this.menuOpen = true;
                } else if (this.commands.size() == 2 && this.commandListener != null) {
                    this.commandListener.commandAction((Command) this.commands.elementAt(1), this.getDisplayable());
                }
            }
        } else if (key == fireKey) {
            if (this.leftHeld && !Config.simpleMode) {
                this.leftHeld = false;
                if (this.leftCommandIndex == 0) {
                    this.leftPressed = false;
                } else if (this.leftCommandIndex == 1 && this.commands.size() == 2) {
                    this.rightPressed = false;
                }
                if (this.leftCommandIndex >= 0 && this.commandListener != null) {
                    this.commandListener.commandAction((Command) this.commands.elementAt(this.leftCommandIndex), this.getDisplayable());
                }
            }
        } else if ((key == presetE || key == presetC) && this.rightHeld) {
            this.rightHeld = false;
            if (this.rightCommandIndex == 0) {
                this.leftPressed = false;
            } else if (this.rightCommandIndex == 1 && this.commands.size() == 2) {
                this.rightPressed = false;
            }
            if (this.rightCommandIndex >= 0 && this.commandListener != null) {
                this.commandListener.commandAction((Command) this.commands.elementAt(this.rightCommandIndex), this.getDisplayable());
            }
        }
        this.refresh();
    }

    // A timed dialog closes by itself only when it has at most one command.
    public final boolean canRun() {
        // -2 is the value setText stores when the text overflows.
        if (this.timeout != -2 && this.commands.size() < 2) {
            return true;
        }
        return false;
    }

    public void run() {
        if (this.canRun()) {
            try {
                // Sleeps on the calling thread and then sends Alert.DISMISS_COMMAND to the
                // listener; an interrupt during the sleep ends run without dismissing.
                Thread.sleep(this.timeout);
                this.commandListener.commandAction(Alert.DISMISS_COMMAND, this.getDisplayable());
            } catch (InterruptedException e) {
            }
        }
    }
}
