/*
 * Business step contract: Run executes against a DataSet and Packet, and its outcome is then read
 * back through HasError and getErrorMessage.
 */
package com.gallarel.Data;

public abstract class BizBase{	
	public abstract void Run(DataSet ds, Packet pk) throws DataException, InvalidateParameterException, UserCancelException;
	public abstract boolean HasError();
	public abstract String getErrorMessage();
}
