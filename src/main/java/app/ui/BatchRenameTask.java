/*
 * Renames the entries listed by JarReader.entries(), building each new name from a bracketed
 * pattern and reporting progress through the listener. run first rewrites the pattern once: it
 * takes a start value for the counter from the digits after a bracketed 'c' and drops those
 * digits. It then splits each entry into folder and name, opens it through ConnectionFactory and
 * renames it to what expandPattern returns. The counter field carries over from one entry to the
 * next, so a bracketed '+' or '-' gives successive files successive numbers.
 */
package app.ui;

import java.util.Enumeration;

import app.ui2.io.ConnectionFactory;
import app.ui2.io.ConnectionStream;

public final class BatchRenameTask extends BackgroundTask {

	private String pattern;

	private int counter;

	public BatchRenameTask(String pattern) {
		this.pattern = pattern;
		this.counter = -1;
	}

	public final void run() {
		ConnectionStream stream = null;

		if (listener != null) {
			listener.updateText(Strings.text[81]);
			listener.resetGauge(0);
		}

		String filtered = "";
		int len = pattern.length();
		boolean altered = false;
		boolean writing = false;
		// For "[N]_[C5]" the first bracketed C sets counter to 0, and the digit 5 is folded into
		// it (counter = 5) and dropped, leaving "[N]_[C]". Digits anywhere else stay as literal
		// text, and expandPattern reads only the stripped form.
		for (int i = 0; i < len; ++i) {
			char c = pattern.charAt(i);

			switch (c) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				if (altered) {
					counter = counter * 10 + (c - '0');
				} else {
					filtered += c;
				}
				break;
			case '[':
				if (writing) {
					writing = false;
				} else {
					writing = true;
				}
				filtered += c;
				break;
			case ']':
				if (writing) {
					altered = false;
					writing = false;
				}
				filtered += c;
				break;
			case 'c':
			case 'C':
				if (writing && counter < 0) {
					counter = 0;
					altered = true;
				}
				filtered += c;
				break;
			default:
				filtered += c;
				break;
			}
		}
		pattern = filtered;

		try {
			Enumeration e = JarReader.entries();
			while (running && e.hasMoreElements()) {
				String path = (String) e.nextElement();
				// A folder's path ends in '/': its name is the part before it.
				if (path.endsWith("/")) {
					path = path.substring(0, path.length() - 1);
				}
				// For "a/b/", trimmed to "a/b", slash becomes 2, so folder is "a/" and name is
				// "b". A path without '/' gives an empty folder.
				int slash = path.lastIndexOf('/');
				if (slash != -1) {
					++slash;
				} else {
					slash = 0;
				}
				String folder = path.substring(0, slash);
				String name = path.substring(slash);
				if (listener != null) {
					listener.updateText(name);
				}
				stream = (ConnectionStream) ConnectionFactory.open("file:///" + folder + name);
				String content = expandPattern(name);
				stream.rename(content);
				stream.close();
				if (listener != null)
					listener.addToGauge(1);
			}
		} catch (Exception fe) {
			// Any failure ends the whole batch, and the remaining entries are not renamed. The
			// stream still open from the failing step is closed, and errors while closing are
			// ignored.
			appendError(fe);
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ce) {
				}
			}
		}
	}

	/**
	 * Text outside brackets is copied as it is. Inside brackets, n gives the name without its last
	 * extension, e gives the extension, c gives the counter, and + or - step the counter in place.
	 * For "photo.jpg" with "[N]_[C+]" and counter 5 the result is "photo_5", and counter becomes
	 * 6.
	 */
	private String expandPattern(String name) {
		String result = "";
		String extension = "";
		int len = pattern.length();
		boolean escaping = false;
		int dot = name.lastIndexOf('.');
		if (dot >= 0 && dot < name.length()) {
			extension = name.substring(dot + 1);
			name = name.substring(0, dot);
		}
		for (int j = 0; j < len; j = j + 1) {
			char ch = pattern.charAt(j);

			switch (ch) {
			case '[':
				if (escaping) {
					escaping = false;
					result += ch;
				} else {
					escaping = true;
				}
				break;
			case ']':
				if (escaping) {
					escaping = false;
				} else {
					result += ch;
				}
				break;
			case 'n':
			case 'N':
				if (escaping) {
					result += name;
				} else {
					result += ch;
				}
				break;
			case '+':
				if (escaping) {
					++counter;
				} else {
					result += ch;
				}
				break;
			case '-':
				if (escaping) {
					--counter;
				} else {
					result += ch;
				}
				break;
			case 'e':
			case 'E':
				if (escaping) {
					result += extension;
				} else {
					result += ch;
				}
				break;
			case 'c':
			case 'C':
				if (escaping) {
					result += Integer.toString(counter);
				} else {
					result += ch;
				}
				break;
			default:
				result += ch;
				break;
			}
		}
		return result;
	}

}
