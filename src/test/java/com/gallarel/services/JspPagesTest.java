/*
 * Drives the JSP pages under src/main/webapp over HTTP and checks their raw answers. insertRows
 * seeds folders, reports, authority rows, meta fields and popup SQL, all with codes starting with
 * IJP. CLEANUP runs before and after the class, so rows left by an aborted run cannot clash. Each
 * test signs in (or deliberately does not) and uses page() for the body or send() when it needs
 * the status or headers. Several tests also write files under the report or log path and remove
 * them at the end. The seeded rows are shared by all tests, and some tests change them, such as
 * renaming and deleting IJP_RPT.
 */
package com.gallarel.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.gallarel.Data.ServletTestSupport;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Data.io.TextFileHelper;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;

/** The JSP pages of src/main/webapp that start the JSP-facing jobs. */
public class JspPagesTest extends ServletTestSupport {

	/**
	 * LIKE 'IJP%' also catches rows the pages create during the tests, such as IJP_SUB and the
	 * MTX_META_DICTIONARY entries that shell.jsp writes.
	 */
	private static final String[] CLEANUP = {
			"DELETE FROM MTX_FOLDER WHERE FOLDER_CODE LIKE 'IJP%'", "DELETE FROM MTX_REPORT WHERE REPORT_CODE LIKE 'IJP%'",
			"DELETE FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE LIKE 'IJP%'", "DELETE FROM MTX_META_DICTIONARY WHERE DICTIONARY_OBJECT_CODE LIKE 'IJP%'",
			"DELETE FROM MTX_META_R_FIELD WHERE REPORT_CODE LIKE 'IJP%'", "DELETE FROM MTX_SQL WHERE SQL_ID LIKE 'IJP%'",
			"DELETE FROM MTX_SQL_COLUMN WHERE SQL_ID LIKE 'IJP%'" };

	@BeforeAll
	public static void insertRows() throws Exception {
		new XMatrix();
		sql(CLEANUP);
		// IJP_FLD and IJP_RPT get authority 7 for group '1', IJP_RO only an org row for D00 with
		// 1, and IJP_META a user row for admin. IJP_HIDDEN gets no authority row, which the
		// listing tests expect to keep it out. The popup SQL IJP_TREE returns a parent chain A→B→C
		// plus X, whose parent Z is not among the rows.
		sql("INSERT INTO MTX_FOLDER (FOLDER_CODE, FOLDER_NAME, FOLDER_DEPTH, PARENT_FOLDER_CODE, FOLDER_SEQ, FOLDER_PATH, OWNER_CODE) VALUES "
				+ "('IJP_FLD', 'IJP folder', 1, 'ROOT', 1, 'ROOT/IJP_FLD', 'admin'), ('IJP_RO', 'IJP read only', 1, 'ROOT', 2, 'ROOT/IJP_RO', 'admin')",
				"INSERT INTO MTX_REPORT (REPORT_CODE, REPORT_NAME, FOLDER_CODE, REPORT_SEQ, REPORT_PATH, MODULE_CODE, REPORT_DESC, OWNER_CODE) VALUES "
						+ "('IJP_RPT', 'IJP report', 'IJP_FLD', 1, 'IJP_FLD/IJP_RPT.xml', 'MW', 'shell', 'admin'),"
						+ "('IJP_META', 'IJP meta', 'IJP_FLD', 2, 'IJP_FLD/IJP_META.mtm', 'M0', 'meta', 'admin'),"
						+ "('IJP_HIDDEN', 'IJP hidden meta', 'IJP_FLD', 3, 'IJP_FLD/IJP_HIDDEN.mtm', 'M0', 'meta', 'admin')",
				"INSERT INTO MTX_AUTHORITY (AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO) VALUES "
						+ "('1', 'IJP_FLD', 'G0', 'F0', 7), ('D00', 'IJP_RO', 'O0', 'F0', 1), ('1', 'IJP_RPT', 'G0', 'R0', 7), ('admin', 'IJP_META', 'U0', 'R0', 1)",
				"INSERT INTO MTX_META_R_FIELD (REPORT_CODE, FIELD_CODE, FIELD_NAME, FIELD_COMMENTS) VALUES "
						+ "('IJP_META', 'F1', 'AMOUNT', 'IJP amount'), ('IJP_META', 'F2', 'REGION', NULL), ('IJP_HIDDEN', 'F1', 'AMOUNT', 'IJP amount')",
				"INSERT INTO MTX_SQL (REPORT_CODE, SQL_ID, DBMS_CODE, SQL_TEXT) VALUES "
						+ "('@SYS_COMMON_POPUP@', 'IJP_USERS', 'MTXRPTY', 'SELECT USER_CODE, USER_NAME FROM MTX_USER WHERE USER_NAME LIKE %:VS_KEYWORD% AND USER_CODE = :VS_USERCODE'),"
						+ "('@SYS_COMMON_POPUP@', 'IJP_FOLDERS', 'SAMPLE', 'SELECT FOLDER_CODE FROM MTX_FOLDER WHERE PARENT_FOLDER_CODE = :VS_PARENT AND FOLDER_CODE LIKE ''IJP%'' ORDER BY 1'),"
						+ "('@SYS_COMMON_POPUP@', 'IJP_TREE', 'MTXRPTY', 'SELECT * FROM (VALUES (''C'', ''B'', ''Leaf C''), (''B'', ''A'', ''Node B''), (''A'', NULL, ''Top A''), "
						+ "(''X'', ''Z'', ''Orphan X'')) T (CODE, PARENT, NAME) WHERE NAME LIKE %:VS_KEYWORD%')",
				"INSERT INTO MTX_SQL_COLUMN (REPORT_CODE, SQL_ID, COLUMN_NAME, DATA_TYPE, COLUMN_DESC) VALUES ('@SYS_COMMON_POPUP@', 'IJP_USERS', 'USER_CODE', 'S', 'User')");
	}

	@AfterAll
	public static void deleteRows() throws Exception {
		sql(CLEANUP);
	}

	/**
	 * Runs the statements in the given order on one default connection and closes it afterwards;
	 * the first failing statement throws and stops the rest.
	 */
	private static void sql(String... statements) throws Exception {
		try (Connection conn = new Generator().getConnectionDefault()) {
			for (String statement : statements) {
				conn.createStatement().execute(statement);
			}
		}
	}

	/**
	 * Returns the first column of the first row as a string, or null when the query finds no rows.
	 */
	private static String value(String query) throws Exception {
		try (Connection conn = new Generator().getConnectionDefault()) {
			ResultSet rs = conn.createStatement().executeQuery(query);
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Body only; tests that check the status code or headers call send() themselves.
	 */
	private String page(String path, String... params) throws Exception {
		return send(path, params).body();
	}

	private static String reportFile(String name) {
		return XMatrix.PATH_REPORTPATH + File.separator + name;
	}

	@Test
	public void pagesRefuseRequestsWithoutSignIn() throws Exception {
		// Each page is expected to answer HTTP 403 before any sign-in.
		for (String path : new String[] { "shell.jsp", "popup.jsp", "metasearch.jsp", "tree.jsp", "html.jsp", "logfiles.jsp", "igrid.jsp" }) {
			assertEquals(403, send(path).statusCode(), path);
		}
		// release.jsp refuses in its body text instead of by status, and a request sent as
		// MatrixCore is refused the same way.
		assertEquals("<@NG@>java.lang.Exception: no authority", page("release.jsp", "CMD", "400"));
		assertEquals("<@NG@>java.lang.Exception: no authority", sendAs("MatrixCore", "release.jsp", "CMD", "400").body());
	}

	@Test
	public void shellBrowsesAndMaintainsFoldersAndReports() throws Exception {
		signIn("admin");
		// The second request reuses NAME 'Sub' under the same parent with a new CODE and is
		// expected to be refused with msg 1.
		assertEquals("{\"success\" : true, \"msg\" : 2}", page("shell.jsp", "cmd", "newFolder", "AUTH", "7", "PARENT", "IJP_FLD", "NAME", "Sub", "CODE", "IJP_SUB"));
		assertEquals("{\"success\" : false, \"msg\" : 1}", page("shell.jsp", "cmd", "newFolder", "AUTH", "7", "PARENT", "IJP_FLD", "NAME", "Sub", "CODE", "IJP_SUB2"));
		// The new folder's depth is its parent's depth plus one (1 + 1 = 2), and its name is also
		// stored as COMMENTS1 of a dictionary row keyed by the folder code.
		assertEquals("2|IJP_FLD|Sub", value("SELECT FOLDER_DEPTH || '|' || PARENT_FOLDER_CODE || '|' || D.COMMENTS1 FROM MTX_FOLDER F JOIN MTX_META_DICTIONARY D ON D.DICTIONARY_OBJECT_CODE = F.FOLDER_CODE WHERE FOLDER_CODE = 'IJP_SUB'"));
		String tree = page("shell.jsp", "cmd", "getFolderTree", "node", "IJP_FLD", "dialogType", "SAVE");
		assertTrue(tree.startsWith("[{") && tree.contains("\"id\":\"IJP_SUB\"") && tree.contains("\"AUTH\":\"7\""), tree);
		// module takes a comma list, so both MW and M0 reports are listed. IJP_HIDDEN, which has
		// no authority row, must not be.
		String files = page("shell.jsp", "cmd", "getFileTree", "start", "0", "limit", "10", "foldercode", "IJP_FLD", "module", "MW,M0");
		assertTrue(files.contains("\"CODE\":\"IJP_RPT\"") && files.contains("\"CODE\":\"IJP_META\"") && !files.contains("IJP_HIDDEN"), files);
		String duplicate = page("shell.jsp", "cmd", "checkDuplicationFile", "dialogType", "SAVE", "foldercode", "IJP_FLD", "FileName", "IJP report", "module", "MW");
		assertTrue(duplicate.contains("\"TOTAL\":1") && duplicate.contains("\"CODE\":\"IJP_RPT\""), duplicate);
		assertEquals("{\"success\" : true, \"msg\" : 1}", page("shell.jsp", "cmd", "updateFile", "PARENT", "IJP_FLD", "CODE", "IJP_RPT", "NAME", "IJP renamed", "DES", "d", "TYPE", "MW"));
		assertEquals("IJP renamed|IJP renamed", value("SELECT REPORT_NAME || '|' || COMMENTS1 FROM MTX_REPORT JOIN MTX_META_DICTIONARY ON DICTIONARY_OBJECT_CODE = REPORT_CODE WHERE REPORT_CODE = 'IJP_RPT'"));
		assertEquals("{\"success\" : true, \"msg\" : 1}", page("shell.jsp", "cmd", "updateFolder", "CODE", "IJP_SUB", "NAME", "Sub 2", "PARENT", "IJP_FLD"));
		// IJP_FLD still holds IJP_SUB and its reports at this point, so deleting it is refused
		// with SUB_EXIST.
		assertEquals("SUB_EXIST", page("shell.jsp", "cmd", "deleteFolder", "CODE", "IJP_FLD"));
		assertEquals("DEL", page("shell.jsp", "cmd", "deleteFolder", "CODE", "IJP_SUB"));
		assertEquals("DEL", page("shell.jsp", "cmd", "deleteFile", "CODE", "IJP_RPT", "PARENT", "IJP_FLD", "TYPE", "MW"));
		// The cross join of MTX_FOLDER and MTX_REPORT counts pairs where either code matches. Both
		// tables still hold other rows, so a count of 0 shows both IJP_SUB and IJP_RPT are gone.
		assertEquals("0", value("SELECT COUNT(*) FROM MTX_FOLDER F, MTX_REPORT R WHERE F.FOLDER_CODE = 'IJP_SUB' OR R.REPORT_CODE = 'IJP_RPT'"));
	}

	// authority of the organisation chain, refusals
	@Test
	public void shellChecksAuthority() throws Exception {
		signIn("admin");
		// IJP_RO carries only the org row (D00, authority 1). It is expected in the OPEN tree but
		// not the SAVE tree, and a rename, a delete or a missing code each get their own refusal.
		assertTrue(page("shell.jsp", "cmd", "getFolderTree", "node", "ROOT", "dialogType", "OPEN").contains("\"id\":\"IJP_RO\""));
		assertFalse(page("shell.jsp", "cmd", "getFolderTree", "node", "ROOT", "dialogType", "SAVE").contains("IJP_RO"));
		assertEquals("{\"success\" : false, \"msg\" : 2}", page("shell.jsp", "cmd", "updateFolder", "CODE", "IJP_RO", "NAME", "x", "PARENT", "ROOT"));
		assertEquals("NOAUTH", page("shell.jsp", "cmd", "deleteFolder", "CODE", "IJP_RO"));
		assertEquals("NOTEXIST", page("shell.jsp", "cmd", "deleteFolder", "CODE", "IJP_NONE"));
		// Deleting a missing report answers "0" with whitespace around it, hence the trim.
		assertEquals("0", page("shell.jsp", "cmd", "deleteFile", "CODE", "IJP_NONE", "PARENT", "IJP_FLD", "TYPE", "MW").trim());
	}

	@Test
	public void popupWritesModelAndRows() throws Exception {
		signIn("admin");
		// The model holds the MTX_SQL row and the column row from MTX_SQL_COLUMN, each as the
		// first DATA entry.
		String model = page("popup.jsp", "cmd", "model", "code", "IJP_USERS");
		assertTrue(model.contains("\"DATA\": [[\"IJP_USERS\",") && model.contains("\"DATA\": [[\"USER_CODE\",\"S\",\"User\""), model);
		// Column names come back in lower case with type String, and kw 'Admin' is expected to
		// match the row named Administrator.
		assertEquals("{\"COLUMNS\":[[\"user_code\",\"String\"],[\"user_name\",\"String\"]], \"ROWS\":[[\"admin\",\"Administrator\"]], \"_type\":\"MatrixDataTable\"}",
				page("popup.jsp", "cmd", "table", "code", "IJP_USERS", "kw", "Admin"));
		// limitRows 1 keeps only the first row of the ordered result, and IJP_FLD sorts before
		// IJP_RO.
		assertTrue(page("popup.jsp", "cmd", "table", "code", "IJP_FOLDERS", "params", "VS_PARENT=ROOT", "limitRows", "1").contains("\"ROWS\":[[\"IJP_FLD\"]]"));
		// tableTS answers a JavaScript constructor expression instead of JSON, with both folders
		// under ROOT.
		assertEquals("new MatrixDataTable([[\"folder_code\",\"200\"]],[[\"IJP_FLD\"],[\"IJP_RO\"]]);",
				page("popup.jsp", "cmd", "tableTS", "code", "IJP_FOLDERS", "params", "VS_PARENT=ROOT"));
		// An unknown SQL code gets the generic retCode 100 answer.
		assertEquals("{\"retCode\":\"100\", \"retMsg\":\"An error occurred while processing in server.\"}", page("popup.jsp", "cmd", "table", "code", "IJP_NONE"));
	}

	@Test
	public void metaSearchListsAuthorisedReportsWithTheirFields() throws Exception {
		signIn("admin");
		// Keywords are separated by ';'. 'nothing' matches no report, while 'IJP amount' matches a
		// field comment of IJP_META. The row carries the code, name, description, folder name and
		// module, and then the report's field list.
		String found = page("metasearch.jsp", "keyword", "nothing; IJP amount", "page", "1", "pageCount", "10");
		assertTrue(found.startsWith("{\"COLUMNS\":[[\"REPORT_CODE\",\"String\"]") && found.contains("\"ROWS\":[[\"IJP_META\",\"IJP meta\",\"meta\",\"IJP folder\",\"M0\""), found);
		// The order of the field list is not fixed, so either order is accepted.
		assertTrue(found.contains("IJP amount,REGION\"]]") || found.contains("REGION,IJP amount\"]]"), found);
		assertFalse(found.contains("IJP_HIDDEN"));
		// IJP_META is the only match, so page 2 of a page size of 1 is empty.
		assertTrue(page("metasearch.jsp", "keyword", "IJP amount", "page", "2", "pageCount", "1").contains("\"ROWS\":[]"));
		// Keywords that are all blank give no rows.
		assertTrue(page("metasearch.jsp", "keyword", " ; ", "page", "1", "pageCount", "10").contains("\"ROWS\":[]"));
	}

	@Test
	public void treeOfPopupQuery() throws Exception {
		signIn("admin");
		// Pairs are separated by @r@ and key and column by @c@: PARENT is read from column PARENT,
		// CHILD from CODE and CAPTION from NAME.
		String param = "PARENT@c@PARENT@r@CHILD@c@CODE@r@CAPTION@c@NAME";
		// Rows hang under a fixed ROOT node. A, whose parent is NULL, gets ParentKey "" and sits
		// at the top, with B under A and C under B. X, whose parent Z is not in the result, is
		// expected to be left out.
		assertEquals("{\"DATA\":[{\"Key\":\"ROOT\",\"Value\":\"ROOT\",\"ParentKey\":\"ROOT\",\"Caption\":\"ROOT\", \"Image\":\"ROOT\", \"Tooltip\":\"ROOT\", \"Childrens\":["
				+ "{\"Key\":\"A\",\"Value\":\"A\",\"ParentKey\":\"\",\"Caption\":\"Top A\", \"Image\":\"\", \"Tooltip\":\"\", \"Childrens\":["
				+ "{\"Key\":\"B\",\"Value\":\"B\",\"ParentKey\":\"A\",\"Caption\":\"Node B\", \"Image\":\"\", \"Tooltip\":\"\", \"Childrens\":["
				+ "{\"Key\":\"C\",\"Value\":\"C\",\"ParentKey\":\"B\",\"Caption\":\"Leaf C\", \"Image\":\"\", \"Tooltip\":\"\", \"Childrens\":[]}]}]}]}]}",
				page("tree.jsp", "code", "IJP_TREE", "params", "", "param", param));
		// kw 'none' matches no rows, so only ROOT with an empty Childrens list is left.
		assertTrue(page("tree.jsp", "code", "IJP_TREE", "kw", "none", "params", "", "param", param).endsWith("\"Childrens\":[]}]}"));
		assertEquals(404, send("tree.jsp", "code", "IJP_NONE", "params", "", "param", param).statusCode());
	}

	@Test
	public void exportedHtmlServedOnceThenDeleted() throws Exception {
		signIn("admin");
		TextFileHelper.WriteTextFile(reportFile("IJP_export.htm"), "<table><tr><td>1</td></tr></table>");
		// del 'n' keeps the file; the following request without del is expected to serve it and
		// then delete it.
		HttpResponse<String> kept = send("html.jsp", "path", "IJP_export.htm", "del", "n");
		assertTrue(kept.headers().firstValue("Content-Type").get().startsWith("text/html"));
		assertEquals("<table><tr><td>1</td></tr></table>", kept.body().trim());
		assertEquals("<table><tr><td>1</td></tr></table>", page("html.jsp", "path", "IJP_export.htm").trim());
		// the file is deleted after the answer is closed
		for (int i = 0; i < 100 && new File(reportFile("IJP_export.htm")).exists(); i++) {
			Thread.sleep(20);
		}
		assertFalse(new File(reportFile("IJP_export.htm")).exists());
		// A missing file is answered with an empty body.
		assertEquals("", page("html.jsp", "path", "IJP_export.htm"));
		TextFileHelper.WriteTextFile(XMatrix.PATH_LOGERPATH + File.separator + "IJP_outside.htm", "secret");
		// A path that climbs out of the report folder is answered empty as well.
		assertEquals("", page("html.jsp", "path", "../IJP_outside.htm"));
		assertTrue(new File(XMatrix.PATH_LOGERPATH + File.separator + "IJP_outside.htm").delete());
	}

	@Test
	public void logFilesListedReadAndZipped() throws Exception {
		signIn("admin");
		String log = XMatrix.PATH_LOGERPATH + File.separator + "logs" + File.separator + "IJP_test.log";
		TextFileHelper.WriteTextFile(log, "one\ntwo\nthree\n");
		// The listing starts with a header row and includes the new log under server
		// MATRIX_SERVER/MATRIX, with its path escaped as \/IJP_test.log.
		assertTrue(page("logfiles.jsp", "cmd", "list").contains("[\"LOG_FILE\",\"FLE"), "list");
		assertTrue(page("logfiles.jsp", "cmd", "list").contains("\"IJP_test.log\",\"\\/IJP_test.log\",\"MATRIX_SERVER\",\"MATRIX\"]"));
		// limits 2 keeps the last two lines ("two", "three"), and each line is returned with a
		// CRLF ending.
		assertEquals("two\r\nthree\r\n", page("logfiles.jsp", "cmd", "read", "server", "MATRIX", "path", "/IJP_test.log", "limits", "2"));
		// A path that climbs out of the logs folder gets "File Not found " with its trailing
		// space.
		assertEquals("File Not found ", page("logfiles.jsp", "cmd", "read", "server", "MATRIX", "path", "/../../IJP_test.log"));
		// The zip command answers a file name created under sqlloader of the report path, with
		// each log stored under its server folder (MATRIX/IJP_test.log).
		String zip = page("logfiles.jsp", "cmd", "zip");
		File zipFile = new File(reportFile("sqlloader" + File.separator + zip));
		try (ZipFile entries = new ZipFile(zipFile)) {
			assertEquals("one\r\ntwo\r\nthree\r\n", new String(entries.getInputStream(entries.getEntry("MATRIX/IJP_test.log")).readAllBytes(), StandardCharsets.UTF_8));
		}
		assertTrue(zipFile.delete() && new File(log).delete());
	}

	@Test
	public void igridDesignFolderCopiedAndCleaned() throws Exception {
		signIn("admin");
		String design = reportFile("iGRID_DESIGN" + File.separator);
		for (String name : new String[] { "G1.json", "G1.bak", "G2.json", "README" }) {
			TextFileHelper.WriteTextFile(design + "IJP_OLD" + File.separator + name, name);
		}
		TextFileHelper.WriteTextFile(reportFile("IJP_grid.xml"), "<Report><Grid Code=\"G1\"/></Report>");
		// Copying IJP_OLD to IJP_NEW brings all four files across and answers an empty body.
		assertEquals("", page("igrid.jsp", "oldReportCode", "IJP_OLD", "newReportCode", "IJP_NEW", "newReportPath", reportFile("IJP_grid.xml")));
		assertEquals(4, new File(design + "IJP_NEW").list().length);
		// Run with the same old and new code against a report XML naming only grid G1, the pass is
		// expected to remove G1.bak and G2.json and keep G1.json and README.
		page("igrid.jsp", "oldReportCode", "IJP_NEW", "newReportCode", "IJP_NEW", "newReportPath", reportFile("IJP_grid.xml"));
		String[] left = new File(design + "IJP_NEW").list();
		java.util.Arrays.sort(left);
		assertEquals("[G1.json, README]", java.util.Arrays.toString(left));
		// With no oldReportCode and a report XML that does not exist, IJP_OLD is expected to keep
		// all four files.
		page("igrid.jsp", "newReportCode", "IJP_OLD", "newReportPath", reportFile("IJP_none.xml"));
		assertEquals(4, new File(design + "IJP_OLD").list().length);
		FileSystemHelper.RemoveFolder(design + "IJP_OLD", "test");
		FileSystemHelper.RemoveFolder(design + "IJP_NEW", "test");
		new File(reportFile("IJP_grid.xml")).delete();
	}

	@Test
	public void releaseHashListComparedWithLiveFiles() throws Exception {
		signIn("admin");
		String release = reportFile("RELEASE_PATH");
		// The release folder is cleared first, so the single list that CMD 400 answers below is
		// the one just made.
		FileSystemHelper.RemoveFolder(release, "test");
		TextFileHelper.WriteTextFile(reportFile("IJP_release.txt"), "first");
		// CMD 300 makes a hash list of the live files, with P01 as the writer and P02 as the note.
		assertEquals("<@OK@>", page("release.jsp", "CMD", "300", "P01", "admin", "P02", "IJP note"));
		String name = page("release.jsp", "CMD", "400").replace("<@N@>", "");
		assertTrue(name.startsWith("RELEASE_INFO_") && name.endsWith(".xml"), name);
		// CMD 500 with P02 'R' reads a list back as XML.
		String list = page("release.jsp", "CMD", "500", "P01", name, "P02", "R");
		assertTrue(list.contains("Writer=\"admin\"") && list.contains("IJP note") && list.contains("<File Type=\"File\" Name=\"release.jsp\"")
				&& list.contains("Name=\"IJP_release.txt\""), list);
		TextFileHelper.WriteTextFile(reportFile("IJP_release.txt"), "second");
		// CMD 100 compares the list with the live files. The changed IJP_release.txt is UPDATED,
		// the unchanged release.jsp is not listed, and P02 'Y' makes a backup zip named in
		// BackUpFile.
		String compare = page("release.jsp", "CMD", "100", "P01", name, "P02", "Y");
		assertTrue(compare.contains("<File Name=\"IJP_release.txt\" Path=\"/IJP_release.txt\" Type=\"UPDATED\""), compare);
		assertFalse(compare.contains("release.jsp"));
		String backup = compare.replaceAll("(?s).*BackUpFile=\"([^\"]+)\".*", "$1");
		// The backup holds the live content ("second") under the reports/ prefix.
		try (ZipFile zip = new ZipFile(release + File.separator + backup)) {
			assertEquals("second", new String(zip.getInputStream(zip.getEntry("reports/IJP_release.txt")).readAllBytes(), StandardCharsets.UTF_8));
		}
		// release.jsp is byte-identical to the live page, IJP_new.jsp has no live file, and
		// reports/IJP_release.txt differs from the live "second".
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(release + File.separator + "IJP_upload.zip"))) {
			zip.putNextEntry(new ZipEntry("release.jsp"));
			zip.write(Files.readAllBytes(new File("src/main/webapp/release.jsp").toPath()));
			zip.putNextEntry(new ZipEntry("IJP_new.jsp"));
			zip.write("new".getBytes());
			zip.putNextEntry(new ZipEntry("reports/"));
			zip.putNextEntry(new ZipEntry("reports/IJP_release.txt"));
			zip.write("third".getBytes());
		}
		// CMD 200 compares the uploaded zip with the live files. It reports the new file as
		// FILE_NOT_FOUND and the changed one as UPDATED, and omits the identical page; the
		// reports/ entry is reported at Path /IJP_release.txt.
		compare = page("release.jsp", "CMD", "200", "P01", "IJP_upload.zip", "P02", "N");
		assertTrue(compare.contains("<File Name=\"IJP_new.jsp\" Path=\"/IJP_new.jsp\" Type=\"FILE_NOT_FOUND\"")
				&& compare.contains("Path=\"/IJP_release.txt\" Type=\"UPDATED\"") && !compare.contains("release.jsp"), compare);
		// A list name that climbs out of the release folder is refused.
		assertTrue(page("release.jsp", "CMD", "500", "P01", "../IJP_release.txt", "P02", "R").startsWith("<@NG@>java.lang.Exception: Invalid path"));
		// P02 'X' deletes the list, which CMD 400 then no longer shows.
		assertEquals("<@OK@>", page("release.jsp", "CMD", "500", "P01", name, "P02", "X"));
		assertFalse(page("release.jsp", "CMD", "400").contains(name));
		FileSystemHelper.RemoveFolder(release, "test");
		new File(reportFile("IJP_release.txt")).delete();
	}

	@Test
	public void packetRunOnPage() throws Exception {
		// One new row (RowState N) for MTX_FOLDER with key IJP_PKT, used as the DML body of the
		// packets below.
		String folder = "<DataTable Name=\"G\" TableName=\"MTX_FOLDER\" ConnectionCode=\"MTXRPTY\" DBType=\"31\" DMLType=\"0\"><Columns>"
				+ "<Column Name=\"FOLDER_CODE\" KeyType=\"3\" DataType=\"1\"/><Column Name=\"FOLDER_NAME\" KeyType=\"1\" DataType=\"1\"/></Columns>"
				+ "<Rows><Row RowState=\"N\"><Datas><Data>IJP_PKT</Data><Data>PKT</Data></Datas></Row></Rows></DataTable>";
		// The user code is blanked and no one is signed in, so the request is refused with #01 and
		// the count below stays 0.
		String insert = packet("com.gallarel.Data.BizExecuteDML", "", folder).replace("UserCode=\"admin\"", "UserCode=\"\"");
		assertEquals("<@e@>session is not validated  !! (#01)", page("packet.jsp", "PACKET", insert, "ENC", "false"));
		assertEquals("0", value("SELECT COUNT(*) FROM MTX_FOLDER WHERE FOLDER_CODE = 'IJP_PKT'"));
		signIn("admin");
		TextFileHelper.WriteTextFile(reportFile("sql_files" + File.separator + "IJP.xml"),
				"<Q><DataSource Key=\"USERS\"><SQL><![CDATA[SELECT USER_CODE, USER_NAME FROM MTX_USER WHERE USER_CODE = 'admin']]></SQL></DataSource></Q>");
		String users = packet("com.gallarel.Data.BizXML", param("DBMS", "MTXRPTY") + param("XML_NAME", "IJP.xml") + param("TABLE_NAMES", "USERS"), folder);
		// packet.jsp is expected to give the same answer as the servlet post for the same packet.
		assertEquals(post("PACKET", users, "ENC", "false", "OUT", "1"), page("packet.jsp", "PACKET", users, "ENC", "false", "OUT", "1"));
		assertEquals("{\"items\": {\"USERS\": {\"SCHEMA\": [{\"Name\": \"USER_CODE\", \"DataType\": \"S\"}, {\"Name\": \"USER_NAME\", \"DataType\": \"S\"}] , \"DATA\": [[\"admin\",\"Administrator\"]]} }}",
				page("packet.jsp", "PACKET", users, "ENC", "false", "OUT", "1"));
		// Without OUT 1 the answer uses the delimited text format, with markers after the table
		// name, the schema and the data.
		assertEquals("USERS<@TABLE@>USER_CODE|S「Ⓒ」USER_NAME|S<@SCHEMA@>admin「Ⓒ」Administrator「Ⓡ」<@DATA@>", page("packet.jsp", "PACKET", users, "ENC", "false"));
		// A UserCode that differs from the signed-in user is refused with #02.
		assertTrue(page("packet.jsp", "PACKET", users.replace("UserCode=\"admin\"", "UserCode=\"other\""), "ENC", "false").endsWith("<@e@>session is not validated !! (#02)"));
		// A cut-off packet fails while being parsed.
		assertTrue(page("packet.jsp", "PACKET", "<Packet><AuthInfo", "ENC", "false").startsWith("<@e@>Parameter parsing error"));
		assertTrue(page("packet.jsp", "PACKET", users.replace("IJP.xml", "IJP_none.xml"), "ENC", "false", "OUT", "1").contains("file not found"));
	}
}
