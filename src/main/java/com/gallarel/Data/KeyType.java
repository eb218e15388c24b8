/*
 * Integer key-kind codes: None 0, NotNull 1, NullAble 2, Primary 3.
 */
package com.gallarel.Data;

public class KeyType {
	public static final int None = 0;
	public static final int NotNull = 1;
	public static final int NullAble = 2;
	public static final int Primary = 3;

}
