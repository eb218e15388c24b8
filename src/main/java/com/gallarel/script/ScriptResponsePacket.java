/*
 * Wraps a response DataSet, and optionally the request Packet, so server-side scripts can build
 * the reply. Tables are either created empty or filled from a SQL query on a named connection, and
 * each is handed back as a ScriptDataTable wrapper. The three writer methods instead send raw text
 * or file content straight to the response stream. Each writer method first calls
 * WriteStream(null) on the data set and marks the response end before taking its writer.
 */
package com.gallarel.script;

import com.gallarel.Data.CancelConnection;
import com.gallarel.Data.CancelManager;
import com.gallarel.Data.DataBaseConnection;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSecurity;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.SQLHelper;
import com.gallarel.Data.Utility;
import com.gallarel.Excel.Writer.ResponsePrintWriter;
import com.gallarel.common.XMatrix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>
 * Title: ScriptResponsePacket
 * </p>
 * <p>
 * 说明:响应数据包,该部分对象在服务器端脚本中使用,数据包中包含了所有相关的查询或业务处理的结果 一般是返回的数据集合.
 * 该数据包需要与请求数据包对象协同配合使用,一般步骤为:
 * 1、利用请求包参数获取业务数据；
 * 2、生成响应包对象；
 * 3、处理响应包;
 * 4、返回响应包;
 * <p>
 */
public class ScriptResponsePacket
{
	/**
	 * <p>
	 * Fields: UserCode 响应包对应的请求用户
	 */
	public String UserCode;

	/**
	 * Response data set; every table method reads from it or adds to it, and every writer method
	 * takes its response writer from it.
	 */
	private DataSet mDataSet;
	/**
	 * Request packet that supplies the user code and cancel key for the SQL form of CreateTable;
	 * it is null when the one-argument constructor is used, so that form then needs the
	 * two-argument constructor.
	 */
	private Packet mPacket;
	
	public ScriptResponsePacket(DataSet dataSet)
	{		
		this(dataSet, null);
	}

	public ScriptResponsePacket(DataSet dataSet, Packet packet)
	{		
		mDataSet = dataSet;
		mPacket = packet;
	}

	/**
	 * <p>
	 * Method: Dispose() 释放响应包
	 * </p>
	 */
	public void Dispose()
	{		
		// Only clears references and closes nothing; any later call on this object then
		// dereferences a null field.
		mPacket = null;			
		mDataSet = null;
	}

	/**
	 * <p>
	 * Method: getDataSet() 获取响应数据包中的数据集合
	 * </p>
	 * 
	 * @return 数据集合
	 * @see #ScriptResponsePacket
	 */
	public synchronized ScriptDataSet getDataSet()
	{
		return new ScriptDataSet(mDataSet);
	}

	/**
	 * <p>
	 * Method: getTable(int idx) 返回对应序号的数据表
	 * </p>
	 * 
	 * @param idx -
	 *            数据表的序号
	 * @return 数据表对象
	 * @see #ScriptDataTable
	 */
	public synchronized ScriptDataTable getTable(int idx)
	{
		// No null check here, so whatever the data set returns for a missing index is passed to
		// the ScriptDataTable constructor as is.
		return new ScriptDataTable( mDataSet.getTable( idx ) );
	}

	/**
	 * <p>
	 * Method: getTable(String key) 返回对应KEY的数据表
	 * </p>
	 * 
	 * @param key -
	 *            数据表的KEY
	 * @return 数据表对象
	 * @see #ScriptResponsePacket
	 */
	public synchronized ScriptDataTable getTable(String key)
	{
		return new ScriptDataTable( mDataSet.getTable( key ) );
	}
	
	/**
	 * <p>
	 * Method: getTableCount() 返回数据表的个数
	 * </p>
	 * 
	 * @return 数据表的个数
	 * @see #ScriptResponsePacket
	 */
	public synchronized int getTableCount()
	{
		return mDataSet.getTableCount();
	}
	
	/**
	 * <p>
	 * Method: CreateTable(String tableName)
	 * 在响应数据集中生成一个数据表
	 * </p>
	 * 
	 * @param tableName -
	 *            数据表的名称
	 * @return 数据表对象
	 * @see #ScriptResponsePacket
	 */
	public synchronized ScriptDataTable CreateTable(String tableName)
	throws ScriptDataBaseException, DataException
	{		
		return new ScriptDataTable(mDataSet.CreateTable(tableName));
	}

	/**
	 * <p>
	 * Method: CreateTable(String tableName, String connectionCode, String sql)
	 * 根据SQL查询，在指定数据源返回的结果基础上生成一个新的数据表
	 * </p>
	 * 
	 * @param tableName -
	 *            数据表名称
	 * @param connectionCode -
	 *            数据源查询名称
	 * @param sql - 查询SQL
	 * @return 数据表对象
	 * @see #ScriptResponsePacket
	 */
	public synchronized ScriptDataTable CreateTable(String tableName, String connectionCode, String sql)
	throws ScriptDataBaseException
	{
		DataBaseConnection conn = null;
		PreparedStatement stmt = null;

		try
		{
			LogManager.WriteLog("ScriptResponsePacket.CreateTable("
					+ connectionCode + ")", sql);

			// Opens the connection as the packet's user and registers it with CancelManager under
			// the request's cancel key, so a cancel for that key can reach this query;
			// registration is skipped when the key is null or empty.
			conn = new DataBaseConnection(connectionCode, this.mPacket.UserCode);
			if (!Utility.IsNullOrEmpty(this.mPacket.getCancelKey()))
			{
				CancelManager.RegistCancelObject(new CancelConnection(conn
						.getConnection(), this.mPacket.getCancelKey()));
			}

			// The SQL is adapted to the connection's character set before the data-permission
			// rewrite is applied to it.
			sql = SQLHelper.getDataBaseSQLByChartSet(connectionCode, sql);

			//数据权限限制处理
			DataSecurity dataSecurity = new  DataSecurity();
			// The same DataSecurity instance that rewrote the SQL is stored on the table at 743.
			sql = dataSecurity.parsingSql(sql);

			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			DataTable table = mDataSet.CreateTable( tableName, rs );
			table.setConnectionCode(connectionCode);
			table.setDataSecurity(dataSecurity);
			
			// A missing or non-numeric SERVERSCRIPT_LIMIT_ROWS option falls back to 0 through the
			// ToInteger default.
			int limitSize = Utility.ToInteger(XMatrix
					.getRepOption("SERVERSCRIPT_LIMIT_ROWS"), 0);
			// The message uses the public UserCode field, which callers set, while the connection
			// at 726 uses the packet's user code.
			String message = "USER:" + UserCode + ", SQL=" + sql;
			table.FetchRows(this.mPacket, limitSize, message);
			
			rs.close();
			rs = null;
			return new ScriptDataTable(table);
		}
		catch (Exception ex)
		{
			// Any failure is logged and rethrown as ScriptDataBaseException tagged with the table
			// name; the finally block still closes the statement and the connection.
			LogManager.WriteLog("ScriptResponsePacket.CreateTable()", ex);
			throw new ScriptDataBaseException("[ResponsePacket.CreateTable("
					+ tableName + ")]", ex);
		}
		finally
		{
			if (stmt != null)
			{
				if (stmt != null)
				{
					try
					{
						stmt.close();
					}
					catch (SQLException ex)
					{
					}
				}
				stmt = null;
			}
			if (conn != null)
			{
				conn.Close();
				conn = null;
			}
		}
	}
	
	public synchronized ResponsePrintWriter getResponseWriter() throws IOException, DataException
	{
		mDataSet.WriteStream(null);
		mDataSet.setResponseWriteEnd(true);
		return new ResponsePrintWriter(mDataSet.getResponseWriter());		
	}
	
	public synchronized void WriteResponseText(String text) throws IOException, DataException
	{
		mDataSet.WriteStream(null);
		mDataSet.setResponseWriteEnd(true);
		ResponsePrintWriter writer = new ResponsePrintWriter(mDataSet.getResponseWriter());
		writer.write(text);
		// The text reaches the response only through Commit on this writer.
		writer.Commit();
		writer = null;
	}
	
	public synchronized void WriteResponseTextFile(String path) 
	throws IOException, DataException
	{
		mDataSet.WriteStream(null);
		mDataSet.setResponseWriteEnd(true);
		ResponsePrintWriter writer = new ResponsePrintWriter(mDataSet.getResponseWriter());
		// The path is resolved relative to the report directory; for example "sub/a.txt" becomes
		// PATH_REPORTPATH/sub/a.txt.
		String fullPath = XMatrix.PATH_REPORTPATH + File.separator + path;
		File f = new File(fullPath);
		// A missing path, a directory or a path that resolves outside the report directory all end
		// in "File not found".
		if( f.exists() && f.isFile() && isUnderReportPath(f))
		{			
			BufferedReader br = null;
			try		
			{			
				// The file is read as UTF-8, one line at a time, and each line is written with
				// "\n", so CRLF endings become LF and a last line without a newline gains one.
				br = new BufferedReader(new InputStreamReader(new FileInputStream(fullPath), "UTF-8"));
			  	String s = null;
			  	while ((s = br.readLine()) != null) 
			  	{
			  		writer.write(s+"\n");
			  	}		  					
			  	br.close();
			  	br = null;	
			  	writer.Commit();
			  	writer = null;
			  	return;
			} 		
			catch (Exception ex) 
			{	
				// On a read failure the reader is closed and nothing is committed before the
				// DataException is thrown.
				if (br != null) {try {br.close();} catch (Exception e2) {}}
				throw new DataException("Write response error", ex);
			}
		}
		else
		{
			throw new DataException("File not found");
		}
	}

	private static boolean isUnderReportPath(File f) throws IOException
	{
		// Canonical paths resolve ".." and links, so "/r/../x" becomes "/x" and fails the base
		// "/r/". The trailing separator keeps a sibling directory such as "/r2" from matching
		// "/r".
		String basePath = new File(XMatrix.PATH_REPORTPATH + File.separator).getCanonicalPath();
		if (!basePath.endsWith(File.separator))
		{
			basePath = basePath + File.separator;
		}
		return f.getCanonicalPath().startsWith(basePath);
	}
}
