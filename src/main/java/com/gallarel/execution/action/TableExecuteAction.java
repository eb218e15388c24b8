/*
 * Runs one table-level DML step of an execution plan against a database connection and then hands
 * control to the next action. With no Execute settings it only forwards to the next step.
 * Otherwise it checks the connection code and data control, looks up the named table in the
 * request, opens a connection through the request's connection group and begins a transaction
 * before delegating the DML to the ExecutePlan. The three declared exception types are rethrown
 * unchanged, and an SQLException is wrapped in a DataException.
 */
package com.gallarel.execution.action;

import com.gallarel.Data.DMLType;
import com.gallarel.Data.DataBaseConnection;
import com.gallarel.Data.DataBaseConnectionGroup;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.InvalidateParameterException;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.UserCancelException;
import com.gallarel.Data.Utility;
import com.gallarel.execution.ExecutePlan;

import java.sql.SQLException;

public class TableExecuteAction extends Action {
	@Override
	public void Execute(Packet request, DataSet response) throws DataException, InvalidateParameterException, UserCancelException {

		try {
			LogManager.WriteLog(request.CLIENT_EXCUTE_KEY, "Execute(TableExecuteAction)", this.Caption);
			
			if (this.Execute == null) {
				/////////////////////////////////////////////////////////////////////////////////////////////////////
				// 다음단계를 실행
				ExecuteNext(request, response);
			} else {
				// A missing ConnectionCode is reported as a parameter error, while a missing
				// DataControl or table below is a DataException, so callers can tell the two apart
				// by type.
				if (Utility.IsNullOrEmpty(this.Execute.ConnectionCode)) {
					throw new InvalidateParameterException("[" + this.Execute.Name + "].[ConnectionCode] does not exist.");
				}
				if (Utility.IsNullOrEmpty(this.Execute.DataControl)) {
					throw new DataException("[TableExecuteAction.DataControl #1] does not exist.");
				}
				
				// DataControl names a table carried in the request packet; the #1 and #2 tags in
				// the messages separate an empty name from a name with no matching table.
				DataTable table = request.getTable(this.Execute.DataControl);
				if (table == null) {
					throw new DataException("[TableExecuteAction.DataControl #2] does not exist.");
				}
				
				ExecutePlan plan = request.getExecutePlan();
				DataBaseConnectionGroup connList = request.getConnectionList();
				// The connection is created with the request's user code and cancel key, so each
				// execution gets its own connection from the group.
				DataBaseConnection conn = connList.CreateConnection(this.Execute.ConnectionCode, request.UserCode, request.getCancelKey());
				
				conn.BeginTransaction();
				// UseExecuteCommandType takes precedence over DMLType; when it is set,
				// executeDMLMix handles the table and DMLType is not consulted. A DMLType matching
				// none of the three branches runs no DML but still reaches ExecuteNext.
				if (this.Execute.UseExecuteCommandType) {
					plan.executeDMLMix(request, response,conn, table,this.Execute);
				} else {
					// DMLType: 0 = default, 1 = batch, 2 = merge
					if (this.Execute.DMLType == DMLType.Default) {
						plan.executeTableDMLDefault(request,response, conn,table,this.Execute);
					} else if (this.Execute.DMLType == DMLType.Batch) {
						plan.executeTableDMLBatch(request,response, conn,table,this.Execute);
					} else if (this.Execute.DMLType == DMLType.Merge) {
						plan.executeTableDMLMerge(request,response, conn,table,this.Execute);
					}
				}
				////////////////////////////////////////////////////////////////////////////////////////////////////////
				//다음단계를 실행
				ExecuteNext(request, response);
			}
		}
		catch (UserCancelException ex) {
			throw ex;
		}
		catch (InvalidateParameterException ex) {
			throw ex;
		}
		catch (DataException ex) {
			throw ex;
		}
		catch (SQLException ex) {
			// The SQLException is kept as the cause, so its details survive while the method stays
			// within its declared exceptions.
			throw new DataException("SQLExecuteAction.Execute " + ex.getMessage(), ex);
		}
	}
}
