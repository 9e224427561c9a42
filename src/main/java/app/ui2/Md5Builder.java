package app.ui2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of the bytes given; the digest comes as four big-endian words.
 * The platform has no digests, so the JDK's does the work.
 */
public final class Md5Builder
{
	private MessageDigest md;
	
	public Md5Builder()
	{
		md = getDigest("MD5");
	}
	
	public final void update(byte[] data, int offset, int length)
	{
		md.update(data, offset, length);
	}
	
	public final int[] digest()
	{
		return toWords(md.digest());
	}
	
	static MessageDigest getDigest(String algorithm)
	{
		try
		{
			return MessageDigest.getInstance(algorithm);
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e.toString());
		}
	}
	
	// Packs the digest bytes into words, first byte highest.
	static int[] toWords(byte[] bytes)
	{
		int[] words = new int[bytes.length / 4];
		
		for(int i = 0; i < bytes.length; i++)
			words[i >> 2] = (words[i >> 2] << 8) | (bytes[i] & 0xFF);
		
		return words;
	}
}
