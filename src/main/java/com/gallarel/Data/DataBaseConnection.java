/*
 * Wraps a JDBC connection under a string key so it can be held in a keyed collection. It either
 * opens the connection through a Generator, by connection code and user code, or adopts a
 * connection that is already open. The database type is looked up from the key, with Oracle as the
 * fallback. Transaction calls turn auto-commit off once and back on after commit. A flag makes
 * repeated begin, commit or rollback calls do nothing, and Close does its work at most once.
 */
package com.gallarel.Data;

import com.gallarel.collection.KeyValueItem;
import com.gallarel.common.jco.Generator;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DataBaseConnection extends KeyValueItem {

	private Connection mConnection;
	
	public int DbType;
	
	
	public DataBaseConnection()
	{
		
	}
	
	public static DataBaseConnection getDefaultConnection() throws DataException
	{
		// The "MTXRPTY" code selects the generator's default connection in the constructor below,
		// so the empty user code is never used.
		return new DataBaseConnection("MTXRPTY","");
	}

	public DataBaseConnection(String connectionCode,String userCode) throws DataException
	{
		super(connectionCode);
		try
		{
			Generator gen = new Generator();
			if("MTXRPTY".equals(connectionCode))
			{
				mConnection = gen.getConnectionDefault();
			}
			else
			{
				mConnection = gen.getConnection(connectionCode, userCode);
			}
			
			
			LogManager.Debug("DataBaseConnecion.Create("+connectionCode+")");
		
			DbType = QueryGenerator.getDbType(connectionCode,DBType.DBOracle);
			
		}
		catch(Exception ex)
		{
			// Any failure, whether opening the connection or looking up the type, is rewrapped in
			// DataException, so callers handle one checked type.
			throw new DataException("DataBaseConnection.Connect",ex);
		}
	}
	
	public DataBaseConnection(String key, Connection conn)
	{
		super(key);
		mConnection = conn;
		
		DbType = QueryGenerator.getDbType(key,DBType.DBOracle);
	}

	public java.sql.Connection getConnection(){return mConnection;}
	
	public CallableStatement prepareCall(String sql) throws SQLException
	{
		// Returns null instead of throwing when there is no connection, for example after Close
		// has cleared it, so callers must check the result.
		if(mConnection != null)
		{
			LogManager.Debug("DataBaseConnecion.prepareCall("+Key+")",sql);
			return mConnection.prepareCall(sql);
		}
		
		return null;
	}
	
	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		if(mConnection != null)
		{
			LogManager.Debug("DataBaseConnecion.prepareStatement("+Key+")",sql);
			return mConnection.prepareStatement(sql);
		}
		
		return null;		
	}	

	private boolean mBeginTransaction = false;
	
	public void BeginTransaction() throws SQLException
	{
		// A second BeginTransaction before a commit or rollback is ignored, so nested begins share
		// one transaction.
		if(mBeginTransaction)
			return;
		mBeginTransaction = true;
		
		if(mConnection != null)
		{
			LogManager.Debug("DataBaseConnecion.BeginTransaction("+Key+")");
			
			if(mConnection.getAutoCommit())
			{
				mConnection.setAutoCommit(false);
			}
		}
		
		
	}	
	
	public void CommitTransaction() throws SQLException
	{
		
		// Without a preceding BeginTransaction the commit is skipped, so an auto-commit connection
		// is left as it was.
		if(!mBeginTransaction)
		{
			return;
		}
		if(mConnection != null)
		{
			LogManager.Debug("DataBaseConnecion.CommitTransaction("+Key+")");
			mConnection.commit();
			mConnection.setAutoCommit(true);
		}	
		mBeginTransaction = false;
	}		

	public void RollBackTransaction() throws SQLException
	{
		// The flag is cleared before the rollback runs, so a rollback that throws still counts the
		// transaction as ended.
		if(mBeginTransaction)
			mBeginTransaction = false;
		else
		{
			return ;
		}		
		
		if(mConnection != null)
		{
			LogManager.Debug("DataBaseConnecion.RollBackTransaction("+Key+")");
			mConnection.rollback();
		}		
		
	}	
	

	private boolean mClosed = false;
	
	public void Close()
	{
		try
		{
			if(mClosed)
				return;
			// mClosed is set before the close attempt, so even if close throws, later calls return
			// at once.
			mClosed = true;
			
			if(mConnection != null && !mConnection.isClosed())
			{
				LogManager.Debug("DataBaseConnecion.Close("+Key+")");				
				mConnection.close();
				// Clearing the field makes prepareCall and prepareStatement return null from now
				// on.
				mConnection = null;
				
				
			}
		}
		catch(SQLException ex)
		{
			LogManager.WriteLog("ConnectionItem.Close",ex);
		}
		catch(Exception ex)
		{
			LogManager.WriteLog("ConnectionItem.Close",ex);
		}
		
	}	
}
