package com.gallarel.admin.cm;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.QueryGenerator;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Data.io.TextFileHelper;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;
import com.gallarel.services.ReportVersionHistory;

/**
 * Change management of reports: versions (ReportVersionHistory's copies listed in
 * MTX_CM_REPORT_LIST) and download packages. A package is a zip file in the CM folder of the report
 * path holding the reports' MTX_REPORT and MTX_AUTHORITY (R0) rows (CMBackup's table files) and
 * their report files under files/; it is listed in MTX_CM_REPORT_LIST under the code #DOWN. The
 * context args are "user|ip|comment": the user and "comment (ip)" go into the list rows.
 */
public class CMExecute {

	static final String DOWN = "#DOWN";
	static final String FILES = "files/";

	private String mErrorMessage = "";

	public CMExecute() {
	}

	/** A new version of the report. */
	public boolean exportCM(String reportCode, String ctx, String mode) {
		return exportCM(reportCode, ctx, mode, "1", null);
	}

	/** A new version of the report, or with type "2" of each report of the folder. */
	public boolean exportCM(String reportCode, String ctx, String mode, String type, String folderCode) {
		try {
			String[] context = Context(ctx);
			// With type "2", reportCode is ignored. The first failing report stops the loop;
			// versions made before it stay.
			for (String code : "2".equals(type) ? ReportCodes(folderCode) : new String[] { reportCode }) {
				Backup(code, context);
			}
			return true;
		} catch (Exception ex) {
			mErrorMessage = Fail("CMExecute.exportCM", ex);
			return false;
		}
	}

	/** A download package of the reports codes ("A|B|C") named fileName. */
	public boolean exportCMDown(String codes, String comment, String fileName) {
		return exportCMDown(codes, comment, fileName, "1", null);
	}

	/** A download package of the reports codes, or with type "2" of the reports of the folder. */
	public boolean exportCMDown(String codes, String comment, String fileName, String type, String folderCode) {
		String temp = TempFolder();
		try {
			// An empty codes string gives one empty code, which finds no report and fails below.
			String[] list = "2".equals(type) ? ReportCodes(folderCode) : codes.split("\\|");
			// One placeholder per code, e.g. three codes give " IN (?,?,?)".
			String in = In(list.length);
			List<String> files = new ArrayList<String>(), names = new ArrayList<String>();
			try (Connection conn = new Generator().getConnectionDefault()) {
				JsonObject reports = CMBackup.ReadRows(conn, "MTX_REPORT", "REPORT_CODE" + in, list);
				JsonArray rows = reports.getAsJsonArray("ROWS");
				// IN returns each report once, so a repeated code ("A|A" gives 1 row for 2 codes)
				// fails here too.
				if (rows.size() != list.length) {
					throw new Exception("Report infomation not found(" + codes + ")");
				}
				int pathColumn = CMBackup.ColumnIndex(reports, "REPORT_PATH");
				for (int r = 0; r < rows.size(); r++) {
					String path = rows.get(r).getAsJsonArray().get(pathColumn).getAsString();
					files.add(XMatrix.PATH_REPORTPATH + File.separator + path);
					// The entry is files/ plus REPORT_PATH, which is where
					// CMUpload.importUploadReport looks for it.
					names.add(FILES + path);
					if (!FileSystemHelper.FileExists(files.get(r))) {
						throw new Exception("File not found [" + path + "]");
					}
				}
				// Both tables go to the zip root as MTX_REPORT.json and MTX_AUTHORITY.json, the
				// names CMUpload reads.
				for (JsonObject table : new JsonObject[] { reports, CMBackup.ReadRows(conn, "MTX_AUTHORITY", "OBJECT_CODE = 'R0' AND AUTH_OBJECT_CODE" + in, list) }) {
					String path = temp + File.separator + table.get("TABLE").getAsString() + CMBackup.JSON;
					TextFileHelper.WriteTextFile(path, table.toString());
					files.add(path);
					names.add(new File(path).getName());
				}
			}
			String zip = CMFolder() + File.separator + fileName + ".zip";
			if (!FileSystemHelper.ZipFiles(files.toArray(new String[0]), names.toArray(new String[0]), zip)) {
				throw new Exception("The package " + zip + " can't be written (see the log).");
			}
			AddListRow(DOWN, zip, comment);
			return true;
		} catch (Exception ex) {
			mErrorMessage = Fail("CMExecute.exportCMDown", ex);
			return false;
		} finally {
			FileSystemHelper.RemoveFolder(temp, "CMExecute.exportCMDown");
		}
	}

	/** Puts the version back over the report file (ReportVersionHistory.RestoreReport). */
	public boolean importReportHistory(String reportCode, String version, String ctx, String type, boolean flag) {
		try {
			LogManager.WriteLog("CMExecute.importReportHistory", reportCode + " version " + version + ": " + ctx);
			ReportVersionHistory history = new ReportVersionHistory();
			// A version that is not a number throws NumberFormatException and ends as a failure.
			history.RestoreReport(reportCode, Integer.parseInt(version), Context(ctx)[0]);
			if (history.HasError()) {
				throw new Exception(history.getErrorMessage());
			}
			return true;
		} catch (Exception ex) {
			mErrorMessage = Fail("CMExecute.importReportHistory", ex);
			return false;
		}
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	/** Logs the failure of source and gives its message. */
	static String Fail(String source, Exception ex) {
		LogManager.WriteLog(source, ex);
		// getMessage may be null, e.g. for a NullPointerException, and then so is getErrorMessage.
		return ex.getMessage();
	}

	/** A new version of the report, described by the context; its error is thrown. */
	static void Backup(String code, String[] context) throws Exception {
		ReportVersionHistory history = new ReportVersionHistory();
		history.BackupReport(code, Describe(context), context[0]);
		if (history.HasError()) {
			throw new Exception(history.getErrorMessage());
		}
	}

	/** " IN (?,?,...)" of count parameters. */
	static String In(int count) {
		return " IN (" + String.join(",", java.util.Collections.nCopies(count, "?")) + ")";
	}

	/** The codes of the reports of the folder. */
	static String[] ReportCodes(String folderCode) throws Exception {
		List<String> codes = new ArrayList<String>();
		try (Connection conn = new Generator().getConnectionDefault()) {
			// Sorted by code, so a folder's reports are always handled in the same order.
			PreparedStatement stmt = conn.prepareStatement("SELECT REPORT_CODE FROM MTX_REPORT WHERE FOLDER_CODE = ? ORDER BY REPORT_CODE");
			stmt.setString(1, folderCode);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				codes.add(rs.getString(1));
			}
		}
		if (codes.isEmpty()) {
			throw new Exception("No reports in the folder " + folderCode);
		}
		return codes.toArray(new String[0]);
	}

	/** user, ip and comment of the context "user|ip|comment". */
	static String[] Context(String args) {
		// The added "||" gives at least three fields, and the limit -1 keeps empty ones. "bob"
		// gives bob, "", "", and null gives three empty fields. A comment holding "|" is cut at
		// its first "|".
		String[] fields = ((args == null ? "" : args) + "||").split("\\|", -1);
		return new String[] { fields[0], fields[1], fields[2] };
	}

	static String Describe(String[] context) {
		return context[2] + " (" + context[1] + ")";
	}

	/** The folder of packages and backups. */
	static String CMFolder() {
		return XMatrix.PATH_REPORTPATH + File.separator + "CM";
	}

	static String TempFolder() {
		// Temp folders lie inside the CM folder, which ZipFolder leaves out of full backups.
		return CMFolder() + File.separator + Utility.getUniqueKey("TMP_");
	}

	/** The path of the file fileName of the CM folder; an error when there is no such file. */
	static String CMFile(String fileName) throws Exception {
		File file = new File(CMFolder(), fileName == null ? "" : fileName);
		// A name with a separator or ".." gets another parent than the CM folder and is refused,
		// as is a folder or a missing file.
		if (!file.getParentFile().equals(new File(CMFolder())) || !file.isFile()) {
			throw new Exception("No file " + fileName + " in " + CMFolder());
		}
		return file.getPath();
	}

	/**
	 * Lists the file under the code kind in MTX_CM_REPORT_LIST, with the next SEQ of the kind, the
	 * user and "comment (ip)" of the context, and the path relative to the report path.
	 */
	static void AddListRow(String kind, String file, String args) throws Exception {
		String[] context = Context(args);
		try (Connection conn = new Generator().getConnectionDefault()) {
			PreparedStatement stmt = conn.prepareStatement("SELECT MAX(SEQ) FROM MTX_CM_REPORT_LIST WHERE REPORT_CODE = ?");
			stmt.setString(1, kind);
			ResultSet rs = stmt.executeQuery();
			// MAX over no rows gives one NULL row, which getInt reads as 0, so the first SEQ of a
			// kind is 1.
			int seq = (rs.next() ? rs.getInt(1) : 0) + 1;
			stmt.close();
			stmt = conn.prepareStatement("INSERT INTO MTX_CM_REPORT_LIST (REPORT_CODE, SEQ, CM_DESC, REPORT_PATH, REPORT_SIZE, CREATE_USER, CREATE_DATE) VALUES (?, ?, ?, ?, ?, ?, "
					+ QueryGenerator.getDateTimeNow(XMatrix.DBMS_DBKIND) + ")");
			stmt.setString(1, kind);
			stmt.setInt(2, seq);
			stmt.setString(3, Describe(context));
			// file must start with PATH_REPORTPATH and one separator; the rest is stored with "/",
			// e.g. "CM/BACKUP_x.zip", and ListFile puts the prefix back.
			stmt.setString(4, file.substring(XMatrix.PATH_REPORTPATH.length() + 1).replace(File.separatorChar, '/'));
			stmt.setLong(5, new File(file).length());
			stmt.setString(6, context[0]);
			stmt.executeUpdate();
			stmt.close();
		}
	}

	/** The file listed under kind and seq. */
	static String ListFile(String kind, String seq) throws Exception {
		try (Connection conn = new Generator().getConnectionDefault()) {
			PreparedStatement stmt = conn.prepareStatement("SELECT REPORT_PATH FROM MTX_CM_REPORT_LIST WHERE REPORT_CODE = ? AND SEQ = ?");
			stmt.setString(1, kind);
			// A seq that is not a number becomes -1, matches no row and gives the error below.
			stmt.setInt(2, Utility.ConvertToInteger(seq, -1));
			ResultSet rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new Exception("No " + kind + " entry " + seq + " in MTX_CM_REPORT_LIST");
			}
			return XMatrix.PATH_REPORTPATH + File.separator + rs.getString(1);
		}
	}
}
