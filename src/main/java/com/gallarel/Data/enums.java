/*
 * Groups integer constants in nested holder classes: query parameter kinds, log levels and log
 * output targets, each numbered from zero.
 */
package com.gallarel.Data;

public final class enums {

	public static final class enQueryParamType{
		public static final int Numeric = 0;
		public static final int String = 1;
	}
	
	
	public static final class enLogType{
		public static final int Debug = 0;
		public static final int Log = 1;
		public static final int Exception = 2;
	}
	
	public static final class enLogOutputType{
		public static final int Console = 0;
		public static final int File = 1;		
	}
}
