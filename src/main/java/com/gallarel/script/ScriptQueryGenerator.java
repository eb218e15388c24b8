/*
 * Exposes a QueryGenerator to scripts by unwrapping ScriptDataTable and ScriptDataRow into the
 * DataTable columns and row that it expects. Each method catches any exception, logs it through
 * LogManager and returns an empty string, so callers have to treat "" as a failure.
 */
package com.gallarel.script;

import com.gallarel.Data.DataTable;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.QueryGenerator;
import com.gallarel.Data.SQLHelper;

public class ScriptQueryGenerator {
	private QueryGenerator mQueryGenerator;
	
	public ScriptQueryGenerator(QueryGenerator gen) {
		mQueryGenerator = gen;
	}
	
	/**
	 * Only the column set of table is used here; the row supplies the values for the generated
	 * command.
	 */
	public synchronized String getDMLCommand(ScriptDataTable table, ScriptDataRow drRow, String tableName, int dbType)
	{
		try
		{
			DataTable dtList = table.getTable();
			return mQueryGenerator.getDMLCommand(drRow.getRow(), dtList.getColumns(), tableName, dbType); 
		}
		catch (Exception e)
		{
        	LogManager.WriteLog("ScriptQueryGenerator.getDMLCommand", e);
			return "";
		}
	}

	public synchronized String getMergeCommand(ScriptDataTable table, ScriptDataRow drRow, String tableName, int dbType)
	{
		try
		{
			DataTable dtList = table.getTable();
			return mQueryGenerator.getMergeCommand(drRow.getRow(), dtList.getColumns(), tableName, dbType);
		}
		catch (Exception e)
		{
        	LogManager.WriteLog("ScriptQueryGenerator.getMergeCommand", e);
			return "";
		}
	}
	
	public synchronized String getDateTimeNowString(int dbType) 
	{
		try 
		{
			return mQueryGenerator.getDateTimeNowString(dbType);
		}
		catch (Exception e) 
		{
        	LogManager.WriteLog("ScriptQueryGenerator.getDateTimeNowString", e);
        	return "";
		}
	}
	
	/**
	 * Binds parameters into sql through SQLHelper.getBindingSQL, using the packet held by the
	 * wrapped QueryGenerator.
	 */
	public synchronized String getParameterBindedSQL(String sql) 
	{
		try
		{
			return SQLHelper.getBindingSQL(sql, mQueryGenerator.getPacket());
		}
		catch (Exception e) 
		{
        	LogManager.WriteLog("ScriptQueryGenerator.getParameterBindedSQL", e);
        	return "";
		}
	}	
}
