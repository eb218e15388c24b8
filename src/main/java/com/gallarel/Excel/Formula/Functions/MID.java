/*
 * Implements the spreadsheet MID function. It takes a substring of the first argument from a
 * one-based start position for a given number of characters, and clamps both numbers so that
 * values out of range yield an empty or shorter string instead of an exception.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

/**
 * Returns a specific number of characters from a text string starting at the position you specify.
 * 
 * MID(Text,StartNum,NumChars)
 * 
 */
public class MID implements IFunction{

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException {
		String text = Utility.ToString(params[0], "");
		// Converts the one-based start to a zero-based index, and zero or negative starts clamp to
		// 0, so MID("abc",0,2) returns "ab".
		int start = Math.max(0, Utility.ToInteger(params[1], 0) - 1);
		int length= Math.max(0, Utility.ToInteger(params[2],0));
	
		// A start past the end, or any start on empty text, returns "".
		if(start >= text.length()){
			return "";
		}
		// The end index is capped at the text length: for "hello", start 2 and count 10 give
		// substring(1,5), which is "ello".
		return text.substring(start, Math.min(text.length(), start + length));
	}

	@Override
	public String getName() {
		return "MID";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 3;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		switch(idx){
		case 0: return enFunctionArgumentType.String;
		case 1: case 2: return enFunctionArgumentType.Number;
		}
		return enFunctionArgumentType.None;
	}

}
