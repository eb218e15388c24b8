package com.gallarel.admin.cm;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Data.io.TextFileHelper;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;

/**
 * Backups as zip files in the CM folder of the report path, listed in MTX_CM_REPORT_LIST: the whole
 * report folder (code #BACKUP), its WEB_IMAGES folder (#IMAGE), and repository tables (#TABLE: one
 * file TABLE.json of columns and rows as text per table). Uploaded backup files of the CM folder
 * are listed the same way, and a listed backup is restored by its SEQ. The context args are
 * "user|ip|comment". Failures are thrown with their reason.
 */
public class CMBackup {

	static final String FULL = "#BACKUP";
	static final String IMAGE = "#IMAGE";
	static final String TABLE = "#TABLE";
	static final String JSON = ".json";

	public CMBackup() {
	}

	/** Full backup: every file of the report path but the CM folder. */
	public boolean execute(String mode, String args, boolean flag) throws Exception {
		ZipFolder(XMatrix.PATH_REPORTPATH, FULL, "BACKUP_", args);
		return true;
	}

	/** Backup of the WEB_IMAGES folder. */
	public boolean executeImg(String mode, String args, boolean flag) throws Exception {
		ZipFolder(ImageFolder(), IMAGE, "IMAGE_", args);
		return true;
	}

	/** Lists an uploaded full backup file of the CM folder. */
	public boolean setUploadList(String fileName, String args) throws Exception {
		CMExecute.AddListRow(FULL, CMExecute.CMFile(fileName), args);
		return true;
	}

	/** Lists an uploaded image (mode "UM") or table (mode "UT") backup file of the CM folder. */
	public boolean setUploadImgList(String fileName, String args, String mode, boolean flag) throws Exception {
		CMExecute.AddListRow("UT".equals(mode) ? TABLE : IMAGE, CMExecute.CMFile(fileName), args);
		return true;
	}

	/** Writes the files of the full backup seq over the report path. */
	public boolean restore(String seq, String auth, String args) throws Exception {
		LogManager.WriteLog("CMBackup.restore", seq + ": " + args);
		UnZip(CMExecute.ListFile(FULL, seq), XMatrix.PATH_REPORTPATH);
		return true;
	}

	/** Writes the files of the image backup seq over the WEB_IMAGES folder. */
	public boolean restoreImg(String seq, String args, boolean flag) throws Exception {
		LogManager.WriteLog("CMBackup.restoreImg", seq + ": " + args);
		UnZip(CMExecute.ListFile(IMAGE, seq), ImageFolder());
		return true;
	}

	/**
	 * Replaces the rows of each table of the table backup seq (type "2"), in the order of the table
	 * names, in one transaction.
	 */
	public boolean restoreTables(String seq, String args, String type, boolean flag) throws Exception {
		LogManager.WriteLog("CMBackup.restoreImg(" + type + ")", seq + ": " + args);
		String temp = CMExecute.TempFolder();
		try (Connection conn = new Generator().getConnectionDefault()) {
			UnZip(CMExecute.ListFile(TABLE, seq), temp);
			// The deletes and inserts of all tables commit together; any failure rolls every table
			// back.
			conn.setAutoCommit(false);
			try {
				File[] files = new File(temp).listFiles();
				// listFiles gives no fixed order, so the files are sorted by name, which is the
				// table name plus .json.
				Arrays.sort(files);
				for (File file : files) {
					JsonObject table = ReadTable(file.getPath());
					try (Statement stmt = conn.createStatement()) {
						// The table name comes from the backup file and is concatenated into SQL,
						// so Name refuses anything that is not a plain identifier.
						stmt.executeUpdate("DELETE FROM " + Name(table.get("TABLE").getAsString()));
					}
					InsertRows(conn, table);
				}
				conn.commit();
			} catch (Exception ex) {
				conn.rollback();
				throw ex;
			}
			return true;
		} finally {
			// The unzipped table files are removed whether the restore worked or not.
			FileSystemHelper.RemoveFolder(temp, "CMBackup.restoreImg");
		}
	}

	/** Backup of the tables ("A,B,C") into the file fileName(.zip) of the CM folder. */
	public boolean exportTableData(String mode, String args, String fileName, String tables, boolean flag) throws Exception {
		String temp = CMExecute.TempFolder();
		try (Connection conn = new Generator().getConnectionDefault()) {
			List<String> files = new ArrayList<String>();
			for (String table : tables.split(",")) {
				String path = temp + File.separator + table.trim().toUpperCase() + JSON;
				TextFileHelper.WriteTextFile(path, ReadRows(conn, table.trim(), null).toString());
				files.add(path);
			}
			String zip = CMExecute.CMFolder() + File.separator + (fileName.endsWith(".zip") ? fileName : fileName + ".zip");
			// A file name holding a separator or ".." gets another parent, e.g. "../x" gives
			// parent "CM/..", which is not the CM folder, and is refused.
			if (!new File(zip).getParent().equals(CMExecute.CMFolder()) || !FileSystemHelper.ZipFiles(files.toArray(new String[0]), zip)) {
				throw new Exception("The backup file " + zip + " can't be written (see the log).");
			}
			CMExecute.AddListRow(TABLE, zip, args);
			return true;
		} finally {
			FileSystemHelper.RemoveFolder(temp, "CMBackup.exportTableData");
		}
	}

	private static String ImageFolder() {
		return XMatrix.PATH_REPORTPATH + File.separator + "WEB_IMAGES";
	}

	/** Zips the files of folder (paths relative to it, without the CM folder) and lists the zip. */
	private static void ZipFolder(String folder, String kind, String prefix, String args) throws Exception {
		Path root = Paths.get(folder), cm = Paths.get(CMExecute.CMFolder());
		List<String> files = new ArrayList<String>(), names = new ArrayList<String>();
		// A missing folder gives no files and the error below instead of a failing walk.
		if (new File(folder).isDirectory()) {
			try (Stream<Path> paths = Files.walk(root)) {
				// Path.startsWith compares whole name elements, so the CM folder's zips and TMP_
				// folders stay out of a full backup. For the image folder, CM lies outside and
				// nothing is skipped.
				paths.filter(p -> Files.isRegularFile(p) && !p.startsWith(cm)).forEach(p -> {
					files.add(p.toString());
					// Entry names are relative with "/" separators, e.g. a file "WEB_IMAGES\a.png"
					// under the report path becomes "WEB_IMAGES/a.png".
					names.add(root.relativize(p).toString().replace(File.separatorChar, '/'));
				});
			}
		}
		if (files.isEmpty()) {
			throw new Exception("No files to back up in " + folder);
		}
		// The CM folder may not exist yet at the first backup.
		FileSystemHelper.CreateFolder(CMExecute.CMFolder());
		String zip = CMExecute.CMFolder() + File.separator + Utility.getUniqueKey(prefix) + ".zip";
		if (!FileSystemHelper.ZipFiles(files.toArray(new String[0]), names.toArray(new String[0]), zip)) {
			throw new Exception("The backup file " + zip + " can't be written (see the log).");
		}
		CMExecute.AddListRow(kind, zip, args);
	}

	/** Unzips every file entry of zip into folder; an error when one of them is not written. */
	static void UnZip(String zip, String folder) throws Exception {
		int count;
		try (ZipFile file = new ZipFile(zip)) {
			// UnZipFile's result list is compared with this count, so directory entries are left
			// out of it.
			count = (int) file.stream().filter(e -> !e.isDirectory()).count();
		}
		if (FileSystemHelper.UnZipFile(zip, folder).size() != count) {
			throw new Exception("The file " + zip + " was not unzipped completely into " + folder + " (see the log).");
		}
	}

	/** The table name, when it is a plain name. */
	static String Name(String name) throws Exception {
		// Names are concatenated into SQL, so only a letter or "_" followed by letters, digits and
		// "_" passes. Spaces, quotes and "schema.table" are refused.
		if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			throw new Exception("Not a table or column name: " + name);
		}
		return name;
	}

	/** TABLE, COLUMNS and ROWS (values as text) of the rows of table that match where. */
	static JsonObject ReadRows(Connection conn, String table, String where, String... params) throws Exception {
		// where is concatenated as given, so it may only take values through "?" placeholders
		// filled from params, in order.
		PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + Name(table) + (where == null ? "" : " WHERE " + where));
		for (int i = 0; i < params.length; i++) {
			stmt.setString(i + 1, params[i]);
		}
		ResultSet rs = stmt.executeQuery();
		ResultSetMetaData meta = rs.getMetaData();
		JsonArray columns = new JsonArray(), rows = new JsonArray();
		for (int c = 1; c <= meta.getColumnCount(); c++) {
			// Column names are upper-cased so ColumnIndex finds "REPORT_PATH" whatever case the
			// driver reports.
			columns.add(meta.getColumnName(c).toUpperCase());
		}
		while (rs.next()) {
			JsonArray row = new JsonArray();
			for (int c = 1; c <= meta.getColumnCount(); c++) {
				// Every value is kept as text; SQL NULL becomes JSON null, which InsertRows writes
				// back with setNull.
				row.add(rs.getString(c));
			}
			rows.add(row);
		}
		stmt.close();
		JsonObject data = new JsonObject();
		// The upper-cased name is also the name of the table's .json file.
		data.addProperty("TABLE", table.toUpperCase());
		data.add("COLUMNS", columns);
		data.add("ROWS", rows);
		return data;
	}

	static JsonObject ReadTable(String path) {
		return JsonParser.parseString(TextFileHelper.ReadAllText(path, false)).getAsJsonObject();
	}

	/**
	 * Gives -1 for a missing column; callers index rows with it, so the lookup then throws.
	 */
	static int ColumnIndex(JsonObject data, String column) {
		JsonArray columns = data.getAsJsonArray("COLUMNS");
		for (int c = 0; c < columns.size(); c++) {
			if (column.equals(columns.get(c).getAsString())) {
				return c;
			}
		}
		return -1;
	}

	/** Inserts the rows of data (ReadRows) into its table, each value as the column's type. */
	static void InsertRows(Connection conn, JsonObject data) throws Exception {
		String table = Name(data.get("TABLE").getAsString());
		JsonArray columns = data.getAsJsonArray("COLUMNS");
		String[] names = new String[columns.size()];
		for (int c = 0; c < names.length; c++) {
			names[c] = Name(columns.get(c).getAsString());
		}
		String list = String.join(", ", names);
		// WHERE 1 = 0 returns no rows, only the metadata, so column c + 1 of meta is names[c].
		PreparedStatement select = conn.prepareStatement("SELECT " + list + " FROM " + table + " WHERE 1 = 0");
		ResultSetMetaData meta = select.executeQuery().getMetaData();
		PreparedStatement stmt = conn.prepareStatement("INSERT INTO " + table + " (" + list + ") VALUES ("
				+ String.join(", ", java.util.Collections.nCopies(names.length, "?")) + ")");
		for (JsonElement row : data.getAsJsonArray("ROWS")) {
			for (int c = 0; c < names.length; c++) {
				// A row shorter than COLUMNS throws here.
				JsonElement value = row.getAsJsonArray().get(c);
				if (value.isJsonNull()) {
					stmt.setNull(c + 1, meta.getColumnType(c + 1));
				} else {
					// The target SQL type lets the driver convert the text back, e.g. "42" into a
					// number column.
					stmt.setObject(c + 1, value.getAsString(), meta.getColumnType(c + 1));
				}
			}
			stmt.addBatch();
		}
		// All rows go in one batch; with no rows nothing is inserted.
		stmt.executeBatch();
		stmt.close();
		select.close();
	}
}
