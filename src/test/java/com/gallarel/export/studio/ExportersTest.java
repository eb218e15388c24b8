/*
 * Each exporter test calls export(className), which signs in, posts the workbook JSON from book()
 * with the VS_T parameter to that exporter class, and resolves the file named in the answer's
 * EXPORT row. The test then opens the file with POI, a DOM parser or the Swing HTML parser and
 * checks the title merge, styles, formula results, error text, pictures, the chart, the filtered
 * grid and the pivot. prepare() must run first: it writes the 8x6 PNG both to WEB_IMAGES and into
 * mPng, which book() embeds, and it fills T_IX_GRID, which the grid and the pivot query. The last
 * test saves an .xls through a BizScript server script instead of an exporter.
 */
package com.gallarel.export.studio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.gallarel.Data.ServletTestSupport;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

/**
 * The file exporters and the .xls save: a workbook JSON (values, a formula, an error value,
 * styles, a merged title, a native/picture chart, a WEB_IMAGES image, a data grid with a formula column and a pivot on connection SAMPLE) posted to
 * each exporter, and the file it wrote read back.
 */
public class ExportersTest extends ServletTestSupport {

	/**
	 * The PNG as a data: URI, set in prepare and embedded by book(), so book() must not run before
	 * prepare.
	 */
	private static String mPng;

	@BeforeAll
	public static void prepare() throws Exception {
		new XMatrix();
		// The blank image has a known width of 8, which xlsSavedByServerScript reads back from the
		// .xls picture.
		BufferedImage img = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
		File folder = new File(XMatrix.PATH_REPORTPATH, "WEB_IMAGES");
		folder.mkdirs();
		// The file the IMG1 controls name through FileName.
		ImageIO.write(img, "png", new File(folder, "IX_logo.png"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		mPng = "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
		try (Connection conn = new Generator().getConnectionDefault()) {
			conn.createStatement().execute("DROP TABLE IF EXISTS T_IX_GRID");
			conn.createStatement().execute("CREATE TABLE T_IX_GRID (ID VARCHAR(10), AMT NUMERIC, NOTE VARCHAR(10))");
			// G1 and G3 have NOTE y, G2 has n. The grid's VS_NOTE=y filter keeps G1 and G3, and
			// the pivot puts AMT 7 in Low and 8 and 9 in High.
			conn.createStatement().execute("INSERT INTO T_IX_GRID VALUES ('G1', 7, 'y'), ('G2', 8, 'n'), ('G3', 9, 'y')");
		}
	}

	@AfterAll
	public static void dropTable() throws Exception {
		try (Connection conn = new Generator().getConnectionDefault()) {
			conn.createStatement().execute("DROP TABLE T_IX_GRID");
		}
	}

	private static String book() {
		// This XML sits inside a JSON string, so its quotes appear as \" in the JSON and \\\" in
		// Java. The MAIN query binds :VS_NOTE to y, the value of its Params entry.
		String source = "<DataSources><Params><Param Name=\\\"VS_NOTE\\\" Value=\\\"y\\\"/></Params><DataSource Name=\\\"MAIN\\\" ConnectionCode=\\\"SAMPLE\\\">"
				+ "<SQL>SELECT ID, AMT FROM T_IX_GRID WHERE NOTE = :VS_NOTE ORDER BY ID</SQL></DataSource></DataSources>";
		// BAND is High for AMT above 7. The pivot sums per NOTE and BAND, giving y/Low 7, y/High 9
		// and n/High 8.
		String pivotSource = "<DataSources><DataSource Name=\\\"P\\\" ConnectionCode=\\\"SAMPLE\\\">"
				+ "<SQL>SELECT NOTE, CASE WHEN AMT > 7 THEN 'High' ELSE 'Low' END AS BAND, AMT FROM T_IX_GRID</SQL></DataSource></DataSources>";
		// Layout: the A1 title with the Head style, merged over three columns. B2 and B3 hold
		// numbers, B4 sums them to 1334.5, and B5 divides by zero. The controls are CH1 over
		// D2:H10, carrying both a series and a picture Value; IMG1 at A7; GRID at A12 with the
		// computed columns CALC and V; and PVT at A17.
		return "{\"DefaultFontName\":\"Arial\",\"DefaultFontSize\":10,"
				+ "\"Styles\":{\"Head\":{\"Font\":\"font-weight:bold;font-color:#FF0000; \",\"Fill\":\"#FFFF00\",\"Horizontal\":\"center\",\"Border\":\"border:thin,#000000\"},"
				+ "\"Num\":{\"Format\":\"#,##0.00\",\"Horizontal\":\"right\"}},"
				+ "\"WorkSheets\":[{\"Name\":\"Report\",\"Columns\":[{\"Index\":1,\"Width\":20}],\"Ranges\":["
				+ "{\"Range\":\"A1\",\"Value\":\"Sales\",\"Style\":\"Head\",\"ColSpan\":3},"
				+ "{\"Range\":\"A2\",\"Value\":\"North\"},{\"Range\":\"B2\",\"Value\":\"1234.5\",\"Type\":1,\"Style\":\"Num\"},"
				+ "{\"Range\":\"A3\",\"Value\":\"South\"},{\"Range\":\"B3\",\"Value\":\"100\",\"Type\":1,\"Style\":\"Num\"},"
				+ "{\"Range\":\"A4\",\"Value\":\"Total\"},{\"Range\":\"B4\",\"Formula\":\"=SUM(B2:B3)\",\"Style\":\"Num\"},"
				+ "{\"Range\":\"B5\",\"Formula\":\"=B2/0\"}],"
				+ "\"Controls\":[{\"Name\":\"CH1\",\"Type\":21,\"Range\":\"D2:H10\",\"ChartType\":\"Column\",\"CategoryList\":[\"North\",\"South\"],"
				+ "\"Series\":[{\"Name\":\"Sales\",\"ChartType\":\"Column\",\"ValueList\":[1234.5,100],\"FillColor\":\"#4472C4\"}],"
				+ "\"Value\":\"" + mPng + "\",\"Width\":200,\"Height\":150},"
				+ "{\"Name\":\"IMG1\",\"Type\":15,\"Range\":\"A7\",\"FileName\":\"IX_logo.png\",\"Value\":\"" + mPng + "\",\"Width\":8,\"Height\":6},"
				+ "{\"Name\":\"GRID\",\"Type\":-19,\"Range\":\"A12\",\"DataSourceXML\":\"" + source + "\",\"MiddleDataSource\":\"MAIN\","
				+ "\"Styles\":[{\"TextAlign\":0},{\"TextAlign\":1,\"Format\":\"0.0\"}],\"Columns\":[{\"Name\":\"ID\",\"Style\":0},{\"Name\":\"AMT\",\"IsNumeric\":1,\"Style\":1},{\"Name\":\"CALC\",\"Formula\":\"AND([AMT]>7,[AMT]<10)\",\"Style\":0},{\"Name\":\"V\",\"Formula\":\":VS_T\",\"Style\":0}],"
				+ "\"ColumnHeader\":{\"Cells\":[{\"Row\":0,\"Col\":0,\"Value\":\"Id\",\"Style\":0},{\"Row\":0,\"Col\":1,\"Value\":\"Amount\",\"Style\":0}]}},"
				+ "{\"Name\":\"PVT\",\"Type\":-18,\"Range\":\"A17\",\"DataSourceXML\":\"" + pivotSource + "\",\"MiddleDataSource\":\"P\","
				+ "\"RowFields\":[{\"Name\":\"NOTE\",\"Caption\":\"Note\"}],\"ColumnFields\":[{\"Name\":\"BAND\"}],\"ValueFields\":[{\"Name\":\"AMT\",\"Function\":\"Sum\"}]}]}]}";
	}

	/** Posts the book to the exporter and returns the file named in its EXPORT table. */
	private File export(String className) throws Exception {
		signIn("admin");
		// The JSON travels in a CDATA section so the packet's XML parser leaves it alone. VS_T
		// carries quotes, a plus sign and a comment marker, and GRID's V column (:VS_T) must put
		// that text into the cell unchanged, as row 13, column D checks.
		String answer = post("PACKET", packet("com.gallarel.export.studio." + className, param("#JSON_TEXT#", "<![CDATA[" + book() + "]]>") + param("VS_T", "a\\\" + (1+1) //"), ""),
				"ENC", "false", "OUT", "1");
		// The answer's EXPORT table holds one row: the folder name EXPORT, then the file name.
		JsonArray row = JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("items").getAsJsonObject("EXPORT")
				.getAsJsonArray("DATA").get(0).getAsJsonArray();
		assertEquals("EXPORT", row.get(0).getAsString());
		return new File(XMatrix.PATH_REPORTPATH + File.separator + "EXPORT", row.get(1).getAsString());
	}

	@Test
	public void excelFileExporterWritesXlsx() throws Exception {
		File file = export("ExcelFileExporter");
		assertTrue(file.getName().matches("XLS\\w+\\.xlsx"));
		try (InputStream in = new FileInputStream(file)) {
			XSSFSheet sheet = new XSSFWorkbook(in).getSheet("Report");
			XSSFCell title = sheet.getRow(0).getCell(0);
			assertEquals("Sales", title.getStringCellValue());
			assertTrue(title.getCellStyle().getFont().getBold());
			assertEquals("A1:C1", sheet.getMergedRegion(0).formatAsString());
			assertEquals("#,##0.00", sheet.getRow(1).getCell(1).getCellStyle().getDataFormatString());
			assertEquals("SUM(B2:B3)", sheet.getRow(3).getCell(1).getCellFormula());
			assertEquals(1334.5, sheet.getRow(3).getCell(1).getNumericCellValue(), 1e-9);
			assertEquals(1, sheet.createDrawingPatriarch().getCharts().size());
			assertEquals(1, sheet.getWorkbook().getAllPictures().size());
			// The grid header sits at row 12 (index 11), followed by G1 and G3 only, because
			// VS_NOTE filters out G2.
			assertEquals("Id|G1|G3", sheet.getRow(11).getCell(0) + "|" + sheet.getRow(12).getCell(0) + "|" + sheet.getRow(13).getCell(0));
			assertEquals(9.0, sheet.getRow(13).getCell(1).getNumericCellValue(), 1e-9);
			// CALC is AND([AMT]>7,[AMT]<10), so G1 with 7 gives false and G3 with 9 gives true.
			assertEquals("false|true", sheet.getRow(12).getCell(2) + "|" + sheet.getRow(13).getCell(2));
			assertEquals("a\\\" + (1+1) //", sheet.getRow(12).getCell(3).getStringCellValue());
			// The pivot at A17 has the header Note, High, Low. The n row has High 8 and an empty
			// Low cell; the y row has High 9 and Low 7.
			assertEquals("Note|High|Low", sheet.getRow(16).getCell(0) + "|" + sheet.getRow(16).getCell(1) + "|" + sheet.getRow(16).getCell(2));
			assertEquals("n|8.0|", sheet.getRow(17).getCell(0) + "|" + sheet.getRow(17).getCell(1) + "|" + sheet.getRow(17).getCell(2));
			assertEquals("y|9.0|7.0", sheet.getRow(18).getCell(0) + "|" + sheet.getRow(18).getCell(1) + "|" + sheet.getRow(18).getCell(2));
		}
	}

	@Test
	public void wordFileExporterWritesDocx() throws Exception {
		File file = export("WordFileExporter");
		assertTrue(file.getName().matches("WRD\\w+\\.docx"));
		try (InputStream in = new FileInputStream(file)) {
			XWPFDocument doc = new XWPFDocument(in);
			XWPFTableCell title = doc.getTables().get(0).getRow(0).getCell(0);
			assertEquals("Sales", title.getText());
			// The Word title spans three grid columns, and the Head style reaches the run: bold,
			// Arial from DefaultFontName, and the color FF0000 written without '#'.
			assertEquals(3, title.getCTTc().getTcPr().getGridSpan().getVal().intValue());
			XWPFRun run = title.getParagraphs().get(0).getRuns().get(0);
			assertTrue(run.isBold());
			assertEquals("Arial", run.getFontFamily());
			assertEquals("FF0000", run.getColor());
			String text = doc.getTables().get(0).getText();
			// The table text holds the formatted numbers, the SUM result and the error text. The
			// grid's 9 shows as 9.0 through the 0.0 format.
			for (String value : new String[] { "1,234.50", "1,334.50", "#DIV/0!", "G1", "G3", "9.0" }) {
				assertTrue(text.contains(value), value);
			}
			assertFalse(text.contains("G2"));
			assertEquals(1, doc.getAllPictures().size());
			// In docx the chart is its own chart part, and the one picture is IMG1, the same split
			// the xlsx check makes.
			assertEquals(1, doc.getPackage().getPartsByName(Pattern.compile("/word/charts/chart\\d+\\.xml")).size());
		}
	}

	@Test
	public void hmlFileExporterWritesHml() throws Exception {
		File file = export("HMLFileExporter");
		assertTrue(file.getName().matches("HML\\w+\\.hml"));
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		Element title = (Element) doc.getElementsByTagName("CELL").item(0);
		assertEquals("Sales", title.getTextContent().trim());
		assertEquals("3", title.getAttribute("ColSpan"));
		List<String> texts = new ArrayList<String>();
		NodeList chars = doc.getElementsByTagName("CHAR");
		for (int i = 0; i < chars.getLength(); i++) {
			texts.add(chars.item(i).getTextContent().trim());
		}
		assertTrue(texts.containsAll(List.of("1,234.50", "1,334.50", "#DIV/0!", "G1", "G3")), texts.toString());
		// HML has no native chart, so the chart and IMG1 each become a PICTURE element backed by
		// BINDATA.
		assertEquals(2, doc.getElementsByTagName("BINDATA").getLength());
		assertEquals(2, doc.getElementsByTagName("PICTURE").getLength());
	}

	@Test
	public void htmlFileExporterWritesHtml() throws Exception {
		File file = export("HTMLFileExporter");
		assertTrue(file.getName().matches("HTM\\w+\\.htm"));
		List<String> cells = new ArrayList<String>();
		List<String> images = new ArrayList<String>();
		try (FileReader reader = new FileReader(file)) {
			new ParserDelegator().parse(reader, new HTMLEditorKit.ParserCallback() {
				@Override
				public void handleStartTag(HTML.Tag tag, MutableAttributeSet attrs, int pos) {
					// Each TD records its colspan ("null" when it has none); handleText then
					// appends the cell text after a colon, so the title reads "3:Sales".
					if (tag == HTML.Tag.TD) cells.add("" + attrs.getAttribute(HTML.Attribute.COLSPAN));
				}

				@Override
				public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attrs, int pos) {
					if (tag == HTML.Tag.IMG) images.add((String) attrs.getAttribute(HTML.Attribute.SRC));
				}

				@Override
				public void handleText(char[] data, int pos) {
					cells.set(cells.size() - 1, cells.get(cells.size() - 1) + ":" + new String(data).trim());
				}
			}, true);
		}
		assertEquals("3:Sales", cells.get(0));
		assertTrue(cells.containsAll(List.of("null:1,234.50", "null:1,334.50", "null:#DIV/0!", "null:G1", "null:G3")), cells.toString());
		assertEquals(2, images.size());
		for (String src : images) {
			// Both the chart and IMG1 are inlined as base64 PNG data URIs rather than as file
			// links.
			assertTrue(src.startsWith("data:image/png;base64,iVBOR"), src);
		}
	}

	@Test
	public void xlsSavedByServerScript() throws Exception {
		signIn("admin");
		String json = "{\"WorkSheets\":[{\"Name\":\"S\",\"Ranges\":[{\"Range\":\"A1\",\"Value\":\"Title\",\"ColSpan\":2,\"Style\":{\"Font\":\"font-weight:bold\"}},"
				+ "{\"Range\":\"A2\",\"Value\":\"1234.5\",\"Type\":1,\"Style\":{\"Format\":\"#,##0.00\"}},{\"Range\":\"A3\",\"Formula\":\"=A2*2\"}],"
				+ "\"Controls\":[{\"Name\":\"IMG1\",\"Type\":15,\"Range\":\"A5\",\"FileName\":\"IX_logo.png\",\"Width\":8,\"Height\":6}]}]}";
		// The script builds a ScriptWorkBook from the #JSON_TEXT# parameter and saves
		// EXPORT/IX_book.xls. The read-back shows that this path is taken relative to the report
		// path.
		String script = "var WB = Java.type('com.gallarel.script.excel.ScriptWorkBook'); new WB(Matrix.getRequest().getParam('#JSON_TEXT#'), null).SaveXLS('EXPORT/IX_book.xls');";
		// The JScript element goes inside Packet with Encryped="false", so its CDATA text is run
		// as written.
		String p = packet("com.gallarel.script.BizScript", param("#JSON_TEXT#", "<![CDATA[" + json + "]]>"), "")
				.replace("</Packet>", "<JScript Code=\"IX\" Encryped=\"false\"><![CDATA[" + script + "]]></JScript></Packet>");
		assertEquals("{\"items\": {}}", post("PACKET", p, "ENC", "false", "OUT", "1"));
		try (InputStream in = new FileInputStream(XMatrix.PATH_REPORTPATH + File.separator + "EXPORT" + File.separator + "IX_book.xls")) {
			HSSFWorkbook x = new HSSFWorkbook(in);
			assertEquals("A1:B1", x.getSheet("S").getMergedRegion(0).formatAsString());
			assertTrue(x.getSheet("S").getRow(0).getCell(0).getCellStyle().getFont(x).getBold());
			assertEquals("#,##0.00", x.getSheet("S").getRow(1).getCell(0).getCellStyle().getDataFormatString());
			// A3 (=A2*2) is stored as 2469. IMG1 has no Value here, so its one picture comes from
			// IX_logo.png and keeps the width 8.
			assertEquals(2469.0, x.getSheet("S").getRow(2).getCell(0).getNumericCellValue(), 1e-9);
			assertEquals(1, x.getAllPictures().size());
			assertEquals(8, ImageIO.read(new ByteArrayInputStream(x.getAllPictures().get(0).getData())).getWidth());
		}
	}
}
