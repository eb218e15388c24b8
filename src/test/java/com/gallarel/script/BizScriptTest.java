/*
 * Runs server-side JavaScript through the BizScript business class and checks what a script can
 * reach through Matrix. This covers request parameters and tables, response tables and text,
 * report DataSources stored in MTX_SQL, connections, files under the report path, an HTTP
 * connector, document classes, saved and scheduled scripts, and cancellation. prepare() sets up
 * the shared state: T_IBS_DATA, the T_IBS_ADD function, and two MTX_SQL rows for IBSRPT, one of
 * them stored encrypted. cleanUp removes these together with the saved scripts and the IBS folder.
 * Most tests go through run(), which wraps the script in a JScript element of an IBSRPT packet;
 * others call BizScript's static methods or schedule.jsp directly. Tests that switch the static
 * XMatrix flags reset them in a finally block.
 */
package com.gallarel.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.presentationml.x2006.main.CTShape;

import com.gallarel.Data.ServletTestSupport;
import com.gallarel.common.Crypt;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Data.io.TextFileHelper;
import com.sun.net.httpserver.HttpServer;

public class BizScriptTest extends ServletTestSupport {

	/**
	 * The report code that scriptPacket puts in place of RPT0001, and under which the MTX_SQL rows
	 * and saved scripts are kept.
	 */
	private static final String REPORT = "IBSRPT";
	private static String mScriptRoot;
	private static String mFiles;

	@BeforeAll
	public static void prepare() throws Exception {
		new XMatrix();
		// mScriptRoot holds the saved scripts, one folder per report code. mFiles is the IBS
		// folder that scripts write to through relative paths such as 'IBS/files/...'.
		mScriptRoot = XMatrix.PATH_REPORTPATH + File.separator + BizScript.JS_FILE_FOLDER_NAME;
		mFiles = XMatrix.PATH_REPORTPATH + File.separator + "IBS";
		// Clears files left in IBS by an earlier run.
		FileSystemHelper.RemoveFolder(mFiles, "");
		try (Connection conn = new Generator().getConnectionDefault()) {
			conn.createStatement().execute("DROP TABLE IF EXISTS T_IBS_DATA");
			conn.createStatement().execute("CREATE TABLE T_IBS_DATA (ID VARCHAR(10) PRIMARY KEY, AMT NUMERIC, NOTE VARCHAR(50))");
			// A function with an OUT parameter; connectionStatementsCallAndTransaction calls it
			// with 2 and 3 and reads back 5.
			conn.createStatement().execute("CREATE OR REPLACE FUNCTION T_IBS_ADD(a INTEGER, b INTEGER, OUT c INTEGER) AS 'SELECT a + b' LANGUAGE sql");
			// Earlier IBSRPT rows are removed so the inserts below never duplicate them.
			conn.createStatement().execute("DELETE FROM MTX_SQL WHERE REPORT_CODE = 'IBSRPT'");
			PreparedStatement stmt = conn.prepareStatement("INSERT INTO MTX_SQL (REPORT_CODE, SQL_ID, SQL_NAME, DBMS_CODE, SQL_TEXT, ISENCRYPT) VALUES (?, ?, ?, 'SAMPLE', ?, ?)");
			// SQL01 is named USERS and marks USER_CODE with [2[...]], which shows as ad*** when
			// masking is on. SQL02 is named SERIES, stored encrypted with ISENCRYPT Y, and returns
			// VN_ROWS rows of numbers as text.
			String[][] rows = {
					{ "SQL01", "USERS", "SELECT [2[USER_CODE]] AS USER_CODE, USER_NAME FROM MTX_USER WHERE USER_CODE = :VS_USER", "N" },
					{ "SQL02", "SERIES", new Crypt().getEncrypt("SELECT CAST(generate_series(1, :VN_ROWS) AS VARCHAR(10)) AS N"), "Y" } };
			for (String[] row : rows) {
				stmt.setString(1, REPORT);
				stmt.setString(2, row[0]);
				stmt.setString(3, row[1]);
				stmt.setString(4, row[2]);
				stmt.setString(5, row[3]);
				stmt.executeUpdate();
			}
		}
	}

	@AfterAll
	public static void cleanUp() throws Exception {
		try (Connection conn = new Generator().getConnectionDefault()) {
			conn.createStatement().execute("DROP TABLE T_IBS_DATA");
			conn.createStatement().execute("DROP FUNCTION T_IBS_ADD");
			conn.createStatement().execute("DELETE FROM MTX_SQL WHERE REPORT_CODE = 'IBSRPT'");
		}
		// The saved-script folders of all four report codes the tests write to.
		for (String report : new String[] { REPORT, "IBSSCH", "IBSCAN", "IBSST" }) {
			BizScript.RemoveAllScripts(report);
		}
		FileSystemHelper.RemoveFolder(mScriptRoot + File.separator + "IBSLIB", "");
		FileSystemHelper.RemoveFolder(mFiles, "");
	}

	/**
	 * Sets the report code to IBSRPT and places the given JScript element just before </Packet>,
	 * after the params and tables.
	 */
	private static String scriptPacket(String jscript, String params, String tables) {
		return packet("com.gallarel.script.BizScript", params, tables).replace("\"RPT0001\"", "\"" + REPORT + "\"")
				.replace("</Packet>", jscript + "</Packet>");
	}

	/** Runs an inline script as BizScript and returns the answer (JSON, or what the script wrote). */
	private String run(String script, String params, String tables) throws Exception {
		signIn("admin");
		// Each call gets its own hashcode (K-IBS- plus nanoTime), so no run shares a key with
		// another.
		return post("PACKET", scriptPacket("<JScript Code=\"S1\"><![CDATA[" + script + "]]></JScript>", params, tables), "ENC", "false", "OUT", "1",
				"hashcode", "K-IBS-" + System.nanoTime());
	}

	private String run(String script) throws Exception {
		return run(script, "", "");
	}

	/**
	 * A one-row table for T_IBS_DATA on SAMPLE. inlineScriptPlainAndEncrypted reads its NOTE, and
	 * executeDmlSavesThePacketTables saves it as G1=3grid.
	 */
	private static final String GRID = "<DataTable Name=\"G\" TableName=\"T_IBS_DATA\" ConnectionCode=\"SAMPLE\" DBType=\"31\" DMLType=\"0\"><Columns>"
			+ "<Column Name=\"ID\" KeyType=\"3\" DataType=\"1\"/><Column Name=\"AMT\" KeyType=\"1\" DataType=\"0\"/><Column Name=\"NOTE\" KeyType=\"2\" DataType=\"1\"/></Columns><Rows>"
			+ "<Row RowState=\"N\"><Datas><Data>G1</Data><Data>3</Data><Data>grid</Data></Datas></Row></Rows></DataTable>";

	@Test
	public void inlineScriptPlainAndEncrypted() throws Exception {
		// Traced: P is the VS_A value x1, G is NOTE grid plus the table count 1, and U is the
		// request user code followed by the session's USER_CODE, giving adminadmin.
		String script = "var req = Matrix.getRequest(); var t = Matrix.getResponse().CreateTable('R');"
				+ "t.AddColumn('P', false); t.AddColumn('G', false); t.AddColumn('U', false); var r = t.AppendRow();"
				+ "r.setData('P', req.getParam('VS_A')); r.setData('G', req.getTable('G').getString(0, 'NOTE') + req.getTableCount());"
				+ "r.setData('U', req.getUserCode() + Matrix.getSession().getAttribute('USER_CODE'));";
		String answer = "{\"items\": {\"R\": {\"SCHEMA\": [{\"Name\": \"P\", \"DataType\": \"S\"}, {\"Name\": \"G\", \"DataType\": \"S\"}, {\"Name\": \"U\", \"DataType\": \"S\"}] , \"DATA\": [[\"x1\",\"grid1\",\"adminadmin\"]]} }}";
		assertEquals(answer, run(script, param("VS_A", "x1"), GRID));
		// The same script, encrypted and marked Encryped="true", must give an identical answer.
		String encrypted = scriptPacket("<JScript Code=\"S1\" Encryped=\"true\"><![CDATA[" + new Crypt().getEncrypt(script) + "]]></JScript>", param("VS_A", "x1"), GRID);
		assertEquals(answer, post("PACKET", encrypted, "ENC", "false", "OUT", "1"));
	}

	// column encryption and masking of a query table: each value transformed once, a masked number quoted
	@Test
	public void securedColumnsOfQueryTable() throws Exception {
		// These flags are static, so they are reset in finally even when run fails, leaving later
		// tests with the defaults.
		XMatrix.EXT_USEDBSECURITY = true;
		XMatrix.SVR_USEMASKING = true;
		String answer;
		try {
			// [E[...]] encrypts USER_NAME and [2[...]] masks N. The expected row shows the
			// encrypted name and 12345 as the quoted string "12*****".
			answer = run("Matrix.getResponse().CreateTable('S', 'SAMPLE', \"SELECT [E[USER_NAME]], [2[N]] FROM (SELECT USER_NAME, 12345 AS N FROM MTX_USER WHERE USER_CODE = 'admin') X\");");
		} finally {
			XMatrix.EXT_USEDBSECURITY = false;
			XMatrix.SVR_USEMASKING = false;
		}
		assertTrue(answer.endsWith("\"DATA\": [[\"" + new Crypt().getEncrypt("Administrator") + "\",\"12*****\"]]} }}"), answer);
	}

	@Test
	public void scriptsSavedEncryptedThenRunByCodeWithInclude() throws Exception {
		signIn("admin");
		Crypt crypt = new Crypt();
		// BizScriptSave stores each parameter, sent encrypted, as a script named by its key.
		// LIB.jsx is read back as plain text on the next line. MAIN includes @LIB, which resolves
		// to LIB of the same report.
		String save = packet("com.gallarel.script.BizScriptSave",
				param("MAIN", crypt.getEncrypt("<%@includefile=\"@LIB\"%>\nMatrix.getResponse().WriteResponseText(hello(Matrix.getRequest().getReportCode()));"))
						+ param("LIB", crypt.getEncrypt("function hello(x) { return 'hello ' + x; }")), "").replace("\"RPT0001\"", "\"" + REPORT + "\"");
		assertEquals("{\"items\": {}}", post("PACKET", save, "ENC", "false", "OUT", "1"));
		assertEquals("function hello(x) { return 'hello ' + x; }",
				TextFileHelper.ReadAllText(mScriptRoot + File.separator + REPORT + File.separator + "LIB.jsx", false));
		// A JScript element with a Code and no body runs the saved MAIN. The JSON form names the
		// same script as "@MAIN".
		assertEquals("hello IBSRPT", post("PACKET", scriptPacket("<JScript Code=\"MAIN\"/>", "", ""), "ENC", "false", "OUT", "1"));
		String json = "{\"AuthInfo\":{\"UserCode\":\"admin\"},\"ExecuteInfo\":{\"ReportCode\":\"IBSRPT\"},\"ParamSet\":["
				+ "{\"Key\":\"#CLASS_NAME#\",\"Value\":\"com.gallarel.script.BizScript\"}],\"JScript\":{\"Code\":\"@MAIN\"}}";
		assertEquals("hello IBSRPT", post("PACKET", json, "ENC", "false", "OUT", "1"));
	}

	@Test
	public void scriptErrorsAreTheAnswer() throws Exception {
		// ThrowException's text becomes retMsg with retCode -99. A syntax error, an unknown
		// DataSource and blank script text are each reported in the answer body.
		assertEquals("{\"retCode\":\"-99\", \"retMsg\":\"stopped by script\"}", run("Matrix.ThrowException('stopped by script');"));
		assertTrue(run("var x = ;").contains("Expected an operand but found ;"));
		assertTrue(run("Matrix.getRequest().ExecuteReportDataSource('NONE');").contains("DataSource not found"));
		assertTrue(run(" ").contains("JScript is Empty"));
	}

	@Test
	public void reportDataSourceBoundAndMasked() throws Exception {
		XMatrix.SVR_USEMASKING = true;
		try {
			// USERS binds VS_USER=admin and masks USER_CODE to ad***. SQL02 runs from its
			// encrypted text with VN_ROWS 3, giving three rows.
			assertEquals("ad***|Administrator|3", run("var req = Matrix.getRequest(); var t = req.ExecuteReportDataSource('USERS');"
					+ "var n = req.ExecuteReportDataSource('SQL02');"
					+ "Matrix.getResponse().WriteResponseText(t.getString(0, 'USER_CODE') + '|' + t.getString(0, 'USER_NAME') + '|' + n.getRowCount());",
					param("VS_USER", "admin") + param("VN_ROWS", "3"), ""));
		} finally {
			XMatrix.SVR_USEMASKING = false;
		}
	}

	@Test
	public void requestTextStaysData() throws Exception {
		// VN_ROWS carries SQL text, and the database rejects it as an integer, which shows the
		// value is bound as a parameter rather than joined into the statement.
		String injected = run("var n = Matrix.getRequest().ExecuteReportDataSource('SQL02'); Matrix.getResponse().WriteResponseText(n.getString(n.getRowCount() - 1, 'N'));",
				param("VN_ROWS", "0) AS VARCHAR(10)) AS N UNION ALL SELECT USER_CODE FROM MTX_USER --"), "");
		assertTrue(injected.contains("invalid input syntax for type integer"), injected);
		// JsonParse reads JSON data. Given a Java expression instead, it yields null rather than
		// running it, hence "2:null".
		assertEquals("2:null", run("var m = Matrix; m.getResponse().WriteResponseText(m.JsonParse('{\"a\":[1,2]}').a[1] + ':'"
				+ " + String(m.JsonParse('java.lang.System.getProperty(\"java.home\")')));"));
	}

	/** The rows of T_IBS_DATA, which are then deleted. */
	private static String takeRows() throws Exception {
		// Deleting after the read leaves T_IBS_DATA empty for the next test that writes to it.
		StringBuilder sb = new StringBuilder();
		try (Connection conn = new Generator().getConnectionDefault()) {
			ResultSet rs = conn.createStatement().executeQuery("SELECT ID, AMT, NOTE FROM T_IBS_DATA ORDER BY ID");
			while (rs.next()) {
				sb.append(rs.getString(1)).append('=').append(rs.getInt(2)).append(rs.getString(3)).append(' ');
			}
			conn.createStatement().execute("DELETE FROM T_IBS_DATA");
		}
		return sb.toString().trim();
	}

	@Test
	public void connectionStatementsCallAndTransaction() throws Exception {
		// Traced: R1 is inserted then rolled back, and the same prepared statement then inserts
		// and commits C1. T_IBS_ADD(2,3) returns 5, the AMT=7 query finds one row with NOTE kept,
		// and COUNT(*) is 1, giving "1:kept:5:1".
		String script = "var c = Matrix.getConnection(); c.Connect('SAMPLE'); c.BeginTransaction();"
				+ "var ins = c.PreparedStatement('INSERT INTO T_IBS_DATA (ID, AMT, NOTE) VALUES (?, ?, ?)');"
				+ "ins.setString(1, 'R1'); ins.setInt(2, 5); ins.setString(3, 'rolled'); ins.executeUpdate(); c.RollBackTransaction();"
				+ "ins.setString(1, 'C1'); ins.setInt(2, 7); ins.setString(3, 'kept'); ins.executeUpdate(); c.CommitTransaction();"
				+ "var call = c.PrepareCall('{call T_IBS_ADD(?, ?, ?)}'); call.setInt(1, 2); call.setInt(2, 3);"
				+ "call.registerOutParameter(3, java.sql.Types.INTEGER); call.execute();"
				+ "var q = c.PreparedStatement('SELECT ID, NOTE FROM T_IBS_DATA WHERE AMT = ?'); q.setInt(1, 7); var t = q.executeQuery();"
				+ "Matrix.getResponse().WriteResponseText(t.getRowCount() + ':' + t.getString(0, 'NOTE') + ':' + call.getInt(3) + ':' + c.ExecuteScalar('SELECT COUNT(*) FROM T_IBS_DATA'));";
		assertEquals("1:kept:5:1", run(script));
		assertEquals("C1=7kept", takeRows());
	}

	@Test
	public void executeDmlSavesThePacketTables() throws Exception {
		// ExecuteDML with no arguments saves the packet's table G into T_IBS_DATA.
		assertEquals("{\"items\": {}}", run("Matrix.ExecuteDML();", "", GRID));
		assertEquals("G1=3grid", takeRows());
	}

	@Test
	public void filesUtilityAndWorkbookUnderReportPath() throws Exception {
		// Traced: the CSV's quoted field keeps its comma as x,y. The writer and reader round-trip
		// "first". addExact(40, 2) gives 42. The sheet copy with headers, saved and read back as
		// Excel, keeps x,y. IBS/files then holds a.csv, b.txt and book.xlsx, three files.
		String script = "var fso = Matrix.getFileSystemObject(); fso.CreateFolder('IBS/files'); fso.WriteTextFile('IBS/files/a.csv', 'ID,NAME\\n1,\"x,y\"\\n');"
				+ "var w = Matrix.getTextFileWriter('IBS/files/b.txt', 'UTF-8'); w.println('first'); w.close();"
				+ "var r = Matrix.getTextFileReader('IBS/files/b.txt', 'UTF-8'); var line = r.readLine(); r.close();"
				+ "var util = Matrix.getUtility(); var csv = util.ReadCSVFile(Matrix.getRequest().getPacket(), 'IBS/files/a.csv', true, ',', '\\n');"
				+ "var sum = util.InvokeStaticMethod('java.lang.Math', 'addExact', [40, 2]);"
				+ "var wb = new com.gallarel.script.excel.ScriptWorkBook(Matrix.getCancelKey()); var ws = wb.CreateWorkSheet('S');"
				+ "ws.CopyFromDataTable(csv, 'A1', true); wb.Save('IBS/files/book.xlsx');"
				+ "var xl = util.ReadExcelFile(Matrix.getRequest().getPacket(), 'IBS/files/book.xlsx');"
				+ "Matrix.getResponse().WriteResponseText(line + '|' + csv.getString(0, 'NAME') + '|' + sum.getValue() + '|' + xl.getString(0, 'NAME') + '|' + fso.getFiles('IBS/files').length);";
		assertEquals("first|x,y|42|x,y|3", run(script));
		try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(mFiles + "/files/book.xlsx"))) {
			// With the header in row 1, the first data row lands in row 2, with NAME in column B.
			assertEquals("x,y", book.getSheet("S").getRow(1).getCell(1).getStringCellValue());
		}
	}

	@Test
	public void httpConnectorAgainstLocalPage() throws Exception {
		// Port 0 lets the system choose a free port. The handler echoes the method, the X-T header
		// and the body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-T") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
			String answer = run("var h = Matrix.getHttpConnector(); h.setReadTimeout(5000); Matrix.getFileSystemObject().CreateFolder('IBS/web');"
					+ "var a = h.SendRequest('" + url + "', 'POST', 'ping', ['X-T=1']);"
					+ "h.DownLoadFile('" + url + "', 'IBS/web/down.txt', 'PUT', 'body', null);"
					+ "var up = h.UploadFile('" + url + "', 'file', 'IBS/web/down.txt', ['k=v'], ['X-T=2']);"
					+ "Matrix.getResponse().WriteResponseText(a + '|' + Matrix.getFileSystemObject().ReadTextFile('IBS/web/down.txt') + '|' + up);");
			// Traced: SendRequest POSTs ping with X-T=1 and gets "POST 1 ping" plus CRLF.
			// DownLoadFile PUTs body without headers and stores "PUT null body" plus LF.
			// UploadFile POSTs multipart with X-T=2, and its echo shows the file part named file,
			// the file's content and the field k.
			assertTrue(answer.startsWith("POST 1 ping\r\n|PUT null body\n|POST 2 "), answer);
			assertTrue(answer.contains("name=\"file\"") && answer.contains("PUT null body") && answer.contains("name=\"k\""), answer);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void scriptOnlyDocumentClasses() throws Exception {
		// Fixtures: a 40x20 PNG, and a one-slide pptx whose text box is named TITLE, the name
		// ScriptPPT's WriteText looks up.
		new File(mFiles, "docs").mkdirs();
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(mFiles, "docs/img.png"));
		try (XMLSlideShow show = new XMLSlideShow(); FileOutputStream out = new FileOutputStream(new File(mFiles, "docs/tpl.pptx"))) {
			XSLFTextBox box = show.createSlide().createTextBox();
			box.setText("old");
			((CTShape) box.getXmlObject()).getNvSpPr().getCNvPr().setName("TITLE");
			show.write(out);
		}
		// An absolute path with forward slashes, for the classes here that take full paths; the
		// others take paths relative to the report path.
		String root = (XMatrix.PATH_REPORTPATH + "/IBS/docs/").replace("\\", "/");
		String script = "var req = Matrix.getRequest();"
				+ "var csv = new com.gallarel.script.data.DataTableTextFileWriter('" + root + "n.csv', '\\n', ',', ['N'], null);"
				+ "req.ExecuteReportDataSource('SERIES', csv); csv.Close();"
				+ "var wb = new com.gallarel.script.excel.ScriptWorkBook(Matrix.getCancelKey()); var ws = wb.CreateWorkSheet('S');"
				+ "req.ExecuteReportDataSource('SERIES', ws.getDataTableBinder('B2', true, 0)); wb.Save('IBS/docs/n.xlsx');"
				+ "var xl = new com.gallarel.script.ScriptExcelHelper().ReadExcelTable('" + root + "n.xlsx');"
				+ "var pdf = new com.gallarel.script.PDF.ScriptPdfDocument();"
				+ "var ok = pdf.ImageFileToPDF('IBS/docs/img.png', 'IBS/docs/img.pdf', 40, 20) + ':' + pdf.getImageWidth('IBS/docs/img.png');"
				+ "var ppt = new com.gallarel.script.ppt.ScriptPPT('IBS/docs/tpl.pptx'); ppt.getSlide(0).WriteText('TITLE', 'new title'); ppt.Save('IBS/docs/out.pptx');"
				+ "Matrix.getResponse().WriteResponseText(xl.getRecordCount() + ':' + ok);";
		// Traced: SERIES with VN_ROWS 3 streams into the CSV writer and into the sheet binder at
		// B2. ReadExcelTable then counts 3 records, ImageFileToPDF returns true, and getImageWidth
		// reports 40.
		assertEquals("3:true:40", run(script, param("VN_ROWS", "3"), ""));
		// The CSV starts with a UTF-8 BOM, has the header N, and ends each line with LF.
		assertEquals("\uFEFFN\n1\n2\n3\n", new String(Files.readAllBytes(new File(mFiles, "docs/n.csv").toPath()), StandardCharsets.UTF_8));
		assertTrue(new String(Files.readAllBytes(new File(mFiles, "docs/img.pdf").toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		try (XMLSlideShow show = new XMLSlideShow(new FileInputStream(new File(mFiles, "docs/out.pptx")))) {
			assertEquals("new title", ((XSLFTextBox) show.getSlides().get(0).getShapes().get(0)).getText());
		}
	}

	@Test
	public void scriptStorageStatics() throws Exception {
		// SaveScript and ReadScript round-trip, and ReadScheduleScript finds the single saved
		// script. After RemoveAllScripts the folder is gone and ReadScript falls back to the
		// inline text it is given.
		assertTrue(BizScript.SaveScript("IBSST", "PLAIN", "var a = 1;", false));
		assertEquals("var a = 1;", BizScript.ReadScript("IBSST", "PLAIN", null, false));
		assertEquals(1, BizScript.ReadScheduleScript("IBSST").size());
		assertTrue(BizScript.RemoveAllScripts("IBSST"));
		assertFalse(new File(mScriptRoot, "IBSST").exists());
		assertEquals("inline", BizScript.ReadScript("IBSST", "PLAIN", "inline", false));
	}

	@Test
	public void scheduledScriptsRunAndCancel() throws Exception {
		BizScript.SaveScript("IBSSCH", "A_FAILS", "Matrix.ThrowException('only logged');", false);
		BizScript.SaveScript("IBSSCH", "B_ANSWERS", "var t = Matrix.getResponse().CreateTable('R'); t.AddColumn('CODE', true); t.AddColumn('VALUE', false);"
				+ "var r = t.AppendRow(); r.setData('CODE', 0); r.setData('VALUE', 'done ' + Matrix.getRequest().getReportCode());", false);
		// IBSSCH holds A_FAILS, which throws, and B_ANSWERS. The schedule answer is B_ANSWERS's
		// CODE/VALUE row, and an unknown report code gives the empty-result message.
		assertEquals("{\"Code\":0, \"Value\":\"done IBSSCH\" }", send("schedule.jsp", "reportCode", "IBSSCH").body());
		assertEquals("{\"Code\":-1, \"Value\":\"Schedule Script result is Empty\" }", send("schedule.jsp", "reportCode", "IBSNONE").body());
		// A copy of B_ANSWERS under IBS/esc, named by the report code ../IBS/esc, still gives the
		// empty result, so the code is not followed out of the script folder.
		TextFileHelper.WriteTextFile(mFiles + File.separator + "esc" + File.separator + "OUT.jsx", TextFileHelper.ReadAllText(mScriptRoot + File.separator + "IBSSCH" + File.separator + "B_ANSWERS.jsx", false));
		assertEquals("{\"Code\":-1, \"Value\":\"Schedule Script result is Empty\" }", send("schedule.jsp", "reportCode", "../IBS/esc").body());

		// SLEEP waits 20 seconds in the database; if the call fails, its catch writes CODE 1 and
		// the text cancelled.
		BizScript.SaveScript("IBSCAN", "SLEEP", "var t = Matrix.getResponse().CreateTable('R'); t.AddColumn('CODE', true); t.AddColumn('VALUE', false); var r = t.AppendRow();"
				+ "try { var c = Matrix.getConnection(); c.Connect('SAMPLE'); c.ExecuteScalar('SELECT 1 FROM pg_sleep(20)'); r.setData('CODE', 0); r.setData('VALUE', 'slept'); }"
				+ "catch (e) { r.setData('CODE', 1); r.setData('VALUE', 'cancelled'); }", false);
		long start = System.currentTimeMillis();
		// The cancel is sent 1 s in with the same scheduleCode K-IBS. The elapsed-time check under
		// 10 s proves the 20 s sleep was cut short.
		CompletableFuture<String> cancel = CompletableFuture.supplyAsync(() -> {
			try {
				Thread.sleep(1000);
				return send("schedule.jsp", "cmd", "cancel", "scheduleCode", "K-IBS").body();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals("{\"Code\":1, \"Value\":\"cancelled\" }", send("schedule.jsp", "reportCode", "IBSCAN", "scheduleCode", "K-IBS").body());
		assertEquals("", cancel.get());
		assertTrue(System.currentTimeMillis() - start < 10000);
	}

	@Test
	public void includeExpansionAndItsLimit() throws Exception {
		TextFileHelper.WriteTextFile(mScriptRoot + File.separator + REPORT + File.separator + "ONE.jsx", "1");
		TextFileHelper.WriteTextFile(mScriptRoot + File.separator + "IBSLIB" + File.separator + "two.js", "2");
		String absolute = mScriptRoot + File.separator + REPORT + File.separator + "ONE.jsx";
		// Traced: @ONE gives 1. The spaced directive with IBSLIB/two.js, relative to the script
		// root, gives 2. The absolute path gives 1 and @MISSING gives nothing. The non-includefile
		// directive is dropped, so the result is "a1b2c1d-e-f".
		assertEquals("a1b2c1d-e-f", BizScript.ReadScript(REPORT, "S", "a<%@includefile=\"@ONE\"%>b<%@ includefile = \"IBSLIB/two.js\" %>c"
				+ "<%@includefile=\"" + absolute + "\"%>d-<%@includefile=\"@MISSING\"%>e-<%@other=\"@ONE\"%>f", false));
		String directive = "<%@includefile=\"@ONE\"%>";
		// Of 101 directives, 100 are expanded and the 101st is left as text, so expansion stops
		// after 100.
		assertEquals("1".repeat(100) + directive, BizScript.ReadScript(REPORT, "S", directive.repeat(101), false));
	}

	@Test
	public void pathsStayUnderTheReportPath() throws Exception {
		// Exists answers true for 'IBS' and 'IBS/..', the report path itself, and false for '..'
		// and '../reports'. The name with a colon is not written. Reading, writing, saving a
		// workbook and reading a CSV outside the report path are each refused by throwing.
		String script = "var fso = Matrix.getFileSystemObject(); var out = [fso.Exists('IBS'), fso.Exists('..'), fso.Exists('IBS/..'), fso.Exists('../reports'), fso.WriteTextFile('IBS:x.txt', 'x')];"
				+ "function refused(f) { try { f(); return 'open'; } catch (e) { return 'refused'; } }"
				+ "out.push(refused(function() { Matrix.getTextFileReader('../gallarel.log', 'UTF-8'); }));"
				+ "out.push(refused(function() { Matrix.getTextFileWriter('IBS/../../x.txt', 'UTF-8'); }));"
				+ "out.push(refused(function() { new com.gallarel.script.excel.ScriptWorkBook('k').Save('../x.xlsx'); }));"
				+ "out.push(refused(function() { Matrix.getUtility().ReadCSVFile(null, '../x.csv', true, ',', '\\n'); }));"
				+ "Matrix.getResponse().WriteResponseText(out.join(','));";
		new File(mFiles).mkdirs();
		assertEquals("true,false,true,false,false,refused,refused,refused,refused", run(script));
		assertFalse(new File(XMatrix.PATH_REPORTPATH, "../x.txt").exists());
		// A response file outside the report path is answered with File not found.
		assertTrue(run("Matrix.getResponse().WriteResponseTextFile('../../pom.xml');").contains("File not found"));
		// A script key holding ../ is refused with the [Save JScript] message, and no file is
		// written outside the script folder.
		String save = packet("com.gallarel.script.BizScriptSave", param("../../IBSOUT", new Crypt().getEncrypt("x")), "");
		assertTrue(post("PACKET", save, "ENC", "false", "OUT", "1").contains("[Save JScript]"));
		assertFalse(new File(XMatrix.PATH_REPORTPATH, "IBSOUT.jsx").exists());
	}

	@Test
	public void rowLimitOfServerScripts() throws Exception {
		String script = "var req = Matrix.getRequest(); var c = Matrix.getConnection(); c.Connect('SAMPLE'); var seen = 0; var out = [];"
				+ "var reads = [function(n) { req.setParam('VN_ROWS', n); return req.ExecuteReportDataSource('SERIES'); },"
				+ "function(n) { return Matrix.getResponse().CreateTable('T' + n, 'SAMPLE', 'SELECT generate_series(1, ' + n + ')'); },"
				+ "function(n) { return c.PreparedStatement('SELECT generate_series(1, ' + n + ')').executeQuery(); },"
				+ "function(n) { return c.ExecuteDataTable('SELECT generate_series(1, ' + n + ')'); }];"
				+ "reads.forEach(function(f) { [10000, 10001].forEach(function(n) { try { out.push(f(n).getRowCount()); } catch (e) { out.push('refused'); } }); });"
				+ "out.push(req.ExecuteReportDataSource('SERIES', CALL_BACK(function(row) { seen++; return 'skip'; })).getRowCount() + '/' + seen);"
				+ "Matrix.getResponse().WriteResponseText(out.join(','));";
		// Each of the four reads succeeds at 10000 rows and is refused at 10001. The callback read
		// uses the VN_ROWS of 10001 left by the first reads function: it sees all 10001 rows but,
		// answering 'skip' each time, keeps none, so the limit counts kept rows.
		assertEquals("10000,refused,10000,refused,10000,refused,10000,refused,0/10001", run(script));
	}
}
