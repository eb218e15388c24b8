/*
 * Writes one cell through a file-spooled FileCellRange block placed at row 2, column 1. The cell
 * holds 0.5, takes A1's style and has a red condition background at alpha 0.5. The block is
 * closed, and the workbook is saved as .xlsx in a temporary folder. The saved sheet XML must carry
 * the colour with its alpha byte first, then red, green and blue.
 */
package com.gallarel.Excel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.gallarel.Data.Packet;
import com.gallarel.common.XMatrix;

/**
 * A file-spooled block of cells (as DataGridFileWriter writes a large grid) saved as .xlsx with a
 * half-transparent data bar.
 */
public class FileCellRangeTest {

	@Test
	public void semiTransparentDataBarKeepsItsAlpha(@TempDir Path dir) throws Exception {
		new XMatrix();
		WorkBook wb = WorkBook.CreateWorkBookByJson("{\"Styles\":{\"N\":{\"Horizontal\":\"left\"}},\"WorkSheets\":[{\"Name\":\"S\",\"Ranges\":["
				+ "{\"Range\":\"A1\",\"Value\":\"bar\",\"Style\":\"N\"}]}]}", new Packet());
		WorkSheet ws = wb.getWorkSheet("S");
		// The block is added to the sheet's ranges before any cell is written to it.
		FileCellRange block = new FileCellRange(ws, 2, 1);
		ws.getRanges().addCellRange(block);
		CellRange cell = new CellRange(2, 1);
		cell.setCellValue(0.5);
		cell.setCellStyle(ws.getRange("A1").getCellStyle());
		// An alpha of 0.5 of 255 is 127.5, written as 0x7f, so the ARGB text expected below is 7f
		// ff 00 00.
		cell.setConditionBackgroundColor(255, 0, 0, 0.5);
		block.writeCell(cell);
		block.endFetchRows();
		String path = new File(dir.toFile(), "bar.xlsx").getPath();
		wb.Save(path);
		wb.Dispose();
		// The first worksheet of the .xlsx zip is the entry xl/worksheets/sheet1.xml.
		try (ZipFile zip = new ZipFile(path)) {
			String sheet = new String(zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(sheet.contains("<color rgb=\"7fff0000\"/>"), sheet);
		}
	}
}
