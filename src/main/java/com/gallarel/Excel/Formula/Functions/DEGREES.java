/*
 * Formula function that converts a radian argument to degrees with Math.toDegrees. Validate
 * accepts exactly one argument, and getArgumentType types index 0 as a number.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class DEGREES implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException {
		// The argument becomes a double with 0.0 as the fallback, so an argument of Math.PI gives
		// 180.0.
		return Math.toDegrees(Utility.ToDouble(params[0], 0.0));
	}

	@Override
	public String getName() {
		return "DEGREES";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 1;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		switch(idx)
		{
		case 0:
			return enFunctionArgumentType.Number;
		}
		return enFunctionArgumentType.None;
	}

	

}
