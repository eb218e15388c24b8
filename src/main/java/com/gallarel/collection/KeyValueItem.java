/*
 * A key/value string pair whose ordering and equality use only Key, with a null Key treated as the
 * empty string; Value plays no part in comparisons.
 */
package com.gallarel.collection;

import java.util.Comparator;

public class KeyValueItem implements Comparable<KeyValueItem>, Comparator<KeyValueItem>, Cloneable
{
	public String Key = "";
	public String Value = "";

	public KeyValueItem()
	{

	}

	public KeyValueItem(String key)
	{
		Key = key;
	}

	public KeyValueItem(String key, String value)
	{
		Key = key;
		Value = value;
	}

	@Override
	public int compareTo(KeyValueItem o)
	{
		if(Key==null)
			return "".compareTo(o.Key);
		else
			return Key.compareTo(o.Key);
	}

	@Override
	public boolean equals(Object anObject)
	{
		if(anObject == null)
			return false;
		else if(Key==null)
			return "".equals(((KeyValueItem)anObject).Key);
		else
			return Key.equals(((KeyValueItem)anObject).Key);
	}

	/**
	 * Lets any instance act as a Comparator by delegating to o1's compareTo.
	 */
	@Override
	public int compare(KeyValueItem o1, KeyValueItem o2)
	{
		return o1.compareTo(o2);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException 
	{
		return super.clone();
	}
}
