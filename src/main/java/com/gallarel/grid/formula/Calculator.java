package com.gallarel.grid.formula;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Excel.GridColumn;
import com.gallarel.collection.KeyValueCollection;

import java.util.Calendar;
import java.util.Date;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Evaluates a grid column's formula for each row: FormulaParsor translates it once into a
 * JavaScript function body, which is compiled on its own Nashorn engine as __calc(Context) and
 * called with a FunctionContext per row.
 */
public class Calculator {

	private static final String FUNCTION_NAME = "__calc";

	private String mFormula;
	private Invocable mInvocable = null;
	private boolean mErrorLogged = false;

	/**
	 * Translates and compiles column.getFormula(); a formula that fails to translate or compile is
	 * logged here, and Evaluate then returns null for every row.
	 */
	public Calculator(KeyValueCollection params, KeyValueCollection columns, GridColumn column) {
		mFormula = column.getFormula();
		try {
			String body = new FormulaParsor(params, columns).parse(mFormula);
			// One engine per Calculator, so the __calc functions of different columns never
			// replace one another. When no JavaScript engine is present, getEngineByName gives
			// null and the eval below fails into the same catch.
			ScriptEngine engine = new ScriptEngineManager().getEngineByName("JavaScript");
			// The translated body runs with the row as the parameter Context and must return the
			// formula's value.
			engine.eval("function " + FUNCTION_NAME + "(Context) {\n" + body + "\n}");
			mInvocable = (Invocable) engine;
		} catch (Exception ex) {
			LogManager.WriteLog("Calculator(" + column.Key + ") " + mFormula, ex);
		}
	}

	/**
	 * The formula's value for the context's row: a Number, String or Boolean; a date result as text
	 * ("yyyy-MM-dd", or "yyyy-MM-dd HH:mm:ss" when it has a time of day); null when the result is
	 * undefined, null, NaN or infinite, or when the script fails (only the first failure of a
	 * column is logged).
	 */
	public Object Evaluate(FunctionContext context) {
		if (mInvocable == null)
			return null;
		Object value;
		try {
			value = mInvocable.invokeFunction(FUNCTION_NAME, context);
		} catch (Exception ex) {
			// The flag is per Calculator, so a column whose formula fails on every row logs only
			// once.
			if (!mErrorLogged) {
				mErrorLogged = true;
				LogManager.WriteLog("Calculator.Evaluate " + mFormula, ex);
			}
			return null;
		}

		// Only a Double can be NaN or infinite; other numbers are returned as they are.
		if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite()))
			return null;
		if (value instanceof Date) {
			Calendar cal = Calendar.getInstance();
			cal.setTime((Date) value);
			// Milliseconds are not checked: 2024-03-05 00:00:00.500 still gives "2024-03-05".
			if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0
					&& cal.get(Calendar.SECOND) == 0)
				return Utility.getFormatDate((Date) value, "yyyy-MM-dd");
			return Utility.getFormatDate((Date) value, "yyyy-MM-dd HH:mm:ss");
		}
		return value;
	}
}
