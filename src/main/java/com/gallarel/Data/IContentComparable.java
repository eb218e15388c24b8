/*
 * Generic contract comparing content with another T, returning boolean.
 */
package com.gallarel.Data;

public interface IContentComparable<T> {
	public boolean CompareContent(T obj);
}
