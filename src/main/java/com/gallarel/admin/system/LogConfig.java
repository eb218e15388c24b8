package com.gallarel.admin.system;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.gallarel.Data.LogManager;
import com.gallarel.common.XMatrix;

/**
 * Writes the log settings into the settings file of XMatrix and reloads the settings. The mode is
 * the eight values of AdminHelper.getLogSetting joined with "|", in its order:
 * BKMOD|DIVID|LOG_SIZE|STOCK_VALUE|STOCK_UNIT|DMOD|CMOD|SMOD.
 */
public class LogConfig {

	/** the settings keys of the values of the mode, in its order */
	private static final String[] KEYS = { "log.backup", "log.divid", "debug.size", "log.retain", "log.retain.unit", "debug", "log.core", "log.safer" };

	private final String mMode;
	private String mErrorMessage = "";

	public LogConfig(String mode) {
		mMode = mode;
	}

	/**
	 * False with the reason when the mode is not eight values (numbers, and letters for the
	 * retention unit) or the settings file can't be written.
	 */
	public boolean setLogConfig() {
		try {
			// The limit -1 keeps trailing empty values, so "1|2|" counts as three values.
			String[] values = (mMode == null ? "" : mMode).split("\\|", -1);
			if (values.length != KEYS.length) {
				throw new Exception("The log settings need " + KEYS.length + " values BKMOD|DIVID|LOG_SIZE|STOCK_VALUE|STOCK_UNIT|DMOD|CMOD|SMOD: " + mMode);
			}
			for (int i = 0; i < values.length; i++) {
				values[i] = values[i].trim();
				// Index 4 is the retention unit, letters only and possibly empty. All others must
				// be whole numbers, possibly negative.
				if (!values[i].matches(i == 4 ? "[A-Za-z]*" : "-?[0-9]+")) {
					throw new Exception("Wrong value of " + KEYS[i] + ": " + values[i]);
				}
			}
			URL url = XMatrix.class.getResource(XMatrix.SETTINGS_FILE);
			// Only a settings file on the file system can be written; from a jar the protocol is
			// "jar".
			if (url == null || !"file".equals(url.getProtocol())) {
				throw new Exception("The settings file " + url + " can't be written.");
			}
			File file = new File(url.toURI());
			List<String> lines = new ArrayList<String>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
			for (int k = 0; k < KEYS.length; k++) {
				String line = KEYS[k] + "=" + values[k];
				int i = 0;
				// Matches "key=" or "key:" as in properties files, with dots escaped so "log.core"
				// does not match "logXcore". Comment lines starting with "#" never match.
				while (i < lines.size() && !lines.get(i).trim().matches(KEYS[k].replace(".", "\\.") + "\\s*[=:].*")) {
					i++;
				}
				if (i < lines.size()) {
					lines.set(i, line);
				} else {
					// A key missing from the file is added at its end.
					lines.add(line);
				}
			}
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
			LogManager.WriteLog("LogConfig.setLogConfig", file + ": " + mMode);
			// Reloaded so the new settings take effect without a restart.
			XMatrix.Load();
			return true;
		} catch (Exception ex) {
			LogManager.WriteLog("LogConfig.setLogConfig", ex);
			mErrorMessage = ex.getMessage();
			return false;
		}
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}
