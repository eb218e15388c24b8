/*
 * Implements OFFSET by shifting the top-left corner of a range reference by a row and a column
 * count, then sizing the result from an optional height and width that default to 1. The new area
 * is built on the same worksheet as the base reference and wrapped in a FormulaRangeArea with the
 * current context, so callers receive a reference and not cell values.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Drawing.RangeArea;
import com.gallarel.Excel.Drawing.RangePoint;
import com.gallarel.Excel.Formula.DividezeroException;
import com.gallarel.Excel.Formula.FormulaRangeArea;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.NotValueException;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

/**
 * Returns a reference to a range that is a specified number of rows and columns from a cell or range of cells.
 * 
 * OFFSET(reference,rows,cols,height,width)
 * 
 */
public class OFFSET implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException, NotValueException, DividezeroException {
		// The first argument must already be a FormulaRangeArea, because the cast here fails for
		// any other value.
		FormulaRangeArea baseArea = (FormulaRangeArea) params[0];
		int rows = Utility.ToInteger(params[1],0);
		int cols = Utility.ToInteger(params[2],0);
		int height	= params.length > 3 ? Utility.ToInteger(params[3],1) : 1;
		int width 	= params.length > 4 ? Utility.ToInteger(params[4],1) : 1;
		int top,left,right,bottom;
		
		// Only the base's top-left corner is used, and its own size is ignored: base top 2, left 3
		// with rows 1, cols 2, height 2 and width 3 covers rows 3 to 4 and columns 5 to 7.
		top = baseArea.getRangeArea().getTop() + rows;
		left= baseArea.getRangeArea().getLeft()+ cols;
		bottom = top + height-1;
		right  = left + width-1;
		
		
		// Rows and columns are one-based, so a shift above row 1 or left of column 1 is a
		// reference error; bottom and right are not checked here.
		if(top < 1|| left < 1){
			throw new ReferenceException();
		}
		
		RangeArea area = new RangeArea(new RangePoint(top,left), new RangePoint(bottom, right));
		
		return new FormulaRangeArea(baseArea.getWorkSheet(), area, context);
	}

	@Override
	public String getName() {
		return "OFFSET";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length >= 3;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		switch(idx){
		case 0: return enFunctionArgumentType.Address;
		case 1: case 2: case 3:case 4: return enFunctionArgumentType.Number;
		}
		return enFunctionArgumentType.None;
	}

}
