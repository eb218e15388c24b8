package com.gallarel.core;

import com.gallarel.Data.LogManager;

/**
 * The licence manager. The licence mechanism of the product is not part of this server, so no key
 * can be checked or registered: every key is refused with a message saying so.
 */
public class Safer {

	private String mErrorMessage = "";

	public Safer() {
	}

	/**
	 * Would check and register (mode "R") the licence key of module; always false here.
	 */
	public boolean execute(String mode, String module, String licenseKey, boolean save) {
		// Set on every call, so getErrorMessage has the reason after any execute.
		mErrorMessage = "There is no licence mechanism in this server: the licence key of module " + module
				+ " can't be checked or registered.";
		// The mode is part of the log entry's source.
		LogManager.WriteLog("Safer.execute(" + mode + ")", mErrorMessage);
		return false;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}
