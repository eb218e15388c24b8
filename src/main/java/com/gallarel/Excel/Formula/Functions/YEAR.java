/*
 * Formula function YEAR turns its single argument into a Date through DATE.getDate and returns the
 * calendar year as an Integer, read in the default time zone. When DATE.getDate yields null, the
 * call throws NotValueException.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.NotValueException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

import java.util.Calendar;
import java.util.Date;

public class YEAR implements IFunction {
	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws NotValueException {
		Date ret = DATE.getDate(params[0]);
		if (ret == null)
			throw new NotValueException();
		Calendar cal = Calendar.getInstance();
		cal.setTime(ret);
		return cal.get(Calendar.YEAR);
	}

	@Override
	public String getName() {
		return "YEAR";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 1;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		return enFunctionArgumentType.Any;
	}

}
