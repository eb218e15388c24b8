package com.gallarel.Excel.Writer;

import com.gallarel.Data.LogManager;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Text writer for the HTML, HML and JSON exports; this class writes a UTF-8 file, its subclasses
 * write to memory (StringWriter) or to the servlet response (ResponsePrintWriter). Lines end with
 * "\n".
 */
public class FileWriter
{
	protected Writer mWriter;

	/**
	 * Creates or overwrites the file; its folder must exist.
	 */
	public FileWriter(String path) throws IOException
	{
		mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8));
	}

	protected FileWriter(Writer writer)
	{
		mWriter = writer;
	}

	public void write(String text) throws IOException
	{
		mWriter.write(text);
	}

	public void writeLine(String text) throws IOException
	{
		mWriter.write(text);
		mWriter.write("\n");
	}

	public void Flush() throws IOException
	{
		mWriter.flush();
	}

	/**
	 * Flushes and closes the file.
	 */
	public void Commit() throws IOException
	{
		if (mWriter != null)
		{
			mWriter.close();
			mWriter = null;
		}
	}

	/**
	 * Closes the file if Commit was not called; errors are only logged.
	 */
	public void Dispose()
	{
		if (mWriter != null)
		{
			try
			{
				mWriter.close();
			}
			catch (IOException ex)
			{
				LogManager.WriteLog(ex);
			}
			mWriter = null;
		}
	}
}
