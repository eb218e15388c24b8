/*
 * Reads the active sheet of an uploaded .xls or .xlsx file under XMatrix.PATH_REPORTPATH into a
 * DataSet table named EXCEL, storing each cell as text in columns COL1 to COLn. Run checks the
 * #FILE_PATH# parameter, maps both slash kinds to File.separator, confirms the resolved file lies
 * inside the report directory and exists, and then calls readExcel. readExcel picks readXlsx or
 * readXls by extension; both return a map holding "list" (one string list per existing row) and
 * "colCnt" (the widest row). The readers record failures in mErrorMessage instead of throwing, and
 * readExcel checks HasError before it builds the table. Run must set mPacket first, because both
 * readers poll it for cancellation, and readExcel deletes the file in its finally block.
 */
package com.gallarel.services;

import com.gallarel.Data.BizBase;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataRow;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.InvalidateParameterException;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.UserCancelException;
import com.gallarel.Data.Utility;
import com.gallarel.common.XMatrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelReadServcie extends BizBase{
	
	/**
	 * Set by Run; readXls and readXlsx dereference it on every row to check for cancellation, so
	 * it must be assigned before either reader runs.
	 */
	private Packet mPacket = null;
	
	@Override
	public void Run(DataSet dataset, Packet packet) throws DataException,
			InvalidateParameterException, UserCancelException {
		
		mPacket = packet;
		
		String path = packet.getParam("#FILE_PATH#");
		
		if(path == null || "".equals(path)){
			throw new InvalidateParameterException("Parameter [#FILE_PATH#] is empty");
		}

		LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY,
				"ExcelReadServcie.Run()", path);
		//转为当前系统的分隔符
		path = path.replace("\\", File.separator);
		path = path.replace("/", File.separator);
		
		File f = new File(XMatrix.PATH_REPORTPATH + File.separator + path);
		// The containment check comes first, so a path whose canonical form leaves the report
		// directory (for example one using "..") gets the same "File not found" error as a missing
		// file.
		if(!isInsideReportPath(f) || !f.exists() || !f.isFile()){
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY,
					"ExcelReadServcie.Run().ERROR", "File not found [" + path + "]");
			throw new InvalidateParameterException("File not found [" + path + "]");
		}
		
		// The returned string is ignored; callers learn about failures through HasError and
		// getErrorMessage.
		readExcel(path, dataset);
		
	}
	
	/**
	 * Returns "" on success, null when a reader recorded an error, or a message text when a step
	 * here threw; a cancel is rethrown. Containment is checked again because this public method
	 * can be called without Run.
	 */
	@SuppressWarnings("unchecked") 
	public String readExcel(String filePath, DataSet dataSet) throws UserCancelException {

		FileInputStream fis = null;
		String fileFullPath = "";
		try {
			//取得文件扩展名
			String fileExt = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();
	
			String targetPath = XMatrix.PATH_REPORTPATH + File.separator + filePath;
			if(!isInsideReportPath(new File(targetPath))){
				throw new IOException("File not found [" + filePath + "]");
			}
			fileFullPath = targetPath;
	
			//得到输入流
			fis = new FileInputStream(fileFullPath);
	
			HashMap retMap = null;
			if(fis != null){
				if("xlsx".equals(fileExt)){
					retMap = readXlsx(fis);
				}else{
					retMap = readXls(fis);
				}
				
				// A failed reader returns a map without "list" or "colCnt", so this check must
				// come before those keys are read.
				if(HasError())
					return null;
				
				if(retMap != null){
					
					ArrayList list = (ArrayList) retMap.get("list");
					// colCnt is the widest row, counted from column A. Shorter rows leave their
					// trailing columns unset.
					int colCnt = (Integer) retMap.get("colCnt");
					
					// For example, colCnt 3 creates COL1, COL2 and COL3, all added with false as
					// the second AddColumn argument.
					DataTable dt = dataSet.CreateTable("EXCEL");
					for (int i = 0; i < colCnt; i++) {
						dt.AddColumn("COL"+(i+1), false);
					}
					for (int i = 0; i < list.size(); i++) {
						ArrayList info = (ArrayList) list.get(i);
						DataRow drRow = dt.AppendRow();
						for (int j = 0; j < info.size(); j++) {							
							// A null entry (a cell whose getter threw) is concatenated into the
							// text "null".
							drRow.setData("COL"+(j+1), info.get(j) + "");
						}
					}
				}
				
			}
			
			return "";
		} catch(UserCancelException e){
			throw e;
		} catch (Exception ex) {
			LogManager.WriteLog("ExcelReadService.readExcel()", ex);
			// If the exception has no message, HasError would stay false, so the generic text is
			// put in its place.
			mErrorMessage = ex.getMessage();
			if(!HasError()){
				mErrorMessage = "Excel Read Fail (#100)";
			}
			return "ImportUtil.readExcel() : " + ex.getMessage();
		} finally{
			try{
				if (fis != null) {
					fis.close();
					fis = null;
				}
				// The file is deleted whether reading succeeded, failed or was cancelled, provided
				// fileFullPath was set after the containment check.
				File file = new File(fileFullPath);
				if(file != null && file.exists() && file.isFile()){
					file.delete();
				}
				
				file = null;
			}catch(IOException e){
			}
		}
	}
	
	/**
	 * Wraps the stream in a POIFSFileSystem (the OLE2 container of the .xls format) before
	 * WorkbookFactory builds the workbook. Only the active sheet is read.
	 */
	@SuppressWarnings("unchecked") 
	public HashMap readXls(FileInputStream fis) throws UserCancelException {
		HashMap retMap = new HashMap();
		try{
		
			LogManager.WriteLog("ExcelReadService.readXls(START)");
			
			
	        POIFSFileSystem fileSystem = new POIFSFileSystem(fis);
	        
	        Workbook workbook = WorkbookFactory.create(fileSystem);
	        
	        int activeSheetIdx = workbook.getActiveSheetIndex();
	        Sheet sheet = workbook.getSheetAt(activeSheetIdx);
	        
	        // Row indices run from firstRowNum to the last row; rows missing in between are skipped.
	        int maxRowIdx = sheet.getLastRowNum() + 1;
	        
	        int maxCellCount = 0;
	        
	        int firstRowNum = sheet.getFirstRowNum();
	        
	        // With grouping off and unlimited fraction digits, 1234.5 formats as "1234.5" rather
	        // than "1,234.5", and 3.0 as "3"; the decimal mark follows the default locale.
	        NumberFormat fmt = NumberFormat.getInstance();
	        fmt.setGroupingUsed(false);
	        fmt.setMaximumFractionDigits(Integer.MAX_VALUE);
	        
	        //记录每行的总列数
	        int cell_cnt = -1;
			//记录起始列
			int firstCellNum = -1;
			//记录行的最大列数
			int maxCellIdx = 0;
			
			Row row;
			Cell cell;
	        ArrayList rowData = null;
	        
	        ArrayList list = new ArrayList();
	        for(int r=firstRowNum; r < maxRowIdx; r++){
	            row = sheet.getRow(r);
	            
	            if(row != null){
	            	rowData = new ArrayList();
	                //判断本次导入请求是否已被取消
    				if(mPacket.IsCanceled(mPacket.getCancelKey())){
    					throw new UserCancelException();
    				}
	                // getLastCellNum is one past the last cell index. For cells in C to E: first
	                // 2, last 5, cell_cnt 3, maxCellIdx 5, which gives five values with A and B as
	                // "". A row with no cells gives -1 for both, so no values are read and an
	                // empty list is added.
	                cell_cnt = row.getLastCellNum() - row.getFirstCellNum();
                	
	                firstCellNum = row.getFirstCellNum();
					// Cells run from column A to the row's last cell, so each value stays under
					// its own column; a missing cell becomes "".
					maxCellIdx = cell_cnt + firstCellNum;
					 
					if (maxCellCount < maxCellIdx) {
						maxCellCount = maxCellIdx;
					}
					for(int c = 0; c < maxCellIdx ; c++){
						cell = row.getCell(c);
						String value = null;
						if(cell != null){
							// Each getter sits in its own try block, so a type mismatch leaves
							// value null for that cell instead of aborting the whole sheet.
							switch(cell.getCellType()){
								case Cell.CELL_TYPE_STRING:
									try{
										value = "" + cell.getStringCellValue();
									}catch(Exception e){
									}
									break;
								case Cell.CELL_TYPE_NUMERIC:
									try{
										value = "" + fmt.format(cell.getNumericCellValue());
									}catch(Exception e){
									}
									break;
								case Cell.CELL_TYPE_FORMULA:
									try{
										//此处是公式中引用单元格数字类型
										value = "" + fmt.format(cell.getNumericCellValue());
									}catch(Exception e1){
										try{
											//此处存的是公式中单元格字符串引用类型
											value = "" + cell.getStringCellValue();
										}catch(Exception e2){
											//如果连续两次出错，可能此公式单元格有问题，值空处理
											value = "";
										}
									}
									break;
								case Cell.CELL_TYPE_BOOLEAN:
									try{
										value = cell.getBooleanCellValue() ? "TRUE" : "FALSE";
									}catch(Exception e){
									}
									break;
								// Error cells become "" so that no error code reaches the table.
								case Cell.CELL_TYPE_ERROR:
									value = "";
									break;
								case Cell.CELL_TYPE_BLANK:
								default:
									try{
										value = "" + cell.getStringCellValue();
									}catch(Exception e){}
									break;
							}
							
						}else{
							value = "";
						}
						rowData.add(value);
					}
					// Only existing rows are appended, so a list index is not the sheet row number
					// when rows are missing.
					list.add(rowData);
	            }
	        }
	        retMap.put("list", list);
	        retMap.put("colCnt", maxCellCount);

	        LogManager.WriteLog("ExcelReadService.readXls(END)");
		}catch(UserCancelException e){
			throw e;
		}catch(Exception ex){
			LogManager.WriteLog("ExcelReadService.readXls()", ex);
			mErrorMessage = ex.getMessage();
			if(Utility.IsNullOrEmpty(mErrorMessage))
				mErrorMessage = "Read Excel Error(#10)";
		}
		
        return retMap;
	}
	
	/**
	 * Follows the same per-cell rules as readXls, but WorkbookFactory reads the stream directly
	 * and the fallback message is "#11".
	 */
	@SuppressWarnings("unchecked") 
	public HashMap readXlsx(FileInputStream fis) throws UserCancelException {
		HashMap retMap = new HashMap();
		try{
		
			LogManager.WriteLog("ExcelReadService.readXlsx(START)");
			
	        Workbook workbook = WorkbookFactory.create(fis);
	        
	        int activeSheetIdx = workbook.getActiveSheetIndex();
	        Sheet sheet = workbook.getSheetAt(activeSheetIdx);
	        
	        int maxRowIdx = sheet.getLastRowNum() + 1;
	        
	        int maxCellCount = 0;
	        
	        int firstRowNum = sheet.getFirstRowNum();

	        NumberFormat fmt = NumberFormat.getInstance();
	        fmt.setGroupingUsed(false);
	        fmt.setMaximumFractionDigits(Integer.MAX_VALUE);
	        
	        ArrayList list = new ArrayList();
	        
	        //记录每行的总列数
	        int cell_cnt = -1;
			//记录起始列
			int firstCellNum = -1;
			//记录行的最大列数
			int maxCellIdx = 0;
			
			Row row;
			Cell cell;
	        ArrayList rowData = null;
	        
	        for(int r=firstRowNum; r < maxRowIdx; r++){
	            //判断本次导入请求是否已被取消
				if(mPacket.IsCanceled(mPacket.getCancelKey())){
					throw new UserCancelException();
				}
				row = sheet.getRow(r);
	            
	            if(row != null){
	                rowData = new ArrayList();
	                cell_cnt = row.getLastCellNum() - row.getFirstCellNum();
	                
	                firstCellNum = row.getFirstCellNum();
					maxCellIdx = cell_cnt + firstCellNum;
					 
					if (maxCellCount < maxCellIdx) {
						maxCellCount = maxCellIdx;
					}
					for(int c = 0; c < maxCellIdx ; c++){
						String value = null;
						cell = row.getCell(c);
						if(cell != null){
							switch(cell.getCellType()){
								case Cell.CELL_TYPE_STRING:
									try{
										value = "" + cell.getStringCellValue();
									}catch(Exception e){
									}
									break;
								case Cell.CELL_TYPE_NUMERIC:
									try{
										value = "" + fmt.format(cell.getNumericCellValue());
									}catch(Exception e){
									}
									break;
								case Cell.CELL_TYPE_FORMULA:
									try{
										//此处是公式中引用单元格数字类型
										value = "" + fmt.format(cell.getNumericCellValue());
									}catch(Exception e1){
										try{
											//此处存的是公式中单元格字符串引用类型
											value = "" + cell.getStringCellValue();
										}catch(Exception e2){
											//如果连续两次出错，可能此公式单元格有问题，值空处理
											value = "";
										}
									}
									break;
								case Cell.CELL_TYPE_BOOLEAN:
									try{
										value = cell.getBooleanCellValue() ? "TRUE" : "FALSE";
									}catch(Exception e){
									}
									break;
								case Cell.CELL_TYPE_ERROR:
									value = "";
									break;
								case Cell.CELL_TYPE_BLANK:
								default:
									try{
										value = "" + cell.getStringCellValue();
									}catch(Exception e){}
									break;
							}
						}else{
							value = "";
						}
						rowData.add(value);
					}
					list.add(rowData);
	            }
	        }
	        retMap.put("list", list);
	        retMap.put("colCnt", maxCellCount);

	        LogManager.WriteLog("ExcelReadService.readXlsx(END)");
		}catch(UserCancelException ex){
			throw ex;
		}catch(Exception ex){
			LogManager.WriteLog("ExcelReadService.readXlsx()", ex);
			mErrorMessage = ex.getMessage();
			if(Utility.IsNullOrEmpty(mErrorMessage))
				mErrorMessage = "Read Excel Error(#11)";
		}
		
        return retMap;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. Adding the trailing separator stops a
	 * sibling such as "/data/reportsX/a.xls" from passing as a prefix of "/data/reports". Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideReportPath(File f) {
		try {
			String base = new File(XMatrix.PATH_REPORTPATH + File.separator).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public boolean HasError() {
		// mErrorMessage starts as "", so this stays false until a reader or readExcel stores a
		// message.
		return !Utility.IsNullOrEmpty(mErrorMessage);
	}
	
	private String mErrorMessage = "";
	@Override
	public String getErrorMessage() {
		return mErrorMessage;
	}

}
