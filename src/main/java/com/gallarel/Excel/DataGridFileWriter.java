/*
 * Streams data-grid rows into worksheet cells through a FileCellRange, with one ReadFetch call per
 * fetched row. For each row it checks for cancellation and starts a new sheet once the row limit
 * is passed. It then walks the grid columns in order, turning each value into a CellRange
 * according to the column type. Each cell gets a style built from the column style, the header
 * area style and the background color. WriteHeaderCells is overridden so that each header write
 * closes the previous FileCellRange and opens a new one on the current sheet, which the sheet
 * split relies on.
 */
package com.gallarel.Excel;

import com.google.gson.JsonObject;
import com.gallarel.Data.CancelManager;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataRow;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.Utility;
import com.gallarel.Excel.Style.CellStyle;
import com.gallarel.Excel.Style.FillStyle;
import com.gallarel.Excel.Style.FormatStyle;
import com.gallarel.collection.KeyValueItem;
import com.gallarel.grid.formula.Calculator;
import com.gallarel.grid.formula.FunctionContext;

import java.io.IOException;
import java.util.Iterator;

public class DataGridFileWriter extends DataGridWriter
{
	public DataGridFileWriter(WorkBook wb,WorkSheet ws,JsonObject json,Packet packet)
	{
		super(wb,ws,json,packet);
	}
	/**
	 * index is the row's fetch position and drives both the progress log and the odd/even style
	 * choice. mCurrentRow is the sheet row being written and advances once per call. The method
	 * returns true whenever it finishes.
	 */
	@Override
	public boolean ReadFetch(int index,DataRow row) throws Exception
	{	    	
	    // Cancellation is checked before any cell is written, so a cancelled fetch stops with a
	    // DataException after Cancel() has run.
	    if(mIsCanceled || CancelManager.CheckCanceled(this))
		{
			Cancel();
			throw new DataException("Cancel..");
		}
	    
	    // Logs at index 0, 50000, 100000 and so on.
	    if(index % 50000 == 0)
	    {
	    	LogManager.WriteLog("DataGridWriter.ReadFetch:" + index);
	    }
		// A limit of 0 or less disables splitting. Example: with a limit of 1000, the call that
		// finds mCurrentRow at 1001 creates a new sheet, keeps the gridline setting, resets
		// mCurrentRow to 1 and calls WriteHeaderCells before writing this row.
		if(mSheetLimitRows > 0 && mCurrentRow > mSheetLimitRows)
		{
			mCurrentRow = 1;
			boolean gridLineVisible = mWorkSheet.getDisplayGridlines();
			mWorkSheet = mWorkBook.CreateWorkSheet("Sheet");
			mWorkSheet.setDisplayGridlines(gridLineVisible);
			WriteHeaderCells();
		}
		GridColumn col;
		CellRange range; 
		CellStyle areaStyle = null;
		    	
		// The binding position picks a header area style for data rows: -1 uses the top header
		// style, 1 the bottom one, and any other value leaves areaStyle null so only column styles
		// apply.
		if(mBindingTablePosition == -1)
		{
			//Row 위쪽
		    areaStyle = mTopHeaderStyle;
		}
		else if(mBindingTablePosition == 1)
		{	//Row 아래쪽
		    areaStyle = mBottomHeaderStyle;
		}
		Iterator<KeyValueItem> itr = mColumns.getIterator();
		int colIdx = 0;
		// numValue stays NaN unless the cell gets a number; the styling below uses that to decide
		// whether to pick a numeric format.
		double numValue = Double.NaN;
		while(itr.hasNext()){
		    col = (GridColumn) itr.next();
		    numValue = Double.NaN;
		    // Cells are placed left to right from mStartColumn, following the column order of
		    // mColumns.
		    range = new CellRange(mCurrentRow, mStartColumn + colIdx);
		    // Image columns write the image separately when the row value is non-empty and leave
		    // the cell text empty.
		    if(col.Type.equals(GridColumn.enColumnType.Image))
		    {
		    	if(!row.getString(col.Key,"").equals(""))
		    		mFileCellRange.writeImageCell(mCurrentRow, mStartColumn + colIdx, row.getString(col.Key,""), col.ControlWidth, col.ControlHeight);
		    	
		    	range.setCellText("");
		    }
		    else if(col.Type.equals(GridColumn.enColumnType.SingleBarChart))
		    {
		    	// A missing color field gives an empty string, and a missing value becomes 0
		    	// before getUnitValue scales it.
		    	String color = row.getString(col.ColorRefField, "");
		    	numValue = col.getUnitValue(Utility.ToDouble(row.getDouble(col.Key), 0d));
		    	range.setCellValue(numValue);
		    	range.setConditionBackgroundColor(color);
		    }
		    else if(col.Type.equals(GridColumn.enColumnType.ComboBox))
		    {
		    	range.setCellText(col.getComboValue(row.getString(col.Key, "")));
		    }
		    else if(!Utility.IsNullOrEmpty(col.getFormula()) && !col.hasMaskText())
		    {
		    	// The Calculator is built on first use and cached on the column, so later rows
		    	// reuse it.
		    	if(col.getCalculator() == null)
		    		col.setCalculator(new Calculator(mPacket.Params, mColumns,col));
		    	
		    	Object value = col.getCalculator().Evaluate(new FunctionContext(row));
		    	// A null result gives an empty cell, a numeric result a scaled number, and
		    	// anything else masked text.
		    	if(value == null)
		    	{
		    		range.setCellText("");
		    	}
		    	else if(Utility.IsNumericType(value))
		    	{
		    		numValue = col.getUnitValue(Utility.ToDouble(value, 0d));
		    		range.setCellValue(numValue);
		    	}
		    	else
		    	{
		    		range.setCellText(col.getMaskFormatString(Utility.ToString(value,"")));
		    	}
		    }
		    else if(col.isNumeric() && !col.hasMaskText())
		    {
		    	// Numeric columns without mask text read the value with 0 as the default and store
		    	// it as a number.
		    	numValue = col.getUnitValue(row.getDouble(col.Key, 0d));
		    	range.setCellValue(numValue);
		    }
		    else
		    {
		        //mask text
		        String valueText = row.getString(col.Key, "");
		        if(!"".equals(valueText))
		        {
		        	CellStyle style = col.getStyle();
		            if(style != null)
		            {	//style이 있다면...스타일을 꺼내서
		            	if (style.Format != null)
				        {
				        	//format이 있다면
				            String fmtText = style.Format.ToString();
				            // A format holding any of y, M, d, H, mm or ss is treated as a
				            // date/time. Example: yyyy-MM-dd converts the raw text, while #,##0
				            // leaves it unchanged. With no column style at all, the raw text is
				            // kept.
				            if( fmtText!=null && (fmtText.indexOf("y")>=0
				            	|| fmtText.indexOf("M")>=0
				            	|| fmtText.indexOf("d")>=0
				            	|| fmtText.indexOf("H")>=0
				            	|| fmtText.indexOf("mm")>=0
				            	|| fmtText.indexOf("ss")>=0) )
				            {
				            	valueText = Utility.ConvertToDateTimeString(valueText, fmtText);
				            }
				        }
		            	else //format이 없다면
		            	{
		            		valueText = col.getMaskFormatString(valueText);        						
		            	}
		            }
		        }
	        	range.setCellText(valueText);	        	
		    }// end else
		    		    
		    // Odd fetch indexes take the first styling path and even ones the second; the parity
		    // comes from index, so it carries on across a sheet split.
		    if(index % 2 == 1)
		    {
		        if(areaStyle != null)
		        {
		        	CellStyle style = null;
		        	FormatStyle format;
		        	// Without a column style the area style is copied with its own format, so no
		        	// numeric format is picked on this path.
		        	if(col.getStyle() == null)
		        	{
		        		//col.getStyle()가 없다면...
		        		style = areaStyle;
		        		
		        		format = style.Format;
		        		style = mWorkBook.CreateCellStyle(areaStyle.Font, 
									  					  style.Border, 
									  					  areaStyle.Fill, 
									  					  format, 
									  					  style.Horizontal, 
									  					  style.Vertical);
		        	}
		        	else //있다면...
		        	{
		        		// The column supplies the border, horizontal alignment and format, and the
		        		// area supplies the font. The column fill wins only when it is set and not
		        		// transparent, and vertical alignment is forced to Center.
		        		style = col.getStyle();
		            	if(!Double.isNaN(numValue))
		            	{
		            		//numberic
		            		format = FormatStyle.getLongOrDoubleFormat(style.Format, numValue);
		            	}
		            	else
		            	{
		            		format = style.Format;
		            	}
		            	//안에 Fill이 지정되어 있다면...
		            	if(style.Fill != null && style.Fill.getColor() != null && !style.Fill.getColor().IsTransparent())
		            	{		            		
		            		//안의 Fill 유지
		            		style = mWorkBook.CreateCellStyle(areaStyle.Font, style.Border, style.Fill, format, style.Horizontal, CellStyle.enVertical.Center);
		        		}
		            	else //Fill이 없거나 투명이면...
		            	{
		            		//영역 스타일의 Fill 사용
		            		style = mWorkBook.CreateCellStyle(areaStyle.Font, style.Border, areaStyle.Fill, format, style.Horizontal, CellStyle.enVertical.Center);
		            	}
		        	}
		        	/// <description>
		        	/// 배경색이 지정되어 있는 경우
		        	/// style의 배경색이 지정되어 있지 않을 경우에만 지정된 배경색을 적용하도록 함.
		        	/// </description>	        	
		        	if(!Utility.IsNullOrEmpty(mBackgroundColor))
		        	{
			            if(style.Fill == null || style.Fill.getColor() == null || style.Fill.getColor().IsTransparent())
			            {
				            style = mWorkBook.CreateCellStyle(style.Font, style.Border, new FillStyle(mBackgroundColor), format, style.Horizontal, CellStyle.enVertical.Center);
			            }
		        	}
		        	range.setCellStyle(style);
		        }
		        else 
		        {
		        	CellStyle style;		        	
		        	// On these rows getStyle2 takes precedence over getStyle; with neither, the
		        	// cell gets no style.
		        	if(col.getStyle2() != null)
		        	{		
		        		style = col.getStyle2();
		        	}	        		
		        	else if(col.getStyle() != null)
			        {
			            style = col.getStyle();
			        }
		        	else
		        	{
		        		style = null; //없다면
		        	}
		            //Style이 설정된 경우에만 Style 처리
		            if(style != null)
		            {
		            	FormatStyle format;
		            	
		        		// A number gets a format chosen by getLongOrDoubleFormat for that value,
		        		// so the style is rebuilt around it.
		        		if(!Double.isNaN(numValue))
		        		{
		        			format = FormatStyle.getLongOrDoubleFormat(style.Format,numValue );
		        			style = mWorkBook.CreateCellStyle(style.Font, style.Border, style.Fill, format, style.Horizontal, style.Vertical);
		        		} 
		        		else 
		        		{
		        			format = style.Format;
		        		}
		        		/// <description>
		        		/// 배경색이 지정되어 있는 경우
		        		/// style의 배경색이 지정되어 있지 않을 경우에만 지정된 배경색을 적용하도록 함.
		        		/// </description>
		            	if(!Utility.IsNullOrEmpty(mBackgroundColor))
		            	{
		            		if(style.Fill == null || style.Fill.getColor() == null || style.Fill.getColor().IsTransparent())
		            		{
		            			//스타일 새로 생성, Fill추가
		            			style = mWorkBook.CreateCellStyle(style.Font, style.Border, new FillStyle(mBackgroundColor), format, style.Horizontal, CellStyle.enVertical.Center);
		            		}
		            	}
		                range.setCellStyle(style);
		            }
		        }
		    }
		    else
		    {
		        if(areaStyle != null)
		        {
		        	CellStyle style = null;
		        	// This is the same merge of column and area style as on odd rows; with no
		        	// column style, the area style is used as it is.
		        	if(col.getStyle() != null)
		        	{
		        		//안에 style이 있다면 ...
		        		style = col.getStyle();
		        		
		        		FormatStyle format;
		            	if(!Double.isNaN(numValue))
		            	{
		            		//numberic
		            		format = FormatStyle.getLongOrDoubleFormat(style.Format, numValue);
		            	}
		            	else
		            	{
		            		format = style.Format;
		            	}
		            	//안에 Fill이 지정되어 있다면...
		            	if(style.Fill != null && style.Fill.getColor() != null && !style.Fill.getColor().IsTransparent())
		            	{		            		
		            		//안의 Fill 유지
		            		style = mWorkBook.CreateCellStyle(areaStyle.Font, 
								  			  style.Border, 
								  			  style.Fill, 
								  			  format, 
								  			  style.Horizontal, 
								  			  CellStyle.enVertical.Center);
		        		}
		            	else //Fill이 없거나 투명이면...
		            	{
		            		//영역 스타일의 Fill 사용
		            		style = mWorkBook.CreateCellStyle(areaStyle.Font, 
		            										  style.Border, 
		            										  areaStyle.Fill, 
		            										  format, 
		            										  style.Horizontal, 
		            										  CellStyle.enVertical.Center);
		            	}
		            	
		        	}
		        	else 
		        	{
		            	//style이 없다면 ...
		            	style = areaStyle; //이 스타일을 쓰는데...
		        	}

		        	if(style != null)
		        	{	//스타일이 설정되어 있으면...
		        		
			        	FormatStyle format;
		            	// On this path a numeric value rebuilds the style a second time around a
		            	// format chosen for that value.
		            	if(!Double.isNaN(numValue))
		            	{
		            		//스타일 format 과, numberic value 등으로 새로운 포멧을 받는다
		            		format = FormatStyle.getLongOrDoubleFormat(style.Format, numValue);
		            	
		            		//새 포멧으로 스타일을 새로 생성한다.
			        		style = mWorkBook.CreateCellStyle(style.Font, 
															  style.Border, 
															  style.Fill, 
															  format, 
															  style.Horizontal, 
															  style.Vertical);
			        	}
		            	else
		            	{
		            		format = style.Format;
		            	}
			        	
		            	/// <description>
		            	/// 배경색이 지정되어 있는 경우
		            	/// style의 배경색이 지정되어 있지 않을 경우에만 지정된 배경색을 적용하도록 함.
		            	/// </description>
		            	if(!Utility.IsNullOrEmpty(mBackgroundColor))
			        	{
				            if(style.Fill == null || style.Fill.getColor() == null || style.Fill.getColor().IsTransparent()){
				            	style = mWorkBook.CreateCellStyle(style.Font, style.Border, new FillStyle(mBackgroundColor), format, style.Horizontal, CellStyle.enVertical.Center);
				            }
			        	}
		            	
		        		range.setCellStyle(style);		        		
		            }
		        }
		        else
		        {
		        	// Without an area style, the column style is used unchanged unless a
		        	// background color is set; only then is a numeric format chosen and the style
		        	// rebuilt.
		        	if(col.getStyle() != null)
		        	{
		        		//안에 style이 있다면 ...
		        		
		        		CellStyle style = col.getStyle();
	
		            	FormatStyle format;
		            	/// <description>
		            	/// 배경색이 지정되어 있는 경우
		            	/// style의 배경색이 지정되어 있지 않을 경우에만 지정된 배경색을 적용하도록 함.
		            	/// </description>
		            	if(!Utility.IsNullOrEmpty(mBackgroundColor))
			        	{
		            		if(!Double.isNaN(numValue)){
		            			format = FormatStyle.getLongOrDoubleFormat(style.Format,numValue);
		            			style = mWorkBook.CreateCellStyle(style.Font, style.Border, style.Fill, format, style.Horizontal, style.Vertical);
		            		} else {
		            			format = style.Format;           			
		            		}
		            		
				            if(style.Fill == null || style.Fill.getColor() == null || style.Fill.getColor().IsTransparent())
				            {
					            style = mWorkBook.CreateCellStyle(style.Font, style.Border, new FillStyle(mBackgroundColor), format, style.Horizontal, CellStyle.enVertical.Center);
				            }
			        	}
	
		        		range.setCellStyle(style);
		        	}
		        }
		    }
		    
		    // Each cell is handed to the FileCellRange once its value and style are set.
		    this.mFileCellRange.writeCell(range);    		
		    colIdx++;
		}	    	    					
		mCurrentRow++;// row index 증가
		return true;
	}
	/**
	 * Writes the header through the base class, ends row fetching on the previous FileCellRange if
	 * there is one, then opens a new one on the current worksheet at mCurrentRow and mStartColumn
	 * and registers it in that sheet's ranges. Because ReadFetch switches mWorkSheet before
	 * calling this, the new range lands on the new sheet.
	 */
	@Override
	protected void WriteHeaderCells() throws IOException
	{	    	
		super.WriteHeaderCells();
		try{
			if(mFileCellRange !=null)
			{
				this.mFileCellRange.endFetchRows();
			}
			mFileCellRange = new FileCellRange(mWorkSheet,mCurrentRow,mStartColumn);
			mWorkSheet.getRanges().addCellRange(mFileCellRange);
		}
		catch(IOException ex)
		{
			throw ex;
		}
	}
}
