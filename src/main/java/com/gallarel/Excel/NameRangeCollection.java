package com.gallarel.Excel;

import com.gallarel.collection.KeyValueCollection;

/**
 * The defined names of a workbook (WorkBook.Names), keyed by name; holds NameRange items.
 */
public class NameRangeCollection extends KeyValueCollection
{
	@Override
	public NameRange get(String key)
	{
		// A missing key gives null. An item that is not a NameRange fails the cast.
		return (NameRange) super.get(key);
	}
}
