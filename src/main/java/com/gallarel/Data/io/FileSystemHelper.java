/*
 * Static helpers over java.io.File for joining paths, creating folders, checking existence,
 * copying, deleting, and packing and unpacking zip files. Nearly all failures are caught and
 * passed to LogManager.WriteLog, so callers learn of trouble only through a false return, a short
 * result list, or nothing at all. CopyFile and UnZipFile both rely on CreateFolder(path, true) to
 * make the parent folder of a file path before opening it for writing. CopyFile also calls
 * RemoveFile first, so an existing target is replaced. Both zip methods use ZIP_BUFFER as their
 * read and write chunk size.
 */
package com.gallarel.Data.io;

import com.gallarel.Data.DataException;
import com.gallarel.Data.LogManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileSystemHelper {

	/**
	 * Chunk size in bytes for zip reads and writes, and the size of the buffered streams wrapped
	 * around the files.
	 */
	private static final int ZIP_BUFFER = 2048;

	/**
	 * Trims one trailing separator from pathA and one leading separator from pathB, then joins
	 * them with exactly one; with '/' as the separator, "a/" and "/b" give "a/b". Only
	 * File.separator is trimmed, and a null argument throws NullPointerException.
	 */
	public static String PathCombine(String pathA, String pathB) {
		if (pathA.endsWith(java.io.File.separator)) {
			pathA = pathA.substring(0, pathA.length() - 1);
		}
		if (pathB.startsWith(java.io.File.separator)) {
			pathB = pathB.substring(1);
		}
		return pathA + java.io.File.separator + pathB;
	}

	/**
	 * When isContainFileName is true, path is taken as a file path and only its parent is created.
	 * The cut is at the later of the platform separator or '/', so "out/x/a.txt" creates "out/x".
	 * A cut index of 0 or none, as in "/a.txt" or "a.txt", creates nothing. Exceptions are logged,
	 * not thrown.
	 */
	public static void CreateFolder(String path, boolean isContainFileName) {
		try {
			if (!isContainFileName) {
				if (!new java.io.File(path).exists()) {
					new java.io.File(path).mkdirs();
				}
				return;
			}

			int idx = Math.max(path.lastIndexOf(java.io.File.separator), path.lastIndexOf("/"));
			if (idx <= 0) {
				return;
			}
			path = path.substring(0, idx);

			if (new java.io.File(path).exists()) {
				return;
			} else {
				new java.io.File(path).mkdirs();
			}
		} catch (Exception ex) {
			LogManager.WriteLog(ex);
		}
	}

	/***
	 * 폴더가 없으면 만들겠다
	 */
	public static void CreateFolder(String path) {
		// Logs the path each time mkdirs is called; the boolean that mkdirs returns is not
		// consulted.
		try {
			java.io.File f = new java.io.File(path);
			if (!f.exists()) {
				f.mkdirs();
				LogManager.WriteLog("CreateFolder Path=" + path);
			}
		} catch (Exception ex) {
			LogManager.WriteLog("FileSystemHelper.CreateFolder(" + path + ")", ex);
		}
	}

	/**
	 * True only for an existing regular file; a directory at the path gives false.
	 */
	public static boolean FileExists(String path) {
		java.io.File f = new java.io.File(path);
		if (!f.exists()) {
			return false;
		}
		if (f.isFile()) {
			return true;
		}

		return false;
	}

	/***
	 * 파일을 복사한다.
	 * 
	 * @param from  원본 파일
	 * @param to    복사될 파일
	 * @return 성공여부
	 */
	public static boolean CopyFile(String from, String to) {
		java.nio.channels.FileChannel fChannel = null;
		java.io.FileInputStream fFile = null;
		java.nio.channels.FileChannel wChannel = null;
		java.io.FileOutputStream wFile = null;

		try {
			// A missing source, or one that is not a regular file, returns false without logging.
			java.io.File f = new java.io.File(from);
			if (!f.exists()) {
				return false;
			} else if (!f.isFile()) {
				return false;
			}
			// Creates the target's parent folder, then deletes any existing file at the target so
			// the copy starts from a new file.
			CreateFolder(to, true);

			RemoveFile(to);

			LogManager.WriteLog("FileSystemHelper.Copy(START)", from);

			fFile = new java.io.FileInputStream(from);
			fChannel = fFile.getChannel();

			wFile = new java.io.FileOutputStream(to);
			wChannel = wFile.getChannel();

			// Copies the whole source in one transferTo call, from offset 0 for fChannel.size()
			// bytes.
			fChannel.transferTo(0, fChannel.size(), wChannel);

			// Closing and nulling each reference here lets the finally block skip what is already
			// closed. The finally block closes only what an exception left open and swallows any
			// close errors.
			if (fChannel != null) {
				fChannel.close();
				fChannel = null;
			}
			if (fFile != null) {
				fFile.close();
				fFile = null;
			}
			if (wChannel != null) {
				wChannel.close();
				wChannel = null;
			}
			if (wFile != null) {
				wFile.close();
				wFile = null;
			}

			LogManager.WriteLog("FileSystemHelper.Copy(END)", to);

			return true;
		} catch (java.io.IOException e) {
			LogManager.WriteLog("FileSystemHelper.CopyFile(IOException)", e);
		} catch (Exception e) {
			LogManager.WriteLog("FileSystemHelper.CopyFile(Exception)", e);
		} finally {
			try {
				if (fChannel != null) {
					fChannel.close();
					fChannel = null;
				}
			} catch (Exception ex) {
			}

			try {
				if (fFile != null) {
					fFile.close();
					fFile = null;
				}
			} catch (Exception ex) {
			}

			try {
				if (wChannel != null) {
					wChannel.close();
					wChannel = null;
				}
			} catch (Exception ex) {
			}

			try {
				if (wFile != null) {
					wFile.close();
					wFile = null;
				}
			} catch (Exception ex) {
			}
		}

		return false;
	}

	/***
	 * 파일을 삭제하겠다.
	 */
	public static boolean RemoveFile(String filePath) {
		// Returns true whenever no exception occurs. That includes when nothing exists at the
		// path, when the path is a directory, and when delete() returns false.
		java.io.File f = null;
		try {
			f = new java.io.File(filePath);
			if (f.exists()) {
				if (f.isFile()) {
					f.delete();
				}
			}
		} catch (Exception ex) {
			LogManager.WriteLog("FileSystemHelper.RemoveFile()", ex);
			return false;
		}

		f = null;
		return true;
	}

	/***
	 * 폴더를 삭제하겠다
	 */
	public static void RemoveFolder(java.io.File folder, String callerName) {

		// Works depth first: each subdirectory is emptied by recursion before delete() is called
		// on it, since File.delete removes only empty directories. A non-directory argument is
		// ignored. A null listing skips straight to deleting the folder itself.
		try {
			if (!folder.isDirectory()) {
				return;
			}
			java.io.File[] list = folder.listFiles();
			java.io.File tmpF = null;
			if (list != null) {
				for (int i = list.length - 1; i >= 0; --i) {
					tmpF = list[i];
					if (tmpF.isDirectory()) {
						RemoveFolder(tmpF, callerName);
					}

					LogManager.WriteLog("FileSystemHelper.RemoveFolder (" + callerName + ")=" + tmpF.getAbsolutePath());
					tmpF.delete();
				}
			}

			LogManager.WriteLog("FileSystemHelper.RemoveFolder (" + callerName + ")=" + folder.getAbsolutePath());
			folder.delete();
		} catch (Exception ex) {
			LogManager.WriteLog("FileSystemHelper.RemoveFolder(" + callerName + ")", ex);
		}
	}

	public static void RemoveFolder(String folderName, String callerName) {
		RemoveFolder(new java.io.File(folderName), callerName);
	}

	/***
	 * 파일을 압축하겠다.
	 */
	public static boolean ZipFiles(String[] files, String target) {
		// Entry names fall back to each source's bare file name. Sources in different folders with
		// the same name therefore give duplicate entries, which ZipOutputStream rejects, so the
		// whole call returns false.
		return ZipFiles(files, null, target);
	}

	/***
	 * 파일을 압축하되 zip파일상에는 fileNames를 적용하겠다.
	 */
	public static boolean ZipFiles(String[] files, String[] fileNames, String target) {

		java.io.BufferedInputStream origin = null;
		ZipOutputStream out = null;
		try {
			// An existing target is never overwritten; the method logs and returns false instead.
			java.io.File pathFile = new java.io.File(target);
			if (pathFile.exists())
				throw new DataException("[ZipFile] Target file exists. :" + target);
			java.io.FileOutputStream dest = new java.io.FileOutputStream(target);
			out = new ZipOutputStream(new java.io.BufferedOutputStream(dest));
			byte data[] = new byte[ZIP_BUFFER];

			String source = null;
			int i = 0;
			while (i < files.length) {
				source = files[i];
				pathFile = new java.io.File(source);
				// A missing source throws and ends the loop; the outer catch logs and returns
				// false, and the finally block closes the zip stream.
				if (pathFile.exists() == false) {
					throw new DataException("[ZipFile] File not found :" + source);
				}
				FileInputStream fi = new FileInputStream(source);

				origin = new BufferedInputStream(fi, ZIP_BUFFER);
				try {
					ZipEntry entry = null;
					// A non-empty fileNames array is indexed in parallel with files, so it must be
					// at least as long; otherwise fileNames[i] throws and the call returns false.
					if (fileNames != null && fileNames.length > 0) {
						entry = new ZipEntry(fileNames[i]);
					} else {
						entry = new ZipEntry(pathFile.getName());
					}
					out.putNextEntry(entry);
					int count;
					while ((count = origin.read(data, 0, ZIP_BUFFER)) != -1) {
						out.write(data, 0, count);
					}
					origin.close();
					fi.close();

					// i advances only after the entry is fully written. Any failure closes this
					// file's streams and is rethrown, so no later file is attempted.
					++i;
				} catch (Exception ex) {
					try {
						if (origin != null) {
							origin.close();
						}
					} catch (Exception exi) {
					}

					try {
						if (fi != null) {
							fi.close();
						}
					} catch (Exception exi) {
					}

					throw ex;
				}
			}
			out.close();
			origin = null;
			out = null;
			return true;
		} catch (Exception e) {
			LogManager.WriteLog("FileSystemHelper.ZipFiles()", e);
			return false;
		} finally {
			try {
				if (origin != null)
					origin.close();
			} catch (Exception e) {
			}

			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the paths of extracted files only; directory entries are created but not listed. On
	 * an exception, the list holds the files extracted before the failure.
	 */
	public static Vector<String> UnZipFile(String source, String targetFolder) {
		int count;
		BufferedOutputStream dest = null;
		java.util.zip.ZipInputStream zis = null;

		Vector<String> result = new Vector<String>();

		try {

			FileInputStream fis = new FileInputStream(source);
			zis = new java.util.zip.ZipInputStream(new java.io.BufferedInputStream(fis));
			// The trailing separator matters: without it, a sibling such as "/data/out2" would
			// pass a prefix check against "/data/out".
			String targetRoot = new java.io.File(targetFolder).getCanonicalPath() + java.io.File.separator;
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				byte data[] = new byte[ZIP_BUFFER];

				// Entry names are joined with PathCombine, so a leading separator on a name is
				// stripped and does not make the path absolute.
				String newPath = PathCombine(targetFolder, entry.getName());
				// skip entries whose names would place them outside the target folder
				if (!new java.io.File(newPath).getCanonicalPath().startsWith(targetRoot)) {
					continue;
				}
				if (entry.isDirectory()) {
					CreateFolder(newPath, false);
					continue;
				}
				// Each file entry gets its parent folder created first, because archives need not
				// list directory entries before the files inside them. An existing file at newPath
				// is truncated and overwritten.
				CreateFolder(newPath, true);
				FileOutputStream fos = new FileOutputStream(newPath);

				dest = new BufferedOutputStream(fos, ZIP_BUFFER);

				// zis.read returns -1 at the end of the current entry, not the end of the archive,
				// so this loop copies exactly one entry.
				while ((count = zis.read(data, 0, ZIP_BUFFER)) != -1) {
					dest.write(data, 0, count);
				}

				dest.flush();
				dest.close();
				dest = null;

				result.add(newPath);
			}
			zis.close();
			zis = null;

			return result;

		} catch (Exception e) {
			LogManager.WriteLog("FileSystemHelper.unZipFile()", e);
			return result;
		} finally {
			try {
				if (zis != null)
					zis.close();
			} catch (Exception e) {
			}

			try {
				if (dest != null)
					dest.close();
			} catch (Exception e) {
			}
		}
	}
}
