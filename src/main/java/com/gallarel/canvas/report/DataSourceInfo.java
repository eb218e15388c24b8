/*
 * Holds a connection code and SQL text, fixed at construction and read through synchronized
 * getters.
 */
package com.gallarel.canvas.report;

public class DataSourceInfo 
{
	public DataSourceInfo(String connectionCode,String sql)
	{
		mConnectionCode = connectionCode;
		mSQL = sql;
	}
	private String mSQL;
	public synchronized String getSQL()
	{
		return mSQL;
	}
	private String mConnectionCode;
	public synchronized String getConnectionCode()
	{
		return mConnectionCode;
	}
}
