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

/** J20: report versions and folder/report maintenance in folder I8V (group 1 of admin has 7 on it). */
public class ReportVersionHistoryTest extends ServletTestSupport {

	private static final String OK = "{\"items\": {}}";

	private static final String[] CLEAN = {
			"DELETE FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE IN (SELECT FOLDER_CODE FROM MTX_FOLDER WHERE PARENT_FOLDER_CODE IN ('I8V', 'I8V_A')) OR AUTH_OBJECT_CODE IN ('I8V', 'I8VR', 'I8VR2')",
			"DELETE FROM MTX_FOLDER WHERE PARENT_FOLDER_CODE IN ('I8V', 'I8V_A') OR FOLDER_CODE = 'I8V'",
			"DELETE FROM MTX_REPORT WHERE REPORT_CODE IN ('I8VR', 'I8VR2')", "DELETE FROM MTX_SQL WHERE REPORT_CODE = 'I8VR'",
			"DELETE FROM MTX_CM_REPORT_LIST WHERE REPORT_CODE = 'I8VR'", "DELETE FROM MTX_USER WHERE USER_CODE = 'I8NOAUTH'" };

	@BeforeEach
	public void insertRows() throws Exception {
		execute(CLEAN);
		execute("INSERT INTO MTX_USER (USER_CODE, USER_NAME, ORG_CODE) VALUES ('I8NOAUTH', 'Issue 8 user', 'D01')",
				"INSERT INTO MTX_FOLDER (FOLDER_CODE, FOLDER_NAME, FOLDER_DESC, FOLDER_DEPTH, PARENT_FOLDER_CODE, FOLDER_SEQ, OWNER_CODE) VALUES "
						+ "('I8V', 'I8 versions', '', 1, 'ROOT', 9, 'admin'), ('I8V_A', 'Sub A', '', 2, 'I8V', 1, 'admin')",
				"INSERT INTO MTX_REPORT (REPORT_CODE, REPORT_NAME, FOLDER_CODE, REPORT_SEQ, REPORT_PATH, REPORT_SIZE, MODULE_CODE, REPORT_DESC, OWNER_CODE) VALUES "
						+ "('I8VR', 'I8 report', 'I8V', 1, 'I8V/I8VR.xml', 2, 'MW', '', 'admin'), ('I8VR2', 'I8 other', 'I8V', 2, 'I8V/I8VR2.xml', 2, 'MW', '', 'admin')",
				"INSERT INTO MTX_SQL (REPORT_CODE, SQL_ID, SQL_TEXT) VALUES ('I8VR', 'Q1', 'SELECT 1')",
				"INSERT INTO MTX_AUTHORITY (AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO) VALUES "
						+ "('1', 'I8V', 'G0', 'F0', 7), ('1', 'I8V_A', 'G0', 'F0', 7), ('1', 'I8VR', 'G0', 'R0', 7), ('1', 'I8VR2', 'G0', 'R0', 7)");
		write("I8VR.xml", "v1");
	}

	@AfterAll
	public static void deleteRows() throws Exception {
		execute(CLEAN);
		for (File version : file("I8VR.xml").getParentFile().listFiles()) {
			version.delete();
		}
	}

	private String cmd(String user, String cmd, String params) throws Exception {
		String packet = packet("com.gallarel.services.ReportVersionHistory", param("_BACKUP_CMD_", cmd) + params, "");
		return post("PACKET", packet.replace("\"admin\"", "\"" + user + "\""), "ENC", "false", "OUT", "1");
	}

	private static String error(String message) {
		return "{\"retCode\":\"-99\", \"retMsg\":\"" + message + "\"}";
	}

	private static File file(String name) {
		new XMatrix();
		return new File(XMatrix.PATH_REPORTPATH + File.separator + "I8V" + File.separator + name);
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
		assertEquals(OK, cmd("admin", "1", param("_REPORT_CODE_", "I8VR") + param("_BACKUP_COMMENT_", "first")));
		write("I8VR.xml", "v2");
		assertEquals(OK, cmd("admin", "1", param("_REPORT_CODE_", "I8VR") + param("_BACKUP_COMMENT_", "second")));
		String list = cmd("admin", "3", param("_REPORT_CODE_", "I8VR"));
		assertEquals(2, list.split("\"I8 report\",").length - 1);
		assertEquals(true, list.indexOf("[\"I8VR\",\"I8 report\",2.0,2.0,\"admin\",") < list.indexOf("\"second\"]")
				&& list.indexOf("\"second\"]") < list.indexOf("[\"I8VR\",\"I8 report\",1.0,2.0,\"admin\","));
		write("I8VR.xml", "v3");
		assertEquals(OK, cmd("admin", "2", param("_REPORT_CODE_", "I8VR") + param("_BACKUP_VERSION_", "1")));
		assertEquals("v1 v3 v1 v2", text("I8VR.xml") + " " + text("I8VR.xml_AUTO_BACKUP") + " " + text("I8VR.xml.1.ver") + " " + text("I8VR.xml.2.ver"));
		assertEquals("1,first,I8V/I8VR.xml.1.ver,2,admin 2,second,I8V/I8VR.xml.2.ver,2,admin",
				rows("SELECT SEQ, CM_DESC, REPORT_PATH, REPORT_SIZE, CREATE_USER FROM MTX_CM_REPORT_LIST WHERE REPORT_CODE = 'I8VR' ORDER BY SEQ"));
		// failures of backup and restore are answered, not dropped
		assertEquals(error("BackupReport(I8NONE) error "), cmd("admin", "1", param("_REPORT_CODE_", "I8NONE")));
		assertEquals(error("RestoreReport(I8VR) error "), cmd("admin", "2", param("_REPORT_CODE_", "I8VR") + param("_BACKUP_VERSION_", "9")));
		assertEquals("v1", text("I8VR.xml"));
	}

	@Test
	public void foldersAndReportsMaintained() throws Exception {
		signIn("admin");
		String check = param("_CHECK_AUTH_", "y");
		assertEquals(OK, cmd("admin", "9", param("_PARENT_CODE_", "I8V") + param("_NAME_", "Sub B") + param("_PARENT_AUTH_", "7") + check));
		String sub = rows("SELECT FOLDER_CODE FROM MTX_FOLDER WHERE PARENT_FOLDER_CODE = 'I8V' AND FOLDER_NAME = 'Sub B'");
		assertEquals("2,2,admin admin,U0,F0,7", rows("SELECT FOLDER_DEPTH, FOLDER_SEQ, OWNER_CODE FROM MTX_FOLDER WHERE FOLDER_CODE = ?", sub) + " "
				+ rows("SELECT AUTH_SUBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE = ?", sub));
		assertEquals(OK, cmd("admin", "7", param("_CODE_", sub) + param("_NAME_", "Sub C") + check));
		assertEquals(OK, cmd("admin", "8", param("_CODE_", "I8VR") + param("_NAME_", "I8 renamed") + param("_DESC_", "d") + check));
		assertEquals("Sub C I8 renamed,d,admin", rows("SELECT FOLDER_NAME FROM MTX_FOLDER WHERE FOLDER_CODE = ?", sub) + " "
				+ rows("SELECT REPORT_NAME, REPORT_DESC, MODIFY_CODE FROM MTX_REPORT WHERE REPORT_CODE = 'I8VR'"));
		String has = param("_FOLDER_CODE_", "I8V") + param("_MODULE_TYPE_", "MW") + param("_UPDATE_LANG_", "0") + check;
		assertEquals(error("HAS_REPORT;I8VR"), cmd("admin", "10", has + param("_REPORT_NAME_", "I8 renamed") + param("_USE_RETURN_", "y")));
		assertEquals(error("HAS_REPORT"), cmd("admin", "10", has + param("_REPORT_NAME_", "I8 renamed")));
		assertEquals(OK, cmd("admin", "10", has + param("_REPORT_NAME_", "I8 report")));
		assertEquals(error("NOT_EMPTY"), cmd("admin", "5", param("_CODE_", "I8V") + check));
		assertEquals(OK, cmd("admin", "5", param("_CODE_", sub) + check));
		assertEquals(OK, cmd("admin", "6", param("_CODE_", "I8VR") + check));
		assertEquals("0 0 0", rows("SELECT COUNT(*) FROM MTX_FOLDER WHERE FOLDER_CODE = ?", sub) + " "
				+ rows("SELECT COUNT(*) FROM MTX_REPORT WHERE REPORT_CODE = 'I8VR'") + " "
				+ rows("SELECT COUNT(*) FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE IN ('I8VR', ?)", sub));
		assertEquals("0", rows("SELECT COUNT(*) FROM MTX_SQL WHERE REPORT_CODE = 'I8VR'"));
		assertFalse(file("I8VR.xml").exists());
	}

	@Test
	public void authorityBitsOfUser() throws Exception {
		signIn("I8NOAUTH");
		String check = param("_CHECK_AUTH_", "y");
		String create = param("_PARENT_CODE_", "I8V_A") + param("_NAME_", "New") + param("_PARENT_AUTH_", "3") + check;
		String rename = param("_CODE_", "I8V_A") + param("_NAME_", "Renamed");
		for (String c : new String[] { "5", "6", "7", "8" }) {
			assertEquals(error("NO_AUTHORITY"), cmd("I8NOAUTH", c, param("_CODE_", c.equals("6") || c.equals("8") ? "I8VR" : "I8V_A") + param("_NAME_", "x") + check));
		}
		assertEquals(error("NO_AUTHORITY"), cmd("I8NOAUTH", "9", create));
		execute("INSERT INTO MTX_AUTHORITY (AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO) VALUES ('I8NOAUTH', 'I8V_A', 'U0', 'F0', 3)");
		assertEquals(error("NO_AUTHORITY"), cmd("I8NOAUTH", "9", create));
		assertEquals(OK, cmd("I8NOAUTH", "7", rename + check));
		execute("UPDATE MTX_AUTHORITY SET AUTH_SUBJECT_CODE = 'D00', SUBJECT_CODE = 'O0', AUTHORITY_NO = 5 WHERE AUTH_SUBJECT_CODE = 'I8NOAUTH'");
		assertEquals(OK, cmd("I8NOAUTH", "9", create));
		assertEquals(error("NO_AUTHORITY"), cmd("I8NOAUTH", "7", rename + check));
		assertEquals(OK, cmd("I8NOAUTH", "7", param("_CODE_", "I8V_A") + param("_NAME_", "Unchecked")));
		assertEquals("Unchecked New,I8NOAUTH,3", rows("SELECT FOLDER_NAME FROM MTX_FOLDER WHERE FOLDER_CODE = 'I8V_A'") + " "
				+ rows("SELECT F.FOLDER_NAME, A.AUTH_SUBJECT_CODE, A.AUTHORITY_NO FROM MTX_FOLDER F JOIN MTX_AUTHORITY A ON A.AUTH_OBJECT_CODE = F.FOLDER_CODE WHERE F.PARENT_FOLDER_CODE = 'I8V_A'"));
	}

	@Test
	public void nameClashesAndHasReportAuthority() throws Exception {
		signIn("admin");
		String check = param("_CHECK_AUTH_", "y");
		String hasOther = param("_FOLDER_CODE_", "I8V") + param("_REPORT_NAME_", "I8 other") + param("_MODULE_TYPE_", "MW") + param("_UPDATE_LANG_", "0") + check;
		assertEquals(error("SHELL_DELETE_FOLDER_ERROR"), cmd("admin", "9", param("_PARENT_CODE_", "I8V") + param("_NAME_", "Sub A") + param("_PARENT_AUTH_", "7") + check));
		execute("INSERT INTO MTX_AUTHORITY (AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO) VALUES "
				+ "('I8NOAUTH', 'I8V', 'U0', 'F0', 1), ('I8NOAUTH', 'I8VR2', 'U0', 'R0', 7)");
		int debug = XMatrix.DEBUG;
		XMatrix.DEBUG = 3;
		try {
			assertEquals(error("FOLDER_EXIST"), cmd("admin", "9", param("_PARENT_CODE_", "I8V") + param("_NAME_", "Sub A") + param("_PARENT_AUTH_", "7") + check));
			execute("INSERT INTO MTX_FOLDER (FOLDER_CODE, FOLDER_NAME, FOLDER_DEPTH, PARENT_FOLDER_CODE) VALUES ('I8V_B', 'Sub B', 2, 'I8V')");
			assertEquals(error("FILE_EXIST"), cmd("admin", "7", param("_CODE_", "I8V_B") + param("_NAME_", "Sub A")));
			assertEquals(error("FILE_EXIST"), cmd("admin", "8", param("_CODE_", "I8VR") + param("_NAME_", "I8 other")));
			assertEquals(OK, cmd("admin", "8", param("_CODE_", "I8VR") + param("_NAME_", "I8 report") + param("_DESC_", "same name")));
			signIn("I8NOAUTH");
			assertEquals(error("HAS_REPORT_NO_FOLDER_WRITE_AUTH"), cmd("I8NOAUTH", "10", hasOther));
			execute("UPDATE MTX_AUTHORITY SET AUTHORITY_NO = 7 WHERE AUTH_OBJECT_CODE = 'I8V' AND AUTH_SUBJECT_CODE = 'I8NOAUTH'",
					"UPDATE MTX_AUTHORITY SET AUTHORITY_NO = 1 WHERE AUTH_OBJECT_CODE = 'I8VR2' AND AUTH_SUBJECT_CODE = 'I8NOAUTH'");
			assertEquals(error("HAS_REPORT_NO_WRITE_AUTH"), cmd("I8NOAUTH", "10", hasOther));
		} finally {
			XMatrix.DEBUG = debug;
		}
		assertEquals("1 Sub B I8 report,same name", rows("SELECT COUNT(*) FROM MTX_FOLDER WHERE PARENT_FOLDER_CODE = 'I8V' AND FOLDER_NAME = 'Sub A'") + " "
				+ rows("SELECT FOLDER_NAME FROM MTX_FOLDER WHERE FOLDER_CODE = 'I8V_B'") + " " + rows("SELECT REPORT_NAME, REPORT_DESC FROM MTX_REPORT WHERE REPORT_CODE = 'I8VR'"));
	}
}
