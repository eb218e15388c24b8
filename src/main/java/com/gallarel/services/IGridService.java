/*
 * Builds a workbook from a report's JSON grid template under the iGRID_DESIGN folder, fills it
 * with data when a dataset definition exists, and optionally runs a server-side JavaScript against
 * it. It then either exports sheet V1 to a file in EXPORT or writes V1 as JSON into the response.
 * Run never rethrows: failures from Run or runServerScript land in mErrorMessage, which HasError
 * and getErrorMessage expose. Inside Run the order is fixed: getWorkBook, then bindControlInfo,
 * then runServerScript, then export. Two static helpers copy a report's design folder to a new
 * report code and delete design files the saved report file no longer mentions.
 */
package com.gallarel.services;

import com.gallarel.Data.BizBase;
import com.gallarel.Data.CancelManager;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.ICancelSupport;
import com.gallarel.Data.IGridExecuteSupport;
import com.gallarel.Data.InvalidateParameterException;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.UserCancelException;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Data.io.TextFileHelper;
import com.gallarel.Excel.CellRange;
import com.gallarel.Excel.NameRange;
import com.gallarel.Excel.WorkBook;
import com.gallarel.Excel.WorkSheet;
import com.gallarel.Excel.Convertor.HMLConverter;
import com.gallarel.Excel.Convertor.HTMLTableConverter;
import com.gallarel.Excel.Convertor.JsonTableConverter;
import com.gallarel.Excel.Convertor.WordConverter;
import com.gallarel.Excel.Data.WorkSheetDataTableBinder;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.common.XMatrix;
import com.gallarel.script.BizScript;
import com.gallarel.script.ScriptBizObject;
import com.gallarel.script.ScriptUserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.Iterator;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class IGridService extends BizBase {

	/**
	 * Set from the executor in getWorkBook so its execute key can be removed from CancelManager
	 * after the dataset run.
	 */
	private ICancelSupport cancelSupport = null;
	/**
	 * A non-empty value makes HasError true; Run never clears it, so once set it stays set for
	 * this instance.
	 */
	private String mErrorMessage;
	/**
	 * Loaded by name through reflection; the class needs a public no-argument constructor and must
	 * implement both IGridExecuteSupport and ICancelSupport.
	 */
	private static final String DataSetClassName = "com.gallarel.istudio.service.IGridExecutorService";
	/**
	 * Holds one subfolder per report code, each with <gridCode>.json templates and optional
	 * <gridCode>.ds dataset definitions.
	 */
	private static final String IGridFolderName = "iGRID_DESIGN";

	public IGridService() {

	}

	/**
	 * The template must exist and be non-empty, and the workbook must contain sheet V1. Otherwise
	 * an exception is recorded in mErrorMessage and the response gets no output.
	 */
	@Override
	public void Run(DataSet response, Packet request) throws DataException, InvalidateParameterException, UserCancelException {
		// Declared outside the try so the finally block can dispose it on every path.
		WorkBook wb = null;
		try {

			/**
			 * 보고서 코드를 가져온다
			 */
			String audReportCode = "" + request.getParam("#AUD_REPORT_CODE#");
			/**
			 * iGrid 그리드 코드를 가져온다
			 */
			String iGridCode = request.getParam("#GRID_CODE#");
			/**
			 * 작업 유형 JOB_TYPE를 가져온다 (XLSX,HTML,HML,DOCX, 그 외는 JSON 응답)
			 */
			String jobType = request.getParam("#JOB_TYPE#");
			/**
			 * 서버 스크립트 코드를 가져온다
			 */
			String serverScript = request.getParam("#SCRIPT_CODE#");
			/**
			 * 보고서별 iGRID_DESIGN 폴더 경로
			 */
			String folderPath = XMatrix.PATH_REPORTPATH + File.separator + IGridService.IGridFolderName + File.separator
					+ audReportCode;
			
			
			// Both path parts come straight from request parameters, so the path is checked
			// against the design root before anything is read.
			String templatePath = folderPath + File.separatorChar + iGridCode + ".json";
			String designRoot = XMatrix.PATH_REPORTPATH + File.separator + IGridService.IGridFolderName;
			// A grid code such as ../other resolves outside designRoot after canonicalisation and
			// is rejected here.
			if (isInsideFolder(designRoot, templatePath) == false) {
				throw new InvalidateParameterException("Invalid iGrid path : " + audReportCode + File.separatorChar + iGridCode);
			}
			/** Template 경로 확인 */
			LogManager.WriteLog(request.CLIENT_EXCUTE_KEY, "IGridService - templatePath : " + templatePath);
			// A missing template becomes an IOException, which the catch below records rather than
			// throws.
			if (FileSystemHelper.FileExists(templatePath) == false) {
				throw new IOException("File not found - iGrid Template : " + IGridService.IGridFolderName
						+ File.separator + audReportCode + File.separatorChar + iGridCode + ".json");
			}

			String templateJson = TextFileHelper.ReadAllText(templatePath, false);

			/** DataSet Sql 읽기 */
			String datasetPath = folderPath + File.separatorChar + iGridCode + ".ds";
			// The .ds file is optional; an empty string makes getWorkBook skip data binding.
			String datasetJson = "";
			if (FileSystemHelper.FileExists(datasetPath)) {
				datasetJson = TextFileHelper.ReadAllText(datasetPath, false);
			}

			// Checked after reading so that an existing but empty template file is rejected as
			// well.
			if (Utility.IsNullOrEmpty(templateJson)) {
				throw new InvalidateParameterException("Template Json is empty(" + IGridService.IGridFolderName
						+ File.separator + audReportCode + File.separatorChar + iGridCode + ".json)");
			}

			// Besides building the workbook, this may add VS_/VN_ values to the request's
			// parameters.
			wb = getWorkBook(templateJson, datasetJson, request);
			if (wb == null) {
				throw new Exception("Create Workbook fail");
			}

			if (wb.HasWorkSheet("V1") == false) {
				throw new Exception("WorkSheet not found (V1)");
			}
			/**
			 * Bind control information
			 */
			if (wb.HasWorkSheet("C1") == true) {
				// Optional control sheet whose ':'-prefixed cells become CTL properties on the
				// matching V1 cells.
				this.bindControlInfo(wb.getWorkSheet("V1"), wb.getWorkSheet("C1"));
			}

			String folderName = XMatrix.PATH_REPORTPATH + File.separator + "EXPORT";
			// Unique base name; each export branch appends its own extension.
			String fileName = Utility.getUniqueKey("IGD");
			boolean isExport = false;
			// Runs after data binding and before export, so the script sees and can change the
			// bound workbook. Its boolean result is not checked here: a failure only sets
			// mErrorMessage, and export still proceeds.
			if(Utility.IsNullOrEmpty(serverScript) == false) {
				this.runServerScript(response, request,serverScript, wb);
			}
			/** XLSX파일로 뿌림 */
			if("XLSX".equals(jobType)) {
				isExport = true;
				fileName += ".xlsx";
				
				// Calculation runs while every sheet is still present, before the loop removes all
				// sheets except V1.
				wb.Calculate(false,"V1");
				//V1 시트만 내보낸다.
				for(int i =wb.getWorkSheets().size()-1;i>=0;i--) {
					// Iterating from the last index down keeps RemoveWorkSheet(i) from shifting
					// sheets not yet visited.
					WorkSheet ws =wb.getWorkSheet(i);
					if("V1".equals(ws.getName())==false) {
						ws.Dispose();
						wb.RemoveWorkSheet(i);
					}
				}

				wb.Save(folderName + File.separator + fileName);
			}else if("HTML".equals(jobType)) {
				isExport = true;
				fileName += ".htm";
				HTMLTableConverter html= new HTMLTableConverter(wb); 
				// This converter takes the folder name "EXPORT" rather than the full folderName
				// path used by the other writers.
				html.WriteToFile("EXPORT", fileName,"V1");
			} 
			else if("HML".equals(jobType)) {
				isExport = true;
				fileName += ".hwp";
				
				HMLConverter hml = new HMLConverter(wb);
				hml.Save(folderName + File.separator + fileName,"V1");
			} else if("DOCX".equals(jobType)) {
				isExport = true;
				fileName += ".docx";
				
				WordConverter  word = new WordConverter(wb);
				word.Save(folderName + File.separator + fileName,"V1");
			}else {
				// Any other job type, null included, writes V1 into the response as JSON and
				// produces no file.
				JsonTableConverter  jsonTbConverter = new JsonTableConverter(wb);
				jsonTbConverter.WriteResponse(response,"V1");
			}

			// The client learns the exported file's name from a one-row EXPORT table with a single
			// FILE_NAME column.
			if (isExport) {				
				DataTable table =  response.CreateTable("EXPORT");
				table.AddColumn("FILE_NAME", false);
				table.AppendRow().setData("FILE_NAME",fileName);
			}

		} catch (Exception e) {
			LogManager.WriteLog(request.CLIENT_EXCUTE_KEY ,"IGridService",e);
			// Replaces any message the server script stored earlier in this call.
			mErrorMessage = "IGridService + " + e.getMessage();
		} finally {
			// Disposes the workbook whether the run succeeded or failed.
			if (wb != null) {
				wb.Dispose();
				wb = null;
			}
		}

	}
	/**
	 * 경로가 기준 폴더 아래에 있는지 확인한다
	 * @param baseFolder
	 * @param path
	 * @return
	 * @throws IOException
	 */
	private static boolean isInsideFolder(String baseFolder, String path) throws IOException {
		// getCanonicalPath resolves "." and ".." segments and symbolic links, so both sides are
		// compared by their real locations.
		String base = new File(baseFolder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// The trailing separator makes the match cover whole folder names. A base of
		// /r/iGRID_DESIGN does not accept /r/iGRID_DESIGN2/x, and the base folder itself is not
		// counted as inside.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
	/**
	 * 컨트롤 시트 Binding
	 * 컨트롤 시트에서 ':'로 시작하는 셀 값을 뷰 시트의 같은 위치 셀에 CTL 속성으로 설정한다.
	 * @param viewSheet
	 * @param controlSheet
	 */
	private void bindControlInfo(WorkSheet viewSheet,WorkSheet controlSheet) {
		Iterator<CellRange> ranges = controlSheet.getRanges().getRangeList().iterator();
		CellRange rng;
		String cellText;
		while(ranges.hasNext()) {
			rng = ranges.next();
			cellText = rng.getCellText();
			// Null texts are skipped; a control cell holding ":BTN1" sets CTL to "BTN1" on the
			// view cell at the same row and column.
			if(cellText !=null && cellText.startsWith(":")) {
				// Cells are matched only by row and column, so C1 must follow V1's layout.
				CellRange rngview = viewSheet.getRange(rng.getRow(), rng.getColumn());
				rngview.setProperty("CTL",cellText.substring(1));
			}
		}
		
	}
	/**
	 * Creates the workbook from the template JSON. If dsJson is non-empty, it fills missing
	 * VS_/VN_ parameters, executes the dataset and binds each result table at its output address.
	 * Errors are logged and rethrown.
	 */
	private WorkBook getWorkBook(String modelJson, String dsJson, Packet packet) throws Exception {
		WorkBook wb = null;
		IGridExecuteSupport iGridExecutor = null;
		try {
			/** WorkBook생성 */
			wb = WorkBook.CreateWorkBookByJson(modelJson, packet);
			// With no dataset definition, the template workbook is returned unbound.
			if (Utility.IsNullOrEmpty(dsJson) == false) {
				Class<?> bizClass = Class.forName(IGridService.DataSetClassName);
				if (bizClass == null) {
					throw new DataException(IGridService.DataSetClassName + " Is not validate");
				}
				Constructor<?> constructor = bizClass.getConstructor();
				Object executor = constructor.newInstance();
				// Both interface checks run before the executor is used for anything.
				if (executor instanceof IGridExecuteSupport == false) {
					throw new DataException(IGridService.DataSetClassName + " Is not implement IGridExecuteSupport interface");
				}

				iGridExecutor = (IGridExecuteSupport) executor;

				if (executor instanceof ICancelSupport == false) {
					throw new DataException(IGridService.DataSetClassName + " Is not implement ICancelSupport interface");
				}

				this.cancelSupport = (ICancelSupport) executor;
				
				/** 파라미터로 전달되지 않은 VS_/VN_ 이름 값은 계산 후 파라미터로 설정한다 */
				if(wb.Names != null) {
					NameRange nrg = null;
					boolean needCalculate = false;
					// This first pass only decides whether a calculation is needed. It stops at
					// the first VS_/VN_ name (case-insensitive) that has no packet parameter and
					// takes its value from a cell formula.
					int len = wb.Names.Count();
					for (int i = 0; i < len; i++) {
						nrg = (NameRange) wb.Names.get(i);
						String strCode = nrg.Key == null ? "" : nrg.Key.toUpperCase();
						if (strCode.startsWith("VS_") || strCode.startsWith("VN_")) {
							if(Utility.IsNullOrEmpty(packet.getParamEx(nrg.Key,null))) {
								if(nrg.HasFromCellFormula()) {
									needCalculate = true;
									break;
								}
							}
						}
					}
					if(needCalculate) {
						// After one full calculation, the second pass copies getQueryBindingValue
						// into the packet for every VS_/VN_ name still without a parameter,
						// including names without formulas. ExecuteDataSet below then sees these
						// values.
						wb.Calculate(false);
						int len1 = wb.Names.Count();
						for (int i = 0; i < len1; i++) {
							nrg = (NameRange) wb.Names.get(i);
							String strCode = nrg.Key == null ? "" : nrg.Key.toUpperCase();
							if (strCode.startsWith("VS_") || strCode.startsWith("VN_")) {
								if(Utility.IsNullOrEmpty(packet.getParamEx(nrg.Key,null))) {
									String strValue = nrg.getQueryBindingValue();
									LogManager.WriteLog("IGridService.Packet.setParam(" + nrg.Key + "," + strValue + ")");
									packet.setParam(nrg.Key, strValue);
								}
							}
						}
					}
				}
				
				/**
				 * DataSet 실행 후 Binding 합니다
				 * 
				 */
				DataSet ds = iGridExecutor.ExecuteDataSet(dsJson, packet);
				String outputAddress;
				String sheetName;
				String cellRange;
				for (int i = 0; i < ds.getTableCount(); i++) {
					DataTable dt = ds.getTable(i);
					/** 출력 위치를 가져온다 */
					outputAddress = dt.getOutputAddress();
					// For "'Sheet 1'!$B$3:$D$10" the split gives "'Sheet 1'" and "$B$3:$D$10".
					// Quotes are removed, the range is cut at ':' and the '$' signs are stripped,
					// leaving sheet "Sheet 1" and anchor "B3". An address without '!' goes to V1.
					if(outputAddress.indexOf('!')>=0) {
						sheetName = (outputAddress.split("!"))[0];
						cellRange = (outputAddress.split("!"))[1];
						sheetName= Utility.ReplaceAll(sheetName, "'", "");
					}else {
						cellRange = outputAddress;
						sheetName = "V1";
					}
					// A table aimed at a sheet the template lacks gets a newly created sheet.
					WorkSheet ws = wb.getWorkSheet(sheetName);
					if (ws == null) {
						ws = wb.CreateWorkSheet(sheetName);
					}
					
					// Only the top-left anchor is passed on; the binder fills rows from there.
					if(cellRange.indexOf(":") >=0) {
						cellRange = cellRange.split(":")[0];
					}
					cellRange = Utility.ReplaceAll(cellRange, "$", "");
					
					LogManager.WriteLog("IGridService.Bind DataTable(START)->SheetName:" + sheetName + ",Range:" + cellRange);
					
					WorkSheetDataTableBinder binder = new WorkSheetDataTableBinder();
					binder.FetchRows(ws, dt,cellRange,true);
					binder.Dispose();

					LogManager.WriteLog("IGridService.Bind DataTable(END)->SheetName:" + sheetName + ",Range:" + cellRange+ ",RecordCount:" + binder.getRecordCount());

					// Each table is disposed as soon as it has been bound.
					dt.Dispose();
				}

			} 

		} catch (DataException e) {
			LogManager.WriteLog("IGridService.getWorkBook", e);
			throw e;
		} catch (Exception e) {
			LogManager.WriteLog("IGridService.getWorkBook", e);
			throw e;
		} finally {
			// The executor is closed and its cancel key removed whether or not the dataset ran
			// successfully.
			if (iGridExecutor != null) {
				iGridExecutor.Close();
			}

			if (this.cancelSupport != null) {
				CancelManager.RemoveCancelObject(this.cancelSupport.getExecuteKey());
			}
		}
		return wb;
	}

	@Override
	public boolean HasError() {
		return Utility.IsNullOrEmpty(this.mErrorMessage) == false;
	}

	@Override
	public String getErrorMessage() {
		return this.mErrorMessage;
	}
	/**
	 * Compiles and evaluates the script stored for packet.ReportCode and the given script code,
	 * exposing a ScriptBizObject as "Matrix". On failure it returns false and stores a message,
	 * preferring the script object's own error.
	 */
	private boolean runServerScript(DataSet response, Packet packet,String serverScriptCode, WorkBook wb) {

		ScriptEngineManager engineManager = null;
		ScriptEngine engine = null;
		CompiledScript script = null;
		ScriptBizObject bizObject = null;
		boolean retValue = true;

		try {

			bizObject = new ScriptBizObject(response, packet);
 			bizObject.setWorkBook(wb);

			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY, "RunScript", "START");
			
			String jscript = BizScript.ReadScript(packet.ReportCode, serverScriptCode,"",false);
			
			if(Utility.IsNullOrEmpty(jscript,true)) {
				throw new ScriptUserException("JScript is Empty");
			}
			
			engineManager = new ScriptEngineManager();
			// getEngineByName returns null when no JavaScript engine is available; the cast and
			// compile below then throw, and the generic catch records "#3".
			engine = engineManager.getEngineByName("JavaScript");

			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY,"IGridService","Compile Start");
			// Prepends a CALL_BACK helper so scripts can wrap a function in an IScriptCallBack
			// object.
			jscript=
					"var CALL_BACK = function(obj){return new com.gallarel.script.IScriptCallBack({\"CallBack\":obj});} \n"+ 
					jscript;
			
			script = ((Compilable) engine).compile(jscript);
			Bindings bindings = engine.createBindings();
			bindings.put("Matrix", bizObject);
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY,"IGridService","JavaScript Exeucte Start");

			script.eval(bindings);

			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY,"IGridService","END");

		} catch (ScriptUserException e) {
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY,"IGridService",e);
			// All three branches prefer the script object's own error; the #1, #2 and #3 prefixes
			// show which branch caught the failure.
			if(bizObject != null && bizObject.HasError()) {
				this.mErrorMessage = ""+bizObject.getErrorMessage();
			}
			else {
				this.mErrorMessage = "#1.ScriptUserException ::" + e.getMessage();						
			}
			retValue = false;
		} catch (ScriptException  e) {
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY,"IGridService",e);
			if(bizObject !=null&& bizObject.HasError()) {
				this.mErrorMessage = ""+bizObject.getErrorMessage();
			}
			else {
				this.mErrorMessage = "#2.ScriptUserException ::" + e.getMessage();						
			}
			retValue = false;
		} catch (Exception e) {
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY,"IGridService",e);
			if(bizObject !=null&& bizObject.HasError()) {
				this.mErrorMessage = ""+bizObject.getErrorMessage();
			}
			else {
				this.mErrorMessage = "#3.Exception ::" + e.getMessage();						
			}
			retValue = false;
		} finally {

			engineManager = null;
			engine = null;

			// The script object is disposed on both success and failure.
			if (bizObject != null) {
				bizObject.Dispose();
				bizObject = null;
			}
		}

		return retValue;
	}
	/**
	 * AudReport복사시 iGrid폴더 복사
	 * @param oldReportCode
	 * @param newReportCode
	 * @param newReportPath
	 */
	public static void SaveAudReport(String oldReportCode,String newReportCode, String newReportPath) {
		try {
			if(Utility.IsNullOrEmpty(newReportCode)) {return;}
			// With no old code, or the same code, nothing is copied; the existing folder is only
			// pruned against the saved report.
			if(Utility.IsNullOrEmpty(oldReportCode) || oldReportCode.equals(newReportCode)) {
				CheckAudReport(newReportCode, newReportPath);
				return;
			}
			String folderPath = XMatrix.PATH_REPORTPATH + File.separator + IGridFolderName + File.separator + oldReportCode;
			String targetPath = XMatrix.PATH_REPORTPATH + File.separator + IGridFolderName + File.separator + newReportCode;
			//타켓 폴더 삭제
			FileSystemHelper.RemoveFolder(targetPath, "IGridService.SaveAsAudReport");
			//원본 폴더 체크S
			File sourceFolder = new File(folderPath);
			// The target folder has already been removed by this point, so a missing source leaves
			// the new report with no design folder.
			if (!sourceFolder.exists() || !sourceFolder.isDirectory()) {
				return;
			}
			//원본 폴더 체크E
			//타켓 폴더 생성S
			FileSystemHelper.CreateFolder(targetPath);
			//타켓 폴더 생성E
			String targetFilePath;
			String sourceFilePath;
			
			// Only the top-level entries are copied, by name; listFiles returns null on an I/O
			// error, and then nothing is copied.
			File[] sourceFiles = sourceFolder.listFiles();
			if (sourceFiles != null) {
				for (int i = 0; i < sourceFiles.length; i++) {
					sourceFilePath = folderPath + File.separator + sourceFiles[i].getName();
					targetFilePath = targetPath + File.separator + sourceFiles[i].getName();
					FileSystemHelper.CopyFile(sourceFilePath, targetFilePath);
				}
			}
		} catch(Exception ex) {
			// Failures are only logged; callers are not told that the copy failed.
			LogManager.WriteLog("IGridService.SaveAsAudReport", ex);
		}
	}
	/**
	 * 보고서 파일에서 참조되지 않는 iGRID_DESIGN 폴더의 파일과 .bak 파일을 삭제
	 * @param reportCode
	 * @param reportSavePath
	 */
	public static void CheckAudReport(String reportCode, String reportSavePath) {
		BufferedReader br = null;
		try {
			File file = new File(reportSavePath);
			// Pruning needs the saved report file to search; without it nothing is deleted.
			if (!file.exists() || !file.isFile()) {
				return;
			}
			
			String folderPath = XMatrix.PATH_REPORTPATH + File.separator + IGridFolderName + File.separator + reportCode;
			
			File sourceFolder = new File(folderPath);
			if (!sourceFolder.exists() || !sourceFolder.isDirectory()) {
				return;
			}
			
			File[] sourceFiles = sourceFolder.listFiles();
			if (sourceFiles == null) {
				return;
			}
			
			KeyValueCollection codeList = new KeyValueCollection();
			int i;
			// Takes the name up to the last dot: "G1.json" gives "G1" and "G1.json.bak" gives
			// "G1.json". Names with no dot, or only a leading dot, are never collected and never
			// deleted.
			for (i = 0; i < sourceFiles.length; i++) {
				String code = sourceFiles[i].getName();
				int dotIdx = code.lastIndexOf(".");
				if(dotIdx > 0) {
					code = code.substring(0, dotIdx);
					codeList.Add(code);
				}
			}
			if (codeList.Count() == 0) {
				return;
			}
			
			br = new BufferedReader (new InputStreamReader(new FileInputStream(reportSavePath), "UTF-8"));
			String s = null;
			
			KeyValueCollection existsCodeList = new KeyValueCollection();
			while ((s = br.readLine()) != null) {
				// Walks backwards so RemoveAt does not shift entries still to check. Found codes
				// leave codeList, so each is matched once. Matching is by substring, so "G1" also
				// matches a line containing "G10".
				for (i = codeList.Count() - 1; i >= 0; i--) {
					String code = codeList.get(i).Key;
					if (s.indexOf(code) >= 0) {
						existsCodeList.Add(code);
						codeList.RemoveAt(i);
					}
				}
			}
			
			// Deletes files whose base name never appeared in the report. A .bak file is deleted
			// either way: "G1.json.bak" is removed by the first branch if "G1.json" was not found,
			// and by the second if it was.
			for (i = sourceFiles.length - 1; i >= 0; i--) {
				String code = sourceFiles[i].getName();
				int dotIdx = code.lastIndexOf(".");
				if(dotIdx > 0) {
					code = code.substring(0, dotIdx);
					if(!existsCodeList.ContainsKey(code)) {
						sourceFiles[i].delete();						
					}
					else if(sourceFiles[i].getName().endsWith(".bak")){
						sourceFiles[i].delete();						
					}
				}
			}
		} catch(Exception ex) {
			LogManager.WriteLog("IGridService.CheckAudReport", ex);
		} finally {
			// A failure to close the reader is ignored.
			if(br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
