/*
 * Holds the settings for one execution, read from either an XML element or a JSON object: its type
 * and options, target table and connection, optional insert, update and delete SQL with matching
 * filters, three command types and a list of columns. Both Deserialize overloads fill the same
 * fields and share the rule that SQL text passes through Crypt.getDecrypt only when queryType is
 * enQueryType.DEFAULT, while PURE_TEXT and any other value keep it as read. Nested SQLFilter and
 * ExecuteDataColumn objects parse their own part of the input with the same queryType.
 */
package com.gallarel.execution;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.collection.KeyValueItem;
import com.gallarel.common.Crypt;

import java.util.ArrayList;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Execute extends KeyValueItem
{
	public String Name;
	public int ExecutionType;
	public int ExecutionOption;
	public int DMLType;
	public String DataControl;
	public String TableName;
	public String ConnectionCode;

	public String SQLInsert;
	public String SQLUpdate;
	public String SQLDelete;
	
	public SQLFilter InsertFilter;
	public SQLFilter UpdateFilter;
	public SQLFilter DeleteFilter;
	
	public enExecuteCommandType UpdataCommadType;
	public enExecuteCommandType InsertCommadType;
	public enExecuteCommandType DeleteCommadType;
	/**
	 * True only when the input had an UpdataCommadType entry; in that case all three command types
	 * are read, otherwise all three are Auto.
	 */
	public boolean UseExecuteCommandType;
	
	public ArrayList<ExecuteDataColumn> Columns;

	public Execute()
	{
		Columns = new ArrayList<ExecuteDataColumn>();
	}

	/**
	 * Sets the inherited Key to name and Value to "" so the object can be stored and found by name
	 * in a KeyValueCollection.
	 */
	public Execute(String name)
	{
		super(name, "");
		Name = name;
		Columns = new ArrayList<ExecuteDataColumn>();
	}

	public boolean IsConnectionWork()
	{
		if (ExecutionType == enExecuteType.SQL || ExecutionType == enExecuteType.Procedure || ExecutionType == enExecuteType.Table)
			return true;
		else
			return false;
	}

	/**
	 * Prefers the first CDATA child's data over the node's text content; exceptions are logged,
	 * not thrown, and result keeps the value it had.
	 */
	private String readSQLNode(Node cNode)
	{
		String result = "";
		NodeList subNodes;
		CharacterData chaData;
		boolean findCData = false;

		try
		{
			subNodes = cNode.getChildNodes();

			if (subNodes.getLength() > 0)
			{
				// Walks siblings from the first child and stops at the first CDATA section, so any
				// later CDATA sections are ignored.
				for (Node child = subNodes.item(0); child != null; child = child.getNextSibling())
				{
					if (child.getNodeType() == Node.CDATA_SECTION_NODE)
					{
						chaData = (CharacterData) child;

						result = chaData.getData();
						findCData = true;
						break;
					}
				}
			}

			// Without CDATA the text of all descendants is concatenated, including whitespace
			// between tags.
			if (!findCData)
				result = cNode.getTextContent();
		}
		catch (Exception ex)
		{
			LogManager.WriteLog("Execute.Deserialize.readSQLNode()", ex);
		}

		return result;
	}

	/**
	 * The node must be an Element, since it is cast without a check; missing attributes come back
	 * from getAttribute as "", which is what the integer conversions then receive.
	 */
	public void Deserialize(Node node, int queryType)
	{
		Element ele = (Element) node;
		String temp = "";

		Name = ele.getAttribute("Name");
		ExecutionType = Utility.ConvertToInteger(ele.getAttribute("ExecutionType"), enExecuteType.Table);
		ExecutionOption = Utility.ConvertToInteger(ele.getAttribute("ExecutionOption"), enExecuteOption.Once);
		DMLType = Utility.ConvertToInteger(ele.getAttribute("DMLType"), 0);
		DataControl = ele.getAttribute("DataControl");
		ConnectionCode = ele.getAttribute("ConnectionCode");
		TableName = ele.getAttribute("TableName");

		// The presence of UpdataCommadType alone switches on all three command types; a missing
		// InsertCommadType or DeleteCommadType then reads as "", which valueOf rejects, so it
		// falls back to Auto, as does any name that is not an enExecuteCommandType constant.
		if (ele.hasAttribute("UpdataCommadType"))
		{
			UseExecuteCommandType = true;
			
			temp = ele.getAttribute("UpdataCommadType");
			try
			{
				UpdataCommadType = enExecuteCommandType.valueOf(temp);
			}
			catch(Exception ex)
			{
				UpdataCommadType = enExecuteCommandType.Auto;
			}
	
			temp = ele.getAttribute("InsertCommadType");
			try
			{
				InsertCommadType = enExecuteCommandType.valueOf(temp);
			}
			catch(Exception ex)
			{
				InsertCommadType = enExecuteCommandType.Auto;
			}
	
			temp = ele.getAttribute("DeleteCommadType");
			try
			{
				DeleteCommadType = enExecuteCommandType.valueOf(temp);
			}
			catch(Exception ex)
			{
				DeleteCommadType = enExecuteCommandType.Auto;
			}
		}
		else
		{
			UseExecuteCommandType = false;
			UpdataCommadType = enExecuteCommandType.Auto;
			DeleteCommadType = enExecuteCommandType.Auto;
			InsertCommadType = enExecuteCommandType.Auto;
		}
		
		// Child elements are matched by exact name, and text nodes, comments and unknown names are
		// skipped; a repeated Insert, Update or Delete element overwrites the earlier one, while
		// an empty one leaves the field as it was.
		if (node.hasChildNodes())
		{
			Node cNode;
			NodeList nodes = node.getChildNodes();
			if (nodes == null)
				return;

			int len = nodes.getLength();
			for (int i = 0; i < len; i++)
			{
				cNode = nodes.item(i);
				if ("Columns".equals(cNode.getNodeName()))
				{
					deserializeColumns(cNode);
				}
				else if ("Insert".equals(cNode.getNodeName()))
				{
					temp = readSQLNode(cNode);
					if (!Utility.IsNullOrEmpty(temp))
					{
						if (queryType == enQueryType.DEFAULT)
							SQLInsert = new Crypt().getDecrypt(temp);
						else if (queryType == enQueryType.PURE_TEXT)
							SQLInsert = temp;
						else
							SQLInsert = temp;
					}
				}
				else if ("Update".equals(cNode.getNodeName()))
				{
					temp = readSQLNode(cNode);
					if (!Utility.IsNullOrEmpty(temp))
					{
						if (queryType == enQueryType.DEFAULT)
							SQLUpdate = new Crypt().getDecrypt(temp);
						else if (queryType == enQueryType.PURE_TEXT)
							SQLUpdate = temp;
						else
							SQLUpdate = temp;
					}
				}
				else if ("Delete".equals(cNode.getNodeName()))
				{
					temp = readSQLNode(cNode);
					if (!Utility.IsNullOrEmpty(temp))
					{
						if (queryType == enQueryType.DEFAULT)
							SQLDelete = new Crypt().getDecrypt(temp);
						else if (queryType == enQueryType.PURE_TEXT)
							SQLDelete = temp;
						else
							SQLDelete = temp;
					}
				}
				else if ("InsertFilter".equals(cNode.getNodeName()))
				{
					// A fresh SQLFilter replaces any earlier one and parses its own element.
					InsertFilter = new SQLFilter();
					InsertFilter.Deserialize(cNode, queryType);
				}
				else if ("UpdateFilter".equals(cNode.getNodeName()))
				{
					UpdateFilter = new SQLFilter();
					UpdateFilter.Deserialize(cNode, queryType);
				}
				else if ("DeleteFilter".equals(cNode.getNodeName()))
				{
					DeleteFilter = new SQLFilter();
					DeleteFilter.Deserialize(cNode, queryType);
				}
			}
		}
		LogManager.WriteLog("Execute.Deserialize(" + Name + ")");
	}

	/**
	 * Columns is replaced only when the Columns element has children, so an empty element keeps
	 * the previous list; non-Column children such as whitespace text are skipped.
	 */
	private void deserializeColumns(Node node)
	{
		Node cNode;

		if (node.hasChildNodes())
		{
			NodeList nodes = node.getChildNodes();
			if (nodes == null)
				return;

			Columns = new ArrayList<ExecuteDataColumn>();
			ExecuteDataColumn column;

			int len = nodes.getLength();
			for (int i = 0; i < len; i++)
			{
				cNode = nodes.item(i);
				if ("Column".equals(cNode.getNodeName()))
				{
					column = new ExecuteDataColumn();
					column.Deserialize(cNode);
					Columns.add(column);
				}
			}
		}
	}

	/**
	 * Unlike the XML overload, Columns is always reset to an empty list here, and the SQL fields
	 * and filters change only when their keys are present.
	 */
	public void Deserialize(JsonObject jObject, int queryType)
	{
		JsonArray jArray = null;
		JsonObject jColumn = null;
		
		Name = Utility.JsonToString(jObject.get("Name"), "");
		ExecutionType = Utility.JsonToInteger(jObject.get("ExecutionType"), enExecuteType.Table);
		ExecutionOption = Utility.JsonToInteger(jObject.get("ExecutionOption"), enExecuteOption.Once);
		DMLType = Utility.JsonToInteger(jObject.get("DMLType"), 0);
		DataControl = Utility.JsonToString(jObject.get("DataControl"), "");
		ConnectionCode = Utility.JsonToString(jObject.get("ConnectionCode"), "");
		TableName = Utility.JsonToString(jObject.get("TableName"), "");
		
		// As in the XML path, an InsertCommadType or DeleteCommadType value that is not an
		// enExecuteCommandType name makes valueOf throw, and that type becomes Auto.
		if (jObject.has("UpdataCommadType"))
		{
			UseExecuteCommandType = true;
			String temp = Utility.JsonToString(jObject.get("UpdataCommadType"), "");
			try
			{
				UpdataCommadType = enExecuteCommandType.valueOf(temp);
			}
			catch(Exception ex)
			{
				UpdataCommadType = enExecuteCommandType.Auto;
			}
	
			temp = Utility.JsonToString(jObject.get("InsertCommadType"), "");
			try
			{
				InsertCommadType = enExecuteCommandType.valueOf(temp);
			}
			catch(Exception ex)
			{
				InsertCommadType = enExecuteCommandType.Auto;
			}
	
			temp = Utility.JsonToString(jObject.get("DeleteCommadType"), "");
			try
			{
				DeleteCommadType = enExecuteCommandType.valueOf(temp);
			}
			catch(Exception ex)
			{
				DeleteCommadType = enExecuteCommandType.Auto;
			}
		}
		else
		{
			UseExecuteCommandType = false;
			UpdataCommadType = enExecuteCommandType.Auto;
			DeleteCommadType = enExecuteCommandType.Auto;
			InsertCommadType = enExecuteCommandType.Auto;
		}		
		if (jObject.has("Insert"))
		{
			String temp = Utility.JsonToString(jObject.get("Insert"), "");
			if (!Utility.IsNullOrEmpty(temp))
			{
				if (queryType == enQueryType.DEFAULT)
					SQLInsert = new Crypt().getDecrypt(temp);
				else if (queryType == enQueryType.PURE_TEXT)
					SQLInsert = temp;
				else
					SQLInsert = temp;
			}
		}
		if (jObject.has("Update"))
		{
			String temp = Utility.JsonToString(jObject.get("Update"), "");
			if (!Utility.IsNullOrEmpty(temp))
			{
				if (queryType == enQueryType.DEFAULT)
					SQLUpdate = new Crypt().getDecrypt(temp);
				else if (queryType == enQueryType.PURE_TEXT)
					SQLUpdate = temp;
				else
					SQLUpdate = temp;
			}
		}
		if (jObject.has("Delete"))
		{
			String temp = Utility.JsonToString(jObject.get("Delete"), "");
			if (!Utility.IsNullOrEmpty(temp))
			{
				if (queryType == enQueryType.DEFAULT)
					SQLDelete = new Crypt().getDecrypt(temp);
				else if (queryType == enQueryType.PURE_TEXT)
					SQLDelete = temp;
				else
					SQLDelete = temp;
			}
		}
		// Gson's getAsJsonObject throws IllegalStateException when the value is not a JSON object,
		// so each filter entry must be an object or be left out.
		if (jObject.has("InsertFilter"))
		{
			InsertFilter = new SQLFilter();
			InsertFilter.Deserialize(jObject.get("InsertFilter").getAsJsonObject(), queryType);
		}
		if (jObject.has("UpdateFilter"))
		{
			UpdateFilter = new SQLFilter();
			UpdateFilter.Deserialize(jObject.get("UpdateFilter").getAsJsonObject(), queryType);
		}
		if (jObject.has("DeleteFilter"))
		{
			DeleteFilter = new SQLFilter();
			DeleteFilter.Deserialize(jObject.get("DeleteFilter").getAsJsonObject(), queryType);
		}		
		Columns = new ArrayList<ExecuteDataColumn>();
		if (jObject.has("Columns"))
		{
			// Columns must be a JSON array; JSON null entries are skipped, and every other entry
			// must be an object.
			jArray = jObject.get("Columns").getAsJsonArray();			
			ExecuteDataColumn column;
			for(JsonElement jCol: jArray)
			{
				if(jCol == null || jCol.isJsonNull())
					continue;
				jColumn = jCol.getAsJsonObject();
				
				column = new ExecuteDataColumn();
				column.Deserialize(jColumn);
				Columns.add(column);
			}
		}
		LogManager.WriteLog("Execute.Deserialize(" + Name + ")");
	}	
	
	/**
	 * Leaves Columns null, so code that iterates Columns after Dispose must check for null.
	 */
	public void Dispose()
	{
		if(Columns != null)
			Columns = null;
	}
}
