/*
 * Checks through the servlet that BizXML refuses an empty XML_NAME or TABLE_NAMES: after signing
 * in, each post fills the other parameter, so the answer can only name the empty one.
 */
package com.gallarel.Data;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** BizXML through the servlet with an empty XML_NAME or TABLE_NAMES. */
public class BizXMLParamTest extends ServletTestSupport {

	@Test
	public void emptyXmlNameOrTableNamesRefused() throws Exception {
		signIn("admin");
		String answer = post("PACKET", packet("com.gallarel.Data.BizXML", param("DBMS", "MTXRPTY") + param("XML_NAME", "") + param("TABLE_NAMES", "USERS"), ""),
				"ENC", "false", "OUT", "1");
		assertTrue(answer.contains("Parameter [XML_NAME] is null"), answer);
		// XML_NAME is filled here, so only TABLE_NAMES can be reported empty.
		answer = post("PACKET", packet("com.gallarel.Data.BizXML", param("DBMS", "MTXRPTY") + param("XML_NAME", "test.xml") + param("TABLE_NAMES", ""), ""),
				"ENC", "false", "OUT", "1");
		assertTrue(answer.contains("Parameter [TABLE_NAMES] is null"), answer);
	}
}
