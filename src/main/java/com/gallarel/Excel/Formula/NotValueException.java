/*
 * Checked exception declared by IFunction.Evalute and rethrown unchanged through Token.
 */
package com.gallarel.Excel.Formula;

public class NotValueException extends Exception {

	private static final long serialVersionUID = 8863242138546963215L;
	
	public NotValueException() {
	}
	
	public NotValueException(String msg) {
		super(msg);
	}

}
