/*
 * Describes one spreadsheet cell style: optional font, border, fill and number-format parts, plus
 * horizontal, vertical and wrap settings. It renders that style to several outputs. getKey builds
 * a string identity that CellStyleList uses to deduplicate styles and to assign the index kept by
 * setIndex. Write then emits an xlsx xf entry that refers to each part by its own index,
 * getCSSText and getJsonText give the HTML and JSON renderings, and FillXlsCellStyle copies the
 * settings onto an Apache POI HSSF style for the binary xls format.
 */
package com.gallarel.Excel.Style;

import com.google.gson.JsonObject;
import com.gallarel.Data.Utility;
import com.gallarel.Excel.WorkBook;
import com.gallarel.Excel.Writer.ExcelWriter;

import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;

public class CellStyle {
	/**
	 * getCSSText, getJsonText, Write and FillXlsCellStyle each switch over this enum and
	 * enVertical with no default branch, so a new constant would be skipped silently until every
	 * switch gets a case for it.
	 */
	public enum enHorizontal {
		Left,
		Center,
		Right,
	}
	
	public enum enVertical {
		Top,
		Center,
		Bottom
	}
	
	public enum enWrapText{
		Wrap,
		UnWrap
	}
	
	/**
	 * Each of the four part fields may be null; the renderers then leave that part out, or Write
	 * references it as index 0.
	 */
	public FormatStyle Format;
	
	public BorderStyle Border;
	
	public FillStyle Fill;
	
	public FontStyle Font;
	
	/**
	 * Horizontal and Vertical must be non-null before getKey or any renderer runs, since each of
	 * them calls name() on these fields or switches on them.
	 */
	public enHorizontal Horizontal;
	
	public enVertical Vertical;
	
	public CellStyle.enWrapText WrapText;
	
	/**
	 * The default style is left-aligned, vertically centered and wrapped, with no parts.
	 * CellStyleList creates one of these as its entry at index 0.
	 */
	public CellStyle() {
		Horizontal = enHorizontal.Left;
		Vertical = enVertical.Center;
		WrapText = enWrapText.Wrap;
	}
	
	public CellStyle(String styleText) {
		
	}
		
	/**
	 * Each string part is parsed by its style class only when it is non-empty; otherwise that part
	 * stays null. WrapText is not assigned here and stays null, which getKey writes as an empty
	 * last segment.
	 */
	public CellStyle(String pFont, String pBorder, String pFill, String pFormat, 
			enHorizontal pHorizontal, enVertical pVertical) {
		if(!Utility.IsNullOrEmpty(pFont)) {
			Font = new FontStyle(pFont);
		}
		if(!Utility.IsNullOrEmpty(pBorder)) {
			Border = new BorderStyle(pBorder);
		}
		if(!Utility.IsNullOrEmpty(pFill)) {
			Fill = new FillStyle(pFill);
		}
		if(!Utility.IsNullOrEmpty(pFormat)) {
			Format = new FormatStyle(pFormat);
		}
		Horizontal = pHorizontal;
		Vertical = pVertical;
	}
	
	public CellStyle(String pFont, String pBorder, String pFill, String pFormat, 
			enHorizontal pHorizontal, enVertical pVertical,enWrapText pWrapText) {
		if(!Utility.IsNullOrEmpty(pFont)) {
			Font = new FontStyle(pFont);
		}
		if(!Utility.IsNullOrEmpty(pBorder)) {
			Border = new BorderStyle(pBorder);
		}
		if(!Utility.IsNullOrEmpty(pFill)) {
			Fill = new FillStyle(pFill);
		}
		if(!Utility.IsNullOrEmpty(pFormat)) {
			Format = new FormatStyle(pFormat);
		}
		Horizontal = pHorizontal;
		Vertical = pVertical;
		WrapText = pWrapText;
	}
	
	/**
	 * Stores the part objects as given, without cloning, so later edits to them show through in
	 * this style. WrapText stays null.
	 */
	public CellStyle(FontStyle pFont, BorderStyle pBorder, FillStyle pFill, FormatStyle pFormat,
			enHorizontal pHorizontal, enVertical pVertical) {
		Font = pFont;
		Border = pBorder;
		Fill = pFill;
		Format = pFormat;
		Horizontal = pHorizontal;
		Vertical = pVertical;
	}
	
	/**
	 * Replaces only the sides passed as non-null, so a side passed as null keeps its current line.
	 * The diagonal lines are never touched.
	 */
	public void MergeBorder(BorderLine pLeft, BorderLine pTop, BorderLine pRight, BorderLine pBottom) {
		if(Border == null) {
			Border = new BorderStyle();
		}
		if(pLeft != null) {
			Border.Left = pLeft;
		}
		if(pTop != null) {
			Border.Top = pTop;
		}
		if(pRight != null) {
			Border.Right = pRight;
		}
		if(pBottom != null) {
			Border.Bottom = pBottom;
		}
	}
	
	/**
	 * Copies the parts through their own Clone methods. mIndex is not copied, so the clone reports
	 * index 0 until CellStyleList.Create stores it.
	 */
	public CellStyle Clone() {
		CellStyle clone = new CellStyle();
		if(Format != null) {
			clone.Format = Format.Clone();
		}
		if(Border != null) {
			clone.Border = Border.Clone();
		}
		if(Fill != null) {
			clone.Fill = Fill.Clone();
		}
		if(Font != null) {
			clone.Font = Font.Clone();
		}
		clone.Horizontal = Horizontal;
		clone.Vertical = Vertical;
		clone.WrapText = WrapText;
		
		return clone;
	}
	
	/**
	 * Holds the position in the owning CellStyleList. Write treats 0 as the default entry, and
	 * getHtmlClassName builds its name from this value.
	 */
	private int mIndex;
	public void setIndex(int value){
		mIndex = value;
	}
	
	public int getIndex(){
		return mIndex;
	}
	
	 /**
	  * Joins the alignment names, then the font, border, fill, format and wrap segments, using
	  * slashes; a segment is left empty when its part is null. For the default style this gives
	  * "/Left/Center/////Wrap". CellStyleList.Create treats equal keys as the same style, so any
	  * field that changes output has to appear in this key.
	  */
	 public String getKey()
     {
         StringBuffer sb = new StringBuffer();
         sb.append("/" + Horizontal.name());
         sb.append("/" + Vertical.name());
         sb.append("/");
         if (Font != null) Font.buildKey(sb);
         sb.append("/");
         if (Border != null) Border.buildKey(sb);
         sb.append("/");
         if (Fill != null) sb.append(Fill.getKey());
         sb.append("/");
         if (Format != null) Format.buildKey(sb);
         sb.append("/");
         if (WrapText != null) sb.append(WrapText.name());
         return sb.toString();

     }
	 
	 /**
	  * For index 3 this gives "WBCSS_3", so call it only after the style has its final index.
	  */
	 public String getHtmlClassName()
     {
         return "WBCSS_" + getIndex();
     }

	 public String getHtmlClassDefinition(WorkBook pWorkBook)
         {
             StringBuffer sbText = new StringBuffer();
             sbText.append("\t." + getHtmlClassName() + "{");
             sbText.append(getCSSText(pWorkBook));
             sbText.append("}");
             return sbText.toString();

         }
	 
	 /**
	  * Concatenates CSS declarations without spaces: the border sides, the fill color, text-align
	  * and vertical-align, then the font's text. Diagonal borders, the number format and wrapping
	  * are not rendered. A gray fill yields an empty color, so it adds no background.
	  */
	 public String getCSSText(WorkBook pWorkBook)
     {
         StringBuffer sbText = new StringBuffer();
         String tmp;
         if (Border != null)
         {
             if (Border.Left != null) sbText.append("border-left:" + Border.Left.getHtmlStyleText() + ";");
             if (Border.Top != null) sbText.append("border-top:" + Border.Top.getHtmlStyleText() + ";");
             if (Border.Right != null) sbText.append("border-right:" + Border.Right.getHtmlStyleText() + ";");
             if (Border.Bottom != null) sbText.append("border-bottom:" + Border.Bottom.getHtmlStyleText() + ";");
         }
         if (Fill != null)
         {
             tmp = Fill.getHtmlStyleText();
             if (!Utility.IsNullOrEmpty(tmp)) sbText.append("background-color:" + tmp + ";");
         }

         switch (Horizontal)
         {
             case Left: sbText.append("text-align:left;"); break;
             case Center: sbText.append("text-align:center;"); break;
             case Right: sbText.append("text-align:right;"); break;
         }

         // Center becomes the CSS word "middle" here, whereas Write uses "center".
         switch (Vertical)
         {
             case Top: sbText.append("vertical-align:top;"); break;
             case Center: sbText.append("vertical-align:middle;"); break;
             case Bottom: sbText.append("vertical-align:bottom;"); break;
         }

         if (Font != null) sbText.append(Font.getHtmlStyleText(pWorkBook));

         
         return sbText.toString();

     }
	 
	 /**
	  * Uses the CSS property names as keys but BorderLine.ToString values. It also covers both
	  * diagonals and the number format, and it nests the font as an object. The fill color here
	  * keeps its alpha as "#AARRGGBB".
	  */
	 public String getJsonText(WorkBook pWorkBook){
		 JsonObject jObject = new JsonObject();
		 String tmp;
         if(Border != null){
        	 if(Border.Left!= null){
        		 jObject.addProperty("border-left", Border.Left.ToString());
        	 }
        	 if(Border.Top!= null){
        		 jObject.addProperty("border-top", Border.Top.ToString());
        	 }
        	 if(Border.Right!= null){
        		 jObject.addProperty("border-right", Border.Right.ToString());
        	 }
        	 if(Border.Bottom!= null){
        		 jObject.addProperty("border-bottom", Border.Bottom.ToString());
        	 }
        	 if(Border.DiagonalUp!=null){
        		 jObject.addProperty("border-diagonalup", Border.DiagonalUp.ToString());
        	 }
        	 if(Border.DiagonalDown!=null){
        		 jObject.addProperty("border-diagonaldown", Border.DiagonalDown.ToString());
        	 }
         }
         
         if (Fill != null)
         {
             tmp = Fill.getJsonStyleText();
             if (!Utility.IsNullOrEmpty(tmp)) jObject.addProperty("background-color", tmp);
         }

         switch (Horizontal)
         {
             case Left: jObject.addProperty("text-align", "left"); break;
             case Center: jObject.addProperty("text-align", "center"); break;
             case Right: jObject.addProperty("text-align", "right"); break;
         }

         switch (Vertical)
         {
             case Top:  jObject.addProperty("vertical-align", "top"); break;
             case Center: jObject.addProperty("vertical-align", "middle"); break;
             case Bottom: jObject.addProperty("vertical-align", "bottom"); break;
         }

         if (Font != null) jObject.add("font-style", Font.getJsonObject(pWorkBook));
         if(Format!=null&&!Utility.IsNullOrEmpty(Format.getExcelFormat())){
             jObject.addProperty("Format", Format.getExcelFormat());
         }

         
         return jObject.toString();
	 }
	 /**
	  * Matches case-insensitively after trimming. Null or unknown text falls back to Left, so "
	  * CENTER " gives Center and "middle" gives Left.
	  */
	 public static enHorizontal getHorizontal(String pHorizontal)
     {
         if (pHorizontal == null) return enHorizontal.Left;
         pHorizontal = pHorizontal.trim().toLowerCase();
         if ("left".equals(pHorizontal)) return enHorizontal.Left;
         if ("center".equals(pHorizontal)) return enHorizontal.Center;
         if ("right".equals(pHorizontal)) return enHorizontal.Right;
         return enHorizontal.Left;
     }

     /**
      * Parses the same way as getHorizontal but defaults to Center.
      */
     public static enVertical getVertical(String pVertical)
     {
         if (pVertical==null) return enVertical.Center;
         pVertical = pVertical.trim().toLowerCase();
         if ("top".equals(pVertical)) return enVertical.Top;
         if ("center".equals(pVertical)) return enVertical.Center;
         if ("bottom".equals(pVertical)) return enVertical.Bottom;
         return enVertical.Center;
     }
     
     /**
      * Writes one xf element. Each part is referenced by its index, and 0 is written when the part
      * is null. The matching apply attribute appears only when that index is above 0.
      */
     public void Write(ExcelWriter pWriter) throws IOException
     {
         // index 0 is the default style entry
         if (mIndex == 0)
         {
             // The fields are ignored here, so the first xf is always this fixed all-zero
             // reference.
             pWriter.write("<xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\" xfId=\"0\"/>");
             return ;
         }

         pWriter.write("<xf");
         if (Format == null)
         {
             pWriter.write(" numFmtId=\"0\" ");
         }
         else
         {
             // The number format id is offset by 176, so Format index 3 is written as "179". Index
             // 0 gives 176 but sets no applyNumberFormat.
             pWriter.write(" numFmtId=\"" + (Format.getIndex() + 176) + "\" ");
             if (Format.getIndex() > 0)
                 pWriter.write(" applyNumberFormat=\"1\" ");
         }

         if (Font == null)
         {
             pWriter.write(" fontId=\"0\" ");
         }
         else
         {
             pWriter.write(" fontId=\"" + Font.getIndex() + "\" ");
             if (Font.getIndex() > 0)
                 pWriter.write(" applyFont=\"1\" ");
         }

         if (Fill == null)
         {
             pWriter.write(" fillId=\"0\" ");
         }
         else
         {
             pWriter.write(" fillId=\"" + Fill.getIndex() + "\" ");
             if (Fill.getIndex() > 0)
                 pWriter.write(" applyFill=\"1\" ");
         }

         if (Border == null)
         {
             pWriter.write(" borderId=\"0\" ");
         }
         else
         {
             pWriter.write(" borderId=\"" + Border.getIndex() + "\" ");
             if (Border.getIndex() > 0)
                 pWriter.write(" applyBorder=\"1\" ");
         }

         // Left plus Bottom without wrapping matches the spreadsheet default alignment, so the
         // element is self-closed with no alignment child; anything else needs applyAlignment and
         // an alignment element, which also carries the wrap flag.
         if (Horizontal == enHorizontal.Left && Vertical == enVertical.Bottom && WrapText != enWrapText.UnWrap)
         {
             pWriter.write(" />");
         }
         else
         {
             pWriter.write(" applyAlignment=\"1\" >");
             pWriter.write("<alignment");

             switch (Horizontal)
             {
                 case Left: pWriter.write(" horizontal=\"left\" "); break;
                 case Center: pWriter.write(" horizontal=\"center\" "); break;
                 case Right: pWriter.write(" horizontal=\"right\" "); break;
             }

             switch (Vertical)
             {
                 case Top: pWriter.write(" vertical=\"top\" "); break;
                 case Center: pWriter.write(" vertical=\"center\" "); break;
                 case Bottom: pWriter.write(" vertical=\"bottom\" "); break;
             }

             if(WrapText == enWrapText.UnWrap)
             {
            	 pWriter.write(" wrapText=\"1\" ");
             }else
             {
            	 pWriter.write(" wrapText=\"0\" ");
            	 
             }
             pWriter.write(" /></xf>");
         }

     }
     
 
     
     /**
      * Copies alignment, fill color, number format and the four border sides onto an existing POI
      * HSSF style. The font and diagonals are not applied, and a null part leaves the HSSF style's
      * current value unchanged.
      */
     public void FillXlsCellStyle(HSSFWorkbook pWorkBook, HSSFColorPallette pPallette, HSSFCellStyle pHssfCellStyle)
     {
         switch (Horizontal)
         {
             case Left: pHssfCellStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT); break;
             case Center: pHssfCellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER); break;
             case Right: pHssfCellStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT); break;
         }

         switch (Vertical)
         {
             case Top: pHssfCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP); break;
             case Center: pHssfCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER); break;
             case Bottom: pHssfCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_BOTTOM); break;
         }

         // A fill is applied only when it has a non-empty color, and its pattern type is not
         // consulted. The same palette color goes into both foreground and background under a
         // solid pattern, with white's index passed as the lookup default.
         if (Fill != null)
         {
             Color color = Fill.getColor();
             if (color != null && !color.IsEmpty())
             {
            	
            	 pHssfCellStyle.setFillForegroundColor(pPallette.getColor(color, HSSFColor.WHITE.index));
                 pHssfCellStyle.setFillBackgroundColor(pPallette.getColor(color, HSSFColor.WHITE.index));
                 pHssfCellStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
             }
         }

         if (Format != null)
         {
             // POI's getFormat returns the index of this format string and registers the string in
             // the workbook when it is new.
             HSSFDataFormat dataFmt = pWorkBook.createDataFormat();
             pHssfCellStyle.setDataFormat(dataFmt.getFormat(Format.getExcelFormat()));
         }

         // Each side sets its line style first, and sets a color only when that side's Color is
         // non-empty, with black's index as the palette default.
         if (Border != null && Border.Left != null)
         {
             pHssfCellStyle.setBorderLeft(Border.Left.getHSSFCellLineStyle());
             if (Border.Left.Color != null && !Border.Left.Color.IsEmpty())
             {
                 pHssfCellStyle.setLeftBorderColor(pPallette.getColor(Border.Left.Color, HSSFColor.BLACK.index));
             }
         }

         if (Border != null && Border.Top != null)
         {
             pHssfCellStyle.setBorderTop(Border.Top.getHSSFCellLineStyle());
             if (Border.Top.Color !=null && !Border.Top.Color.IsEmpty())
             {
                 pHssfCellStyle.setTopBorderColor(pPallette.getColor(Border.Top.Color, HSSFColor.BLACK.index));
             }
         }

         if (Border != null && Border.Right != null)
         {
             pHssfCellStyle.setBorderRight(Border.Right.getHSSFCellLineStyle());
             if (Border.Right.Color != null && !Border.Right.Color.IsEmpty())
             {
                 pHssfCellStyle.setRightBorderColor(pPallette.getColor(Border.Right.Color, HSSFColor.BLACK.index));
             }
         }
         if (Border != null && Border.Bottom != null)
         {
             pHssfCellStyle.setBorderBottom(Border.Bottom.getHSSFCellLineStyle());
             if (Border.Bottom.Color != null && !Border.Bottom.Color.IsEmpty())
             {
            	 
                 pHssfCellStyle.setBottomBorderColor(pPallette.getColor(Border.Bottom.Color, HSSFColor.BLACK.index));
             }
         }
 
     }
     /**
      * Format is left in place.
      */
     public void Dispose()
     {
         if (Border != null) { Border.Dispose(); Border = null; }
         if (Fill != null) { Fill.Dispose(); Fill = null; }
         if (Font != null) { Font.Dispose(); Font = null; }
     }
}
