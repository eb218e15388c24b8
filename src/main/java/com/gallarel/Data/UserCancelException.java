/*
 * Checked exception for a cancelled operation, with Canceled as the default message; when built
 * with an inner exception, getMessage appends that exception's message on a new line.
 */
package com.gallarel.Data;

public class UserCancelException extends Exception{
	
	private static final long serialVersionUID = 8587078936898533853L;
	
	public UserCancelException(){
		super("Canceled");		
	}
	
	public UserCancelException(String strMessage){
		super(strMessage);
	}
	
	public UserCancelException(String strMessage, Exception e){
		super(strMessage);
		mInnerException = e;
	}
	
	private Exception mInnerException = null;
	@Override
	public String getMessage(){
		String strMsg= super.getMessage();
		if( mInnerException != null){
			strMsg = strMsg + "\nInnser Exception:" + mInnerException.getMessage();
		}
		return strMsg;
	}
	

}
