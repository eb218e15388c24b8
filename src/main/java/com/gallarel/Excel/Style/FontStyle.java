/*
 * Holds one font's settings and converts them between several forms. It reads and writes a
 * semicolon-separated css-like text (string constructor and ToString), reads and writes a <font>
 * element of a spreadsheet styles part (Node constructor and Write), produces CSS text or a Gson
 * object for HTML output, and fills a POI HSSFFont. buildKey condenses the settings into a string
 * that FontStyleList uses to merge duplicates and that equals and compareTo rely on. The list also
 * assigns mIndex, which orders fonts for writing. Theme, scheme and family values are read only
 * from XML and are only echoed back by Write.
 */
package com.gallarel.Excel.Style;

import com.google.gson.JsonObject;
import com.gallarel.Data.Utility;
import com.gallarel.Excel.WorkBook;
import com.gallarel.Excel.Writer.ExcelWriter;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.collection.KeyValueItem;

import java.io.IOException;
import java.util.Comparator;

import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.util.HSSFColor;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * compareTo and equals follow the buildKey string, while compare orders by list index, so an
 * instance used as a Comparator sorts fonts into write order.
 */
public class FontStyle implements Comparable<FontStyle>, Comparator<FontStyle> {

    /**
     * Parses text such as "font-family:Arial;font-size:12;font-weight:bold" into name Arial, size
     * 12, bold. Any exception during parsing is caught, leaving whatever fields were set before
     * it.
     */
    public FontStyle(String style) {
        try {
            KeyValueCollection styles = new KeyValueCollection();

            //cssText格式 以;分隔
            String[] rows = style.split(";");
            for (int i = 0; i < rows.length; i++) {
                // Only the text after the first ':' is used as the value; keys are trimmed and
                // lowercased, but values keep their spacing and case.
                String[] cols = rows[i].split(":");
                // A segment without a value, such as the blank after a trailing ';', is skipped.
                if (cols.length < 2) {
                    continue;
                }
                String key = cols[0].trim().toLowerCase();

                // When a key repeats, the later value replaces the earlier one.
                if (styles.ContainsKey(key)) {
                    styles.RemoveKey(key);
                }

                styles.Add(key, cols[1]);
            }

            KeyValueItem item = null;

            // font-name is checked after this, so when both are present font-name wins.
            if (styles.ContainsKey("font-family")) {
                item = styles.get("font-family");
                if (Utility.IsNullOrEmpty(item.Value) == false) {
                    mFontName = item.Value;
                }
            }

            //font-name是自定义属性
            if (styles.ContainsKey("font-name")) {
                item = styles.get("font-name");
                if (Utility.IsNullOrEmpty(item.Value) == false) {
                    mFontName = item.Value;
                }
            }

            if (styles.ContainsKey("font-size")) {
                item = styles.get("font-size");
                if (Utility.IsNullOrEmpty(item.Value) == false) {
                    // A size of 0 counts as unset: Write then emits 11, and the HTML and JSON
                    // output leave the size out.
                    mFontSize = Utility.ToInteger(item.Value, 0);
                }
            }

            if (styles.ContainsKey("font-weight")) {
                item = styles.get("font-weight");
                if (Utility.IsNullOrEmpty(item.Value) == false
                        && "bold".equals(item.Value.toLowerCase())) {
                    mIsBold = true;
                }
            }

            if (styles.ContainsKey("font-style")) {
                item = styles.get("font-style");
                if (Utility.IsNullOrEmpty(item.Value) == false) {
                    // Several styles can be given comma-separated, as "italic,underline". Each
                    // must match exactly, and unknown ones are ignored.
                    String[] values = item.Value.split(",");
                    for (int i = 0; i < values.length; i++) {
                        if ("italic".equals(values[i])) {
                            mIsItalic = true;
                        } else if ("underline".equals(values[i])) {
                            mUnderLine = true;
                        }
                    }
                }
            }

            if (styles.ContainsKey("font-color")) {
                item = styles.get("font-color");
                if (Utility.IsNullOrEmpty(item.Value) == false) {
                    mColor = new Color(item.Value);
                }
            }

            styles.Clear();
            styles = null;

        } catch (Exception ex) {
        }
    }

    /**
     * The charset is set to "", and the colour is built from "" as well.
     */
    public FontStyle(String fontName, int size) {
        this(fontName, size, false, false, false, "", "");
    }

    public FontStyle(String fontName, int size, boolean bold, boolean italic,
            boolean underline, String charSet, String rgbColor) {
        mFontName = fontName;
        mFontSize = size;
        mIsBold = bold;
        mIsItalic = italic;
        mUnderLine = underline;
        mCharSet = charSet;
        mColor = new Color(rgbColor);
    }

    public FontStyle(String fontName, int size, boolean bold, boolean italic,
            boolean underline, String charSet, Color color) {
        mFontName = fontName;
        mFontSize = size;
        mIsBold = bold;
        mIsItalic = italic;
        mUnderLine = underline;
        mCharSet = charSet;
        mColor = color;
    }

    /**
     * The clone gets the same Color object, not a copy. The XML-only fields and the index are
     * copied across by hand because the constructor does not take them.
     */
    public FontStyle Clone() {
        FontStyle font = new FontStyle(mFontName, mFontSize, mIsBold, mIsItalic,
                mUnderLine, mCharSet, mColor);
        font.mColorTheme = mColorTheme;
        font.mColorRGB = mColorRGB;
        font.mScheme = mScheme;
        font.mFamily = mFamily;
        font.mIndex = mIndex;
        return font;
    }

    /**
     * Produces the same text format the string constructor reads, so the result can be parsed
     * back. Charset and the XML-only fields are not included, and the name is written as
     * font-family.
     */
    public String ToString() {
        StringBuffer sbText = new StringBuffer();

        if (!Utility.IsNullOrEmpty(mFontName)) {
            sbText.append("font-family:" + mFontName + ";");
        }

        if (mFontSize > 0) {
            sbText.append("font-size:" + mFontSize + ";");
        }

        if (mColor != null) {
            sbText.append("font-color:" + mColor.ToString() + ";");
        }

        if (mIsBold == true) {
            sbText.append("font-weight:bold;");
        }

        // Italic and underline share one font-style entry, as "italic,underline", matching how the
        // constructor splits that value.
        if (mIsItalic == true || mUnderLine == true) {
            sbText.append("font-style:");

            if (mIsItalic) {
                sbText.append("italic");

                if (mUnderLine) {
                    sbText.append(",underline");
                }
            } else if (mUnderLine) {
                sbText.append("underline");
            }

            sbText.append(";");
        }

        return sbText.toString();
    }

    /**
     * Set only by the Node constructor and used by Write to reproduce the <scheme> element.
     */
    private String mScheme = null;

    private String mFamily = null;

    /**
     * The theme and rgb attributes of an XML <color> element. Write uses them only when mColor is
     * null or empty.
     */
    private String mColorTheme = null;

    private String mColorRGB = null;

    /**
     * 字体名
     */
    private String mFontName;

    /**
     * Reads each child element of a <font> node by its lowercased name. Text nodes between
     * elements have names that match nothing, so they are skipped.
     */
    public FontStyle(Node fontNode) {
        /**
         *          <font>
                    <b/>
                    <sz val="11"/>
                    <name val="Calibri"/>
                    <family val="2"/>
                    <color theme="1"/>
                    <scheme val="minor"/>
                </font>
         */
        NodeList nodes = null;
        Node node = null;
        String node_name;

        nodes = fontNode.getChildNodes();

        int iLen = nodes.getLength();

        for (int i = 0; i < iLen; i++) {
            node = nodes.item(i);

            node_name = ("" + node.getNodeName()).toLowerCase();

            if ("sz".equals(node_name)) {
                mFontSize = Utility.ToInteger(
                        ((Element) node).getAttribute("val"), 0);
            } else if ("b".equals(node_name)) {
                mIsBold = true;
            } else if ("i".equals(node_name)) {
                mIsItalic = true;
            } else if ("u".equals(node_name)) {
                mUnderLine = true;
            } else if ("name".equals(node_name)) {
                mFontName = ((Element) node).getAttribute("val");
            } else if ("charset".equals(node_name)) {
                mCharSet = ((Element) node).getAttribute("val");
            } else if ("scheme".equals(node_name)) {
                mScheme = ((Element) node).getAttribute("val");
            } else if ("family".equals(node_name)) {
                mFamily = ((Element) node).getAttribute("val");
            } else if ("color".equals(node_name)) {
                // DOM getAttribute returns "" for a missing attribute, so a <color> with only a
                // theme leaves mColorRGB empty rather than null.
                mColorTheme = ((Element) node).getAttribute("theme");
                mColorRGB = ((Element) node).getAttribute("rgb");
            }

        }

    }

    public void setFontName(String value) {
        mFontName = value;
    }

    public String getFontName() {
        return mFontName;
    }

    /**
     * 字号大小，单位：pt 点
     */
    private int mFontSize = 0;

    /**
     * 是否黑体
     */
    private boolean mIsBold;

    /**
     * 是否斜体
     */
    private boolean mIsItalic;

    /**
     * 是否下划线
     */
    private boolean mUnderLine;

    /**
     * 字体颜色
     */
    private Color mColor;

    private String mCharSet;
    /**
     * Assigned by FontStyleList.Create as the font's position in the list, and used by compare.
     */
    private int mIndex;

    public void setFontSize(int value) {
        mFontSize = value;
    }

    public int getFontSize() {
        return mFontSize;
    }

    public void setBold(boolean value) {
        mIsBold = value;
    }

    public boolean getBold() {
        return mIsBold;
    }

    public void setItalic(boolean value) {
        mIsItalic = value;
    }

    public boolean getItalic() {
        return mIsItalic;
    }

    public void setUnderLine(boolean value) {
        mUnderLine = value;
    }

    public boolean getUnderLine() {
        return mUnderLine;
    }

    /**
     * The string is handed to the Color constructor; FontStyle does no parsing of it.
     */
    public void setColor(String value) {
        mColor = new Color(value);

    }

    public Color getColor() {
        return mColor;
    }

    public void setCharSet(String value) {
        mCharSet = value;
    }

    public String getCharSet() {
        return mCharSet;
    }

    /**
     * Two fonts with the same key are treated as one by FontStyleList and by equals.
     */
    public String getKey() {
        StringBuffer sb = new StringBuffer();

        this.buildKey(sb);

        return sb.toString();
    }

    /**
     * The key covers name, size, bold, italic, underline, charset, colour and XML rgb colour, but
     * not scheme, family or theme colour, so fonts differing only in those share one list entry.
     */
    public void buildKey(StringBuffer sb) {
        sb.append(mFontName);
        sb.append(";" + mFontSize);
        sb.append(";" + mIsBold);
        sb.append(";" + mIsItalic);
        sb.append(";" + mUnderLine);
        sb.append(";" + mCharSet);
        sb.append(";" + mColor);
        sb.append(";" + mColorRGB);


    }

    public void setIndex(int value) {
        mIndex = value;
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * Orders fonts by the text of their keys, not by index.
     */
    @Override
    public int compareTo(FontStyle o) {
        return this.getKey().compareTo(o.getKey());
    }

    @Override
    public boolean equals(Object anObject) {
        if ((anObject == null)) {
            return false;
        }

        return this.getKey().equals(((FontStyle) anObject).getKey());
    }

    /**
     * Orders by list index: 0 before 1, with equal indexes comparing as 0.
     */
    @Override
    public int compare(FontStyle o1, FontStyle o2) {
        if (o1.getIndex() < o2.getIndex()) {
            return -1;
        } else if (o1.getIndex() == o2.getIndex()) {
            return 0;
        } else {
            return 1;
        }

    }

    /**
     *             <font>
                    <b/>
                    <sz val="11"/>
                    <name val="Calibri"/>
                    <family val="2"/>
                    <color theme="1"/>
                    <scheme val="minor"/>
                </font>
     */
    public void Write(ExcelWriter writer) throws IOException {
        // Child elements are written in a fixed order: b, i, u, sz, name, color, charset, scheme,
        // family.
        writer.write("<font>");

        if (mIsBold) {
            writer.write("<b/>");
        }

        if (mIsItalic) {
            writer.write("<i/>");
        }

        if (mUnderLine) {
            writer.write("<u/>");
        }

        // An unset size is written as 11, so every written font carries an sz element.
        if (mFontSize > 0) {
            writer.write("<sz val=\"" + mFontSize + "\"/>");
        } else {
            writer.write("<sz val=\"" + 11 + "\"/>");
        }

        writer.write("<name val=\"" + mFontName + "\"/>");

        // A non-empty mColor wins. Otherwise the XML theme and rgb attributes are written back
        // together in one <color> element, and with neither present no colour is written.
        if (mColor != null && !mColor.IsEmpty()) {
            writer.write("<color rgb=\"" + mColor.toString() + "\"/>");
        } else if (!Utility.IsNullOrEmpty(mColorTheme)
                || !Utility.IsNullOrEmpty(mColorRGB)) {
            writer.write("<color ");

            if (!Utility.IsNullOrEmpty(mColorTheme)) {
                writer.write("theme=\"" + mColorTheme + "\" ");
            }

            if (!Utility.IsNullOrEmpty(mColorRGB)) {
                writer.write("rgb=\"" + mColorRGB + "\" ");
            }

            writer.write("/>");
        }

        if (!Utility.IsNullOrEmpty(mCharSet)) {
            writer.write("<charset val=\"" + mCharSet + "\"/>");
        }

        if (!Utility.IsNullOrEmpty(mScheme)) {
            writer.write("<scheme val=\"" + mScheme + "\"/>");
        }

        if (!Utility.IsNullOrEmpty(mFamily)) {
            writer.write("<family val=\"" + mFamily + "\"/>");
        }

        writer.write("</font>");
    }

    /**
     * Builds inline CSS for HTML output. Size and family appear only when they differ from the
     * workbook defaults, so a cell in the default font gets no font CSS at all.
     */
    public String getHtmlStyleText(WorkBook wb) {
        StringBuffer sbCss = new StringBuffer();

        if (this.mIsBold) {
            sbCss.append("font-weight:bold;");
        }

        if (this.mIsItalic) {
            sbCss.append("font-style:italic;");
        }

        if (this.mUnderLine) {
            sbCss.append("text-decoration:underline;");
        }

        // Both conditions must hold: a size of 0 or one equal to the workbook default is left out.
        if (wb.DefaultFontSize != mFontSize && mFontSize > 0) {
            sbCss.append("font-size:" + mFontSize + "pt;");
        }

        if (!Utility.StringEquals(wb.DefaultFontName, mFontName)) {
            sbCss.append("font-family:" + mFontName + ";");
        }

        // As in Write, mColor takes precedence over the rgb string read from XML. The theme colour
        // is not used here.
        if (mColor != null && !mColor.IsEmpty()) {
            sbCss.append("color:#" + mColor.toHex6String() + ";");
        } else if (!Utility.IsNullOrEmpty(mColorRGB)) {
            sbCss.append("color:#" + toRgb6(mColorRGB) + ";");
        }

        return sbCss.toString();
    }

    /**
     * Keeps the last six characters of an eight-character value, turning "FF1F4E79" into "1F4E79".
     * Any other length is returned unchanged.
     */
    private static String toRgb6(String rgb) {
        return rgb.length() == 8 ? rgb.substring(2) : rgb;
    }

    /**
     * Builds the same properties as getHtmlStyleText, but as Gson object entries. The size is
     * given in pixels, with the point size added under fontPoint.
     */
    public JsonObject getJsonObject(WorkBook wb) {
        JsonObject jObject = new JsonObject();

        if (this.mIsBold) {
            jObject.addProperty("font-weight", "bold");
        }

        if (this.mIsItalic) {
            jObject.addProperty("font-style", "italic");
        }

        if (this.mUnderLine) {
            jObject.addProperty("text-decoration", "underline");
        }

        // For example, 12 pt becomes a font-size of 16, since 12 × 1.3281472327365 ≈ 15.94 rounds
        // to 16, and fontPoint stays 12.
        if (wb.DefaultFontSize != mFontSize && mFontSize > 0) {
            //字体必须转换为像素值           
            jObject.addProperty("font-size",
                    FontStyle.ConvertPointToPixel(mFontSize));
            jObject.addProperty("fontPoint", mFontSize);

        }

        if (!Utility.StringEquals(wb.DefaultFontName, mFontName)) {
            jObject.addProperty("font-family", mFontName);
        }

        if (mColor != null && !mColor.IsEmpty()) {
            jObject.addProperty("color", "#" + mColor.toHex6String());
        } else if (!Utility.IsNullOrEmpty(mColorRGB)) {
            jObject.addProperty("color", "#" + toRgb6(mColorRGB));
        }

        return jObject;
    }

    /**
     * Rounds to the nearest whole pixel: 10 pt gives 13, since 10 × 1.3281472327365 ≈ 13.28.
     */
    public static int ConvertPointToPixel(int point) {
        return (int) Math
                .round(point * 1.3281472327365);
    }

    /**
     * The inverse of ConvertPointToPixel, also rounded: 16 px gives 12 pt.
     */
    public static int ConvertPixelToPoint(int pixel) {
        return (int) Math
                .round(pixel / 1.3281472327365);
    }

    /**
     * Copies these settings onto a POI font for the binary format. The charset is always POI's
     * default rather than mCharSet, and the name and size are set only when present, so otherwise
     * the HSSFFont keeps its own values.
     */
    public void FillHSSFFontStyle(HSSFColorPallette pallete, HSSFFont font) {
        font.setCharSet(HSSFFont.DEFAULT_CHARSET);

        // palette index 8 is used as the fallback font color
        if (mColor != null && !mColor.IsEmpty()) {
            // The palette maps the colour to an index, with black passed as the fallback.
            font.setColor(pallete.getColor(mColor, HSSFColor.BLACK.index));
        } else {
            font.setColor(HSSFColor.BLACK.index);
        }

        if (!Utility.IsNullOrEmpty(mFontName)) {
            font.setFontName(mFontName);
        }

        font.setItalic(mIsItalic);

        if (mIsBold) {
            font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
        } else {
            font.setBoldweight(HSSFFont.BOLDWEIGHT_NORMAL);
        }

        if (mUnderLine) {
            font.setUnderline(HSSFFont.U_SINGLE);
        } else {
            font.setUnderline(HSSFFont.U_NONE);
        }

        if (mFontSize > 0) {
            // The point size is cast to short, as POI's setter expects.
            font.setFontHeightInPoints((short) mFontSize);
        }
    }

    /**
     * Only the colour reference is released; the other fields are kept.
     */
    public void Dispose() {
        mColor = null;
    }
}
