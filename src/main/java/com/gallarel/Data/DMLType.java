/*
 * Integer codes that select how DML is executed: default, batch or merge.
 */
package com.gallarel.Data;

public class DMLType {
	public final static int Default = 0;
	public final static int Batch = 1;	
	public final static int Merge = 2;
}
