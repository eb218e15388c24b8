/*
 * Checked exception declared by IFunction.Evalute and passed on unchanged by Token's evaluation.
 */
package com.gallarel.Excel.Formula;

public class NotNumberException extends Exception {

	private static final long serialVersionUID = 3638830964031670385L;
	
	public NotNumberException() {
	}
	
	public NotNumberException(String msg) {
		super(msg);
	}

}
