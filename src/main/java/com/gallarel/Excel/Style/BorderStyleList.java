/*
 * Collects distinct BorderStyle instances, deduplicating by BorderStyle.getKey, and writes them as
 * the borders element. Each border's index is its position in that element.
 */
package com.gallarel.Excel.Style;

import com.gallarel.Excel.Writer.ExcelWriter;
import com.gallarel.script.IDisposable;

import java.io.IOException;
import java.util.TreeMap;
import java.util.Vector;

public class BorderStyleList implements IDisposable
{
    private Vector<BorderStyle> mList;
    private TreeMap<String,BorderStyle> mDictionary;

    public BorderStyleList()
    {
        mList = new Vector<BorderStyle>();
        mDictionary = new TreeMap<String, BorderStyle>();
        // Registers an all-empty border first, so it holds index 0.
        Create(new BorderStyle());
    }

    public Vector<BorderStyle> getBorderList()
    {
        return mList;
    }

    /**
     * An equal key returns the earlier instance and the argument is discarded, so callers must use
     * the returned object's index. A new border gets the current size as its index before being
     * appended, keeping the index equal to its write position.
     */
    public BorderStyle Create(BorderStyle border)
    {
        if (mDictionary.containsKey(border.getKey()))
        {
            return mDictionary.get(border.getKey());
        }
        else
        {
        	border.setIndex(mList.size());

        	mList.add(border);
        	mDictionary.put(border.getKey(), border);
        	
        	return(border);
        }
    }
    
    public void Write(ExcelWriter writer) throws IOException
    {
    	writer.write("<borders count=\""+mList.size()+"\">");

    	for(BorderStyle border : mList)
    	{
    		border.Write(writer);
    	}

        writer.write("</borders>");
    }

	@Override
	public void Dispose()
	{
	    if(mList!=null)
	    {
	    	for(BorderStyle border :mList)
	    	{
	    		border.Dispose();
	    	}
	
	    	mList.clear();
	    	mList = null;
	    	
	    	mDictionary.clear();
	    	mDictionary = null;
	    }
    }
}
