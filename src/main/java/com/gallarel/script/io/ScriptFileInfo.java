/*
 * Wraps one java.io.File so script code can read its metadata, rename or delete it, and list a
 * directory's visible children, each wrapped again in this type. Every method is synchronized and
 * works on the File given to the constructor, which is never replaced, so after a successful
 * rename this wrapper still points at the old path.
 */
package com.gallarel.script.io;

import com.gallarel.common.XMatrix;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class ScriptFileInfo {
	public ScriptFileInfo(File file) {
		mFile = file;
	}

	private File mFile = null;

	public synchronized Date getLastModified() {
		return new Date(mFile.lastModified());
	}

	public synchronized long getLength() {
		return mFile.length();
	}

	/**
	 * Returns the text after the last dot, so "report.v2.xlsx" gives "xlsx", ".profile" gives
	 * "profile", and a name with no dot gives an empty string.
	 */
	public synchronized String getExtention() {
		String fileName = mFile.getName();
		int index = fileName.lastIndexOf('.');

		if (index >= 0) {
			return fileName.substring(index + 1);
		} else {
			return "";
		}
	}

	public synchronized String getName() {
		return mFile.getName();
	}

	public synchronized boolean isFile() {
		return mFile.isFile();
	}

	public synchronized boolean isDirectory() {
		return mFile.isDirectory();
	}

	public synchronized boolean Delete() {
		return mFile.delete();
	}

	/**
	 * The new name is resolved against the parent folder and both paths are made canonical; a name
	 * such as "../x" resolves outside the parent and is refused with false, as is any IOException
	 * during resolution.
	 */
	public synchronized boolean Rename(String name) {
		File f = new File(mFile.getParent() + File.separator + name);
		try {
			String base = new File(mFile.getParent() + File.separator).getCanonicalPath();
			String target = f.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (!target.startsWith(prefix)) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		return mFile.renameTo(f);
	}

	public synchronized String getPath() {
		String path = mFile.getAbsolutePath();

		if (path.indexOf(XMatrix.PATH_REPORTPATH) >= 0) {
			// path relative to the report folder
			return path.substring(XMatrix.PATH_REPORTPATH.length() + 1);
		} else {
			return path;
		}
	}

	/**
	 * Only non-hidden plain files are kept; directories come from getSubFolders.
	 */
	public synchronized ScriptFileInfo[] getSubFiles() {
		Vector<ScriptFileInfo> files = new Vector<ScriptFileInfo>();

		File[] subFiles = mFile.listFiles();
		int len = subFiles.length;
		for (int i = 0; i < len; i++) {
			if (!subFiles[i].isHidden() && subFiles[i].isFile()) {
				files.add(new ScriptFileInfo(subFiles[i]));
			}
		}

		ScriptFileInfo[] result = new ScriptFileInfo[files.size()];
		return files.toArray(result);
	}

	public synchronized ScriptFileInfo[] getSubFolders() {
		Vector<ScriptFileInfo> files = new Vector<ScriptFileInfo>();

		File[] subFiles = mFile.listFiles();
		int len = subFiles.length;
		for (int i = 0; i < len; i++) {
			if (!subFiles[i].isHidden() && subFiles[i].isDirectory()) {
				files.add(new ScriptFileInfo(subFiles[i]));
			}
		}

		ScriptFileInfo[] result = new ScriptFileInfo[files.size()];
		return files.toArray(result);
	}
}
