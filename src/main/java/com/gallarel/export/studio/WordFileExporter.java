/*
 * Turns the #JSON_TEXT# request parameter into a .docx file under the report path's EXPORT folder
 * and returns its location in a one-row EXPORT table. Failures are recorded through HasError and
 * getErrorMessage instead of being thrown.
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

public class WordFileExporter  extends BizBase{
	
	private boolean mHasError;
	private String mErrorMessage;
	
	@Override
	public void Run(DataSet dataset, Packet packet) throws DataException {
		
		String fullPath = "";	
		try {
			
			String folderName = "EXPORT";
			String fileName = Utility.getUniqueKey("WRD")+ ".docx";
			String folderPath  = XMatrix.PATH_REPORTPATH + File.separator + folderName;	
			fullPath  = folderPath  + File.separator + fileName;
			
			String json = packet.getParam("#JSON_TEXT#");
			if(Utility.IsNullOrEmpty(json)) throw new DataException("[WordFileExporter] Parameter is Empty (#JSON_TEXT#)");
			
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY,"[WordFileExporter] Start PATH="+ fullPath);
			FileSystemHelper.CreateFolder(folderPath , false);
			
			//Create Docx
			WorkBook wb = WorkBook.CreateWorkBookByJson(json, packet, WorkBook.enExportType.Word);
			wb.SaveAsMSWord(fullPath);
		
			wb.Dispose();
			wb = null;
			
			//Export Table
			DataTable table = dataset.CreateTable("EXPORT");
			table.AddColumn("FolderName", false);
			table.AddColumn("FileName",false);
			
			DataRow drRow  =table.AppendRow();
			drRow.setData("FolderName",folderName);
			drRow.setData("FileName",fileName);
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY,"[WordFileExporter] End");
			
		}catch(Exception e) {
			this.mHasError = true;
			// Exception details reach the client only in debug mode; otherwise a generic message
			// is returned, while the full exception is still logged.
			if(packet.IsDebugMode()) {
				this.mErrorMessage = "WordFileExporter"+e.getMessage();
			}else {
				this.mErrorMessage ="An error occurred while processing in server.";
			}
			// Removes the target file so that a failed export does not keep a partial document.
			FileSystemHelper.RemoveFile(fullPath);
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY,"WordFileExporter",e);
		}
	}
	
	@Override
	public boolean HasError() {
		return mHasError;
	}
	@Override
	public String getErrorMessage() {
		return mErrorMessage;
	}
}
