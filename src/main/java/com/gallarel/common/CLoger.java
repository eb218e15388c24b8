package com.gallarel.common;

import com.gallarel.Data.LogManager;

/**
 * A logger that writes through LogManager: info and error always, debug only when XMatrix.DEBUG is 3.
 */
public class CLoger {

	public CLoger() {
	}

	public void info(String log) {
		// INFO and ERROR go in as the source of the log entry.
		LogManager.WriteLog("INFO", log);
	}

	public void debug(String log) {
		LogManager.Debug(log);
	}

	public void error(String log) {
		LogManager.WriteLog("ERROR", log);
	}
}
