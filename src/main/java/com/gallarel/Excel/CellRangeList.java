/*
 * Keeps a worksheet's cells in two linked collections: a list that fixes output order and a
 * TreeMap keyed by range name for lookups. Lookups by row/column or address return the stored cell
 * or create and register a new one with a valid address. Inserting or removing rows and columns
 * shifts cell coordinates and asks FunctionParsor to offset each formula. The map is then rebuilt
 * from the list, because shifted cells have new names. Write emits the sheetData XML row by row,
 * plus placeholder rows for custom heights, and WriteConditonalFormatting emits data-bar rules.
 * After Dispose both collections are null, so no other method may be called.
 */
package com.gallarel.Excel;

import com.gallarel.Data.DataException;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FunctionParsor;
import com.gallarel.Excel.Formula.ParseException;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Style.CellStyle;
import com.gallarel.Excel.Style.Color;
import com.gallarel.Excel.Writer.ExcelWriter;
import com.gallarel.script.IDisposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * 单元格RangeList集合
 */
public class CellRangeList implements IDisposable {
	/**
	 * The worksheet is only used to reach its workbook, which is needed for formula offsetting,
	 * style registration, shared strings and cancellation checks.
	 */
	public CellRangeList(WorkSheet ws)
	{
		mWorkSheet = ws;
	}

	/**
	 * Returns the live list field itself, so adding cells through it skips mDictionary and they
	 * will not be found by name lookups.
	 */
	public ArrayList<CellRange> getRangeList() {
		return mList;
	}

	/**
	 * 删除列处理
	 * 1. 首先遍历所有Cell(size->0)
	 * 2. 步骤1. 在beginCol和endCol范围内的，移除该cell。
	 * 3. 步骤1.column > endCol 列索引进行顺序前移整理，从endCol到column依次前移整个删除跨越的列数即可
	 * 4. 同步处理所有需要处理的公式
	 *
	 * @param beginCol 起始列
	 * @param endCol   结束列 包含该列
	 */
	public void RemoveColumns(int beginCol, int endCol) throws ParseException, ReferenceException {
		//先去掉删除的列值
		int cnt = endCol - beginCol + 1;
		FunctionParsor parsor = FunctionParsor.Instance();
		// Walks from the end so that remove(x) only shifts entries already visited. Example:
		// removing columns 3..4 gives cnt 2, so a cell in column 6 moves to column 4.
		for (int x = mList.size() - 1; x >= 0; x--) {
			CellRange rng = mList.get(x);
			if (rng.getColumn() >= beginCol && rng.getColumn() <= endCol) {
				mList.remove(x);
			} else {
				if (rng.getColumn() > endCol) {
					rng.setColumn(rng.getColumn() - cnt);
				}
				//开始移动公式
				if (!Utility.IsNullOrEmpty(rng.getFormula())) {
					// Runs for every surviving cell with a formula, including cells left of the
					// removed range, because their references may point into or past it; this
					// differs from the row version only in the column flag.
					parsor.OffsetAddressFormula(this.mWorkSheet.getWorkBook(), rng, false, true, beginCol, endCol);
				}
			}
		}
		//重建cellRangeMapping表
		this.mDictionary.clear();
		for (CellRange range : this.mList) {
			if (range.IsValidateAddress()) {
				this.mDictionary.put(range.getRangeName(), range);
			}
		}
	}

	/**
	 * 删除行处理
	 * 1. 首先遍历所有Cell(size->0)
	 * 2. 步骤1. 在beginRow和endRow范围内的，移除该cell。
	 * 3. 步骤1.row > endRow 行索引进行顺序前移整理，从endRow到row依次前移整个删除跨越的行数即可
	 * 4. 同步处理所有需要处理的公式
	 *
	 * @param beginRow 起始行
	 * @param endRow   结束行 包含该行
	 */
	public void RemoveRows(int beginRow, int endRow) throws ParseException, ReferenceException {
		//先去掉删除的行值
		int cnt = endRow - beginRow + 1;
		FunctionParsor parsor = FunctionParsor.Instance();
		// Same scheme as RemoveColumns. Example: removing rows 2..3 gives cnt 2, so a cell in row
		// 7 becomes row 5 and cells in rows 2 and 3 are dropped.
		for (int x = mList.size() - 1; x >= 0; x--) {
			CellRange rng = mList.get(x);
			if (rng.getRow() >= beginRow && rng.getRow() <= endRow) {
				mList.remove(x);
			} else {
				if (rng.getRow() > endRow) {
					rng.setRow(rng.getRow() - cnt);
				}
				//开始移动公式
				if (!Utility.IsNullOrEmpty(rng.getFormula())) {
					parsor.OffsetAddressFormula(this.mWorkSheet.getWorkBook(), rng, false, false, beginRow, endRow);
				}
			}
		}
		//重建cellRangeMapping表
		this.mDictionary.clear();
		for (CellRange range : this.mList) {
			if (range.IsValidateAddress()) {
				this.mDictionary.put(range.getRangeName(), range);
			}
		}
	}

	/**
	 * 插入行的处理
	 * 1. 获取到当前worksheet的,插入行的情况
	 * 2. 同步处理公式中将该行列偏移
	 * 3. 克隆指定行格式复制到插入行中
	 *
	 * @param beginRow 起始行
	 * @param count    插入行数
	 */
	public void InsertRows(final int beginRow, final int count) throws ParseException, ReferenceException {
		ArrayList<CellRange> copyCells = new ArrayList<CellRange>();
		FunctionParsor parsor = FunctionParsor.Instance();
		// Cells on beginRow are remembered as templates and pushed down with all rows below.
		// Example: beginRow 5, count 2 moves row 5 to row 7 and row 9 to row 11, and later creates
		// new cells in rows 5 and 6 for every column the old row 5 had.
		for (CellRange rng : mList) {
			if (rng.getRow() == beginRow) {
				copyCells.add(rng);
				rng.setRow(rng.getRow() + count);
			} else if (rng.getRow() > beginRow) {
				rng.setRow(rng.getRow() + count);
			}
			//开始移动公式
			if (!Utility.IsNullOrEmpty(rng.getFormula())) {
				// The last inserted index is beginRow + count - 1, for example 6 when inserting 2
				// rows at row 5.
				parsor.OffsetAddressFormula(this.mWorkSheet.getWorkBook(), rng, true, false, beginRow, beginRow + count - 1);
			}
		}
		//处理新插入的cell，且克隆插入行的第一行的格式到当前cell上
		for (int i = 0; i < count; i++) {
			for (CellRange rng : copyCells) {
				CellRange nCell = new CellRange(beginRow + i, rng.getColumn());
				nCell.setCellStyle(rng.getCellStyle());
				this.mList.add(nCell);
			}
		}
		//重建cellRangeMapping表
		this.mDictionary.clear();
		for (CellRange range : this.mList) {
			if (range.IsValidateAddress()) {
				this.mDictionary.put(range.getRangeName(), range);
			}
		}
	}

	/**
	 * 插入列的处理
	 * 1. 获取到当前worksheet的,插入列的情况
	 * 2. 同步处理公式中将该行列偏移
	 * 3. 克隆指定列格式复制到插入列中
	 *
	 * @param beginCol 起始列
	 * @param count    插入列数
	 */
	public void InsertColumns(final int beginCol, final int count) throws ParseException, ReferenceException {

		FunctionParsor parsor = FunctionParsor.Instance();

		ArrayList<CellRange> copyCells = new ArrayList<CellRange>();
		// Column counterpart of InsertRows: cells in beginCol are templates and shift right with
		// every later column, and the new cells fill columns beginCol to beginCol + count - 1 in
		// each template's row.
		for (CellRange rng : mList) {
			if (rng.getColumn() == beginCol) {
				copyCells.add(rng);
				rng.setColumn(rng.getColumn() + count);
			} else if (rng.getColumn() > beginCol) {
				rng.setColumn(rng.getColumn() + count);
			}
			//开始移动公式
			if (!Utility.IsNullOrEmpty(rng.getFormula())) {
				parsor.OffsetAddressFormula(this.mWorkSheet.getWorkBook(), rng, true, true, beginCol, beginCol + count - 1);
			}
		}
		//处理新插入的cell，且克隆插入列的第一列的格式到当前cell上
		for (int i = 0; i < count; i++) {
			for (CellRange rng : copyCells) {
				CellRange nCell = new CellRange(rng.getRow(), beginCol + i);
				nCell.setCellStyle(rng.getCellStyle());
				this.mList.add(nCell);
			}
		}
		//重建cellRangeMapping表
		this.mDictionary.clear();
		for (CellRange range : this.mList) {
			if (range.IsValidateAddress()) {
				this.mDictionary.put(range.getRangeName(), range);
			}
		}
	}

	/**
	 * The list is the source of order for sorting and output, and mDictionary indexes the same
	 * objects by range name. The getRange variants keep both in step, while addCellRange fills
	 * only the list.
	 */
	private ArrayList<CellRange> mList = new ArrayList<CellRange>(10000);
	private TreeMap<String, CellRange> mDictionary = new TreeMap<String, CellRange>();
	private WorkSheet mWorkSheet;

	/**
	 * Sorts mList in place by CellRange's natural order, which also changes the order that Write
	 * and getRightBottomRange later see. Zero or one cell yields "A1".
	 */
	public String getSheetDimensionRageName() {
		if (mList.size() <= 1) {
			return "A1";
		}
		Collections.sort(mList);
		return mList.get(0).getRangeName() + ":" + mList.get(mList.size() - 1).getRangeName();
	}

	/**
	 * Gives the last list entry, which is the bottom-right cell only after
	 * getSheetDimensionRageName has sorted the list; on an empty list get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	public CellRange getRightBottomRange() {
		return mList.get(mList.size() - 1);
	}

	/**
	 * Get-or-create lookup. A cell with an invalid address is returned but not stored, so every
	 * such call yields a new detached object.
	 */
	public CellRange getRange(final int row, final int column) {
		String rngName = CellRange.getRangeAddress(row, column);
		if (mDictionary.containsKey(rngName)) {
			return mDictionary.get(rngName);
		} else {
			CellRange range = new CellRange(row, column);
			if (range.IsValidateAddress()) {
				mList.add(range);
				mDictionary.put(range.getRangeName(), range);
			}
			return range;
		}
	}

	/**
	 * 判断该Range下的rng是否存在
	 *
	 * @param row    行
	 * @param column 列
	 * @return 存在则返回该单元格，否则返回null
	 */
	public CellRange getHasRange(final int row, final int column) {
		// Lookup only: unlike getRange, a missing cell is never created.
		String rngName = CellRange.getRangeAddress(row, column);
		if (mDictionary.containsKey(rngName)) {
			return mDictionary.get(rngName);
		} else {
			return null;
		}
	}

	public CellRange getHasRange(String rngName) {
		if (mDictionary.containsKey(rngName)) {
			return mDictionary.get(rngName);
		} else {
			return null;
		}
	}

	/**
	 * Adds the other sheet's CellRange objects themselves, skipping invalid addresses and names
	 * already present, and returns the largest row among the added cells, with a floor of 1.
	 * Example: adding cells in rows 3 and 8 returns 8, and adding none returns 1.
	 */
	public int CopyRangeFromWorkSheet(WorkSheet ws) {
		int rowIndex = 1;
		Iterator<CellRange> ranges = ws.getRanges().getRangeList().iterator();
		while (ranges.hasNext()) {
			CellRange item = ranges.next();
			if (item.IsValidateAddress()) {
				if (!mDictionary.containsKey(item.getRangeName())) {
					mList.add(item);
					mDictionary.put(item.getRangeName(), item);
					rowIndex = Math.max(item.getRow(), rowIndex);
				}
			}
		}
		return rowIndex;
	}

	/**
	 * A temporary CellRange is built only to compute the name; nothing is created or stored.
	 */
	public CellRange getRange2(final int row, final int column) {
		CellRange range = new CellRange(row, column);
		if (mDictionary.containsKey(range.getRangeName())) {
			return mDictionary.get(range.getRangeName());
		} else {
			return null;
		}
	}


	/**
	 * Rejects row below 1 or column below 0 with null. Control type 11 selects SingleBar and every
	 * other value selects Text. If the cell already exists, it is returned unchanged and the
	 * requested type and color are ignored.
	 */
	public CellRange getRange(final int row, final int column, final int controlType, final String color) {
		if (row < 1 || column < 0) {
			return null;
		}
		CellRange.enCellControlType cType = CellRange.enCellControlType.Text;
		if (controlType == 11) {
			cType = CellRange.enCellControlType.SingleBar;
		}
		CellRange range = new CellRange(row, column, cType, color);

		if (mDictionary.containsKey(range.getRangeName())) {
			return mDictionary.get(range.getRangeName());
		} else {
			if (range.IsValidateAddress()) {
				mList.add(range);
				mDictionary.put(range.getRangeName(), range);
				return range;
			} else {
				return null;
			}
		}
	}


	/**
	 * Builds a throwaway CellRange only to derive the key.
	 */
	public boolean HasRange(final int row, final int column) {
		CellRange range = new CellRange(row, column);
		return mDictionary.containsKey(range.getRangeName());
	}

	public boolean HasRange(String rangeName) {
		return mDictionary.containsKey(rangeName);
	}

	/**
	 * 获取指定行号的单元格集合
	 *
	 * @param row 行号
	 * @return 指定行的单元格集合
	 */
	public ArrayList<CellRange> getRowCellList(int row) {
		// Linear scan in list order, so the order of the result follows insertion or the last
		// sort, not the column.
		ArrayList<CellRange> ranges = new ArrayList<CellRange>();
		for (CellRange range : mList) {
			if (range.getRow() == row) {
				ranges.add(range);
			}
		}
		return ranges;
	}

	/**
	 * 获取指定列号的单元格集合
	 *
	 * @param col 列号
	 * @return 指定列的单元格集合
	 */
	public ArrayList<CellRange> getColumnCellList(int col) {
		ArrayList<CellRange> ranges = new ArrayList<CellRange>();
		for (CellRange range : mList) {
			if (range.getColumn() == col) {
				ranges.add(range);
			}
		}
		return ranges;
	}

	/**
	 * 获取CellRange
	 *
	 * @param rangeAddress 地址
	 * @return CellRange，地址无效时返回null
	 */
	public CellRange getRange(String rangeAddress) {
		// The address is parsed by CellRange; an unparsable or invalid address returns null and
		// stores nothing.
		CellRange range = new CellRange(rangeAddress);
		if (mDictionary.containsKey(range.getRangeName())) {
			return mDictionary.get(range.getRangeName());
		} else {
			if (range.IsValidateAddress()) {
				mList.add(range);
				mDictionary.put(range.getRangeName(), range);
				return range;
			} else {
				return null;
			}
		}
	}

	/**
	 * 是否存在在该名称的range
	 *
	 * @param cellRange 单元格
	 * @return 是否存在
	 */
	public boolean ContainRange(CellRange cellRange) {
		return mDictionary.containsKey(cellRange.getRangeName());
	}

	public ArrayList<CellRange> getRanges(final String rangeName) {
		ArrayList<CellRange> result = new ArrayList<>();
		// A colon at index 0 does not count as a range, so such text takes the single-address
		// path. For "A1:B2" the loops yield A1, B1, A2, B2 in row-major order. Every missing cell
		// in the rectangle is created by getRange, and if the start lies after the end, nothing is
		// returned.
		if (rangeName.indexOf(":") > 0) {
			String[] cols = rangeName.split(":");
			if (cols.length != 2) {
				return null;
			} else {
				CellRange from = new CellRange(cols[0]);
				CellRange to = new CellRange(cols[1]);
				for (int r = from.getRow(), R = to.getRow(); r <= R; r++) {
					for (int c = from.getColumn(), C = to.getColumn(); c <= C; c++) {
						CellRange rng = this.getRange(r, c);
						if (rng != null) {
							result.add(rng);
						}
					}
				}
			}
			return result;
		} else {
			CellRange rng = this.getRange(rangeName);
			if (rng != null) {
				result.add(rng);
			}
			return result;
		}
	}

	/**
	 * Bounds are inclusive, and as with the string form every missing cell in the rectangle is
	 * created and stored.
	 */
	public ArrayList<CellRange> getRanges(final int beginRow, final int beginCol, final int endRow, final int endCol) {
		ArrayList<CellRange> result = new ArrayList<CellRange>();
		for (int r = beginRow; r <= endRow; r++) {
			for (int c = beginCol; c <= endCol; c++) {
				CellRange rng = this.getRange(r, c);
				if (rng != null) {
					result.add(rng);
				}
			}
		}
		return result;
	}

	/**
	 * Adds to the list only. The cell becomes visible to name lookups only after an insert or
	 * remove rebuilds mDictionary.
	 */
	public void addCellRange(CellRange cellRange) {
		mList.add(cellRange);
	}

	/**
	 * 写出sheetData节点
	 *
	 * @param writer writer
	 * @throws IOException
	 * @throws DataException
	 */
	public void Write(ExcelWriter writer, TreeMap<Integer, Double> rowHeightMapping, double sheetDefaultHeight) throws IOException, DataException {
		// Each list entry is expanded through its iteratorCellRange, and the yielded cells are
		// grouped while their row number stays the same. A row is flushed whenever the number
		// changes, so the cells of one row must be adjacent in the list, for example after
		// sorting.
		writer.write("<sheetData>");
		if (mList.size() > 0) {
			Vector<CellRange> rows = new Vector<CellRange>();
			int rowIndex = -1;
			int beforeRow = 0;
			for (CellRange rng : mList) {
				Iterator<CellRange> iterator = rng.iteratorCellRange();
				while (iterator.hasNext()) {
					rng = iterator.next();
					if (rowIndex < 0) {
						rowIndex = rng.getRow();
					}
					if (rowIndex == rng.getRow()) {
						rows.add(rng);
					} else {
						// Before each row, custom-height rows strictly between the previous
						// written row and this one are written as empty rows. Example: with cells
						// in rows 1 and 4 and heights set for rows 2 and 6, row 2 is written here
						// and row 6 later by writeAfterRows.
						writeBeforeRows(writer, beforeRow, rowIndex, rowHeightMapping, sheetDefaultHeight);
						writeRow(writer, rows, rowIndex, rowHeightMapping, sheetDefaultHeight);
						beforeRow = rowIndex;
						rows.clear();
						rows.add(rng);
						rowIndex = rng.getRow();
					}
				}
			}
			//写最后一行的写行号之前 写空行
			writeBeforeRows(writer, beforeRow, rowIndex, rowHeightMapping, sheetDefaultHeight);
			writeRow(writer, rows, rowIndex, rowHeightMapping, sheetDefaultHeight);
			writeAfterRows(writer, rowIndex, rowHeightMapping, sheetDefaultHeight);
			rows.clear();
		}
		writer.write("</sheetData>");
	}

	/**
	 * 写空行
	 *
	 * @param writer        writer
	 * @param beforeRow     上一行行号
	 * @param rowIndex      当前行号
	 * @param rowHeightList rowHeightList
	 * @param defaultHeight defaultHeight
	 * @throws IOException
	 * @throws DataException
	 */
	private void writeBeforeRows(ExcelWriter writer, int beforeRow, int rowIndex, TreeMap<Integer, Double> rowHeightList, double defaultHeight) throws IOException, DataException {
		// Every row index divisible by 100 logs progress and lets the workbook check for
		// cancellation during long writes.
		if (rowIndex % 100 == 0) {
			LogManager.Debug("CellRangeList.WriteRows:" + rowIndex);
			this.mWorkSheet.getWorkBook().CheckCanceled();
		}
		Set<Integer> keys = rowHeightList.keySet();
		Vector<Integer> rowIndexList = new Vector<Integer>();
		for (Integer key : keys) {
			rowIndexList.add(key);
		}
		Collections.sort(rowIndexList);
		for (Integer key : rowIndexList) {
			// Only heights for rows strictly between beforeRow and rowIndex are written, so rows
			// that hold cells get their height from writeRow instead.
			if (rowIndex > key && key > beforeRow) {
				writer.write("<row r=\"" + key + "\" ht=\"" + Utility.getNumberToString(rowHeightList.get(key)) + "\" customHeight=\"1\" />");
			}
		}
	}

	private void writeAfterRows(ExcelWriter writer, int rowIndex, TreeMap<Integer, Double> rowHeightList, double defaultHeight) throws IOException {
		Set<Integer> keys = rowHeightList.keySet();
		Vector<Integer> rowIndexList = new Vector<Integer>();
		for (Integer key : keys) {
			rowIndexList.add(key);
		}
		Collections.sort(rowIndexList);
		for (Integer key : rowIndexList) {
			// Writes height-only rows for every custom height below the last row that holds cells.
			if (rowIndex < key) {
				writer.write("<row r=\"" + key + "\" ht=\"" + Utility.getNumberToString(rowHeightList.get(key)) + "\" customHeight=\"1\" />");
			}
		}
	}

	/**
	 * The spans attribute is taken from the first and last cells' columns, so the cells are
	 * assumed to be in column order. Height comes from the mapping, or else from defaultHeight if
	 * it is positive, or else is omitted (-1). Example: row 3 with mapping {3: 20.0} gets ht of 20
	 * with customHeight="1".
	 */
	private void writeRow(ExcelWriter writer, Vector<CellRange> subList, int rowIndex, TreeMap<Integer, Double> rowHeightList, double defaultHeight) throws IOException {
		boolean isContainEmpty = false;
		WorkBook wb = this.mWorkSheet.getWorkBook();
		if (subList.size() > 0) {
			int beginCol = subList.get(0).getColumn();
			int endCol = subList.get(subList.size() - 1).getColumn();
			double heightValue = -1;
			if (rowHeightList != null && rowHeightList.containsKey(rowIndex)) {
				heightValue = rowHeightList.get(rowIndex);
			} else if (defaultHeight > 0) {
				heightValue = defaultHeight;
			}
			// A row with a single column omits the spans attribute.
			if (beginCol == endCol) {
				if(heightValue >= 0)
				{
					writer.write("<row r=\"" + rowIndex + "\" ht=\"" + Utility.getNumberToString(heightValue) + "\" customHeight=\"1\">");
				}
				else
				{
					writer.write("<row r=\"" + rowIndex + "\">");
				}

			} else {
				if(heightValue >= 0)
				{
					writer.write("<row r=\"" + rowIndex + "\"  ht=\"" + Utility.getNumberToString(heightValue) + "\" customHeight=\"1\" spans=\"" + beginCol + ":" + endCol + "\">");
				}
				else
				{
					writer.write("<row r=\"" + rowIndex + "\" spans=\"" + beginCol + ":" + endCol + "\" >");
				}

			}
			for (CellRange subRng : subList) {
				CellStyle style = null;
				isContainEmpty = false;
				switch (subRng.getCellType()) {
					case String:
					case Boolean:
						String cellText = subRng.getRangeWriteValue();
						style = subRng.getCellStyle();
						writer.write("<c r=\"" + subRng.getRangeName() + "\" ");
						//首尾含空白或包含换行的文本使用共享字符串，其余使用内联字符串
						if(!Utility.StringEquals(cellText,cellText.trim())||cellText.indexOf('\n')>0){
							isContainEmpty =true;
							// Multi-line text gets an UnWrap style, while edge-whitespace and
							// plain text get Wrap. An existing style is cloned, changed, then
							// registered through CreateCellStyle, so the cell's own style object
							// is left as it was and the registered style's index is written.
							if(cellText.indexOf('\n')>0){
								if (style == null) {
									//单独的样式 左边 居中 不换行
									style = wb.CreateCellStyle("", "", "", "", CellStyle.enHorizontal.Left, CellStyle.enVertical.Center, CellStyle.enWrapText.UnWrap);
								}
								else{
									style = style.Clone();
									style.WrapText = CellStyle.enWrapText.UnWrap;
									style = wb.CreateCellStyle(style);
								}
							}
							else{
								if (style == null) {
									//单独的样式 左边 居中 换行
									style = wb.CreateCellStyle("", "", "", "", CellStyle.enHorizontal.Left, CellStyle.enVertical.Center, CellStyle.enWrapText.Wrap);
								}
								else{
									style = style.Clone();
									style.WrapText = CellStyle.enWrapText.Wrap;
									style = wb.CreateCellStyle(style);
								}
							}

						}else{
							isContainEmpty =false;
							if (style == null) {
								//单独的样式 左边 居中 换行
								style = wb.CreateCellStyle("", "", "", "", CellStyle.enHorizontal.Left, CellStyle.enVertical.Center, CellStyle.enWrapText.Wrap);
							}
							else{
								style = style.Clone();
								style.WrapText = CellStyle.enWrapText.Wrap;
								style = wb.CreateCellStyle(style);
							}
						}

						if (style != null) {
							writer.write("s=\"" + style.getIndex() + "\" ");
						}
						if(isContainEmpty)
						{
							writer.write("t=\"s\">");
						}else{
							writer.write("t=\"inlineStr\">");
						}

						// For text and boolean cells the formula carries ca="1", unlike the number
						// and default branches.
						if (!Utility.IsNullOrEmpty(subRng.getFormula())) {
							writer.write("<f ca=\"1\">" + ExcelWriter.getNodeText(subRng.getWriteFormula()) + "</f>");
						}
						if(isContainEmpty)
						{
							//共享模式
							SharedString sharedString = wb.getSharedString(cellText);
							writer.write("<v>" + sharedString.getIndex() + "</v>");
						}
						else{
							//内联模式

							writer.write("<is><t>" + ExcelWriter.getNodeText(cellText) + "</t></is>");
						}
						writer.write("</c>");
						break;
					// Number and date cells write getRangeWriteValue unchanged as the value and
					// keep their own style.
					case Number:
					case DateTime:
						writer.write("<c r=\"" + subRng.getRangeName() + "\" ");
						if (subRng.getCellStyle() != null) {
							writer.write("s=\"" + subRng.getCellStyle().getIndex() + "\" ");
						}
						writer.write(">");
						if (!Utility.IsNullOrEmpty(subRng.getFormula())) {
							writer.write("<f>" + ExcelWriter.getNodeText(subRng.getWriteFormula()) + "</f>");
						}
						writer.write("<v>" + subRng.getRangeWriteValue() + "</v>");
						writer.write("</c>");
						break;
					// Other cell types write only a formula if there is one, otherwise an empty
					// self-closing cell that keeps its style index.
					default:
						if (!Utility.IsNullOrEmpty(subRng.getFormula())) {
							writer.write("<c r=\"" + subRng.getRangeName() + "\" ");
							if (subRng.getCellStyle() != null) {
								writer.write("s=\"" + subRng.getCellStyle().getIndex() + "\" ");
							}
							writer.write(">");
							writer.write("<f>" + ExcelWriter.getNodeText(subRng.getWriteFormula()) + "</f>");
							writer.write("</c>");
						} else {
							writer.write("<c r=\"" + subRng.getRangeName() + "\" ");
							if (subRng.getCellStyle() != null) {
								writer.write("s=\"" + subRng.getCellStyle().getIndex() + "\" ");
							}
							writer.write(" />");
						}
						break;
				}
			}
			writer.write("</row>");
		}
	}

	/**
	 * Only cells from iteratorCondition with control type SingleBar and a background color produce
	 * a rule. Each rule has priority 1 and a fixed numeric scale from 0 to 1, so values are read
	 * as fractions.
	 */
	public void WriteConditonalFormatting(ExcelWriter writer) throws IOException {
		for (CellRange rng : mList) {
			Iterator<CellRange> iterator = rng.iteratorCondition();
			while (iterator.hasNext()) {
				rng = iterator.next();
				if (rng.getCellControlType() == CellRange.enCellControlType.SingleBar) {
					Color bgColor = rng.getConditionBackgroundColor();
					if (bgColor != null) {
						writer.write("<conditionalFormatting sqref=\"" + rng.getRangeName() + "\">");
						writer.write("<cfRule type=\"dataBar\" priority=\"1\">");
						writer.write("<dataBar>");
						writer.write("<cfvo type=\"num\" val=\"0\"/>");
						writer.write("<cfvo type=\"num\" val=\"1\"/>");

						writer.write("<color rgb=\"" + bgColor.toString() + "\"/>");
						writer.write("</dataBar>");
						writer.write("</cfRule>");
						writer.write("</conditionalFormatting>");
					}
				}
			}
		}
	}

	@Override
	public void Dispose() {
		LogManager.Debug("CellRangeList.Dispose()");
		if (this.mList != null) {
			for (CellRange rng : this.mList) {
				rng.Dispose();
			}
			this.mList.clear();
			this.mList = null;
			this.mDictionary.clear();
			this.mDictionary = null;
		}
		this.mWorkSheet = null;
	}
}
