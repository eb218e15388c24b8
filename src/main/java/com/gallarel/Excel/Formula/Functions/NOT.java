/*
 * Implements NOT for exactly one argument: it converts the argument with Utility.ToBoolean and
 * returns the negation as a Boolean.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class NOT implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException {
		return !Utility.ToBoolean(params[0]);
	}

	@Override
	public String getName() {
		return "NOT";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 1;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		// Only index 0 is typed as Boolean, and any other index reports None, matching the
		// single-argument rule in Validate.
		switch(idx){
		case 0: return enFunctionArgumentType.Boolean;
		}
		return enFunctionArgumentType.None;
	}

}
