package com.gallarel.Excel.Writer;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip package (xlsx, docx, mtm) part by part: BeginEntry opens a part and write appends
 * UTF-8 text to it. Entry names may be built with File.separator; they are stored with '/'. A name
 * begun a second time is skipped (its text is dropped) instead of failing the package.
 */
public class ExcelWriter
{
	private ZipOutputStream mZipStream;
	private Writer mTextWriter;
	private HashSet<String> mEntryNames = new HashSet<String>();
	private boolean mEntryOpen = false;
	private boolean mSkipEntry = false;

	public ExcelWriter(File file) throws IOException
	{
		mZipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)), StandardCharsets.UTF_8);
		mTextWriter = new BufferedWriter(new OutputStreamWriter(mZipStream, StandardCharsets.UTF_8));
	}

	public ExcelWriter(String path) throws IOException
	{
		this(new File(path));
	}

	/**
	 * Closes the current part and opens the part entryName.
	 */
	public void BeginEntry(String entryName) throws IOException
	{
		closeEntry();
		String name = entryName.replace('\\', '/');
		if (!mEntryNames.add(name))
		{
			LogManager.WriteLog("ERROR", "ExcelWriter.BeginEntry: entry " + name + " was already written; skipped");
			mSkipEntry = true;
			return;
		}
		mZipStream.putNextEntry(new ZipEntry(name));
		mEntryOpen = true;
	}

	public void write(String text) throws IOException
	{
		if (mSkipEntry) return;
		if (!mEntryOpen) throw new IOException("ExcelWriter.write: no entry begun");
		mTextWriter.write(text);
	}

	/**
	 * Copies the image file as is into the part entryName; ext, width and height (the view size,
	 * which the drawing anchor already applies) do not change the bytes.
	 */
	public void WriteImageFile(String entryName, File imageFile, String ext, int width, int height) throws IOException
	{
		BeginEntry(entryName);
		if (mSkipEntry) return;
		Files.copy(imageFile.toPath(), mZipStream);
		closeEntry();
	}

	/**
	 * Closes the last part and finishes and closes the zip file.
	 */
	public void Commit() throws IOException
	{
		closeEntry();
		mTextWriter.close();
		mTextWriter = null;
		mZipStream = null;
	}

	/**
	 * Closes the file if Commit was not called; the parts written so far stay readable.
	 */
	public void Dispose()
	{
		if (mTextWriter != null)
		{
			try
			{
				mTextWriter.close();
			}
			catch (IOException ex)
			{
				LogManager.WriteLog(ex);
			}
			mTextWriter = null;
			mZipStream = null;
		}
	}

	private void closeEntry() throws IOException
	{
		if (mEntryOpen)
		{
			mTextWriter.flush();
			mZipStream.closeEntry();
			mEntryOpen = false;
		}
		mSkipEntry = false;
	}

	/**
	 * Element text: XML-escaped, characters XML 1.0 does not allow removed; null gives "".
	 */
	public static String getNodeText(String text)
	{
		return Utility.getXmlEscape(getValidXmlText(text));
	}

	/**
	 * Attribute value: XML-escaped (line breaks as character references), characters XML 1.0 does
	 * not allow removed; null gives "".
	 */
	public static String getAttribute(String text)
	{
		return Utility.getXmlEscapeAttribute(getValidXmlText(text));
	}

	/**
	 * The text without the characters XML 1.0 does not allow; null gives null.
	 */
	public static String getValidXmlText(String text)
	{
		if (text == null) return null;
		StringBuffer sb = null;
		for (int i = 0, len = text.length(); i < len; i++)
		{
			char c = text.charAt(i);
			boolean valid = c >= 0x20 ? (c != 0xFFFE && c != 0xFFFF) : (c == '\t' || c == '\n' || c == '\r');
			if (!valid && sb == null)
			{
				sb = new StringBuffer(text.substring(0, i));
			}
			else if (valid && sb != null)
			{
				sb.append(c);
			}
		}
		return sb == null ? text : sb.toString();
	}
}
