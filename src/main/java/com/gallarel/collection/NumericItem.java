/*
 * A KeyValueItem with a double Number; Value keeps its empty-string default and Number defaults to
 * 0.0.
 */
package com.gallarel.collection;

public class NumericItem extends KeyValueItem
{
	public double Number;

	public NumericItem()
	{
		super();
	}

	public NumericItem(String key)
	{
		super(key);
	}

	public NumericItem(String key, double value)
	{
		super(key);

		Number = value;
	}
}
