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

/** The JSP pages of src/main/webapp that start the JSP-facing jobs (J34-J39, J41, J42, J49). */
public class JspPagesTest extends ServletTestSupport {

	private static final String[] CLEANUP = {
			"DELETE FROM MTX_FOLDER WHERE FOLDER_CODE LIKE 'I10%'", "DELETE FROM MTX_REPORT WHERE REPORT_CODE LIKE 'I10%'",
			"DELETE FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE LIKE 'I10%'", "DELETE FROM MTX_META_DICTIONARY WHERE DICTIONARY_OBJECT_CODE LIKE 'I10%'",
			"DELETE FROM MTX_META_R_FIELD WHERE REPORT_CODE LIKE 'I10%'", "DELETE FROM MTX_SQL WHERE SQL_ID LIKE 'I10%'",
			"DELETE FROM MTX_SQL_COLUMN WHERE SQL_ID LIKE 'I10%'" };

	@BeforeAll
	public static void insertRows() throws Exception {
		new XMatrix();
		sql(CLEANUP);
		sql("INSERT INTO MTX_FOLDER (FOLDER_CODE, FOLDER_NAME, FOLDER_DEPTH, PARENT_FOLDER_CODE, FOLDER_SEQ, FOLDER_PATH, OWNER_CODE) VALUES "
				+ "('I10_FLD', 'I10 folder', 1, 'ROOT', 1, 'ROOT/I10_FLD', 'admin'), ('I10_RO', 'I10 read only', 1, 'ROOT', 2, 'ROOT/I10_RO', 'admin')",
				"INSERT INTO MTX_REPORT (REPORT_CODE, REPORT_NAME, FOLDER_CODE, REPORT_SEQ, REPORT_PATH, MODULE_CODE, REPORT_DESC, OWNER_CODE) VALUES "
						+ "('I10_RPT', 'I10 report', 'I10_FLD', 1, 'I10_FLD/I10_RPT.xml', 'MW', 'shell', 'admin'),"
						+ "('I10_META', 'I10 meta', 'I10_FLD', 2, 'I10_FLD/I10_META.mtm', 'M0', 'meta', 'admin'),"
						+ "('I10_HIDDEN', 'I10 hidden meta', 'I10_FLD', 3, 'I10_FLD/I10_HIDDEN.mtm', 'M0', 'meta', 'admin')",
				"INSERT INTO MTX_AUTHORITY (AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO) VALUES "
						+ "('1', 'I10_FLD', 'G0', 'F0', 7), ('D00', 'I10_RO', 'O0', 'F0', 1), ('1', 'I10_RPT', 'G0', 'R0', 7), ('admin', 'I10_META', 'U0', 'R0', 1)",
				"INSERT INTO MTX_META_R_FIELD (REPORT_CODE, FIELD_CODE, FIELD_NAME, FIELD_COMMENTS) VALUES "
						+ "('I10_META', 'F1', 'AMOUNT', 'I10 amount'), ('I10_META', 'F2', 'REGION', NULL), ('I10_HIDDEN', 'F1', 'AMOUNT', 'I10 amount')",
				"INSERT INTO MTX_SQL (REPORT_CODE, SQL_ID, DBMS_CODE, SQL_TEXT) VALUES "
						+ "('@SYS_COMMON_POPUP@', 'I10_USERS', 'MTXRPTY', 'SELECT USER_CODE, USER_NAME FROM MTX_USER WHERE USER_NAME LIKE %:VS_KEYWORD% AND USER_CODE = :VS_USERCODE'),"
						+ "('@SYS_COMMON_POPUP@', 'I10_FOLDERS', 'SAMPLE', 'SELECT FOLDER_CODE FROM MTX_FOLDER WHERE PARENT_FOLDER_CODE = :VS_PARENT AND FOLDER_CODE LIKE ''I10%'' ORDER BY 1'),"
						+ "('@SYS_COMMON_POPUP@', 'I10_TREE', 'MTXRPTY', 'SELECT * FROM (VALUES (''C'', ''B'', ''Leaf C''), (''B'', ''A'', ''Node B''), (''A'', NULL, ''Top A''), "
						+ "(''X'', ''Z'', ''Orphan X'')) T (CODE, PARENT, NAME) WHERE NAME LIKE %:VS_KEYWORD%')",
				"INSERT INTO MTX_SQL_COLUMN (REPORT_CODE, SQL_ID, COLUMN_NAME, DATA_TYPE, COLUMN_DESC) VALUES ('@SYS_COMMON_POPUP@', 'I10_USERS', 'USER_CODE', 'S', 'User')");
	}

	@AfterAll
	public static void deleteRows() throws Exception {
		sql(CLEANUP);
	}

	private static void sql(String... statements) throws Exception {
		try (Connection conn = new Generator().getConnectionDefault()) {
			for (String statement : statements) {
				conn.createStatement().execute(statement);
			}
		}
	}

	private static String value(String query) throws Exception {
		try (Connection conn = new Generator().getConnectionDefault()) {
			ResultSet rs = conn.createStatement().executeQuery(query);
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private String page(String path, String... params) throws Exception {
		return send(path, params).body();
	}

	private static String reportFile(String name) {
		return XMatrix.PATH_REPORTPATH + File.separator + name;
	}

	@Test
	public void pagesRefuseRequestsWithoutSignIn() throws Exception {
		for (String path : new String[] { "shell.jsp", "popup.jsp", "metasearch.jsp", "tree.jsp", "html.jsp", "logfiles.jsp", "igrid.jsp" }) {
			assertEquals(403, send(path).statusCode(), path);
		}
		assertEquals("<@NG@>java.lang.Exception: no authority", page("release.jsp", "CMD", "400"));
		assertEquals("<@NG@>java.lang.Exception: no authority", sendAs("MatrixCore", "release.jsp", "CMD", "400").body());
	}

	// J35
	@Test
	public void shellBrowsesAndMaintainsFoldersAndReports() throws Exception {
		signIn("admin");
		assertEquals("{\"success\" : true, \"msg\" : 2}", page("shell.jsp", "cmd", "newFolder", "AUTH", "7", "PARENT", "I10_FLD", "NAME", "Sub", "CODE", "I10_SUB"));
		assertEquals("{\"success\" : false, \"msg\" : 1}", page("shell.jsp", "cmd", "newFolder", "AUTH", "7", "PARENT", "I10_FLD", "NAME", "Sub", "CODE", "I10_SUB2"));
		assertEquals("2|I10_FLD|Sub", value("SELECT FOLDER_DEPTH || '|' || PARENT_FOLDER_CODE || '|' || D.COMMENTS1 FROM MTX_FOLDER F JOIN MTX_META_DICTIONARY D ON D.DICTIONARY_OBJECT_CODE = F.FOLDER_CODE WHERE FOLDER_CODE = 'I10_SUB'"));
		String tree = page("shell.jsp", "cmd", "getFolderTree", "node", "I10_FLD", "dialogType", "SAVE");
		assertTrue(tree.startsWith("[{") && tree.contains("\"id\":\"I10_SUB\"") && tree.contains("\"AUTH\":\"7\""), tree);
		String files = page("shell.jsp", "cmd", "getFileTree", "start", "0", "limit", "10", "foldercode", "I10_FLD", "module", "MW,M0");
		assertTrue(files.contains("\"CODE\":\"I10_RPT\"") && files.contains("\"CODE\":\"I10_META\"") && !files.contains("I10_HIDDEN"), files);
		String duplicate = page("shell.jsp", "cmd", "checkDuplicationFile", "dialogType", "SAVE", "foldercode", "I10_FLD", "FileName", "I10 report", "module", "MW");
		assertTrue(duplicate.contains("\"TOTAL\":1") && duplicate.contains("\"CODE\":\"I10_RPT\""), duplicate);
		assertEquals("{\"success\" : true, \"msg\" : 1}", page("shell.jsp", "cmd", "updateFile", "PARENT", "I10_FLD", "CODE", "I10_RPT", "NAME", "I10 renamed", "DES", "d", "TYPE", "MW"));
		assertEquals("I10 renamed|I10 renamed", value("SELECT REPORT_NAME || '|' || COMMENTS1 FROM MTX_REPORT JOIN MTX_META_DICTIONARY ON DICTIONARY_OBJECT_CODE = REPORT_CODE WHERE REPORT_CODE = 'I10_RPT'"));
		assertEquals("{\"success\" : true, \"msg\" : 1}", page("shell.jsp", "cmd", "updateFolder", "CODE", "I10_SUB", "NAME", "Sub 2", "PARENT", "I10_FLD"));
		assertEquals("SUB_EXIST", page("shell.jsp", "cmd", "deleteFolder", "CODE", "I10_FLD"));
		assertEquals("DEL", page("shell.jsp", "cmd", "deleteFolder", "CODE", "I10_SUB"));
		assertEquals("DEL", page("shell.jsp", "cmd", "deleteFile", "CODE", "I10_RPT", "PARENT", "I10_FLD", "TYPE", "MW"));
		assertEquals("0", value("SELECT COUNT(*) FROM MTX_FOLDER F, MTX_REPORT R WHERE F.FOLDER_CODE = 'I10_SUB' OR R.REPORT_CODE = 'I10_RPT'"));
	}

	// J35: authority of the organisation chain, refusals
	@Test
	public void shellChecksAuthority() throws Exception {
		signIn("admin");
		assertTrue(page("shell.jsp", "cmd", "getFolderTree", "node", "ROOT", "dialogType", "OPEN").contains("\"id\":\"I10_RO\""));
		assertFalse(page("shell.jsp", "cmd", "getFolderTree", "node", "ROOT", "dialogType", "SAVE").contains("I10_RO"));
		assertEquals("{\"success\" : false, \"msg\" : 2}", page("shell.jsp", "cmd", "updateFolder", "CODE", "I10_RO", "NAME", "x", "PARENT", "ROOT"));
		assertEquals("NOAUTH", page("shell.jsp", "cmd", "deleteFolder", "CODE", "I10_RO"));
		assertEquals("NOTEXIST", page("shell.jsp", "cmd", "deleteFolder", "CODE", "I10_NONE"));
		assertEquals("0", page("shell.jsp", "cmd", "deleteFile", "CODE", "I10_NONE", "PARENT", "I10_FLD", "TYPE", "MW").trim());
	}

	// J36
	@Test
	public void popupWritesModelAndRows() throws Exception {
		signIn("admin");
		String model = page("popup.jsp", "cmd", "model", "code", "I10_USERS");
		assertTrue(model.contains("\"DATA\": [[\"I10_USERS\",") && model.contains("\"DATA\": [[\"USER_CODE\",\"S\",\"User\""), model);
		assertEquals("{\"COLUMNS\":[[\"user_code\",\"String\"],[\"user_name\",\"String\"]], \"ROWS\":[[\"admin\",\"Administrator\"]], \"_type\":\"MatrixDataTable\"}",
				page("popup.jsp", "cmd", "table", "code", "I10_USERS", "kw", "Admin"));
		assertTrue(page("popup.jsp", "cmd", "table", "code", "I10_FOLDERS", "params", "VS_PARENT=ROOT", "limitRows", "1").contains("\"ROWS\":[[\"I10_FLD\"]]"));
		assertEquals("new MatrixDataTable([[\"folder_code\",\"200\"]],[[\"I10_FLD\"],[\"I10_RO\"]]);",
				page("popup.jsp", "cmd", "tableTS", "code", "I10_FOLDERS", "params", "VS_PARENT=ROOT"));
		assertEquals("{\"retCode\":\"100\", \"retMsg\":\"An error occurred while processing in server.\"}", page("popup.jsp", "cmd", "table", "code", "I10_NONE"));
	}

	// J37
	@Test
	public void metaSearchListsAuthorisedReportsWithTheirFields() throws Exception {
		signIn("admin");
		String found = page("metasearch.jsp", "keyword", "nothing; I10 amount", "page", "1", "pageCount", "10");
		assertTrue(found.startsWith("{\"COLUMNS\":[[\"REPORT_CODE\",\"String\"]") && found.contains("\"ROWS\":[[\"I10_META\",\"I10 meta\",\"meta\",\"I10 folder\",\"M0\""), found);
		assertTrue(found.contains("I10 amount,REGION\"]]") || found.contains("REGION,I10 amount\"]]"), found);
		assertFalse(found.contains("I10_HIDDEN"));
		assertTrue(page("metasearch.jsp", "keyword", "I10 amount", "page", "2", "pageCount", "1").contains("\"ROWS\":[]"));
		assertTrue(page("metasearch.jsp", "keyword", " ; ", "page", "1", "pageCount", "10").contains("\"ROWS\":[]"));
	}

	// J38
	@Test
	public void treeOfPopupQuery() throws Exception {
		signIn("admin");
		String param = "PARENT@c@PARENT@r@CHILD@c@CODE@r@CAPTION@c@NAME";
		assertEquals("{\"DATA\":[{\"Key\":\"ROOT\",\"Value\":\"ROOT\",\"ParentKey\":\"ROOT\",\"Caption\":\"ROOT\", \"Image\":\"ROOT\", \"Tooltip\":\"ROOT\", \"Childrens\":["
				+ "{\"Key\":\"A\",\"Value\":\"A\",\"ParentKey\":\"\",\"Caption\":\"Top A\", \"Image\":\"\", \"Tooltip\":\"\", \"Childrens\":["
				+ "{\"Key\":\"B\",\"Value\":\"B\",\"ParentKey\":\"A\",\"Caption\":\"Node B\", \"Image\":\"\", \"Tooltip\":\"\", \"Childrens\":["
				+ "{\"Key\":\"C\",\"Value\":\"C\",\"ParentKey\":\"B\",\"Caption\":\"Leaf C\", \"Image\":\"\", \"Tooltip\":\"\", \"Childrens\":[]}]}]}]}]}",
				page("tree.jsp", "code", "I10_TREE", "params", "", "param", param));
		assertTrue(page("tree.jsp", "code", "I10_TREE", "kw", "none", "params", "", "param", param).endsWith("\"Childrens\":[]}]}"));
		assertEquals(404, send("tree.jsp", "code", "I10_NONE", "params", "", "param", param).statusCode());
	}

	// J39
	@Test
	public void exportedHtmlServedOnceThenDeleted() throws Exception {
		signIn("admin");
		TextFileHelper.WriteTextFile(reportFile("I10_export.htm"), "<table><tr><td>1</td></tr></table>");
		HttpResponse<String> kept = send("html.jsp", "path", "I10_export.htm", "del", "n");
		assertTrue(kept.headers().firstValue("Content-Type").get().startsWith("text/html"));
		assertEquals("<table><tr><td>1</td></tr></table>", kept.body().trim());
		assertEquals("<table><tr><td>1</td></tr></table>", page("html.jsp", "path", "I10_export.htm").trim());
		// the file is deleted after the answer is closed
		for (int i = 0; i < 100 && new File(reportFile("I10_export.htm")).exists(); i++) {
			Thread.sleep(20);
		}
		assertFalse(new File(reportFile("I10_export.htm")).exists());
		assertEquals("", page("html.jsp", "path", "I10_export.htm"));
		TextFileHelper.WriteTextFile(XMatrix.PATH_LOGERPATH + File.separator + "I10_outside.htm", "secret");
		assertEquals("", page("html.jsp", "path", "../I10_outside.htm"));
		assertTrue(new File(XMatrix.PATH_LOGERPATH + File.separator + "I10_outside.htm").delete());
	}

	// J41
	@Test
	public void logFilesListedReadAndZipped() throws Exception {
		signIn("admin");
		String log = XMatrix.PATH_LOGERPATH + File.separator + "logs" + File.separator + "I10_test.log";
		TextFileHelper.WriteTextFile(log, "one\ntwo\nthree\n");
		assertTrue(page("logfiles.jsp", "cmd", "list").contains("[\"LOG_FILE\",\"FLE"), "list");
		assertTrue(page("logfiles.jsp", "cmd", "list").contains("\"I10_test.log\",\"\\/I10_test.log\",\"MATRIX_SERVER\",\"MATRIX\"]"));
		assertEquals("two\r\nthree\r\n", page("logfiles.jsp", "cmd", "read", "server", "MATRIX", "path", "/I10_test.log", "limits", "2"));
		assertEquals("File Not found ", page("logfiles.jsp", "cmd", "read", "server", "MATRIX", "path", "/../../I10_test.log"));
		String zip = page("logfiles.jsp", "cmd", "zip");
		File zipFile = new File(reportFile("sqlloader" + File.separator + zip));
		try (ZipFile entries = new ZipFile(zipFile)) {
			assertEquals("one\r\ntwo\r\nthree\r\n", new String(entries.getInputStream(entries.getEntry("MATRIX/I10_test.log")).readAllBytes(), StandardCharsets.UTF_8));
		}
		assertTrue(zipFile.delete() && new File(log).delete());
	}

	// J42
	@Test
	public void igridDesignFolderCopiedAndCleaned() throws Exception {
		signIn("admin");
		String design = reportFile("iGRID_DESIGN" + File.separator);
		for (String name : new String[] { "G1.json", "G1.bak", "G2.json", "README" }) {
			TextFileHelper.WriteTextFile(design + "I10_OLD" + File.separator + name, name);
		}
		TextFileHelper.WriteTextFile(reportFile("I10_grid.xml"), "<Report><Grid Code=\"G1\"/></Report>");
		assertEquals("", page("igrid.jsp", "oldReportCode", "I10_OLD", "newReportCode", "I10_NEW", "newReportPath", reportFile("I10_grid.xml")));
		assertEquals(4, new File(design + "I10_NEW").list().length);
		page("igrid.jsp", "oldReportCode", "I10_NEW", "newReportCode", "I10_NEW", "newReportPath", reportFile("I10_grid.xml"));
		String[] left = new File(design + "I10_NEW").list();
		java.util.Arrays.sort(left);
		assertEquals("[G1.json, README]", java.util.Arrays.toString(left));
		page("igrid.jsp", "newReportCode", "I10_OLD", "newReportPath", reportFile("I10_none.xml"));
		assertEquals(4, new File(design + "I10_OLD").list().length);
		FileSystemHelper.RemoveFolder(design + "I10_OLD", "test");
		FileSystemHelper.RemoveFolder(design + "I10_NEW", "test");
		new File(reportFile("I10_grid.xml")).delete();
	}

	// J34
	@Test
	public void releaseHashListComparedWithLiveFiles() throws Exception {
		signIn("admin");
		String release = reportFile("RELEASE_PATH");
		FileSystemHelper.RemoveFolder(release, "test");
		TextFileHelper.WriteTextFile(reportFile("I10_release.txt"), "first");
		assertEquals("<@OK@>", page("release.jsp", "CMD", "300", "P01", "admin", "P02", "I10 note"));
		String name = page("release.jsp", "CMD", "400").replace("<@N@>", "");
		assertTrue(name.startsWith("RELEASE_INFO_") && name.endsWith(".xml"), name);
		String list = page("release.jsp", "CMD", "500", "P01", name, "P02", "R");
		assertTrue(list.contains("Writer=\"admin\"") && list.contains("I10 note") && list.contains("<File Type=\"File\" Name=\"release.jsp\"")
				&& list.contains("Name=\"I10_release.txt\""), list);
		TextFileHelper.WriteTextFile(reportFile("I10_release.txt"), "second");
		String compare = page("release.jsp", "CMD", "100", "P01", name, "P02", "Y");
		assertTrue(compare.contains("<File Name=\"I10_release.txt\" Path=\"/I10_release.txt\" Type=\"UPDATED\""), compare);
		assertFalse(compare.contains("release.jsp"));
		String backup = compare.replaceAll("(?s).*BackUpFile=\"([^\"]+)\".*", "$1");
		try (ZipFile zip = new ZipFile(release + File.separator + backup)) {
			assertEquals("second", new String(zip.getInputStream(zip.getEntry("reports/I10_release.txt")).readAllBytes(), StandardCharsets.UTF_8));
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(release + File.separator + "I10_upload.zip"))) {
			zip.putNextEntry(new ZipEntry("release.jsp"));
			zip.write(Files.readAllBytes(new File("src/main/webapp/release.jsp").toPath()));
			zip.putNextEntry(new ZipEntry("I10_new.jsp"));
			zip.write("new".getBytes());
			zip.putNextEntry(new ZipEntry("reports/"));
			zip.putNextEntry(new ZipEntry("reports/I10_release.txt"));
			zip.write("third".getBytes());
		}
		compare = page("release.jsp", "CMD", "200", "P01", "I10_upload.zip", "P02", "N");
		assertTrue(compare.contains("<File Name=\"I10_new.jsp\" Path=\"/I10_new.jsp\" Type=\"FILE_NOT_FOUND\"")
				&& compare.contains("Path=\"/I10_release.txt\" Type=\"UPDATED\"") && !compare.contains("release.jsp"), compare);
		assertTrue(page("release.jsp", "CMD", "500", "P01", "../I10_release.txt", "P02", "R").startsWith("<@NG@>java.lang.Exception: Invalid path"));
		assertEquals("<@OK@>", page("release.jsp", "CMD", "500", "P01", name, "P02", "X"));
		assertFalse(page("release.jsp", "CMD", "400").contains(name));
		FileSystemHelper.RemoveFolder(release, "test");
		new File(reportFile("I10_release.txt")).delete();
	}

	// J49
	@Test
	public void packetRunOnPage() throws Exception {
		String folder = "<DataTable Name=\"G\" TableName=\"MTX_FOLDER\" ConnectionCode=\"MTXRPTY\" DBType=\"31\" DMLType=\"0\"><Columns>"
				+ "<Column Name=\"FOLDER_CODE\" KeyType=\"3\" DataType=\"1\"/><Column Name=\"FOLDER_NAME\" KeyType=\"1\" DataType=\"1\"/></Columns>"
				+ "<Rows><Row RowState=\"N\"><Datas><Data>I10_J49</Data><Data>J49</Data></Datas></Row></Rows></DataTable>";
		String insert = packet("com.gallarel.Data.BizExecuteDML", "", folder).replace("UserCode=\"admin\"", "UserCode=\"\"");
		assertEquals("<@e@>session is not validated  !! (#01)", page("packet.jsp", "PACKET", insert, "ENC", "false"));
		assertEquals("0", value("SELECT COUNT(*) FROM MTX_FOLDER WHERE FOLDER_CODE = 'I10_J49'"));
		signIn("admin");
		TextFileHelper.WriteTextFile(reportFile("sql_files" + File.separator + "I10.xml"),
				"<Q><DataSource Key=\"USERS\"><SQL><![CDATA[SELECT USER_CODE, USER_NAME FROM MTX_USER WHERE USER_CODE = 'admin']]></SQL></DataSource></Q>");
		String users = packet("com.gallarel.Data.BizXML", param("DBMS", "MTXRPTY") + param("XML_NAME", "I10.xml") + param("TABLE_NAMES", "USERS"), folder);
		assertEquals(post("PACKET", users, "ENC", "false", "OUT", "1"), page("packet.jsp", "PACKET", users, "ENC", "false", "OUT", "1"));
		assertEquals("{\"items\": {\"USERS\": {\"SCHEMA\": [{\"Name\": \"USER_CODE\", \"DataType\": \"S\"}, {\"Name\": \"USER_NAME\", \"DataType\": \"S\"}] , \"DATA\": [[\"admin\",\"Administrator\"]]} }}",
				page("packet.jsp", "PACKET", users, "ENC", "false", "OUT", "1"));
		assertEquals("USERS<@TABLE@>USER_CODE|S「Ⓒ」USER_NAME|S<@SCHEMA@>admin「Ⓒ」Administrator「Ⓡ」<@DATA@>", page("packet.jsp", "PACKET", users, "ENC", "false"));
		assertTrue(page("packet.jsp", "PACKET", users.replace("UserCode=\"admin\"", "UserCode=\"other\""), "ENC", "false").endsWith("<@e@>session is not validated !! (#02)"));
		assertTrue(page("packet.jsp", "PACKET", "<Packet><AuthInfo", "ENC", "false").startsWith("<@e@>Parameter parsing error"));
		assertTrue(page("packet.jsp", "PACKET", users.replace("I10.xml", "I10_none.xml"), "ENC", "false", "OUT", "1").contains("file not found"));
	}
}
