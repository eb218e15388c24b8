/*
 * Builds one two-sheet workbook from JSON and passes it to JsonTableConverter and to
 * HTMLTableConverter. On sheet S1 the two formula errors must come out as the texts "#VALUE!" and
 * "#N/A". The merges B1:C1 and A2:A3 reach a zero-width column and a zero-height row, and must
 * then be written with no colspan or rowspan. S1 must report a percent-width column and S2 must
 * not. The HTML run writes only S1 to a file under PATH_REPORTPATH, which is read back and
 * deleted.
 */
package com.gallarel.Excel.Convertor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.gallarel.Data.Packet;
import com.gallarel.Excel.ColumnList;
import com.gallarel.Excel.WorkBook;
import com.gallarel.common.XMatrix;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The JSON (web view) and HTML table converters on one workbook: error texts, merges that reach a
 * hidden last column or row, and the per-sheet flags.
 */
public class TableConverterTest {

	/**
	 * Sheet S1: A1 #VALUE!, A2 #N/A, B1:C1 merged with column C hidden and last, A2:A3 merged with
	 * row 3 hidden and last, column A in percent. Sheet S2: one plain cell.
	 */
	private static WorkBook book() throws Exception {
		// Column Index 3 with Width 0 and row Index 3 with Height 0 hide column C and row 3. ROUND
		// of a text gives #VALUE!, and VLOOKUP of 99 in the empty C2:C2 gives #N/A.
		WorkBook wb = WorkBook.CreateWorkBookByJson("{\"WorkSheets\":[{\"Name\":\"S1\",\"Columns\":[{\"Index\":3,\"Width\":0}],"
				+ "\"Rows\":[{\"Index\":3,\"Height\":0}],\"Ranges\":[{\"Range\":\"A1\",\"Formula\":\"ROUND(\\\"a\\\",0)\"},"
				+ "{\"Range\":\"A2\",\"Formula\":\"VLOOKUP(99,C2:C2,1,FALSE)\",\"RowSpan\":2},{\"Range\":\"B1\",\"Value\":\"b\",\"ColSpan\":2},"
				+ "{\"Range\":\"C3\",\"Value\":\"c\"}]},{\"Name\":\"S2\",\"Ranges\":[{\"Range\":\"A1\",\"Value\":\"x\"}]}]}", new Packet());
		// Index 1 is column A; this one percent column is what makes HasPerCol true for S1 only.
		wb.getWorkSheet("S1").setColumnWidthUnit(1, ColumnList.eniGridSizeUnit.Percent);
		return wb;
	}

	/**
	 * R and C are matched 1-based, so (1, 1) is A1; the method returns null when no such cell is
	 * written.
	 */
	private static JsonObject cell(JsonObject table, int r, int c) {
		for (JsonElement row : table.getAsJsonArray("Rows")) {
			if (row.getAsJsonObject().get("R").getAsInt() != r) continue;
			for (JsonElement cell : row.getAsJsonObject().getAsJsonArray("Cells")) {
				if (cell.getAsJsonObject().get("C").getAsInt() == c) return cell.getAsJsonObject();
			}
		}
		return null;
	}

	@Test
	public void jsonTables() throws Exception {
		JsonArray tables = JsonParser.parseString(new JsonTableConverter(book()).getJsonString(null)).getAsJsonObject().getAsJsonArray("Tables");
		JsonObject s1 = tables.get(0).getAsJsonObject(), s2 = tables.get(1).getAsJsonObject();
		// A1 carries its error in Text, while the A2 check below reads Value.
		assertEquals("#VALUE!", cell(s1, 1, 1).get("Text").getAsString());
		assertEquals("#N/A", cell(s1, 2, 1).get("Value").getAsString());
		// B1 starts the B1:C1 merge and A2 starts A2:A3, yet neither keeps a span attribute.
		assertNull(cell(s1, 1, 2).get("colspan"));
		assertNull(cell(s1, 2, 1).get("rowspan"));
		assertTrue(s1.get("HasPerCol").getAsBoolean());
		assertFalse(s2.get("HasPerCol").getAsBoolean());
	}

	@Test
	public void htmlTable() throws Exception {
		new XMatrix();
		// The arguments are the folder, the file name and the one sheet to write.
		new HTMLTableConverter(book()).WriteToFile("IFX_HTML", "table.html", "S1");
		File file = new File(XMatrix.PATH_REPORTPATH + File.separator + "IFX_HTML" + File.separator + "table.html");
		String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		file.delete();
		// The #N/A text closes its TD after a single space.
		assertTrue(html.contains("> #N/A</TD>"), html);
		assertFalse(html.contains("colspan") || html.contains("rowspan"), html);
	}
}
