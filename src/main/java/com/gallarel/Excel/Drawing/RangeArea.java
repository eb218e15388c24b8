/*
 * Models a rectangular block of cells as two 1-based corner points (top-left and bottom-right),
 * built from A1-style text, from row and column numbers, or from a named range. The block's
 * "from:to" name is stored in the inherited Key, but only when the block is constructed, so later
 * setter, insert and remove calls leave Key unchanged. Containment tests read the two corners
 * directly. The insert and remove methods shift or resize the corners the way sheet edits move
 * cells. The Write methods emit the corners as a drawing's from/to anchor, with zero-based
 * indices.
 */
package com.gallarel.Excel.Drawing;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.CellRange;
import com.gallarel.Excel.NameRange;
import com.gallarel.Excel.Writer.ExcelWriter;
import com.gallarel.collection.KeyValueItem;

import java.io.IOException;

public class RangeArea extends KeyValueItem {
	public String WorkSheetName;
	/**
	 * Top-left corner; mTo is the bottom-right corner, and most methods assume mFrom is not after
	 * mTo.
	 */
	private RangePoint mFrom;
	private RangePoint mTo;

	/**
	 * A single colon splits the text into two corners, and text without a colon becomes a one-cell
	 * block.
	 */
	public RangeArea(String range) {
		if (!Utility.IsNullOrEmpty(range)) {
			String rnges[] = range.split(":");
			if (rnges.length == 2) {
				mFrom = new RangePoint(rnges[0]);
				mTo = new RangePoint(rnges[1]);
				this.Key = this.getRangeName();
				return;
			} else if (rnges.length == 1) {
				mFrom = new RangePoint(range);
				mTo = new RangePoint(range);
				this.Key = this.getRangeName();
				return;
			}
		}
		// Null or empty text, or text with more than one colon, falls back to the single cell at
		// row 1, column 1, and Key is not assigned.
		mFrom = new RangePoint(1, 1);
		mTo = new RangePoint(1, 1);
	}

	public RangeArea(RangePoint from, RangePoint to) {
		this.mFrom = from;
		this.mTo = to;
		this.Key = this.getRangeName();
	}

	public RangeArea(int startRow, int startCol, int endRow, int endCol) {
		this.mFrom = new RangePoint(startRow, startCol);
		this.mTo = new RangePoint(endRow, endCol);
		this.Key = this.getRangeName();
	}

	/**
	 * A named range with no ToCell becomes a single-cell block at FromCell.
	 */
	public RangeArea(NameRange nrg) {
		this.mFrom = new RangePoint(nrg.FromCell.getRow(),
				nrg.FromCell.getColumn());
		if (nrg.ToCell != null) {
			this.mTo = new RangePoint(nrg.ToCell.getRow(), nrg.ToCell
					.getColumn());
		} else {
			this.mTo = new RangePoint(nrg.FromCell.getRow(),
					nrg.FromCell.getColumn());
		}
		this.Key = this.getRangeName();
	}

	public RangePoint getFromPoint() {
		return mFrom;
	}

	public RangePoint getToPoint() {
		return mTo;
	}

	public void setFromPoint(RangePoint p) {
		mFrom = mTo = p;
	}

	public void setToPoint(RangePoint p) {
		mTo = p;
	}

	public synchronized int getLeft() {
		return mFrom.getColumn();
	}

	public synchronized int getTop() {
		return mFrom.getRow();
	}

	public synchronized int getRight() {
		return mTo.getColumn();
	}

	public synchronized int getBottom() {
		return mTo.getRow();
	}

	/**
	 * Uses the absolute difference, so the result is at least 1 even when the corners are
	 * reversed; getRowSpan and getColumnSpan keep the sign.
	 */
	public int getHeight() {
		return Math.abs(mTo.getRow() - mFrom.getRow()) + 1;
	}

	public int getWidth() {
		return Math.abs(mTo.getColumn() - mFrom.getColumn()) + 1;
	}

	public synchronized String getRangeName() {
		CellRange from = new CellRange(mFrom.getRow(), mFrom.getColumn());
		CellRange to = new CellRange(mTo.getRow(), mTo.getColumn());
		return from.getRangeName() + ":" + to.getRangeName();
	}

	public int getColumnSpan() {
		return this.getRight() - this.getLeft() + 1;
	}

	public int getRowSpan() {
		return this.getBottom() - this.getTop() + 1;
	}

	public void setLeft(int idx) {
		mFrom.setColumn(idx);
	}

	public void setTop(int idx) {
		mFrom.setRow(idx);
	}

	public void setRight(int idx) {
		mTo.setColumn(idx);
	}

	public void setBottom(int idx) {
		mTo.setRow(idx);
	}

	/**
	 * A coordinate of 0 marks a block erased by RemoveRows or RemoveColumns, so any zero
	 * coordinate counts as empty.
	 */
	public synchronized boolean IsEmpty() {
		return mTo.getColumn() == 0 || mFrom.getColumn() == 0
				|| mTo.getRow() == 0 || mFrom.getRow() == 0;
	}

	/**
	 * True only when both from-coordinates are zero.
	 */
	public synchronized boolean IsFromEmpty() {
		return mFrom.getColumn() == 0 && mFrom.getRow() == 0;
	}

	public synchronized boolean IsNotEmpty() {
		return mTo.getColumn() > 0 && mFrom.getColumn() > 0
				&& mTo.getRow() > 0 && mFrom.getRow() > 0;
	}

	public boolean IsSingleCell() {
		return this.getWidth() == 1 && this.getHeight() == 1;
	}

	/**
	 * Only the top-left corner is compared with the single cell parsed from rng.
	 */
	public boolean IsFirstRange(String rng) {
		CellRange tmpCell = new CellRange(rng);
		boolean isFirst = false;
		if (this.getFromPoint().getRow() == tmpCell.getRow()
				&& this.getFromPoint().getColumn() == tmpCell.getColumn()) {
			isFirst = true;
		}
		tmpCell = null;
		return isFirst;
	}

	/**
	 * Inclusive bounds that assume from is not after to; for example, B2:D5 contains C4 but not
	 * E4.
	 */
	public boolean IsContainRange(String rng) {
		CellRange tmpCell = new CellRange(rng);
		boolean isContain = false;
		if (this.getFromPoint().getRow() <= tmpCell.getRow()
				&& this.getToPoint().getRow() >= tmpCell.getRow()
				&& this.getFromPoint().getColumn() <= tmpCell.getColumn()
				&& this.getToPoint().getColumn() >= tmpCell.getColumn()) {
			isContain = true;
		}
		tmpCell = null;
		return isContain;
	}

	/**
	 * Adjusts the block for deleting columns begin..end inclusive. For example, deleting columns
	 * 2-3 (cnt 2) shifts a block at columns 5-8 to columns 3-6.
	 */
	public void RemoveColumns(int begin, int end) {
		int cnt = end - begin + 1;
		if (end < mFrom.getColumn()) {
			// ..... from to ......
			mFrom.setColumn(mFrom.getColumn() - cnt);
			mTo.setColumn(mTo.getColumn() - cnt);
		} else if (begin > mTo.getColumn()) {
			// .... to ..... begin .... case
			return;
		} else {
			// The whole block lies inside the deleted span, so both columns become 0, which
			// IsEmpty then reports.
			if (mFrom.getColumn() >= begin && mTo.getColumn() <= end) {
				// begin ... from to ......end case
				mTo.setColumn(0);
				mFrom.setColumn(0);
			} else if (mFrom.getColumn() <= begin && mTo.getColumn() >= end) {
				// from ..[ begin...end] ... to ..
				mTo.setColumn(mTo.getColumn() - cnt);
			} else if (begin <= mFrom.getColumn() && end >= mFrom.getColumn()
					&& end <= mTo.getColumn()) {
				// [begin ... from ...end] ... to ...
				// The from column moves to begin and the to column is pulled back by the full
				// deleted count.
				mFrom.setColumn(begin);
				mTo.setColumn(mTo.getColumn() - cnt);
			} else if (begin > mFrom.getColumn() && begin <= mTo.getColumn()) {
				// from ... [begin ... to ...end ] case
				int shiftCnt = mTo.getColumn() - begin + 1;
				mTo.setColumn(mTo.getColumn() - shiftCnt);
			}
		}
	}

	/**
	 * Same case analysis as RemoveColumns, applied to rows. For example, deleting rows 6-7 from a
	 * block at rows 5-8 leaves rows 5-6.
	 */
	public void RemoveRows(int begin, int end) {
		int cnt = end - begin + 1;
		if (end < mFrom.getRow()) {
			// ..... from to ......
			mFrom.setRow(mFrom.getRow() - cnt);
			mTo.setRow(mTo.getRow() - cnt);
		} else if (begin > mTo.getRow()) {
			// .... to ..... begin .... case
			return;
		} else {
			if (mFrom.getRow() >= begin && mTo.getRow() <= end) {
				// begin ... from to ......end case
				mTo.setRow(0);
				mFrom.setRow(0);
			} else if (mFrom.getRow() <= begin && mTo.getRow() >= end) {
				// from ..[ begin...end] ... to ..
				mTo.setRow(mTo.getRow() - cnt);
			} else if (begin <= mFrom.getRow() && end >= mFrom.getRow()
					&& end <= mTo.getRow()) {
				// [begin ... from ...end] ... to ...
				mFrom.setRow(begin);
				mTo.setRow(mTo.getRow() - cnt);
			} else if (begin > mFrom.getRow() && begin <= mTo.getRow()) {
				// from ... [begin ... to ...end ] case
				int shiftCnt = mTo.getRow() - begin + 1;
				mTo.setRow(mTo.getRow() - shiftCnt);
			}
		}
	}

	/**
	 * Rows inserted at or above the top shift the whole block down. An insert strictly inside a
	 * block more than one row tall grows it. For example, with rows 5-8, inserting 3 rows at 6
	 * gives rows 5-11.
	 */
	public void InsertRows(int index, int count) {
		if (index > mTo.getRow()) {
			return;
		} else if (index <= mFrom.getRow()) {

			mFrom.setRow(mFrom.getRow() + count);
			mTo.setRow(mTo.getRow() + count);
		} else if (index >= mFrom.getRow() && index <= mTo.getRow()
				&& this.getHeight() > 1) {
			// case: mFrom---index --- mTo range height >1
			// other cases: range height==1, just used shift location. No need
			// extend range.

			mTo.setRow(mTo.getRow() + count);
		}
	}

	/**
	 * Mirrors InsertRows for columns. For example, with columns 2-4, inserting 2 columns at 1
	 * gives columns 4-6.
	 */
	public void InsertColumns(int index, int count) {
		if (index > mTo.getColumn()) {
			return;
		} else if (index <= mFrom.getColumn()) {
			mFrom.setColumn(mFrom.getColumn() + count);
			mTo.setColumn(mTo.getColumn() + count);
		} else if (index >= mFrom.getColumn() && index <= mTo.getColumn()
				&& this.getWidth() > 1) {
			// case: mFrom---index --- mTo

			mTo.setColumn(mTo.getColumn() + count);
		}
	}

	public boolean IsContainRange(int row, int col) {
		boolean isContain = false;
		if (this.getFromPoint().getRow() <= row
				&& this.getToPoint().getRow() >= row
				&& this.getFromPoint().getColumn() <= col
				&& this.getToPoint().getColumn() >= col) {
			isContain = true;
		}
		return isContain;
	}

	/**
	 * Only the bottom-right corner is compared with the single cell parsed from rng.
	 */
	public boolean IsLastRange(String rng) {
		boolean isLast = false;

		CellRange tmpCell = new CellRange(rng);
		if (this.getToPoint().getRow() == tmpCell.getRow()
				&& this.getToPoint().getColumn() == tmpCell.getColumn()) {
			isLast = true;
		}
		return isLast;
	}

	public boolean IsContainRow(int rIdx) {
		return this.getFromPoint().getRow() <= rIdx
				&& this.getToPoint().getRow() >= rIdx;
	}

	public boolean IsContainColumn(int cIdx) {
		return this.getFromPoint().getColumn() <= cIdx
				&& this.getToPoint().getColumn() >= cIdx;
	}

	public int getRowMergeStartRangeIndex() {
		return this.getFromPoint().getRow();
	}

	public int getRowMergeEndRangeIndex() {
		return this.getToPoint().getRow();
	}

	public int getColMergeStartRangeIndex() {
		return this.getFromPoint().getColumn();
	}

	public int getColMergeEndRangeIndex() {
		return this.getToPoint().getColumn();
	}

	/**
	 * The from indices drop by one to become zero-based. The to indices are written unchanged,
	 * which as zero-based values point at the next row and column, so the anchor covers the whole
	 * last cell. For example, B2:C3 gives from col 1, row 1 and to col 3, row 3.
	 */
	public void Write(ExcelWriter writer) throws IOException {
		writer.write("<xdr:from>");
		writer.write("<xdr:col>" + (mFrom.getColumn() - 1) + "</xdr:col>");
		writer.write("<xdr:colOff>0</xdr:colOff>");
		writer.write("<xdr:row>" + (mFrom.getRow() - 1) + "</xdr:row>");
		writer.write("<xdr:rowOff>0</xdr:rowOff>");
		writer.write("</xdr:from>");

		writer.write("<xdr:to>");
		writer.write("<xdr:col>" + mTo.getColumn() + "</xdr:col>");
		writer.write("<xdr:colOff>0</xdr:colOff>");
		writer.write("<xdr:row>" + mTo.getRow() + "</xdr:row>");
		writer.write("<xdr:rowOff>0</xdr:rowOff>");
		writer.write("</xdr:to>");
	}

	/**
	 * In the single-cell case, both corners sit on the same zero-based cell and the object's size
	 * becomes the to offsets. For example, a 100 by 50 object gives a colOff of 952500 and a
	 * rowOff of 476250.
	 */
	public void Write(ExcelWriter writer, DrawingObject dObj)
			throws IOException {
		// 如果FromPoint,ToPoint是同一个点,即这个Range范围内只放了一个对象
		// 需要把这个对象的宽高乘以9525,转换成EMU数值来重新定义Range的to点
		if (mFrom.getRow() == mTo.getRow()
				&& mFrom.getColumn() == mTo.getColumn()) {
			writer.write("<xdr:from>");
			writer.write("<xdr:col>" + (mFrom.getColumn() - 1) + "</xdr:col>");
			writer.write("<xdr:colOff>0</xdr:colOff>");
			writer.write("<xdr:row>" + (mFrom.getRow() - 1) + "</xdr:row>");
			writer.write("<xdr:rowOff>0</xdr:rowOff>");
			writer.write("</xdr:from>");

			writer.write("<xdr:to>");
			writer.write("<xdr:col>" + (mTo.getColumn() - 1) + "</xdr:col>");
			writer.write("<xdr:colOff>" + dObj.getWidth() * 9525
					+ "</xdr:colOff>");
			writer.write("<xdr:row>" + (mTo.getRow() - 1) + "</xdr:row>");
			writer.write("<xdr:rowOff>" + dObj.getHeight() * 9525
					+ "</xdr:rowOff>");
			writer.write("</xdr:to>");

		} else {
			writer.write("<xdr:from>");
			writer.write("<xdr:col>" + (mFrom.getColumn() - 1) + "</xdr:col>");
			writer.write("<xdr:colOff>0</xdr:colOff>");
			writer.write("<xdr:row>" + (mFrom.getRow() - 1) + "</xdr:row>");
			writer.write("<xdr:rowOff>0</xdr:rowOff>");
			writer.write("</xdr:from>");

			writer.write("<xdr:to>");
			writer.write("<xdr:col>" + (mTo.getColumn()) + "</xdr:col>");
			writer.write("<xdr:colOff>0</xdr:colOff>");
			writer.write("<xdr:row>" + (mTo.getRow()) + "</xdr:row>");
			writer.write("<xdr:rowOff>0</xdr:rowOff>");
			writer.write("</xdr:to>");
		}
	}

	/**
	 * Joins the A1-style names of the two corners, which need not match Key after the corners have
	 * moved.
	 */
	@Override
	public String toString() {
		return mFrom.toString() + ":" + mTo.toString();
	}
}
