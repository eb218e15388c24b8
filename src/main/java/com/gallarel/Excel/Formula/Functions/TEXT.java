/*
 * Formula function TEXT turns its first argument into text using the format given as its second. A
 * format with date letters sends the value through DateTimeFormatter as a date. Otherwise, numbers
 * go through FormatStyle and any other value is returned as its plain string.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.DateTimeFormatter;
import com.gallarel.Excel.Formula.FormulaRangeArea;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;
import com.gallarel.Excel.Style.FormatStyle;

import java.util.Calendar;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;

public class TEXT implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context) throws ReferenceException {
		String fmt = "";
		Object value = null;
		// A range argument supplies only its first cell value. An empty range leaves value null,
		// so the result is empty text.
		if (params[0] instanceof FormulaRangeArea) {
			Object[] rngValues = ((FormulaRangeArea) params[0]).getRangeValues();
			if (rngValues.length > 0) {
				value = rngValues[0];
			}
		} else
			value = params[0];
		if (params[1] instanceof FormulaRangeArea) {
			Object[] rngValues = ((FormulaRangeArea) params[1]).getRangeValues();
			if (rngValues.length > 0) {
				fmt = Utility.ToString(rngValues[0], "");
			}
		} else
			fmt = Utility.ToString(params[1], "");
		if (value == null)
			return "";
		// Strings are parsed with Utility.ToDate, and other values are read as Excel day serials.
		// A failed parse, a null date or any exception falls through to the number path below.
		if (isDateFormat(fmt)) {
			Date dt = null;
			try {
				if (value instanceof Date) {
					return getDateFormatText((Date) value, fmt);
				} else if (value instanceof java.lang.String) {
					String dateText = value.toString();
					dt = Utility.ToDate(dateText);
					if (dt != null) {
						return getDateFormatText(dt, fmt);
					}
				} else {
					dt = HSSFDateUtil.getJavaDate(Utility.ToDouble(value, 0.0));
					if (dt != null) {
						return getDateFormatText(dt, fmt);
					}
				}
			} catch (Exception ex) {
			}
		}
		// For example, value 1234.5 with format "#,##0.00" skips the date branch because the
		// format has no date letters, and it is formatted here by FormatStyle.
		if (COUNT.IsNumberValue(value)) {
			FormatStyle formatter = new FormatStyle(fmt);
			return formatter.getFormatValue(Utility.ToDouble(value, 0.0)).Text;
		}
		// A value that is neither read as a date nor counted as a number is returned as its
		// string, whatever the format.
		return "" + value;
	}

	/**
	 * True when the format holds any of y, m, d, h or s in either case outside quoted text and
	 * [..] sections such as [Red].
	 */
	private boolean isDateFormat(String fmt) {
		if (fmt == null)
			return false;
		fmt = fmt.replaceAll("\"[^\"]*\"|\\[[^\\]]*\\]", "");
		return (fmt.indexOf("y") >= 0 || fmt.indexOf("m") >= 0 || fmt.indexOf("d") >= 0 || fmt.indexOf("Y") >= 0 || fmt.indexOf("M") >= 0 ||
				fmt.indexOf("D") >= 0 || fmt.indexOf("H") >= 0 || fmt.indexOf("h") >= 0 || fmt.indexOf("S") >= 0 || fmt.indexOf("s") >= 0);
	}

	private String getDateFormatText(Date value, String fmt) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(value);
		return DateTimeFormatter.getFormatText(cal, fmt);
	}

	@Override
	public String getName() {
		return "TEXT";
	}

	@Override
	public boolean Validate(Object[] params) {
		return params.length == 2;
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		switch (idx) {
		case 0:
			return enFunctionArgumentType.Any;
		case 1:
			return enFunctionArgumentType.String;
		}
		return enFunctionArgumentType.Any;
	}

}
