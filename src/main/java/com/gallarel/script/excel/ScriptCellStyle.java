/*
 * Reads a CellStyle for scripts, turning its parts into strings and its alignments into small
 * integers.
 */
package com.gallarel.script.excel;

import com.gallarel.Excel.Style.CellStyle;

public class ScriptCellStyle {
	private CellStyle mCellStyle;

	public ScriptCellStyle(CellStyle style) {
		mCellStyle = style;
	}

	public CellStyle getCellStyle() {
		return mCellStyle;
	}

	/**
	 * Each of the four part getters returns an empty string when its part is null and the part's
	 * ToString text otherwise.
	 */
	public synchronized String getFont() {
		if (mCellStyle.Font == null)
			return "";
		return mCellStyle.Font.ToString();
	}

	public synchronized String getBorder() {
		if (mCellStyle.Border == null)
			return "";
		return mCellStyle.Border.ToString();
	}

	public synchronized String getFill() {
		if (mCellStyle.Fill == null)
			return "";
		return mCellStyle.Fill.ToString();
	}

	public synchronized String getFormat() {
		if (mCellStyle.Format == null)
			return "";
		return mCellStyle.Format.ToString();
	}

	/**
	 * Left, Center and Right map to 0, 1 and 2; any other value reports 0, the same as Left.
	 */
	public synchronized int getHorizontal() {
		switch (mCellStyle.Horizontal) {
		case Left:
			return 0;
		case Center:
			return 1;
		case Right:
			return 2;
		default:
			return 0;
		}
	}

	/**
	 * Top, Center and Bottom map to 0, 1 and 2; any other value reports 1, the same as Center.
	 */
	public synchronized int getVertical() {
		switch (mCellStyle.Vertical) {
		case Top:
			return 0;
		case Center:
			return 1;
		case Bottom:
			return 2;
		default:
			return 1;
		}
	}
}
