/*
 * Groups six optional BorderLine edges, the four sides and two diagonals, into one cell border. A
 * border can be parsed from "name:value;" text, rendered back to that text, cloned, turned into an
 * identity key, and written as a border element of the styles XML. BorderStyleList deduplicates
 * instances by getKey and assigns setIndex, so the key changes whenever any edge changes, and the
 * index is the element's position in the written list.
 */
package com.gallarel.Excel.Style;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Writer.ExcelWriter;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.collection.KeyValueItem;

import java.io.IOException;

public class BorderStyle
{
	/**
	 * Each edge is null when unset; null edges are skipped by ToString, written as empty elements
	 * by Write and contribute a lone "/" to the key.
	 */
	public BorderLine Left;

    public BorderLine Top;

    public BorderLine Right;

    public BorderLine Bottom;

    public BorderLine DiagonalUp;

    public BorderLine DiagonalDown;

    public BorderStyle()
    {}
    
    /**
     * Shares the same BorderLine instance across all four sides, unlike the string constructor,
     * which builds one per side; the diagonals stay null.
     */
    public BorderStyle(BorderLine all)
    {
        this(all, all, all, all, null, null); 
    }

    public BorderStyle(BorderLine left,BorderLine top, BorderLine right,BorderLine bottom)
    {
        this(left, top, right, bottom, null, null);
    }

    public BorderStyle(BorderLine left, BorderLine top,BorderLine right,BorderLine bottom, BorderLine diagonalUp,BorderLine diagonalDown)
    {
        this.Left = left;
        this.Top = top;
        this.Right = right;
        this.Bottom = bottom;
        this.DiagonalUp = diagonalUp;
        this.DiagonalDown = diagonalDown;
    }
    
    public String getHtmlStyleText()
    {
    	StringBuffer sbStyle = new StringBuffer();

    	return(sbStyle.toString());
    }
    
    
    /**
     * Parses semicolon-separated "name:value" pairs into a collection keyed by the trimmed,
     * lower-cased name. Pairs that do not split into exactly two parts, such as values containing
     * a colon, are skipped, and a repeated name keeps its last value.
     */
    public BorderStyle(String style)
    {
        // Any exception, such as the one raised by splitting a null style, is swallowed, leaving
        // the edges assigned so far.
        try
        {
	        KeyValueCollection styles  = new KeyValueCollection();

            String[] rows = style.split(";");
            for(int i=0;i<rows.length;i++)
            {
	            String[] cols = rows[i].split(":");
	            if(cols.length == 2)
	            {
	            	String key = cols[0].trim().toLowerCase();
	                if (styles.ContainsKey(key))
	                {
	                    styles.RemoveKey(key);
	                }
	               	styles.Add(key, cols[1]);
	            }
            }


            // The shorthand "border" is applied first, to the four sides only, and the per-edge
            // names then override it wherever they appear in the text. Example:
            // "border-left:thick;border:thin,#000000" gives thin #000000 lines on top, right and
            // bottom and a thick line with no color on the left.
            KeyValueItem item = null; 
            if(styles.ContainsKey("border"))
            {
            	item = styles.get("border");
                if(!Utility.IsNullOrEmpty(item.Value))
                {
                    // Four separate BorderLine objects are parsed so that the sides do not alias
                    // one another.
                    Left = new BorderLine(item.Value);
                    Top = new BorderLine(item.Value);
                    Right = new BorderLine(item.Value);
                    Bottom = new BorderLine(item.Value);
                }
            }
            if(styles.ContainsKey("border-left"))
            {
            	item = styles.get("border-left");
                if(!Utility.IsNullOrEmpty(item.Value))
                {
                    Left = new BorderLine(item.Value);
                }
            }
            if(styles.ContainsKey("border-top"))
            {
            	item = styles.get("border-top");
                if(!Utility.IsNullOrEmpty(item.Value))
                {
                    Top = new BorderLine(item.Value);
                }
            }
            if(styles.ContainsKey("border-right"))
            {
            	item = styles.get("border-right");
                if(!Utility.IsNullOrEmpty(item.Value))
                {
                    Right = new BorderLine(item.Value);
                }
            }
            if(styles.ContainsKey("border-bottom"))
            {
            	item = styles.get("border-bottom");
                if(!Utility.IsNullOrEmpty(item.Value))
                {
                    Bottom = new BorderLine(item.Value);
                }
            }
            if(styles.ContainsKey("border-diagonalup"))
            {
            	item = styles.get("border-diagonalup");
                if(!Utility.IsNullOrEmpty(item.Value))
                {
                	DiagonalUp = new BorderLine(item.Value);
                }
            }
            if(styles.ContainsKey("border-diagonaldown"))
            {
            	item = styles.get("border-diagonaldown");
                if(!Utility.IsNullOrEmpty(item.Value))
                {
                	DiagonalDown = new BorderLine(item.Value);
                }
            }
        
            styles.Clear();
            styles = null;
        }
        catch (Exception ex)
        { }
    }
    
    /**
     * 是否border为none
     */
    public static boolean IsNoneStyle(String style)
    {
        // Returns true only when some pair is exactly "border:none" after trimming and
        // lower-casing; per-edge entries such as "border-left:none" do not count, and null or
        // empty text gives false.
        if(Utility.IsNullOrEmpty(style))
        	return false;
        String[] rows = style.split(";");
        for(int i=0;i<rows.length;i++)
        {
            String[] cols = rows[i].split(":");
            if(cols.length == 2)
            {
            	if("border".equals(cols[0].trim().toLowerCase()) && 
            			"none".equals(cols[1].trim().toLowerCase()))
            		return true;
            }
        }
        return false;
    }
    
    /**
     * Writes non-null edges in the fixed order left, top, right, bottom, diagonalup, diagonaldown
     * as "name:value;", the names the string constructor reads; each value comes from
     * BorderLine.ToString.
     */
    public String ToString()
    {
        StringBuffer sbStyle = new StringBuffer();
        if(Left != null)
        	sbStyle.append("border-left:" + Left.ToString() + ";");
        if(Top != null)
        	sbStyle.append("border-top:" + Top.ToString() + ";");
        if(Right != null)
        	sbStyle.append("border-right:" + Right.ToString() + ";");
        if(Bottom != null)
        	sbStyle.append("border-bottom:" + Bottom.ToString() + ";");
        if(DiagonalUp != null)
        	sbStyle.append("border-diagonalup:" + DiagonalUp.ToString() + ";");
        if(DiagonalDown != null)
        	sbStyle.append("border-diagonaldown:" + DiagonalDown.ToString() + ";");

        return sbStyle.toString();
    }

    
    /**
     * Copies each non-null edge through BorderLine.Clone; the index is not carried over, so the
     * clone reports 0 until a list assigns one.
     */
    public BorderStyle Clone()
    {
        BorderStyle clone = new BorderStyle();
        if(this.Left != null)
        	clone.Left = this.Left.Clone();
        if(this.Top != null)
        	clone.Top = this.Top.Clone();
        if(this.Right != null)
        	clone.Right = this.Right.Clone();
        if(this.Right != null)
        	clone.Right = this.Right.Clone();
        if(this.Bottom != null)
        	clone.Bottom = this.Bottom.Clone();
        if(this.DiagonalDown != null)
        	clone.DiagonalDown = this.DiagonalDown.Clone();
        if(this.DiagonalUp != null)
        	clone.DiagonalUp = this.DiagonalUp.Clone();
                
        return clone;
    }
    

    /**
     * Emits one border element; the diagonalUp and diagonalDown flags mark which directions are
     * set, while the single diagonal child below carries the line.
     */
    public void Write(ExcelWriter writer) throws IOException
	{
    	writer.write("<border");

    	if(this.DiagonalUp != null)
    	{
	    	writer.write(" diagonalUp=\"1\"");    		
    	}

    	if(this.DiagonalDown != null)
    	{
	    	writer.write(" diagonalDown=\"1\"");    		
    	}

    	// Child order is left, right, top, bottom, diagonal, which differs from the field order
    	// used by ToString and the key.
    	writer.write(">");

    	// A null edge becomes an empty element; a set edge gets its style text and either an rgb
    	// color from Color.toString() or auto="1" when the color is null or empty.
    	if(this.Left == null)
    	{
    		writer.write("<left/>");
    	}
    	else
    	{
    		writer.write("<left style=\"" + this.Left.getLineStyleText() + "\">");

        	if(this.Left.Color != null && !this.Left.Color.IsEmpty())
        	{
               	writer.write("<color rgb=\"" + this.Left.Color.toString() + "\"/>");    		        		
        	}
        	else
        	{
               	writer.write("<color auto=\"1\"/>");    		        		
        	}

    		writer.write("</left>");
    	}

    	if(this.Right == null)
    	{
    		writer.write("<right/>");
    	}
    	else
    	{
    		writer.write("<right style=\"" + this.Right.getLineStyleText() + "\">");

        	if(this.Right.Color != null && !this.Right.Color.IsEmpty())
        	{
               	writer.write("<color rgb=\"" + this.Right.Color.toString() + "\"/>");    		        		
        	}
        	else
        	{
               	writer.write("<color auto=\"1\"/>");    		        		
        	}

    		writer.write("</right>");
    	}

    	if(this.Top == null)
    	{
    		writer.write("<top/>");
    	}
    	else
    	{
    		writer.write("<top style=\"" + this.Top.getLineStyleText() + "\">");

        	if(this.Top.Color != null && !this.Top.Color.IsEmpty())
        	{
               	writer.write("<color rgb=\"" + this.Top.Color.toString() + "\"/>");    		        		
        	}
        	else
        	{
               	writer.write("<color auto=\"1\"/>");    		        		
        	}

    		writer.write("</top>");
    	}

    	if(this.Bottom == null)
    	{
    		writer.write("<bottom/>");
    	}
    	else
    	{
    		writer.write("<bottom style=\"" + this.Bottom.getLineStyleText() + "\">");

        	if(this.Bottom.Color != null && !this.Bottom.Color.IsEmpty())
        	{
               	writer.write("<color rgb=\"" + this.Bottom.Color.toString() + "\"/>");    		        		
        	}
        	else
        	{
               	writer.write("<color auto=\"1\"/>");    		        		
        	}

    		writer.write("</bottom>");
    	}

    	// Only one diagonal element is written, so when both diagonals are set the DiagonalUp line
    	// supplies its style and color while both flags stay on.
    	if(this.DiagonalUp == null && this.DiagonalDown == null)
    	{
    		writer.write("<diagonal/>");
    	}
    	else if(this.DiagonalUp != null)
    	{
    		writer.write("<diagonal style=\"" + this.DiagonalUp.getLineStyleText() + "\">");

        	if(this.DiagonalUp.Color != null && !this.DiagonalUp.Color.IsEmpty())
        	{
               	writer.write("<color rgb=\"" + this.DiagonalUp.Color.toString() + "\"/>");    		        		
        	}
        	else
        	{
               	writer.write("<color auto=\"1\"/>");    		        		
        	}

    		writer.write("</diagonal>");
    	}
    	else if(this.DiagonalDown != null)
    	{
    		writer.write("<diagonal style=\"" + this.DiagonalDown.getLineStyleText() + "\">");

        	if(this.DiagonalDown.Color != null && !this.DiagonalDown.Color.IsEmpty())
        	{
               	writer.write("<color rgb=\"" + this.DiagonalDown.Color.toString() + "\"/>");    		        		
        	}
        	else
        	{
               	writer.write("<color auto=\"1\"/>");    		        		
        	}

    		writer.write("</diagonal>");
    	}

    	writer.write("</border>");
	}
	
	/**
	 * Position of this border in the owning BorderStyleList, assigned by its Create; zero until
	 * then.
	 */
	private int mIndex;

    /**
     * 设置Border的序号
     * @param value 序号
     */
    public void setIndex(int value)
    {
    	this.mIndex = value;
    }
    
    /**
     * 获取Border的序号
     * @return 序号
     */
    public int getIndex()
    {
    	return(this.mIndex);
    }
    
    /**
     * 渲染Key的一部分
     */
    public String getKey()
    {
    	// Six-edge key used by BorderStyleList to find an existing equal border.
    	StringBuffer sb = new StringBuffer();
    	
    	buildKey(sb);
    	
    	return(sb.toString());
    }

    /**
     *同上
     */
    public void buildKey(StringBuffer sb)
    {
    	// Appends the edges in the order left, top, right, bottom, diagonal up, diagonal down. A
    	// null edge adds a single "/", so a missing edge differs from a None line with no color,
    	// which adds "//". An all-null border yields "//////".
    	if(Left != null)
    	{
    		Left.buildKey(sb);
    	}
    	else
    	{
    		sb.append("/");
    	}
    	
    	if(Top != null)
    	{
    		Top.buildKey(sb);
    	}
    	else
    	{
    		sb.append("/");
    	}
    	
    	if(Right != null)
    	{
            Right.buildKey(sb);
    	}
    	else
    	{
    		sb.append("/");
    	}
    	
    	if(Bottom != null)
    	{
            Bottom.buildKey(sb);
    	}
    	else
    	{
    		sb.append("/");
    	}
    	
    	if(DiagonalUp != null)
    	{
    		 DiagonalUp.buildKey(sb);
    	}
    	else
    	{
    		sb.append("/");
    	}
    	
    	if(DiagonalDown != null)
    	{
       		DiagonalDown.buildKey(sb);
    	}
    	else
    	{
    		sb.append("/");
    	}
    }
	
	/**
	 * Disposes each edge and nulls the field, so afterwards the border writes and keys as if
	 * empty.
	 */
	public void Dispose()
	{
		if(Left != null)
		{
			Left.Dispose();
			Left = null;
		}
		if(Top != null)
		{
			Top.Dispose();
			Top = null;
		}
		if(Right != null)
		{
			Right.Dispose();
			Right = null;
		}
		if(Bottom != null)
		{
			Bottom.Dispose();
			Bottom = null;
		}
		if(DiagonalUp != null)
		{
			DiagonalUp.Dispose();
			DiagonalUp = null;
		}
		if(DiagonalDown != null)
		{
			DiagonalDown.Dispose();
			DiagonalDown = null;
		}
	}
}
