/*
 * Builds an xlsx workbook from the JSON text passed in the packet, saves it under a uniquely named
 * file in the EXPORT folder of the report path, and reports the folder and file name back as a
 * one-row EXPORT table. Errors are not thrown: Run records them in the flag and message that
 * HasError and getErrorMessage return, removes any partly written file and logs the exception. The
 * workbook is disposed whether the run succeeds or fails.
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
import com.gallarel.Excel.WorkBook;
import com.gallarel.common.XMatrix;

import java.io.File;

public class ExcelFileExporter extends BizBase {
	private boolean mHasError =false;
	private String mErrorMessage;
	
	@Override
	public void Run(DataSet dataset, Packet packet) throws DataException {
		WorkBook wb = null;
		String fullPath ="";
		try {
			String folderName = "EXPORT";
			String fileExt = "xlsx";
			// Only this bare file name and the folder name, not the server's full path, are
			// returned to the caller in the result table.
			String fileName = Utility.getUniqueKey("XLS") + "." + fileExt;
			String folderPath = XMatrix.PATH_REPORTPATH + File.separator + folderName;
			fullPath = folderPath + File.separator + fileName;

			String json = packet.getParam("#JSON_TEXT#");

			if (Utility.IsNullOrEmpty(json)) {
				throw new DataException("[ExcelFileExporter] Parameter is Empty (#JSON_TEXT#)");
			}

			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY, "[ExcelFileExporter] Start PATH=" + fullPath);
			
			FileSystemHelper.CreateFolder(folderPath,false);
			
			wb = WorkBook.CreateWorkBookByJson(json,packet);
			// The workbook is recalculated before saving, so the saved file holds computed values.
			wb.Calculate(false);
			wb.Save(fullPath);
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
			// The exception text reaches the client only in debug mode; otherwise a generic
			// message is given.
			if(packet.IsDebugMode()) {
				mErrorMessage ="ExcelFileExporter"+e.getMessage();
			}
			else {
				mErrorMessage ="An error occurred while processing in server.";
			}
			
			// Deletes the output file in case Save wrote part of it before failing.
			FileSystemHelper.RemoveFile(fullPath);
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY,"ExcelFileExporter", e);
		}
		finally {
			// wb is non-null here only when an exception came between creation and the normal
			// Dispose, so the workbook is never disposed twice.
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
