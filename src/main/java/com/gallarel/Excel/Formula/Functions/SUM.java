/*
 * Spreadsheet SUM adds every argument that COUNT.IsNumberValue accepts, expanding range arguments
 * into their cell values first, and returns the total as a double.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FormulaRangeArea;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class SUM implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException {
		double ret = 0;
		int len = params.length;
		for (int i = 0; i < len; i++) {
			// Range cells are filtered the same way as direct arguments, so rejected values add
			// nothing rather than raising an error.
			if (params[i] instanceof FormulaRangeArea) {
				Object[] arrSub = ((FormulaRangeArea) params[i])
						.getRangeValues();
				for (Object o : arrSub) {
					if (COUNT.IsNumberValue(o)) {
						ret += Utility.ToDouble(o, 0.0);
					}
				}
			} else if (COUNT.IsNumberValue(params[i])) {
				ret += Utility.ToDouble(params[i], 0.0);
			}
		}
		return ret;
	}

	@Override
	public String getName() {
		return "SUM";
	}

	@Override
	public boolean Validate(Object[] params) {
		// At least one argument is required; the total of accepted values starts from 0.
		return params.length > 0;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		return enFunctionArgumentType.Any;
	}

}
