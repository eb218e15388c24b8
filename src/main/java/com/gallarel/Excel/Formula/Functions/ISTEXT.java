/*
 * Formula function that tells whether its single argument is text.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class ISTEXT implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException {
		// Only a Java String counts. Null, numbers, Booleans and a range object all give false,
		// because a range is not unwrapped here.
		return params[0] instanceof String;
	}

	@Override
	public String getName() {
		return "ISTEXT";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 1;
	}
	
	@Override
    public enFunctionArgumentType getArgumentType(int idx)
    {
    	return enFunctionArgumentType.Any;
    }

}
