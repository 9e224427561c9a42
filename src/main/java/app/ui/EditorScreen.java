package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import app.events.BaseCanvas;
import app.events.TextReader;
import app.events.FontWidthCache;
import app.events.IntList;
import app.events.TextBuffer;
import app.events.TextCodec;
import app.events.EncodedCharWriter;
import app.ui2.CanvasScreen;
import app.ui2.ScreenStack;
import app.ui2.TextSource;
import app.ui2.ByteSource;
import app.ui2.ConnectionSource;
import app.ui2.SliceSource;
import app.ui2.IniEntry;
import app.ui2.io.ConnectionFactory;
import app.ui2.io.ConnectionStream;

/**
 * Pages through text from a TextSource, one screen of wrapped lines at a time. Every offset here
 * is a byte offset into the current source. Edits never change the source: each one pushes a
 * SliceSource layer onto history, and saveDocument writes them to the file.
 */
public final class EditorScreen extends BaseCanvas implements CommandListener {
    private TextSource reader;
    private TextBuffer buffer;
    private TextReader cursor;
    /**
     * history[0] is the base source, and each later entry is a SliceSource over the one before it.
     * historyIndex is the active entry; entries past it can be redone.
     */
    private Vector history;
    private int historyIndex;

    /**
     * Header bytes before the text. Nothing before this offset is shown or saved as text.
     */
    private int startOffset;
    private int charset;
    /**
     * topOffset is where the first shown line starts; bottomOffset is where the page ends.
     */
    private int topOffset, bottomOffset;

    private String fileName;
    private int labelWidth;
    private int textWidth, titleX;
    private int linesPerPage;
    private int screenWidth, screenHeight;
    Font font;
    private int lineHeight;
    private FontWidthCache metrics;
    private String[] lineTexts;
    private int[] lineOffsets;
    private int wrapWidth;

    private boolean fullScreen;
    private int headerHeight, footerHeight;
    /**
     * -1 when no selection mark is set.
     */
    private int selectionStart;
    /**
     * Byte range open in the edit box, in the source as it was when the box opened.
     */
    private int rangeStart, rangeEnd;
    private TextBox editBox;

    private boolean fileBacked;
    private boolean inMemory;
    private boolean dirty;
    private boolean exiting;
    private String filePath;

    /**
     * Command types used here are 8 for ITEM, 2 for BACK and 4 for OK. commandAction tests forms
     * for type 4.
     */
    private Command insertTemplateCommand = new Command(
        Strings.text[239], 8, 3);
    private Command cancelCommand = new Command(
        Strings.text[13], 2, 2);
    private Command clearCommand = new Command(
        Strings.text[21], 8, 4);
    private Command confirmCommand = new Command(
        Strings.text[18], 8, 1);
    private Command noCommand = new Command(
        Strings.text[19], 2, 2);
    private Command applyCommand = new Command(
        Strings.text[40], 4, 1);

    private int sessionId;
    private int keyRepeatCount;
    private boolean keyHeld;

    private GoToForm scrollForm;
    FontSettingsForm fontForm;
    private EncodingForm encodingForm;
    private SaveForm saveForm;
    private ReplaceForm replaceForm;

    private AlertDialog exitAlert;
    private AlertDialog warningAlert;
    private AlertDialog discardAlert;

    private String searchText;
    private boolean ignoreCase;
    private int matchOffset;
    private String replaceText;
    private boolean replaceAll;

    private List templateList;
    private static String[] templateFiles;
    private static String[] templateTitles;

    private String lineBuffer;
    private int charsSinceSpace;
    private int breakOffset;
    private int lineWidth;
    private char lastChar;

    private Image backBuffer;
    private int contentHeight;
    private int scrollBarTop, scrollBarBottom;
    private int selLow, selHigh;

    public EditorScreen() {
        new Command(Strings.text[20], 8, 1);

        fileName = "";
        selectionStart = -1;

        keyHeld = false;

        searchText = "";
        ignoreCase = true;
        replaceText = "";
        replaceAll = false;

        dirty = false;
        exiting = false;

        setFullScreen(true);
        screenWidth = screenWidth();
        screenHeight = screenHeight();
        backBuffer = Image.createImage(screenWidth, screenHeight);

        setFont(Font.getFont(Config.fontFace, Config.fontStyle, Config.fontSize));

        historyIndex = -1;
        reader = null;
        buffer = null;
        cursor = null;

        scrollForm = new GoToForm(this);
        fontForm = new FontSettingsForm(this);
        encodingForm = new EncodingForm(this);
        saveForm = new SaveForm(this);
        replaceForm = new ReplaceForm(this);

        exitAlert = new AlertDialog(
            Strings.text[15],
            Strings.text[228],
            UiStyle.confirmIcon,
            AlertType.CONFIRMATION);
        exitAlert.setTimeout(Alert.FOREVER);
        exitAlert.addCommand(confirmCommand);
        exitAlert.addCommand(noCommand);
        exitAlert.addCommand(cancelCommand);
        exitAlert.setCommandListener(this);

        warningAlert = new AlertDialog(
            Strings.text[22],
            Strings.text[236],
            UiStyle.warningIcon,
            AlertType.WARNING);
        warningAlert.setTimeout(Alert.FOREVER);
        warningAlert.addCommand(applyCommand);
        warningAlert.setCommandListener(this);

        discardAlert = new AlertDialog(
            Strings.text[181],
            Strings.text[241],
            UiStyle.confirmIcon,
            AlertType.CONFIRMATION);
        discardAlert.setTimeout(Alert.FOREVER);
        discardAlert.addCommand(confirmCommand);
        discardAlert.addCommand(noCommand);
        discardAlert.setCommandListener(this);

        sessionId = -1;
    }

    /**
     * The font is stored in Config as well as on this screen. lineHeight adds 1 px between lines.
     * textWidth is the room left for the title beside the icon and the clock, less 10 px.
     */
    private void setFont(Font font) {
        Config.fontFace = font.getFace();
        Config.fontSize = font.getSize();
        Config.fontStyle = font.getStyle();

        this.font = font;
        lineHeight = this.font.getHeight() + 1;
        metrics = FontWidthCache.getInstance(this.font);

        labelWidth = metrics.stringWidth(AppContext.clockText());
        textWidth = screenWidth - UiStyle.iconWidth - labelWidth - 10;

        updateLayout(fullScreen);
    }

    /**
     * Page size and wrap width follow from the mode. The line arrays are reallocated, so an open
     * document is laid out again from topOffset. Example: a 320 px high screen with 16 px lines
     * shows 20 lines full screen. The windowed wrap width leaves room for the scroll bar at the
     * right edge.
     */
    private void updateLayout(boolean fullScreen) {
        this.fullScreen = fullScreen;
        if (fullScreen) {
            footerHeight = 0;
            headerHeight = 0;
            linesPerPage = screenHeight / lineHeight;
            wrapWidth = screenWidth - 3;
        } else {
            headerHeight = Math.max(UiStyle.iconHeight + 4, lineHeight + 1);
            footerHeight = 8;
            linesPerPage = (screenHeight - headerHeight - footerHeight - 2) / lineHeight;
            wrapWidth = screenWidth - 7;
        }

        contentHeight = screenHeight - headerHeight - footerHeight;
        lineTexts = new String[linesPerPage];
        lineOffsets = new int[linesPerPage + 1];

        if (cursor != null) {
            try {
                buffer.seek(topOffset);
                refreshLines(true);
            } catch (IOException e) {
                AppContext.reportError(18, e);
            }
        }

        requestRepaint();
    }

    /**
     * A session id is taken once per document and kept until close resets it.
     */
    private void openSession() {
        if (sessionId < 0) {
            sessionId = AppContext.navigator.nextId();
        }
        AppContext.navigator.attach(this, sessionId);
        AppContext.navigator.activate(sessionId);
        AppContext.navigator.detach(sessionId);
    }

    public final boolean showStream(InputStream stream, String name) {
        closeDocument();
        openSession();

        fileBacked = false;
        inMemory = false;
        dirty = false;
        selectionStart = -1;
        clearLines();

        if (name != null) {
            fileName = name;
        } else {
            fileName = "";
        }

        // Positions are saved and looked up by file name only, not by full path.
        int savedOffset = Config.savedPosition(fileName);
        try {
            reader = new ByteSource(stream);

            charset = TextReader.detectMode(reader, Config.lastCharset);
            startOffset = reader.headerLength();

            // Detection read from the source, so it is rewound before the buffer reads.
            reader.reset();
            history = new Vector();
            history.addElement(reader);
            historyIndex = 0;

            buffer = new TextBuffer(reader);
            cursor = new TextReader(buffer, charset);

            // A position saved earlier never lands inside the header.
            if (savedOffset < startOffset) {
                savedOffset = startOffset;
            }
            buffer.seek(savedOffset);
            refreshLines(true);
            requestRepaint();
            return true;
        } catch (Exception e) {
            AppContext.reportError(19, e);
            return false;
        }
    }

    public final boolean openFile(String path) {
        closeDocument();
        openSession();

        fileBacked = true;
        inMemory = false;
        dirty = false;
        selectionStart = -1;
        clearLines();

        filePath = path;
        fileName = filePath.substring(filePath.lastIndexOf('/') + 1);

        int savedOffset = Config.savedPosition(fileName);
        try {
            ConnectionStream connStream = (ConnectionStream) ConnectionFactory.open("file:///" + filePath, 1);

            reader = new ConnectionSource(connStream);

            charset = TextReader.detectMode(reader, Config.lastCharset);
            startOffset = reader.headerLength();

            reader.reset();
            history = new Vector();
            history.addElement(reader);
            historyIndex = 0;

            buffer = new TextBuffer(reader);
            cursor = new TextReader(buffer, charset);

            if (savedOffset < startOffset) {
                savedOffset = startOffset;
            }
            buffer.seek(savedOffset);
            refreshLines(true);
            requestRepaint();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            fileBacked = false;
            return false;
        }
    }

    /**
     * Builds the text in memory in the given mode. inMemory sends the first save through saveAs.
     * No header is written, so startOffset is 0. Ends by opening the edit box on the first page.
     */
    public final boolean createFile(String path, String content, int encoding) {
        closeDocument();
        openSession();

        fileBacked = true;
        inMemory = true;
        dirty = true;
        selectionStart = -1;
        clearLines();

        filePath = path;
        fileName = filePath.substring(filePath.lastIndexOf('/') + 1);

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            EncodedCharWriter writer = new EncodedCharWriter(byteStream, encoding);

            if (content != null) {
                for (int i = 0; i < content.length(); i++) {
                    writer.writeChar(content.charAt(i));
                }
            }

            byteStream.flush();
            reader = new ByteSource(byteStream.toByteArray());
            writer.close();

            charset = encoding;
            startOffset = 0;

            history = new Vector();
            history.addElement(reader);
            historyIndex = 0;

            buffer = new TextBuffer(reader);
            cursor = new TextReader(buffer, charset);

            buffer.seek(startOffset);
            refreshLines(true);
            endSelection();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            fileBacked = false;
            return false;
        }
    }

    /**
     * Saves the page top under the file name and drops the whole source chain. Clearing
     * matchOffset keeps findNext from skipping a match in the next document.
     */
    private void closeDocument() {
        matchOffset = -1;
        try {
            if (cursor != null) {
                Config.savePosition(fileName, topOffset);
                cursor.close();
                cursor = null;
                buffer = null;
                reader = null;
                history = null;
                historyIndex = -1;
            }
        } catch (Exception e) {
            AppContext.reportError(20, e);
        }
    }

    private String readNextLine(boolean wrap) {
        lineBuffer = "";
        charsSinceSpace = -1;
        breakOffset = 0;
        lineWidth = 0;
        lastChar = (char) -1;

        try {
            if (buffer == null || buffer.available() <= 0) {
                return null;
            }
            if (buffer.position() < startOffset) {
                buffer.seek(startOffset);
            }
            do {
                lastChar = cursor.nextChar();
                if (lastChar == '\uffff') {
                    wrap = false;
                    break;
                } else if (lastChar == '\n') {
                    if (Config.showLineEnd) {
                        lineBuffer += '\n';
                        lineWidth += metrics.charWidth('\n');
                    }
                    wrap = false;
                    break;
                } else if (lastChar == '\r') {
                    if (Config.showCarriageReturn) {
                        lineBuffer += '\r';
                        lineWidth += metrics.charWidth('\r');
                    }
                } else if (lastChar == '\t') {
                    if (Config.expandTabs) {
                        for (int i = 0; i < 4; i++) {
                            lineBuffer += ' ';
                            lineWidth += metrics.charWidth(' ');
                        }
                        lastChar = ' ';
                    } else {
                        lineBuffer += '\t';
                        lineWidth += metrics.charWidth(lastChar);
                    }
                } else {
                    lineBuffer += lastChar;
                    lineWidth += metrics.charWidth(lastChar);
                }
                if (lastChar == ' ') {
                    charsSinceSpace = 0;
                } else if (charsSinceSpace >= 0) {
                    charsSinceSpace++;
                }
            } while (lineWidth < wrapWidth);

            // When wrapping and a space was seen, the word that crossed the width moves whole to
            // the next line and the space stays at the end of this one. Otherwise only a char that
            // overran the width is given back. Example: "the cat" with "cat" crossing the width
            // gives back 3 chars.
            if (wrap && charsSinceSpace >= 0) {
                breakOffset = charsSinceSpace;
            } else if (lineWidth > wrapWidth && lastChar != ' ') {
                breakOffset = 1;
            }
            // The chars given back are read again as the start of the next line. For non-negative
            // modes one char is taken as one byte and the position moves back by that count.
            // Negative modes are stepped back char by char.
            if (breakOffset > 0) {
                lineBuffer = lineBuffer.substring(0, lineBuffer.length() - breakOffset);
                if (charset >= 0) {
                    buffer.seek(buffer.position() - breakOffset);
                } else {
                    for (int i = 0; i < breakOffset; i++) {
                        cursor.prevChar();
                    }
                }
            }
        } catch (IOException e) {
            AppContext.reportError(21, e);
            return null;
        }
        return lineBuffer;
    }

    /**
     * Reads one display line backward, ending at the current buffer position, and leaves the
     * position at the line's start. Returns null at startOffset.
     */
    private String readPrevLine(boolean wrap) {
        lineBuffer = "";
        charsSinceSpace = -1;
        breakOffset = 0;
        lineWidth = 0;
        lastChar = (char) -1;

        try {
            if (buffer == null || buffer.position() <= startOffset) {
                return null;
            }
            while (buffer.position() > startOffset) {
                lastChar = cursor.prevChar();
                if (lastChar == '\uffff') {
                    wrap = false;
                    break;
                } else if (lastChar == '\n') {
                    if (lineBuffer.length() > 0) {
                        lineBuffer = '\n' + lineBuffer;
                        lineWidth += metrics.charWidth('\n');
                        wrap = false;
                        break;
                    } else if (Config.showLineEnd) {
                        lineBuffer = '\n' + lineBuffer;
                        lineWidth += metrics.charWidth('\n');
                    } else {
                        lineBuffer = ' ' + lineBuffer;
                        lineWidth += metrics.charWidth(' ');
                    }
                } else if (lastChar == '\r') {
                    if (Config.showCarriageReturn) {
                        lineBuffer = '\r' + lineBuffer;
                        lineWidth += metrics.charWidth('\r');
                    }
                } else if (lastChar == '\t') {
                    if (Config.expandTabs) {
                        for (int i = 0; i < 4; i++) {
                            lineBuffer = ' ' + lineBuffer;
                            lineWidth += metrics.charWidth(' ');
                        }
                        lastChar = ' ';
                    } else {
                        lineBuffer = '\t' + lineBuffer;
                        lineWidth += metrics.charWidth('\t');
                    }
                } else {
                    lineBuffer = lastChar + lineBuffer;
                    lineWidth += metrics.charWidth(lastChar);
                }
                // Reading backward, charsSinceSpace counts chars from the line's front up to and
                // including the frontmost space. Cutting that many leaves the space at the end of
                // the line before, as readNextLine does.
                if (lastChar == ' ') {
                    charsSinceSpace = 1;
                } else if (lastChar == '\n') {
                    charsSinceSpace = 0;
                } else if (charsSinceSpace >= 0) {
                    charsSinceSpace++;
                }
                if (lineWidth >= wrapWidth) {
                    break;
                }
            }

            if (wrap && charsSinceSpace >= 0 && lineBuffer.length() > charsSinceSpace) {
                breakOffset = charsSinceSpace;
            } else if ((lineWidth > wrapWidth && lastChar != ' ') || (lastChar == '\n' && lineBuffer.length() > 1)) {
                breakOffset = 1;
            }
            if (buffer.position() <= startOffset && lastChar != '\n') {
                breakOffset = 0; // the first line of the text has no line before it to give chars to
            }
            if (breakOffset > 0) {
                lineBuffer = lineBuffer.substring(breakOffset, lineBuffer.length());
                if (charset >= 0) {
                    buffer.seek(buffer.position() + breakOffset);
                } else {
                    for (int i = 0; i < breakOffset; i++) {
                        cursor.nextChar();
                    }
                }
            }
        } catch (Exception e) {
            AppContext.reportError(22, e);
            return null;
        }
        return lineBuffer;
    }

    /**
     * Lays out a page from the current position. lineOffsets has one more slot than there are
     * lines: slot i is where line i starts, and the last slot is where the page ends. Rows past
     * the end of the text stay null.
     */
    private void refreshLines(boolean wrap) {
        try {
            for (int i = 0; i < linesPerPage; i++) {
                lineOffsets[i] = buffer.position();
                lineTexts[i] = readNextLine(true);
            }
            lineOffsets[linesPerPage] = buffer.position();
            topOffset = lineOffsets[0];
            bottomOffset = lineOffsets[linesPerPage];
        } catch (Exception e) {
            AppContext.reportError(23, e);
        }
    }

    private void clearLines() {
        for (int i = 0; i < linesPerPage; i++) {
            lineOffsets[i] = 0;
            lineTexts[i] = null;
        }
        lineOffsets[linesPerPage] = 0;
    }

    private void scrollUpLine() {
        try {
            if (topOffset > startOffset) {
                buffer.seek(topOffset);
                // The buffer must sit at bottomOffset before and after a line scroll, because
                // scrollDownLine reads on from there without seeking.
                bottomOffset = lineOffsets[linesPerPage] = lineOffsets[linesPerPage - 1];
                for (int i = linesPerPage - 1; i > 0; i--) {
                    lineTexts[i] = lineTexts[i - 1];
                    lineOffsets[i] = lineOffsets[i - 1];
                }
                lineTexts[0] = readPrevLine(true);
                topOffset = lineOffsets[0] = buffer.position();
                // Put the position back at the new page end, where scrollDownLine and pageDown
                // read from.
                buffer.seek(bottomOffset);
            }
        } catch (IOException e) {
            AppContext.reportError(24, e);
        }
        requestRepaint();
    }

    /**
     * Relies on the buffer sitting at bottomOffset, where the last page read left it.
     */
    private void scrollDownLine() {
        if (bottomOffset < buffer.length()) {
            topOffset = lineOffsets[1];
            for (int i = 0; i < linesPerPage - 1; i++) {
                lineTexts[i] = lineTexts[i + 1];
                lineOffsets[i] = lineOffsets[i + 1];
            }
            lineOffsets[linesPerPage - 1] = lineOffsets[linesPerPage];
            lineTexts[linesPerPage - 1] = readNextLine(true);
            lineOffsets[linesPerPage] = bottomOffset = buffer.position();
        }
        requestRepaint();
    }

    /**
     * Steps back a page without word wrap, then lays the page out forward with wrap. Line breaks
     * may therefore differ from those shown when reading forward.
     */
    private void pageUp() {
        try {
            buffer.seek(topOffset);
            for (int i = 0; i < linesPerPage; i++) {
                readPrevLine(false);
            }
            refreshLines(true);
        } catch (Exception e) {
            AppContext.reportError(26, e);
        }
        requestRepaint();
    }

    /**
     * The buffer is already at bottomOffset, so the next page is read from there.
     */
    private void pageDown() {
        try {
            if (bottomOffset < buffer.length()) {
                refreshLines(true);
            }
        } catch (Exception e) {
            AppContext.reportError(27, e);
        }
        requestRepaint();
    }

    public final boolean isFileBacked() {
        if (fileBacked) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Above 0 means there are edits not yet written. saveDocument reopens the file, which sets
     * this back to 0, so callers check it after a save to tell whether the save went through.
     */
    public final boolean hasHistory() {
        if (historyIndex > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the edit box. With no mark, the visible page is edited. With a mark, the range runs
     * from the mark to the current page end, in byte offsets. Does nothing for streams that are
     * not file-backed.
     */
    public final void endSelection() {
        if (!fileBacked) {
            return;
        }
        if (selectionStart < 0) {
            openSelectionEditor(topOffset, bottomOffset);
            return;
        }
        selLow = selectionStart;
        selHigh = bottomOffset;
        selectionStart = -1;

        // swap so that selLow <= selHigh
        if (selHigh < selLow) {
            selLow ^= selHigh;
            selHigh ^= selLow;
            selLow ^= selHigh;
        }
        // Equal ends select nothing, so no edit box opens.
        if (selHigh > selLow) {
            openSelectionEditor(selLow, selHigh);
        } else {
            requestRepaint();
        }
    }

    private void openSelectionEditor(int start, int end) {
        rangeStart = start;
        rangeEnd = end;

        String selectedText;
        try {
            buffer.seek(rangeStart);
            byte[] bytes = new byte[rangeEnd - rangeStart];
            selectedText = TextCodec.decodeString(bytes, 0, buffer.read(bytes), charset);
        } catch (Exception e) {
            AppContext.reportError(29, e);
            return;
        }

        // The box has room for 8192 chars more than the selection. Constraint 0 is TextField.ANY.
        editBox = new TextBox(fileName, selectedText, selectedText.length() + 8192, 0);
        editBox.addCommand(cancelCommand);
        editBox.addCommand(applyCommand);
        editBox.addCommand(insertTemplateCommand);
        editBox.addCommand(clearCommand);
        editBox.setCommandListener(this);
        AppContext.navigator.show(editBox);
    }

    private void pushLayer(String replacement, int start, int end) {
        try {
            // The new layer reads through the current reader, so start and end are offsets in the
            // text as it stands now.
            SliceSource newSource = new SliceSource(reader);
            newSource.replaceRange(TextCodec.encodeString(replacement, charset), start, end);

            // Pushing after an undo drops every redo entry. History [base, A, B] at index 1
            // becomes [base, A, C] at index 2.
            if (history.size() <= ++historyIndex) {
                history.addElement(newSource);
            } else {
                history.setSize(historyIndex + 1);
                history.setElementAt(newSource, historyIndex);
            }

            reader = newSource;
            buffer.setSource(reader);
            buffer.seek(topOffset);
        } catch (Exception e) {
            AppContext.reportError(79, e);
        }
    }

    public final boolean canGoBack() {
        if (historyIndex > 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean canGoForward() {
        if (historyIndex < history.size() - 1) {
            return true;
        } else {
            return false;
        }
    }

    public final void goBack() {
        if (canGoBack()) {
            try {
                reader = (TextSource) history.elementAt(--historyIndex);
                buffer.setSource(reader);
                buffer.seek(topOffset);
            } catch (Exception e) {
                AppContext.reportError(80, e);
            }
            refreshLines(true);
            requestRepaint();
        }
    }

    public final void goForward() {
        if (canGoForward()) {
            try {
                reader = (TextSource) history.elementAt(++historyIndex);
                buffer.setSource(reader);
                buffer.seek(topOffset);
            } catch (Exception e) {
                AppContext.reportError(81, e);
            }
            refreshLines(true);
            requestRepaint();
        }
    }

    public final void saveAs() {
        if (fileBacked) {
            saveForm.setPath(filePath);
        } else {
            saveForm.setPath(AppContext.currentPath + fileName);
        }
        saveForm.setMode(charset);
        saveForm.setFlag(Config.writeBom);
        AppContext.navigator.show((saveForm));
    }

    private void saveToFile(String path, int newCharset, boolean withBOM) {
        if (inMemory || !path.equals(filePath)) {
            try {
                int lastSlash;
                if ((lastSlash = path.lastIndexOf('/') + 1) > 0) {
                    String dirPath;
                    if (!FileUtil.isDirectory(dirPath = path.substring(0, lastSlash))) {
                        FileUtil.mkdirs(dirPath);
                    }
                }
                ConnectionStream connStream = (ConnectionStream)
                    ConnectionFactory.open("file:///" + path);
                if (connStream.exists()) {
                    connStream.truncate(0);
                } else {
                    connStream.create();
                }

                OutputStream outStream = connStream.openOutputStream();
                EncodedCharWriter writer = new EncodedCharWriter(outStream, newCharset);

                Config.writeBom = withBOM;
                if (withBOM) {
                    writer.writeByteOrderMark();
                }
                // A negative mode written with a header leaves lastCharset as it was. The same
                // rule applies when the encoding form is confirmed.
                if (newCharset >= 0 || !withBOM) {
                    Config.lastCharset = newCharset;
                }

                buffer.seek(startOffset);
                while (cursor.remaining() > 0) {
                    writer.writeChar(cursor.nextChar());
                }

                outStream.flush();
                writer.close();
                connStream.close();

                // the old file keeps its place; the new one opens at the same text
                Config.savePosition(fileName, topOffset);
                // fileName changes before openFile. openFile's closeDocument saves topOffset under
                // the new name, and openFile then reads it back as the start position.
                fileName = path.substring(path.lastIndexOf('/') + 1);
                if (topOffset >= startOffset) {
                    topOffset -= startOffset;
                }
                // Drops the old header so the offset counts from the first text byte. For modes -2
                // and -3 it is also rounded down to even. Example: a top of 103 with a 3-byte
                // header gives 100, and an odd result such as 101 becomes 100 in those modes.
                if ((newCharset == -2 || newCharset == -3) && topOffset % 2 != 0) {
                    topOffset--;
                }

                openFile(path);
                // openFile clears dirty, but a file written to another path still counts as
                // changed when the screen closes.
                dirty = true;
            } catch (Exception e) {
                AppContext.reportError(82, e);
                return;
            }
        } else {
            // On the same path, when the old or new mode is negative, a change of mode or of
            // header presence is refused. The warning leads back to the save form.
            if ((charset < 0 || newCharset < 0) && (newCharset != charset || (startOffset != 0) != withBOM)) {
                AppContext.navigator.runTask(warningAlert, saveForm);
                return;
            } else {
                saveDocument();
                if (hasHistory()) {
                    return; // the save failed: its error is on screen
                }
                // Edits are first written in the old mode, then the whole file is rewritten in the
                // new mode.
                if (newCharset != charset) {
                    Config.lastCharset = newCharset;
                    try {
                        // Closed first so its source no longer holds the file during the rewrite.
                        closeDocument();

                        ConnectionStream connStream = (ConnectionStream) ConnectionFactory
                            .open("file:///" + filePath);
                        InputStream inStream = new ByteSource(connStream.openInputStream());
                        OutputStream outStream = connStream.openOutputStream();

                        TextCodec.transcode(inStream, outStream, charset, Config.lastCharset);

                        outStream.flush();
                        outStream.close();
                        inStream.close();
                        connStream.close();
                        openFile(filePath);
                    } catch (Exception e) {
                        AppContext.reportError(66, e);
                        return;
                    }
                }
            }
        }
        AppContext.navigator.show(this);
    }

    public final void saveDocument() {
        if (inMemory) {
            saveAs();
            return;
        }
        Config.savePosition(fileName, topOffset);
        try {
            // The base source holds the file open, so it is closed before the file is rewritten in
            // place.
            reader = (TextSource) history.elementAt(0);
            reader.close();

            ConnectionStream connStream = (ConnectionStream) ConnectionFactory
                .open("file:///" + filePath);
            // Each layer's start and end are offsets into the text of the layer below it, so the
            // edits must be applied in history order. Layers past historyIndex were undone and are
            // not written.
            for (int index = 1; index <= historyIndex; index++) {
                SliceSource slice = (SliceSource) history.elementAt(index);
                FileUtil.applyEdit(connStream, slice.getStart(), slice.getEnd(), slice.getReplacement());
            }
            connStream.close();

            // rangeStart is the start of the last edited range. The page reopens there after
            // openFile has reset history to the saved file.
            int position = rangeStart;
            openFile(filePath);
            buffer.seek(position);
        } catch (Exception e) {
            AppContext.reportError(30, e);
            return;
        }

        if (!exiting) {
            AlertDialog successAlert = new AlertDialog(
                Strings.text[164],
                Strings.text[80],
                UiStyle.infoIcon,
                AlertType.INFO);
            successAlert.setTimeout(1500);
            successAlert.addCommand(applyCommand);
            AppContext.navigator.runTask(successAlert, this);
        }

        refreshLines(true);
        requestRepaint();
    }

    /**
     * Paints the page into the back buffer, which is handed to the keypad menu as its image.
     */
    private Image createSnapshot() {
        Graphics graphics = backBuffer.getGraphics();
        paint(graphics);
        return backBuffer;
    }

    protected final void paint(Graphics graphics) {
        if (Config.simpleMode) {
            graphics.setColor(Palette.back1);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            UiStyle.fillGradient(graphics, Palette.back1, Palette.back2,
                                 0, 0, screenWidth, screenHeight);
        }

        graphics.setColor(Palette.fore);
        graphics.setFont(font);
        for (int i = 0; i < linesPerPage; i++) {
            if (lineTexts[i] != null) {
                graphics.drawString(lineTexts[i], 2, headerHeight + 2 + i * lineHeight,
                                    Graphics.TOP | Graphics.LEFT);
            }
        }

        if (!fullScreen) {
            UiStyle.drawIcon(graphics, 4, 2, (headerHeight - UiStyle.iconHeight) / 2);

            if (Config.rightAlignTitle) {
                titleX = UiStyle.iconWidth + labelWidth + 8;
            } else {
                titleX = UiStyle.iconWidth + 4;
            }
            graphics.setColor(Palette.fore);
            // The clip keeps a long name from running into the clock. It is reset before the clock
            // is drawn.
            graphics.setClip(titleX, 0, textWidth, headerHeight);
            graphics.drawString(fileName, titleX, (headerHeight - lineHeight) / 2,
                                Graphics.TOP | Graphics.LEFT);

            graphics.setColor(Palette.fore1Color);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (Config.rightAlignTitle) {
                graphics.drawString(AppContext.clockText(), UiStyle.iconWidth + 4, (headerHeight - lineHeight) / 2,
                                    Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString(AppContext.clockText(), screenWidth - 2, (headerHeight - lineHeight) / 2,
                                    Graphics.TOP | Graphics.RIGHT);
            }

            graphics.setColor(Palette.fore);
            graphics.drawLine(0, headerHeight - 1, screenWidth, headerHeight - 1);
            graphics.drawLine(0, screenHeight - footerHeight, screenWidth, screenHeight - footerHeight);
            graphics.setColor(Palette.fore);
            graphics.drawLine(screenWidth - footerHeight + 2, screenHeight - footerHeight + 2,
                              screenWidth - footerHeight + 6, screenHeight - footerHeight + 6);
            graphics.drawLine(screenWidth - footerHeight + 6, screenHeight - footerHeight + 2,
                              screenWidth - footerHeight + 2, screenHeight - footerHeight + 6);
            graphics.drawLine(3, screenHeight - footerHeight / 2 - 1,
                              3, screenHeight - footerHeight / 2 - 1);
            graphics.drawLine(5, screenHeight - footerHeight / 2 - 1,
                              5, screenHeight - footerHeight / 2 - 1);
            graphics.drawLine(7, screenHeight - footerHeight / 2 - 1,
                              7, screenHeight - footerHeight / 2 - 1);
            graphics.drawLine(screenWidth - 3, headerHeight, screenWidth - 3, screenHeight - footerHeight);
            if (selectionStart >= 0) {
                selLow = selectionStart;
                selHigh = bottomOffset;

                if (selHigh < selLow) {
                    selLow ^= selHigh;
                    selHigh ^= selLow;
                    selLow ^= selHigh;
                }
                try {
                    // The bar spans the selection, scaled to the content height. With 200 px of
                    // content and 1000 bytes, offset 250 maps to 50 px below the header. An empty
                    // buffer divides by zero, and the bar then fills the whole area.
                    scrollBarTop = headerHeight + contentHeight * selLow / buffer.length();
                    scrollBarBottom = headerHeight + contentHeight * selHigh / buffer.length();
                } catch (Exception e) {
                    scrollBarTop = headerHeight;
                    scrollBarBottom = headerHeight + contentHeight;
                }
                if (scrollBarBottom > screenHeight - footerHeight) {
                    scrollBarBottom = screenHeight - footerHeight;
                }
                graphics.setColor(Palette.selBack1);
            } else {
                try {
                    scrollBarTop = headerHeight + contentHeight * topOffset / buffer.length();
                    scrollBarBottom = headerHeight + contentHeight * bottomOffset / buffer.length();
                } catch (Exception e) {
                    scrollBarTop = headerHeight;
                    scrollBarBottom = headerHeight + contentHeight;
                }
                if (scrollBarBottom > screenHeight - footerHeight) {
                    scrollBarBottom = screenHeight - footerHeight;
                }
            }
            graphics.drawLine(screenWidth - 2, scrollBarTop, screenWidth - 2, scrollBarBottom);
            graphics.drawLine(screenWidth - 4, scrollBarTop, screenWidth - 4, scrollBarBottom);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == editBox) {
            if (command == applyCommand) {
                if (editBox != null) {
                    AppContext.navigator.show(this);
                    pushLayer(editBox.getString(), rangeStart, rangeEnd);
                    refreshLines(true);
                    requestRepaint();
                }
            } else if (command == cancelCommand) {
                if (editBox != null) {
                    AppContext.navigator.show(this);
                    requestRepaint();
                    // editBox is cleared only on cancel. A template chosen after that is ignored.
                    editBox = null;
                }
            } else if (command == clearCommand) {
                editBox.setString("");
            } else if (command == insertTemplateCommand) {
                // List type 3 is IMPLICIT, so picking an item sends SELECT_COMMAND.
                templateList = new List(Strings.text[239], 3, templateTitles, null);
                templateList.addCommand(cancelCommand);
                templateList.setCommandListener(this);
                AppContext.navigator.show(templateList);
            }
        } else if (displayable == scrollForm) {
            // Type 4 is Command.OK. Any other command just returns to this screen.
            if (command.getCommandType() == 4) {
                try {
                    int position;
                    // A positive line number takes precedence. Otherwise the slider percentage is
                    // applied to the byte length, e.g. 50 of 2000 bytes goes to 1000, never below
                    // startOffset.
                    if ((position = scrollForm.getInputInt()) > 0) {
                        cursor.seekLine(position);
                    } else {
                        if ((position = scrollForm.getProgress() * buffer.length() / 100) < startOffset) {
                            position = startOffset;
                        }
                        buffer.seek(position);
                    }
                    refreshLines(true);
                } catch (IOException e) {
                    AppContext.reportError(33, e);
                }
            }
            AppContext.navigator.show(this);
        } else if (displayable == fontForm) {
            if (command.getCommandType() == 4) {
                setFont(fontForm.buildFont());
            }
            AppContext.navigator.show(this);
        } else if (displayable == encodingForm) {
            if (command.getCommandType() == 4) {
                int selected;
                if ((selected = encodingForm.getCharset()) >= 0 || !Config.writeBom) {
                    Config.lastCharset = selected;
                }
                try {
                    charset = selected;
                    // Negative modes re-read the header to find where the text starts. Other modes
                    // show every byte from 0.
                    if (charset < 0) {
                        // re-read the header to find where the text starts
                        reader.seek(0);
                        TextReader.detectMode(reader, charset);
                        startOffset = reader.headerLength();
                    } else {
                        startOffset = 0;
                    }
                    cursor = new TextReader(buffer, charset);
                    // Rebuilds the page from topOffset with the new cursor.
                    updateLayout(fullScreen);
                } catch (Exception e) {
                    AppContext.reportError(36, e);
                }
            }
            AppContext.navigator.show(this);
        } else if (displayable == saveForm) {
            switch (command.getCommandType()) {
                case Command.BACK:
                    AppContext.navigator.show(this);
                    return;
                case Command.OK:
                    saveToFile(saveForm.getPath(), saveForm.getMode(), saveForm.getFlag());
                    return;
            }
        } else if (displayable == replaceForm) {
            if (command.getCommandType() == 4) {
                searchText = replaceForm.getSearchText();
                replaceText = replaceForm.getReplaceText();
                ignoreCase = replaceForm.isIgnoreCase();
                // The replace form's OK buttons are told apart by priority: 1 finds, 2 finds and
                // replaces one match at a time, 3 replaces all.
                switch (command.getPriority()) {
                    case 1:
                        AppContext.navigator.show(this);
                        replaceAll = false;
                        findNext(false);
                        return;
                    case 2:
                        AppContext.navigator.show(this);
                        replaceAll = true;
                        findNext(false);
                        return;
                    case 3:
                        replaceAll = true;
                        replaceAllMatches();
                        return;
                }
            } else {
                AppContext.navigator.show(this);
            }
        } else if (displayable == templateList) {
            if (editBox == null) {
                return;
            }
            if (command == List.SELECT_COMMAND) {
                try {
                    TextReader tempCursor = TextReader.open("/temp/" + templateFiles[templateList.getSelectedIndex()] + ".tpl");
                    String content = "";
                    while (tempCursor.remaining() > 0) {
                        content += tempCursor.nextChar();
                    }
                    tempCursor.close();
                    editBox.setString(editBox.getString() + content);
                } catch (Exception e) {
                    AppContext.reportError(90, e);
                }
            }
            AppContext.navigator.show(editBox);
        } else if (displayable instanceof ScreenStack) {
            // Alerts shown through runTask come back wrapped in a ScreenStack. Its top shows which
            // alert answered.
            CanvasScreen stackItem = ((ScreenStack) displayable).top();
            if (stackItem == exitAlert) {
                // Confirm saves and closes only if the save went through. No closes and discards
                // the edits. Any other command stays on the screen.
                if (command == confirmCommand) {
                    saveDocument();
                    // a failed save keeps the edits, and the error on screen
                    if (!inMemory && !hasHistory()) {
                        close();
                        return;
                    }
                } else if (command == noCommand) {
                    close();
                    return;
                } else {
                    exiting = false;
                    AppContext.navigator.show(this);
                    return;
                }
            } else if (stackItem == warningAlert) {
                AppContext.navigator.show(saveForm);
                return;
            } else if (stackItem == discardAlert) {
                if (command == confirmCommand) {
                    // Confirming the wrap searches from the start of the text up to the page top.
                    findNext(true);
                }
                AppContext.navigator.show(this);
            }
        }
    }

    /**
     * A new showing starts with no key held and no repeats counted.
     */
    public final void showNotify() {
        keyHeld = false;
        keyRepeatCount = 0;
    }

    protected final void keyPressed(int keyCode) {
        keyHeld = true;
        // With pageScroll set, up and down move a page and left and right move a line. Otherwise
        // the roles are swapped.
        if (keyCode == upKey || keyCode == Canvas.KEY_NUM2) {
            if (Config.pageScroll) {
                pageUp();
                return;
            }
            scrollUpLine();
        } else if (keyCode == downKey || keyCode == Canvas.KEY_NUM8) {
            if (Config.pageScroll) {
                pageDown();
                return;
            }
            scrollDownLine();
        } else if (keyCode == rightKey || keyCode == Canvas.KEY_NUM6) {
            if (Config.pageScroll) {
                scrollDownLine();
                return;
            }
            pageDown();
        } else if (keyCode == leftKey || keyCode == Canvas.KEY_NUM4) {
            if (Config.pageScroll) {
                scrollUpLine();
                return;
            }
            pageUp();
        } else if (keyCode == fireKey || keyCode == presetD) {
            // Fire marks the page top as the selection start, or drops the mark if one is set.
            if (selectionStart < 0) {
                selectionStart = topOffset;
            } else {
                selectionStart = -1;
            }
            requestRepaint();
        } else if (keyCode == Canvas.KEY_POUND) {
            updateLayout(!fullScreen);
        } else if (keyCode == presetA) {
            AppContext.keypadMenu.image = createSnapshot();
            AppContext.keypadMenu.returnDisplay = this;
            AppContext.keypadMenu.reset(0);
            AppContext.navigator.show(AppContext.keypadMenu);
        } else if (keyCode == presetB) {
            exiting = true;
            if (hasHistory()) {
                AppContext.navigator.runTask(exitAlert, this);
            } else {
                close();
            }
        } else if (keyCode == presetC || keyCode == presetE) {
            AppContext.navigator.back();
        }
    }

    protected final void keyRepeated(int keyCode) {
        if (KeypadMenu.isValidKey(0, keyCode)) {
            if (++keyRepeatCount == 3) {
                // The third repeat of a keypad-menu key is sent with the sign bit set, marking a
                // long press. The count then stays at 3, so the release does not also send a short
                // press.
                int adjusted = Integer.MIN_VALUE | keyCode;
                AppContext.keypadMenu.findKey(0, adjusted);
                return;
            }
        } else {
            keyPressed(mapKeyCode(keyCode));
        }
    }

    protected final void keyReleased(int keyCode) {
        // A release whose press came while another screen was shown is ignored, because showNotify
        // clears keyHeld.
        if (!keyHeld) {
            return;
        }
        // A dial key released before its third repeat counts as a short press.
        if (keyRepeatCount < 3 && isDialKey(keyCode)) {
            AppContext.keypadMenu.findKey(0, keyCode);
        }
        keyRepeatCount = 0;
    }

    private void close() {
        clearLines();
        closeDocument();
        AppContext.navigator.closeCurrent();
        // dirty is set by createFile and by saving to another path. Only then is the loading
        // screen shown for this session on close.
        if (dirty) {
            LoadingScreen.showLoadingFor(sessionId);
            dirty = false;
        }
        sessionId = -1;
        exiting = false;
    }

    public final void rewindToStart() {
        try {
            buffer.seek(startOffset);
            refreshLines(true);
        } catch (Exception e) {
            AppContext.reportError(91, e);
        }
        requestRepaint();
    }

    /**
     * As in pageUp, the last page is found by reading back without wrap and then laid out forward.
     */
    public final void scrollToEnd() {
        try {
            buffer.seek(buffer.length());
            for (int i = 0; i < linesPerPage; i++) {
                readPrevLine(false);
            }
            refreshLines(true);
        } catch (Exception e) {
            AppContext.reportError(92, e);
        }
        requestRepaint();
    }

    public final void showScrollForm() {
        scrollForm.setProgress(topOffset * 100 / buffer.length());
        AppContext.navigator.show(scrollForm);
    }

    public final void showSearchForm() {
        replaceForm.setSearchText(searchText);
        replaceForm.setReplaceText(replaceText);
        replaceForm.setIgnoreCase(ignoreCase);
        replaceForm.setMatchCount(-1);
        AppContext.navigator.show(replaceForm);
    }

    public final void findNext(boolean fromStart) {
        if (searchText.length() == 0) {
            showSearchForm();
            return;
        }
        try {
            int found;
            int searchLen = TextCodec.encodedLength(searchText, charset);
            if (fromStart) {
                // From the start, the search ends at topOffset, where the forward search began.
                found = cursor.search(searchText, startOffset, topOffset, ignoreCase);
            } else if ((found = cursor.search(searchText, topOffset == matchOffset ? topOffset + searchLen : topOffset, -1, ignoreCase)) < 0
                    && topOffset >= startOffset + searchLen) {
                AppContext.navigator.runTask(discardAlert, this);
                return;
            }
            if (found >= startOffset) {
                // In find-and-replace mode, each match found is replaced by its own layer before
                // the page moves to it.
                if (replaceAll) {
                    pushLayer(replaceText, found, found + searchLen);
                }
                buffer.seek(found);
                matchOffset = found;
                refreshLines(true);
                requestRepaint();
            }
        } catch (Exception e) {
            AppContext.reportError(88, e);
        }
    }

    private void replaceAllMatches() {
        if (searchText.length() == 0) {
            showSearchForm();
            return;
        }
        try {
            int found;
            int pos = startOffset;
            int searchLen = TextCodec.encodedLength(searchText, charset);
            int replaceLen = TextCodec.encodedLength(replaceText, charset);
            int matches = 0;
            IntList matchList = new IntList();

            // All matches are found before any layer is pushed, so every offset in matchList
            // refers to the same text. Each search resumes after the previous match, so matches
            // never overlap.
            while (pos + searchLen <= buffer.length()) {
                if ((found = cursor.search(searchText, pos, -1, ignoreCase)) < startOffset) {
                    break;
                }
                matchList.add(found);
                pos = found + searchLen;
                replaceForm.setMatchCount(++matches);
            }

            if (matchList.size() > 0) {
                // merge nearby matches into one edit as long as it stays small enough
                StringBuffer chunk = new StringBuffer();
                int segmentLen = 0;
                int segmentStart = -1;
                int index = 0;
                int shift = 0;

                // Match offsets were taken from the unedited text. shift adds the length change of
                // layers already pushed, so each offset maps into the current text. A run of
                // matches is gathered into one replacement: the replacement text plus the
                // unchanged gap after it, until adding the next match would pass 8192 bytes.
                // Example: searching "ab" and replacing with "xyz", with matches at 10 and 20,
                // gives one layer that replaces bytes 10..22 with "xyz", the 8 gap chars, then
                // "xyz", 14 bytes in all.
                while (true) {
                    found = matchList.get(index) + shift;
                    if (segmentStart < 0) {
                        segmentStart = found;
                    }
                    chunk.append(replaceText);
                    segmentLen += replaceLen;

                    if (++index >= matchList.size()) {
                        pushLayer(chunk.toString(), segmentStart, found + searchLen);
                        break;
                    }
                    // Length the segment would reach: what it holds now, the gap up to the next
                    // match, and one more replacement.
                    int totalLen = segmentLen + matchList.get(index) + shift - found - searchLen + replaceLen;
                    if (totalLen <= 8192) {
                        buffer.seek(found + searchLen);
                        while (buffer.position() < matchList.get(index) + shift) {
                            chunk.append(cursor.nextChar());
                        }
                        segmentLen += matchList.get(index) + shift - found - searchLen;
                    } else {
                        pushLayer(chunk.toString(), segmentStart, found + searchLen);
                        // After a push, later text has moved by the new length minus the replaced
                        // length. If the first match of the example were pushed alone, shift would
                        // grow by 3 - 2 = 1, so the match at 20 would now be at 21.
                        shift += segmentLen - (found + searchLen - segmentStart);
                        chunk.delete(0, chunk.length());
                        segmentLen = 0;
                        segmentStart = -1;
                    }
                }
            }

            buffer.seek(topOffset);
            refreshLines(true);
            AppContext.navigator.show(this);
        } catch (Exception e) {
            AppContext.reportError(95, e);
        }
    }

    public final void showEncodingForm() {
        encodingForm.setCharset(charset);
        AppContext.navigator.show(encodingForm);
    }

    /**
     * Each ini entry's key is a menu title and its value a file name, later read from
     * /temp/<value>.tpl. On failure the arrays keep their earlier values.
     */
    public static void loadTemplates() {
        Vector entries = new Vector();
        try {
            TextReader iniCursor = TextReader.open("/temp/template.ini");
            IniEntry entry;
            while ((entry = IniEntry.read(iniCursor)) != null) {
                entries.addElement(entry);
            }
            iniCursor.close();
            templateTitles = new String[entries.size()];
            templateFiles = new String[entries.size()];
            for (int i = 0; i < entries.size(); i++) {
                templateTitles[i] = ((IniEntry) entries.elementAt(i)).key;
                templateFiles[i] = ((IniEntry) entries.elementAt(i)).value;
            }
        } catch (Exception e) {
            AppContext.reportError(89, e);
        }
    }
}
