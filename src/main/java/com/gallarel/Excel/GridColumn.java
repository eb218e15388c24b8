/*
 * Describes one grid column: its display settings (two styles, numeric flag, unit divisor, formula
 * and calculator, input mask) and, for combo-box columns, a key-to-label lookup table. The lookup
 * is built from one of two sources. setDefinedItems takes a "|"-separated list of "key;label"
 * pairs. setComboResertSet wraps a ResultSet in a DataTable and feeds each row back through
 * ReadFetch. getComboValue then maps stored keys to labels. Each source replaces mComboSource
 * wholesale, so whichever was set last wins. The class also converts between integer column-type
 * codes and enColumnType in both directions.
 */
package com.gallarel.Excel;

import com.gallarel.Data.DataRow;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.IReadableFetchRow;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Excel.Style.CellStyle;
import com.gallarel.collection.KeyValueItem;
import com.gallarel.grid.formula.Calculator;

import java.sql.ResultSet;
import java.util.TreeMap;

public class GridColumn extends KeyValueItem implements IReadableFetchRow {
    /**
     * Starts equal to the key given to the constructor, but setColumnName can change it without
     * touching the key.
     */
    private String mColumnName;
    private CellStyle mStyle;
    private CellStyle mStyle2;
    private boolean mIsNumeric;
    private String mFormula;
    private String mMaskText;
    private Calculator calculator = null;

    private String mDataSource;
    private String mValuePath;
    private String mLabelPath;

    private String mDefinedItems;
    /**
     * Stays null until setDefinedItems gets a non-empty string or setComboResertSet gets a
     * non-null ResultSet; while null, getComboValue returns keys unchanged.
     */
    private TreeMap<String, String> mComboSource = null;
    private boolean mUseColumnStyle;

    public enColumnType Type;// 列类型
    public int ControlWidth;// 控件宽度
    public int ControlHeight;
    /**
     * Divisor applied by getUnitValue; 0 and 1 both mean no scaling.
     */
    public int Unit;
    public String ColorRefField;

    public GridColumn(String key) {
        super(key);
        mColumnName = key;
    }

    public CellStyle getStyle() {
        return mStyle;
    }

    public void setStyle(CellStyle value) {
        mStyle = value;
    }

    public CellStyle getStyle2() {
        return mStyle2;
    }

    public void setStyle2(CellStyle value) {
        mStyle2 = value;
    }

    /**
     * 指示该列是否为数值列
     *
     * @return 返回是否为数值列
     */
    public boolean isNumeric() {
        return mIsNumeric;
    }

    public void setNumeric(boolean value) {
        mIsNumeric = value;
    }

    /**
     * 根据单位取得对应值
     *
     * @param d double类型的值
     * @return 单位返回对应值
     */
    public double getUnitValue(double d) {
        // Treating Unit 0 like 1 keeps the division below from dividing by zero; with Unit 1000,
        // 2500 becomes 2.5.
        if (Unit == 0 || Unit == 1) return d;
        // NaN and zero come back unchanged rather than being divided.
        if (Double.isNaN(d) || d == 0) return d;
        return d / Unit;
    }

    public String getFormula() {
        return mFormula;
    }

    public void setFormula(String fmt) {
        mFormula = fmt;
    }

    public Calculator getCalculator() {
        return calculator;
    }

    public void setCalculator(Calculator value) {
        calculator = value;
    }

    public String getColumnName() {
        return mColumnName;
    }

    public void setColumnName(String value) {
        mColumnName = value;
    }

    public void setMaskText(String fmt) {
        mMaskText = fmt;
    }

    public enum enColumnType
    {
        None,
        Normal,
        Image,
        TrandLine,
        SingleBarChart,
        ComboBox
    }

    /**
     * @param value :0=None, 4=ComboBox, 8=Image, 10=TrandLine, 11=SingleBarChart, 其他=Normal
     * @return ColumnType
     */
    public enColumnType getColumnType(int value) {
        enColumnType cType;
        // Codes 4, 8, 10 and 11 have their own types and 0 means None; any other code, including
        // 1, falls to Normal.
        switch (value) {
            case 0:
                cType = enColumnType.None;
                break;
            case 4:
                cType = enColumnType.ComboBox;
                break;
            case 8://Image
                cType = enColumnType.Image;
                break;
            case 10:
                cType = enColumnType.TrandLine;
                break;
            case 11:
                cType = enColumnType.SingleBarChart;
                break;
            default:
                cType = enColumnType.Normal;
                break;
        }
        return cType;
    }

    public int getColumnType(enColumnType value) {
        int cType;
        // Reverse of the int overload, but None and Normal both yield 1, so None maps to 1 and
        // then back to Normal rather than round-tripping to 0.
        if (value.equals(enColumnType.Image))    //Image
            cType = 8;
        else if (value.equals(enColumnType.ComboBox))    //ComboBox
            cType = 4;
        else if (value.equals(enColumnType.TrandLine))
            cType = 10;
        else if (value.equals(enColumnType.SingleBarChart))
            cType = 11;
        else
            cType = 1;
        return cType;
    }

    public String getDataSource() {
        return mDataSource;
    }

    public void setDataSource(String value) {
        mDataSource = value;
    }

    public String getValuePath() {
        return mValuePath;
    }

    public void setValuePath(String value) {
        mValuePath = value;
    }

    public String getLabelPath() {
        return mLabelPath;
    }

    public void setLabelPath(String value) {
        mLabelPath = value;
    }

    public boolean getUseColumnStyle() {
        return mUseColumnStyle;
    }

    public void setUseColumnStyle(boolean value) {
        mUseColumnStyle = value;
    }

    public String getDefinedItems() {
        return mDefinedItems;
    }

    public void setDefinedItems(String value) {
        mDefinedItems = value;
        // For "1;Yes|0;No" the table becomes {0→No, 1→Yes}; an entry without ";", such as "A",
        // maps to itself, fields after the second are ignored, and a repeated key keeps its last
        // label. A null or empty value stores the text but leaves any existing table in place.
        if (!Utility.IsNullOrEmpty(mDefinedItems)) {
            mComboSource = new TreeMap<>();
            String[] rows = mDefinedItems.split("\\|");
            int len = rows.length;
            for (int i = 0; i < len; i++) {
                String[] cols = rows[i].split(";");
                if (cols.length > 1)
                    mComboSource.put(cols[0], cols[1]);
                else
                    mComboSource.put(cols[0], cols[0]);
            }
        }
    }

    public boolean HasComboSQL() {
        // True only when the column is a ComboBox and has a non-empty data source; the type alone
        // is not enough.
        return this.Type == enColumnType.ComboBox && !Utility.IsNullOrEmpty(this.mDataSource);
    }

    public String getComboValue(String key) {
        if (mComboSource != null && mComboSource.containsKey(key))
            return mComboSource.get(key);
        // Unmapped keys, or no table at all, return the key itself so the raw value is still
        // shown.
        return key;
    }

    public void setComboResertSet(ResultSet set) {
        try {
            if (set != null) {
                mComboSource = new TreeMap<>();
                DataTable dt = new DataTable("Columns", set);
                // When the configured value path is unset or not a column of the result, the first
                // column is used instead; this overwrites mValuePath for later calls.
                if (Utility.IsNullOrEmpty(mValuePath) || !dt.HasColumn(mValuePath))
                    if (dt.getColumnCount() > 0) mValuePath = dt.getColumn(0).Key;
                // The label path falls back to the second column, or to the first when the result
                // has only one, so a one-column query maps each value to itself.
                if (Utility.IsNullOrEmpty(mLabelPath) || !dt.HasColumn(mLabelPath)) {
                    if (dt.getColumnCount() > 1)
                        mLabelPath = dt.getColumn(1).Key;
                    else if (dt.getColumnCount() > 0) mLabelPath = dt.getColumn(0).Key;
                }
                // Passing this as the fetch callback makes the table call ReadFetch once per row,
                // filling mComboSource.
                dt.FetchRows(this, true);
                dt.Dispose();
                dt = null;
            }
        } catch (Exception ex) {
            // Errors are logged and swallowed, so mComboSource may be left partly filled.
            LogManager.WriteLog("", ex);

        }
    }

    @Override
    public boolean ReadFetch(int rowIndex, DataRow curRow) throws Exception {
        // Missing cells read as "", so several rows with an empty value collapse into one "" key
        // holding the last label.
        mComboSource.put(curRow.getString(mValuePath, ""), curRow.getString(mLabelPath, ""));
        return true;
    }

    public String getMaskFormatString(String value) {
        if (Utility.IsNullOrEmpty(value))
            return value;
        if (Utility.IsNullOrEmpty(mMaskText))
            return value;
        else {
            int idx = 0;
            StringBuffer sbResult = new StringBuffer();
            // Each placeholder character (A, C, c, #, 0, 9, a) takes the next character of value,
            // and any other mask character is copied literally. Mask "000-0000" with "1234567"
            // gives "123-4567", while "12" gives "12-" because literals are still emitted after
            // value runs out. Characters beyond the placeholders are dropped, and placeholder
            // kinds are not checked against the input.
            for (int i = 0; i < mMaskText.length(); i++) {
                char c = mMaskText.charAt(i);
                switch (c) {
                    case 'A':
                        if (value.length() > idx) {
                            sbResult.append(value.charAt(idx));
                        }
                        idx++;
                        break;
                    case 'C':
                    case 'c':
                    case '#':
                    case '0':
                    case '9':
                    case 'a':
                        if (value.length() > idx) {
                            sbResult.append(value.charAt(idx));
                        }
                        idx++;
                        break;
                    default:
                        sbResult.append(c);
                        break;
                }
            }
            return sbResult.toString();
        }

    }

    public boolean hasMaskText() {
        return !Utility.IsNullOrEmpty(mMaskText);
    }
}
