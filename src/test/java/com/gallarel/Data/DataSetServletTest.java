/*
 * Drives the data servlet's PACKET dispatch end to end with the signIn, post and send helpers of
 * ServletTestSupport. Packets naming a business class go in plain or encrypted, as XML or as JSON,
 * and the answers are checked in two forms: JSON when OUT=1 is sent, and the delimited text form
 * otherwise. The @BeforeAll step writes the test.xml query file that BizXML reads by DataSource
 * key. The DML tests create T_DML on the default connection, post BizExecuteDML packets built from
 * dmlTable and row, and read the table back with rows.
 */
package com.gallarel.Data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.gallarel.common.Crypt;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;
import com.gallarel.Data.io.TextFileHelper;

public class DataSetServletTest extends ServletTestSupport {

	/**
	 * The BizXML packet that several tests reuse: it asks connection MTXRPTY for the USERS query
	 * of test.xml. refusals edits its UserCode attribute by text replacement, so the packet text
	 * must carry UserCode="admin".
	 */
	private static final String USERS = packet("com.gallarel.Data.BizXML",
			param("DBMS", "MTXRPTY") + param("XML_NAME", "test.xml") + param("TABLE_NAMES", "USERS"), "");

	@BeforeAll
	public static void writeSqlFile() throws Exception {
		// The instance is thrown away; the constructor only has to run before
		// XMatrix.PATH_REPORTPATH is read on the next line.
		new XMatrix();
		// Two keyed queries. FOLDERS labels PARENT_FOLDER_CODE as FOLDER_CODE as well, so its
		// result has a repeated column label, which namedSqlOfXmlFile relies on.
		TextFileHelper.WriteTextFile(XMatrix.PATH_REPORTPATH + File.separator + "sql_files" + File.separator + "test.xml",
				"<Queries><DataSource Key=\"USERS\"><SQL><![CDATA[SELECT USER_CODE, USER_NAME FROM MTX_USER WHERE USER_CODE = 'admin']]></SQL></DataSource>"
						+ "<DataSource Key=\"FOLDERS\"><SQL><![CDATA[SELECT FOLDER_CODE, PARENT_FOLDER_CODE AS FOLDER_CODE, FOLDER_NAME FROM MTX_FOLDER WHERE FOLDER_CODE = 'FLD0001']]></SQL></DataSource></Queries>");
	}

	@Test
	public void packetDispatchInBothFormsAndAnswers() throws Exception {
		signIn("admin");
		// With ENC=false and OUT=1 the plain packet is answered as JSON: a SCHEMA list of column
		// names, each with DataType S, then a DATA list of rows.
		assertEquals("{\"items\": {\"USERS\": {\"SCHEMA\": [{\"Name\": \"USER_CODE\", \"DataType\": \"S\"}, {\"Name\": \"USER_NAME\", \"DataType\": \"S\"}] , \"DATA\": [[\"admin\",\"Administrator\"]]} }}",
				post("PACKET", USERS, "ENC", "false", "OUT", "1"));
		// Sent encrypted and without OUT, the same packet is answered in text form: the table
		// name, the name|type schema entries and the row values, each section closed by its
		// marker.
		assertEquals("USERS<@TABLE@>USER_CODE|S「Ⓒ」USER_NAME|S<@SCHEMA@>admin「Ⓒ」Administrator「Ⓡ」<@DATA@>",
				post("PACKET", new Crypt().getEncrypt(USERS)));
		// The JSON form of the same request: AuthInfo, ExecuteInfo, and a ParamSet of Key/Value
		// pairs whose #CLASS_NAME# entry picks the business class.
		String json = "{\"AuthInfo\":{\"UserCode\":\"admin\"},\"ExecuteInfo\":{\"ReportCode\":\"RPT0001\"},\"ParamSet\":["
				+ "{\"Key\":\"#CLASS_NAME#\",\"Value\":\"com.gallarel.Data.BizXML\"},{\"Key\":\"DBMS\",\"Value\":\"MTXRPTY\"},"
				+ "{\"Key\":\"XML_NAME\",\"Value\":\"test.xml\"},{\"Key\":\"TABLE_NAMES\",\"Value\":\"USERS\"}]}";
		assertTrue(post("PACKET", json, "ENC", "false", "OUT", "1").contains("[[\"admin\",\"Administrator\"]]"));
	}

	@Test
	public void refusals() throws Exception {
		// Posted before this test signs in, the packet is refused with code (#01).
		assertTrue(post("PACKET", USERS, "ENC", "false").contains("(#01)"));
		// SignIn with an unknown user code is answered with HTTP 403.
		assertEquals(403, send("SignIn", "USER_CODE", "nobody").statusCode());
		signIn("admin");
		// Once admin is signed in, a packet whose UserCode differs from the session user is
		// refused with the #02 session message.
		assertTrue(post("PACKET", USERS.replace("UserCode=\"admin\"", "UserCode=\"other\""), "ENC", "false").endsWith("<@e@>session is not validated !! (#02)"));
		// An empty class name is reported as a null #CLASS_NAME# parameter. A class that is not a
		// business class, such as java.lang.String, is named in the rejection.
		assertTrue(post("PACKET", packet("", "", ""), "ENC", "false", "OUT", "1").contains("Parameter [#CLASS_NAME#] is null"));
		assertTrue(post("PACKET", packet("java.lang.String", "", ""), "ENC", "false", "OUT", "1").contains("java.lang.String Is not validate"));
	}

	@Test
	public void namedSqlOfXmlFile() throws Exception {
		signIn("admin");
		// TABLE_NAMES lists two keys separated by a comma and a space, and both tables must come
		// back, here from connection SAMPLE.
		String answer = post("PACKET", packet("com.gallarel.Data.BizXML",
				param("DBMS", "SAMPLE") + param("XML_NAME", "test.xml") + param("TABLE_NAMES", "USERS, FOLDERS"), ""), "ENC", "false", "OUT", "1");
		assertTrue(answer.contains("\"USERS\": {") && answer.contains("\"FOLDERS\": {"));
		// a repeated label keeps its first column, and the columns after it keep their own values
		assertTrue(answer.contains("[[\"FLD0001\",\"Sales\"]]"), answer);
		// The text form obeys the same rule for the repeated label: FOLDERS alone ends with the
		// single row FLD0001 and Sales.
		assertTrue(post("PACKET", packet("com.gallarel.Data.BizXML", param("DBMS", "SAMPLE") + param("XML_NAME", "test.xml") + param("TABLE_NAMES", "FOLDERS"), ""), "ENC", "false")
				.endsWith("<@SCHEMA@>FLD0001「Ⓒ」Sales「Ⓡ」<@DATA@>"));
	}

	@Test
	public void cancelStopsRunningJobOfKey() throws Exception {
		signIn("admin");
		try (Connection conn = new Generator().getConnectionDefault()) {
			createTable(conn);
			// The cancel runs on a pool thread and posts SID #009 500 ms after starting. It
			// carries the same hashcode K-CANCEL as the DML packet, and that shared hashcode is
			// what ties it to the running job.
			CompletableFuture<String> cancel = CompletableFuture.supplyAsync(() -> {
				try {
					Thread.sleep(500);
					return post("SID", "#009", "hashcode", "K-CANCEL");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			// The first row's AMT text is a pg_sleep(2) subquery, which keeps the job busy past
			// the 500 ms mark. The second row would add C2.
			String answer = post("PACKET", packet("com.gallarel.Data.BizExecuteDML", "",
					dmlTable("MTXRPTY", 0, 3, row("N", "C1", "(SELECT 1 FROM pg_sleep(2))", "x") + row("N", "C2", "2", "y"))), "ENC", "false", "OUT", "1", "hashcode", "K-CANCEL");
			// Both answers are empty and T_DML reads back empty, so after the cancel neither C1
			// nor C2 is kept.
			assertEquals("", cancel.get());
			assertEquals("", answer);
			assertEquals("", rows(conn));
			conn.createStatement().execute("DROP TABLE T_DML");
		}
	}

	@Test
	public void chunkedPacketAssembledThenRun() throws Exception {
		signIn("admin");
		// The nanoTime suffix keeps this run's chunk file apart from files left by earlier runs.
		String name = "chunk" + System.nanoTime() + ".txt";
		int half = USERS.length() / 2;
		// The packet is handed over in two halves under one EXT name, first half first. Each #024
		// post answers an empty string, and #025 then runs the assembled packet and answers in
		// JSON.
		assertEquals("", post("SID", "#024", "EXT", name, "PACKET", USERS.substring(0, half), "ENC", "false"));
		assertEquals("", post("SID", "#024", "EXT", name, "PACKET", USERS.substring(half), "ENC", "false"));
		assertTrue(post("SID", "#025", "EXT", name, "OUT", "1").contains("[[\"admin\",\"Administrator\"]]"));
	}

	/**
	 * Builds the DataTable XML for T_DML with the column order ID, AMT, NOTE. conn sets
	 * ConnectionCode, dmlType sets DMLType, and idKeyType sets the KeyType of ID only; AMT and
	 * NOTE keep KeyType 1 and 2. rows is Row XML built by row().
	 */
	private static String dmlTable(String conn, int dmlType, int idKeyType, String rows) {
		return "<DataTable Name=\"G\" TableName=\"T_DML\" ConnectionCode=\"" + conn + "\" DBType=\"31\" DMLType=\"" + dmlType + "\"><Columns>"
				+ "<Column Name=\"ID\" KeyType=\"" + idKeyType + "\" DataType=\"1\"/><Column Name=\"AMT\" KeyType=\"1\" DataType=\"0\"/>"
				+ "<Column Name=\"NOTE\" KeyType=\"2\" DataType=\"1\"/></Columns><Rows>" + rows + "</Rows></DataTable>";
	}

	/**
	 * One Row element. state is the RowState (N, U or D in these tests), and the three Data values
	 * must follow the column order ID, AMT, NOTE.
	 */
	private static String row(String state, String id, String amt, String note) {
		return "<Row RowState=\"" + state + "\"><Datas><Data>" + id + "</Data><Data>" + amt + "</Data><Data>" + note + "</Data></Datas></Row>";
	}

	/**
	 * Posts a BizExecuteDML packet with no parameters and the given table, asking for a JSON
	 * answer.
	 */
	private String dml(String table) throws Exception {
		return post("PACKET", packet("com.gallarel.Data.BizExecuteDML", "", table), "ENC", "false", "OUT", "1");
	}

	/**
	 * The table is dropped first, so one left over from an aborted run does not make CREATE TABLE
	 * fail.
	 */
	private static void createTable(Connection conn) throws Exception {
		conn.createStatement().execute("DROP TABLE IF EXISTS T_DML");
		conn.createStatement().execute("CREATE TABLE T_DML (ID VARCHAR(10) PRIMARY KEY, AMT NUMERIC, NOTE VARCHAR(50))");
	}

	/**
	 * Renders T_DML as space-separated ID=AMTNOTE entries ordered by ID, so a row with A0, 10 and
	 * x reads "A0=10x". AMT is read with getInt, so any fraction is dropped. An empty table gives
	 * "".
	 */
	private static String rows(Connection conn) throws Exception {
		StringBuilder sb = new StringBuilder();
		ResultSet rs = conn.createStatement().executeQuery("SELECT ID, AMT, NOTE FROM T_DML ORDER BY ID");
		while (rs.next()) {
			sb.append(rs.getString(1)).append('=').append(rs.getInt(2)).append(rs.getString(3)).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void tableRowsSavedOnTwoConnections() throws Exception {
		signIn("admin");
		try (Connection conn = new Generator().getConnectionDefault()) {
			createTable(conn);
			// With an N row, each DMLType 0, 1 and 2 inserts one row and answers an empty items
			// object, giving A0, A1 and A2.
			for (int type = 0; type <= 2; type++) {
				assertEquals("{\"items\": {}}", dml(dmlTable("MTXRPTY", type, 3, row("N", "A" + type, "10", "x"))));
			}
			assertEquals("A0=10x A1=10x A2=10x", rows(conn));
			// Through SAMPLE, the U row changes A0 to 99/u and the D row removes A1. The default
			// connection sees these changes, so both connection codes reach the same T_DML.
			dml(dmlTable("SAMPLE", 0, 3, row("U", "A0", "99", "u") + row("D", "A1", "0", "")));
			dml(dmlTable("SAMPLE", 1, 3, row("N", "B1", "5", "b")));
			dml(dmlTable("MTXRPTY", 2, 3, row("N", "A2", "7", "m")));
			assertEquals("A0=99u A2=7m B1=5b", rows(conn));
			// With ID's KeyType set to 1 instead of 3, the U row is answered with retCode -99, and
			// the next line shows the table left unchanged.
			assertTrue(dml(dmlTable("MTXRPTY", 0, 1, row("U", "A0", "1", "nokey"))).contains("\"retCode\":\"-99\""));
			assertEquals("A0=99u A2=7m B1=5b", rows(conn));
			conn.createStatement().execute("DROP TABLE T_DML");
		}
	}
}
