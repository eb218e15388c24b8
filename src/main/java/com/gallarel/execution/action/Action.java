/*
 * Base for the steps of an execution tree. Each action carries a key, a name, a caption, a disable
 * flag, string parameters, an optional Execute definition and child actions, all read from XML or
 * JSON. Children are built through ActionFactory by their Name, and
 * ActionFactory.MakeActionLinkedList later wires the previous, next and parent links across
 * siblings. Subclasses implement Execute and usually end by calling ExecuteNext, so a chain runs
 * as nested calls, each step running inside the call of the one before it. Dispose releases
 * parameters, the Execute definition, children and links.
 */
package com.gallarel.execution.action;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.InvalidateParameterException;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.UserCancelException;
import com.gallarel.Data.Utility;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.execution.Execute;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public  abstract class Action {
	public String Key=null;
	public String Name=null;
	public String Caption=null;
	public boolean Disable=false;
	/**
	 * Set only when a Parameters section is read; while it is null, the getParam methods treat
	 * every key as missing and return the caller's default.
	 */
	public KeyValueCollection Parameters=null;
	public Execute Execute=null;
	/**
	 * Null when no Childrens section was read; HasChildrens treats null and empty alike.
	 */
	public ArrayList<Action> Childrens=null;
	private Action mPreAction=null;
	private Action mNextAction=null;
	private Action mParentAction=null;
	public boolean HasChildrens()
	{
		return (Childrens!=null&&Childrens.size()>0);
	}
	public String getParamString(String key,String nullValue)
	{
		if(this.Parameters!=null&&this.Parameters.ContainsKey(key))
		{
			return this.Parameters.get(key).Value;
			
		}else
		{	
			return nullValue;
		}

	}
	/**
	 * The default is returned for a missing key and is also handed to Utility.ConvertToInteger for
	 * converting a present value.
	 */
	public int getParamInt(String key,int nullValue)
	{
		if(this.Parameters!=null&&this.Parameters.ContainsKey(key))
		{
			return Utility.ConvertToInteger(this.Parameters.get(key).Value, nullValue);
			
		}else
		{	
			return nullValue;
		}
	}
	public double getParamDouble(String key,double nullValue)
	{
		if(this.Parameters!=null&&this.Parameters.ContainsKey(key))
		{
			return Utility.ConvertToDouble(this.Parameters.get(key).Value, nullValue);
			
		}else
		{	
			return nullValue;
		}
	}
	public abstract void Execute(Packet request,DataSet response) throws DataException,InvalidateParameterException,UserCancelException;
	public Action getPreAction() {
		return mPreAction;
	}
	public void setPreAction(Action value) {
		this.mPreAction = value;
	}
	public Action getNextAction() {
		return mNextAction;
	}
	public void setNextAction(Action value) {
		this.mNextAction = value;
	}
	public Action getParentAction() {
		return mParentAction;
	}
	public void setParentAction(Action value) {
		this.mParentAction = value;
	}
	/**
	 * Cancellation is checked before every hand-off, so a canceled request stops the chain with
	 * UserCancelException even when no next action exists; the last action in a chain simply
	 * returns.
	 */
	public void ExecuteNext(Packet request,DataSet response) throws DataException,InvalidateParameterException,UserCancelException
	{
		/**
		 * 执行下一步
		 */
		if(request.IsCanceled(request.getCancelKey()))throw new UserCancelException();
		if(this.mNextAction!=null)
		{
			this.mNextAction.Execute(request, response);
		}
	}
	public void Deserialize(Node node,int queryType)
	{
		Element ele=(Element)node;
		this.Key=ele.getAttribute("Key");
		this.Name=ele.getAttribute("Name");
		this.Caption=ele.getAttribute("Caption");
		// Disable is set only when the attribute matches "Y" under Utility.StringEquals with its
		// flag set; a missing attribute gives an empty string and therefore false.
		this.Disable=Utility.StringEquals(ele.getAttribute("Disable"),"Y",true);
		
		if(node.hasChildNodes())
		{	
			NodeList nodes=node.getChildNodes();
			
			if(nodes==null)return;
			int len=nodes.getLength();
			Node cNode=null;
			// Children are matched by node name, so text nodes and unknown elements are skipped. A
			// repeated Parameters, Childrens or Execute element replaces what the earlier one
			// built.
			for(int i=0;i<len;i++)
			{
				cNode=nodes.item(i);
				if("Parameters".equals(cNode.getNodeName()))
				{
					this.DeserializeParams(cNode,queryType);
				}else if("Childrens".equals(cNode.getNodeName()))
				{
					this.DeserializeChildActions(cNode, queryType);
				}else if("Execute".equals(cNode.getNodeName()))
				{
					this.Execute = new Execute();
					this.Execute.Deserialize(cNode,queryType);
				}
				
			}
		}
		LogManager.WriteLog("Action.Deserialize("+this.Name+")");
	}
	
	/**
	 * Each Param element adds its Key attribute with its full text content. A Parameters element
	 * with no children leaves Parameters untouched.
	 */
	private void DeserializeParams(Node node,int queryType)
	{
		Element ele=null;
		if(node.hasChildNodes())
		{	
			NodeList nodes=node.getChildNodes();
			if(nodes==null)return;
			this.Parameters=new KeyValueCollection();
			int len=nodes.getLength();
			Node cNode=null;

			for(int i=0;i<len;i++)
			{
				cNode=nodes.item(i);
				if("Param".equals(cNode.getNodeName()))
				{	
					ele=(Element)cNode;
					String key=ele.getAttribute("Key");
					String value=ele.getTextContent();
					this.Parameters.Add(key,value);
				}
			}
		}
		
	}
	/**
	 * The JSON form expects an array of objects with Key and Value. Null entries are skipped, and
	 * missing fields become empty strings through JsonToString's default.
	 */
	private void DeserializeParams(JsonArray jArray,int queryType)
	{
		if(jArray!=null)
		{	
			JsonObject jObject=null;
			String key,value;
			this.Parameters=new KeyValueCollection();
			for(JsonElement jEle:jArray)
			{
				if(jEle==null||jEle.isJsonNull())continue;
				jObject=jEle.getAsJsonObject();
				key=Utility.JsonToString(jObject.get("Key"),"");
				value=Utility.JsonToString(jObject.get("Value"),"");
				this.Parameters.Add(key,value);
			}
		}
		
	}
	/**
	 * Unknown action names yield null from the factory and are left out.
	 */
	private void DeserializeChildActions(Node node,int queryType)
	{

		Node cNode;
		Element ele = null;
		Action action;
		String name;
		if(node.hasChildNodes())
		{	
			NodeList nodes=node.getChildNodes();
			if(nodes==null)return;
			this.Childrens=new ArrayList<Action>();
			
			int len=nodes.getLength();
			for(int i=0;i<len;i++)
			{
				cNode=nodes.item(i);
				if("Action".equals(cNode.getNodeName()))
				{	
					ele=(Element)cNode;
					name=ele.getAttribute("Name");
					action=ActionFactory.getAction(name);
					if(action!=null)
					{
						action.Deserialize(cNode,queryType);
						this.Childrens.add(action);
					}
				}
			}
		}
	}
	/**
	 * Each entry names the action type in Name and holds its own definition under Action, which
	 * must be a JSON object; entries whose Name ActionFactory does not know are dropped.
	 */
	private void DeserializeChildActions(JsonArray jArray,int queryType)
	{
		
		if(jArray!=null)
		{	
			Action action=null;
			JsonObject jObject;
			String name;
			this.Childrens=new ArrayList<Action>();
			for(JsonElement jEle:jArray)
			{
				if(jEle==null||jEle.isJsonNull())continue;
				
				jObject=jEle.getAsJsonObject();
				name =Utility.JsonToString(jObject.get("Name"),"");
				action=ActionFactory.getAction(name);
				if(action!=null)
				{
					action.Deserialize(jObject.get("Action").getAsJsonObject(), queryType);
					this.Childrens.add(action);
				}
			}
		}
	}
	
	/**
	 * Unlike the XML form, Parameters, Childrens and Execute are looked up by key rather than
	 * found by scanning children. Each key that is present must hold the JSON type read from it:
	 * arrays for the first two, an object for Execute.
	 */
	public void Deserialize(JsonObject jObject,int queryType)
	{
		this.Key=Utility.JsonToString(jObject.get("Key"),"");
		this.Name=Utility.JsonToString(jObject.get("Name"),"");
		this.Caption=Utility.JsonToString(jObject.get("Caption"),"");
		this.Disable=Utility.StringEquals( Utility.JsonToString(jObject.get("Disable"),""),"Y",true);
		
		if(jObject.has("Parameters"))
		{
			this.DeserializeParams(jObject.get("Parameters").getAsJsonArray(), queryType);
		}
		
		
		if(jObject.has("Childrens"))
		{
			this.DeserializeChildActions(jObject.get("Childrens").getAsJsonArray(), queryType);
		}
		
		if(jObject.has("Execute"))
		{
			this.Execute = new Execute();
			this.Execute.Deserialize(jObject.get("Execute").getAsJsonObject(), queryType);
		}
		
		LogManager.WriteLog("Action.Deserialize("+this.Name+")");
	}
	/**
	 * The Execute definition and the children are disposed recursively. The previous sibling is
	 * disposed too before its link is dropped, and the parent link is only cleared.
	 */
	public void Dispose() {
		if(this.Parameters!=null)
		{
			this.Parameters.Clear();
			this.Parameters=null;
		}
		if(this.Execute!=null)
		{
			this.Execute.Dispose();
			this.Execute=null;
		}
		if(this.Childrens!=null)
		{
			for(Action ac:this.Childrens)
			{
				ac.Dispose();
			}
			this.Childrens.clear();
			this.Childrens=null;
		}
		if(this.mPreAction!=null)
		{
			this.mPreAction.Dispose();
			this.mPreAction=null;
		}
		if(this.mNextAction!=null)
		{
			// The next action belongs to a list that its owner disposes; only the link is cleared.
			this.mNextAction=null;
		}
		if(this.mParentAction!=null)
		{
			this.mParentAction=null;
		}
	}

}
