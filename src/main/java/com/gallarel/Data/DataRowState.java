/*
 * String codes for a row's change state, stored through DataRow's row status; the empty code means
 * unchanged.
 */
package com.gallarel.Data;

public class DataRowState {
	public final static String Updated = "U";
	public final static String Deleted = "D";
	public final static String Added   = "N";
	public final static String None	   = "";
}
