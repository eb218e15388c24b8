/*
 * Holds a cell's text with an optional hex colour. getArgbColor adds an opaque alpha prefix, so
 * Color 1A2B3C gives #FF1A2B3C, while getRGBColor gives #1A2B3C.
 */
package com.gallarel.Excel;

import com.gallarel.Data.Utility;

public class FormatValue 
{
	
	public FormatValue(String text, String color)
	{
		Text = text;
		Color = color;
	}
	public FormatValue(String text)
	{
		Text = text;
	}
	public String Text;
	public String Color;
	public boolean HasColor()
	{
		return !Utility.IsNullOrEmpty(Color);
	}
	public String getArgbColor()
	{
		if(HasColor())
		{
			return "#FF" + Color;
		}
		return null;
	}
	public String getRGBColor()
	{
		if(HasColor())
		{
			return "#" + Color;
		}
		return null;
	}
	
}
