/*
 * Keeps at most one DataBaseConnection per connection code in a keyed collection. It creates the
 * connection on the first request and hands back the existing one afterwards. Transaction and
 * close calls are then passed to every connection held. Commit, rollback and close log each
 * connection's failure and carry on with the rest, while begin stops at the first SQLException.
 * Close empties the collection, so a later request for the same code opens a new connection.
 */
package com.gallarel.Data;

import com.gallarel.collection.KeyValueCollection;

import java.sql.Connection;
import java.sql.SQLException;

public class DataBaseConnectionGroup {
	
	private KeyValueCollection mConnections = new KeyValueCollection();
	
	public DataBaseConnection CreateConnection(String connectionCode,String userCode,String cancelKey) throws DataException{
		
		DataBaseConnection conn = null;
		// If the code is already held, the earlier connection is returned even when userCode or
		// cancelKey differ, and no cancel object is registered for this call.
		if(!mConnections.ContainsKey(connectionCode))
		{
			conn = new DataBaseConnection(connectionCode, userCode);
			mConnections.Add(conn);
			
			if(!Utility.IsNullOrEmpty(cancelKey))
			{
				// A non-empty cancelKey registers the raw JDBC connection under that key with
				// CancelManager, and this happens only when the connection is newly created.
				CancelManager.RegistCancelObject(new CancelConnection(conn.getConnection(), cancelKey));
			}
			
			return conn;
		}
		else
		{
			return (DataBaseConnection)mConnections.get(connectionCode);
		}
		
	}

	public DataBaseConnection CreateConnection(String connectionCode,
			Connection dbCon) {
		DataBaseConnection conn = null;
		if(!mConnections.ContainsKey(connectionCode))
		{
			conn = new DataBaseConnection(connectionCode, dbCon);
			mConnections.Add(conn);
			return conn;
		}
		else
		{
			return (DataBaseConnection)mConnections.get(connectionCode);
		}
	}
	
	public DataBaseConnection getConnection(String connectionCode)
	{
		if(mConnections.ContainsKey(connectionCode))
		{
			return (DataBaseConnection)mConnections.get(connectionCode);
		}
		else
		{
			return null;
		}
	}
	
	public void BeginTransaction() throws SQLException
	{
		DataBaseConnection con = null;
		int len = mConnections.Count();
		
		for(int i=0;i<len;i++)
		{
			con = (DataBaseConnection)mConnections.get(i);
			if(con != null)
			{
				con.BeginTransaction();
			}
		}
	}
	
	public void CommitTransaction()
	{
		DataBaseConnection con = null;
		int len = mConnections.Count();
		for(int i=0;i<len;i++)
		{
			try
			{
				con = (DataBaseConnection)mConnections.get(i);
				if(con != null)
				{
					con.CommitTransaction();
				}
			}catch(Exception e)
			{
				LogManager.WriteLog("DataBaseConnectionGroup.CommitTransaction("+con.Key+")", e);
			}
		}
	}
	
	
	public void RollBackTransaction()
	{
		DataBaseConnection con = null;
		int len = mConnections.Count();
		for(int i=0;i<len;i++)
		{
			try
			{
				con = (DataBaseConnection)mConnections.get(i);
				if(con != null)
				{
					con.RollBackTransaction();
				}
			}catch(Exception ex)
			{
				LogManager.WriteLog("DataBaseConnectionGroup.RollBackTransaction("+con.Key+")", ex);
			}
		}		
	}
	
	public void Close()
	{
		if(mConnections != null)
		{
			DataBaseConnection con = null;
			int len = mConnections.Count();
			for(int i=0;i<len;i++)
			{
				try
				{
					con = (DataBaseConnection)mConnections.get(i);
					con.Close();
				}
				catch(Exception ex)
				{
					LogManager.WriteLog("DataBaseConnectionGroup.Close("+con.Key+")", ex);
				}
			}
			// Clear runs only after every connection has been tried, so a close that fails does
			// not leave its entry behind.
			mConnections.Clear();
		}
	}
	
	public void Clear() throws SQLException
	{
		// Drops the entries without closing them; call Close instead when the connections must be
		// released.
		mConnections.Clear();
	}
}
