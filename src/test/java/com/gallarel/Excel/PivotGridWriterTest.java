package com.gallarel.Excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.gallarel.Data.Packet;
import com.gallarel.common.jco.Generator;

public class PivotGridWriterTest {

	private static String text(WorkSheet ws, String address) {
		CellRange range = ws.getHasRange(address);
		if (range == null)
			return "";
		return range.getCellType() == CellRange.enCellType.Number ? String.valueOf(range.getCellValue().doubleValue()) : range.getCellText();
	}

	@Test
	public void pivotOfTableGivesCrossTotals() throws Exception {
		try (Connection conn = new Generator().getConnectionDefault(); Statement stmt = conn.createStatement()) {
			stmt.execute("DROP TABLE IF EXISTS T_PIVOT");
			stmt.execute("CREATE TABLE T_PIVOT (REGION VARCHAR(10), YEAR VARCHAR(4), AMOUNT NUMERIC)");
			stmt.execute("INSERT INTO T_PIVOT VALUES ('East','2020',100),('East','2020',50),('East','2021',70),"
					+ "('West','2020',30),('West','2021',20),('West','2021',25),('West','2021',NULL)");
			String source = "<DataSources><DataSource Name=\\\"T1\\\" ConnectionCode=\\\"MTXRPTY\\\"><SQL>SELECT REGION, YEAR, AMOUNT FROM T_PIVOT</SQL></DataSource></DataSources>";
			String json = "{\"WorkSheets\":[{\"Name\":\"S1\",\"Controls\":[{\"Type\":-18,\"Name\":\"pvt\",\"Range\":\"B2\","
					+ "\"DataSourceXML\":\"" + source + "\",\"MiddleDataSource\":\"T1\","
					+ "\"RowFields\":[{\"Name\":\"REGION\",\"Caption\":\"Region\"}],\"ColumnFields\":[{\"Name\":\"YEAR\"}],"
					+ "\"ValueFields\":[{\"Name\":\"AMOUNT\",\"Function\":\"Sum\"}]}]}]}";
			WorkBook wb = WorkBook.CreateWorkBookByJson(json, new Packet());
			WorkSheet ws = wb.getWorkSheet("S1");
			assertEquals("Region|2020|2021", text(ws, "B2") + "|" + text(ws, "C2") + "|" + text(ws, "D2"));
			assertEquals("East|150.0|70.0", text(ws, "B3") + "|" + text(ws, "C3") + "|" + text(ws, "D3"));
			assertEquals("West|30.0|45.0", text(ws, "B4") + "|" + text(ws, "C4") + "|" + text(ws, "D4"));
			assertEquals("", text(ws, "B5"));
			wb.Dispose();
			stmt.execute("DROP TABLE T_PIVOT");
		}
	}
}
