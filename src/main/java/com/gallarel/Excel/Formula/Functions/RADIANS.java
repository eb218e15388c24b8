/*
 * Implements RADIANS by converting the single argument to a double, with 0 as the fallback, and
 * passing it to Math.toRadians.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

/**
 * Converts degrees to radians.
 * 
 * RADIANS(angle)
 * 
 */
public class RADIANS implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException {
		// Math.toRadians multiplies by pi/180, so 180 gives about 3.14159 and 90 gives about
		// 1.5708.
		return Math.toRadians(Utility.ToDouble(params[0], 0));
	}

	@Override
	public String getName() {
		return "RADIANS";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 1;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		switch(idx){
		case 0: return enFunctionArgumentType.Number;
		default:return enFunctionArgumentType.None;
		}
	}
}
