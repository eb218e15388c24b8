/*
 * Wraps a JDBC connection so a running execution can be aborted by key. Cancel rolls back and
 * closes the connection, and IsExpired tells a sweeping manager when the entry can be dropped.
 */
package com.gallarel.Data;

import com.gallarel.common.XMatrix;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

public class CancelConnection implements ICancelSupport {
	
	private String mExecuteKey;
	private Connection mConnection;
	private Date mCreateDate;
	
	public CancelConnection(Connection con, String key){
		mConnection = con;
		mExecuteKey = key;
		mCreateDate = new Date();
	}
	
	@Override
	public void Cancel(){
		try{
			LogManager.WriteLog("CancelConnection.Cancel ["+mExecuteKey+"]");
			if(mConnection != null && !mConnection.isClosed()){				
				LogManager.WriteLog("CancelConnection.Cancel.rollBack ["+mExecuteKey+"]");
				// A rollback failure is ignored so that the close below still runs.
				try{
					mConnection.rollback();
				}catch(Exception e){}
				LogManager.WriteLog("CancelConnection.Cancel.close ["+mExecuteKey+"]");
				mConnection.close();
				mConnection = null;
			}
		}catch(Exception ex){
			LogManager.WriteLog("CancelConnection Cancel ["+mExecuteKey+"]", ex);
		}
	}
	
	@Override
	public String getExecuteKey(){
		return mExecuteKey;
	}
	
	@Override
	public Date getCreateDate(){
		return mCreateDate;
	}
	
	@Override
	public boolean IsExpired(){
		try{
			// Age is truncated to whole seconds. With SESSION_TIME 300, an age of 300999 ms gives
			// 300 and is not expired, while 301000 ms gives 301 and is.
			long diff = new Date().getTime() - mCreateDate.getTime(); //result in milliseconds
			// A zero or negative SESSION_TIME disables the age limit. A null or closed connection,
			// or any exception while checking, also counts as expired.
			if(XMatrix.SESSION_TIME > 0 && ((diff / 1000) > XMatrix.SESSION_TIME)){
				LogManager.WriteLog("CancelConnection.IsExpired("+XMatrix.SESSION_TIME+")");
				return true;
			}else{
				if(mConnection == null || mConnection.isClosed()){
					return true;
				}
				LogManager.WriteLog("CancelConnection.IsExpired(Connection is closed)");
				return false;
			}
		}catch(SQLException ex){
			LogManager.WriteLog("CancelConnection.IsExpired(SQLException)", ex);
			return true;
		}catch(Exception ex){
			LogManager.WriteLog("CancelConnection.IsExpired(Exception)", ex);
			return true;
		}
	}
}
