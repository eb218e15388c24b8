/*
 * Spreadsheet COUNT function: Evalute counts numeric values among its arguments, expanding ranges
 * into their cells. IsNumberValue is its numeric test, and AVERAGE, COUNTIF and DATE.getDate also
 * call it.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Excel.Formula.FormulaRangeArea;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

import java.math.BigDecimal;

public class COUNT implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException {

		int ret=0;
		int len=params.length;
		for(int i=0;i<len;i++){
			// Cells of a range are each tested. A range {1, null, "a"} plus a literal 2 gives 2.
			if(params[i] instanceof FormulaRangeArea){
				Object[] arrSub=((FormulaRangeArea) params[i]).getRangeValues();
				for(Object o:arrSub){
					if(IsNumberValue(o)){
						ret++;
					}
				}
			}
			else {
				if(IsNumberValue(params[i])){
					ret++;
				}
			}
		}
		return ret;
	}
	/**
	 * Returns true for any Number except a NaN Double. Returns false for null, strings and every
	 * other type, so numeric text such as "5" is not counted.
	 */
	public static boolean IsNumberValue(Object value){
		if(value==null){
			return false;
		}
		else if(value instanceof BigDecimal){
			return true;
		}
		else if(value instanceof Double){
			// A NaN Double is treated as not a number, so it is neither counted nor averaged.
			if(Double.isNaN(((Double) value).doubleValue())){
				return false;
			}
			return true;
		}
		else if(value instanceof Integer){
			return true;
		}
		else if(value instanceof Long){
			return true;
		}
		else if(value instanceof Number){
			return true;
		}
		else if(value instanceof String){
			return false;
		}
		return false;
	}

	@Override
	public String getName() {
		return "COUNT";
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
