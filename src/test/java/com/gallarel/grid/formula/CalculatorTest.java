package com.gallarel.grid.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.gallarel.Data.DataRow;
import com.gallarel.Excel.GridColumn;
import com.gallarel.collection.KeyValueCollection;

public class CalculatorTest {

	private static Object evaluate(String formula, DataRow row) {
		KeyValueCollection columns = new KeyValueCollection();
		for (String name : new String[] { "PRICE", "QTY", "NAME", "ODATE" }) {
			GridColumn col = new GridColumn(name);
			col.setNumeric(name.equals("PRICE") || name.equals("QTY"));
			columns.Add(col);
		}
		GridColumn calc = new GridColumn("CALC");
		calc.setFormula(formula);
		return new Calculator(new KeyValueCollection(), columns, calc).Evaluate(new FunctionContext(row));
	}

	private static DataRow row(Object price, Object qty, String name, String date) {
		DataRow row = new DataRow(null);
		row.addColumn("PRICE", price);
		row.addColumn("QTY", qty);
		row.addColumn("NAME", name);
		row.addColumn("ODATE", date);
		return row;
	}

	@Test
	public void columnFormulasPerRow() {
		DataRow first = row(1.25, 3, "Gallarel", "2024-03-05 10:20:30");
		DataRow second = row(2.0, 4, "Grid", "20231231");
		assertEquals(3.8, ((Number) evaluate("ROUND([PRICE]*[QTY],1)", first)).doubleValue(), 1e-9);
		assertEquals(8.0, ((Number) evaluate("ROUND([PRICE]*[QTY],1)", second)).doubleValue(), 1e-9);
		assertEquals("Gal", evaluate("Left([NAME],3)", first));
		assertEquals(2024, ((Number) evaluate("YEAR([ODATE])", first)).intValue());
		assertEquals("2024-02-29", evaluate("DATEADD(\"m\",2,[ODATE])", second));
	}

	@Test
	public void functionsAtZero() {
		DataRow zero = row(0, 0, "", "");
		assertEquals(1.0, ((Number) evaluate("COS([QTY])", zero)).doubleValue(), 1e-9);
		assertEquals(1.0, ((Number) evaluate("EXP([QTY])", zero)).doubleValue(), 1e-9);
		assertEquals(Math.PI / 2, ((Number) evaluate("ACOS([QTY])", zero)).doubleValue(), 1e-9);
		assertEquals(0.0, ((Number) evaluate("SIN([QTY])", zero)).doubleValue(), 1e-9);
	}

	@Test
	public void andOfColumnsWithoutSpaces() {
		assertEquals(true, evaluate("AND([QTY]>1,[PRICE]>1)", row(1.25, 3, "", "")));
		assertEquals(false, evaluate("AND([QTY]>1,[PRICE]>1)", row(0.5, 3, "", "")));
	}
}
