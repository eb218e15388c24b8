/*
 * Writes the held workbook model out as a legacy binary .xls file with Apache POI HSSF.
 * WriteToFile first turns each distinct model cell style into one HSSF cell style, and styles with
 * the same font key share one HSSF font. It then builds each sheet in turn: cell values and
 * styles, merged regions, column settings, row heights, and charts and images placed as PNG
 * pictures. Chart images, and images without a file, come from Base64 text through
 * createImageFile, which goes through a temporary PNG file that is removed again. The file is
 * written only after all sheets are built.
 */
package com.gallarel.Excel.Convertor;

import com.gallarel.Data.DataException;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Excel.CellRange;
import com.gallarel.Excel.Chart.Chart;
import com.gallarel.Excel.Drawing.DrawingObject;
import com.gallarel.Excel.Drawing.Image;
import com.gallarel.Excel.RowHeightList;
import com.gallarel.Excel.Style.CellStyle;
import com.gallarel.Excel.Style.HSSFColorPallette;
import com.gallarel.Excel.WorkBook;
import com.gallarel.Excel.WorkSheet;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.collection.KeyValueItem;
import com.gallarel.common.XMatrix;
import com.gallarel.export.studio.ImageUtility;
import com.gallarel.script.IDisposable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.IOUtils;

/**
 * .XLS 변환을 담당하는 클래스
 */
public class Excel2003Converter implements IDisposable 
{
	/**
	 * Workbook
	 */
	private WorkBook mWorkBook;
	/**
	 * Workbook을 받는 생성자
	 */
	public Excel2003Converter(WorkBook mWorkBook) 
	{
		super();
		this.mWorkBook = mWorkBook;
	}
	
	/**
	 * Excel XLS파일을 파일로 생성합니다
	 */
	public synchronized void WriteToFile(String path) throws IOException, DataException
	{
		// The given path is taken as relative to the report folder, e.g. "a.xls" becomes the
		// report path, a separator, then a.xls.
		path = XMatrix.PATH_REPORTPATH + File.separator + path;
		HSSFWorkbook wb = new HSSFWorkbook();
		// Both maps live only for this call. styleList maps a model style key to its HSSF style
		// and fontList maps a font key to its HSSF font, so equal keys share one HSSF object.
		TreeMap<String, HSSFCellStyle> styleList = new TreeMap<String, HSSFCellStyle>();
		TreeMap<String, HSSFFont> fontList = new TreeMap<String, HSSFFont>();
		CreationHelper creationHelper = wb.getCreationHelper();
		String key;
		// Counts the fonts a fresh HSSFWorkbook already holds, so the loop below can reuse those
		// slots before it creates new ones.
		short numFonts = wb.getNumberOfFonts();
		HSSFColorPallette pallette = new HSSFColorPallette(wb);
		HSSFFont font;
		HSSFCellStyle hsStyle;
		
		//1.스타일을 기록하고 폰트를 Alignment 맞춤함
		Vector<CellStyle> styles = mWorkBook.getStyle().getCellStyles().getCellStyleList();
		for (CellStyle s : styles) 
		{
			key = s.getKey();
			// Only the first style with a given key is converted and later ones with that key are
			// skipped, because cells are later matched to HSSF styles by key alone.
			if (styleList.containsKey(key))
			{
				continue;
			}
			hsStyle = wb.createCellStyle();
			s.FillXlsCellStyle(wb, pallette, hsStyle);
			if (s.Font != null) 
			{
				String fontKey = s.Font.getKey();
				if (fontList.containsKey(fontKey)) 
				{
					font = fontList.get(fontKey);
				} 
				else 
				{
					// Fonts 1..3 of the new workbook are reused by position before new ones are
					// created, so each distinct font key maps to exactly one HSSF font; font 0 is
					// the workbook default, reset below, so no cell font goes there.
					if (fontList.size() + 1 < numFonts) 
					{
						font = wb.getFontAt((short) (fontList.size() + 1));
					} 
					else 
					{
						font = wb.createFont();
					}
					// Filled only when the key is first seen, so a later style with the same font
					// key reuses this font as it is.
					s.Font.FillHSSFFontStyle(pallette, font);
					fontList.put(fontKey, font);
				}
				hsStyle.setFont(font);
			}
			styleList.put(key, hsStyle);
		}
		// Font 0 is the workbook default; no cell font is put there, so this changes only cells
		// whose style has no font of its own.
		font = wb.getFontAt((short) 0);
		font.setFontHeightInPoints((short)11);
		font.setFontName("맑은 고딕");
		
		int len = mWorkBook.getWorkSheets().size();
		Sheet ws;
		WorkSheet workSheet;
		HSSFRow row;
		CellRange rng;
		HSSFCell cell;
		CellStyle style;
		for (int i = 0; i < len; i++) 
		{
			workSheet = mWorkBook.getWorkSheet(i);
			// Sheets are created in model order, so sheet i of the file is model sheet i;
			// CheckCanceled is then called once per sheet.
			ws = wb.createSheet(workSheet.getName());
			ws.setDisplayGridlines(workSheet.getDisplayGridlines());
			//취소 확인
			mWorkBook.CheckCanceled();

			//셀 정보
			TreeMap<Integer, HSSFRow> rowCollection = new TreeMap<Integer, HSSFRow>();
			// Rows made so far for this sheet, keyed by zero-based index; the row-height step
			// below reuses them instead of creating the same row again.
			ArrayList<CellRange> rangeList = workSheet.getRanges().getRangeList();
			for(int idx=0; idx < rangeList.size(); idx++)
			{
				rng = rangeList.get(idx);
				//빈셀 무시
				if (rng.IsEmpty()) 
				{
					continue;
				}
				
				//스타일 정보
				style = rng.getCellStyle();
				// Model rows and columns are 1-based and HSSF ones are 0-based, e.g. a range at
				// row 3, column 2 becomes HSSF row 2, cell 1.
				int rIdx = rng.getRow() - 1;
				if (rowCollection.containsKey(rIdx)) 
				{
					row = rowCollection.get(rIdx);
				} 
				else 
				{
					row = (HSSFRow) ws.createRow(rIdx);
					rowCollection.put(rIdx, row);
				}
				cell = row.createCell(rng.getColumn() - 1);
				// Only Number ranges become numeric cells; every other type is written as its
				// text.
				if(rng.getCellType() == CellRange.enCellType.Number)
				{
					cell.setCellValue(rng.getCellValue().doubleValue());
				}
				else
				{
					cell.setCellValue(rng.getCellText());
				}
				
				if (style != null) 
				{
					key = style.getKey();
					// A style whose key is not in the model's style list leaves the cell with the
					// default style.
					if (styleList.containsKey(key)) 
					{
						cell.setCellStyle(styleList.get(key));
					}
				}
			}

			// 병합 셀
			KeyValueCollection mergeCells = workSheet.getMergeCell();
			if (mergeCells != null && mergeCells.Count() > 0) 
			{
				KeyValueItem item;
				int mLen= mergeCells.Count();
				for (int m =0 ; m < mLen; m++)
				{
					item = mergeCells.get(m);
					// Each key is parsed as an A1-style range such as "A1:C3"; the item values are
					// not read.
					ws.addMergedRegion(CellRangeAddress.valueOf(item.Key));
				}
			}
			//칼럼 정보
			workSheet.getColumns().WriteHSSFWorkSheet(ws);

			//로우 정보
			RowHeightList heights = workSheet.getRowHeights();
			int idx;
			for (int rowIndex : heights.keySet()) 
			{
				// Heights are keyed by 1-based row numbers.
				idx= rowIndex-1;
				if(rowCollection.containsKey(idx))
				{
					row = rowCollection.get(idx);
				}
				//셀에 값이 없거나 스타일이 없는 경우 높이값을 넣어줄 수 없기때문에 생성해줌
				else
				{
					row = (HSSFRow) ws.createRow(idx);
					rowCollection.put(idx, row);
				}
				// HSSF row heights are in twentieths of a point, and the height is rounded to
				// whole points first: 15.4 becomes 15 and then 300, while 15.5 becomes 16 and then
				// 320.
				int height =  20 * (int) Math.round(heights.get(rowIndex).doubleValue());
				row.setHeight((short)height);
			}
			
			//차트 및 이미지
			Vector<DrawingObject> drawingList = workSheet.getDrawingObjects();
			if(drawingList != null && drawingList.size() > 0) 
			{
				for(DrawingObject draw : drawingList) 
				{
					if(draw instanceof Chart)
					{
						Chart chart = (Chart)draw;
						//Base64 값으로 이미지 파일을 생성하고 바이트 배열을 구한다
						byte[] imageBytes = createImageFile(chart.getImageBase64Str());
						if(imageBytes != null) 
						{
							int pictureIdx = wb.addPicture(imageBytes,Workbook.PICTURE_TYPE_PNG);
							Drawing drawing = ws.createDrawingPatriarch();
							ClientAnchor anchor = creationHelper.createClientAnchor();
							// Drawing areas are 1-based. The start row and column drop by one to
							// become 0-based, while bottom and right are used as they are, so with
							// zero offsets the picture ends at the start of the next row and
							// column and covers the whole area. For example, rows 2 to 5 give row1
							// 1 and row2 5.
							anchor.setRow1(chart.getDrawingArea().getTop() -1);
							anchor.setRow2(chart.getDrawingArea().getBottom());
							anchor.setCol1(chart.getDrawingArea().getLeft() -1);
							anchor.setCol2(chart.getDrawingArea().getRight());
							// The picture moves with the cells under it but keeps its size when
							// those cells are resized.
							anchor.setAnchorType(ClientAnchor.MOVE_DONT_RESIZE);
							drawing.createPicture(anchor, pictureIdx);
						}
					}
					//이미지
					else if(draw instanceof Image)
					{
						Image image = (Image)draw;
						//파일
						byte[] imageBytes = null;
						// Images with a file are read from disk; the others are decoded from
						// their Base64 text.
						if(image.HasImageFile())
						{
							// A failure to read the file is logged and leaves imageBytes null, so
							// that image is skipped and the export goes on.
							FileInputStream inStream = null;
							try 
							{
								inStream = new FileInputStream(image.getFilePath());
								imageBytes= IOUtils.toByteArray(inStream);
							}
							catch(Exception ex) 
							{ 
								LogManager.WriteLog("Excel2003Converter.Image to byte array", ex);
								imageBytes=null;
							}
							finally
							{
								try
								{
									if(inStream != null)
									{
										inStream.close();
										inStream=null;
									}
								}
								catch (Exception e){}
							}
						}
						else
						{
							imageBytes = createImageFile(image.getImageBase64Str());
						}
						
						// An image whose bytes could not be obtained is left out, with no error
						// raised.
						if(imageBytes != null)
						{
							int pictureIdx = wb.addPicture(imageBytes,Workbook.PICTURE_TYPE_PNG);
							Drawing drawing = ws.createDrawingPatriarch();
							ClientAnchor anchor = creationHelper.createClientAnchor();
							anchor.setRow1(image.getDrawingArea().getTop() -1);
							anchor.setRow2(image.getDrawingArea().getBottom());
							anchor.setCol1(image.getDrawingArea().getLeft() -1);
							anchor.setCol2(image.getDrawingArea().getRight());
							anchor.setAnchorType(ClientAnchor.MOVE_DONT_RESIZE);
							drawing.createPicture(anchor, pictureIdx);
						}
					}
				}
			}
		}
		
		// Nothing is written to this path until every sheet is built, so an exception earlier
		// leaves this path untouched.
		FileOutputStream fileOut = new FileOutputStream(path);
		wb.write(fileOut);
		fileOut.close();
		wb = null;
	}
	/**
	 * 자원을 해제합니다
	 */
	@Override
	public void Dispose()
	{
		// Only drops the workbook reference; a later WriteToFile call throws NullPointerException.
		mWorkBook = null;
	}
	/**
	 * Base64 문자열을 이미지로 생성합니다
	 *
	 * @param base64Text
	 *            생성할 Base64 문자열
	 * @return 생성된 이미지의 byte array
	 */
	private byte[] createImageFile(final String base64Text)
	{
		// Returns null for null or empty text and for any failure, and logs each failure. The
		// IOExceptions thrown below are caught by this same method, so their messages only reach
		// the log.
		FileInputStream inStream = null;
		String imageFilePath = null;
		try 
		{
			// 1.base64 string 이 비었는지 체크
			if (Utility.IsNullOrEmpty(base64Text)) 
			{
				return null;
			}
			// 2.이미지파일 생성위치 지정
			imageFilePath = XMatrix.PATH_REPORTPATH + File.separatorChar+ "EXPORT" + File.separatorChar + Utility.getUniqueKey("PNG") + ".png";
			// 3.파일 초기화
			FileSystemHelper.RemoveFile(imageFilePath);
			// 4.이미지 파일로 생성
			if (!ImageUtility.ConvertBase64ToPngFile(base64Text, imageFilePath)) 
			{
				throw new IOException("Failed to create image file #1 [" + imageFilePath + "]");
			}
			// 5.생성 확인
			if (!FileSystemHelper.FileExists(imageFilePath)) 
			{
				throw new IOException("Failed to create image file #2[" + imageFilePath + "]");
			}
			// 6.이미지 읽기
			inStream = new FileInputStream(imageFilePath);
			// The bytes are read while the file still exists; closing and deleting happen in
			// finally, after this value has been computed.
			return IOUtils.toByteArray(inStream);
		} 
		catch (Exception ex)
		{
			LogManager.WriteLog("Excel2003Converter.createImageFile", ex);
			return null;
		}
		finally 
		{
			try
			{
				if (inStream != null)
				{
					inStream.close();
					inStream=null;
				}
				// Any exception from closing or removal is ignored; imageFilePath is still null
				// here only when the text was empty.
				FileSystemHelper.RemoveFile(imageFilePath);
			}
			catch (Exception e){}
		}
	}
}
