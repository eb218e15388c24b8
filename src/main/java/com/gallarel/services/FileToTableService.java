/*
 * Loads a workbook or delimited text file from XMatrix.PATH_REPORTPATH into the dataset, then
 * retypes as double every column whose values all look numeric. Run checks the containment and
 * existence of #FILE_PATH# and picks a ScriptUtility reader by extension. It then adds the table
 * and narrows a candidate list of columns row by row, drops columns with no non-blank value, and
 * converts what remains. The source file is deleted in the finally block. Failures are thrown as
 * DataException, not stored in mErrorMessage.
 */
package com.gallarel.services;

import com.gallarel.Data.BizBase;
import com.gallarel.Data.DataColumn;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.InvalidateParameterException;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.UserCancelException;
import com.gallarel.Data.Utility;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.common.XMatrix;
import com.gallarel.script.ScriptDataTable;
import com.gallarel.script.ScriptUtility;

import java.io.File;
import java.io.IOException;
import java.sql.Types;

public class FileToTableService extends BizBase{

	@Override
	public void Run(DataSet dataset, Packet packet) throws DataException,
			InvalidateParameterException, UserCancelException {
		
		File sourceFile = null;
		try{
			String path = packet.getParam("#FILE_PATH#");
			
			if(path == null || "".equals(path)){
				throw new InvalidateParameterException("Parameter [#FILE_PATH#] is empty");
			}

			String colSeprator = packet.getParamEx("#COL_SEPARATOR#", ",");
			String rowSeprator = packet.getParamEx("#ROW_SEPARATOR#", "\n");
			
			// Only "y" in either case turns header handling on; a missing parameter or any other
			// value turns it off. The separator and header parameters apply only to the final
			// branch.
			boolean isContainHeader = "y".equals(packet.getParamEx("#CONTAIN_HEADER#", "n").toLowerCase());

			//转为当前系统的分隔符
			path = path.replace("\\", File.separator);
			path = path.replace("/", File.separator);
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY,
					"FileToTableService.Run()", path);
			File targetFile = new File(XMatrix.PATH_REPORTPATH + File.separator + path);
			if(!isInsideReportPath(targetFile)){
				LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY,
						"FileToTableService.Run().ERROR", "File not found [" + path + "]");
				throw new DataException("File not found [" + path + "]");
			}
			sourceFile = targetFile;
			if(!sourceFile.exists() || !sourceFile.isFile()){
				LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY,
						"FileToTableService.Run().ERROR", "File not found [" + path + "]");
				throw new DataException("File not found [" + path + "]");
			}
			
	        ScriptDataTable scriptTable = null;
	        ScriptUtility util = new ScriptUtility();
	        String lowerPath = path.toLowerCase();
	        if(lowerPath.endsWith(".xlsx") || lowerPath.endsWith(".xls")){
	        	scriptTable = util.ReadExcelFile(packet, path);
			}else if(lowerPath.endsWith(".csv")){//逗号分隔文件
				// .csv files always use a header, "," and "\n", whatever parameters were passed.
				scriptTable = util.ReadCSVFile(packet, path, true, ",", "\n");
			}else{
				scriptTable = util.ReadCSVFile(packet, path, isContainHeader, colSeprator, rowSeprator);
	        }
	        if(scriptTable != null){
	        	DataTable table = scriptTable.getTable();
	        	dataset.AddTable(table);
	        	
	        	//将DataTable中内容为全数字的列转换为DataDouble
	        	KeyValueCollection numberFields = new KeyValueCollection();
	        	KeyValueCollection numberFieldCheck = new KeyValueCollection();
	        	int len = table.getColumnCount();
	        	for(int i=0; i<len; i++){
	        		numberFields.Add(table.getColumn(i));
	        	}
	        	
	        	DataColumn column = null;
	        	//先把非数字列去除
	        	int maxR = table.getRecordCount();
	        	// For example, a column holding "12", "", "3.5" survives; "0094" or "abc" removes
	        	// it. The scan stops early once no candidates are left.
	        	for(int r=0; r<maxR; r++){
	        		//每一行从后往前开始遍历，因为随着有非数字列被删除，list变短，如果从前往后，会出现数组越界
	        		for(int c= numberFields.Count()-1; c>=0; c--){
	        			column = (DataColumn) numberFields.get(c);
	        			String numberText = "" + table.getData(r, column.Key);
	        			if( !isNumberText(numberText) ){
	        				numberFields.RemoveAt(c);
	        			}else if(!numberFieldCheck.ContainsKey(column.Key)){
	        				//只要有一个数字不是空，那么可以确定此列内容可以转换为DataDouble，将其加入转换列表
	        				if( !Utility.IsNullOrEmpty(numberText, true) )
	        					numberFieldCheck.Add(column);
	        			}
	        		}
	        		
	        		if(numberFields.Count() == 0){
	        			break;
	        		}
	        	}
	        	
	        	// A column whose values are all blank passes isNumberText on every row but never
	        	// enters numberFieldCheck, so it is dropped here and keeps its type.
	        	if(numberFields.Count() > 0){
	        		for(int c= numberFields.Count()-1; c>=0; c--){
	        			column = (DataColumn) numberFields.get(c);
	        			if(!numberFieldCheck.ContainsKey(column.Key)){
	        				//如果经过筛选后可转换为DataDouble的列为空（列中所有列表值都等于“”），则将此列删除
	        				numberFields.RemoveAt(c);
	        			}
	        		}
	        	}
	        	
	        	//对table的内容进行一次固定列的预处理，将固定列的每一个值都转换为DataDouble
	        	if(numberFields.Count() > 0){
	        		Object data = null;
	        		//先进行列类型转换
	        		for(int c= numberFields.Count()-1; c>=0; c--){
	        			column = (DataColumn) numberFields.get(c);
	        			// Types.DOUBLE is applied to every remaining column before any of its values is
	        			// rewritten.
	        			column.UpdateColumnType(Types.DOUBLE);
	        		}
	        		int maxR1 = table.getRecordCount();
		        	for(int r=0; r<maxR1; r++){
		        		for(int c= numberFields.Count()-1; c>=0; c--){
		        			column = (DataColumn) numberFields.get(c);
		        			data = table.getData(r, column.Key);
		        			table.setData(r, column.Key, Utility.ToDouble(data, Double.NaN));
		        		}
		        	}
	        	}
			}
		}catch(UserCancelException ex){
			throw ex;
		}catch(DataException ex){
			// DataException is rethrown unchanged; any other exception is logged and wrapped,
			// keeping its message.
			throw ex;
		}catch(Exception ex){
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY, "FileToTableService.KnownError", ex);
			throw new DataException(ex.getMessage());
		}finally{
			try{
				//清除上传痕迹
				if(sourceFile != null){
					sourceFile.delete();
					sourceFile = null;
				}
			}catch(Exception ex){}
		}
	}
	
	/**
	 * 判断一个字符串是不是有效数字类型<BR>
	 * 规则为：字符串如果以0开头，但是不是0.xxxx，那么返回false
	 * @param text
	 * @return 空字符串或有效数字时返回true
	 */
	private boolean isNumberText(String text){
		if(Utility.IsNullOrEmpty(text))
			return true;
		
		boolean isNumber = Utility.IsNumericString(text);
		//如果是数字，而且第0个字符是0，而且长度大于1，而且没有小数点，无效
		//如0094
		if(isNumber && text.startsWith("0") && text.length() > 1 && text.indexOf(".") < 0){
			return false;
		}else{
			return isNumber;
		}
	}

	/**
	 * Uses the same rule as in ExcelReadServcie: the canonical path must start with the canonical
	 * report directory plus a separator, and an IOException counts as outside.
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
		// Run reports its failures by throwing, not through mErrorMessage.
		return !Utility.IsNullOrEmpty(mErrorMessage);
	}

	@Override
	public String getErrorMessage() {
		return mErrorMessage;
	}
	
	private String mErrorMessage = null;
}
