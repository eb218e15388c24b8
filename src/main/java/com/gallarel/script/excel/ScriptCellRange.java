/*
 * Exposes one worksheet CellRange to scripts and delegates each read and write to it under the
 * wrapper's lock; styles are passed in and out wrapped in ScriptCellStyle.
 */
package com.gallarel.script.excel;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.CellRange;
import com.gallarel.Excel.WorkBook;

public class ScriptCellRange {

	private CellRange mRange;
	private WorkBook mWorkBook;

	public ScriptCellRange(WorkBook wb, CellRange range) {
		mWorkBook = wb;
		mRange = range;
	}

	public synchronized int getRow() {
		return mRange.getRow();
	}

	public synchronized int getColumn() {
		return mRange.getColumn();
	}

	public synchronized String getRangeName() {
		return mRange.getRangeName();
	}

	public synchronized void setText(String value) {
		mRange.setCellText(value);
	}

	public synchronized String getText() {
		return mRange.getCellText();
	}

	/**
	 * The cell value is cast to Double: a value of another type throws ClassCastException, and
	 * null throws NullPointerException on unboxing.
	 */
	public synchronized double getNumber() {
		return (Double) mRange.getCellValue();
	}

	public synchronized String getFormula() {
		return mRange.getFormula();
	}

	public synchronized void setFormula(String formula) {
		mRange.setFormula(formula);
	}

	public synchronized void setNumber(Object value) {
		mRange.setCellValue(Utility.ToDouble(value, 0));
	}

	/**
	 * Returns a new wrapper around the range's style object on each call; setStyle passes the
	 * wrapped object back to the range.
	 */
	public synchronized ScriptCellStyle getStyle() {
		return new ScriptCellStyle(mRange.getCellStyle());
	}

	public synchronized void setStyle(ScriptCellStyle style) {
		mRange.setCellStyle(style.getCellStyle());
	}

	public synchronized String getProperty(String name) {
		return mRange.getProperty(name);
	}

	public synchronized void setProperty(String name, String value) {
		mRange.setProperty(name, value);
	}
}
