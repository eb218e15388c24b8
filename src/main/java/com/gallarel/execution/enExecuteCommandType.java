/*
 * Kinds of write a command performs, including automatic choice and none.
 */
package com.gallarel.execution;

public enum enExecuteCommandType {

	Auto,
	Insert,
	Update,
	Delete,
	Merge,
	None
}
