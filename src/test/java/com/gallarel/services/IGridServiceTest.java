/*
 * Checks IGridService end to end. It builds the table T_IX_DATA on the default connection and
 * writes iGrid template (.json) and data set (.ds) files into the IXRPT design folder. Then it
 * posts packets carrying a grid code and a job type. Export jobs answer with a file name that
 * export() reads from items.EXPORT and turns into a path under EXPORT, and the tests open the
 * XLSX, HTML, HML and DOCX results to check cell contents. Further tests cover a request value
 * overriding a template name, refusal of bad templates, and cancelling a running data set query
 * through a shared hashcode.
 */
package com.gallarel.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.gallarel.Data.ServletTestSupport;
import com.gallarel.Data.io.TextFileHelper;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;
import com.google.gson.JsonParser;

/**
 * An iGrid template plus its .ds data set (run by IGridExecutorService on connection SAMPLE)
 * rendered and exported from the servlet.
 */
public class IGridServiceTest extends ServletTestSupport {

	/**
	 * Design folder of report IXRPT, ending in a separator so file names can be appended directly;
	 * it is set by prepare().
	 */
	private static String mFolder;

	@BeforeAll
	public static void prepare() throws Exception {
		new XMatrix();
		try (Connection conn = new Generator().getConnectionDefault()) {
			// DROP IF EXISTS lets a run start cleanly even when an earlier run stopped before
			// dropTable().
			conn.createStatement().execute("DROP TABLE IF EXISTS T_IX_DATA");
			conn.createStatement().execute("CREATE TABLE T_IX_DATA (ID VARCHAR(10), AMT NUMERIC)");
			conn.createStatement().execute("INSERT INTO T_IX_DATA VALUES ('A', 5), ('B', 15), ('C', 25)");
		}
		mFolder = XMatrix.PATH_REPORTPATH + File.separator + "iGRID_DESIGN" + File.separator + "IXRPT" + File.separator;
		// VN_MIN is not in the request: it comes from the name's cell (=5+5) before the data set runs.
		// V1!A3 refers to sheet H1, which the XLSX export leaves out.
		TextFileHelper.WriteTextFile(mFolder + "G1.json", "{\"WorkSheets\":[{\"Name\":\"V1\",\"Ranges\":[{\"Range\":\"A1\",\"Value\":\"Report\"},"
				+ "{\"Range\":\"A2\",\"Formula\":\"=5+5\"},{\"Range\":\"A3\",\"Formula\":\"=H1!A1*2\"}]},"
				+ "{\"Name\":\"H1\",\"Ranges\":[{\"Range\":\"A1\",\"Value\":\"21\",\"Type\":1}]},"
				+ "{\"Name\":\"C1\",\"Ranges\":[{\"Range\":\"B4\",\"Value\":\":EDIT\"}]}],"
				+ "\"Names\":[{\"Name\":\"VN_MIN\",\"RefersTo\":\"V1!$A$2\"}]}");
		// With VN_MIN = 10 the query returns B (15) and C (25), written from V1!B3 down. The
		// header "id" lands in row index 2, B in index 3 and C in index 4, which the assertions
		// read back.
		TextFileHelper.WriteTextFile(mFolder + "G1.ds", "{\"DataSets\":[{\"Name\":\"T1\",\"ConnectionCode\":\"SAMPLE\","
				+ "\"SQL\":\"SELECT ID, AMT FROM T_IX_DATA WHERE AMT >= :VN_MIN ORDER BY ID\",\"OutputAddress\":\"'V1'!$B$3:$C$9\"}]}");
		// NOV1 has no sheet V1, which the refusal test expects to be reported.
		TextFileHelper.WriteTextFile(mFolder + "NOV1.json", "{\"WorkSheets\":[{\"Name\":\"X\"}]}");
		TextFileHelper.WriteTextFile(mFolder + "SLOW.json", "{\"WorkSheets\":[{\"Name\":\"V1\"}]}");
		// pg_sleep(20) keeps the query running for 20 seconds, long enough for the cancel request
		// in dataSetQueryCancelledByKey to arrive.
		TextFileHelper.WriteTextFile(mFolder + "SLOW.ds", "{\"DataSets\":[{\"ConnectionCode\":\"SAMPLE\",\"SQL\":\"SELECT pg_sleep(20)\",\"OutputAddress\":\"A1\"}]}");
	}

	@AfterAll
	public static void dropTable() throws Exception {
		try (Connection conn = new Generator().getConnectionDefault()) {
			conn.createStatement().execute("DROP TABLE T_IX_DATA");
		}
	}

	/**
	 * post() takes alternating field names and values. The first six slots hold the packet, ENC
	 * and OUT pairs, and any extra pairs in form (such as hashcode) are copied in after them from
	 * index 6.
	 */
	private String run(String grid, String jobType, String params, String... form) throws Exception {
		String[] args = new String[form.length + 6];
		args[0] = "PACKET";
		args[1] = packet("com.gallarel.services.IGridService",
				param("#AUD_REPORT_CODE#", "IXRPT") + param("#GRID_CODE#", grid) + param("#JOB_TYPE#", jobType) + params, "");
		args[2] = "ENC";
		args[3] = "false";
		args[4] = "OUT";
		args[5] = "1";
		System.arraycopy(form, 0, args, 6, form.length);
		return post(args);
	}

	/**
	 * Reads the export file name from items.EXPORT.DATA[0][0] of the JSON answer; it fails with an
	 * exception if the answer holds no EXPORT item.
	 */
	private Path export(String jobType, String params) throws Exception {
		String answer = run("G1", jobType, params);
		String name = JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("items").getAsJsonObject("EXPORT")
				.getAsJsonArray("DATA").get(0).getAsJsonArray().get(0).getAsString();
		return Path.of(XMatrix.PATH_REPORTPATH, "EXPORT", name);
	}

	@Test
	public void templateAndDataSetExportedInEveryFormat() throws Exception {
		signIn("admin");
		Path xlsx = export("XLSX", "");
		assertTrue(xlsx.getFileName().toString().matches("IGD\\w+\\.xlsx"));
		try (InputStream in = new FileInputStream(xlsx.toFile())) {
			XSSFWorkbook x = new XSSFWorkbook(in);
			// Only V1 is expected in the workbook; H1 and C1 are left out.
			assertEquals(1, x.getNumberOfSheets());
			XSSFSheet v1 = x.getSheet("V1");
			assertEquals("id|B|C", v1.getRow(2).getCell(1) + "|" + v1.getRow(3).getCell(1) + "|" + v1.getRow(4).getCell(1));
			assertEquals(25.0, v1.getRow(4).getCell(2).getNumericCellValue(), 1e-9);
			// A3 holds =H1!A1*2 with H1!A1 = 21, so 42 is expected as a number even though sheet
			// H1 is not exported.
			XSSFCell fromH1 = v1.getRow(2).getCell(0);
			assertEquals(XSSFCell.CELL_TYPE_NUMERIC, fromH1.getCellType());
			assertEquals(42.0, fromH1.getNumericCellValue(), 1e-9);
		}
		String html = Files.readString(export("HTML", ""));
		// The ':EDIT' value at C1!B4 is expected to show as CTL='EDIT' on V1's B4, which holds B.
		// Row A (amount 5) falls below VN_MIN and must not appear.
		assertTrue(html.contains("CTL='EDIT'> B</TD>") && html.contains("> 25</TD>") && !html.contains("> A</TD>"), html);
		String hml = Files.readString(export("HML", ""));
		assertTrue(hml.matches("(?s).*<CHAR>\\s*B</CHAR>.*<CHAR>\\s*25</CHAR>.*"), hml);
		try (InputStream in = new FileInputStream(export("DOCX", "").toFile())) {
			String text = new XWPFWordExtractor(new XWPFDocument(in)).getText();
			assertTrue(text.contains("B\t15") && text.contains("C\t25") && !text.contains("A\t5"), text);
		}
		// The JSON job answers with the template content directly instead of an export file name.
		String json = run("G1", "JSON", "");
		assertTrue(json.contains("\"Report\"") && json.contains("\"EDIT\""), json);
	}

	@Test
	public void requestParameterWinsAndBadTemplatesRefused() throws Exception {
		signIn("admin");
		// VN_MIN=20 in the request takes the place of the =5+5 cell, so only C (25) is left. C
		// moves up to row index 3, and row index 4 is never created, so getRow returns null.
		try (InputStream in = new FileInputStream(export("XLSX", param("VN_MIN", "20")).toFile())) {
			XSSFSheet v1 = new XSSFWorkbook(in).getSheet("V1");
			assertEquals("C", v1.getRow(3).getCell(1).getStringCellValue());
			assertEquals(null, v1.getRow(4));
		}
		// A grid code that climbs out of the design folder is refused before any file is read.
		assertTrue(run("../../sql_files/x", "XLSX", "").contains("Invalid iGrid path"));
		assertTrue(run("NONE", "XLSX", "").contains("File not found - iGrid Template"));
		assertTrue(run("NOV1", "XLSX", "").contains("WorkSheet not found (V1)"));
	}

	@Test
	public void dataSetQueryCancelledByKey() throws Exception {
		signIn("admin");
		// After one second, this thread posts SID #009 with the same hashcode as the running
		// request, which is expected to cancel the sleeping query.
		Thread canceller = new Thread(() -> {
			try {
				Thread.sleep(1000);
				post("SID", "#009", "hashcode", "IX-CANCEL");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		long start = System.currentTimeMillis();
		canceller.start();
		String answer = run("SLOW", "XLSX", "", "hashcode", "IX-CANCEL");
		canceller.join();
		// Well under the 20 seconds of pg_sleep, which proves the query was cut short and not
		// waited out.
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertTrue(answer.contains("Cancel..(IX-CANCEL)"), answer);
		assertFalse(answer.contains("EXPORT"));
	}
}
