/*
 * Lowercases both texts, finds the first occurrence at or after an optional 1-based start, and
 * returns its 1-based position, or throws NotValueException when there is none.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.NotValueException;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

/**
 * Spreadsheet SEARCH: 1-based position of find text within text; the match ignores case and has
 * no wildcards.
 */
public class SEARCH implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException, NotValueException {
		String find_text = Utility.ToString(params[0], "").toLowerCase();
		String within_text = Utility.ToString(params[1], "").toLowerCase();
		int findPos = -1;
		if (params.length == 3) {
			// The start becomes a 0-based index and defaults to 1, which is index 0; with "Hello",
			// "L" and start 4, the search begins at index 3 and returns 4.
			int pos = Utility.ToInteger(params[2], 1) - 1;
			findPos = within_text.indexOf(find_text, pos);
		} else {
			findPos = within_text.indexOf(find_text);
		}

		// indexOf gives -1 when there is no match, which becomes the exception rather than a 0
		// result.
		if (findPos >= 0) {
			return findPos + 1;
		} else {
			throw new NotValueException();
		}
	}

	@Override
	public String getName() {
		return "SEARCH";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 2 || params.length == 3;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		switch (idx) {
		case 0:
		case 1:
			return enFunctionArgumentType.String;
		case 2:
			return enFunctionArgumentType.Number;
		default:
			return enFunctionArgumentType.None;
		}
	}

}
