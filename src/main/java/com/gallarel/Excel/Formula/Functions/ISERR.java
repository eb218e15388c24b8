/*
 * Formula function that asks a referenced range whether it holds an error by calling
 * FormulaRangeArea.IsError with true; ISERROR makes the same call with false.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Excel.Formula.FormulaRangeArea;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class ISERR implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException {
		// Any argument that is not a FormulaRangeArea yields true without further checks.
		if(params[0] instanceof FormulaRangeArea)
		{
			return ((FormulaRangeArea)params[0]).IsError(true);
		}
		else
			return true;
	}

	@Override
	public String getName() {
		return "ISERR";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 1;
	}
	
	  @Override
	   public enFunctionArgumentType getArgumentType(int idx)
	    {
	    	// Every index is typed as an address.
	    	return enFunctionArgumentType.Address;
	    }


}
