/*
 * Formula function that chooses between two argument values by the truth of its first argument,
 * converted with Utility.ToBoolean.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class IF implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException {
		// Both branch values are already in params when this runs, so only the choice is made here
		// and the chosen value is returned as it is.
		if(Utility.ToBoolean(params[0]))
			return params[1];
		else
			return params[2];
	}

	@Override
	public String getName() {
		return "IF";
	}

	@Override
	public boolean Validate(Object[] params) {
		// Exactly three arguments are needed, so a call without the else value fails validation.
		return params.length == 3;
	}
	
	 @Override
     public enFunctionArgumentType getArgumentType(int idx)
     {
     	switch(idx)
     	{
     	case 0:
     		return enFunctionArgumentType.Boolean;
     	case 1:
     		return enFunctionArgumentType.Any;
     	case 2:
     		return enFunctionArgumentType.Any;
     	}
     	return enFunctionArgumentType.None;
     }
}
