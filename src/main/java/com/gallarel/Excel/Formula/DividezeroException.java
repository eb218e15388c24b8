/*
 * Checked exception type with a no-argument and a message constructor.
 */
package com.gallarel.Excel.Formula;

public class DividezeroException extends Exception {
	private static final long serialVersionUID = -4468188283233965399L;

public DividezeroException()
{

}

public DividezeroException(String msg)
{
	super(msg);
}
}
