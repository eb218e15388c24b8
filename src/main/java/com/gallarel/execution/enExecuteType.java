/*
 * Integer constants saying whether execution targets a table, SQL or procedure.
 */
package com.gallarel.execution;

public class enExecuteType {

	public static int Table=0,SQL=1,Procedure=2;
}
