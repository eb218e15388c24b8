/*
 * Conditional step. It runs the query from its SQL parameter on the connection named by
 * ConnectionCode, reads the first column of the first row, and compares that value with the Value
 * parameter using Operator. When the comparison holds, it runs its children, whose last member is
 * first linked to this action's next sibling; otherwise it goes straight to the next sibling.
 * ValueCompare is static and also serves SQLFilter.
 */
package com.gallarel.execution.action;

import com.gallarel.Data.DataBaseConnection;
import com.gallarel.Data.DataBaseConnectionGroup;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.InvalidateParameterException;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.QueryGenerator;
import com.gallarel.Data.SQLHelper;
import com.gallarel.Data.UserCancelException;
import com.gallarel.Data.Utility;
import com.gallarel.common.Crypt;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class IFAction extends Action {

	@SuppressWarnings("static-access")
	public void Execute(Packet request,DataSet response) throws DataException,InvalidateParameterException,UserCancelException
	{
		PreparedStatement stmt=null;
		ResultSet rs=null;
		try 
		{
			String connCode=this.getParamString("ConnectionCode","");
			String operator=this.getParamString("Operator","");
			String value=this.getParamString("Value","");
			String sql=this.getParamString("SQL","");
			String queryValue="";
			LogManager.WriteLog(request.CLIENT_EXCUTE_KEY,"Execute(IFAction)",this.Caption);
			
			QueryGenerator queryGen = new QueryGenerator(request);
			
			// Value is not checked, so an empty Value is compared like any other string.
			if(Utility.IsNullOrEmpty(connCode))throw new InvalidateParameterException("Invalidate parameter([IFAction.ConnectionCode],"+this.Caption+")");
			if(Utility.IsNullOrEmpty(operator))throw new InvalidateParameterException("Invalidate parameter([IFAction.Operator],"+this.Caption+")");
			if(Utility.IsNullOrEmpty(sql))throw new InvalidateParameterException("Invalidate parameter([IFAction.SQL],"+this.Caption+")");
			DataBaseConnectionGroup connList=request.getConnectionList();
			DataBaseConnection conn=connList.CreateConnection(connCode,request.UserCode,request.getCancelKey());
			// The SQL parameter is decrypted here whatever the query type, then bound the same way
			// as SQLFilter's query.
			sql=new Crypt().getDecrypt(sql);
			sql=SQLHelper.getBindingSQL(sql, request);
			sql=queryGen.getSpecialVariableBinding(sql,connCode);
			sql=SQLHelper.getDataBaseSQLByChartSet(connCode, sql);
			stmt = conn.prepareStatement(sql);
			rs=stmt.executeQuery();
			DataTable dt= new DataTable("",rs);
			dt.FetchRows(1,10);

			if(dt.getRows().size()>0)
			{
				// Only the first value counts; further rows are not examined, and zero rows raise
				// DataException.
				queryValue=dt.getRow(0).getString(0,"");
			}else
			{
				throw new DataException("ResultSet is Empty [IFAction]:"+this.Caption);
			}
			
			boolean result=ValueCompare(value, queryValue, operator);
			LogManager.WriteLog(request.CLIENT_EXCUTE_KEY,"IFAction("+queryValue+" "+operator+" "+value,"Result="+result);
			if(result)
			{
				// In both branches the rest of the chain runs inside this call, so the statement
				// stays open until everything after this action has finished.
				ExecuteChildAction(request, response);
			}else
			{
				ExecuteNext(request, response);
			}
			
			stmt.close();
			stmt=null;
		
		}catch(UserCancelException e)
		{
			throw e;
		}catch(InvalidateParameterException ex)
		{
			throw ex;
		}catch(DataException ex)
		{
			throw ex;
		} catch (SQLException ex) {
			try
			{
				if(stmt!=null &&stmt.isClosed()==false)stmt.close();
			}catch(Exception ex2){}
			throw new DataException("IFAction.Execute "+ex.getMessage(),ex);
		}catch (IOException ex) {
			try
			{
				if(stmt!=null &&stmt.isClosed()==false)stmt.close();
			}catch(Exception ex2){}
			throw new DataException("IFAction.Execute "+ex.getMessage(),ex);
		}
	}
	
	private void ExecuteChildAction(Packet request, DataSet response) throws DataException,InvalidateParameterException,UserCancelException
	{
		if(Childrens!=null&&Childrens.size()>0)
		{
			// Pointing the last child at this action's next sibling makes control continue past
			// the IF once the children finish, as if the children were spliced into the chain.
			this.Childrens.get(Childrens.size()-1).setNextAction(this.getNextAction());
			this.Childrens.get(0).Execute(request, response);
		}
	}
	/**
	 * Compares queryValue, as the left operand, against checkValue. Numeric mode applies when
	 * Utility.IsNumericString accepts both: "9.5" ">" "10" gives false. Otherwise the strings are
	 * ordered, so "b" ">" "abc" gives true. An unsupported operator throws in either mode.
	 */
	public static boolean ValueCompare(String checkValue,String queryValue,String operator) throws DataException
	{
		boolean result=false;
		double valA;
		double valB;
		String valA_str;
		String valB_str;
		if(Utility.IsNumericString(checkValue)&&Utility.IsNumericString(queryValue))
		{
			valA=Utility.ToDouble(queryValue, 0.0);
			valB=Utility.ToDouble(checkValue, 0.0);
			
			if("=".equals(operator))
			{
				result=(valA==valB);
			}else if("<>".equals(operator))
			{
				result=(valA!=valB);
			}else if(">".equals(operator))
			{
				result=(valA>valB);
			}else if(">=".equals(operator))
			{
				result=(valA>=valB);
			}else if("<".equals(operator))
			{
				result=(valA<valB);
			}else if("<=".equals(operator))
			{
				result=(valA<=valB);
			}else
			{
				throw new DataException("unsupport operator");
			}
		}else
		{
			
			valA_str=queryValue;
			valB_str=checkValue;
			
			if("=".equals(operator))
			{
				result=Utility.StringEquals(valA_str, valB_str);
			}else if("<>".equals(operator))
			{
				result=!(Utility.StringEquals(valA_str, valB_str));
			}else if(">".equals(operator))
			{
				// Ordering uses String.compareTo, which is case-sensitive and goes by UTF-16 code
				// unit, while equality goes through Utility.StringEquals.
				result=(valA_str.compareTo(valB_str)>0);
			}else if(">=".equals(operator))
			{
				result=(valA_str.compareTo(valB_str)>=0);
			}else if("<".equals(operator))
			{
				result=(valA_str.compareTo(valB_str)<0);
			}else if("<=".equals(operator))
			{
				result=(valA_str.compareTo(valB_str)<=0);
			}else
			{
				throw new DataException("unsupport operator");
			}
		}
		
		return result;
	}
}
