/*
 * Exercises ReportVersionHistory by posting packets whose _BACKUP_CMD_ selects the action. As the
 * tests use them, 1 backs up, 2 restores, 3 lists versions, 5 and 6 delete a folder or report, 7
 * and 8 rename them, 9 creates a folder and 10 looks up a report name. Before each test,
 * insertRows runs CLEAN and reseeds folders ISV and ISV_A, reports ISVR and ISVR2, their authority
 * rows, user ISNOAUTH and the file ISVR.xml. Answers are compared as whole strings: OK for success
 * and error() for a retCode -99 message. Database rows are checked through RepositorySql.rows and
 * files under the ISV folder of the report path.
 */
package com.gallarel.services;

import static com.gallarel.services.RepositorySql.execute;
import static com.gallarel.services.RepositorySql.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.gallarel.Data.ServletTestSupport;
import com.gallarel.common.XMatrix;

/** Report versions and folder/report maintenance in folder ISV (group 1 of admin has 7 on it). */
public class ReportVersionHistoryTest extends ServletTestSupport {

	/**
	 * The whole answer of a command that succeeds with nothing to return.
	 */
	private static final String OK = "{\"items\": {}}";

	/**
	 * Authority rows are deleted first because their subquery finds child folders of ISV and ISV_A
	 * in MTX_FOLDER; once those folders are deleted, the subquery would no longer match their
	 * authority rows.
	 */
	private static final String[] CLEAN = {
			"DELETE FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE IN (SELECT FOLDER_CODE FROM MTX_FOLDER WHERE PARENT_FOLDER_CODE IN ('ISV', 'ISV_A')) OR AUTH_OBJECT_CODE IN ('ISV', 'ISVR', 'ISVR2')",
			"DELETE FROM MTX_FOLDER WHERE PARENT_FOLDER_CODE IN ('ISV', 'ISV_A') OR FOLDER_CODE = 'ISV'",
			"DELETE FROM MTX_REPORT WHERE REPORT_CODE IN ('ISVR', 'ISVR2')", "DELETE FROM MTX_SQL WHERE REPORT_CODE = 'ISVR'",
			"DELETE FROM MTX_CM_REPORT_LIST WHERE REPORT_CODE = 'ISVR'", "DELETE FROM MTX_USER WHERE USER_CODE = 'ISNOAUTH'" };

	/**
	 * Each test starts from the same rows and from ISVR.xml holding "v1". Its 2 bytes match
	 * REPORT_SIZE 2. ISNOAUTH, in org D01, starts without any authority row.
	 */
	@BeforeEach
	public void insertRows() throws Exception {
		execute(CLEAN);
		execute("INSERT INTO MTX_USER (USER_CODE, USER_NAME, ORG_CODE) VALUES ('ISNOAUTH', 'Test user', 'D01')",
				"INSERT INTO MTX_FOLDER (FOLDER_CODE, FOLDER_NAME, FOLDER_DESC, FOLDER_DEPTH, PARENT_FOLDER_CODE, FOLDER_SEQ, OWNER_CODE) VALUES "
						+ "('ISV', 'IS versions', '', 1, 'ROOT', 9, 'admin'), ('ISV_A', 'Sub A', '', 2, 'ISV', 1, 'admin')",
				"INSERT INTO MTX_REPORT (REPORT_CODE, REPORT_NAME, FOLDER_CODE, REPORT_SEQ, REPORT_PATH, REPORT_SIZE, MODULE_CODE, REPORT_DESC, OWNER_CODE) VALUES "
						+ "('ISVR', 'IS report', 'ISV', 1, 'ISV/ISVR.xml', 2, 'MW', '', 'admin'), ('ISVR2', 'IS other', 'ISV', 2, 'ISV/ISVR2.xml', 2, 'MW', '', 'admin')",
				"INSERT INTO MTX_SQL (REPORT_CODE, SQL_ID, SQL_TEXT) VALUES ('ISVR', 'Q1', 'SELECT 1')",
				"INSERT INTO MTX_AUTHORITY (AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO) VALUES "
						+ "('1', 'ISV', 'G0', 'F0', 7), ('1', 'ISV_A', 'G0', 'F0', 7), ('1', 'ISVR', 'G0', 'R0', 7), ('1', 'ISVR2', 'G0', 'R0', 7)");
		write("ISVR.xml", "v1");
	}

	@AfterAll
	public static void deleteRows() throws Exception {
		execute(CLEAN);
		// Removes every file in the ISV folder, including the .ver copies and the _AUTO_BACKUP
		// file the restore leaves behind.
		for (File version : file("ISVR.xml").getParentFile().listFiles()) {
			version.delete();
		}
	}

	private String cmd(String user, String cmd, String params) throws Exception {
		String packet = packet("com.gallarel.services.ReportVersionHistory", param("_BACKUP_CMD_", cmd) + params, "");
		// Replacing every quoted "admin" sends the packet as another user; a parameter value
		// "admin" would be replaced too.
		return post("PACKET", packet.replace("\"admin\"", "\"" + user + "\""), "ENC", "false", "OUT", "1");
	}

	private static String error(String message) {
		return "{\"retCode\":\"-99\", \"retMsg\":\"" + message + "\"}";
	}

	private static File file(String name) {
		new XMatrix();
		return new File(XMatrix.PATH_REPORTPATH + File.separator + "ISV" + File.separator + name);
	}

	private static void write(String name, String text) throws Exception {
		file(name).getParentFile().mkdirs();
		Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String text(String name) throws Exception {
		return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void backupListAndRestore() throws Exception {
		signIn("admin");
		// Version 1 saves "v1" with comment "first"; after the rewrite, version 2 saves "v2" with
		// "second".
		assertEquals(OK, cmd("admin", "1", param("_REPORT_CODE_", "ISVR") + param("_BACKUP_COMMENT_", "first")));
		write("ISVR.xml", "v2");
		assertEquals(OK, cmd("admin", "1", param("_REPORT_CODE_", "ISVR") + param("_BACKUP_COMMENT_", "second")));
		String list = cmd("admin", "3", param("_REPORT_CODE_", "ISVR"));
		// Splitting on the report name gives one piece more than its count, so 2 rows are
		// expected.
		assertEquals(2, list.split("\"IS report\",").length - 1);
		// The list is newest first: the version 2 row, then its "second" comment, then the version
		// 1 row.
		assertEquals(true, list.indexOf("[\"ISVR\",\"IS report\",2.0,2.0,\"admin\",") < list.indexOf("\"second\"]")
				&& list.indexOf("\"second\"]") < list.indexOf("[\"ISVR\",\"IS report\",1.0,2.0,\"admin\","));
		write("ISVR.xml", "v3");
		// Restoring version 1 is expected to move the current "v3" into ISVR.xml_AUTO_BACKUP and
		// write "v1" back, leaving both .ver copies untouched.
		assertEquals(OK, cmd("admin", "2", param("_REPORT_CODE_", "ISVR") + param("_BACKUP_VERSION_", "1")));
		assertEquals("v1 v3 v1 v2", text("ISVR.xml") + " " + text("ISVR.xml_AUTO_BACKUP") + " " + text("ISVR.xml.1.ver") + " " + text("ISVR.xml.2.ver"));
		assertEquals("1,first,ISV/ISVR.xml.1.ver,2,admin 2,second,ISV/ISVR.xml.2.ver,2,admin",
				rows("SELECT SEQ, CM_DESC, REPORT_PATH, REPORT_SIZE, CREATE_USER FROM MTX_CM_REPORT_LIST WHERE REPORT_CODE = 'ISVR' ORDER BY SEQ"));
		// failures of backup and restore are answered, not dropped
		assertEquals(error("BackupReport(ISNONE) error "), cmd("admin", "1", param("_REPORT_CODE_", "ISNONE")));
		// Restoring a version that does not exist fails and leaves the file as it was.
		assertEquals(error("RestoreReport(ISVR) error "), cmd("admin", "2", param("_REPORT_CODE_", "ISVR") + param("_BACKUP_VERSION_", "9")));
		assertEquals("v1", text("ISVR.xml"));
	}

	@Test
	public void foldersAndReportsMaintained() throws Exception {
		signIn("admin");
		String check = param("_CHECK_AUTH_", "y");
		// _PARENT_AUTH_ 7 is expected to become the authority of the new folder, granted to the
		// creating user.
		assertEquals(OK, cmd("admin", "9", param("_PARENT_CODE_", "ISV") + param("_NAME_", "Sub B") + param("_PARENT_AUTH_", "7") + check));
		// The generated folder code is not known beforehand, so it is read back by parent and
		// name.
		String sub = rows("SELECT FOLDER_CODE FROM MTX_FOLDER WHERE PARENT_FOLDER_CODE = 'ISV' AND FOLDER_NAME = 'Sub B'");
		// Depth 2 is one below ISV, seq 2 follows ISV_A's seq 1, and the creator admin gets a user
		// row (U0) with 7.
		assertEquals("2,2,admin admin,U0,F0,7", rows("SELECT FOLDER_DEPTH, FOLDER_SEQ, OWNER_CODE FROM MTX_FOLDER WHERE FOLDER_CODE = ?", sub) + " "
				+ rows("SELECT AUTH_SUBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE = ?", sub));
		assertEquals(OK, cmd("admin", "7", param("_CODE_", sub) + param("_NAME_", "Sub C") + check));
		assertEquals(OK, cmd("admin", "8", param("_CODE_", "ISVR") + param("_NAME_", "IS renamed") + param("_DESC_", "d") + check));
		assertEquals("Sub C IS renamed,d,admin", rows("SELECT FOLDER_NAME FROM MTX_FOLDER WHERE FOLDER_CODE = ?", sub) + " "
				+ rows("SELECT REPORT_NAME, REPORT_DESC, MODIFY_CODE FROM MTX_REPORT WHERE REPORT_CODE = 'ISVR'"));
		// Command 10 looks up a report by name within a folder and module.
		String has = param("_FOLDER_CODE_", "ISV") + param("_MODULE_TYPE_", "MW") + param("_UPDATE_LANG_", "0") + check;
		// With _USE_RETURN_ the error also carries the code of the report found; without it, only
		// HAS_REPORT.
		assertEquals(error("HAS_REPORT;ISVR"), cmd("admin", "10", has + param("_REPORT_NAME_", "IS renamed") + param("_USE_RETURN_", "y")));
		assertEquals(error("HAS_REPORT"), cmd("admin", "10", has + param("_REPORT_NAME_", "IS renamed")));
		// "IS report" is free now because ISVR was renamed above.
		assertEquals(OK, cmd("admin", "10", has + param("_REPORT_NAME_", "IS report")));
		// ISV still holds ISV_A, the new sub folder and ISVR2, so deleting it is refused with
		// NOT_EMPTY.
		assertEquals(error("NOT_EMPTY"), cmd("admin", "5", param("_CODE_", "ISV") + check));
		assertEquals(OK, cmd("admin", "5", param("_CODE_", sub) + check));
		// Deleting the report is expected to remove its authority rows, its MTX_SQL rows and its
		// file as well.
		assertEquals(OK, cmd("admin", "6", param("_CODE_", "ISVR") + check));
		assertEquals("0 0 0", rows("SELECT COUNT(*) FROM MTX_FOLDER WHERE FOLDER_CODE = ?", sub) + " "
				+ rows("SELECT COUNT(*) FROM MTX_REPORT WHERE REPORT_CODE = 'ISVR'") + " "
				+ rows("SELECT COUNT(*) FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE IN ('ISVR', ?)", sub));
		assertEquals("0", rows("SELECT COUNT(*) FROM MTX_SQL WHERE REPORT_CODE = 'ISVR'"));
		assertFalse(file("ISVR.xml").exists());
	}

	@Test
	public void authorityBitsOfUser() throws Exception {
		signIn("ISNOAUTH");
		String check = param("_CHECK_AUTH_", "y");
		String create = param("_PARENT_CODE_", "ISV_A") + param("_NAME_", "New") + param("_PARENT_AUTH_", "3") + check;
		String rename = param("_CODE_", "ISV_A") + param("_NAME_", "Renamed");
		// With no authority rows at all, every rename and delete is refused; ISVR is the target of
		// 6 and 8 and ISV_A of 5 and 7.
		for (String c : new String[] { "5", "6", "7", "8" }) {
			assertEquals(error("NO_AUTHORITY"), cmd("ISNOAUTH", c, param("_CODE_", c.equals("6") || c.equals("8") ? "ISVR" : "ISV_A") + param("_NAME_", "x") + check));
		}
		assertEquals(error("NO_AUTHORITY"), cmd("ISNOAUTH", "9", create));
		// A user row with 3 on ISV_A still does not allow creating a sub folder but does allow
		// renaming. After the row is moved to org D00 with 5, it is the other way round. Together
		// these show the rename bit is in 3 but not in 5 and the create bit in 5 but not in 3.
		execute("INSERT INTO MTX_AUTHORITY (AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO) VALUES ('ISNOAUTH', 'ISV_A', 'U0', 'F0', 3)");
		assertEquals(error("NO_AUTHORITY"), cmd("ISNOAUTH", "9", create));
		assertEquals(OK, cmd("ISNOAUTH", "7", rename + check));
		execute("UPDATE MTX_AUTHORITY SET AUTH_SUBJECT_CODE = 'D00', SUBJECT_CODE = 'O0', AUTHORITY_NO = 5 WHERE AUTH_SUBJECT_CODE = 'ISNOAUTH'");
		assertEquals(OK, cmd("ISNOAUTH", "9", create));
		assertEquals(error("NO_AUTHORITY"), cmd("ISNOAUTH", "7", rename + check));
		// Without _CHECK_AUTH_ the rename goes through even though the checked one was refused.
		assertEquals(OK, cmd("ISNOAUTH", "7", param("_CODE_", "ISV_A") + param("_NAME_", "Unchecked")));
		// The new folder is expected to get an authority row for its creator with _PARENT_AUTH_ 3.
		assertEquals("Unchecked New,ISNOAUTH,3", rows("SELECT FOLDER_NAME FROM MTX_FOLDER WHERE FOLDER_CODE = 'ISV_A'") + " "
				+ rows("SELECT F.FOLDER_NAME, A.AUTH_SUBJECT_CODE, A.AUTHORITY_NO FROM MTX_FOLDER F JOIN MTX_AUTHORITY A ON A.AUTH_OBJECT_CODE = F.FOLDER_CODE WHERE F.PARENT_FOLDER_CODE = 'ISV_A'"));
	}

	@Test
	public void nameClashesAndHasReportAuthority() throws Exception {
		signIn("admin");
		String check = param("_CHECK_AUTH_", "y");
		String hasOther = param("_FOLDER_CODE_", "ISV") + param("_REPORT_NAME_", "IS other") + param("_MODULE_TYPE_", "MW") + param("_UPDATE_LANG_", "0") + check;
		// At the current DEBUG level, a folder name clash is answered SHELL_DELETE_FOLDER_ERROR,
		// while with DEBUG 3 below it is answered FOLDER_EXIST.
		assertEquals(error("SHELL_DELETE_FOLDER_ERROR"), cmd("admin", "9", param("_PARENT_CODE_", "ISV") + param("_NAME_", "Sub A") + param("_PARENT_AUTH_", "7") + check));
		execute("INSERT INTO MTX_AUTHORITY (AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO) VALUES "
				+ "('ISNOAUTH', 'ISV', 'U0', 'F0', 1), ('ISNOAUTH', 'ISVR2', 'U0', 'R0', 7)");
		// DEBUG is static and shared with the server code, so the finally block puts the old value
		// back even when an assertion fails.
		int debug = XMatrix.DEBUG;
		XMatrix.DEBUG = 3;
		try {
			assertEquals(error("FOLDER_EXIST"), cmd("admin", "9", param("_PARENT_CODE_", "ISV") + param("_NAME_", "Sub A") + param("_PARENT_AUTH_", "7") + check));
			// ISV_B is inserted directly. Renaming it, or ISVR, to the name of a sibling fails
			// with FILE_EXIST, while keeping a report's own name and changing only its description
			// succeeds.
			execute("INSERT INTO MTX_FOLDER (FOLDER_CODE, FOLDER_NAME, FOLDER_DEPTH, PARENT_FOLDER_CODE) VALUES ('ISV_B', 'Sub B', 2, 'ISV')");
			assertEquals(error("FILE_EXIST"), cmd("admin", "7", param("_CODE_", "ISV_B") + param("_NAME_", "Sub A")));
			assertEquals(error("FILE_EXIST"), cmd("admin", "8", param("_CODE_", "ISVR") + param("_NAME_", "IS other")));
			assertEquals(OK, cmd("admin", "8", param("_CODE_", "ISVR") + param("_NAME_", "IS report") + param("_DESC_", "same name")));
			signIn("ISNOAUTH");
			// ISNOAUTH holds 1 on the folder and 7 on ISVR2, which gives the folder error. After
			// the values are swapped, holding 7 on the folder and 1 on the report gives the report
			// error.
			assertEquals(error("HAS_REPORT_NO_FOLDER_WRITE_AUTH"), cmd("ISNOAUTH", "10", hasOther));
			execute("UPDATE MTX_AUTHORITY SET AUTHORITY_NO = 7 WHERE AUTH_OBJECT_CODE = 'ISV' AND AUTH_SUBJECT_CODE = 'ISNOAUTH'",
					"UPDATE MTX_AUTHORITY SET AUTHORITY_NO = 1 WHERE AUTH_OBJECT_CODE = 'ISVR2' AND AUTH_SUBJECT_CODE = 'ISNOAUTH'");
			assertEquals(error("HAS_REPORT_NO_WRITE_AUTH"), cmd("ISNOAUTH", "10", hasOther));
		} finally {
			XMatrix.DEBUG = debug;
		}
		// Only one Sub A exists, ISV_B kept its name, and ISVR kept its name with the new
		// description.
		assertEquals("1 Sub B IS report,same name", rows("SELECT COUNT(*) FROM MTX_FOLDER WHERE PARENT_FOLDER_CODE = 'ISV' AND FOLDER_NAME = 'Sub A'") + " "
				+ rows("SELECT FOLDER_NAME FROM MTX_FOLDER WHERE FOLDER_CODE = 'ISV_B'") + " " + rows("SELECT REPORT_NAME, REPORT_DESC FROM MTX_REPORT WHERE REPORT_CODE = 'ISVR'"));
	}
}
