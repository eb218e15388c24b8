/*
 * Spreadsheet ROW returns the top row of a range argument, or the row of the context's range when
 * no range is given.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Excel.Formula.FormulaRangeArea;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class ROW implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException {
		if (params.length == 0) {
			return context.getRange().getRow();
		} else if (params[0] instanceof FormulaRangeArea) {
			FormulaRangeArea are = (FormulaRangeArea) params[0];
			return are.getRangeArea().getTop();
		} else {
			return context.getRange().getRow();
		}
	}

	@Override
	public String getName() {
		return "ROW";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 0 || params.length == 1;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		// Only the first argument is declared an address.
		if (idx == 0) {
			return enFunctionArgumentType.Address;
		} else {
			return enFunctionArgumentType.Any;
		}
	}

}
