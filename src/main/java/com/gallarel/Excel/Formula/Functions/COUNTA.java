/*
 * Spreadsheet COUNTA function: Evalute counts non-null values among its arguments, expanding
 * ranges into their cells.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Excel.Formula.FormulaRangeArea;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class COUNTA implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException {

		int ret=0;
		int len=params.length;
		for(int i=0;i<len;i++){
			if(params[i] instanceof FormulaRangeArea){
				Object[] arrSub=((FormulaRangeArea) params[i]).getRangeValues();
				for(Object value:arrSub){
					// Any non-null cell counts, whatever its type. Text, zero and false all count.
					if(value!=null){
						ret++;
					}
				}
			}
			else {
				// A literal argument counts unless it is null, so COUNTA(0, "") gives 2.
				if(params[i]!=null){
					ret++;
				}
			}
		}		
		return ret;

	}

	@Override
	public String getName() {
		return "COUNTA";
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
