/*
 * Spreadsheet-style numeric formula functions for the grid, built on a DataRow passed to the
 * Functions superclass. Each converts its argument with Utility.ConvertToDouble, passing 0 as the
 * second argument, and then applies the matching java.lang.Math operation. Most of them return 0
 * straight away when the converted input is 0.
 */
package com.gallarel.grid.formula;

import com.gallarel.Data.DataRow;
import com.gallarel.Data.Utility;

public class NumberFunctions extends Functions {
		
	public NumberFunctions(DataRow dataRow) {
		super(dataRow);
	}
	
	public double ABS(Object value) {
		double input = Utility.ConvertToDouble(value, 0);
		if(input==0) return 0;		
		return Math.abs(input);
	}
	
	/**
	 * Zero is not short-cut here because acos(0) is about 1.5708, not 0.
	 */
	public double ACOS(Object value) {
		double input = Utility.ConvertToDouble(value, 0);
		return Math.acos(input);
	}
	
	public double ASIN(Object value) {
		double input = Utility.ConvertToDouble(value, 0);
		if(input==0) return 0;		
		return Math.asin(input);
	}
	
	public double ATAN(Object value) {
		double input = Utility.ConvertToDouble(value, 0);
		if(input==0) return 0;		
		return Math.atan(input);
	}
	
	public double SIN(Object value) {
		double input = Utility.ConvertToDouble(value, 0);
		if(input==0) return 0;		
		return Math.sin(input);
	}
	
	/**
	 * Zero is not special-cased because cos(0) is 1.
	 */
	public double COS(Object value) {
		double input = Utility.ConvertToDouble(value, 0);
		return Math.cos(input);
	}
	
	public double TAN(Object value) {
		double input = Utility.ConvertToDouble(value, 0);
		if(input==0) return 0;		
		return Math.tan(input);
	}
	
	/**
	 * exp(0) is 1, so there is no zero shortcut.
	 */
	public double EXP(Object value) {
		double input = Utility.ConvertToDouble(value, 0);
		return Math.exp(input);
	}
	
	public double CEIL(Object value) {
		double input = Utility.ConvertToDouble(value, 0);
		if(input==0) return 0;		
		return Math.ceil(input);
	}
	
	public double FLOOR(Object value) {
		double input = Utility.ConvertToDouble(value, 0);
		if(input==0) return 0;		
		return Math.floor(input);
	}
	
	/**
	 * Math.round rounds half up and returns a long that is widened to double here: 2.5 gives 3 and
	 * -2.5 gives -2.
	 */
	public double ROUND(Object value) {
		double input = Utility.ConvertToDouble(value, 0);
		if(input==0) return 0;		
		return Math.round(input);
	}
	
	/**
	 * Scales by 10^decimals, rounds, then scales back: 3.14159 with 2 decimals becomes 314.159,
	 * then 314, then 3.14. Zero or negative decimals leave the factor at 1, so the result then
	 * matches ROUND(value).
	 */
	public double ROUND(Object value,int decimals) {
		double input = Utility.ConvertToDouble(value, 0);
		if(input==0) return 0;
		double decimalValue = 1;
		for(int i=0;i<decimals;i++) {
			decimalValue *= 10;
		}
		input *= decimalValue;
		input = Math.round(input);
		return input/decimalValue;
	}
	
	/**
	 * An input of 0 returns 0 instead of the negative infinity that Math.log gives.
	 */
	public double LOG(Object value) {
		double input = Utility.ConvertToDouble(value, 0);
		if(input==0) return 0;		
		return Math.log(input);
	}
	
	/**
	 * Change of base: LOG(8)/LOG(2) is 3. A base of 1 or 0 makes the divisor 0, giving an infinite
	 * or NaN result.
	 */
	public double LOG(Object x,Object base) {
		return LOG(x)/LOG(base);
	}
	
	public double LOG10(Object value) {
		double input = Utility.ConvertToDouble(value, 0);
		if(input==0) return 0;		
		return Math.log10(input);
	}
	
	/**
	 * With 0 the result lies in [0,1); otherwise Math.random is scaled, so an input of 10 gives a
	 * value in [0,10).
	 */
	public double RAND(Object value) {
		double input = Utility.ConvertToDouble(value, 0);
		if(input==0) return Math.random();		
		return Math.random()*input;
	}
	
}
