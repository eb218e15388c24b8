package com.gallarel.grid.formula;

import com.gallarel.Data.DataRow;

/**
 * Base class of the grid formula function sets (TEXT_FN, NUMBER_FN, UTIL_FN, DATE_FN); holds the
 * row the formula is being evaluated for.
 */
public class Functions {

	/**
	 * Set once; each function set serves the row of one FunctionContext.
	 */
	protected DataRow mDataRow;

	public Functions(DataRow dataRow) {
		mDataRow = dataRow;
	}
}
