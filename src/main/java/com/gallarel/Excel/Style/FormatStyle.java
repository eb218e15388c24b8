/*
 * Wraps one number format string together with the ValueFormatter built from it, which does the
 * formatting and yields the Excel form of the code. A format comes from a <numFmt> element, from a
 * string or from setFormat, and each path rebuilds mFormatter. FormatStyleList merges formats by
 * getKey and assigns the index that Write turns into an id when the XML gave none.
 */
package com.gallarel.Excel.Style;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.DateTimeFormatter;
import com.gallarel.Excel.FormatValue;
import com.gallarel.Excel.ValueFormatter;
import com.gallarel.Excel.Writer.ExcelWriter;

import java.io.IOException;
import java.util.Calendar;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FormatStyle {

    /**
     * <numFmt numFmtId="164" formatCode="&quot;#,&quot;###&quot;.&quot;##&quot;名元&quot;_-"/>
     */

    private String numFmtId;

    private int mIndex;

    /**
     * 格式字符串
     */
    private String mFormat;

    private ValueFormatter mFormatter;

    /**
     * Leaves mFormat and mFormatter null, so getExcelFormat returns "" until setFormat is called.
     */
    public FormatStyle() {
    }

    public FormatStyle(Node node) {
        mFormat = "";

        if (node != null) {
            // DOM getAttribute yields "" for a missing attribute, so a numFmt without an id gets
            // one generated at write time.
            numFmtId = ((Element) node).getAttribute("numFmtId");
            mFormat = ((Element) node).getAttribute("formatCode");

            mFormatter = ValueFormatter.getFormatter(mFormat);
        }
    }

    /**
     * Drops the decimal part of a "{0:...}" format when the value is whole. "{0:#,##0.###}" with
     * 5.0 gives "#,##0", the text between "{0:" and the first dot. With 5.5, with an empty format,
     * or with a format not ending in "#}", the format comes back unchanged.
     */
    public static String getLongOrDoubleFormat(String doubleFormat, double value) {
        if (Utility.IsNullOrEmpty(doubleFormat)) {
            return doubleFormat;
        }

        long l = (long) value;

        if (l != value) {
            return doubleFormat;
        }

        if (doubleFormat.startsWith("{0:") && doubleFormat.indexOf(".") > 0
                && doubleFormat.endsWith("#}")) {
            return doubleFormat.substring(3, doubleFormat.indexOf("."));
        }

        return doubleFormat;
    }

    public static FormatStyle getLongOrDoubleFormat(
            FormatStyle doubleFormat, double value) {
        if (doubleFormat == null) {
            return null;
        }

        String fmt = getLongOrDoubleFormat(doubleFormat.ToString(), value);

        return new FormatStyle(fmt);
    }

    public FormatStyle(String fmt) {
        mFormat = fmt;
        mFormatter = ValueFormatter.getFormatter(mFormat);
    }

    public String ToString() {
        return mFormat;
    }

    public void setIndex(int value) {
        mIndex = value;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setFormat(String value) {
        mFormat = value;
        mFormatter = ValueFormatter.getFormatter(mFormat);
    }

    public String getExcelFormat() {
        if (mFormatter != null) {
            return mFormatter.getExcelFormat();
        } else {
            return "";
        }
    }

    public FormatValue getFormatValue(double value) {
        return mFormatter.getFormatValue(value);
    }

    /**
     * Treats value as a spreadsheet serial date converted through HSSFDateUtil. An empty format,
     * or any exception while converting or formatting, returns defText.
     */
    public String getDateFormatText(double value, String defText) {
        try {
            if (this.IsEmpty()) {
                return defText;
            }

            //对可能是时间格式的单元格，还要进行判断
            Calendar cal = Calendar.getInstance();
            cal.setTime(HSSFDateUtil.getJavaDate(value));

            return DateTimeFormatter.getFormatText(cal,
                    mFormat);

        } catch (Exception ex) {
        }

        return defText;
    }

    public String getKey() {
        return "/" + mFormat;
    }

    public void buildKey(StringBuffer sb) {
        sb.append("/" + mFormat);
    }

    public boolean IsEmpty() {
        return Utility.IsNullOrEmpty(mFormat);
    }

    /**
     *             <numFmt numFmtId="164" formatCode="&quot;#,&quot;###&quot;.&quot;##&quot;名元&quot;_-"/>
     */
    public void Write(ExcelWriter writer) throws IOException {
        // The generated id is stored, so later writes reuse it: index 0 gets "176" and index 3
        // gets "179".
        if (Utility.IsNullOrEmpty(numFmtId)) {
            numFmtId = (176 + this.getIndex()) + "";
        }

        writer.write("<numFmt formatCode=\""
                + ExcelWriter.getAttribute(mFormatter.getExcelFormat())
                + "\" numFmtId=\"" + numFmtId + "\" />");
    }

    /**
     * Only the format string is copied; index and numFmtId start unset in the clone.
     */
    public FormatStyle Clone() {
        return new FormatStyle(this.mFormat);
    }
}
