/*
 * Checks how DataTable output marks an SQL NULL in three cases: an export to a file through
 * DataSetExecutorService, WriteToJsp over a live ResultSet, and WriteToJsp over a row filled by
 * hand. In each case the null marker <@null@> must stand where the value would go. The second test
 * hands DataTable.getRecordValue a ResultSet proxy whose CLOB holds EUC-KR bytes widened one per
 * char, and expects the Korean text back.
 */
package com.gallarel.Data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.SimpleDateFormat;

import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.Test;

import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;
import com.gallarel.core.DatabaseInfo;
import com.gallarel.istudio.service.DataSetExecutorService;

/**
 * DataTable's text writers (file export and JSP stream) with SQL NULL, and the CLOB read of a
 * US7ASCII connection.
 */
public class DataTableWriteTest {

	/**
	 * The query yields exactly one row: column A holds 'a' and column B is NULL cast to VARCHAR.
	 */
	private static final String SQL = "SELECT 'a' AS A, CAST(NULL AS VARCHAR) AS B";

	@Test
	public void nullWrittenAsNullMarker() throws Exception {
		new XMatrix();
		DataSetExecutorService executor = new DataSetExecutorService();
		// ExecuteExport returns only the file name; the next lines join it to the EXPORT folder
		// under PATH_REPORTPATH.
		String file = executor.ExecuteExport("<DataSources><DataSource Name=\"N\" ConnectionCode=\"MTXRPTY\"><SQL>" + SQL + "</SQL></DataSource></DataSources>",
				"IFX-NULL", null, null);
		executor.Close();
		File export = new File(XMatrix.PATH_REPORTPATH + File.separator + "EXPORT" + File.separator + file);
		String text = new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8);
		// The export is deleted before the assertion, so a failing run leaves no file behind.
		export.delete();
		// Expected row: 'a', the column marker, the null marker for B, then the row marker,
		// starting right after a line break.
		assertTrue(text.contains("\na<@c@><@null@><@r@>\n"), text);

		try (Connection conn = new Generator().getConnectionDefault()) {
			StringWriter out = new StringWriter();
			new DataTable("N", conn.createStatement().executeQuery(SQL)).WriteToJsp(new PrintWriter(out));
			assertTrue(out.toString().contains("\na<@c@><@null@><@r@>"), out.toString());
		}
		DataTable rows = new DataTable("R", null);
		rows.AddColumn("A", false);
		// With one column there is no column marker, so the row must read "<@null@><@r@>".
		rows.AppendRow().setData("A", null);
		StringWriter out = new StringWriter();
		rows.WriteToJsp(new PrintWriter(out));
		assertTrue(out.toString().contains("\n<@null@><@r@>"), out.toString());
	}

	@Test
	public void clobOfAsciiConnectionDecodedOnce() throws Exception {
		// Each Hangul syllable is two bytes in EUC-KR, so stored holds four chars, one per byte:
		// the shape the test gives to a CLOB read over a US7ASCII connection.
		String stored = new String("한글".getBytes("EUC-KR"), StandardCharsets.ISO_8859_1);
		// Only getClob gets an answer of its own; every other call, such as wasNull, is answered
		// with Boolean.FALSE.
		ResultSet rs = (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ResultSet.class },
				(proxy, method, args) -> "getClob".equals(method.getName()) ? new SerialClob(stored.toCharArray()) : Boolean.FALSE);
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		// The expected two syllables come back only if the four widened chars are turned back into
		// EUC-KR bytes and decoded once.
		assertEquals("한글", DataTable.getRecordValue(rs, Types.CLOB, 1, fmt, fmt, true, new DatabaseInfo(), null));
	}
}
