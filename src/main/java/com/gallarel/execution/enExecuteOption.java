/*
 * Integer constants choosing per-row or single execution of a command.
 */
package com.gallarel.execution;

public class enExecuteOption {
	public static int RowByRow=0,Once=1;

}
