/*
 * Implements POWER by converting both arguments to doubles, with 0 as the fallback, and returning
 * Math.pow of them. Unlike MOD and QUOTIENT, it makes no numeric check first.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.NotNumberException;
import com.gallarel.Excel.Formula.NotValueException;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

/**
 * Returns the result of a number raised to a power.
 * 
 * POWER(number,power)
 * 
 */
public class POWER implements IFunction {
	@Override
	public Object Evalute(Object[] params, FunctionContext context) 
			throws ReferenceException,NotNumberException, NotValueException 
	{
		double number= Utility.ToDouble(params[0], 0);
		double power = Utility.ToDouble(params[1], 0);
		// Java's Math.pow rules apply: POWER(0,0) returns 1.0, and a negative number with a
		// fractional power returns NaN rather than throwing.
		return Math.pow(number, power);
	}

	@Override
	public String getName() {
		return "POWER";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 2;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		switch(idx){
		case 0: return enFunctionArgumentType.Number;
		case 1: return enFunctionArgumentType.Number;
		default:return enFunctionArgumentType.None;
		}
	}

}
