/*
 * Pairs a public name with a count; only app.ui classes can create one.
 */
package app.ui;

public final class NamedValue
{
	public String name;
	public int count;

	protected NamedValue()
	{
	}
}
