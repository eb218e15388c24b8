/*
 * Holds one named box style: the key and value given to the constructor, optional background and
 * font colors built from RGBA parts, and public font and alignment fields read and set directly.
 */
package com.gallarel.canvas.report;

import com.gallarel.Excel.Style.Color;
import com.gallarel.collection.KeyValueItem;

public class BoxStyleItem extends KeyValueItem
{
	public BoxStyleItem(String key)
	{
		super(key);
	}
	public BoxStyleItem(String key,String value)
	{
		super(key,value);
	}
	/**
	 * Null until setBackgroundColor runs; mFontColor behaves alike.
	 */
	private Color mBackgroundColor;
	public void setBackgroundColor(int r,int g,int b,double a)
	{
		mBackgroundColor = new Color(r,g,b,a);
	}
	public Color getBackgroundColor()
	{
		return mBackgroundColor;
	}
	
	private Color mFontColor;
	public void setFontColor(int r,int g,int b,double a)
	{
		mFontColor = new Color(r,g,b,a);
	}
	public Color getFontColor()
	{
		return mFontColor;
	}
	public String FontFamily;
	public int FontSize;
	public boolean Bold;
	public boolean UnderLine;
	public boolean Italic;
	public String HorizontalAlignment;
	public String VerticalAlignment;
}
