package com.gallarel.Excel;

import java.util.Map;
import java.util.TreeMap;

/**
 * Row heights of a sheet in points, keyed by 1-based row; a row without an entry has the default
 * height and 0 hides a row.
 */
public class RowHeightList extends TreeMap<Integer, Double>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Removes rows begin..end inclusive and moves later rows up by the removed count. Example:
	 * removing 3..4 moves row 7 to 5.
	 */
	public void RemoveRows(int begin, int end)
	{
		if (end < begin) return;
		int cnt = end - begin + 1;
		subMap(begin, true, end, true).clear();
		// The map is copied first because tailMap is a view. Putting into the same map while
		// iterating the view would meet the moved entries again.
		TreeMap<Integer, Double> moved = new TreeMap<Integer, Double>(tailMap(end, false));
		tailMap(end, false).clear();
		for (Map.Entry<Integer, Double> e : moved.entrySet())
		{
			// Example: removing 3..4 gives cnt 2, so row 7 becomes 5.
			put(e.getKey() - cnt, e.getValue());
		}
	}

	/**
	 * Moves every row at or after index down by count; the inserted rows get no entry.
	 */
	public void InsertRows(int index, int count)
	{
		TreeMap<Integer, Double> moved = new TreeMap<Integer, Double>(tailMap(index, true));
		tailMap(index, true).clear();
		for (Map.Entry<Integer, Double> e : moved.entrySet())
		{
			// Example: InsertRows(3, 2) moves row 3 to 5 and leaves rows 3 and 4 at the default
			// height.
			put(e.getKey() + count, e.getValue());
		}
	}
}
