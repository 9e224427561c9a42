package app.ui2;

import java.security.MessageDigest;

/**
 * SHA-1 of the bytes given; the digest comes as five big-endian words.
 * Builds the checksum of a file and the key of a SplineCipher.
 */
public final class Sha1Builder
{
	private MessageDigest md;
	
	public Sha1Builder()
	{
		// The digest lookup and the packing into words are shared with Md5Builder.
		md = Md5Builder.getDigest("SHA-1");
	}
	
	public final void update(byte[] data, int offset, int length)
	{
		md.update(data, offset, length);
	}
	
	public final void add(byte b)
	{
		md.update(b);
	}
	
	public final int[] digest()
	{
		// MessageDigest.digest also resets the digest, so the builder can start a new hash
		// afterwards.
		return Md5Builder.toWords(md.digest());
	}
}
