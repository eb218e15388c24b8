/*
 * Spreadsheet ABS function: Evalute returns the absolute value of its one argument as a double,
 * and Validate accepts exactly one parameter.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class ABS implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException {

		// Reads only params[0], so an empty array throws ArrayIndexOutOfBoundsException;
		// Validate's length check rules that out when it runs first.
		return Math.abs(Utility.ToDouble(params[0],0));
	}

	@Override
	public String getName() {
		return "ABS";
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
		}
	}

}
