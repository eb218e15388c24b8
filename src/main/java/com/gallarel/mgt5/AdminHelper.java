/*
 * Static entry points for administrative tasks: reloading environment options, creating and
 * testing repository database connections, reporting and updating module licenses, encrypting
 * passwords, changing log settings, and exporting, importing, backing up and restoring reports,
 * images and repository tables. Every method is static synchronized, so all of them lock the same
 * class object and at most one runs at a time. Most String-returning methods return null on
 * success and an error message on failure, turning caught exceptions into that message. The
 * repository, backup and upload methods build a "user|ip|content" context string and hand it, with
 * a mode code, to CMExecute, CMUpload or CMBackup.
 */
package com.gallarel.mgt5;

import com.gallarel.Data.DataException;
import com.gallarel.Data.DataRow;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.admin.cm.CMBackup;
import com.gallarel.admin.cm.CMExecute;
import com.gallarel.admin.cm.CMUpload;
import com.gallarel.admin.system.LogConfig;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.common.Crypt;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;
import com.gallarel.core.Safer;
import com.gallarel.env.Matrix;
import com.gallarel.script.ScriptDataRow;
import com.gallarel.script.ScriptDataTable;
import com.gallarel.sql.ConnectionCheck;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Date;

public class AdminHelper {

	// env.xml 설정 적용 후 matrix 옵션을 초기화 한다.
	public static synchronized void UpdateMatrixOptions(){
		// The new Matrix instance is not kept; the call is made only for what its constructor does
		// with the fresh XMatrix and the context path.
		new Matrix(new XMatrix(), XMatrix.PATH_CONTEXTPATH);
	}
	
	// ---------------------------- Database Connection 설정 함수 들 ---------------------------- //
	/**
	 * system repository 의 connection 정보를 생성한다.
	 * 
	 * @return
	 * @throws Exception
	 */
	public static synchronized String ConnectionCreate(String dbmsCode) throws Exception {
		Generator m_Generator = null;
		Connection connect = null;
		try {
			
			// The generator is given its default connection, and every later step on this DBMS
			// code runs against that same connection.
			m_Generator = new Generator();
			connect = m_Generator.getConnectionDefault();
			// On a failed create, the items already written for this code are deleted before
			// returning, and the message gets a "[#]" prefix that marks this step apart from the
			// setDbmsInfo failure below.
			if (!m_Generator.create(dbmsCode, connect)) {
				m_Generator.deleteItems(connect, dbmsCode);
				return "[#]" + m_Generator.getErrorMessage();
			}
			// Only reached after create succeeds; a failure here also deletes the created items,
			// but the message carries no prefix.
			if (!m_Generator.setDbmsInfo(dbmsCode)) {
				m_Generator.deleteItems(connect, dbmsCode);
				return m_Generator.getErrorMessage();
			}
			
		} catch (Exception ex) {
			// Any exception becomes the returned text rather than propagating, so callers see
			// errors only through the return value.
			return ex.getMessage();
		} finally {
			connect = null;
			m_Generator = null;
		}
		
		// Null means both create and setDbmsInfo succeeded.
		return null;
	}

	/**
	 * 해당 DBMS 설정정보로 Connection 이 가능한지 여부를 반환한다.
	 * 
	 * @param dbmsCode
	 * @return
	 * @throws Exception
	 */
	public static synchronized boolean ConnectionTest(String dbmsCode) throws Exception {

		// The result is exactly what ConnectionCheck.check reports for this code.
		ConnectionCheck chk = new ConnectionCheck();
		if (chk.check(dbmsCode)) return true;

		return false;
	}

	// ------------------ License 정보 Return ------------------ //
	/**
	 * getLicenseList() -Matrix의 모듈들의 라이센스 정보 가져옴
	 * 
	 * @return
	 * @throws Exception
	 */
	public static synchronized ScriptDataTable getLicenseList() throws DataException {

		// Builds a single-row table with one group of columns per module code; the seven bare code
		// columns are added with the flag set to true, the name, status, expiry and message
		// columns with false.
		DataTable table = new DataTable();
		table.AddColumn("V0", true); // key
		table.AddColumn("D0", true); // key
		table.AddColumn("M0", true); // key
		table.AddColumn("MW", true); // key
		table.AddColumn("WD", true); // key
		table.AddColumn("SV", true); // key
		table.AddColumn("SD", true); // key

		table.AddColumn("V0_NAME", false);
		table.AddColumn("D0_NAME", false);
		table.AddColumn("M0_NAME", false);
		table.AddColumn("MW_NAME", false);
		table.AddColumn("WD_NAME", false);
		table.AddColumn("SV_NAME", false);
		table.AddColumn("SD_NAME", false);

		table.AddColumn("V0_STATUS", false);
		table.AddColumn("D0_STATUS", false);
		table.AddColumn("M0_STATUS", false);
		table.AddColumn("MW_STATUS", false);
		table.AddColumn("WD_STATUS", false);
		table.AddColumn("SV_STATUS", false);
		table.AddColumn("SD_STATUS", false);

		table.AddColumn("V0_EXPIRTY_DATE", false);
		table.AddColumn("D0_EXPIRTY_DATE", false);
		table.AddColumn("M0_EXPIRTY_DATE", false);
		table.AddColumn("MW_EXPIRTY_DATE", false);
		table.AddColumn("WD_EXPIRTY_DATE", false);
		table.AddColumn("SV_EXPIRTY_DATE", false);
		table.AddColumn("SD_EXPIRTY_DATE", false);

		table.AddColumn("V0_STATUS_MSG", false);
		table.AddColumn("D0_STATUS_MSG", false);
		table.AddColumn("M0_STATUS_MSG", false);
		table.AddColumn("MW_STATUS_MSG", false);
		table.AddColumn("WD_STATUS_MSG", false);
		table.AddColumn("SV_STATUS_MSG", false);
		table.AddColumn("SD_STATUS_MSG", false);

		// All modules share this one row, so each module's values sit in columns prefixed by its
		// code.
		DataRow drRow = table.AppendRow();

		// Each call fills only the columns for its own code, so the order of these calls does not
		// matter.
		parseLicense(drRow, "V0", XMatrix.getLIC_V0());
		parseLicense(drRow, "D0", XMatrix.getLIC_D0());
		parseLicense(drRow, "M0", XMatrix.getLIC_M0());
		parseLicense(drRow, "MW", XMatrix.getLIC_MW());
		parseLicense(drRow, "WD", XMatrix.getLIC_WD());
		parseLicense(drRow, "SV", XMatrix.getLIC_SV());
		parseLicense(drRow, "SD", XMatrix.getLIC_SD());

		// Display names are fixed text, added after parsing so they are present whatever
		// parseLicense wrote.
		drRow.addColumn("V0_NAME", "i-MATRIX Viewer");
		drRow.addColumn("D0_NAME", "i-MATRIX Designer");
		drRow.addColumn("M0_NAME", "i-META Designer");
		drRow.addColumn("MW_NAME", "i-CANVAS 5 Viewer");
		drRow.addColumn("WD_NAME", "i-CANVAS 5 Designer");
		drRow.addColumn("SV_NAME", "i-CANVAS 6 Viewer");
		drRow.addColumn("SD_NAME", "i-CANVAS 6 Designer");

		return new ScriptDataTable(table);
	}

	/**
	 * Reads a license text whose fields are separated by "!" and fills the module's columns. The
	 * bare code column ends as -1.0 for unknown, trial or error, 0.0 for failed, malformed or
	 * expired, and the parsed count from the third field for a valid license.
	 */
	private static synchronized void parseLicense(DataRow drRow, String md, String text) {

		String[] licText = null;
		Date expireDate = null;
		String expire;
		try {

			// A null or empty text means no license information, so the entry is marked UnKnown
			// rather than failed.
			if (Utility.IsNullOrEmpty(text)) {
				drRow.addColumn(md, -1.0);
				drRow.addColumn(md + "_STATUS", "UnKnown");
				drRow.addColumn(md + "_STATUS_MSG", "UnKnown");
				return;
			}

			// Anything not starting with SUCCESS is classified by prefix; a text matching neither
			// TRIAL nor FAIL falls through to UnKnown.
			if (!text.startsWith("SUCCESS")) {

				if (text.startsWith("TRIAL")) {
					drRow.addColumn(md, -1.0);
					drRow.addColumn(md + "_STATUS", "TRIAL");
					drRow.addColumn(md + "_STATUS_MSG", "Trial");
					return;
				}

				if (text.startsWith("FAIL")) {
					drRow.addColumn(md + "_STATUS", "FAIL");
					// For "FAIL!bad key" the split gives two parts and the message becomes "bad
					// key"; a bare "FAIL" has one part, so the whole text is used as the message.
					licText = text.split("!");
					drRow.addColumn(md, 0.0);
					if (licText.length > 1) {
						drRow.addColumn(md + "_STATUS_MSG", licText[1]);
					} else {
						drRow.addColumn(md + "_STATUS_MSG", text);
					}
					return;
				}

				drRow.addColumn(md, -1.0);
				drRow.addColumn(md + "_STATUS", "UnKnown");
				drRow.addColumn(md + "_STATUS_MSG", "UnKnown");
				return;
			}

			// The status stays SUCCESS even when later checks reject the license; those cases show
			// up only as a 0.0 count and a message.
			drRow.addColumn(md + "_STATUS", "SUCCESS");

			licText = text.split("!");
			// At least four "!"-separated fields are needed: the third holds the count and the
			// fourth the expiry date.
			if (licText.length < 4) {
				drRow.addColumn(md, 0.0);
				drRow.addColumn(md + "_STATUS_MSG", "not validate");
				return;
			}

			// The expiry must be exactly eight characters to match the yyyyMMdd pattern used
			// below.
			expire = licText[3];
			if (Utility.IsNullOrEmpty(expire, true) || expire.length() != 8) {
				drRow.addColumn(md, 0.0);
				drRow.addColumn(md + "_STATUS_MSG", "not validate(expired date format error)");
				return;
			}
			// The raw yyyyMMdd text is stored first, so it is kept even if the conversion below
			// fails.
			drRow.addColumn(md + "_EXPIRTY_DATE", expire);

			// A null result means the eight characters did not parse as a date, and it is reported
			// with the same format message as a wrong length.
			expireDate = Utility.ConvertToDate(expire, "yyyyMMdd");
			if (expireDate == null) {
				drRow.addColumn(md, 0.0);
				drRow.addColumn(md + "_STATUS_MSG", "not validate(expired date format error)");
				return;
			}

			// A date parsed from yyyyMMdd is the start of that day, so a license counts as expired
			// from that day's midnight onward.
			if ((new Date()).getTime() > expireDate.getTime()) {
				drRow.addColumn(md, 0.0);
				drRow.addColumn(md + "_STATUS_MSG", "license expired");
			} else {
				// For "SUCCESS!x!10!" followed by a future yyyyMMdd date, the count is 10; a
				// non-numeric third field gives 0.
				drRow.addColumn(md, Utility.ConvertToInteger(licText[2], 0));
				drRow.addColumn(md + "_STATUS_MSG", "Success");
			}
			// Runs for both expired and valid licenses, replacing the raw expiry text with the
			// dashed yyyy-MM-dd form.
			drRow.setData(md + "_EXPIRTY_DATE", Utility.getFormatDate(expireDate, "yyyy-MM-dd"));

		} catch (Exception e) {
			// Exceptions are recorded in the row as ERROR with their message, so one module's
			// failure does not stop the others from being parsed.
			drRow.addColumn(md, -1.0);
			drRow.addColumn(md + "_STATUS", "ERROR");
			drRow.addColumn(md + "_STATUS_MSG", e.getMessage());
			LogManager.WriteLog("AdminHelper.parseLicenseCount", e);
		}
	}

	/**
	 * 해당 모듈의 License 키를 갱신한다.
	 * 
	 * @param module
	 * @param licenseKey
	 * @return
	 * @throws Exception
	 */
	public static synchronized String UpdateLicense(String module, String licenseKey) throws Exception {

		Safer safer = new Safer();
		// The module and key go to Safer.execute with mode "R"; its error message is returned on
		// failure and null on success.
		if (!safer.execute("R", module, licenseKey, true)) return safer.getErrorMessage();

		return null;
	}

	/**
	 * password 를 암호화하여 전달한다.
	 * 
	 * @param fureText
	 * @return
	 * @throws Exception
	 */
	public static synchronized String getEncryptUserPassword(String fureText) throws Exception {

		// The configured encryption setting picks the algorithm: "3" uses encrypt256 through
		// reflection, "5" uses encrypt512, and every other value, null included, uses getEncrypt.
		if ("3".equals(XMatrix.PWD_ENCRYPT)) {// SHA-256
			try {
				// Crypt is loaded by name and invoked reflectively here, while the other branches
				// call it directly; any failure is logged and then rethrown to the caller.
				Class<?> cls = Class.forName("com.gallarel.common.Crypt");
				Object obj = cls.newInstance();

				Class<?>[] paramTypes = { String.class };
				Method method = cls.getMethod("encrypt256", paramTypes);
				return (String) method.invoke(obj, fureText); // obj.MyMethod(args)

			} catch (Exception e) {
				LogManager.WriteLog("AdminHelper getEncryptUserPassword :", e);
				throw e;
			}
		} else if ("5".equals(XMatrix.PWD_ENCRYPT)) {
			return new Crypt().encrypt512(fureText);
		}

		// The default path for any setting other than "3" or "5".
		return new Crypt().getEncrypt(fureText);
	}

	// ---------------------------- system log 설정 함수 들 ---------------------------- //
	/**
	 * repository 의 log 설정값을 env.xml 의 logConfig를 수정하고 matrix 객체 적재
	 * 
	 * @param mode
	 * @return
	 */
	public static synchronized String UpdateLogMode(String mode) {
		try {
			// The mode is written to the log configuration first; on failure the error message is
			// thrown and returned by the outer catch.
			LogConfig cfg = new LogConfig(mode);
			if (!cfg.setLogConfig()) throw new Exception(cfg.getErrorMessage());
			cfg = null;

			try {
				// Converts the debug size from bytes to megabytes by dividing by 1024 twice, so
				// 5242880 gives 5; a non-positive size gives 3, and a result under 1, such as from
				// 500000, is also raised to 3.
				LogManager.MaxFileSize = ((XMatrix.DEBUG_SIZE > 0) ? (XMatrix.DEBUG_SIZE / 1024 / 1024) : 3);
				if (LogManager.MaxFileSize < 1) LogManager.MaxFileSize = 3;
			} catch (Exception e) {
			}
		} catch (Exception ex) {
			return ex.getMessage();
		}

		return null;
	}

	/**
	 * Copies the current log options into a one-row INFO table for display, turning each value to
	 * text by appending an empty string; it logs any exception and returns null.
	 */
	public static synchronized ScriptDataTable getLogSetting() {
		DataTable table = null;
		try {
			table = new DataTable("INFO");
			table.AddColumn("BKMOD", false);
			table.AddColumn("DIVID", false);
			table.AddColumn("LOG_SIZE", false);
			table.AddColumn("STOCK_VALUE", false);
			table.AddColumn("STOCK_UNIT", false);
			table.AddColumn("DMOD", false);
			table.AddColumn("CMOD", false);
			table.AddColumn("SMOD", false);
			DataRow nRow = table.AppendRow();

			nRow.setData("BKMOD", (XMatrix.LOGBACKUP + ""));
			nRow.setData("DIVID", (XMatrix.LOGDIVID + ""));
			nRow.setData("LOG_SIZE", (XMatrix.DEBUG_SIZE + ""));
			nRow.setData("STOCK_VALUE", (XMatrix.LOGRETAIN + ""));
			nRow.setData("STOCK_UNIT", XMatrix.LOGRETAINUNIT);
			nRow.setData("DMOD", (XMatrix.DEBUG + ""));
			nRow.setData("CMOD", (XMatrix.CORE + ""));
			nRow.setData("SMOD", (XMatrix.SAFER + ""));

			return new ScriptDataTable(table);
		} catch (Exception ex) {
			LogManager.WriteLog("AdminHelper.getLogSetting", ex);
			return null;
		}
	}

	// ---------------------------- Repository 설정 함수 들 ---------------------------- //
	/**
	 * 선택된 reports 들의 새로운 버전을 생성한다.
	 * 
	 * @param table
	 * @param userCode
	 * @param ipaddress
	 * @param content
	 * @return
	 */
	public static synchronized String MakeReportVersion(ScriptDataTable table, String userCode, String ipaddress, String content) {
		CMExecute exec = null;
		ScriptDataRow row = null;
		String code = null, name = null;
		String result = null;
		try {
			exec = new CMExecute();
			// Each "|" in the content is replaced with "_" so the text cannot add fields to the
			// "|"-separated context; content "a|b" gives "user|ip|a_b".
			String cmContext = userCode + "|" + ipaddress + "|" + content.replace("|", "_");

			int len = table.getRowCount();
			// Rows are handled in table order, and the first failed export throws, which stops the
			// loop while earlier exports stay done.
			for (int r = 0; r < len; r++) {
				row = table.getRow(r);
				code = row.getString("REPORT_CODE");
				name = row.getString("REPORT_NAME");

				// Only rows whose CHK_STS is exactly "Y" are exported; every other value is
				// skipped.
				if ("Y".equals(row.getString("CHK_STS"))) {// 사용자 선택 여부
					// Rows with module code F0 are exported through the five-argument exportCM
					// form with an empty first argument and the code passed last; other rows pass
					// the report code first.
					if ("F0".equals(row.getString("MODULE_CODE"))) {
						if (!exec.exportCM("", cmContext, "E", "2", code)) throw new Exception("CM Execute Error [" + code + "]" + name + "\n" + exec.getErrorMessage());
					} else {
						if (!exec.exportCM(code, cmContext, "E")) throw new Exception("CM Execute Error [" + code + "]" + name + "\n" + exec.getErrorMessage());
					}
				}
			}

		} catch (Exception ex) {
			LogManager.WriteLog("AdminHelper.MakeReportVersion", ex);
			result = ex.getMessage();
		}

		return result;
	}

	public static synchronized String ApplyReportVersion(String reportCode, String version, String userCode, String ipAddr, String content, String backUp) {
		CMExecute exec = null;
		String result = null;
		try {
			exec = new CMExecute();

			// RePo에 보관할지 여부
			String args = null;
			// With backUp "Y", the current report is exported under the fixed "AutoBackup" context
			// before the history import, so a copy exists before the import runs; a failed backup
			// stops the import.
			if ("Y".equals(backUp)) {
				args = userCode + "|" + ipAddr + "|" + "AutoBackup";
				if (!exec.exportCM(reportCode, args, "E")) throw new Exception("CM Execute Error [" + reportCode + "]" + "\n" + exec.getErrorMessage());
			}

			args = userCode + "|" + ipAddr + "|" + content.replace("|", "_");
			// The history import gets the requested version, the context with "|" in content
			// replaced, and the fixed arguments "0" and true.
			if (!exec.importReportHistory(reportCode, version, args, "0", true)) throw new Exception(exec.getErrorMessage());
			exec = null;

		} catch (Exception ex) {
			LogManager.WriteLog("AdminHelper.ApplyReportVersion", ex);
			result = ex.getMessage();
		}

		return result;
	}

	/**
	 * 선택된 폴더와 리포트들을 파일로 다운로드 할 수 있도록 export 한다.
	 * 
	 * @param table
	 * @param userCode
	 * @param ipaddress
	 * @param content
	 * @return
	 */
	public static synchronized String MakeDownLoadVersion(ScriptDataTable table, String userCode, String ipaddress, String content) {
		CMExecute exec = null;
		ScriptDataRow row = null;
		String code = null, name = null, fileName = null, comment = null;
		String result = null;

		try {
			exec = new CMExecute();
			// The same context string is used for folder and report exports, with a bracketed
			// suffix added to each comment.
			String cmContext = userCode + "|" + ipaddress + "|" + content.replace("|", "_");
			KeyValueCollection reports = new KeyValueCollection();

			int len = table.getRowCount();
			for (int r = 0; r < len; r++) {
				row = table.getRow(r);
				code = row.getString("REPORT_CODE");
				name = row.getString("REPORT_NAME");

				if ("Y".equals(row.getString("CHK_STS"))) {// 사용자 선택 여부
					// Each selected F0 row is exported on its own, under a fresh unique file name
					// that starts with DOWN_FOLDER_.
					if ("F0".equals(row.getString("MODULE_CODE"))) {
						fileName = Utility.getUniqueKey("DOWN_FOLDER_");
						comment = cmContext + "[Folder:" + name + "]";
						if (!exec.exportCMDown(null, comment, fileName, "2", code)) {
						}
					} else {
						// Non-folder rows are only collected here, so all selected reports go out
						// together in one export after the loop.
						reports.Add(code, name); 
					}
				}
			}
			
			//----------------------------------------------------
			//보고서를 임시생성해서 리턴한다.
			if(reports.Count()>0){
				name = "";
				// The capacity of 15 characters per report is only an initial size; the buffer
				// grows as needed.
				StringBuffer sbText = new StringBuffer(reports.Count()*15);
				// Report codes are joined with "|" in collection order, so codes R1 and R2 become
				// "R1|R2".
				for (int i = 0, len1= reports.Count(); i < len1 ; i++) {
					if(i>0){
						sbText.append("|");
						name = reports.get(i).Value;
					}
					sbText.append(reports.get(i).Key);
				}
				//----------------------------------------------------
				fileName = Utility.getUniqueKey("DOWN_REPORTS_");
				comment = cmContext + "[Reports:" + name + "(" + reports.Count() + ")]";
				// A failed report export throws, so its message is returned; the result is null
				// when every step succeeds.
				if (!exec.exportCMDown(sbText.toString(), comment, fileName)) {
					throw new Exception("CM DownReports Error \n" + exec.getErrorMessage());
				}
				
				sbText = null;
			}
			
			reports = null;
		} catch (Exception ex) {
			LogManager.WriteLog("AdminHelper.MakeDownLoadVersion", ex);
			result = ex.getMessage();
		}

		return result;
	}

	/**
	 * 보고서를 업로드하기 위해 선택한 zip 파일을 업로드 목록에 등록한다.
	 * 
	 * @param fileName
	 * @param userCode
	 * @param ipAddr
	 * @param content
	 * @return
	 */
	public static synchronized String ReadUploadVersionFile(String fileName, String userCode, String ipAddr, String content) {

		CMUpload upload = null;
		String result = null;

		try {
			upload = new CMUpload();

			// The context gets a fourth field "U" appended after the escaped content.
			String args = userCode + "|" + ipAddr + "|" + content.replace("|", "_") + "|U";
			if (!upload.setUploadList(fileName, args, true)) throw new Exception(upload.getErrorMessage());
			upload = null;

		} catch (Exception ex) {
			LogManager.WriteLog("AdminHelper.ReadUploadVersionFile", ex);
			result = ex.getMessage();
		}

		return result;
	}

	/**
	 * 업로드파일에 생성된 seq 번호를 적용한다.
	 * 
	 * @param seq
	 * @param auth
	 * @param userCode
	 * @param ipAddr
	 * @param content
	 * @return
	 */
	public static synchronized String ApplyUploadVersionFile(String seq, String auth, String userCode, String ipAddr, String content) {

		CMUpload upload = null;
		String result = null;

		try {
			upload = new CMUpload();

			String args = userCode + "|" + ipAddr + "|" + content.replace("|", "_");
			// The upload entry is picked by its seq and auth values and imported with the escaped
			// context.
			if (!upload.importUploadReport(seq, auth, args, true)) throw new Exception(upload.getErrorMessage());
			upload = null;

		} catch (Exception ex) {
			LogManager.WriteLog("AdminHelper.ApplyUploadVersionFile", ex);
			result = ex.getMessage();
		}

		return result;
	}

	// ---------------------------- Full Backup-restore 설정 함수 들 ---------------------------- //
	/**
	 * Backup 수행
	 * 
	 * @param userCode
	 * @param ipAddr
	 * @param content
	 * @return
	 */
	public static synchronized String BackupFullSystem(String userCode, String ipAddr, String content) {

		CMBackup backup = null;
		String result = null;

		try {
			backup = new CMBackup();
			String args = userCode + "|" + ipAddr + "|" + content.replace("|", "_");
			// The result of execute is not checked, so this method returns null unless an
			// exception is thrown.
			backup.execute("B", args, true);
			backup = null;

		} catch (Exception ex) {
			LogManager.WriteLog("AdminHelper.BackupSystem", ex);
			result = ex.getMessage();
		}

		return result;
	}

	/**
	 * Backup 파일의 업로드
	 * @param fileName
	 * @param userCode
	 * @param ipAddr
	 * @param content
	 * @return
	 */
	public static synchronized String UploadFullBackupFile(String fileName, String userCode, String ipAddr, String content) {

		CMBackup backup = null;
		String result = null;

		try {
			backup = new CMBackup();
			String args = userCode + "|" + ipAddr + "|" + content.replace("|", "_");
			// The full backup file is registered with the same three-part context used for running
			// backups.
			backup.setUploadList(fileName, args);
			backup = null;

		} catch (Exception ex) {
			LogManager.WriteLog("AdminHelper.UploadFullBackupFile", ex);
			result = ex.getMessage();
		}

		return result;
	}

	/**
	 * resotre 수행
	 * @param seq
	 * @param auth
	 * @param userCode
	 * @param ipAddr
	 * @param content
	 * @return
	 */
	public static synchronized String ResotreFullBackup(String seq, String auth, String userCode, String ipAddr, String content) {

		CMBackup backup = null;
		String result = null;

		try {
			backup = new CMBackup();
			String args = userCode + "|" + ipAddr + "|" + content.replace("|", "_");
			// Restore selects the backup by seq and auth; only a thrown exception produces a
			// returned message.
			backup.restore(seq, auth, args);
			backup = null;

		} catch (Exception ex) {
			LogManager.WriteLog("AdminHelper.ResotreFullBackup", ex);
			result = ex.getMessage();
		}

		return result;
	}

	// ---------------------------- Images Backup-restore 설정 함수 들 ---------------------------- //

	public static synchronized String BackupImages(String userCode, String ipAddr, String content) {

		CMBackup backup = null;
		String result = null;

		try {
			backup = new CMBackup();
			String args = userCode + "|" + ipAddr + "|" + content.replace("|", "_");
			// Image backups call executeImg with mode "BM", while full backups use execute with
			// "B".
			backup.executeImg("BM", args, true);
			backup = null;

		} catch (Exception ex) {
			LogManager.WriteLog("AdminHelper.BackupImages", ex);
			result = ex.getMessage();
		}

		return result;
	}

	/**
	 * 이미지 Backup 파일의 업로드
	 * 
	 * @param fileName
	 * @param userCode
	 * @param ipAddr
	 * @param content
	 * @return
	 */
	public static synchronized String UploadBackupImageFile(String fileName, String userCode, String ipAddr, String content) {

		CMBackup backup = null;
		String result = null;

		try {
			backup = new CMBackup();
			String args = userCode + "|" + ipAddr + "|" + content.replace("|", "_");
			// Image backup files and repository table files both go through setUploadImgList, told
			// apart by the mode "UM" here and "UT" in UploadRepositoryTables.
			backup.setUploadImgList(fileName, args, "UM", true);
			backup = null;

		} catch (Exception ex) {
			LogManager.WriteLog("AdminHelper.UploadBackupImageFile", ex);
			result = ex.getMessage();
		}

		return result;
	}

	public static synchronized String ResotreImageBackup(String seq, String userCode, String ipAddr, String content) {
		CMBackup backup = null;

		try {
			backup = new CMBackup();
			String args = userCode + "|" + ipAddr + "|" + content.replace("|", "_");
			// The image backup to restore is chosen by seq alone; no auth value is passed.
			backup.restoreImg(seq, args, true);
			backup = null;

		} catch (Exception ex) {
			LogManager.WriteLog("AdminHelper.ResotreImageBackup", ex);
			return ex.getMessage();
		}

		return null;
	}
	
	
	// ---------------------------- RePository Tables Backup-restore 설정 함수 들 ---------------------------- //
	public static synchronized String BackupRepositoryTables(String fileName, String userCode, String ipAddr, String content, String tables) {
		CMBackup backup = null;
		try {
			backup = new CMBackup();
			String args = userCode + "|" + ipAddr + "|" + content.replace("|", "_");
			// The tables argument is passed through unchanged to exportTableData along with mode
			// "BT" and the target file name; a false result is turned into an exception whose
			// message is returned.
			if (!backup.exportTableData("BT", args, fileName, tables, true)) throw new Exception("CMBackup.exportTableData error");
		} catch (Exception ex) {
			LogManager.WriteLog("AdminHelper.ResotreImageBackup", ex);
			return ex.getMessage();
		}
		
		backup = null;
		return null;
	}

	public static synchronized String RestoreRepositoryTables(String seq, String userCode, String ipAddr, String content) {
		CMBackup backup = null;

		try {
			backup = new CMBackup();
			// The context has the same three fields as the upload, so the restore record can be
			// matched to the table upload that created the entry.
			String args = userCode + "|" + ipAddr + "|" + content.replace("|", "_");
			// Table data is restored through restoreTables with the "2" variant.
			if(!backup.restoreTables(seq, args, "2", true)) throw new Exception("CMBackup.restoreImg error");

		} catch (Exception ex) {
			LogManager.WriteLog("AdminHelper.RestoreRepositoryTables", ex);
			return ex.getMessage();
		}
		
		backup = null;
		return null;
	}

	public static synchronized String UploadRepositoryTables(String fileName, String userCode, String ipAddr, String content) {
		
		CMBackup backup = null;

		try {
			backup = new CMBackup();
			String args = userCode + "|" + ipAddr + "|" + content.replace("|", "_");
			// A false result is turned into an exception, so the caller gets an error message
			// instead of null.
			if(!backup.setUploadImgList(fileName, args, "UT", true)) throw new Exception("CMBackup.setUploadImgList error");
			
		} catch (Exception ex) {
			LogManager.WriteLog("AdminHelper.UploadRepositoryTables", ex);
			return ex.getMessage();
		}
		
		backup = null;
		return null;	
	}

}
