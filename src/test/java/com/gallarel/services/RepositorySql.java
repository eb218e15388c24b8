package com.gallarel.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.gallarel.common.jco.Generator;

/** Statements on the repository database for the tests of the repository services. */
final class RepositorySql {

	private RepositorySql() {
	}

	/**
	 * Each call opens its own connection and runs the statements in the given order.
	 */
	static void execute(String... sqls) throws Exception {
		try (Connection conn = new Generator().getConnectionDefault()) {
			for (String sql : sqls) {
				conn.createStatement().execute(sql);
			}
		}
	}

	/** The rows of the query with its ? bound to values as "v1,v2 v1,v2" (null as "null"). */
	static String rows(String sql, String... values) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection conn = new Generator().getConnectionDefault()) {
			PreparedStatement stmt = conn.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				stmt.setString(i + 1, values[i]);
			}
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// A comma goes between columns and a space between rows, e.g. "1,first
					// 2,second".
					sb.append(i > 1 ? "," : sb.length() > 0 ? " " : "").append(rs.getString(i));
				}
			}
		}
		return sb.toString();
	}
}
