/*
 * Spreadsheet REPLACE keeps the text before the 1-based start position, inserts the new text, then
 * drops cnt characters of the remainder and appends what is left.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class REPLACE implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException {
		String text = Utility.ToString(params[0], "");
		int start = Utility.ToInteger(params[1], 0);
		int cnt = Utility.ToInteger(params[2], 0);
		String newChar = Utility.ToString(params[3], "");

		StringBuffer sbResult = new StringBuffer();
		// start is 1-based, so start 1 keeps an empty prefix; substring needs start between 1 and
		// the text length plus one.
		sbResult.append(text.substring(0, start - 1));
		text = text.substring(start - 1, text.length());

		sbResult.append(newChar);
		// Drops cnt characters after the kept prefix, e.g. "abcdef", 3, 2, "X" gives "abXef"; cnt
		// beyond what remains drops the rest.
		text = text.substring(Math.min(cnt, text.length()), text.length());

		sbResult.append(text);

		return sbResult.toString();
	}

	@Override
	public String getName() {
		return "REPLACE";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 4;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		// Arguments 0 and 3 are text and arguments 1 and 2 are numbers; any further index has no
		// type.
		switch (idx) {
		case 0:
		case 3:
			return enFunctionArgumentType.String;
		case 1:
		case 2:
			return enFunctionArgumentType.Number;
		default:
			return enFunctionArgumentType.None;
		}
	}

}
