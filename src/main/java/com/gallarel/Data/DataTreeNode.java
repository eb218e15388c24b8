/*
 * A tree node built on KeyValueItem. It holds a parent key, a caption, a child collection and an
 * optional DataRow, and writes itself as JSON-like text. WriteJson prints one quoted property per
 * column, then a "Childrens" array filled by WriteChildrens. WriteChildrens calls WriteJson on
 * each child, so the whole subtree is written recursively. The overloads that take a DataSecurity
 * pass each row value through getValue before escaping it. A node keyed "ROOT" with no row writes
 * only its children, without braces of its own.
 */
package com.gallarel.Data;

import com.gallarel.collection.KeyValueCollection;
import com.gallarel.collection.KeyValueItem;

import java.io.IOException;
import java.io.PrintWriter;

public class DataTreeNode extends KeyValueItem {
	public String ParentKey = "";
	public String Caption = "";
	/**
	 * Created empty in the constructor; WriteChildrens casts every entry to DataTreeNode.
	 */
	public KeyValueCollection Childrens = null;
	public DataTreeNode ParentNode = null;
	public DataRow DataRow = null;

	public DataTreeNode(String key, String value, String caption, String pKey) {
		super(key, value);
		this.ParentKey = pKey;
		this.Caption = caption;
		Childrens = new KeyValueCollection();
	}

	public void WriteJson(KeyValueCollection columns, PrintWriter out,
			Boolean hasMore) throws IOException {

		char dq = DataSet.WRITER_DQ;
		String nvl = DataSet.WRITER_NULL_STRING;

		// The root writes its children comma-separated, with no enclosing braces or brackets.
		if (this.DataRow == null && this.Key == "ROOT") {
			WriteChildrens(columns, out);
			return;
		}

		out.print("{");

		for (int idx = 0; idx < columns.Count(); idx++) {
			String colKey = columns.get(idx).Key;

			String data = "";
			// With no row, every column gets the node's Key: for columns A and B and key "k", the
			// output is {"A": "k","B": "k", ...}.
			if (DataRow == null) {
				data = this.Key;
			} else {
				Object colValue = DataRow.getData(colKey);
				if (colValue == null) {
					// The null marker goes inside the quotes without passing through toJS.
					data = nvl;
				} else {
					data = DataSet.toJS(colValue.toString());
				}
			}

			if (idx != 0)
				out.print(",");
			// Column names are written without escaping; only values go through toJS.
			out.print(dq + colKey + dq + ": " + dq + data + dq);
		}

		out.print(",");
		out.print(dq + "Childrens" + dq + ": [");
		// A node without children writes "Childrens": [].
		WriteChildrens(columns, out);
		out.print("]");

		out.print("}");

		// With three children, WriteChildrens passes true, true, false, so commas go only between
		// siblings.
		if (hasMore) {
			out.print(",");
		}

	}

	public void WriteJson(KeyValueCollection columns, DataSecurity dataSecurity,
			PrintWriter out, Boolean hasMore) throws IOException, Exception {

		char dq = DataSet.WRITER_DQ;
		String nvl = DataSet.WRITER_NULL_STRING;

		if (this.DataRow == null && this.Key == "ROOT") {
			WriteChildrens(columns, dataSecurity, out);
			return;
		}

		out.print("{");

		for (int idx = 0; idx < columns.Count(); idx++) {
			String colKey = columns.get(idx).Key;

			//SQL문에 대한 마스킹, 암호화, 복호화 처리
			String data = "";
			if (DataRow == null) {
				data = this.Key;
			} else {
				Object colValue = DataRow.getData(colKey);
				if (colValue == null) {
					data = nvl;
				} else {
					// The raw text is transformed before toJS escapes it, so masking and
					// encryption see the unescaped value.
					data = colValue.toString();
					
					// With a null DataSecurity, the output matches the first WriteJson overload.
					if (dataSecurity != null) {
						data = dataSecurity.getValue(colKey, data);
					}
					
					data = DataSet.toJS(data);
				}
			}

			if (idx != 0)
				out.print(",");
			out.print(dq + colKey + dq + ": " + dq + data + dq);
		}

		out.print(",");
		out.print(dq + "Childrens" + dq + ": [");
		WriteChildrens(columns, dataSecurity, out);
		out.print("]");

		out.print("}");

		if (hasMore) {
			out.print(",");
		}

	}

	public void WriteChildrens(KeyValueCollection columns, PrintWriter out)
			throws IOException {

		for (int i = 0; i < Childrens.Count(); i++) {
			DataTreeNode child = (DataTreeNode) Childrens.get(i);
			if (i != Childrens.Count() - 1) {
				child.WriteJson(columns, out, true);
			} else {
				child.WriteJson(columns, out, false);
			}
		}

	}

	public void WriteChildrens(KeyValueCollection columns,
			DataSecurity dataSecurity, PrintWriter out)
			throws IOException, Exception {

		for (int i = 0; i < Childrens.Count(); i++) {
			DataTreeNode child = (DataTreeNode) Childrens.get(i);
			if (i != Childrens.Count() - 1) {
				child.WriteJson(columns, dataSecurity, out, true);
			} else {
				child.WriteJson(columns, dataSecurity, out, false);
			}
		}

	}

}
