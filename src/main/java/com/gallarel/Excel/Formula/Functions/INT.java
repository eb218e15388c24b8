/*
 * Formula function that rounds its single numeric argument down to a whole number and returns it
 * as an int.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.NotNumberException;
import com.gallarel.Excel.Formula.NotValueException;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class INT implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException, NotNumberException, NotValueException 
	{
		// Math.floor rounds toward negative infinity, so -2.5 gives -3 and 2.9 gives 2. The int
		// cast clamps values outside the int range to Integer.MAX_VALUE or Integer.MIN_VALUE.
		return (int)Math.floor(Utility.ToDouble(params[0], 0.0));
	}

	@Override
	public String getName() {
		return "INT";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 1;
	}
	
	 @Override
     public enFunctionArgumentType getArgumentType(int idx)
     {
     	switch(idx)
     	{
     	case 0:
     		return enFunctionArgumentType.Number;
     	}
     	return enFunctionArgumentType.None;
     }
}
