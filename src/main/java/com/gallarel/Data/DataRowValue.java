/*
 * Stores one named cell value as either a number or text, together with null, numeric and integer
 * flags that the setValue overloads set. Getters read these flags to return text, a double (NaN
 * for null or text), an int, or a boxed value whose type follows the integer flag. Equality and
 * ordering use the name only. This lets DataRow find a value by probing its list with an instance
 * that has only a name.
 */
package com.gallarel.Data;

import java.math.BigDecimal;
import java.util.Comparator;

public class DataRowValue implements Comparable<DataRowValue>,Comparator<DataRowValue> {

	public DataRowValue(){
		mName = "";
	}
	
	public DataRowValue(String name){
		mName = name;
	}
	
	public DataRowValue(String name,Object val){
		mName = name;
		setValue(val);
	}

	
	public DataRowValue(String name,String val){
		mName = name;
		setValue(val);
	}
	
	public DataRowValue(String name,double val){
		mName = name;
		setValue(val);
	}
	
	public DataRowValue(String name,int val){
		mName = name;
		setValue(val);
	}
										

	public DataRowValue(String name,float val){
		mName = name;
		setValue(val);
	}
	
	private String mName;
	

	/**
	 * Holds any Number subtype; the getters convert it when read.
	 */
	private Number mDoubleValue;
	
	private String mTextValue;

	private boolean mIsNumeric;
	private boolean mIsInteger;
	
	private boolean mIsNull;
	
	public String getName(){return mName;}
	
	public Boolean IsNull(){return mIsNull;}
	public Boolean IsNumeric(){return mIsNumeric;}
	
	public Boolean IsInteger(){return mIsInteger;}
	
	public String getString(){
		if(mIsNull){
			return null;
		}else{
			if(mIsNumeric){
				return "" + mDoubleValue;
			}else{
				return mTextValue;
			}
		}
	}
	
	public Double getDouble(){
		if(mIsNull){
			return Double.NaN;
		}else{
			if(mIsNumeric){
				return mDoubleValue.doubleValue();
			}else{
				return Double.NaN;
			}
		}
	}

	
	public int getInteger(){
		if(mIsNull){
			return 0;
		}else{
			if(mIsNumeric){
				return mDoubleValue.intValue();
			}else{
				return 0;
			}
		}
	}
	
	public Object getValue(){
		if(mIsNull){
			return null;
		}else{
			if(mIsNumeric){
				if(mIsInteger){
					return mDoubleValue.intValue();
				}else{
					return mDoubleValue.doubleValue();
				}

			}else{
				return mTextValue;
			}
		}
	}
	
	public void setValue(Object value){
		mIsNull = (value == null);
		if(mIsNull){
			mTextValue = null;
			mDoubleValue = Double.NaN;
			mIsInteger = false;
		}else{
			try {
				if (value instanceof BigDecimal) {	
					BigDecimal bd = (BigDecimal) value;
					// A BigDecimal whose int and double values match counts as an integer: 12.00
					// becomes Integer 12, while 12.5 stays 12.5 as a double.
					if (bd.intValue() != bd.doubleValue()) {
						mIsInteger = false;
						mDoubleValue = bd.doubleValue();	
					} else {
						mIsInteger = true;
						mDoubleValue = bd.intValue();
					}
				}  else if (value instanceof Double) {
					mIsInteger = false;
					mDoubleValue = (Double) value;
				} else if (value instanceof Integer) {
					mIsInteger = true;
					mDoubleValue = (Integer) value;
				} else if (value instanceof Number) {
					// Other Number types, such as Long or Float, are kept as given and marked
					// non-integer.
					mIsInteger = false;
					mDoubleValue = (Number) value;
				} else if (value instanceof String) {
					// Strings are not parsed here, so "42" stays text and getDouble returns NaN
					// for it.
					mIsNumeric = false;
					mIsInteger = false;
					mTextValue = value + "";
					return;
				} else {
					// 이외의 값이 들어온 경우 숫자형으로 변환시도하고, 안되면 그냥 텍스트로 반환한다.
					String v = value + ""; // String 으로 변경.. (Double 변환 가능하게)
					if(Utility.IsNullOrEmpty(v)){
						mIsInteger = false;
						mDoubleValue = Double.NaN;						
					}else{
						mIsInteger = false;
						// Other objects are parsed from their text form; for example, a
						// StringBuilder holding "3.5" gives 3.5. Text that does not parse throws,
						// and the catch stores it as text instead.
						mDoubleValue = Double.parseDouble(v);
					}
				}
				// A NaN result, from a NaN Double or an empty text form, marks the value null
				// while it stays numeric.
				mIsNull = Double.isNaN(mDoubleValue.doubleValue());
				mIsNumeric = true;
			} catch (Exception ex) {
				mIsNumeric = false;
				mIsInteger = false;
				mTextValue = value+"";
			}
		}
	}		
	
	public void setValue(String value){
		
		mIsNull = (value == null);

		mIsNumeric = false;
		
		// Concatenation turns a null string into the text "null", but mIsNull is already set, so
		// the getters return null without reading it.
		mTextValue = value+"";
	}

	public void setValue(double value){
		// NaN counts as null, matching what setValue(Object) does.
		mIsNull = (Double.isNaN(value));

		mIsNumeric = true;
		mIsInteger = false;
		
		mDoubleValue = value;
	}

	public void setValue(int value){
		
		mIsNull = false;

		mIsNumeric = true;
		mDoubleValue = value;
		mIsInteger = true;
	}	
	
	public void setValue(float value){
		
		mIsNull = false;

		mIsNumeric = true;
		mIsInteger = false;
		mDoubleValue = value;
	}

	@Override
	public int compareTo(DataRowValue o) {
		return mName.compareTo(o.getName());
	}
	
	@Override
	public boolean equals(Object anObject){
		if(anObject == null){
			return false;
		}
		// Two values are equal whenever their names match, whatever their contents.
		return mName.equals(((DataRowValue)anObject).getName());
	}

	@Override
	public int compare(DataRowValue o1, DataRowValue o2) {
		return o1.compareTo(o2);
	}


}
