/*
 * Spreadsheet SUBSTITUTE scans the text for old_text and replaces only the instance_num-th
 * occurrence with new_text, copying earlier occurrences unchanged.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class SUBSTITUTE implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException {
		String text = Utility.ToString(params[0], "");
		String old_text = Utility.ToString(params[1], "");
		String new_text = Utility.ToString(params[2], "");
		// Without a fourth argument only the first occurrence is replaced; an instance number of
		// zero or less also replaces the first one.
		int instance_num = 1;

		if (params.length > 3) {
			instance_num = Utility.ToInteger(params[3], 0);
		}

		int pos;
		int oldLength = old_text.length();
		StringBuffer sbText = new StringBuffer();

		// Each pass copies the part before the match and cuts the text after it: "a-b-c" with "-",
		// "+", 2 copies "a-", then replaces the second dash, giving "a-b+c".
		while ((pos = text.indexOf(old_text)) >= 0) {
			sbText.append(text.substring(0, pos));
			text = text.substring(pos + oldLength, text.length());
			instance_num--;
			if (instance_num <= 0) {
				sbText.append(new_text);
				sbText.append(text);
				return sbText.toString();
			} else {
				sbText.append(old_text);
			}
		}

		// When there are fewer occurrences than instance_num, the text comes back unchanged.
		sbText.append(text);
		return sbText.toString();
	}

	@Override
	public String getName() {
		return "SUBSTITUTE";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 3 || params.length == 4;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		switch (idx) {
		case 0:
		case 1:
		case 2:
			return enFunctionArgumentType.String;
		case 3:
			return enFunctionArgumentType.Number;
		default:
			return enFunctionArgumentType.None;
		}
	}

}
