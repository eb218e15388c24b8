/*
 * Resolves a workbook name defined by an Excel-style reference such as "='Sheet 1'!$A$1:$B$5" into
 * a worksheet plus FromCell and ToCell ranges, creating the sheet when the workbook lacks it.
 * setRangeValue writes only into FromCell, choosing date, number or text storage from the cell's
 * current type and the string's content. Dispose drops all references.
 */
package com.gallarel.Excel;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.collection.KeyValueItem;
import com.gallarel.script.IDisposable;

import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;

public class NameRange extends KeyValueItem implements IDisposable {
    public CellRange FromCell;
    public CellRange ToCell;

    private WorkBook mWorkBook;
    private WorkSheet mWorkSheet;
    private String mRefersTo;

    public NameRange(WorkBook workBook, String name, String refersTo) {
        super(name);
        mWorkBook = workBook;
        // The worksheet is known only if refersTo carries a sheet name, because this constructor
        // supplies none.
        setRefersTo(refersTo);
    }

    public NameRange(WorkBook workBook, WorkSheet workSheet) {
        mWorkBook = workBook;
        mWorkSheet = workSheet;
    }

    public NameRange(WorkBook workBook, WorkSheet workSheet, String refersTo) {
        mWorkBook = workBook;
        mWorkSheet = workSheet;
        setRefersTo(refersTo);
    }

    @Override
    public void Dispose() {
        FromCell = null;
        ToCell = null;

        mWorkBook = null;
        mWorkSheet = null;
    }

    public WorkSheet getWorkSheet() {
        return mWorkSheet;
    }

    public void setRefersTo(String value) {

        try {
            // A null reference keeps the previous reference and cells unchanged.
            if (value != null) {
                mRefersTo = value;
                StringBuffer sbText = new StringBuffer();
                String sheetName = null;
                String fromaddr = null;
                String toaddr = null;
                // Quote, "$" and "=" are skipped everywhere. Before "!" every other character is
                // kept, so sheet names keep spaces and lowercase. After it only "A"–"Z" and digits
                // survive, so lowercase addresses are dropped. "='Sheet 1'!$A$1:$B$5" gives sheet
                // "Sheet 1", from "A1" and to "B5", while a plain "A1" sets only the from address.
                boolean hasSheetName = (value.indexOf("!") >= 0);
                int len = value.length();
                for (int i = 0; i < len; i++) {
                    char c = value.charAt(i);
                    switch (c) {
                        case '\'':
                        case '$':
                        case '=':
                            continue;
                        case '!':
                            sheetName = sbText.toString();
                            sbText.delete(0, sbText.length());
                            break;
                        case ':':
                            fromaddr = sbText.toString();
                            sbText.delete(0, sbText.length());
                            break;
                        default:
                            if (hasSheetName && sheetName == null)
                                sbText.append(c);
                            else if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
                                sbText.append(c);
                            break;
                    }
                }

                // Leftover text becomes the from address when no ":" was seen, otherwise the to
                // address.
                if (sbText.length() > 0) {
                    if (Utility.IsNullOrEmpty(fromaddr)) {
                        fromaddr = sbText.toString();
                    } else {
                        toaddr = sbText.toString();
                    }
                }
                if (hasSheetName && !Utility.IsNullOrEmpty(sheetName)) {
                    mWorkSheet = mWorkBook.getWorkSheet(sheetName);
                    // An unknown sheet name creates that sheet rather than leaving the name
                    // unresolved.
                    if (mWorkSheet == null)
                        mWorkSheet = mWorkBook.CreateWorkSheet(sheetName);
                }
                // Without a sheet from the reference or the constructor, no cells are resolved and
                // IsEmpty reports true.
                if (mWorkSheet != null) {
                    if (!Utility.IsNullOrEmpty(fromaddr)) {
                        FromCell = mWorkSheet.getRange(fromaddr);
                    }
                    if (!Utility.IsNullOrEmpty(toaddr)) {
                        ToCell = mWorkSheet.getRange(toaddr);
                    }
                }
            }
        } catch (Exception ex) {
            // Errors are logged under the workbook's cancel key and not rethrown.
            LogManager.WriteLog(mWorkBook.getCancelKey(), "setRefersTo:" + value, ex);
        }
    }

    public String getRefersTo() {
        return mRefersTo;
    }

    public void setRangeValue(Number value) {
        if (FromCell != null) {
            FromCell.setCellValue(value);
        }
    }

    public void setRangeValue(String value) {
        if (FromCell != null) {
            CellRange.enCellType cellType = FromCell.getCellType();
            // For DateTime cells, a numeric string is taken as an Excel serial date as-is, and
            // other text is parsed as a date and converted with HSSFDateUtil; the original text is
            // passed along too.
            if (cellType == CellRange.enCellType.DateTime) {
                if (Utility.IsNumericString(value)) {
                    double dValue = Utility.ToDouble(value, Double.NaN);
                    if (!Double.isNaN(dValue)) {
                        FromCell.setDateValue(value, dValue);
                        return;
                    }
                }
                Date dt = Utility.ToDate(value);
                if (dt != null) {
                    FromCell.setDateValue(value, HSSFDateUtil.getExcelDate(dt));
                    return;
                }
            }
            // Outside those date cases, a numeric string is stored as a number even in a text
            // cell, so "12.5" becomes 12.5; anything else, such as "abc", is stored as text.
            if (Utility.IsNumericString(value)) {
                double dValue = Utility.ToDouble(value, Double.NaN);
                if (!Double.isNaN(dValue)) {
                    FromCell.setCellValue(Double.valueOf(dValue));
                    return;
                }
            }
            FromCell.setCellText(value);
        }
    }

    public String getQueryBindingValue() {
        if (FromCell != null) {
            // Evaluates the from-cell's binding against this name's worksheet; returns null when
            // no from-cell was resolved.
            return FromCell.getQueryBindingValue(mWorkSheet);
        }
        return null;
    }

    public boolean HasFromCellFormula() {
        if (FromCell != null) {
            return !Utility.IsNullOrEmpty(FromCell.getFormula());
        }
        return false;
    }

    public boolean IsEmpty() {
        // A name counts as empty when either its sheet or its from-cell failed to resolve.
        if (mWorkSheet == null || FromCell == null) return true;
        return false;
    }
}
