/*
 * Pairs an error message with a result value; HasError reports a failure when the message is
 * neither null nor empty, using Utility.IsNullOrEmpty.
 */
package com.gallarel.script;

import com.gallarel.Data.Utility;

public class ScriptInvokeResult {
	private String mError;
	private Object mValue;
	
	public ScriptInvokeResult(String msg, Object value)
	{
		mError = msg;
		mValue = value;
	}
	
	public synchronized boolean HasError()
	{
		return Utility.IsNullOrEmpty(mError) == false;
	}

	public synchronized String getError()
	{
		return mError;
	}
	
	public synchronized Object getValue()
	{
		return mValue;
	}
}
