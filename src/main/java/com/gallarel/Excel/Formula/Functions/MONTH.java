/*
 * Implements MONTH by resolving the argument to a Date through DATE.getDate and returning its
 * month as 1 to 12, using a Calendar in the default time zone.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.NotValueException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

import java.util.Calendar;
import java.util.Date;

public class MONTH implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws NotValueException {
		Date ret = DATE.getDate(params[0]);
		Calendar cal;
		
		
		// An argument that DATE.getDate turns into null becomes a NotValueException.
		if(ret == null){
			throw new NotValueException();
		}
		cal = Calendar.getInstance();
		
		cal.setTime(ret);
		
		// Calendar.MONTH is zero-based, so January's 0 becomes 1.
		return cal.get(Calendar.MONTH) + 1;
	}

	@Override
	public String getName() {
		return "MONTH";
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
