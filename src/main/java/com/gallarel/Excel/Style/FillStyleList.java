/*
 * Collects the distinct fill styles of a workbook and writes them as one <fills> element. Each
 * fill gets its list position as its index. A TreeMap keyed by FillStyle.getKey lets Create return
 * the existing instance when the same fill is added again.
 */
package com.gallarel.Excel.Style;

import com.gallarel.Data.LogManager;
import com.gallarel.Excel.Writer.ExcelWriter;
import com.gallarel.script.IDisposable;

import java.io.IOException;
import java.util.TreeMap;
import java.util.Vector;

public class FillStyleList implements IDisposable {

	private Vector<FillStyle> mList;

	private TreeMap<String, FillStyle> mDictionary;

	/**
	 * The two pattern fills registered here take indexes 0 and 1, so fills added later start at 2.
	 */
	public FillStyleList() {
		mList = new Vector<FillStyle>();
		mDictionary = new TreeMap<String, FillStyle>();

		FillStyle style = new FillStyle(FillStyle.enPatternType.None);
		this.Create(style);

		style = new FillStyle(FillStyle.enPatternType.Gray);
		this.Create(style);

	}

	public FillStyle Create(FillStyle style) {
		if (mDictionary.containsKey(style.getKey())) {
			return mDictionary.get(style.getKey());
		} else {
			// The index is the list size before the add, so it equals the style's position in
			// mList and in the written <fills> element.
			style.setIndex(mList.size());
			mList.add(style);
			mDictionary.put(style.getKey(), style);

			return style;
		}
	}

	public void Write(ExcelWriter writer) throws IOException {
		writer.write("<fills count=\"" + mList.size() + "\">");

		for (FillStyle fill : mList) {
			fill.Write(writer);
		}

		writer.write("</fills>");

	}

	@Override
	public void Dispose() {
		LogManager.Debug("FillStyleList.Dispose()");

		if (mList != null) {
			for (FillStyle fill : mList) {
				fill.Dispose();
			}

			mList.clear();
			mList = null;

			mDictionary.clear();
			mDictionary = null;
		}
		
	}

}
