/*
 * Wraps a WorkBook for scripts and carries the task cancel key into it from the constructor
 * argument, from a source workbook or from the packet. Sheets are handed out as ScriptWorkSheet
 * wrappers. AddWorkSheet copies a sheet's cells, styles, column widths, row heights, merges and
 * drawing objects into a new sheet. MergeSheets appends each later sheet below the first through
 * moveSheetData and then removes those sheets. Saving resolves the path under the report directory
 * when one is set, recalculates, and then writes.
 */
package com.gallarel.script.excel;

import com.gallarel.Data.DataException;
import com.gallarel.Data.Packet;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Excel.CellRange;
import com.gallarel.Excel.ColumnList;
import com.gallarel.Excel.Convertor.Excel2003Converter;
import com.gallarel.Excel.Convertor.HTMLTableConverter;
import com.gallarel.Excel.Convertor.JsonTableConverter;
import com.gallarel.Excel.Drawing.DrawingObject;
import com.gallarel.Excel.Formula.ParseException;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Style.CellStyle;
import com.gallarel.Excel.WorkBook;
import com.gallarel.Excel.WorkSheet;
import com.gallarel.collection.KeyValueItem;
import com.gallarel.common.XMatrix;
import com.gallarel.script.IDisposable;

import java.io.File;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * 工作簿
 * 
 *
 */
public class ScriptWorkBook implements IDisposable {

	private WorkBook mWorkBook;
	private String mCancelKey;
	public int DrawingObjectIndex;
	
	/**
	 * 创建一个工作簿
	 * @param cancelKey 任务ID
	 */
	public ScriptWorkBook(String cancelKey) {
		mCancelKey = cancelKey;
		mWorkBook = new WorkBook();
		mWorkBook.setCancelKey(mCancelKey);
	}
	
	/**
	 * 创建一个工作簿
	 * @param wb 工作簿
	 */
	public ScriptWorkBook(WorkBook wb) {
		// The cancel key is read from the given workbook rather than set on it.
		mCancelKey = wb.getCancelKey();
		mWorkBook = wb;
	}
	
	/**
	 * 创建一个工作簿
	 * @param defaultFontName 默认字体名称
	 * @param defaultFontSize 默认字体大小
	 * @param cancelKey 任务ID
	 */
	public ScriptWorkBook(String defaultFontName, int defaultFontSize, String cancelKey) {
		mCancelKey = cancelKey;
		mWorkBook = new WorkBook(defaultFontName, defaultFontSize);
		mWorkBook.setCancelKey(mCancelKey);
	}
	
	/**
	 * 通过Json字符串创建工作簿
	 * @param json Json字符串
	 * @param packet 数据包对象
	 */
	public ScriptWorkBook(String json, Packet packet) throws DataException {
		// With a null packet, mCancelKey stays null and null is passed to setCancelKey.
		if (packet != null){
			mCancelKey =packet.getCancelKey();
		}
		mWorkBook = WorkBook.CreateWorkBookByJson(json, packet);
		mWorkBook.setCancelKey(mCancelKey);
	}
	/**
	 * 创建工作表
	 * @param name 工作表名称
	 * @return 工作表对象
	 */
	public synchronized ScriptWorkSheet CreateWorkSheet(String name) {
		return new ScriptWorkSheet(mWorkBook.CreateWorkSheet(name));
	}
	
	/**
	 * 获取工作簿中包含的工作表数量
	 * @return 工作表数量
	 */
	public synchronized int WorkSheetCount() {
		return mWorkBook.getWorkSheets().size();
	}
	
	/**
	 * 通过工作表名称或索引获取工作表
	 * @param index 名称或索引
	 * @return 工作表
	 */
	public synchronized ScriptWorkSheet getWorkSheet(Object index) {
		ScriptWorkSheet ws = null;
		// A String is looked up by name. Any other value goes through Utility.ToInteger with -1 as
		// the fallback, and a result of 0 or more selects by position, so Integer 2 picks the
		// third sheet while "2" picks the sheet named "2".
		if(index instanceof String){
			ws = new ScriptWorkSheet(mWorkBook.getWorkSheet((String)index));
		}else{
			int idx=Utility.ToInteger(index,-1);
			if(idx>=0){
				ws = new ScriptWorkSheet(mWorkBook.getWorkSheet(idx));
			}else{
				ws = new ScriptWorkSheet(mWorkBook.getWorkSheet((String)index));
			}
		}
		return ws;
	}
	
	/**
	 * 通过工作表名称或索引移除工作表
	 * @param index 名称或索引
	 */
	public synchronized void RemoveWorkSheet(Object index) {
		// Uses the same dispatch as getWorkSheet: strings remove by name and non-negative numbers
		// remove by position.
		if(index instanceof String){
			mWorkBook.RemoveWorkSheet((String)index);
		}else{
			int idx= Utility.ToInteger(index,-1);
			if(idx>=0){
				mWorkBook.RemoveWorkSheet(idx);
			}else{
				mWorkBook.RemoveWorkSheet((String)index);
			}
		}
	}
	
	/**
	 * 将一个工作表添加到当前工作簿中
	 * @param sheet 工作表对象
	 * @param name 名称
	 * @return 工作表对象
	 */
	public synchronized ScriptWorkSheet AddWorkSheet(ScriptWorkSheet sheet, String name) {
		WorkSheet nSheet = mWorkBook.CreateWorkSheet(name);
		WorkSheet ws = sheet.getSheet();
		
		//网格线显示
		nSheet.setDisplayGridlines(ws.getDisplayGridlines());
		
		//写入单元格
		Iterator<CellRange> ranges = ws.getRanges().getRangeList().iterator();
		while(ranges.hasNext()) {
			CellRange rng = ranges.next();
			// Each source cell is written to the cell with the same range name in the new sheet.
			CellRange nRng = nSheet.getRange(rng.getRangeName());
			switch (rng.getCellType()) {
				case String:
				case Boolean:
					nRng.setCellText(rng.getCellText());
					break;
				case Number:
					nRng.setCellValue(rng.getCellValue());
					break;
				// Dates keep both the shown text and the numeric value.
				case DateTime:
					nRng.setDateValue(rng.getCellText(), rng.getCellValue().doubleValue());
					break;
				// For any other cell type only the type is copied, with no value.
				default:
					nRng.setCellType(rng.getCellType());
					break;
			}
			
			//公式
			if(!Utility.IsNullOrEmpty(rng.getFormula()))
				nRng.setFormula(rng.getFormula());
			
			//单元格样式
			CellStyle css = rng.getCellStyle();
			if(css!=null) {
				// The style is rebuilt from its parts through this workbook's CreateCellStyle, so
				// the new cell uses a style made by this workbook.
				css = mWorkBook.CreateCellStyle(css.Font, css.Border, css.Fill, css.Format, css.Horizontal, css.Vertical);
				nRng.setCellStyle(css);
			}
			else {
				nRng.setCellStyle(null);
			}
		}
		
		//列宽
		Iterator<ColumnList.Column> columnItr = ws.getColumns().getColumns().iterator();
		while(columnItr.hasNext()) {
			ColumnList.Column col = columnItr.next();
			nSheet.setColumnWidth(col.getIndex(), col.getWidth());
		}
		
		//行高
		TreeMap<Integer, Double> heights = ws.getRowHeights();
		Set<Integer> keys = heights.keySet();
		for(Integer key: keys) {
			nSheet.setRowHeight(key, heights.get(key));
		}
		
		//合并单元格
		Iterator<KeyValueItem> mergeList = ws.getMergeCell().getIterator();
		while(mergeList.hasNext()) {
			KeyValueItem kvi = mergeList.next();
			nSheet.MergeCell(kvi.Key);
		}
		
		// 绘画对象
		Iterator<DrawingObject> drawingObjects=ws.getDrawingObjects().iterator();
		while (drawingObjects.hasNext()) {
			nSheet.AddDrawingObject(drawingObjects.next());
		}
		
		return new ScriptWorkSheet(nSheet);
	}
	
	/**
	 * 将工作簿内所有工作表显示成一个表
	 * @throws ReferenceException 
	 * @throws ParseException 
	 */
	public synchronized void MergeSheets() throws ParseException, ReferenceException {
		//获取第一个工作表
		WorkSheet ws = mWorkBook.getWorkSheet(0);
		WorkSheet ts = null;
		
		//起始行
		int lastRow = ws.getTableRange().getBottom();
		
		//所有工作表个数
		int len = mWorkBook.getWorkSheets().size();
		
		//从第二个开始循环
		for(int i=1; i<len; i++) {
			ts = mWorkBook.getWorkSheet(i);
			lastRow = moveSheetData(ws, ts, lastRow);
		}
		
		//移除其他所有表
		for(int i=mWorkBook.getWorkSheets().size() - 1; i>0; i--) {
			mWorkBook.RemoveWorkSheet(i);
		}
	}

	/**
	 * 移动工作表数据
	 * @param ws 父表
	 * @param ts 子表
	 * @param startRow 要写入父表的起始行
	 * @return 父表最后写入行
	 * @throws ReferenceException 
	 * @throws ParseException 
	 */
	private int moveSheetData(WorkSheet ws, WorkSheet ts, int startRow) throws ParseException, ReferenceException {
		// Rows are inserted into the child sheet using startRow before the copy, so its content is
		// copied below what the parent already holds. The row heights and merges read afterwards
		// are those of the child after this insertion.
		ts.InsertRows(1, startRow);
		int lastRow = ws.getRanges().CopyRangeFromWorkSheet(ts);
		
		//保存行高
		TreeMap<Integer, Double> heights = ts.getRowHeights();
		Set<Integer> keys = heights.keySet();
		for(Integer key: keys) {
			ws.setRowHeight(key, heights.get(key));
		}
		
		//保存合并单元格
		Iterator<KeyValueItem> mergeList = ts.getMergeCell().getIterator();
		while(mergeList.hasNext()) {
			KeyValueItem kvi = mergeList.next();
			ws.MergeCell(kvi.Key);
		}
		
		//移动绘画对象
		Vector<DrawingObject> drawingObjects = ts.getDrawingObjects();
		// Walks backwards, which keeps the remaining indexes valid if MoveDrawingObject takes the
		// object out of the child's list.
		for(int i=drawingObjects.size() -1; i>=0; i--) {
			ws.MoveDrawingObject(ts, drawingObjects.get(i));
		}
		
		return lastRow;
	}
	
	/**
	 * 创建样式
	 * @param font 字体
	 * @param border 边框
	 * @param fill 填充
	 * @param fmt 格式
	 * @param hor 水平对齐
	 * @param ver 垂直对齐
	 * @return 样式对象
	 */
	public synchronized ScriptCellStyle CreateCellStyle(String font, String border, String fill, String fmt, int hor, int ver) {
		// hor and ver are ordinal positions into the enum values. A value outside 0 to length-1
		// throws ArrayIndexOutOfBoundsException.
		CellStyle.enHorizontal[] horizontal = CellStyle.enHorizontal.values();
		CellStyle.enVertical[] vertical = CellStyle.enVertical.values();
		return new ScriptCellStyle(mWorkBook.CreateCellStyle(font, border, fill, fmt, horizontal[hor], vertical[ver]));
	}
	
	/**
	 * 将工作簿保存
	 * @param path 文件路径
	 * @throws Exception  
	 */
	public synchronized void Save(String path) throws Exception {
		String filePath;
		// Without a report directory the path is used as given. Otherwise it is joined to that
		// directory and must resolve inside it.
		if (Utility.IsNullOrEmpty(XMatrix.PATH_REPORTPATH)){
			filePath=path;
		}else {
			filePath=joinReportPath(XMatrix.PATH_REPORTPATH, path);
		}

        FileSystemHelper.CreateFolder(filePath,true);
		// Any existing file is deleted and formulas are recalculated before the workbook is
		// written.
		FileSystemHelper.RemoveFile(filePath);
		mWorkBook.Calculate(false);
		mWorkBook.Save(filePath);
	}
	
	/**
	 * 将工作簿保存
	 * @param path 文件路径
	 * @throws Exception  
	 */
	public synchronized void SaveXLS(String path) throws Exception {
		
		String filePath;
		if (Utility.IsNullOrEmpty(XMatrix.PATH_REPORTPATH)){
			filePath=path;
		}else {
			filePath=joinReportPath(XMatrix.PATH_REPORTPATH, path);
		}

        FileSystemHelper.CreateFolder(filePath,true);
		FileSystemHelper.RemoveFile(filePath);
		mWorkBook.Calculate(false);
		// The converter receives the recalculated workbook and is disposed after writing.
		Excel2003Converter converter = new Excel2003Converter(mWorkBook);
		// The converter puts the report path in front of the path itself.
		converter.WriteToFile(path);
		converter.Dispose();
		converter = null;
	}
	

	/**
	 * 拼接报表目录下的文件路径，并确认其位于报表目录内
	 * @param base 报表目录
	 * @param path 相对文件路径
	 * @return 文件路径
	 * @throws Exception 
	 */
	private static String joinReportPath(String base, String path) throws Exception {
		// Both paths are made canonical before they are compared, so ".." segments are resolved,
		// and Path.startsWith compares whole name elements. With base /r, "a/b.xls" gives
		// /r/a/b.xls and passes, while "../x.xls" resolves to /x.xls and throws. The
		// uncanonicalised join is what gets returned.
		String filePath = base + File.separator + path;
		File baseDir = new File(base).getCanonicalFile();
		File target = new File(filePath).getCanonicalFile();
		if (!target.toPath().startsWith(baseDir.toPath())) {
			throw new IllegalArgumentException("Invalid file path: " + path);
		}
		return filePath;
	}

	/**
	 * 获取New HTMLTableConvert
	 * @throws Exception 
	 * @return HTMLTABLE转换
	 */
	public synchronized HTMLTableConverter getHtmlTableConverter() throws Exception {
		return new HTMLTableConverter(mWorkBook);
	}
	
	/**
	 * 获取Json表格转换
	 * @throws Exception 
	 * @return Json表格转换
	 */
	public synchronized JsonTableConverter getJsonConverter() throws Exception {
		return new JsonTableConverter(mWorkBook);
	}

	/**
	 * 销毁
	 */
	@Override
	public void Dispose() {
		// After Dispose, mWorkBook is null, so the other methods that use it throw
		// NullPointerException. A second Dispose does nothing.
		if(mWorkBook != null) {
			mWorkBook.Dispose();
			mWorkBook = null;
		}
	}
}
