/*
 * Spreadsheet COLUMN function: Evalute returns the left column of a range argument, or the column
 * of the formula's own range when there is no argument or the argument is not a range.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Excel.Formula.FormulaRangeArea;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class COLUMN implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException {
		if(params.length==0){
			// With no arguments the column comes from the range held by the function context.
			return context.getRange().getColumn();
		}
		else if(params[0] instanceof FormulaRangeArea){
			FormulaRangeArea are=(FormulaRangeArea) params[0];
			// For a multi-column range only the left edge is returned.
			return are.getRangeArea().getLeft();
		}
		else {
			return context.getRange().getColumn();
		}
	}

	@Override
	public String getName() {
		return "COLUMN";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length==0||params.length==1;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		// The first argument is declared an Address, so the caller can pass it as a range rather
		// than as a value.
		if(idx==0){
			return enFunctionArgumentType.Address;
		}
		return enFunctionArgumentType.Any;
	}

}
