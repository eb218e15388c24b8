/*
 * A KeyValueItem that also carries a nested KeyValueCollection; every constructor creates it, so
 * Items starts empty rather than null.
 */
package com.gallarel.collection;

public class KeyValueItemSet extends KeyValueItem
{
	public KeyValueCollection Items = null;

	public KeyValueItemSet()
	{
		super();

		Items = new KeyValueCollection();
	}

	public KeyValueItemSet(String key)
	{
		super(key);

		Items = new KeyValueCollection();
	}

	public KeyValueItemSet(String key, String value)
	{
		super(key, value);
		
		Items = new KeyValueCollection();
	}
}
