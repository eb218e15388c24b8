/*
 * Implements MOD with floored division, so the remainder takes the divisor's sign: for -7 and 3,
 * floor(-7/3) is -3 and -7 - 3*(-3) gives 2. Both arguments must pass Utility.IsNumericType,
 * otherwise NotValueException is thrown, and a zero divisor throws DividezeroException before any
 * division.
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
 * Returns the remainder after a number is divided by a divisor.
 * 
 * MOD(number,divisor)
 * 
 */
public class MOD implements IFunction{
	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException, NotNumberException, NotValueException, DividezeroException {
		// Non-numeric operands go to the NotValueException at the end instead of being converted
		// with the 0 defaults.
		if(Utility.IsNumericType(params[0]) && Utility.IsNumericType(params[1])){
			double number = Utility.ToDouble(params[0], 0);
			double divisor= Utility.ToDouble(params[1], 0);
			// Checked before dividing, because number / 0 in double arithmetic gives infinity or
			// NaN instead of failing.
			if(divisor == 0d){
				throw new DividezeroException();
			}
			
			// the result takes the sign of the divisor: -7,3 gives 2 and 7,-3 gives -2
			return number - divisor * Math.floor(number / divisor);
		}
		throw new NotValueException();
	}
	
	@Override
	public String getName() {
		return "MOD";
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
		}
		return enFunctionArgumentType.None;
	}

}
