/*
 * Spreadsheet RIGHT returns the last cnt characters of the text, or only the last character when
 * the count is omitted.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class RIGHT implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException {
		String text = Utility.ToString(params[0], "");
		if(params.length == 1){
			// With no count the last character is taken; an empty text gives empty text.
			return text.isEmpty() ? "" : text.substring(text.length() - 1, text.length());
		}else if(params.length == 2){
			int cnt = Utility.ToInteger(params[1], 0);
			// A count at or beyond the length returns the whole text, so "abc" with 5 gives "abc"
			// while "abc" with 2 gives "bc".
			if(text.length() > cnt){
				return text.substring(text.length() - cnt, text.length());
			}else{
				return text;
			}
		}else{
			// Validate admits only one or two arguments, so this branch is reached only when
			// Evalute is called without Validate.
			return "";
		}
	}

	@Override
	public String getName() {
		return "RIGHT";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 1 || params.length == 2;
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
