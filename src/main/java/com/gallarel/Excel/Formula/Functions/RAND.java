/*
 * Spreadsheet RAND takes no arguments and returns a fresh double from Math.random, uniform in [0,
 * 1).
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class RAND implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException {
		// Nothing is cached, so each evaluation of the formula yields a new value.
		return Math.random();
	}

	@Override
	public String getName() {
		return "RAND";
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
