/*
 * Spreadsheet ATAN function: Evalute returns the arc tangent of its one argument, and Validate
 * accepts exactly one parameter.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class ATAN implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException  {

		// Math.atan gives a result in radians between -pi/2 and pi/2, so any finite input gives a
		// finite result.
		return Math.atan(Utility.ToDouble(params[0],0));
	}

	@Override
	public String getName() {
		return "ATAN";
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
