/*
 * Three distinct int constants, 0 through 2, naming save modes.
 */
package com.gallarel.Data;

/**
 * SaveMode constants
 */
public class SaveMode {
	public static final int All = 0;
	public static final int InsertOnly = 1;
	public static final int UpdateOnly = 2;
}
