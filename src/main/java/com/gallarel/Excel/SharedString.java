package com.gallarel.Excel;

import com.gallarel.collection.KeyValueItem;

/**
 * Entry of the shared-string table (xl/sharedStrings.xml); Key is the text.
 */
public class SharedString extends KeyValueItem
{
	private int mIndex;

	public SharedString(String text, int index)
	{
		// The text is the Key, so the entry is looked up by its text.
		super(text);
		mIndex = index;
	}

	/**
	 * 0-based position in xl/sharedStrings.xml, the value of a t="s" cell.
	 */
	public int getIndex()
	{
		return mIndex;
	}
}
