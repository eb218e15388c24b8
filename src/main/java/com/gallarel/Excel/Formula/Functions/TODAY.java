package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.NotValueException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

import java.util.Calendar;

/**
 * Formula function TODAY: takes no arguments and returns the current date, at midnight, as a Date.
 */
public class TODAY implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws NotValueException {
		// The time of day is cleared, as DATE builds its dates.
		Calendar now = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		return cal.getTime();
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
