/*
 * Handles a request to save report metadata: Run copies the request's report parameters into a
 * ReportInfo, uploads it through UploadMetaReport, and answers with a METASAVE table holding
 * retCode 0. Failures are not thrown but recorded in mErrorMessage, which HasError and
 * getErrorMessage report.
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
import com.gallarel.meta.UploadMetaReport;
import com.gallarel.meta.info.ReportInfo;

public class SaveMetaService  extends BizBase
{

	public SaveMetaService()
	{

	}

	@Override
	public void Run(DataSet response, Packet request) throws DataException, InvalidateParameterException, UserCancelException
	{
		String saveType      = request.getParam("#SAVE_TYPE#");
		ReportInfo reportInfo = new ReportInfo();
		reportInfo.setReportCode(request.getParam("#REPORT_CODE#"));
		reportInfo.setReportPath(request.getParam("#REPORT_PATH#"));
		reportInfo.setFolderCode(request.getParam("#FOLDER_CODE#"));
		reportInfo.setReportName(request.getParam("#REPORT_NAME#"));
		reportInfo.setReportDesc(request.getParam("#REPORT_DESC#"));
		reportInfo.setModuleCode(request.getParam("#MODULE_CODE#"));
		reportInfo.setMetaDbmsCode(request.getParam("VS_DBMS_CODE"));
		reportInfo.setWriter(request.UserCode);
		// The requesting user is recorded as both writer and editor.
		reportInfo.setEditor(request.UserCode);

		try 
		{
			UploadMetaReport uploadMetaReport = new UploadMetaReport(reportInfo);
			// Only the exact values Save and SaveAs upload; any other save type still produces the
			// success table.
			if( "Save".equals(saveType) )
			{
				uploadMetaReport.save();
			}
			else if( "SaveAs".equals(saveType) )
			{
				uploadMetaReport.saveAs();
			}

			//response
			DataTable table = response.CreateTable("METASAVE");
			table.AddColumn("retCode", false);

			DataRow drRow = table.AppendRow();
			drRow.setData("retCode", 0);

			LogManager.WriteLog("[SaveMetaService] End");
		} 
		catch (Exception e) 
		{
			// Debug mode exposes the exception message; otherwise the caller sees a fixed generic
			// text.
			if (request.IsDebugMode())
			{
				mErrorMessage = "SaveMetaService"+ e.getMessage();
			} 
			else 
			{
				mErrorMessage = "An error occurred while processing in server.";
			}
			LogManager.WriteLog("om.matrix.services.SaveMetaService", e);
		}
	}


	@Override
	public boolean HasError() 
	{
		// An error exists when the message is neither null nor empty.
		return !Utility.IsNullOrEmpty(mErrorMessage);
	}

	@Override
	public String getErrorMessage() 
	{
		return mErrorMessage;
	}

	private String mErrorMessage;
}
