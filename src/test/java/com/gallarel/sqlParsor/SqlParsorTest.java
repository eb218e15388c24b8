/*
 * Tests the SQL audit and SQL validator jobs from end to end. Each test seeds MTX_AUDIT_LIST
 * filters and MTX_AGENT_LOG rows through its own JDBC connection. It then runs the audit through a
 * servlet packet or through Audit.Run, and reads MTX_AUDIT_MST and MTX_AUDIT_LOG back as flat text
 * with Query. The validator tests post a packet or call SqlValidator.Validate and flatten its
 * result table. cleanUp removes every IAU-tagged or iauuser row after each test, so no test sees
 * another's data.
 */
package com.gallarel.sqlParsor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.gallarel.Data.DataTable;
import com.gallarel.Data.ServletTestSupport;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;

/**
 * BizAudit and SqlValidator through DataSetServlet, and the matching rules of Audit and
 * SqlValidator. Agent log rows lie in the middle of the audited days, so the time of day the
 * date bounds keep does not matter.
 */
public class SqlParsorTest extends ServletTestSupport {

	/**
	 * Rows meant to be audited use this time; excluded rows, such as RPT_E, use a time after the
	 * range ends.
	 */
	private static final Timestamp IN_RANGE = Timestamp.valueOf("2001-03-15 12:00:00");
	private Connection mConn;

	@BeforeEach
	public void open() throws Exception {
		// XMatrix is constructed only for its side effects; the instance is discarded before the
		// connection is taken.
		new XMatrix();
		mConn = new Generator().getConnectionDefault();
	}

	@AfterEach
	public void cleanUp() throws Exception {
		// Log rows are found through their master rows' AUDIT_SEQ, so they must go first; deleting
		// the masters first would leave this subquery empty and the logs behind.
		Exec("DELETE FROM MTX_AUDIT_LOG WHERE AUDIT_SEQ IN (SELECT AUDIT_SEQ FROM MTX_AUDIT_MST WHERE DESCRIPTION LIKE 'IAU%')");
		Exec("DELETE FROM MTX_AUDIT_MST WHERE DESCRIPTION LIKE 'IAU%'");
		Exec("DELETE FROM MTX_AUDIT_LIST WHERE AUDIT_ID LIKE 'IAU%'");
		Exec("DELETE FROM MTX_AGENT_LOG WHERE USER_CODE = 'iauuser'");
		// Closed last because every Exec above runs on this connection.
		mConn.close();
	}

	@Test
	public void auditThroughServlet() throws Exception {
		// The SAL filter names its table and column in lower case, yet RPT_A is still caught. The
		// 'N' filter on the dept table leaves RPT_B as PASS.
		Exec("INSERT INTO MTX_AUDIT_LIST VALUES ('IAU_SAL', 't_iau_emp', 'sal', 'Y'), ('IAU_OFF', 'T_IAU_DEPT', '*', 'N')");
		String join = "SELECT e.ENAME, e.SAL FROM T_IAU_EMP e JOIN T_IAU_DEPT d ON e.DEPTNO = d.DEPTNO";
		AgentLog("RPT_A", join, "Success", IN_RANGE);
		AgentLog("RPT_B", "SELECT d.DNAME FROM T_IAU_DEPT d", "Success", IN_RANGE);
		// Unparseable SQL gives an ERROR row carrying the parser's exception text; the rest of the
		// audit goes on.
		AgentLog("RPT_C", "SELEC broken", "Success", IN_RANGE);
		// Neither the failed run nor the out-of-range RPT_E reaches MTX_AUDIT_LOG, as the
		// single-row check at the end shows.
		AgentLog("RPT_D", join, "Fail", IN_RANGE);
		AgentLog("RPT_E", join, "Success", Timestamp.valueOf("2001-04-01 12:00:00"));
		signIn("admin");
		String answer = post("PACKET", packet("com.gallarel.sqlParsor.BizAudit", param("dtFrom", "2001-03-10") + param("dtTo", "2001-03-20")
				+ param("AuditDesc", "IAU audit") + param("WriteLog", "Y"), ""), "ENC", "false", "OUT", "1");
		// The FILTER text is " LOG(<audit id>)", then two newlines (JSON-escaped here), then the
		// logged SQL.
		assertTrue(answer.contains("\"FILTER\",\" LOG(IAU_SAL)\\n\\n" + join), answer);
		assertTrue(answer.contains("\"PASS\",\"SELECT d.DNAME FROM T_IAU_DEPT d"), answer);
		assertTrue(answer.contains("\"ERROR\",\"net.sf.jsqlparser.parser.ParseException"), answer);
		// With WriteLog Y, the answer ends with a WORK row reporting the commit.
		assertTrue(answer.endsWith("\"WORK\",\"COMMIT DATA\"]]} }}"), answer);
		assertEquals("admin 2001-03-10 2001-03-20", Query("SELECT USER_CODE, FROM_DATE, TO_DATE FROM MTX_AUDIT_MST WHERE DESCRIPTION = 'IAU audit'"));
		assertEquals("IAU_SAL RPT_A iauuser 10.0.0.13 SAMPLE " + join, Query("SELECT AUDIT_ID, REPORT_CODE, USER_CODE, IP_ADDR, DBMS_CODE, LOG_SQL FROM MTX_AUDIT_LOG"
				+ " WHERE AUDIT_SEQ = (SELECT AUDIT_SEQ FROM MTX_AUDIT_MST WHERE DESCRIPTION = 'IAU audit')"));
	}

	@Test
	public void auditWithoutFiltersCommitsNothing() throws Exception {
		Audit audit = new Audit();
		// With no filter rows inserted, Run returns -1 and writes no master row.
		assertEquals(-1, audit.Run(31, "2001-03-10", "2001-03-20", "admin", "IAU none"));
		assertEquals("", Query("SELECT AUDIT_SEQ FROM MTX_AUDIT_MST WHERE DESCRIPTION = 'IAU none'"));
	}

	/** Each row matches at most one filter, so the order the filters are read in does not matter. */
	@Test
	public void auditWildcardsAndColumnsThroughAliases() throws Exception {
		Exec("INSERT INTO MTX_AUDIT_LIST VALUES ('IAU_EXACT', 'T_IAU_EMP', 'SAL', 'Y'), ('IAU_IN', '*IAU_CARD*', '*NO*', 'Y'),"
				+ " ('IAU_END', '*_IAU_ACCT', '*_AMT', 'Y'), ('IAU_START', 'T_IAU_LOG*', 'PASS*', 'Y'),"
				+ " ('IAU_ANYCOL', 'T_IAU_KEY', '*', 'Y'), ('IAU_ANYTAB', '*', 'SSN_IAU', 'Y')");
		AgentLog("R01", "SELECT e.SAL FROM T_IAU_EMP e", "Success", IN_RANGE);
		// SALARY is not the exact column SAL, so R02 is not logged.
		AgentLog("R02", "SELECT SALARY FROM T_IAU_EMP", "Success", IN_RANGE);
		// A schema-qualified table still matches *IAU_CARD*, and CARD_NO_X matches *NO*.
		AgentLog("R03", "SELECT k.CARD_NO_X FROM S.MY_IAU_CARDS k", "Success", IN_RANGE);
		AgentLog("R04", "SELECT BAL_AMT FROM X_IAU_ACCT", "Success", IN_RANGE);
		// X_IAU_ACCT2 does not end in _IAU_ACCT, so R05 is skipped.
		AgentLog("R05", "SELECT BAL_AMT FROM X_IAU_ACCT2", "Success", IN_RANGE);
		AgentLog("R06", "SELECT PASSWD FROM T_IAU_LOGIN", "Success", IN_RANGE);
		AgentLog("R07", "SELECT l.USER_ID FROM T_IAU_LOGIN l", "Success", IN_RANGE);
		AgentLog("R08", "SELECT ID FROM T_IAU_KEY", "Success", IN_RANGE);
		AgentLog("R09", "SELECT o.SSN_IAU FROM T_IAU_ANY o", "Success", IN_RANGE);
		// d.SAL resolves through its alias to T_IAU_DEPT, not T_IAU_EMP, so R10 is not logged;
		// R11's e.SAL inside EXISTS is logged.
		AgentLog("R10", "SELECT d.SAL FROM T_IAU_EMP e JOIN T_IAU_DEPT d ON e.DEPTNO = d.DEPTNO", "Success", IN_RANGE);
		AgentLog("R11", "SELECT d.DNAME FROM T_IAU_DEPT d WHERE EXISTS (SELECT 1 FROM T_IAU_EMP e WHERE e.DEPTNO = d.DEPTNO AND e.SAL > 0)", "Success", IN_RANGE);
		// Here T_IAU_EMP names the CTE, not the base table, so R12 matches nothing.
		AgentLog("R12", "WITH T_IAU_EMP AS (SELECT SAL FROM T_IAU_PAY) SELECT SAL FROM T_IAU_EMP", "Success", IN_RANGE);
		// The returned sequence is the AUDIT_SEQ shared by the master row and its log rows.
		int seq = new Audit().Run(31, "2001-03-10", "2001-03-20", "admin", "IAU rules");
		assertEquals("R01 IAU_EXACT R03 IAU_IN R04 IAU_END R06 IAU_START R08 IAU_ANYCOL R09 IAU_ANYTAB R11 IAU_EXACT",
				Query("SELECT REPORT_CODE, AUDIT_ID FROM MTX_AUDIT_LOG WHERE AUDIT_SEQ = ? ORDER BY REPORT_CODE", seq));
	}

	@Test
	public void validatorThroughServlet() throws Exception {
		signIn("admin");
		String sql = "SELECT e.ENAME, d.DNAME FROM SCOTT.EMP e LEFT JOIN DEPT d ON e.DEPTNO = d.DEPTNO"
				+ " WHERE e.SAL > (SELECT AVG(SAL) FROM EMP x WHERE x.DEPTNO = e.DEPTNO)";
		// The correlated e.DEPTNO adds no depth-1 row for SCOTT.EMP; the subquery's EMP x is a
		// table of its own at depth 1.
		assertEquals("{\"items\": {\"RESULT\": {\"SCHEMA\": [{\"Name\": \"DEPTH\", \"DataType\": \"N\"}, {\"Name\": \"TABLE_NAME\", \"DataType\": \"S\"},"
				+ " {\"Name\": \"COLUMN_NAME\", \"DataType\": \"S\"}] , \"DATA\": [[0,\"SCOTT.EMP\",\"DEPTNO\"],[0,\"SCOTT.EMP\",\"ENAME\"],[0,\"SCOTT.EMP\",\"SAL\"],"
				+ "[0,\"DEPT\",\"DEPTNO\"],[0,\"DEPT\",\"DNAME\"],[1,\"EMP\",\"SAL\"],[1,\"EMP\",\"DEPTNO\"]]} }}",
				post("PACKET", packet("com.gallarel.sqlParsor.SqlValidator", param("#SQL#", "<![CDATA[" + sql + "]]>") + param("#DB_TYPE#", "1"), ""), "ENC", "false", "OUT", "1"));
		// Without OUT, a syntax error comes back as plain text beginning "<@e@>Error !!" and the
		// parser message.
		assertTrue(post("PACKET", packet("com.gallarel.sqlParsor.SqlValidator", param("#SQL#", "SELECT FROM WHERE"), ""), "ENC", "false")
				.startsWith("<@e@>Error !!net.sf.jsqlparser.parser.ParseException: Encountered: <K_SELECT>"));
	}

	@Test
	public void validatorSkipsNonBaseTablesAndPseudoTables() throws Exception {
		// The CTE big gives no rows, while its base table T_DEPT appears at depth 1 with the
		// quoted "LOC" unquoted. The second statement repeats T_EMP ENAME, but that row appears
		// only once.
		assertEquals("0 T_EMP DEPTNO|0 T_EMP ENAME|1 T_DEPT DEPTNO|1 T_DEPT LOC|",
				Validate("WITH big AS (SELECT DEPTNO FROM T_DEPT WHERE \"LOC\" = 'X') SELECT e.ENAME FROM T_EMP e JOIN big b ON e.DEPTNO = b.DEPTNO;"
						+ " SELECT ENAME FROM T_EMP", 1));
		String trigger = "UPDATE t SET NOTE = i.NOTE FROM T_EMP t JOIN inserted i ON t.ID = i.ID";
		// With dbType 2 the trigger table inserted is left out; with dbType 1 it is kept as
		// INSERTED.
		assertEquals("0 T_EMP ID|0 T_EMP NOTE|", Validate(trigger, 2));
		assertTrue(Validate(trigger, 1).contains("0 INSERTED ID|"));
	}

	/**
	 * Flattens each result row as "depth table column|", for example "0 T_EMP ENAME|". It also
	 * asserts that Validate returned true.
	 */
	private String Validate(String sql, int dbType) throws Exception {
		DataTable result = new DataTable();
		result.AddColumn("DEPTH", true);
		result.AddColumn("TABLE_NAME", false);
		result.AddColumn("COLUMN_NAME", false);
		assertTrue(new SqlValidator().Validate(sql, dbType, new KeyValueCollection(), result));
		StringBuilder rows = new StringBuilder();
		for (int r = 0; r < result.getRecordCount(); r++) {
			rows.append(result.getRow(r).getString("DEPTH", "")).append(' ').append(result.getRow(r).getString("TABLE_NAME", ""))
					.append(' ').append(result.getRow(r).getString("COLUMN_NAME", "")).append('|');
		}
		return rows.toString();
	}

	/**
	 * The report code is stored in LOG_ATTR1 and the object code in OBJECT_CODE; the audit reads
	 * them back as REPORT_CODE and DBMS_CODE.
	 */
	private void AgentLog(String reportCode, String sql, String logResult, Timestamp time) throws Exception {
		PreparedStatement stmt = mConn.prepareStatement("INSERT INTO MTX_AGENT_LOG (MODULE_CODE, USER_CODE, IP_ADDR, OBJECT_CODE, SQL_TEXT, LOG_ATTR1,"
				+ " LOGTYPE_CODE, LOG_RESULT, LOG_START_TIME) VALUES ('MW', 'iauuser', '10.0.0.13', 'SAMPLE', ?, ?, '190', ?, ?)");
		stmt.setString(1, sql);
		stmt.setString(2, reportCode);
		stmt.setString(3, logResult);
		stmt.setTimestamp(4, time);
		stmt.executeUpdate();
		stmt.close();
	}

	private void Exec(String sql) throws Exception {
		PreparedStatement stmt = mConn.prepareStatement(sql);
		stmt.executeUpdate();
		stmt.close();
	}

	/** The rows of sql, values separated by spaces. */
	private String Query(String sql, Object... values) throws Exception {
		PreparedStatement stmt = mConn.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			stmt.setObject(i + 1, values[i]);
		}
		ResultSet rs = stmt.executeQuery();
		StringBuilder text = new StringBuilder();
		while (rs.next()) {
			for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
				// Joins every value of every row with single spaces, so an empty result is "" and
				// a SQL null becomes the text null.
				text.append(text.length() > 0 ? " " : "").append(rs.getString(c));
			}
		}
		stmt.close();
		return text.toString();
	}
}
