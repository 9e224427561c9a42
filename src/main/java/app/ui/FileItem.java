/*
 * Describes one entry of a file list and sorts lists of them. Path-based entries work out their
 * name and extension at construction and load their icon, folder flag and attributes through
 * FileUtil on first use; size and date are each fetched once and cached. Entries built from a
 * title and icon are fixed: they count as loaded folders, never touch the file system, report -1
 * for size and date, and ignore selection. sortRange orders a Vector in place with compareWith.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class FileItem
{
	private String dirPath;
	private String name;
	private Image icon;
	private boolean hidden;
	private boolean system;
	private String extension;
	/**
	 * Holds -1 until loaded, and stays -1 for fixed entries.
	 */
	private long sizeCache;
	private long dateCache;
	private boolean sizeLoaded;
	private boolean dateLoaded;
	private String lowerName;
	private String lowerExtension;
	private boolean folder;
	private boolean selected;
	private boolean infoLoaded;
	private boolean fixed;

	public FileItem(String relativeFilePath)
	{
		// The last character is left out of the search so that a trailing slash stays with the
		// name: "a/b/" gives dirPath "a/" and name "b/", and "a/c.txt" gives "a/" and "c.txt".
		int namePos =
			relativeFilePath.substring(0, relativeFilePath.length() - 1).
			lastIndexOf('/') + 1;
		dirPath = relativeFilePath.substring(0, namePos);
		name = relativeFilePath.substring(namePos);

		hidden = false;
		system = false;
		// The extension is whatever follows the last dot, so "x.tar.gz" gives "gz"; a name without
		// a dot has an empty extension.
		int i = name.lastIndexOf('.');
		if (i >= 0)
			extension = name.substring(i + 1);
		else
			extension = "";

		// Lower-case copies are made once, so case-insensitive sorting does not convert on every
		// comparison.
		lowerName = name.toLowerCase();
		lowerExtension = extension.toLowerCase();
		sizeCache = -1;
		dateCache = -1;
		sizeLoaded = false;
		dateLoaded = false;
		folder = false;
		selected = false;
		infoLoaded = false;
		fixed = false;
	}

	public FileItem(String dirPath, String name)
	{
		this.dirPath = dirPath;
		this.name = name;

		hidden = false;
		system = false;
		int i = name.lastIndexOf('.');
		if (i >= 0)
			extension = name.substring(i + 1);
		else
			extension = "";

		lowerName = name.toLowerCase();
		lowerExtension = extension.toLowerCase();
		sizeCache = -1;
		dateCache = -1;
		sizeLoaded = false;
		dateLoaded = false;
		folder = false;
		selected = false;
		infoLoaded = false;
		fixed = false;
	}

	public FileItem(String title, Image icon)
	{
		this.name = title;
		this.icon = icon;
		
		dirPath = "";
		hidden = false;
		system = false;
		extension = "";
		
		lowerName = name.toLowerCase();
		lowerExtension = extension.toLowerCase();
		sizeCache = -1;
		dateCache = -1;
		sizeLoaded = false;
		dateLoaded = false;
		folder = true;
		selected = false;
		// Marking fixed entries as loaded means loadInfo and the getters never query the file
		// system for them.
		infoLoaded = true;
		fixed = true;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return dirPath + name;
	}

	public Image getIcon()
	{
		if (!infoLoaded) loadInfo();
		return icon;
	}

	public boolean isHidden()
	{
		if (!infoLoaded) loadInfo();
		return hidden;
	}

	public boolean isSystem()
	{
		if (!infoLoaded) loadInfo();
		return system;
	}

	private boolean isFolder()
	{
		if (!infoLoaded) loadInfo();
		return folder;
	}

	private long getSize()
	{
		// The lookup runs at most once per item, so later calls return the cached value even if
		// the file changes.
		if (!sizeLoaded && !fixed)
		{
			sizeCache = FileUtil.fileSize(dirPath + name);
			sizeLoaded = true;
		}
		return sizeCache;
	}

	private long getDate()
	{
		if (!dateLoaded && !fixed)
		{
			dateCache = FileUtil.modified(dirPath + name);
			dateLoaded = true;
		}
		return dateCache;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean value)
	{
		// Fixed entries can never become selected.
		if (fixed) return;
		selected = value;
	}

	public boolean isFixed()
	{
		return fixed;
	}

	public void loadInfo()
	{
		if (fixed) return;
		String path = dirPath + name;
		// Hidden and system flags stay false unless Config.readAttributes is set.
		if (Config.readAttributes)
		{
			hidden = FileUtil.isHidden(path);
			system = FileUtil.isSystem(path);
		}
		folder = FileUtil.isDirectory(path);
		// A folder gets icon 8 when attributes are read and the folder is a system one, and icon 7
		// otherwise; a file gets an icon chosen from its type.
		if (folder)
			if (Config.readAttributes && FileUtil.isSystem(path))
				icon = UiStyle.icon(8);
			else
				icon = UiStyle.icon(7);
		else
			icon = UiStyle.icon(FileUtil.index(FileUtil.fileType(path)));
		infoLoaded = true;
	}

	private static int compareLongs(long x, long y)
	{
		return x < y ? -1 : (x > y ? 1 : 0);
	}

	// Folders always sort before files; order: 1 = name, 2 = extension, 3 = size, 4 = date
	private int compareWith
	 (FileItem other, int order, boolean ignoreCase, boolean ascending)
	{
		// Info is loaded here for this item, and for the other item through isFolder, because
		// folder placement is checked first in both directions.
		if (!infoLoaded) loadInfo();
		if (folder)
		{
			if (!other.isFolder())
				return -1;
		}
		else
		{
			if (other.isFolder())
				return 1;
		}

		// Descending order swaps the operands rather than negating the result; an order outside 1
		// to 4 makes every pair compare equal.
		if (ascending)
		{
			if (order == 1)
			{
				if (ignoreCase)
					return lowerName.compareTo(other.lowerName);
				return name.compareTo(other.name);
			}
			if (order == 2)
			{
				if (ignoreCase)
					return lowerExtension.compareTo(other.lowerExtension);
				return extension.compareTo(other.extension);
			}
			if (order == 3)
				return compareLongs(getSize(), other.getSize());
			if (order == 4)
				return compareLongs(getDate(), other.getDate());
		}
		else
		{
			if (order == 1)
			{
				if (ignoreCase)
					return other.lowerName.compareTo(lowerName);
				return other.name.compareTo(name);
			}
			if (order == 2)
			{
				if (ignoreCase)
					return other.lowerExtension.compareTo(lowerExtension);
				return other.extension.compareTo(extension);
			}
			if (order == 3)
				return compareLongs(other.getSize(), getSize());
			if (order == 4)
				return compareLongs(other.getDate(), getDate());
		}
		return 0;
	}

	// Quicksort of the items between first and last, inclusive
	public static void sortRange
	 (Vector items, int order, boolean ignoreCase, boolean ascending, int first, int last)
	{
		// A bound outside the vector ends the call at once, and a range whose first index is after
		// its last is left as it is.
		if (first < 0 || last < 0 || first >= items.size() || last >= items.size())
			return;
		// The middle element is the pivot: for first 0 and last 4 it is element 2.
		FileItem pivot = (FileItem)items.elementAt(first + ((last - first) / 2));
		int dw = first;
		int up = last;
		while (dw <= up)
		{
			while
			 (((FileItem)items.elementAt(dw)).compareWith
			   (pivot, order, ignoreCase, ascending) < 0)
				if (dw++ >= last) break;
			while
			 (((FileItem)items.elementAt(up)).compareWith
			   (pivot, order, ignoreCase, ascending) > 0)
				if (up-- <= first) break;
			// A swap moves both indexes past the exchanged pair. After the loop, up and dw mark
			// the two parts that are then sorted recursively.
			if (dw <= up)
				{
				Object tmp = items.elementAt(dw);
				items.setElementAt(items.elementAt(up), dw++);
				items.setElementAt(tmp, up--);
				}
		}
		if (first < up) sortRange(items, order, ignoreCase, ascending, first, up);
		if (dw < last) sortRange(items, order, ignoreCase, ascending, dw, last);
	}
}
