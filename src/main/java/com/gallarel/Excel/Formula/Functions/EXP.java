/*
 * Formula function that raises e to its single numeric argument through Math.exp. Validate
 * requires one argument, and getArgumentType types index 0 as a number.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class EXP implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException {
		// The argument becomes a double with 0.0 as the fallback, so 0 gives 1.0 and 1 gives about
		// 2.718.
		return Math.exp(Utility.ToDouble(params[0],0.0));
	}

	@Override
	public String getName() {
		return "EXP";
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
