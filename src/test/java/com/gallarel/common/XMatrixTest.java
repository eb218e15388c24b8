package com.gallarel.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

public class XMatrixTest {

	@Test
	public void settingsAndRepositoryOptionsAreLoaded() {
		new XMatrix();
		assertTrue(new File(XMatrix.PATH_REPORTPATH).isAbsolute());
		assertTrue(new File(XMatrix.PATH_REPORTPATH).isDirectory());
		assertEquals(31, XMatrix.DBMS_DBKIND);
		assertEquals("UTF-8", XMatrix.WEB_REQUESTCHARSET);
		assertEquals("10000", XMatrix.getRepOption("SERVERSCRIPT_LIMIT_ROWS"));
		assertNull(XMatrix.getRepOption("NO_SUCH_OPTION"));
		assertNull(XMatrix.getLIC_V0());
	}
}
