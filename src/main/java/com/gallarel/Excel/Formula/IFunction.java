/*
 * Contract for a formula function; Token tags arguments via getArgumentType, evaluates them,
 * checks Validate, then calls Evalute.
 */
package com.gallarel.Excel.Formula;

public interface IFunction {
	Object Evalute(Object[] args, FunctionContext context) throws ReferenceException, DividezeroException,NotAvaliableException, 
		InvalidateParameterException, NotNumberException, NotValueException;
	String getName();
	boolean Validate(Object[] args);
	enFunctionArgumentType getArgumentType(int index);
}
