/*
 * Contract for cancellable work: cancel, execute key, creation time, expiry.
 */
package com.gallarel.Data;

import java.util.Date;

public interface ICancelSupport {
	public void Cancel();
	public String getExecuteKey();
	public Date getCreateDate();
	public boolean IsExpired();
}
