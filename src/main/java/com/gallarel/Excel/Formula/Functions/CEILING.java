/*
 * Spreadsheet CEILING function: Evalute rounds a number away from zero to the next multiple of a
 * significance. It rejects non-numeric input and mismatched signs with exceptions.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.NotNumberException;
import com.gallarel.Excel.Formula.NotValueException;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class CEILING implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException, NotNumberException, NotValueException {
		// Both arguments must be numeric types before any conversion, so text arguments raise
		// NotValueException.
		if(!Utility.IsNumericType(params[0])||!Utility.IsNumericType(params[1])){
			throw new NotValueException();
		}
		double number=Utility.ToDouble(params[0], 0);
		double significance=Utility.ToDouble(params[1], 0);
		// A positive number with a negative significance, or the reverse, raises
		// NotNumberException. A zero number passes both checks.
		if(number>0&&significance<0){
			throw new NotNumberException();
		}
		if(number<0&&significance>0){
			throw new NotNumberException();
		}
		// A zero significance returns 0.0 before the division below could divide by zero.
		if(significance==0){
			return 0.0;
		}
		// For 7 and 2: 7/2 = 3.5, ceil gives 4, times 2 gives 8. For -7 and -2 the quotient is
		// again 3.5, giving -8.
		number=number/significance;
		number=Math.ceil(number);
		return number*significance;
	}

	@Override
	public String getName() {
		return "CEILING";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length==2;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		switch(idx){
		case 0:
		case 1:
			return enFunctionArgumentType.Number;
		default:
			return enFunctionArgumentType.None;
		}	}

}
