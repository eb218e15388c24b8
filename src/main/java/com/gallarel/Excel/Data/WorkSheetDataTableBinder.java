/*
 * Writes the rows of a DataTable into a worksheet block that starts at a named range or address.
 * FetchRows resolves the start cell and can write a header row of column captions. It then records
 * the first data row as a template (its cells, styles, formulas and height) and passes itself to
 * the table's FetchRows as the callback. The table calls CallBack once per row, which writes the
 * values left to right. On every row after the template, CallBack copies in the template's styles,
 * its formulas shifted down by the row offset, and its height. mCurrentRow and mRecordCount
 * advance with each row, so getBindedArea and getRecordCount reflect the last FetchRows.
 */
package com.gallarel.Excel.Data;

import com.gallarel.Data.DataColumn;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataRow;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.Utility;
import com.gallarel.Excel.CellRange;
import com.gallarel.Excel.Drawing.RangeArea;
import com.gallarel.Excel.Formula.FunctionParsor;
import com.gallarel.Excel.Formula.ParseException;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Style.CellStyle;
import com.gallarel.Excel.WorkSheet;
import com.gallarel.script.IScriptCallBack;
import com.gallarel.script.ScriptDataRow;

import java.io.IOException;
import java.util.ArrayList;

public class WorkSheetDataTableBinder implements IScriptCallBack {
    private WorkSheet mWorkSheet;
    private DataTable mTable;
    private int mRecordCount;
    private CellRange mStartRange;
    /**
     * Next sheet row to be written; after FetchRows it is one past the last written row.
     */
    private int mCurrentRow;
    /**
     * Leftmost column of the block; table column i always lands in column startCol + i.
     */
    private int startCol;

    /**
     * Drops the sheet, table and template references; getBindedArea and CallBack read mTable and
     * mWorkSheet, so the binder must run FetchRows again before either is used.
     */
    public void Dispose() {
        mWorkSheet = null;
        mTable = null;
        if (mMasterRowCells != null) {
            mMasterRowCells.clear();
            mMasterRowCells = null;
        }
    }

    /**
     * 抓取所有的数据 Fetch rows of the DataTable into the work sheet
     *
     * @param ws                  Work Sheet
     * @param table               Data Table
     * @param range               range name, address
     * @param writerColumnHeader  boolean is write column to excel
     * @throws DataException  data Exception
     * @throws IOException    IO Exception
     */
    public void FetchRows(WorkSheet ws, DataTable table, String range, boolean writerColumnHeader) throws DataException, IOException {
        mWorkSheet = ws;
        mTable = table;
        mStartRange = mWorkSheet.getRange(range);
        // An unresolvable start range stops the bind before anything is written, and the exception
        // carries the given parameter.
        if (mStartRange == null) {
            throw new DataException("(FetchRows.StartRange)Address is invalid Row or column is zero. param=" + range);
        }
        this.mCurrentRow = mStartRange.getRow();
        this.startCol = mStartRange.getColumn();
        this.mRecordCount = 0;
        if (writerColumnHeader) {
            int iLen = mTable.getColumnCount();
            for (int i = 0; i < iLen; i++) {
                DataColumn column = mTable.getColumn(i);
                // The caption is the column's Value, or its Key when Value is null or empty.
                String text = Utility.IsNullOrEmpty(column.Value) ? column.Key : column.Value;
                CellRange rng = mWorkSheet.getRange(mCurrentRow, startCol + i);
                rng.setCellText(text);
            }
            // The header takes exactly one row, so data starts directly below it.
            mCurrentRow++;
        }
        // The template is the first data row, captured before any data is written; the first
        // CallBack then writes into this same row.
        mMasterRowIndex = mCurrentRow;
        mMasterRowCells = this.mWorkSheet.getRanges().getRowCellList(mMasterRowIndex);
        mMasterRowHeight = this.mWorkSheet.getRowHeight(mMasterRowIndex);
        mTable.FetchRows(null, this);
    }

    /**
     * Spans from the start row (header included) down to the last written row, and across one
     * column per table column. For example, a start at row 2, column 2 with a header, 3 records
     * and 4 columns gives mCurrentRow 6 and rows 2 to 5, columns 2 to 5.
     */
    public RangeArea getBindedArea() {
        return new RangeArea(mStartRange.getRow(), mStartRange.getColumn(), mCurrentRow - 1, mStartRange.getColumn() + mTable.getColumnCount() - 1);
    }

    /**
     * Number of CallBack invocations since the last FetchRows.
     */
    public int getRecordCount() {
        return mRecordCount;
    }

    /**
     * Cells of the template row, read once in FetchRows and used as the source of styles and
     * formulas for later rows.
     */
    private ArrayList<CellRange> mMasterRowCells = null;
    private int mMasterRowIndex;
    private double mMasterRowHeight;

    @Override
    public String CallBack(Object row) {
        ScriptDataRow r = (ScriptDataRow) row;
        DataRow drRow = r.getRow();
        int iLen = mTable.getColumnCount();
        for (int i = 0; i < iLen; i++) {
            DataColumn column = mTable.getColumn(i);
            CellRange rng = mWorkSheet.getRange(mCurrentRow, startCol + i);
            if (column.IsNumericType()) {
                rng.setCellValue(drRow.getDouble(i, 0));
            } else {
                if (column.IsDateTimeType()) {
                    rng.setCellText(drRow.getString(i, ""));
                } else
                    rng.setCellText(drRow.getString(i, ""));
            }
        }
        // The first data row is the template itself, so only rows below it receive template
        // formatting.
        if (mMasterRowIndex < mCurrentRow) {
            if (mMasterRowCells != null) {
                FunctionParsor ps = FunctionParsor.Instance();
                String formula;
                for (CellRange c : mMasterRowCells) {
                    //把MasterRow格式赋值给新填充行
                    CellRange mNewRange = mWorkSheet.getRange(mCurrentRow, c.getColumn());
                    CellStyle style = c.getCellStyle();
                    // A style already on the target cell is kept; only unstyled cells take the
                    // template's style.
                    if (style != null && mNewRange.getCellStyle() == null)
                        mNewRange.setCellStyle(style);
                    //把MasterRow公式赋值给新填充行
                    formula = c.getFormula();
                    // The formula is copied only where the target has none, then its references
                    // are shifted by the row distance. For example, template row 3 and current row
                    // 5 give an offset of 2 rows and 0 columns. If parsing or reference resolution
                    // throws, the copied formula stays as set.
                    if (!Utility.IsNullOrEmpty(formula) && Utility.IsNullOrEmpty(mNewRange.getFormula())) {
                        mNewRange.setFormula(formula);
                        try {
                            ps.OffsetAddressFormula(mWorkSheet.getWorkBook(), mNewRange,
                                    mCurrentRow - mMasterRowIndex, 0);
                        } catch (ParseException | ReferenceException e) {
                        }
                    }
                }
                // Height is copied only when the template has a positive height and the target row
                // reports a negative one.
                if (mMasterRowHeight > 0 && mWorkSheet.getRowHeight(mCurrentRow)<0) {
                    mWorkSheet.setRowHeight(mCurrentRow, mMasterRowHeight);
                }
            }
        }
        mCurrentRow++;
        mRecordCount++;
        return "continue";
    }
}
