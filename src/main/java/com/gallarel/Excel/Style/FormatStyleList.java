/*
 * Collects the distinct number formats of a workbook in insertion order and writes them as a
 * <numFmts> element. Formats with the same text are merged through a TreeMap keyed by getKey.
 * Unlike the font and fill lists it starts empty, and Write emits nothing while no format has been
 * added.
 */
package com.gallarel.Excel.Style;

import com.gallarel.Data.LogManager;
import com.gallarel.Excel.Writer.ExcelWriter;
import com.gallarel.script.IDisposable;

import java.io.IOException;
import java.util.TreeMap;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FormatStyleList implements IDisposable {
	private Vector<FormatStyle> mList;
	private TreeMap<String, FormatStyle> mDictionary;

	public FormatStyleList() {
		mList = new Vector<FormatStyle>();
		mDictionary = new TreeMap<String, FormatStyle>();
	}

	public FormatStyle Create(FormatStyle style) {
		if (mDictionary.containsKey(style.getKey())) {
			return mDictionary.get(style.getKey());
		} else {
			// The index is the position in mList, which FormatStyle.Write uses when no numFmtId
			// was read.
			style.setIndex(mList.size());
			mList.add(style);
			mDictionary.put(style.getKey(), style);

			return style;
		}
	}

	public void Clear() {
		mDictionary.clear();
		mList.clear();

	}

	/**
	 * Replaces the current contents with the <numFmt> children of parent, merging repeats. A null
	 * parent leaves the list empty.
	 */
	public void LoadFromXML(Node parent) {
		this.Clear();

		if (parent == null) {
			return;
		}

		NodeList nodes = null;
		FormatStyle style = null;
		Node node = null;
		String node_name;

		nodes = parent.getChildNodes();

		int iLen = nodes.getLength();

		for (int i = 0; i < iLen; i++) {
			node = nodes.item(i);

			node_name = ("" + node.getNodeName()).toLowerCase();

			if ("numfmt".equals(node_name)) {
				style = new FormatStyle(node);

				this.Create(style);
			}
		}

	}

	public void Write(ExcelWriter writer) throws IOException {
		if (mList.size() > 0) {
			writer.write("<numFmts count=\"" + mList.size() + "\">");

			for (FormatStyle format : mList) {
				format.Write(writer);
			}

			writer.write("</numFmts>");
		}

	}

	@Override
	public void Dispose() {
		LogManager.Debug("FormatStyleList.Dispose()");
		mList.clear();
		mList = null;

		mDictionary.clear();
		mDictionary = null;

	}

}
