/*
 * Builds a workbook in HML export mode from the JSON text in the packet, writes it as an .hml file
 * with a unique name in the EXPORT folder of the report path, and returns the folder and file name
 * as a one-row EXPORT table. Failures are caught, recorded for HasError and getErrorMessage,
 * logged, and the partial file is removed. The workbook is disposed on both paths.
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

public class HMLFileExporter extends BizBase
{
	private boolean mHasError = false;
	private String mErrorMessage;

	@Override
	public void Run(DataSet dataset, Packet packet) throws DataException
	{
		WorkBook wb = null;
		String fullPath = "";
		try
		{
			String folderName = "EXPORT";
			String fileName = Utility.getUniqueKey("HML") + ".hml";
			String folderPath = XMatrix.PATH_REPORTPATH + File.separator + folderName;
			fullPath = folderPath + File.separator + fileName;

			String json = packet.getParam("#JSON_TEXT#");

			if (Utility.IsNullOrEmpty(json))
			{
				throw new DataException("[HMLFileExporter] Parameter is Empty (#JSON_TEXT#)");
			}

			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY, "[HMLFileExporter] Start PATH=" + fullPath);

			FileSystemHelper.CreateFolder(folderPath, false);

			// The workbook is written directly with SaveAsHML; unlike the xlsx exporter, no
			// Calculate pass runs before saving.
			wb = WorkBook.CreateWorkBookByJson(json,packet, WorkBook.enExportType.HML);
			wb.SaveAsHML(fullPath);
			wb.Dispose();
			wb = null;

			// The client receives the folder and unique file name rather than the server's
			// absolute path.
			DataTable table = dataset.CreateTable("EXPORT");
			table.AddColumn("FolderName", false);
			table.AddColumn("FileName", false);
			DataRow drRow = table.AppendRow();
			drRow.setData("FolderName", folderName);
			drRow.setData("FileName", fileName);

			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY, "[ExcelFileExporter] End");
		}
		catch (Exception e)
		{
			mHasError = true;
			// Exception details reach the client only in debug mode; otherwise a generic message
			// is given.
			if (packet.IsDebugMode())
			{
				mErrorMessage = "ExcelFileExporter" + e.getMessage();
			}
			else
			{
				mErrorMessage = "An error occurred while processing in server.";
			}

			// Removes whatever SaveAsHML may have written before the failure.
			FileSystemHelper.RemoveFile(fullPath);
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY, "ExcelFileExporter", e);
		}
		finally
		{
			// Disposes the workbook only if an exception skipped the normal Dispose above.
			if (wb != null)
			{
				wb.Dispose();
				wb = null;
			}
		}
	}

	@Override
	public boolean HasError()
	{
		return mHasError;
	}

	@Override
	public String getErrorMessage()
	{
		return mErrorMessage;
	}
}
