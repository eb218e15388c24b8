/*
 * Integer codes for column value kinds, Numeric (0) through CLOB (5).
 */
package com.gallarel.Data;

public class DataType {
	public static final int Numeric = 0;
	public static final int String = 1;
	public static final int DateTime8 = 2;
	public static final int DateTimeNow = 3;
	public static final int UserCode = 4;
	public static final int CLOB = 5;

}
