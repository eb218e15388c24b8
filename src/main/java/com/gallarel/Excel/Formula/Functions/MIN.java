/*
 * Implements MIN over any mix of scalar arguments and range references. Ranges are flattened into
 * their cell values, and only values that COUNT.IsNumberValue accepts take part. The running
 * minimum starts at Double.MAX_VALUE, and a result still equal to that value is reported as 0.0.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FormulaRangeArea;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

/**
 * Returns the smallest number in a set of values.
 * 
 * MIN(number1,number2,...)
 * 
 */
public class MIN implements IFunction {
	    @Override
	    public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException
	    {
	        // Start value chosen so that the first accepted number below it replaces it through
	        // Math.min.
	        double ret = Double.MAX_VALUE;
	        int len = params.length;
	        Object[] arrSub;
	        for (int i = 0; i < len; i++)
	        {
	        	// A range argument is flattened into its cell values, and each cell goes through
	        	// the same number test as a scalar argument; cells that fail are skipped silently.
	        	if(params[i] instanceof FormulaRangeArea){
	        		arrSub = ((FormulaRangeArea)params[i]).getRangeValues();
	        		for(Object o : arrSub){
	        			if (COUNT.IsNumberValue(o))
	                    {
	        				ret = Math.min(ret,Utility.ToDouble(o,0.0));
	                    }
	        		}
	        	}else{
	                if (COUNT.IsNumberValue(params[i]))
	                {
	                	ret = Math.min(ret, Utility.ToDouble(params[i], 0.0));
	                }
	        	}
	        }
	        // no numeric value found
	        if (ret == Double.MAX_VALUE )
	        {
	        	// Reached when no argument or cell passed the number test, so MIN yields 0.0
	        	// rather than an error.
	        	return 0.0;
	        }
	        return ret;
	    }
	 
	    @Override
	    public String getName()
	    {
	        return "MIN";
	    }

	    @Override
	    public enFunctionArgumentType getArgumentType(int idx) {
	        return enFunctionArgumentType.Any;
	    }

	    @Override
	    public boolean Validate(Object[] parameters)
	    {
	        return parameters.length > 0;
	    }
}
