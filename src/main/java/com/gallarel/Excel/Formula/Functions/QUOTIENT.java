/*
 * Implements QUOTIENT. Both arguments must pass Utility.IsNumericType, otherwise a
 * NotValueException is thrown, and a zero denominator throws DividezeroException. Otherwise the
 * double quotient is truncated toward zero and returned as an Integer.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.DividezeroException;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.NotNumberException;
import com.gallarel.Excel.Formula.NotValueException;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

/**
 * Returns the integer portion of a division.
 * 
 * QUOTIENT(number,divisor)
 * 
 */
public class QUOTIENT implements IFunction{
	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException,NotNumberException, NotValueException, DividezeroException {
		
		if(Utility.IsNumericType(params[0]) && Utility.IsNumericType(params[1])){
			
			double numerator = Utility.ToDouble(params[0], 0);
			double denominator = Utility.ToDouble(params[1], 0);
			if(denominator == 0d)
				throw new DividezeroException();
			double val =  numerator / denominator;
			
			// The int cast truncates toward zero, so 7/2 gives 3 and -7/2 gives -3; a quotient
			// outside the int range clamps to Integer.MAX_VALUE or MIN_VALUE.
			return (int)(val);
		}
		
		throw new NotValueException();
		
	}

	@Override
	public String getName() {
		return "QUOTIENT";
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
