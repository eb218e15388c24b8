package com.gallarel.common.jco;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.gallarel.common.XMatrix;
import com.gallarel.core.DatabaseInfo;

/**
 * Opens JDBC connections by connection code: MTXRPTY is the repository database of the settings,
 * any other code is a row of MTX_DBMS. Callers close the connections they get.
 */
public class Generator {

	public static final String REPOSITORY_CODE = "MTXRPTY";

	private String mErrorMessage = "";

	/**
	 * A new connection to the repository database.
	 */
	public Connection getConnectionDefault() throws Exception {
		return open(XMatrix.DBMS_DRIVER, XMatrix.DBMS_URL, XMatrix.DBMS_USER, XMatrix.DBMS_PASSWORD);
	}

	public Connection getConnection(String dbmsCode) throws Exception {
		return getConnection(dbmsCode, null);
	}

	/**
	 * A new connection to the data source registered under dbmsCode in MTX_DBMS.
	 */
	public Connection getConnection(String dbmsCode, String userCode) throws Exception {
		// Null, blank, or MTXRPTY in any case and with surrounding spaces, all go to the settings'
		// database without reading MTX_DBMS.
		if (dbmsCode == null || dbmsCode.trim().length() == 0 || REPOSITORY_CODE.equalsIgnoreCase(dbmsCode.trim())) {
			return getConnectionDefault();
		}
		String driver, url, user, password;
		// The row is read through a repository connection that is closed before the target is
		// opened, so the caller holds only the returned connection.
		Connection conn = getConnectionDefault();
		try {
			PreparedStatement stmt = conn.prepareStatement(
					"SELECT JDBC_DRIVER, JDBC_URL, JDBC_USER, JDBC_PASSWORD FROM MTX_DBMS WHERE DBMS_CODE = ?");
			stmt.setString(1, dbmsCode.trim());
			ResultSet rs = stmt.executeQuery();
			if (!rs.next()) {
				rs.close();
				stmt.close();
				// The finally block still closes the repository connection when this is thrown.
				throw new Exception("The connection code " + dbmsCode + " is not registered in MTX_DBMS.");
			}
			driver = rs.getString(1);
			url = rs.getString(2);
			user = rs.getString(3);
			password = rs.getString(4);
			rs.close();
			stmt.close();
		} finally {
			conn.close();
		}
		// A blank JDBC_DRIVER loads nothing; DriverManager must then find a driver that is already
		// registered.
		return open(driver, url, user, password);
	}

	/**
	 * Checks the MTX_DBMS row of dbmsCode (read through repoConn): it must exist, and have a JDBC_URL
	 * and a driver that loads (the repository code takes them from the settings). False with the
	 * reason otherwise.
	 */
	public boolean create(String dbmsCode, Connection repoConn) {
		// repoConn belongs to the caller and is not closed here.
		try {
			PreparedStatement stmt = repoConn.prepareStatement("SELECT JDBC_DRIVER, JDBC_URL FROM MTX_DBMS WHERE DBMS_CODE = ?");
			stmt.setString(1, dbmsCode);
			ResultSet rs = stmt.executeQuery();
			boolean found = rs.next();
			String driver = found ? rs.getString(1) : null;
			String url = found ? rs.getString(2) : null;
			rs.close();
			stmt.close();
			if (!found) {
				throw new Exception("The connection code " + dbmsCode + " is not registered in MTX_DBMS.");
			}
			// For the repository code only the row's existence is checked.
			if (!REPOSITORY_CODE.equalsIgnoreCase(dbmsCode)) {
				if (url == null || url.trim().length() == 0) {
					throw new Exception("The connection code " + dbmsCode + " has no JDBC_URL.");
				}
				// A blank driver is not an error here.
				if (driver != null && driver.trim().length() > 0) {
					Class.forName(driver.trim());
				}
			}
			return true;
		} catch (ClassNotFoundException e) {
			mErrorMessage = "The JDBC driver " + e.getMessage() + " of " + dbmsCode + " is not found.";
		} catch (Exception e) {
			mErrorMessage = e.getMessage();
		}
		return false;
	}

	/**
	 * Reads the information of dbmsCode (product number, character sets) afresh into the one
	 * DatabaseInfo keeps; false when it can't be read.
	 */
	public boolean setDbmsInfo(String dbmsCode) {
		// Removed first, or getDatabaseInfoMap would return the kept copy instead of reading
		// MTX_DBMS again.
		DatabaseInfo.Remove(dbmsCode);
		if (new DatabaseInfo().getDatabaseInfoMap(dbmsCode)) {
			return true;
		}
		mErrorMessage = "The information of the connection code " + dbmsCode + " can't be read from MTX_DBMS.";
		return false;
	}

	/**
	 * Forgets the information kept for dbmsCode, so a failed create leaves nothing behind.
	 */
	public void deleteItems(Connection repoConn, String dbmsCode) {
		DatabaseInfo.Remove(dbmsCode);
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	private static Connection open(String driver, String url, String user, String password) throws Exception {
		if (driver != null && driver.trim().length() > 0) {
			// Loading the class lets a driver that registers itself on loading be found by
			// DriverManager.
			Class.forName(driver.trim());
		}
		return DriverManager.getConnection(url, user, password);
	}
}
