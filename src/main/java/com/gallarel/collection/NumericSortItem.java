/*
 * Pairs a KeyValueItem with a doubleEx sort number built from a double, int, String or Object, so
 * items can be ordered by that number through either Comparable or Comparator.
 */
package com.gallarel.collection;

import com.gallarel.Data.doubleEx;

import java.util.Comparator;

public class NumericSortItem implements Comparable<NumericSortItem>, Comparator<NumericSortItem>
{
	public KeyValueItem Item;
	public doubleEx Number;

	public NumericSortItem(double number, KeyValueItem item)
	{
		Number = new doubleEx(number);
		Item = item;
	}

	public NumericSortItem(int number, KeyValueItem item)
	{
		Number = new doubleEx(number);
		Item = item;
	}

	public NumericSortItem(String number, KeyValueItem item)
	{
		Number = new doubleEx(number);
		Item = item;
	}

	public NumericSortItem(Object number, KeyValueItem item)
	{
		Number = new doubleEx(number);
		Item = item;
	}

	/**
	 * Calls compare on this instance's Number, so the comparator instance itself needs a non-null
	 * Number.
	 */
	@Override
	public int compare(NumericSortItem o1, NumericSortItem o2)
	{
		return Number.compare(o1.Number, o2.Number);
	}

	@Override
	public int compareTo(NumericSortItem o)
	{
		return Number.compareTo(o.Number);
	}
}
