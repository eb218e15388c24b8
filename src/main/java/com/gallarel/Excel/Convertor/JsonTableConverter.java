/*
 * Serializes a workbook's sheets into one JSON document of styles and tables, and sends it to a
 * string, a response data set or a file under the report path. Each public entry point builds a
 * writer and passes it to the private write method. That method recalculates the workbook, picks
 * the target sheets and writes the shared style map. It then emits each sheet's freeze panes,
 * columns, rows with their cells, and image shapes. Before a sheet's rows are written,
 * mergeProcess rewrites merge properties on its cells so the JSON carries visible-only spans, and
 * getResizeValue turns special resize names into per-axis bit flags.
 */
package com.gallarel.Excel.Convertor;

import com.google.gson.JsonObject;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Excel.CellRange;
import com.gallarel.Excel.Chart.Chart;
import com.gallarel.Excel.ColumnList;
import com.gallarel.Excel.Drawing.DrawingObject;
import com.gallarel.Excel.Drawing.Image;
import com.gallarel.Excel.Drawing.RangeArea;
import com.gallarel.Excel.FormatValue;
import com.gallarel.Excel.NameRangeList;
import com.gallarel.Excel.Shape.ImageShape;
import com.gallarel.Excel.Style.CellStyle;
import com.gallarel.Excel.Style.CellStyleList;
import com.gallarel.Excel.Style.FontStyle;
import com.gallarel.Excel.WorkBook;
import com.gallarel.Excel.WorkSheet;
import com.gallarel.Excel.Writer.FileWriter;
import com.gallarel.Excel.Writer.ResponsePrintWriter;
import com.gallarel.Excel.Writer.StringWriter;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.collection.KeyValueItem;
import com.gallarel.common.XMatrix;
import com.gallarel.export.studio.ImageUtility;
import com.gallarel.script.ScriptResponsePacket;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Wraps a single workbook. The public methods are synchronized because write recalculates the
 * workbook and mergeProcess changes cell properties, so one converter instance runs one export at
 * a time.
 */
public class JsonTableConverter {
    /**
     * Workbook exported by every public method. It is also the source of the default font values,
     * column pixel conversion and cancellation checks inside write.
     */
    private WorkBook mWorkBook;

    public JsonTableConverter(WorkBook wb) {
        mWorkBook = wb;
    }

    /**
     * Builds the whole JSON in memory through a StringWriter and returns its text. sheetNames is a
     * comma-separated list, and null or empty selects every sheet.
     */
    public synchronized String getJsonString(String sheetNames) throws Exception {
        StringWriter writer = new StringWriter();
        write(mWorkBook, writer, sheetNames);
        return writer.toString();
    }

    /**
     * Unwraps the data set from the script response packet and delegates to the DataSet overload,
     * so both paths share the same stream setup and end marking.
     */
    public synchronized void WriteResponse(ScriptResponsePacket response,
                                           String sheetNames) throws Exception {
        DataSet ds = response.getDataSet().getDataSet();
        WriteResponse(ds, sheetNames);
    }

    /**
     * Calls WriteStream(null) before asking for the response writer, streams the JSON through it,
     * then sets the write-end flag. The flag is not set if write throws, because the exception
     * propagates before that line.
     */
    public synchronized void WriteResponse(DataSet response, String sheetNames) throws Exception {
        response.WriteStream(null);
        ResponsePrintWriter writer = new ResponsePrintWriter(response.getResponseWriter());
        write(mWorkBook, writer, sheetNames);
        response.setResponseWriteEnd(true);
    }

    /**
     * Resolves folder relative to XMatrix.PATH_REPORTPATH and creates that folder before the file
     * writer is opened on fileName inside it.
     */
    public synchronized void WriteToFile(String folder, String fileName, String sheetNames)
            throws FileNotFoundException, Exception {
        String fullPath = FileSystemHelper.PathCombine(XMatrix.PATH_REPORTPATH, folder);
        FileSystemHelper.CreateFolder(fullPath);
        fullPath = FileSystemHelper.PathCombine(fullPath, fileName);
        write(mWorkBook, new FileWriter(fullPath), sheetNames);
    }

    /**
     * Returns a bit set for one cell axis: bit 1 when some resize range whose type has bit 1
     * contains colIndex, and bit 2 when one whose type has bit 2 contains rowIndex. Pass -1 for an
     * axis to skip it, and a null or empty list returns 0. Example: range X (type 1, contains
     * column 3) and range Y (type 3, contains row 5); getResizeValue(list, 3, -1) finds col 1 and
     * row 0 and returns 1.
     */
    private int getResizeValue(Vector<NameRangeList> resizeRange, int colIndex, int rowIndex) {
        if (resizeRange != null && resizeRange.size() > 0) {
            Iterator<NameRangeList> iter = resizeRange.iterator();
            NameRangeList nrl = null;
            int col = 0;
            int row = 0;
            while (iter.hasNext()) {
                nrl = iter.next();
                // Skipped once col is 1, so a later containing range whose type lacks bit 1 cannot
                // clear a bit already found; the same holds for row at 92's early return of 3.
                if (colIndex > 0 && col != 1) {
                    if (nrl.IsContainColumn(colIndex)) {
                        col = nrl.getResizeType() & 1;
                    }
                }
                if (rowIndex > 0 && row != 2) {
                    if (nrl.IsContainRow(rowIndex)) {
                        row = nrl.getResizeType() & 2;
                    }
                }
                if (col == 1 && row == 2) {
                    return 3;
                }
            }
            return col + row;
        }
        return 0;
    }

    /**
     * Writes the full JSON document. The top level holds default font fields, a Styles object
     * keyed "S" plus style index, and a Tables array with one object per target sheet in request
     * order. On any exception the error is logged under the workbook's execute key and rethrown,
     * and the writer is not committed.
     */
    private void write(WorkBook wb, FileWriter writer, String sheetNames) throws Exception {
        String logKey = "";
        try {
            // WorkBook calculation processing
            logKey = wb.getExecuteKey();
            LogManager.Debug(logKey, "i-GRID OUT PUT:WorkBook Calculate ");
            // Recalculation runs before anything is read, so the cell values, types and formatted
            // text taken below reflect current formulas.
            wb.Calculate(true);
            // Worksheet list
            String[] worksheetNames = null;
            Vector<WorkSheet> targetSheetList = new Vector<WorkSheet>();
            Vector<WorkSheet> workSheets = wb.getWorkSheets();
            WorkSheet ws = null;
            int len = 0, i = 0, r = 0, c = 0, rLen = 0, cLen = 0, width = 0, height = 0, resizeValue = 0;
            double size = 0;
            boolean hasPercentColumn = false, hasPercentRow = false;
            LogManager.Debug(logKey, "i-GRID OUT PUT:WRITE START");
            // Get the display sheet based on the sheet name
            if (!Utility.IsNullOrEmpty(sheetNames)) {
                // Names are split on commas and trimmed. Names with no matching sheet are dropped
                // silently, and a name listed twice yields two tables for that sheet; for example,
                // "Sheet1, Missing" exports Sheet1 only.
                worksheetNames = sheetNames.split(",");
                len = worksheetNames.length;
                for (i = 0; i < len; i++) {
                    ws = wb.getWorkSheet(worksheetNames[i].trim());
                    if (ws != null) {
                        targetSheetList.add(ws);
                    }
                }
            } else {
                len = workSheets.size();
                for (i = 0; i < len; i++) {
                    ws = workSheets.get(i);
                    targetSheetList.add(ws);
                }
            }
            // Reached when every requested name was unknown, or when the workbook has no sheets at
            // all.
            if (targetSheetList.isEmpty()) {
                throw new DataException("target sheet is empty");
            }

            // Indentation prefixes only; they change the layout of the output, not its JSON
            // meaning.
            final String TAB1 = " ";
            final String TAB2 = "  ";
            final String TAB3 = "   ";
            final String TAB4 = "    ";
            final String TAB5 = "     ";

            boolean hasExpandProperties = false;
            CellStyleList styleList = wb.getStyle().getCellStyles();
            Iterator<CellStyle> cellStyles = styleList.getCellStyleList().iterator();
            CellStyle style = null;
            ColumnList.Column column = null;
            int arrayIndex = 0;
            LogManager.Debug(logKey, "i-GRID OUT PUT:WRITE STYLES");
            // Create WorkBook Style
            writer.writeLine("{");
            writer.writeLine(TAB1 + " \"DefaultFontName\":\"" + mWorkBook.DefaultFontName + "\"");

            // DefaultFontSize is sent in pixels through ConvertPointToPixel, while OriginFontSize
            // keeps the raw point value.
            writer.writeLine(TAB1 + " ,\"DefaultFontSize\":" + FontStyle.ConvertPointToPixel(
                    mWorkBook.DefaultFontSize));
            writer.writeLine(TAB1 + " ,\"OriginFontSize\":" + mWorkBook.DefaultFontSize);
            writer.writeLine(TAB1 + ",\"Styles\":{");
            while (cellStyles.hasNext()) {
                style = cellStyles.next();
                // A comma is written before each style after the first, so the Styles object stays
                // valid however many styles exist, including none.
                if (arrayIndex > 0) {
                    writer.writeLine(",");
                }
                writer.write(TAB2 + " \"S" + style.getIndex() + "\":");
                writer.write(style.getJsonText(wb));

                arrayIndex++;
            }
            writer.writeLine("");
            writer.writeLine(TAB2 + "},");

            //The processing that references special names
            Vector<NameRangeList> resizeRange = new Vector<NameRangeList>();
            // Every item in SpecialNameList is cast to NameRangeList. The three resize prefixes
            // feed one list because getResizeValue reads the axis from each range's resize type,
            // not from its name. Auto-size ranges are applied to the workbook here, before any
            // column width or row height is read below.
            if (wb.SpecialNameList != null) {
                NameRangeList nrlItem;
                Iterator<KeyValueItem> kvIter = wb.SpecialNameList.getIterator();
                while (kvIter.hasNext()) {
                    nrlItem = (NameRangeList) kvIter.next();
                    if (nrlItem.Key.startsWith("_RESIZE_AREA_")) {
                        resizeRange.add(nrlItem);
                    } else if (nrlItem.Key.startsWith("_RESIZE_ROW_")) {
                        resizeRange.add(nrlItem);
                    } else if (nrlItem.Key.startsWith("_RESIZE_COLUMN_")) {
                        resizeRange.add(nrlItem);
                    } else if (nrlItem.Key.startsWith("_AUTO_SIZE_")) {
                        nrlItem.setAutoSize(wb);
                    }
                }
            }
            writer.writeLine(TAB1 + "\"Tables\":[");
            len = targetSheetList.size();
            RangeArea tableSize;
            FormatValue colorText;
            ColumnList columnList;
            RangeArea columnHeaderArea;
            ColumnList.Column col;
            CellRange rng;
            for (i = 0; i < len; i++) {
                ws = targetSheetList.get(i);
                // Reset for each sheet, so each table reports only its own percent sizes and
                // expand properties.
                hasExpandProperties = hasPercentColumn = hasPercentRow = false;
                LogManager.Debug(logKey, "i-GRID OUT PUT:Calculate TableRanges");
                // Calculate ranges information of data that is in the worksheet
                tableSize = ws.getTableRange();
                columnList = ws.getColumns();
                columnHeaderArea = ws.getColumnHeaderRange();
                // mergeProcess must run before any row of this sheet is written, because the cell
                // loop exports the colspan, rowspan and Merged properties it sets.
                LogManager.Debug(logKey, "i-GRID OUT PUT:Calculate MergeRanges");
                // Processing to merged cell
                mergeProcess(ws, tableSize);
                // Set worksheet start
                if (i > 0) {
                    writer.write(TAB2 + ",{");
                } else {
                    writer.write(TAB2 + "{");
                }
                writer.writeLine("");
                // Without a freeze cell, -1 for both row and column marks that no panes are
                // frozen.
                rng = ws.getFreezeCell();
                if (rng != null) {
                    writer.writeLine(TAB3 + "\"FreezePanes\":{\"Row\": " + rng.getRow() + " , \"Column\": " + rng.getColumn() + "} ");
                } else {
                    writer.writeLine(TAB3 + "\"FreezePanes\":{\"Row\":-1, \"Column\":-1} ");
                }

                // Write the column definitions information
                writer.writeLine(TAB3 + ",\"Columns\":[");
                LogManager.Debug(logKey, "i-GRID OUT PUT:Write Columns");
                // arrayIndex counts entries actually written, not loop positions, so skipped
                // hidden columns never leave a stray or missing comma.
                arrayIndex = 0;
                for (c = 1, cLen = tableSize.getRight(); c <= cLen; c++) {
                    col = columnList.getColumn(c);
                    int widthUnit;
                    if (col != null) {
                        // A width of zero or less marks a hidden column. It gets no entry here,
                        // and its cells are skipped in the row loop too.
                        if (col.getWidth() <= 0) {
                            continue;
                        }
                        width = mWorkBook.getPixelFromColumnWidth(col.getWidth());
                        size = col.getWidth();
                        // A percent width sets Unit 1 and HasPerCol. The pixel width is still
                        // converted from the stored value, and W carries that raw value.
                        if (col.getWidthUnit() == ColumnList.eniGridSizeUnit.Percent) {
                            widthUnit = 1;
                            hasPercentColumn = true;
                        } else {
                            widthUnit = 0;
                        }
                    } else {
                        // Columns with no definition get a fixed 71 pixel width and W of -1,
                        // marking that no stored width exists.
                        width = 71;
                        size = -1;
                        widthUnit = 0;
                    }
                    if (arrayIndex > 0) {
                        writer.write(TAB4 + ",");
                    } else {
                        writer.write(TAB4);
                    }
                    // Columns inside the column header area always get Resize 1. Elsewhere, Resize
                    // 1 is written only when a resize range with bit 1 contains the column, and
                    // the key is omitted otherwise.
                    if (columnHeaderArea != null && columnHeaderArea.IsContainColumn(c)) {
                        writer.writeLine("{\"Index\": " + c + " , \"width\":" + width + " ,\"Resize\":1, \"W\":" + size + " , \"Unit\":" + widthUnit + " }");
                    } else {
                        resizeValue = getResizeValue(resizeRange, c, -1);
                        if ((resizeValue & 1) == 1) {
                            writer.writeLine("{\"Index\": " + c + " , \"width\":" + width + " ,\"Resize\":1, \"W\":" + size + " , \"Unit\":" + widthUnit + " }");
                        } else {
                            writer.writeLine("{\"Index\": " + c + " , \"width\":" + width + ",\"W\":" + size + " , \"Unit\":" + widthUnit + " }");
                        }
                    }
                    arrayIndex++;
                }
                writer.writeLine(TAB4 + "]");
                writer.Flush();
                // Write the row definitions information
                LogManager.Debug(logKey, "i-GRID OUT PUT:Write Rows=" + tableSize.getBottom());
                writer.writeLine(TAB3 + ", \"Rows\":[");
                arrayIndex = 0;
                // Each row object is opened without its closing brace. The Cells array is appended
                // to it, and the "]}" after the cell loop closes both.
                for (r = 1, rLen = tableSize.getBottom(); r <= rLen; r++) {
                    size = ws.getRowHeight(r);
                    height = ws.getRowHeightPixel(r);
                    // A pixel height of 0 means a hidden row, which is left out along with its
                    // cells. A height of -1 means no explicit height and becomes 22 pixels.
                    if (height == 0) {
                        // Hidden row
                        continue;
                    }
                    if (height == -1) {
                        height = 22;
                    }
                    if (arrayIndex > 0) {
                        writer.write(TAB4 + ",");
                    } else {
                        writer.write(TAB4);
                    }
                    // Whether the row height has a percentage
                    if (ws.RowHeightPercentList != null && ws.RowHeightPercentList.containsKey(r)) {
                        hasPercentRow = true;
                        if (columnHeaderArea != null && columnHeaderArea.IsContainRow(r)) {
                            writer.writeLine("{\"R\":" + r + ",\"Height\":" + height + ",\"height\":" + height + ",\"Resize\":1,\"H\":" + size + ",\"Unit\":1");
                        } else {
                            resizeValue = getResizeValue(resizeRange, -1, r);
                            if ((resizeValue & 2) == 2) {
                                writer.writeLine("{\"R\":" + r + ",\"Height\":" + height + ",\"height\":" + height + ",\"Resize\":2,\"H\":" + size + ",\"Unit\":1");
                            } else {
                                writer.writeLine("{\"R\":" + r + ",\"Height\":" + height + ",\"height\":" + height + ",\"H\":" + size + ",\"Unit\":1");
                            }
                        }
                    } else {
                        if (columnHeaderArea != null && columnHeaderArea.IsContainRow(r)) {
                            writer.writeLine("{\"R\":" + r + ",\"Height\":" + height + ",\"height\":" + height + ",\"Resize\":1,\"H\":" + size + " ");
                        } else {
                            resizeValue = getResizeValue(resizeRange, -1, r);
                            if ((resizeValue & 2) == 2) {
                                writer.writeLine("{\"R\":" + r + ",\"Height\":" + height + ",\"height\":" + height + ",\"Resize\":2,\"H\":" + size + " ");
                            } else {
                                writer.writeLine("{\"R\":" + r + ",\"Height\":" + height + ",\"height\":" + height + ",\"H\":" + size + " ");
                            }
                        }
                    }
                    arrayIndex++;
                    // write the cell value information of each row
                    writer.writeLine(TAB4 + ",\"Cells\":[");
                    // Counts cells actually written in this row, so commas stay correct when
                    // hidden-column cells are skipped.
                    int dispCellIndex = 0;
                    JsonObject jObject = null;
                    TreeMap<String, String> cellProperties = null;
                    // Property names that start with "M" (MC, MR, MS) set the sheet's
                    // UsageExpand flag. Merged is written as a boolean only when its value is
                    // "true"; every other property is copied as a string.
                    for (c = 1, cLen = tableSize.getRight(); c <= cLen; c++) {
                        rng = ws.getRange(r, c);
                        String rngName = rng.getRangeName();
                        jObject = new JsonObject();
                        jObject.addProperty("Range", rngName);
                        jObject.addProperty("R", r);
                        jObject.addProperty("C", c);

                        // Properties are scanned before the hidden-column check below. A hidden
                        // column's MC, MR or MS property therefore still turns UsageExpand on,
                        // even though that cell is not written.
                        cellProperties = rng.getProperties();
                        if (cellProperties != null) {
                            Set<String> cellKeys = cellProperties.keySet();
                            for (String key : cellKeys) {
                                if ("Merged".equals(key)) {
                                    if ("true".equals(cellProperties.get(key))) {
                                        jObject.addProperty(key, true);
                                    }
                                } else {
                                    jObject.addProperty(key, cellProperties.get(key));
                                }

                                if ("MC".equals(key) || "MR".equals(key) || "MS".equals(key)) {
                                    hasExpandProperties = true;
                                }
                            }
                        }
                        column = columnList.getColumn(c);
                        // Same hidden-column rule as the Columns array, so each row's cells line
                        // up with the listed columns. Example: with column 2 at width 0 and a
                        // right edge of 3, the row holds cells for C 1 and 3 only.
                        if (column != null && column.getWidth() <= 0) {
                            continue;
                        }
                        style = rng.getCellStyle();
                        if (style != null) {
                            jObject.addProperty("class", "S" + style.getIndex());
                        }

                        // Formatted text and the optional color come from one call. Only Number
                        // cells export the color, as ARGB.
                        colorText = rng.getJsonText();
                        // Formula errors are written as String cells holding the usual spreadsheet
                        // error text. Cell types not listed get only their range, position, style
                        // and properties.
                        switch (rng.getCellType()) {
                            case Number:
                                jObject.addProperty("Type", "Number");
                                jObject.addProperty("Value", rng.getCellValue());
                                jObject.addProperty("Text", colorText.Text);
                                if (!Utility.IsNullOrEmpty(rng.getFormula())) {
                                    jObject.addProperty("Formula", rng.getFormula());
                                }
                                if (colorText.HasColor()) {
                                    jObject.addProperty("Color", colorText.getArgbColor());
                                }
                                break;
                            // Boolean and DateTime cells are exported with String type and the
                            // formatted text as both Value and Text, so their raw values are not
                            // sent.
                            case String:
                            case Boolean:
                            case DateTime:
                                jObject.addProperty("Type", "String");
                                jObject.addProperty("Value", colorText.Text);
                                jObject.addProperty("Text", colorText.Text);
                                if (!Utility.IsNullOrEmpty(rng.getFormula())) {
                                    jObject.addProperty("Formula", rng.getFormula());
                                }
                                break;
                            case Empty:
                                jObject.addProperty("Type", "Empty");
                                break;
                            case DivideZero:
                                jObject.addProperty("Type", "String");
                                jObject.addProperty("Value", "#DIV/0!");
                                jObject.addProperty("Text", "#DIV/0!");
                                break;
                            case RefError:
                                jObject.addProperty("Type", "String");
                                jObject.addProperty("Value", "#REF!");
                                jObject.addProperty("Text", "#REF!");
                                break;
                            case NotValue:
                                jObject.addProperty("Type", "String");
                                jObject.addProperty("Value", "#VALUE!");
                                jObject.addProperty("Text", "#VALUE!");
                                break;
                            case NotAvaliable:
                                jObject.addProperty("Type", "String");
                                jObject.addProperty("Value", "#N/A");
                                jObject.addProperty("Text", "#N/A");
                                break;
                            case NotSupportFunction:
                                jObject.addProperty("Type", "String");
                                jObject.addProperty("Value", "#NAME?");
                                jObject.addProperty("Text", "#NAME?");
                                break;
                            case NotNumber:
                                jObject.addProperty("Type", "String");
                                jObject.addProperty("Value", "#NUM!");
                                jObject.addProperty("Text", "#NUM!");
                                break;
                        }

                        // Add base64 of image objects
                        DrawingObject image;
                        String base64Text = null;
                        // Each drawing anchored to this cell is turned into base64 text. An image
                        // backed by a file is converted from its path as PNG, other images give
                        // their stored string, and charts give theirs. Gson's addProperty replaces
                        // an existing key, so when several drawings yield non-empty text only the
                        // last one stays in Image.
                        ArrayList<DrawingObject> drawingList = ws.getDrawingObjects(rng);
                        if (drawingList != null && drawingList.size() > 0) {
                            Iterator<DrawingObject> imageIterator = drawingList.iterator();
                            while (imageIterator.hasNext()) {
                                base64Text = null;
                                image = imageIterator.next();
                                if (image instanceof Image) {
                                    if (((Image) image).HasImageFile()) {
                                        base64Text = ImageUtility
                                                .ConvertPngFileToBase64(((Image) image).getFilePath());
                                    } else {
                                        base64Text = ((Image) image).getImageBase64Str();
                                    }
                                } else if (image instanceof Chart) {
                                    base64Text = ((Chart) image).getImageBase64Str();
                                }
                                if (!Utility.IsNullOrEmpty(base64Text)) {
                                    jObject.addProperty("Image", base64Text);
                                }
                            }
                        }
                        // A leading comma is written only from the second cell written in the row.
                        if (dispCellIndex > 0) {
                            writer.writeLine(TAB5 + "," + jObject.toString());
                        } else {
                            writer.writeLine(TAB5 + " " + jObject.toString());
                        }
                        dispCellIndex++;
                    }
                    writer.writeLine(TAB5 + "]}");
                    writer.Flush();
                    // Progress is logged every 1000 rows. CheckCanceled runs on visible rows whose
                    // number is a multiple of 10, because hidden rows continue before reaching
                    // this point.
                    if (r > 0 && ((r % 1000) == 0)) {
                        LogManager.Debug(logKey, "i-GRID OUT PUT:Write Rows (" + r + "/" + rLen + ")");
                    }
                    if ((r % 10) == 0) {
                        mWorkBook.CheckCanceled();
                    }
                }
                writer.writeLine(TAB4 + "]");
                // Written after the rows because all three flags are known only once every column
                // and row of the sheet has been visited.
                writer.writeLine(TAB4 + ",\"UsageExpand\":" + hasExpandProperties);
                writer.writeLine(TAB4 + ",\"HasPerCol\":" + hasPercentColumn);
                writer.writeLine(TAB4 + ",\"HasPerRow\":" + hasPercentRow);
                // Write the image information in the worksheet
                if (ws.ImageShapeList != null) {
                    writer.writeLine(TAB4 + ",\"ShapeImages\":[");
                    int idxOfShp = 0;
                    for (ImageShape shp : ws.ImageShapeList) {
                        if (shp.WriteJson(mWorkBook, ws, writer, idxOfShp, TAB5)) {
                            idxOfShp++;
                        }
                    }
                    writer.writeLine(TAB4 + "]");
                }
                writer.writeLine(TAB2 + "}");
            }
            writer.writeLine(TAB1 + "]");
            writer.writeLine("}");
            // The writer is committed and disposed here, before the end log, only when the whole
            // document has been written.
            writer.Commit();
            writer.Dispose();
        } catch (Exception e) {
            // The log tag joins the execute key with the method name. The same exception is
            // rethrown, so callers see the original failure.
            LogManager.WriteLog(logKey + "JsonTableConverter.write", e);
            throw e;
        }
        LogManager.Debug(logKey,"i-GRID OUT PUT:WRITE END");
    }

    /**
     * For each merged area of the sheet, rewrites the cell properties that write exports. The
     * top-left cell loses Merged and gains colspan and rowspan that count only visible columns and
     * rows inside the table. Example: merge A1:C2 with column B at width 0; colSpan starts at 3, B
     * drops it to 2, C keeps it, D is outside, so colspan is "2". Row 2 is visible, so rowspan is
     * "2".
     */
    private void mergeProcess(WorkSheet ws, RangeArea tableSize) throws DataException {
        KeyValueCollection mergeList = ws.getMergeCell();
        int x = 0, r = 0, c = 0, iLen = 0, cLen = 0, rLen = 0;
        RangeArea merge = null;
        CellRange range = null, child = null;
        ColumnList.Column column = null;
        int rowSpan = 1, colSpan = 1;
        int height = 0;
        ColumnList columnList = ws.getColumns();
        iLen = mergeList.Count();
        for (int i = 0; i < iLen; i++) {

            // The merge collection key is the range text that RangeArea parses into bounds.
            merge = new RangeArea(mergeList.get(i).Key);
            // Get CellRange
            range = ws.getRange(merge.getTop(), merge.getLeft());
            // Removed first, so the anchor cell is not exported as covered even if it was marked
            // Merged earlier.
            range.removeProperty("Merged");
            colSpan = merge.getColumnSpan();
            if (colSpan > 1) {
                // Calculation of merged cells that contain hidden cells
                x = range.getColumn() + 1;
                cLen = tableSize.getRight();
                for (; x <= cLen; x++) {
                    if (merge.IsContainRange(range.getRow(), x) == false) {
                        break;
                    }
                    column = columnList.getColumn(x);
                    if (column != null && column.getWidth() <= 0) {
                        colSpan--;
                    }
                }
                // Description of colspan (number of columns) attribute
                if (colSpan > 1) {
                    range.setProperty("colspan", Integer.toString(colSpan));
                }
            }

            rowSpan = merge.getRowSpan();
            if (rowSpan > 1) {
                // Calculation of merged cells that contain hidden cells
                x = range.getRow() + 1;
                rLen = tableSize.getBottom();
                for (; x <= rLen; x++) {
                    if (merge.IsContainRange(x, range.getColumn()) == false) {
                        break;
                    }
                    height = ws.getRowHeightPixel(x);
                    if (height == 0) {
                        rowSpan--;
                    }
                }
                if (rowSpan > 1) {
                    range.setProperty("rowspan", Integer.toString(rowSpan));
                }
            }

            // Marks every cell of the full merged area except the top-left one, hidden cells
            // included, so all visible covered cells are flagged.
            for (r = 0; r < merge.getRowSpan(); r++) {
                for (c = 0; c < merge.getColumnSpan(); c++) {
                    if (r == 0 && c == 0) {
                        continue;
                    }
                    child = ws.getRange(range.getRow() + r, range.getColumn() + c);
                    child.setProperty("Merged", "true");
                }
            }
            // Cancellation is checked on the first merge and every tenth one after it, since i
            // starts at 0.
            if ((i % 10) == 0) {
                mWorkBook.CheckCanceled();
            }
        }
    }
}
