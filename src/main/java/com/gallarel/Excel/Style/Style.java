package com.gallarel.Excel.Style;

import com.gallarel.Excel.Writer.ExcelWriter;
import com.gallarel.script.IDisposable;

import java.io.IOException;

/**
 * The workbook's style sheet: the cell formats and the font, border, fill and number format
 * lists they are made of, written as xl/styles.xml.
 */
public class Style implements IDisposable
{
	private CellStyleList mCellStyles;
	private FontStyleList mFonts;
	private BorderStyleList mBorders;
	private FillStyleList mFills;
	private FormatStyleList mFormats;

	/**
	 * Format index 0 is taken by "General", because CellStyle.Write treats index 0 like the other
	 * lists' default entry (no applyNumberFormat).
	 */
	public Style(String defaultFontName, int defaultFontSize)
	{
		mFonts = new FontStyleList(defaultFontName, defaultFontSize);
		mCellStyles = new CellStyleList();
		mBorders = new BorderStyleList();
		mFills = new FillStyleList();
		mFormats = new FormatStyleList();
		mFormats.Create(new FormatStyle("General"));
	}

	public CellStyleList getCellStyles()
	{
		return mCellStyles;
	}

	public FontStyleList getFonts()
	{
		return mFonts;
	}

	/**
	 * The cell format of that index; null for a null or unknown index.
	 */
	public CellStyle getCellStyle(Integer index)
	{
		if (index == null || index < 0) return null;
		return mCellStyles.getCellStyle(index);
	}

	/**
	 * Registers a cell format: its font, border, fill and format are replaced by the list entries
	 * (an empty format counts as none), a missing alignment becomes Left/Center and a missing wrap
	 * flag Wrap (written the same way), and the entry of the cell format list is returned, an
	 * existing equal one if there is one. Use the returned style; its index is the s attribute of
	 * the cells.
	 */
	public CellStyle CreateCellStyle(CellStyle style)
	{
		// The parts are replaced by the list entries before Create, so an equal cell format
		// already in the list is found and reused.
		if (style.Font != null) style.Font = mFonts.Create(style.Font);
		if (style.Border != null) style.Border = mBorders.Create(style.Border);
		if (style.Fill != null) style.Fill = mFills.Create(style.Fill);
		// An empty format becomes null, so the cell takes format index 0, "General".
		if (style.Format != null) style.Format = style.Format.IsEmpty() ? null : mFormats.Create(style.Format);
		if (style.Horizontal == null) style.Horizontal = CellStyle.enHorizontal.Left;
		if (style.Vertical == null) style.Vertical = CellStyle.enVertical.Center;
		if (style.WrapText == null) style.WrapText = CellStyle.enWrapText.Wrap;
		return mCellStyles.Create(style);
	}

	/**
	 * Writes the content of xl/styles.xml into the entry the caller has begun. Call it after the
	 * sheets are written, since writing them registers formats.
	 */
	public void Write(ExcelWriter writer) throws IOException
	{
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
		writer.write("<styleSheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">");
		// SpreadsheetML requires this element order: numFmts, fonts, fills, borders, cellStyleXfs,
		// cellXfs, cellStyles.
		mFormats.Write(writer);
		mFonts.Write(writer);
		mFills.Write(writer);
		mBorders.Write(writer);
		// The single base format, which the "Normal" entry of cellStyles refers to as xfId 0.
		writer.write("<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>");
		mCellStyles.Write(writer);
		writer.write("<cellStyles count=\"1\"><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles>");
		writer.write("</styleSheet>");
	}

	/**
	 * Disposes the lists; a second call does nothing.
	 */
	@Override
	public void Dispose()
	{
		// mCellStyles set to null marks the object as disposed.
		if (mCellStyles != null)
		{
			mCellStyles.Dispose();
			mFonts.Dispose();
			mBorders.Dispose();
			mFills.Dispose();
			mFormats.Dispose();
			mCellStyles = null;
			mFonts = null;
			mBorders = null;
			mFills = null;
			mFormats = null;
		}
	}
}
