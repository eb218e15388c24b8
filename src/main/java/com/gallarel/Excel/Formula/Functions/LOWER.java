/*
 * Formula function that lower-cases the text form of its single argument.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class LOWER implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException {
		
		return Utility.ToString(params[0],"").toLowerCase();
	}

	@Override
	public String getName() {
		return "LOWER";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 1;
	}
	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		switch(idx)
		{
		case 0:
			return enFunctionArgumentType.String;
		}
		return enFunctionArgumentType.None;
	}
}
