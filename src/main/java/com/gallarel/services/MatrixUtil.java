package com.gallarel.services;

import com.gallarel.Data.DataSet;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.common.jco.Generator;
import com.gallarel.core.DatabaseInfo;
import com.gallarel.shell.ShellUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.jsp.JspWriter;

/**
 * Helpers of the JSP-facing services: the organisation chain of a user, JSON output of a result
 * set or an error, new codes, and the US7ASCII setting of the repository database.
 */
public class MatrixUtil {

	/** true when the repository database stores text as US7ASCII (re-decode with CLIENT_CHAR_SET) */
	public boolean mIsASCii = false;

	/** the charset of that re-decoding: the client charset of the repository, or EUC_KR */
	public String CLIENT_CHAR_SET = "EUC_KR";

	public MatrixUtil() {
		DatabaseInfo info = new DatabaseInfo();
		if (info.getDatabaseInfoMap(Generator.REPOSITORY_CODE)) {
			// ASCII handling needs both the charset flag "1" and the charset US7ASCII.
			mIsASCii = "1".equals(info.getCharsetFlag()) && "US7ASCII".equals(info.getCharset());
			// EUC_KR is kept when no client charset is set or the repository info can't be read.
			if (!Utility.IsNullOrEmpty(info.getClientCharset())) {
				CLIENT_CHAR_SET = info.getClientCharset();
			}
		}
	}

	/**
	 * The text escaped for a JSON string (DataSet.toJS); "" for null.
	 */
	public static String escape(String text) {
		return DataSet.toJS(text);
	}

	/**
	 * The organisation of the user and all its parents as a quoted list "'ORG','PARENT',..."
	 * (ShellUtil.getDeptInfo); "" when it can't be read.
	 */
	public String SetDeptInfo(String userCode) {
		Connection conn = null;
		try {
			// The connection is closed in finally even when getDeptInfo fails. Close errors are
			// ignored so the result is still returned.
			conn = new Generator().getConnectionDefault();
			return new ShellUtil().getDeptInfo(conn, userCode);
		} catch (Exception e) {
			LogManager.WriteLog("MatrixUtil.SetDeptInfo(" + userCode + ")", e);
			// "" is returned on any failure.
			return "";
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Replaces what the page wrote so far with {"retCode":code,"retMsg":msg}.
	 */
	public void WriteJsonError(JspWriter out, String code, String msg) throws IOException {
		// JspWriter.clearBuffer throws IOException once the buffer has been flushed, so this works
		// only before any output has been sent.
		out.clearBuffer();
		out.print("{\"retCode\":\"" + DataSet.toJS(code) + "\", \"retMsg\":\"" + DataSet.toJS(msg) + "\"}");
	}

	/**
	 * Replaces what the page wrote so far with the result set as a MatrixDataTable JSON object
	 * (the form of bizCanvas.WriteMetaSearch): {"COLUMNS":[["NAME","String"],...],
	 * "ROWS":[["value",...],...], "_type":"MatrixDataTable"}. Every value is a string, null as "".
	 * At most limitRows rows are written; limitRows <= 0 writes all rows.
	 */
	public void WriteDataTable(ResultSet rs, JspWriter out, int limitRows) throws SQLException, IOException {
		ResultSetMetaData rsmd = rs.getMetaData();
		int colCount = rsmd.getColumnCount();
		out.clearBuffer();
		out.print("{\"COLUMNS\":[");
		// JDBC columns are numbered from 1.
		for (int c = 1; c <= colCount; c++) {
			if (c > 1) out.print(",");
			// Every column is typed "String", whatever its SQL type.
			out.print("[\"" + DataSet.toJS(rsmd.getColumnLabel(c)) + "\",\"String\"]");
		}
		out.print("], \"ROWS\":[");
		int rows = 0;
		// The limit is tested before rs.next, so no row beyond it is fetched. With limitRows 100,
		// rows 1 to 100 are written. The result set is left open for the caller.
		while ((limitRows <= 0 || rows < limitRows) && rs.next()) {
			if (rows > 0) out.print(",");
			out.print("[");
			for (int c = 1; c <= colCount; c++) {
				if (c > 1) out.print(",");
				out.print("\"" + DataSet.toJS(rs.getString(c)) + "\"");
			}
			out.print("]");
			rows++;
		}
		out.print("], \"_type\":\"MatrixDataTable\"}");
	}

	/**
	 * A new unique code: 32 upper-case hex characters (Utility.getUniqueKey).
	 */
	public String newCodeGenerate() {
		return Utility.getUniqueKey("");
	}
}
