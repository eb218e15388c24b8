/*
 * Each test passes formulas to calculate(), which writes them into E1, E2 and so on beside fixed
 * data, calculates the workbook and returns sheet F. assertTexts then compares the E cells in the
 * same order against the expected texts.
 */
package com.gallarel.Excel.Formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.gallarel.Data.Packet;
import com.gallarel.Excel.WorkBook;
import com.gallarel.Excel.WorkSheet;

/**
 * Worksheet functions through the workbook's own formula evaluation: a JSON workbook whose column E
 * holds the formulas, calculated, then read back as the cell text.
 */
public class WorksheetFunctionsTest {

	/** Lookup table A1:B3 (10/15/20 with names) and header row A5:C6; formulas go to E1, E2, ... */
	private static WorkSheet calculate(String... formulas) throws Exception {
		StringBuilder ranges = new StringBuilder();
		String[][] data = { { "A1", "10", "1" }, { "A2", "15", "1" }, { "A3", "20", "1" }, { "B1", "ten", "0" }, { "B2", "fifteen", "0" },
				{ "B3", "twenty", "0" }, { "A5", "10", "1" }, { "B5", "15", "1" }, { "C5", "20", "1" }, { "A6", "x10", "0" }, { "B6", "x15", "0" },
				{ "C6", "x20", "0" } };
		for (String[] d : data) {
			// Type 1 goes with the numeric values and 0 with the text values of the data rows.
			ranges.append("{\"Range\":\"").append(d[0]).append("\",\"Value\":\"").append(d[1]).append("\",\"Type\":").append(d[2]).append("},");
		}
		for (int i = 0; i < formulas.length; i++) {
			// The formula at index i lands in row i+1, with its quotes escaped for the JSON
			// string.
			ranges.append("{\"Range\":\"E").append(i + 1).append("\",\"Formula\":\"").append(formulas[i].replace("\"", "\\\"")).append("\"},");
		}
		// Removes the trailing comma after the last range; the data rows always provide at least
		// one entry.
		ranges.setLength(ranges.length() - 1);
		WorkBook wb = WorkBook.CreateWorkBookByJson("{\"WorkSheets\":[{\"Name\":\"F\",\"Ranges\":[" + ranges + "]}]}", new Packet());
		wb.Calculate(false);
		return wb.getWorkSheet("F");
	}

	private static void assertTexts(WorkSheet ws, String... expected) {
		for (int i = 0; i < expected.length; i++) {
			// On a mismatch the message names the cell and its formula.
			assertEquals(expected[i], ws.getRange("E" + (i + 1)).getRangeXMLText(), "E" + (i + 1) + " " + ws.getRange("E" + (i + 1)).getFormula());
		}
	}

	@Test
	public void numberFunctions() throws Exception {
		WorkSheet ws = calculate("INT(2.7)", "INT(-2.5)", "FACT(13)", "FACT(2.5)", "QUOTIENT(1,0)", "QUOTIENT(-7,2)", "ROUND(-2.5,0)", "ROUND(2.5,0)",
				"MOD(-7,3)", "MOD(7,-3)", "ROUND(1.005,2)", "TRUNC(0.29,2)", "MAX(-1,-2)", "COUNTIF(A1:B3,\">12\")", "SUMIF(B1:B3,\">12\",A1:A3)");
		// Traced: INT(-2.5) rounds down to -3, ROUND(-2.5,0) rounds away from zero to -3, and MOD
		// takes the divisor's sign (-7,3 gives 2; 7,-3 gives -2). FACT(2.5) truncates to 2.
		// COUNTIF over A1:B3 counts 15 and 20 and skips the names. SUMIF tests the text names in
		// B, so nothing matches and the sum is 0.
		assertTexts(ws, "2", "-3", "6227020800", "2", "#DIV/0!", "-3", "-3", "3", "2", "-2", "1.01", "0.29", "-1", "2", "0");
	}

	@Test
	public void textFunctions() throws Exception {
		WorkSheet ws = calculate("SEARCH(\"b\",\"ABC\")", "SEARCH(\"z\",\"ABC\")", "ISTEXT(1=1)", "ISTEXT(Z99)", "ISTEXT(B1)", "TEXT(5,\"0 \"\"days\"\"\")",
				"TEXT(1.5,\"[Red]0.0\")", "FIND(\"a\",\"abc\",1)", "ISERROR(Z99)", "TODAY()=DATE(YEAR(TODAY()),MONTH(TODAY()),DAY(TODAY()))",
				"TEXT(5,\"\"\"EUR\"\" 0.00\")");
		// SEARCH ignores case, so b is found in ABC at 2. ISTEXT is FALSE for a boolean and for
		// the empty Z99, and ISERROR(Z99) is FALSE too. TEXT keeps quoted literals and drops the
		// [Red] color section.
		assertTexts(ws, "2", "#VALUE!", "FALSE", "FALSE", "TRUE", "5 days", "1.5", "1", "FALSE", "TRUE", "EUR 5.00");
	}

	@Test
	public void approximateLookupsTakeTheLargestValueNotAbove() throws Exception {
		WorkSheet ws = calculate("VLOOKUP(14,A1:B3,2,TRUE)", "VLOOKUP(16,A1:B3,2,TRUE)", "VLOOKUP(25,A1:B3,2,TRUE)", "VLOOKUP(5,A1:B3,2,TRUE)",
				"HLOOKUP(14,A5:C6,2,TRUE)", "HLOOKUP(25,A5:C6,2,TRUE)", "HLOOKUP(5,A5:C6,2,TRUE)", "VLOOKUP(10,A1,1,FALSE)");
		// Approximate match takes the largest key not above the value: 14 finds 10 (ten), 16 finds
		// 15, and 25 finds 20, while 5 lies below the first key and gives #N/A. HLOOKUP does the
		// same along row 5. A one-cell range is a valid exact-match table.
		assertTexts(ws, "ten", "fifteen", "twenty", "#N/A", "x10", "x20", "#N/A", "10");
	}
}
