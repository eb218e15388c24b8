/*
 * Implements OR by converting each argument with Utility.ToBoolean and returning true at the first
 * argument that converts to true, so later arguments are never converted.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

/**
 * Returns TRUE if any argument is TRUE; returns FALSE if all arguments are FALSE.
 */
public class OR implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException {
		for(int i = 0; i < params.length;i++){
			if(Utility.ToBoolean(params[i])){
				return true;
			}
		}
		return false;
	}

	@Override
	public String getName() {
		return "OR";
	}

	@Override
	public boolean Validate(Object[] params) {
		// At least one argument is required, because with none the loop would simply return false.
		return params.length > 0;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		return enFunctionArgumentType.Boolean;
	}

}
