package com.gallarel.common;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import com.gallarel.Data.DBType;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.common.jco.Generator;

/**
 * The server's settings: static fields loaded once from the classpath file matrix.properties,
 * and the repository options of table MTX_OPTION.
 */
public class XMatrix {

	public static final String SETTINGS_FILE = "/matrix.properties";

	public static String PATH_REPORTPATH;
	public static String PATH_CONTEXTPATH;
	public static String PATH_LOGERPATH;
	public static String WEB_PROTOCOL = "http://";
	public static String WEB_REQUESTCHARSET = "UTF-8";
	public static int DEBUG = 0;
	public static int DEBUG_SIZE = 0;
	public static int SESSION_TIME = 0;
	public static int DBMS_DBKIND = DBType.DBPostgreSQL;
	public static String PWD_ENCRYPT = "";
	public static boolean SVR_USEMASKING = false;
	public static boolean EXT_USEDBSECURITY = false;
	public static int LOGBACKUP = 0;
	public static int LOGDIVID = 0;
	public static int LOGRETAIN = 0;
	public static String LOGRETAINUNIT = "";
	public static int CORE = 0;
	public static int SAFER = 0;

	/** the repository database (connection code MTXRPTY) */
	public static String DBMS_DRIVER;
	public static String DBMS_URL;
	public static String DBMS_USER;
	public static String DBMS_PASSWORD;

	/** key of Crypt */
	public static String CRYPT_KEY;

	static {
		Load();
	}

	/**
	 * Makes sure the settings are loaded; they are loaded once, when the class is first used.
	 */
	public XMatrix() {
	}

	/**
	 * Reads the settings file into the static fields. Paths are made absolute, without a trailing
	 * separator, and their folders are created.
	 */
	public static synchronized void Load() {
		Properties prop = new Properties();
		// getResourceAsStream gives null when the file is not on the classpath; every field then
		// keeps its default.
		try (InputStream in = XMatrix.class.getResourceAsStream(SETTINGS_FILE)) {
			if (in != null) {
				// Read as UTF-8, not the ISO-8859-1 that Properties.load(InputStream) would use.
				prop.load(new java.io.InputStreamReader(in, "UTF-8"));
			}
		} catch (Exception e) {
			// Loading goes on after a read failure: keys read before it are used and the rest keep
			// their defaults.
			System.err.println("XMatrix: " + SETTINGS_FILE + " can't be read: " + e.getMessage());
		}
		PATH_REPORTPATH = getPath(prop, "path.report", System.getProperty("java.io.tmpdir") + "/gallarel/reports");
		// The log path falls back to the report path, so it must be computed after
		// PATH_REPORTPATH.
		PATH_LOGERPATH = getPath(prop, "path.log", PATH_REPORTPATH);
		String context = prop.getProperty("path.context", "").trim();
		// A blank path.context keeps the current value, which is null on the first load.
		PATH_CONTEXTPATH = context.length() == 0 ? PATH_CONTEXTPATH : new File(context).getAbsolutePath();
		// Most keys default to the field's current value, so on a reload a key removed from the
		// file keeps the value it had, not the initial one.
		WEB_PROTOCOL = prop.getProperty("web.protocol", WEB_PROTOCOL).trim();
		WEB_REQUESTCHARSET = prop.getProperty("web.charset", WEB_REQUESTCHARSET).trim();
		DEBUG = getInt(prop, "debug", DEBUG);
		DEBUG_SIZE = getInt(prop, "debug.size", DEBUG_SIZE);
		SESSION_TIME = getInt(prop, "session.time", SESSION_TIME);
		DBMS_DBKIND = getInt(prop, "dbms.kind", DBMS_DBKIND);
		PWD_ENCRYPT = prop.getProperty("pwd.encrypt", PWD_ENCRYPT).trim();
		SVR_USEMASKING = Boolean.parseBoolean(prop.getProperty("svr.usemasking", SVR_USEMASKING + "").trim());
		EXT_USEDBSECURITY = Boolean.parseBoolean(prop.getProperty("ext.usedbsecurity", EXT_USEDBSECURITY + "").trim());
		LOGBACKUP = getInt(prop, "log.backup", LOGBACKUP);
		LOGDIVID = getInt(prop, "log.divid", LOGDIVID);
		LOGRETAIN = getInt(prop, "log.retain", LOGRETAIN);
		LOGRETAINUNIT = prop.getProperty("log.retain.unit", LOGRETAINUNIT).trim();
		CORE = getInt(prop, "log.core", CORE);
		SAFER = getInt(prop, "log.safer", SAFER);
		// The repository fields default to fixed values instead, so a reload without them resets
		// them.
		DBMS_DRIVER = prop.getProperty("dbms.driver", "org.postgresql.Driver").trim();
		DBMS_URL = prop.getProperty("dbms.url", "").trim();
		DBMS_USER = prop.getProperty("dbms.user", "").trim();
		// The password and the crypt key are not trimmed, so leading and trailing spaces are part
		// of them.
		DBMS_PASSWORD = prop.getProperty("dbms.password", "");
		CRYPT_KEY = prop.getProperty("crypt.key", "");
	}

	private static String getPath(Properties prop, String key, String defaultValue) {
		String value = prop.getProperty(key, "").trim();
		if (value.length() == 0) {
			value = defaultValue;
		}
		File folder = new File(value).getAbsoluteFile();
		// The result of mkdirs is not checked; a folder that can't be created still gives its
		// path.
		folder.mkdirs();
		return folder.getPath();
	}

	private static int getInt(Properties prop, String key, int defaultValue) {
		return Utility.ToInteger(prop.getProperty(key), defaultValue);
	}

	/**
	 * A repository option: OPTION_VALUE of the MTX_OPTION row OPTION_CODE = key, or null when
	 * there is none or the repository can't be read.
	 */
	public static String getRepOption(String key) {
		Connection conn = null;
		try {
			// Each call opens its own repository connection, closed in the finally block.
			conn = new Generator().getConnectionDefault();
			PreparedStatement stmt = conn.prepareStatement("SELECT OPTION_VALUE FROM MTX_OPTION WHERE OPTION_CODE = ?");
			stmt.setString(1, key);
			ResultSet rs = stmt.executeQuery();
			// When several rows match, only the first one's value is returned.
			String value = rs.next() ? rs.getString(1) : null;
			rs.close();
			stmt.close();
			return value;
		} catch (Exception e) {
			LogManager.WriteLog("ERROR", "XMatrix.getRepOption(" + key + "): " + e.getMessage());
			return null;
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (Exception e) {
			}
		}
	}

	/*
	 * The licence state of each module. There is no licence mechanism in this server, so the
	 * state is unknown (null); no setting changes that.
	 */
	public static String getLIC_V0() {
		return null;
	}

	public static String getLIC_D0() {
		return null;
	}

	public static String getLIC_M0() {
		return null;
	}

	public static String getLIC_MW() {
		return null;
	}

	public static String getLIC_WD() {
		return null;
	}

	public static String getLIC_SV() {
		return null;
	}

	public static String getLIC_SD() {
		return null;
	}
}
