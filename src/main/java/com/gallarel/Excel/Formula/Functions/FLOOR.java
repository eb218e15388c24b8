/*
 * Formula function that rounds a number down to a multiple of a significance. Both arguments must
 * be numeric types, or a not-value error is thrown. A number and a significance of opposite signs
 * give a not-number error.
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

public class FLOOR implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException, NotNumberException, NotValueException, DividezeroException {
		if(Utility.IsNumericType(params[0]) && Utility.IsNumericType(params[1]))
		{
			double num1 = Utility.ToDouble(params[0], 0.0);
			double num2 = Utility.ToDouble(params[1], 0.0);
			// Zero on either side passes this check, because neither comparison holds for 0.
			if((num1 < 0 && num2 > 0) ||
			   (num1 > 0 && num2 < 0))
				throw new NotNumberException();
			// a zero significance is reported as #DIV/0
			if(num2 == 0)
				throw new DividezeroException();
			// The number is divided, floored and multiplied back: 7.5 with 2 gives 3.75, then 3,
			// then 6. With -7.5 and -2 it gives 3.75, then 3, then -6.
			num1 /= num2;
			num1 = Math.floor(num1);
			num1 *= num2;
			return num1;
		}
		// Reached when either argument is not a numeric type.
		throw new NotValueException();
	}

	@Override
	public String getName() {
		return "FLOOR";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 2;
	}
	 @Override
     public enFunctionArgumentType getArgumentType(int idx)
     {
     	switch(idx)
     	{
     	case 0:
     		return enFunctionArgumentType.Number;
     	case 1:
     		return enFunctionArgumentType.Number;
     	}
     	return enFunctionArgumentType.None;
     }
}
