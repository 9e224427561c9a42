package app.ui2;

/**
 * The name pattern of a search: '*' stands for any run of characters and '?' for one;
 * a pattern without either matches the names that contain it.
 */
public final class NamePattern implements EntryFilter
{
	private String pattern;
	private boolean ignoreCase;
	
	public NamePattern(String pattern, boolean ignoreCase)
	{
		// A pattern with neither wildcard gets '*' on both ends, so "mp3" matches any name
		// containing it, while "a?c" must match the whole name.
		if(pattern.indexOf('*') < 0 && pattern.indexOf('?') < 0)
			pattern = "*" + pattern + "*";
		
		this.pattern = ignoreCase ? pattern.toLowerCase() : pattern;
		this.ignoreCase = ignoreCase;
	}
	
	public final boolean accepts(String name)
	{
		return matches(ignoreCase ? name.toLowerCase() : name, 0, 0);
	}
	
	private boolean matches(String name, int n, int p)
	{
		while(p < pattern.length())
		{
			char c = pattern.charAt(p);
			
			if(c == '*')
			{
				// k runs up to name.length() so a '*' can also match the empty rest, and every
				// split is tried until one fits.
				for(int k = n; k <= name.length(); k++)
					if(matches(name, k, p + 1))
						return true;
				return false;
			}
			
			if(n >= name.length() || (c != '?' && c != name.charAt(n)))
				return false;
			
			n++;
			p++;
		}
		
		// The name matches only if the pattern has used it up.
		return n == name.length();
	}
}
