/*
 * Reads a text file line by line for scripts, using UTF-8 when no encoding is given, and can be
 * stopped through the cancel-key interface. Cancel only sets a flag; the next readLine sees it,
 * closes the file and throws.
 */
package com.gallarel.script.io;

import com.gallarel.Data.DataException;
import com.gallarel.Data.ICancelSupport;
import com.gallarel.Data.Utility;
import com.gallarel.script.IDisposable;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class ScriptTextFileReader implements IDisposable, ICancelSupport {
	
	private BufferedReader reader = null;

	public ScriptTextFileReader(String path, String encodeing,String cancelKey) throws UnsupportedEncodingException, FileNotFoundException {
		if (Utility.IsNullOrEmpty(encodeing)) {
			encodeing = "UTF-8";
		}
		mCancelKey = cancelKey;
		reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), encodeing));
	}

	/**
	 * Returns null once the end of the file is reached, as BufferedReader does.
	 */
	public synchronized String readLine() throws IOException, DataException {
		if(mIsCanceled) {
			close();
			throw new DataException("Cancel...");
		}
		return reader.readLine();
	}

	/**
	 * Errors from closing are swallowed, and clearing the reader makes later close and Dispose
	 * calls do nothing.
	 */
	public synchronized void close() {
		try {
			if (reader != null) {
				reader.close();
				reader = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void Dispose() {
		if (reader != null) {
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
