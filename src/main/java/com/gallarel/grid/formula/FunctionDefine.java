package com.gallarel.grid.formula;

import com.gallarel.collection.KeyValueItem;

/**
 * One entry of FormulaParsor's function table: Key is the formula name (e.g. "Left"), Value the
 * script target it becomes (e.g. "TEXT_FN.Left"), plus the declared argument kinds and the index of
 * the argument being parsed. The shared table entries are never advanced; the parser works on a
 * Clone() per call.
 */
public class FunctionDefine extends KeyValueItem {

	public static final int TYPE_OBJECT = 0;
	public static final int TYPE_NUMBER = 1;
	public static final int TYPE_STRING = 2;
	public static final int TYPE_BOOLEAN = 3;
	public static final int TYPE_DATETIME = 4;
	/** A [column] in this argument is passed as the column name, not its value. */
	public static final int TYPE_FIELD = 5;
	public static final int TYPE_FIELD_OR_VALUE = 6;

	private int[] mArgumentTypes;
	private int mArgumentIndex = 0;

	public FunctionDefine(String name, String target, int[] argumentTypes, int returnType) {
		super(name, target);
		// Null argument types give an empty array, so every argument is TYPE_OBJECT.
		mArgumentTypes = (argumentTypes == null) ? new int[0] : argumentTypes;
	}

	/**
	 * A copy with the same definition whose argument index starts again at 0.
	 */
	public FunctionDefine Clone() {
		// The copy shares the argument type array; nothing in this class writes to it after
		// construction.
		return new FunctionDefine(Key, Value, mArgumentTypes, 0);
	}

	/** Moves to the next argument; the parser calls it on each ',' of the call. */
	public void IncreamentArgumentsIndex() {
		// There is no upper bound: arguments past the declared ones read as TYPE_OBJECT.
		mArgumentIndex++;
	}

	public int getArgumentIndex() {
		return mArgumentIndex;
	}

	/**
	 * The declared kind of argument idx, or TYPE_OBJECT when idx is outside the declared arguments
	 * (e.g. any argument of NOW()).
	 */
	public int getArgumentType(int idx) {
		if (idx < 0 || idx >= mArgumentTypes.length)
			return TYPE_OBJECT;
		return mArgumentTypes[idx];
	}
}
