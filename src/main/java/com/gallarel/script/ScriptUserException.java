/*
 * Keeps its own message, which getMessage and toString return. The two-argument forms add a fixed
 * server-error prefix and append the inner detail only when XMatrix.DEBUG is 3.
 */
package com.gallarel.script;

import com.gallarel.common.XMatrix;

public class ScriptUserException extends Exception
{
	private static final long serialVersionUID = -8054507693277709180L;

	/**
	 * The message field stays "", so getMessage returns an empty string.
	 */
	public ScriptUserException()
	{
	}

	private String mMessage = "";

	public ScriptUserException(String message)
	{
		super(message);
		mMessage = message;
	}

	public ScriptUserException(String message, Exception inner)
	{
		// The superclass gets the prefix without the inner detail, but the overrides return
		// mMessage instead.
		super("An error occurred while processing in server.\n" + message);
		String msg = "An error occurred while processing in server.\n" + message;
		if (inner != null && XMatrix.DEBUG == 3)
		{
			msg = msg + "\n" + inner.getLocalizedMessage();
		}
		mMessage = msg;
	}
	
	public ScriptUserException(String message, String inner)
	{
		super("An error occurred while processing in server.\n" + message);
		String msg = "An error occurred while processing in server.\n" + message;
		if (inner != null && XMatrix.DEBUG == 3)
		{
			msg = msg + "\n" + inner;
		}
		mMessage = msg;
	}

	@Override
	public String getMessage()
	{
		return mMessage;
	}

	@Override
	public String toString()
	{
		return mMessage;
	}
}
