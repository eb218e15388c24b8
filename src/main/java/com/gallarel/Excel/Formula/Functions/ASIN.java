/*
 * Spreadsheet ASIN function: Evalute returns the arc sine, in radians, of its one argument, and
 * Validate accepts exactly one parameter.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class ASIN implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException  {

		// Math.asin returns NaN for inputs outside -1 to 1, so ASIN(1.5) yields NaN rather than an
		// exception.
		return Math.asin(Utility.ToDouble(params[0],0));
	}

	@Override
	public String getName() {
		return "ASIN";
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
