/*
 * Computes MD5 and SHA-1 checksums of a whole input stream and shows each as a hex text field,
 * with one Back command that returns to the screen given to the constructor. The constructor does
 * all the work: a single read loop feeds each chunk to both builders, and then each digest's int
 * words are rendered as hex.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import app.ui2.Sha1Builder;
import app.ui2.Md5Builder;

public final class ChecksumForm
	extends Form
	implements CommandListener
{
	private Object returnScreen;
	private TextField sha1Field;
	private TextField md5Field;

	public ChecksumForm(InputStream in, Object returnScreen)
		throws IOException
	{
		super(Strings.text[185]);

		this.returnScreen = returnScreen;

		Md5Builder md5 = new Md5Builder();
		Sha1Builder sha1 = new Sha1Builder();
		byte[] buffer = new byte[65536];
		int bytesRead;
		// Both builders get every chunk in the same pass, so the stream is read only once; it is
		// read to its end but not closed here, and an IOException leaves the constructor without a
		// form.
		while ((bytesRead = in.read(buffer)) > 0)
		{
			md5.update(buffer, 0, bytesRead);
			sha1.update(buffer, 0, bytesRead);
		}
		String s;
		s = toHexString(md5.digest());
		// The field's maximum size is the exact length of the hex string.
		md5Field = new TextField("MD5", s, s.length(), TextField.ANY);
		s = toHexString(sha1.digest());
		sha1Field = new TextField("SHA-1", s, s.length(), TextField.ANY);
		append(md5Field);
		append(sha1Field);

		addCommand
		 (new Command
		   (Strings.text[13],
		    Command.BACK, 1));
		setCommandListener(this);
	}

	private static String toHexString(int[] value)
	{
		// Words are joined with single spaces, and an empty digest gives an empty string.
		if (value.length == 0)
			return "";
		String s = toHexString(value[0]);
		for (int i = 1; i < value.length; i++)
			s += " " + toHexString(value[i]);
		return s;
	}

	// Eight digits: leading zeros are part of the checksum.
	private static String toHexString(int value)
	{
		// Integer.toHexString drops leading zeros, so the zeros are taken from an eight-zero
		// prefix: 0xAB gives "AB" and becomes "000000AB", while a negative word already yields
		// eight digits.
		String s = Integer.toHexString(value).toUpperCase();
		return "00000000".substring(s.length()) + s;
	}

	public void commandAction(Command c, Displayable s)
	{
		// Any command returns to the screen given at construction; Back is the only one added.
		AppContext.navigator.show(returnScreen);
	}
}
