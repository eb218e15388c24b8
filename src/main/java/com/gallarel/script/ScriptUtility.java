package com.gallarel.script;

import com.gallarel.Data.DataColumn;
import com.gallarel.Data.DataRow;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.UserCancelException;
import com.gallarel.Data.Utility;

import java.io.File;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Utilities of server scripts (Matrix.getUtility()) and services: calling a static Java method by
 * name, and reading an Excel or delimited text file below XMatrix.PATH_REPORTPATH into a table.
 * Tables read for a script object are registered with it for disposal.
 */
public class ScriptUtility {

	private ScriptBizObject mBizObject = null;

	public ScriptUtility() {
	}

	public ScriptUtility(ScriptBizObject biz) {
		mBizObject = biz;
	}

	/**
	 * Calls the public static method methodName of className with args. The result holds the
	 * returned value, or the error message when the class or a matching method is missing or the
	 * call fails; nothing is thrown.
	 */
	public ScriptInvokeResult InvokeStaticMethod(String className, String methodName, Object[] args) {
		// Null args count as no arguments, so only parameterless methods match.
		if (args == null) {
			args = new Object[0];
		}
		String error;
		try {
			Method method = getStaticMethod(Class.forName(className), methodName, args);
			if (method != null) {
				// The target is null because the method is static. A void method gives a null
				// value.
				return new ScriptInvokeResult(null, method.invoke(null, args));
			}
			error = "Method not found: " + className + "." + methodName + " (" + args.length + " arguments)";
		} catch (InvocationTargetException e) {
			// The message is the exception thrown inside the called method, not the reflection
			// wrapper.
			error = String.valueOf(e.getCause());
		} catch (Exception | LinkageError e) {
			error = e.toString();
		}
		LogManager.Debug("ScriptUtility.InvokeStaticMethod", error);
		return new ScriptInvokeResult(error, null);
	}

	/**
	 * The active sheet of an .xls / .xlsx file (path relative to the report folder) as a table
	 * "EXCEL" whose first row gives the column names (ScriptExcelHelper.ReadExcelTable).
	 */
	public ScriptDataTable ReadExcelFile(Packet packet, String path) throws Exception {
		DataTable table = new ScriptExcelHelper().ReadExcelTable(packet, ScriptBizObject.resolveReportPath(path));
		return getScriptTable(table);
	}

	/**
	 * A delimited UTF-8 text file (path relative to the report folder) as a table "EXCEL", the
	 * name ReadExcelFile gives, of text columns. Rows end with rowSeparator ("\n" also ends a row at
	 * "\r\n"), fields with colSeparator; a field in double quotes may hold both separators, and ""
	 * inside it stands for one quote. With hasHeader the first row gives the column names; columns
	 * without (or with a repeated) name are called COLUMN0, COLUMN1, ... Blank rows are skipped,
	 * missing fields are "". Empty separators count as "," and "\n". The packet's cancel is checked
	 * for every row.
	 */
	public ScriptDataTable ReadCSVFile(Packet packet, String path, boolean hasHeader, String colSeparator, String rowSeparator) throws Exception {
		String fullPath = ScriptBizObject.resolveReportPath(path);
		LogManager.WriteLog("ScriptUtility.ReadCSVFile(" + fullPath + ")");
		if (Utility.IsNullOrEmpty(colSeparator)) {
			colSeparator = ",";
		}
		if (Utility.IsNullOrEmpty(rowSeparator)) {
			rowSeparator = "\n";
		}
		// The whole file is read into memory at once.
		String text = new String(Files.readAllBytes(new File(fullPath).toPath()), StandardCharsets.UTF_8);
		// A leading byte order mark is dropped so that the first column name does not start with
		// it.
		if (text.startsWith("\uFEFF")) {
			text = text.substring(1);
		}

		DataTable table = new DataTable("EXCEL");
		List<String> fields = new ArrayList<String>();
		boolean isHeader = hasHeader;
		int pos = 0;
		while (pos < text.length()) {
			if (packet != null && packet.IsCanceled(packet.getCancelKey())) {
				throw new UserCancelException();
			}
			pos = ReadRecord(text, pos, colSeparator, rowSeparator, fields);
			// A blank line reads as a single empty field and is skipped, also before the header,
			// so a leading blank line does not become the header.
			if (fields.size() == 1 && fields.get(0).length() == 0) {
				continue;
			}
			if (isHeader) {
				for (String name : fields) {
					// Header names are trimmed. Empty or repeated names get COLUMNn.
					AddTextColumn(table, name.trim());
				}
				isHeader = false;
				continue;
			}
			// A row wider than any before it adds columns and fills "" into earlier rows. With
			// header A,B and row 1,2,3, COLUMN0 is added and gets 3.
			while (table.getColumnCount() < fields.size()) {
				DataColumn column = AddTextColumn(table, null);
				for (int r = 0; r < table.getRecordCount(); r++) {
					table.getRow(r).setData(column.Key, "");
				}
			}
			DataRow drRow = table.AppendRow();
			for (int c = 0; c < table.getColumnCount(); c++) {
				// Fields missing from a short row are set to "".
				drRow.setData(table.getColumn(c).Key, c < fields.size() ? fields.get(c) : "");
			}
		}
		return getScriptTable(table);
	}

	/**
	 * Reads the record starting at pos into fields and returns the position after it.
	 */
	private static int ReadRecord(String text, int pos, String colSeparator, String rowSeparator, List<String> fields) {
		fields.clear();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		int len = text.length();
		while (pos < len) {
			char ch = text.charAt(pos);
			if (quoted) {
				// Inside quotes, "" gives one quote and does not end the quoted part.
				if (ch == '"' && pos + 1 < len && text.charAt(pos + 1) == '"') {
					field.append('"');
					pos += 2;
				} else {
					// A closing quote only ends quoting. Text after it up to the separator joins
					// the same field: "ab"c gives abc.
					if (ch == '"') {
						quoted = false;
					} else {
						field.append(ch);
					}
					pos++;
				}
			} else if (ch == '"' && field.length() == 0) {
				quoted = true;
				pos++;
			} else if (text.startsWith(colSeparator, pos)) {
				fields.add(field.toString());
				field.setLength(0);
				pos += colSeparator.length();
			} else if (text.startsWith(rowSeparator, pos)) {
				pos += rowSeparator.length();
				break;
			} else if (ch == '\r' && "\n".equals(rowSeparator) && text.startsWith("\n", pos + 1)) {
				pos += 2;
				break;
			} else {
				field.append(ch);
				pos++;
			}
		}
		// The last field is always added, so every record has at least one field. An unclosed
		// quote reads to the end of the text.
		fields.add(field.toString());
		return pos;
	}

	/**
	 * Adds a text column; an empty or taken name becomes the first free COLUMNn.
	 */
	private static DataColumn AddTextColumn(DataTable table, String name) {
		// A non-null column means the name is taken.
		if (Utility.IsNullOrEmpty(name) || table.getColumn(name) != null) {
			int idx = 0;
			// Takes the first free number. With COLUMN0 taken, the name is COLUMN1.
			while (table.getColumn("COLUMN" + idx) != null) {
				idx++;
			}
			name = "COLUMN" + idx;
		}
		return table.AddColumn(name, false);
	}

	private ScriptDataTable getScriptTable(DataTable table) {
		ScriptDataTable result = new ScriptDataTable(table);
		// Tables are registered for disposal only when a script object was given.
		if (mBizObject != null) {
			mBizObject.AppendDisposableObject(result);
		}
		return result;
	}

	/**
	 * The public static method of that name whose parameters take args (null for any object
	 * parameter, wrappers for primitives); null when there is none.
	 */
	private static Method getStaticMethod(Class<?> cls, String methodName, Object[] args) {
		// getMethods lists only public methods, inherited ones included. Its order is unspecified,
		// so when two overloads fit, either may be chosen.
		for (Method method : cls.getMethods()) {
			if (!method.getName().equals(methodName) || !Modifier.isStatic(method.getModifiers())) {
				continue;
			}
			Class<?>[] types = method.getParameterTypes();
			if (types.length != args.length) {
				continue;
			}
			boolean match = true;
			for (int i = 0; i < types.length && match; i++) {
				if (args[i] == null) {
					// A null argument fits any non-primitive parameter.
					match = !types[i].isPrimitive();
				} else {
					// wrap maps a primitive parameter to its wrapper, so an int parameter takes an
					// Integer. There is no widening, so an Integer does not fit a long.
					match = MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i]);
				}
			}
			if (match) {
				return method;
			}
		}
		return null;
	}
}
