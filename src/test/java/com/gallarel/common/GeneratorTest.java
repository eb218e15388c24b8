package com.gallarel.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import com.gallarel.common.jco.Generator;
import com.gallarel.core.DatabaseInfo;

public class GeneratorTest {

	@Test
	public void connectionByCodeFromDbmsTable() throws Exception {
		try (Connection conn = new Generator().getConnection("SAMPLE", "admin")) {
			ResultSet rs = conn.createStatement().executeQuery("SELECT USER_NAME FROM MTX_USER WHERE USER_CODE = 'admin'");
			assertTrue(rs.next());
			assertEquals("Administrator", rs.getString(1));
		}
		assertThrows(Exception.class, () -> new Generator().getConnection("NO_SUCH_DBMS"));
	}

	@Test
	public void databaseInfoOfConnectionCode() {
		DatabaseInfo info = new DatabaseInfo();
		assertTrue(info.getDatabaseInfoMap("MTXRPTY"));
		assertEquals(31, info.getProductNo());
		assertFalse(new DatabaseInfo().getDatabaseInfoMap("NO_SUCH_DBMS"));
	}
}
