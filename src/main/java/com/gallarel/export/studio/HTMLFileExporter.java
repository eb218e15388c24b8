/*
 * Converts the JSON text from the packet into a workbook in HTML export mode, writes it as an .htm
 * table file with a unique name under EXPORT, and returns the folder and file name as a one-row
 * EXPORT table. Failures are caught rather than thrown: they set the flag and message read by
 * HasError and getErrorMessage, the file at fullPath is removed and the exception is logged. The
 * workbook is disposed on both paths.
 */
package com.gallarel.export.studio;

import com.gallarel.Data.BizBase;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataRow;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Excel.Convertor.HTMLTableConverter;
import com.gallarel.Excel.WorkBook;
import com.gallarel.common.XMatrix;

import java.io.File;

public class HTMLFileExporter extends BizBase {
	private boolean mHasError =false;
	private String mErrorMessage;
	@Override
	public void Run(DataSet dataset, Packet packet) throws DataException {
		String fullPath ="";
		WorkBook wb = null;
		try {
			String folderName = "EXPORT";
			String fileExt = "htm";
			String fileName = Utility.getUniqueKey("HTM") + "." + fileExt;
			String folderPath = XMatrix.PATH_REPORTPATH + File.separator + folderName;
			fullPath = folderPath + File.separator + fileName;
			String json = packet.getParam("#JSON_TEXT#");

			if (Utility.IsNullOrEmpty(json)) {
				throw new DataException("[HTMLFileExporter] Parameter is Empty (#JSON_TEXT#)");
			}

			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY, "[HTMLFileExporter] Start PATH=" + fullPath);
			
			FileSystemHelper.CreateFolder(folderPath,false);

			wb = WorkBook.CreateWorkBookByJson(json,packet, WorkBook.enExportType.HTML);
			HTMLTableConverter converter = new HTMLTableConverter(wb);
			// The converter receives the folder name and file name, not fullPath, while the error
			// path deletes fullPath.
			converter.WriteToFile(folderName, fileName);
			wb.Dispose();
			wb = null;

			DataTable table = dataset.CreateTable("EXPORT");
			table.AddColumn("FolderName",false);
			table.AddColumn("FileName",false);
			DataRow drRow = table.AppendRow();
			drRow.setData("FolderName", folderName);
			drRow.setData("FileName", fileName);
			
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY, "[ExcelFileExporter] End");
		} 
		catch (Exception e) {
			mHasError =true;
			// Exception details are exposed only in debug mode; otherwise a generic message is
			// stored.
			if(packet.IsDebugMode()) {
				mErrorMessage ="ExcelFileExporter"+e.getMessage();
			}
			else {
				mErrorMessage ="An error occurred while processing in server.";
			}
			// Removes a partly written HTML file after a failure.
			FileSystemHelper.RemoveFile(fullPath);
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY,"ExcelFileExporter", e);
		}
		finally {
			// Runs only when an exception skipped the normal Dispose, so the workbook is disposed
			// exactly once.
			if(wb!=null) {
				wb.Dispose();
				wb =null;
			}
		}
	}
	
	@Override
	public boolean HasError(){
		return mHasError;
	}
	
	@Override
	public String getErrorMessage(){
		return mErrorMessage;
	}
}
