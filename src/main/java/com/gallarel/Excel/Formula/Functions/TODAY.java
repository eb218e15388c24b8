package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.NotValueException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

import java.util.Date;

/**
 * Formula function TODAY: takes no arguments and returns the current date and time as a Date.
 */
public class TODAY implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws NotValueException {
		// The time of day is kept, not truncated to midnight.
		return new Date();
	}

	@Override
	public String getName() {
		return "TODAY";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 0;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		return enFunctionArgumentType.Any;
	}
}
