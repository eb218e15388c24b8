/*
 * Per-argument type a function reports; Token acts only on Address, returning the range unread.
 */
package com.gallarel.Excel.Formula;

public enum enFunctionArgumentType {
	None,
	Number,
	String,
	Boolean,
	Address,
	Date,
	Any
}
