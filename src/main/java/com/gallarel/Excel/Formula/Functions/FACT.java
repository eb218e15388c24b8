package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.NotNumberException;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class FACT implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException, NotNumberException {
		double num = Math.floor(Utility.ToDouble(params[0],0.0));
		if(num < 0)
			throw new NotNumberException("FAC param is minus value");
		// Each pass multiplies by the next counter and takes one off num, so 4 gives 1*2*3*4 = 24
		// and 0 gives 1; a fraction is dropped first, so 2.5 gives 2.
		int i = 0;
		double result = 1;
		while(num > 0)
		{
			result *= ++i;
			num--;
		}
			
		return result;
	}

	@Override
	public String getName() {
		return "FACT";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 1;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		switch(idx)
		{
		case 0:
			return enFunctionArgumentType.Number;
		}
		return enFunctionArgumentType.None;
	}

}
