package com.gallarel.grid.formula;

import com.gallarel.Data.DataRow;

/**
 * The per-row object a grid formula sees as "Context": the translated formula reads the row through
 * getFieldValue/getFieldText and calls the function sets through the public fields TEXT_FN,
 * NUMBER_FN, UTIL_FN and DATE_FN (the names FormulaParsor's function table uses).
 */
public class FunctionContext {

	public final TextFunctions TEXT_FN;
	public final NumberFunctions NUMBER_FN;
	public final UtilityFunctions UTIL_FN;
	public final DateFunctions DATE_FN;

	private DataRow mDataRow;

	public FunctionContext(DataRow row) {
		mDataRow = row;
		// All four function sets read the same row as this context.
		TEXT_FN = new TextFunctions(row);
		NUMBER_FN = new NumberFunctions(row);
		UTIL_FN = new UtilityFunctions(row);
		DATE_FN = new DateFunctions(row);
	}

	/**
	 * Value of a numeric column as a number; a null or unconvertible value counts as 0, as the grid
	 * shows it for numeric columns.
	 */
	public Object getFieldValue(String columnName) {
		// Numeric columns come back as a number, never null, so the script's arithmetic always has
		// a value.
		return mDataRow.getDouble(columnName, 0);
	}

	/**
	 * Value of any other column as text; a null value gives "".
	 */
	public String getFieldText(String columnName) {
		return mDataRow.getString(columnName, "");
	}
}
