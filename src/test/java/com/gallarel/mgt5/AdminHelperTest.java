/*
 * Drives the administration jobs by posting a job name and its parameters to admin.jsp under an
 * admin session. Each test then checks the answer text and the database rows, files and settings
 * the job left. All test data carries T_I15 in its codes, descriptions, file names or table names,
 * so removeTestData can find it; it runs once before all tests to clear an earlier run and once
 * after. Tests that change the settings file or static XMatrix and LogManager values restore them
 * in finally blocks. Versions, packages and backups are checked through their MTX_CM_REPORT_LIST
 * rows, matched by kind in REPORT_CODE and by description.
 */
package com.gallarel.mgt5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.ServletTestSupport;
import com.gallarel.Data.QueryGenerator;
import com.gallarel.common.Crypt;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;

/**
 * The administration jobs of AdminHelper through their page admin.jsp, signed in as admin, on rows,
 * files and tables named T_I15_*, removed at the end.
 */
public class AdminHelperTest extends ServletTestSupport {

	/** the caller's address that the page passes on */
	private static String IP;

	@BeforeEach
	public void signInAsAdmin() throws Exception {
		// The jobs append " (address)" of the caller to each description; the host of the server
		// URI gives the expected address.
		IP = InetAddress.getByName(getBase().getHost()).getHostAddress();
		signIn("admin");
	}

	/** The answer of admin.jsp to the job with the parameters. */
	private String admin(String job, String... params) throws Exception {
		// The job name goes first, as the pair "job"/job, followed by the caller's name/value
		// pairs in order.
		String[] form = new String[params.length + 2];
		form[0] = "job";
		form[1] = job;
		System.arraycopy(params, 0, form, 2, params.length);
		return send("admin.jsp", form).body();
	}

	@BeforeAll
	public static void removeLeftovers() throws Exception {
		// The same cleanup as after all tests, so rows, files or tables left by a broken run
		// cannot change the results.
		removeTestData();
	}

	@AfterAll
	public static void removeTestData() throws Exception {
		try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
			// REPORT_PATH is relative to PATH_REPORTPATH, so each listed file is deleted before
			// its row goes.
			ResultSet rs = stmt.executeQuery("SELECT REPORT_PATH FROM MTX_CM_REPORT_LIST WHERE REPORT_CODE LIKE 'T_I15%' OR CM_DESC LIKE '%T_I15%'");
			while (rs.next()) {
				Files.deleteIfExists(Paths.get(XMatrix.PATH_REPORTPATH, rs.getString(1)));
			}
			stmt.executeUpdate("DELETE FROM MTX_CM_REPORT_LIST WHERE REPORT_CODE LIKE 'T_I15%' OR CM_DESC LIKE '%T_I15%'");
			stmt.executeUpdate("DELETE FROM MTX_REPORT WHERE REPORT_CODE LIKE 'T_I15%'");
			stmt.executeUpdate("DELETE FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE LIKE 'T_I15%'");
			stmt.executeUpdate("DELETE FROM MTX_FOLDER WHERE FOLDER_CODE LIKE 'T_I15%'");
			stmt.executeUpdate("DELETE FROM MTX_DBMS WHERE DBMS_CODE LIKE 'T_I15%'");
			// Both test tables are dropped in one IF EXISTS statement, so a run that never created
			// them does not fail here.
			stmt.executeUpdate("DROP TABLE IF EXISTS T_I15_TAB, T_I15_TAB2");
		}
		for (String folder : new String[] { "T_I15_FLD", "WEB_IMAGES/T_I15" }) {
			com.gallarel.Data.io.FileSystemHelper.RemoveFolder(XMatrix.PATH_REPORTPATH + "/" + folder, "AdminHelperTest");
		}
		for (String folder : new String[] { "CM", "FLD0001" }) {
			// listFiles gives null when a folder does not exist, which the loop condition checks
			// before reading its length.
			File[] files = new File(XMatrix.PATH_REPORTPATH, folder).listFiles((d, n) -> n.startsWith("T_I15"));
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
		}
		// File.delete removes a directory only when it is empty, so WEB_IMAGES stays if anything
		// else is in it.
		new File(XMatrix.PATH_REPORTPATH, "WEB_IMAGES").delete();
	}

	@Test
	public void optionsReloadFromSettingsFile() throws Exception {
		Path settings = settingsFile();
		byte[] original = Files.readAllBytes(settings);
		try {
			// Only a settings file that holds "pwd.encrypt=3" is changed; UpdateMatrixOptions must
			// reload it so that PWD_ENCRYPT becomes "5".
			Files.write(settings, new String(original, StandardCharsets.UTF_8).replace("pwd.encrypt=3", "pwd.encrypt=5").getBytes(StandardCharsets.UTF_8));
			assertEquals("OK", admin("UpdateMatrixOptions"));
			assertEquals("5", XMatrix.PWD_ENCRYPT);
		} finally {
			Files.write(settings, original);
			// The settings file's bytes are written back and reloaded even when an assert failed.
			XMatrix.Load();
		}
	}

	@Test
	public void logSettingsWrittenToSettingsFileAndShown() throws Exception {
		Path settings = settingsFile();
		byte[] original = Files.readAllBytes(settings);
		int maxFileSize = LogManager.MaxFileSize;
		try {
			// The eight values map, in order, to log.backup 1, log.divid 2, debug.size 10485760,
			// log.retain 7, log.retain.unit M, debug 3, log.core 1 and log.safer 1.
			assertEquals("OK", admin("UpdateLogMode", "mode", "1|2|10485760|7|M|3|1|1"));
			String text = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8);
			assertTrue(text.contains("\nlog.backup=1\nlog.divid=2\nlog.retain=7\nlog.retain.unit=M\nlog.core=1\nlog.safer=1\n"), text);
			assertTrue(text.contains("\ndebug=3\n") && text.contains("\ndebug.size=10485760\n") && text.contains("# 3 = debug"), text);
			assertTrue(admin("getLogSetting").endsWith("\"DATA\": [[\"1\",\"2\",\"10485760\",\"7\",\"M\",\"3\",\"1\",\"1\"]]}"));
			// 10485760 bytes is 10 times 1048576, so MaxFileSize counts units of 1048576 bytes.
			assertEquals(10, LogManager.MaxFileSize);
		} finally {
			Files.write(settings, original);
			XMatrix.Load();
			LogManager.MaxFileSize = maxFileSize;
		}
	}

	@Test
	public void logSettingsRefusedUnlessEightPlainValues() throws Exception {
		byte[] original = Files.readAllBytes(settingsFile());
		// Two values instead of eight are refused with a message.
		assertTrue(admin("UpdateLogMode", "mode", "1|2").startsWith("The log settings need 8 values"));
		// debug.size must be a plain number; "10MB" is refused.
		assertEquals("Wrong value of debug.size: 10MB", admin("UpdateLogMode", "mode", "1|2|10MB|7|M|3|1|1"));
		// A retain unit holding a line break followed by another key is refused and shown back as
		// given.
		assertEquals("Wrong value of log.retain.unit: D\ncrypt.key=x", admin("UpdateLogMode", "mode", "1|2|3|7|D\ncrypt.key=x|3|1|1"));
		// After the refusals, the settings file must be byte for byte what it was.
		assertEquals(new String(original, StandardCharsets.UTF_8), new String(Files.readAllBytes(settingsFile()), StandardCharsets.UTF_8));
	}

	@Test
	public void connectionCreateRereadsDbmsRowAndConnectionTest() throws Exception {
		try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
			String columns = "INSERT INTO MTX_DBMS (DBMS_CODE, PRODUCT_NO, JDBC_DRIVER, JDBC_URL, JDBC_USER, JDBC_PASSWORD) VALUES ";
			// T_I15_OK points at the test's own database; T_I15_DOWN points at port 1, where no
			// server is expected to listen; T_I15_NODRIVER names a driver class that is not
			// present.
			prepare(conn, columns + "('T_I15_OK', 31, 'org.postgresql.Driver', ?, ?, '')", XMatrix.DBMS_URL, XMatrix.DBMS_USER).executeUpdate();
			stmt.executeUpdate(columns + "('T_I15_DOWN', 31, 'org.postgresql.Driver', 'jdbc:postgresql://127.0.0.1:1/none', 'postgres', '')");
			stmt.executeUpdate(columns + "('T_I15_NODRIVER', 31, 'org.nothere.Driver', 'jdbc:nothere://x', 'x', '')");
			assertEquals(31, QueryGenerator.getDbType("T_I15_OK", 1));
			stmt.executeUpdate("UPDATE MTX_DBMS SET PRODUCT_NO = 21 WHERE DBMS_CODE = 'T_I15_OK'");
			// The type is still 31 after the UPDATE, so getDbType answers from what it read
			// before.
			assertEquals(31, QueryGenerator.getDbType("T_I15_OK", 1));
			assertEquals("OK", admin("ConnectionCreate", "code", "T_I15_OK"));
			// ConnectionCreate rereads the MTX_DBMS row, and only then does the new PRODUCT_NO 21
			// show.
			assertEquals(21, QueryGenerator.getDbType("T_I15_OK", 1));
			assertEquals("true", admin("ConnectionTest", "code", "T_I15_OK"));
			assertEquals("false", admin("ConnectionTest", "code", "T_I15_DOWN"));
			assertEquals("[#]The connection code T_I15_NONE is not registered in MTX_DBMS.", admin("ConnectionCreate", "code", "T_I15_NONE"));
			assertEquals("[#]The JDBC driver org.nothere.Driver of T_I15_NODRIVER is not found.", admin("ConnectionCreate", "code", "T_I15_NODRIVER"));
		} finally {
			// The T_I15_OK entry is removed from DatabaseInfo whether or not the asserts passed.
			com.gallarel.core.DatabaseInfo.Remove("T_I15_OK");
		}
	}

	@Test
	public void licencesUnknownAndEveryKeyRefused() throws Exception {
		// Neither a key text in this shape nor an empty key is accepted.
		assertFalse("OK".equals(admin("UpdateLicense", "module", "MW", "key", "SUCCESS!gallarel!10!20991231")));
		assertFalse("OK".equals(admin("UpdateLicense", "module", "SD", "key", "")));
		String licences = admin("getLicenseList");
		assertTrue(licences.contains("\"DATA\": [[-1.0,-1.0,-1.0,-1.0,-1.0,-1.0,-1.0,"), licences);
		// n occurrences inside the answer split it into n+1 pieces, so the count checked is 14
		// modules marked "UnKnown".
		assertEquals(14, licences.split("\"UnKnown\"").length - 1, licences);
		assertFalse(licences.contains("Success"), licences);
	}

	@Test
	public void passwordHashByPwdEncrypt() throws Exception {
		String setting = XMatrix.PWD_ENCRYPT;
		try {
			XMatrix.PWD_ENCRYPT = "3";
			// PWD_ENCRYPT 3 gives SHA-256 hex, and 5 gives SHA-512 hex.
			assertEquals(DigestUtils.sha256Hex("s3cret"), admin("getEncryptUserPassword", "text", "s3cret"));
			XMatrix.PWD_ENCRYPT = "5";
			assertEquals(DigestUtils.sha512Hex("s3cret"), admin("getEncryptUserPassword", "text", "s3cret"));
			XMatrix.PWD_ENCRYPT = "0";
			// PWD_ENCRYPT 0 gives text that Crypt.getDecrypt turns back into the password.
			assertEquals("s3cret", new Crypt().getDecrypt(admin("getEncryptUserPassword", "text", "s3cret")));
		} finally {
			XMatrix.PWD_ENCRYPT = setting;
		}
	}

	@Test
	public void reportVersionsMadeAndApplied() throws Exception {
		report("T_I15_V", "FLD0001", "v1");
		folder("T_I15_FLD");
		report("T_I15_VF", "T_I15_FLD", "f1");
		// Items are repeated REPORT_CODE/REPORT_NAME/MODULE_CODE triples; MODULE_CODE F0 names a
		// folder, whose reports (here T_I15_VF) are versioned.
		assertEquals("OK", admin("MakeReportVersion", "comment", "T_I15 first|ok", "REPORT_CODE", "T_I15_V", "REPORT_NAME", "V", "MODULE_CODE", "MW",
				"REPORT_CODE", "T_I15_FLD", "REPORT_NAME", "FLD", "MODULE_CODE", "F0"));
		// '|' in the comment becomes '_', the caller's address is appended, and the version file
		// is the report path plus ".<seq>.ver".
		assertEquals(List.of("1|T_I15 first_ok (" + IP + ")|FLD0001/T_I15_V.xml.1.ver|admin"), versions("T_I15_V"));
		assertEquals(List.of("1|T_I15 first_ok (" + IP + ")|T_I15_FLD/T_I15_VF.xml.1.ver|admin"), versions("T_I15_VF"));
		write("FLD0001/T_I15_V.xml", "v2");
		// With backup Y the current v2 file is first kept as version 2, "AutoBackup", before
		// version 1 is written back.
		assertEquals("OK", admin("ApplyReportVersion", "code", "T_I15_V", "version", "1", "comment", "T_I15 back", "backup", "Y"));
		assertEquals("v1", read("FLD0001/T_I15_V.xml"));
		assertEquals("2|AutoBackup (" + IP + ")|FLD0001/T_I15_V.xml.2.ver|admin", versions("T_I15_V").get(1));
		assertEquals("v2", read("FLD0001/T_I15_V.xml.2.ver"));
	}

	@Test
	public void reportVersionErrors() throws Exception {
		report("T_I15_NOFILE", "FLD0001", null);
		// A report row whose file does not exist fails the versioning with this text.
		assertEquals("CM Execute Error [T_I15_NOFILE]N\nBackupReport(T_I15_NOFILE) error ",
				admin("MakeReportVersion", "comment", "T_I15", "REPORT_CODE", "T_I15_NOFILE", "REPORT_NAME", "N", "MODULE_CODE", "MW"));
		assertEquals("RestoreReport(T_I15_NOFILE) error ", admin("ApplyReportVersion", "code", "T_I15_NOFILE", "version", "9", "comment", "T_I15", "backup", "N"));
		// A folder item with no reports in it is refused.
		assertEquals("CM Execute Error [T_I15_NOFOLDER]F\nNo reports in the folder T_I15_NOFOLDER",
				admin("MakeReportVersion", "comment", "T_I15", "REPORT_CODE", "T_I15_NOFOLDER", "REPORT_NAME", "F", "MODULE_CODE", "F0"));
	}

	@Test
	public void reportPackageDownloadedUploadedAndApplied() throws Exception {
		report("T_I15_P", "FLD0001", "p1");
		try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
			stmt.executeUpdate("INSERT INTO MTX_AUTHORITY (AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO) VALUES ('1', 'T_I15_P', 'G0', 'R0', 3)");
		}
		// The #DOWN description gains "[Reports:(1)]" for the one report before the address.
		assertEquals("OK", admin("MakeDownLoadVersion", "comment", "T_I15 down", "REPORT_CODE", "T_I15_P", "REPORT_NAME", "P", "MODULE_CODE", "MW"));
		String zip = listed("#DOWN", "T_I15 down[Reports:(1)] (" + IP + ")");
		try (ZipFile file = new ZipFile(new File(XMatrix.PATH_REPORTPATH, zip))) {
			// A package holds the MTX_AUTHORITY and MTX_REPORT rows as JSON plus the report file
			// under files/.
			assertEquals("[MTX_AUTHORITY.json, MTX_REPORT.json, files/FLD0001/T_I15_P.xml]", entries(file));
		}
		try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
			// Name, authority row and file are all changed, so applying the package must bring
			// back each of the three.
			stmt.executeUpdate("UPDATE MTX_REPORT SET REPORT_NAME = 'changed' WHERE REPORT_CODE = 'T_I15_P'");
			stmt.executeUpdate("DELETE FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE = 'T_I15_P'");
		}
		write("FLD0001/T_I15_P.xml", "p2");
		String upload = "T_I15_" + new File(zip).getName();
		// The copy goes into CM under a T_I15_ name, so the upload job can read it and the cleanup
		// can find it.
		Files.copy(Paths.get(XMatrix.PATH_REPORTPATH, zip), Paths.get(XMatrix.PATH_REPORTPATH, "CM", upload));
		assertEquals("OK", admin("ReadUploadVersionFile", "file", upload, "comment", "T_I15 up"));
		String seq = seq("#UPLOAD", "T_I15 up (" + IP + ")");
		// auth Y also restores the MTX_AUTHORITY rows from the package.
		assertEquals("OK", admin("ApplyUploadVersionFile", "seq", seq, "auth", "Y", "comment", "T_I15 apply"));
		assertEquals("p1", read("FLD0001/T_I15_P.xml"));
		assertEquals("name of T_I15_P", value("SELECT REPORT_NAME FROM MTX_REPORT WHERE REPORT_CODE = 'T_I15_P'"));
		assertEquals("3", value("SELECT AUTHORITY_NO FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE = 'T_I15_P'"));
		// Applying first keeps the current p2 file as version 1, "AutoBackup", then lists the
		// applied package as version 2.
		assertEquals(List.of("1|AutoBackup (" + IP + ")|FLD0001/T_I15_P.xml.1.ver|admin", "2|T_I15 apply (" + IP + ")|FLD0001/T_I15_P.xml.2.ver|admin"), versions("T_I15_P"));
		assertEquals("p2", read("FLD0001/T_I15_P.xml.1.ver"));
	}

	@Test
	public void packageErrors() throws Exception {
		assertTrue(admin("ReadUploadVersionFile", "file", "T_I15_none.zip", "comment", "T_I15").startsWith("No file T_I15_none.zip in "));
		// A name with "../" gets the same "No file" answer as an absent file.
		assertTrue(admin("ReadUploadVersionFile", "file", "../matrix.properties", "comment", "T_I15").startsWith("No file ../matrix.properties in "));
		write("CM/T_I15_plain.txt", "x");
		// A zip of a plain text file, which has none of a package's contents.
		assertTrue(com.gallarel.Data.io.FileSystemHelper.ZipFiles(new String[] { XMatrix.PATH_REPORTPATH + "/CM/T_I15_plain.txt" }, XMatrix.PATH_REPORTPATH + "/CM/T_I15_plain.zip"));
		assertEquals("The file T_I15_plain.zip is not a report package.", admin("ReadUploadVersionFile", "file", "T_I15_plain.zip", "comment", "T_I15"));
		assertEquals("No #UPLOAD entry 999999 in MTX_CM_REPORT_LIST", admin("ApplyUploadVersionFile", "seq", "999999", "auth", "N", "comment", "T_I15"));
		assertEquals("CM DownReports Error \nReport infomation not found(T_I15_NONE)",
				admin("MakeDownLoadVersion", "comment", "T_I15", "REPORT_CODE", "T_I15_NONE", "REPORT_NAME", "N", "MODULE_CODE", "MW"));
	}

	@Test
	public void fullBackupRestoredAndUploaded() throws Exception {
		report("T_I15_B", "FLD0001", "b1");
		assertEquals("OK", admin("BackupFullSystem", "comment", "T_I15 full"));
		String zip = listed("#BACKUP", "T_I15 full (" + IP + ")");
		try (ZipFile file = new ZipFile(new File(XMatrix.PATH_REPORTPATH, zip))) {
			// The full backup holds report files but no CM/ entries.
			assertTrue(entries(file).contains("FLD0001/T_I15_B.xml") && !entries(file).contains("CM/"));
		}
		write("FLD0001/T_I15_B.xml", "b2");
		// The job name is used as it stands; auth N restores the files alone.
		assertEquals("OK", admin("ResotreFullBackup", "seq", seq("#BACKUP", "T_I15 full (" + IP + ")"), "auth", "N", "comment", "T_I15 restore"));
		assertEquals("b1", read("FLD0001/T_I15_B.xml"));
		Files.copy(Paths.get(XMatrix.PATH_REPORTPATH, zip), Paths.get(XMatrix.PATH_REPORTPATH, "CM", "T_I15_full.zip"));
		assertEquals("OK", admin("UploadFullBackupFile", "file", "T_I15_full.zip", "comment", "T_I15 uploaded"));
		// An uploaded backup is listed at its path in CM, under its own description.
		assertEquals("CM/T_I15_full.zip", listed("#BACKUP", "T_I15 uploaded (" + IP + ")"));
		assertEquals("No #BACKUP entry 999999 in MTX_CM_REPORT_LIST", admin("ResotreFullBackup", "seq", "999999", "auth", "N", "comment", "T_I15"));
	}

	@Test
	public void imageBackupRestoredAndUploaded() throws Exception {
		write("WEB_IMAGES/T_I15/logo.png", "png");
		assertEquals("OK", admin("BackupImages", "comment", "T_I15 images"));
		String zip = listed("#IMAGE", "T_I15 images (" + IP + ")");
		// The image is deleted, so the restore must write it back.
		Files.delete(Paths.get(XMatrix.PATH_REPORTPATH, "WEB_IMAGES/T_I15/logo.png"));
		assertEquals("OK", admin("ResotreImageBackup", "seq", seq("#IMAGE", "T_I15 images (" + IP + ")"), "comment", "T_I15 restore"));
		assertEquals("png", read("WEB_IMAGES/T_I15/logo.png"));
		Files.copy(Paths.get(XMatrix.PATH_REPORTPATH, zip), Paths.get(XMatrix.PATH_REPORTPATH, "CM", "T_I15_images.zip"));
		assertEquals("OK", admin("UploadBackupImageFile", "file", "T_I15_images.zip", "comment", "T_I15 uploaded images"));
		assertEquals("CM/T_I15_images.zip", listed("#IMAGE", "T_I15 uploaded images (" + IP + ")"));
	}

	@Test
	public void repositoryTablesBackedUpRestoredAndUploaded() throws Exception {
		try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
			stmt.executeUpdate("CREATE TABLE T_I15_TAB (ID INTEGER, NAME VARCHAR(20), AT TIMESTAMP)");
			// One row has values, including a fractional second; the other has NULL in two
			// columns.
			stmt.executeUpdate("INSERT INTO T_I15_TAB VALUES (1, 'one', '2024-05-06 07:08:09.5'), (2, NULL, NULL)");
			assertEquals("OK", admin("BackupRepositoryTables", "file", "T_I15_tables", "comment", "T_I15 tables", "tables", "T_I15_TAB"));
			assertEquals("CM/T_I15_tables.zip", listed("#TABLE", "T_I15 tables (" + IP + ")"));
			stmt.executeUpdate("DELETE FROM T_I15_TAB WHERE ID = 1");
			stmt.executeUpdate("INSERT INTO T_I15_TAB VALUES (3, 'three', NULL)");
			// The restore makes the table match the backup again: row 1 returns and row 3 goes.
			assertEquals("OK", admin("RestoreRepositoryTables", "seq", seq("#TABLE", "T_I15 tables (" + IP + ")"), "comment", "T_I15 restore"));
			// NULLs come back as NULL, and the timestamp keeps its .5 second.
			assertEquals("1|one|2024-05-06 07:08:09.5;2|null|null", value("SELECT STRING_AGG(ID || '|' || COALESCE(NAME, 'null') || '|' || COALESCE(AT::TEXT, 'null'), ';' ORDER BY ID) FROM T_I15_TAB"));
			Files.copy(Paths.get(XMatrix.PATH_REPORTPATH, "CM", "T_I15_tables.zip"), Paths.get(XMatrix.PATH_REPORTPATH, "CM", "T_I15_tables_up.zip"));
			assertEquals("OK", admin("UploadRepositoryTables", "file", "T_I15_tables_up.zip", "comment", "T_I15 uploaded tables"));
			assertEquals("CM/T_I15_tables_up.zip", listed("#TABLE", "T_I15 uploaded tables (" + IP + ")"));
			stmt.executeUpdate("CREATE TABLE T_I15_TAB2 (ID INTEGER, NOTE VARCHAR(20))");
			assertEquals("OK", admin("BackupRepositoryTables", "file", "T_I15_two", "comment", "T_I15 two", "tables", "T_I15_TAB,T_I15_TAB2"));
			stmt.executeUpdate("DELETE FROM T_I15_TAB");
			stmt.executeUpdate("ALTER TABLE T_I15_TAB2 DROP COLUMN NOTE");
			// The two-table backup cannot be restored once T_I15_TAB2 has lost NOTE, and the error
			// text comes back lowercase as "note".
			assertTrue(admin("RestoreRepositoryTables", "seq", seq("#TABLE", "T_I15 two (" + IP + ")"), "comment", "T_I15").contains("\"note\" does not exist"));
			// After the failed restore no backed-up row is left in T_I15_TAB.
			assertEquals("0", value("SELECT COUNT(*) FROM T_I15_TAB"));
			// A table list holding ';' and other SQL is refused, and the text is named in the
			// answer.
			assertEquals("Not a table or column name: T_I15_TAB;DROP TABLE X", admin("BackupRepositoryTables", "file", "T_I15_bad", "comment", "T_I15", "tables", "T_I15_TAB;DROP TABLE X"));
			assertEquals("No #TABLE entry 999999 in MTX_CM_REPORT_LIST", admin("RestoreRepositoryTables", "seq", "999999", "comment", "T_I15"));
		}
	}

	@Test
	public void pageRefusesCallerWithoutSessionAndUnknownJob() throws Exception {
		// A fresh client carries no session cookie, and the page answers 403.
		HttpRequest request = HttpRequest.newBuilder(getBase().resolve("admin.jsp?job=UpdateMatrixOptions")).build();
		assertEquals(403, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
		// An unknown job with a valid session gets 400.
		assertEquals(400, send("admin.jsp", "job", "NoSuchJob").statusCode());
	}

	private static Connection connect() throws Exception {
		return new Generator().getConnectionDefault();
	}

	private static Path settingsFile() throws Exception {
		// The file is the settings resource found next to XMatrix on the class path, so its copy
		// there is what the tests change.
		return Paths.get(XMatrix.class.getResource(XMatrix.SETTINGS_FILE).toURI());
	}

	private static void folder(String code) throws Exception {
		try (Connection conn = connect(); PreparedStatement stmt = prepare(conn, "INSERT INTO MTX_FOLDER (FOLDER_CODE, FOLDER_NAME, FOLDER_DEPTH, PARENT_FOLDER_CODE) VALUES (?, ?, 1, 'ROOT')",
				code, "name of " + code)) {
			stmt.executeUpdate();
		}
	}

	/** A report of the folder whose file holds text (no file for null). */
	private static void report(String code, String folder, String text) throws Exception {
		try (Connection conn = connect(); PreparedStatement stmt = prepare(conn, "INSERT INTO MTX_REPORT (REPORT_CODE, REPORT_NAME, FOLDER_CODE, REPORT_PATH, MODULE_CODE, OWNER_CODE, CREATE_DATE)"
				+ " VALUES (?, ?, ?, ?, 'MW', 'admin', now())", code, "name of " + code, folder, folder + "/" + code + ".xml")) {
			stmt.executeUpdate();
		}
		if (text != null) {
			write(folder + "/" + code + ".xml", text);
		}
	}

	private static void write(String path, String text) throws Exception {
		com.gallarel.Data.io.TextFileHelper.WriteTextFile(XMatrix.PATH_REPORTPATH + "/" + path, text);
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(XMatrix.PATH_REPORTPATH, path)), StandardCharsets.UTF_8);
	}

	/**
	 * Every value is bound as a string, in order, from parameter index 1.
	 */
	private static PreparedStatement prepare(Connection conn, String sql, String... values) throws Exception {
		PreparedStatement stmt = conn.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			stmt.setString(i + 1, values[i]);
		}
		return stmt;
	}

	private static String value(String sql, String... values) throws Exception {
		try (Connection conn = connect(); PreparedStatement stmt = prepare(conn, sql, values)) {
			ResultSet rs = stmt.executeQuery();
			// The first column of the first row, or null when there is no row.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** SEQ|CM_DESC|REPORT_PATH|CREATE_USER of the versions of the report. */
	private static List<String> versions(String code) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection conn = connect(); PreparedStatement stmt = prepare(conn, "SELECT SEQ, CM_DESC, REPORT_PATH, CREATE_USER FROM MTX_CM_REPORT_LIST WHERE REPORT_CODE = ? ORDER BY SEQ", code)) {
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				rows.add(rs.getInt(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4));
			}
		}
		return rows;
	}

	private static String seq(String kind, String desc) throws Exception {
		// MAX(SEQ) picks the newest row of the kind and description made by admin.
		return value("SELECT MAX(SEQ) FROM MTX_CM_REPORT_LIST WHERE REPORT_CODE = ? AND CM_DESC = ? AND CREATE_USER = 'admin'", kind, desc);
	}

	/** REPORT_PATH of the list row of the kind with CM_DESC desc; its file exists. */
	private static String listed(String kind, String desc) throws Exception {
		// The newest row of the kind and description is read, and its file must exist.
		String path = value("SELECT REPORT_PATH FROM MTX_CM_REPORT_LIST WHERE REPORT_CODE = ? AND CM_DESC = ? ORDER BY SEQ DESC", kind, desc);
		assertTrue(path != null && new File(XMatrix.PATH_REPORTPATH, path).isFile(), kind + " " + desc + ": " + path);
		return path;
	}

	private static String entries(ZipFile file) {
		List<String> names = new ArrayList<String>();
		file.stream().forEach(entry -> names.add(entry.getName()));
		// Sorted so the comparison does not depend on the order of entries in the zip.
		Collections.sort(names);
		return names.toString();
	}
}
