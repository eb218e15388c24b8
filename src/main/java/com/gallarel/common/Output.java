package com.gallarel.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The sink of ResponseWriter: each write sends the text, encoded with XMatrix.WEB_REQUESTCHARSET,
 * to the response stream and flushes it, as ResponseWriter never flushes or closes it. Text
 * written before setOutput is kept and goes out ahead of the first write after it.
 */
public class Output {

	/**
	 * Null until setOutput; while null, every write is kept in mPending instead of sent.
	 */
	private OutputStream mOutput = null;
	private ByteArrayOutputStream mPending = null;

	public Output() {
	}

	/**
	 * The stream to write to. Kept text is not written here: ResponseWriter sets the headers
	 * after this call, and writing would commit the response without them.
	 */
	public void setOutput(OutputStream output) {
		mOutput = output;
	}

	public void write(String text) throws IOException {
		byte[] data = text.getBytes(XMatrix.WEB_REQUESTCHARSET);
		if (mOutput == null) {
			if (mPending == null) {
				mPending = new ByteArrayOutputStream();
			}
			mPending.write(data);
			return;
		}
		// The kept text goes out once, ahead of the new data, so the text keeps the order in which
		// it was written.
		if (mPending != null) {
			mPending.writeTo(mOutput);
			mPending = null;
		}
		mOutput.write(data);
		mOutput.flush();
	}
}
