package com.gallarel.Excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.gallarel.Data.Packet;

public class WorkBookTest {

	private static final String JSON = "{\"Styles\":{\"Head\":{\"Font\":\"font-weight:bold\",\"Fill\":\"#FFFF00\",\"Horizontal\":\"center\"}},"
			+ "\"WorkSheets\":[{\"Name\":\"Data\",\"Ranges\":["
			+ "{\"Range\":\"A1\",\"Value\":\"Title\",\"Style\":\"Head\"},"
			+ "{\"Range\":\"A2\",\"Value\":\"10\",\"Type\":1},{\"Range\":\"A3\",\"Value\":\"20\",\"Type\":1},{\"Range\":\"A4\",\"Value\":\"30.5\",\"Type\":1},"
			+ "{\"Range\":\"A5\",\"Formula\":\"=SUM(A2:A4)\"},{\"Range\":\"B5\",\"Formula\":\"Total*2\"}]},"
			+ "{\"Name\":\"Data\",\"Ranges\":[{\"Range\":\"A1\",\"Formula\":\"Data!A5+1\"}]}],"
			+ "\"Names\":[{\"Name\":\"Total\",\"RefersTo\":\"Data!$A$5\"}]}";

	@Test
	public void jsonWorkbookCalculatedAndSavedAsXlsx(@TempDir Path dir) throws Exception {
		WorkBook wb = WorkBook.CreateWorkBookByJson(JSON, new Packet());
		assertEquals("Data2", wb.getWorkSheet(1).getName());
		int index = wb.CalculateIndex;
		wb.Calculate(false);
		assertTrue(wb.CalculateIndex > index);
		assertEquals(60.5, wb.getWorkSheet("Data").getRange("A5").getCellValue().doubleValue(), 1e-9);
		assertEquals(121.0, wb.getWorkSheet("Data").getRange("B5").getCellValue().doubleValue(), 1e-9);
		String path = new File(dir.toFile(), "book.xlsx").getPath();
		wb.Save(path);
		wb.Dispose();

		try (InputStream in = new FileInputStream(path)) {
			XSSFWorkbook x = new XSSFWorkbook(in);
			XSSFSheet sheet = x.getSheet("Data");
			XSSFCell title = sheet.getRow(0).getCell(0);
			assertEquals("Title", title.getStringCellValue());
			assertTrue(title.getCellStyle().getFont().getBold());
			assertEquals("FFFFFF00", title.getCellStyle().getFillForegroundXSSFColor().getARGBHex());
			XSSFCell sum = sheet.getRow(4).getCell(0);
			assertEquals("SUM(A2:A4)", sum.getCellFormula());
			assertEquals(60.5, sum.getNumericCellValue(), 1e-9);
			assertEquals(61.5, x.getSheet("Data2").getRow(0).getCell(0).getNumericCellValue(), 1e-9);
			assertEquals("'Data'!$A$5", x.getName("Total").getRefersToFormula());
		}
	}
}
