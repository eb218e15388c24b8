/*
 * Formula function TRUE takes no arguments and returns Boolean true, autoboxed from the literal.
 * Validate rejects any call that has arguments, and getArgumentType reports None for every index.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class TRUE implements IFunction {
	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException {
		return true;
	}

	@Override
	public String getName() {
		return "TRUE";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 0;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		return enFunctionArgumentType.None;
	}

}
