/*
 * Query-type codes: DEFAULT decrypts filter SQL; SQL_CODE makes SQL fields codes.
 */
package com.gallarel.execution;

public class enQueryType {

	public static int DEFAULT=0,PURE_TEXT=1,SQL_CODE=2;

}
