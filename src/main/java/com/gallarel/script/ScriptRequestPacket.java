package com.gallarel.script;

import com.gallarel.Data.CancelConnection;
import com.gallarel.Data.CancelManager;
import com.gallarel.Data.DBType;
import com.gallarel.Data.DataBaseConnection;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSecurity;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.SQLHelper;
import com.gallarel.Data.Utility;
import com.gallarel.canvas.report.DataSourceInfo;
import com.gallarel.canvas.report.Document;
import com.gallarel.common.XMatrix;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import oracle.jdbc.driver.OracleTypes;

/**
 * <p>
 * Title: ScriptRequestPacket
 * </p>
 * <p>
 * 说明:请求数据包,该部分对象在服务器端脚本中使用,数据包中包含了所有相关的请求信息, 一般是客户端上传的查询参数和数据变更数据集.
 * 该数据包需要与响应数据包对象协同配合使用,一般步骤为:
 * 1、利用请求包参数获取业务数据；
 * 2、生成响应包对象；
 * 3、处理响应包;
 * 4、返回响应包;
 * <p>
 */
public class ScriptRequestPacket
{
	private Packet mPacket = null;
	private DataSet mDatSet = null;
	private Vector<IDisposable> mDisposibleList = null;

	/**
	 * Keeps the packet and its data set; the dispose list starts empty and collects tables
	 * returned by ExecuteReportDataSource so Dispose can release them.
	 */
	public ScriptRequestPacket(Packet packet)
	{
		mPacket = packet;
		mDatSet = packet.getDataSet();		
		mDisposibleList = new Vector<IDisposable>();
	}

	/**
	 * <p>
	 * Method: Dispose() 释放请求包内的持有资源
	 * </p>
	 */
	public void Dispose() 
	{
		// Tables are disposed newest first and each is removed only after its Dispose returns; any
		// exception ends the loop silently, leaving the rest undisposed, but the packet and data
		// set are still cleared below.
		try
		{
			if(mDisposibleList !=null)
			{
				while(mDisposibleList.size()>0) 
				{
					IDisposable disposable = mDisposibleList.get(mDisposibleList.size()-1);
					if(disposable != null)
					disposable.Dispose();
					mDisposibleList.remove(mDisposibleList.size()-1);
				}
				mDisposibleList= null;
			}
		}
		catch(Exception ex){}
		mPacket = null;
		mDatSet = null;
	}

	/**
	 * <p>
	 * Method: getDataSet() 获取请求数据包中的查询和变化的数据集合
	 * </p>
	 * 
	 * @return 数据集合
	 * @see #ScriptRequestPacket
	 */
	public synchronized ScriptDataSet getDataSet()
	{
		// Each call wraps the same data set in a new ScriptDataSet; the wrapper is not tracked, so
		// Dispose does not release it.
		return new ScriptDataSet(mDatSet);
	}

	/**
	 * <p>
	 * Method: getPacket() 获取请求数据包
	 * </p>
	 * 
	 * @return 请求数据包
	 * @see #ScriptRequestPacket
	 */
	public Packet getPacket()
	{
		return mPacket;
	}

	/**
	 * <p>
	 * Method: getParam(String key) 获取指定key的参数
	 * </p>
	 * 
	 * @param key -
	 *            参数的关键字
	 * @return 参数值
	 * @see #ScriptRequestPacket
	 */
	public synchronized String getParam(String key)
	{
		return mPacket.getParam(key);
	}

	/**
	 * <p>
	 * Method: getParam(int idx) 获取指定序号的参数
	 * </p>
	 * 
	 * @param idx -
	 *            参数的序号
	 * @return 参数值
	 * @see #ScriptRequestPacket
	 */
	public synchronized String getParam(int idx)
	{
		return mPacket.getParam(idx);
	}

	/**
	 * <p>
	 * Method: setParam(String name, String value) 设置参数
	 * </p>
	 * 
	 * @param name 参数名称
	 * @param value 参数值
	 * @see #ScriptRequestPacket
	 */
	public synchronized void setParam(String name, String value)
	{
		mPacket.setParam(name, value);
	}

	/**
	 * <p>
	 * Method: getParamsCount() 返回参数的个数
	 * </p>
	 * 
	 * @return 参数的个数
	 * @see #ScriptRequestPacket
	 */
	public synchronized int getParamsCount()
	{
		return mPacket.Params.Count();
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
		// Returns null rather than an empty wrapper when no table has this index, so scripts must
		// check for null.
		DataTable table = mPacket.getTable(idx);
		if (table == null)
		{
			return null;
		}		
		return new ScriptDataTable(table);
	}

	/**
	 * <p>
	 * Method: getTable(String key) 返回对应KEY的数据表
	 * </p>
	 * 
	 * @param key -
	 *            数据表的KEY
	 * @return 数据表对象
	 * @see #ScriptDataTable
	 */
	public synchronized ScriptDataTable getTable(String key)
	{
		DataTable table = mPacket.getTable(key);
		if (table == null)
		{
			return null;
		}		
		return new ScriptDataTable(table);
	}

	/**
	 * <p>
	 * Method: getTableCount() 返回数据表的个数
	 * </p>
	 * 
	 * @return 数据表的个数
	 * @see #ScriptDataTable
	 */
	public synchronized int getTableCount()
	{
		return mPacket.DataSet.getTableCount();
	}

	/**
	 * <p>
	 * Method: getUserCode() 获取当前操作用户
	 * </p>
	 * 
	 * @return 当前操作用户的CODE
	 */
	public synchronized String getUserCode()
	{
		return mPacket.UserCode;
	}

	/**
	 * <p>
	 * Method: getReportCode() 当前报表的CODE
	 * </p>
	 * 
	 * @return 当前报表的CODE
	 */
	public synchronized String getReportCode()
	{
		return mPacket.ReportCode;
	}

	/**
	 * <p>
	 * Method: getRemoteAddr() 返回客户端请求的地址
	 * </p>
	 * 
	 * @return 发起请求的客户端的IP地址
	 * @see #ScriptRequestPacket
	 */
	public synchronized String getRemoteAddr()
	{
		// Throws a NullPointerException if the packet carries no servlet request.
		return mPacket.getRequest().getRemoteAddr();
	}

	/**
	 * <p>
	 * Method: getSession() 返回客户端的会话对象
	 * </p>
	 * 
	 * @return 客户端的会话对象
	 * @see #ScriptRequestPacket
	 */
	public synchronized ScriptSession getSession()
	{
		return new ScriptSession(mPacket.getSession());
	}

	/**
	 * <p>
	 * Method: ExecuteReportDataSource(String dataName) 执行报表查询数据源
	 * </p>
	 * 
	 * @param dataName 指定报表数据源
	 * @return 数据表对象
	 * @see #ScriptDataTable
	 * @see #ScriptRequestPacket
	 */
	public synchronized ScriptDataTable ExecuteReportDataSource(String dataName) throws Exception
	{
		return this.ExecuteReportDataSource(dataName, null);
	}

	/**
	 * <p>
	 * Method: ExecuteReportDataSource(String dataName, Object callback) 执行报表查询数据源
	 * </p>
	 * 
	 * @param dataName 指定报表数据源
	 * @param callback 指定回调处理函数
	 * @return 数据表对象
	 * @see #ScriptDataTable
	 * @see #ScriptRequestPacket
	 */
	public synchronized ScriptDataTable ExecuteReportDataSource(String dataName, Object callback) throws Exception
	{
		// Finds the named source by report code, matching dataName against either SQL_NAME or
		// SQL_ID, then runs it on the connection named by DBMS_CODE as the current user, and adds
		// the result to the dispose list.
		DataBaseConnection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sql;
			boolean enc = false;
			String dbmsCode = null;
			IScriptCallBack callBackFunction = null;

			if (callback != null)
			{
				callBackFunction = (IScriptCallBack) callback;
			}

			conn = DataBaseConnection.getDefaultConnection();
			sql = "SELECT SQL_TEXT, ISENCRYPT, DBMS_CODE FROM MTX_SQL "
					+ " WHERE REPORT_CODE = ? " + " AND ( SQL_NAME = ? "
					+ " OR SQL_ID = ? )";

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, mPacket.ReportCode);
			stmt.setString(2, dataName);
			stmt.setString(3, dataName);
			rs = stmt.executeQuery();
			// If several rows match, the last one read wins.
			while (rs.next())
			{
				sql = rs.getString(1);
				enc = Utility.StringEquals(Utility.ToString(rs.getString(2),
						"n"), "y", true);
				dbmsCode = rs.getString(3);
			}
			rs.close();
			stmt.close();

			// A null or empty DBMS_CODE is treated the same as no matching row.
			if (Utility.IsNullOrEmpty(dbmsCode))
			{
				throw new DataException("DataSource not found");
			}

			sql = enc ? Utility.getDecrypt(sql) : sql;

			// Parameter binding runs before the data security rewrite, so the rewrite sees the
			// final SQL text.
			sql = SQLHelper.getBindingSQL(sql, mPacket);

			// 数据权限限制处理
			DataSecurity dataSecurity = new DataSecurity();
			sql = dataSecurity.parsingSql(sql);

			LogManager.WriteLog("Request.ExecuteReportDataSource(" + dataName
					+ "):SQL=" + sql);

			// 开始数据查询
			conn.Close();
			conn = new DataBaseConnection(dbmsCode, this.getUserCode());
			// Registering the connection under the packet's cancel key lets a cancel request abort
			// this query.
			if (mPacket != null)
			{
				CancelManager.RegistCancelObject(new CancelConnection(conn
						.getConnection(), mPacket.getCancelKey()));
			}

			// Any text before "{call" is dropped, so a stored procedure call may be preceded by
			// other text.
			if (sql.indexOf("{call") >= 0) // 如果是存储过程或游标
			{
				sql = sql.substring(sql.indexOf("{call"));

				// 按数据库类型选择存储过程的调用方式
				switch (conn.DbType)
				{
				// For these database types the procedure's first parameter must be a cursor out
				// parameter; OracleTypes.CURSOR is passed as its JDBC type code and the cursor
				// becomes the result set.
				case DBType.DBOracle:
				case DBType.DBUniSQL:
				case DBType.DBTibero:
				{
					// 第一个参数为游标输出参数
					stmt = conn.prepareCall(sql);
					((CallableStatement) stmt).registerOutParameter(1, OracleTypes.CURSOR);
					((CallableStatement) stmt).execute();
					rs = (ResultSet) ((CallableStatement) stmt).getObject(1);

					break;
				}
				case DBType.DBSQLServer:
				case DBType.DBAnalysisService:
				case DBType.DBSQLServer2008:
				{
					stmt = conn.prepareCall(sql);
					stmt.setFetchSize(1000);
					rs = stmt.executeQuery();

					break;
				}
				case DBType.DBDB2:
				case DBType.DBAS400:
				case DBType.DBSybaseASE:
				{
					stmt = conn.prepareCall(sql);
					stmt.setFetchSize(1000);
					stmt.execute();
					rs = stmt.getResultSet();

					break;
				}
				// For any other database type rs stays null when the DataTable is built.
				default:
					break;
				}
			}
			else
			// if is SQL script
			{
				stmt = conn.prepareStatement(sql);
				rs = stmt.executeQuery();
			}

			DataTable table = new DataTable("DATA", rs);
			table.setConnectionCode(dbmsCode);			
			table.setDataSecurity(dataSecurity);
			// With a callback, rows go to the callback; otherwise the SERVERSCRIPT_LIMIT_ROWS
			// option (default 0) limits the rows fetched, and the message identifies the user,
			// report and SQL.
			if (callBackFunction != null)
			{
				table.FetchRows(mPacket, callBackFunction);
			}
			else
			{
				int limitSize = Utility.ToInteger(XMatrix
						.getRepOption("SERVERSCRIPT_LIMIT_ROWS"), 0);
				String message = "USER:" + mPacket.UserCode + ", REPORT_CODE="
						+ mPacket.ReportCode + ", SQL=" + sql;
				table.FetchRows(mPacket, limitSize, message);
			}
			stmt.close();
			stmt = null;
			conn.Close();
			conn = null;

			ScriptDataTable scriptTable = new ScriptDataTable(table);
			mDisposibleList.add(scriptTable);
			return scriptTable;
		}
		catch (SQLException e)
		{
			// Both catch blocks close resources and rethrow the original exception unchanged; the
			// finally block closes again only what is still non-null.
			LogManager.WriteLog("ScriptRequestPacket.ExecuteReportDataSource",
					e);
			if (stmt != null)
			{
				try
				{
					stmt.close();
					stmt = null;
				}
				catch (Exception ex)
				{
				}
			}
			if (rs != null)
			{
				try
				{
					rs.close();
					rs = null;
				}
				catch (Exception ex)
				{
				}
			}
			if (conn != null)
			{
				conn.Close();
				conn = null;
			}
			throw e;
		}
		catch (Exception e)
		{
			LogManager.WriteLog("ScriptRequestPacket.ExecuteReportDataSource",
					e);
			if (stmt != null)
			{
				try
				{
					stmt.close();
					stmt = null;
				}
				catch (Exception ex)
				{
				}
			}
			if (rs != null)
			{
				try
				{
					rs.close();
					rs = null;
				}
				catch (Exception ex)
				{
				}
			}
			if (conn != null)
			{
				conn.Close();
				conn = null;
			}
			throw e;
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception ex)
				{
				}
			}
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception ex)
				{
				}
			}
			if (conn != null)
			{
				conn.Close();
			}
		}
	}

	/**
	 * <p>
	 * Method: getReportDataSource(String dataName) 查询数据源定义
	 * </p>
	 * 
	 * @param dataName 指定报表数据源
	 * @return 数据源定义
	 * @see #ScriptRequestPacket
	 */
	public DataSourceInfo getReportDataSource(String dataName) throws DataException
	{
		return Document.getDataSourceInfo(mPacket, dataName);		
	}
	
	/**
	 * <p>
	 * Method: getServerScript(String scriptCode)
	 * 获取服务器端脚本内容。
	 * </p>
	 * 
	 * @param scriptCode 指定要服务器端脚本
	 * @return - 服务器端脚本内容.
	 * @see #ScriptRequestPacket
	 */	
	public String getServerScript(String scriptCode) throws DataException
	{
		return BizScript.ReadScript(this.getPacket().ReportCode, scriptCode, null, false);		
	}
}
