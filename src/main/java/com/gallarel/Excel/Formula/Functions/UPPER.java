/*
 * Formula function UPPER converts its single argument to a string, using empty text for null. It
 * upper-cases the result with String.toUpperCase in the default locale, so some letters can
 * convert differently between locales.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class UPPER implements IFunction {
	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException {
		return Utility.ToString(params[0], "").toUpperCase();
	}

	@Override
	public String getName() {
		return "UPPER";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 1;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		switch (idx) {
		case 0:
			return enFunctionArgumentType.String;
		}
		return enFunctionArgumentType.None;
	}

}
