package app.ui2;

/**
 * Decides which entries a scan keeps.
 */
public interface EntryFilter
{
	public boolean accepts(String name);
}
