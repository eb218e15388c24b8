/*
 * Drives the _WORK_TYPE_ branches of the servlet (LOGVIEW, REPORT_READ, FILE_DIALOG, META_SVC,
 * WORK_PLAN, VARIABLE, BOXSTYLE) against rows and files the tests insert. It then checks each
 * answer and reads the database back with exec. createData clears leftovers through removeData and
 * adds T_IW_USER, report T_IW_R01 with its XML file and a dictionary line. It also starts a local
 * HttpServer that answers as the OLAP and meta servers and records each request. removeData
 * deletes everything named T_IW_ or IW and stops that server. signIn sets the session for the
 * posts that follow, and tests that add options or extra authority rows remove them, since other
 * tests read the same tables.
 */
package com.gallarel.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gallarel.Data.DataException;
import com.gallarel.Data.ServletTestSupport;
import com.gallarel.Data.io.TextFileHelper;
import com.gallarel.canvas.report.BoxStyleItem;
import com.gallarel.canvas.report.BoxStyleList;
import com.gallarel.common.Crypt;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;
import com.gallarel.istudio.service.OLAPDataExecutorService;
import com.sun.net.httpserver.HttpServer;

/**
 * The _WORK_TYPE_ services of DataSetServlet on rows and files the tests make; user
 * T_IW_USER (org D01, no group) is the user without authority.
 */
public class WorkTypeServicesTest extends ServletTestSupport {

	private static final String OTHER = "T_IW_USER";
	/**
	 * Kept for the whole class and read by several tests, so a test may change its rows only if it
	 * puts them back.
	 */
	private static final String REPORT = "T_IW_R01";
	/**
	 * Created and deleted within fileDialogCommands alone.
	 */
	private static final String DIALOG_REPORT = "T_IW_D01";
	/**
	 * Its Code T_IW_L1 matches the dictionary row inserted by createData, so REPORT_READ appends
	 * that language line.
	 */
	private static final String REPORT_XML = "<Report><UsageLanguageList><Code>T_IW_L1</Code></UsageLanguageList><Body/></Report>";

	private static HttpServer mRemote;
	/**
	 * Each entry is "path?body" of one request to mRemote, so tests can assert the exact form that
	 * was forwarded.
	 */
	private static final List<String> mRemoteRequests = new ArrayList<String>();

	/**
	 * Opens a new Generator connection per call, which try-with-resources closes, and binds values
	 * in order as parameters 1 to n. An update answers its count as text. A query joins columns
	 * with | and rows with ;, so two rows of two columns give "a|b;c|d", and an empty result gives
	 * "". A null column appends "null".
	 */
	private static String exec(String sql, Object... values) throws Exception {
		try (Connection conn = new Generator().getConnectionDefault()) {
			PreparedStatement stmt = conn.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			if (!stmt.execute()) {
				return "" + stmt.getUpdateCount();
			}
			StringBuilder sb = new StringBuilder();
			ResultSet rs = stmt.getResultSet();
			while (rs.next()) {
				for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
					// The first column of a row takes ";" only if text is already in sb, so no
					// separator leads the result.
					sb.append(c > 1 ? "|" : (sb.length() > 0 ? ";" : "")).append(rs.getString(c));
				}
			}
			return sb.toString();
		}
	}

	/**
	 * Prepends _WORK_TYPE_ and the type to the name-value pairs. For example, work("LOGVIEW",
	 * "CMD_TYPE", "0") posts _WORK_TYPE_=LOGVIEW and CMD_TYPE=0.
	 */
	private String work(String type, String... params) throws Exception {
		String[] all = new String[params.length + 2];
		all[0] = "_WORK_TYPE_";
		all[1] = type;
		System.arraycopy(params, 0, all, 2, params.length);
		return post(all);
	}

	/**
	 * Passes text through Crypt.getEncrypt, for parameters sent with enc=true and for expected
	 * encrypted values. decryptAll uses getDecrypt to read them back.
	 */
	private static String enc(String text) {
		return new Crypt().getEncrypt(text);
	}

	private static String reportFile(String path) {
		return XMatrix.PATH_REPORTPATH + File.separator + path;
	}

	private static String logFile(String path) {
		return XMatrix.PATH_LOGERPATH + File.separator + path;
	}

	/**
	 * The FILE_DIALOG result frame with an empty NAME. Tests replace "NAME=" or the end marker to
	 * expect a message or a REPORT_CODE.
	 */
	private static String ok(String code) {
		return "<@RESULT_START@>CODE=" + code + "<@r@>NAME=<@RESULT_END@>";
	}

	private static final String NO_AUTHORITY = "<@RESULT_START@>CODE=NO_AUTHORITY<@r@>NAME=You have no authority.<@RESULT_END@>";
	/**
	 * The generic failure body, which carries no reason.
	 */
	private static final String NG = "<@RESULT_NG_START@>An error occurred while processing in server.<@RESULT_NG_END@>";

	/** a report of FLD0001: row, file and full authority of group 1 */
	private static void addReport(String code, String name) throws Exception {
		// REPORT_PATH is relative to the report folder and matches the file written below. Group
		// subject '1' (G0) gets authority 7 on the report as object type R0.
		exec("INSERT INTO MTX_REPORT (REPORT_CODE, REPORT_NAME, FOLDER_CODE, REPORT_SEQ, REPORT_PATH, MODULE_CODE, OWNER_CODE, CREATE_DATE, MODIFY_DATE)"
				+ " VALUES (?, ?, 'FLD0001', 99, ?, 'MW', 'admin', now(), now())", code, name, "FLD0001/" + code + ".xml");
		exec("INSERT INTO MTX_AUTHORITY (AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO) VALUES ('1', ?, 'G0', 'R0', 7)", code);
		TextFileHelper.WriteTextFile(reportFile("FLD0001/" + code + ".xml"), REPORT_XML);
	}

	/** the user without authority, a report with a language code, and the stand-in remote server */
	@BeforeAll
	public static void createData() throws Exception {
		// XMatrix is constructed before any path is built from its static fields. removeData first
		// clears rows and files left by an earlier run, so the inserts below don't meet existing
		// keys.
		new XMatrix();
		removeData();
		exec("INSERT INTO MTX_USER (USER_CODE, USER_NAME, ORG_CODE) VALUES (?, 'Test user', 'D01')", OTHER);
		addReport(REPORT, "IW report");
		exec("INSERT INTO MTX_META_DICTIONARY (DICTIONARY_OBJECT_CODE, OBJECT_CODE, COMMENTS1, TOOLTIP1) VALUES ('T_IW_L1', 'L0', 'Sales amount', 'Sum of sales')");

		// Port 0 lets the system choose a free port, which tests read back through
		// getAddress().getPort().
		mRemote = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		mRemote.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = exchange.getRequestURI().getPath();
			mRemoteRequests.add(path + "?" + body);
			// CMD_TYPE=0 answers a listing of records ending in <@r@>, each holding name, path and
			// type joined by <@c@>. CMD_TYPE=1 answers a line naming the request path, CMD_TYPE=2
			// answers <@OK@>, and any other body is echoed after "answer to ".
			String answer = body.contains("CMD_TYPE=0") ? "logs<@c@>/logs<@c@>Folder<@r@>olap.log<@c@>/logs/olap.log<@c@>File<@r@>"
					: body.contains("CMD_TYPE=1") ? "remote line of " + path : body.contains("CMD_TYPE=2") ? "<@OK@>" : "answer to " + body;
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			// A path starting /missing answers 404, which olapExecutePostsQueryToServer uses to
			// reach the error path of Execute.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		mRemote.start();
	}

	@AfterAll
	public static void removeData() throws Exception {
		exec("DELETE FROM MTX_USER WHERE USER_CODE = ?", OTHER);
		exec("DELETE FROM MTX_REPORT WHERE REPORT_CODE LIKE 'T_IW_%'");
		// Authority rows of the IW folders go before the folders, because the subquery finds those
		// folder codes through MTX_FOLDER.
		exec("DELETE FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE LIKE 'T_IW_%' OR AUTH_SUBJECT_CODE = ?"
				+ " OR AUTH_OBJECT_CODE IN (SELECT FOLDER_CODE FROM MTX_FOLDER WHERE FOLDER_NAME LIKE 'IW %')", OTHER);
		exec("DELETE FROM MTX_FOLDER WHERE FOLDER_NAME LIKE 'IW %'");
		exec("DELETE FROM MTX_META_DICTIONARY WHERE DICTIONARY_OBJECT_CODE LIKE 'T_IW_%'");
		exec("DELETE FROM MTX_CM_REPORT_LIST WHERE REPORT_CODE LIKE 'T_IW_%'");
		exec("DELETE FROM MTX_CATS_REPORT WHERE REPORT_CODE LIKE 'T_IW_%'");
		// Deleting both options makes LOGVIEW list only the local logs again, even if
		// logViewProxiesToRemoteServers stopped early.
		exec("DELETE FROM MTX_OPTION WHERE OPTION_CODE IN ('OLAP_DAEMON', 'METACUBEURL')");
		exec("DELETE FROM MTX_META_OBJECT WHERE ENTITY_CODE LIKE 'T_IW_%'");
		exec("DELETE FROM MTX_META_ATTR WHERE ENTITY_CODE LIKE 'T_IW_%'");
		exec("DELETE FROM MTX_META_AUTHORITY WHERE AUTH_OBJECT_CODE LIKE 'T_IW_%'");
		exec("DELETE FROM MTX_META_LINK WHERE DBMS_SID LIKE 'T_IW_%'");
		// Includes the version copy and the _AUTO_BACKUP file that BACKUP_REPORT and
		// RESTORE_REPORT create in fileDialogCommands. Files that are absent are skipped, because
		// File.delete just returns false.
		for (String name : new String[] { "FLD0001/T_IW_R01.xml", "FLD0001/T_IW_D01.xml", "FLD0001/T_IW_D01.xml.1.ver", "FLD0001/T_IW_D01.xml_AUTO_BACKUP",
				"META_TEST/T_IW_M1.mtm", "META_TEST/T_IW_M2.mtm" }) {
			new File(reportFile(name)).delete();
		}
		// The t_iw folder comes after its file, since File.delete removes only an empty directory.
		for (String name : new String[] { "logs/t_iw/iw.log", "logs/t_iw", "t_iw_outside.txt" }) {
			new File(logFile(name)).delete();
		}
		// createData calls this method before the server exists. Setting mRemote to null lets a
		// later call skip the stop.
		if (mRemote != null) {
			mRemote.stop(0);
			mRemote = null;
		}
	}

	// list, tail and delete the server's own logs
	@Test
	public void logViewListsReadsAndDeletesLocalLogs() throws Exception {
		signIn("admin");
		// LOGVIEW shows paths relative to the logs folder, so this file appears as /t_iw/iw.log.
		File log = new File(logFile("logs/t_iw/iw.log"));
		TextFileHelper.WriteTextFile(log.getPath(), "one\ntwo\nthree\n");
		String list = work("LOGVIEW", "CMD_TYPE", "0");
		assertTrue(list.contains("<File Name=\"t_iw\" Path=\"/t_iw\" Server=\"MATRIX\" Type=\"Folder\">"));
		assertTrue(list.contains("<File Name=\"iw.log\" Path=\"/t_iw/iw.log\" Server=\"MATRIX\" Type=\"File\"/>"));
		// Without the OLAP_DAEMON and METACUBEURL options, no remote server entries are listed.
		assertFalse(list.contains("i-OLAP") || list.contains("i-META"));
		// LIMIT_ROWS 2 returns the last two of the three lines, and lines are rejoined with \r\n.
		assertEquals("two\r\nthree\r\n", work("LOGVIEW", "CMD_TYPE", "1", "FILE_PATH", "/t_iw/iw.log", "LIMIT_ROWS", "2"));
		// With no LIMIT_ROWS, the whole file is returned.
		assertEquals("one\r\ntwo\r\nthree\r\n", work("LOGVIEW", "CMD_TYPE", "1", "FILE_PATH", "/t_iw/iw.log", "SVR", "MATRIX"));
		// CMD_TYPE 2 deletes the file and answers <@OK@>.
		assertEquals("<@OK@>", work("LOGVIEW", "CMD_TYPE", "2", "FILE_PATH", "/t_iw/iw.log"));
		assertFalse(log.exists());
	}

	// the OLAP and meta servers named by the options, here a stand-in on localhost
	@Test
	public void logViewProxiesToRemoteServers() throws Exception {
		String base = "http://localhost:" + mRemote.getAddress().getPort();
		// The two servers get distinct paths on the same port, so the recorded requests show which
		// one was called.
		exec("INSERT INTO MTX_OPTION (OPTION_CODE, OPTION_VALUE) VALUES ('OLAP_DAEMON', ?), ('METACUBEURL', ?)", base + "/olap", base + "/meta");
		try {
			signIn("admin");
			String list = work("LOGVIEW", "CMD_TYPE", "0");
			// The remote listing is nested under a Server element, whose Path is the option value,
			// and the expected text includes that indentation.
			assertTrue(list.contains("<Server Name=\"i-OLAP\" Path=\"" + base + "/olap\" Server=\"i-OLAP\" Type=\"Server\">\n"
					+ "        <File Name=\"logs\" Path=\"/logs\" Server=\"i-OLAP\" Type=\"Folder\">\n"
					+ "            <File Name=\"olap.log\" Path=\"/logs/olap.log\" Server=\"i-OLAP\" Type=\"File\"/>"), list);
			assertTrue(list.contains("<Server Name=\"i-META\" Path=\"" + base + "/meta\" Server=\"i-META\" Type=\"Server\">"));
			// The remote answer is passed back line by line, so it gains a trailing \r\n.
			assertEquals("remote line of /meta\r\n", work("LOGVIEW", "CMD_TYPE", "1", "SVR", "i-META", "FILE_PATH", "/logs/m.log", "LIMIT_ROWS", "5"));
			assertEquals("<@OK@>\r\n", work("LOGVIEW", "CMD_TYPE", "2", "SVR", "i-OLAP", "FILE_PATH", "/logs/olap.log"));
			// SVR is not forwarded, FILE_PATH is URL-encoded, and when LIMIT_ROWS is not given it
			// is sent as 0, as the next assertion shows.
			assertTrue(mRemoteRequests.contains("/meta?_WORK_TYPE_=LOGVIEW&CMD_TYPE=1&FILE_PATH=%2Flogs%2Fm.log&LIMIT_ROWS=5"));
			assertTrue(mRemoteRequests.contains("/olap?_WORK_TYPE_=LOGVIEW&CMD_TYPE=2&FILE_PATH=%2Flogs%2Folap.log&LIMIT_ROWS=0"));
		} finally {
			exec("DELETE FROM MTX_OPTION WHERE OPTION_CODE IN ('OLAP_DAEMON', 'METACUBEURL')");
		}
	}

	// report XML, name and the dictionary lines of its language codes
	@Test
	public void reportReadGivesXmlNameAndLanguageLines() throws Exception {
		signIn("admin");
		// The head carries REPORT_NAME and the body the file as stored. Then each usage language
		// code follows with its COMMENTS1 and TOOLTIP1 from MTX_META_DICTIONARY.
		assertEquals("<@REPORT_HEAD_START@>IW report<@REPORT_BODY_START@>" + REPORT_XML + "<@REPORT_BODY_END@>"
				+ "<@USAGE_LNAGUAGE_CODES@>T_IW_L1<@c@>Sales amount<@c@>Sum of sales<@r@>", work("REPORT_READ", "code", REPORT));
	}

	// the eleven commands of the open/save dialog
	@Test
	public void fileDialogCommands() throws Exception {
		addReport(DIALOG_REPORT, "IW dialog");
		signIn("admin");
		assertEquals(ok("OK"), work("FILE_DIALOG", "cmd", "CREATE_FOLDER", "code", "FLD0001", "name", "IW folder"));
		// The new folder's code is generated, so it is looked up by parent and name.
		String folder = exec("SELECT FOLDER_CODE FROM MTX_FOLDER WHERE PARENT_FOLDER_CODE = 'FLD0001' AND FOLDER_NAME = 'IW folder'");
		// A second folder with the same name under the same parent is refused with FOLDER_EXIST.
		assertTrue(work("FILE_DIALOG", "cmd", "CREATE_FOLDER", "code", "FLD0001", "name", "IW folder").contains("CODE=FOLDER_EXIST<@r@>"));
		// The creator receives authority 7 on the folder as user subject U0 with object type F0.
		assertEquals("admin|U0|F0|7", exec("SELECT AUTH_SUBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE = ?", folder));
		// With enc=true both code and name arrive encrypted. FOLDER_DEPTH 2 is recorded for a
		// child of FLD0001.
		assertEquals(ok("OK"), work("FILE_DIALOG", "cmd", "RENAME_FOLDER", "enc", "true", "code", enc(folder), "name", enc("IW renamed")));
		assertEquals("IW renamed|2", exec("SELECT FOLDER_NAME, FOLDER_DEPTH FROM MTX_FOLDER WHERE FOLDER_CODE = ?", folder));
		assertEquals(ok("OK"), work("FILE_DIALOG", "cmd", "DELETE_FOLDER", "code", folder));
		assertEquals("0", exec("SELECT COUNT(*) FROM MTX_FOLDER WHERE FOLDER_CODE = ?", folder));

		// ext becomes REPORT_DESC, and MODIFY_CODE records the signed-in user.
		assertEquals(ok("OK"), work("FILE_DIALOG", "cmd", "RENAME_REPORT", "code", DIALOG_REPORT, "name", "IW sales", "md", "MW", "ext", "new text"));
		assertEquals("IW sales|new text|admin", exec("SELECT REPORT_NAME, REPORT_DESC, MODIFY_CODE FROM MTX_REPORT WHERE REPORT_CODE = ?", DIALOG_REPORT));
		// An existing name in the folder answers OK along with that report's code.
		assertEquals(ok("OK").replace("<@RESULT_END@>", "<@r@>REPORT_CODE=" + DIALOG_REPORT + "<@RESULT_END@>"),
				work("FILE_DIALOG", "cmd", "CHK_SAVE_NAME", "code", "FLD0001", "name", "IW sales", "md", "MW"));
		// ext holds the code of the report being saved followed by §, and a name not yet used
		// answers with that same code.
		assertEquals(ok("OK").replace("<@RESULT_END@>", "<@r@>REPORT_CODE=" + DIALOG_REPORT + "<@RESULT_END@>"),
				work("FILE_DIALOG", "cmd", "CHK_SAVE_NAME", "code", "FLD0001", "name", "IW new", "ext", DIALOG_REPORT + "§", "md", "MW"));
		// ext, after a leading §, lists module codes separated by commas. MW matches the report,
		// so its code comes back.
		assertEquals(ok("OK").replace("<@RESULT_END@>", "<@r@>REPORT_CODE=" + DIALOG_REPORT + "<@RESULT_END@>"),
				work("FILE_DIALOG", "cmd", "CHK_OPEN_NAME", "enc", "true", "code", enc("FLD0001"), "name", enc("IW sales"), "ext", enc("§MW,WD")));
		assertTrue(work("FILE_DIALOG", "cmd", "CHK_OPEN_NAME", "code", "FLD0001", "name", "IW none", "ext", "§MW").contains("CODE=FILE_NOT_EXIST"));

		// Stores version 1 as a .xml.1.ver copy, with the name as CM_DESC.
		assertEquals(ok("OK"), work("FILE_DIALOG", "cmd", "BACKUP_REPORT", "code", DIALOG_REPORT, "name", "before edit"));
		assertEquals("1|before edit|FLD0001/T_IW_D01.xml.1.ver|admin", exec("SELECT SEQ, CM_DESC, REPORT_PATH, CREATE_USER FROM MTX_CM_REPORT_LIST WHERE REPORT_CODE = ?", DIALOG_REPORT));
		// The file is overwritten here, so the restore must bring back the saved version.
		TextFileHelper.WriteTextFile(reportFile("FLD0001/T_IW_D01.xml"), "<Report>edited</Report>");
		assertEquals(ok("OK"), work("FILE_DIALOG", "cmd", "RESTORE_REPORT", "_REPORT_CODE_", DIALOG_REPORT, "_BACKUP_VERSION_", "1"));
		assertEquals(REPORT_XML, TextFileHelper.ReadAllText(reportFile("FLD0001/T_IW_D01.xml"), false));
		// Restoring keeps the overwritten content in an _AUTO_BACKUP file next to the report.
		assertEquals("<Report>edited</Report>", TextFileHelper.ReadAllText(reportFile("FLD0001/T_IW_D01.xml_AUTO_BACKUP"), false));
		// With XMatrix.DEBUG at 3, a missing version 9 answers NG with "File not found " in NAME.
		// DEBUG is static and shared by every test, so finally puts the old level back.
		int debug = XMatrix.DEBUG;
		try {
			XMatrix.DEBUG = 3;
			assertEquals(ok("NG").replace("NAME=", "NAME=File not found "), work("FILE_DIALOG", "cmd", "RESTORE_REPORT", "_REPORT_CODE_", DIALOG_REPORT, "_BACKUP_VERSION_", "9"));
		} finally {
			XMatrix.DEBUG = debug;
		}

		// Category codes are separated by §, with a trailing § allowed, and each one gets
		// REPORT_SEQ 10000.
		assertEquals(ok("OK"), work("FILE_DIALOG", "cmd", "UPDATE_CATEGORY", "code", DIALOG_REPORT, "ext", "T_IW_C1§T_IW_C2§"));
		assertEquals("T_IW_C1|10000;T_IW_C2|10000", exec("SELECT CATS_CODE, REPORT_SEQ FROM MTX_CATS_REPORT WHERE REPORT_CODE = ? ORDER BY 1", DIALOG_REPORT));
		// ext is read in groups of three: authority, subject type, subject. Here that gives
		// 7/G0/1, 1/U0/T_IW_USER and 0/O0/D01. The stored rows show the previous rows replaced and
		// no row kept for the group with authority 0.
		assertEquals(ok("OK"), work("FILE_DIALOG", "cmd", "UPDATE_AUTHORITY", "code", DIALOG_REPORT, "md", "R0", "ext", "7§G0§1§1§U0§" + OTHER + "§0§O0§D01"));
		assertEquals("1|G0|R0|7;T_IW_USER|U0|R0|1", exec("SELECT AUTH_SUBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE = ? ORDER BY 1", DIALOG_REPORT));

		// Deleting the report removes its row, authority and category rows, and its XML file.
		assertEquals(ok("OK"), work("FILE_DIALOG", "cmd", "DELETE_REPORT", "enc", "true", "code", enc(DIALOG_REPORT)));
		assertEquals("0|0|0", exec("SELECT (SELECT COUNT(*) FROM MTX_REPORT WHERE REPORT_CODE = ?), (SELECT COUNT(*) FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE = ?),"
				+ " (SELECT COUNT(*) FROM MTX_CATS_REPORT WHERE REPORT_CODE = ?)", DIALOG_REPORT, DIALOG_REPORT, DIALOG_REPORT));
		assertFalse(new File(reportFile("FLD0001/T_IW_D01.xml")).exists());
	}

	// a user's META_TEST reports: rows, files and the user's authority rows
	@Test
	public void metaServiceDeletesUsersTestReports() throws Exception {
		// M1 and M2 are owned by OTHER, each with a user authority row and a file. M3, added next,
		// is owned by admin and has neither.
		for (String code : new String[] { "T_IW_M1", "T_IW_M2" }) {
			exec("INSERT INTO MTX_REPORT (REPORT_CODE, REPORT_NAME, FOLDER_CODE, REPORT_PATH, MODULE_CODE, OWNER_CODE) VALUES (?, ?, 'META_TEST', ?, 'M0', ?)",
					code, code, "META_TEST/" + code + ".mtm", OTHER);
			exec("INSERT INTO MTX_AUTHORITY (AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO) VALUES (?, ?, 'U0', 'R0', 7)", OTHER, code);
			TextFileHelper.WriteTextFile(reportFile("META_TEST/" + code + ".mtm"), "<Meta/>");
		}
		exec("INSERT INTO MTX_REPORT (REPORT_CODE, REPORT_NAME, FOLDER_CODE, REPORT_PATH, MODULE_CODE, OWNER_CODE) VALUES ('T_IW_M3', 'kept', 'META_TEST', 'META_TEST/T_IW_M3.mtm', 'M0', 'admin')");
		// Counts the T_IW_M reports and their authority rows, starting at 3|2.
		String count = "SELECT (SELECT COUNT(*) FROM MTX_REPORT WHERE REPORT_CODE LIKE 'T_IW_M%'), (SELECT COUNT(*) FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE LIKE 'T_IW_M%')";
		signIn("admin");
		// admin asking for another user's ucode gets NG, and nothing is removed.
		assertEquals("<@RESULT_NG_START@>An error occurred while processing in server.<@RESULT_NG_END@>", work("META_SVC", "ucode", OTHER));
		assertEquals("3|2", exec(count));
		signIn(OTHER);
		// Signed in as the owner and given an id, only M1 goes: its row, authority row and file.
		assertEquals("", work("META_SVC", "enc", "true", "ucode", enc(OTHER), "id", enc("T_IW_M1")));
		assertEquals("2|1", exec(count));
		assertFalse(new File(reportFile("META_TEST/T_IW_M1.mtm")).exists());
		assertTrue(new File(reportFile("META_TEST/T_IW_M2.mtm")).exists());
		// Without an id, the rest of the owner's META_TEST reports go, and M3, owned by admin,
		// stays, giving 1|0.
		assertEquals("", work("META_SVC", "ucode", OTHER));
		assertEquals("1|0", exec(count));
		assertFalse(new File(reportFile("META_TEST/T_IW_M2.mtm")).exists());
	}

	/**
	 * Asserts that TYPE names the command and MSG is SUCCESS, then returns the ITEMS array.
	 */
	private static JsonArray items(String json, String type) {
		JsonObject root = JsonParser.parseString(json).getAsJsonObject();
		assertEquals(type + "|SUCCESS", root.get("TYPE").getAsString() + "|" + root.get("MSG").getAsString());
		return root.getAsJsonArray("ITEMS");
	}

	/**
	 * Joins one field over all items with commas, for example "IWSCH,T_IW_T3,T_IW_T1".
	 */
	private static String column(JsonArray items, String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			sb.append(i > 0 ? "," : "").append(items.get(i).getAsJsonObject().get(name).getAsString());
		}
		return sb.toString();
	}

	// DBMS, schemas and tables (with a linked SID) and columns of the meta tables
	@Test
	public void workPlanAnswersFromMetaTables() throws Exception {
		// S1 is a schema (TYPE_NO 8), T1 and T2 are tables (TYPE_NO 1), and T3 lies under another
		// SID. The link below makes T3 show under T_IW_SID, and T2 gets authority 1 so that it is
		// left out of the lists.
		exec("INSERT INTO MTX_META_OBJECT (ENTITY_CODE, DBMS_SID, SCHEMA_NAME, TYPE_NO, ENTITY_LOGICALNAME, ENTITY_COMMENTS) VALUES"
				+ " ('T_IW_S1', 'T_IW_SID', 'IWSCH', 8, 'IW schema', ''), ('T_IW_T1', 'T_IW_SID', 'IWSCH', 1, 'IW orders', 'order lines'),"
				+ " ('T_IW_T2', 'T_IW_SID', 'IWSCH', 1, 'IW hidden', 'no authority'), ('T_IW_T3', 'T_IW_SID2', 'IWSCH2', 3, 'IW linked', 'customer view')");
		exec("INSERT INTO MTX_META_LINK (DBMS_SID, TO_DBMS_SID) VALUES ('T_IW_SID2', 'T_IW_SID')");
		exec("INSERT INTO MTX_META_AUTHORITY (AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, AUTHORITY_NO) VALUES"
				+ " ('1', 'T_IW_S1', 'G0', 2), ('1', 'T_IW_T1', 'G0', 3), ('1', 'T_IW_T2', 'G0', 1), ('admin', 'T_IW_T3', 'U0', 2)");
		exec("INSERT INTO MTX_META_ATTR (ENTITY_CODE, ATTR_NAME, ATTR_TYPE, ATTR_KEY_YESNO, ATTR_LENGTH, ATTR_ISNULL, ATTR_COMMENTS, ATTR_SEQ) VALUES"
				+ " ('T_IW_T1', 'amount', 'NUMERIC', 'N', 12, 'Y', 'line amount', 2), ('T_IW_T1', 'order_id', 'INTEGER', 'Y', 10, 'N', 'order', 1)");
		signIn("admin");
		// The list has SAMPLE with authority 7 and its SID also given in encrypted form.
		JsonArray conn = items(work("WORK_PLAN", "cmd", "CONN"), "CONN");
		assertTrue(conn.contains(JsonParser.parseString("{\"DBMS_CODE\":\"SAMPLE\",\"DBMS_NAME\":\"Sample data\",\"DBMS_ALIAS_NAME\":\"Sample\",\"PRODUCT_NO\":\"31\","
				+ "\"DBMS_SID\":\"gallarel\",\"DBMS_ENC_SID\":\"" + enc("gallarel") + "\",\"AUTHORITY_NO\":\"7\"}")), conn.toString());
		JsonArray schema = items(work("WORK_PLAN", "cmd", "SCHEMA", "SID", enc("T_IW_SID")), "SCHEMA");
		// The schema comes first, then the linked T3 with its own schema IWSCH2 as parent, then
		// T1. T2 is absent.
		assertEquals("IWSCH,T_IW_T3,T_IW_T1", column(schema, "ENTITY_CODE"));
		assertEquals("IWSCH,IWSCH2,IWSCH", column(schema, "P_ENTITY_CODE"));
		assertEquals("/schema.png,/table.png,/table.png", column(schema, "IMAGE_NAME"));
		assertEquals(enc("T_IW_T1"), schema.get(2).getAsJsonObject().get("ENTITY_ENC_CODE").getAsString());
		// The keyword is URL-encoded and matches the ENTITY_COMMENTS "customer view" of T3. The
		// schema row is still listed above it.
		JsonArray tables = items(work("WORK_PLAN", "cmd", "TABLE", "SID", enc("T_IW_SID"), "keyword", URLEncoder.encode("customer", StandardCharsets.UTF_8)), "TABLE");
		assertEquals("IWSCH,T_IW_T3", column(tables, "ENTITY_CODE"));
		JsonArray columns = items(work("WORK_PLAN", "cmd", "COLUMNS", "ENTITY_CODE", enc("T_IW_T1")), "COLUMNS");
		// Names come upper-cased and ordered by ATTR_SEQ, order_id (1) before amount (2).
		assertEquals("ORDER_ID,AMOUNT", column(columns, "ATTR_NAME"));
		assertEquals("Y,N", column(columns, "ATTR_KEY_YESNO"));
	}

	private static String decryptAll(String answer) {
		assertTrue(answer.startsWith("<@") && answer.endsWith("@>"), answer);
		StringBuilder sb = new StringBuilder();
		for (String record : answer.substring(2, answer.length() - 2).split("<@r@>")) {
			sb.append(new Crypt().getDecrypt(record)).append('\n');
		}
		return sb.toString();
	}

	// the session-variable list and the init payload, every record encrypted
	@Test
	public void sessionVariablesAndInitPayload() throws Exception {
		signIn("admin");
		// With V=Y each entry is name<@c@>value, while a call without V lists only the names.
		String list = decryptAll(work("VARIABLE", "V", "Y"));
		for (String line : new String[] { "VS_USER_CODE<@c@>admin<@r@>", "VS_USER_NAME<@c@>Administrator<@r@>", "VS_ORG_CODE<@c@>D01<@r@>" }) {
			assertTrue(list.contains(line), list);
		}
		assertFalse(list.contains("DeptCode") || list.contains("userID"));
		assertTrue(decryptAll(work("VARIABLE")).contains("VS_USER_CODE<@r@>"));
		// The init payload is requested by passing the encrypted name iCANVAS_INIT as DATA, and
		// any other name answers "".
		String init = decryptAll(work("VARIABLE", "DATA", enc("iCANVAS_INIT")));
		for (String line : new String[] { "OPTION<@c@>SERVERSCRIPT_LIMIT_ROWS<@c@>10000", "DBMS<@c@>SAMPLE<@c@>Sample<@c@>31<@c@>gallarel",
				"MTXRPTY<@c@>MTXRPTY<@c@>Repository<@c@>31", "USER_ROLE<@c@>1", "LANG_LIST<@c@>en<@c@>COMMENTS1", "SESSION<@c@>USER_ROLE<@c@>1" }) {
			assertTrue(init.contains(line + "\n"), init);
		}
		assertEquals("", work("VARIABLE", "DATA", enc("OTHER")));
	}

	// the box-style XML of the report folder, in the form BoxStyleList reads
	@Test
	public void boxStyleXmlOfReportFolder() throws Exception {
		File file = new File(reportFile(OLAPDataExecutorService.BOXSTYLE_FILE));
		String xml = "<BoxStyles><Style Name=\"S1\" StyleName=\"Title\"><Background ColorR=\"255\" ColorG=\"0\" ColorB=\"0\" ColorA=\"1\"/>"
				+ "<Font Family=\"Arial\" Size=\"14\" Bold=\"true\" HorizontalAlignment=\"Center\"/></Style></BoxStyles>";
		// The existing box-style file, if any, is written back in finally, so running this test
		// leaves the report folder as it found it.
		String kept = file.exists() ? TextFileHelper.ReadAllText(file.getPath(), false) : null;
		try {
			// The file starts with a byte-order mark, but the answer equals xml without it.
			TextFileHelper.WriteTextFile(file.getPath(), "\uFEFF" + xml);
			String answer = work("BOXSTYLE");
			assertEquals(xml, answer);
			BoxStyleList styles = new BoxStyleList();
			styles.Parse(answer);
			BoxStyleItem title = styles.getStyle("Title");
			assertEquals("S1|Arial|14|true", title.Key + "|" + title.FontFamily + "|" + title.FontSize + "|" + title.Bold);
			// With the file gone, BOXSTYLE answers "".
			file.delete();
			assertEquals("", work("BOXSTYLE"));
		} finally {
			if (kept != null) {
				TextFileHelper.WriteTextFile(file.getPath(), kept);
			}
		}
	}

	// IOLAPExcuter.Execute of the same class (no caller in this repository): the query posted to the OLAP server
	@Test
	public void olapExecutePostsQueryToServer() throws Exception {
		String base = "http://localhost:" + mRemote.getAddress().getPort();
		// Execute posts query and format as a form, with the brackets URL-encoded, and the server
		// echoes the body back.
		assertEquals("answer to query=SELECT+%5BSales%5D&format=XML", new OLAPDataExecutorService().Execute(base + "/olap", "SELECT [Sales]", "XML", null, null).trim());
		// A 404 from the server surfaces as a DataException whose message contains "not
		// available".
		DataException error = assertThrows(DataException.class, () -> new OLAPDataExecutorService().Execute(base + "/missing", "Q", "XML", null, null));
		assertTrue(error.getMessage().contains("not available"));
	}

	// the sign-in and role checks: no session, and a user of no group
	@Test
	public void sessionAndRoleRefusals() throws Exception {
		// Without a session, each branch refuses in its own format: a FILE_DIALOG NG message, -98
		// from WORK_PLAN, NO_AUTHORITY or an empty frame from VARIABLE, NG from REPORT_READ, and
		// access denied from LOGVIEW.
		assertEquals(ok("NG").replace("NAME=", "NAME=session is not validated  !! (#01)"), work("FILE_DIALOG", "cmd", "DELETE_REPORT", "code", REPORT));
		assertEquals("{\"MSG\":\"-98\",\"TYPE\":\"ERROR\"}", work("WORK_PLAN", "cmd", "CONN"));
		assertEquals("<@e@>NO_AUTHORITY</@e@>", work("VARIABLE", "DATA", enc("iCANVAS_INIT")));
		assertEquals("<@@>", work("VARIABLE"));
		assertEquals(NG, work("REPORT_READ", "code", REPORT));
		assertEquals(NG, work("REPORT_READ", "code", REPORT, "opt", "10"));
		assertTrue(work("LOGVIEW", "CMD_TYPE", "0").startsWith("LogViewService.WriteLogToClient()\naccess denied :"));
		// Sending as MatrixCore without a session still gets the same refusals.
		assertEquals(ok("NG").replace("NAME=", "NAME=session is not validated  !! (#01)"),
				sendAs("MatrixCore", "DataSetServlet", "_WORK_TYPE_", "FILE_DIALOG", "cmd", "DELETE_REPORT", "code", REPORT).body());
		assertTrue(sendAs("MatrixCore", "DataSetServlet", "_WORK_TYPE_", "LOGVIEW", "CMD_TYPE", "0").body().startsWith("LogViewService.WriteLogToClient()\naccess denied :"));
		// A signed-in user with no group is still denied logs and sees an empty connection list.
		signIn(OTHER);
		assertTrue(work("LOGVIEW", "CMD_TYPE", "1", "FILE_PATH", "/iCANVAS.log").startsWith("LogViewService.WriteLogToClient()\naccess denied :"));
		assertTrue(sendAs("MatrixCore", "DataSetServlet", "_WORK_TYPE_", "LOGVIEW", "CMD_TYPE", "0").body().startsWith("LogViewService.WriteLogToClient()\naccess denied :"));
		assertEquals("[]", items(work("WORK_PLAN", "cmd", "CONN"), "CONN").toString());
		signIn("admin");
		File outside = new File(logFile("t_iw_outside.txt"));
		TextFileHelper.WriteTextFile(outside.getPath(), "secret");
		// A path that climbs out of the logs folder reads as "File Not found" with only the last
		// name. The delete answers <@OK@>, yet the file is still there, as outside.delete()
		// returning true shows.
		assertEquals("File Not found t_iw_outside.txt", work("LOGVIEW", "CMD_TYPE", "1", "FILE_PATH", "/../t_iw_outside.txt"));
		assertEquals("<@OK@>", work("LOGVIEW", "CMD_TYPE", "2", "FILE_PATH", "/../t_iw_outside.txt"));
		assertTrue(outside.delete());
	}

	// the report and folder authority: group, user and organisation grants, read and write bits
	@Test
	public void authorityRefusalsAndGrants() throws Exception {
		signIn(OTHER);
		assertEquals(NG, work("REPORT_READ", "code", REPORT));
		assertEquals(NG, work("REPORT_READ", "code", REPORT, "opt", "10"));
		for (String cmd : new String[] { "RENAME_REPORT", "DELETE_REPORT", "UPDATE_AUTHORITY", "UPDATE_CATEGORY" }) {
			// Each report command by OTHER is refused. The report's authority stays the single
			// group row, which the check below confirms as 1|7.
			assertEquals(NO_AUTHORITY, work("FILE_DIALOG", "cmd", cmd, "code", REPORT, "name", "IW x", "ext", "1§U0§" + OTHER, "auth", "n"), cmd);
		}
		for (String cmd : new String[] { "RENAME_FOLDER", "DELETE_FOLDER", "CREATE_FOLDER", "CHK_SAVE_NAME" }) {
			assertEquals(NO_AUTHORITY, work("FILE_DIALOG", "cmd", cmd, "code", "FLD0001", "name", "IW x", "md", "MW", "auth", "n"), cmd);
		}
		assertTrue(work("FILE_DIALOG", "cmd", "CHK_OPEN_NAME", "code", "FLD0001", "name", "IW report", "ext", "§MW").contains("CODE=NO_AUTHORITY"));
		assertEquals("1|7", exec("SELECT COUNT(*), MAX(AUTHORITY_NO) FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE = ?", REPORT));

		// An org grant of 2 under D00 lets OTHER rename the report but not read it. A user grant
		// of 1 then allows reading.
		exec("INSERT INTO MTX_AUTHORITY (AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO) VALUES ('D00', ?, 'O0', 'R0', 2)", REPORT);
		assertEquals(NG, work("REPORT_READ", "code", REPORT));
		// The report is renamed to its current name, so other tests still find "IW report".
		assertEquals(ok("OK"), work("FILE_DIALOG", "cmd", "RENAME_REPORT", "code", REPORT, "name", "IW report", "md", "MW"));
		exec("INSERT INTO MTX_AUTHORITY (AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO) VALUES (?, ?, 'U0', 'R0', 1)", OTHER, REPORT);
		assertTrue(work("REPORT_READ", "code", REPORT).startsWith("<@REPORT_HEAD_START@>IW report<@REPORT_BODY_START@>" + REPORT_XML));
		// Removes both grants added here and keeps the group row, leaving the report as createData
		// made it.
		exec("DELETE FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE = ? AND SUBJECT_CODE <> 'G0'", REPORT);
	}
}
