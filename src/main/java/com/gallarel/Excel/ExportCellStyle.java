/*
 * Holds the export style of one cell, built from either of two JSON shapes. The first constructor
 * reads camel-case keys with numeric alignment, and the second reads CSS-like hyphenated keys with
 * an optional nested font-style object. Both fold font settings into FontStyle_2 as "name:value;"
 * pairs and keep borders as a text string. getMaskFormatString then applies MaskText to a cell
 * value at output time.
 */
package com.gallarel.Excel;

import com.google.gson.JsonObject;
import com.gallarel.Data.Utility;
import com.gallarel.Excel.Style.CellStyle;
import com.gallarel.Excel.Style.Color;
import com.gallarel.Excel.Style.FontStyle;
import com.gallarel.collection.KeyValueItem;

public class ExportCellStyle extends KeyValueItem {
    public ExportCellStyle(){

    }

    /**
     * borderColor is used only when the JSON gives no Border. A missing FontSize becomes 0 here,
     * not the field default of 11, and no font size is then written.
     */
    public ExportCellStyle(JsonObject jObject, String borderColor){
        // Key and Value both take the style key, so the item can be looked up by either.
        Key = Value = Utility.JsonToString(jObject.get("Key"), "");
        BackgroundColor = Utility.JsonToString(jObject.get("BackgroundColor"), "");
        Color color = new Color(BackgroundColor);
        // A color whose alpha is zero is treated as no color and cleared to empty.
        if (color.Alpah == 0) BackgroundColor = "";
        FontSize = Utility.JsonToInteger(jObject.get("FontSize"), 0);
        FontFamily = Utility.JsonToString(jObject.get("FontFamily"),"");
        // The codes are 0 for left, 1 for right and 2 for center. Any other value also falls back
        // to left.
        int intValue = Utility.JsonToInteger(jObject.get("TextAlign"),0);
        if (intValue == 0){
            HorizontalAlign = CellStyle.enHorizontal.Left;
        }else if (intValue == 1) {
            HorizontalAlign = CellStyle.enHorizontal.Right;
        }else if (intValue == 2) {
            HorizontalAlign = CellStyle.enHorizontal.Center;
        }else {
            HorizontalAlign = CellStyle.enHorizontal.Left;
        }

        Format = Utility.JsonToString(jObject.get("Format"),"");
        MaskText = Utility.JsonToString(jObject.get("MaskText"),"");
        Border = Utility.JsonToString(jObject.get("Border"),"");
        FontColor = Utility.JsonToString(jObject.get("FontColor"),"");
        color = new Color(FontColor);
        if (color.Alpah == 0) FontColor = "";

        VerticalAlign = CellStyle.enVertical.Center;

        FontStyle_2 = "";
        if (!Utility.IsNullOrEmpty(FontFamily)){
            FontStyle_2 += "font-family:" + FontFamily + ";";
        }

        if (!Utility.IsNullOrEmpty(FontColor)){
            FontStyle_2 += "font-color:" + FontColor + ";";
        }

        if (FontSize > 0){
            // FontSize is read in pixels and written in points; the raw pixel value stays in
            // FontSize.
            FontStyle_2 += "font-size:" + FontStyle.ConvertPixelToPoint(FontSize) + ";";
        }

        // With no border given, a default such as "border:Thin,#999;" is built from the supplied
        // color.
        if (Utility.IsNullOrEmpty(Border) && !Utility.IsNullOrEmpty(borderColor)){
            Border = "border:Thin," + borderColor + ";";
        }
    }

    /**
     * This shape never sets FontSize, FontFamily, FontColor or MaskText, so they keep their field
     * defaults, and the font settings live only in FontStyle_2.
     */
    public ExportCellStyle(JsonObject jObject){
        Key = Value = Utility.JsonToString(jObject.get("Key"), "");
        // All six sides are always written even when absent, e.g.
        // "border-left:;border-top:thin;...", so readers of Border must accept empty values.
        Border = "border-left:" + Utility.JsonToString(jObject.get("border-left"), "")
                + ";border-top:" + Utility.JsonToString(jObject.get("border-top"), "")
                + ";border-right:" + Utility.JsonToString(jObject.get("border-right"), "")
                + ";border-bottom:" + Utility.JsonToString(jObject.get("border-bottom"), "")
                + ";border-diagonalup:" + Utility.JsonToString(jObject.get("border-diagonalup"), "")
                + ";border-diagonaldown:" + Utility.JsonToString(jObject.get("border-diagonaldown"), "")
                + ";";

        BackgroundColor = Utility.JsonToString(jObject.get("background-color"), "");

        // The comparison ignores case and spaces. A missing key means left, and an unknown word
        // leaves the field at Left.
        String tmp = Utility.JsonToString(jObject.get("text-align"), "left").toLowerCase().trim();
        if ("left".equals(tmp)){
            HorizontalAlign = CellStyle.enHorizontal.Left;
        }else if ("center".equals(tmp)) {
            HorizontalAlign = CellStyle.enHorizontal.Center;
        }else if ("right".equals(tmp)) {
            HorizontalAlign = CellStyle.enHorizontal.Right;
        }

        // A missing key means top, not the field default Center. "middle" maps to Center, and an
        // unknown word leaves Center.
        tmp = Utility.JsonToString(jObject.get("vertical-align"), "top").toLowerCase().trim();
        if ("top".equals(tmp)){
            VerticalAlign = CellStyle.enVertical.Top;
        }else if ("middle".equals(tmp)) {
            VerticalAlign = CellStyle.enVertical.Center;
        }else if ("bottom".equals(tmp)) {
            VerticalAlign = CellStyle.enVertical.Bottom;
        }

        Format = Utility.JsonToString(jObject.get("Format"),"");
        if (jObject.has("font-style")){
            // From here jObject is the nested font object, so all later keys are read from it.
            jObject = jObject.get("font-style").getAsJsonObject();

            FontStyle_2 = "";

            tmp = Utility.JsonToString(jObject.get("font-weight"),"");
            if (!Utility.IsNullOrEmpty(tmp)){
                FontStyle_2 += "font-weight:" + tmp + ";";
            }

            // Style and decoration are joined with a comma and skipped only when both are empty,
            // so "italic," or ",underline" is still written.
            tmp = Utility.JsonToString(jObject.get("font-style"),"")
                    + "," + Utility.JsonToString(jObject.get("text-decoration"),"");
            if (!Utility.IsNullOrEmpty(tmp) && !",".equals(tmp)){
                FontStyle_2 += "font-style:" + tmp + ";";
            }

            tmp = Utility.JsonToString(jObject.get("fontPoint"), "");
            if (!Utility.IsNullOrEmpty(tmp)){
                FontStyle_2 += "font-size:" + tmp + ";";
            }

            tmp = Utility.JsonToString(jObject.get("font-family"), "");
            if (!Utility.IsNullOrEmpty(tmp)){
                FontStyle_2 += "font-family:" + tmp + ";";
            }

            tmp = Utility.JsonToString(jObject.get("color"), "");
            if (!Utility.IsNullOrEmpty(tmp)){
                FontStyle_2 += "font-color:" + tmp + ";";
            }
        }
    }

    public String BackgroundColor = "";
    public String FontFamily = "";
    /**
     * Only the camel-case constructor overwrites this value.
     */
    public int FontSize = 11;
    public CellStyle.enHorizontal HorizontalAlign = CellStyle.enHorizontal.Left;
    public CellStyle.enVertical VerticalAlign = CellStyle.enVertical.Center;
    public String Format = "";
    public String MaskText = "";
    public String Border = "";
    public String FontColor = "";
    public String FontStyle_2 = "";

    /**
     * Each placeholder character in MaskText takes the next character of text, and every other
     * mask character is copied as is. For example, the mask "(000) 000" with "12345" gives "(123)
     * 45". Text beyond the placeholders is dropped, and an empty MaskText yields "". Null or empty
     * text is returned unchanged.
     */
    public String getMaskFormatString(String text){
        if (Utility.IsNullOrEmpty(text)) return text;
        int idx = 0;
        StringBuffer sbResult = new StringBuffer();
        for(int i=0;i<MaskText.length();i++){
            char c = MaskText.charAt(i);
            switch (c){
                // placeholder characters take the next character of the text
                case '0':
                case '#':
                case 'A':
                case 'a':
                case 'c':
                case '9':
                case 'C':
                    // Once text runs out, placeholders print nothing, but literal mask characters
                    // are still written.
                    if (text.length() > idx) {
                        sbResult.append(text.charAt(idx));
                    }
                    idx ++;
                    break;
                default:
                    sbResult.append(c);
                    break;
            }
        }

        return sbResult.toString();
    }
}
