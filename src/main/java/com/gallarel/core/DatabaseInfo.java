/*
 * Keeps, for each connection code, the product number and character sets of its MTX_DBMS row in a
 * static map shared by all threads. getDatabaseInfoMap copies a kept entry into the calling
 * object, reading the row from the repository on the first request. Remove drops an entry so the
 * next request reads it again.
 */
package com.gallarel.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.ConcurrentHashMap;

import com.gallarel.Data.LogManager;
import com.gallarel.common.jco.Generator;

/**
 * The product number and character sets of a connection code (table MTX_DBMS), read once per
 * code and kept.
 */
public class DatabaseInfo {

	/**
	 * Holds only codes whose row was read, so an unknown code or a failed read is tried again on
	 * every call; keys are the codes exactly as given.
	 */
	private static final ConcurrentHashMap<String, DatabaseInfo> mInfoMap = new ConcurrentHashMap<String, DatabaseInfo>();

	private int mProductNo = 0;
	private String mCharsetFlag = "";
	private String mCharset = "";
	private String mClientCharset = "";

	public DatabaseInfo() {
	}

	/**
	 * Fills this object with the information of dbmsCode; false when the code is unknown.
	 */
	public boolean getDatabaseInfoMap(String dbmsCode) {
		if (dbmsCode == null) {
			return false;
		}
		// Two threads missing together each read the row, and the later put replaces the earlier
		// entry.
		DatabaseInfo info = mInfoMap.get(dbmsCode);
		if (info == null) {
			info = read(dbmsCode);
			if (info == null) {
				return false;
			}
			mInfoMap.put(dbmsCode, info);
		}
		// The caller's own object is filled; the kept object is never handed out.
		mProductNo = info.mProductNo;
		mCharsetFlag = info.mCharsetFlag;
		mCharset = info.mCharset;
		mClientCharset = info.mClientCharset;
		return true;
	}

	/**
	 * Forgets the information kept for dbmsCode; the next getDatabaseInfoMap reads it again.
	 */
	public static void Remove(String dbmsCode) {
		if (dbmsCode != null) {
			mInfoMap.remove(dbmsCode);
		}
	}

	/**
	 * Returns null both when no row matches and when the query fails, so neither case is kept.
	 */
	private static DatabaseInfo read(String dbmsCode) {
		Connection conn = null;
		try {
			conn = new Generator().getConnectionDefault();
			PreparedStatement stmt = conn.prepareStatement(
					"SELECT PRODUCT_NO, CHARSET_FLAG, DB_CHARSET, CLIENT_CHARSET FROM MTX_DBMS WHERE DBMS_CODE = ?");
			stmt.setString(1, dbmsCode);
			ResultSet rs = stmt.executeQuery();
			DatabaseInfo info = null;
			if (rs.next()) {
				info = new DatabaseInfo();
				// getInt gives 0 when PRODUCT_NO is SQL NULL.
				info.mProductNo = rs.getInt(1);
				info.mCharsetFlag = nvl(rs.getString(2));
				info.mCharset = nvl(rs.getString(3));
				info.mClientCharset = nvl(rs.getString(4));
			}
			rs.close();
			stmt.close();
			return info;
		} catch (Exception e) {
			LogManager.WriteLog("ERROR", "DatabaseInfo(" + dbmsCode + "): " + e.getMessage());
			return null;
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Null becomes "" and text is trimmed, so the getters never return null.
	 */
	private static String nvl(String text) {
		return text == null ? "" : text.trim();
	}

	public int getProductNo() {
		return mProductNo;
	}

	public String getCharsetFlag() {
		return mCharsetFlag;
	}

	public String getCharset() {
		return mCharset;
	}

	public String getClientCharset() {
		return mClientCharset;
	}
}
