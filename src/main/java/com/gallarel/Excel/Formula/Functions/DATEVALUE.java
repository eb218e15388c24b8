/*
 * Spreadsheet DATEVALUE function: Evalute converts its one argument to a Date through
 * DATE.getDate, and raises NotValueException when that yields null.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.NotValueException;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

import java.util.Date;

public class DATEVALUE implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)	throws NotValueException, ReferenceException {
		Date ret=DATE.getDate(params[0]);
		// DATE.getDate returns null rather than throwing for unreadable input, so the error value
		// is raised here.
		if(ret==null){
			throw new NotValueException();
		}
		return ret;
	}

	@Override
	public String getName() {
		return "DATEVALUE";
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
