/*
 * Wraps a JDBC PreparedStatement for scripts, adding cancellation checks, a query timeout, logging
 * and error conversion. The constructor ties the statement to a ScriptBizObject, a connection code
 * and a ScriptConnection; the setters then bind parameters before executeQuery, executeUpdate,
 * execute or the batch methods run the statement. Every caught SQLException is logged through
 * LogManager and rethrown as ScriptDataBaseException, with the call and its arguments in the
 * message. executeQuery, executeUpdate and the three batch methods first ask BizObject.IsCanceled
 * and throw UserCancelException when it reports true. Dispose or Close releases the statement.
 */
package com.gallarel.script;

import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSecurity;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.SQLHelper;
import com.gallarel.Data.UserCancelException;
import com.gallarel.Data.Utility;
import com.gallarel.common.XMatrix;

import java.io.IOException;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

public class ScriptPreparedStatement implements IDisposable {
	protected PreparedStatement Statement = null; 
	protected ScriptBizObject BizObject = null;
	/**
	 * Copied onto each DataTable that executeQuery builds.
	 */
	protected String ConnectionCode;
	protected ScriptConnection Connection;
	/**
	 * Attached to each result table; it stays null unless setDataSecurity is called.
	 */
	protected DataSecurity DataSecurity;
	
	public ScriptPreparedStatement(ScriptBizObject biz, PreparedStatement stmt, String connectionCode, ScriptConnection conn)
	{
		this.Statement = stmt;
		this.BizObject = biz;
		this.ConnectionCode = connectionCode;
		this.Connection = conn;
		
		// A SESSION_TIME of zero or less leaves the statement's timeout untouched. A failure to
		// set the timeout is only logged, so construction still succeeds.
		if (XMatrix.SESSION_TIME > 0)
		{
			try
			{
				this.Statement.setQueryTimeout(XMatrix.SESSION_TIME);
			}
			catch(SQLException ex)
			{
	        	LogManager.WriteLog("ScriptPreparedStatement Create(Statement setQueryTimeout)", ex);
			}
		}
	}
	
	public void setDataSecurity(DataSecurity security)
	{
		DataSecurity = security;
	}
	
	public DataSecurity getDataSecurity()
	{
		return DataSecurity;
	}
	
	/**
	 * Closes the statement quietly and drops every reference. Because Statement is null-checked,
	 * calling this after Close just clears the remaining fields.
	 */
	@Override
	public void Dispose()
	{
		if (this.Statement != null)
		{
			try
			{
				this.Statement.close();
			}
			catch(Exception ex) { }
		}
		
		this.DataSecurity = null;
		this.Connection = null;
		this.Statement = null;
		this.BizObject = null;
	}	
	
	public synchronized ScriptDataTable executeQuery() throws ScriptDataBaseException, UserCancelException {
		return executeQuery(null);
	}
	
	/**
	 * A given callback must implement IScriptCallBack; any other object fails the cast with
	 * ClassCastException, which is not converted to ScriptDataBaseException.
	 */
	public synchronized ScriptDataTable executeQuery(Object callback) throws ScriptDataBaseException, UserCancelException {
        ResultSet rs = null;
        IScriptCallBack callBackFunction = null;
	
    	try
    	{
    		if (BizObject.IsCanceled())
    		{
    	        throw new UserCancelException();
    		}
    		
        	// The ResultSet is closed in finally once the table has been built, so FetchRows has
        	// to read every needed row before this method returns.
        	rs = Statement.executeQuery();
    		DataTable table = new DataTable("", rs);
    		table.setConnectionCode(ConnectionCode);
    		table.setDataSecurity(DataSecurity);

    		if (callback != null)
    		{
    			callBackFunction = (IScriptCallBack)callback;
    		}
    		
    		if (callBackFunction != null)
    		{
    			// With a callback, FetchRows hands the rows to it, and no row limit is passed
    			// here.
    			table.FetchRows(BizObject, callBackFunction);
    		}
    		else {
    			// LIMIT_ROWS
    			int limitSize = Utility.ToInteger(XMatrix.getRepOption("SERVERSCRIPT_LIMIT_ROWS"), 0);
    			String message = "";
    			table.FetchRows(BizObject, limitSize, message);
    		}
    		
    		ScriptDataTable scriptTable = new ScriptDataTable(table);
    		// The table is appended to BizObject as a disposable object before it is returned to
    		// the script.
    		BizObject.AppendDisposableObject(scriptTable);
    		return scriptTable;
    	}
    	catch(IOException ex)
    	{
        	LogManager.WriteLog("Statement.executeQuery()", ex);
    		throw new ScriptDataBaseException("[Statement.executeQuery()]", ex);
    	}
    	catch(DataException ex)
    	{
        	LogManager.WriteLog("Statement.executeQuery()", ex);
    		throw new ScriptDataBaseException("[Statement.executeQuery()]", ex);
    	}
    	catch(SQLException ex)
    	{
        	LogManager.WriteLog("Statement.executeQuery()", ex);
    		throw new ScriptDataBaseException("[Statement.executeQuery()]", ex);
    	}
    	finally
        {
            if ( rs != null )
            {
                try
                {
                	rs.close();
                }
                catch (SQLException ex1) { ; }

                rs = null;
            }
        }
	}
    
	public synchronized void clearBatch() throws ScriptDataBaseException, UserCancelException
    {
       	try
    	{
       		// The cancel check sits inside the try, but UserCancelException is not an
       		// SQLException, so it reaches the caller unwrapped.
       		if (BizObject.IsCanceled())
    		{
    	        throw new UserCancelException();
    		}

       		this.Statement.clearBatch();
       	}
        catch(SQLException e)
        {
        	LogManager.WriteLog("clearBatch", e);
        	throw new ScriptDataBaseException("[Statement.clearBatch()]", e);
        }
    }

	public synchronized void executeBatch() throws ScriptDataBaseException, UserCancelException
    {
       	try
    	{
       		if (BizObject.IsCanceled())
    		{
    	        throw new UserCancelException();
    		}

       		this.Statement.executeBatch();
       	}
        catch(SQLException e)
        {
        	LogManager.WriteLog("executeBatch", e);
        	throw new ScriptDataBaseException("[Statement.executeBatch()]", e);
        }
    }

	public synchronized boolean execute() throws ScriptDataBaseException
    {
       	try
    	{
       		return this.Statement.execute();        	
       	}
        catch(SQLException e)
        {
        	LogManager.WriteLog("execute", e);
        	throw new ScriptDataBaseException("[Statement.execute()]", e);
        }
    }
    
	public synchronized int executeUpdate() throws ScriptDataBaseException, UserCancelException
    {
       	try
    	{
       		if (BizObject.IsCanceled())
    		{
    	        throw new UserCancelException();
    		}

       		return this.Statement.executeUpdate();
       	}
        catch(SQLException e)
        {
        	LogManager.WriteLog("executeUpdate", e);
        	throw new ScriptDataBaseException("[Statement.executeUpdate()]", e);
        }
    }

	public synchronized void setFetchSize(int size) throws ScriptDataBaseException
    {
    	try
    	{
    		this.Statement.setFetchSize(size);
    	}        	
    	catch(SQLException e)
        {
        	LogManager.WriteLog("setFetchSize", e);
    		throw new ScriptDataBaseException("[Statement.setFetchSize(" + size + ")]", e);
        }
    }

	public synchronized void setBoolean(int idx, boolean value) throws ScriptDataBaseException
    {
    	try
    	{
    		this.Statement.setBoolean(idx, value);
    	}        	
    	catch(SQLException e)
        {
        	LogManager.WriteLog("setBoolean", e);
    		throw new ScriptDataBaseException("[Statement.setBoolean(" + idx + ", "+ value + ")]", e);
        }
    }
    
	public synchronized void setInt(int idx, int value) throws ScriptDataBaseException
    {
    	try
    	{
    		this.Statement.setInt(idx, value);
    	}        	
    	catch(SQLException e)
        {
        	LogManager.WriteLog("setInt", e);
    		throw new ScriptDataBaseException("[Statement.setInt(" + idx + ", "+ value + ")]", e);
        }
    }

	public synchronized void setFloat(int idx, float value) throws ScriptDataBaseException
    {
    	try
    	{
    		this.Statement.setFloat(idx, value);
    	}        	
    	catch(SQLException e)
        {
        	LogManager.WriteLog("setFloat", e);
    		throw new ScriptDataBaseException("[Statement.setFloat(" + idx + ", "+ value + ")]", e);
        }
    }
	
	/**
	 * Binds SQL NULL with java.sql.Types.NULL as the type; the overload below lets the script pass
	 * another java.sql.Types code instead.
	 */
	public synchronized void setNull(int idx) throws ScriptDataBaseException
    {
    	try
    	{
    		this.Statement.setNull(idx, java.sql.Types.NULL);
    	}        	
    	catch(SQLException e)
        {
        	LogManager.WriteLog("setNull", e);
    		throw new ScriptDataBaseException("[Statement.setNull(" + idx + ")]", e);
        }
    }
	
	public synchronized void setNull(int idx, int type) throws ScriptDataBaseException
    {
    	try
    	{
    		this.Statement.setNull(idx, type);
    	}        	
    	catch(SQLException e)
        {
        	LogManager.WriteLog("setNull", e);
    		throw new ScriptDataBaseException("[Statement.setNull(" + idx + ", "+ type + ")]", e);
        }
    }
	
	public synchronized void setDouble(int idx, double value) throws ScriptDataBaseException
    {
    	try
    	{
    		this.Statement.setDouble(idx, value);
    	}        	
    	catch(SQLException e)
        {
        	LogManager.WriteLog("setDouble", e);
    		throw new ScriptDataBaseException("[Statement.setDouble(" + idx + ", "+ value + ")]", e);
        }
    }
	
	/**
	 * The date is converted through its millisecond value, as are those in setTime and
	 * setTimestamp. A null date therefore throws NullPointerException, which these handlers do not
	 * catch.
	 */
	public synchronized void setDate(int idx, java.util.Date date) throws ScriptDataBaseException
    {
    	try
    	{
    		this.Statement.setDate(idx, new java.sql.Date(date.getTime()));
    	}        	
    	catch(SQLException e)
        {
        	LogManager.WriteLog("setDate", e);
    		throw new ScriptDataBaseException("[Statement.setDate(" + idx + ", "+ date + ")]", e);
        }
    }
	public synchronized void setTime(int idx, java.util.Date date) throws ScriptDataBaseException
    {
    	try
    	{
    		this.Statement.setTime(idx, new Time(date.getTime()));
    	}        	
    	catch(SQLException e)
        {
        	LogManager.WriteLog("setTime", e);
    		throw new ScriptDataBaseException("[Statement.setTime(" + idx + ", "+ date + ")]", e);
        }
    }
	public synchronized void setTimestamp(int idx, java.util.Date date) throws ScriptDataBaseException
    {
    	try
    	{
    		this.Statement.setTimestamp(idx, new Timestamp(date.getTime()));
    	}        	
    	catch(SQLException e)
        {
        	LogManager.WriteLog("setTimestamp", e);
    		throw new ScriptDataBaseException("[Statement.setTimestamp(" + idx + ", "+ date + ")]", e);
        }
    }
	
	public synchronized void setString(int idx, String value) throws ScriptDataBaseException
    {
    	try
    	{
    		// When the connection is flagged IsAsciiCharSet, the string is first converted with
    		// SQLHelper.getDataBaseSQLByChartSet, using the connection info, and only then bound.
    		if (this.Connection.IsAsciiCharSet)
    		{
    			value = SQLHelper.getDataBaseSQLByChartSet(this.Connection.ConnectionInfo, value);
    		}
    		
    		this.Statement.setString(idx, value);
    	}     	
    	catch(SQLException e)
        {
        	LogManager.WriteLog("setString", e);
    		throw new ScriptDataBaseException("[Statement.setString(" + idx + ", "+ value + ")]", e);
        }
    }
    
	public synchronized void clearParameters() throws ScriptDataBaseException
    {
    	try
    	{
    		this.Statement.clearParameters();
    	}        	
    	catch(SQLException e)
        {
        	LogManager.WriteLog("clearParameters", e);
    		throw new ScriptDataBaseException("[Statement.clearParameters()]", e);
        }
    }
	
	public synchronized void addBatch() throws ScriptDataBaseException, UserCancelException
    {
    	try
    	{
    		if (BizObject.IsCanceled())
        	{
        		throw new UserCancelException();
        	}
    		
    		this.Statement.addBatch();
    	}        	
    	catch(SQLException e)
        {
        	LogManager.WriteLog("addBatch", e);
    		throw new ScriptDataBaseException("[Statement.addBatch()]", e);
        }
    }
    
	public synchronized void setCharacterStream(int idx, String value) throws ScriptDataBaseException
    {
    	try
    	{
    		// A null value binds a CLOB-typed NULL and returns before any charset conversion.
    		if (value == null)
    		{
    			this.Statement.setNull(idx, java.sql.Types.CLOB);
    			return;
    		}

    		if (this.Connection.IsAsciiCharSet)
    		{
    			value = SQLHelper.getDataBaseSQLByChartSet(this.Connection.ConnectionInfo,value);
    		}

    		StringBuffer sbClob = new StringBuffer();
    		sbClob.append(value);
    		// The length passed is the character count of the converted string, which matches what
    		// the StringReader supplies.
    		this.Statement.setCharacterStream(idx, new StringReader(sbClob.toString()), sbClob.length());
    		sbClob = null;
    	}        	
    	catch(SQLException e)
        {
        	LogManager.WriteLog("setCharacterStream", e);
        	throw new ScriptDataBaseException("[Statement.setCharacterStream(" + idx + ")]", e);
        }
    }
	
	/**
	 * Closes the statement and clears the field, and a close error is only logged. Dispose does
	 * the same and also drops the other references.
	 */
	public synchronized void Close()
	{
		try
		{
			this.Statement.close();
		}
		catch(SQLException e)
		{
        	LogManager.WriteLog("ScriptPreparedStatement.Close", e);
		}
		
		this.Statement = null;
	}
}
