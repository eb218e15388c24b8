/*
 * Spreadsheet AVERAGE function: Evalute averages the numeric values among its arguments, expanding
 * any range argument into its cell values.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FormulaRangeArea;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class AVERAGE implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException {
				
		double sum=0;
		int cnt=0;
		int len=params.length;
		for(int i=0;i<len;i++){
			// Each cell of a range is checked on its own. For a range holding {1, "x", 3} plus a
			// literal 5, sum is 9 and cnt is 3, giving 3.0.
			if(params[i] instanceof FormulaRangeArea){
				Object[] arrSub=((FormulaRangeArea) params[i]).getRangeValues();
				for(Object o:arrSub){
					// COUNT.IsNumberValue decides what is averaged, so null, text and NaN cells
					// add nothing to either the sum or the count.
					if(COUNT.IsNumberValue(o)){
						sum+=Utility.ToDouble(o,0);
						cnt++;
					}
				}
			}
			else {
				if(COUNT.IsNumberValue(params[i])){
					sum+=Utility.ToDouble(params[i],0);
					cnt++;
				}
			}
		}
		
		// With no numeric values the result is 0.0, not a division by zero.
		if(cnt==0){
			return 0.0;
		}
		
		return sum/cnt;

	}

	@Override
	public String getName() {
		return "AVERAGE";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length>0;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		return enFunctionArgumentType.Any;
	}

}
