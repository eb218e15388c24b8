/*
 * Writes rows handed to CallBack as delimited text to one UTF-8 file. The constructor opens the
 * file through initFileWriter, which writes a header row at once when captions or column names are
 * given. Otherwise CallBack writes the header from the first row's table and takes that table's
 * column keys as the column list. Each row is written by reading the mColumnNames values from the
 * row in order, joining them with the column delimiter and ending the line with the row delimiter.
 * A path ending in csv also gets a byte-order mark and field quoting, and Close or Dispose must
 * run to flush the buffered writer to the file.
 */
package com.gallarel.script.data;

import com.gallarel.Data.DataTable;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.common.XMatrix;
import com.gallarel.script.IClosable;
import com.gallarel.script.IDisposable;
import com.gallarel.script.IScriptCallBack;
import com.gallarel.script.ScriptDataRow;
import com.gallarel.script.ScriptDataTable;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

public class DataTableTextFileWriter implements IScriptCallBack, IDisposable,
		IClosable {

	private FileOutputStream outStream = null;
	private PrintWriter printWriter = null;
	private String mFilePath;
	private String mRowDelimiter;
	private String mColDelimiter;
	private String[] mColumnNames;
	private String[] mCaptions;
	/**
	 * True when the lowercased path ends with csv, so out.CSV qualifies and so does a name like
	 * datacsv with no dot; this turns on the byte-order mark and field quoting.
	 */
	private boolean IsCSV = false;
	/**
	 * Set once a header row has been written, either by initFileWriter from the given names or by
	 * CallBack from the first row's table, so the header appears at most once.
	 */
	private boolean mWriteHeaders = false;
	/**
	 * Only the value 1 changes the output: every header and value is then trimmed before quoting.
	 */
	private int CSV_EXPORT_OPTION = 0;

	public DataTableTextFileWriter(String filePath, String rowDelimiter,
			String colDelimiter, String[] columnNames, String[] captions)
			throws IOException {
		mFilePath = filePath;
		mRowDelimiter = rowDelimiter;
		mColDelimiter = colDelimiter;
		mColumnNames = columnNames;
		mCaptions = captions;
		// Runs before CSV_EXPORT_OPTION is assigned below, so a header row written inside
		// initFileWriter sees the initial value 0 and is not trimmed.
		initFileWriter();
		CSV_EXPORT_OPTION = Utility.ToInteger(
				XMatrix.getRepOption("CSV_EXPORT_OPTION"), 0);
		LogManager.WriteLog("DataTableTextFileWriter[CSV_EXPORT_OPTION="
				+ CSV_EXPORT_OPTION + "]");
	}

	private void initFileWriter() throws IOException {
		FileSystemHelper.RemoveFile(mFilePath);
		FileSystemHelper.CreateFolder(mFilePath, true);
		IsCSV = (mFilePath.toLowerCase().endsWith("csv"));
		outStream = new FileOutputStream(mFilePath, true);
		if (IsCSV) {
			LogManager.WriteLog("CSV BOM 문자열 출력 TEXTExporter");
			// UTF-8 BOM so spreadsheet programs detect the encoding
			byte[] bom = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
			outStream.write(bom);
		}
		// The writer wraps the stream only after the mark has been written, so the mark comes
		// first and all text after it is UTF-8 encoded.
		printWriter = new PrintWriter(new OutputStreamWriter((outStream),
				"UTF-8"));
		if ((mCaptions != null && mCaptions.length > 0)
				|| (mColumnNames != null && mColumnNames.length > 0)) {
			// Captions take precedence over column names for the header text, while mColumnNames
			// still decides which values CallBack reads for each row.
			String[] headers = (mCaptions != null && mCaptions.length > 0) ? mCaptions
					: mColumnNames;
			String temp;
			int cnt = headers.length;
			for (int c = 0; c < cnt; c++) {
				if (c > 0)
					Write(mColDelimiter);
				temp = headers[c];
				if (CSV_EXPORT_OPTION == 1)
					temp = temp.trim();
				if (IsCSV) {
					// A field is quoted only if it contains a comma, the column delimiter, CR, LF or
					// double quote. Inner quotes are doubled, so a"b becomes "a""b".
					if (temp.indexOf(",") < 0 && temp.indexOf("\n") < 0
							&& temp.indexOf("\r") < 0 && temp.indexOf("\"") < 0
							&& (mColDelimiter == null || mColDelimiter.length() == 0
									|| temp.indexOf(mColDelimiter) < 0))
						Write(temp);
					else
						Write("\"" + temp.replaceAll("\"", "\"\"") + "\"");
				} else
					Write(temp);
			}
			Write(mRowDelimiter);
			mWriteHeaders = true;
		}
	}

	/**
	 * Expects a ScriptDataRow; an item of another type, or any exception while writing, is logged,
	 * the streams are disposed and "false" is returned, otherwise "empty". Example with columns A
	 * and B, delimiter ",", a csv path and values 1 and x"y: the line written is 1,"x""y" followed
	 * by the row delimiter.
	 */
	public String CallBack(Object item) {
		try {
			String temp;
			int c;
			int cnt;
			ScriptDataRow row = (ScriptDataRow) item;
			if (!mWriteHeaders) {
				mWriteHeaders = true;
				WriteHeaders(row.getDataTable());
			}
			// Uses mColumnNames, which WriteHeaders replaces on the first row when no names were
			// given, so every later row follows that first table's column order.
			cnt = mColumnNames.length;
			for (c = 0; c < cnt; c++) {
				if (c > 0)
					Write(mColDelimiter);
				temp = row.getString(mColumnNames[c]);
				if (CSV_EXPORT_OPTION == 1)
					temp = temp.trim();
				if (IsCSV) {
					if (temp.indexOf(",") < 0 && temp.indexOf("\n") < 0
							&& temp.indexOf("\r") < 0 && temp.indexOf("\"") < 0
							&& (mColDelimiter == null || mColDelimiter.length() == 0
									|| temp.indexOf(mColDelimiter) < 0))
						Write(temp);
					else
						Write("\"" + temp.replaceAll("\"", "\"\"") + "\"");
				} else
					Write(temp);
			}
			Write(mRowDelimiter);
		} catch (Exception ex) {
			LogManager.WriteLog("DataTableTextFileWriter.Callback", ex);
			Dispose();
			return "false";
		}
		return "empty";
	}

	/**
	 * Writes the header from the table's column keys, quoted like values, and replaces
	 * mColumnNames with the untrimmed keys so that row lookups match the real column names.
	 */
	private void WriteHeaders(ScriptDataTable sTable) throws IOException {
		DataTable table = sTable.getTable();
		KeyValueCollection columns = table.getColumns();
		Vector<String> columnNames = new Vector<String>();
		int len = columns.Count();
		String temp;
		for (int c = 0; c < len; c++) {
			if (c > 0)
				Write(mColDelimiter);
			temp = columns.get(c).Key;
			columnNames.add(temp);
			if (CSV_EXPORT_OPTION == 1)
				temp = temp.trim();
			if (IsCSV) {
				if (temp.indexOf(",") < 0 && temp.indexOf("\n") < 0
						&& temp.indexOf("\r") < 0 && temp.indexOf("\"") < 0
						&& (mColDelimiter == null || mColDelimiter.length() == 0
								|| temp.indexOf(mColDelimiter) < 0))
					Write(temp);
				else
					Write("\"" + temp.replaceAll("\"", "\"\"") + "\"");
			} else
				Write(temp);
		}
		Write(mRowDelimiter);
		mColumnNames = new String[columnNames.size()];
		mColumnNames = columnNames.toArray(mColumnNames);
	}

	/**
	 * PrintWriter reports write errors through checkError instead of throwing, so a failed write
	 * here does not reach CallBack's catch block.
	 */
	private void Write(String text) throws IOException {
		printWriter.print(text);
	}

	/**
	 * Flushes and closes the writer, then the byte stream, and swallows any exception; after
	 * Dispose the writer is null, so the first call throws and the method ends without effect.
	 */
	public synchronized void Close() {
		try {
			printWriter.flush();
			printWriter.close();
			printWriter = null;
			outStream.flush();
			outStream.close();
			outStream = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * Checks each stream for null before closing it, so repeated calls, or a call after Close, do
	 * nothing; failures while closing are ignored.
	 */
	public void Dispose() {
		if (printWriter != null) {
			try {
				printWriter.flush();
				printWriter.close();
			} catch (Exception e) {
			}
			printWriter = null;
		}
		if (outStream != null) {
			try {
				outStream.flush();
				outStream.close();
			} catch (IOException e) {
			}
			outStream = null;
		}
	}

}
