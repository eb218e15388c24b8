/*
 * Builds one workbook from the JSON sheet R and exports it through each path: the xlsx Save,
 * Excel2003Converter to .xls, WordConverter to .docx, HTMLTableConverter to .htm, and SaveAsHML.
 * Each file is then read back, with POI or as text with collapsed whitespace. book(type) parses a
 * fresh workbook for each export, and each test disposes it after writing. The .xls and .htm files
 * are written to EXPORT under XMatrix.PATH_REPORTPATH, the others to a JUnit temp folder.
 */
package com.gallarel.Excel.Convertor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.gallarel.Data.Packet;
import com.gallarel.Data.Utility;
import com.gallarel.Excel.WorkBook;
import com.gallarel.common.XMatrix;

/**
 * The rules the workbook exports rest on, in every converter: a merge over rows and columns,
 * number formats with sections, percent and thousands scaling, and formula error values.
 */
public class ConvertersTest {

	/**
	 * Column C holds numbers under a variety of formats: a three-section format for negatives and
	 * zero, a percent, one and two trailing commas for thousands scaling, a {0:N2} pattern with
	 * literal text, a [Red] section, integer rounding and scientific notation. Column D holds
	 * formulas whose results are error values, and E1 holds a line break with wrap turned on.
	 */
	private static final String JSON = "{\"WorkSheets\":[{\"Name\":\"R\",\"Ranges\":["
			+ "{\"Range\":\"A1\",\"Value\":\"Merged\",\"ColSpan\":2,\"RowSpan\":2},"
			+ "{\"Range\":\"C1\",\"Value\":\"-1234.5\",\"Type\":1,\"Style\":{\"Format\":\"#,##0.00;(#,##0.00);\\\"-\\\"\"}},"
			+ "{\"Range\":\"C2\",\"Value\":\"0\",\"Type\":1,\"Style\":{\"Format\":\"#,##0.00;(#,##0.00);\\\"-\\\"\"}},"
			+ "{\"Range\":\"C3\",\"Value\":\"0.256\",\"Type\":1,\"Style\":{\"Format\":\"0.0%\"}},"
			+ "{\"Range\":\"C4\",\"Value\":\"1234567\",\"Type\":1,\"Style\":{\"Format\":\"#,##0,\"}},"
			+ "{\"Range\":\"C5\",\"Value\":\"1234.5\",\"Type\":1,\"Style\":{\"Format\":\"US${0:N2}/net\"}},"
			+ "{\"Range\":\"C6\",\"Value\":\"2500000\",\"Type\":1,\"Style\":{\"Format\":\"0.0,,\"}},"
			+ "{\"Range\":\"C7\",\"Value\":\"-1234\",\"Type\":1,\"Style\":{\"Format\":\"#,##0;[Red]#,##0\"}},"
			+ "{\"Range\":\"C8\",\"Value\":\"2.5\",\"Type\":1,\"Style\":{\"Format\":\"#,##0\"}},"
			+ "{\"Range\":\"C9\",\"Value\":\"12345\",\"Type\":1,\"Style\":{\"Format\":\"0.00E+00\"}},"
			+ "{\"Range\":\"E1\",\"Value\":\"two\\nlines\",\"Style\":{\"Horizontal\":\"left\",\"Vertical\":\"bottom\",\"WrapText\":true}},"
			+ "{\"Range\":\"D1\",\"Formula\":\"=1/0\"},{\"Range\":\"D2\",\"Formula\":\"=\\\"a\\\"+1\"},{\"Range\":\"D3\",\"Formula\":\"=VLOOKUP(99,C1:C2,1,FALSE)\"},{\"Range\":\"D4\",\"Formula\":\"=#REF!\"}]}]}";

	/**
	 * The display texts expected in both HTML and HML. Traced: -1234.5 under the negative section
	 * shows (1,234.50); 0 under the third section shows -; 0.256 at 0.0% shows 25.6%; 1234567 with
	 * one comma scales to 1,235; 2500000 with two commas to 2.5; 2.5 at #,##0 rounds to 3; 12345
	 * shows 1.23E+04.
	 */
	private static final String[] TEXTS = { "(1,234.50)", "-", "25.6%", "1,235", "#DIV/0!", "#NUM!", "#N/A", "#REF!", "US$1,234.50/net", "2.5", "3", "1.23E+04" };

	@BeforeAll
	public static void settings() {
		new XMatrix();
	}

	/**
	 * Each call parses JSON into a new Packet and workbook, so no export sees another's state.
	 */
	private static WorkBook book(WorkBook.enExportType type) throws Exception {
		return WorkBook.CreateWorkBookByJson(JSON, new Packet(), type);
	}

	/**
	 * Collapses every whitespace run to one space, so matches such as "> Merged</TD>" do not
	 * depend on the exporter's line breaks or indentation.
	 */
	private static String joined(String text) {
		return text.replaceAll("\\s+", " ").trim();
	}

	@Test
	public void mergesFormatsAndErrorsInXlsxAndXls(@TempDir Path dir) throws Exception {
		WorkBook wb = book(WorkBook.enExportType.Excel);
		// The xlsx save and the .xls conversion share this workbook, so its formulas are
		// calculated once, before either.
		wb.Calculate(false);
		wb.Save(dir.resolve("r.xlsx").toString());
		// The path is relative; the read-back below finds the file under PATH_REPORTPATH, so the
		// converter resolves it against the report path.
		String xls = "EXPORT" + File.separator + Utility.getUniqueKey("IX") + ".xls";
		new Excel2003Converter(wb).WriteToFile(xls);
		wb.Dispose();

		try (InputStream in = new FileInputStream(dir.resolve("r.xlsx").toFile())) {
			XSSFSheet sheet = new XSSFWorkbook(in).getSheet("R");
			assertEquals("A1:B2", sheet.getMergedRegion(0).formatAsString());
			assertEquals("#,##0.00;(#,##0.00);\"-\"", sheet.getRow(0).getCell(2).getCellStyle().getDataFormatString());
			assertEquals("0.0%", sheet.getRow(2).getCell(2).getCellStyle().getDataFormatString());
			assertTrue(sheet.getRow(0).getCell(4).getCellStyle().getWrapText());
			// The thousands-scaling and scientific format strings are stored in the xlsx exactly
			// as written.
			assertEquals("#,##0,|0.00E+00", sheet.getRow(3).getCell(2).getCellStyle().getDataFormatString() + "|" + sheet.getRow(8).getCell(2).getCellStyle().getDataFormatString());
			// The {0:N2} pattern is rewritten as a quoted prefix, #,##0.00, and a quoted suffix.
			assertEquals("\"US$\"#,##0.00\"/net\"", sheet.getRow(4).getCell(2).getCellStyle().getDataFormatString());
			// The stored formula has no leading '='.
			assertEquals("1/0", sheet.getRow(0).getCell(3).getCellFormula());
		}
		try (InputStream in = new FileInputStream(XMatrix.PATH_REPORTPATH + File.separator + xls)) {
			HSSFSheet sheet = new HSSFWorkbook(in).getSheet("R");
			assertEquals("A1:B2", sheet.getMergedRegion(0).formatAsString());
			// The .xls cell keeps the raw negative number; the parentheses come only from the
			// sectioned format.
			assertEquals(-1234.5, sheet.getRow(0).getCell(2).getNumericCellValue(), 1e-9);
			assertEquals("#,##0.00;(#,##0.00);\"-\"", sheet.getRow(0).getCell(2).getCellStyle().getDataFormatString());
		}
	}

	@Test
	public void mergesFormatsAndErrorsInDocx(@TempDir Path dir) throws Exception {
		WorkBook wb = book(WorkBook.enExportType.Word);
		new WordConverter(wb).Save(dir.resolve("r.docx").toString(), null);
		wb.Dispose();
		try (InputStream in = new FileInputStream(dir.resolve("r.docx").toFile())) {
			XWPFTable table = new XWPFDocument(in).getTables().get(0);
			assertEquals("Merged", table.getRow(0).getCell(0).getText());
			// In docx the merge is a gridSpan of 2 on the first cell, plus vMerge restart on row 0
			// and continue on row 1.
			assertEquals(2, table.getRow(0).getCell(0).getCTTc().getTcPr().getGridSpan().getVal().intValue());
			assertEquals("restart", table.getRow(0).getCell(0).getCTTc().getTcPr().getVMerge().getVal().toString());
			assertEquals("continue", table.getRow(1).getCell(0).getCTTc().getTcPr().getVMerge().getVal().toString());
			StringBuilder sb = new StringBuilder();
			for (int r = 0; r < 4; r++) {
				// cells after the merge: C and D (the merge is one cell of the row)
				int first = r < 2 ? 1 : 2;
				sb.append(table.getRow(r).getCell(first).getText()).append('|').append(table.getRow(r).getCell(first + 1).getText()).append('|');
			}
			assertEquals("(1,234.50)|#DIV/0!|-|#NUM!|25.6%|#N/A|1,235|#REF!|", sb.toString());
		}
	}

	@Test
	public void mergesFormatsAndErrorsInHtmlAndHml(@TempDir Path dir) throws Exception {
		WorkBook wb = book(WorkBook.enExportType.HTML);
		String name = Utility.getUniqueKey("IX") + ".htm";
		new HTMLTableConverter(wb).WriteToFile("EXPORT", name);
		wb.Dispose();
		String html = joined(Files.readString(Path.of(XMatrix.PATH_REPORTPATH, "EXPORT", name)));
		// In HTML the merge is a single TD with colspan and rowspan 2, and each cell text follows
		// a space once whitespace is collapsed.
		assertEquals(true, html.contains("<TD col='1' colspan='2' rowspan='2'> Merged</TD>"), html);
		for (String text : TEXTS) {
			assertEquals(true, html.contains("> " + text + "</TD>"), text);
		}
		// The [Red] section shows -1234 as 1,234 inside a red font tag, without a minus sign.
		assertEquals(true, html.contains("<font color=\"#FF0000\">1,234</font>"), html);

		wb = book(WorkBook.enExportType.HML);
		wb.SaveAsHML(dir.resolve("r.hml").toString());
		wb.Dispose();
		String hml = joined(Files.readString(dir.resolve("r.hml")));
		// HML keeps the merge as ColSpan and RowSpan attributes on the cell. The attribute run is
		// matched literally, so a change in attribute order or in the Height value fails this
		// check.
		assertEquals(true, hml.contains("ColSpan=\"2\" Dirty=\"false\" Editable=\"false\" HasMargin=\"false\" Header=\"false\" Height=\"1650.0\" Protect=\"false\" RowAddr=\"0\" RowSpan=\"2\""), hml);
		for (String text : TEXTS) {
			assertEquals(true, hml.contains("<CHAR> " + text + "</CHAR>"), text);
		}
	}
}
