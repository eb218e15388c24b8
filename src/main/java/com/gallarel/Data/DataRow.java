/*
 * Holds one row as an ordered list of named values, optionally tied to a DataTable whose column
 * types decide how addColumn converts incoming values. Values are found either by name, through
 * DataRowValue equality (which compares names only), or by position in insertion order. Getters
 * turn missing and null values into a default supplied by the caller, NaN, or a marker string. A
 * free-form status string records the row's change state, such as the DataRowState codes.
 */
package com.gallarel.Data;

import java.util.Vector;

public class DataRow {

	public DataRow(DataTable dt){
		mTable = dt;
		// The column count only sets the vector's initial capacity; the row starts empty either
		// way.
		if((dt != null) && dt.getColumnCount()>0){			
			mDatas = new Vector<DataRowValue>(dt.getColumnCount());
		}else{
			mDatas = new Vector<DataRowValue>();
		}
	}
	
	private Vector<DataRowValue> mDatas = null;
	private String mRowStatus = "";
	private DataTable mTable = null;
	public void setTable(DataTable dt){mTable = dt;}
	
	/**
	 * Always appends, even if the name already exists; name lookups then find only the first
	 * entry, so any later duplicate is reachable only by index.
	 */
	public void addColumn(String columnName,Object columnValue){
		if(mTable != null){
			DataColumn col = mTable.getColumn(columnName);
			if(col != null){
				// For a numeric column, a value that doubleEx cannot turn into a number is stored
				// as null rather than as text.
				if(col.IsNumericType()){
					doubleEx dbl = new doubleEx(columnValue);
					if(dbl.HasValue){
						mDatas.add(new DataRowValue(columnName,dbl.Value));
					}else{
						mDatas.add(new DataRowValue(columnName,null));
					}
				}else {

					if(columnValue == null){
						mDatas.add(new DataRowValue(columnName,null));
					}else{
						// Other known columns store the text form, so the Integer 5 is stored as
						// "5".
						mDatas.add(new DataRowValue(columnName,"" + columnValue));
					}
				}	
				return;
			}
		}
		// With no table, or a name the table does not know, the value is stored as given and
		// DataRowValue classifies it.
		mDatas.add(new DataRowValue(columnName,columnValue));
	}	
	
	public void addColumn(String columnName,String columnValue){
		mDatas.add(new DataRowValue(columnName,columnValue));
	}	

	public void addColumn(String columnName,double columnValue){
		mDatas.add(new DataRowValue(columnName,columnValue));
	}	
	public String getRowStatus(){return mRowStatus;}
	public void setRowStatus(String val){
		mRowStatus = val;
	}
	
	public void setData(String columnName,Object columnValue){
		DataRowValue rowValue = getRowData(columnName);
		if(rowValue == null){
			// An unknown name appends a new entry, so setData also serves to add a column.
			rowValue = new DataRowValue(columnName);
			mDatas.add(rowValue);
		}
		rowValue.setValue(columnValue);
	}
	
	public void setData(String columnName,String columnValue){
		DataRowValue rowValue = getRowData(columnName);
		if(rowValue != null){
			rowValue.setValue(columnValue);
		}else{
			mDatas.add(new DataRowValue(columnName,columnValue));
		}
	}

	public void setData(String columnName,double columnValue){
		DataRowValue rowValue = getRowData(columnName);
		if(rowValue != null){
			rowValue.setValue(columnValue);
		}else{
			mDatas.add(new DataRowValue(columnName,columnValue));
		}
	}

	public void setData(String columnName,int columnValue){
		DataRowValue rowValue = getRowData(columnName);
		if(rowValue != null){
			rowValue.setValue(columnValue);
		}else{
			mDatas.add(new DataRowValue(columnName,columnValue));
		}
	}

	private DataRowValue getRowData(String columnName){
		// indexOf relies on DataRowValue.equals, which compares names only, so a probe holding
		// just the name finds the first entry with that name; the search is linear in the number
		// of values.
		int idx = mDatas.indexOf(new DataRowValue(columnName));
		if(idx >= 0){
			return mDatas.get(idx);
		}else{
			return null;
		}
	}	
	
	public Object getData(String columnName){
		DataRowValue rowValue = getRowData(columnName);
		if(rowValue != null){
			if(rowValue.IsNull()){
				return null;
			}else{
				return rowValue.getValue();
			}
		}else{
			return null;
		}
	}

	public double getDouble(String columnName,double defaultValue){
		Object val = getData(columnName);
		if(val == null){
			return defaultValue;
		}else{
			return Utility.ToDouble(val, defaultValue);
		}
	}

	public double getDouble(int idx,double defaultValue){
		
		// An index past the end returns the default; a negative index is not checked here, so
		// Vector.get throws.
		if(mDatas.size()<=idx){  
			return defaultValue;
		}
		
		DataRowValue rowValue = mDatas.get(idx);
		
		if(rowValue != null){
			if(rowValue.IsNull()){
				return defaultValue;
			}
		}
		
		double value = rowValue.getDouble();
		
		// NaN and infinity both fall back to the default; a text value's getDouble is NaN, so with
		// a default of 0.0 it yields 0.0.
		if(Double.isNaN(value) || Double.isInfinite(value)){
			return defaultValue;
		}
			
		return value;
		
	}
	
	public double getDouble(String columnName){
		// A NaN default lets callers detect a missing or non-numeric value with Double.isNaN.
		return getDouble(columnName,Double.NaN);
	}

	public double getDouble(int idx){
		return getDouble(idx,Double.NaN);
	}	
	
	
	public doubleEx getDoubleEx(String columnName){
		DataRowValue rowValue = getRowData(columnName);
		if(rowValue != null){
			return new doubleEx(rowValue.getValue());
		}else{
			return new doubleEx();
		}
	}
	
	@Deprecated
	public String getString(String columnName){
		DataRowValue rowValue = getRowData(columnName);
		if(rowValue != null){
			if(rowValue.IsNull()){
				// "[@NULL@]" marks both a missing column and a null value, so the two cannot be
				// told apart.
				return "[@NULL@]";
			}else{
				return rowValue.getString();
			}
		}else{
			return "[@NULL@]";
		}
	}

	public String getString(String columnName,String nullValue){
		DataRowValue rowValue = getRowData(columnName);
		if(rowValue != null){
			if(rowValue.IsNull()){
				return nullValue;
			}else{
				return rowValue.getString();
			}
		}else{
			return nullValue;
		}
	}	
	
	public String getString(int idx,String nullValue){
		if(mDatas.size() <= idx){
			return nullValue;
		}
		DataRowValue rowValue = mDatas.get(idx);
		if(rowValue != null && rowValue.IsNull()){
			return nullValue;
		}
		
		return rowValue.getString();
	}
	@Deprecated
	public String getString(int idx){
		if(mDatas.size() <= idx){
			return "[@NULL@]";
		}
		DataRowValue rowValue = mDatas.get(idx);
		if(rowValue != null){
			if(rowValue.IsNull()){
				return "[@NULL@]";
			}else{
				return rowValue.getString();
			}
		}else{
			return "[@NULL@]";
		}
	}
	
	public String getStringCheckNULL(String columnName){
		DataRowValue rowValue = getRowData(columnName);
		if(rowValue != null && rowValue.IsNull()){
			// A null value yields "(NULL)"; a non-null value returns its text form.
			return "(NULL)";
		}
		return rowValue.getString();
	}

	public void Dispose() {
		if(mDatas != null){
			mDatas.clear();
			// After Dispose the value list is null, so any later read or write through it throws
			// NullPointerException.
			mDatas = null;
		}
		mTable = null;
	}


	
}
