/*
 * Implements PI, which accepts no arguments and returns Math.PI as a double.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

/**
 * Returns the number 3.14159265358979, the mathematical constant pi, accurate to 15 digits.
 * 
 * PI()
 * 
 */
public class PI implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException {
		return Math.PI;
	}

	@Override
	public String getName() {
		return "PI";
	}

	@Override
	public boolean Validate(Object[] params) {
		// Any argument makes validation fail, and getArgumentType reports None for every index
		// because no arguments are expected.
		return params.length == 0;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		return enFunctionArgumentType.None;
	}

}
