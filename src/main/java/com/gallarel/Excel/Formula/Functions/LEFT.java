/*
 * Formula function that returns the leading characters of a text: one character by default, or as
 * many as the second argument asks for.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class LEFT implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException {
		// With one argument the count is one, and a text of zero or one character comes back
		// whole, so an empty text gives "".
		if(params.length == 1)
		{
			String text = Utility.ToString(params[0],"");
			if(text.length() > 1)
				return text.substring(0,1);
			else
				return text;
		}
		else if(params.length == 2)
		{
			String text = Utility.ToString(params[0],"");
			int cnt = Utility.ToInteger(params[1],0);
			// LEFT("hello",3) gives "hel". When the count is at least the length, as in
			// LEFT("hi",5), the whole text is returned.
			if(text.length()> cnt)
				return text.substring(0,cnt);
			else
				return text;
		}
		else
			return "";
	}

	@Override
	public String getName() {
		return "LEFT";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 1 || params.length == 2;
	}
	@Override
    public enFunctionArgumentType getArgumentType(int idx)
    {
    	switch(idx)
    	{
    	case 0:
    		return enFunctionArgumentType.String;
    	case 1:
    		return enFunctionArgumentType.Number;
    	}
    	return enFunctionArgumentType.None;
    }

}
