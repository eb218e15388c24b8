/*
 * Lets scripts drive one worksheet through a wrapper that forwards each call to the wrapped
 * WorkSheet. Along the way it turns script-side inputs into worksheet types: it unwraps
 * ScriptDataTable and ScriptCellStyle, maps int indexes to enum constants, sorts Object values
 * into numbers or text, and parses JSON text. Results such as ranges, charts and images come back
 * wrapped in script classes. Most methods are synchronized on the wrapper, so calls through one
 * wrapper run one at a time. Image files are resolved under the report folder and checked before
 * use.
 */
package com.gallarel.script.excel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gallarel.Data.DataException;
import com.gallarel.Data.LogManager;
import com.gallarel.Excel.CellRange;
import com.gallarel.Excel.Chart.Chart;
import com.gallarel.Excel.ColumnList;
import com.gallarel.Excel.Drawing.RangeArea;
import com.gallarel.Excel.Formula.ParseException;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Style.CellStyle;
import com.gallarel.Excel.WorkSheet;
import com.gallarel.Excel.WorkSheetPageSetup;
import com.gallarel.common.XMatrix;
import com.gallarel.script.ScriptDataTable;
import com.gallarel.script.ScriptUserException;
import com.gallarel.script.data.ScriptWorkSheetTableBinder;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;

/**
 * The lock is this wrapper instance, not the sheet, so two wrappers built around the same
 * WorkSheet do not block each other.
 */
public class ScriptWorkSheet {
	/**
	 * Set once by the constructor and never reassigned in this class; a null sheet is not rejected
	 * here and would fail on first use.
	 */
	private WorkSheet mSheet;
	public ScriptWorkSheet(WorkSheet ws){
		mSheet = ws;
	}
	
	/**
	 * Not synchronized; CloneStyleColumnToColumn and CloneStyleRowToRow use it to unwrap the
	 * source sheet.
	 */
	public WorkSheet getSheet(){
		return mSheet;
	}
	
	public synchronized RangeArea CopyFromDataTable(ScriptDataTable table, String range,boolean writerColumnHeader) throws DataException{
		// Only the inner table is passed on; the returned RangeArea is whatever the sheet reports
		// as written.
		return mSheet.CopyFromDataTable(table.getTable(),range,writerColumnHeader);
	}
	public synchronized RangeArea CopyFromDataTable(ScriptDataTable table, String range,boolean writerColumnHeader, String selectColumns) throws DataException{
		return mSheet.CopyFromDataTable(table.getTable(),range,writerColumnHeader,selectColumns);
	}
	
	/**
	 * 
	 * @param range 开始的单元格
	 * @param writerColumnHeader 是否插入列头
	 * @param copyStyleRow 使用这一行的Style作为所有行插入的样式
	 * @throws ScriptUserException 
	 */
	public synchronized ScriptWorkSheetTableBinder getDataTableBinder(String range,boolean writerColumnHeader,int copyStyleRow) throws ScriptUserException{
		// The binder receives the raw sheet rather than this wrapper, so writes it makes do not
		// take this wrapper's monitor.
		return new ScriptWorkSheetTableBinder(mSheet,range,writerColumnHeader,copyStyleRow);
	}
	
	
	public synchronized void setName(String name){
		mSheet.setName(name);
	}

	public synchronized String getName(){
		return mSheet.getName();
	}
	
	public synchronized double getDefaultRowHeight(){
		return mSheet.getDefaultRowHeight();
	}
	
	public synchronized void setDefaultRowHeight(double height){
		mSheet.setDefaultRowHeight(height);
	}
	
	public synchronized void setColumnWidth(int colIndex, double width){
		mSheet.setColumnWidth(colIndex,width);
	}
	
	public synchronized void setColumnWidth(int startCol, int endCol, double width){
		mSheet.setColumnWidth(startCol,endCol, width);
	}
	
	public synchronized void setColumnWidthUnit(int colIndex, String unit){
		// Only the exact string "%" selects Percent; null, "px" or any other text selects Default,
		// and the literal-first equals cannot throw on null.
		if("%".equals(unit)){
			mSheet.setColumnWidthUnit(colIndex,ColumnList.eniGridSizeUnit.Percent);
		}else{
			mSheet.setColumnWidthUnit(colIndex,ColumnList.eniGridSizeUnit.Default);
		}
	}
	
	public synchronized void setColumnWidthUnit(int startCol, int endCol, String unit){
		if("%".equals(unit)){
			mSheet.setColumnWidthUnit(startCol,endCol, ColumnList.eniGridSizeUnit.Percent);
		}else{
			mSheet.setColumnWidthUnit(startCol,endCol, ColumnList.eniGridSizeUnit.Default);
		}
	}
	
	@Deprecated
	public synchronized void setForzon(int row, int col){
		// Same effect as setFreezePanes; both call setFreezeCell with the arguments unchanged.
		mSheet.setFreezeCell(row,col);
	}
	
	public synchronized void setFreezePanes(int row, int col){
		mSheet.setFreezeCell(row,col);
	}
	
	public synchronized void setColumnHeaderRange(String range){
		mSheet.setColumnHeaderRange(range);
	}
	
	public synchronized ScriptCellRange getRange(String range) throws ScriptUserException{
		CellRange rng= mSheet.getRange(range);
		// A null from the sheet becomes a ScriptUserException, so scripts never get a wrapper
		// around a null range; the message includes the address the caller passed.
		if(rng==null){
			throw new ScriptUserException("(getRange)Address is invalid Row or column is zero. param="+range);
		}
		return new ScriptCellRange(mSheet.getWorkBook(),rng);
	}

	public synchronized ScriptCellRange getRange(int row, int col) throws ScriptUserException{
		CellRange rng= mSheet.getRange(row, col);
		if(rng==null){
			// Same null check as the address overload, but the message carries no coordinates.
			throw new ScriptUserException("(getRange)Address is invalid Row or column is zero.");
		}
		return new ScriptCellRange(mSheet.getWorkBook(),rng);
	}

	public synchronized void setRowHeight(int row, double height){
		mSheet.setRowHeight(row, height);
	}
	
	public synchronized void setCellText(String range, Object value){
		// String concatenation stores even numbers as text, so 5 becomes the text "5"; a null
		// value becomes the text "null", whereas setCellValue writes "" for null.
		mSheet.setCellText(range, ""+value);
	}
	public synchronized void setCellText(int row, int col, Object value){
		mSheet.setCellText(row, col, ""+value);
	}
	public synchronized void setCellFormula(String range, String formula){
		mSheet.setCellFormula(range, formula);
	}
	public synchronized void setCellFormula(int row, int col, String formula){
		mSheet.setCellFormula(row, col, formula);
	}
	
	public synchronized void setCellValue(String range, Object value){
		// Branch order matters: BigDecimal, Double and Integer are tested before the general
		// Number case. Long or Float therefore go through doubleValue, and Integer goes to the int
		// overload. BigDecimal is narrowed to double, so very long or very precise decimals are
		// rounded. The String branch and the final fallback both store the value as text.
		if(value==null){mSheet.setCellText(range,"");return;}
		if(value instanceof java.math.BigDecimal){
			mSheet.setCellValue(range, ((java.math.BigDecimal)value).doubleValue());
		}else if(value instanceof java.lang.Double){
			mSheet.setCellValue(range, ((java.lang.Double)value).doubleValue());
		}else if(value instanceof java.lang.Integer){
			mSheet.setCellValue(range, ((java.lang.Integer)value).intValue());
		}else if(value instanceof java.lang.Number){
			mSheet.setCellValue(range,((java.lang.Number) value).doubleValue());
		}else if(value instanceof java.lang.String){
			mSheet.setCellText(range,""+value);
		}else{
			mSheet.setCellText(range, ""+value);
		}
	}
	
	
	public synchronized void setCellValue(int row, int col, Object value){
		// Null clears the cell to empty text instead of throwing or writing "null".
		if(value==null){mSheet.setCellText(row, col,"");return;}
		if(value instanceof java.math.BigDecimal){
			mSheet.setCellValue(row, col, ((java.math.BigDecimal)value).doubleValue());
		}else if(value instanceof java.lang.Double){
			// Double and Integer are unboxed by the casts; the rest of the dispatch matches the
			// address overload.
			mSheet.setCellValue(row, col, (Double)value);
		}else if(value instanceof java.lang.Integer){
			mSheet.setCellValue(row, col, (Integer)value);
		}else if(value instanceof java.lang.Number){
			mSheet.setCellValue(row, col,((java.lang.Number) value).doubleValue());
		}else if(value instanceof java.lang.String){
			mSheet.setCellText(row, col, ""+value);
		}else{
			mSheet.setCellText(row, col, ""+value);
		}
	}
	
	public synchronized void setCellStyle(String range, ScriptCellStyle style){
		 mSheet.setCellStyle(range, style.getCellStyle());
	}
	
	public synchronized void setCellStyle(int row, int col, ScriptCellStyle style){
		 mSheet.setCellStyle(row,col, style.getCellStyle());
	}
	
	/**
	 * hor and ver are positions in the enum's values() array, so 0 picks the first constant. A
	 * negative or too-large index throws ArrayIndexOutOfBoundsException. This overload and the
	 * next three are not synchronized.
	 */
	public void setCellStyle(int row, int col,String font, String border, String fill,String fmt, int hor, int ver){
		CellStyle.enHorizontal[] horizontal = CellStyle.enHorizontal.values();
		CellStyle.enVertical[] vertical = CellStyle.enVertical.values();
		mSheet.setCellStyle(row,col, font, border, fill,fmt, horizontal[hor], vertical[ver]);
	}
	
	public void setCellStyle(int row, int col,String font, String border, String fill,String fmt, int hor, int ver, int wrapT){
		CellStyle.enHorizontal[] horizontal = CellStyle.enHorizontal.values();
		CellStyle.enVertical[] vertical = CellStyle.enVertical.values();
		// wrapT follows the same index rule for enWrapText, with the same out-of-range failure.
		CellStyle.enWrapText[] wrappedText = CellStyle.enWrapText.values();
		mSheet.setCellStyle(row,col, font, border, fill,fmt, horizontal[hor], vertical[ver], wrappedText[wrapT]);
	}
	
	public void setCellStyle(String range,String font, String border, String fill,String fmt, int hor, int ver){
		CellStyle.enHorizontal[] horizontal = CellStyle.enHorizontal.values();
		CellStyle.enVertical[] vertical = CellStyle.enVertical.values();
		mSheet.setCellStyle(range, font, border, fill,fmt, horizontal[hor], vertical[ver]);
	}
	
	public void setCellStyle(String range,String font, String border, String fill,String fmt, int hor, int ver, int wrapT){
		CellStyle.enHorizontal[] horizontal = CellStyle.enHorizontal.values();
		CellStyle.enVertical[] vertical = CellStyle.enVertical.values();
		CellStyle.enWrapText[] wrappedText = CellStyle.enWrapText.values();
		mSheet.setCellStyle(range, font, border, fill,fmt, horizontal[hor], vertical[ver], wrappedText[wrapT]);
	}
	
	
	
	public synchronized void setRangeStyle(String ranges, ScriptCellStyle style){
		// The ranges string is passed through as is; how several ranges are split is left to the
		// sheet.
		mSheet.setRangeStyle(ranges, style.getCellStyle());
	}
	
	public synchronized void setRangeStyle(String ranges,String font, String border, String fill,String fmt, int hor, int ver){
		// Same index-to-enum mapping as the setCellStyle overloads, but this method holds the
		// lock.
		CellStyle.enHorizontal[] horizontal = CellStyle.enHorizontal.values();
		CellStyle.enVertical[] vertical = CellStyle.enVertical.values();
		mSheet.setRangeStyle(ranges, font, border, fill,fmt, horizontal[hor], vertical[ver]);
	}
	
	public synchronized void setRangeStyle(int startRow, int startCol, int endRow, int endCol, ScriptCellStyle style){
		mSheet.setRangeStyle(startRow, startCol, endRow, endCol, style.getCellStyle());
	}
	
	/**
	 * The target definitions go through untouched as Object; neither clone method takes a lock on
	 * either sheet's wrapper.
	 */
	public void CloneStyleColumnToColumn(ScriptWorkSheet sourceSheet, int sourceColumn, Object targetColumnDefinitions){
		mSheet.CloneStyleColumnToColumn(sourceSheet.getSheet(), sourceColumn, targetColumnDefinitions);
	}
	public void CloneStyleRowToRow(ScriptWorkSheet sourceSheet, int sourceRow, Object targetRowDefinitions){
		mSheet.CloneStyleRowToRow(sourceSheet.getSheet(), sourceRow, targetRowDefinitions);
	}
	
	
	public synchronized void setDisplayGridlines(boolean value){
		 mSheet.setDisplayGridlines(value);
	}
	
	public synchronized boolean getDisplayGridlines(){
		return mSheet.getDisplayGridlines();
	}
	

	
	
	
	

	public synchronized void MergeCell(String ranges){
		mSheet.MergeCell(ranges);
	}
	public synchronized void MergeCell(String from, String to){
		mSheet.MergeCell(from, to);
	}
	public synchronized void MergeCell(int fromRow, int fromCol, int toRow, int toCol){
		mSheet.MergeCell(fromRow, fromCol, toRow, toCol);
	}
	
	/**
	 * ParseException and ReferenceException come from the sheet and reach the script unchanged;
	 * the row and column delete and insert methods below do not check their arguments.
	 */
	public synchronized void DeleteRow(int idx) throws ParseException, ReferenceException{
		mSheet.DeleteRow(idx);
	}
	
	public synchronized void DeleteRows(int begin,int end) throws ParseException, ReferenceException{
		mSheet.DeleteRows(begin,end);
	}
	
	public synchronized void DeleteHiddenRows() throws ParseException, ReferenceException{
		mSheet.DeleteHiddenRows();
	}
	
	
	public synchronized void DeleteColumn(int idx) throws ParseException, ReferenceException{
		mSheet.DeleteColumn(idx);
	}
	
	public synchronized void DeleteColumns(int begin,int end) throws ParseException, ReferenceException{
		mSheet.DeleteColumns(begin,end);
	}
	
	public synchronized void DeleteHiddenColumns() throws ParseException, ReferenceException{
		mSheet.DeleteHiddenColumns();
	}
	
	
	public synchronized void InsertColumns(int index, int count) throws ParseException, ReferenceException{
		mSheet.InsertColumns(index, count);
	}
	public synchronized void InsertRows(int index, int count) throws ParseException, ReferenceException{
		mSheet.InsertRows(index, count);
	} 
	
	public  synchronized ScriptChart CreateChart(int chartType,String rangeFrom, String trangeTo){
		// chartType is a position in Chart.enChartType.values(); an index outside the array throws
		// before any chart is created.
		Chart.enChartType[] chartTypes = Chart.enChartType.values();
		return new ScriptChart(mSheet.CreateChart(chartTypes[chartType],rangeFrom,trangeTo));
	}
	
	public synchronized ScriptChart CreateChart(int chartType,int startRow, int startCol, int endRow, int endCol){
		Chart.enChartType[] chartTypes = Chart.enChartType.values();
		return new ScriptChart(mSheet.CreateChart(chartTypes[chartType],startRow,startCol, endRow,endCol));
	}


	
	public synchronized ScriptChart CreateChartByJson(String jsonText,String range) throws Exception{
		return new ScriptChart(mSheet.CreateChartByJson(jsonText,range));
	}
	
	public synchronized ScriptChart CreateChartByJson(String jsonText,String range,int chartType) throws Exception{
		// Here the same int chartType goes to the sheet and to the ScriptChart constructor.
		return new ScriptChart(mSheet.CreateChartByJson(jsonText,range,chartType),chartType);
	}
	
	public synchronized ScriptChart CreateChartByJson(String jsonText,String rangeFrom, String rangeTo) throws Exception{
		// Joins the two addresses with a colon, so "A1" and "D5" become "A1:D5", and fixes the
		// chart type at 21 via the int overload. Java monitors are reentrant, so calling another
		// synchronized method here does not deadlock.
		return CreateChartByJson(jsonText,rangeFrom+":"+rangeTo,21);
	}
	
	public synchronized ScriptChart CreateChartByJson(String jsonText,String rangeFrom, String rangeTo, int chartType) throws Exception{
		return CreateChartByJson(jsonText,rangeFrom+":"+rangeTo,chartType);
	}
	
	public synchronized ScriptChart CreateChartByJson(String jsonText,int startRow, int startCol, int endRow, int endCol) throws Exception{
		// Each corner is turned into an address name by CellRange.getRangeName and routed through
		// the two-address overload, so this path also ends with chart type 21.
		return CreateChartByJson(jsonText,new CellRange(startRow,startCol).getRangeName(),new CellRange(endRow,endCol).getRangeName());
	}
	
	public synchronized RangeArea CopyFromJsonTable(String jsonText, String range) throws Exception{
		// Gson throws a syntax exception for malformed text and IllegalStateException if the
		// top-level value is not an object; both escape through the throws clause.
		JsonObject jsonObject = new JsonParser().parse(jsonText).getAsJsonObject();
		return mSheet.BindTableByJson(jsonObject, range);
	}
	
	public synchronized RangeArea CopyFromJsonTable(String jsonText,  int row, int col) throws Exception{
		JsonObject jsonObject = new JsonParser().parse(jsonText).getAsJsonObject();
		// The row and column become a single-cell address, which then marks where the table
		// starts.
		return mSheet.BindTableByJson(jsonObject, CellRange.getRangeAddress(row, col));
	}
	
	
	/**
	 * Canonical paths resolve ".." segments and symbolic links before comparing. With a base of
	 * /r, the file /r/../x.png becomes /x.png and is rejected. Any IOException also counts as
	 * outside.
	 */
	private static boolean isInsideReportPath(File file){
		try{
			String base = new File(XMatrix.PATH_REPORTPATH+File.separator).getCanonicalPath();
			String target = file.getCanonicalPath();
			// Requiring a trailing separator stops a sibling folder such as /r2 from matching the
			// base /r.
			String prefix = base.endsWith(File.separator) ? base : base+File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}catch(IOException e){
			return false;
		}
	}
	
	public synchronized ScriptImage CreateImage(String filePath,String rangeFrom, String trangeTo){
		// The caller's path is always appended to the report folder, so it is meant to be
		// relative. The joined path must then pass the containment and existence checks.
		filePath = XMatrix.PATH_REPORTPATH+File.separator+filePath;
		File ftest = new File(filePath);
		if(!isInsideReportPath(ftest)){
			// On failure the method logs the full joined path and returns null instead of
			// throwing, so scripts must test the result.
			LogManager.WriteLog("CreateImage Fail Image file is outside the report folder["+filePath+"]");
			return null;
		}
		if(!ftest.exists()){
			LogManager.WriteLog("CreateImage Fail Image file not found["+filePath+"]");
			return null;
		}
		// The joined path, not the caller's original text, is what reaches the sheet.
		return new ScriptImage(mSheet.CreateImage(filePath,rangeFrom,trangeTo));
	}
	
	public synchronized ScriptImage CreateImage(String filePath,int startRow, int startCol, int endRow, int endCol){
		// Same join, containment check and existence check as the address overload, with the same
		// null return on failure.
		filePath = XMatrix.PATH_REPORTPATH+File.separator+filePath;
		File ftest = new File(filePath);
		if(!isInsideReportPath(ftest)){
			LogManager.WriteLog("CreateImage Fail Image file is outside the report folder["+filePath+"]");
			return null;
		}
		if(!ftest.exists()){
			LogManager.WriteLog("CreateImage Fail Image file not found["+filePath+"]");
			return null;
		}
		return new ScriptImage(mSheet.CreateImage(filePath,startRow,startCol, endRow,endCol));
	}
	
	public synchronized ScriptImage CreateImageByBase64(String base64,String rangeFrom, String trangeTo){
		// The base64 text is not validated here, and unlike the file-based overloads this path has
		// no null return.
		return new ScriptImage(mSheet.CreateImageByBase64(base64,rangeFrom,trangeTo));
	}
	
	public synchronized ScriptImage CreateImageByBase64(String base64,int startRow, int startCol, int endRow, int endCol){
		return new ScriptImage(mSheet.CreateImageByBase64(base64,startRow,startCol, endRow,endCol));
	}
	
	public synchronized WorkSheetPageSetup getPageSetup(){
		// Returned without a script wrapper, so scripts work with the worksheet's own page setup
		// type.
		return mSheet.getPageSetup();
	}
	
	
	
}
