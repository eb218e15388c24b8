/*
 * Describes one border edge as a line style plus an optional Color and converts it between forms.
 * It parses comma-separated text such as "dashed,#ff0000" and renders the line back as display
 * text, as the camel-case style name used in the border XML, as a short HSSF code, as a CSS border
 * fragment and as a key segment. BorderStyle holds six of these and concatenates their keys, so
 * identical lines must keep producing identical key text for BorderStyleList to merge them.
 */
package com.gallarel.Excel.Style;

import com.gallarel.Data.Utility;

public class BorderLine
{
	/**
	 * Line styles recognised by the string constructor; None renders as empty text in ToString and
	 * getLineStyleText.
	 */
	public enum enLinStyle
    {
            Thin,
            Hair, 
            Dotted, 
            DashDotDot, 
            DashDot, 
            Dashed, 
            MediumDashDotDot, 
            SlantDashDot, 
            MediumDashDot, 
            MediumDashed, 
            Medium, 
            Thick, 
            Double,
            None
    }

	/**
	 * Defaults to a thin line with no color; Clone starts from this and then overwrites both
	 * fields.
	 */
	public BorderLine()
	{
		this(enLinStyle.Thin,null);
	}
	
	public BorderLine(enLinStyle style,Color color)
    {
        this.Style = style;
        this.Color = color;
    }
    
    /**
     * Splits on commas and lower-cases and trims each token. Every recognised style word replaces
     * the previous one, so the last wins, and "solid" is an alias for Thin. A token starting with
     * "#" becomes the color in upper case (again the last wins), and other tokens are ignored.
     * Example: "Dashed, #ff0000" gives Dashed with a Color built from "#FF0000"; null or empty
     * text gives Thin with no color.
     */
    public BorderLine(String style)
    {
        // Any exception, including one thrown by the Color constructor, is swallowed; Color then
        // stays null.
        try
        {
			String color = "";

        	enLinStyle lnStyle = enLinStyle.Thin;
        	if(!Utility.IsNullOrEmpty(style))
        	{
            	String[] cols = style.split(",");
                for (int i = 0; i < cols.length; i++)
                {
                    String temp = cols[i].toLowerCase().trim();
                    
                    if ("thin".equals(temp))
                        lnStyle =  enLinStyle.Thin; 
                    else if ("solid".equals(temp))
                    	lnStyle = enLinStyle.Thin;
                    else if ("hair".equals(temp))
                    	lnStyle = enLinStyle.Hair; 
                    else if ("dotted".equals(temp))
                    	lnStyle = enLinStyle.Dotted; 
                    else if ("dashdotdot".equals(temp))
                    	lnStyle = enLinStyle.DashDotDot; 
                    else if ("dashdot".equals(temp))
                    	lnStyle = enLinStyle.DashDot; 
                    else if ("dashed".equals(temp))
                    	lnStyle = enLinStyle.Dashed; 
                    else if ("mediumdashdotdot".equals(temp))
                    	lnStyle = enLinStyle.MediumDashDotDot; 
                    else if ("slantdashdot".equals(temp))
                    	lnStyle = enLinStyle.SlantDashDot; 
                    else if ("mediumdashdot".equals(temp))
                    	lnStyle = enLinStyle.MediumDashDot; 
                    else if ("mediumdashed".equals(temp))
                    	lnStyle = enLinStyle.MediumDashed; 
                    else if ("medium".equals(temp))
                    	lnStyle = enLinStyle.Medium; 
                    else if ("thick".equals(temp))
                    	lnStyle = enLinStyle.Thick; 
                    else if ("double".equals(temp))
                    	lnStyle = enLinStyle.Double; 
                    else if ("none".equals(temp))
                    	lnStyle = enLinStyle.None; 
                    else if (temp.startsWith("#"))
                    {
                        color = temp.toUpperCase();
                    }
                }
            }
            this.Style = lnStyle;

            
            if (!Utility.IsNullOrEmpty(color))
            {
                this.Color = new Color(color);
            }
        }
        catch (Exception ex)
        { }
    }

    /**
     * Produces the capitalised style name, then a comma and the color text only when a non-empty
     * Color exists. None contributes no name, so a None line with a color yields just the color
     * text without a leading comma.
     */
    public String ToString()
    {
        String text = "";

        switch (Style)
        {
            case Thin: text = "Thin"; break;
            case Hair: text = "Hair"; break;
            case Dotted: text = "Dotted"; break;
            case DashDotDot: text = "DashDotDot"; break;
            case DashDot: text = "DashDot"; break;
            case Dashed: text = "Dashed"; break;
            case MediumDashDotDot: text = "MediumDashDotDot"; break;
            case SlantDashDot: text = "SlantDashDot"; break;
            case MediumDashDot: text = "MediumDashDot"; break;
            case MediumDashed: text = "MediumDashed"; break;
            case Medium: text = "Medium"; break;
            case Thick: text = "Thick"; break;
            case Double: text = "Double"; break;
            case None: text = ""; break;
        }

        if (Color!= null && !Color.IsEmpty())
        {
            if (!Utility.IsNullOrEmpty(text))
                text += ",";
            text += Color.ToString();
        }

        return (text);
    }
    
    public enLinStyle Style;
   
    /**
     * Null means no color; ToString and getHtmlStyleText also treat an empty Color as absent,
     * while buildKey checks only for null.
     */
    public Color Color;

    
    /**
     * Builds from the default constructor, takes the Color's own Clone when one is present, and
     * copies the enum value.
     */
    public BorderLine Clone()
    {
        BorderLine clone = new BorderLine();
        if (this.Color != null)
            clone.Color = this.Color.Clone();
        clone.Style = this.Style;
                
        return clone;
    }
    
    /**
     * Camel-case style names written by BorderStyle.Write into the style attribute and used in
     * keys; None maps to an empty string.
     */
    public String getLineStyleText()
    {
    	switch (Style)
        {
            case Thin: return "thin";
            case Hair: return "hair";
            case Dotted: return "dotted";
            case DashDotDot: return "dashDotDot";
            case DashDot: return "dashDot";
            case Dashed: return "dashed";
            case MediumDashDotDot: return "mediumDashDotDot";
            case SlantDashDot: return "slantDashDot";
            case MediumDashDot: return "mediumDashDot";
            case MediumDashed: return "mediumDashed";
            case Medium: return "medium";
            case Thick: return "thick";
            case Double: return "double";
            case None: return "";
            default: return "thin";
        }    	
    }
    
    /**
     * Maps each style to a fixed short code for the HSSF path, with None giving 0.
     */
    public short getHSSFCellLineStyle()
    {
    	switch (Style)
        {
            case Thin: return 1;
            case Hair: return 4;
            case Dotted: return 7;
            case DashDotDot: return 11;
            case DashDot: return 9;
            case Dashed: return 3;
            case MediumDashDotDot: return 12;
            case SlantDashDot: return 13;
            case MediumDashDot: return 10;
            case MediumDashed: return 8;
            case Medium: return 2;
            case Thick: return 5;
            case Double: return 6;
            case None: return 0;
            default: return 1;
        }    	
    }
    
    
    /**
     * Collapses the styles onto a CSS shorthand of style and width: the dash variants become
     * dashed at 1px or 2px, Hair becomes dotted, Double has no width and None becomes "none".
     * Example: Medium with a non-empty color gives "solid 2px #" followed by Color.toHex6String().
     */
    public String getHtmlStyleText()
    {
    	String css = "";

    	switch (Style)
        {
            case Thin: css = "solid 1px"; break;
            case Hair: css = "dotted 1px"; break;
            case Dotted: css = "dotted 1px"; break;
            case DashDotDot: css = "dashed 1px"; break;
            case DashDot: css = "dashed 1px"; break;
            case Dashed: css = "dashed 1px"; break;
            case MediumDashDotDot: css = "dashed 2px"; break;
            case SlantDashDot: css = "dashed 2px"; break;
            case MediumDashDot: css = "dashed 2px"; break;
            case MediumDashed: css = "dashed 2px"; break;
            case Medium: css = "solid 2px"; break;
            case Thick: css = "solid 3px"; break;
            case Double: css = "double"; break;
            case None: css = "none"; break;
            default: css = "solid 1px"; break;
        }    	
    	
        if (Color!= null && !Color.IsEmpty())
            css += " #" + Color.toHex6String();
        
        return css;
    }


    /**
     * 渲染Key的一部分
     */
    public String getKey()
    {
    	// Key for this line alone, built by the same routine BorderStyle uses for each edge.
    	StringBuffer sbKeys = new StringBuffer();
    	
    	buildKey(sbKeys);
    	
    	return(sbKeys.toString());
    }

    /**
     *同上
     */
    public void buildKey(StringBuffer sb)
    {
        // Two segments: "/" plus the style text, then "/" plus Color.toString() or a bare "/".
        // Thin with no color gives "/thin/".
        sb.append("/" + getLineStyleText());
        
        if(this.Color!=null)
        {
        	sb.append("/" + this.Color.toString());
        }
        else
        {
        	sb.append("/");
        }
    }    
    
	/**
	 * Drops only the Color reference; Style is kept.
	 */
	public void Dispose()
	{
        Color = null;
	}	
}
