/*
 * Checks the meta report save service end to end for report code ISMR. Setup seeds the repository
 * design tables, and each test then posts save packets through the servlet as admin. The test
 * reads back the ISMR.mtm entry of the zipped report file and the repository rows, and compares
 * them with expected text. Setup and teardown run the same CLEAN deletes, and teardown also
 * removes the report file. The two tests share the ISMR rows, so neither may assume the other has
 * or has not run first.
 */
package com.gallarel.services;

import static com.gallarel.services.RepositorySql.execute;
import static com.gallarel.services.RepositorySql.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.gallarel.Data.ServletTestSupport;
import com.gallarel.common.XMatrix;

/** Save and SaveAs of meta report ISMR (file META_TEST/ISMR.mtm and its repository rows). */
public class SaveMetaServiceTest extends ServletTestSupport {

	/**
	 * Exact body the service answers on success: item METASAVE with one string column retCode and
	 * a single row holding "0". Both save types are compared against it.
	 */
	private static final String OK = "{\"items\": {\"METASAVE\": {\"SCHEMA\": [{\"Name\": \"retCode\", \"DataType\": \"S\"}] , \"DATA\": [[\"0\"]]} }}";

	/**
	 * Covers every ISMR row the tests insert or the service writes, plus the IST1 row of
	 * MTX_META_OBJECT that setup inserts.
	 */
	private static final String[] CLEAN = {
			"DELETE FROM MTX_REPORT WHERE REPORT_CODE = 'ISMR'", "DELETE FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE = 'ISMR'",
			"DELETE FROM MTX_META_REPORT WHERE REPORT_CODE = 'ISMR'", "DELETE FROM MTX_META_D_TABLE WHERE REPORT_CODE = 'ISMR'",
			"DELETE FROM MTX_META_D_FIELD WHERE REPORT_CODE = 'ISMR'", "DELETE FROM MTX_META_D_LINK WHERE REPORT_CODE = 'ISMR'",
			"DELETE FROM MTX_META_R_FIELD WHERE REPORT_CODE = 'ISMR'", "DELETE FROM MTX_META_OBJECT WHERE ENTITY_CODE = 'IST1'" };

	@BeforeAll
	public static void insertRows() throws Exception {
		// Clearing first keeps rows left by an aborted earlier run from duplicating the inserts
		// below.
		execute(CLEAN);
		// IST1 is stored with left -15, width 0 and collapsed Y, and the file is later expected to
		// show Left 0, Width 200, Height 400, Collapsed True. Field F2's name carries XML special
		// characters so escaping can be checked. F1 is a CalcField with group order 2, and F9 is a
		// Folder.
		execute("INSERT INTO MTX_META_OBJECT (ENTITY_CODE) VALUES ('IST1')",
				"INSERT INTO MTX_META_D_TABLE (REPORT_CODE, TABLE_CODE, TABLE_NAME, OWNER_NAME, POS_LEFT, POS_WIDTH, COLLAPSED) VALUES "
						+ "('ISMR', 'IST1', 'SALES', 'PUBLIC', -15, 0, 'Y'), ('ISMR', 'IST2', 'ITEMS', 'PUBLIC', 10, 300, 'N')",
				"INSERT INTO MTX_META_D_FIELD (REPORT_CODE, TABLE_CODE, FIELD_CODE, FIELD_NAME, FIELD_POSITION, DATA_TYPE, NULLABLE) VALUES "
						+ "('ISMR', 'IST1', 'F1', 'AMT', 1, 'NUMBER', 'Y'), ('ISMR', 'IST2', 'F2', 'ITEM<&>', 1, 'VARCHAR', 'N')",
				"INSERT INTO MTX_META_D_LINK (REPORT_CODE, LINK_CODE, FROM_TABLE_CODE, FROM_FIELD_CODE, TO_TABLE_CODE, TO_FIELD_CODE, OPERATOR_TYPE, JOIN_TYPE) VALUES "
						+ "('ISMR', 'L1', 'IST1', 'F1', 'IST2', 'F2', '=', 'INNER')",
				"INSERT INTO MTX_META_R_FIELD (REPORT_CODE, FIELD_CODE, FIELD_NAME, FIELD_TYPE, GROUP_ORDER, FIELD_SEQ) VALUES "
						+ "('ISMR', 'F1', 'Amount', 'CalcField', 2, 1), ('ISMR', 'F9', 'Folder1', 'Folder', 0, 2)");
	}

	@AfterAll
	public static void deleteRows() throws Exception {
		execute(CLEAN);
		reportFile().delete();
	}

	private static File reportFile() {
		// The XMatrix instance is discarded; it is built only for its side effects before the
		// static PATH_REPORTPATH is read.
		new XMatrix();
		return new File(XMatrix.PATH_REPORTPATH + File.separator + "META_TEST" + File.separator + "ISMR.mtm");
	}

	private String save(String type) throws Exception {
		// The path is relative to the report root, and SAMPLE is sent as the DBMS code that later
		// shows up in MTX_META_REPORT and in ConnectionInfo. The response body is returned
		// unparsed so callers can compare it as text.
		return post("PACKET", packet("com.gallarel.services.SaveMetaService", param("#SAVE_TYPE#", type) + param("#REPORT_CODE#", "ISMR")
				+ param("#REPORT_PATH#", "META_TEST/ISMR.mtm") + param("#FOLDER_CODE#", "META_TEST") + param("#REPORT_NAME#", "IS meta")
				+ param("#REPORT_DESC#", "meta desc") + param("#MODULE_CODE#", "M0") + param("VS_DBMS_CODE", "SAMPLE"), ""), "ENC", "false", "OUT", "1");
	}

	/** The text of entry ISMR.mtm of the report file, checked to be well-formed XML. */
	private static String entry() throws Exception {
		try (ZipFile zip = new ZipFile(reportFile())) {
			byte[] bytes = zip.getInputStream(zip.getEntry("ISMR.mtm")).readAllBytes();
			// The parse result is dropped; it is there so that malformed XML throws and fails the
			// test.
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
			return new String(bytes, StandardCharsets.UTF_8);
		}
	}

	@Test
	public void saveAsThenSave() throws Exception {
		signIn("admin");
		// Expected REPORT_SEQ, read before the save: one more than the highest sequence in folder
		// META_TEST, or 1 if the folder has none. For example, a highest value of 4 gives "5".
		String seq = rows("SELECT COALESCE(MAX(REPORT_SEQ), 0) + 1 FROM MTX_REPORT WHERE FOLDER_CODE = 'META_TEST'");
		assertEquals(OK, save("SaveAs"));
		String mtm = entry();
		// A SaveAs file is expected to have no ConnectionInfo element, whereas the later Save adds
		// one.
		assertTrue(mtm.contains("<MetaDocumentInfo Version=\"1.0\" Key=\"ISMR\" Name=\"ISMR\" ") && !mtm.contains("<ConnectionInfo"));
		assertTrue(mtm.contains("<TableInfo Code=\"IST1\" Name=\"SALES\" ") && mtm.contains(" Left=\"0\" Top=\"0\" Width=\"200\" Height=\"400\" Collapsed=\"True\" "));
		// Both IsCopy values must appear, and F2's name ITEM<&> must be written in escaped form.
		assertTrue(mtm.contains("IsCopy=\"False\"") && mtm.contains("IsCopy=\"True\"") && mtm.contains("<TableFieldInfo Code=\"F2\" Name=\"ITEM&lt;&amp;&gt;\" "));
		assertTrue(mtm.contains("<LinkInfo Code=\"L1\" ") && mtm.contains(" FromTableCode=\"IST1\" FromFieldCode=\"F1\" ToTableCode=\"IST2\" ToFieldCode=\"F2\" Operator=\"=\" JoinType=\"INNER\" />"));
		// Report field F1 is written as FIeldType Field, keeps CalcField as DiagramFieldType, and
		// names its design table SALES; F9 keeps type Folder with DiagramFieldType None.
		assertTrue(mtm.contains("Id=\"F1\" Name=\"Amount\" ") && mtm.contains("FIeldType=\"Field\" DiagramFieldType=\"CalcField\" ") && mtm.contains("TableName=\"SALES\">"));
		assertTrue(mtm.contains("Id=\"F9\" Name=\"Folder1\" ") && mtm.contains("FIeldType=\"Folder\" DiagramFieldType=\"None\" "));
		// Three query results are joined with " / ". REPORT_SIZE must equal the file's byte
		// length, owner and modifier are both admin, and the boolean CREATE_DATE IS NOT NULL comes
		// back as text t. This is followed by the single authority row and the meta report row.
		assertEquals("IS meta,META_TEST," + seq + ",META_TEST/ISMR.mtm," + reportFile().length() + ",M0,meta desc,admin,admin,0,0,t / admin,U0,R0,3 / IS meta,SAMPLE,meta desc",
				rows("SELECT REPORT_NAME, FOLDER_CODE, REPORT_SEQ, REPORT_PATH, REPORT_SIZE, MODULE_CODE, REPORT_DESC, OWNER_CODE, MODIFY_CODE, ACCESS_CNT, EXPECT_TIME, "
						+ "CREATE_DATE IS NOT NULL FROM MTX_REPORT WHERE REPORT_CODE = 'ISMR'") + " / "
						+ rows("SELECT AUTH_SUBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE = 'ISMR'") + " / "
						+ rows("SELECT REPORT_NAME, DBMS_CODE, REPORT_COMMENTS FROM MTX_META_REPORT WHERE REPORT_CODE = 'ISMR'"));
		// Overwriting size and modifier forces the Save below to rewrite both; without it the
		// check at the end could pass on values left by SaveAs.
		execute("UPDATE MTX_REPORT SET REPORT_SIZE = 0, MODIFY_CODE = 'x' WHERE REPORT_CODE = 'ISMR'");
		assertEquals(OK, save("Save"));
		assertTrue(entry().contains("<ConnectionInfo Key=\"SAMPLE\" Name=\"Sample\" Description=\"the repository database as a data source\" SID=\"gallarel\" />"));
		assertEquals(reportFile().length() + ",admin", rows("SELECT REPORT_SIZE, MODIFY_CODE FROM MTX_REPORT WHERE REPORT_CODE = 'ISMR'"));
	}

	@Test
	public void takenCodeAndUnknownSaveType() throws Exception {
		signIn("admin");
		// The result is not checked: if the other test ran first, its ISMR rows still exist and
		// this SaveAs is refused. Either way the code is taken afterwards.
		save("SaveAs");
		// A second SaveAs of an existing code answers the generic -99 error body instead of OK.
		assertEquals("{\"retCode\":\"-99\", \"retMsg\":\"An error occurred while processing in server.\"}", save("SaveAs"));
		// Each table still holds exactly one ISMR row, so the refused save added nothing.
		assertEquals("1 1 1", rows("SELECT COUNT(*) FROM MTX_REPORT WHERE REPORT_CODE = 'ISMR'") + " "
				+ rows("SELECT COUNT(*) FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE = 'ISMR'") + " " + rows("SELECT COUNT(*) FROM MTX_META_REPORT WHERE REPORT_CODE = 'ISMR'"));
		// Asserting the delete shows the file existed, and it lets the next steps detect whether
		// an unknown type writes a file.
		assertTrue(reportFile().delete());
		// An unrecognized save type still answers OK but writes no report file.
		assertEquals(OK, save("Other"));
		assertFalse(reportFile().exists());
		// Removing the rows lets saveAsThenSave's first SaveAs succeed if that test runs after
		// this one.
		execute("DELETE FROM MTX_REPORT WHERE REPORT_CODE = 'ISMR'", "DELETE FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE = 'ISMR'", "DELETE FROM MTX_META_REPORT WHERE REPORT_CODE = 'ISMR'");
	}
}
