/*
 * Contract with one boolean query for cancellation status.
 */
package com.gallarel.Data;

public interface ICancelStatusSupport {
	public boolean IsCanceled();
}
