package com.gallarel.Data.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.common.XMatrix;

/**
 * UTF-8 text files. A bare file name (no folder) given to AppendText, ReadAllText(String) and
 * FileExists names a file of the packet folder PATH_REPORTPATH/PACKET, where Packet assembles
 * large packets from the client's chunks; AppendText and ReadAllText(String) accept nothing
 * else, as the name comes from the client. RemoveOldFiles clears that folder of old files.
 */
public class TextFileHelper {

	private static final String PACKET_FOLDER = "PACKET";
	/** packet files older than this are removed */
	private static final long PACKET_LIFETIME = 24L * 60 * 60 * 1000;

	/**
	 * The whole file; "" when it can't be read. removeBOM drops a leading byte order mark,
	 * otherwise the text is returned as it is.
	 */
	public static String ReadAllText(String path, boolean removeBOM) {
		try {
			String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
			// UTF-8 decodes the bytes EF BB BF as the single char U+FEFF, so dropping one char
			// removes the whole mark.
			if (removeBOM && text.startsWith("\uFEFF")) {
				text = text.substring(1);
			}
			return text;
		} catch (Exception e) {
			LogManager.WriteLog("TextFileHelper.ReadAllText(" + path + ")", e);
			return "";
		}
	}

	/**
	 * The whole file of the packet folder named name; "" when it can't be read or name is not a
	 * bare file name.
	 */
	public static String ReadAllText(String name) {
		File f = getPacketFile(name);
		if (f == null) {
			LogManager.WriteLog("ERROR", "TextFileHelper.ReadAllText: not a file name: " + name);
			return "";
		}
		// Packet chunks are returned exactly as stored; a leading U+FEFF is not stripped.
		return ReadAllText(f.getPath(), false);
	}

	/**
	 * Creates or replaces the file, and its missing folders.
	 */
	public static void WriteTextFile(String path, String text) throws IOException {
		FileSystemHelper.CreateFolder(path, true);
		// Files.write does not create missing folders, hence the CreateFolder call before it.
		Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Appends the text to the file of the packet folder named name, creating it. Nothing is
	 * written when name is not a bare file name; failures are logged.
	 */
	public static void AppendText(String name, String text) {
		File f = getPacketFile(name);
		if (f == null) {
			LogManager.WriteLog("ERROR", "TextFileHelper.AppendText: not a file name: " + name);
			return;
		}
		try {
			FileSystemHelper.CreateFolder(f.getPath(), true);
			// CREATE with APPEND makes the file when missing and otherwise adds at its end, so
			// chunks join in call order.
			Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		} catch (Exception e) {
			LogManager.WriteLog("TextFileHelper.AppendText(" + name + ")", e);
		}
	}

	/**
	 * Whether the path is a regular file; a bare file name is looked up in the packet folder.
	 */
	public static boolean FileExists(String path) {
		File f = getPacketFile(path);
		// A path with a folder is checked as given, not in the packet folder.
		return FileSystemHelper.FileExists(f != null ? f.getPath() : path);
	}

	public static boolean DeleteFile(String path) {
		return FileSystemHelper.RemoveFile(path);
	}

	/**
	 * Removes the files of the packet folder older than PACKET_LIFETIME.
	 */
	public static void RemoveOldFiles() {
		long now = System.currentTimeMillis();
		try {
			File[] files = new File(XMatrix.PATH_REPORTPATH, PACKET_FOLDER).listFiles();
			// listFiles gives null when the folder is missing or is not a directory.
			if (files == null) {
				return;
			}
			for (File f : files) {
				// Folders are skipped. File.lastModified is 0 when it can't be read, so such a
				// file counts as old.
				if (f.isFile() && now - f.lastModified() > PACKET_LIFETIME) {
					FileSystemHelper.RemoveFile(f.getPath());
				}
			}
		} catch (Exception e) {
			LogManager.WriteLog("TextFileHelper.RemoveOldFiles()", e);
		}
	}

	/**
	 * The file of the packet folder named name, or null when name is not a bare file name.
	 */
	private static File getPacketFile(String name) {
		// Names holding either separator, and "." or "..", are refused, so the file always lies
		// directly in the packet folder.
		if (Utility.IsNullOrEmpty(name) || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
			return null;
		}
		return new File(new File(XMatrix.PATH_REPORTPATH, PACKET_FOLDER), name);
	}
}
