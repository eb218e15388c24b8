/*
 * Spreadsheet DAY function: Evalute converts its one argument to a Date through DATE.getDate and
 * returns the day of the month, 1 to 31.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.NotValueException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

import java.util.Calendar;
import java.util.Date;

public class DAY implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws NotValueException {
		Date ret=DATE.getDate(params[0]);
		// Unreadable or empty input yields null from DATE.getDate and becomes NotValueException.
		if(ret==null){
			throw new NotValueException();
		}
		// Calendar.getInstance uses the default time zone and locale, so the day is read in local
		// time.
		Calendar cal=Calendar.getInstance();
		cal.setTime(ret);
		return cal.get(Calendar.DAY_OF_MONTH);
		
	}

	@Override
	public String getName() {
		return "DAY";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length==1;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		return enFunctionArgumentType.Any;
	}

}
