package com.gallarel.Data;

/**
 * Holds one split-column definition. IndexField names the column, DataField carries the delimited
 * values, and the index fields keep the positions.
 */
public class SplitColumnInfo {
	
	//입력된 값을 기준으로 값을 분리한다. 
	// 예 : 1,2,3 => 1~3값을 분리함. 
	public SplitColumnInfo()
	{
		
	}
	
	//Y,val1,...상품정보, N|cola,사이다,커피,,COLUMN명이 뒤에 붙음. 
	public String IndexField = "";//COLA 
	public String DataField = ""; //1,2,3 또는 1,yyyy/mm/dd,1,1 
	/**
	 * Defaults to java.sql.Types.DOUBLE.
	 */
	public int	  DataType = java.sql.Types.DOUBLE; //데이터타입 
	public int    DataCount = 0;
	public String ColumnNamePreFix = "";
	
	//객체화 하지 않고 가지고 있는 값
	public int IndexFieldIndex;
	public int DataFieldIndex;	//위치 

}
