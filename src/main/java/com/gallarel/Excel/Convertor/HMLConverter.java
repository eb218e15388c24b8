/*
 * Writes a WorkBook out as one HWPML XML document for a word processor, with each selected sheet
 * rendered as a single table. Save opens the writer and emits, in order, a head (font faces, char
 * shapes, border fills, paragraph shapes and the binary-item list), a body with one SECTION per
 * selected sheet, and a tail holding the base64 image and chart data. Indexes tie the parts
 * together: a font index is both a CHARSHAPE Id and a cell's CharShape, a cell style index plus
 * one is its BorderFill, and getBinItemId numbers each picture and its BINDATA alike. The writer,
 * the current sheet and the merge bookkeeping list are fields shared across the private writers,
 * so these methods only work while Save is running.
 */
package com.gallarel.Excel.Convertor;

import com.gallarel.Data.DataException;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Excel.CellRange;
import com.gallarel.Excel.Chart.Chart;
import com.gallarel.Excel.ColumnList;
import com.gallarel.Excel.Drawing.DrawingObject;
import com.gallarel.Excel.Drawing.Image;
import com.gallarel.Excel.Drawing.RangeArea;
import com.gallarel.Excel.Drawing.RangePoint;
import com.gallarel.Excel.Style.BorderLine;
import com.gallarel.Excel.Style.BorderStyle;
import com.gallarel.Excel.Style.CellStyle;
import com.gallarel.Excel.Style.FontStyle;
import com.gallarel.Excel.WorkBook;
import com.gallarel.Excel.WorkSheet;
import com.gallarel.Excel.Writer.FileWriter;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.collection.KeyValueItem;
import com.gallarel.script.IDisposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Implements IDisposable so callers can drop the workbook and writer references once conversion is
 * done.
 */
public class HMLConverter implements IDisposable{
	private WorkBook mWorkBook;
	private WorkSheet mWorkSheet;
	private FileWriter writer;
	/**
	 * 병합셀의 경우 1셀만 처리하고 나머진 버린다.
	 */
	private ArrayList<String> mergeCellList;
	/**
	 * Width in HWP units given to any column without its own width in the sheet's column list.
	 */
	private double defaultCellWidth = 5400;
	private double defaultCellHeight = 1650;
	/**
	 * Multiplier from a column width in the sheet's units to HWP units; a width of 8.43 gives
	 * about 5431.66.
	 */
	private double charToPixel = 644.3249999999999;
	
	public HMLConverter(WorkBook workBook) {
		mWorkBook = workBook;
	}
	
	/**
	 * Exports every sheet, because a null name list disables filtering in writeBodyEle.
	 */
	public void Save(String outPath) throws IOException {
		Save(outPath, null);
	}
	
	/**
	 * exportSheetNames is a comma-separated list matched exactly against sheet names, with no
	 * trimming.
	 */
	public void Save(String outPath, String exportSheetNames) throws IOException
	{
		try
		{
			// Recalculates before anything is written, so cell text and drawings reflect current
			// values.
			mWorkBook.Calculate(false);
			mWorkBook.CheckCanceled();
			FileSystemHelper.CreateFolder(outPath, true);
			LogManager.WriteLog("HMLConverter.Save outPath=" + outPath);
			// The element order below matters: head, body and tail must nest inside the HWPML root
			// in this sequence.
			writer = new FileWriter(outPath);
			writer.writeLine("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>");
			writer.writeLine("<HWPML Style=\"embed\" SubVersion=\"8.0.0.0\" Version=\"2.8\">");
			writeHeadEle();
			writeBodyEle(exportSheetNames);
			mWorkBook.CheckCanceled();
			writeTailEle();
			writer.writeLine("</HWPML>");
			writer.Commit();
			writer.Dispose();
			writer = null;
		}
		catch(IOException ex)
		{
			// An I/O failure is logged, the writer released, and the exception rethrown to the
			// caller.
			LogManager.WriteLog("HMLConverter.Save", ex);
			if(writer != null)
			{
				writer.Dispose();
				writer = null;
			}
			throw ex;
		}
		catch(DataException ex)
		{
			// A DataException, such as one raised by CheckCanceled, is not rethrown: the writer is
			// released and the partly written file is deleted, so Save returns normally with no
			// output.
			if(writer != null)
			{
				writer.Dispose();
				writer = null;
			}
			FileSystemHelper.RemoveFile(outPath);
		}
	}
	
	private void writeHeadEle() throws IOException {
		// SecCnt is the size of the whole worksheet list, whether or not exportSheetNames skips
		// some sheets in the body.
		writer.writeLine("<HEAD SecCnt=\"" + mWorkBook.getWorkSheets().size() + "\">");
		writeStyleInfo();
		writer.writeLine("</HEAD>");
	}
	
	/**
	 * Fonts and border fills are written first because the body refers to them by the ids assigned
	 * here.
	 */
	private void writeStyleInfo() throws IOException {
		writer.writeLine("<MAPPINGTABLE>");
		writeFontStyle();
		writeBorderFillStyle();
		// Left
		writer.writeLine("<PARASHAPELIST Count=\"3\">");
		writer.writeLine("<PARASHAPE Id=\"" + getParashapeIdByAlign("Left") + "\" Align=\"Left\"><PARAMARGIN Indent=\"0\" Left=\"500\" LineSpacing=\"0\" LineSpacingType=\"Percent\" Next=\"0\" Prev=\"0\" Right=\"500\"/></PARASHAPE>");
		// Center
		writer.writeLine("<PARASHAPE Id=\"" + getParashapeIdByAlign("Center") + "\" Align=\"Center\"><PARAMARGIN Indent=\"0\" Left=\"500\" LineSpacing=\"0\" LineSpacingType=\"Percent\" Next=\"0\" Prev=\"0\" Right=\"500\"/></PARASHAPE>");
		// Right
		writer.writeLine("<PARASHAPE Id=\"" + getParashapeIdByAlign("Right") + "\" Align=\"Right\"><PARAMARGIN Indent=\"0\" Left=\"500\" LineSpacing=\"0\" LineSpacingType=\"Percent\" Next=\"0\" Prev=\"0\" Right=\"500\"/></PARASHAPE>");
		writer.writeLine("</PARASHAPELIST>");
		
		int countNum = mWorkBook.getImages().size() + mWorkBook.getCharts().size();
		writer.writeLine("<BINDATALIST Count=\"" + countNum + "\">");
		// BinData ids run from 1 to images plus charts. Chart file indexes are shifted past the
		// image count in getBinItemId so the two sets do not collide.
		for(int i = 1 ; i <= countNum; i++) {
			// Every entry is declared as an embedded jpg whatever the actual image data is.
			writer.writeLine("<BINITEM BinData=\"" + i + "\" Format=\"jpg\" Type=\"Embedding\"/>");
		}
		writer.writeLine("</BINDATALIST>");
		writer.writeLine("</MAPPINGTABLE>");
	}
	
	/**
	 * The match is case-sensitive; "Center" gives 1, "Right" gives 2, and anything else, including
	 * "Left", null or other enum names, falls back to the left shape 0.
	 */
	private int getParashapeIdByAlign(String align) {
		if("Center".equals(align)) {
			return 1;
		} else if("Right".equals(align)) {
			return 2;
		} else {
			return 0;
		}
	}
		
	/**
	 * Each font's index becomes its FONT Id in all seven language groups and also its CHARSHAPE
	 * Id, so a cell's CharShape equal to its font index resolves to that font in every script.
	 */
	private void writeFontStyle() throws IOException {
		String[] langType = new String[] {"Hangul", "Latin", "Hanja", "Japanese", "Other", "Symbol", "User"};
		Vector<FontStyle> fontList = mWorkBook.getStyle().getFonts().getFontList();
		
		writer.writeLine("<FACENAMELIST>");
		for(String lang : langType) {
			writer.writeLine("<FONTFACE Count=\"" + fontList.size() + "\" Lang=\"" + lang + "\">");
			for(FontStyle font : fontList) {
				writer.writeLine("<FONT Id=\"" + font.getIndex() + "\" Name=\"" + font.getFontName() + "\" Type=\"ttf\"/>");
			}
			writer.writeLine("</FONTFACE>");
		}
		writer.writeLine("</FACENAMELIST>");
		
		writer.writeLine("<CHARSHAPELIST Count=\"" + fontList.size() + "\">");
		for(FontStyle font : fontList) {
			int fontIndex = font.getIndex();
			// Height is the point size times 100, so an 11 pt font becomes 1100; a missing or
			// empty color becomes 0.
			writer.writeLine("<CHARSHAPE Height=\"" + font.getFontSize() * 100 
						+ "\" Id=\"" + fontIndex 
						+ "\" ShadeColor=\"4294967295\" SymMark=\"0\" TextColor=\"" + ((font.getColor() == null || font.getColor().IsEmpty()) ? "0" : toBGRDecimalString(font.getColor().toHex6String()))
						+ "\" UseFontSpace=\"false\" UseKerning=\"false\">");
			writer.writeLine("<FONTID Hangul=\"" + fontIndex + "\" Hanja=\"" + fontIndex + "\" Japanese=\"" + fontIndex + "\" Latin=\"" + fontIndex + "\" Other=\"" + fontIndex + "\" Symbol=\"" + fontIndex + "\" User=\"" + fontIndex + "\"/>");
			writer.writeLine("<RATIO Hangul=\"100\" Hanja=\"100\" Japanese=\"100\" Latin=\"100\" Other=\"100\" Symbol=\"100\" User=\"100\"/>");
			writer.writeLine("<CHARSPACING Hangul=\"0\" Hanja=\"0\" Japanese=\"0\" Latin=\"0\" Other=\"0\" Symbol=\"0\" User=\"0\"/>");
			writer.writeLine("<RELSIZE Hangul=\"100\" Hanja=\"100\" Japanese=\"100\" Latin=\"100\" Other=\"100\" Symbol=\"100\" User=\"100\"/>");
			writer.writeLine("<CHAROFFSET Hangul=\"0\" Hanja=\"0\" Japanese=\"0\" Latin=\"0\" Other=\"0\" Symbol=\"0\" User=\"0\"/>");
			writer.writeLine("</CHARSHAPE>");
		}
		writer.writeLine("</CHARSHAPELIST>");
	}
	
	private void writeBorderFillStyle() throws IOException {
		// One BORDERFILL per cell style; ids are index plus one, matching the borderFillIndex that
		// writeCell computes for styled cells.
		Vector<CellStyle> cellStyleList = mWorkBook.getStyle().getCellStyles().getCellStyleList();
		
		writer.writeLine("<BORDERFILLLIST Count=\"" + cellStyleList.size() + "\">");
		for(CellStyle cellStyle : cellStyleList) {
			writer.writeLine("<BORDERFILL  Id=\"" + (cellStyle.getIndex() + 1) + "\">");				
			BorderStyle border = cellStyle.Border;
			// When the whole border is null or empty, each side is passed as null and written as
			// Type None.
			writeBorderStyle((Utility.IsNullOrEmpty(border) ? null : border.Left), "LEFTBORDER");
			writeBorderStyle((Utility.IsNullOrEmpty(border) ? null : border.Right), "RIGHTBORDER");
			writeBorderStyle((Utility.IsNullOrEmpty(border) ? null : border.Top), "TOPBORDER");
			writeBorderStyle((Utility.IsNullOrEmpty(border) ? null : border.Bottom), "BOTTOMBORDER");
			
			writer.writeLine("<FILLBRUSH>");
			// Without a fill color the FILLBRUSH element is left empty.
			if(cellStyle.Fill != null && cellStyle.Fill.getColor() != null && !cellStyle.Fill.getColor().IsEmpty()) {
				writer.writeLine("<WINDOWBRUSH FaceColor=\"" + toBGRDecimalString(cellStyle.Fill.getColor().toHex6String()) + "\" HatchColor=\"0\"/>");
			}
			writer.writeLine("</FILLBRUSH>");
			writer.writeLine("</BORDERFILL>");
		}
		writer.writeLine("</BORDERFILLLIST>");
	}

	/**
	 * A side with no line or no color gets Type None; otherwise it is a fixed 0.12 mm solid line
	 * in that color.
	 */
	private void writeBorderStyle(BorderLine direction, String dir) throws IOException {
		if(direction == null || direction.Color == null || direction.Color.IsEmpty()) {
			writer.writeLine("<" + dir + " Type=\"None\"/>");
		} else {
			String color = toBGRDecimalString(direction.Color.toHex6String());
			// ToDo Border TYPE 정의 필요 현재 기본 Solid
			writer.writeLine("<" + dir + " Type=\"Solid\" Width=\"0.12mm\" Color=\"" + (color != "" ? color : "0") + "\"/>");
		}
	}
	
	/**
	 * Swaps an RRGGBB hex string to BBGGRR and returns it as a decimal string, e.g. "0080FF"
	 * becomes "FF8000", which is 16744448. Null or empty input is returned unchanged; anything
	 * shorter than six hex digits throws.
	 */
	private String toBGRDecimalString(String rgbColor) {
		if(!Utility.IsNullOrEmpty(rgbColor)) {
			String r = rgbColor.substring(0, 2);
			String g = rgbColor.substring(2, 4);
			String b = rgbColor.substring(4, 6);
			rgbColor = Integer.valueOf((b + g + r), 16).toString();
		}
		return rgbColor;
	}
	
	private void writeBodyEle(String exportSheetNames) throws IOException, DataException {
		Vector<WorkSheet> workSheets = mWorkBook.getWorkSheets();
		KeyValueCollection sheetNameValues = new KeyValueCollection();
		// With no names given the collection stays empty, and the check below then admits every
		// sheet.
		if(!Utility.IsNullOrEmpty(exportSheetNames)) {
			String[] names = exportSheetNames.split(",");
			for(int i = 0; i < names.length; i++) 
				sheetNameValues.Add(names[i]);
		}
		writer.writeLine("<BODY>");
		for(int i = 0 ; i < workSheets.size(); i++)	{
			mWorkBook.CheckCanceled();
			if(sheetNameValues.Count() < 1 || sheetNameValues.ContainsKey(workSheets.get(i).getName()))
			{
				// The section Id is the sheet's position in the whole workbook, so skipped sheets
				// leave gaps in the numbering.
				writer.writeLine("<SECTION Id=\"" + i + "\">");
				// mWorkSheet must be set before writeWorkSheet, since it and the cell and drawing
				// writers all read this field.
				mWorkSheet = workSheets.get(i);
				writeWorkSheet();
				writer.writeLine("</SECTION>");
			}
		}
		writer.writeLine("</BODY>");
	}
	
	private void writeWorkSheet() throws IOException, DataException {	
		writer.writeLine("<P ColumnBreak=\"false\" PageBreak=\"false\">");
		writer.writeLine("<TEXT>");
		RangeArea tableSize = mWorkSheet.getTableRange();	
		// Landscape is chosen once the used range reaches column 10; narrower tables stay
		// portrait.
		int landscape = tableSize.getRight() >= 10 ? 1 : 0;
		writer.writeLine("<SECDEF CharGrid=\"0\" FirstBorder=\"false\" FirstFill=\"false\" LineGrid=\"0\" OutlineShape=\"1\" SpaceColumns=\"1134\" TabStop=\"8000\" TextDirection=\"0\">");
		writer.writeLine("<STARTNUMBER Equation=\"0\" Figure=\"0\" Page=\"0\" PageStartsOn=\"Both\" Table=\"0\"/>");
		writer.writeLine("<PAGEDEF GutterType=\"LeftOnly\" Height=\"84188\" Landscape=\"" + landscape + "\" Width=\"59528\">");
		writer.writeLine("<PAGEMARGIN Bottom=\"4252\" Footer=\"4252\" Gutter=\"0\" Header=\"4252\" Left=\"8504\" Right=\"8504\" Top=\"5668\"/>");
		writer.writeLine("</PAGEDEF>");
		writer.writeLine("</SECDEF>");
		writer.writeLine("<COLDEF Count=\"1\" Layout=\"Left\" SameGap=\"0\" SameSize=\"true\" Type=\"Newspaper\"/>");
		
		// The table is written inside the same paragraph as the section definition, before it
		// closes.
		writeCell(tableSize);
				
		writer.writeLine("</TEXT></P>");
	}
	
	private void writeCell(RangeArea tableSize) throws IOException, DataException {
		int tableColumnCount = 64;
		// Columns are capped at 64: a table reaching column 80 gets 64 columns, one ending at
		// column 12 gets 12.
		tableColumnCount = tableSize.getRight() > tableColumnCount ? tableColumnCount : tableSize.getRight();
		int tableRowCount = tableSize.getBottom();
		
		TreeMap<String, RangeArea> mergeDic = new TreeMap<String, RangeArea>();
		for(int i = 0 ; i < mWorkSheet.getMergeCell().Count(); i++){
			KeyValueItem tmpItem = mWorkSheet.getMergeCell().get(i);	
			// Merges are keyed by their top-left address, the text before the colon, so "B2:C3" is
			// stored under "B2".
			String tmp = (tmpItem.Key.indexOf(":") > -1)? tmpItem.Key.substring(0, tmpItem.Key.indexOf(":")) : tmpItem.Key;
			RangeArea tempArea = new RangeArea(tmpItem.Key);
			mergeDic.put(tmp, tempArea);
		}
		
		// Each drawing's area is also added as a merge anchored at its top-left cell, so the cells
		// it covers collapse into one table cell; a drawing replaces a merge with the same anchor.
		for(DrawingObject drawingObject : mWorkSheet.getDrawingObjects())
		{
			RangeArea tempArea =  drawingObject.getDrawingArea();
			CellRange rng = new CellRange(tempArea.getTop(), tempArea.getLeft());
			mergeDic.put(rng.getRangeName(), tempArea);
		}
		
		// Reset for each sheet so covered addresses from a previous table cannot suppress cells
		// here.
		mergeCellList = new ArrayList<String>();
		writer.writeLine("<TABLE BorderFill=\"0\" CellSpacing=\"0\" ColCount=\"" + tableColumnCount + "\" PageBreak=\"Table\" RepeatHeader=\"true\" RowCount=\"" + tableRowCount + "\">");
		writer.writeLine("<SHAPEOBJECT InstId=\"1597533034\" Lock=\"false\" NumberingType=\"Table\" TextWrap=\"BehindText\" ZOrder=\"0\">");
		writer.writeLine("<SIZE Height=\"2564\" HeightRelTo=\"Absolute\" Protect=\"false\" Width=\"41954\" WidthRelTo=\"Absolute\"/>");
		writer.writeLine("<POSITION AffectLSpacing=\"false\" AllowOverlap=\"false\" FlowWithText=\"true\" HoldAnchorAndSO=\"false\" HorzAlign=\"Left\" HorzOffset=\"0\" HorzRelTo=\"Column\" TreatAsChar=\"false\" VertAlign=\"Top\" VertOffset=\"0\" VertRelTo=\"Para\"/>");
		writer.writeLine("<OUTSIDEMARGIN Bottom=\"0\" Left=\"0\" Right=\"0\" Top=\"0\"/>");
		writer.writeLine("</SHAPEOBJECT>");
		writer.writeLine("<INSIDEMARGIN Bottom=\"0\" Left=\"0\" Right=\"0\" Top=\"0\"/>");
		
		ArrayList<ColumnList.Column> columnList = mWorkSheet.getColumns().getColumns();
		int columnsSize = columnList.size();
		int columnIndex = 0;
		String vertAlign = "";
		String horiAlign = "";
		int fontIndex = 0;
		for(int r = 0 ; r < tableRowCount; r++)
		{
			writer.writeLine("<ROW>");
			// Height is chosen per row; getRowHeight returns -1 for a row without its own height.
			double cellHeight = defaultCellHeight;
			if(mWorkSheet.getRowHeight(r + 1) != -1)
			{
				// Row heights are in points; HWP units are 1/100 point (the 16.5 pt default is 1650).
				cellHeight = mWorkSheet.getRowHeight(r + 1) * 100.0;
			}
			for(int c = 0; c < tableColumnCount; c++) {
				double cellWidth = defaultCellWidth;
				// Column widths are read only while writing the first row; later rows use the
				// default width. The walk assumes the column list is in ascending index order and
				// advances only when an entry's index equals the current 1-based column.
				if(r == 0 && columnIndex < columnsSize)
				{
					ColumnList.Column column = columnList.get(columnIndex);
					if(column.getIndex() == (c + 1))
					{
						columnIndex++;
						cellWidth = column.getWidth() * charToPixel;
					}
				}
				
				CellRange rng = mWorkSheet.getRange(r + 1,c + 1);
				
				int borderFillIndex;
				// Unstyled cells use BorderFill 1, the entry of the style with index 0.
				if(rng.getCellStyle() != null)
					borderFillIndex = rng.getCellStyle().getIndex() + 1;
				else
					borderFillIndex = 1;
				
				HashMap<String, Integer> mergeInfo = checkMergeCell(mergeDic, rng);
				// IsMerge 1 with spans marks a merge anchor; IsMerge 1 without spans marks a cell
				// covered by an earlier anchor, which gets no CELL element at all.
				if(mergeInfo.get("IsMerge") == 1)
				{
					if(mergeInfo.containsKey("ColSpan") && mergeInfo.containsKey("RowSpan"))
					{
						// The anchor keeps its own column width rather than the sum over its span.
						writer.writeLine("<CELL BorderFill=\"" + borderFillIndex + "\" ColAddr=\"" + c + "\" ColSpan=\"" + mergeInfo.get("ColSpan")
													+ "\" Dirty=\"false\" Editable=\"false\" HasMargin=\"false\" Header=\"false\" Height=\"" + cellHeight
													+ "\" Protect=\"false\" RowAddr=\"" + r + "\" RowSpan=\"" + mergeInfo.get("RowSpan")
													+ "\" Width=\"" + cellWidth + "\">");
					}
					else
						continue;
				}
				else
				{
					writer.writeLine("<CELL BorderFill=\"" + borderFillIndex + "\" ColAddr=\"" + c + "\" ColSpan=\"1\" Dirty=\"false\""
												+ " Editable=\"false\" HasMargin=\"false\" Header=\"false\" Height=\"" + cellHeight
												+ "\" Protect=\"false\" RowAddr=\"" + r + "\" RowSpan=\"1\""
												+ " Width=\"" + cellWidth + "\">");
				}
				
				// An empty cell gets an attribute-less PARALIST, but still goes through
				// writeDrawingObject so pictures anchored there are written.
				if(Utility.IsNullOrEmpty(rng.getRangeXMLText())) {
					writer.writeLine("<PARALIST>");
				} else {
					if(rng.getCellStyle() == null) {
						vertAlign = "Center";
						horiAlign = "Left";
						fontIndex = 0;
					} else {
						// The vertical enum name goes straight into VertAlign, while the
						// horizontal name only picks a paragraph shape, so names other than Center
						// or Right render left-aligned.
						vertAlign = rng.getCellStyle().Vertical.name();
						horiAlign = rng.getCellStyle().Horizontal.name();
						fontIndex = rng.getCellStyle().Font == null ? 0 : rng.getCellStyle().Font.getIndex();
					}
					writer.writeLine("<PARALIST VertAlign=\"" + vertAlign + "\" LineWrap=\"Keep\">");
					writer.writeLine("<P ParaShape=\"" + getParashapeIdByAlign(horiAlign) + "\"><TEXT CharShape=\"" + fontIndex + "\"><CHAR>");
					// The text is written without escaping here, so it must already be valid XML
					// character content.
					writer.write(rng.getRangeXMLText());
					writer.writeLine("</CHAR></TEXT></P>");
				}
				writeDrawingObject(rng);
				writer.writeLine("</PARALIST>");
				writer.writeLine("</CELL>");
			}
			writer.writeLine("</ROW>");
			// Cancellation is checked on rows 0, 100, 200 and so on, rather than on every row.
			if(r % 100 == 0)
				mWorkBook.CheckCanceled();
		}
		writer.writeLine("</TABLE>");
	}
	
	private void writeDrawingObject(CellRange rng) throws IOException
	{
		// Only drawings anchored at this cell are returned; with none, an empty paragraph keeps
		// the PARALIST well-formed.
		ArrayList<DrawingObject> drawingList = mWorkSheet.getDrawingObjects(rng);	
		if(drawingList.size() <= 0) {
			writer.writeLine("<P/>");
		} else {
			writer.writeLine("<P><TEXT>");
			for(DrawingObject drawingObject : drawingList)
			{				
				// Objects with no image data are skipped here, just as writeBinDataEle writes no
				// BINDATA for them.
				if(Utility.IsNullOrEmpty(drawingObject.getImageBase64Str()))
					continue;
				
				// Chart ids are shifted past the image count by getBinItemId, without changing the
				// stored file index.
				
				RangePoint rngTo = drawingObject.getDrawingArea().getToPoint();
				double width = 0;
				
				ArrayList<ColumnList.Column> columnList = mWorkSheet.getColumns().getColumns();
				int columnsSize = columnList.size();
				int columnIndex = 0;
				// The width sums columns from the anchor column through the drawing's last column,
				// using the default for any column not matched in the list; two default columns
				// give 10800.
				for(int i = rng.getColumn(); i <= rngTo.getColumn(); i++) {
					if(columnIndex < columnsSize) {
						ColumnList.Column column = columnList.get(columnIndex);
						if(column.getIndex() == i) {
							columnIndex++;
							width += column.getWidth() * charToPixel;
						} else {
							width += defaultCellWidth;
						}
					} else {
						width += defaultCellWidth;
					}
				}
				
				// The summed width is capped at the object's own width times 75, so a width of 100
				// limits it to 7500.
				double tmpSize = drawingObject.getWidth() * 75;
				if(!Utility.IsNullOrEmpty(tmpSize) && width > tmpSize)
					width = tmpSize;
				
				double height = 0;
				// The height sums rows from the anchor row through the drawing's last row, using
				// the same units as writeCell.
				for(int i = rng.getRow() ; i <= rngTo.getRow(); i++) {
					// Row heights are in points, 100 HWP units each, the same as in writeCell.
					if(mWorkSheet.getRowHeight(i) != -1.0)
					{
						height += mWorkSheet.getRowHeight(i) * 100.0;
					}
					else
					{
						height += defaultCellHeight;
					}
				}
				
				// The height is capped at the object's height times 75, the same way as the width.
				tmpSize = drawingObject.getHeight() * 75;
				if(!Utility.IsNullOrEmpty(tmpSize) && height > tmpSize)
					height = tmpSize;		
				
				writer.writeLine("<PICTURE Reverse=\"false\">");
				writer.writeLine("<SHAPEOBJECT InstId=\"1945434657\" Lock=\"false\" NumberingType=\"Figure\" TextFlow=\"BothSides\" TextWrap=\"InFrontOfText\" ZOrder=\"0\">");
				writer.writeLine("<SIZE Height=\"" + height + "\" HeightRelTo=\"Absolute\" Protect=\"false\" Width=\"" + width + "\" WidthRelTo=\"Absolute\"/>");
				// The offsets use default cell sizes, not the real ones: an anchor at column 3,
				// row 5 gives 10800 and 6600.
				writer.writeLine("<POSITION AffectLSpacing=\"false\" AllowOverlap=\"true\" FlowWithText=\"false\" HoldAnchorAndSO=\"false\" HorzAlign=\"Left\" HorzOffset=\"" + (defaultCellWidth * (rng.getColumn() - 1)) + "\" HorzRelTo=\"Para\" TreatAsChar=\"true\" VertAlign=\"Top\" VertOffset=\"" + (defaultCellHeight * (rng.getRow() - 1)) + "\" VertRelTo=\"Para\"/>");
				writer.writeLine("<OUTSIDEMARGIN Bottom=\"0\" Left=\"0\" Right=\"0\" Top=\"0\"/>");
				writer.writeLine("</SHAPEOBJECT>");
				writer.writeLine("<INSIDEMARGIN Bottom=\"0\" Left=\"0\" Right=\"0\" Top=\"0\"/>");
				writer.writeLine("<SHAPECOMPONENT GroupLevel=\"0\" HorzFlip=\"false\" InstID=\"871692834\" OriHeight=\"36877\" OriWidth=\"36876\" VertFlip=\"false\" XPos=\"0\" YPos=\"0\">");
				writer.writeLine("<ROTATIONINFO Angle=\"0\" CenterX=\"0\" CenterY=\"0\"/>");
				writer.writeLine("<RENDERINGINFO>");
				writer.writeLine("<TRANSMATRIX E1=\"1.00000\" E2=\"0.00000\" E3=\"0.00000\" E4=\"0.00000\" E5=\"1.00000\" E6=\"0.00000\"/>");
				writer.writeLine("<SCAMATRIX E1=\"0.10000\" E2=\"0.00000\" E3=\"0.00000\" E4=\"0.00000\" E5=\"0.10000\" E6=\"0.00000\"/>");
				writer.writeLine("<ROTMATRIX E1=\"1.00000\" E2=\"0.00000\" E3=\"0.00000\" E4=\"0.00000\" E5=\"1.00000\" E6=\"0.00000\"/>");
				writer.writeLine("</RENDERINGINFO>");
				writer.writeLine("</SHAPECOMPONENT>");		
				writer.writeLine("<IMAGERECT X0=\"0\" X1=\"36876\" X2=\"36876\" X3=\"0\" Y0=\"0\" Y1=\"0\" Y2=\"36877\" Y3=\"36877\"/>");
				writer.writeLine("<IMAGECLIP Bottom=\"0\" Left=\"0\" Right=\"0\" Top=\"0\"/>");
				writer.writeLine("<INSIDEMARGIN Bottom=\"0\" Left=\"0\" Right=\"0\" Top=\"0\"/>");
				// The BinItem value comes from getBinItemId, so it matches the Id this object gets
				// in the tail's BINDATA.
				writer.writeLine("<IMAGE Alpha=\"0\" BinItem=\"" + getBinItemId(drawingObject) + "\" Bright=\"0\" Contrast=\"0\" Effect=\"RealPic\"/>");
				writer.writeLine("</PICTURE>");
			}
			writer.writeLine("</TEXT></P>");
		}
	}
	
	/**
	 * Returns IsMerge, plus ColSpan and RowSpan for an anchor. It relies on writeCell visiting
	 * cells row by row from the top left, so an anchor is always seen before the cells it covers.
	 */
	private HashMap checkMergeCell(TreeMap<String, RangeArea> mergeDic, CellRange rng)
	{
		HashMap<String, Integer> rtnMap = new HashMap<>();
		String rangeName = rng.getRangeName();
		
		if(mergeCellList.size() > 0)
		{
			// A covered cell is removed once consumed, keeping the list short; matching relies on
			// getRangeAddress producing the same text as getRangeName.
			int mergeCellIndex = mergeCellList.indexOf(rangeName);
			if(mergeCellIndex != -1)
			{
				mergeCellList.remove(mergeCellIndex);
				rtnMap.put("IsMerge", 1);
				return rtnMap;
			}
		}
		
		if(mergeDic.containsKey(rangeName)) {
			RangeArea merge = mergeDic.get(rangeName);

			RangePoint fromPoint = merge.getFromPoint();
			RangePoint toPoint = merge.getToPoint();
			boolean isFirstCell = false;
			// For B2:C3 the loop skips B2, the first cell visited, and records B3, C2 and C3, then
			// reports spans of 2 by 2.
			for(int c = fromPoint.getColumn(); c <= toPoint.getColumn(); c++)
			{
				for(int r = fromPoint.getRow(); r <= toPoint.getRow(); r++)
				{
					if(!isFirstCell)
					{
						isFirstCell = true;
					}
					else
					{
						mergeCellList.add(CellRange.getRangeAddress(r, c));
					}
				}
			}
			rtnMap.put("IsMerge", 1);
			rtnMap.put("ColSpan", toPoint.getColumn() - fromPoint.getColumn() + 1);
			rtnMap.put("RowSpan", toPoint.getRow() - fromPoint.getRow() + 1);
		}
		else
		{
			rtnMap.put("IsMerge", 0);
		}
		return rtnMap;
	}
	
	private void writeTailEle() throws IOException {
		writer.writeLine("<TAIL>");
		writer.writeLine("<BINDATASTORAGE>");

		// Images are written before charts, matching the id order in which getBinItemId places
		// charts after all images.
		Vector<Image> imageList = mWorkBook.getImages();
		for(DrawingObject drawingObject : imageList){
			writeBinDataEle(drawingObject);
		}
		
		Vector<Chart> chartList = mWorkBook.getCharts();
		for(DrawingObject drawingObject : chartList){
			writeBinDataEle(drawingObject);
		}
		
		writer.writeLine("</BINDATASTORAGE>");
		writer.writeLine("</TAIL>");
	}
	
	private void writeBinDataEle(DrawingObject drawingObject) throws IOException {
		String base64Str = drawingObject.getImageBase64Str();
		if(!Utility.IsNullOrEmpty(base64Str)) {
			// A data-URL prefix is cut off so only the base64 payload remains, e.g.
			// "data:image/png;base64,iVBOR" leaves "iVBOR"; a bare base64 string is kept whole.
			String urlSyntax = ";base64,";
			int startSyntax = base64Str.indexOf(urlSyntax);
			if(startSyntax >= 0) {
				base64Str = base64Str.substring(startSyntax + urlSyntax.length());
			}
			// Tag, data and closing tag share one line because only the closing part ends with a
			// newline.
			writer.write("<BINDATA Encoding=\"Base64\" Id=\"" + getBinItemId(drawingObject) + "\" Size=\"\">");
			writer.write(base64Str);
			writer.writeLine("</BINDATA>");
		}
	}

	/**
	 * With 3 images, a chart with file index 2 gets id 5. Ids line up with the BINITEM numbers 1
	 * to images plus charts only when image and chart file indexes each run from 1.
	 */
	private String getBinItemId(DrawingObject drawingObject) {
		if("Chart".equals(drawingObject.getDrawingTypeName()))
			return String.valueOf(drawingObject.getFileIndex() + mWorkBook.getImages().size());
		return String.valueOf(drawingObject.getFileIndex());
	}

	@Override
	public void Dispose()
	{
		// Only the references are cleared; the writer is not disposed here, since Save does that
		// itself, and after this Save can no longer run.
		mWorkBook = null;
		mWorkSheet = null;
		writer = null;
		mergeCellList = null;
	}
}
