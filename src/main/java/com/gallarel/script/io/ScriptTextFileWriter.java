/*
 * Writes text to a file for scripts, appending to existing content rather than truncating it, with
 * UTF-8 as the default encoding. Cancel only sets a flag; the next print, println or format call
 * closes the file and throws a DataException.
 */
package com.gallarel.script.io;

import com.gallarel.Data.DataException;
import com.gallarel.Data.ICancelSupport;
import com.gallarel.Data.Utility;
import com.gallarel.script.IDisposable;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class ScriptTextFileWriter implements IDisposable, ICancelSupport {
	private PrintWriter writer = null;

	public ScriptTextFileWriter(String path, String encodeing,String cancelKey) throws UnsupportedEncodingException, FileNotFoundException {
		if (Utility.IsNullOrEmpty(encodeing)) {
			encodeing = "UTF-8";
		}
		mCancelKey = cancelKey;
		// PrintWriter does not throw IOException on write, so failed writes surface through no
		// exception here.
		writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path, true), encodeing));
	}

	/**
	 * The value is turned into text by Utility.ToString with "" as its second argument before
	 * being written.
	 */
	public synchronized void println(Object val) throws DataException {
		if(mIsCanceled) {
			close();
			throw new DataException("Cancel...");
		}
		writer.println(Utility.ToString(val, ""));
	}

	public synchronized void print(Object val) throws DataException {
		if(mIsCanceled) {
			close();
			throw new DataException("Cancel...");
		}
		writer.print(Utility.ToString(val, ""));
	}

	public synchronized void format(String format, Object... args) throws DataException {
		if(mIsCanceled) {
			close();
			throw new DataException("Cancel...");
		}
		this.writer.format(format, args);
	}

	/**
	 * Text may stay buffered until flush or close, so other readers of the file may not see it
	 * before then.
	 */
	public synchronized void flush() {
		writer.flush();
	}

	/**
	 * Flushes before closing so buffered text reaches the file; errors are ignored and the writer
	 * is cleared so repeated calls do nothing.
	 */
	public synchronized void close() {
		try {
			if (writer != null) {
				writer.flush();
				writer.close();
				writer = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void Dispose() {
		if (writer != null) {
			close();
		}
	}
	
	private boolean mIsCanceled = false;
	private String mCancelKey;
	@Override
	public void Cancel() {
		mIsCanceled = true;
	}
	@Override
	public String getExecuteKey() {
		return mCancelKey;
	}
	private Date mCreateDate = new Date();
	@Override
	public Date getCreateDate() {
		return mCreateDate;
	}
	@Override
	public boolean IsExpired() {
		return false;
	}
}
