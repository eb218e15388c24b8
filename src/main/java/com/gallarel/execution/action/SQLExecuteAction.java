/*
 * Runs an Execute definition through the request's ExecutePlan on a connection with a transaction
 * started, then continues with the next sibling. An action without an Execute definition just
 * passes control on. For SQL_CODE plans, the insert, update and delete fields hold codes that are
 * swapped for SQL text from the report's list before execution.
 */
package com.gallarel.execution.action;

import com.gallarel.Data.DataBaseConnection;
import com.gallarel.Data.DataBaseConnectionGroup;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.InvalidateParameterException;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.UserCancelException;
import com.gallarel.Data.Utility;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.execution.ExecutePlan;
import com.gallarel.execution.enQueryType;

import java.sql.SQLException;

public class SQLExecuteAction extends Action {

	@SuppressWarnings("static-access")
	public void Execute(Packet request,DataSet response) throws DataException,InvalidateParameterException,UserCancelException
	{
		try 
		{
			LogManager.WriteLog(request.CLIENT_EXCUTE_KEY,"Execute(SQLExecuteAction)",this.Caption);
			if(this.Execute==null)
			{
				ExecuteNext(request, response);
				return;
			}
			
			if(Utility.IsNullOrEmpty(this.Execute.ConnectionCode))throw new InvalidateParameterException("["+this.Execute.Name+"].[ConnectionCode] does not exist.");
			
			ExecutePlan plan=request.getExecutePlan();
			DataBaseConnectionGroup connList=request.getConnectionList();
			if(plan.QueryType==enQueryType.SQL_CODE)
			{
				// Each code found in the list is replaced in place by its SQL text, so the Execute
				// definition holds text rather than codes from then on. A code that is empty or
				// not in the list sets the field to null.
				KeyValueCollection reportSQLList=plan.getSQLList(request.ReportCode);
				if(!Utility.IsNullOrEmpty(this.Execute.SQLInsert)&&reportSQLList.ContainsKey(this.Execute.SQLInsert))
				{
					this.Execute.SQLInsert=reportSQLList.get(this.Execute.SQLInsert).Value;
				}else
				{
					this.Execute.SQLInsert=null;
				}
				
				if(!Utility.IsNullOrEmpty(this.Execute.SQLUpdate)&&reportSQLList.ContainsKey(this.Execute.SQLUpdate))
				{
					this.Execute.SQLUpdate=reportSQLList.get(this.Execute.SQLUpdate).Value;
				}else
				{
					this.Execute.SQLUpdate=null;
				}
				
				if(!Utility.IsNullOrEmpty(this.Execute.SQLDelete)&&reportSQLList.ContainsKey(this.Execute.SQLDelete))
				{
					this.Execute.SQLDelete=reportSQLList.get(this.Execute.SQLDelete).Value;
				}else
				{
					this.Execute.SQLDelete=null;
				}
				
				// The list returned by getSQLList is cleared once the three lookups are done.
				reportSQLList.Clear();
			}
			
			DataBaseConnection conn=connList.CreateConnection(this.Execute.ConnectionCode, request.UserCode,request.getCancelKey());
			// A transaction is started on the new connection before the plan runs its statements
			// on it.
			conn.BeginTransaction();
			plan.executeQuery(request, response, this.Execute,conn);
			
			// The next sibling runs only after the plan returns without an exception.
			ExecuteNext(request, response);
		
		}catch(UserCancelException ex)
		{
			throw ex;
		}catch(InvalidateParameterException ex)
		{
			throw ex;
		}catch(DataException ex)
		{
			throw ex;
		} catch (SQLException ex) {
			throw new DataException("SQLExecuteAction.Execute "+ex.getMessage(),ex);
		}
	
	}
}
