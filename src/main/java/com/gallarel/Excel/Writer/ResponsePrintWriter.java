package com.gallarel.Excel.Writer;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * FileWriter onto the servlet response writer. Commit and Dispose only flush: the container owns
 * the writer and closes it. Flush and Commit throw IOException once the response has failed (for
 * example the client went away), so a long export stops.
 */
public class ResponsePrintWriter extends FileWriter
{
	private PrintWriter mOut;

	public ResponsePrintWriter(PrintWriter out)
	{
		super(out);
		mOut = out;
	}

	@Override
	public void Flush() throws IOException
	{
		// PrintWriter never throws on a write; checkError flushes and reports any earlier failure,
		// so this call is also the flush.
		if (mOut.checkError())
			throw new IOException("ResponsePrintWriter: writing the response failed");
	}

	@Override
	public void Commit() throws IOException
	{
		Flush();
	}

	@Override
	public void Dispose()
	{
		// Only flushed, never closed: the container closes the writer after the response.
		mOut.flush();
	}
}
