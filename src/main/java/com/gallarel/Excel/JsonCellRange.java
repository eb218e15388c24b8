/*
 * Streams cells from an exported JSON file into a worksheet. iteratorCellRange opens a
 * JsonDataReader on the file and returns an iterator whose next() reads one JSON record per cell
 * and offsets its "R"/"C" by the start position. It takes the value from "V" or an image from
 * "IMG", applies a style looked up through styleItems by the "S" key, and merges "RS"×"CS" spans
 * on the worksheet. hasNext closes the reader once data runs out. Dispose also closes it, then
 * deletes the JSON file and its folder when that folder becomes empty.
 */
package com.gallarel.Excel;

import com.gallarel.Data.LogManager;
import com.gallarel.Excel.Drawing.Image;
import com.gallarel.Excel.Json.JsonItem;
import com.gallarel.Excel.Json.JsonItemList;
import com.gallarel.Excel.Style.Style;
import com.gallarel.common.XMatrix;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class JsonCellRange extends CellRange {
    private String exportJsonPath = null;
    private int startRow = 0;
    private int startColumn = 0;
    protected WorkSheet mWorkSheet = null;
    private JsonDataReader jsonReader = null;
    /**
     * Maps style keys from each record's "S" field to style indexes in the workbook Style; the
     * "MERGE_CHILD_CELL" entry serves records without "S".
     */
    private HashMap<String, Integer> styleItems = null;

    public JsonCellRange(String exportJsonPath, int startRow, int startColumn, WorkSheet workSheet, HashMap<String, Integer> styleItems) {
        this.exportJsonPath = exportJsonPath;
        this.startRow = startRow;
        this.startColumn = startColumn;
        mWorkSheet = workSheet;
        this.styleItems = styleItems;

        LogManager.Debug("JsonCellRange (exportJsonPath: " + exportJsonPath + ")");
        LogManager.WriteLog("JsonCellRange (startRow: " + startRow + ", startColumn:" + startColumn + ")");

        setRangeName(startRow, startColumn);
    }

    @Override
    public Iterator<CellRange> iteratorCellRange() throws IOException {
        LogManager.Debug("JsonCellRange.JsonCellRangeIterator Start");
        return new JsonCellRangeIterator(this);
    }

    class JsonCellRangeIterator implements Iterator<CellRange> {
        private JsonCellRange mParent = null;
        private int startRow = 0;
        private int startColumn = 0;
        private int rowPos = 0;
        private int colPos = 0;
        private Style style = null;

        public JsonCellRangeIterator(JsonCellRange parent) throws IOException {
            mParent = parent;
            mParent.jsonReader = new JsonDataReader(mParent.exportJsonPath);
            startRow = parent.startRow;
            startColumn = parent.startColumn;
            this.rowPos = startRow;
            this.colPos = startColumn;

            // Workbook-wide style table that turns the indexes from styleItems into CellStyle
            // objects.
            style = parent.mWorkSheet.getWorkBook().getStyle();
        }

        @Override
        public boolean hasNext() {
            try {
                // Reaching the end closes the reader at once so the file is released, and an
                // IOException also ends iteration.
                if (mParent.jsonReader.hasNext()) {
                    return true;
                } else {
                    mParent.jsonReader.endReadJson();
                }
            } catch (IOException e) {
                LogManager.WriteLog("JsonCellRange.JsonCellRangeIterator hasNext() IOException - Row: " + rowPos + ", Col: " + colPos);
                return false;
            }
            return false;
        }

        @Override
        public CellRange next() {
            // Placeholder at the previous position, returned as-is if reading fails before the
            // real range is built.
            CellRange cellRange = new CellRange(rowPos, colPos);
            WorkSheet ws = mParent.mWorkSheet;
            HashMap<String, Integer> styleItems = mParent.styleItems;
            try {
                JsonItemList itemList = mParent.jsonReader.readJson();

                // Record coordinates are relative to the start: with startRow 5 and "R" 2, the
                // cell lands on row 7.
                rowPos = startRow + itemList.getItemInteger("R");
                colPos = startColumn + itemList.getItemInteger("C");

                cellRange = new CellRange(rowPos, colPos);

                JsonItem cellValue = itemList.getItem("V");
                if (cellValue != null) {
                    // Number values are stored as Double; strings, booleans and nulls go in as
                    // text through getItemString.
                    cellRange.setCellType(cellValue.getType());
                    if (cellRange.getCellType() == CellRange.enCellType.Number)
                        cellRange.setCellValue(Double.valueOf(itemList.getItemDouble("V")));
                    else
                        cellRange.setCellText(itemList.getItemString("V"));
                } else {
                    // "IMG" names a file under WEB_IMAGES in the report path, and the image is
                    // anchored to this one cell. A missing file is skipped silently, leaving a
                    // String cell with no text.
                    cellValue = itemList.getItem("IMG");
                    if (cellValue != null) {
                        cellRange.setCellType(CellRange.enCellType.String);
                        String imgFullPath = XMatrix.PATH_REPORTPATH + File.separatorChar + "WEB_IMAGES" + File.separatorChar + itemList.getItemString("IMG");
                        File f = new File(imgFullPath);
                        if(f.exists())
                        {
                            Image img = ws.CreateImage(imgFullPath, cellRange.getRow(), cellRange.getColumn(), cellRange.getRow(), cellRange.getColumn(), 0, 0, "png");
                            ws.AddInsertImage(img);
                        }
                    } else {
                        cellRange.setCellType(CellRange.enCellType.Empty);
                    }
                }

                // An "S" key absent from styleItems leaves the cell's default style, whereas a
                // record with no "S" at all gets the merge-child style.
                cellValue = itemList.getItem("S");
                if (cellValue != null) {
                    String styleKey = cellValue.getValue().toString();
                    if (styleItems.containsKey(styleKey))
                        cellRange.setCellStyle(style.getCellStyle(styleItems.get(styleKey)));
                } else {
                    cellRange.setCellStyle(style.getCellStyle(styleItems.get("MERGE_CHILD_CELL")));
                }

                // Spans default to 1, so only larger spans merge; a cell at (7,3) with RS 2 and CS
                // 3 merges (7,3) through (8,5).
                int rowSpan = itemList.getItemInteger("RS", 1);
                int colSpan = itemList.getItemInteger("CS", 1);

                if (rowSpan > 1 || colSpan > 1) {
                    ws.MergeCell(rowPos, colPos, rowPos + rowSpan - 1, colPos + colSpan - 1);
                }

            } catch (Exception e) {
                // Errors are logged and the partly filled range is still returned, so one bad
                // record does not stop the iteration.
                LogManager.WriteLog("JsonCellRange.JsonCellRangeIterator next() IOException - Row: " + rowPos + ", Col: " + colPos , e);
            }
            return cellRange;
        }

        @Override
        public void remove() {

        }
    }

    @Override
    public void Dispose() {
        if (jsonReader != null)
            jsonReader.endReadJson();
        mWorkSheet = null;
        jsonReader = null;
        if(styleItems != null) {
            styleItems.clear();
            styleItems = null;
        }
        // File removal errors are ignored; the parent folder is deleted only when nothing else is
        // left in it.
        try {
            if (exportJsonPath != null) {
                File f = new File(exportJsonPath);
                if(f.exists() && f.isFile())
                    f.delete();
                f = f.getParentFile();
                if(f != null && f.listFiles().length == 0)
                    f.delete();
            }
        } catch(Exception e) {

        }
        // Runs after the local cleanup so the base class releases its own state last.
        super.Dispose();
    }
}
