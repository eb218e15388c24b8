/*
 * Loads the active sheet of an Excel workbook into a DataTable, taking the legacy .xls path or the
 * .xlsx path according to the file name's extension. The first physical row of the sheet supplies
 * the column names, and each following row becomes a DataRow whose cell values pass through a
 * per-path cell converter. Columns without a definition start numeric and switch to string once a
 * non-numeric value appears, while DataMaxLength tracks the longest string value in bytes. An
 * optional script callback decides for each row whether to keep it, skip it or stop reading. The
 * Packet stored by one overload lets a cancel request abort the read between rows; any other
 * failure is logged by the readers and turned into a DataException by the public overloads.
 */
package com.gallarel.script;

import com.gallarel.Data.DataColumn;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataRow;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.DataType;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.UserCancelException;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.StreamHelper;
import com.gallarel.collection.KeyValueCollection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ScriptExcelHelper {
    /**
     * Reads with no column definitions and no row callback, and still records cmd so that
     * cancellation can be checked.
     */
    public DataTable ReadExcelTable(Packet cmd, String aFileName) throws UserCancelException, Exception {
        return ReadExcelTable(cmd, aFileName, null);
    }

    /**
     * The extension test is case-insensitive because it runs on the lower-cased name, so
     * "Book.XLSX" takes the .xlsx branch. A false result from either reader means an error was
     * already logged, and only a DataException with a generic message reaches the caller.
     */
    public DataTable ReadExcelTable(Packet cmd, String aFileName, KeyValueCollection aDefindColumns) throws UserCancelException, Exception {
        DataTable tab = new DataTable("EXCEL");
        // The Packet is kept in a field rather than passed down, because both readers poll it
        // between rows; the overloads without a Packet leave the field holding whatever the last
        // call of this overload stored.
        mPacket = cmd;
        String tmpLowerCaseName;

        tmpLowerCaseName = aFileName.toLowerCase();
        if (tmpLowerCaseName.endsWith(".xls")) {
            if (ReadExcel2003File(tab, aFileName, aDefindColumns, null))
                return tab;
            else
                throw new DataException("Read Excel File Error");
        } else if (tmpLowerCaseName.endsWith(".xlsx")) {
            // A name such as "a.xlsx" does not end with ".xls", so the earlier branch cannot catch
            // it.
            if (ReadExcel2007File(tab, aFileName, aDefindColumns, null))
                return tab;
            else
                throw new DataException("Read Excel File Error");
        } else {
            throw new DataException("Unsupported File Format Exception");
        }
    }

    /**
     * Same dispatch as the Packet overload, but each read row is handed to fetchRowFunc, which
     * chooses whether the row is appended.
     */
    public DataTable ReadExcelTable(String aFileName, KeyValueCollection aDefindColumns, IScriptCallBack fetchRowFunc) throws DataException, UserCancelException {
        DataTable tab = new DataTable("EXCEL");
        String tmpLowerCaseName;

        tmpLowerCaseName = aFileName.toLowerCase();
        if (tmpLowerCaseName.endsWith(".xls")) {
            if (ReadExcel2003File(tab, aFileName, aDefindColumns, fetchRowFunc))
                return tab;
            else
                throw new DataException("Read Excel File Error");
        } else if (tmpLowerCaseName.endsWith(".xlsx")) {
            if (ReadExcel2007File(tab, aFileName, aDefindColumns, fetchRowFunc))
                return tab;
            else
                throw new DataException("Read Excel File Error");
        } else {
            throw new DataException("Unsupported File Format Exception");
        }
    }

    /**
     * Plain read: every data row is appended and every column type is inferred from the cell
     * values.
     */
    public DataTable ReadExcelTable(String aFileName) throws DataException, UserCancelException {
        return ReadExcelTable(aFileName, null, null);
    }

    /**
     * Returns true on success and false when any non-cancel exception occurred; in the false case
     * the table may hold a partial set of columns and rows. A UserCancelException is passed on to
     * the caller unchanged.
     */
    private boolean ReadExcel2007File(DataTable aTable, String aFileName, KeyValueCollection definColumns, IScriptCallBack fetchRowFunc) throws UserCancelException {
        FileInputStream fIn = null;
        File fTmp = null;
        Workbook workbook = null;
        Sheet worksheet = null;
        Row row = null;
        Cell cell = null;
        int startRow = 0, startColumn = 0, rowsCount = 0, cellsCount = 0;
        DataRow drRow = null;
        DataColumn column = null;
        DataColumn defColumn = null;
        int uIdx = 0;
        int c, r;
        String colName, flag;
        Object cellValue;
        boolean tResult = true;
        byte[] bytes = null;

        try {
            LogManager.WriteLog("ScriptExcelHelper.ReadExcel2007File(START:" + aFileName + ")");
            // Checking first turns a missing path or a directory into a logged
            // FileNotFoundException before any stream is opened.
            fTmp = new File(aFileName);
            if (!fTmp.exists() || !fTmp.isFile())
                throw new FileNotFoundException("File not found:" + aFileName);
            fTmp = null;

            fIn = new FileInputStream(aFileName);
            // WorkbookFactory detects the format from the stream content, so this path does not
            // depend on the extension alone.
            workbook = WorkbookFactory.create(fIn);
            // Only the sheet that was active when the file was saved is read, not necessarily the
            // first one.
            worksheet = workbook.getSheetAt(workbook.getActiveSheetIndex());

            startRow = worksheet.getFirstRowNum();
            // rowsCount is an exclusive upper bound that counts only physical rows, so a sheet
            // that starts at row 2 with 5 physical rows gives the range 2 to 6.
            rowsCount = startRow + worksheet.getPhysicalNumberOfRows();
            startColumn = 0;
            aTable.ClearColumns();
            row = worksheet.getRow(startRow);
            if (row != null) {
                startColumn = row.getFirstCellNum();
                // The header width fixes the range of cells read for every data row; data cells
                // beyond it are ignored. If the first header cell is at index 1 and there are 3
                // physical cells, indexes 1 to 3 are read, and a gap at index 2 hits the null-cell
                // exception below.
                cellsCount = startColumn + row.getPhysicalNumberOfCells();
                for (c = startColumn; c < cellsCount; c++) {
                    cell = row.getCell(c);
                    if (cell != null) {
                        // The fallback name is "COLUMN" plus the zero-based offset from the first
                        // header cell.
                        colName = Utility.ToString(getExcel2007CellValue(cell), "COLUMN" + (c - startColumn));
                        column = aTable.getColumn(colName);

                        // A duplicate header name is replaced by the first unused "COLUMN" + n.
                        // With headers "A", "A", the second column becomes COLUMN0, or COLUMN1 if
                        // COLUMN0 is already taken.
                        if (column != null) {
                            uIdx = 0;
                            while (true) {
                                colName = "COLUMN" + uIdx;
                                if (aTable.getColumn(colName) == null) {
                                    if (definColumns == null || !definColumns.ContainsKey(colName)) {
                                        // AddColumn gets true when no definition exists or the
                                        // defined column is numeric, and false otherwise;
                                        // DataMaxLength starts at 50 in every case.
                                        column = aTable.AddColumn(colName, true);
                                        column.DataMaxLength = 50;
                                    } else {
                                        defColumn = (DataColumn) definColumns.get(colName);
                                        if (defColumn.IsNumericType()) {
                                            column = aTable.AddColumn(colName, true);
                                            column.DataMaxLength = 50;
                                        } else {
                                            column = aTable.AddColumn(colName, false);
                                            column.DataMaxLength = 50;
                                        }
                                    }
                                    break;
                                }
                                uIdx++;
                            }
                        } else {
                            // The definition lookup uses the header text itself, whereas in the
                            // duplicate branch it uses the generated name.
                            if (definColumns == null || !definColumns.ContainsKey(colName)) {
                                column = aTable.AddColumn(colName, true);
                                column.DataMaxLength = 50;
                            } else {
                                defColumn = (DataColumn) definColumns.get(colName);
                                if (defColumn.IsNumericType()) {
                                    column = aTable.AddColumn(colName, true);
                                    column.DataMaxLength = 50;
                                } else {
                                    column = aTable.AddColumn(colName, false);
                                    column.DataMaxLength = 50;
                                }
                            }
                        }
                    } else {
                        // Every header cell inside the computed range must exist; a gap fails the
                        // whole read, which then returns false.
                        throw new Exception("header row read fail!\ncell is null");
                    }
                    LogManager.WriteLog("ScriptExcelHelper.ReadExcel2007File(ADD COLUMN:" + colName + ")");
                }
            } else {
                throw new Exception("start row is not validate");
            }

            // Data rows start right after the header row.
            aTable.ClearRows();
            uIdx = 0;
            for (r = startRow + 1; r < rowsCount; r++) {
                row = worksheet.getRow(r);
                // The first missing row ends the read, so rows after an empty gap are never loaded
                // even when they lie within rowsCount.
                if (row == null)
                    break;
                // Cancellation is checked once per row, before the row is built, so rows already
                // appended stay in the table when the exception propagates.
                if (mPacket != null) {
                    if (mPacket.IsCanceled(mPacket.getCancelKey())) {
                        throw new UserCancelException();
                    }
                }
                drRow = new DataRow(aTable);
                uIdx = 0;
                for (c = startColumn; c < cellsCount; c++) {
                    cell = row.getCell(c);
                    // Columns are fetched by position, which relies on the header loop having
                    // added exactly one column per header cell in cell order.
                    column = aTable.getColumn(uIdx);
                    if (cell != null) {
                        cellValue = getExcel2007CellValue(cell);
                        if (definColumns == null || !definColumns.ContainsKey(column.Key)) {
                            // Once a value that isn't numeric appears, the column is switched with
                            // setDataType(DataType.String) and stays that way. Rows read earlier
                            // keep their numeric values.
                            if (cellValue != null && column.IsNumericType() && !Utility.IsNumericType(cellValue)) {
                                column.setDataType(DataType.String);
                            }
                            drRow.setData(column.Key, cellValue);
                            // Lengths are measured in bytes of the string form, and since
                            // DataMaxLength starts at 50 it never drops below that; a value that
                            // converts to 60 bytes raises it to 60.
                            if (cellValue != null && column.IsStringType()) {
                                bytes = StreamHelper.toByteArray(Utility.ToString(cellValue, ""));
                                column.DataMaxLength = Math.max(column.DataMaxLength, bytes.length);
                            }
                        } else {
                            // A defined column fixes the value type instead of letting the data
                            // change it.
                            defColumn = (DataColumn) definColumns.get(column.Key);
                            if (defColumn.IsNumericType()) {
                                // A cell that cannot be converted is stored as 0.0 rather than
                                // null.
                                drRow.setData(column.Key, Utility.ToDouble(cellValue, 0.0));
                            } else {
                                String tmp = Utility.ToString(cellValue, "");
                                drRow.setData(column.Key, tmp);
                                bytes = StreamHelper.toByteArray(tmp);
                                column.DataMaxLength = Math.max(column.DataMaxLength, bytes.length);
                            }
                        }
                    } else {
                        // A missing cell inside the header range is stored as null and does not
                        // affect the column type or length.
                        drRow.setData(column.Key, null);
                    }
                    uIdx++;
                }
                // When there is no callback, every row read is appended.
                if (fetchRowFunc != null) {
                    flag = fetchRowFunc.CallBack(new ScriptDataRow(aTable, drRow));
                    // A null or "undefined" result from the script is turned into "" before
                    // lower-casing, so it needs no null check.
                    if (flag == null || "undefined".equals(flag))
                        flag = "";
                    flag = flag.toLowerCase();
                    // "true" in any letter case keeps the row, "false" stops the loop without
                    // keeping it, and any other result skips the row and reading continues.
                    if ("true".equals(flag)) {
                        aTable.AppendRow(drRow);
                    } else if ("false".equals(flag)) {
                        // the callback stops reading further rows
                        break;
                    }
                } else {
                    aTable.AppendRow(drRow);
                }
            }
            LogManager.WriteLog("ScriptExcelHelper.ReadExcel2007File(END:" + aFileName + ")");
        } catch (UserCancelException uex) {
            // Cancellation is rethrown so that it reaches the caller instead of being folded into
            // the false result.
            throw uex;
        } catch (Exception ex) {
            // Other failures, including a bad header or an unreadable file, are only logged here,
            // and the caller sees false.
            tResult = false;
            LogManager.WriteLog("ScriptExcelHelper.ReadExcel2007File", ex);
        } finally {
            row = null;
            cell = null;
            drRow = null;
            workbook = null;
            worksheet = null;

            // The stream is closed on every exit path; any exception from close is discarded so
            // that it cannot mask the result or a pending UserCancelException.
            try {
                if (fIn != null) {
                    fIn.close();
                    fIn = null;
                }
            } catch (Exception x) {
            }
        }
        return tResult;

    }

    /**
     * NaN gives null. A whole number, such as 3.0, is returned as an Integer 3, while 3.5 stays a
     * Double. A formula whose result isn't numeric falls back to its string value, and null if
     * that fails too. Blank and error cells give "", TRUE/FALSE cells that text, and any other
     * type is read as a string.
     */
    private Object getExcel2007CellValue(Cell cell) {
        if (cell != null) {
            switch (cell.getCellType()) {
                case Cell.CELL_TYPE_NUMERIC:
                case Cell.CELL_TYPE_FORMULA: {
                    try {
                        double nTmp = cell.getNumericCellValue();
                        if (Double.isNaN(nTmp)) {
                            return null;
                        } else {
                            // A value outside the int range saturates in the cast and fails the
                            // comparison, so 3e10 is returned as a Double, not an Integer.
                            if (nTmp == (int) nTmp * 1.0) {
                                return (int) nTmp;
                            } else
                                return nTmp;
                        }
                    } catch (Exception e1) {
                        // Falling back to the string value covers formula cells whose cached
                        // result is text, where reading a number throws.
                        try {
                            return cell.getStringCellValue();
                        } catch (Exception e2) {
                            return null;
                        }
                    }
                }
                case Cell.CELL_TYPE_BLANK:
                case Cell.CELL_TYPE_ERROR: {
                    return "";
                }
                case Cell.CELL_TYPE_BOOLEAN:
                    return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
                default:
                    break;
            }
            try {
                return cell.getStringCellValue();
            } catch (Exception e4) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Mirrors the .xlsx reader step for step, including the header rules, type switching,
     * cancellation and callback handling; the difference is that the workbook is opened through a
     * POIFSFileSystem and cells are converted by getExcel2003CellValue.
     */
    private boolean ReadExcel2003File(DataTable aTable, String aFileName, KeyValueCollection definColumns, IScriptCallBack fetchRowFunc) throws UserCancelException {
        FileInputStream fIn = null;
        File fTmp = null;
        POIFSFileSystem fs = null;
        Workbook workbook = null;
        Sheet worksheet = null;
        Row row = null;
        Cell cell = null;
        int startRow = 0, startColumn = 0, rowsCount = 0, cellsCount = 0;
        DataRow drRow = null;
        DataColumn column = null;
        DataColumn defColumn = null;
        int uIdx = 0;
        int c, r;
        String colName, flag;
        Object cellValue;
        boolean tResult = true;
        byte[] bytes = null;

        try {
            LogManager.WriteLog("ScriptExcelHelper.ReadExcel2003File(START:" + aFileName + ")");
            fTmp = new File(aFileName);
            if (!fTmp.exists() || !fTmp.isFile())
                throw new FileNotFoundException("File not found:" + aFileName);
            fTmp = null;

            fIn = new FileInputStream(aFileName);
            // POIFSFileSystem parses the OLE2 container that .xls files use; a file that is not in
            // that format fails here and the read returns false.
            fs = new POIFSFileSystem(fIn);
            workbook = WorkbookFactory.create(fs);
            worksheet = workbook.getSheetAt(workbook.getActiveSheetIndex());

            startRow = worksheet.getFirstRowNum();
            rowsCount = startRow + worksheet.getPhysicalNumberOfRows();
            startColumn = 0;
            aTable.ClearColumns();
            row = worksheet.getRow(startRow);
            if (row != null) {
                startColumn = row.getFirstCellNum();
                cellsCount = startColumn + row.getPhysicalNumberOfCells();
                for (c = startColumn; c < cellsCount; c++) {
                    cell = row.getCell(c);
                    if (cell != null) {
                        // As in the .xlsx path, duplicate or unnamed headers get generated
                        // "COLUMN" + n names further down.
                        colName = Utility.ToString(getExcel2003CellValue(cell), "COLUMN" + (c - startColumn));
                        column = aTable.getColumn(colName);

                        if (column != null) {
                            uIdx = 0;
                            while (true) {
                                colName = "COLUMN" + uIdx;
                                if (aTable.getColumn(colName) == null) {
                                    if (definColumns == null || !definColumns.ContainsKey(colName)) {
                                        column = aTable.AddColumn(colName, true);
                                        column.DataMaxLength = 50;
                                    } else {
                                        defColumn = (DataColumn) definColumns.get(colName);
                                        if (defColumn.IsNumericType()) {
                                            column = aTable.AddColumn(colName, true);
                                            column.DataMaxLength = 50;
                                        } else {
                                            column = aTable.AddColumn(colName, false);
                                            column.DataMaxLength = 50;
                                        }
                                    }
                                    break;
                                }
                                uIdx++;
                            }
                        } else {
                            if (definColumns == null || !definColumns.ContainsKey(colName)) {
                                column = aTable.AddColumn(colName, true);
                                column.DataMaxLength = 50;
                            } else {
                                defColumn = (DataColumn) definColumns.get(colName);
                                if (defColumn.IsNumericType()) {
                                    column = aTable.AddColumn(colName, true);
                                    column.DataMaxLength = 50;
                                } else {
                                    column = aTable.AddColumn(colName, false);
                                    column.DataMaxLength = 50;
                                }
                            }
                        }
                    } else {
                        throw new Exception("header row read fail!\ncell is null");
                    }
                    LogManager.WriteLog("ScriptExcelHelper.ReadExcel2003File(ADD COLUMN:" + colName + ")");
                }
            } else {
                throw new Exception("start row is not validate");
            }

            aTable.ClearRows();
            uIdx = 0;
            // The first missing row ends the loop, and a cancel request is checked before each row
            // is built.
            for (r = startRow + 1; r < rowsCount; r++) {
                row = worksheet.getRow(r);
                if (row == null)
                    break;
                if (mPacket != null) {
                    if (mPacket.IsCanceled(mPacket.getCancelKey())) {
                        throw new UserCancelException();
                    }
                }
                drRow = new DataRow(aTable);
                uIdx = 0;
                for (c = startColumn; c < cellsCount; c++) {
                    cell = row.getCell(c);
                    column = aTable.getColumn(uIdx);
                    if (cell != null) {
                        cellValue = getExcel2003CellValue(cell);
                        if (definColumns == null || !definColumns.ContainsKey(column.Key)) {
                            // A column loses its numeric type for the rest of the read at the
                            // first non-numeric cell, while values stored earlier stay as they
                            // were.
                            if (cellValue != null && column.IsNumericType() && !Utility.IsNumericType(cellValue)) {
                                column.setDataType(DataType.String);
                            }
                            drRow.setData(column.Key, cellValue);
                            if (cellValue != null && column.IsStringType()) {
                                bytes = StreamHelper.toByteArray(Utility.ToString(cellValue, ""));
                                column.DataMaxLength = Math.max(column.DataMaxLength, bytes.length);
                            }
                        } else {
                            defColumn = (DataColumn) definColumns.get(column.Key);
                            if (defColumn.IsNumericType()) {
                                drRow.setData(column.Key, Utility.ToDouble(cellValue, 0.0));
                            } else {
                                String tmp = Utility.ToString(cellValue, "");
                                drRow.setData(column.Key, tmp);
                                bytes = StreamHelper.toByteArray(tmp);
                                column.DataMaxLength = Math.max(column.DataMaxLength, bytes.length);
                            }
                        }
                    } else {
                        drRow.setData(column.Key, null);
                    }
                    uIdx++;
                }
                if (fetchRowFunc != null) {
                    flag = fetchRowFunc.CallBack(new ScriptDataRow(aTable, drRow));
                    // Unlike the .xlsx path, "undefined" is not mapped to "" here, but it still
                    // matches neither "true" nor "false", so the row is skipped just the same.
                    if (flag == null)
                        flag = "";
                    flag = flag.toLowerCase();
                    if ("true".equals(flag)) {
                        aTable.AppendRow(drRow);
                    } else if ("false".equals(flag)) {
                        // the callback stops reading further rows
                        break;
                    }
                } else {
                    aTable.AppendRow(drRow);
                }
            }
            LogManager.WriteLog("ScriptExcelHelper.ReadExcel2003File(END:" + aFileName + ")");
        } catch (UserCancelException uex) {
            throw uex;
        } catch (Exception ex) {
            // The exception is logged and the caller gets false, which the public overloads turn
            // into a DataException.
            tResult = false;
            LogManager.WriteLog("ScriptExcelHelper.ReadExcel2003File", ex);
        } finally {
            row = null;
            cell = null;
            drRow = null;
            workbook = null;
            worksheet = null;
            fs = null;

            try {
                if (fIn != null) {
                    fIn.close();
                    fIn = null;
                }
            } catch (Exception x) {
            }
        }
        return tResult;
    }

    /**
     * Applies the same conversion rules as getExcel2007CellValue: NaN gives null, whole numbers
     * within the int range give an Integer, blank and error cells give "", and boolean cells give
     * "TRUE" or "FALSE".
     */
    private Object getExcel2003CellValue(Cell cell) {
        if (cell != null) {
            switch (cell.getCellType()) {
                case Cell.CELL_TYPE_NUMERIC:
                case Cell.CELL_TYPE_FORMULA: {
                    try {
                        double nTmp = cell.getNumericCellValue();
                        if (Double.isNaN(nTmp)) {
                            return null;
                        } else {
                            if (nTmp == (int) nTmp * 1.0) {
                                return (int) nTmp;
                            } else
                                return nTmp;
                        }
                    } catch (Exception e1) {
                        try {
                            return cell.getStringCellValue();
                        } catch (Exception e2) {
                            return null;
                        }
                    }
                }
                case Cell.CELL_TYPE_BLANK:
                case Cell.CELL_TYPE_ERROR: {
                    return "";
                }
                case Cell.CELL_TYPE_BOOLEAN:
                    return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
                default:
                    break;
            }
            try {
                return cell.getStringCellValue();
            } catch (Exception e4) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Set only by the Packet overload of ReadExcelTable and read by both file readers for their
     * per-row cancel check; null means cancellation is never checked.
     */
    private Packet mPacket;
}
