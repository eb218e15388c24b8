/*
 * Describes one table column by name and caption, with a type code from java.sql.Types. That code
 * decides whether values are classified as string, numeric or date/time. CheckType maps a code to
 * one of these kinds, and the Is...Type helpers and getResponseTypeName build on it. DataRow calls
 * IsNumericType when storing a value, converting it to a number for numeric columns and to text
 * otherwise.
 */
package com.gallarel.Data;

import com.gallarel.collection.KeyValueItem;

import java.io.Serializable;
import java.sql.Types;

public class DataColumn extends KeyValueItem implements Serializable{
	private final static long serialVersionUID = 8316941650405261927L;
	
	public DataColumn()
	{
		UserDefined = false;
	}
	
	public DataColumn(String name,String caption)
	{
		super(name,caption);
		UserDefined = false;
	}
	public DataColumn(String name,Boolean isnumber)
	{
		super(name, name);
		ColumnType = isnumber?Types.DOUBLE:Types.VARCHAR; 
		
		UserDefined = false;
	}	
	
	public DataColumn(String name,String caption,Boolean isnumber)
	{
		super(name,caption);
		ColumnType = isnumber?Types.DOUBLE:Types.VARCHAR;
		
		UserDefined = false;
	}
	
	public DataColumn(String name,String caption,int columnType)
	{
		super(name, caption);
		ColumnType = columnType;
		
		UserDefined = false;		
	}
	
	public DataColumn(String name,String caption, int columnType, int idxOfColumn)
	{
		super(name, caption);
		ColumnType  = columnType;
		ColumnIndex = idxOfColumn;
		
		UserDefined = false;	
	}

	public int ColumnType;
	public int ColumnIndex;
	public int KeyType;
	public int DataType;
	
	public int SaveMode;
	
	public Boolean IsNumericType()
	{
		return CheckType(ColumnType,1);
	}	
	
	public Boolean IsStringType()
	{
		return CheckType(ColumnType,0);
	}
	
	public Boolean IsDateTimeType()
	{
		return CheckType(ColumnType,2);
	}
	
	public String getResponseTypeName()
	{
		// The letters stand for string, numeric and date/time; for example, Types.DECIMAL yields
		// "N" and Types.TIMESTAMP yields "D".
		if(IsStringType())
			return "S";
		if(IsNumericType())
			return "N";
		if(IsDateTimeType())
			return "D";
		
		return "S";
	}
	
	// checkKind: 0 = string, 1 = numeric, 2 = date/time
	public static Boolean CheckType(int type, int checkKind)
	{
		switch(type)
		{
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:			
		case Types.DECIMAL:
			
		// Codes 100 and 101 count as numeric alongside the standard numeric types.
		case 100:
		case 101:
			return checkKind == 1;
			
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			return checkKind == 2;


		case Types.VARCHAR:	
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.NULL:
		case Types.CHAR:
		case Types.NCHAR:
			
			return checkKind == 0;		
			
		// For example, Types.CLOB, which setDataType(5) assigns, falls here and is classified as a
		// string.
		default:
			// default는 문자로 처리
			return checkKind == 0;
		}
	}
	
	/**
	 * Records the code and derives ColumnType from it: 0 maps to DOUBLE, 5 to CLOB, and anything
	 * else to VARCHAR. For example, setDataType(3) makes this a string column.
	 */
	public void setDataType(int t)
	{
		DataType = t;
		switch(t)
		{		
		case 0:
			ColumnType = Types.DOUBLE;
			break;
			
		case 5:
			ColumnType = Types.CLOB;
			break;
			
		default:
			ColumnType = Types.VARCHAR;
			break;
		}		
	}
	
	public int MaxIdx = 1;
	public int DataMaxLength = 0;
	
	public boolean UserDefined;
	
	public void UpdateColumnType(int type)
	{
		ColumnType = type;
	}
}
