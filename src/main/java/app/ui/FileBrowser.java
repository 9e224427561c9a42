/*
 * Shows a scrollable list of filesystem roots, a favourites list, buffer entries or a directory's
 * contents, and opens the chosen entry in a player, viewer or editor picked by file type. loadPath
 * rebuilds the items Vector from AppContext.currentPath, and setSelection then clamps the
 * selection, centres the scroll window and records the selected name in AppContext.selectedName,
 * which paint, showMenu and openSelected read back. Navigation methods (goUp, openSelected,
 * switchToBuffer) change AppContext.currentPath and call refresh, which shows the loading screen
 * over a snapshot of the list. Key events map to binding slots run through AppContext.menu.player,
 * with soft keys acting on release. A background thread started in the constructor scrolls the
 * selected name sideways when it is too wide to fit.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import app.events.BaseCanvas;
import app.events.FontWidthCache;
import app.ui2.PlaylistReader;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Its run method is the marquee loop started by the constructor; it sleeps between ticks for as
 * long as the application runs.
 */
public final class FileBrowser extends BaseCanvas implements Runnable {
    /**
     * Title-bar text rather than the real location: a localised label for the root, favourites and
     * buffer lists, or the directory path shortened by legendTruncate.
     */
    private String path;
    /**
     * Index of the item drawn in the top row; kept within 0..items.size()-visibleRows by
     * setSelection.
     */
    private int scrollTop = 0;
    /**
     * FileItem entries in display order; every listing except the root list has ".." at index 0,
     * which sorting, marking and removal all skip.
     */
    Vector items;
    int selectedIndex = 0;
    /**
     * Whole rows that fit in listHeight; recomputed whenever the bars appear or disappear.
     */
    private int visibleRows = 0;

    // Key input is ignored while paused.
    private boolean paused = false;

    // Saved buffer state — restored when user navigates back out of buf:/
    private String savedPath;
    /**
     * Name of the entry selected when switchToBuffer ran; goUp passes it on so that entry can be
     * found again.
     */
    private String savedName;

    // Screen layout
    private int screenWidth;
    /**
     * Height of the list area between the two bars; equals screenHeight in full-screen mode.
     */
    private int listHeight;
    private int screenHeight;
    private int rowHeight;
    private int topBarHeight;
    private int bottomBarHeight;
    /**
     * Widths of the left/right and centre soft-key areas in the bottom bar; they are only computed
     * in paint, so they hold the values from the last paint.
     */
    private int sideKeyWidth;
    private int centerKeyWidth;
    /**
     * When true, the top and bottom bars are hidden and soft keys act on press instead of on
     * release.
     */
    boolean fullScreen;

    // Row fonts: plain, bold (hidden), italic (system), bold italic (both).
    private Font plainFont, boldFont, italicFont, boldItalicFont;
    private Font defaultFont;
    /**
     * Cached measurer for the default font, used for the title and clock widths.
     */
    private FontWidthCache textMetrics;
    private int defaultFontHeight;

    /**
     * Highlight flags set when a soft key or fire is pressed with the bars visible; keyReleased
     * runs the action only if the flag is still set.
     */
    private boolean leftKeyPressed = false;
    private boolean rightKeyPressed = false;
    private boolean centerKeyPressed = false;
    /**
     * toggleMark returns it to -1 as soon as the count drops back to 0.
     */
    int markCount = 0;  // -1 = not in mark mode, >= 0 = number marked

    // Off-screen image used for snapshots of the list.
    private Image offscreenImage;

    /**
     * Number of auto-repeats of the current dial key; the third repeat turns the press into a
     * hold, and keyPressed and keyReleased reset it.
     */
    private int repeatCount = 0;
    /**
     * Set by a key press and cleared by showNotify, so a release whose press happened on another
     * screen is ignored.
     */
    private boolean keyHeld = false;

    // Marquee scroll state for long entry names.
    private boolean marqueeActive;
    /**
     * Width of the selected name in the font used for its row; used to decide whether it scrolls
     * and where the scroll stops.
     */
    private int selectedTextWidth;
    /**
     * Current x position of the selected name's text, moved by the marquee thread.
     */
    private int marqueeX;
    /**
     * 0 when the name fits, -1 while scrolling left and +1 while scrolling back right.
     */
    private int marqueeStep;
    /**
     * Ticks left to wait before the next move; set to marqueeDelayMax at each end and to two
     * thirds of it at the far end.
     */
    private int marqueeDelay;
    /**
     * Tick length, derived so a one-pixel-per-tick scroll crosses the screen width in about eight
     * seconds; e.g. width 240 gives 8000/240 = 33 ms.
     */
    private int sleepMillis;
    /**
     * Ticks in roughly 600 ms; with 33 ms ticks this is 600/33 = 18.
     */
    private int marqueeDelayMax;

    /** Directory that was current when the last entry was opened. */
    public String previousPath;

    /** Shows the loading screen for the given name over a snapshot
     *  of the list. */
    public final void refresh(String statusMessage) {
        // The snapshot is painted before the loading screen takes over the display, so it still
        // shows the list as it was.
        Image snapshot = Config.simpleMode ? null : renderToImage();
        LoadingScreen.showLoadingMessage(statusMessage).background = snapshot;
    }

    /** Shows the loading screen over a snapshot of the list; in
     *  plain graphics mode no snapshot is taken. */
    public final void refresh() {
        Image snapshot = Config.simpleMode ? null : renderToImage();
        LoadingScreen.showLoading().background = snapshot;
    }

    /**
     * Records the current directory and selected entry so goUp from "buf:/" can return to them,
     * then switches the location to the buffer list.
     */
    public final void switchToBuffer() {
        savedPath = AppContext.currentPath;
        // Needs a valid selectedIndex; elementAt throws if the list is empty.
        savedName = ((FileItem)items.elementAt(selectedIndex)).getName();
        AppContext.currentPath = "buf:/";
        refresh();
    }

    public FileBrowser() {
        // Full-screen is set on the base class before the size is read, so the measurements cover
        // the whole display.
        super.setFullScreen(true);
        screenWidth = screenWidth();
        listHeight = screenHeight = screenHeight();
        // The snapshot image is as tall as the whole screen, so renderToImage can paint both bars
        // and the list into it.
        offscreenImage = Image.createImage(screenWidth, listHeight);

        plainFont      = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,     Font.SIZE_SMALL);
        boldFont       = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,      Font.SIZE_SMALL);
        italicFont     = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC,    Font.SIZE_SMALL);
        boldItalicFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL);
        defaultFont    = Font.getDefaultFont();
        textMetrics = FontWidthCache.getInstance(defaultFont);
        defaultFontHeight = defaultFont.getHeight();

        // A row is as tall as the larger of an icon and a line of small text; e.g. a 16 px icon
        // and a 14 px font give 16 px rows.
        rowHeight = Math.max(UiStyle.iconHeight, plainFont.getHeight());
        // A first value for the whole screen; setFullScreen(false) below replaces it once the bar
        // heights are known.
        visibleRows = listHeight / rowHeight;

        path = "";
        items = new Vector();
        // Computes the bar heights and the real list height; the list is still empty, so no
        // selection is set yet.
        setFullScreen(false);

        sleepMillis = 8000 / screenWidth;
        marqueeDelayMax = 600 / sleepMillis;
        // The marquee thread starts at once but does nothing until showNotify sets marqueeActive.
        new Thread(this).start();
    }

    /**
     * Typed access into items; out-of-range indexes throw from Vector.elementAt.
     */
    public final FileItem itemAt(int index) {
        return (FileItem)items.elementAt(index);
    }

    /**
     * Rebuilds the list for AppContext.currentPath and reselects the entry whose name equals
     * originalSelection, so returning from a subdirectory puts the cursor back on it.
     */
    public final void loadPath(String originalSelection) {
        // Every branch below builds a fresh item list, so any marks are dropped along with mark
        // mode.
        markCount = -1;
        // An empty path shows the root list.
        if (AppContext.currentPath == null || AppContext.currentPath.length() == 0) {
            loadRoots(originalSelection);
        } else if (AppContext.currentPath.equals("fav:/")) {
            Enumeration favs = Config.favorites();
            path = Strings.text[1];
            items.removeAllElements();
            scrollTop = 0;
            // Starts on the first real entry after ".."; if the list holds only "..", setSelection
            // clamps this to 0.
            selectedIndex = 1;
            items.addElement(new FileItem("..", UiStyle.icon(12)));
            while (favs.hasMoreElements()) {
                items.addElement(new FileItem((String)favs.nextElement()));
            }
            // The ".." entry at index 0 stays out of the sort.
            if (Config.sortMode > 0) {
                // Sorting starts at index 1, so ".." stays first whatever the sort mode or
                // direction.
                FileItem.sortRange(items, Config.sortMode, Config.sortIgnoreCase, !Config.sortReverse, 1, items.size() - 1);
            }
            // Exact, case-sensitive match; the first entry with that name wins, and with no match
            // the selection stays on index 1.
            if (originalSelection != null && originalSelection.length() > 0) {
                for (int i = 1; i < items.size(); i++) {
                    if (((FileItem)items.elementAt(i)).getName().equals(originalSelection)) {
                        selectedIndex = i;
                        break;
                    }
                }
            }
        } else if (AppContext.currentPath.equals("buf:/")) {
            // Buffer entries are listed unsorted.
            Enumeration ne = JarReader.entries();
            // Buffer entries keep the order JarReader.entries returns them in.
            path = Strings.text[81];
            items.removeAllElements();
            scrollTop = 0;
            selectedIndex = 1;
            items.addElement(new FileItem("..", UiStyle.icon(12)));
            while (ne.hasMoreElements()) {
                items.addElement(new FileItem((String)ne.nextElement()));
            }
        } else {
            // List the directory. If it cannot be opened, strip one
            // path segment and retry; fall back to the root list
            // once nothing is left.
            boolean retry = true;
            while (retry) {
                // A null result is taken as the directory being unreadable, which leads to the
                // retry branch below.
                Enumeration entries = FileUtil.list(AppContext.currentPath, Config.fileFilter);
                if (entries != null) {
                    retry = false;
                    // The title is shortened with a leading ".." when the full path would run into
                    // the clock.
                    path = legendTruncate(AppContext.currentPath);
                    items.removeAllElements();
                    scrollTop = 0;
                    selectedIndex = 1;
                    items.addElement(new FileItem("..", UiStyle.icon(12)));
                    while (entries.hasMoreElements()) {
                        // Each entry is built from the directory path and its name, so getPath
                        // gives the full path later used by openFile.
                        items.addElement(new FileItem(AppContext.currentPath, (String) entries.nextElement()));
                    }
                    if (Config.sortMode > 0) {
                        FileItem.sortRange(items, Config.sortMode, Config.sortIgnoreCase, !Config.sortReverse, 1, items.size() - 1);
                    }
                    if (originalSelection != null && originalSelection.length() > 0) {
                        for (int i = 1; i < items.size(); i++) {
                            if (((FileItem)items.elementAt(i)).getName().equals(originalSelection)) {
                                selectedIndex = i;
                                break;
                            }
                        }
                    }
                } else {
                    // Example: "e:/a/b/" fails, becomes "e:/a/b", is cut at its last slash to
                    // "e:/a" and gets the slash back as "e:/a/" for the next try; "e:/" becomes
                    // "e:", has no slash and empties, so the root list is shown.
                    int len = AppContext.currentPath.length();

                    // Drop the trailing slash so lastIndexOf lands on the
                    // slash ending the segment we want to keep.
                    AppContext.currentPath = AppContext.currentPath.substring(0, len - 1);
                    int cut = AppContext.currentPath.lastIndexOf('/');
                    if (cut >= 0) {
                        AppContext.currentPath = AppContext.currentPath.substring(0, cut);
                    } else {
                        AppContext.currentPath = "";
                    }

                    // The break leaves the retry loop because loadRoots has already rebuilt the
                    // items.
                    if (AppContext.currentPath.length() <= 0) {
                        loadRoots(originalSelection);
                        break;
                    }
                    // Directory paths are kept with a trailing slash, which the slash-stripping
                    // step above relies on.
                    AppContext.currentPath = AppContext.currentPath + '/';
                }
            }
        }
        // Clears soft-key highlights so a key held across the change of listing does not fire on
        // release.
        releaseSoftKeys();
        // Clamps the index to the new list, centres the scroll window and updates
        // AppContext.selectedName.
        setSelection(selectedIndex);
    }

    /** Shortens a path with a leading ".." so it fits in the title bar. */
    private String legendTruncate(String fullPath) {
        // Space left for the title after the icon, a 6 px margin and the clock text; e.g. 240 - 16
        // - 6 - 40 = 178 px.
        int maxWidth = screenWidth - UiStyle.iconWidth - 6 - textMetrics.stringWidth(AppContext.clockText());
        if (textMetrics.stringWidth(fullPath) <= maxWidth) {
            return fullPath;
        }
        int cut = 0;
        // Drops leading characters one at a time until ".." plus the rest fits, so the end of the
        // path, the deepest folder, stays visible.
        do {
            cut++;
        } while (textMetrics.stringWidth(".." + fullPath.substring(cut)) > maxWidth);
        // trim removes a space that the cut may have left at the front.
        return ".." + fullPath.substring(cut).trim();
    }

    /** Releases all soft-key highlights. */
    private void releaseSoftKeys() {
        centerKeyPressed = false;
        rightKeyPressed  = false;
        leftKeyPressed   = false;
    }

    /** Delete an item from the file list and re-center the
     *  scroll window. */
    public final void removeItem(int index) {
        // Index 0 (".." or the first root) and out-of-range indexes are ignored.
        if (index <= 0 || index >= items.size()) return;
        items.removeElementAt(index);
        // Reselecting the same index puts the next entry under the cursor; setSelection clamps it
        // if the last entry was removed.
        setSelection(selectedIndex);
    }

    /** Root-listing branch for loadPath(). Rebuilds items to show
     *  the filesystem roots plus the Favorites entry. */
    private void loadRoots(String originalSelection) {
        path = Strings.text[0];
        items.removeAllElements();
        scrollTop = 0;
        // The root list has no ".." entry, so selection starts at 0.
        selectedIndex = 0;
        Enumeration e = FileUtil.listRoots();
        if (e != null) {
            while (e.hasMoreElements()) {
                String root = (String)e.nextElement();
                items.addElement(new FileItem(root, UiStyle.icon(9)));
                // goUp passes the whole former path as the name when leaving a top-level
                // directory, so a root with that exact name is reselected.
                if (root.equals(originalSelection)) {
                    selectedIndex = items.size() - 1;
                }
            }
        }
        // The Favorites entry sits after the real roots.
        items.addElement(new FileItem(Strings.text[1], UiStyle.icon(11)));
        // goUp passes "fav:/" when leaving favourites, while other callers may pass the localised
        // label, so both select this entry.
        if ("fav:/".equals(originalSelection) || Strings.text[1].equals(originalSelection)) {
            selectedIndex = items.size() - 1;
        }
    }

    /**
     * Clears the selected flag on every item, ".." included, and starts counting marks from zero.
     */
    public final void enterMarkMode() {
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            FileItem item = (FileItem)e.nextElement();
            item.setSelected(false);
        }
        markCount = 0;
    }

    public final void toggleMark() {
        // A null location is the root list after goUp; an empty string is not caught here.
        if (AppContext.currentPath == null) return;
        if (markCount < 0) {
            enterMarkMode();
        }

        // Index 0 is never marked, so pressing on ".." or the first root changes nothing and the
        // count check below leaves mark mode.
        if (selectedIndex > 0) {
            FileItem item = (FileItem) items.elementAt(selectedIndex);
            if (item.isSelected()) {
                item.setSelected(false);
                markCount--;
            } else {
                item.setSelected(true);
                markCount++;
            }
        }

        // Unmarking the only marked entry brings the count to 0 and leaves mark mode; otherwise
        // the cursor moves on to the next row so several entries can be marked in a row.
        if (markCount == 0) {
            markCount = -1;
        } else {
            // setSelection clamps at the last entry instead of wrapping.
            setSelection(selectedIndex + 1);
        }
        requestRepaint();
    }

    /**
     * Does nothing when not in mark mode; otherwise clears every flag and repaints without the
     * mark colours and icons.
     */
    public final void exitMarkMode() {
        if (markCount < 0) return;
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            FileItem item = (FileItem)e.nextElement();
            item.setSelected(false);
        }
        markCount = -1;
        requestRepaint();
    }

    /** Navigate up one level. When already at the root list (empty
     *  path) the application quits. When the current path is
     *  "fav:/", jumps back to the root list with Favorites
     *  selected. When inside "buf:/", restores the path and
     *  selection captured in switchToBuffer(). */
    public final void goUp() {
        // The returned-to directory's child name is handed to refresh so that entry can be
        // selected again.
        String name = null;
        if (AppContext.currentPath == null || AppContext.currentPath.length() == 0) {
            // Going up from the root list quits the whole application.
            AppContext.midlet.destroyApp(true);
            return;
        }
        if (AppContext.currentPath.equals("fav:/")) {
            name = "fav:/";
            // A null location makes loadPath show the root list.
            AppContext.currentPath = null;
        } else if (AppContext.currentPath.equals("buf:/")) {
            name = savedName;
            AppContext.currentPath = savedPath;
        } else {
            // The trailing slash is ignored, so the slash found ends the parent; e.g. "e:/a/b/"
            // gives slash 4, name "b/" and new path "e:/a/".
            int lastSlash = AppContext.currentPath.substring(0, AppContext.currentPath.length()-1).lastIndexOf('/');
            if (lastSlash > 0) {
                name = AppContext.currentPath.substring(lastSlash+1);
                // A name that ends at an archive separator drops its
                // trailing slash.
                if (FileUtil.archiveIndex(name) == name.length()
                        || FileUtil.packIndex(name) == name.length()) {
                    name = name.substring(0, name.length()-1);
                }
                AppContext.currentPath = AppContext.currentPath.substring(0, lastSlash+1);
            } else {
                // A top-level path such as "e:/" has no earlier slash, so the whole path becomes
                // the name and the root list is shown.
                name = AppContext.currentPath;
                AppContext.currentPath = null;
            }
        }
        refresh(name);
    }

    public final void openSelected() {
        // The directory as it was before this entry changes it.
        previousPath = AppContext.currentPath;
        AppContext.selectedName = ((FileItem) items.elementAt(selectedIndex)).getName();

        // At the root list the entries are roots or the Favorites entry.
        if (AppContext.currentPath == null || AppContext.currentPath.length() == 0) {
            if (AppContext.selectedName.equals(Strings.text[1])) {
                AppContext.selectedName = "fav:/";
            } else {
                // Root names are kept up to and including their last slash, or get a slash
                // appended; e.g. "e:" becomes "e:/" and "e:/" stays as it is.
                int cut = 1 + AppContext.selectedName.lastIndexOf('/');
                if (cut > 0) {
                    AppContext.selectedName = AppContext.selectedName.substring(0, cut);
                } else {
                    AppContext.selectedName = AppContext.selectedName+'/';
                }
            }
        }

        if (AppContext.selectedName.equals("..")) {
            goUp();
            return;
        }
        // A trailing slash marks a directory.
        if (AppContext.selectedName.charAt(AppContext.selectedName.length()-1) == '/') {
            if (AppContext.currentPath == null || "fav:/".equals(AppContext.currentPath) || "buf:/".equals(AppContext.currentPath)) {
                // From the root list the name already is the full path; in favourites and the
                // buffer names are not relative to the location, so the item's own path is used.
                AppContext.currentPath = AppContext.currentPath == null ? AppContext.selectedName : ((FileItem)items.elementAt(selectedIndex)).getPath();
            } else {
                AppContext.currentPath = AppContext.currentPath + AppContext.selectedName;
            }
            refresh();
            return;
        } else if (FileUtil.archiveIndex(AppContext.currentPath)<0 && FileUtil.fileType(AppContext.selectedName)==5) {
            AppContext.currentPath = itemAt(selectedIndex).getPath() + "/";
            refresh();
            return;
        } else if (FileUtil.packIndex(AppContext.currentPath)<0 && FileUtil.fileType(AppContext.selectedName)==8) {
            AppContext.currentPath = itemAt(selectedIndex).getPath() + "/";
            refresh();
            return;
        } else if (FileUtil.fileType(AppContext.selectedName)==9) {
            // Type-9 files are unpacked into a directory named after the file without its
            // extension; e.g. "e:/d/x.pk" unpacks into "e:/d/x".
            String target = itemAt(selectedIndex).getPath().substring(0, itemAt(selectedIndex).getPath().lastIndexOf('.'));
            try {
                FileUtil.unpack(
                        FileUtil.openInput(itemAt(selectedIndex).getPath()), target, null);
            } catch (IOException e) {
                // On failure the list is left as it was, without a refresh.
                AppContext.reportError(67, e);
                return;
            }
            refresh();
            return;
        }
        // Any other file goes to openFile with a playlist built from its directory.
        openFile(itemAt(selectedIndex).getPath(), true);
    }

    /**
     * Opens the file at the full path basename by its type; param asks for the directory's files
     * of the same type to be set as the player's playlist first.
     */
    public final void openFile(String basename, boolean param) {
        // Directory part including the final slash, used to build playlists.
        String dirn = basename.substring(0, basename.lastIndexOf('/')+1);
        String fn = basename.substring(basename.lastIndexOf('/')+1);
        String[] bf = null;
        int idx1 = FileUtil.archiveIndex(basename);
        int idx2 = FileUtil.packIndex(basename);
        int ext = FileUtil.fileType(basename);
        // When both separators occur, the one further right belongs to the innermost container, so
        // that container is opened; e.g. idx1 = 12 and idx2 = 5 take this branch.
        if (idx1>=0 && idx1>idx2) {
            // Entry inside an archive of the first kind
            InputStream openStream =  null;
            try {
                // The container file is the text before the separator character and the entry name
                // is the text after it.
                FileUtil.openArchive(basename.substring(0,idx1-1));
                openStream = FileUtil.archiveEntry(basename.substring(idx1));
            } catch (Exception graphicsDraw) {
                AppContext.reportError(2, graphicsDraw);
            }
            switch (ext) {
                case 1:
                    try {
                        if (param) {
                            // The playlist is set before playback starts; a failure is reported
                            // but playback still goes ahead.
                            AppContext.audioPlayer.setPlaylist(FileUtil.listOfType(dirn, 1, Config.fileFilter));
                        }
                    } catch (Exception graphicsDraw) {
                        AppContext.reportError(3, graphicsDraw);
                    }
                    AppContext.audioPlayer.playStream(openStream, basename);
                    return;
                case 2:
                    AppContext.imageViewer.showImage(openStream, basename);
                    return;
                case 3:
                    try {
                        if (param) {
                            AppContext.videoPlayer.setPlaylist(FileUtil.listOfType(dirn, 3, Config.fileFilter));
                        }
                    } catch(Exception graphicsDraw) {
                        AppContext.reportError(64, graphicsDraw);
                    }
                    AppContext.videoPlayer.openStream(openStream, basename);
                    return;
                case 4:
                    // The editor gets the stream and only the name after the last slash.
                    AppContext.editor.showStream(openStream, basename.substring(basename.lastIndexOf('/')+1));
                    return;
                case 7:
                    try {
                        if (param) {
                            AppContext.audioPlayer.setPlaylist(FileUtil.listOfType(dirn, 7, Config.fileFilter));
                        }
                    } catch(Exception graphicsDraw) {
                        AppContext.reportError(4, graphicsDraw);
                    }
                    AppContext.audioPlayer.loadStream(openStream, basename);
                    return;
                case 14:
                    AppContext.imageViewer.showAnimation(openStream, basename);
                    return;
                default:
                    // Unknown type
                    if (Config.openUnknownAsText) {
                        AppContext.editor.showStream(openStream, basename.substring(basename.lastIndexOf('/')+1));
                        return;
                    }
                    // Unknown types show a warning for 3000 ms, after which the navigator returns
                    // to this browser at its current position.
                    AlertDialog alertDialog = new AlertDialog(Strings.text[22], Strings.text[26], UiStyle.warningIcon, AlertType.WARNING);
                    alertDialog.setTimeout(3000);
                    AppContext.navigator.runTask(alertDialog, this, AppContext.navigator.currentIndex());
                    return;
            }
        } else if (idx2>=0 && idx2>idx1) {
            // Entry inside an archive of the second kind
            InputStream openStream =  null;
            try {
                // Same split as above, using the second container kind's separator.
                FileUtil.openPack(basename.substring(0,idx2-1));
                openStream = FileUtil.packEntry(basename.substring(idx2));
            } catch (Exception graphicsDraw) {
                AppContext.reportError(5, graphicsDraw);
            }
            switch (ext) {
                case 1:
                    try {
                        if (param) {
                            AppContext.audioPlayer.setPlaylist(FileUtil.listOfType(dirn, 1, Config.fileFilter));
                        }
                    } catch (Exception graphicsDraw) {
                        AppContext.reportError(6, graphicsDraw);
                    }
                    AppContext.audioPlayer.playStream(openStream, basename);
                    return;
                case 2:
                    AppContext.imageViewer.showImage(openStream, basename);
                    return;
                case 3:
                    try {
                        if (param) {
                            AppContext.videoPlayer.setPlaylist(FileUtil.listOfType(dirn, 3, Config.fileFilter));
                        }
                    } catch (Exception graphicsDraw) {
                        AppContext.reportError(65, graphicsDraw);
                    }
                    AppContext.videoPlayer.openStream(openStream, basename);
                    return;
                case 4:
                    AppContext.editor.showStream(openStream, basename.substring(basename.lastIndexOf('/')+1));
                    return;
                case 7:
                    try {
                        if (param) {
                            AppContext.audioPlayer.setPlaylist(FileUtil.listOfType(dirn, 7, Config.fileFilter));
                        }
                    } catch (Exception graphicsDraw) {
                        AppContext.reportError(7, graphicsDraw);
                    }
                    AppContext.audioPlayer.loadStream(openStream, basename);
                    return;
                case 14:
                    AppContext.imageViewer.showAnimation(openStream, basename);
                    return;
                default:
                    // Unknown type
                    if (Config.openUnknownAsText) {
                        AppContext.editor.showStream(openStream, basename.substring(basename.lastIndexOf('/')+1));
                        return;
                    }
                    AlertDialog alertDialog = new AlertDialog(Strings.text[22], Strings.text[26], UiStyle.warningIcon, AlertType.WARNING);
                    alertDialog.setTimeout(3000);
                    AppContext.navigator.runTask(alertDialog, this, AppContext.navigator.currentIndex());
                    return;
            }
        } else {
            // Plain file
            switch (ext) {
                case 1:
                    try {
                        if (param) {
                            AppContext.audioPlayer.setPlaylist(FileUtil.listOfType(dirn, 1, Config.fileFilter));
                        }
                    } catch (Exception graphicsDraw) {
                        AppContext.reportError(7, graphicsDraw);
                    }
                    // Plain files are opened by path; only image and animation types need an input
                    // stream here.
                    AppContext.audioPlayer.play(basename);
                    return;
                case 2:
                    try {
                        AppContext.imageViewer.showImage(FileUtil.openInput(basename), basename);
                    } catch (Exception e) {
                        AppContext.reportError(68, e);
                    }
                    return;
                case 3:
                    try {
                        if (param) {
                            AppContext.videoPlayer.setPlaylist(FileUtil.listOfType(dirn, 3, Config.fileFilter));
                        }
                    } catch (Exception graphicsDraw) {
                        AppContext.reportError(8, graphicsDraw);
                    }
                    AppContext.videoPlayer.open(basename);
                    return;
                case 4:
                    AppContext.editor.openFile(basename);
                    return;
                case 6:
                    // The third FileEditBox argument is true only for read-only files.
                    if (FileUtil.isReadOnly(basename)) {
                        FileEditBox ftb = new FileEditBox(basename,false,true);
                        AppContext.navigator.showAt(ftb, AppContext.navigator.currentIndex());
                    } else {
                        FileEditBox ftb = new FileEditBox(basename,false,false);
                        AppContext.navigator.showAt(ftb, AppContext.navigator.currentIndex());
                    }
                    return;
                case 7:
                    try {
                        if (param) {
                            AppContext.audioPlayer.setPlaylist(FileUtil.listOfType(dirn, 7, Config.fileFilter));
                        }
                    } catch (Exception graphicsDraw) {
                        AppContext.reportError(8, graphicsDraw);
                    }
                    AppContext.audioPlayer.playFile(basename);
                    return;
                case 10: {
                    // Playlist: play its entries in the audio player.
                    try {
                        bf = PlaylistReader.read(basename);
                    } catch (IOException e) {
                        AppContext.reportError(74, e);
                    }
                    // bf stays null if reading failed, so this check also covers a failed read; an
                    // empty playlist plays nothing.
                    if (bf != null && bf.length > 0) {
                        AppContext.audioPlayer.playlist = bf;
                        AppContext.audioPlayer.index = -1;
                        AppContext.audioPlayer.play(bf[0]);
                    }
                    return;
                }
                case 11: {
                    // Playlist: play its entries in the video player.
                    try {
                        bf = PlaylistReader.read(basename);
                    } catch (IOException e) {
                        AppContext.reportError(75, e);
                    }
                    if (bf != null && bf.length > 0) {
                        // The video player's list and index are replaced before its first entry is
                        // opened.
                        AppContext.videoPlayer.playlist = bf;
                        AppContext.videoPlayer.index = -1;
                        AppContext.videoPlayer.open(bf[0]);
                    }
                    return;
                }
                case 12:
                    // Load the selected palette file; failures are ignored.
                    if (Config.paletteIndex != -1) {
                        Config.paletteIndex = -2;
                        Config.paletteFile = basename;
                        try {
                            Palette.load(basename);
                        } catch (Exception ex) {
                        }
                    }
                    // The repaint runs whether or not loading succeeded, so any colours that were
                    // loaded show at once.
                    requestRepaint();
                    return;
                case 13:
                    final String jf = basename;
                    // The file is handed to a separate screen that gets this browser to return to.
                    AppContext.navigator.show(new FileOpenScreen(this, jf));
                    return;
                case 14:
                    try {
                        AppContext.imageViewer.showAnimation(FileUtil.openInput(basename), basename);
                    } catch (Exception e) {
                        AppContext.reportError(69, e);
                    }
                    return;
                default:
                    // Unknown type
                    if (Config.openUnknownAsText) {
                        AppContext.editor.openFile(basename);
                        return;
                    }
                    AlertDialog alertDialog = new AlertDialog(Strings.text[22], Strings.text[26], UiStyle.warningIcon, AlertType.WARNING);
                    alertDialog.setTimeout(3000);
                    AppContext.navigator.runTask(alertDialog, this, AppContext.navigator.currentIndex());
                    return;
            }
        }
    }

    /** Point the menu at this browser, pick the pane that fits the
     *  current location and show it. */
    public final void showMenu() {
        // The order of tests matters: favourites and buffer win over the archive test, and ".." is
        // checked before asking the filesystem whether the selection is a directory; a null
        // location picks pane 0.
        int paneIndex = 0;
        if (AppContext.currentPath != null) {
            if (AppContext.currentPath.equals("fav:/")) paneIndex = 4;
            else if (AppContext.currentPath.equals("buf:/")) paneIndex = 6;
            else if (FileUtil.archiveIndex(AppContext.currentPath)>=0 || FileUtil.packIndex(AppContext.currentPath)>=0) paneIndex = 5;
            else if ("..".equals(AppContext.selectedName)) paneIndex = 3;
            else if (FileUtil.isDirectory(AppContext.currentPath+AppContext.selectedName)) paneIndex = 2;
            else paneIndex = 1;
        }
        // The menu is drawn over a snapshot of this list and gets this browser as its target.
        AppContext.menu.background = renderToImage();
        AppContext.menu.index = this;
        AppContext.menu.jumpTo(paneIndex);
        AppContext.navigator.show(AppContext.menu);
    }

    /** Paints the list into the off-screen image and returns it. */
    private Image renderToImage() {
        // paint undoes its own translate, so the shared image can be painted again on the next
        // call.
        paint(offscreenImage.getGraphics());
        return offscreenImage;
    }

    /** Move the selector to the item at {@code selectedIndex}.
     *  Clamps to the valid range, centres the scroll window,
     *  measures the label for the marquee, then repaints. */
    public final void setSelection(int selectedIndex) {
        // Only an index past the end is clamped; an empty list leaves -1, which elementAt below
        // rejects.
        this.selectedIndex = selectedIndex;

        if (this.selectedIndex >= items.size()) {
            this.selectedIndex = items.size() - 1;
        }
        // Centres the selection, then pulls the window back from the end and from the top; e.g. 10
        // rows and 30 items: index 20 gives 15, index 27 gives 17 then 20, and 5 items give -5
        // then 0.
        scrollTop = this.selectedIndex - visibleRows/2;
        if (scrollTop + visibleRows >= items.size()) {
            int x = items.size()-visibleRows;
            scrollTop = x;
        }
        if (scrollTop < 0) scrollTop = 0;
        FileItem entry;
        // Other methods read the selected name from AppContext rather than from items.
        AppContext.selectedName = (entry = (FileItem) items.elementAt(this.selectedIndex)).getName();
        // Picks the same font paint uses for the row: bold for hidden, italic for system, both for
        // both, so the measured width matches the drawn text.
        if (entry.isHidden()) {
            if (entry.isSystem()) {
                selectedTextWidth = boldItalicFont.stringWidth(AppContext.selectedName);
            } else {
                selectedTextWidth = boldFont.stringWidth(AppContext.selectedName);
            }
        } else {
            if (entry.isSystem()) {
                selectedTextWidth = italicFont.stringWidth(AppContext.selectedName);
            } else {
                selectedTextWidth = plainFont.stringWidth(AppContext.selectedName);
            }
        }
        // Each new selection starts with the text at its normal position and a full pause before
        // scrolling.
        marqueeX = UiStyle.iconWidth + 2;
        marqueeDelay = marqueeDelayMax;
        // Scrolls only when the name is wider than the space after the icon; e.g. on a 240 px
        // screen with 16 px icons that is 219 px. Simple mode never scrolls.
        if (Config.simpleMode || selectedTextWidth <= screenWidth - UiStyle.iconWidth - 5) {
            marqueeStep = 0;
        } else {
            marqueeStep = -1;
        }
        requestRepaint();
    }

    /**
     * Finds the next item whose name has the given file type, wrapping past the end to 1 so ".."
     * is skipped; returns the start index if nothing else matches. E.g. with 5 items from 3: 4,
     * then 1, 2, 3 and stop.
     */
    final int nextIndexOfType(int i, int type) {
        int in = i;
        int f;
        do {
            i++;
            if (i >= items.size()) {
                i = 1;
            }
            f = FileUtil.fileType(((FileItem)items.elementAt(i)).getName());
        } while (f != type && i != in);
        return i;
    }

    /**
     * Mirror of nextIndexOfType; reaching index 0 wraps to the last item.
     */
    final int previousIndexOfType(int i, int type) {
        int in = i;
        int f;
        do {
            i--;
            if (i <= 0) {
                i = items.size() - 1;
            }
            f = FileUtil.fileType(((FileItem)items.elementAt(i)).getName());
        } while (f != type && i != in);
        return i;
    }

    /** Flip full-screen mode and rebuild the cached layout
     *  geometry. Full-screen hides the top and bottom bars; the
     *  row count is recomputed so {@code visibleRows} tracks the
     *  new {@code listHeight}. */
    public final void setFullScreen(boolean enable) {
        fullScreen = enable;
        if (fullScreen) {
            bottomBarHeight = 0;
            topBarHeight = 0;
        } else {
            // The bars are as tall as the larger of an icon or a text line plus 2 px; e.g. 16 px
            // icon and 14 px font give 18 px.
            topBarHeight = Math.max(UiStyle.iconHeight + 2, defaultFontHeight + 2);
            bottomBarHeight = topBarHeight;
        }
        // E.g. a 320 px screen with 18 px bars leaves 284 px, which gives 17 rows of 16 px.
        listHeight = screenHeight - topBarHeight - bottomBarHeight;
        visibleRows = listHeight / rowHeight;
        // setSelection reads an item, so it is skipped while the list is empty, as it is during
        // construction.
        if (items.size() > 0) {
            setSelection(selectedIndex);
        }
    }

    /** Draws the background, the top and bottom bars (unless full
     *  screen), the list rows and the scroll bar. */
    protected final void paint(Graphics graphics) {
        graphics.setFont(defaultFont);
        // Resets the clip left by earlier calls so the background covers the whole screen.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (Config.simpleMode) {
            graphics.setColor(Palette.back1);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            UiStyle.fillGradient(graphics, Palette.back1, Palette.back2, 0, 0, screenWidth, screenHeight);
        }
        // Buffer entries can carry an extra flag icon in the rows below.
        boolean inBuffer = "buf:/".equals(AppContext.currentPath);
        // Top bar (current path + icon + status) and soft-key bar.
        if (fullScreen) {
            // Nothing; bars reclaimed for content.
        } else {
            graphics.setColor(Palette.fore);
            graphics.drawLine(0, topBarHeight - 1, screenWidth, topBarHeight - 1);
            graphics.drawLine(0, screenHeight - bottomBarHeight, screenWidth, screenHeight - bottomBarHeight);
            // The title icon follows the listing: drive roots and Favorites use the same icons as
            // their entries in loadRoots.
            int topIcon = 7;
            if (path.endsWith(":/")) {
                topIcon = 9;
            } else if (path.equals(Strings.text[0])) {
                topIcon = 14;
            } else if (path.equals(Strings.text[1])) {
                topIcon = 11;
            } else if (path.equals(Strings.text[81])) {
                topIcon = 13;
            }
            UiStyle.drawIcon(graphics, topIcon, 1, (topBarHeight - UiStyle.iconHeight) / 2);
            graphics.drawString(path, UiStyle.iconWidth + 3, (topBarHeight - defaultFontHeight)/2, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(Palette.fore1Color);
            if (Config.centerStatus) {
                // With the status shown in the centre key, that key is 4/3 of the clock width;
                // e.g. a 30 px clock gives 40 px, leaving (240 - 40)/2 = 100 px per side key.
                centerKeyWidth = 4 * textMetrics.stringWidth(AppContext.clockText()) / 3;
                sideKeyWidth = (screenWidth - centerKeyWidth) / 2;
            } else {
                centerKeyWidth = 3 * UiStyle.iconWidth / 2;
                sideKeyWidth = (screenWidth - centerKeyWidth) / 2;
                if (Config.showClock) {
                    graphics.drawString(AppContext.clockText(), screenWidth-1, (topBarHeight - defaultFontHeight)/2, Graphics.RIGHT | Graphics.TOP);
                } else {
                    graphics.drawString("-"+Integer.toString(AppContext.navigator.currentIndex()+1)+"-", screenWidth-1, (topBarHeight - defaultFontHeight)/2, Graphics.RIGHT | Graphics.TOP);
                }
            }
            // Action ids bound to the left and right soft keys, also used as indexes into the
            // label table.
            int leftKey = KeyBindingCanvas.keyCodes[0];
            int n12 = KeyBindingCanvas.keyCodes[1];
            // On the root list a label bound to id 13 is shown as id 3 instead.
            if (AppContext.currentPath == null || AppContext.currentPath.length() == 0) {
                if (leftKey == 13) leftKey = 3;
                if (n12 == 13) n12 = 3;
            }
            if (leftKeyPressed) {
                graphics.setColor(Palette.selBack1);
                graphics.fillRect(0, screenHeight - bottomBarHeight + 1, sideKeyWidth, bottomBarHeight - 1);
                graphics.setColor(Palette.selFore);
            } else {
                graphics.setColor(Palette.fore);
            }
            // Clipped to the key's area so a long label cannot spill into the centre key.
            graphics.setClip(0, screenHeight - bottomBarHeight + 1, sideKeyWidth, bottomBarHeight - 1);
            // A negative id means the key has no binding and no label.
            if (leftKey >= 0) {
                graphics.drawString(Strings.text[leftKey], sideKeyWidth/2, screenHeight - bottomBarHeight + (bottomBarHeight - defaultFontHeight)/2, Graphics.HCENTER | Graphics.TOP);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (rightKeyPressed) {
                graphics.setColor(Palette.selBack1);
                graphics.fillRect(screenWidth - sideKeyWidth, screenHeight - bottomBarHeight + 1, sideKeyWidth, bottomBarHeight - 1);
                graphics.setColor(Palette.selFore);
            } else {
                graphics.setColor(Palette.fore);
            }
            graphics.setClip(screenWidth-sideKeyWidth, screenHeight - bottomBarHeight + 1, sideKeyWidth, bottomBarHeight - 1);
            if (n12 >= 0) {
                graphics.drawString(Strings.text[n12], screenWidth - sideKeyWidth/2 - 1, screenHeight - bottomBarHeight + (bottomBarHeight - defaultFontHeight)/2, Graphics.HCENTER | Graphics.TOP);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (centerKeyPressed) {
                graphics.setColor(Palette.selBack1);
                graphics.fillRect((screenWidth - centerKeyWidth)/2, screenHeight - bottomBarHeight + 1, centerKeyWidth, bottomBarHeight - 1);
            }
            if (Config.centerStatus) {
                // The centre soft key shows the status text instead of the menu icon.
                graphics.setColor(centerKeyPressed ? Palette.selFore : Palette.fore1Color);
                if (Config.showClock) {
                    graphics.drawString(AppContext.clockText(), screenWidth/2, screenHeight - bottomBarHeight + (bottomBarHeight - defaultFontHeight)/2, Graphics.HCENTER | Graphics.TOP);
                } else {
                    graphics.drawString("-"+Integer.toString(AppContext.navigator.currentIndex()+1)+"-", screenWidth/2, screenHeight - bottomBarHeight + (bottomBarHeight - defaultFontHeight)/2, Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                // A negative menu key draws a fixed default icon.
                if (KeyBindingCanvas.menuKey < 0) {
                    UiStyle.drawIcon(graphics, 31, (screenWidth - UiStyle.iconWidth)/2, screenHeight - bottomBarHeight + (bottomBarHeight - UiStyle.iconHeight)/2);
                } else {
                    UiStyle.drawIcon(graphics, KeyBindingCanvas.menuKey, (screenWidth - UiStyle.iconWidth)/2, screenHeight - bottomBarHeight + (bottomBarHeight - UiStyle.iconHeight)/2);
                }
            }
        }
        // The list region is translated below the top bar.
        graphics.translate(0, topBarHeight);
        // One row more than visibleRows is drawn so a partly visible bottom row is filled in; the
        // clip cuts it off.
        int index = scrollTop;
        int y2 = 0;
        while (index < items.size() && index < scrollTop + visibleRows + 1) {
            FileItem it = (FileItem)items.elementAt(index);
            // The rightmost 3 px are left for the scroll bar.
            graphics.setClip(0, 0, screenWidth - 3, listHeight);
            if (index == selectedIndex) {
                if (Config.outlineSelection) {
                    graphics.setColor(Palette.selBack1);
                    graphics.drawRect(0, y2 * rowHeight, screenWidth - 4, rowHeight);
                } else {
                    if (Config.simpleMode) {
                        graphics.setColor(Palette.selBack1);
                        graphics.fillRect(0, y2 * rowHeight, screenWidth, rowHeight);
                    } else {
                        UiStyle.fillSelection(graphics, Palette.selBack1, Palette.selBack2, 0, y2 * rowHeight, screenWidth, rowHeight);
                    }
                }
                graphics.setColor(Palette.selFore);
            } else {
                // In mark mode, marked rows that are not under the cursor use the second text
                // colour.
                if (markCount >= 0 && it.isSelected()) {
                    graphics.setColor(Palette.fore2Color);
                } else {
                    graphics.setColor(Palette.fore);
                }
            }
            // The mark icon replaces the entry's own icon.
            if (markCount >= 0 && it.isSelected()) {
                UiStyle.drawIcon(graphics, 26, 1, y2 * rowHeight);
            } else if (it.getIcon() != null) {
                graphics.drawImage(it.getIcon(), 1, y2 * rowHeight, Graphics.TOP | Graphics.LEFT);
            }
            // Index 0 is "..", so it never gets the buffer flag.
            if (inBuffer && index > 0 && JarReader.isFlagged(it.getPath())) {
                UiStyle.drawIcon(graphics, 32, 1, y2 * rowHeight);
            }
            int itemHeight;
            if (it.isHidden()) {
                if (it.isSystem()) {
                    itemHeight = boldItalicFont.getHeight();
                    graphics.setFont(boldItalicFont);
                } else {
                    itemHeight = boldFont.getHeight();
                    graphics.setFont(boldFont);
                }
            } else if (it.isSystem()) {
                itemHeight = italicFont.getHeight();
                graphics.setFont(italicFont);
            } else {
                itemHeight = plainFont.getHeight();
                graphics.setFont(plainFont);
            }
            // The text clip starts after the icon, so a name scrolled left is hidden under that
            // edge instead of covering the icon.
            graphics.setClip(UiStyle.iconWidth + 2, 0, screenWidth - UiStyle.iconWidth, listHeight);
            // The selected row is drawn at the marquee offset.
            if (index == selectedIndex) {
                // Only the selected row uses the marquee position; the others always start just
                // after the icon.
                graphics.drawString(AppContext.selectedName, marqueeX, y2 * rowHeight + rowHeight/2 - itemHeight/2, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString(it.getName(), UiStyle.iconWidth + 2, y2 * rowHeight + rowHeight/2 - itemHeight/2, Graphics.TOP | Graphics.LEFT);
            }

            index++;
            y2++;
        }
        graphics.setClip(0, 0, screenWidth, listHeight);

        // Scroll bar: a track line with a thumb drawn on both sides of it.
        graphics.setColor(Palette.fore);
        graphics.drawLine(screenWidth - 2, 0, screenWidth - 2, listHeight);
        int scrollHeight, scrollTopPx;
        if (items.size() > 0) {
            // The thumb is sized and placed in proportion to the list; e.g. 284 px, top 20 and 40
            // items give a top at 142 px and a height of 284*17/40 = 120 px.
            scrollTopPx = listHeight*scrollTop/items.size();
            scrollHeight = listHeight*visibleRows/items.size();
            if (scrollHeight > listHeight) scrollHeight = listHeight;
        } else {
            scrollHeight = listHeight;
            scrollTopPx = 0;
        }
        // The thumb is drawn as two lines, one on each side of the track line.
        graphics.drawLine(screenWidth - 1, scrollTopPx, screenWidth - 1, scrollTopPx + scrollHeight);
        graphics.drawLine(screenWidth - 3, scrollTopPx, screenWidth - 3, scrollTopPx + scrollHeight);
        // Undoes the translate so later drawing on this Graphics starts at the origin again.
        graphics.translate(0, -topBarHeight);
    }

    // Marquee animation for the selected entry's name.
    public final void run() {
        try {
            while (true) {
                // Works only while the screen is shown and the selected name needs scrolling;
                // otherwise the loop just sleeps.
                if (marqueeActive && marqueeStep != 0) {
                    if (marqueeDelay > 0) {
                        marqueeDelay--;
                    } else {
                        marqueeX += marqueeStep;
                    }

                    // Leftward scroll stops once the text's right end reaches 5 px from the screen
                    // edge, then turns round; e.g. width 240 and text 300 px stop at x = -65.
                    if (marqueeStep <= 0) {
                        if (marqueeX < screenWidth - 5 - selectedTextWidth) {
                            marqueeX = screenWidth - 5 - selectedTextWidth;
                            marqueeStep = -marqueeStep;
                            marqueeDelay = (marqueeDelayMax << 1) / 3;
                        }
                    } else if (marqueeX > UiStyle.iconWidth + 2) {
                        marqueeX = UiStyle.iconWidth + 2;
                        marqueeStep = -marqueeStep;
                        marqueeDelay = marqueeDelayMax;
                    }

                    requestRepaint();
                }

                // Sleeps one tick on every pass, including idle ones.
                Thread.sleep(sleepMillis);
            }
        } catch (InterruptedException ignored) {
            // Intentionally exit the marquee thread.
        }
    }

    /** While paused, key input is ignored. */
    public final void pause() { paused = true; }

    /** Accept key input again. */
    public final void resume() { paused = false; }

    /**
     * Resets keyHeld so a key release left over from another screen is not acted on, and restarts
     * the marquee.
     */
    public final void showNotify() {
        keyHeld = false;
        marqueeActive = true;
    }

    /**
     * Stops the marquee ticks; the thread itself keeps running.
     */
    public final void hideNotify() {
        marqueeActive = false;
    }

    /** Key press: maps the key to its binding slot and runs the
     *  bound action through the menu. Soft keys and fire only
     *  highlight here when the bars are visible; their action runs
     *  on release. */
    public final void keyPressed(int keyCode) {
        if (paused) {
            return;
        }
        // a hold whose release went to another screen is over
        repeatCount = 0;
        // n is a slot in KeyBindingCanvas.keyCodes: A 0, B 1, C–F 2–5, up 6, down 7, left 8, right
        // 9, fire 10. Dial keys get no slot here and are handled on release or repeat.
        int n = -1;
        keyHeld = true;
        if (keyCode == leftKey) {
            n = 8;
        } else if (keyCode == rightKey) {
            n = 9;
        } else if (keyCode == upKey) {
            n = 6;
        } else if (keyCode == downKey) {
            n = 7;
        } else if (keyCode == fireKey) {
            // With the bars visible, fire and the A and B keys only highlight here and keyReleased
            // runs their action.
            if (!fullScreen && !Config.simpleMode) {
                centerKeyPressed = true;
                requestRepaint();
            } else {
                n = 10;
            }
        } else if (keyCode == presetC) {
            n = 2;
        } else if (keyCode == presetD) {
            n = 3;
        } else if (keyCode == presetE) {
            n = 4;
        } else if (keyCode == presetF) {
            n = 5;
        } else if (keyCode == presetA) {
            if (!fullScreen && !Config.simpleMode) {
                leftKeyPressed = true;
                requestRepaint();
            } else {
                n = 0;
            }
        } else if (keyCode == presetB) {
            if (!fullScreen && !Config.simpleMode) {
                rightKeyPressed = true;
                requestRepaint();
            } else {
                n = 1;
            }
        }
        if (n >= 0) {
            AppContext.menu.index = this;
            // Runs the action bound to the slot, with this browser as the menu's target.
            AppContext.menu.player.perform(KeyBindingCanvas.keyCodes[n]);
        }
    }

    /** Key release: short presses of character keys run their
     *  binding; a highlighted soft key or fire runs its action. */
    public final void keyReleased(int keyCode) {
        if (paused || !keyHeld) {
            return;
        }
        int n = -1;
        // Fewer than three repeats is a short press, so the dial key's normal binding runs on
        // release; a held key already ran its action on the third repeat.
        if (repeatCount < 3 && isDialKey(keyCode)) {
            handleCharKey(keyCode);
        } else {
            // In full-screen or simple mode soft keys already acted on press, so a release has
            // nothing to do.
            if (fullScreen || Config.simpleMode) {
                repeatCount = 0;
                return;
            }
            // The action runs only if the matching highlight from the press is still set; loadPath
            // clears highlights, so a release after a change of listing does nothing.
            if (keyCode == presetA && leftKeyPressed) {
                n = 0;
                leftKeyPressed = false;
            } else if (keyCode == presetB && rightKeyPressed) {
                n = 1;
                rightKeyPressed = false;
            } else if (keyCode == fireKey && centerKeyPressed) {
                n = 10;
                centerKeyPressed = false;
            }
            if (n >= 0) {
                AppContext.menu.index = this;
                AppContext.menu.player.perform(KeyBindingCanvas.keyCodes[n]);
            }
        }
        repeatCount = 0;
    }

    /** Key repeat: the third repeat of a character key counts as a
     *  hold. Holding '*' runs action 150; other held character keys
     *  run their long-press binding. Other keys repeat as presses. */
    public final void keyRepeated(int keyCode) {
        if (paused) return;
        if (isDialKey(keyCode)) {
            repeatCount++;
            // Fires exactly once, on the third repeat; later repeats only keep counting.
            if (repeatCount == 3) {
                // Key code 42 is '*'; its hold installs a new BrowserActions as the menu's player
                // before running action 150.
                if (keyCode == 42) {
                    AppContext.menu.index = this;
                    AppContext.menu.player = new BrowserActions(AppContext.menu);
                    AppContext.menu.player.perform(150);
                } else {
                    // The sign bit is set to tell handleCharKey the key was held.
                    handleCharKey(keyCode | Integer.MIN_VALUE);
                }
            }
        } else {
            // Non-dial keys repeat as fresh presses, which also resets repeatCount.
            keyPressed(keyCode);
        }
    }


    /** Moves the selection for the up, down and page keys; up and
     *  down wrap around, page keys jump between the ends. */
    public final void moveSelection(int keyCode) {
        // Down past the last item wraps to index 0, and up from 0 to the last, so ".." can be
        // reached this way.
        if (keyCode == downKey) {
            selectedIndex++;
            if (selectedIndex >= items.size()) {
                this.selectedIndex = 0;
            }
        } else if (keyCode == upKey) {
            selectedIndex--;
            if (selectedIndex < 0) {
                this.selectedIndex = items.size()-1;
            }
        } else if (keyCode == rightKey) {
            // At the last item the page key wraps to the first real entry: 1 in a directory,
            // skipping "..", or 0 on the root list.
            if (selectedIndex == items.size()-1) {
                if (AppContext.currentPath != null && AppContext.currentPath.length() != 0) {
                    // Inside a directory -- skip the ".." entry at index 0.
                    selectedIndex = 1;
                } else {
                    selectedIndex = 0;
                }
            } else {
                // Otherwise moves down one screen, stopping at the last item; e.g. 17 rows, 40
                // items, from 30 gives 47, then 39.
                selectedIndex += visibleRows;
                if (selectedIndex > items.size()-1) {
                    this.selectedIndex = items.size()-1;
                }
            }
        } else if (keyCode == leftKey) {
            // At the first entry jump to the bottom; otherwise move
            // up one screen, stopping at the first entry.
            if (AppContext.currentPath != null && AppContext.currentPath.length() != 0
                ? (selectedIndex == 1) : (selectedIndex == 0)) {
                // From the first real entry the page-up key wraps to the last item.
                this.selectedIndex = items.size()-1;
            } else {
                selectedIndex -= visibleRows;
                // Stopping at the first real entry means page-up never lands on "..".
                if (selectedIndex <= 0) {
                    this.selectedIndex = AppContext.currentPath != null && AppContext.currentPath.length() != 0 ? 1 : 0;
                }
            }
        }
        // Recentres the scroll window, updates the selected name and repaints.
        setSelection(selectedIndex);
    }

    /** FIRE: in mark mode this toggles the mark on the current
     *  row; otherwise the selected entry is opened. */
    public final void activate() {
        // Outside mark mode fire opens the entry; inside it, it toggles the mark on the current
        // row.
        if (markCount < 0) {
            openSelected();
        } else {
            toggleMark();
            requestRepaint();
        }
    }

    /** Runs the binding of '*', '#' or a digit key; the sign bit
     *  marks a held key. */
    private void handleCharKey(int keyCode) {
        int n = -1;
        // The sign bit is read as the held flag, then cleared so the key code can be compared.
        int held = (keyCode & Integer.MIN_VALUE) != 0 ? 1 : 0;
        if ((keyCode &= Integer.MAX_VALUE) == 42) {
            if (held == 0) {
                // A held '*' has no slot here; keyRepeated handles it directly.
                n = 11;
            }
        } else if (keyCode == 35) {
            n = held != 0 ? 23 : 12;
        } else if (keyCode >= 48 && keyCode <= 57) {
            // Digits use slots 13–22 for a short press and 24–33 for a hold; e.g. a held '5' (code
            // 53) gives 24 + 5 = 29.
            n = (held != 0 ? 24 : 13) + keyCode - 48;
        }
        if (n >= 0) {
            AppContext.menu.index = this;
            // Runs the bound action with this browser as the menu's target, as keyPressed does.
            AppContext.menu.player.perform(KeyBindingCanvas.keyCodes[n]);
        }
    }

}
