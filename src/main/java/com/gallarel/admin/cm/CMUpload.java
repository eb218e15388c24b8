package com.gallarel.admin.cm;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.zip.ZipFile;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;
import com.gallarel.services.ReportVersionHistory;

/**
 * Uploads of report packages (CMExecute.exportCMDown's zip files): a package file of the CM folder
 * is listed in MTX_CM_REPORT_LIST under the code #UPLOAD, then applied by its SEQ.
 */
public class CMUpload {

	static final String UPLOAD = "#UPLOAD";
	private static final String REPORTS = "MTX_REPORT" + CMBackup.JSON;

	private String mErrorMessage = "";

	public CMUpload() {
	}

	/** Lists the package fileName of the CM folder. */
	public boolean setUploadList(String fileName, String args, boolean flag) {
		try {
			String zip = CMExecute.CMFile(fileName);
			try (ZipFile file = new ZipFile(zip)) {
				// A report package is recognised only by an MTX_REPORT.json entry at the zip root.
				if (file.getEntry(REPORTS) == null) {
					throw new Exception("The file " + fileName + " is not a report package.");
				}
			}
			CMExecute.AddListRow(UPLOAD, zip, args);
			return true;
		} catch (Exception ex) {
			mErrorMessage = CMExecute.Fail("CMUpload.setUploadList", ex);
			return false;
		}
	}

	/**
	 * Applies the package seq: a version "AutoBackup" of each report that has one, its file and
	 * MTX_REPORT row replaced by the package's (with auth "Y" its authority rows too; the folder
	 * must exist), then a version of the new report with the comment of args.
	 */
	public boolean importUploadReport(String seq, String auth, String args, boolean flag) {
		String temp = CMExecute.TempFolder();
		try {
			String[] context = CMExecute.Context(args);
			CMBackup.UnZip(CMExecute.ListFile(UPLOAD, seq), temp);
			JsonObject reports = CMBackup.ReadTable(temp + File.separator + REPORTS);
			JsonArray rows = reports.getAsJsonArray("ROWS");
			int codeColumn = CMBackup.ColumnIndex(reports, "REPORT_CODE");
			int pathColumn = CMBackup.ColumnIndex(reports, "REPORT_PATH");
			int folderColumn = CMBackup.ColumnIndex(reports, "FOLDER_CODE");
			String[] codes = new String[rows.size()];
			String in = CMExecute.In(codes.length);
			// The root ends with a separator, so a sibling folder such as "report2" next to
			// "report" does not pass the prefix check.
			String root = new File(XMatrix.PATH_REPORTPATH).getCanonicalPath() + File.separator;
			try (Connection conn = new Generator().getConnectionDefault()) {
				String[] targets = new String[codes.length];
				for (int r = 0; r < codes.length; r++) {
					JsonArray row = rows.get(r).getAsJsonArray();
					codes[r] = row.get(codeColumn).getAsString();
					targets[r] = XMatrix.PATH_REPORTPATH + File.separator + row.get(pathColumn).getAsString();
					// getCanonicalPath resolves "..", so a REPORT_PATH like "../x" is caught
					// before anything is written.
					if (!new File(targets[r]).getCanonicalPath().startsWith(root)) {
						throw new Exception("The report path " + row.get(pathColumn).getAsString() + " is outside the report folder.");
					}
					// Every path and folder is checked first, so a bad row stops the import before
					// any file or row changes.
					if (CMBackup.ReadRows(conn, "MTX_FOLDER", "FOLDER_CODE = ?", row.get(folderColumn).getAsString()).getAsJsonArray("ROWS").size() == 0) {
						throw new Exception("The folder " + row.get(folderColumn).getAsString() + " of the report " + codes[r] + " is not found.");
					}
				}
				// The versions and copied files are not undone when the transaction below rolls
				// back.
				for (int r = 0; r < codes.length; r++) {
					// a report that is new here has nothing to keep: the error of its version is ignored
					new ReportVersionHistory().BackupReport(codes[r], "AutoBackup (" + context[1] + ")", context[0]);
					String path = rows.get(r).getAsJsonArray().get(pathColumn).getAsString();
					if (!FileSystemHelper.CopyFile(temp + File.separator + CMExecute.FILES + path, targets[r])) {
						throw new Exception("The file " + path + " of the report " + codes[r] + " can't be written.");
					}
				}
				conn.setAutoCommit(false);
				try {
					// Deleting then inserting in one transaction replaces the rows with the
					// package's, also for reports new here.
					Delete(conn, "DELETE FROM MTX_REPORT WHERE REPORT_CODE" + in, codes);
					CMBackup.InsertRows(conn, reports);
					if ("Y".equals(auth)) {
						Delete(conn, "DELETE FROM MTX_AUTHORITY WHERE OBJECT_CODE = 'R0' AND AUTH_OBJECT_CODE" + in, codes);
						CMBackup.InsertRows(conn, CMBackup.ReadTable(temp + File.separator + "MTX_AUTHORITY" + CMBackup.JSON));
					}
					conn.commit();
				} catch (Exception ex) {
					conn.rollback();
					throw ex;
				}
			}
			// Runs only after the commit, so the new version holds the imported report.
			for (String code : codes) {
				CMExecute.Backup(code, context);
			}
			return true;
		} catch (Exception ex) {
			mErrorMessage = CMExecute.Fail("CMUpload.importUploadReport", ex);
			return false;
		} finally {
			FileSystemHelper.RemoveFolder(temp, "CMUpload.importUploadReport");
		}
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	/**
	 * sql must hold one "?" per code, as CMExecute.In builds.
	 */
	private static void Delete(Connection conn, String sql, String[] codes) throws Exception {
		PreparedStatement stmt = conn.prepareStatement(sql);
		for (int i = 0; i < codes.length; i++) {
			stmt.setString(i + 1, codes[i]);
		}
		stmt.executeUpdate();
		stmt.close();
	}
}
