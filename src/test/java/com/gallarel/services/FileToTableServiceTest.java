/*
 * Exercises FileToTableService by writing text or workbook files into an IS_UPLOAD folder under
 * the report path and posting a packet that names the file and its parsing options. Each answer is
 * compared as a whole string with JSON built by table() and col(), so the schema types, the number
 * formats and the spacing all have to match. The tests expect a loaded file to be gone afterwards,
 * default column names when no header is given, and a path that climbs out of the report folder to
 * be refused.
 */
package com.gallarel.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.gallarel.Data.ServletTestSupport;
import com.gallarel.common.XMatrix;

/** A file under the report path loaded into a table by FileToTableService. */
public class FileToTableServiceTest extends ServletTestSupport {

	/**
	 * Creates the parent folders before writing, so the first call in a clean report path still
	 * works; an existing file of the same name is overwritten.
	 */
	private static File write(String name, String text) throws Exception {
		new XMatrix();
		File file = new File(XMatrix.PATH_REPORTPATH + File.separator + "IS_UPLOAD" + File.separator + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * ENC false and OUT 1 go with every request here; with them the answer comes back as the JSON
	 * text that table() and the error strings describe.
	 */
	private String load(String params) throws Exception {
		return post("PACKET", packet("com.gallarel.services.FileToTableService", params, ""), "ENC", "false", "OUT", "1");
	}

	/**
	 * Builds the exact answer text for one table named EXCEL, including the odd spaces around the
	 * brackets, because assertEquals compares the whole string.
	 */
	private static String table(String schema, String data) {
		return "{\"items\": {\"EXCEL\": {\"SCHEMA\": [" + schema + "] , \"DATA\": [" + data + "]} }}";
	}

	/**
	 * The type letter is S for text columns and N for numeric ones, as the expected answers use
	 * them.
	 */
	private static String col(String name, String type) {
		return "{\"Name\": \"" + name + "\", \"DataType\": \"" + type + "\"}";
	}

	@Test
	public void csvAndExcelFilesLoaded() throws Exception {
		signIn("admin");
		// Sent with ';' and header 'n', the .csv is still expected back split on commas with its
		// first row as the header. The quoted "a,b" stays one field, 0094 keeps its leading zero
		// as text, and AMT values 1.5 and 2 come back as 1.5 and 2.0.
		File csv = write("is.csv", "CODE,AMT,NAME\n0094,1.5,\"a,b\"\n0100,2,c\n");
		assertEquals(table(col("CODE", "S") + ", " + col("AMT", "N") + ", " + col("NAME", "S"), "[\"0094\",1.5,\"a,b\"],[\"0100\",2.0,\"c\"]"),
				load(param("#FILE_PATH#", "IS_UPLOAD/is.csv") + param("#COL_SEPARATOR#", ";") + param("#CONTAIN_HEADER#", "n")));
		// A successful load is expected to delete the uploaded file.
		assertFalse(csv.exists());
		// The empty write only creates the folders and the file; the workbook stream below then
		// replaces its contents.
		File xlsx = write("is.xlsx", "");
		try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
			Sheet sheet = book.createSheet("S1");
			sheet.createRow(0).createCell(0).setCellValue("ITEM");
			sheet.getRow(0).createCell(1).setCellValue("QTY");
			sheet.createRow(1).createCell(0).setCellValue("pen");
			sheet.getRow(1).createCell(1).setCellValue(3);
			sheet.createRow(2).createCell(0).setCellValue("ink");
			sheet.getRow(2).createCell(1).setCellValue(12);
			book.write(out);
		}
		// A backslash in FILE_PATH is accepted too, and numeric cells 3 and 12 come back as
		// doubles 3.0 and 12.0.
		assertEquals(table(col("ITEM", "S") + ", " + col("QTY", "N"), "[\"pen\",3.0],[\"ink\",12.0]"), load(param("#FILE_PATH#", "IS_UPLOAD\\is.xlsx")));
		assertFalse(xlsx.exists());
	}

	@Test
	public void separatorsHeaderAndNumericColumns() throws Exception {
		signIn("admin");
		// The whole file is one line, with ';' between columns and '|' between rows, and its first
		// row is the header. The last column E is empty in both rows and comes back as "" with
		// type S. Z (0.5 and 0) is numeric, while K ("01", "2") and V ("1", "x") stay text.
		write("is.txt", "K;V;Z;E|01;1;0.5;|2;x;0;|");
		String data = "[\"01\",\"1\",0.5,\"\"],[\"2\",\"x\",0.0,\"\"]";
		assertEquals(table(col("K", "S") + ", " + col("V", "S") + ", " + col("Z", "N") + ", " + col("E", "S"), data),
				load(param("#FILE_PATH#", "IS_UPLOAD/is.txt") + param("#COL_SEPARATOR#", ";") + param("#ROW_SEPARATOR#", "|") + param("#CONTAIN_HEADER#", "Y")));
		// With no header flag, columns are named COLUMN0, COLUMN1 and so on, and a plain newline
		// ends each row.
		write("is.txt", "a\tb\n");
		assertEquals(table(col("COLUMN0", "S") + ", " + col("COLUMN1", "S"), "[\"a\",\"b\"]"),
				load(param("#FILE_PATH#", "IS_UPLOAD/is.txt") + param("#COL_SEPARATOR#", "\t")));
		// The file sits in the parent of the report path, so "../isout.csv" points at it from
		// inside; the answer is expected to be "File not found", with the slash escaped as \/ in
		// the JSON.
		File outside = new File(XMatrix.PATH_REPORTPATH).getParentFile().toPath().resolve("isout.csv").toFile();
		Files.write(outside.toPath(), "A\n1\n".getBytes());
		assertEquals("{\"retCode\":\"-99\", \"retMsg\":\"File not found [..\\/isout.csv]\"}", load(param("#FILE_PATH#", "../isout.csv")));
		// A successful delete also shows the refused request left the outside file in place.
		assertTrue(outside.delete());
	}
}
