/*
 * Spreadsheet ROUND rounds a number to num_digits decimal places, where negative digits round to
 * tens, hundreds and so on, and halves round away from zero. Both arguments must be numeric, else
 * NotValueException is thrown.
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

public class ROUND implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException, NotNumberException, NotValueException {
		if (Utility.IsNumericType(params[0])
				&& Utility.IsNumericType(params[1])) {
			double number = Utility.ToDouble(params[0], 0.0);
			int num_digits = Utility.ToInteger(params[1], 0);
			double diff = 1;

			// Positive digits scale up by 10 to the power of digits, round, then scale down: 1.005
			// with 2 digits becomes 100.5, then 101, then 1.01.
			if (num_digits > 0) {
				diff = 1;
				for (int i = 0; i < num_digits; i++)
					diff *= 10;

				// Scaled in decimal, as binary scaling can land just below a half: 1.005 * 100.
				if (!Double.isNaN(number) && !Double.isInfinite(number * diff))
					number = new BigDecimal(Double.toString(number)).multiply(BigDecimal.valueOf(diff)).doubleValue();
				else
					number *= diff;

				// Math.round rounds halves upward, so the magnitude is rounded and the sign
				// restored; -100.5 becomes -101 rather than -100.
				if (number < 0) {
					number = Math.round(number * -1);
					number *= -1;
				} else {
					number = Math.round(number);
				}

				number /= diff;
			} else if (num_digits < 0) {
				diff = 1;
				num_digits *= -1;
				for (int i = 0; i < num_digits; i++)
					diff *= 10;

				number /= diff;

				if (number < 0) {
					number = Math.round(number * -1);
					number *= -1;
				} else {
					number = Math.round(number);
				}

				number *= diff;
			} else {
				// Zero digits rounds the magnitude too, so -2.5 gives -3.
				number = number < 0 ? -Math.round(-number) : Math.round(number);
			}

			// The result is a double in every branch, even when it is a whole number.
			return number;
		} else {
			throw new NotValueException();
		}
	}

	@Override
	public String getName() {
		return "ROUND";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 2;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		switch (idx) {
		case 0:
		case 1:
			return enFunctionArgumentType.Number;
		default:
			return enFunctionArgumentType.None;
		}
	}

}
