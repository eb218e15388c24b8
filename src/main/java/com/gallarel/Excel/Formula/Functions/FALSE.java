/*
 * Formula function that takes no arguments and always yields the Boolean false.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class FALSE implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException {
		return false;
	}

	@Override
	public String getName() {
		return "FALSE";
	}

	@Override
	public boolean Validate(Object[] params) {
		// Passing any argument at all fails validation.
		return params.length ==0;
	}
	 @Override
    public enFunctionArgumentType getArgumentType(int idx)
    {
    	// With no arguments to type, every index maps to None.
    	return enFunctionArgumentType.None;
    }

}
