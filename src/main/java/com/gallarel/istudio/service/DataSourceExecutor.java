package com.gallarel.istudio.service;

import com.gallarel.Data.CancelManager;
import com.gallarel.Data.DataBaseConnection;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSecurity;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.ICancelSupport;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.SQLHelper;
import com.gallarel.Data.Utility;
import com.gallarel.common.XMatrix;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * Base of the executor services: runs SELECT data sources on their connection codes into
 * DataTables that read straight from their ResultSets, so the statements and connections stay
 * open until the caller has fetched the tables and calls Close. Registered with CancelManager
 * under the caller's cancel key; Cancel stops the running statements and closes the connections.
 */
abstract class DataSourceExecutor implements ICancelSupport
{
	private String mExecuteKey;
	private Date mCreateDate = new Date();
	/**
	 * Vectors because Cancel and Close may walk these lists while ExecuteTable is adding to them;
	 * both walk copies.
	 */
	private Vector<DataBaseConnection> mConnections = new Vector<DataBaseConnection>();
	private Vector<Statement> mStatements = new Vector<Statement>();
	/**
	 * Volatile so that a Cancel arriving on another thread is seen by a running ExecuteTable
	 * before its next table and after a failed query.
	 */
	private volatile boolean mCanceled = false;
	private volatile boolean mClosed = false;

	/**
	 * Takes the cancel key of the request and registers with CancelManager (an empty key is not
	 * registered).
	 */
	protected void Begin(String executeKey)
	{
		mExecuteKey = executeKey;
		CancelManager.RegistCancelObject(this);
	}

	/**
	 * Binds the :VS_/:VN_ parameters of sql from packet (SQLHelper.getBindingSQL), strips the
	 * column security markup (DataSecurity), runs it on a new connection of connectionCode (empty
	 * means MTXRPTY) and adds the result to ds as table name.
	 */
	protected DataTable ExecuteTable(DataSet ds, String name, String connectionCode, String sql, Packet packet) throws DataException
	{
		checkCanceled();
		// A null, empty or blank code runs on MTXRPTY; any other code is trimmed.
		String code = Utility.IsNullOrEmpty(connectionCode, true) ? "MTXRPTY" : connectionCode.trim();
		String bindSql = SQLHelper.getBindingSQL(sql, packet);
		DataSecurity dataSecurity = new DataSecurity();
		bindSql = dataSecurity.parsingSql(bindSql);
		LogManager.WriteLog(mExecuteKey, getClass().getSimpleName(), "DataSource(" + name + "," + code + "):SQL=" + bindSql);

		// One connection per table, so a data set of three tables keeps three connections open
		// until Close or Cancel.
		DataBaseConnection conn = new DataBaseConnection(code, packet.UserCode);
		// Registered before the statement is prepared, so a Cancel or Close during prepare or
		// execute still closes this connection.
		mConnections.add(conn);
		try
		{
			PreparedStatement stmt = conn.prepareStatement(bindSql);
			// Added before executeQuery so that Cancel can stop the query while it runs.
			mStatements.add(stmt);
			ResultSet rs = stmt.executeQuery();
			// The ResultSet stays open because the table reads from it; it is closed with its
			// statement in Close.
			DataTable table = ds.CreateTable(name, rs);
			table.setConnectionCode(code);
			table.setDataSecurity(dataSecurity);
			table.setExecutedSQL(bindSql);
			return table;
		}
		catch (SQLException ex)
		{
			// A query stopped by Cancel is reported as a cancel rather than as an SQL error.
			checkCanceled();
			throw new DataException("DataSource(" + name + ") " + ex.getMessage(), ex);
		}
	}

	private void checkCanceled() throws DataException
	{
		if (mCanceled) throw new DataException("Cancel..(" + mExecuteKey + ")");
	}

	@Override
	public void Cancel()
	{
		// A second Cancel does nothing.
		if (mCanceled) return;
		mCanceled = true;
		LogManager.WriteLog(mExecuteKey, getClass().getSimpleName(), "Cancel");
		for (Statement stmt : new ArrayList<Statement>(mStatements))
		{
			try
			{
				stmt.cancel();
			}
			catch (Exception ex)
			{
				LogManager.WriteLog(getClass().getSimpleName() + ".Cancel", ex);
			}
		}
		closeConnections();
	}

	/**
	 * Closes the statements (and with them the ResultSets of the tables) and the connections.
	 */
	public void Close()
	{
		mClosed = true;
		closeConnections();
	}

	private void closeConnections()
	{
		for (Statement stmt : new ArrayList<Statement>(mStatements))
		{
			try
			{
				// Close errors are ignored so that every remaining statement and connection is
				// still closed.
				stmt.close();
			}
			catch (Exception ex)
			{
			}
		}
		mStatements.clear();
		for (DataBaseConnection conn : new ArrayList<DataBaseConnection>(mConnections))
		{
			conn.Close();
		}
		mConnections.clear();
	}

	@Override
	public String getExecuteKey()
	{
		return mExecuteKey;
	}

	@Override
	public Date getCreateDate()
	{
		return mCreateDate;
	}

	/**
	 * Expired once closed, or (like DataGridWriter) when older than the session time, at least
	 * 1800 seconds.
	 */
	@Override
	public boolean IsExpired()
	{
		if (mClosed) return true;
		// With SESSION_TIME at 600, the executor still expires only after 1800 seconds.
		long seconds = (new Date().getTime() - mCreateDate.getTime()) / 1000;
		return seconds > Math.max(XMatrix.SESSION_TIME, 1800);
	}
}
