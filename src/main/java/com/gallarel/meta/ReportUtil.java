/*
 * Writes report metadata rows through a DataBaseConnection supplied by the caller: a new
 * MTX_REPORT row, its MTX_AUTHORITY row, its MTX_META_REPORT row, and later size and modifier
 * updates to MTX_REPORT. Every statement template holds a ${now_date} token, which
 * replaceReservedWords turns into the current-date function for conn.DbType before the statement
 * is prepared. Each method logs an SQLException under its label, rethrows it, and closes its
 * statement in finally. None of them commits or closes the connection, which is left open for the
 * caller.
 */
package com.gallarel.meta;

import com.gallarel.Data.DataBaseConnection;
import com.gallarel.Data.LogManager;
import com.gallarel.meta.info.ReportInfo;
import com.gallarel.util.QueryUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ReportUtil {
	
	public static void saveReportInfo(DataBaseConnection conn, ReportInfo reportInfo) throws SQLException{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sql = "";
		int maxReportSeq = 0;
		
		try{
			// The next sequence is one past the folder's highest REPORT_SEQ: with 1 to 4 already
			// used it is 5, and COALESCE makes it 1 for an empty folder.
			sql = " SELECT COALESCE(MAX(M.REPORT_SEQ),0) + 1 MAX_REPORT_SEQ"
				+ "    FROM MTX_REPORT M"
				+ "   WHERE FOLDER_CODE = ?";
			stmt = conn.prepareStatement(sql);
			LogManager.WriteLog("ReportUtil.saveReportInfo Execute sql : ", sql);
			stmt.setString(1, reportInfo.getFolderCode());
			rs = stmt.executeQuery();

			// The aggregate query returns a single row, so the loop reads one value.
			while (rs.next()) {
				maxReportSeq = rs.getInt("MAX_REPORT_SEQ");
			}
			// Both are closed here because stmt is reassigned below, and the finally block only
			// sees the last statement.
			rs.close();
			stmt.close();

			// MTX_REPORT 테이블 INSERT
			sql = " INSERT INTO MTX_REPORT ("
				+ "          REPORT_CODE, REPORT_NAME, FOLDER_CODE, REPORT_SEQ, REPORT_PATH, REPORT_SIZE, MODULE_CODE, REPORT_DESC,"
				+ "          ACCESS_CNT, ACCESS_DATE, EXPECT_TIME, ATTRIBUTE1, ATTRIBUTE2, OWNER_CODE, MODIFY_CODE, CREATE_DATE, MODIFY_DATE)"
				+ "  VALUES(?, ?, ?, ?, ?, ?, ?, ?, 0, null, 0, '', '', ?, ?, ${now_date}, ${now_date}) ";

			sql = replaceReservedWords(sql,conn.DbType);
			stmt = conn.prepareStatement(sql);
			LogManager.WriteLog("ReportUtil.saveReportInfo Execute sql : ", sql);
			// The ten placeholders are bound in order. The writer fills both OWNER_CODE and
			// MODIFY_CODE, while access count, access date, expected time and the attributes take
			// literal defaults from the SQL.
			stmt.setString(1, reportInfo.getReportCode());
			stmt.setString(2, reportInfo.getReportName());
			stmt.setString(3, reportInfo.getFolderCode());
			stmt.setInt(4, maxReportSeq);
			stmt.setString(5, reportInfo.getReportPath());
			stmt.setLong(6, reportInfo.getReportSize());
			stmt.setString(7, reportInfo.getModuleCode());
			stmt.setString(8, reportInfo.getReportDesc());
			stmt.setString(9, reportInfo.getWriter());
			stmt.setString(10, reportInfo.getWriter());
			stmt.executeUpdate();
			stmt.close();
			
		} catch (SQLException e){
			LogManager.WriteLog("ReportUtil.saveReportInfo", e);
			throw e;
		} finally{
			try {
				// Under JDBC, closing a statement that is already closed has no effect, so
				// repeating the close after the normal path does nothing extra.
				if(stmt != null) { stmt.close(); }
			} catch (SQLException e) {
				throw e;
			}
			stmt = null;
		}
	}
	
	public static void saveAuthority(DataBaseConnection conn, ReportInfo reportInfo) throws SQLException{
		PreparedStatement stmt = null;
		
		try {
			// MTX_AUTHORITY 테이블 INSERT
			String sql = " INSERT INTO MTX_AUTHORITY ("
				+ "          AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO, CREATE_DATE, MODIFY_DATE)"
				+ "  VALUES ( ?, ?, ?, ?, ?, ${now_date}, ${now_date} )";

			sql = replaceReservedWords(sql,conn.DbType);
			stmt = conn.prepareStatement(sql);
			LogManager.WriteLog("ReportUtil.saveAuthority Execute sql : ", sql);

			stmt.setString(1, reportInfo.getWriter());
			stmt.setString(2, reportInfo.getReportCode());
			// Subject code, object code and authority number are fixed literals; only the writer
			// and the report code come from reportInfo.
			stmt.setString(3, "U0");
			stmt.setString(4, "R0");
			stmt.setInt(5, 3);
			stmt.executeUpdate();
			stmt.close();
			
		} catch (SQLException e){
			LogManager.WriteLog("ReportUtil.saveAuthority", e);
			throw e;
		} finally{
			try {
				if(stmt != null) { stmt.close(); }
			} catch (SQLException e) {
				throw e;
			}
			stmt = null;
		}
		
	}
	
	public static void saveMetaReportInfo(DataBaseConnection conn, ReportInfo reportInfo) throws SQLException{
		PreparedStatement stmt = null;
		
		try {
			// MTX_META_REPORT 테이블 INSERT
			String sql = " INSERT INTO MTX_META_REPORT (REPORT_CODE, REPORT_NAME, DBMS_CODE, REPORT_COMMENTS, CREATE_DATE, MODIFY_DATE)"
				+ "  VALUES (?, ?, ?, ?, ${now_date}, ${now_date})";

			sql = replaceReservedWords(sql,conn.DbType);
			stmt = conn.prepareStatement(sql);
			LogManager.WriteLog("ReportUtil.saveMetaReportInfo Execute sql : ", sql);

			// DBMS_CODE comes from getMetaDbmsCode, and the report description is stored in
			// REPORT_COMMENTS.
			stmt.setString(1, reportInfo.getReportCode());
			stmt.setString(2, reportInfo.getReportName());
			stmt.setString(3, reportInfo.getMetaDbmsCode());
			stmt.setString(4, reportInfo.getReportDesc());
			stmt.executeUpdate();
			stmt.close();
		} catch (SQLException e){
			LogManager.WriteLog("ReportUtil.saveMetaReportInfo", e);
			throw e;
		} finally{
			try {
				if(stmt != null) { stmt.close(); }
			} catch (SQLException e) {
				throw e;
			}
			stmt = null;
		}
	}
	
	public static void updateReportInfo(DataBaseConnection conn, ReportInfo reportInfo) throws SQLException{
		PreparedStatement stmt = null;

		try {
			// MTX_REPORT 테이블 UPDATE
			String sql = " UPDATE MTX_REPORT "
					   + " SET REPORT_SIZE = ?"
					   + "   , MODIFY_CODE = ?, MODIFY_DATE = ${now_date} "
					   + " WHERE REPORT_CODE = ? ";

			sql = replaceReservedWords(sql,conn.DbType);
			stmt = conn.prepareStatement(sql);
			LogManager.WriteLog("ReportUtil.saveReportInfo Execute sql : ", sql);
			// Only size, modifier and modify date change. An unknown report code updates no rows,
			// and executeUpdate's count is not checked.
			stmt.setLong(1, reportInfo.getReportSize());
			stmt.setString(2, reportInfo.getEditor());
			stmt.setString(3, reportInfo.getReportCode());
			stmt.executeUpdate();
			stmt.close();
			
		} catch (SQLException e){
			LogManager.WriteLog("ReportUtil.saveReportInfo", e);
			throw e;
		} finally{
			try {
				if(stmt != null) { stmt.close(); }
			} catch (SQLException e) {
				throw e;
			}
			stmt = null;
		}
	}
	
	/**
	 * replaceAll treats the pattern as a regex, hence the escaped $ and braces. It also parses the
	 * replacement, so a $ or backslash in the returned function text would be read as a group
	 * reference or an escape.
	 */
	private static String replaceReservedWords (String sql,int dbType) {
		return sql.replaceAll("\\$\\{now_date\\}", QueryUtil.getFunction_Sysdate(dbType));
	}
}
