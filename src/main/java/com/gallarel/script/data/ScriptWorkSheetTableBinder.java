/*
 * Copies rows handed to CallBack into a worksheet, one sheet row per call, starting at a given
 * cell and moving down. On the first call it can first write a header row from the column
 * captions, using the key when a caption is empty. mCurrentRow tracks the next sheet row to fill,
 * and getBindedArea reports the block covered so far.
 */
package com.gallarel.script.data;

import com.gallarel.Data.DataColumn;
import com.gallarel.Data.DataRow;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Excel.CellRange;
import com.gallarel.Excel.Drawing.RangeArea;
import com.gallarel.Excel.WorkSheet;
import com.gallarel.script.IScriptCallBack;
import com.gallarel.script.ScriptDataRow;
import com.gallarel.script.ScriptUserException;

public class ScriptWorkSheetTableBinder implements IScriptCallBack {

	private WorkSheet mWorkSheet;
	private CellRange mStartRange;
	private boolean mWriterHeaders;
	private int mCopyStyleRow;
	private int mCurrentRow;
	private int startCol;
	private int mColumnCount;

	public ScriptWorkSheetTableBinder(WorkSheet ws, String range,
			boolean writeHeaders, int copyStyleRow)
			throws ScriptUserException {
		mWorkSheet = ws;
		mStartRange = new CellRange(range);
		// A range rejected by IsValidateAddress stops construction with a ScriptUserException that
		// carries the original range text.
		if (!mStartRange.IsValidateAddress())
			throw new ScriptUserException(
					"Address is invalid Row or column is zero. param=" + range);
		mCopyStyleRow = copyStyleRow;
		mWriterHeaders = writeHeaders;
		mCurrentRow = mStartRange.getRow();
		startCol = mStartRange.getColumn();
	}

	/**
	 * Ends at mCurrentRow - 1, the last row written. Example: start row 2 with headers on, three
	 * columns and two data rows gives rows 2 to 4 and three columns from the start column. Before
	 * any CallBack, mColumnCount is 0, so the end column is one less than the start column.
	 */
	public RangeArea getBindedArea() {
		return new RangeArea(mStartRange.getRow(), mStartRange.getColumn(),
				mCurrentRow - 1, mStartRange.getColumn() + mColumnCount - 1);
	}

	public String CallBack(Object row) {
		ScriptDataRow nRow = (ScriptDataRow) row;
		DataTable table = nRow.getDataTable().getTable();
		DataRow drRow = nRow.getRow();
		DataColumn column;
		mColumnCount = table.getColumnCount();
		CellRange rng;
		String text;
		if (mWriterHeaders) {
			int iLen = mColumnCount;
			for (int i = 0; i < iLen; i++) {
				column = table.getColumn(i);
				text = Utility.IsNullOrEmpty(column.Value) ? column.Key
						: column.Value;
				rng = mWorkSheet.getRange(mCurrentRow, startCol + i);
				rng.setCellText(text);
			}
			mCurrentRow++;
			mWriterHeaders = false;
		}
		int iLen = mColumnCount;

		for (int i = 0; i < iLen; i++) {
			column = table.getColumn(i);
			rng = mWorkSheet.getRange(mCurrentRow, startCol + i);
			// Numeric columns are stored as numbers, with 0 passed as the default; date-time
			// columns and all other columns are stored as text.
			if (column.IsNumericType()) {
				rng.setCellValue(drRow.getDouble(i, 0));
			} else if (column.IsDateTimeType()) {
				rng.setCellText(drRow.getString(i, ""));
			} else {
				rng.setCellText(drRow.getString(i, ""));
			}
			// A positive mCopyStyleRow copies that sheet row onto the current row; failures are
			// logged and the row is still written.
			if (mCopyStyleRow > 0) {
				try {
					mWorkSheet.CopyRowToRow(mWorkSheet, mCopyStyleRow,
							mCurrentRow);
				} catch (Exception e) {
					LogManager.WriteLog("ScriptWorkSheetTableBinder.CallBack", e);
				}
			}
		}
		mCurrentRow++;
		return "continue";
	}

}
