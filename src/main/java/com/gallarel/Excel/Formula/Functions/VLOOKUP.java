/*
 * Formula function VLOOKUP scans the first column of the table range, row by row, for the lookup
 * value and returns the cell in the same row at the 1-based column index. Numbers are compared as
 * doubles, exactly or approximately according to the fourth argument. Text is matched by
 * SUMIF.StringMatchParsor and needs exact mode. When nothing matches, it throws
 * NotAvaliableException.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Drawing.RangeArea;
import com.gallarel.Excel.Formula.DividezeroException;
import com.gallarel.Excel.Formula.FormulaRangeArea;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.NotAvaliableException;
import com.gallarel.Excel.Formula.NotValueException;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class VLOOKUP implements IFunction {
	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException, NotValueException, DividezeroException, NotAvaliableException {
		// The second argument must arrive as a FormulaRangeArea. Rows and columns are absolute
		// numbers taken from its RangeArea, so the result cell is getLeft() plus the zero-based
		// column offset.
		FormulaRangeArea table_array = (FormulaRangeArea) params[1];
		RangeArea area = table_array.getRangeArea();
		// The index is made zero-based, so a col_index_num of 2 reads column area.getLeft() + 1.
		int col_index_num = Utility.ToInteger(params[2], 1) - 1;
		boolean range_lookup = true;
		if (params.length > 3) {
			// With only three arguments, range_lookup stays true, which is approximate mode.
			range_lookup = Utility.ToBoolean(params[3], true);
		}
		if (Utility.IsNumericType(params[0])) {
			double lookup_value = Utility.ToDouble(params[0], 0);
			int findIdx = -1;
			double selectValue = 0;
			// An exact match anywhere returns at once; otherwise the largest value below the
			// lookup value is remembered.
			if (range_lookup) {
				// approximate match: pick the row with the largest first-column value not above the lookup value
				for (int r = area.getTop(), bottom = area.getBottom(); r <= bottom; r++) {
					Object rngValue = table_array.getRangeValue(r, area.getLeft());
					if (rngValue != null) {
						double v1 = Utility.ToDouble(rngValue, 0);
						if (v1 == lookup_value) {
							return table_array.getRangeValue(r, area.getLeft() + col_index_num);
						}
						// Example: looking up 25 in the column 10, 30, 20 keeps 10 and then
						// replaces it with 20, so the row holding 20 is returned.
						if (v1 < lookup_value && (findIdx < 0 || v1 > selectValue)) {
							selectValue = v1;
							findIdx = r;
						}
					}
				}
				// With every first-column value above the lookup value nothing is found; for
				// example, looking up 5 in a column of 10 and 20 gives #N/A.
				if (findIdx > 0) {
					return table_array.getRangeValue(findIdx, area.getLeft() + col_index_num);
				}

			} else {
				// Exact mode returns the first row whose first-column value equals the lookup
				// value, and empty cells are skipped.
				for (int r = area.getTop(), bottom = area.getBottom(); r <= bottom; r++) {
					Object rngValue = table_array.getRangeValue(r, area.getLeft());
					if (rngValue != null) {
						double v2 = Utility.ToDouble(rngValue, 0);
						if (lookup_value == v2)
							return table_array.getRangeValue(r, area.getLeft() + col_index_num);
					}
				}
			}
		} else {
			// Text lookup works only in exact mode, so TRUE or an omitted fourth argument throws
			// at once.
			if (range_lookup)
				throw new NotAvaliableException("VLOOKUP not support range lookup = TRUE ");
			String lookup_value = Utility.ToString(params[0], "");
			// Each first-column cell is converted to text and checked against the lookup value by
			// this parser, and the first row it accepts is returned.
			SUMIF.StringMatchParsor starParsor = new SUMIF.StringMatchParsor(lookup_value);
			for (int r = area.getTop(), bottom = area.getBottom(); r <= bottom; r++) {
				Object rngValue = table_array.getRangeValue(r, area.getLeft());
				if (rngValue != null) {
					String tmp = Utility.ToString(rngValue, "");
					if (starParsor.Match(tmp)) {
						return table_array.getRangeValue(r, area.getLeft() + col_index_num);
					}
				}
			}
		}
		throw new NotAvaliableException();
	}

	@Override
	public String getName() {
		return "VLOOKUP";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 3 || params.length == 4;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		switch (idx) {
		case 0:
			return enFunctionArgumentType.Any;
		case 1:
			return enFunctionArgumentType.Address;
		case 2:
			return enFunctionArgumentType.Number;
		case 3:
			return enFunctionArgumentType.Boolean;
		}
		return enFunctionArgumentType.None;
	}

}
