/*
 * Checked exception declared by IFunction, IOperator and Token.MinusProcess; serial warning
 * suppressed.
 */
package com.gallarel.Excel.Formula;

@SuppressWarnings("serial")
public class ReferenceException extends Exception {
	public ReferenceException() {
	}
	
	public ReferenceException(String msg) {
		super(msg);
	}
}
