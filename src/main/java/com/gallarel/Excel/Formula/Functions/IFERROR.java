/*
 * Formula function declared with two arguments of any type. Evalute returns the first argument
 * unchanged and does not read the second.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class IFERROR implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException {
		return params[0];
	}

	@Override
	public String getName() {
		return "IFERROR";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 2;
	}
	
	 @Override
     public enFunctionArgumentType getArgumentType(int idx)
     {
     	// Every index, including those past the two accepted arguments, is typed Any.
     	return enFunctionArgumentType.Any;
     }

}
