/*
 * Describes a cell background as a pattern type (none, gray or solid) and an optional Color. It is
 * parsed from style text and rendered for xlsx, HTML and JSON, and for xls through CellStyle.
 * getKey feeds CellStyle's deduplication key, the index is what CellStyle.Write emits as fillId,
 * and Write emits the matching fill element.
 */
package com.gallarel.Excel.Style;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Writer.ExcelWriter;

import java.io.IOException;

public class FillStyle {
	public enum enPatternType{
		None,
		Gray,
		Solid,
	}
	
	private enPatternType mPatternType;
	private Color mColor;
	
	public FillStyle() {
		mPatternType = enPatternType.None;
	}
	
	public FillStyle(enPatternType pPatternType, Color pFillColor){
		mPatternType = pPatternType;
		mColor = pFillColor;
	}
	
	/**
	 * Text containing "rgba" is read whole as a solid color, because splitting on commas would
	 * break the color apart. Otherwise each comma-separated token is checked in turn: "none" or
	 * "gray" sets that pattern and stops, "solid" sets Solid, and anything else is read as a
	 * color. For example, "solid,#FF0000" gives Solid with "FFFF0000". Null or empty text gives
	 * None.
	 */
	public FillStyle(String pStyleText){
		try{
			if(!Utility.IsNullOrEmpty(pStyleText)){
				if(pStyleText.toLowerCase().indexOf("rgba") >= 0){
					mPatternType = enPatternType.Solid;
					mColor = new Color(pStyleText);
				}else{
					String[] cols = pStyleText.split(",");
					for(int i=0;i < cols.length;i++){
						String temp = cols[i].toLowerCase().trim();
						if("none".equals(temp)){
							mPatternType = enPatternType.None;
							break;
						}
						if("gray".equals(temp)){
							mPatternType = enPatternType.Gray;
							break;
						}
						if("solid".equals(temp)){
							mPatternType = enPatternType.Solid;
						}else {
							mPatternType = enPatternType.Solid;
							mColor =new Color(temp);
						}
					}
				}
			}else{
				mPatternType = enPatternType.None;
			}
		}catch(Exception ex){
			
		}
	}
	
	 /**
	  * The result can be read back by the string constructor; for example, a solid red fill yields
	  * "solid,#FFFF0000".
	  */
	 public String ToString()
     {
         switch (mPatternType)
         {
             case None: return "";
             case Gray: return "gray";
             case Solid: return mColor==null || mColor.IsEmpty() ? "solid" : "solid," + mColor.ToString();
         }

         return "";
     }
	 
	 /**
	  * The copy shares the same Color instance.
	  */
	 public FillStyle Clone(){
		 return new FillStyle(mPatternType, mColor);
	 }
	 
	 public String getHtmlStyleText()
     {
         switch (mPatternType)
         {
             case None:
                 return "";
             case Gray:
                 return "";
             case Solid:
                 // HTML gets six hex digits with the alpha dropped, and a gray pattern has no HTML
                 // color.
                 return mColor!=null && !mColor.IsEmpty() ? "#" + mColor.toHex6String() : "";
         }
         return "";
     }
	 
	 public String getJsonStyleText()
     {
         switch (mPatternType)
         {
             case None:
                 return "";
             case Gray:
                 return "";
             case Solid:
                 // JSON keeps the alpha, as "#AARRGGBB".
                 return mColor!=null && !mColor.IsEmpty() ? mColor.ToString(): "";
         }
         return "";
     }
	 
	 public FillStyle(enPatternType pPatternType){
		 mPatternType = pPatternType;
	 }
	 
	 public FillStyle(Color pForegroundColor){
		 mColor = pForegroundColor;
		 mPatternType = enPatternType.Solid;
	 }
	 
	 /**
	  * Yields "None", "Gray" or, for example, "Solid;FFFF0000". The color segment is added
	  * whenever a Color object exists, even an empty one.
	  */
	 public String getKey()
     {
         String result = "";
         result += mPatternType.name();
         if (mColor != null) result += ";" + mColor.toString();
         return result;

     }
	 public Color getColor(){
		 return mColor;
	 }
	 
	 private int mIndex;
	 public void setIndex(int value){
		mIndex = value; 
	 }
	 
	 public int getIndex(){
		 return mIndex;
	 }
	 
	 public enPatternType getPatternType(){
		 return mPatternType;
	 }
	 
	 /**
	  * CellStyle.Write refers to a fill only by getIndex, so that index must match this fill's
	  * position among the written fills.
	  */
	 public void Write(ExcelWriter pWriter)
     throws IOException          
          {
              pWriter.write("<fill>");
              switch (mPatternType)
              {
                  case None:
                      pWriter.write("<patternFill patternType=\"none\"/>");
                      break;
                  case Gray:
                      pWriter.write("<patternFill patternType=\"gray125\"/>");
                      break;
                  case Solid:
                      // A solid fill with no color is written as no fill, as the HTML, HML and xls
                      // outputs treat it; a solid pattern without fgColor would show black.
                      if (mColor == null || mColor.IsEmpty()) {
                          pWriter.write("<patternFill patternType=\"none\"/>");
                          break;
                      }
                      pWriter.write("<patternFill patternType=\"solid\">");
                      pWriter.write("<fgColor rgb=\"" + mColor.toString() + "\"/>");
                      pWriter.write("<bgColor indexed=\"64\"/>");
                      pWriter.write("</patternFill>");
                      break;
              }
              pWriter.write("</fill>");

          }

     public void Dispose()
     {
         mColor = null;
     }

}
