/*
 * Formula function that counts the characters in the text form of its argument.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class LEN implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException {
		// The argument goes through Utility.ToString with an empty fallback. length counts UTF-16
		// code units, so a character outside the Basic Multilingual Plane counts as 2.
		return Utility.ToString(params[0],"").length();
	}

	@Override
	public String getName() {
		return "LEN";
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
			return enFunctionArgumentType.String;
		}
		return enFunctionArgumentType.None;
	}
}
