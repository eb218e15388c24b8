package com.gallarel.grid.formula;

import com.gallarel.Data.DataRow;
import com.gallarel.Data.Utility;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;

/**
 * Date functions for grid formulas (DATE_FN). Arguments may be a java.util.Date (e.g. from NOW()),
 * date text such as a row's "yyyy-MM-dd HH:mm:ss" value (read with Utility.ToDate) or a number like
 * 20240305. Functions returning a date give a java.util.Date, or null when an argument is not a
 * date; number functions give 0 then.
 *
 * Intervals of DATEADD/DATEDIFF/DATEPART follow SQL Server/VB names, case-insensitive:
 * "yyyy","yy","year" / "q","qq","quarter" / "m","mm","month" / "y","dy","dayofyear" /
 * "d","dd","day" / "ww","wk","week" / "w","dw","weekday" / "h","hh","hour" / "n","mi","minute" /
 * "s","ss","second"; or the numbers 1 to 6 for year, month, day, hour, minute, second (the order of
 * DATE's arguments).
 */
public class DateFunctions extends Functions {

	/** Interval code for quarters, which Calendar has no field for. */
	private static final int QUARTER = -1;

	public DateFunctions(DataRow dataRow) {
		super(dataRow);
	}

	public Date NOW() {
		return new Date();
	}

	/** The current date at 00:00:00. */
	public Date TODAY() {
		// The current date in the default time zone.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public int YEAR(Object date) {
		return getPart(Calendar.YEAR, date);
	}

	/** 1 to 12. */
	public int MONTH(Object date) {
		// Calendar counts months from 0; getPart adds 1.
		return getPart(Calendar.MONTH, date);
	}

	public int DAY(Object date) {
		return getPart(Calendar.DAY_OF_MONTH, date);
	}

	/** 1 (Sunday) to 7 (Saturday), as in Excel's WEEKDAY. */
	public int WEEKDAY(Object date) {
		// Calendar.SUNDAY is 1.
		return getPart(Calendar.DAY_OF_WEEK, date);
	}

	/** 0 to 23. */
	public int HOUR(Object date) {
		return getPart(Calendar.HOUR_OF_DAY, date);
	}

	public int MINUTE(Object date) {
		return getPart(Calendar.MINUTE, date);
	}

	public int SECOND(Object date) {
		return getPart(Calendar.SECOND, date);
	}

	/**
	 * date moved by amount intervals (a whole number; negative moves back), e.g. DATEADD("m", 1,
	 * "2024-01-31") gives 2024-02-29. Null when the interval or the date is not recognized.
	 */
	public Date DATEADD(Object interval, Object amount, Object date) {
		int field = getField(interval);
		Calendar cal = toCalendar(date);
		if (field == 0 || cal == null)
			return null;
		int value = Utility.ConvertToInteger(amount);
		switch (field) {
		case QUARTER:
			// A quarter is three months, with the day clamped like a month: DATEADD("q", 1,
			// "2024-11-30") gives 2025-02-28.
			cal.add(Calendar.MONTH, value * 3);
			break;
		case Calendar.WEEK_OF_YEAR:
			// A week is 7 days.
			cal.add(Calendar.DAY_OF_MONTH, value * 7);
			break;
		case Calendar.DAY_OF_YEAR:
		case Calendar.DAY_OF_WEEK:
			// As in SQL Server, dayofyear and weekday move by days.
			cal.add(Calendar.DAY_OF_MONTH, value);
			break;
		default:
			// Year, month, day, hour, minute or second; a year move clamps too: DATEADD("yyyy", 1,
			// "2024-02-29") gives 2025-02-28.
			cal.add(field, value);
		}
		return cal.getTime();
	}

	/**
	 * Number of interval boundaries crossed from date1 to date2 (negative when date2 is earlier),
	 * as SQL Server's DATEDIFF counts them: DATEDIFF("yyyy", "2023-12-31", "2024-01-01") is 1, and
	 * weeks are counted at Sundays. 0 when the interval or a date is not recognized.
	 */
	public double DATEDIFF(Object interval, Object date1, Object date2) {
		int field = getField(interval);
		Calendar cal1 = toCalendar(date1);
		Calendar cal2 = toCalendar(date2);
		if (field == 0 || cal1 == null || cal2 == null)
			return 0;
		// Only the year fields count: DATEDIFF("m", "2024-01-31", "2024-02-01") is 1.
		long years = cal2.get(Calendar.YEAR) - cal1.get(Calendar.YEAR);
		// The difference of the local dates, times ignored: 23:59 to 00:01 of the next day is 1
		// day.
		long days = getDayNumber(cal2) - getDayNumber(cal1);
		switch (field) {
		case Calendar.YEAR:
			return years;
		case QUARTER:
			// month / 3 is the quarter from 0 to 3: "2024-03-31" to "2024-04-01" gives 0 * 4 + 1 -
			// 0 = 1.
			return years * 4 + cal2.get(Calendar.MONTH) / 3 - cal1.get(Calendar.MONTH) / 3;
		case Calendar.MONTH:
			return years * 12 + cal2.get(Calendar.MONTH) - cal1.get(Calendar.MONTH);
		case Calendar.WEEK_OF_YEAR:
			// Day number 0 is a Thursday (1970-01-01), so adding 4 puts each Sunday at a multiple of 7.
			return Math.floorDiv(getDayNumber(cal2) + 4, 7) - Math.floorDiv(getDayNumber(cal1) + 4, 7);
		case Calendar.HOUR_OF_DAY:
			// Minutes are ignored: 10:59 to 11:00 is 1 hour.
			return days * 24 + cal2.get(Calendar.HOUR_OF_DAY) - cal1.get(Calendar.HOUR_OF_DAY);
		case Calendar.MINUTE:
			return (days * 24 + cal2.get(Calendar.HOUR_OF_DAY) - cal1.get(Calendar.HOUR_OF_DAY)) * 60
					+ cal2.get(Calendar.MINUTE) - cal1.get(Calendar.MINUTE);
		case Calendar.SECOND:
			return ((days * 24 + cal2.get(Calendar.HOUR_OF_DAY) - cal1.get(Calendar.HOUR_OF_DAY)) * 60
					+ cal2.get(Calendar.MINUTE) - cal1.get(Calendar.MINUTE)) * 60
					+ cal2.get(Calendar.SECOND) - cal1.get(Calendar.SECOND);
		default:
			// day, dayofyear and weekday all count days
			return days;
		}
	}

	/** The part of the current date and time, e.g. DATEPART("yyyy"). */
	public int DATEPART(Object interval) {
		return DATEPART(interval, new Date());
	}

	/**
	 * The interval's part of date: months 1 to 12, quarters 1 to 4, weekday 1 (Sunday) to 7, week
	 * of the year by the default locale's Calendar.
	 */
	public int DATEPART(Object interval, Object date) {
		int field = getField(interval);
		if (field == 0)
			return 0;
		if (field == QUARTER) {
			int month = getPart(Calendar.MONTH, date);
			// A month of 0 means date was not a date; May (5) gives (5 - 1) / 3 + 1 = 2.
			return (month == 0) ? 0 : (month - 1) / 3 + 1;
		}
		return getPart(field, date);
	}

	/** DATE(year, month, day) at 00:00:00; out-of-range parts roll over, e.g. month 13. */
	public Date DATE(Object year, Object month, Object day) {
		return DATE(year, month, day, 0, 0, 0);
	}

	public Date DATE(Object year, Object month, Object day, Object hour, Object minute, Object second) {
		Calendar cal = Calendar.getInstance();
		// clear sets the milliseconds to 0, which the set call below does not touch.
		cal.clear();
		// Calendar months count from 0. Parts roll over leniently: DATE(2024, 13, 1) is 2025-01-01
		// and DATE(2024, 3, 0) is 2024-02-29.
		cal.set(Utility.ConvertToInteger(year), Utility.ConvertToInteger(month) - 1,
				Utility.ConvertToInteger(day), Utility.ConvertToInteger(hour),
				Utility.ConvertToInteger(minute), Utility.ConvertToInteger(second));
		return cal.getTime();
	}

	/** Calendar field of date (months counted from 1), or 0 when it is not a date. */
	private int getPart(int field, Object date) {
		Calendar cal = toCalendar(date);
		if (cal == null)
			return 0;
		if (field == Calendar.MONTH)
			return cal.get(Calendar.MONTH) + 1;
		return cal.get(field);
	}

	/** Days since 1970-01-01 of the calendar's local date. */
	private static long getDayNumber(Calendar cal) {
		// Built from the calendar's own fields, so the number is of the local date, whatever the
		// zone's offset: 1970-01-02 is 1.
		return LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH)).toEpochDay();
	}

	private static Calendar toCalendar(Object value) {
		Date date;
		// A number becomes its digits, with any fraction dropped: 20240305.9 becomes "20240305".
		if (value instanceof Number)
			date = Utility.ToDate(Long.toString(((Number) value).longValue()));
		else
			date = Utility.ToDate(value);
		if (date == null)
			return null;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	/** Calendar field (or QUARTER) of an interval name or number; 0 when unknown. */
	private static int getField(Object interval) {
		// Numbers reach only year to second; quarter, week and the day variants need a name. 2.9
		// counts as 2, month.
		if (interval instanceof Number) {
			switch (((Number) interval).intValue()) {
			case 1: return Calendar.YEAR;
			case 2: return Calendar.MONTH;
			case 3: return Calendar.DAY_OF_MONTH;
			case 4: return Calendar.HOUR_OF_DAY;
			case 5: return Calendar.MINUTE;
			case 6: return Calendar.SECOND;
			default: return 0;
			}
		}
		// Trimmed and lowercased, so " MM " is month. As in VB, "y" is dayofyear, not year, and
		// minutes are "n" or "mi".
		switch (Utility.ToString(interval, "").trim().toLowerCase()) {
		case "yyyy": case "yy": case "year":
			return Calendar.YEAR;
		case "q": case "qq": case "quarter":
			return QUARTER;
		case "m": case "mm": case "month":
			return Calendar.MONTH;
		case "y": case "dy": case "dayofyear":
			return Calendar.DAY_OF_YEAR;
		case "d": case "dd": case "day":
			return Calendar.DAY_OF_MONTH;
		case "ww": case "wk": case "week":
			return Calendar.WEEK_OF_YEAR;
		case "w": case "dw": case "weekday":
			return Calendar.DAY_OF_WEEK;
		case "h": case "hh": case "hour":
			return Calendar.HOUR_OF_DAY;
		case "n": case "mi": case "minute":
			return Calendar.MINUTE;
		case "s": case "ss": case "second":
			return Calendar.SECOND;
		default:
			return 0;
		}
	}
}
