/*
 * Describes one column of an execution, read from an XML Column element or a JSON object. Both
 * Deserialize overloads copy Name into the inherited Key and Caption into Value, so a column
 * compares and is looked up by Name like any KeyValueItem. KeyType and DataType are given 1 and
 * SaveMode 0 as the defaults for absent values.
 */
package com.gallarel.execution;

import com.google.gson.JsonObject;
import com.gallarel.Data.Utility;
import com.gallarel.collection.KeyValueItem;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExecuteDataColumn extends KeyValueItem
{
	public String Name;
	public String Caption;
	public int KeyType;
	public int DataType;
	public int SaveMode;
	public String GridColumnName;
	public String UserDefine;

	public ExecuteDataColumn()
	{
		super();
	}

	public ExecuteDataColumn(String name, String caption)
	{
		super(name, caption);

		Name = name;
		Caption = caption;
	}

	/**
	 * The node must be an Element; missing attributes read as "", so the string fields are never
	 * null after this call.
	 */
	public void Deserialize(Node node)
	{
		Element ele = (Element) node;
		Name = ele.getAttribute("Name");
		Key = Name;
		Caption = ele.getAttribute("Caption");
		Value = Caption;
		KeyType = Utility.ConvertToInteger(ele.getAttribute("KeyType"), 1);
		DataType = Utility.ConvertToInteger(ele.getAttribute("DataType"), 1);
		SaveMode = Utility.ConvertToInteger(ele.getAttribute("SaveMode"), 0);
		GridColumnName = ele.getAttribute("GridColumnName");
		UserDefine = ele.getAttribute("UserDefine");
	}

	public void Deserialize(JsonObject column)
	{
		Name = Utility.JsonToString(column.get("Name"), "");
		Key = Name;
		Caption = Utility.JsonToString(column.get("Caption"), "");
		Value = Caption;
		KeyType = Utility.JsonToInteger(column.get("KeyType"), 1);
		DataType = Utility.JsonToInteger(column.get("DataType"), 1);
		SaveMode = Utility.JsonToInteger(column.get("SaveMode"), 0);
		GridColumnName = Utility.JsonToString(column.get("GridColumnName"), "");
		UserDefine = Utility.JsonToString(column.get("UserDefine"), "");
	}	
}
