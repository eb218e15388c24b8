/*
 * Writes each workbook under IFX_UPLOAD in XMatrix.PATH_REPORTPATH and reads it back in two ways,
 * each for both the .xlsx and .xls formats. The servlet way posts an ExcelReadServcie packet whose
 * #FILE_PATH# is relative to the report path. The script way calls
 * ScriptExcelHelper.ReadExcelTable with the full path that write returns. Both must give boolean
 * cells as TRUE or FALSE. The servlet answer must give missing cells as empty strings and must not
 * add an empty row for the missing sheet row.
 */
package com.gallarel.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.gallarel.Data.DataTable;
import com.gallarel.Data.Packet;
import com.gallarel.Data.ServletTestSupport;
import com.gallarel.common.XMatrix;
import com.gallarel.script.ScriptExcelHelper;

/**
 * Reading an uploaded Excel file: ExcelReadServcie as the servlet runs it, and ScriptExcelHelper as a
 * script does, on sheets with a missing row, a missing cell and TRUE/FALSE cells.
 */
public class ExcelUploadReadTest extends ServletTestSupport {

	private static String write(Workbook wb, String name) throws Exception {
		new XMatrix();
		File file = new File(XMatrix.PATH_REPORTPATH + File.separator + "IFX_UPLOAD" + File.separator + name);
		// Creates IFX_UPLOAD if it is missing, so the first write into a fresh report path does
		// not fail.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			wb.write(out);
		}
		return file.getPath();
	}

	/** Row 1: a, TRUE, (none), d; row 2 missing; row 3: x, (none), FALSE. */
	private static Workbook withGaps(Workbook wb) {
		Sheet sheet = wb.createSheet("S");
		Row first = sheet.createRow(0);
		first.createCell(0).setCellValue("a");
		first.createCell(1).setCellValue(true);
		first.createCell(3).setCellValue("d");
		Row third = sheet.createRow(2);
		third.createCell(0).setCellValue("x");
		third.createCell(2).setCellValue(false);
		return wb;
	}

	@Test
	public void uploadReadPastGapsWithBooleans() throws Exception {
		signIn("admin");
		for (Workbook wb : new Workbook[] { new XSSFWorkbook(), new HSSFWorkbook() }) {
			String name = wb instanceof XSSFWorkbook ? "up.xlsx" : "up.xls";
			write(withGaps(wb), name);
			// The relative path IFX_UPLOAD/name points at the same file write created under the
			// report path.
			String answer = post("PACKET", packet("com.gallarel.services.ExcelReadServcie", param("#FILE_PATH#", "IFX_UPLOAD/" + name), ""), "ENC", "false",
					"OUT", "1");
			// The expected rows are adjacent, so the missing second row yields no row. The skipped
			// cells in rows 1 and 3 yield empty strings in place, keeping d and FALSE in their own
			// columns.
			assertTrue(answer.contains("[[\"a\",\"TRUE\",\"\",\"d\"],[\"x\",\"\",\"FALSE\","), name + ": " + answer);
		}
	}

	@Test
	public void scriptReadOfBooleans() throws Exception {
		for (Workbook wb : new Workbook[] { new XSSFWorkbook(), new HSSFWorkbook() }) {
			Sheet sheet = wb.createSheet("S");
			sheet.createRow(0).createCell(0).setCellValue("FLAG");
			sheet.createRow(1).createCell(0).setCellValue(true);
			String path = write(wb, wb instanceof XSSFWorkbook ? "script.xlsx" : "script.xls");
			// The first row, FLAG, becomes the column name, so the true cell is data row 0. The
			// file is deleted before the assert, so a failing check does not leave it behind.
			DataTable table = new ScriptExcelHelper().ReadExcelTable(new Packet(), path);
			new File(path).delete();
			// The "(null)" default separates a missing FLAG value from an empty string.
			assertEquals("TRUE", table.getRow(0).getString("FLAG", "(null)"), path);
		}
	}
}
