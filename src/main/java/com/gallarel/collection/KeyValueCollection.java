/*
 * Stores KeyValueItems with unique Keys in two structures kept in step: a Vector holding the
 * current order, which is insertion order until resorted, and a TreeMap from Key to item for
 * lookup and sorted traversal. Add, the removal methods and Clear update both. Ascending and
 * Descending rebuild the Vector from the map's key order, and index-based access and
 * CompareContent follow whatever order the Vector has.
 */
package com.gallarel.collection;

import com.gallarel.Data.IContentComparable;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class KeyValueCollection implements IContentComparable<KeyValueCollection>, Cloneable
{
	private Vector<KeyValueItem> mKeyCollection = null;
	private TreeMap<String, KeyValueItem> mDictionaryCollection = null;

	public KeyValueCollection()
	{
		mKeyCollection = new Vector<KeyValueItem>();
		mDictionaryCollection = new TreeMap<String, KeyValueItem>();
	}

	public KeyValueCollection(boolean useSort)
	{
		mKeyCollection = new Vector<KeyValueItem>();
		mDictionaryCollection = new TreeMap<String, KeyValueItem>();
	}

	public KeyValueCollection(boolean useSort, int capacity)
	{
		mKeyCollection = new Vector<KeyValueItem>(capacity);
		mDictionaryCollection = new TreeMap<String, KeyValueItem>();
	}

	public KeyValueCollection(int capacity)
	{
		mKeyCollection = new Vector<KeyValueItem>(capacity);
		mDictionaryCollection = new TreeMap<String, KeyValueItem>();
	}

	/**
	 * A Key already present returns false and changes nothing, so the first item stored for a Key
	 * is the one kept.
	 */
	public boolean Add(KeyValueItem item)
	{
		if (this.Contains(item))
			return false;
		else
		{
			mKeyCollection.add(item);
			mDictionaryCollection.put(item.Key, item);

			return true;
		}
	}

	public boolean Add(String key)
	{
		KeyValueItem item = new KeyValueItem(key);

		if (this.Contains(item))
			return false;
		else
		{
			mKeyCollection.add(item);
			mDictionaryCollection.put(item.Key, item);

			return true;
		}
	}

	public boolean Add(String key, String value)
	{
		KeyValueItem item = new KeyValueItem(key, value);

		if (this.Contains(item))
			return false;
		else
		{
			mKeyCollection.add(item);
			mDictionaryCollection.put(item.Key, item);

			return true;
		}
	}

	public boolean ContainsKey(String key)
	{
		if (key == null)
			return false;
		else
			return mDictionaryCollection.containsKey(key);
	}

	public boolean Contains(KeyValueItem item)
	{
		return mDictionaryCollection.containsKey(item.Key);
	}

	/**
	 * The probe item carries only the Key; Remove still finds the stored item because
	 * KeyValueItem.equals compares Keys alone.
	 */
	public void RemoveKey(String key)
	{
		KeyValueItem item = new KeyValueItem(key);

		Remove(item);
	}

	public void Remove(KeyValueItem item)
	{
		if (this.ContainsKey(item.Key))
		{
			mKeyCollection.remove(item);
			mDictionaryCollection.remove(item.Key);
		}
	}

	/**
	 * Vector.get throws for an index outside 0 to Count()-1.
	 */
	public void RemoveAt(int idx)
	{
		KeyValueItem item = mKeyCollection.get(idx);

		if (item != null)
		{
			mDictionaryCollection.remove(item.Key);
			mKeyCollection.remove(idx);
		}
	}

	/**
	 * Matches by Key through equals and returns -1 when absent; after adding "x" then "y",
	 * IndexOf("y") is 1.
	 */
	public int IndexOf(String key)
	{
		return mKeyCollection.indexOf(new KeyValueItem(key));
	}

	public void Clear()
	{
		mKeyCollection.clear();
		mDictionaryCollection.clear();
	}

	public int Count()
	{
		return mKeyCollection.size();
	}

	public KeyValueItem get(String key)
	{
		return mDictionaryCollection.get(key);
	}

	public KeyValueItem get(int idx)
	{
		return mKeyCollection.get(idx);
	}

	/**
	 * Reorders the stored Vector for good: keys "b", "A", "a" become "A", "a", "b", since String
	 * ordering puts uppercase first.
	 */
	public void Ascending()
	{
		Iterator<String> items = mDictionaryCollection.keySet().iterator();

		mKeyCollection.clear();

		while (items.hasNext())
		{
			mKeyCollection.add(mDictionaryCollection.get(items.next()));
		}
	}

	/**
	 * Reverses the ascending order, so "A", "a", "b" is stored as "b", "a", "A".
	 */
	public void Descending()
	{
		Iterator<String> items = mDictionaryCollection.keySet().iterator();
		Vector<KeyValueItem> newCollection = new Vector<KeyValueItem>();

		while (items.hasNext())
		{
			newCollection.add(mDictionaryCollection.get(items.next()));
		}

		mKeyCollection.clear();

		for (int i = newCollection.size() - 1; i >= 0; i--)
		{
			mKeyCollection.add(newCollection.get(i));
		}
	}

	public Iterator<KeyValueItem> getIterator()
	{
		return mKeyCollection.iterator();
	}

	/**
	 * Gives a sorted snapshot and leaves the stored order alone, unlike getAscendingArray.
	 */
	public Iterator<KeyValueItem> getAscendingIterator()
	{
		Iterator<String> items = mDictionaryCollection.keySet().iterator();
		Vector<KeyValueItem> results = new Vector<KeyValueItem>();

		while (items.hasNext())
		{
			results.add(mDictionaryCollection.get(items.next()));
		}

		items = null;

		return results.iterator();
	}

	public Object[] getAscendingArray()
	{
		this.Ascending();

		return mKeyCollection.toArray();
	}

	/**
	 * Order matters: items are compared pairwise by index, and an item that does not implement
	 * IContentComparable makes the result false.
	 */
	@Override
	public boolean CompareContent(KeyValueCollection obj)
	{
		if (obj == null)
			return false;
		else
		{
			if (Count() != obj.Count())
				return false;
			else
			{
				int len = Count();
				
				for (int i = 0; i < len; i++)
				{
					if (!(get(i) instanceof IContentComparable) || !(obj.get(i) instanceof IContentComparable))
						return false;
					else
					{
						if (!((IContentComparable) get(i)).CompareContent(obj.get(i)))
							return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Each item is copied with its own clone, a shallow Object.clone, so a nested KeyValueItemSet
	 * shares its Items collection with the copy.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		KeyValueCollection result = new KeyValueCollection();
		Iterator<KeyValueItem> list = mKeyCollection.iterator();
		
		while (list.hasNext())
			result.Add((KeyValueItem)list.next().clone());
		
		return result;
	}
}
