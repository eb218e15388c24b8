/*
 * Spreadsheet COS function: Evalute returns the cosine of its one argument, taken as radians, and
 * Validate accepts exactly one parameter.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class COS implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException {
		// Reads only params[0]; the argument is in radians, so COS(3.14159...) is about -1.
		return Math.cos(Utility.ToDouble(params[0],0));
	}

	@Override
	public String getName() {
		return "COS";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length==1;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		switch(idx){
		case 0:
			return enFunctionArgumentType.Number;
		default:
			return enFunctionArgumentType.None;
		}	}

}
