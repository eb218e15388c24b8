package com.gallarel.sql;

import com.gallarel.Data.DataBaseConnection;
import com.gallarel.Data.LogManager;

/**
 * Tells whether a connection of a connection code can be opened.
 */
public class ConnectionCheck {

	public ConnectionCheck() {
	}

	/**
	 * Opens and closes a connection of dbmsCode; false (the reason is logged) when it can't be opened.
	 */
	public boolean check(String dbmsCode) {
		try {
			// Opened with an empty user code and closed at once; only opening is tested.
			new DataBaseConnection(dbmsCode, "").Close();
			return true;
		} catch (Exception ex) {
			LogManager.WriteLog("ConnectionCheck.check(" + dbmsCode + ")", ex);
			return false;
		}
	}
}
