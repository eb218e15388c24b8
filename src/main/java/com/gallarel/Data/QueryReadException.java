/*
 * Checked exception for errors while reading SQL files; it can carry an inner exception, whose
 * message getMessage appends.
 */
package com.gallarel.Data;

public class QueryReadException extends Exception
{
	private static final long serialVersionUID = -1008061452747178622L;

	public QueryReadException() {
		super();
	}
	
	public QueryReadException(String message)
	{
		super(message);
	}
	
	public QueryReadException(String message, Exception inner)
	{
		super(message);
		mInnerException = inner;
	}
	
	private Exception mInnerException = null;
	
	@Override
	public String getMessage()
	{
		String msg = super.getMessage();
		// The inner exception is kept in this field rather than as the standard cause, so getCause
		// does not return it.
		if(mInnerException != null)
		{
			msg = msg + "\nInner Exception:" + mInnerException.getMessage();
		}
		return msg;
	}
}
