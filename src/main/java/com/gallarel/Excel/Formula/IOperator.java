/*
 * Applies an operator to two evaluated operands during Token's postfix evaluation.
 */
package com.gallarel.Excel.Formula;

public interface IOperator {
	Object Evalute(Object left, String operator, Object right, FunctionContext context ) throws InvalidateOperatorException, DividezeroException, ReferenceException;
}
