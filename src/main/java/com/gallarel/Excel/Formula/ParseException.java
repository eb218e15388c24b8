/*
 * Checked exception that carries an optional message and holds no other state.
 */
package com.gallarel.Excel.Formula;

public class ParseException extends Exception {
	private static final long serialVersionUID = 2496425734965992134L;

	public ParseException() {
		
	}
	
	public ParseException(String msg) {
		super(msg);
	}

}
