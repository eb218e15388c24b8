/*
 * Formula function that reports whether its single argument is of a numeric type, decided by
 * Utility.IsNumericType alone.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class ISNUMBER implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException {
		// The argument is handed to IsNumericType as it arrives, with no separate handling for
		// ranges here.
		return Utility.IsNumericType(params[0]);
	}

	@Override
	public String getName() {
		return "ISNUMBER";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length ==1;
	}
	
	 @Override
     public enFunctionArgumentType getArgumentType(int idx)
     {
     	return enFunctionArgumentType.Any;
     }
}
