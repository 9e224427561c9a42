/*
 * Text box screen that edits a file kept in a binary layout: a two-byte little-endian character
 * count, then two bytes per character with the low byte first, and on writing a trailing checksum
 * byte. Unless isRecord is set, the constructor loads the text. savedText holds the last loaded or
 * saved text, so OK can ask before discarding changes. Leaving returns to the navigator index
 * captured at construction.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text editor dialog screen.
 */
public final class FileEditBox extends TextBox implements CommandListener {

	/** File data entry flag. */
	private boolean isRecord;

	/** Read only mode flag. */
	private boolean readOnly;

	/** Name of edited file. */
	private String fileName;

	/** Saved text buffer. */
	private String savedText = "";

	/** File index to return to. */
	private int returnIndex = -1;

	/** OK command. */
	private Command okCommand = new Command(Strings.text[13],
			Command.BACK, 2);

	/** BACK command. */
	private Command backCommand = new Command(Strings.text[19],
			Command.BACK, 1);

	/** Yes command. */
	private Command yesCommand = new Command(Strings.text[18],
			Command.ITEM, 2);

	/** Save command. */
	private Command saveCommand = new Command(Strings.text[20],
			Command.ITEM, 1);

	/** Clear command. */
	private Command clearCommand = new Command(Strings.text[21],
			Command.ITEM, 3);

	/**
	 * Main constructor.
	 *
	 * @param path
	 *            path to the edited file
	 * @param isRecord
	 *            {@code true} if the text is not read from the file, otherwise
	 *            {@code false}
	 * @param isReadOnly
	 *            {@code true} if the text may not be saved, otherwise {@code false}
	 */
	public FileEditBox(String path, boolean isRecord, boolean isReadOnly) {
		// The title is the last path segment, so "docs/a.txt" shows "a.txt". A size of 65535 is
		// also the largest count the two-byte header can hold.
		super(path.substring(path.lastIndexOf('/') + 1), "",
				65535, TextField.ANY);
		// Captured before this box is shown, so returnToPrevious can restore that position.
		this.returnIndex = AppContext.navigator.currentIndex();
		this.isRecord = isRecord;
		this.readOnly = isReadOnly;
		this.fileName = path;
		if (!isRecord) {
			// read file content
			savedText = readFileText(path);
			setString(savedText);
		}
		addCommand(okCommand);
		addCommand(saveCommand);
		addCommand(clearCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			String newText = getString();
			// Confirmation is asked only for changed text in an editable file. Yes then leaves
			// without saving, and Back reshows this box.
			if (newText.compareTo(savedText) != 0 && !readOnly) {
				AlertDialog dlg = new AlertDialog(
						Strings.text[15],
						Strings.text[79],
						UiStyle.confirmIcon, AlertType.CONFIRMATION);
				dlg.addCommand(yesCommand);
				dlg.addCommand(backCommand);
				dlg.setCommandListener(this);
				AppContext.navigator.runTask(dlg, this);
			} else {
				returnToPrevious();
			}
		} else if (c == saveCommand) {
			// savedText is updated only after a successful write, so after a failed save the text
			// still counts as unsaved. Read-only boxes always get the error alert.
			if (!readOnly && writeString(fileName, getString())) {
				savedText = getString();
				AlertDialog dlg = new AlertDialog(
						Strings.text[164],
						Strings.text[80], UiStyle.infoIcon,
						AlertType.INFO);
				dlg.setTimeout(1500);
				AppContext.navigator.runTask(dlg, this);
			} else {
				AlertDialog dlg = new AlertDialog(
						Strings.text[22],
						Strings.text[86], UiStyle.errorIcon,
						AlertType.ERROR);
				dlg.setTimeout(1500);
				AppContext.navigator.runTask(dlg, this);
			}
		} else if (c == clearCommand) {
			setString("");
		} else if (c == yesCommand) {
			returnToPrevious();
		} else if (c == backCommand) {
			AppContext.navigator.show(this);
		}
	}

	/**
	 * Returns to original screen.
	 */
	private void returnToPrevious() {
		// Records go back through the loading screen, which reloads the browser at that index.
		// Files go straight back to the browser.
		if (isRecord) {
			LoadingScreen.showLoadingFor(returnIndex);
		} else {
			AppContext.navigator.showAt(AppContext.browser, returnIndex);
		}
		returnIndex = -1;
	}

	private static String readFileText(String path) {
		StringBuffer b = new StringBuffer();
		try {
			DataInputStream ds = Connector.openDataInputStream("file:///" + path);
			try {
				// Header bytes 0x05 0x00 mean 5 characters, so 10 more bytes are read, each pair
				// combined as low | high << 8. Any read error returns the characters decoded so
				// far.
				int len = ds.readUnsignedByte();
				len += (ds.readUnsignedByte() << 8);
				len <<= 1;

				for (int i = 0; i < len; i += 2) {
					char c1 = (char)(ds.readByte() & 0xFF);
					char c2 = (char)(ds.readByte() << 8);
					b.append((char)(c1 | c2));
				}
			} finally {
				ds.close();
			}
		} catch (IOException ioe1) {
			return b.toString();
		} catch (Throwable t) {
			return b.toString();
		}
		return b.toString();
	}

	// False when the file cannot be opened or written.
	private static boolean writeString(String path, String s) {
		final int len = s.length();
		int crc = len;
		FileUtil.prepare(path, false);
		FileUtil.writeString(path, "");
		try {
			DataOutputStream dos = Connector.openDataOutputStream("file:///" + path);
			try {
				// writeByte keeps only the low eight bits, so len 300 is written as 0x2C and then
				// 0x01.
				dos.writeByte(len);
				dos.writeByte(len >> 8);
				for (int i = 0; i < len; ++i) {
					char c = s.charAt(i);
					byte b1 = (byte)c;
					byte b2 = (byte)(c >> 8);
					// crc starts at the count and XORs in every character. Only its low byte is
					// written after the text, and readFileText does not read that byte.
					crc ^= c;
					dos.writeByte(b1);
					dos.writeByte(b2);
				}
				dos.writeByte(crc);
				dos.flush();
			} finally {
				dos.close();
			}
		} catch (IOException ioe1) {
			return false;
		}
		return true;
	}
}
