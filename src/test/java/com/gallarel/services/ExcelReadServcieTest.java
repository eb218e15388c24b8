/*
 * Builds one small workbook in both the binary .xls and the XML .xlsx format, posts its path to
 * the ExcelReadServcie packet through the servlet test support, and compares the JSON answer with
 * one expected table. write fills a second sheet and makes it active, so the expected data shows
 * that only the active sheet is read. file places every workbook under the IS_UPLOAD folder of the
 * report path. The tests also check that the service deletes the file after reading it, on success
 * and on a broken workbook, and that missing or escaping paths answer retCode -99.
 */
package com.gallarel.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.gallarel.Data.ServletTestSupport;
import com.gallarel.common.XMatrix;

/** The active sheet of an uploaded .xls / .xlsx file read into table EXCEL. */
public class ExcelReadServcieTest extends ServletTestSupport {

	/**
	 * Four string columns because D is the widest used column. S2 has no row at index 0 and the
	 * table has no line for it, while never-created cells in column A come out as "". Numbers keep
	 * their fraction (12345.5, 2.0625), and formula cells give their cached results: C2*2 = 24691
	 * and B3&"!" = "ink!". Row 4 holds only D4, so COL1 to COL3 are empty there.
	 */
	private static final String EXCEL = "{\"items\": {\"EXCEL\": {\"SCHEMA\": [{\"Name\": \"COL1\", \"DataType\": \"S\"}, {\"Name\": \"COL2\", \"DataType\": \"S\"}, "
			+ "{\"Name\": \"COL3\", \"DataType\": \"S\"}, {\"Name\": \"COL4\", \"DataType\": \"S\"}] , "
			+ "\"DATA\": [[\"\",\"pen\",\"12345.5\",\"24691\"],[\"\",\"ink\",\"2.0625\",\"ink!\"],[\"\",\"\",\"\",\"last\"]]} }}";

	/**
	 * XMatrix is constructed before its static PATH_REPORTPATH is read. The parent folders are
	 * made so that write and Files.write can create the file.
	 */
	private static File file(String name) {
		new XMatrix();
		File file = new File(XMatrix.PATH_REPORTPATH + File.separator + "IS_UPLOAD" + File.separator + name);
		file.getParentFile().mkdirs();
		return file;
	}

	/** Sheet S2 (active) holds rows 2-3 from column B: text, number, and a number or text formula; row 4 only D4. */
	private static File write(Workbook book, String name) throws Exception {
		// Sheet S1 sits at index 0 with a cell that must not appear in the answer.
		// setActiveSheet(1) below makes S2 the sheet to read.
		book.createSheet("S1").createRow(0).createCell(0).setCellValue("not active");
		Sheet sheet = book.createSheet("S2");
		Row r1 = sheet.createRow(1);
		r1.createCell(1).setCellValue("pen");
		r1.createCell(2).setCellValue(12345.5);
		// D2 and D3 hold formulas rather than values, so the reader must return their results, not
		// their text.
		r1.createCell(3).setCellFormula("C2*2");
		Row r2 = sheet.createRow(2);
		r2.createCell(1).setCellValue("ink");
		r2.createCell(2).setCellValue(2.0625);
		r2.createCell(3).setCellFormula("B3&\"!\"");
		sheet.createRow(3).createCell(3).setCellValue("last");
		book.setActiveSheet(1);
		// Stores the formula results in the cells before writing, so the file carries 24691 and
		// "ink!".
		book.getCreationHelper().createFormulaEvaluator().evaluateAll();
		File file = file(name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			book.write(out);
		}
		book.close();
		return file;
	}

	private String read(String path) throws Exception {
		// The path travels as the #FILE_PATH# parameter of the packet, and ENC=false and OUT=1 are
		// sent as extra form fields.
		return post("PACKET", packet("com.gallarel.services.ExcelReadServcie", param("#FILE_PATH#", path), ""), "ENC", "false", "OUT", "1");
	}

	@Test
	public void activeSheetOfXlsAndXlsx() throws Exception {
		signIn("admin");
		File xls = write(new HSSFWorkbook(), "isread.xls");
		// The .xls path uses / and the .xlsx path uses a backslash, so both separators must
		// resolve inside IS_UPLOAD.
		assertEquals(EXCEL, read("IS_UPLOAD/isread.xls"));
		// The service removes the uploaded file once it has been read.
		assertFalse(xls.exists());
		File xlsx = write(new XSSFWorkbook(), "isread.xlsx");
		assertEquals(EXCEL, read("IS_UPLOAD\\isread.xlsx"));
		assertFalse(xlsx.exists());
	}

	@Test
	public void missingOutsideAndBrokenFiles() throws Exception {
		signIn("admin");
		assertEquals("{\"retCode\":\"-99\", \"retMsg\":\"File not found [IS_UPLOAD\\/none.xlsx]\"}", read("IS_UPLOAD/none.xlsx"));
		// A path that climbs out of IS_UPLOAD answers the same file-not-found message as a missing
		// file. The JSON escapes / as \/ in the message.
		assertEquals("{\"retCode\":\"-99\", \"retMsg\":\"File not found [..\\/is.xlsx]\"}", read("../is.xlsx"));
		File broken = file("broken.xlsx");
		Files.write(broken.toPath(), "not a workbook".getBytes());
		// POI's message for bytes of neither workbook format is passed through, and the file is
		// still deleted.
		assertEquals("{\"retCode\":\"-99\", \"retMsg\":\"Your InputStream was neither an OLE2 stream, nor an OOXML stream\"}", read("IS_UPLOAD/broken.xlsx"));
		assertFalse(broken.exists());
	}
}
