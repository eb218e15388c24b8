package com.gallarel.script;

import com.gallarel.Data.DataException;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.SQLHelper;
import com.gallarel.Data.Utility;
import com.gallarel.common.XMatrix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/// <summary>
/// Provides a 'CallableStatement' instance for execute.
/// </summary>
public class ScrpitCallableStatement extends ScriptPreparedStatement
{
	/**
	 * Wraps a JDBC callable statement for server scripts. Every getter casts the inherited
	 * Statement to CallableStatement, so the statement passed in must be one, or each call fails
	 * with a ClassCastException.
	 */
	public ScrpitCallableStatement(ScriptBizObject BizObject, PreparedStatement Statement, String ConnectionCode, ScriptConnection Connection)
	{
		super(BizObject, Statement, ConnectionCode, Connection);
	}

	/// <summary>
	/// Releases all resources used by this instance.
	/// </summary>
	/// <remarks>Call this method that you are finished using this instance, to immediate release. </remarks>
	public void Dispose()
	{
		super.Dispose();
	}
	
    /// <summary>
    /// Registers the output parameter at the given index with the given SQL type.
    /// </summary>
    /// <param name="Index">The index of ordered argument.</param>
    /// <param name="sqlType">The sql type code.</param>
	public synchronized void registerOutParameter(int index, int sqlType) throws ScriptDataBaseException
	{
		// Output parameters must be registered before the statement runs, otherwise the getters
		// below have nothing to read. The failure is logged, then thrown again as
		// ScriptDataBaseException with the index and type in the message.
		try
		{
			((CallableStatement)Statement).registerOutParameter(index, sqlType);
		}
		catch (SQLException ex)
		{
			LogManager.WriteLog("registerOutParameter", ex);
            throw new ScriptDataBaseException("[CallableStatement.registerOutParameter(" + index + ", " + sqlType + ")]", ex);
		}
	}

    /// <summary>
    /// Gets the value of given index.
    /// </summary>
    /// <param name="Index">The index of ordered argument.</param>
    /// <returns>The value of given index, or throw an exception. </returns>
    public synchronized boolean getBoolean(int index) throws ScriptDataBaseException
    {
        // A SQL NULL comes back as false here, as JDBC defines, so it cannot be told apart from a
        // stored false.
        try
        {
            return ((CallableStatement)Statement).getBoolean(index);
        }
        catch (SQLException ex)
        {
            LogManager.WriteLog("getBoolean", ex);
            throw new ScriptDataBaseException("[CallableStatement.getBoolean(" + index + ")]", ex);
        }
    }

    /// <summary>
    /// Gets the value of given index.
    /// </summary>
    /// <param name="ParameterName">The parameter name of ordered argument.</param>
    /// <returns>The value of given name, or throw an exception. </returns>
    public synchronized boolean getBoolean(String paramName) throws ScriptDataBaseException
    {
        try
        {
            return ((CallableStatement)Statement).getBoolean(paramName);
        }
        catch (SQLException ex)
        {
            LogManager.WriteLog("getBoolean", ex);
            throw new ScriptDataBaseException("[CallableStatement.getBoolean(" + paramName + ")]", ex);
        }
    }

    /// <summary>
    /// Gets the value of given index.
    /// </summary>
    /// <param name="Index">The index of ordered argument.</param>
    /// <returns>The value of given index, or throw an exception. </returns>
    public synchronized String getClob(int index) throws ScriptDataBaseException
    {
        try
        {
            // clobToString returns null for a SQL NULL CLOB.
            Clob ret = ((CallableStatement)Statement).getClob(index);
            return clobToString(ret);
        }
        catch (SQLException ex)
        {
            LogManager.WriteLog("getClob", ex);
            throw new ScriptDataBaseException("[CallableStatement.getClob(" + index + ")]", ex);
        }
    }

    /// <summary>
    /// Gets the value of given index.
    /// </summary>
    /// <param name="ParameterName">The parameter name of ordered argument.</param>
    /// <returns>The value of given name, or throw an exception. </returns>
    public synchronized String getClob(String paramName) throws ScriptDataBaseException
    {
        try
        {
            Clob ret = ((CallableStatement)Statement).getClob(paramName);
            return clobToString(ret);
        }
        catch (SQLException ex)
        {
            LogManager.WriteLog("getClob", ex);
            throw new ScriptDataBaseException("[CallableStatement.getClob(" + paramName + ")]", ex);
        }
    }

    /// <summary>
    /// Gets the value of given index.
    /// </summary>
    /// <param name="Index">The index of ordered argument.</param>
    /// <param name="Format">The Date format string.</param>
    /// <returns>The value of given index, or throw an exception. </returns>
    public synchronized String getDate(int index, String format) throws ScriptDataBaseException
    {
        try
        {
            // A SQL NULL date reaches Utility.getFormatDate as null, and that helper decides what
            // to return for it.
            Date ret = ((CallableStatement)Statement).getDate(index);
            return Utility.getFormatDate(ret, format);
        }
        catch (SQLException ex)
        {
            LogManager.WriteLog("getDate", ex);
            throw new ScriptDataBaseException("[CallableStatement.getDate(" + index + ", " + format + ")]", ex);
        }
    }

    /// <summary>
    /// Gets the value of given index.
    /// </summary>
    /// <param name="ParameterName">The parameter name of ordered argument.</param>
    /// <param name="Format">The Date format string.</param>
    /// <returns>The value of given name, or throw an exception. </returns>
    public synchronized String getDate( String paramName, String format) throws ScriptDataBaseException
    {
        try
        {
            Date ret = ((CallableStatement)Statement).getDate(paramName);
            return Utility.getFormatDate(ret, format);
        }
        catch (SQLException ex)
        {
            LogManager.WriteLog("getDate", ex);
            throw new ScriptDataBaseException("[CallableStatement.getDate(" + paramName + ", " + format + ")]", ex);
        }
    }

    /// <summary>
    /// Gets the value of given index.
    /// </summary>
    /// <param name="Index">The index of ordered argument.</param>
    /// <returns>The value of given index, or throw an exception. </returns>
    public synchronized double getDouble(int index) throws ScriptDataBaseException
    {
        try
        {
            // As in JDBC, a SQL NULL number reads as 0, so callers cannot tell NULL from zero.
            return ((CallableStatement)Statement).getDouble(index);
        }
        catch (SQLException ex)
        {
            LogManager.WriteLog("getDouble", ex);
            throw new ScriptDataBaseException("[CallableStatement.getDouble(" + index + ")]", ex);
        }
    }

    /// <summary>
    /// Gets the value of given index.
    /// </summary>
    /// <param name="ParameterName">The parameter name of ordered argument.</param>
    /// <returns>The value of given name, or throw an exception. </returns>
    public synchronized double getDouble(String paramName) throws ScriptDataBaseException
    {
        try
        {
            return ((CallableStatement)Statement).getDouble(paramName);
        }
        catch (SQLException ex)
        {
            LogManager.WriteLog("getDouble", ex);
            throw new ScriptDataBaseException("[CallableStatement.getDouble(" + paramName + ")]", ex);
        }
    }

    /// <summary>
    /// Gets the value of given index.
    /// </summary>
    /// <param name="Index">The index of ordered argument.</param>
    /// <returns>The value of given index, or throw an exception. </returns>
    public synchronized float getFloat(int index) throws ScriptDataBaseException
    {
        try
        {
            return ((CallableStatement)Statement).getFloat(index);
        }
        catch (SQLException ex)
        {
            LogManager.WriteLog("getFloat", ex);
            throw new ScriptDataBaseException("[CallableStatement.getFloat(" + index + ")]", ex);
        }
    }

    /// <summary>
    /// Gets the value of given index.
    /// </summary>
    /// <param name="ParameterName">The parameter name of ordered argument.</param>
    /// <returns>The value of given name, or throw an exception. </returns>
    public synchronized float getFloat(String paramName) throws ScriptDataBaseException
    {
        try
        {
            return ((CallableStatement)Statement).getFloat(paramName);
        }
        catch (SQLException ex)
        {
            LogManager.WriteLog("getFloat", ex);
            throw new ScriptDataBaseException("[CallableStatement.getFloat(" + paramName + ")]", ex);
        }
    }

    /// <summary>
    /// Gets the value of given index.
    /// </summary>
    /// <param name="Index">The index of ordered argument.</param>
    /// <returns>The value of given index, or throw an exception. </returns>
    public synchronized int getInt(int index) throws ScriptDataBaseException
    {
        try
        {
            return ((CallableStatement)Statement).getInt(index);
        }
        catch (SQLException ex)
        {
            LogManager.WriteLog("getInt", ex);
            throw new ScriptDataBaseException("[CallableStatement.getInt(" + index + ")]", ex);
        }
    }

    /// <summary>
    /// Gets the value of given index.
    /// </summary>
    /// <param name="ParameterName">The parameter name of ordered argument.</param>
    /// <returns>The value of given name, or throw an exception. </returns>
    public synchronized int getInt(String paramName) throws ScriptDataBaseException
    {
        try
        {
            return ((CallableStatement)Statement).getInt(paramName);
        }
        catch (SQLException ex)
        {
            LogManager.WriteLog("getInt", ex);
            throw new ScriptDataBaseException("[CallableStatement.getInt(" + paramName + ")]", ex);
        }
    }

    /// <summary>
    /// Gets the value of given index.
    /// </summary>
    /// <param name="Index">The index of ordered argument.</param>
    /// <returns>The value of given index, or throw an exception. </returns>
    public synchronized String getString(int index) throws ScriptDataBaseException
    {
        try
        {
            String ret = ((CallableStatement)Statement).getString(index);
            // Both overloads apply the charset conversion for ASCII-charset connections.
            if (Connection.IsAsciiCharSet)
            {
                ret = SQLHelper.getDataBaseStringByChartSet(Connection.ConnectionInfo, ret);
            }
            return ret;
        }
        catch (SQLException ex)
        {
            LogManager.WriteLog("getString", ex);
            throw new ScriptDataBaseException("[CallableStatement.getString(" + index + ")]", ex);
        }
    }

    /// <summary>
    /// Gets the value of given index.
    /// </summary>
    /// <param name="ParameterName">The parameter name of ordered argument.</param>
    /// <returns>The value of given name, or throw an exception. </returns>
    public synchronized String getString(String paramName) throws ScriptDataBaseException
    {
        try
        {
            String ret = ((CallableStatement)Statement).getString(paramName);
            if (Connection.IsAsciiCharSet)
            {
                ret = SQLHelper.getDataBaseStringByChartSet(Connection.ConnectionInfo, ret);
            }
            return ret;
        }
        catch (SQLException ex)
        {
            LogManager.WriteLog("getString", ex);
            throw new ScriptDataBaseException("[CallableStatement.getString(" + paramName + ")]", ex);
        }
    }

    /// <summary>
    /// Gets the value of given index.
    /// </summary>
    /// <param name="Index">The index of ordered argument.</param>
    /// <returns>The value of given index, or throw an exception. </returns>
    public synchronized ScriptDataTable getDataTable(int index) throws ScriptDataBaseException
    {
        return getDataTable(index, null);
    }

    /// <summary>
    /// Gets the value of given index.
    /// </summary>
    /// <param name="Index">The index of ordered argument.</param>
    /// <param name="Callback">The Callback function.</param>
    /// <returns>The value of given index, or throw an exception. </returns>
    public synchronized ScriptDataTable getDataTable(int index, Object callback) throws ScriptDataBaseException
    {
        try
        {
            // The output parameter must hold a cursor. Any other value makes the ResultSet cast
            // throw ClassCastException, which none of the catches here handle.
            ResultSet rs = (ResultSet) ((CallableStatement)Statement).getObject(index);
            DataTable dt = new DataTable("", rs);
            dt.setConnectionCode(ConnectionCode);
            // The callback arrives untyped from script code. A non-null object that is not an
            // IScriptCallBack fails the cast with ClassCastException.
            IScriptCallBack callBackFunction = null;
            if (callback != null)
            {
                callBackFunction = (IScriptCallBack) callback;
            }
            if (callBackFunction != null)
            {
                dt.FetchRows(BizObject, callBackFunction);
            }
            else
            {
                // Without a callback the rows are fetched with the SERVERSCRIPT_LIMIT_ROWS option.
                // The value falls back to 0 when missing or not a number, and FetchRows interprets
                // that limit.
                int limitSize = Utility.ToInteger(XMatrix.getRepOption("SERVERSCRIPT_LIMIT_ROWS"), 0);
                String message = "";    	
                dt.FetchRows(BizObject, limitSize, message);
            }
            ScriptDataTable scriptTable = new ScriptDataTable(dt);
            // Registers the table with the business object, so the table is released when that
            // object disposes its disposables.
            BizObject.AppendDisposableObject(scriptTable);
            return scriptTable;
        }
        catch (SQLException ex)
        {
            // SQL, data and I/O failures are all logged and rethrown the same way, tagged with the
            // index so the failing call can be found.
            LogManager.WriteLog("getDataTable", ex);
            throw new ScriptDataBaseException("[CallableStatement.getDataTable(" + index + ")]", ex);
        }
        catch (DataException ex)
        {
            LogManager.WriteLog("getDataTable", ex);
            throw new ScriptDataBaseException("[CallableStatement.getDataTable(" + index + ")]", ex);
        }
        catch (IOException ex) {
            LogManager.WriteLog("getDataTable", ex);
            throw new ScriptDataBaseException("[CallableStatement.getDataTable(" + index + ")]", ex);
    	}
    }

    /// <summary>
    /// Gets the value of given index.
    /// </summary>
    /// <param name="ParameterName">The parameter name of ordered argument.</param>
    /// <returns>The value of given name, or throw an exception. </returns>
    public synchronized ScriptDataTable getDataTable(String paramName) throws ScriptDataBaseException
    {
        return getDataTable(paramName, null);
    }

    /// <summary>
    /// Gets the value of given index.
    /// </summary>
    /// <param name="ParameterName">The parameter name of ordered argument.</param>
    /// <param name="Callback">The Callback function.</param>
    /// <returns>The value of given name, or throw an exception. </returns>
    public synchronized ScriptDataTable getDataTable(String paramName, Object callback) throws ScriptDataBaseException
    {
        try
        {
            // Same flow as the index overload, looked up by parameter name instead.
            ResultSet rs = (ResultSet) ((CallableStatement)Statement).getObject(paramName);
            DataTable dt = new DataTable("", rs);
            dt.setConnectionCode(ConnectionCode);
            IScriptCallBack callBackFunction = null;
            if (callback != null)
            {
                callBackFunction = (IScriptCallBack) callback;
            }
            if (callBackFunction != null)
            {
                dt.FetchRows(BizObject, callBackFunction);
            }
            else
            {
                int limitSize = Utility.ToInteger(XMatrix.getRepOption("SERVERSCRIPT_LIMIT_ROWS"), 0);
                String message = "";    	
                dt.FetchRows(BizObject, limitSize, message);
            }
            ScriptDataTable scriptTable = new ScriptDataTable(dt);
            BizObject.AppendDisposableObject(scriptTable);
            return scriptTable;
        }
        catch (SQLException ex)
        {
            LogManager.WriteLog("getDataTable", ex);
            throw new ScriptDataBaseException("[CallableStatement.getDataTable(" + paramName + ")]", ex);
        }
        catch (DataException ex)
        {
            LogManager.WriteLog("getDataTable", ex);
            throw new ScriptDataBaseException("[CallableStatement.getDataTable(" + paramName + ")]", ex);
        }
        catch (IOException ex) {
            LogManager.WriteLog("getDataTable", ex);
            throw new ScriptDataBaseException("[CallableStatement.getDataTable(" + paramName + ")]", ex);
    	}
    }

    /**
     * Reads the whole CLOB as text, line breaks included, or returns null for a null CLOB. SQL
     * and I/O errors are thrown as ScriptDataBaseException.
     */
    private String clobToString(Clob data) throws ScriptDataBaseException
    {  
        final StringBuilder sb = new StringBuilder();  
    	if (data == null)
    	{
    		return null;
    	}
    	try
    	{
	        final Reader reader = data.getCharacterStream();  
	        final BufferedReader br = new BufferedReader(reader);  
	        char[] buf = new char[1024];
	        int len;
	        while ((len = br.read(buf)) > 0) {  
	            sb.append(buf, 0, len);  
	        }  
	        // The reader is closed only when reading ends normally. After an exception it is left
	        // open.
	        br.close();  
    	}
    	catch (SQLException e)
    	{
    		LogManager.WriteLog("getClob", e);
    		throw new ScriptDataBaseException("[CallableStatement.getClob]", e);
    	}
    	catch (IOException e)
    	{
    		LogManager.WriteLog("getClob", e);
    		throw new ScriptDataBaseException("[CallableStatement.getClob]", e);
    	}
        return sb.toString();  
    }
}
