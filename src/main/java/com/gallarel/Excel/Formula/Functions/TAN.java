/*
 * Spreadsheet TAN returns the tangent of its single numeric argument, taken as radians as Math.tan
 * requires.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.NotNumberException;
import com.gallarel.Excel.Formula.NotValueException;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class TAN implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException, NotNumberException, NotValueException {
		return Math.tan(Utility.ToDouble(params[0], 0.0));
	}

	@Override
	public String getName() {
		return "TAN";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 1;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		switch (idx) {
		case 0:
			return enFunctionArgumentType.Number;
		default:
			return enFunctionArgumentType.None;
		}
	}

}
