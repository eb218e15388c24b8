/*
 * Checked exception declared by Token's Evalute and calculate, which pass it on without throwing
 * it themselves.
 */
package com.gallarel.Excel.Formula;

public class NotSupportFunctionException extends Exception {

	private static final long serialVersionUID = 7373396696151576893L;

	public NotSupportFunctionException(){
		
	}
	
	public NotSupportFunctionException(String msg) {
		super(msg);
	}
}
