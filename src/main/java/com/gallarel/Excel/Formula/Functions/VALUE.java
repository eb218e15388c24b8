package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

/**
 * Formula function VALUE: converts its single argument to a double; input that cannot be converted
 * yields 0.0 rather than an error.
 */
public class VALUE implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException {
		return Utility.ToDouble(params[0], 0.0);
	}

	@Override
	public String getName() {
		return "VALUE";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 1;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		switch (idx) {
		case 0:
			return enFunctionArgumentType.Any;
		}
		return enFunctionArgumentType.None;
	}

}
