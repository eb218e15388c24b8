/*
 * Formula function that returns the largest numeric value among its arguments and expands ranges
 * into their cell values. Only values that COUNT.IsNumberValue accepts take part, and each
 * accepted value is converted with 0.0 as the fallback.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FormulaRangeArea;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class MAX implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException {
		// Starting below every value lets negative values win; when there are no numeric values
		// the result is 0.
		double ret = Double.NEGATIVE_INFINITY;
		int len = params.length;
		for(int i = 0; i < len; i++)
		{
			if(params[i] instanceof FormulaRangeArea)
			{
				// A range contributes every cell value from getRangeValues, and each is filtered
				// the same way as a direct argument.
				Object[] arrSub = ((FormulaRangeArea)params[i]).getRangeValues();
				for(Object o : arrSub)
					if(COUNT.IsNumberValue(o))
						ret = Math.max(ret,Utility.ToDouble(o, 0.0));
			}
			else
			{
				if(COUNT.IsNumberValue(params[i]))
					ret = Math.max(ret,Utility.ToDouble(params[i], 0.0));
			}
		}
		// MAX(-5,-2) gives -2, because the starting value is below both.
		return ret == Double.NEGATIVE_INFINITY ? 0.0 : ret;
	}

	@Override
	public String getName() {
		return "MAX";
	}

	@Override
	public boolean Validate(Object[] params) {
		// At least one argument is required.
		return params.length > 0;
	}
	  @Override
	    public enFunctionArgumentType getArgumentType(int idx)
	    {
		    return enFunctionArgumentType.Any;
	    }

}
