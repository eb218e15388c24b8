/*
 * Tests CommonPopup through the servlet, using data sources stored in MTX_SQL under
 * @SYS_COMMON_POPUP@, each named by an IS_ prefixed SQL_ID. A request lists source ids in
 * #DATA_SOURCES#, and the reply maps each id to its SCHEMA and DATA. The sources query T_IS_POP,
 * which is created and filled once before all tests and removed afterwards, together with the
 * sources.
 */
package com.gallarel.services;

import static com.gallarel.services.RepositorySql.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.gallarel.Data.ServletTestSupport;

/** The @SYS_COMMON_POPUP@ data sources of MTX_SQL, run through the servlet. */
public class CommonPopupTest extends ServletTestSupport {

	/**
	 * Reply prefix of IS_DEPTH; numbers come back in decimal form, such as 1.0.
	 */
	private static final String SCHEMA = "{\"SCHEMA\": [{\"Name\": \"CODE\", \"DataType\": \"S\"}, {\"Name\": \"DEPTH\", \"DataType\": \"N\"}] , \"DATA\": ";

	@BeforeAll
	public static void insertSources() throws Exception {
		// Statement lines are separated by \n: the -- comment hides :VS_NONE only up to the line
		// end, leaving ORDER BY active, and the @ line can be dropped on its own.
		execute("DROP TABLE IF EXISTS T_IS_POP", "CREATE TABLE T_IS_POP (CODE VARCHAR(10), DEPTH INTEGER, PARENT VARCHAR(10), NAME VARCHAR(20))",
				"INSERT INTO T_IS_POP VALUES ('A', 1, 'R', 'alpha'), ('B', 1, 'X', 'beta'), ('C', 0, NULL, 'it''s'), ('D', 0, NULL, 'gamma')",
				"DELETE FROM MTX_SQL WHERE REPORT_CODE = '@SYS_COMMON_POPUP@' AND SQL_ID LIKE 'IS_%'",
				"INSERT INTO MTX_SQL (REPORT_CODE, SQL_ID, DBMS_CODE, SQL_TEXT) VALUES "
						+ "('@SYS_COMMON_POPUP@', 'IS_NAMES', 'MTXRPTY', 'SELECT CODE, NAME FROM T_IS_POP WHERE NAME LIKE %:VS_NAME% -- :VS_NONE\n ORDER BY 1'),"
						+ "('@SYS_COMMON_POPUP@', 'IS_DEPTH', 'SAMPLE', 'SELECT CODE, DEPTH FROM T_IS_POP WHERE DEPTH = :VN_DEPTH::int\n AND PARENT = @:VS_PARENT\n AND NAME <> :VS_NOT\n ORDER BY 1')");
	}

	@AfterAll
	public static void deleteSources() throws Exception {
		execute("DELETE FROM MTX_SQL WHERE REPORT_CODE = '@SYS_COMMON_POPUP@' AND SQL_ID LIKE 'IS_%'", "DROP TABLE T_IS_POP");
	}

	private String popup(String params) throws Exception {
		return post("PACKET", packet("com.gallarel.services.CommonPopup", params, ""), "ENC", "false", "OUT", "1");
	}

	@Test
	public void sourcesBoundWithPacketValues() throws Exception {
		signIn("admin");
		// Traced: only alpha contains lph, giving A; for depth 1 only A has parent R, since B's
		// parent is X.
		assertEquals("{\"items\": {\"IS_NAMES\": {\"SCHEMA\": [{\"Name\": \"CODE\", \"DataType\": \"S\"}, {\"Name\": \"NAME\", \"DataType\": \"S\"}] , "
				+ "\"DATA\": [[\"A\",\"alpha\"]]} , \"IS_DEPTH\": " + SCHEMA + "[[\"A\",1.0]]} }}",
				popup(param("#DATA_SOURCES#", "IS_NAMES, IS_DEPTH") + param("VS_NAME", "lph") + param("VN_DEPTH", "1") + param("VS_PARENT", "R") + param("VS_NOT", "x")));
	}

	@Test
	public void bindingRulesAndRefusals() throws Exception {
		signIn("admin");
		// an empty @ value drops its line; a :VS_ key works as well; quotes in a value are doubled
		String answer = popup(param("#DATA_SOURCES#", "IS_DEPTH") + param(":VN_DEPTH", "0") + param("VS_NOT", "it's"));
		// Traced: depth 0 gives C and D, and C is excluded because its name equals the bound it's,
		// leaving D.
		assertEquals("{\"items\": {\"IS_DEPTH\": " + SCHEMA + "[[\"D\",0.0]]} }}", answer);
		// Unknown source ids end in the generic error, without a class name.
		assertEquals("{\"retCode\":\"-99\", \"retMsg\":\"An error occurred while processing in server.\"}", popup(param("#DATA_SOURCES#", "IS_NONE")));
		// a number value that is not a number stays one text value; a value holding its own key is bound once
		assertEquals("{\"retCode\":\"-99\", \"retMsg\":\"An error occurred while processing in server.\"}",
				popup(param("#DATA_SOURCES#", "IS_DEPTH") + param("VN_DEPTH", "0 OR 1 = 1") + param("VS_NOT", "x")));
		// Bounding the call at ten seconds makes binding that kept replacing the key inside its
		// own value fail the test instead of hanging; no name contains x:VS_NAME, so DATA is
		// empty.
		String own = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> popup(param("#DATA_SOURCES#", "IS_NAMES") + param("VS_NAME", "x:VS_NAME")));
		assertEquals("{\"items\": {\"IS_NAMES\": {\"SCHEMA\": [{\"Name\": \"CODE\", \"DataType\": \"S\"}, {\"Name\": \"NAME\", \"DataType\": \"S\"}] , \"DATA\": []} }}", own);
		// With no parameters at all, the missing source list is reported by name.
		assertEquals("{\"retCode\":\"-99\", \"retMsg\":\"Parameter [#DATA_SOURCES#] is empty\"}", popup(""));
	}
}
