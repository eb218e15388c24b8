package com.gallarel.services;

import static com.gallarel.services.RepositorySql.execute;
import static com.gallarel.services.RepositorySql.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.gallarel.Data.ServletTestSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** J19: folder tree and grid of the file dialog for user I8USER (org D01 under D00). */
public class BizCanvas6FileDialogTest extends ServletTestSupport {

	private static final String[] CLEAN = {
			"DELETE FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE IN ('I8F', 'I8F_SUB', 'I8R1', 'I8R2', 'I8R3', 'I8R4', 'MYDOCUMENT.I8USER') OR AUTH_SUBJECT_CODE = 'I8USER'",
			"DELETE FROM MTX_FOLDER WHERE FOLDER_CODE IN ('I8F', 'I8F_SUB', 'MYDOCUMENT.I8USER')",
			"DELETE FROM MTX_REPORT WHERE REPORT_CODE IN ('I8R1', 'I8R2', 'I8R3', 'I8R4')",
			"DELETE FROM MTX_META_DICTIONARY WHERE DICTIONARY_OBJECT_CODE = 'I8R1'",
			"DELETE FROM MTX_USER WHERE USER_CODE = 'I8USER'" };

	@BeforeAll
	public static void insertRows() throws Exception {
		execute(CLEAN);
		execute("INSERT INTO MTX_USER (USER_CODE, USER_NAME, ORG_CODE) VALUES ('I8USER', 'Issue 8', 'D01')",
				"INSERT INTO MTX_FOLDER (FOLDER_CODE, FOLDER_NAME, FOLDER_DESC, FOLDER_DEPTH, PARENT_FOLDER_CODE, FOLDER_SEQ, OWNER_CODE) VALUES "
						+ "('I8F', 'I8 folder', '', 1, 'ROOT', 9, 'admin'), ('I8F_SUB', 'I8 sub', '', 2, 'I8F', 1, 'admin')",
				"INSERT INTO MTX_REPORT (REPORT_CODE, REPORT_NAME, FOLDER_CODE, REPORT_SEQ, REPORT_PATH, REPORT_SIZE, MODULE_CODE, REPORT_DESC, OWNER_CODE) VALUES "
						+ "('I8R1', 'I8 read write', 'I8F', 1, 'I8F/I8R1.xml', 10, 'MW', 'rw', 'admin'), ('I8R2', 'I8 read', 'I8F', 2, 'I8F/I8R2.xml', 20, 'SV', 'r', 'admin'),"
						+ "('I8R3', 'I8 st file', 'I8F', 3, 'I8F/I8R3.mtst', 0, 'ST', '', 'admin'), ('I8R4', 'I8 st', 'I8F', 4, 'I8F/I8R4.xml', 0, 'ST', '', 'admin')",
				"INSERT INTO MTX_META_DICTIONARY (DICTIONARY_OBJECT_CODE, OBJECT_CODE, COMMENTS1) VALUES ('I8R1', 'R0', 'I8 translated')",
				"INSERT INTO MTX_AUTHORITY (AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO) VALUES "
						+ "('I8USER', 'I8F', 'U0', 'F0', 1), ('D01', 'I8F_SUB', 'O0', 'F0', 1), ('I8USER', 'I8R1', 'U0', 'R0', 3), ('D00', 'I8R2', 'O0', 'R0', 1),"
						+ "('I8USER', 'I8R3', 'U0', 'R0', 1), ('I8USER', 'I8R4', 'U0', 'R0', 1)");
	}

	@AfterAll
	public static void deleteRows() throws Exception {
		execute(CLEAN);
	}

	private String dialog(String type, String pcode, String auth, String modules, String extra) throws Exception {
		String params = param("_EXE_TYPE_", type) + param("VS_PUBLIC_CODE", "ROOT") + param("VS_PCODE", pcode) + param("VS_FOLDER_CODE", "I8F")
				+ param("VS_SHELL_AUTH", auth) + param("VS_MODULE_CODE", modules) + extra;
		return post("PACKET", packet("com.gallarel.services.BizCanvas6FileDialog", params, "").replace("\"admin\"", "\"I8USER\""), "ENC", "false", "OUT", "1");
	}

	/** The rows of table name in the answer, each as the values of the given columns. */
	private static String tableRows(String answer, String name, String... columns) {
		JsonObject table = JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("items").getAsJsonObject(name);
		JsonArray schema = table.getAsJsonArray("SCHEMA");
		StringBuilder sb = new StringBuilder();
		for (JsonElement row : table.getAsJsonArray("DATA")) {
			sb.append(sb.length() > 0 ? " " : "");
			for (String column : columns) {
				for (int i = 0; i < schema.size(); i++) {
					if (column.equals(schema.get(i).getAsJsonObject().get("Name").getAsString())) {
						JsonElement value = row.getAsJsonArray().get(i);
						sb.append(column.equals(columns[0]) ? "" : ",").append(value.isJsonNull() ? "null" : value.getAsString());
					}
				}
			}
		}
		return sb.toString();
	}

	@Test
	public void gridAndFolderTrees() throws Exception {
		signIn("I8USER");
		String answer = dialog("MAIN_GRID", "", "1", "MW,SV", param("VS_REPORT_KEYWORD", "") + param("VS_ST_TYPE", ""));
		assertEquals("I8F_SUB,F0,1.0,null I8R1,MW,3.0,I8 translated I8R2,SV,1.0,null", tableRows(answer, "MAIN_GRID", "REPORT_CODE", "MODULE_CODE", "AUTH_NO", "REPORT_NAME2"));
		answer = dialog("FOLDER_TREE_ROOT,FOLDER_TREE_CHILD", "I8F", "1", "MW", param("VS_REPORT_KEYWORD", "") + param("VS_ST_TYPE", ""));
		assertEquals("MYDOCUMENT.I8USER,MYDOCUMENT,7.0 ROOT,null,null", tableRows(answer, "FOLDER_TREE_ROOT", "CODE", "PARENT", "AUTH"));
		assertEquals("I8F_SUB,I8F,1.0", tableRows(answer, "FOLDER_TREE_CHILD", "CODE", "PARENT", "AUTH"));
	}

	@Test
	public void authorityModuleAndKeywordFilters() throws Exception {
		send("SignIn", "USER_CODE", "I8USER", "LANG_IDX", "0");
		String none = param("VS_REPORT_KEYWORD", "") + param("VS_ST_TYPE", "");
		assertEquals("I8F_SUB I8R1", tableRows(dialog("MAIN_GRID", "", "3", "MW,SV", none), "MAIN_GRID", "REPORT_CODE"));
		assertEquals("I8F_SUB,I8 sub I8R1,I8 read write", tableRows(dialog("MAIN_GRID", "", "1", "MW", none), "MAIN_GRID", "REPORT_CODE", "REPORT_NAME2"));
		assertEquals("I8R1", tableRows(dialog("MAIN_GRID", "", "1", "MW,SV", param("VS_REPORT_KEYWORD", "write") + param("VS_ST_TYPE", "")), "MAIN_GRID", "REPORT_CODE"));
		assertEquals("I8F_SUB I8R3 I8R4", tableRows(dialog("MAIN_GRID", "", "1", "ST", none), "MAIN_GRID", "REPORT_CODE"));
		assertEquals("I8F_SUB I8R4", tableRows(dialog("MAIN_GRID", "", "1", "ST", param("VS_REPORT_KEYWORD", "") + param("VS_ST_TYPE", "st_files")), "MAIN_GRID", "REPORT_CODE"));
	}

	@Test
	public void myDocumentFolderCreatedOnce() throws Exception {
		signIn("I8USER");
		String none = param("VS_REPORT_KEYWORD", "") + param("VS_ST_TYPE", "");
		dialog("FOLDER_TREE_ROOT", "", "1", "MW", none);
		dialog("FOLDER_TREE_ROOT", "", "1", "MW", none);
		assertEquals("MYDOCUMENT,matrixadm,I8USER,U0,F0,7", rows("SELECT F.PARENT_FOLDER_CODE, F.OWNER_CODE, A.AUTH_SUBJECT_CODE, A.SUBJECT_CODE, A.OBJECT_CODE, A.AUTHORITY_NO "
				+ "FROM MTX_FOLDER F JOIN MTX_AUTHORITY A ON A.AUTH_OBJECT_CODE = F.FOLDER_CODE WHERE F.FOLDER_CODE = 'MYDOCUMENT.I8USER'"));
	}
}
