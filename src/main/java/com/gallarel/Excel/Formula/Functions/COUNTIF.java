/*
 * Spreadsheet COUNTIF function: Evalute counts the cells of a range that satisfy a criterion. A
 * numeric criterion tests numeric cells for equality. A text criterion is parsed into an operator
 * and a remaining text. That text is compared numerically where both sides are numbers, and as
 * strings otherwise. Star patterns are matched with SUMIF.StringMatchParsor.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FormulaRangeArea;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

public class COUNTIF implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException {
		// The first argument is cast to FormulaRangeArea, so a non-range first argument throws
		// ClassCastException.
		Object[] conditions=((FormulaRangeArea) params[0]).getRangeValues();
		String condition="";
		String operator="";
		String conditionText="";
		SUMIF.StringMatchParsor starParsor=null;
		double conditionValue=0;
		double dVal=0;
		int result=0;
		// A numeric criterion such as 5 counts only numeric cells equal to 5, and returns before
		// any text parsing.
		if(Utility.IsNumericType(params[1])){
			conditionValue=Utility.ToDouble(params[1], 0);
			int len=conditions.length;
			for(int i=0;i<len;i++){
				if(COUNT.IsNumberValue(conditions[i])){
					dVal=Utility.ToDouble(conditions[i],0);
					if(conditionValue==dVal){
						result++;
					}
				}
			}
			return result;
		}
		
		// A null criterion becomes a single space, which matches only cells whose trimmed text
		// equals " ".
		condition=Utility.ToString(params[1]," ");
		conditionText=condition;
		// Two-character operators are tested before their one-character prefixes. Otherwise ">="
		// would parse as ">" with text "=10", and "<>" as "<" with text ">x".
		if(condition.startsWith(">=")){
			operator=">=";
			conditionText=condition.substring(2,condition.length());
		}
		else if(condition.startsWith(">")){
			operator=">";
			conditionText=condition.substring(1,condition.length());
		}
		else if(condition.startsWith("<=")){
			operator="<=";
			conditionText=condition.substring(2,condition.length());
		}
		else if(condition.startsWith("<>")){
			operator="<>";
			conditionText=condition.substring(2,condition.length());
		}
		else if(condition.startsWith("<")){
			operator="<";
			conditionText=condition.substring(1,condition.length());
		}
		else if(condition.startsWith("=")){
			operator="=";
			conditionText=condition.substring(1,condition.length());
		}
		else if(condition.startsWith("*")){
			if(condition.indexOf("*", 1)>=0){
				starParsor=new SUMIF.StringMatchParsor(condition);
				operator="**";
			}
			else {
				operator="*?";
				conditionText=condition.substring(1,condition.length());
			}
		}
		else if(condition.endsWith("*")){
			if(condition.indexOf("*")<condition.length()-1){
				starParsor=new SUMIF.StringMatchParsor(condition);
				operator="**";
			}
			else {
				operator="?*";
				conditionText=condition.substring(0,condition.length()-1);
			}
		}
		else if(condition.indexOf("*")>0){			
			starParsor=new SUMIF.StringMatchParsor(condition);
			operator="**";
		}
		
		
		// NaN marks a non-numeric criterion text and sends every cell to the string comparison.
		// For ">=10", conditionValue is 10, so a cell 12 counts.
		if(Utility.IsNumericString(conditionText)){		
			conditionValue=Utility.ToDouble(conditionText,0);
		}
		else {
			conditionValue=Double.NaN;
		}
		
		
		int len=conditions.length;
		for(int i=0;i<len;i++){
			if(!Double.isNaN(conditionValue)){
				// NaN is the conversion fallback here, so only cells that convert to a number take
				// the numeric path.
				dVal=Utility.ToDouble(conditions[i],Double.NaN);
				// Numeric cells are compared as numbers and then skipped. Non-numeric cells never
				// match an ordering operator; otherwise they fall through to the string comparison.
				if(!Double.isNaN(dVal)){
					if(">".equals(operator)){
						if(dVal>conditionValue){
							result++;
						}
					}
					else  if(">=".equals(operator)){
						if(dVal>=conditionValue){
							result++;
						}
					}
					else  if("<".equals(operator)){
						if(dVal<conditionValue){
							result++;
						}
					}
					else  if("<=".equals(operator)){
						if(dVal<=conditionValue){
							result++;
						}
					}
					else  if("=".equals(operator)){
						if(dVal==conditionValue){
							result++;
						}
					}
					else  if("<>".equals(operator)){
						if(dVal!=conditionValue){
							result++;
						}
					}
					else if("*?".equals(operator)){
						
					}
					else if("?*".equals(operator)){
						
					}	
					else if("**".equals(operator)){
						
					}
					else if(Utility.IsNullOrEmpty(operator)){
						if(dVal==conditionValue){
							result++;
						}
					}
					continue;
				}
				if(">".equals(operator)||">=".equals(operator)||"<".equals(operator)||"<=".equals(operator)){
					continue;
				}
			}
			
			// Cell text is trimmed before comparing, but the criterion text is not. Ordering uses
			// String.compareTo, which is case-sensitive.
			String sVal= Utility.ToString(conditions[i],"").trim();
			if(">".equals(operator)){
				if(sVal.compareTo(conditionText)>0){
					result++;
				}
			}
			else  if(">=".equals(operator)){
				if(sVal.compareTo(conditionText)>=0){
					result++;
				}
			}
			else  if("<".equals(operator)){
				if(sVal.compareTo(conditionText)<0){
					result++;
				}
			}
			else  if("<=".equals(operator)){
				if(sVal.compareTo(conditionText)<=0){
					result++;
				}
			}
			else  if("=".equals(operator)){
				if(sVal.compareTo(conditionText)==0){
					result++;
				}
			}
			else  if("<>".equals(operator)){
				if(sVal.compareTo(conditionText)!=0){
					result++;
				}
			}
			else if("*?".equals(operator)){
				if(sVal.endsWith(conditionText)){
					result++;
				}
			}
			else if("?*".equals(operator)){
				if(sVal.startsWith(conditionText)){
					result++;
				}
			}	
			else if("**".equals(operator)){
				// starParsor is set on every path that sets operator to "**", so it is never null
				// here.
				if(starParsor.Match(sVal)){
					result++;
				}
			}
			else if(Utility.IsNullOrEmpty(operator)){
				if(sVal.equals(conditionText)){
					result++;
				}
			}
			
		}
		return result;
	
	}

	@Override
	public String getName() {
		return "COUNTIF";
	}

	@Override
	public boolean Validate(Object[] params) {
		// Exactly two arguments are required: a range and a criterion.
		return params.length==2;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		if(idx==0){
			return enFunctionArgumentType.Address;
		}
		else if(idx==1){
			return enFunctionArgumentType.String;
		}
		return enFunctionArgumentType.None;
	}

}
