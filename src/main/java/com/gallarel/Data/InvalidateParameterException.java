/*
 * Checked exception for invalid parameters; getMessage adds the message of an optional inner
 * exception after a newline.
 */
package com.gallarel.Data;

public class InvalidateParameterException extends Exception {

	public InvalidateParameterException() {
		super();
	}

	public InvalidateParameterException(String message) {
		super(message);
	}

	/**
	 * The inner exception is kept in a field, not set as the cause.
	 */
	public InvalidateParameterException(String message, Exception inner) {
		super(message);
		this.mInnerException = inner;
	}

	private Exception mInnerException = null;

	public String getMessage() {
		String msg = super.getMessage();
		if (mInnerException != null) {
			msg += "\nInnser Exception:" + mInnerException.getMessage();
		}

		return msg;
	}

	private static final long serialVersionUID = -7606449115400523663L;
}
