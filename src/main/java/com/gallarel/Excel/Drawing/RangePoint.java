package com.gallarel.Excel.Drawing;

import com.gallarel.Excel.CellRange;

/**
 * A mutable row/column pair with 1-based values. RangeArea changes its points in place, so a point
 * shared between areas moves in all of them.
 */
public class RangePoint {

	public RangePoint(int row, int col) {
		mRow = row;
		mColumn = col;
	}

	/**
	 * The row and column are taken from CellRange's parse of the cell name.
	 */
	public RangePoint(String rangeName) {
		CellRange rng = new CellRange(rangeName);
		mRow = rng.getRow();
		mColumn = rng.getColumn();
	}

	/**
	 *  The Column number(auto be subtracted one in write out) 
	 */
	private int mColumn;

	/**
	 *  The Row number(auto be subtracted one in write out) 
	 */
	private int mRow;

	public int getColumn() {
		return mColumn;
	}

	/**
	 * @return the mRow
	 */
	public int getRow() {
		return mRow;
	}

	public void setColumn(int idx) {
		mColumn = idx;
	}

	public void setRow(int idx) {
		mRow = idx;
	}

	    @Override    
	    public String toString() {    
	    	return new CellRange(mRow,mColumn).getRangeName();  
	    }  


}
