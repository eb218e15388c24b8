/*
 * Callback given a row index and DataRow, returning boolean.
 */
package com.gallarel.Data;

public interface IReadableFetchRow {
	public boolean ReadFetch(int rowIndex, DataRow row) throws Exception;
}
