/*
 * Checked exception that always reports error code -104; getMessage returns only errorMsg, even
 * when the inherited message was built by prefixing er.
 */
package com.gallarel.Data;

public class RecodeLimitException extends Exception {
	private static final long serialVersionUID = -2745306513355696073L;
	String message = "";
	
	public RecodeLimitException(String errorMsg) {super(errorMsg); message = errorMsg;}

	public RecodeLimitException(String er, String errorMsg) {
		super(er + errorMsg);
		message = errorMsg;
	}
		
	protected String errCode = "-104";
		
	public String getErrCode() {
		return errCode;
	}
	
	@Override
	public String getMessage() {
		return message;
	}
}
