/*
 * Formula function TRUNC cuts a number toward zero: to a whole number with one argument, or to a
 * given count of decimal places with two. It scales by a power of ten, casts to long and divides
 * back.
 */
package com.gallarel.Excel.Formula.Functions;

import java.math.BigDecimal;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.NotNumberException;
import com.gallarel.Excel.Formula.NotValueException;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class TRUNC implements IFunction {
	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException, NotNumberException, NotValueException  {
		if (params.length == 1) {
			return (int) Utility.ToDouble(params[0], 0.0);
		}
		// Zero or negative digits leave the loop unrun and num at 1, so TRUNC(123.45, -1) gives
		// 123.
		int digits = Utility.ToInteger(params[1], 0);
		double num = 1.00;
		for (int i = 0; i < digits; i++) {
			num = num * 10.0;
		}
		double value = Utility.ToDouble(params[0], 0.0);
		if (Double.isNaN(value) || Double.isInfinite(value * num)) {
			value = value * num;
		} else {
			// Scaling through the decimal string avoids binary error. For example, 0.29 * 100 in
			// doubles is 28.999999999999996, which truncates to 28, while this path gives 29 and
			// so a result of 0.29.
			value = new BigDecimal(Double.toString(value)).multiply(BigDecimal.valueOf(num)).doubleValue();
		}
		return ((long) value) / num;
	}

	@Override
	public String getName() {
		return "TRUNC";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 1 || params.length == 2;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		switch (idx) {
		case 0:
		case 1:
			return enFunctionArgumentType.Number;
		}
		return enFunctionArgumentType.None;
	}

}
