/*
 * Registers table T_IFX_AUDIT for auditing and writes three agent log rows with the same SQL.
 * Their times are 30 s after midnight and 30 s before the end of one day, and 30 s after midnight
 * of the next. The test then runs BizAudit for that single day and expects exactly two audit log
 * rows under this description. The finally block removes everything by description, SQL text and
 * audit id, deleting audit logs before their master rows because the logs are found through the
 * master's AUDIT_SEQ.
 */
package com.gallarel.sqlParsor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import com.gallarel.Data.ServletTestSupport;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;

/**
 * BizAudit through the servlet over one day: SQL captured just after midnight and just before the
 * end of that day both fall in the range.
 */
public class AuditDateRangeTest extends ServletTestSupport {

	private static final String SQL = "SELECT NOTE FROM T_IFX_AUDIT";
	private static final String DESC = "IFX audit date range";

	@Test
	public void wholeDaysAudited() throws Exception {
		new XMatrix();
		try (Connection conn = new Generator().getConnectionDefault()) {
			try {
				conn.createStatement().executeUpdate("INSERT INTO MTX_AUDIT_LIST (AUDIT_ID, TABLE_NAME, COLUMN_NAME, USE_YN) VALUES ('IFX_AUDIT', 'T_IFX_AUDIT', '*', 'Y')");
				// The time is bound as text and cast in SQL so the string becomes a timestamp.
				PreparedStatement log = conn.prepareStatement("INSERT INTO MTX_AGENT_LOG (MODULE_CODE, USER_CODE, IP_ADDR, OBJECT_CODE, SQL_TEXT, LOG_ATTR1, LOGTYPE_CODE,"
						+ " LOG_RESULT, LOG_START_TIME) VALUES ('MW', 'admin', '127.0.0.1', 'MTXRPTY', ?, 'RPT0001', '190', 'Success', CAST(? AS TIMESTAMP))");
				// Each time is 30 s inside a day boundary; the third falls on the next day and
				// must be left out.
				for (String time : new String[] { "2001-02-03 00:00:30", "2001-02-03 23:59:30", "2001-02-04 00:00:30" }) {
					log.setString(1, SQL);
					log.setString(2, time);
					log.executeUpdate();
				}
				signIn("admin");
				// The same date for dtFrom and dtTo asks for a range of one day.
				post("PACKET", packet("com.gallarel.sqlParsor.BizAudit", param("dtFrom", "2001-02-03") + param("dtTo", "2001-02-03") + param("AuditDesc", DESC), ""),
						"ENC", "false", "OUT", "1");
				PreparedStatement count = conn.prepareStatement("SELECT COUNT(*) FROM MTX_AUDIT_LOG L JOIN MTX_AUDIT_MST M ON M.AUDIT_SEQ = L.AUDIT_SEQ"
						+ " WHERE M.DESCRIPTION = ? AND L.LOG_SQL = ?");
				count.setString(1, DESC);
				count.setString(2, SQL);
				ResultSet rs = count.executeQuery();
				rs.next();
				// Two rows: both times on 2001-02-03 are counted, and the 2001-02-04 row is not.
				assertEquals(2, rs.getInt(1));
			} finally {
				// Logs go first because they are selected through the master rows deleted next.
				PreparedStatement stmt = conn.prepareStatement("DELETE FROM MTX_AUDIT_LOG WHERE AUDIT_SEQ IN (SELECT AUDIT_SEQ FROM MTX_AUDIT_MST WHERE DESCRIPTION = ?)");
				stmt.setString(1, DESC);
				stmt.executeUpdate();
				stmt = conn.prepareStatement("DELETE FROM MTX_AUDIT_MST WHERE DESCRIPTION = ?");
				stmt.setString(1, DESC);
				stmt.executeUpdate();
				stmt = conn.prepareStatement("DELETE FROM MTX_AGENT_LOG WHERE SQL_TEXT = ?");
				stmt.setString(1, SQL);
				stmt.executeUpdate();
				conn.createStatement().executeUpdate("DELETE FROM MTX_AUDIT_LIST WHERE AUDIT_ID = 'IFX_AUDIT'");
			}
		}
	}
}
