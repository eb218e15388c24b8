package com.gallarel.Excel;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Address.AddressTokenizer;
import com.gallarel.Excel.Drawing.RangeArea;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Style.CellStyle;
import com.gallarel.collection.KeyValueItem;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A reference made of one or more areas, such as "Sheet1!$A$1:$B$3,'My Sheet'!D5"; Key is the
 * name when it is a defined name. Whole columns ("B:D") and whole rows ("2:4") keep 0 for the
 * missing part, as FormulaRangeArea expects.
 */
public class NameRangeList extends KeyValueItem
{
	private Vector<RangeArea> mAreas = new Vector<RangeArea>();
	private String mRefersTo;

	/**
	 * Parses refersTo. An area without a sheet name gets the name of ws, or null when ws is null.
	 * A part that is not a cell, column or row reference throws ReferenceException.
	 */
	public NameRangeList(WorkBook wb, WorkSheet ws, String refersTo) throws ReferenceException
	{
		mRefersTo = refersTo;
		// An empty reference leaves no areas, so getFirstRageArea throws and the Contain checks
		// return false.
		if (Utility.IsNullOrEmpty(refersTo)) return;

		String defaultSheetName = (ws != null) ? ws.getName() : null;
		String sheetName = null;
		String from = null;
		String to = null;
		boolean isRange = false;
		AddressTokenizer tokens = new AddressTokenizer(refersTo);
		while (tokens.hasNext())
		{
			AddressTokenizer.AdressToken token = tokens.next();
			switch (token.getTokenType())
			{
				case WorkSheetName:
					sheetName = token.getText();
					break;
				case RangeSeparator:
					isRange = true;
					break;
				case AddressSeparator:
					// A comma ends the current area. The state is reset so a sheet name or start
					// cell does not carry into the next area.
					addArea(sheetName != null ? sheetName : defaultSheetName, from, to, isRange);
					sheetName = null;
					from = null;
					to = null;
					isRange = false;
					break;
				default:
					if (token.IsEmpty()) break;
					// The first cell text is the start and one text after ":" is the end. Any
					// other text throws, as in "A1 B2" or "A1:B2:C3".
					if (from == null && !isRange) from = token.getText();
					else if (from != null && isRange && to == null) to = token.getText();
					else throw new ReferenceException("Invalid reference[" + refersTo + "]");
					break;
			}
		}
		// The last area has no separator after it, so it is closed here.
		addArea(sheetName != null ? sheetName : defaultSheetName, from, to, isRange);
	}

	private void addArea(String sheetName, String from, String to, boolean isRange) throws ReferenceException
	{
		// Nothing between separators, as in "A1,,B2" or a trailing comma, adds no area. A lone ":"
		// or "A1:" throws below.
		if (from == null && !isRange) return;
		if (from == null || (isRange && to == null))
			throw new ReferenceException("Invalid reference[" + mRefersTo + "]");

		CellRange p1 = getPoint(from);
		CellRange p2 = (to != null) ? getPoint(to) : p1;
		// min/max order the corners, so "B3:A1" gives the same area as "A1:B3". Whole columns or
		// rows keep 0 on both sides of the missing part.
		RangeArea area = new RangeArea(Math.min(p1.getRow(), p2.getRow()), Math.min(p1.getColumn(), p2.getColumn()),
				Math.max(p1.getRow(), p2.getRow()), Math.max(p1.getColumn(), p2.getColumn()));
		area.WorkSheetName = sheetName;
		mAreas.add(area);
	}

	private CellRange getPoint(String address) throws ReferenceException
	{
		// 1 to 3 letters with an optional row number, or a row number alone. A row number never
		// starts with 0, so "A0" and "0" throw.
		if (!address.matches("[A-Za-z]{1,3}([1-9][0-9]*)?|[1-9][0-9]*"))
			throw new ReferenceException("Invalid reference[" + mRefersTo + "]");
		return new CellRange(address);
	}

	/**
	 * The first area; throws ReferenceException when the reference has none.
	 */
	public RangeArea getFirstRageArea() throws ReferenceException
	{
		if (mAreas.isEmpty()) throw new ReferenceException("Invalid reference[" + mRefersTo + "]");
		return mAreas.get(0);
	}

	/**
	 * True when an area holds the column; a whole-row area holds every column.
	 */
	public boolean IsContainColumn(int col)
	{
		for (RangeArea area : mAreas)
		{
			// Left and right both 0 mark a whole-row area such as "2:4".
			if ((area.getLeft() == 0 && area.getRight() == 0) || area.IsContainColumn(col)) return true;
		}
		return false;
	}

	/**
	 * True when an area holds the row; a whole-column area holds every row.
	 */
	public boolean IsContainRow(int row)
	{
		for (RangeArea area : mAreas)
		{
			// Top and bottom both 0 mark a whole-column area such as "B:D".
			if ((area.getTop() == 0 && area.getBottom() == 0) || area.IsContainRow(row)) return true;
		}
		return false;
	}

	/**
	 * Bit mask from the name: 1 columns resizable (_RESIZE_COLUMN_), 2 rows (_RESIZE_ROW_), 3 both
	 * (_RESIZE_AREA_), else 0.
	 */
	public int getResizeType()
	{
		if (Key == null) return 0;
		// The three prefixes do not overlap, so the order of the checks does not change the
		// result.
		if (Key.startsWith("_RESIZE_AREA_")) return 3;
		if (Key.startsWith("_RESIZE_ROW_")) return 2;
		if (Key.startsWith("_RESIZE_COLUMN_")) return 1;
		return 0;
	}

	/**
	 * Fits the columns and rows of the areas to their cell texts (the _AUTO_SIZE_ names). A column
	 * gets the widest line of its cells in characters, scaled by the cell's font size against the
	 * workbook's and plus one character of padding; a row gets its most lines times 1.5 times the
	 * font size in points (16.5 for one line of 11 pt). Full-width characters count two. Hidden
	 * (size 0) and percent-sized columns and rows are left alone, and so are cells merged across
	 * columns (for widths) or rows (for heights). An area without a sheet name applies to every
	 * sheet.
	 */
	public void setAutoSize(WorkBook wb)
	{
		for (RangeArea area : mAreas)
		{
			if (area.WorkSheetName == null)
			{
				for (WorkSheet ws : wb.getWorkSheets())
				{
					setAutoSize(wb, ws, area);
				}
			}
			else
			{
				WorkSheet ws = wb.getWorkSheet(area.WorkSheetName);
				if (ws != null) setAutoSize(wb, ws, area);
			}
		}
	}

	private void setAutoSize(WorkBook wb, WorkSheet ws, RangeArea area)
	{
		TreeMap<Integer, Double> widths = new TreeMap<Integer, Double>();
		TreeMap<Integer, Double> heights = new TreeMap<Integer, Double>();
		// A workbook without a default font size is measured as 11 pt.
		int defaultFontSize = (wb.DefaultFontSize > 0) ? wb.DefaultFontSize : 11;
		boolean allRows = area.getTop() == 0 && area.getBottom() == 0;
		boolean allColumns = area.getLeft() == 0 && area.getRight() == 0;

		for (CellRange rng : ws.getRanges().getRangeList())
		{
			// The cell must be inside the area on both axes. A 0..0 side of the area matches
			// everything.
			if (!(allRows || area.IsContainRow(rng.getRow())) || !(allColumns || area.IsContainColumn(rng.getColumn()))) continue;
			String text = rng.getJsonText().Text;
			if (Utility.IsNullOrEmpty(text)) continue;

			int fontSize = defaultFontSize;
			CellStyle style = rng.getCellStyle();
			if (style != null && style.Font != null && style.Font.getFontSize() > 0) fontSize = style.Font.getFontSize();
			// Splits on LF or CRLF. A lone CR does not start a new line.
			String[] lines = text.split("\r?\n");
			int chars = 0;
			for (String line : lines)
			{
				chars = Math.max(chars, getTextWidth(line));
			}

			// Only the first merged area that holds the cell is looked at.
			RangeArea merge = getMergeArea(ws, rng);
			if (merge == null || merge.getWidth() == 1)
				widths.merge(rng.getColumn(), chars * fontSize / (double) defaultFontSize + 1, Math::max);
			if (merge == null || merge.getHeight() == 1)
				heights.merge(rng.getRow(), lines.length * fontSize * 1.5, Math::max);
		}

		for (Map.Entry<Integer, Double> e : widths.entrySet())
		{
			ColumnList.Column col = ws.getColumns().getColumn(e.getKey());
			// A column without an entry is sized. One with width 0 (hidden) or a percent width
			// keeps its size.
			if (col != null && (col.getWidth() <= 0 || col.getWidthUnit() == ColumnList.eniGridSizeUnit.Percent)) continue;
			ws.setColumnWidth(e.getKey(), e.getValue());
		}
		for (Map.Entry<Integer, Double> e : heights.entrySet())
		{
			// Height 0 marks a hidden row.
			if (ws.getRowHeight(e.getKey()) == 0) continue;
			if (ws.RowHeightPercentList != null && ws.RowHeightPercentList.containsKey(e.getKey())) continue;
			ws.setRowHeight(e.getKey(), e.getValue());
		}
	}

	private static RangeArea getMergeArea(WorkSheet ws, CellRange rng)
	{
		Iterator<KeyValueItem> merges = ws.getMergeCell().getIterator();
		while (merges.hasNext())
		{
			RangeArea merge = (RangeArea) merges.next();
			if (merge.IsContainRange(rng.getRow(), rng.getColumn())) return merge;
		}
		return null;
	}

	private static int getTextWidth(String text)
	{
		int width = 0;
		for (int i = 0, len = text.length(); i < len; i++)
		{
			char c = text.charAt(i);
			// 0x1100..0x115F and everything from 0x2E80 up count as two characters wide.
			width += ((c >= 0x1100 && c <= 0x115F) || c >= 0x2E80) ? 2 : 1;
		}
		return width;
	}
}
