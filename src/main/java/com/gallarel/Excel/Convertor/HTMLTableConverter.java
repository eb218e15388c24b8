/*
 * Renders the sheets of a WorkBook as HTML tables. It can write a full HTML document under the
 * report folder, or return a string that holds only the tables, and it can stream a saved document
 * back to a servlet response. The Add methods queue extra script and CSS, which only the file
 * output reads, so they must be called before WriteToFile. Both outputs recalculate the workbook,
 * pick sheets from a comma-separated list and run mergeProcess to turn merged areas into rowspan
 * and colspan cell properties. They then walk each row and column of the table range, skipping
 * hidden rows, hidden columns and covered merge cells. Dispose sets the workbook to null, so
 * output calls belong before it.
 */
package com.gallarel.Excel.Convertor;

import com.gallarel.Data.DataException;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Data.io.TextFileHelper;
import com.gallarel.Excel.CellRange;
import com.gallarel.Excel.Chart.Chart;
import com.gallarel.Excel.ColumnList;
import com.gallarel.Excel.Drawing.DrawingObject;
import com.gallarel.Excel.Drawing.Image;
import com.gallarel.Excel.Drawing.RangeArea;
import com.gallarel.Excel.FormatValue;
import com.gallarel.Excel.Style.CellStyle;
import com.gallarel.Excel.Style.CellStyleList;
import com.gallarel.Excel.WorkBook;
import com.gallarel.Excel.WorkSheet;
import com.gallarel.Excel.Writer.FileWriter;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.common.XMatrix;
import com.gallarel.export.studio.ImageUtility;
import com.gallarel.script.IDisposable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Add methods and both output methods are synchronized, so one converter handles one caller at
 * a time and the shared mWriter is used by only one write.
 */
public class HTMLTableConverter implements IDisposable {

	private WorkBook mWorkBook;
	/**
	 * Created by each WriteToFile call and set back to null after commit or failure, so Dispose
	 * closes it only while it is still set.
	 */
	private FileWriter mWriter;
	/**
	 * Script sources and stylesheet hrefs, written into the head in the order they were added; a
	 * duplicate entry is written twice.
	 */
	private Vector<String> mScriptList, mCssList;
	/**
	 * Inline script and CSS fragments, joined directly with no separator, so each fragment must
	 * bring its own line breaks.
	 */
	private StringBuffer mScriptText, mCssText;

	public HTMLTableConverter(WorkBook workBook) {
		mWorkBook = workBook;
				
		mScriptList = new Vector<String>();
		mCssList = new Vector<String>();
		mScriptText = new StringBuffer();
		mCssText = new StringBuffer();
	}
	
	/**
	 * Everything appended here ends up in one inline script element of the file output;
	 * getHtmlTable ignores it.
	 */
	public synchronized void AddScriptText(String text )
	{
		mScriptText.append( text  );
	}
	
	/**
	 * Placed inside the head style block ahead of the generated cell-style classes; getHtmlTable
	 * ignores it.
	 */
	public synchronized void AddCssText(String text )
	{
		mCssText.append(text);
	}
	
	public synchronized void AddScriptLink( String script )
	{
		mScriptList.add( script );
	}
	
	public synchronized void AddCssLink( String css )	
	{
		mCssList.add( css );
	}
	
	/**
	 * Passes no sheet filter, so every sheet of the workbook is written.
	 */
	public synchronized void WriteToFile( String folderName, String fileName ) throws Exception
	{
		WriteToFile( folderName,  fileName, null );
	}
	
	/**
	 *  테이블을 문서로 저장한다.
	 */
	public synchronized void WriteToFile( String folderName, String fileName, String sheetNames) throws Exception
	{
		// The target is PATH_REPORTPATH/folderName/fileName. The folder is created and any earlier
		// file is removed before the writer opens, and the workbook is recalculated so that cells
		// show current formula results.
		String path = null;
		String logKey = "";
		
		try{
						
			// One unique key tags every debug line of this call, so its progress entries can be
			// grouped in the log.
			logKey = Utility.getUniqueKey("LOG");
			LogManager.Debug( logKey, "HTMLTableContertor.WriteToFile : WorkBook Calculate ");			
			FileSystemHelper.CreateFolder(XMatrix.PATH_REPORTPATH + File.separator + folderName );
			path = folderName + File.separator + fileName;
			FileSystemHelper.RemoveFile(XMatrix.PATH_REPORTPATH + File.separator + path);
			mWriter = new FileWriter( XMatrix.PATH_REPORTPATH + File.separator + path  );			
			mWorkBook.Calculate( true );
			
			String[] worksheetNames = null;
			Vector<WorkSheet> targetSheetList = new Vector<WorkSheet>(); 
			Vector<WorkSheet> workSheets = mWorkBook.getWorkSheets();
			StringBuffer sbText = new StringBuffer();

			// Each comma-separated name is trimmed, and names the workbook lacks are dropped
			// without error. For example, "Sales, Foo" with no Foo sheet yields only Sales, and a
			// name listed twice renders twice.
			if( Utility.IsNullOrEmpty(sheetNames) == false )
			{
				worksheetNames = sheetNames.split(",");
				int len = worksheetNames.length;
				
				for( int i = 0; i < len; i++ )
				{
					if( mWorkBook.HasWorkSheet(worksheetNames[i].trim()))
					{
						WorkSheet ws = mWorkBook.getWorkSheet(worksheetNames[i].trim());
						targetSheetList.add(ws);
					}	
				}
			}
			else
			{
				// With a null or empty filter, every sheet is taken in workbook order.
				int len = workSheets.size();
				for( int i = 0; i < len; i++ )
				{
					WorkSheet ws = workSheets.get(i);
					targetSheetList.add(ws);
				}
			}

			// Reached when no listed name matches or the workbook has no sheets; the catch below
			// logs the exception, closes the writer and rethrows.
			if( targetSheetList.isEmpty() )
			{						
				throw new DataException("target sheet is empty");
			}
				
			
			
			mWriter.writeLine("<!DOCTYPE HTML>");
			mWriter.writeLine("<html>");
			mWriter.writeLine(" <head>");
			mWriter.writeLine(" <meta http-equiv=Content-Type content=\"text/html; charset=utf-8\">  ");
			mWriter.writeLine(" <style>");
			// The generated rules sit between HTML comment markers inside the style element.
			mWriter.writeLine(" <!--");
			mWriter.writeLine(" 	table {border-collapse:collapse;border-width:0px;border-collapse: collapse;}  ");
			mWriter.writeLine(" 	td 	  {padding-left:3px; padding-right:3px;}    ");
			mWriter.writeLine(" 	thead {position: fixed; top:0;}    ");
			// The body font comes from the workbook's default font size and name.
			mWriter.writeLine(" 	body {margin:0px;font-size:" + mWorkBook.DefaultFontSize + "pt;font-family:" + mWorkBook.DefaultFontName + "}    ");
			// In print, each table is followed by a page break, so the next sheet starts on a new
			// page.
			mWriter.writeLine(" 	@media print { table {page-break-after:always} } ");
			if( mCssText != null && mCssText.length() > 0 )
			{
				mWriter.writeLine( mCssText.toString() );
			}
			
			// Every style in the workbook's list is declared as a CSS class, whether used or not;
			// the cells below refer to them through getHtmlClassName.
			CellStyleList styleList = mWorkBook.getStyle().getCellStyles();
			Iterator<CellStyle> cellStyles = styleList.getCellStyleList().iterator();
			while( cellStyles.hasNext() )
			{
				CellStyle style = cellStyles.next();
				mWriter.writeLine( style.getHtmlClassDefinition(mWorkBook));
			}
			
			mWriter.writeLine(" -->");
			mWriter.writeLine("</style>");
			Iterator<String> list = mScriptList.iterator();
			
			while( list.hasNext())
			{
				mWriter.writeLine("<script type=\"text/javascript\" src=\"" + list.next() + "\"></script>");
			}
			
			list = mCssList.iterator();
			while( list.hasNext())
			{
				mWriter.writeLine("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + list.next() + "\">");
			}
			
			// The buffered script is written as is with write, between comment markers, so any
			// line breaks come from the text itself.
			if( mScriptText != null && mScriptText.length() > 0 )
			{
				mWriter.writeLine("<script type=\"text/javascript\">");
				mWriter.writeLine("<!--");
				mWriter.write( mScriptText.toString());
				mWriter.writeLine("//-->");
				mWriter.writeLine("</script>");				
			}
			
			mWriter.writeLine("</head>");
			mWriter.writeLine("<body>");
			
						
			int len = targetSheetList.size();
			for( int i = 0; i < len; i++ )
			{
				WorkSheet ws = targetSheetList.get(i);				
				RangeArea tableSize = ws.getTableRange();
				ColumnList columnList = ws.getColumns();

				LogManager.Debug( logKey, "HTMLTableContertor.WriteToFile : Merge WorkSheet");
				// mergeProcess must run before the rows are written, because it sets the Merged
				// flags and span properties that the cell loop reads.
				this.mergeProcess(ws, tableSize);
				mWriter.writeLine("<TABLE id='" + ws.getName() + "' border=0 cellpadding=0 cellspacing=0>");
				mWriter.writeLine("<colgroup>");
				// Writes one col per column from 1 to the right edge. A column with width <= 0
				// gets no col, matching the cell skip below so the col count equals the visible
				// cells. A column with no ColumnList entry gets a 71px default.
				int c = 1, cLen = tableSize.getRight();
				
				for( ; c <= cLen; c++ )
				{
					ColumnList.Column column = columnList.getColumn(c);

					if( column != null )
					{
						if( column.getWidth() <= 0 )
						{
							continue;
						}
						
						// The stored width is converted to pixels and min and max are pinned to
						// the same value, so the column holds exactly that width.
						int width = mWorkBook.getPixelFromColumnWidth( column.getWidth() );
						mWriter.writeLine("<col style=\"width:" + width + "px;min-width:" + width + "px;max-width:" + width + "px;\"/>");
					}
					else
					{
						mWriter.writeLine("<col style=\"width:71px;\"/>");
					}
				}
				
				mWriter.writeLine("</colgroup>");
				
				// Rows and columns are 1-based and run through the bottom and right edges of the
				// table range inclusive.
				int rLen = tableSize.getBottom();
UP_LOOP:
				for( int r = 1; r <= rLen; r++ )
				{
					// A height of 0 marks a hidden row, which gets no TR at all; a height of -1 is
					// replaced by a 23px default.
					int height = ws.getRowHeightPixel( r ); 
					if( height == 0 ) continue UP_LOOP;		// Hidden을 제외한다.
					if( height == -1.0d )
					{
						height = 23;		// default height
					}
					mWriter.writeLine("<TR row='" + r + "' style='height:" + height + "px;'>");
					c = 1;
					cLen = tableSize.getRight();

					for( ; c <= cLen; c++ )
					{
						CellRange rng = ws.getRange(r, c);
						sbText.delete(0, sbText.length());
						// Cells covered by a merge were flagged in mergeProcess; only the top-left
						// anchor is emitted, and it carries the span.
						if( "true".equals(rng.getProperty("Merged")))
						{
							continue;
						}
												
						ColumnList.Column column = columnList.getColumn(c);						
						if( column != null )
						{
							if( column.getWidth() <= 0 )
							{	
								continue;			// column Hidden 
							}
						}
												
						// The style becomes a class attribute; a cell without a style gets no
						// class and only the head's td rule.
						CellStyle style = rng.getCellStyle();			
						if( style != null )
						{
							sbText.append(" class='" + style.getHtmlClassName() + "' ");
						}
						
						mWriter.write("<TD col='" + c + "' ");
						mWriter.write( sbText.toString());
						// The other cell properties, including colspan and rowspan from
						// mergeProcess, become attributes in the TreeMap's sorted key order;
						// Merged is internal and is never emitted.
						TreeMap<String, String> cellProperties = rng.getProperties();
						if( cellProperties != null  )
						{
							Set<String> cellKeys = cellProperties.keySet();
							for( String key : cellKeys )
							{
								if( "Merged".equals(key) )
								{
									continue;
								}		
								mWriter.write( " " + key + "=\'" + cellProperties.get(key) + "\'" ); 
							}
						}
						mWriter.write("> ");
						
						// When the formatted value carries a color, the text is wrapped in a font
						// tag with that RGB value.
						FormatValue colorText = rng.getHtmlText();
						if( colorText.HasColor() )
						{
							mWriter.write("<font color=\"" + colorText.getRGBColor()  + "\">" + colorText.Text + "</font>");
						}
						else
						{
							mWriter.write( colorText.Text );
						}
							
						// Drawings anchored at this cell follow the text as img tags. A
						// file-backed Image is read as PNG, while other Images and Charts supply
						// their stored Base64 string as is. Any other drawing type, or an empty
						// result, emits nothing.
						ArrayList<DrawingObject> drawingList = ws.getDrawingObjects(rng);
						if( drawingList != null && drawingList.size() > 0 )
						{
							Iterator<DrawingObject> imageIterator = drawingList.iterator();
							while( imageIterator.hasNext() )
							{
								DrawingObject image = imageIterator.next();
								String base64Text = null;
								if( image instanceof Image )
								{
									if( ((Image)image).HasImageFile() )
									{
										base64Text = ImageUtility.ConvertPngFileToBase64( ((Image)image).getFilePath() );
										// The file gives bare Base64; an img src needs it as a data URI.
										if( base64Text != null ) base64Text = "data:image/png;base64," + base64Text;
									}
									else
									{
										base64Text = ((Image)image).getImageBase64Str();
									}
								}
								else if( image instanceof Chart )
								{
									base64Text = ((Chart)image).getImageBase64Str();
								}
								
								if( Utility.IsNullOrEmpty(base64Text) == false    )
								{
									mWriter.write("<img src=\"" + base64Text + "\" >");
								}
							}						
						}						
						mWriter.writeLine("</TD>");
					}

					mWriter.writeLine("</TR>");					
					// Progress is logged every 1000 rows; for example, a 2500-row sheet logs at
					// rows 1000 and 2000.
					if( r > 0 && r % 1000 == 0 )
					{
						LogManager.Debug( logKey, "HTMLTableContertor.WriteToFile : Write Rows (" + r + "/" + rLen + ")");	
					}
					
					// CheckCanceled runs every 100 rows; anything it throws goes to the catch
					// below, which closes the writer.
					if( r % 100 == 0 )
					{
						mWorkBook.CheckCanceled();
					}
				}
				mWriter.writeLine("</TABLE>");
			}
			
			mWriter.writeLine("</body>");
			mWriter.writeLine("</html>");
			
			// The writer is committed, then disposed and set to null, so the catch and Dispose
			// don't close it a second time.
			mWriter.Commit();
			mWriter.Dispose();
			mWriter = null;
			
			LogManager.Debug( logKey, "HTMLTableContertor.WriteToFile : End" );
		}		
		catch(Exception e )
		{
			// Logs, closes any open writer and rethrows the original exception to the caller.
			LogManager.WriteLog("HTMLTableConverter.getHtml", e);
			if( mWriter != null )
			{
				mWriter.Dispose();
				mWriter = null;
			}
			throw e;
		}		
	}	

	/**
	 * Html Table을 반환한다.
	 */
	public synchronized String getHtmlTable( String sheetNames) throws Exception
	{
		// Builds the same tables as WriteToFile in memory and returns them with no html, head or
		// body wrapper, so no queued script or CSS is included. Because there is no style block,
		// each cell's style is inlined instead of referenced by class name.
		String logKey = "";
		
		try{
			StringBuffer sbOutput = new StringBuffer();
			
			logKey = Utility.getUniqueKey("LOG");
			LogManager.Debug( logKey, "HTMLTableContertor.getHtmlTable : WorkBook Calculate ");
			mWorkBook.Calculate( true );
			
			String[] worksheetNames = null;
			Vector<WorkSheet> targetSheetList = new Vector<WorkSheet>(); 
			Vector<WorkSheet> workSheets = mWorkBook.getWorkSheets();
			StringBuffer sbText = new StringBuffer();

			if( Utility.IsNullOrEmpty(sheetNames) == false )
			{
				worksheetNames = sheetNames.split(",");
				int len = worksheetNames.length;
				
				for( int i = 0; i < len; i++ )
				{
					if( mWorkBook.HasWorkSheet(worksheetNames[i].trim()))
					{
						WorkSheet ws = mWorkBook.getWorkSheet(worksheetNames[i].trim());
						targetSheetList.add(ws);
					}	
				}
			}
			else
			{
				int len = workSheets.size();
				for( int i = 0; i < len; i++ )
				{
					WorkSheet ws = workSheets.get(i);
					targetSheetList.add(ws);
				}
			}

			if( targetSheetList.isEmpty() )
			{						
				throw new DataException("target sheet is empty");
			}
					
			
			int len = targetSheetList.size();
			for( int i = 0; i < len; i++ )
			{
				WorkSheet ws = targetSheetList.get(i);				
				RangeArea tableSize = ws.getTableRange();
				ColumnList columnList = ws.getColumns();

				LogManager.Debug( logKey, "HTMLTableContertor.getHtmlTable : Merge WorkSheet");
				this.mergeProcess(ws, tableSize);
				sbOutput.append("<TABLE id='" + ws.getName() + "' border=0 cellpadding=0 cellspacing=0 ");
				// The table's collapse rules are inlined because this output has no head style
				// block to carry them.
				sbOutput.append(" style='border-collapse:collapse;border-width:0px;border-collapse: collapse;' >\n");
				// Column widths follow the same rules as the file output: no col for width <= 0,
				// and 71px for columns without an entry.
				sbOutput.append("<colgroup>");
				int c = 1, cLen = tableSize.getRight();
				
				for( ; c <= cLen; c++ )
				{
					ColumnList.Column column = columnList.getColumn(c);

					if( column != null )
					{
						if( column.getWidth() <= 0 )
						{
							continue;
						}
						
						int width = mWorkBook.getPixelFromColumnWidth( column.getWidth() );
						sbOutput.append("<col style=\"width:" + width + "px;min-width:" + width + "px;max-width:" + width + "px;\"/>");
					}
					else
					{
						sbOutput.append("<col style=\"width:71px;\"/>");
					}
				}
				
				sbOutput.append("</colgroup>");
				
				int rLen = tableSize.getBottom();
UP_LOOP:
				for( int r = 1; r <= rLen; r++ )
				{
					// The same row rules apply: hidden rows (height 0) are skipped and -1 becomes
					// 23px.
					int height = ws.getRowHeightPixel( r ); 
					if( height == 0 ) continue UP_LOOP;		// Hidden을 제외한다.
					if( height == -1.0d )
					{
						height = 23;		// default height
					}
					sbOutput.append("<TR row='" + r + "' style='height:" + height + "px;'>");
					c = 1;
					cLen = tableSize.getRight();

					for( ; c <= cLen; c++ )
					{
						CellRange rng = ws.getRange(r, c);
						if( "true".equals(rng.getProperty("Merged")))
						{
							continue;
						}
						sbText.delete(0, sbText.length());
												
						ColumnList.Column column = columnList.getColumn(c);						
						if( column != null )
						{
							if( column.getWidth() <= 0 )
							{	
								continue;			// column Hidden 
							}
						}
												
						CellStyle style = rng.getCellStyle();			
						if( style != null )
						{
							// Repeats the head's td padding inline, followed by the CSS text of
							// the cell's style, because no class definitions exist in this output.
							sbText.append(" style='padding-left:3px; padding-right:3px;" + style.getCSSText(mWorkBook) + "' ");
						}
						else
						{
							sbText.append(" style='padding-left:3px; padding-right:3px;' ");
						}
						
						
						sbOutput.append("<TD col='" + c + "' ");
						sbOutput.append( sbText.toString());
						// Span properties from mergeProcess become attributes here as well, while
						// Merged is left out.
						TreeMap<String, String> cellProperties = rng.getProperties();
						if( cellProperties != null  )
						{
							Set<String> cellKeys = cellProperties.keySet();
							for( String key : cellKeys )
							{
								if( "Merged".equals(key) )
								{
									continue;
								}		
								sbOutput.append( " " + key + "=\'" + cellProperties.get(key) + "\'" ); 
							}
						}
						sbOutput.append("> ");
						
						FormatValue colorText = rng.getHtmlText();
						if( colorText.HasColor() )
						{
							sbOutput.append("<font color=\"" + colorText.getRGBColor()  + "\">" + colorText.Text + "</font>");
						}
						else
						{
							sbOutput.append( colorText.Text );
						}
							
						// Images and charts become img tags exactly as in the file output.
						ArrayList<DrawingObject> drawingList = ws.getDrawingObjects(rng);
						if( drawingList != null && drawingList.size() > 0 )
						{
							Iterator<DrawingObject> imageIterator = drawingList.iterator();
							while( imageIterator.hasNext() )
							{
								DrawingObject image = imageIterator.next();
								String base64Text = null;
								if( image instanceof Image )
								{
									if( ((Image)image).HasImageFile() )
									{
										base64Text = ImageUtility.ConvertPngFileToBase64( ((Image)image).getFilePath() );
										// The file gives bare Base64; an img src needs it as a data URI.
										if( base64Text != null ) base64Text = "data:image/png;base64," + base64Text;
									}
									else
									{
										base64Text = ((Image)image).getImageBase64Str();
									}
								}
								else if( image instanceof Chart )
								{
									base64Text = ((Chart)image).getImageBase64Str();
								}
								
								if( Utility.IsNullOrEmpty(base64Text) == false    )
								{
									sbOutput.append("<img src=\"" + base64Text + "\" >");
								}
							}						
						}						
						sbOutput.append("</TD>");
					}

					sbOutput.append("</TR>");					
					if( r > 0 && r % 1000 == 0 )
					{
						LogManager.Debug( logKey, "HTMLTableContertor.getHtmlTable : Write Rows (" + r + "/" + rLen + ")");	
					}
					
					if( r % 100 == 0 )
					{
						mWorkBook.CheckCanceled();
					}					
				}
				sbOutput.append("</TABLE>");
			}
			
			LogManager.Debug( logKey, "HTMLTableContertor.getHtmlTable : End" );
			return sbOutput.toString();
		}
		catch(Exception e )
		{
			LogManager.WriteLog("HTMLTableConverter.getHTMLTable", e);
			throw e;
		}		
	}
	
	/**
	 * Merge Process
	 */
	private void mergeProcess( WorkSheet ws, RangeArea tableSize )
	{
		// Each merge-list key is parsed by RangeArea into the merged area's edges.
		KeyValueCollection mergeList = ws.getMergeCell();
		ColumnList columnList = ws.getColumns();

		RangeArea merge = null;
		CellRange range = null;
		CellRange child = null;		
		int rowSpan = 1, colSpan = 1;
		
		int iLen = mergeList.Count();
		for( int i = 0; i < iLen ; i++ )
		{
			merge = new RangeArea( mergeList.get(i).Key );
			range = ws.getRange(merge.getTop(), merge.getLeft() );
	
			// Clears any Merged flag on the anchor, for example one left by an earlier call on the
			// same sheet, so that the writers emit the anchor cell.
			range.removeProperty("Merged");
			
			colSpan = merge.getColumnSpan();			
			if( colSpan > 1 )
			{				
				// Example: a merge over columns 2 to 4 with column 3 at width 0 starts at colSpan
				// 3. The walk visits columns 3 and 4, takes one off for column 3 and writes
				// colspan='2'.
				int x = range.getColumn() + 1, cLen = tableSize.getRight();
				
				// The walk stops at the first column outside the merge or after the table's right
				// edge.
				for( ; x <= cLen; x++ )
				{
					if( merge.IsContainRange(range.getRow(), x))
					{
						ColumnList.Column column = columnList.getColumn(x);						
						if( column != null )
						{
							if( column.getWidth() <= 0 )
							{	
								colSpan--;			// column Hidden
							}
						}						
						continue;
					}
					break;
				}
				
				// If hidden columns reduce the span to 1, no colspan attribute is set.
				if( colSpan > 1 )
				{
					range.setProperty("colspan", Integer.toString(colSpan));
				}
			}
			
			// Rows with a height of 0 are hidden and dropped from rowspan, in the same way as
			// hidden columns above; the walk stops after the table's bottom row.
			rowSpan = merge.getRowSpan();
			if( rowSpan > 1 )
			{
				// Example: a three-row merge whose middle row has height 0 drops to rowspan='2'.
				// Only the anchor's column is tested, because the merge is a rectangle.
				int x = range.getRow() + 1, rLen = tableSize.getBottom() ;
				for( ; x <= rLen; x++ )
				{
					if( merge.IsContainRange(x, range.getColumn()))
					{
						int height = ws.getRowHeightPixel( x );
						if( height == 0 )
						{
							rowSpan--;
						}
						continue;
					}
					break;
				}
				
				if( rowSpan > 1 )
				{
					range.setProperty("rowspan", Integer.toString(rowSpan));
				}
			}		
			
			// Every cell of the span except the top-left anchor is flagged "Merged" so both
			// writers skip it. The loop uses the full merge area, before hidden rows and columns
			// were taken off, so every cell of the merge is flagged.
			for( int r = 0; r < merge.getRowSpan(); r++ )
			{
				for( int c = 0; c < merge.getColumnSpan(); c++ )
				{
					if( r == 0 && c == 0 )
					{
						continue;
					}		
					child = ws.getRange(range.getRow()+ r, range.getColumn() + c );
					child.setProperty("Merged", "true");
				}
			}		
		}
	}

	/**
	 * HTML 내용을  화면에 출력한다.
	 */
	public static void WriteHTMLToPage( HttpServletRequest request, HttpServletResponse response)
	{
        // Streams a saved HTML document from the report folder to the response, named by the
        // "path" request parameter, and then usually deletes it.
        BufferedReader br = null;
        PrintWriter writer = null;
		String fullPath = null;
		
		try		
		{
			 // The response uses the configured request charset, while the file itself is read as
			 // UTF-8.
			 response.setCharacterEncoding( XMatrix.WEB_REQUESTCHARSET );
			 response.setContentType("text/html;  charset=" + XMatrix.WEB_REQUESTCHARSET);
			 // Over https, the headers mark the page private; otherwise they forbid caching.
			 if( XMatrix.WEB_PROTOCOL.equals("https://"))
			 {
				 response.setHeader("Cache-control", "private"); 
				 response.setHeader("Pragma", "private");	 
			 }
			 else
			 {
				 response.setHeader("Cache-Control", "no-cache");
				 response.setHeader("Pragma", "No-cache");
			 }
			 
			 response.setHeader("Expires", "-1;");
			 
			 writer = response.getWriter();
			 String requestedPath = XMatrix.PATH_REPORTPATH + File.separator + request.getParameter("path");
			 // only files inside the report folder may be read or deleted
			 String reportRoot = new File( XMatrix.PATH_REPORTPATH ).getCanonicalPath() + File.separator;
			 // getCanonicalPath resolves ".." segments, so a path such as "../other" ends outside
			 // the root, leaves fullPath null, and nothing is read or deleted.
			 if( new File( requestedPath ).getCanonicalPath().startsWith( reportRoot ))
			 {
				 fullPath = requestedPath;
			 }

			// A missing or rejected file writes nothing, so the client gets an empty page with the
			// headers above.
			if( fullPath != null && TextFileHelper.FileExists( fullPath ))
			{
				br = new BufferedReader( new InputStreamReader( new FileInputStream( fullPath ), "UTF-8"));  
				String s = null;
				
				// Copies the file line by line; println ends each line with the platform
				// separator.
				while((s = br.readLine()) != null )
				{
					writer.println( s );
				}
				
				writer.flush();
				// The writer is closed and set to null here, so the finally block closes it only
				// when the copy did not finish.
				writer.close();
				writer = null;
			}										
		}
		catch( Exception e )
		{
			// Errors are logged and not rethrown, so the client may receive a partial page.
			LogManager.WriteLog("WriteHTMLToPage", e);			
		}
		finally
		{
			if( br != null ) 
			{
				try{ br.close(); } catch( IOException e ){}
			}	
			if( writer != null )
			{
				try{ writer.close(); } catch( Exception e ) {}				
			}
			
			try{
				// Deletion sits in the finally block, so it runs even when streaming failed. It
				// happens when "del" resolves to "y", which is also the fallback given to
				// Utility.ToString.
				if( Utility.IsNullOrEmpty(fullPath) == false && "y".equals( Utility.ToString(request.getParameter("del"), "y")))
				{
					TextFileHelper.DeleteFile(fullPath);
				}
			}
			catch( Exception e )
			{}
		}
	}
		
	@Override
	public void Dispose()
	{
		// Drops the workbook reference and closes any writer that is still open; errors from the
		// close are ignored.
		mWorkBook = null;
		try {
			if( mWriter != null )
			{
				mWriter.Dispose();
				mWriter = null;
			}												
		} catch( Exception e ){}
	}
}
