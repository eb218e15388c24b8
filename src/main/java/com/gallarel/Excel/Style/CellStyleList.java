/*
 * Keeps a workbook's distinct cell styles in insertion order, deduplicated by CellStyle.getKey,
 * and writes them as the xlsx cellXfs list. Create returns a stored equal style or appends the new
 * one with its list position as index. The constructor seeds position 0 with the default style.
 */
package com.gallarel.Excel.Style;

import com.gallarel.Excel.Writer.ExcelWriter;
import com.gallarel.script.IDisposable;

import java.io.IOException;
import java.util.TreeMap;
import java.util.Vector;

public class CellStyleList implements IDisposable{
	private Vector<CellStyle> mList;
	private TreeMap<String,CellStyle> mDictionary;
	
	public CellStyleList(){
		mList = new Vector<CellStyle>();
		mDictionary = new TreeMap<String,CellStyle>();
		Create(new CellStyle());
	}
	
	public Vector<CellStyle> getCellStyleList(){
		return mList;
	}
	
	public CellStyle getCellStyle(int pIndex){
		if(mList.size() > pIndex){
			return mList.get(pIndex);
		}
		return null;
	}
	
	/**
	 * Callers must keep the returned style, which may be an earlier equal one. The key is taken
	 * only once here, so a style changed later stays filed under its old key.
	 */
	public CellStyle Create(CellStyle pStyle){
		String key = pStyle.getKey();
		if(mDictionary.containsKey(key)){
			return mDictionary.get(key);
		}else{
			pStyle.setIndex(mList.size());
			mList.add(pStyle);
			mDictionary.put(key, pStyle);
			return pStyle;
		}
	}
	
	public void Write(ExcelWriter pWriter)
		throws IOException{
		pWriter.write("<cellXfs count=\"" + mList.size() + "\">");
		for(CellStyle style:mList){
			style.Write(pWriter);
		}
		pWriter.write("</cellXfs>");
	}

	@Override
	public void Dispose() {
		if(mList!=null){
			for(CellStyle cs:mList){
				cs.Dispose();
			}
			mList.clear();
			mList = null;
			mDictionary.clear();
			mDictionary = null;
		}
	}

}
