/*
 * Spreadsheet REPT concatenates the text argument cnt times, so "ab" with 2 gives "abab".
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class REPT implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException {
		String text = Utility.ToString(params[0], "");
		int cnt = Utility.ToInteger(params[1], 0);

		StringBuffer sbText = new StringBuffer();

		// A count of zero or less skips the loop and yields an empty string; no upper limit is
		// applied, so the result length is the text length times cnt.
		for (int i = 0; i < cnt; i++) {
			sbText.append(text);
		}

		return sbText.toString();
	}

	@Override
	public String getName() {
		return "REPT";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 2;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		switch (idx) {
		case 0:
			return enFunctionArgumentType.String;
		case 1:
			return enFunctionArgumentType.Number;
		default:
			return enFunctionArgumentType.None;
		}
	}

}
