package app.ui2;

/**
 * The key stream of a SplineCipher: a 64-bit linear congruential generator whose
 * high word is handed out. prime() marks the current state, restart() returns to it.
 */
public final class KeyGenerator
{
	private long state;
	private long primed;
	
	public KeyGenerator(int seed)
	{
		state = seed;
		primed = state;
	}
	
	public final int nextInt()
	{
		state = state * 6364136223846793005L + 1442695040888963407L;
		return (int)(state >>> 32);
	}
	
	public final void prime()
	{
		primed = state;
	}
	
	public final void restart()
	{
		state = primed;
	}
}
