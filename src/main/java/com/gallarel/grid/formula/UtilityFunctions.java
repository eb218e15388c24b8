/*
 * General formula helpers: a conditional, conversions to text, number and date, and runtime type
 * tests. Formatting, parsing and numeric conversion are delegated to Utility. The methods here
 * only add null handling and choose which Utility overload to call.
 */
package com.gallarel.grid.formula;

import com.gallarel.Data.DataRow;
import com.gallarel.Data.Utility;

import java.math.BigDecimal;
import java.util.Date;

public class UtilityFunctions  extends Functions{
	
	public UtilityFunctions(DataRow dataRow) {
		super(dataRow);
	}
	
	/**
	 * The condition's text, lower-cased, counts as true only when it is "true", "y", "1" or "-1".
	 * A null condition becomes "null" and selects valueB, and a double 1.0 prints as "1.0", which
	 * also selects valueB.
	 */
	public Object IIF(Object condition,Object valueA,Object valueB) {
		String isTrue = (condition+"").toLowerCase();
		if("true".equals(isTrue) || "y".equals(isTrue) || "1".equals(isTrue) || "-1".equals(isTrue)) return valueA;
		return valueB;
	}
	
	public String ToString(String value) {
		if(value == null) return "";
		return value;
	}
		
	/**
	 * Overloads are chosen from the static type, so this call goes to ToString(Object, String)
	 * even when the runtime value is a Date or a number.
	 */
	public String ToString(Object value) {
		if(value == null) return "";
		return ToString(value,"{0}");
	}
	
	public String ToString(Date value,String format) {
		return Utility.getFormatDate(value, format);
	}
	
	public String ToString(int value,String format) {
		return Utility.ToFormatString(value, format);
	}
	
	public String ToString(double value,String format) {
		return Utility.ToFormatString(value, format);
	}
	
	public String ToString(Object value,String format) {
		return Utility.ToFormatString(value, format);
	}
	
	public double ToNumber(Object value) {
		return Utility.ConvertToDouble(value, 0);
	}
	
	public double ToNumber(Object value,double failValue) {
		return Utility.ConvertToDouble(value, failValue);
	}
	
	/**
	 * A non-Date value is parsed with the format and written back out in the same format. An
	 * unparseable value gives an empty string, while null input gives null.
	 */
	public String ToDate(Object value,String format) {
		if(value == null) return null;
		if(value instanceof Date) {
			return ToString((Date)value, format);
		}else {
			Date date = Utility.ConvertToDate(value.toString(), format);
			if(date == null) return "";
			return ToString(date, format);
		}
	}
	
	/**
	 * Dates are formatted with a null format, whose effect depends on Utility.getFormatDate. Other
	 * values are returned as their toString text, unchanged.
	 */
	public String ToDate(Object value) {
		if(value == null) return null;
		if(value instanceof Date) {
			return ToString((Date)value, null);
		}else {
			return value.toString();
		}
	}
	
	public boolean IsNull(Object value) {
		return (value == null);
	}
	
	public boolean IsBool(Object value) {
		return (value instanceof Boolean);
		
	}
	
	/**
	 * The final check accepts any Number subclass, so the earlier checks give the same answer.
	 * Null is false.
	 */
	public boolean IsNumber(Object value) {
		if(value == null) return false;
		if(value instanceof BigDecimal) return true;
		if(value instanceof Double) return true;
		if(value instanceof Integer) return true;
		if(value instanceof Long) return true;
		if(value instanceof Float) return true;
		if(value instanceof Number) return true;
		return false;
	}
	
	public boolean IsString(Object value) {
		if(value == null) return false;
		return (value instanceof String);
	}
	
	public boolean IsDateTime(Object value) {
		if(value == null) return false;
		return (value instanceof Date);
	}
		
}
