/*
 * Checked exception for the data layer that can carry an underlying exception and adds that
 * exception's message to its own.
 */
package com.gallarel.Data;

public class DataException extends Exception{

	private static final long serialVersionUID = -8054507693277709180L;
	

	public DataException()
	{
		super();
	}
	
	public DataException(String message)
	{
		super(message);
	}
	
	public DataException(String message,Exception inner)
	{
		super(message);
		mInnerException = inner;
	}
	
	private Exception mInnerException = null;

	
	@Override
	public String getMessage()
	{
		// With an inner exception, the result is this message, a newline, "Inner Exception:" and
		// the inner message; the inner exception is not set as the standard cause.
		String msg = super.getMessage();
		if(mInnerException != null)
			msg += "\nInner Exception:" + mInnerException.getMessage(); 
		
		return msg;		
	}
}
