/*
 * Evaluates the cells of one sheet reference through a shared FunctionContext, either returning
 * their values or testing them as a group. A side of zero marks an open reference: left and right
 * both zero means whole rows, and top and bottom both zero means whole columns. Every read looks
 * the cell up with getHasRange and evaluates it with CellRange.Calculate, so results are
 * calculated values.
 */
package com.gallarel.Excel.Formula;

import com.gallarel.Excel.CellRange;
import com.gallarel.Excel.Drawing.RangeArea;
import com.gallarel.Excel.WorkBook;
import com.gallarel.Excel.WorkSheet;

import java.util.ArrayList;

public class FormulaRangeArea {
	
	private RangeArea mRangeArea ;

	public RangeArea getRangeArea() {
		return mRangeArea;
	}

	public void setRangeArea(RangeArea mRangeArea) {
		this.mRangeArea = mRangeArea;
	}

	public WorkSheet getWorkSheet() {
		return mWorkSheet;
	}

	public void setWorkSheet(WorkSheet mWorkSheet) {
		this.mWorkSheet = mWorkSheet;
	}

	private WorkSheet mWorkSheet;

	private FunctionContext mContext;

	public FormulaRangeArea(WorkSheet ws, RangeArea area, FunctionContext ctx) {
		mWorkSheet = ws;
		mRangeArea = area;
		mContext = ctx;
	}

	/**
	 * Zero sides are rejected, so (5,5)-(5,5) is a single cell but row 5 with left=right=0 is not.
	 */
	public boolean IsSingleCell() {
		return (mRangeArea.getLeft() == mRangeArea.getRight()
				&& mRangeArea.getTop() == mRangeArea.getBottom()
				&& mRangeArea.getLeft() != 0 && mRangeArea.getRight() != 0
				&& mRangeArea.getTop() != 0 && mRangeArea.getBottom() != 0);
	}

	public Object[] getRangeValues() throws ReferenceException {
		RangeArea area = this.mRangeArea;

		ArrayList<Object> result = new ArrayList<Object>();
		WorkBook wb = this.mWorkSheet.getWorkBook();

		// 计算范围
		RangeArea wsWorkArea = mWorkSheet.getCalculatePageSize();
		// Open references walk only cells that exist on the sheet, so no null placeholders are
		// added and order follows the sheet's range list.
		if (area.getLeft() == 0 && area.getRight() == 0) {
			// 整行引用
			ArrayList<CellRange> cellRanges = mWorkSheet.getRanges()
					.getRangeList();
			for (CellRange rng : cellRanges) {
				if (area.getTop() <= rng.getRow()
						&& area.getBottom() >= rng.getRow()) {
					result.add(rng.Calculate(mContext, wb, mWorkSheet));
				}
			}
		} else if (area.getTop() == 0 && area.getBottom() == 0) {
			// 整列引用
			ArrayList<CellRange> cellRanges = mWorkSheet.getRanges()
					.getRangeList();
			for (CellRange rng : cellRanges) {
				if (area.getLeft() <= rng.getColumn()
						&& area.getRight() >= rng.getColumn()) {
					result.add(rng.Calculate(mContext, wb, mWorkSheet));
				}
			}
		} else {
			// Only bottom and right are clipped to the calculated size; rows 1–1000 by columns 1–3
			// on a sheet calculated to row 20 yield 60 entries, with null for each absent cell.
			int bottom = Math.min(wsWorkArea.getBottom(), area.getBottom());
			int right = Math.min(wsWorkArea.getRight(), area.getRight());
			for (int r = area.getTop(); r <= bottom; r++) {
				for (int c = area.getLeft(); c <= right; c++) {
					CellRange range = mWorkSheet.getHasRange(r, c);
					if (range != null) {
						result.add(range.Calculate(mContext, wb, mWorkSheet));
					} else {
						result.add(null);
					}
				}
			}
		}

		return result.toArray();
	}
	
	/**
	 * An absent cell gives null rather than an exception.
	 */
	public Object getRangeValue(int r,int c) throws ReferenceException
	{
		CellRange range = mWorkSheet.getHasRange(r, c);
		if (range != null) {
			return range.Calculate(mContext, mWorkSheet.getWorkBook(), mWorkSheet);
		}
		return null;
	}
	
	/**
	 * The range to scan cell by cell: a whole-row or whole-column reference is bounded by the
	 * sheet's calculated size.
	 */
	private RangeArea getScanArea()
	{
		RangeArea area = this.mRangeArea;
		RangeArea wsWorkArea = mWorkSheet.getCalculatePageSize();
		boolean wholeRow = area.getLeft() == 0 && area.getRight() == 0;
		boolean wholeColumn = area.getTop() == 0 && area.getBottom() == 0;
		// Example: rows 3–5 with left=right=0 on a sheet calculated to columns 1–10 becomes rows
		// 3–5, columns 1–10.
		return new RangeArea(wholeColumn ? wsWorkArea.getTop() : area.getTop(), wholeRow ? wsWorkArea.getLeft() : area.getLeft(),
				wholeColumn ? wsWorkArea.getBottom() : area.getBottom(), wholeRow ? wsWorkArea.getRight() : area.getRight());
	}

	/**
	 * False at the first existing cell with a non-null value; absent cells, null values and
	 * throwing calculations are skipped, so an area without cells gives true.
	 */
	public Boolean IsBlank()
	{
		RangeArea area = getScanArea();

		WorkBook wb = this.mWorkSheet.getWorkBook();
		
		for (int r = area.getTop(); r <= area.getBottom(); r++) {
			for (int c = area.getLeft(); c <= area.getRight(); c++) {
				CellRange range = mWorkSheet.getHasRange(r, c);
				if (range == null) {
					continue;
				} else {
					try {
						Object value=range.Calculate(mContext, wb, mWorkSheet);
						if(value==null) continue;
						else
							return false;						
					} catch (Exception ex) {
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Scans the stored bounds, not getScanArea. An absent cell or a non-error type ends with
	 * false, and NotAvaliable does so only when isrr is true. Unlisted types and throwing cells
	 * let the scan go on, and true results if nothing stopped it.
	 */
	public Boolean IsError(boolean isrr)
	{
		RangeArea area = this.mRangeArea;

		WorkBook wb = this.mWorkSheet.getWorkBook();
		
		for (int r = area.getTop(); r <= area.getBottom(); r++) {
			for (int c = area.getLeft(); c <= area.getRight(); c++) {
				CellRange range = mWorkSheet.getHasRange(r, c);
				if (range == null) {
					return false;
				} 
				else {
					try {
						range.Calculate(mContext, wb, mWorkSheet);
						switch(range.getCellType()){
						case Boolean:
						case DateTime:
						case Empty:
						case Number:
						case String:
							return false;
						case NotAvaliable:
							if(isrr) return false;
							else
								continue;
						}
					} catch (Exception ex) {
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * True only when every existing cell has Boolean type; absent cells and throwing calculations
	 * are skipped.
	 */
	public Boolean IsLogaical()
	{
		RangeArea area = getScanArea();

		WorkBook wb = this.mWorkSheet.getWorkBook();
		
		for (int r = area.getTop(); r <= area.getBottom(); r++) {
			for (int c = area.getLeft(); c <= area.getRight(); c++) {
				CellRange range = mWorkSheet.getHasRange(r, c);
				if (range == null) {
					continue;
				} 
				else {
					try {
						range.Calculate(mContext, wb, mWorkSheet);
						if(range.getCellType()==CellRange.enCellType.Boolean)
						{
							continue;
						}
						else
						{
							return false;
						}
					} catch (Exception ex) {
					}
				}
			}
		}
		
		return true;
	}
		
}
