/*
 * Spreadsheet AND function: Evalute converts each argument with Utility.ToBoolean and returns true
 * only if none converts to false.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class AND implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException {
		
		for(int i=0;i<params.length;i++){
			// Returns at the first false argument, so later arguments are never converted; for
			// (true, false, x), x is not read.
			if(!Utility.ToBoolean(params[i])){
				return false;
			}
		}
		return true;
	}

	@Override
	public String getName() {
		return "AND";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length>0;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		// Every index, including ones past the last argument, is declared Boolean.
		return enFunctionArgumentType.Boolean;
	}

}
