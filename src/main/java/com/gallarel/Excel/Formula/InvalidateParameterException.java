/*
 * Checked exception Token throws, carrying the function name, when a function's Validate rejects
 * its arguments.
 */
package com.gallarel.Excel.Formula;

public class InvalidateParameterException extends Exception {
	private static final long serialVersionUID = -8567709074148107308L;

	public InvalidateParameterException() {
	}
	
	public InvalidateParameterException(String msg) {
		super(msg);
	}
}
