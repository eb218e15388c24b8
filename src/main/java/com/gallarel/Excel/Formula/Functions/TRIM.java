/*
 * Formula function TRIM converts its single argument to a string, using empty text for null. It
 * then strips leading and trailing whitespace with String.trim, and runs of spaces inside the text
 * stay as they are.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class TRIM implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException {
		return Utility.ToString(params[0], "").trim();
	}

	@Override
	public String getName() {
		return "TRIM";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 1;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		// Only index 0 takes an argument, so every other index reports None.
		switch (idx) {
		case 0:
			return enFunctionArgumentType.String;
		}
		return enFunctionArgumentType.None;
	}

}
