/*
 * Formula function that checks a referenced range for an error through
 * FormulaRangeArea.IsError(false), the same check ISERR makes with true.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Excel.Formula.FormulaRangeArea;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class ISERROR implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException {
		// Any argument that is not a FormulaRangeArea gives true without further checks.
		if(params[0] instanceof FormulaRangeArea)
		{
			return ((FormulaRangeArea)params[0]).IsError(false);
		}
		else
			return true;
	}

	@Override
	public String getName() {
		return "ISERROR";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 1;
	}
	  @Override
	   public enFunctionArgumentType getArgumentType(int idx)
	    {
	    	// Every index is typed as an address, as in ISBLANK and ISERR.
	    	return enFunctionArgumentType.Address;
	    }


}
