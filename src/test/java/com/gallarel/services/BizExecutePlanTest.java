/*
 * Tests drive BizExecutePlan through the servlet, each posting a packet that carries an
 * ExecutePlan and then checking both the JSON reply and the rows left in the scratch tables. The
 * small static helpers build the XML pieces by plain string concatenation: grid columns, rows,
 * Execute steps, CDATA SQL, row filters and actions. run() wraps them into a posted packet. Tables
 * are created once, then emptied with a fresh admin sign-in before every test, so each expected
 * row list starts from empty tables. rows() renders a table as comma-joined fields with
 * space-joined rows, giving "" for an empty table.
 */
package com.gallarel.services;

import static com.gallarel.services.RepositorySql.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.gallarel.Data.ServletTestSupport;
import com.gallarel.common.Crypt;

/** BizExecutePlan through the servlet, on tables T_IS_PLAN and T_IS_LOG of the repository. */
public class BizExecutePlanTest extends ServletTestSupport {

	/**
	 * Column list shared by every grid built here, in the order ID, AMT, NOTE that row() fills its
	 * three Data cells.
	 */
	private static final String COLUMNS = "<Column Name=\"ID\" KeyType=\"3\" DataType=\"1\"/><Column Name=\"AMT\" KeyType=\"1\" DataType=\"0\"/>"
			+ "<Column Name=\"NOTE\" KeyType=\"2\" DataType=\"1\"/>";

	@BeforeAll
	public static void createTables() throws Exception {
		// Dropping first lets a run start cleanly after an earlier run left the tables behind; the
		// first string holds two statements in one call.
		execute("DROP TABLE IF EXISTS T_IS_PLAN; DROP TABLE IF EXISTS T_IS_LOG",
				"CREATE TABLE T_IS_PLAN (ID VARCHAR(10) PRIMARY KEY, AMT NUMERIC, NOTE VARCHAR(50))", "CREATE TABLE T_IS_LOG (ID VARCHAR(10), NOTE VARCHAR(50))");
	}

	@AfterAll
	public static void dropTables() throws Exception {
		// Also removes the ISRPT rows of MTX_SQL that the version-two test inserts.
		execute("DROP TABLE IF EXISTS T_IS_PLAN; DROP TABLE IF EXISTS T_IS_LOG", "DELETE FROM MTX_SQL WHERE REPORT_CODE = 'ISRPT'");
	}

	@BeforeEach
	public void emptyTables() throws Exception {
		execute("DELETE FROM T_IS_PLAN; DELETE FROM T_IS_LOG");
		signIn("admin");
	}

	private static String rows(String table) throws Exception {
		// Ordering by the first two columns makes the expected strings stable; T_IS_LOG has no
		// key, so duplicate rows would both show.
		return RepositorySql.rows("SELECT * FROM " + table + " ORDER BY 1, 2");
	}

	private static String grid(String name, String rows) {
		// Row values and names go in unescaped, so callers must pass text that is already valid
		// inside XML.
		return "<DataTable Name=\"" + name + "\" TableName=\"\" DBType=\"31\" DMLType=\"0\"><Columns>" + COLUMNS + "</Columns><Rows>" + rows + "</Rows></DataTable>";
	}

	private static String row(String state, String id, String amt, String note) {
		// RowState values used below are N, U, D and empty; a row with an empty state changes
		// nothing in rowFiltersOfInsertUpdateDelete.
		return "<Row RowState=\"" + state + "\"><Datas><Data>" + id + "</Data><Data>" + amt + "</Data><Data>" + note + "</Data></Datas></Row>";
	}

	/** An Execute of the plan: attrs, then Columns or Insert/Update/Delete and filter elements. */
	private static String exe(String attrs, String inner) {
		return "<Execute " + attrs + ">" + inner + "</Execute>";
	}

	private static String sql(String element, String text) {
		// CDATA lets SQL hold quotes, < and > without escaping, as long as the text never contains
		// "]]>".
		return "<" + element + "><![CDATA[" + text + "]]></" + element + ">";
	}

	private static String filter(String element, String operator, String value, String text) {
		// The operator sits in an XML attribute, so callers pass > and <> as &gt; and &lt;&gt;.
		return "<" + element + " Operator=\"" + operator + "\" FilterValue=\"" + value + "\"><![CDATA[" + text + "]]></" + element + ">";
	}

	private static String tableColumns(String noteAttrs) {
		// Maps each grid column onto the table column of the same name; extra attributes can be
		// added to NOTE only.
		return "<Columns><Column Name=\"ID\" KeyType=\"3\" GridColumnName=\"ID\"/><Column Name=\"AMT\" DataType=\"0\" GridColumnName=\"AMT\"/>"
				+ "<Column Name=\"NOTE\" KeyType=\"2\" GridColumnName=\"NOTE\" " + noteAttrs + "/></Columns>";
	}

	private static String action(String name, String params, String inner) {
		return "<Action Name=\"" + name + "\"><Parameters>" + params + "</Parameters>" + inner + "</Action>";
	}

	private String run(String plan, String params, String tables) throws Exception {
		// Replacing RPT0001 with ISRPT makes code lookups such as LOG_INS search MTX_SQL under
		// ISRPT; the plan is then spliced in as the last child of Packet.
		String packet = packet("com.gallarel.services.BizExecutePlan", params, tables).replace("RPT0001", "ISRPT");
		return post("PACKET", packet.replace("</Packet>", plan + "</Packet>"), "ENC", "false", "OUT", "1");
	}

	@Test
	public void versionOneSavesGridAndRunsSql() throws Exception {
		// Traced: E1 saves both grid rows; E2 runs once per row, logging A (AMT 10 > 5) and
		// skipping B (AMT 1); E3 runs once, logging the VS_TAG parameter with the signed-in user
		// code.
		String plan = "<ExecutePlan Name=\"P1\" QueryType=\"1\" Version=\"1\">"
				+ exe("Name=\"E1\" ExecutionType=\"0\" DMLType=\"0\" DataControl=\"G\" ConnectionCode=\"MTXRPTY\" TableName=\"T_IS_PLAN\"", tableColumns(""))
				+ exe("Name=\"E2\" ExecutionType=\"1\" ExecutionOption=\"0\" DataControl=\"G\" ConnectionCode=\"MTXRPTY\"",
						sql("Insert", "INSERT INTO T_IS_LOG (ID, NOTE) VALUES (:ID, :NOTE)") + filter("InsertFilter", "&gt;", "5", "SELECT :AMT"))
				+ exe("Name=\"E3\" ExecutionType=\"1\" ExecutionOption=\"1\" ConnectionCode=\"SAMPLE\"",
						sql("Insert", "INSERT INTO T_IS_LOG (ID, NOTE) VALUES (:VS_TAG, <@USER_CODE@>)"))
				+ "</ExecutePlan>";
		assertEquals("{\"items\": {}}", run(plan, param("VS_TAG", "once"), grid("G", row("N", "A", "10", "big") + row("N", "B", "1", "small"))));
		assertEquals("A,10,big B,1,small", rows("T_IS_PLAN"));
		assertEquals("A,big once,admin", rows("T_IS_LOG"));
	}

	@Test
	public void versionTwoActionsWithSqlCodesAndThrowException() throws Exception {
		// The Insert of step S1 holds the code LOG_INS, not SQL, so its text is read from this
		// MTX_SQL row; ''v2'' is a quoted literal inside the stored statement.
		execute("DELETE FROM MTX_SQL WHERE REPORT_CODE = 'ISRPT'",
				"INSERT INTO MTX_SQL (REPORT_CODE, SQL_ID, SQL_TEXT, ISENCRYPT) VALUES ('ISRPT', 'LOG_INS', 'INSERT INTO T_IS_LOG (ID, NOTE) VALUES (:VS_ID, ''v2'')', 'N')");
		// The IF action's SQL parameter is given encrypted.
		String ifSql = new Crypt().getEncrypt("SELECT COUNT(*) FROM T_IS_PLAN WHERE ID = :VS_ID");
		// First run: T_IS_PLAN is empty, the count 0 is not > 0, the children are skipped, and
		// Table saves V2. Second run: the count is 1, so ThrowException stops the plan with its
		// message.
		String plan = "<ExecutePlan Name=\"P2\" QueryType=\"2\" Version=\"2\">" + action("Nope", "", "")
				+ action("SQL", "", exe("Name=\"S1\" ExecutionType=\"1\" ExecutionOption=\"1\" ConnectionCode=\"MTXRPTY\"", "<Insert>LOG_INS</Insert>"))
				+ action("IF", "<Param Key=\"ConnectionCode\">MTXRPTY</Param><Param Key=\"Operator\">&gt;</Param><Param Key=\"Value\">0</Param><Param Key=\"SQL\">" + ifSql + "</Param>",
						"<Childrens>" + action("Nope", "", "") + action("ThrowException", "<Param Key=\"Message\">ID exists</Param>", "") + "</Childrens>")
				+ action("Table", "", exe("Name=\"T1\" DataControl=\"G\" ConnectionCode=\"MTXRPTY\" TableName=\"T_IS_PLAN\"", tableColumns("")))
				+ "</ExecutePlan>";
		String grid = grid("G", row("N", "V2", "3", "x"));
		assertEquals("{\"items\": {}}", run(plan, param("VS_ID", "V2"), grid));
		assertEquals("{\"retCode\":\"-99\", \"retMsg\":\"ID exists\"}", run(plan, param("VS_ID", "V2"), grid));
		assertEquals("V2,3,x", rows("T_IS_PLAN"));
		// Only one log row remains, so the second run's LOG_INS insert, made before the exception,
		// was not kept.
		assertEquals("V2,v2", rows("T_IS_LOG"));
	}

	@Test
	public void rowFiltersOfInsertUpdateDelete() throws Exception {
		execute("INSERT INTO T_IS_PLAN VALUES ('A', 10, 'a'), ('B', 1, 'b'), ('C', 7, 'c'), ('D', 2, 'd')", "INSERT INTO T_IS_LOG VALUES ('D', 'logged')");
		// Traced: E (10 > 9) is logged while F (3) is not; A is updated because its stored note
		// 'a' <> 'b', while B keeps 'b'; C is deleted because no log row exists for it, while D,
		// logged in setup, survives.
		String plan = "<ExecutePlan Name=\"P3\" QueryType=\"1\" Version=\"1\">"
				+ exe("Name=\"E1\" ExecutionType=\"1\" ExecutionOption=\"0\" DataControl=\"G\" ConnectionCode=\"MTXRPTY\"",
						sql("Insert", "INSERT INTO T_IS_LOG VALUES (:ID, 'ins')") + filter("InsertFilter", "&gt;", "9", "SELECT :AMT")
						+ sql("Update", "UPDATE T_IS_PLAN SET NOTE = :NOTE WHERE ID = :ID") + filter("UpdateFilter", "&lt;&gt;", "b", "SELECT NOTE FROM T_IS_PLAN WHERE ID = :ID")
						+ sql("Delete", "DELETE FROM T_IS_PLAN WHERE ID = :ID") + filter("DeleteFilter", "=", "0", "SELECT COUNT(*) FROM T_IS_LOG WHERE ID = :ID"))
				+ "</ExecutePlan>";
		String rows = row("N", "E", "10", "") + row("N", "F", "3", "") + row("U", "A", "10", "a2") + row("U", "B", "1", "b2")
				+ row("D", "C", "7", "") + row("D", "D", "2", "") + row("", "G", "99", "");
		assertEquals("{\"items\": {}}", run(plan, "", grid("G", rows)));
		assertEquals("A,10,a2 B,1,b D,2,d", rows("T_IS_PLAN"));
		assertEquals("D,logged E,ins", rows("T_IS_LOG"));
	}

	@Test
	public void tableBatchMergeAndCommandTypes() throws Exception {
		execute("INSERT INTO T_IS_PLAN VALUES ('A', 10, 'a'), ('E', 1, 'e')");
		// E1 inserts B and updates A's AMT to 20, while NOTE with SaveMode 1 keeps 'a'. E2 turns
		// the existing E into an update and inserts C. E3 inserts the updated row D and leaves A,
		// whose row was marked deleted, in place.
		String plan = "<ExecutePlan Name=\"P4\" QueryType=\"1\" Version=\"1\">"
				+ exe("Name=\"E1\" DMLType=\"1\" DataControl=\"G1\" ConnectionCode=\"MTXRPTY\" TableName=\"T_IS_PLAN\"", tableColumns("SaveMode=\"1\""))
				+ exe("Name=\"E2\" DMLType=\"2\" DataControl=\"G2\" ConnectionCode=\"MTXRPTY\" TableName=\"T_IS_PLAN\"", tableColumns(""))
				+ exe("Name=\"E3\" DMLType=\"0\" DataControl=\"G3\" ConnectionCode=\"MTXRPTY\" TableName=\"T_IS_PLAN\" UpdataCommadType=\"Insert\" DeleteCommadType=\"None\"", tableColumns(""))
				+ "</ExecutePlan>";
		String tables = grid("G1", row("N", "B", "5", "b") + row("U", "A", "20", "not saved"))
				+ grid("G2", row("N", "E", "30", "merged") + row("N", "C", "1", "c"))
				+ grid("G3", row("U", "D", "4", "from update") + row("D", "A", "1", ""));
		assertEquals("{\"items\": {}}", run(plan, "", tables));
		assertEquals("A,20,a B,5,b C,1,c D,4,from update E,30,merged", rows("T_IS_PLAN"));
	}

	@Test
	public void jsonIfRunsChildrenThenNext() throws Exception {
		String ifSql = new Crypt().getEncrypt("SELECT COUNT(*) FROM T_IS_PLAN");
		// Template of a single SQL step; %s becomes the logged ID and USER_CODE the signed-in
		// user.
		String insert = "{\"Name\":\"S\",\"ExecutionType\":1,\"ExecutionOption\":1,\"ConnectionCode\":\"MTXRPTY\",\"Insert\":\"INSERT INTO T_IS_LOG VALUES ('%s', <@USER_CODE@>)\"}";
		// The packet is built by hand in JSON. The IF counts T_IS_PLAN, which is empty after
		// setup, so 0 = 0 and its children run. The child SQL step nests its Execute inside an
		// Action object, while the following top-level SQL step carries Execute directly.
		String json = "{\"AuthInfo\":{\"UserCode\":\"admin\"},\"ExecuteInfo\":{\"ReportCode\":\"ISRPT\"},"
				+ "\"ParamSet\":[{\"Key\":\"#CLASS_NAME#\",\"Value\":\"com.gallarel.services.BizExecutePlan\"}],"
				+ "\"ExecutePlan\":{\"Name\":\"J\",\"QueryType\":1,\"Version\":2,\"Actions\":["
				+ "{\"Name\":\"IF\",\"Parameters\":[{\"Key\":\"ConnectionCode\",\"Value\":\"SAMPLE\"},{\"Key\":\"Operator\",\"Value\":\"=\"},"
				+ "{\"Key\":\"Value\",\"Value\":\"0\"},{\"Key\":\"SQL\",\"Value\":\"" + ifSql + "\"}],"
				+ "\"Childrens\":[{\"Name\":\"Nope\"},{\"Name\":\"SQL\",\"Action\":{\"Name\":\"SQL\",\"Execute\":" + String.format(insert, "child") + "}}]},"
				+ "{\"Name\":\"Nope\"},{\"Name\":\"SQL\",\"Execute\":" + String.format(insert, "next") + "}]}}";
		assertEquals("{\"items\": {}}", post("PACKET", json, "ENC", "false", "OUT", "1"));
		assertEquals("child,admin next,admin", rows("T_IS_LOG"));
	}

	/** A plan of one statement run with the given parameters. */
	private String runSql(String text, String params) throws Exception {
		return run("<ExecutePlan Name=\"P6\" QueryType=\"1\" Version=\"1\">" + exe("Name=\"E1\" ExecutionType=\"1\" ExecutionOption=\"1\" ConnectionCode=\"MTXRPTY\"",
				sql("Insert", text)) + "</ExecutePlan>", params, "");
	}

	// a comma list bound inside parentheses (plain and quoted items are literals, anything else is one text value),
	// a session value with a quote, a month back from 31 March, and a cast right after a placeholder
	@Test
	public void parameterBindingForms() throws Exception {
		for (String list : new String[] { "admin,x", "'admin','O''Neil'", "'x',(SELECT MIN(USER_CODE) FROM MTX_USER),'y'", "'x') OR USER_CODE IN ('admin','y'" }) {
			// The list is the assertion message, so a failure names the form. Only the first two
			// lists match admin; the subquery and the text that closes the parenthesis each stay
			// one value that matches no user.
			assertEquals("{\"items\": {}}", runSql("INSERT INTO T_IS_LOG SELECT USER_CODE, 'in' FROM MTX_USER WHERE USER_CODE IN (:VS_U)", param("VS_U", "<![CDATA[" + list + "]]>")), list);
		}
		assertEquals("admin,in admin,in", rows("T_IS_LOG"));
		// A name holding a quote checks that the session value is bound without breaking the
		// statement.
		execute("DELETE FROM T_IS_LOG; UPDATE MTX_USER SET USER_NAME = 'O''Neil' WHERE USER_CODE = 'admin'");
		try {
			// Signing in again picks up the changed name for the session value read by
			// :VS_USER_NAME$.
			signIn("admin");
			// The date result, 2024-02-29, is the last day of February in that leap year.
			assertEquals("{\"items\": {}}", runSql("INSERT INTO T_IS_LOG VALUES (:VS_USER_NAME$, :VS_FUNC(0,-1,0,yyyy-MM-dd,2024-03-31))", ""));
			assertEquals("{\"items\": {}}", runSql("INSERT INTO T_IS_LOG VALUES (:VS_ID::text, 'cast')", param("VS_ID", "c1")));
		} finally {
			// Restoring the name in finally keeps later tests independent of this change even when
			// an assertion fails.
			execute("UPDATE MTX_USER SET USER_NAME = 'Administrator' WHERE USER_CODE = 'admin'");
		}
		assertEquals("O'Neil,2024-02-29 c1,cast", rows("T_IS_LOG"));
	}

	@Test
	public void failingStepRollsBackEarlierSteps() throws Exception {
		String first = exe("Name=\"E1\" ExecutionType=\"1\" ConnectionCode=\"MTXRPTY\"", sql("Insert", new Crypt().getEncrypt("INSERT INTO T_IS_LOG VALUES ('first', '')")));
		// T_IS_NONE is never created, so this step fails after E1 has inserted.
		String failing = exe("Name=\"E2\" ExecutionType=\"1\" ConnectionCode=\"MTXRPTY\"", sql("Insert", new Crypt().getEncrypt("INSERT INTO T_IS_NONE VALUES (1)")));
		assertEquals("{\"retCode\":\"-99\", \"retMsg\":\"An error occurred while processing in server.[BizExecutePlan]\"}",
				run("<ExecutePlan Name=\"P5\" Version=\"1\">" + first + failing + "</ExecutePlan>", "", ""));
		// An empty log shows that E1's insert was rolled back with the failing step.
		assertEquals("", rows("T_IS_LOG"));
		// The same step alone commits, so the empty log above came from the rollback and not from
		// E1.
		assertEquals("{\"items\": {}}", run("<ExecutePlan Name=\"P5\" Version=\"1\">" + first + "</ExecutePlan>", "", ""));
		assertEquals("first,", rows("T_IS_LOG"));
	}
}
