/*
 * Formula function that finds one text inside another and reports a one-based position, where 0
 * means not found. Both texts come through Utility.ToString with an empty fallback, and an
 * optional third argument sets where the search starts.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class FIND implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException {
		String findWhat  = Utility.ToString(params[0],"");
		String findWhere = Utility.ToString(params[1],"");
		if(params.length == 3)
		{
			// The one-based start argument is turned into a zero-based offset for indexOf, and the match is
			// then made one-based by adding 1.
			return findWhere.indexOf(findWhat,Utility.ToInteger(params[2],0) - 1) + 1;
		}
		else
		{
			// indexOf gives -1 when there is no match, so the result is 0; FIND("b","abc") gives 1
			// + 1 = 2.
			return findWhere.indexOf(findWhat) + 1;
		}
	}

	@Override
	public String getName() {
		return "FIND";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 2 || params.length == 3;
	}
	
    
    @Override
    public enFunctionArgumentType getArgumentType(int idx)
    {
    	switch(idx)
    	{
    	case 0: return enFunctionArgumentType.String;
    	case 1: return enFunctionArgumentType.String; 
    	// Only the optional start position is numeric.
    	case 2: return enFunctionArgumentType.Number; 
    	}
    	return enFunctionArgumentType.None;
    }
    
}
