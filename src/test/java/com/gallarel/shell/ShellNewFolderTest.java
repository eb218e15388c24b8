/*
 * Posts newFolder to shell.jsp as admin with an empty CODE under parent FLD0001 and expects the
 * exact refusal JSON. It then checks that no MTX_FOLDER row with the test's name exists. The
 * finally block removes any folder with that name and any authority or dictionary rows keyed by an
 * empty code, so a create that slipped through leaves nothing behind.
 */
package com.gallarel.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import com.gallarel.Data.ServletTestSupport;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;

/** ShellService.newFolder through the shell page with an empty folder code. */
public class ShellNewFolderTest extends ServletTestSupport {

	private static final String NAME = "IFX empty code";

	@Test
	public void emptyCodeRefusedWithoutCreating() throws Exception {
		// The XMatrix instance is built only for its side effects before signing in.
		new XMatrix();
		signIn("admin");
		try (Connection conn = new Generator().getConnectionDefault()) {
			try {
				assertEquals("{\"success\" : false, \"msg\" : 0}",
						send("shell.jsp", "cmd", "newFolder", "AUTH", "5", "PARENT", "FLD0001", "NAME", NAME, "CODE", "").body().trim());
				PreparedStatement query = conn.prepareStatement("SELECT 1 FROM MTX_FOLDER WHERE FOLDER_NAME = ?");
				query.setString(1, NAME);
				assertFalse(query.executeQuery().next());
			} finally {
				PreparedStatement stmt = conn.prepareStatement("DELETE FROM MTX_FOLDER WHERE FOLDER_NAME = ?");
				stmt.setString(1, NAME);
				stmt.executeUpdate();
				conn.createStatement().executeUpdate("DELETE FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE = '' AND AUTH_SUBJECT_CODE = 'admin'");
				conn.createStatement().executeUpdate("DELETE FROM MTX_META_DICTIONARY WHERE DICTIONARY_OBJECT_CODE = ''");
			}
		}
	}
}
