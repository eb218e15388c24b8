/*
 * Evaluates a formula's binary operators. Evalute first collapses any single-cell range operand to
 * that cell's value, then dispatches on the operator text to one private method per operator, and
 * throws InvalidateOperatorException for a multi-cell range or an unknown operator. The arithmetic
 * methods treat null as 0, convert other values to double with NaN as the fallback, and return NaN
 * when either side fails. Dates become spreadsheet serial numbers through HSSFDateUtil, and +, -,
 * * and / can turn the result back into a Date. Comparisons compare numerically when both sides
 * are numeric and as strings otherwise.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.DividezeroException;
import com.gallarel.Excel.Formula.FormulaRangeArea;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IOperator;
import com.gallarel.Excel.Formula.InvalidateOperatorException;
import com.gallarel.Excel.Formula.ReferenceException;

import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;

public class Operators implements IOperator {

	@Override
	public Object Evalute(Object left, String opCode, Object right, FunctionContext context) 
			throws InvalidateOperatorException, DividezeroException, ReferenceException 
	{
		// a range operand must be a single cell; it is replaced by that cell's value
		if(left instanceof FormulaRangeArea){
			FormulaRangeArea area = (FormulaRangeArea) left;
			if(!area.IsSingleCell()){
				throw new InvalidateOperatorException("Operators.Evalute Left is tot singleCell or value");
			}
			
			// The first element of getRangeValues is the single cell's value, and it replaces the
			// range for all later steps.
			left = ((FormulaRangeArea)left).getRangeValues()[0];
		}
		if(right instanceof FormulaRangeArea){
			FormulaRangeArea area = (FormulaRangeArea) right;
			if(!area.IsSingleCell()){
				throw new InvalidateOperatorException("Operators.Evalute Left is tot singleCell or value");
			}
			right = ((FormulaRangeArea)right).getRangeValues()[0];
		}
		
		// Operators are matched by exact string equality, so the text must be the bare symbol with
		// no spaces.
		if ("+".equals(opCode)){
			return Addition(left, right, context);
		}
		if ("-".equals(opCode)){
			return Subtraction(left, right, context);
		}
		if ("*".equals(opCode)){
			return Multiplication(left, right, context);
		}
		if ("/".equals(opCode)){
			return Division(left, right, context);
		}
		if ("^".equals(opCode)){
			return Exponentiation(left, right, context);
		}
		if ("=".equals(opCode)){
			return Equal(left, right, context);
		}
		if (">".equals(opCode)){
			return GreaterThan(left, right, context);

		}
		if ("<".equals(opCode)){
			return LessThan(left, right, context);

		}
		if (">=".equals(opCode)){
			return GreaterThanOrEqual(left, right, context);
		}
		if ("<=".equals(opCode)){
			return LessThanOrEqual(left, right, context);
		}
		if ("<>".equals(opCode)){
			return NotEqual(left, right, context);
		}
		if ("&".equals(opCode)){
			return StringConcat(left, right, context);

		}
		if ("%".equals(opCode)){
			return Percentage(left, right, context);

		}
		// Any operator string not listed above reaches this throw.
		throw new InvalidateOperatorException("[" + opCode + "] is not validate");
	}
	
	/**
	 * Null counts as 0, and a Date operand becomes its serial number first. If either side is a
	 * Date, the sum is turned back into a Date, so a date plus 1 gives the next day; otherwise a
	 * double is returned.
	 */
	private Object Addition(Object left, Object right, FunctionContext context){
		boolean isDate = false;
		double A = 0d,B = 0d;
		if(left instanceof Date){
			A = HSSFDateUtil.getExcelDate((Date) left);
			isDate = true;
		}else{
			if (left == null)
	        {
				A = 0;
	        }
	        else
	        {
	        	A = Utility.ToDouble(left, Double.NaN);
	        }
		}
		if(right instanceof Date){
			B = HSSFDateUtil.getExcelDate((Date) right);
			isDate = true;
		}else{
			 if (right == null)
		        {
		        	B = 0;
		        }
		        else
		        {
		        	B = Utility.ToDouble(right, Double.NaN);
		        }
		}
		
       
        // NaN is returned as a value rather than an error, so it passes on into any operator that
        // uses this result.
        if (Double.isNaN(A) || Double.isNaN(B) )
        {
            return Double.NaN;
        }
        if(isDate){
        	return HSSFDateUtil.getJavaDate(A + B);
        }else{
        	return A + B;
        }
	}
	/**
	 * Same conversions as Addition; a date minus a date yields the plain number of days
	 * between them.
	 */
	private Object Subtraction(Object left, Object right, FunctionContext context){
		boolean isDate = false;
		double A = 0d,B = 0d;
		if(left instanceof Date){
			A = HSSFDateUtil.getExcelDate((Date) left);
			isDate = true;
		}else{
			if (left == null)
	        {
				A = 0;
	        }
	        else
	        {
	        	A = Utility.ToDouble(left, Double.NaN);
	        }
		}
		if(right instanceof Date){
			B = HSSFDateUtil.getExcelDate((Date) right);
			isDate = true;
		}else{
			 if (right == null)
		        {
		        	B = 0;
		        }
		        else
		        {
		        	B = Utility.ToDouble(right, Double.NaN);
		        }
		}
		
       
        if (Double.isNaN(A) || Double.isNaN(B) )
        {
            return Double.NaN;
        }
        // With exactly one Date operand the result stays a Date: a date minus 7 is the date a week
        // earlier, and a number minus a date is also converted back to a Date.
        if(isDate && !(left instanceof Date && right instanceof Date)){
        	return HSSFDateUtil.getJavaDate(A - B);
        }else{
        	return A - B;
        }
	}
	/**
	 * Uses the same conversions as Addition; if either operand is a Date, the product of the
	 * serial numbers is turned back into a Date.
	 */
	private Object Multiplication(Object left, Object right, FunctionContext context){
		boolean isDate = false;
		double A = 0d,B = 0d;
		if(left instanceof Date){
			A = HSSFDateUtil.getExcelDate((Date) left);
			isDate = true;
		}else{
			if (left == null)
	        {
				A = 0;
	        }
	        else
	        {
	        	A = Utility.ToDouble(left, Double.NaN);
	        }
		}
		if(right instanceof Date){
			B = HSSFDateUtil.getExcelDate((Date) right);
			isDate = true;
		}else{
			 if (right == null)
		        {
		        	B = 0;
		        }
		        else
		        {
		        	B = Utility.ToDouble(right, Double.NaN);
		        }
		}
		
       
        if (Double.isNaN(A) || Double.isNaN(B) )
        {
            return Double.NaN;
        }
        if(isDate){
        	return HSSFDateUtil.getJavaDate(A * B);
        }else{
        	return A * B;
        }
	}
	/**
	 * Uses the same conversions as Addition, adds a zero-divisor check, and turns the quotient
	 * back into a Date when either operand is one.
	 */
	private Object Division(Object left, Object right, FunctionContext context) throws DividezeroException{
		boolean isDate = false;
		double A = 0d,B = 0d;
		if(left instanceof Date){
			A = HSSFDateUtil.getExcelDate((Date) left);
			isDate = true;
		}else{
			if (left == null)
	        {
				A = 0;
	        }
	        else
	        {
	        	A = Utility.ToDouble(left, Double.NaN);
	        }
		}
		if(right instanceof Date){
			B = HSSFDateUtil.getExcelDate((Date) right);
			isDate = true;
		}else{
			 if (right == null)
		        {
		        	B = 0;
		        }
		        else
		        {
		        	B = Utility.ToDouble(right, Double.NaN);
		        }
		}
		
       
        if (Double.isNaN(A) || Double.isNaN(B) )
        {
            return Double.NaN;
        }
		// Runs after the NaN test, so a non-numeric divisor yields NaN rather than
		// DividezeroException, while a null divisor counts as 0 and does throw.
		if(B == 0d){
			throw new DividezeroException();
		}
		if(isDate){
        	return HSSFDateUtil.getJavaDate(A / B);
        }else{
        	return A / B;
        }
	}
	private Object Exponentiation(Object left, Object right, FunctionContext context){
		   double A ,B;
		   
		   if (left == null)
		        {
			   		A = 0;
		        }
		        else
		        {
		        	A = Utility.ToDouble(left, Double.NaN);
		        }
		   
		   if (right == null)
	        {
	        	B = 0;
	        }
	        else
	        {
	        	B = Utility.ToDouble(right, Double.NaN);
	        }
		   
	        if (Double.isNaN(A) || Double.isNaN(B))
	        {
	            return Double.NaN;
	        }
	        return Math.pow(A, B);
	}
	/**
	 * Numeric operands compare as doubles; otherwise both sides become strings with an
	 * empty-string default and are compared with Utility.StringEquals.
	 */
	private Object Equal(Object left, Object right, FunctionContext context){
		if (Utility.IsNumericType(left) && Utility.IsNumericType(right))
        {
            double A,B;
            if (left == null)
            {
            	A = 0;
            }
            else
            {
            	A = Utility.ToDouble(left, Double.NaN);
            }

            if (right == null)
            {
            	B = 0;
            }
            else
            {
            	B = Utility.ToDouble(right, Double.NaN);
            }

            if (Double.isNaN(A) || Double.isNaN(B))
            {
                // A NaN operand makes a comparison return Double.NaN instead of a Boolean, so
                // callers of any comparison here may receive either type.
                return Double.NaN;
            }
            return (A == B);
        }
        return  Utility.StringEquals(Utility.ToString(left, ""), Utility.ToString(right, ""));
	}
	/**
	 * The text branch uses String.compareTo, which compares character codes and is case-sensitive:
	 * "b" > "B" is true, and "10" > "9" is false because '1' sorts before '9'.
	 */
	private Object GreaterThan(Object left, Object right, FunctionContext context){
		if (Utility.IsNumericType(left) && Utility.IsNumericType(right))
        {
            double A, B;
            if (left == null)
            {
            	A = 0;
            }
            else
            {
            	A = Utility.ToDouble(left, Double.NaN);
            }

            if (right == null)
            {
            	B = 0;
            }
            else
            {
            	B = Utility.ToDouble(right, Double.NaN);
            }

            if (Double.isNaN(A) || Double.isNaN(B))
            {
                return Double.NaN;
            }
            return  (A > B);
        }
        else
        {
            return  (Utility.ToString(left, "").compareTo(Utility.ToString(right, ""))>0);
        }

	}
	/**
	 * Has the same structure as GreaterThan with the test reversed; GreaterThanOrEqual and
	 * LessThanOrEqual below differ only in the comparison applied.
	 */
	private Object LessThan(Object left, Object right, FunctionContext context){
		if (Utility.IsNumericType(left) && Utility.IsNumericType(right))
        {
            double A, B;
            if (left == null)
            {
            	A = 0;
            }
            else
            {
            	A = Utility.ToDouble(left, Double.NaN);
            }

            if (right == null)
            {
            	B = 0;
            }
            else
            {
            	B = Utility.ToDouble(right, Double.NaN);
            }

            if (Double.isNaN(A) || Double.isNaN(B))
            {
                return Double.NaN;
            }
            return (A < B);
        }
        else
        {
            return (Utility.ToString(left, "").compareTo(Utility.ToString(right, ""))<0);
        }
	}
	private Object GreaterThanOrEqual(Object left, Object right, FunctionContext context){
		if (Utility.IsNumericType(left) && Utility.IsNumericType(right))
        {
            double A, B;
            if (left == null)
            {
            	A = 0;
            }
            else
            {
            	A = Utility.ToDouble(left, Double.NaN);
            }

            if (right == null)
            {
            	B = 0;
            }
            else
            {
            	B = Utility.ToDouble(right, Double.NaN);
            }

            if (Double.isNaN(A) || Double.isNaN(B))
            {
                return Double.NaN;
            }
            return A >= B;
        }
        else
        {
            return (Utility.ToString(left, "").compareTo(Utility.ToString(right, ""))>= 0);
        }
	}
	private Object LessThanOrEqual(Object left, Object right, FunctionContext context){
		if (Utility.IsNumericType(left) && Utility.IsNumericType(right))
        {
            double A, B;
            if (left == null)
            {
            	A = 0;
            }
            else
            {
            	A = Utility.ToDouble(left, Double.NaN);
            }

            if (right == null )
            {
            	B = 0;
            }
            else
            {
                B = Utility.ToDouble(right, Double.NaN);
            }

            if (Double.isNaN(A) || Double.isNaN(B))
            {
                return Double.NaN;
            }
            return (A <= B);
        }
        else
        {
            return (Utility.ToString(left, "").compareTo(Utility.ToString(right, ""))<= 0);
        }
	}

	/**
	 * Its text branch tests compareTo against 0 rather than calling the Utility.StringEquals used
	 * by Equal.
	 */
	private Object NotEqual(Object left, Object right, FunctionContext context){
		if (Utility.IsNumericType(left) && Utility.IsNumericType(right))
        {
            double A, B;
            if (left == null )
            {
            	A = 0;
            }
            else
            {
            	A = Utility.ToDouble(left, Double.NaN);
            }

            if (right == null)
            {
            	B = 0;
            }
            else
            {
            	B = Utility.ToDouble(right, Double.NaN);
            }

            if (Double.isNaN(A) || Double.isNaN(B))
            {
                return Double.NaN;
            }
            return  (A != B);
        }
        else
        {
            return  (Utility.ToString(left, "").compareTo(Utility.ToString(right, ""))!= 0);
        }

	}
	/**
	 * Each side becomes a string with an empty-string default before joining, and numbers and
	 * dates use whatever text Utility.ToString produces for them.
	 */
	private Object StringConcat(Object left, Object right, FunctionContext context){
		return Utility.ToString(left, "") + Utility.ToString(right, "");
	}
	/**
	 * Postfix percent: only the left operand is used and the right is ignored, so 50% gives 0.5
	 * and a null left gives 0.
	 */
	private Object Percentage(Object left, Object right, FunctionContext context){
		double A ;
		 if (left == null)
	        {
		   		A = 0;
	        }
	        else
	        {
	        	A = Utility.ToDouble(left, Double.NaN);
	        }

		if(Double.isNaN(A) ){
			return Double.NaN;
		}
		return A * 0.01;

	}
}
