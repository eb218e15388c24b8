/*
 * Checked exception; Token throws it when an operator finds no operand on the stack.
 */
package com.gallarel.Excel.Formula;

public class NotAvaliableException extends Exception {
	private static final long serialVersionUID = -545127550404758269L;

	public NotAvaliableException() {
	}
	
	public NotAvaliableException(String msg) {
		super(msg);
	}
}
