/*
 * Seeds the user ISUSER with two folders, four reports, a translated report name and authority
 * rows, then posts BizCanvas6FileDialog packets as that user and compares the tables in each JSON
 * answer. dialog builds the packet, and tableRows flattens a returned table into one sorted
 * string, so results can be compared whatever row order the SQL gives. insertRows first runs CLEAN
 * to remove leftovers from an earlier run, then inserts; deleteRows runs CLEAN again. All three
 * tests share these rows, including the MYDOCUMENT.ISUSER folder that the service itself creates.
 */
package com.gallarel.services;

import static com.gallarel.services.RepositorySql.execute;
import static com.gallarel.services.RepositorySql.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.gallarel.Data.ServletTestSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Folder tree and grid of the file dialog for user ISUSER (org D01 under D00). */
public class BizCanvas6FileDialogTest extends ServletTestSupport {

	/**
	 * Covers every code the inserts use, plus MYDOCUMENT.ISUSER and its authority row, which only
	 * the service creates.
	 */
	private static final String[] CLEAN = {
			"DELETE FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE IN ('ISF', 'ISF_SUB', 'ISR1', 'ISR2', 'ISR3', 'ISR4', 'MYDOCUMENT.ISUSER') OR AUTH_SUBJECT_CODE = 'ISUSER'",
			"DELETE FROM MTX_FOLDER WHERE FOLDER_CODE IN ('ISF', 'ISF_SUB', 'MYDOCUMENT.ISUSER')",
			"DELETE FROM MTX_REPORT WHERE REPORT_CODE IN ('ISR1', 'ISR2', 'ISR3', 'ISR4')",
			"DELETE FROM MTX_META_DICTIONARY WHERE DICTIONARY_OBJECT_CODE = 'ISR1'",
			"DELETE FROM MTX_USER WHERE USER_CODE = 'ISUSER'" };

	@BeforeAll
	public static void insertRows() throws Exception {
		execute(CLEAN);
		// Authority comes three ways: ISUSER directly on ISF, ISR1 (number 3), ISR3 and ISR4; org
		// D01 on ISF_SUB; and D00 on ISR2, which the user reaches only through D01 being under
		// D00. ISR3 and ISR4 are the only ST reports, and only ISR3 has an .mtst path.
		execute("INSERT INTO MTX_USER (USER_CODE, USER_NAME, ORG_CODE) VALUES ('ISUSER', 'Test user', 'D01')",
				"INSERT INTO MTX_FOLDER (FOLDER_CODE, FOLDER_NAME, FOLDER_DESC, FOLDER_DEPTH, PARENT_FOLDER_CODE, FOLDER_SEQ, OWNER_CODE) VALUES "
						+ "('ISF', 'IS folder', '', 1, 'ROOT', 9, 'admin'), ('ISF_SUB', 'IS sub', '', 2, 'ISF', 1, 'admin')",
				"INSERT INTO MTX_REPORT (REPORT_CODE, REPORT_NAME, FOLDER_CODE, REPORT_SEQ, REPORT_PATH, REPORT_SIZE, MODULE_CODE, REPORT_DESC, OWNER_CODE) VALUES "
						+ "('ISR1', 'IS read write', 'ISF', 1, 'ISF/ISR1.xml', 10, 'MW', 'rw', 'admin'), ('ISR2', 'IS read', 'ISF', 2, 'ISF/ISR2.xml', 20, 'SV', 'r', 'admin'),"
						+ "('ISR3', 'IS st file', 'ISF', 3, 'ISF/ISR3.mtst', 0, 'ST', '', 'admin'), ('ISR4', 'IS st', 'ISF', 4, 'ISF/ISR4.xml', 0, 'ST', '', 'admin')",
				"INSERT INTO MTX_META_DICTIONARY (DICTIONARY_OBJECT_CODE, OBJECT_CODE, COMMENTS1) VALUES ('ISR1', 'R0', 'IS translated')",
				"INSERT INTO MTX_AUTHORITY (AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO) VALUES "
						+ "('ISUSER', 'ISF', 'U0', 'F0', 1), ('D01', 'ISF_SUB', 'O0', 'F0', 1), ('ISUSER', 'ISR1', 'U0', 'R0', 3), ('D00', 'ISR2', 'O0', 'R0', 1),"
						+ "('ISUSER', 'ISR3', 'U0', 'R0', 1), ('ISUSER', 'ISR4', 'U0', 'R0', 1)");
	}

	@AfterAll
	public static void deleteRows() throws Exception {
		execute(CLEAN);
	}

	private String dialog(String type, String pcode, String auth, String modules, String extra) throws Exception {
		String params = param("_EXE_TYPE_", type) + param("VS_PUBLIC_CODE", "ROOT") + param("VS_PCODE", pcode) + param("VS_FOLDER_CODE", "ISF")
				+ param("VS_SHELL_AUTH", auth) + param("VS_MODULE_CODE", modules) + extra;
		// The packet is built for admin, and the quoted user is then swapped, so the service runs
		// as ISUSER. The folder is always ISF under the public code ROOT.
		return post("PACKET", packet("com.gallarel.services.BizCanvas6FileDialog", params, "").replace("\"admin\"", "\"ISUSER\""), "ENC", "false", "OUT", "1");
	}

	/** The rows of table name in the answer, each as the values of the given columns, sorted (the grid SQL has no ORDER BY). */
	private static String tableRows(String answer, String name, String... columns) {
		// Values are looked up by column name in SCHEMA, because each DATA row is a plain array in
		// schema order. For example, the ISR1 row with REPORT_CODE, MODULE_CODE, AUTH_NO and
		// REPORT_NAME2 becomes ISR1,MW,3.0,IS translated, and a JSON null becomes the text null.
		JsonObject table = JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("items").getAsJsonObject(name);
		JsonArray schema = table.getAsJsonArray("SCHEMA");
		List<String> rows = new ArrayList<>();
		for (JsonElement row : table.getAsJsonArray("DATA")) {
			StringBuilder sb = new StringBuilder();
			for (String column : columns) {
				for (int i = 0; i < schema.size(); i++) {
					if (column.equals(schema.get(i).getAsJsonObject().get("Name").getAsString())) {
						JsonElement value = row.getAsJsonArray().get(i);
						sb.append(column.equals(columns[0]) ? "" : ",").append(value.isJsonNull() ? "null" : value.getAsString());
					}
				}
			}
			rows.add(sb.toString());
		}
		Collections.sort(rows);
		return String.join(" ", rows);
	}

	@Test
	public void gridAndFolderTrees() throws Exception {
		signIn("ISUSER");
		String answer = dialog("MAIN_GRID", "", "1", "MW,SV", param("VS_REPORT_KEYWORD", "") + param("VS_ST_TYPE", ""));
		// With authority 1 and modules MW and SV, the grid holds the subfolder ISF_SUB and the
		// reports ISR1 and ISR2, and leaves out the ST reports. ISR1 carries its translated name
		// after signIn.
		assertEquals("ISF_SUB,F0,1.0,null ISR1,MW,3.0,IS translated ISR2,SV,1.0,null", tableRows(answer, "MAIN_GRID", "REPORT_CODE", "MODULE_CODE", "AUTH_NO", "REPORT_NAME2"));
		answer = dialog("FOLDER_TREE_ROOT,FOLDER_TREE_CHILD", "ISF", "1", "MW", param("VS_REPORT_KEYWORD", "") + param("VS_ST_TYPE", ""));
		// The root tree holds ROOT, with no parent or authority, and the user's own
		// MYDOCUMENT.ISUSER folder, with authority 7.
		assertEquals("MYDOCUMENT.ISUSER,MYDOCUMENT,7.0 ROOT,null,null", tableRows(answer, "FOLDER_TREE_ROOT", "CODE", "PARENT", "AUTH"));
		assertEquals("ISF_SUB,ISF,1.0", tableRows(answer, "FOLDER_TREE_CHILD", "CODE", "PARENT", "AUTH"));
	}

	@Test
	public void authorityModuleAndKeywordFilters() throws Exception {
		send("SignIn", "USER_CODE", "ISUSER", "LANG_IDX", "0");
		String none = param("VS_REPORT_KEYWORD", "") + param("VS_ST_TYPE", "");
		// Raising the required authority to 3 drops ISR2 (number 1), while ISR1 (number 3) stays.
		// After SignIn with LANG_IDX 0, REPORT_NAME2 shows the plain names instead of the
		// translation.
		assertEquals("ISF_SUB ISR1", tableRows(dialog("MAIN_GRID", "", "3", "MW,SV", none), "MAIN_GRID", "REPORT_CODE"));
		assertEquals("ISF_SUB,IS sub ISR1,IS read write", tableRows(dialog("MAIN_GRID", "", "1", "MW", none), "MAIN_GRID", "REPORT_CODE", "REPORT_NAME2"));
		assertEquals("ISR1", tableRows(dialog("MAIN_GRID", "", "1", "MW,SV", param("VS_REPORT_KEYWORD", "write") + param("VS_ST_TYPE", "")), "MAIN_GRID", "REPORT_CODE"));
		// With module ST, only ISR3 and ISR4 show; VS_ST_TYPE st_files then drops ISR3, the report
		// with the .mtst path.
		assertEquals("ISF_SUB ISR3 ISR4", tableRows(dialog("MAIN_GRID", "", "1", "ST", none), "MAIN_GRID", "REPORT_CODE"));
		assertEquals("ISF_SUB ISR4", tableRows(dialog("MAIN_GRID", "", "1", "ST", param("VS_REPORT_KEYWORD", "") + param("VS_ST_TYPE", "st_files")), "MAIN_GRID", "REPORT_CODE"));
	}

	@Test
	public void myDocumentFolderCreatedOnce() throws Exception {
		signIn("ISUSER");
		String none = param("VS_REPORT_KEYWORD", "") + param("VS_ST_TYPE", "");
		dialog("FOLDER_TREE_ROOT", "", "1", "MW", none);
		dialog("FOLDER_TREE_ROOT", "", "1", "MW", none);
		// Exactly one joined row is expected after two root-tree requests, so a second folder or
		// authority row for MYDOCUMENT.ISUSER would fail the assert.
		assertEquals("MYDOCUMENT,matrixadm,ISUSER,U0,F0,7", rows("SELECT F.PARENT_FOLDER_CODE, F.OWNER_CODE, A.AUTH_SUBJECT_CODE, A.SUBJECT_CODE, A.OBJECT_CODE, A.AUTHORITY_NO "
				+ "FROM MTX_FOLDER F JOIN MTX_AUTHORITY A ON A.AUTH_OBJECT_CODE = F.FOLDER_CODE WHERE F.FOLDER_CODE = 'MYDOCUMENT.ISUSER'"));
	}
}
