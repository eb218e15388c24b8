package com.gallarel.Excel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.gallarel.Data.CancelManager;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataRow;
import com.gallarel.Data.Packet;
import com.gallarel.Data.Utility;
import com.gallarel.Excel.Style.CellStyle;
import com.gallarel.collection.KeyValueCollection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * Writes a pivot of a grid control's data source into a worksheet (control Type -18). It reads the
 * JSON of DataGridWriter (Styles, Columns, ColumnHeader, DataSourceXML, Top/Middle/BottomDataSource)
 * plus RowFields, ColumnFields and ValueFields ({"Name", "Caption", "Function"}) and HeaderStyle (an
 * index in Styles). The fetched rows are aggregated instead of written; then the pivot header and
 * one row per distinct row-field value go out through DataGridWriter's row writer, with the
 * distinct column-field values across and each value field aggregated (Sum, Count, Avg, Min, Max)
 * in its cell.
 */
public class PivotGridWriter extends DataGridWriter
{
	/**
	 * The number after the prefix is the column's position in mColumns, so every value column gets
	 * its own key.
	 */
	private static final String VALUE_KEY_PREFIX = "#PIVOT_VALUE_";
	private JsonObject                  mPivotJson;
	private Vector<PivotField>          mRowFields;
	private Vector<PivotField>          mColumnFields;
	private Vector<PivotField>          mValueFields;
	// row-field values -> column-field values -> one cell per value field
	private HashMap<List<Object>, HashMap<List<Object>, PivotCell[]>> mCells;
	private HashSet<List<Object>>       mColumnKeys;
	private Vector<List<Object>>        mSortedColumnKeys;
	// the grid columns built from "Columns", looked up by field name for styles and combo labels
	private KeyValueCollection          mSourceColumns;
	// columns not defined in "Columns": written as numbers or text depending on each cell's value
	private Vector<GridColumn>          mAutoNumericColumns;
	private CellStyle                   mHeaderStyle;
	// false while the data source is fetched (rows are aggregated), true while the pivot is written
	private boolean                     mIsWritingPivot = false;

	public PivotGridWriter(WorkBook workBook, WorkSheet workSheet, JsonObject obj, Packet packet)
	{
		super(workBook, workSheet, obj, packet);
		mPivotJson = obj;
	}

	@Override
	public void Close()
	{
		super.Close();
		mPivotJson = null;
		mRowFields = null;
		mColumnFields = null;
		mValueFields = null;
		mCells = null;
		mColumnKeys = null;
		mSortedColumnKeys = null;
		mSourceColumns = null;
		mAutoNumericColumns = null;
		mHeaderStyle = null;
	}

	/**
	 * Runs DataGridWriter.Write, which writes the static ColumnHeader at `range` and fetches the data
	 * source into ReadFetch (aggregation only), then writes the pivot header and rows below it.
	 */
	@Override
	public void Write(String range) throws DataException
	{
		mRowFields = ReadFields("RowFields");
		mColumnFields = ReadFields("ColumnFields");
		mValueFields = ReadFields("ValueFields");
		// Without a value field no pivot cells could be built.
		if (mValueFields.isEmpty())
		{
			throw new DataException("Parameter [ValueFields] is Empty.");
		}
		mCells = new HashMap<List<Object>, HashMap<List<Object>, PivotCell[]>>();
		mColumnKeys = new HashSet<List<Object>>();
		// With false, every row that super.Write fetches reaches the ReadFetch override below and
		// is only aggregated.
		mIsWritingPivot = false;

		super.Write(range);

		int styleIndex = Utility.JsonToInteger(mPivotJson.get("HeaderStyle"), -1);
		// A missing or out-of-range HeaderStyle leaves the pivot header cells unstyled.
		if (mStyleList != null && styleIndex >= 0 && styleIndex < mStyleList.size())
		{
			mHeaderStyle = mStyleList.get(styleIndex);
		}
		Comparator<List<Object>> keyOrder = new Comparator<List<Object>>()
		{
			@Override
			public int compare(List<Object> o1, List<Object> o2)
			{
				return CompareKey(o1, o2);
			}
		};
		// Both key lists use the same order, so equal column-field prefixes sit next to each other
		// for the header merges.
		Vector<List<Object>> rowKeys = new Vector<List<Object>>(mCells.keySet());
		Collections.sort(rowKeys, keyOrder);
		mSortedColumnKeys = new Vector<List<Object>>(mColumnKeys);
		Collections.sort(mSortedColumnKeys, keyOrder);

		// The output columns replace the grid columns: the row fields, then one column per
		// column-field value and value field.
		mSourceColumns = mColumns;
		// mSourceColumns keeps the grid columns for styles and combo labels. mColumns now
		// describes the pivot output that the row writer uses.
		mColumns = new KeyValueCollection();
		mAutoNumericColumns = new Vector<GridColumn>();
		GridColumn col, source;
		for (PivotField field : mRowFields)
		{
			// A row field defined in "Columns" keeps that column's settings. Otherwise it becomes
			// a Normal column whose numeric flag is set row by row.
			col = (GridColumn) mSourceColumns.get(field.Name);
			if (col == null)
			{
				col = new GridColumn(field.Name);
				col.Type = GridColumn.enColumnType.Normal;
				mAutoNumericColumns.add(col);
			}
			mColumns.Add(col);
		}
		for (int j = 0; j < mSortedColumnKeys.size(); j++)
		{
			for (PivotField field : mValueFields)
			{
				// Example: with 2 row fields the first value column is "#PIVOT_VALUE_2".
				col = new GridColumn(VALUE_KEY_PREFIX + mColumns.Count());
				col.Type = GridColumn.enColumnType.Normal;
				source = (GridColumn) mSourceColumns.get(field.Name);
				if (source != null)
				{
					// Only style and unit come from the source column, not its Type, so the
					// aggregates are written as plain values.
					col.setStyle(source.getStyle());
					col.setStyle2(source.getStyle2());
					col.setUseColumnStyle(source.getUseColumnStyle());
					col.Unit = source.Unit;
				}
				mColumns.Add(col);
				mAutoNumericColumns.add(col);
			}
		}

		mIsWritingPivot = true;
		mBindingTablePosition = 0;
		// Advances mCurrentRow past the header rows, so the data rows start below them.
		WritePivotHeader();
		int index = 0;
		int rowFieldCount = mRowFields.size();
		DataRow row;
		PivotCell[] cells;
		double value;
		for (List<Object> rowKey : rowKeys)
		{
			row = new DataRow(null);
			for (int i = 0; i < rowFieldCount; i++)
			{
				row.addColumn(mRowFields.get(i).Name, rowKey.get(i));
			}
			HashMap<List<Object>, PivotCell[]> rowCells = mCells.get(rowKey);
			int colIdx = rowFieldCount;
			for (List<Object> colKey : mSortedColumnKeys)
			{
				// null when no fetched row had this row/column combination.
				cells = rowCells.get(colKey);
				for (int v = 0; v < mValueFields.size(); v++)
				{
					value = cells == null ? Double.NaN : cells[v].getValue(mValueFields.get(v).Function);
					// An intersection without values stays out of the row and is written blank.
					if (!Double.isNaN(value))
					{
						row.addColumn(mColumns.get(colIdx).Key, value);
					}
					// Advances even for a blank cell, so later values stay under their headers.
					colIdx++;
				}
			}
			for (GridColumn autoCol : mAutoNumericColumns)
			{
				// Set for each row, because a key or value column can hold a number in one row and
				// text or nothing in another.
				autoCol.setNumeric(row.getData(autoCol.Key) instanceof Number);
			}
			try
			{
				// This calls the base ReadFetch directly, not the override, so the row is written
				// and not aggregated. index counts pivot rows from 0.
				super.ReadFetch(index++, row);
			}
			catch (DataException ex)
			{
				// A DataException passes through as it is. Anything else is wrapped.
				throw ex;
			}
			catch (Exception ex)
			{
				throw new DataException("PivotGridWriter.Write", ex);
			}
			row.Dispose();
		}
	}

	/**
	 * While the data source is fetched, each row is only added to the cells of its row-field and
	 * column-field values.
	 */
	@Override
	public boolean ReadFetch(int index, DataRow row) throws Exception
	{
		// Checked for each fetched row, so a cancel stops the fetch.
		if (mIsCanceled || CancelManager.CheckCanceled(this))
		{
			Cancel();
			throw new DataException("Cancel..");
		}
		// With no column fields colKey is an empty list, so every row falls into one column group.
		// With no row fields there is a single pivot row.
		List<Object> rowKey = getKey(row, mRowFields);
		List<Object> colKey = getKey(row, mColumnFields);
		HashMap<List<Object>, PivotCell[]> rowCells = mCells.get(rowKey);
		if (rowCells == null)
		{
			rowCells = new HashMap<List<Object>, PivotCell[]>();
			mCells.put(rowKey, rowCells);
		}
		PivotCell[] cells = rowCells.get(colKey);
		if (cells == null)
		{
			cells = new PivotCell[mValueFields.size()];
			for (int i = 0; i < cells.length; i++)
			{
				cells[i] = new PivotCell();
			}
			rowCells.put(colKey, cells);
			// Column keys are gathered over all rows, so every pivot row gets the same columns and
			// an unmatched intersection stays blank.
			mColumnKeys.add(colKey);
		}
		for (int i = 0; i < cells.length; i++)
		{
			// A null value is skipped by PivotCell.Add, but the cell still exists.
			cells[i].Add(row.getData(mValueFields.get(i).Name));
		}
		return true;
	}

	/**
	 * On a new sheet (SheetLimitRow) the pivot header is repeated under the ColumnHeader cells.
	 */
	@Override
	protected void WriteHeaderCells() throws IOException
	{
		super.WriteHeaderCells();
		// Only while the pivot is written. During the fetch the column keys are not known yet.
		if (mIsWritingPivot)
		{
			WritePivotHeader();
		}
	}

	/**
	 * One header row per column field (equal values of consecutive columns merged), plus a row of
	 * value-field captions when there are several value fields or no column field. The row-field
	 * captions span all header rows.
	 */
	private void WritePivotHeader()
	{
		int levels = mColumnFields.size();
		int valueCount = mValueFields.size();
		int rowFieldCount = mRowFields.size();
		// With one value field under column fields, the column-value row labels the value. With no
		// column field the captions are the only header row.
		boolean hasValueRow = valueCount > 1 || levels == 0;
		int headerRows = levels + (hasValueRow ? 1 : 0);
		// Example: 2 column fields and 3 value fields give 3 header rows, from mCurrentRow to
		// mCurrentRow + 2.
		int lastRow = mCurrentRow + headerRows - 1;
		int firstValueCol = mStartColumn + rowFieldCount;
		int keyCount = mSortedColumnKeys.size();

		for (int i = 0; i < rowFieldCount; i++)
		{
			WritePivotHeaderCell(mCurrentRow, mStartColumn + i, lastRow, mStartColumn + i, mRowFields.get(i).Caption);
		}
		for (int level = 0; level < levels; level++)
		{
			GridColumn source = (GridColumn) mSourceColumns.get(mColumnFields.get(level).Name);
			int j = 0;
			while (j < keyCount)
			{
				int end = j + 1;
				// Keys that share their first level+1 values form one header cell. Example:
				// (2020,A), (2020,B), (2021,A) with 2 value fields give 2020 over 4 columns and
				// 2021 over 2 at level 0.
				while (end < keyCount && mSortedColumnKeys.get(j).subList(0, level + 1).equals(mSortedColumnKeys.get(end).subList(0, level + 1)))
				{
					end++;
				}
				Object value = mSortedColumnKeys.get(j).get(level);
				if (value != null && source != null && source.Type == GridColumn.enColumnType.ComboBox)
				{
					// Numbers are keyed as Double, so they are turned into text with
					// getNumberToString before the combo label lookup.
					value = source.getComboValue(value instanceof Number ? Utility.getNumberToString(((Number) value).doubleValue()) : value.toString());
				}
				WritePivotHeaderCell(mCurrentRow + level, firstValueCol + j * valueCount, mCurrentRow + level, firstValueCol + end * valueCount - 1, value);
				j = end;
			}
		}
		if (hasValueRow)
		{
			for (int j = 0; j < keyCount; j++)
			{
				for (int v = 0; v < valueCount; v++)
				{
					int col = firstValueCol + j * valueCount + v;
					WritePivotHeaderCell(lastRow, col, lastRow, col, mValueFields.get(v).Caption);
				}
			}
		}
		mCurrentRow += headerRows;
	}

	private void WritePivotHeaderCell(int fromRow, int fromCol, int toRow, int toCol, Object value)
	{
		if (value instanceof Number)
		{
			mWorkSheet.setCellValue(fromRow, fromCol, ((Number) value).doubleValue());
		}
		else if (value != null)
		{
			mWorkSheet.setCellText(fromRow, fromCol, value.toString());
		}
		// A single cell is not merged, so it gets a cell style and not a range style.
		if (fromRow != toRow || fromCol != toCol)
		{
			mWorkSheet.MergeCell(fromRow, fromCol, toRow, toCol);
			if (mHeaderStyle != null)
			{
				mWorkSheet.setRangeStyle(fromRow, fromCol, toRow, toCol, mHeaderStyle);
			}
		}
		else if (mHeaderStyle != null)
		{
			mWorkSheet.setCellStyle(fromRow, fromCol, mHeaderStyle);
		}
	}

	private Vector<PivotField> ReadFields(String key)
	{
		Vector<PivotField> fields = new Vector<PivotField>();
		JsonElement jEle = mPivotJson.get(key);
		if (jEle != null && jEle.isJsonArray())
		{
			for (JsonElement jField : jEle.getAsJsonArray())
			{
				if (jField != null && jField.isJsonObject())
				{
					JsonObject jObject = jField.getAsJsonObject();
					// A field without a Name is dropped. Caption defaults to the name and Function
					// to Sum.
					String name = Utility.JsonToString(jObject.get("Name"), "");
					if (!Utility.IsNullOrEmpty(name))
					{
						fields.add(new PivotField(name, Utility.JsonToString(jObject.get("Caption"), name),
								Utility.JsonToString(jObject.get("Function"), "Sum")));
					}
				}
			}
		}
		return fields;
	}

	/**
	 * Numbers are keyed as Double, so 2020 read as Integer in one row and as Double in another fall
	 * into the same group.
	 */
	private static List<Object> getKey(DataRow row, Vector<PivotField> fields)
	{
		List<Object> key = new ArrayList<Object>(fields.size());
		Object value;
		for (PivotField field : fields)
		{
			value = row.getData(field.Name);
			if (value instanceof Number)
			{
				value = Double.valueOf(((Number) value).doubleValue());
			}
			key.add(value);
		}
		return key;
	}

	/**
	 * Ascending, field by field: null first, numbers by value, anything else by its text.
	 */
	private static int CompareKey(List<Object> o1, List<Object> o2)
	{
		int result;
		Object a, b;
		// All keys of one list come from the same fields, so both lists have the same length.
		for (int i = 0; i < o1.size(); i++)
		{
			a = o1.get(i);
			b = o2.get(i);
			if (a == null || b == null)
			{
				// Gives -1 for null against a value, so nulls sort first.
				result = (a == null ? 0 : 1) - (b == null ? 0 : 1);
			}
			else if (a instanceof Number && b instanceof Number)
			{
				result = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
			}
			else
			{
				// A number against text, or text against text, is compared by toString. A Double
				// key reads as "2020.0".
				result = a.toString().compareTo(b.toString());
			}
			if (result != 0)
			{
				return result;
			}
		}
		return 0;
	}

	private static class PivotField
	{
		public String Name;
		public String Caption;
		// lower case: sum, count, avg, min or max
		public String Function;

		public PivotField(String name, String caption, String function)
		{
			Name = name;
			Caption = caption;
			// "Average" is accepted as a spelling of avg.
			Function = function.toLowerCase();
			if (Function.equals("average"))
			{
				Function = "avg";
			}
		}
	}

	/**
	 * The running aggregates of one value field at one row/column intersection. Nulls are skipped;
	 * Count counts the other values, the rest use only the numeric ones.
	 */
	private static class PivotCell
	{
		private int    mCount = 0;
		private int    mNumberCount = 0;
		private double mSum = 0;
		private double mMin = Double.NaN;
		private double mMax = Double.NaN;

		public void Add(Object value)
		{
			if (value == null)
			{
				return;
			}
			mCount++;
			double d = Utility.ToDouble(value, Double.NaN);
			if (Double.isNaN(d))
			{
				return;
			}
			mNumberCount++;
			mSum += d;
			mMin = Double.isNaN(mMin) ? d : Math.min(mMin, d);
			mMax = Double.isNaN(mMax) ? d : Math.max(mMax, d);
		}

		/**
		 * NaN when there is nothing to aggregate. An unknown function name is taken as sum.
		 */
		public double getValue(String function)
		{
			if (function.equals("count"))
			{
				// No values gives NaN, which leaves the cell blank instead of writing 0.
				return mCount > 0 ? mCount : Double.NaN;
			}
			if (mNumberCount == 0)
			{
				return Double.NaN;
			}
			if (function.equals("avg"))
			{
				return mSum / mNumberCount;
			}
			if (function.equals("min"))
			{
				return mMin;
			}
			if (function.equals("max"))
			{
				return mMax;
			}
			return mSum;
		}
	}
}
