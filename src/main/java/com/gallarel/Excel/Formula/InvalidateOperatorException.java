/*
 * Checked exception for operator evaluation failures; IOperator.Evalute declares it and Token
 * passes it on.
 */
package com.gallarel.Excel.Formula;

public class InvalidateOperatorException extends Exception {

	private static final long serialVersionUID = -545127550404758269L;

	public InvalidateOperatorException() {
	}

	public InvalidateOperatorException(String msg) {
		super(msg);
	}
}
