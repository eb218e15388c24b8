/*
 * Holds one row-level filter condition made of a SQL text, an expected value and a comparison
 * operator, read from an XML element or a JSON object. For the DEFAULT query type the SQL text
 * goes through Crypt.getDecrypt after it is read; other query types keep it as read. CheckFilter
 * binds that SQL against the current row and request, runs it, and takes the first column of the
 * first row. It then compares that value with FilterValue through IFAction.ValueCompare. A filter
 * that lacks any of its three parts counts as passing.
 */
package com.gallarel.execution;

import com.google.gson.JsonObject;
import com.gallarel.Data.DataBaseConnection;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataRow;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.QueryGenerator;
import com.gallarel.Data.SQLHelper;
import com.gallarel.Data.Utility;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.common.Crypt;
import com.gallarel.execution.action.IFAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SQLFilter {
	
	public String FilterSQL=null;
	public String FilterValue=null;
	public String Operator=null;
	
	/**
	 * True only when all three parts are non-empty; CheckFilter applies the same rule and lets an
	 * incomplete filter pass.
	 */
	public boolean HasValue()
	{
		if(Utility.IsNullOrEmpty(FilterSQL)||Utility.IsNullOrEmpty(FilterValue)||Utility.IsNullOrEmpty(Operator))
		{
			return false;
		}else
		{
			return true;
		}
	}
	
	public void Deserialize(Node node,int queryType)
	{
		Element ele=(Element)node;
		this.Operator=ele.getAttribute("Operator");
		this.FilterValue=ele.getAttribute("FilterValue");
		// The SQL comes from the element's text content, while the operator and the value come
		// from attributes; a missing attribute reads as an empty string under DOM.
		this.FilterSQL=node.getTextContent();
		if(queryType==enQueryType.DEFAULT)
		{
			this.FilterSQL=new Crypt().getDecrypt(this.FilterSQL);
		}
	}
	public void Deserialize(JsonObject jObject,int queryType)
	{
		this.Operator= Utility.JsonToString(jObject.get("Operator"),"");
		this.FilterValue=Utility.JsonToString(jObject.get("FilterValue"),"");
		this.FilterSQL=Utility.JsonToString(jObject.get("FilterSQL"),"");
		
		if(queryType==enQueryType.DEFAULT)
		{
			this.FilterSQL=new Crypt().getDecrypt(this.FilterSQL);
		}
		
	}
	public boolean CheckFilter(Packet request,DataSet response,DataBaseConnection conn,KeyValueCollection sortedColumns,DataRow row) throws DataException
	{
		 PreparedStatement stmt=null;
		 ResultSet rs=null;
		try {
			QueryGenerator queryGen = new QueryGenerator(request);
			String conditionSQL=null;
			String queryValue="";
			String sql;
			// An incomplete filter lets the row through instead of raising an error.
			if(Utility.IsNullOrEmpty(this.FilterSQL))return true;
			if(Utility.IsNullOrEmpty(this.FilterValue))return true;
			if(Utility.IsNullOrEmpty(this.Operator))return true;
			
			conditionSQL=this.FilterSQL;
			// Row values are bound first; if ExecutePlan.getRowBindingSQL leaves nothing to run,
			// the row passes.
			sql=ExecutePlan.getRowBindingSQL(request, response, conn, conditionSQL, sortedColumns, row, true);
			if(Utility.IsNullOrEmpty(sql,true))return true;
			
			// Request parameters, special variables and the connection's character-set form are
			// applied in this order, each step taking the previous step's output.
			sql=SQLHelper.getBindingSQL(sql, request);
			sql=queryGen.getSpecialVariableBinding(sql,conn.Key);
			sql=SQLHelper.getDataBaseSQLByChartSet(conn.Key, sql);
			LogManager.WriteLog("SQLFilter.CheckFilter(SQL)", sql);
			stmt = conn.prepareStatement(sql);
			rs=stmt.executeQuery();
			DataTable dt= new DataTable("",rs);
			// Only the first value of the first row matters; an empty result is an error, not a
			// failed condition.
			dt.FetchRows(1,10);

			if(dt.getRows().size()>0)
			{
				queryValue=dt.getRow(0).getString(0,"");
			}else
			{
				throw new DataException("ResultSet is Empty [SQLFilter]:");
			}
			
			rs.close();
			stmt.close();
			// The query result is the left operand, so operator ">" with FilterValue "10" and a
			// result of "12" gives true.
			boolean conditionValue=IFAction.ValueCompare(this.FilterValue, queryValue, this.Operator);
			LogManager.WriteLog(request.CLIENT_EXCUTE_KEY,"SQLFilter("+queryValue+" "+this.Operator+" "+this.FilterValue,"Result="+conditionValue);
			return conditionValue;
			
		
		}catch(DataException ex)
		{
			// Only the statement is closed on failure; a DataException is rethrown unchanged, and
			// any other exception is wrapped with its message.
			try
			{
				if(stmt!=null &&stmt.isClosed()==false)stmt.close();
			}catch(Exception ex2){}
			throw ex;	
			
		}catch(Exception ex)
		{
			try
			{
				if(stmt!=null &&stmt.isClosed()==false)stmt.close();
			}catch(Exception ex2){}
			throw new DataException(ex.getMessage(),ex);	
		}

			
	}
}
