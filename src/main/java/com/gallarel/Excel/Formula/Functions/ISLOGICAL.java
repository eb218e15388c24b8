/*
 * Formula function that reports whether its single argument is a logical value.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Excel.Formula.FormulaRangeArea;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class ISLOGICAL implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException {
		// A range answers through IsLogaical. Otherwise only a Boolean gives true, and numbers,
		// text and null all give false.
		if(params[0] instanceof FormulaRangeArea)
		{
			return ((FormulaRangeArea)params[0]).IsLogaical();
		}
		else if(params[0] instanceof Boolean)
		{
			return true;
		}
		else
			return false;
	}

	@Override
	public String getName() {
		return "ISLOGICAL";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 1;
	}
	
    @Override
    public enFunctionArgumentType getArgumentType(int idx)
    {
    	return enFunctionArgumentType.Address;
    }

}
