/*
 * Wraps a double with a HasValue flag so that null, unparsable, NaN or infinite input can be told
 * apart from a real number and still be ordered. Each constructor converts its input; the
 * two-argument forms replace a missing result with the given default and clear the NaN-or-infinite
 * flag. The class serves as both Comparable and Comparator, and compareTo delegates to compare.
 */
package com.gallarel.Data;

import java.math.BigDecimal;
import java.util.Comparator;

public class doubleEx implements Comparable<doubleEx>, Comparator<doubleEx>{
	
	private boolean _IsNanOrInfinite;
	
	public doubleEx(){
		this.HasValue = false;
	}
	
	
	public doubleEx(Object value, double defvalue){
		this(value);
		if(!this.HasValue){
			this.HasValue = true;
			_IsNanOrInfinite = false;
			this.Value = defvalue;
		}
	}
	
	/**
	 * A NaN or infinite conversion result clears HasValue and sets the flag; an exception clears
	 * HasValue without setting the flag.
	 */
	public doubleEx(Object value){
		if(value == null){
			this.HasValue = false;
			return;
		}
		try{
			this.Value = Utility.ToDouble(value, Double.NaN);
			this.HasValue = true;
			if( Double.isNaN(this.Value) || Double.isInfinite(this.Value)){
				this.HasValue = false;
				_IsNanOrInfinite = true;
			}
		}
		catch(Exception ex){
			this.HasValue = false;
		}
	}
	
	/**
	 * For ("abc", 0), parsing throws, so the result is Value 0 with HasValue true. For ("NaN", 5),
	 * the flag is set first and then cleared when the default 5 is applied.
	 */
	public doubleEx(String value, double defvalue){
		this(value);
		if(!this.HasValue){
			this.HasValue = true;
			_IsNanOrInfinite = false;
			this.Value = defvalue;
		}
	}
	
	public doubleEx(String value){
		if(value == null){
			this.HasValue = false;
			return;
		}
		try{
			this.Value = Double.parseDouble(value);
			this.HasValue = true;
			if( Double.isNaN(this.Value) || Double.isInfinite(this.Value)){
				this.HasValue = false;
				_IsNanOrInfinite = true;
			}
		}
		catch(Exception ex){
			this.HasValue = false;
		}
	}
	

	public doubleEx(double value, double defvalue){
		this(value);
		if(!this.HasValue){
			this.HasValue = true;
			_IsNanOrInfinite = false;
			this.Value = defvalue;
		}
	}
	
	public doubleEx(double value){
		this.Value = value;
		this.HasValue = true;
		if( Double.isNaN(this.Value) || Double.isInfinite(this.Value)){
			this.HasValue = false;
			_IsNanOrInfinite = true;
		}
	}
	

	/**
	 * The default is never used, because every int converts to a finite double.
	 */
	public doubleEx(int value, double defvalue){
		this(value);
	}
	
	public doubleEx(int value){
		this.Value = value;
		this.HasValue = true;
	}
	

	public doubleEx(BigDecimal value, double defvalue){
		this(value);
		if(!this.HasValue){
			this.HasValue = true;
			_IsNanOrInfinite = false;
			this.Value = defvalue;
		}		
	}
	
	/**
	 * A magnitude beyond double range becomes infinite in doubleValue and is flagged like NaN.
	 */
	public doubleEx(BigDecimal value){
		this.Value = value.doubleValue();
		this.HasValue = true;
		if( Double.isNaN(this.Value) ||  Double.isInfinite(this.Value)){
			this.HasValue = false;
			_IsNanOrInfinite = true;
		}
	}
	
	public double Value;
	public Boolean HasValue;
	
	public boolean IsNanOrInfinite(){
		return _IsNanOrInfinite;
	}
	
	public String toString(){
		if(!HasValue)
			return "";
		return (new Double(this.Value)).toString();
	}
	
	/**
	 * A value equal to its long truncation prints without a fraction, so 3.0 gives "3" while 3.5
	 * gives "3.5".
	 */
	public String getNumberString(){
		if(!HasValue)
			return "";
		long lng = (long) this.Value;
		if(lng == this.Value)
			return (new Long(lng)).toString();
		else
			return (new Double(this.Value)).toString();
	}

	@Override
	public int compare(doubleEx o1, doubleEx o2) {
		if(!o1.HasValue && !o2.HasValue) 
			return 0;
		else if(o1.HasValue && !o2.HasValue)
			return 1;
		else if(!o1.HasValue && o2.HasValue)
			return -1;
		else if(o1.Value == o2.Value)
			return 0;
		else if(o1.Value > o2.Value)
			return 1;
		else 
			return -1;
	}

	@Override
	public int compareTo(doubleEx o) {
		return this.compare(this, o);
	}
	
}
