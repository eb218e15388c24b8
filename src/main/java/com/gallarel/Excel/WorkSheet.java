/*
 * Holds the in-memory model of one spreadsheet and serializes it as SpreadsheetML parts through an
 * ExcelWriter. The model covers cells in a CellRangeList, column widths, row heights, merged
 * areas, charts and images, page setup and view options. Content arrives through the direct
 * setters or through CreateByJsonObject, which reads a JSON sheet description and hands each
 * control to BindTableByJson, CreateChartByJson, the grid writers or the image creators. Charts
 * and images are added both to this sheet's drawing list and to the owning WorkBook's chart or
 * image list, whose 1-based position becomes each object's file index. For that reason the insert
 * and delete methods shift cells, merges and drawings together and drop emptied drawings from the
 * workbook lists. Dispose releases every collection and the workbook link, after which the sheet
 * cannot be used.
 */
package com.gallarel.Excel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gallarel.Data.CancelManager;
import com.gallarel.Data.DataColumn;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataRow;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.Utility;
import com.gallarel.Excel.Chart.Axis;
import com.gallarel.Excel.Chart.Chart;
import com.gallarel.Excel.Chart.Series;
import com.gallarel.Excel.Drawing.DrawingObject;
import com.gallarel.Excel.Drawing.FileImage;
import com.gallarel.Excel.Drawing.Image;
import com.gallarel.Excel.Drawing.RangeArea;
import com.gallarel.Excel.Drawing.RangePoint;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.FunctionParsor;
import com.gallarel.Excel.Formula.ParseException;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Shape.ImageShape;
import com.gallarel.Excel.Style.BorderStyle;
import com.gallarel.Excel.Style.CellStyle;
import com.gallarel.Excel.Style.FontStyle;
import com.gallarel.Excel.Style.FormatStyle;
import com.gallarel.Excel.Writer.ExcelWriter;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.collection.KeyValueItem;
import com.gallarel.common.XMatrix;
import com.gallarel.export.studio.ImageUtility;
import com.gallarel.script.IDisposable;
import com.gallarel.script.excel.ScriptAxis;
import com.gallarel.script.excel.ScriptLegend;
import com.gallarel.script.excel.ScriptSeries;
import com.gallarel.script.excel.ScriptSeriesDataLabel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A single worksheet owned by one WorkBook; it takes part in the IDisposable scheme, and its
 * Dispose method runs its cleanup only once.
 */
public class WorkSheet implements IDisposable
{
    /**
     * Sheet name. CreateByJsonObject also checks it: a sheet whose name equals "C1" skips the
     * substitution of ":"-prefixed packet parameters in cell values.
     */
    private String mName;

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        this.mName = name;
    }

    /**
     * Owning workbook. It supplies style creation, the export type, the execute key used for
     * logging, the shared chart and image lists and the drawing part counter. Dispose sets it to
     * null.
     */
    private WorkBook mWorkBook;

    public WorkBook getWorkBook()
    {
        return mWorkBook;
    }

    /**
     * Default row height handed to mRanges.Write. It stays 0 unless CreateByJsonObject finds a
     * "DefaultRowHeight" key; that key falls back to 16.5 when its value can't be converted.
     */
    private double mDefaultRowHeight = 0;

    public double getDefaultRowHeight()
    {
        return mDefaultRowHeight;
    }

    public void setDefaultRowHeight(double height)
    {
        mDefaultRowHeight = height;
    }

    private WorkSheetPageSetup mPageSetup;

    public WorkSheetPageSetup getPageSetup()
    {
        return mPageSetup;
    }

    /**
     * Raw view type read from the JSON key "ViewType"; getActiveViewType filters it before use.
     */
    private String mActiveViewType;

    /**
     * Only the exact string "pageBreakPreview" passes, and anything else, including null or a
     * different case, becomes "". Write compares the result with == against the same literal,
     * which matches because both are the same interned string constant.
     */
    public String getActiveViewType()
    {
        if (mActiveViewType != null && "pageBreakPreview".equals(mActiveViewType))
        {
            return "pageBreakPreview";
        }
        return "";
    }

    /**
     * Raw zoom from the JSON key "Zoom"; it is 0 when the key was never given.
     */
    private int mActiveViewZoom;

    /**
     * Values from 1 to 200 are kept and all others fall back to 100. For example 0, -5 and 250 all
     * yield 100. Write emits zoomScale only in page break preview and only when the result differs
     * from 100.
     */
    public int getActiveViewZoom()
    {
        return (mActiveViewZoom > 0 && mActiveViewZoom <= 200) ? mActiveViewZoom : 100;
    }

    /**
     * Manual horizontal page breaks as 1-based row numbers; CreateByJsonObject keeps only positive
     * entries. Write emits each one with an id one lower, so a break at row 21 is written as id
     * 20. A null or empty vector produces no rowBreaks element.
     */
    public Vector<Integer> HPageBreaks;
    /**
     * Manual vertical page breaks as 1-based column numbers, filtered and written like HPageBreaks
     * but inside a colBreaks element.
     */
    public Vector<Integer> VPageBreaks;

    /**
     * Shapes read from the JSON "Shapes" array. Each load replaces the list and sorts it, and
     * Dispose disposes every element.
     */
    public ArrayList<ImageShape> ImageShapeList;

    /**
     * Creates every collection empty, turns gridlines on and takes the default page setup.
     * mControlRanges and the two source-row and source-column caches stay null until a method
     * first needs them.
     */
    public WorkSheet(String name, WorkBook wb)
    {
        mName = name;
        mDisposed = false;
        mWorkBook = wb;
        mColumns = new ColumnList();
        mRowHeightList = new RowHeightList();
        mRanges = new CellRangeList(this);
        mMergeCells = new KeyValueCollection();
        mDrawingObjects = new Vector<>();
        mInsertImages = new TreeMap<>();
        mPageSetup = new WorkSheetPageSetup();
        mDisplayGridlines = true;

        ImageShapeList = new ArrayList<>();
    }

    /**
     * Column widths and units by 1-based column index. Both Write and the column insert and delete
     * methods go through this list.
     */
    private ColumnList mColumns;

    /**
     * Stores the width for one column. BindTableByJson stores width 0 for columns it skips, and
     * DeleteHiddenColumns later removes every column whose width is 0 or less.
     */
    public void setColumnWidth(int colIndex, double width)
    {
        mColumns.AddColumn(colIndex, width);
    }

    public void setColumnWidth(int startCol, int endCol, double width)
    {
        mColumns.AddColumn(startCol, endCol, width);
    }

    public ColumnList getColumns()
    {
        return mColumns;
    }

    /**
     * Changes only the unit used for the column's width, not the width value itself.
     */
    public void setColumnWidthUnit(int colIndex, ColumnList.eniGridSizeUnit unit)
    {
        mColumns.UpdateColumnWidthUnit(colIndex, unit);
    }

    public void setColumnWidthUnit(int startCol, int endCol, ColumnList.eniGridSizeUnit unit)
    {
        mColumns.UpdateColumnWidthUnit(startCol, endCol, unit);
    }

    /**
     * Freeze pane position. A value of 0 means no freeze in that direction.
     */
    private int mFreezeColumn = 0;
    private int mFreezeRow = 0;

    /**
     * Both values are raised to at least 1, so after this call getFreezeCell never returns null.
     * Loading through CreateByJsonObject instead clamps at 0, which allows a freeze in one
     * direction only.
     */
    public void setFreezeCell(int row, int col)
    {
        mFreezeRow = Math.max(1, row);
        mFreezeColumn = Math.max(1, col);
    }

    /**
     * Returns the freeze position as a row and column cell, or null only while both values are
     * still 0.
     */
    public CellRange getFreezeCell()
    {
        if (mFreezeColumn > 0 || mFreezeRow > 0)
        {
            return new CellRange(mFreezeRow, mFreezeColumn);
        }
        return null;
    }

    /**
     * Column header area kept as a RangeArea; this class only stores it and returns it.
     */
    private RangeArea mColumnHeaderRange = null;

    public void setColumnHeaderRange(String range)
    {
        mColumnHeaderRange = new RangeArea(range);
    }


    public RangeArea getColumnHeaderRange()
    {
        return mColumnHeaderRange;
    }

    public RowHeightList RowHeightPercentList = null;

    /**
     * Explicit row heights in points, keyed by 1-based row. A height of 0 marks a row that
     * DeleteHiddenRows will remove.
     */
    private RowHeightList mRowHeightList;

    /**
     * Returns -1 for rows without an explicit height. CopyRowToRow relies on that negative value
     * to detect target rows that have no height yet.
     */
    public double getRowHeight(int row)
    {
        if (mRowHeightList.containsKey(row)) return mRowHeightList.get(row);
        return -1;
    }

    /**
     * Converts points to pixels at 0.75 point per pixel and rounds the result. For example 15
     * gives 20 and 16.5 gives 22; rows without a height give -1.
     */
    public int getRowHeightPixel(int row)
    {
        if (mRowHeightList.containsKey(row))
        {
            double height = mRowHeightList.get(row);
            return (int) Math.round(height / 0.75);
        }
        return -1;
    }

    public RowHeightList getRowHeights()
    {
        return mRowHeightList;
    }

    /**
     * Replaces any earlier height for the row. A height of 0 is accepted and marks the row as
     * hidden for DeleteHiddenRows.
     */
    public void setRowHeight(int row, double height)
    {
        if (mRowHeightList.containsKey(row))
        {
            mRowHeightList.remove(row);
        }
        mRowHeightList.put(row, height);
    }

    private boolean mDisplayGridlines;

    public void setDisplayGridlines(boolean value)
    {
        mDisplayGridlines = value;
    }

    public boolean getDisplayGridlines()
    {
        return mDisplayGridlines;
    }

    /**
     * Central store of every cell. Almost all cell setters, the copy methods and Write go through
     * it.
     */
    private CellRangeList mRanges;

    public CellRangeList getRanges()
    {
        return mRanges;
    }

    /**
     * Controls built from JSON. It stays null until CreateByJsonObject meets a "Controls" key, so
     * callers of getControlRanges must allow for null.
     */
    private ControlRangeList mControlRanges;

    public ControlRangeList getControlRanges()
    {
        return mControlRanges;
    }

    /**
     * Computes the used area, which always starts at A1. It takes the furthest column and row over
     * all cells, merges and drawing areas, and an empty sheet gives 1,1 to 1,1. For example, a
     * cell at row 10 column 3, a merge ending at row 4 column 5 and a chart ending at row 20
     * column 2 give right 5 and bottom 20.
     */
    public RangeArea getTableRange()
    {
        RangeArea result = new RangeArea(1, 1, 1, 1);
        ArrayList<CellRange> allRanges = mRanges.getRangeList();
        for (CellRange rng : allRanges)
        {
            result.setRight(Math.max(result.getRight(), rng.getColumn()));
            result.setBottom(Math.max(result.getBottom(), rng.getRow()));
        }
        if (mMergeCells != null)
        {
            Iterator<KeyValueItem> itr = mMergeCells.getIterator();
            while (itr.hasNext())
            {
                RangeArea area = (RangeArea) itr.next();
                result.setRight(Math.max(result.getRight(), area.getRight()));
                result.setBottom(Math.max(result.getBottom(), area.getBottom()));
            }
        }
        // Sorts the shared drawing list in place. This also changes the order in which Write
        // numbers and emits drawings afterwards.
        Collections.sort(mDrawingObjects);
        int len = mDrawingObjects.size();
        for (int i = 0; i < len; i++)
        {
            RangeArea area = mDrawingObjects.get(i).getDrawingArea();
            result.setRight(Math.max(result.getRight(), area.getRight()));
            result.setBottom(Math.max(result.getBottom(), area.getBottom()));
        }
        return result;
    }

    /**
     * Like most cell setters below, it does nothing when the address yields no cell, so an invalid
     * address is ignored without an error.
     */
    public void setCellText(String range, String value)
    {
        CellRange _rng = mRanges.getRange(range);
        if (_rng != null)
        {
            _rng.setCellText(value);
        }
    }

    public void setCellText(int row, int col, String value)
    {
        CellRange _rng = mRanges.getRange(row, col);
        if (_rng != null)
        {
            _rng.setCellText(value);
        }
    }

    public void setCellFormula(String range, String formula)
    {
        CellRange _rng = mRanges.getRange(range);
        if (_rng != null)
        {
            _rng.setFormula(formula);
        }
    }

    public void setCellFormula(int row, int col, String formula)
    {
        CellRange _rng = mRanges.getRange(row, col);
        if (_rng != null)
        {
            _rng.setFormula(formula);
        }
    }

    public void setCellValue(String range, int value)
    {
        CellRange _rng = mRanges.getRange(range);
        if (_rng != null)
        {
            _rng.setCellValue(value);
        }
    }

    public void setCellValue(String range, double value)
    {
        CellRange _rng = mRanges.getRange(range);
        if (_rng != null)
        {
            _rng.setCellValue(value);
        }
    }

    public void setCellValue(int row, int col, int value)
    {
        CellRange _rng = mRanges.getRange(row, col);
        if (_rng != null)
        {
            _rng.setCellValue(value);
        }
    }

    public void setCellValue(int row, int col, double value)
    {
        CellRange _rng = mRanges.getRange(row, col);
        if (_rng != null)
        {
            _rng.setCellValue(value);
        }
    }

    /**
     * Uses the getRange overload that also takes a value type and a colour reference;
     * BindTableByJson uses it for cells of column type 11.
     */
    public void setCellValue(int row, int col, double value, int type, String color)
    {
        CellRange _rng = mRanges.getRange(row, col, type, color);
        if (_rng != null)
        {
            _rng.setCellValue(value);
        }
    }

    public void setCellValue(int row, int col, Number value)
    {
        CellRange _rng = mRanges.getRange(row, col);
        if (_rng != null)
        {
            _rng.setCellValue(value);
        }
    }

    public void setCellDrawingObject(String range, String value, int drawingObjectType)
    {
    }

    /**
     * Only drawing type 8 (image) has an effect; every other type leaves the sheet unchanged. The
     * image is anchored to the single cell at row and column, with w and h as its size.
     */
    public void setCellDrawingObject(int row, int col, String value, int drawingObjectType, int w, int h)
    {
        // 8: image
        if (drawingObjectType == 8)
        {
            if (this.getWorkBook().getExportType() == WorkBook.enExportType.HML)
            {
                // For the HML export type, value is taken as base64 image data and placed as a
                // png.
                CreateImageByBase64(value, row,  col, row, col, w, h, "png");
            }
            else
            {
                String reportFolderPath = value.indexOf("http://") <= -1 && value.indexOf("https://") <= -1 ? XMatrix.PATH_REPORTPATH + File.separatorChar : "";
                String path             = ((reportFolderPath.equals(""))) ? value : reportFolderPath + "WEB_IMAGES" + File.separatorChar + value;
                // A local name that resolves outside WEB_IMAGES, such as "../other.png", is
                // dropped and nothing is added. URLs skip this check because their folder prefix
                // is empty.
                if (!reportFolderPath.equals("") && !isWithinFolder(reportFolderPath + "WEB_IMAGES", path))
                {
                    return;
                }
                String ext              = ImageUtility.getExtByPath(path);
                CreateImage(path, row,  col, row, col, w, h, ext);
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments are resolved before the comparison. Adding the
     * separator to the base stops a sibling such as WEB_IMAGES_OLD from passing as inside
     * WEB_IMAGES. The folder itself counts as inside. An IOException returns false, which makes
     * callers reject the path.
     */
    private static boolean isWithinFolder(String folder, String path)
    {
        try
        {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Copies the styles of one source row onto target rows and reconciles shared borders with the
     * rows above and below each target. The targets are a comma list of single rows or inclusive
     * "a..b" ranges, so "2,5..7" covers rows 2, 5, 6 and 7. An entry that is 0, negative or not a
     * number throws ArrayIndexOutOfBoundsException, and entries before it have already been
     * applied. A reversed range such as "7..5" does nothing.
     */
    public void CloneStyleRowToRow(WorkSheet sourceSheet, int sourceRow, Object targetRowDefinitions)
    {
        if (sourceRow < 1)
            throw new ArrayIndexOutOfBoundsException("Row index start with zero.");

        ArrayList<CellRange> sourceRange = null;

        // The cells of the source row are cached in mRowStyles under the source row number and
        // reused by later calls with that number. DeleteColumns, InsertColumns and Dispose clear
        // this cache because column shifts change those cell lists.
        if (mRowStyles == null)
            mRowStyles = new TreeMap<>();
        else if (mRowStyles.containsKey(sourceRow))
        {
            sourceRange = mRowStyles.get(sourceRow);
        }
        if (sourceRange == null)
        {
            sourceRange = sourceSheet.getRanges().getRowCellList(sourceRow);
            mRowStyles.put(sourceRow, sourceRange);
        }
        // A null definition becomes an empty string, which splits into one empty entry; that entry
        // fails the number parse and throws.
        String[] targets = Utility.ToString(targetRowDefinitions, "").split(",");
        int start = -1;
        int end = -1;

        for (int i = 0; i < targets.length; i++)
        {
            if (targets[i].indexOf("..") >= 0)
            {
                String tmp = targets[i].substring(0, targets[i].indexOf(".."));
                start = Utility.ToInteger(tmp, -1);
                tmp = targets[i].substring(targets[i].indexOf("..") + 2, targets[i].length());
                end = Utility.ToInteger(tmp, -1);
                if (start <= 0 || end <= 0)
                {
                    throw new ArrayIndexOutOfBoundsException("Row index start with zero.");
                }
            }
            else
            {
                start = end = Utility.ToInteger(targets[i], -1);
                if (start <= 0)
                {
                    throw new ArrayIndexOutOfBoundsException("Row index start with zero.");
                }
            }
            boolean update = false;
            CellStyle style = null;
            CellStyle styleOld = null;
            CellRange range = null;
            for (int r = start; r <= end; r++)
            {
                for (CellRange source : sourceRange)
                {
                    // Each source style is cloned so that border changes never alter the source
                    // cell's style object. update starts true only when the source actually had a
                    // style.
                    update = false;
                    style = source.getCellStyle();
                    if (style == null)
                        style = new CellStyle();
                    else
                    {
                        style = style.Clone();
                        update = true;
                    }
                    // Handles the row above, which exists only when the target is below row 1. If
                    // the new style has a top border, the cell above gets a matching bottom border
                    // through a new workbook style. Otherwise this cell takes over the bottom
                    // border the cell above already has. getHasRange returning null skips the
                    // step.
                    if (r > 1)
                    {
                        range = mRanges.getHasRange(r - 1, source.getColumn());
                        if (range != null)
                        {
                            styleOld = range.getCellStyle();
                            if (style.Border != null && style.Border.Top != null)
                            {
                                styleOld = (styleOld == null) ? new CellStyle() : styleOld.Clone();
                                if (styleOld.Border == null) styleOld.Border = new BorderStyle();
                                styleOld.Border.Bottom = style.Border.Top;
                                range.setCellStyle(mWorkBook.CreateCellStyle(styleOld));
                            }
                            else if (styleOld != null && styleOld.Border != null && styleOld.Border.Bottom != null)
                            {
                                if (style.Border == null) style.Border = new BorderStyle();
                                style.Border.Top = styleOld.Border.Bottom;
                                update = true;
                            }
                        }
                    }
                    // Handles the row below in the same way with top and bottom swapped, so a
                    // border set on either side of a shared edge appears on both cells.
                    range = mRanges.getHasRange(r + 1, source.getColumn());
                    if (range != null)
                    {
                        styleOld = range.getCellStyle();
                        if (style.Border != null && style.Border.Bottom != null)
                        {
                            styleOld = (styleOld == null) ? new CellStyle() : styleOld.Clone();
                            if (styleOld.Border == null) styleOld.Border = new BorderStyle();
                            styleOld.Border.Top = style.Border.Bottom;
                            range.setCellStyle(mWorkBook.CreateCellStyle(styleOld));
                        }
                        else if (styleOld != null && styleOld.Border != null && styleOld.Border.Top != null)
                        {
                            if (style.Border == null) style.Border = new BorderStyle();
                            style.Border.Bottom = styleOld.Border.Top;
                            update = true;
                        }
                    }
                    // A source cell without a style, where no neighbour border was taken over,
                    // leaves the target cell as it was. Otherwise the target gets a style
                    // registered through the workbook.
                    if (update)
                    {
                        mRanges.getRange(r, source.getColumn()).setCellStyle(mWorkBook.CreateCellStyle(style));
                    }
                }
            }
        }
    }

    /**
     * Copies each source cell's style object (shared, not cloned) and formula into the same
     * columns of every target row; cell values are not copied. Each copied formula is shifted by
     * the target row minus the source row, so copying row 5 to row 8 passes an offset of 3 rows
     * and 0 columns. Targets use the same syntax and errors as CloneStyleRowToRow and share its
     * mRowStyles cache.
     */
    public void CopyRowToRow(WorkSheet sourceSheet, int sourceRow, Object targetRowDefinitions) throws ParseException, ReferenceException
    {
        if (sourceRow < 1)
            throw new ArrayIndexOutOfBoundsException("Row index start with zero.");

        double sourceRowHeight = sourceSheet.getRowHeight(sourceRow);
        ArrayList<CellRange> sourceRange = null;

        if (mRowStyles == null)
        {
            mRowStyles = new TreeMap<>();
        }
        else if (mRowStyles.containsKey(sourceRow))
        {
            sourceRange = mRowStyles.get(sourceRow);
        }
        if (sourceRange == null)
        {
            sourceRange = sourceSheet.getRanges().getRowCellList(sourceRow);
            mRowStyles.put(sourceRow, sourceRange);
        }
        String[] targets = Utility.ToString(targetRowDefinitions, "").split(",");
        FunctionParsor parsor = FunctionParsor.Instance();
        int start = -1;
        int end = -1;

        for (int i = 0; i < targets.length; i++)
        {
            if (targets[i].indexOf("..") >= 0)
            {
                String tmp = targets[i].substring(0, targets[i].indexOf(".."));
                start = Utility.ToInteger(tmp, -1);
                tmp = targets[i].substring(targets[i].indexOf("..") + 2, targets[i].length());
                end = Utility.ToInteger(tmp, -1);
                if (start <= 0 || end <= 0)
                {
                    throw new ArrayIndexOutOfBoundsException("Row index start with zero.");
                }
            }
            else
            {
                start = end = Utility.ToInteger(targets[i], -1);
                if (start <= 0)
                {
                    throw new ArrayIndexOutOfBoundsException("Row index start with zero.");
                }
            }
            for (int r = start; r <= end; r++)
            {
                for (CellRange source : sourceRange)
                {
                    CellRange targetRange = mRanges.getRange(r, source.getColumn());
                    CellStyle style = source.getCellStyle();
                    if (style != null)
                    {
                        targetRange.setCellStyle(style);
                    }
                    String formula = source.getFormula();
                    if (!Utility.IsNullOrEmpty(formula))
                    {
                        targetRange.setFormula(formula);
                        parsor.OffsetAddressFormula(mWorkBook, targetRange, r - sourceRow, 0);
                    }
                }
                // The row height is copied only when the source row has a positive explicit height
                // and the target row has none, so heights already set on targets are kept.
                if (sourceRowHeight > 0 && getRowHeight(r) < 0)
                {
                    setRowHeight(r, sourceRowHeight);
                }
            }
        }
    }

    /**
     * Column counterpart of CloneStyleRowToRow: the source column's cells are cached in
     * mColumnStyles, targets are parsed the same way, and left and right borders are reconciled
     * with the neighbouring columns. DeleteRows, InsertRows and Dispose clear the cache.
     */
    public void CloneStyleColumnToColumn(WorkSheet sourceSheet, int sourceColumn, Object targetColumnDefinitions)
    {
        if (sourceColumn < 1)
            throw new ArrayIndexOutOfBoundsException("Column index start with zero.");

        ArrayList<CellRange> sourceRange = null;
        if (mColumnStyles == null)
        {
            mColumnStyles = new TreeMap<>();
        }
        else if (mColumnStyles.containsKey(sourceColumn))
        {
            sourceRange = mColumnStyles.get(sourceColumn);
        }
        if (sourceRange == null)
        {
            sourceRange = sourceSheet.getRanges().getColumnCellList(sourceColumn);
            mColumnStyles.put(sourceColumn, sourceRange);
        }
        String[] targets = Utility.ToString(targetColumnDefinitions, "").split(",");
        int start = -1;
        int end = -1;
        for (int i = 0; i < targets.length; i++)
        {
            if (targets[i].indexOf("..") >= 0)
            {
                String tmp = targets[i].substring(0, targets[i].indexOf(".."));
                start = Utility.ToInteger(tmp, -1);
                tmp = targets[i].substring(targets[i].indexOf("..") + 2, targets[i].length());
                end = Utility.ToInteger(tmp, -1);
                if (start <= 0 || end <= 0)
                {
                    throw new ArrayIndexOutOfBoundsException("Column index start with zero.");
                }
            }
            else
            {
                start = end = Utility.ToInteger(targets[i], -1);
                if (start <= 0)
                {
                    throw new ArrayIndexOutOfBoundsException("Column index start with zero.");
                }
            }
            boolean update = false;
            CellStyle style = null;
            CellStyle styleOld = null;
            CellRange range = null;
            for (int c = start; c <= end; c++)
            {
                for (CellRange source : sourceRange)
                {
                    update = false;
                    style = source.getCellStyle();
                    if (style == null)
                    {
                        style = new CellStyle();
                    }
                    else
                    {
                        style = style.Clone();
                        update = true;
                    }
                    // Left neighbour, which exists only from column 2 on. A left border on the new
                    // style becomes that cell's right border; otherwise that cell's right border
                    // becomes this cell's left border.
                    if (c > 1)
                    {
                        range = mRanges.getHasRange(source.getRow(), c - 1);
                        if (range != null)
                        {
                            styleOld = range.getCellStyle();
                            if (style.Border != null && style.Border.Left != null)
                            {
                                styleOld = (styleOld == null) ? new CellStyle() : styleOld.Clone();
                                if (styleOld.Border == null) styleOld.Border = new BorderStyle();
                                styleOld.Border.Right = style.Border.Left;
                                range.setCellStyle(mWorkBook.CreateCellStyle(styleOld));
                            }
                            else if (styleOld != null && styleOld.Border != null && styleOld.Border.Right != null)
                            {
                                if (style.Border == null) style.Border = new BorderStyle();
                                style.Border.Left = styleOld.Border.Right;
                                update = true;
                            }
                        }
                    }
                    // Right neighbour, the mirror of the left case, using the right border of the
                    // new style and the left border of the next cell.
                    range = mRanges.getHasRange(source.getRow(), c + 1);
                    if (range != null)
                    {
                        styleOld = range.getCellStyle();
                        if (style.Border != null && style.Border.Right != null)
                        {
                            styleOld = (styleOld == null) ? new CellStyle() : styleOld.Clone();
                            if (styleOld.Border == null) styleOld.Border = new BorderStyle();
                            styleOld.Border.Left = style.Border.Right;
                            range.setCellStyle(mWorkBook.CreateCellStyle(styleOld));
                        }
                        else if (styleOld != null && styleOld.Border != null && styleOld.Border.Left != null)
                        {
                            if (style.Border == null) style.Border = new BorderStyle();
                            style.Border.Right = styleOld.Border.Left;
                            update = true;
                        }
                    }
                    if (update)
                    {
                        mRanges.getRange(source.getRow(), c).setCellStyle(mWorkBook.CreateCellStyle(style));
                    }
                }
            }
        }
    }

    /**
     * Assigns the given style object to one cell; other cells may hold the same object.
     */
    public void setCellStyle(int row, int col, CellStyle style)
    {
        CellRange _rng = mRanges.getRange(row, col);
        _rng.setCellStyle(style);
    }

    /**
     * Builds a style in the workbook from font, border, fill and format strings plus the
     * alignments, applies it, and returns it so the caller can reuse it elsewhere.
     */
    public CellStyle setCellStyle(int row, int col,
                                  String font, String border, String fill, String fmt,
                                  CellStyle.enHorizontal hor, CellStyle.enVertical ver)
    {
        CellStyle style = mWorkBook.CreateCellStyle(font, border, fill, fmt, hor, ver);
        setCellStyle(row, col, style);
        return style;
    }

    /**
     * Same as the overload above with an explicit wrap-text setting; BindTableByJson always passes
     * Wrap through this path.
     */
    public CellStyle setCellStyle(int row, int col,
                                  String font, String border, String fill, String fmt,
                                  CellStyle.enHorizontal hor, CellStyle.enVertical ver, CellStyle.enWrapText wrapT)
    {
        CellStyle style = mWorkBook.CreateCellStyle(font, border, fill, fmt, hor, ver, wrapT);
        setCellStyle(row, col, style);
        return style;
    }

    /**
     * An address that covers several cells gives every one of them the same style object.
     */
    public void setCellStyle(String range, CellStyle style)
    {
        ArrayList<CellRange> _rngs = mRanges.getRanges(range);
        for (CellRange rng : _rngs)
        {
            rng.setCellStyle(style);
        }
    }

    public CellStyle setCellStyle(String range, String font, String border, String fill, String fmt,
                                  CellStyle.enHorizontal hor, CellStyle.enVertical ver)
    {
        CellStyle style = mWorkBook.CreateCellStyle(font, border, fill, fmt, hor, ver);
        setCellStyle(range, style);
        return style;
    }

    public CellStyle setCellStyle(String range, String font, String border, String fill, String fmt,
                                  CellStyle.enHorizontal hor, CellStyle.enVertical ver, CellStyle.enWrapText wrapT)
    {
        CellStyle style = mWorkBook.CreateCellStyle(font, border, fill, fmt, hor, ver, wrapT);
        setCellStyle(range, style);
        return style;
    }

    /**
     * Unlike setCellStyle with an address, this goes through applyRangeStyle, which builds a
     * separate workbook style for each cell whenever the style has a border.
     */
    public void setRangeStyle(String ranges, CellStyle style)
    {
        ArrayList<CellRange> _rngs = mRanges.getRanges(ranges);
        applyRangeStyle(_rngs, style);
    }

    public void setRangeStyle(String ranges, String font, String border, String fill, String fmt,
                              CellStyle.enHorizontal hor, CellStyle.enVertical ver)
    {
        CellStyle style = mWorkBook.CreateCellStyle(font, border, fill, fmt, hor, ver);
        setRangeStyle(ranges, style);
    }

    public void setRangeStyle(String ranges, String font, String border, String fill, String fmt,
                              CellStyle.enHorizontal hor, CellStyle.enVertical ver, CellStyle.enWrapText wrapT)
    {
        CellStyle style = mWorkBook.CreateCellStyle(font, border, fill, fmt, hor, ver, wrapT);
        setRangeStyle(ranges, style);
    }

    /**
     * Numeric-bounds variant; the four numbers are the start and end row and column of the area
     * passed to mRanges.getRanges.
     */
    public void setRangeStyle(int startRow, int startCol, int endRow, int endCol, CellStyle style)
    {
        ArrayList<CellRange> _rngs = mRanges.getRanges(startRow, startCol, endRow, endCol);
        applyRangeStyle(_rngs, style);
    }

    /**
     * Does nothing for a null or empty list. When the style has a border, each cell gets its own
     * style created from the font, border, fill, format and alignments. Without a border, every
     * cell shares the given object.
     */
    private void applyRangeStyle(ArrayList<CellRange> ranges, CellStyle style)
    {
        if (ranges == null || ranges.isEmpty())
        {
            return;
        }
        if (ranges.size() == 1)
        {
            ranges.get(0).setCellStyle(style);
        }
        if (style.Border != null)
        {
            for (CellRange rng : ranges)
            {
                CellStyle nStyle = mWorkBook.CreateCellStyle(style.Font, style.Border, style.Fill, style.Format, style.Horizontal, style.Vertical);
                rng.setCellStyle(nStyle);
            }
        }
        else
        {
            for (CellRange rng : ranges)
            {
                rng.setCellStyle(style);
            }
        }
    }

    public CellRange getRange(String range)
    {
        return mRanges.getRange(range);
    }

    public CellRange getRange(int row, int col)
    {
        return mRanges.getRange(row, col);
    }

    /**
     * getHasRange is the lookup the border reconciliation null-checks for neighbours, while
     * getRange is used where a cell is written.
     */
    public CellRange getHasRange(String range)
    {
        return mRanges.getHasRange(range);
    }

    public CellRange getHasRange(int row, int col)
    {
        return mRanges.getHasRange(row, col);
    }

    /**
     * Snapshot of getTableRange. It is set only by UpdateCalculatePageSize, stays null until then,
     * and does not follow later edits; Dispose clears it.
     */
    private RangeArea mCalculatePageSize;

    public void UpdateCalculatePageSize()
    {
        mCalculatePageSize = getTableRange();
    }

    public RangeArea getCalculatePageSize()
    {
        return mCalculatePageSize;
    }

    /**
     * Evaluates every cell that has a formula, each with its own FunctionContext that is disposed
     * after success or failure. Exceptions from a single cell are swallowed, so one failing
     * formula does not stop the rest. isCalculateValueOnly is passed unchanged into each context.
     */
    public void Calculate(boolean isCalculateValueOnly)
    {
        FunctionContext context = null;
        ArrayList<CellRange> list = mRanges.getRangeList();
        for (CellRange rng : list)
        {
            if (!Utility.IsNullOrEmpty(rng.getFormula()))
            {
                try
                {
                    context = new FunctionContext(this, rng, isCalculateValueOnly);
                    rng.Calculate(context, mWorkBook, this);
                    context.Dispose();
                }
                catch (Exception e)
                {
                    context.Dispose();
                }
                // Cells whose RemoveFormula flag is set lose their formula after evaluation,
                // whether the evaluation succeeded or not.
                if (rng.RemoveFormula)
                {
                    rng.setFormula(null);
                }
            }
        }
    }

    /**
     * Merged areas as RangeArea items keyed by range name. Write emits each key as a mergeCell
     * reference, and the insert and delete methods rebuild the collection with fresh keys.
     */
    private KeyValueCollection mMergeCells;

    /**
     * Accepts only strings with exactly one colon and two different ends, so "A1" and "A1:A1" are
     * ignored. A name that is already present is not added twice.
     */
    public void MergeCell(String range)
    {
        String[] arr = range.split(":");
        if (arr.length != 2) return;
        if (Utility.StringEquals(arr[0], arr[1])) return;
        if (!mMergeCells.ContainsKey(range))
        {
            mMergeCells.Add(new RangeArea(range));
        }
    }

    /**
     * Joins the two corners with ":" for the duplicate check; equal corners are ignored as a
     * single cell.
     */
    public void MergeCell(String from, String to)
    {
        if (from.equals(to)) return;
        String rangeName = from + ":" + to;
        if (!mMergeCells.ContainsKey(rangeName))
        {
            mMergeCells.Add(new RangeArea(rangeName));
        }
    }

    /**
     * A single cell, where both corners are equal, is ignored. The key for the duplicate check is
     * built from the two cell addresses, so a merge added through the string overloads with the
     * same addresses is not added again.
     */
    public void MergeCell(int fromRow, int fromCol, int toRow, int toCol)
    {
        if (fromRow == toRow && fromCol == toCol) return;
        String rangeName = CellRange.getRangeAddress(fromRow, fromCol) + ":" + CellRange.getRangeAddress(toRow, toCol);
        if (!mMergeCells.ContainsKey(rangeName))
        {
            mMergeCells.Add(new RangeArea(fromRow, fromCol, toRow, toCol));
        }
    }

    public KeyValueCollection getMergeCell()
    {
        return mMergeCells;
    }

    /**
     * Charts and images drawn on this sheet. Their order decides the anchor and relationship
     * numbering in Write.
     */
    private Vector<DrawingObject> mDrawingObjects;

    public Vector<DrawingObject> getDrawingObjects()
    {
        return mDrawingObjects;
    }

    /**
     * Charts and images are also appended to the workbook-wide list, and their file index is that
     * list's size after adding. So the third chart added anywhere in the workbook gets index 3.
     * Other drawing kinds go only into this sheet's list.
     */
    public void AddDrawingObject(DrawingObject draw)
    {
        if (mDrawingObjects == null)
        {
            mDrawingObjects = new Vector<>();
        }
        mDrawingObjects.add(draw);
        if (draw instanceof Chart)
        {
            mWorkBook.getCharts().add((Chart) draw);
            draw.setFileIndex(mWorkBook.getCharts().size());
        }
        else if (draw instanceof Image)
        {
            mWorkBook.getImages().add((Image) draw);
            draw.setFileIndex(mWorkBook.getImages().size());
        }
    }

    /**
     * Moves the object between the sheets' drawing lists only; the workbook lists and the file
     * index are left as they were.
     */
    public void MoveDrawingObject(WorkSheet from, DrawingObject draw)
    {
        if (from.getDrawingObjects() != null)
        {
            from.getDrawingObjects().remove(draw);
        }
        mDrawingObjects.addElement(draw);
    }

    /**
     * One Image per file path, ordered by path. Write looks images up here so that drawings
     * sharing a file use a single entry.
     */
    private TreeMap<String, Image> mInsertImages;

    public TreeMap<String, Image> getInsertImages()
    {
        return mInsertImages;
    }

    /**
     * Stores the first image seen for a file path after calling Calculate on it. Later images with
     * the same path are not calculated and are not stored, and Write pairs them with the stored
     * first one. Both branches have that effect.
     */
    public void AddInsertImage(Image img)
    {
        if (mInsertImages == null)
        {
            mInsertImages = new TreeMap<>();
        }
        if (mInsertImages.size() == 0)
        {
            img.Calculate();
            mInsertImages.put(img.getFilePath(), img);
        }
        else
        {
            Image targetImage = mInsertImages.get(img.getFilePath());
            if (targetImage == null)
            {
                img.Calculate();
                mInsertImages.put(img.getFilePath(), img);
            }
        }
    }

    public Chart CreateChart(Chart.enChartType chartType, String range)
    {
        return CreateChart(chartType, new RangeArea(range));
    }

    public Chart CreateChart(Chart.enChartType chartType, String rangeFrom, String trangeTo)
    {
        return CreateChart(chartType, new RangeArea(new RangePoint(rangeFrom), new RangePoint(trangeTo)));
    }

    public Chart CreateChart(Chart.enChartType chartType, int startRow, int startCol, int endRow, int endCol)
    {
        return CreateChart(chartType, new RangeArea(startRow, startCol, endRow, endCol));
    }

    /**
     * Every CreateChart overload ends here: the chart type and area go to Chart.CreateInstance,
     * and the result is registered on the sheet and the workbook.
     */
    public Chart CreateChart(Chart.enChartType chartType, RangeArea area)
    {
        Chart cht = Chart.CreateInstance(chartType, area);
        AddDrawingObject(cht);
        return cht;
    }

    /**
     * Image from base64 text anchored between two cell addresses; the overloads that follow differ
     * only in how the area, size and extension are given.
     */
    public Image CreateImageByBase64(String base64Text, String rangeFrom, String trangeTo)
    {
        Image img = new Image(new RangeArea(new RangePoint(rangeFrom), new RangePoint(trangeTo)), base64Text);
        AddDrawingObject(img);
        return img;
    }

    public Image CreateImageByBase64(String base64Text, int startRow, int startCol, int endRow, int endCol)
    {
        Image img = new Image( new RangeArea(startRow, startCol, endRow, endCol), base64Text);
        AddDrawingObject(img);
        return img;
    }

    public Image CreateImageByBase64(String base64Text, int startRow, int startCol, int endRow, int endCol, int imgWidth, int imgHeight, String ext)
    {
        Image img = new Image( new RangeArea(startRow, startCol, endRow, endCol), base64Text, imgWidth, imgHeight, ext);
        AddDrawingObject(img);
        return img;
    }

    /**
     * Images from a file path. The overloads with imgBase64Str carry the base64 data together with
     * the path, and the ones with width, height and ext also set the image size and type.
     */
    public Image CreateImage(String filePath, String rangeFrom, String trangeTo)
    {
        Image img = new Image( filePath, new RangeArea(new RangePoint(rangeFrom), new RangePoint(trangeTo)));
        AddDrawingObject(img);
        return img;
    }

    public Image CreateImage(String filePath, String rangeFrom, String trangeTo, String imgBase64Str)
    {
        Image img = new Image( filePath, new RangeArea(new RangePoint(rangeFrom), new RangePoint(trangeTo)), imgBase64Str);
        AddDrawingObject(img);
        return img;
    }

    public Image CreateImage(String filePath, String rangeFrom, String trangeTo, String imgBase64Str, int imgWidth, int imgHeight, String ext)
    {
        Image img = new Image(filePath, new RangeArea(new RangePoint(rangeFrom), new RangePoint(trangeTo)), imgBase64Str, imgWidth, imgHeight, ext);
        AddDrawingObject(img);
        return img;
    }

    public Image CreateImage(String filePath, int startRow, int startCol, int endRow, int endCol)
    {
        Image img = new Image(filePath, new RangeArea(startRow, startCol, endRow, endCol));
        AddDrawingObject(img);
        return img;
    }

    public Image CreateImage(String filePath, int startRow, int startCol, int endRow, int endCol, int width, int height, String ext)
    {
        Image img = new Image( filePath, new RangeArea(startRow, startCol, endRow, endCol), width, height, ext);
        AddDrawingObject(img);
        return img;
    }

    /**
     * Decides whether Write adds the drawing element and the drawing parts.
     */
    public boolean HasDrawing()
    {
        return mDrawingObjects != null && mDrawingObjects.size() > 0;
    }

    public RangeArea CopyFromDataTable(DataTable table, String range, boolean writerColumnHeader) throws DataException
    {
        return CopyFromDataTable(table, range, writerColumnHeader, null);
    }

    /**
     * Writes a DataTable into the sheet starting at the given address and returns the area it
     * covers. A null table is logged and returns null, and an address that yields no cell throws
     * DataException. selectColumns is a comma list of column keys, for example "NAME,QTY". Each
     * selected name goes to the column at its position in that list, and names the table lacks
     * leave that column blank.
     */
    public RangeArea CopyFromDataTable(DataTable table, String range, boolean writerColumnHeader, String selectColumns) throws DataException
    {
        if (table == null)
        {
            LogManager.WriteLog(mWorkBook.getExecuteKey(), "WorkSheet.CopyFromDataTable", "DataTable IsNull");
            return null;
        }
        KeyValueCollection columns = table.getColumns();

        CellRange startRange = mRanges.getRange(range);
        if (startRange == null) throw new DataException("(CopyFromDataTable)Address is invalid Row or column is zero. param=" + range);

        int startRow = startRange.getRow();
        int startCol = startRange.getColumn();
        int rowCount = startRow;
        String[] selectFields = null;
        if (!Utility.IsNullOrEmpty(selectColumns))
        {
            selectFields = selectColumns.split(",");
        }
        String text;
        CellRange rng;
        DataColumn column;
        DataRow drRow;
        if (writerColumnHeader)
        {
            if (selectFields != null && selectFields.length > 0)
            {
                for (int i = 0, iLen = selectFields.length; i < iLen; i++)
                {
                    if (columns.ContainsKey(selectFields[i]))
                    {
                        column = (DataColumn) columns.get(selectFields[i]);
                        // The header shows the column's Value when it is not empty, and its Key
                        // otherwise.
                        text = (Utility.IsNullOrEmpty(column.Value)) ? column.Key : column.Value;
                        rng = mRanges.getRange(startRow, startCol + i);
                        rng.setCellText(text);
                    }
                }
            }
            else
            {
                for (int i = 0, iLen = columns.Count(); i < iLen; i++)
                {
                    column = (DataColumn) columns.get(i);
                    text = (Utility.IsNullOrEmpty(column.Value)) ? column.Key : column.Value;
                    rng = mRanges.getRange(startRow, startCol + i);
                    rng.setCellText(text);
                }
            }
            // The header occupies the start row, so data begins one row lower.
            startRow++;
            rowCount++;
        }
        for (int r = 0, rLen = table.getRecordCount(); r < rLen; r++)
        {
            drRow = table.getRow(r);
            if (selectFields != null && selectFields.length > 0)
            {
                for (int i = 0, iLen = selectFields.length; i < iLen; i++)
                {
                    if (columns.ContainsKey(selectFields[i]))
                    {
                        column = (DataColumn) columns.get(selectFields[i]);
                        rng = mRanges.getRange(startRow + r, startCol + i);
                        // Numeric columns are written as numbers, with 0 for missing values.
                        // Date-time and all other columns are written as text, with "" for missing
                        // values.
                        if (column.IsNumericType())
                        {
                            rng.setCellValue(drRow.getDouble(selectFields[i], 0));
                        }
                        else if (column.IsDateTimeType())
                        {
                            rng.setCellText(drRow.getString(selectFields[i], ""));
                        }
                        else
                        {
                            rng.setCellText(drRow.getString(selectFields[i], ""));
                        }
                    }
                }
            }
            else
            {
                for (int i = 0, iLen = columns.Count(); i < iLen; i++)
                {
                    column = (DataColumn) columns.get(i);
                    rng = mRanges.getRange(startRow + r, startCol + i);
                    if (column.IsNumericType())
                    {
                        rng.setCellValue(drRow.getDouble(i, 0));
                    }
                    else if (column.IsDateTimeType())
                    {
                        rng.setCellText(drRow.getString(i, ""));
                    }
                    else
                    {
                        rng.setCellText(drRow.getString(i, ""));
                    }
                }
            }
        }
        // Example: start B2 with a header, 3 records and 4 table columns gives rowCount 2+1+3 = 6
        // and the area B2 to row 5, column 5. The width always uses the table's full column count,
        // even when selectColumns lists fewer.
        rowCount += table.getRecordCount();
        return new RangeArea(startRange.getRow(), startRange.getColumn(), rowCount - 1, startRange.getColumn() + columns.Count() - 1);
    }

    /**
     * Writes this sheet as xl/worksheets/sheet<idx>.xml and, when it has drawings, also writes its
     * relationship file, a drawing part and the drawing's relationships. The elements are written
     * in the order the SpreadsheetML schema requires: dimension, sheetViews, sheetFormatPr, cols,
     * sheetData, mergeCells, phoneticPr, conditionalFormatting, pageMargins, pageSetup,
     * headerFooter, rowBreaks, colBreaks, then drawing.
     */
    public void Write(ExcelWriter writer, int idx) throws IOException, DataException
    {
        String pathSep = File.separator;
        // The attribute is left out when gridlines are shown, which is their default state.
        String showGridLines = mDisplayGridlines ? "" : "showGridLines=\"0\"";
        writer.BeginEntry("xl" + pathSep + "worksheets" + pathSep + "sheet" + idx + ".xml");
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
        writer.write("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">");
        writer.write("<dimension ref=\"" + mRanges.getSheetDimensionRageName() + "\"/>");
        writer.write("<sheetViews>");
        // idx is 1-based. Only the sheet written with idx 1 is marked as the selected tab.
        if (idx == 1) writer.write("<sheetView workbookViewId=\"0\"  " + showGridLines + "  tabSelected=\"1\" ");
        else writer.write("<sheetView workbookViewId=\"0\"  " + showGridLines + "  tabSelected=\"0\" ");

        if (getActiveViewType() == "pageBreakPreview")
        {
            writer.write("view=\"pageBreakPreview\" ");
            if (getActiveViewZoom() != 100)
            {
                writer.write("zoomScale=\"" + getActiveViewZoom() + "\" zoomScaleNormal=\"100\" ");
            }
        }
        writer.write("></sheetView>");
        writer.write("</sheetViews>");

        // The format element always carries 16.5; the sheet's own default row height goes to
        // mRanges.Write instead.
        writer.write("<sheetFormatPr defaultRowHeight=\"16.5\"/>");

        if (mColumns != null) mColumns.Write(writer);
        if (mRanges != null) mRanges.Write(writer, mRowHeightList, getDefaultRowHeight());

        if (mMergeCells != null && mMergeCells.Count() > 0)
        {
            writer.write("<mergeCells count=\"" + mMergeCells.Count() + "\">");
            for (int i = 0, len = mMergeCells.Count(); i < len; i++)
            {
                // Each merge's key is kept equal to its range name by the insert and delete
                // methods, so the reference follows shifted areas.
                writer.write("<mergeCell ref=\"" + mMergeCells.get(i).Key + "\"/>");
            }
            writer.write("</mergeCells>");
        }
        writer.write("<phoneticPr fontId=\"1\" type=\"noConversion\"/>");
        mRanges.WriteConditonalFormatting(writer);
        if (mPageSetup != null)
        {
            writer.write("<pageMargins left=\""
              + Utility.getNumberToString(mPageSetup.LeftMargin)
              + "\" right=\"" + Utility.getNumberToString(mPageSetup.RightMargin)
              + "\" top=\"" + Utility.getNumberToString(mPageSetup.TopMargin)
              + "\" bottom=\"" + Utility.getNumberToString(mPageSetup.BottomMargin)
              + "\" header=\"" + Utility.getNumberToString(mPageSetup.HeaderMargin)
              + "\" footer=\"" + Utility.getNumberToString(mPageSetup.FooterMargin) + "\" />");

            // Landscape is matched case-insensitively. A scale is written only for a positive
            // Zoom, and portrait with Zoom 0 writes no pageSetup element at all.
            if (!Utility.IsNullOrEmpty(mPageSetup.Orientation) && "landscape".equals(mPageSetup.Orientation.toLowerCase()))
            {
                if (mPageSetup.Zoom > 0)
                {
                    writer.write("<pageSetup paperSize=\"9\" orientation=\"landscape\" scale=\"" + mPageSetup.Zoom + "\" /> ");
                }
                else
                {
                    writer.write("<pageSetup paperSize=\"9\" orientation=\"landscape\"  /> ");
                }
            }
            else if (mPageSetup.Zoom > 0)
            {
                writer.write("<pageSetup paperSize=\"9\" scale=\"" + mPageSetup.Zoom + "\" /> ");
            }

            // Header and footer texts are inserted into the XML exactly as WorkSheetPageSetup
            // returns them.
            if (mPageSetup.hasFooter() || mPageSetup.hasHeader())
            {
                writer.write("<headerFooter>");
                if (mPageSetup.hasHeader())
                    writer.write("<oddHeader>" + mPageSetup.getHeaderText() + "</oddHeader>");
                if (mPageSetup.hasFooter())
                    writer.write("<oddFooter>" + mPageSetup.getFooterText() + "</oddFooter>");
                writer.write("</headerFooter>");
            }
        }
        else
        {
            // Without a page setup object, fixed margins are written.
            writer.write("<pageMargins left=\"0.7\" right=\"0.7\" top=\"0.75\" bottom=\"0.75\" header=\"0.3\" footer=\"0.3\"/>");
        }
        if (HPageBreaks != null && HPageBreaks.size() > 0)
        {
            writer.write("<rowBreaks count=\"" + HPageBreaks.size() + "\" manualBreakCount=\"" + HPageBreaks.size() + "\">");
            for (Integer rowIdx : HPageBreaks)
            {
                writer.write("<brk id=\"" + (rowIdx - 1) + "\" max=\"16383\" man=\"1\"/>");
            }
            writer.write("</rowBreaks>");
        }

        if (VPageBreaks != null && VPageBreaks.size() > 0)
        {
            writer.write("<colBreaks count=\"" + VPageBreaks.size() + "\" manualBreakCount=\"" + VPageBreaks.size() + "\">");
            // Each column break's max is the row of the bottom-right cell minus one.
            int lastRowIdx = mRanges.getRightBottomRange().getRow() - 1;
            for (Integer colIdx : VPageBreaks)
            {
                writer.write("<brk id=\"" + (colIdx - 1) + "\" max=\"" + lastRowIdx + "\" man=\"1\"/>");
            }
            writer.write("</colBreaks>");
        }

        if (HasDrawing())
        {
            // The rId1 here must match the single relationship written into the sheet's
            // relationship file below.
            writer.write("<drawing r:id=\"rId1\"/>");
        }
        writer.write("</worksheet>");

        if (HasDrawing())
        {
            // The counter lives on the workbook and grows once for each sheet that has drawings.
            // This gives each sheet its own drawing<N>.xml, and its sheet relationships, drawing
            // part and drawing relationships all use that same N.
            mWorkBook.DrawingObjectIndex++;
            writer.BeginEntry("xl" + pathSep + "worksheets" + pathSep + "_rels" + pathSep + "sheet" + idx + ".xml.rels");
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
            writer.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
            writer.write("<Relationship Id=\"rId1\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing\" ");
            writer.write(" Target=\"../drawings/drawing" + mWorkBook.DrawingObjectIndex + ".xml\"/></Relationships>");
            writer.BeginEntry("xl" + pathSep + "drawings" + pathSep + "drawing" + mWorkBook.DrawingObjectIndex + ".xml");
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
            writer.write("<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">");
            // A drawing object may yield several drawables through its iterator. The running count
            // i+1 numbers the anchors across all of them.
            int i = 0;
            for (DrawingObject draw : mDrawingObjects)
            {
                Iterator<DrawingObject> iterator = draw.iterator();
                while (iterator.hasNext())
                {
                    draw = iterator.next();
                    draw.WriteTwoCellAnchor(writer, i + 1);
                    i++;
                }
            }
            writer.write("</xdr:wsDr>");
            writer.BeginEntry("xl" + pathSep + "drawings" + pathSep + "_rels" + pathSep + "drawing" + mWorkBook.DrawingObjectIndex + ".xml.rels");
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
            writer.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
            // This second pass counts from zero in the same order, so relationship i+1 points to
            // the target of anchor i+1. Any change to the order of one pass must be made in the
            // other.
            i = 0;
            for (DrawingObject draw : mDrawingObjects)
            {
                Iterator<DrawingObject> iterator = draw.iterator();
                while (iterator.hasNext())
                {
                    draw = iterator.next();
                    if (draw instanceof Image)
                    {
                        Image tmp = (Image) draw;
                        if (tmp.getFilePath() != null)
                        {
                            // Images with a file path are paired with the deduplicated entry for
                            // that path from mInsertImages.
                            tmp.WriteDrawingRels(writer, i + 1, getInsertImages().get(tmp.getFilePath()));
                        }
                        else
                        {
                            tmp.WriteDrawingRels(writer, i + 1);
                        }
                    }
                    else
                    {
                        draw.WriteDrawingRels(writer, i + 1);
                    }
                    i++;
                }
            }
            writer.write("</Relationships>");
            // Third pass: each drawable writes its own parts. File-path images again receive the
            // shared image entry.
            for (DrawingObject draw : mDrawingObjects)
            {
                Iterator<DrawingObject> iterator = draw.iterator();
                while (iterator.hasNext())
                {
                    draw = iterator.next();
                    if (draw instanceof Image)
                    {
                        Image tmp = (Image) draw;
                        if (tmp.getFilePath() != null)
                            tmp.Write(writer, getInsertImages().get(tmp.getFilePath()));
                        else
                            tmp.Write(writer);
                    }
                    else
                    {
                        draw.Write(writer);
                    }
                }
            }
        }
    }

    /**
     * Returns the drawings whose anchor starts exactly at the given cell. Drawings without an area
     * are skipped, and the result may be empty.
     */
    public ArrayList<DrawingObject> getDrawingObjects(CellRange range)
    {
        ArrayList<DrawingObject> result = new ArrayList<>();
        for (int i = 0, len = mDrawingObjects.size(); i < len; i++)
        {
            DrawingObject draw = mDrawingObjects.get(i);
            RangeArea area = draw.getDrawingArea();
            if (area != null)
            {
                if (range.getRow() == area.getFromPoint().getRow()
                        && range.getColumn() == area.getFromPoint().getColumn())
                {
                    result.add(draw);
                }
            }
        }
        return result;
    }

    /**
     * Without a style table, string style references in "Ranges" resolve to no style, and shapes
     * keep their own styles.
     */
    public void CreateByJsonObject(JsonObject jWorkSheet, Packet packet) throws Exception
    {
        CreateByJsonObject(jWorkSheet, packet, null);
    }

    /**
     * Loads a sheet from JSON in a fixed order: view settings, page breaks, gridlines, freeze
     * panes, page setup, columns, rows, cells, controls and shapes. Images are registered for
     * deduplication last. packet supplies ":"-prefixed parameter values and is passed to the grid
     * writers. styleKeySet maps style names to shared workbook styles.
     */
    public void CreateByJsonObject(JsonObject jWorkSheet, Packet packet, TreeMap<String, CellStyle> styleKeySet) throws Exception 
    {
        JsonArray jsonArray = null;
        JsonObject jObject = null;
        CellStyle cellStyle;
        int idx;
        int type;
        String range;
        String value;
        String text;
        String formula;
        String imageName;
        String imgBase64Str;
        String IMAGE_ROOT_FOLDER = "WEB_IMAGES";
        String reportFolderPath = "";
        String pathImageRoot = "";
        double dblValue;

        if (jWorkSheet.has("DefaultRowHeight"))
        {
            mDefaultRowHeight = Utility.JsonToDouble(jWorkSheet.get("DefaultRowHeight"), 16.5);
        }
        if (jWorkSheet.has("ViewType"))
        {
            mActiveViewType = Utility.JsonToString(jWorkSheet.get("ViewType"), "");
        }
        if (jWorkSheet.has("Zoom"))
        {
            mActiveViewZoom = Utility.JsonToInteger(jWorkSheet.get("Zoom"), 100);
        }

        int intValue;
        if (jWorkSheet.has("HPageBreaks"))
        {
            jsonArray = jWorkSheet.getAsJsonArray("HPageBreaks");
            // Each load replaces the break list. Null entries and values of 0 or less are skipped.
            this.HPageBreaks = new Vector<>();

            for (JsonElement jEle2 : jsonArray)
            {
                if (jEle2 != null && (!jEle2.isJsonNull()))
                {
                    intValue = jEle2.getAsInt();
                    if (intValue > 0)
                    {
                        this.HPageBreaks.add(intValue);
                    }
                }
            }
        }

        if (jWorkSheet.has("VPageBreaks"))
        {
            jsonArray = jWorkSheet.getAsJsonArray("VPageBreaks");
            this.VPageBreaks = new Vector<>();

            for (JsonElement jEle3 : jsonArray)
            {
                if (jEle3 != null && (!jEle3.isJsonNull()))
                {
                    intValue = jEle3.getAsInt();
                    if (intValue > 0)
                    {
                        this.VPageBreaks.add(intValue);
                    }
                }
            }
        }

        // Gridlines go back on for every load. Only the text "false" in any case turns them off,
        // so values such as "0" leave them on.
        setDisplayGridlines(true);

        if (jWorkSheet.has("DisplayGridlines"))
        {
            if ("false".equals(Utility.JsonToString(jWorkSheet.get("DisplayGridlines"), "true").toLowerCase()))
            {
                setDisplayGridlines(false);
            }
        }

        // Unlike setFreezeCell, values are clamped at 0 here, so a freeze may cover rows only or
        // columns only.
        if (jWorkSheet.has("FreezePanes"))
        {
            jObject = jWorkSheet.get("FreezePanes").getAsJsonObject();
            if (jObject.has("Row"))
            {
                mFreezeRow = Math.max(0, Utility.JsonToInteger(jObject.get("Row"), 0));
            }
            if (jObject.has("Column"))
            {
                mFreezeColumn = Math.max(0, Utility.JsonToInteger(jObject.get("Column"), 0));
            }
        }
        if (jWorkSheet.has("PageSetup"))
        {
            jObject = jWorkSheet.get("PageSetup").getAsJsonObject();
            // A fresh page setup replaces the old one, so fields absent from the JSON take the
            // defaults of a new WorkSheetPageSetup. The fallbacks below apply only when a key is
            // present but can't be converted.
            this.mPageSetup = new WorkSheetPageSetup();

            if (jObject.has("PrintTitleRows"))
            {
                mPageSetup.PrintTitleRows = Utility.JsonToString(jObject.get("PrintTitleRows"), "");
            }

            if (jObject.has("PrintTitleColumns"))
            {
                mPageSetup.PrintTitleColumns = Utility.JsonToString(jObject.get("PrintTitleColumns"), "");
            }


            if (jObject.has("LeftMargin"))
            {
                mPageSetup.LeftMargin = Utility.JsonToDouble(jObject.get("LeftMargin"), 0.7);
            }

            if (jObject.has("RightMargin"))
            {
                mPageSetup.RightMargin = Utility.JsonToDouble(jObject.get("RightMargin"), 0.7);
            }
            if (jObject.has("TopMargin"))
            {
                mPageSetup.TopMargin = Utility.JsonToDouble(jObject.get("TopMargin"), 0.75);
            }
            if (jObject.has("BottomMargin"))
            {
                mPageSetup.BottomMargin = Utility.JsonToDouble(jObject.get("BottomMargin"), 0.75);
            }
            if (jObject.has("HeaderMargin"))
            {
                mPageSetup.HeaderMargin = Utility.JsonToDouble(jObject.get("HeaderMargin"), 0.3);
            }
            if (jObject.has("FooterMargin"))
            {
                mPageSetup.FooterMargin = Utility.JsonToDouble(jObject.get("FooterMargin"), 0.3);
            }

            if (jObject.has("LeftHeader"))
            {
                mPageSetup.LeftHeader = Utility.JsonToString(jObject.get("LeftHeader"), "");
            }
            if (jObject.has("CenterHeader"))
            {
                mPageSetup.CenterHeader = Utility.JsonToString(jObject.get("CenterHeader"), "");
            }
            if (jObject.has("RightHeader"))
            {
                mPageSetup.RightHeader = Utility.JsonToString(jObject.get("RightHeader"), "");
            }

            if (jObject.has("LeftFooter"))
            {
                mPageSetup.LeftFooter = Utility.JsonToString(jObject.get("LeftFooter"), "");
            }
            if (jObject.has("CenterFooter"))
            {
                mPageSetup.CenterFooter = Utility.JsonToString(jObject.get("CenterFooter"), "");
            }
            if (jObject.has("RightFooter"))
            {
                mPageSetup.RightFooter = Utility.JsonToString(jObject.get("RightFooter"), "");
            }
            if (jObject.has("Orientation"))
            {
                mPageSetup.Orientation = Utility.JsonToString(jObject.get("Orientation"), "");
            }
            if (jObject.has("Zoom"))
            {
                mPageSetup.Zoom = Utility.JsonToInteger(jObject.get("Zoom"), 0);
            }
            if (jObject.has("PrintArea"))
            {
                mPageSetup.PrintArea = Utility.JsonToString(jObject.get("PrintArea"), "");
            }
        }

        if (jWorkSheet.has("Columns"))
        {
            jsonArray = jWorkSheet.getAsJsonArray("Columns");

            for (JsonElement jEle2 : jsonArray)
            {
                if (jEle2 != null && (!jEle2.isJsonNull()))
                {
                    jObject = jEle2.getAsJsonObject();
                    // A column is set only when its index is above 0 and its width is 0 or more.
                    // Width 0 is accepted and marks the column as hidden.
                    idx = Utility.JsonToInteger(jObject.get("Index"), 0);
                    dblValue = Utility.JsonToDouble(jObject.get("Width"), -1);
                    if (dblValue >= 0 && idx > 0)
                    {
                        setColumnWidth(idx, dblValue);
                    }
                }
                else
                {
                    LogManager.WriteLog(mWorkBook.getExecuteKey(), "WorkSheet.CreateByJsonObject.Columns  JsonArray found IsNull object");
                }
            }
        }
        if (jWorkSheet.has("Rows"))
        {
            jsonArray = jWorkSheet.getAsJsonArray("Rows");
            for (JsonElement jEle2 : jsonArray)
            {
                if (jEle2 != null && (!jEle2.isJsonNull()))
                {
                    jObject = jEle2.getAsJsonObject();
                    // A row without an "Index" goes to row 1. Height 0 is accepted and marks the
                    // row as hidden.
                    idx = Utility.JsonToInteger(jObject.get("Index"), 1);
                    dblValue = Utility.JsonToDouble(jObject.get("Height"), -1);
                    if (dblValue >= 0)
                    {
                        setRowHeight(idx, dblValue);
                    }
                }
                else
                {
                    LogManager.WriteLog(mWorkBook.getExecuteKey(), "WorkSheet.CreateByJsonObject.Rows  JsonArray found IsNull object");
                }
            }
        }
        if (jWorkSheet.has("Ranges"))
        {
            int colSpan, rowSpan;
            String jValue;
            jsonArray = jWorkSheet.get("Ranges").getAsJsonArray();
            for (JsonElement jEle2 : jsonArray)
            {
                if (jEle2 != null && (!jEle2.isJsonNull()))
                {
                    jObject = jEle2.getAsJsonObject();
                    // Cell entries without a "Range" address are skipped entirely.
                    range = Utility.JsonToString(jObject.get("Range"), "");
                    if (Utility.IsNullOrEmpty(range)) continue;

                    cellStyle = null;
                    value = Utility.JsonToString(jObject.get("Value"), "");
                    text = Utility.JsonToString(jObject.get("Text"), "");
                    formula = Utility.JsonToString(jObject.get("Formula"), "");
                    colSpan = Utility.JsonToInteger(jObject.get("ColSpan"), 1);
                    rowSpan = Utility.JsonToInteger(jObject.get("RowSpan"), 1);
                    type = Utility.JsonToInteger(jObject.get("Type"), 0);  // 2:日期型態

                    // A style object creates a new workbook style from its parts. A string is
                    // looked up by name in styleKeySet, and unknown names give no style.
                    if (jObject.has("Style"))
                    {
                        if (jObject.get("Style").isJsonObject())
                        {
                            JsonObject jStyle = jObject.get("Style").getAsJsonObject();
                            cellStyle = mWorkBook.CreateCellStyle(
                              Utility.JsonToString(jStyle.get("Font"), ""),
                              Utility.JsonToString(jStyle.get("Border"), ""),
                              Utility.JsonToString(jStyle.get("Fill"), ""),
                              Utility.JsonToString(jStyle.get("Format"), ""),
                              CellStyle.getHorizontal(Utility.JsonToString(jStyle.get("Horizontal"), "")),
                              CellStyle.getVertical(Utility.JsonToString(jStyle.get("Vertical"), "")),
                              Utility.ToBoolean(jStyle.get("WrapText"), false) ? CellStyle.enWrapText.UnWrap : CellStyle.enWrapText.Wrap);
                        }
                        else
                        {
                            jValue = Utility.JsonToString(jObject.get("Style"), "");
                            if (styleKeySet != null && styleKeySet.containsKey(jValue))
                            {
                                cellStyle = styleKeySet.get(jValue);
                            }
                        }
                    }
                    else
                    {
                        cellStyle = null;

                    }

                    if (!Utility.IsNullOrEmpty(value))
                    {
                        // Example: the value ":VN_TOTAL" with a packet parameter named "VN_TOTAL"
                        // is replaced by that parameter's value. The "VN_" prefix makes it numeric
                        // (type 1), and any other parameter makes it text (type 0).
                        if (!"C1".equals(mName) && value.startsWith(":") && packet != null && packet.Params != null && packet.Params.ContainsKey(value.substring(1)))
                        {
                            if (value.toUpperCase().startsWith(":VN_")) type = 1;
                            else type = 0;
                            value = packet.Params.get(value.substring(1)).Value;
                        }
                        // Type 2 stores Text as the display and Value as a number. Values of any
                        // other type are not written.
                        if (type == 0)
                        {
                            setCellText(range, value);
                        }
                        else if (type == 1)
                        {
                            setCellValue(range, Utility.ToDouble(value, 0));
                        }
                        else if (type == 2)
                        {
                            CellRange _rng = mRanges.getRange(range);
                            if (_rng != null) _rng.setDateValue(text, Utility.ToDouble(value, 0));
                        }
                    }
                    // The formula is written after the value, into the same cell.
                    if (!Utility.IsNullOrEmpty(formula))
                    {
                        setCellFormula(range, formula);
                    }
                    if (cellStyle != null)
                    {
                        setCellStyle(range, cellStyle);
                    }
                    // Example: address B3 with ColSpan 3 and RowSpan 2 merges from row 3, column 2
                    // to row 4, column 4, that is B3:D4.
                    if (colSpan > 1 || rowSpan > 1)
                    {
                        CellRange cellRange = new CellRange(range);
                        int nextRow = cellRange.getRow() + rowSpan - 1;
                        int nextCol = cellRange.getColumn() + colSpan - 1;
                        MergeCell(cellRange.getRow(), cellRange.getColumn(), nextRow, nextCol);
                    }
                }
                else
                {
                    LogManager.WriteLog(mWorkBook.getExecuteKey(), "WorkSheet.CreateByJsonObject.Ranges  JsonArray found IsNull object");
                }
            }
        }



        if (jWorkSheet.has("Controls"))
        {
            // An existing control list is disposed and then reused; otherwise a new one is
            // created.
            if (mControlRanges != null) mControlRanges.Dispose();
            else mControlRanges = new ControlRangeList();

            String name;
            Chart chart = null;
            Image image = null;
            RangeArea bindArea;
            ControlRange rngControl;
            DataGridWriter writer;
            PivotGridWriter pvtWriter;
            int width;
            int height;
            jsonArray = jWorkSheet.get("Controls").getAsJsonArray();
            for (JsonElement jEle2 : jsonArray)
            {
                if (jEle2 != null && (!jEle2.isJsonNull()))
                {
                    jObject = jEle2.getAsJsonObject();
                    name = Utility.JsonToString(jObject.get("Name"), "");
                    type = Utility.JsonToInteger(jObject.get("Type"), -1);
                    range = Utility.JsonToString(jObject.get("Range"), "");
                    imageName = Utility.JsonToString(jObject.get("FileName"), "");
                    imgBase64Str = Utility.JsonToString(jObject.get("Value"), "");
                    width = Utility.JsonToInteger(jObject.get("Width"), 100);
                    height = Utility.JsonToInteger(jObject.get("Height"), 100);

                    switch (type)
                    {
                        // Type -19 is a data grid. The file-based writer is used for the Excel
                        // export type and the plain DataGridWriter for the others.
                        case -19:
                            if (this.getWorkBook().getExportType() == WorkBook.enExportType.Excel)
                            {
                                writer = new DataGridFileWriter(this.mWorkBook, this, jObject, packet);
                            }
                            else
                            {
                                writer = new DataGridWriter(this.mWorkBook, this, jObject, packet);
                            }

                            // The writer is registered with CancelManager only while it writes. On
                            // a DataException it is closed and unregistered before the exception
                            // is rethrown.
                            try
                            {
                                CancelManager.RegistCancelObject(writer);
                                writer.Write(range);
                                writer.Close();
                                CancelManager.RemoveCancelObject(writer);
                            }
                            catch (DataException ex)
                            {
                                writer.Close();
                                CancelManager.RemoveCancelObject(writer);
                                throw ex;
                            }
                            break;
                        // Type -18 is a pivot grid, written with the same register, write, close
                        // and unregister sequence.
                        case -18:
                            pvtWriter = new PivotGridWriter(this.mWorkBook, this, jObject, packet);
                            try
                            {
                                CancelManager.RegistCancelObject(pvtWriter);
                                pvtWriter.Write(range);
                                pvtWriter.Close();
                                CancelManager.RemoveCancelObject(pvtWriter);
                            }
                            catch (DataException ex)
                            {
                                pvtWriter.Close();
                                CancelManager.RemoveCancelObject(pvtWriter);
                                throw ex;
                            }
                            break;
                        case 16: // 表格
                        case 18:
                        case 19:
                        case 20:
                        case 27:
                            // The table's cells are written relative to range, and the area they
                            // cover becomes the control's area.
                            bindArea = BindTableByJson(jObject, range);
                            rngControl = new ControlRange(this, name, ControlRange.enControlType.Table, bindArea);
                            mControlRanges.add(rngControl);
                            break;
                        case 21: // 圖表
                        case 22:
                        case 25:
                        case 26:
                            chart = CreateChartByJson(jObject, range, type);
                            if (chart != null)
                            {
                                // When charts are exported as images, a chart is kept only if it
                                // carries base64 image text and is then recorded as a Base64Image
                                // control. Without that text it is removed from both the sheet and
                                // the workbook list.
                                if (this.mWorkBook.IsUsingImageChartExportType())
                                {
                                    if (Utility.IsNullOrEmpty(chart.getImageBase64Str()))
                                    {
                                        mDrawingObjects.remove(chart);
                                        this.mWorkBook.getCharts().remove(chart);
                                    }
                                    else
                                    {
                                        rngControl = new ControlRange(this, name, ControlRange.enControlType.Base64Image, chart.getDrawingArea());
                                        mControlRanges.add(rngControl);
                                    }
                                }
                                else
                                {
                                    // Otherwise a chart without any series is removed from both
                                    // lists, and a chart with series becomes a Chart control
                                    // linked to the chart.
                                    if (chart.Series == null || chart.Series.size() == 0)
                                    {
                                        mDrawingObjects.remove(chart);
                                        this.mWorkBook.getCharts().remove(chart);
                                    }
                                    else
                                    {
                                        rngControl = new ControlRange(this, name, ControlRange.enControlType.Chart, chart.getDrawingArea());
                                        rngControl.setChart(chart);
                                        mControlRanges.add(rngControl);
                                    }
                                }
                            }
                            break;
                        case 15: // 圖檔
                            reportFolderPath = XMatrix.PATH_REPORTPATH + File.separatorChar;

                            // The file name is resolved under WEB_IMAGES of the report path
                            // constant. A name that resolves outside that folder throws and aborts
                            // the rest of the load.
                            String path = reportFolderPath + IMAGE_ROOT_FOLDER + File.separator + imageName;
                            if (!isWithinFolder(reportFolderPath + IMAGE_ROOT_FOLDER, path))
                            {
                                throw new Exception("Invalid image file name : " + imageName);
                            }

                            String ext = "png";
                            // The extension is everything from the last dot, for example ".jpg".
                            // It must contain one of the listed lowercase extensions; otherwise
                            // png is used, so "logo.JPG" becomes png. The dot is then removed.
                            idx = path.lastIndexOf(".");
                            if (idx > -1) ext = path.substring(idx);
                            boolean extExist = false;

                            if (ext.indexOf(".png") > -1) extExist = true;
                            else if (ext.indexOf(".jpg") > -1) extExist = true;
                            else if (ext.indexOf(".jpeg") > -1) extExist = true;
                            else if (ext.indexOf(".gif") > -1) extExist = true;
                            else if (ext.indexOf(".bmp") > -1) extExist = true;
                            else if (ext.indexOf(".tiff") > -1) extExist = true;
                            if (!extExist) ext = ".png";

                            ext = ext.replace(".", "");
                            // "B2:D6" anchors the image between the two corners, and a plain "B2"
                            // anchors it to one cell. The name given to the image is the control's
                            // name.
                            String[] tempList = range.split(":");

                            if (tempList.length >= 2)
                            {
                                image = CreateImage(path, tempList[0], tempList[1], imgBase64Str, width, height, ext);
                                image.setmName(name);
                            }
                            else if( tempList.length == 1 )
                            {
                                image = CreateImage(path, tempList[0], tempList[0], imgBase64Str, width, height, ext);
                                image.setmName(name);
                            }

                            // The control keeps the path relative to the report folder, not the
                            // full path used for the image.
                            rngControl = new ControlRange(this, name, ControlRange.enControlType.ImageFile, new RangeArea(range));
                            rngControl.setImageFilePath(IMAGE_ROOT_FOLDER + File.separator + imageName);
                            rngControl.setImage(image);
                            mControlRanges.add(rngControl);

                            break;
                        default:
                            // Any other control type throws and stops the load; controls handled
                            // before it remain on the sheet.
                            throw new Exception("Unsupport Control Type : " + type);
                    }
                }
                else
                {
                    LogManager.WriteLog(mWorkBook.getExecuteKey(), "WorkSheet.CreateByJsonObject.Controls  JsonArray found IsNull object");
                }
            }
        }

        if (jWorkSheet.has("Shapes"))
        {
            jsonArray = jWorkSheet.get("Shapes").getAsJsonArray();
            ImageShape imgShape;
            CellRange fromRange;
            CellRange toRange;
            // Every load replaces the shape list.
            this.ImageShapeList = new ArrayList<>();

            pathImageRoot = XMatrix.PATH_REPORTPATH + File.separator + "EXPORT" + File.separator;
            for (JsonElement jEle2 : jsonArray)
            {
                if (jEle2 != null && (!jEle2.isJsonNull()))
                {
                    jObject = jEle2.getAsJsonObject();
                    imgShape = new ImageShape(jObject);
                    if (styleKeySet != null)
                    {
                        if (!Utility.IsNullOrEmpty(imgShape.StyleName) && styleKeySet.containsKey(imgShape.StyleName))
                        {
                            imgShape.Style = styleKeySet.get(imgShape.StyleName);
                        }
                    }
                    this.ImageShapeList.add(imgShape);

                    if (!Utility.IsNullOrEmpty(imgShape.BASE64))
                    {
                        fromRange = new CellRange(imgShape.TopLeftCell);
                        toRange = new CellRange(imgShape.BottomRightCell);

                        // The image file is named by a hash of the base64 text and stored under
                        // EXPORT of the report path constant. An existing file with that name is
                        // reused instead of being written again.
                        String imageHashCode = Utility.getCommandHash(imgShape.BASE64) + ".png";
                        String pathImage = pathImageRoot + imageHashCode;
                        File f = new File(pathImage);
                        if (!f.exists())
                        {
                            ImageUtility.ConvertBase64ToPngFile(imgShape.BASE64, pathImage);
                        }

                        // The shape's width and height are cast to int, so fractions are cut off.
                        this.CreateImage(
                          pathImage,
                          fromRange.getRow(),
                          fromRange.getColumn(),
                          toRange.getRow(),
                          toRange.getColumn(),
                          (int) imgShape.Width,
                          (int) imgShape.Height,
                          "png");
                    }
                }
                else
                {
                    LogManager.WriteLog(mWorkBook.getExecuteKey(), "WorkSheet.CreateByJsonObject.Shapes  JsonArray found IsNull object");
                }
            }
            if (ImageShapeList.size() > 0)
            {
                Collections.sort(ImageShapeList);
            }
        }

        // For export types other than HML, every Image on the sheet that is not a FileImage goes
        // to the per-path registry that Write uses.
        if (mWorkBook.getExportType() != WorkBook.enExportType.HML)
        {
            for (int i = 0, len = mDrawingObjects.size(); i < len; i++)
            {
                if (mDrawingObjects.get(i) instanceof Image)
                {
                    Image tmpImg1 = (Image) mDrawingObjects.get(i);
                    if (!(tmpImg1 instanceof FileImage))
                    {
                        AddInsertImage(tmpImg1);
                    }
                }
            }
        }
    }

    /**
     * Parses the JSON text with Gson and uses control type 21, which takes the non-XY path with a
     * category list.
     */
    public Chart CreateChartByJson(String jsonText, String range)
    {
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(jsonText).getAsJsonObject();
        return CreateChartByJson(jsonObject, range, 21);
    }

    public Chart CreateChartByJson(String jsonText, String range, int chartType)
    {
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(jsonText).getAsJsonObject();
        return CreateChartByJson(jsonObject, range, chartType);
    }

    /**
     * Builds a chart from JSON. chartType is the control type: 25 selects the XY path with X, Y
     * and Z value lists instead of a category list, and 22 enables the pie settings. Each series
     * also has its own chart type from its "ChartType" text, with "Column" as the default.
     */
    public Chart CreateChartByJson(JsonObject jsonObject, String range, int chartType)
    {
        JsonArray jsonArray = null;
        Iterator<JsonElement> iterator = null;
        JsonObject series = null;
        JsonObject serDataLabel = null;
        JsonObject axis = null;
        JsonObject legend = null;
        JsonObject jTemp = null;
        Series ser;
        ScriptSeries nSeries = null;
        ScriptSeriesDataLabel nSeriesDataLabel = null;
        String jValue = "";
        String jValue2 = "";
        int jNumVal = 0;
        double jDouble;
        int fontSize;

        Vector<String> categoryList = null;
        // 圖表類型
        jValue = Utility.JsonToString(jsonObject.get("ChartType"), "Column");
        Chart.enChartType chtType = Chart.getChartType(jValue);

        // The area comes from the argument, then from the JSON "Range", and finally falls back to
        // A1:K10.
        if (Utility.IsNullOrEmpty(range))
        {
            range = Utility.JsonToString(jsonObject.get("Range"), "");
        }
        if (Utility.IsNullOrEmpty(range))
        {
            range = "A1:K10";
        }

        Chart chart = CreateChart(chtType, range);

        // In image export mode only the size and the base64 image are taken; no series, axes or
        // legend are read.
        if (this.mWorkBook.IsUsingImageChartExportType())
        {
            chart.setWidth(Utility.JsonToInteger(jsonObject.get("Width"), 100));
            chart.setHeight(Utility.JsonToInteger(jsonObject.get("Height"), 100));
            chart.setImageBase64Str(Utility.JsonToString(jsonObject.get("Value"), ""));
        }
        else
        {

            // 25: XY 類型的圖表，不使用類別列表
            if (chartType != 25)
            {

                // 類別列表
                categoryList = new Vector<>();
                // Category texts are read once and attached later to every series of a non-XY
                // chart.
                if (jsonObject.has("CategoryList"))
                {
                    jsonArray = jsonObject.getAsJsonArray("CategoryList");
                    iterator = jsonArray.iterator();
                    while (iterator.hasNext())
                    {
                        categoryList.add("" + iterator.next().getAsString());
                    }
                }
            }
            // 資料筆列
            if (jsonObject.has("Series"))
            {

                jsonArray = jsonObject.getAsJsonArray("Series");
                iterator = jsonArray.iterator();
                while (iterator.hasNext())
                {
                    series = iterator.next().getAsJsonObject();

                    jValue = Utility.JsonToString(series.get("ChartType"), "Column");

                    // Radar variants keep their full text for the group type, while the type
                    // itself is cut just after "RADARCHART". For example, a name like
                    // "RadarChartFilled" gives the type "RadarChart" and its group comes from the
                    // full name.
                    if (jValue.toUpperCase().indexOf("RADARCHART") > -1)
                    {
                        jValue2 = jValue;
                        jValue  = jValue.substring(0, jValue.toUpperCase().indexOf("RADARCHART") + 10);
                    }

                    chtType = Chart.getChartType(jValue);
                    if (chtType == Chart.enChartType.RadarChart)
                    {
                        ser = chart.CreateSeries(chtType, Chart.getChartGroupType(jValue2));
                    }
                    else
                    {
                        ser = chart.CreateSeries(chtType);
                    }
                    nSeries = new ScriptSeries(ser);
                    // 透明度
                    if (nSeries.getChartType() == 20 || nSeries.getChartType() == 21)
                    {
                        nSeries.setOpacity(0.7);
                    }
                    // 名稱
                    nSeries.setLabelText(Utility.JsonToString(series.get("Name"), ""));

                    Iterator<JsonElement> iter;
                    if (chartType != 25)
                    {
                        // 資料數值
                        jsonArray = series.getAsJsonArray("ValueList");
                        iter = jsonArray.iterator();
                        while (iter.hasNext())
                        {
                            // Non-numeric entries become NaN, so the value positions stay aligned
                            // with the categories.
                            nSeries.addValue(Utility.JsonToDouble(iter.next(), Double.NaN));
                        }
                    }
                    else
                    {
                        jsonArray = series.getAsJsonArray("XValueList");
                        iter = jsonArray.iterator();
                        while (iter.hasNext())
                        {
                            // XY series read X and Y lists; bubble charts also read Z, and a label
                            // list adds text values. These lists are read without a presence
                            // check.
                            nSeries.addValue(Utility.JsonToDouble(iter.next(), Double.NaN), "X");
                        }
                        jsonArray = series.getAsJsonArray("YValueList");
                        iter = jsonArray.iterator();
                        while (iter.hasNext())
                        {
                            nSeries.addValue(Utility.JsonToDouble(iter.next(), Double.NaN), "Y");
                        }
                        if ( chtType.equals(Chart.enChartType.BubbleChart) )
                        {
                            jsonArray = series.getAsJsonArray("ZValueList");
                            iter = jsonArray.iterator();
                            while (iter.hasNext())
                            {
                                nSeries.addValue(Utility.JsonToDouble(iter.next(), Double.NaN), "Z");
                            }
                        }
                        // 拚Label用
                        jsonArray = series.getAsJsonArray("LabelValueList");
                        iter = jsonArray.iterator();
                        while (iter.hasNext())
                        {
                            nSeries.addValue(Utility.JsonToString(iter.next(), ""));
                        }
                    }

                    // 指定類別列表
                    if (chartType != 25)
                    {
                        // Every series receives the same category array taken from the chart-level
                        // list.
                        nSeries.addCategoryArray(categoryList.toArray());
                    }
                    // 是否使用第二軸,Pie chart 不適用
                    if (chartType != 22 && "Y2".equals(Utility.JsonToString(series.get("YAxis"), "")))
                    {
                        nSeries.setUseSecondaryAsix(true);
                    }
                    // 填充顏色
                    JsonElement jElement = series.get("FillColor");

                    if (jElement != null && jElement.isJsonArray())
                    {
                        jsonArray = series.getAsJsonArray("FillColor");
                        iter = jsonArray.iterator();
                        while (iter.hasNext())
                        {
                            String tempColor = "" + Utility.JsonToString(iter.next(), "");
                            // An empty entry falls back to the default colour, and a leading "#"
                            // is stripped, so "#FF0000" becomes "FF0000".
                            if (Utility.IsNullOrEmpty(tempColor)) tempColor = "4472A6";
                            if (tempColor.startsWith("#")) tempColor = tempColor.substring(1);
                            nSeries.addFillColors(tempColor);
                        }
                    }
                    else
                    {
                        jValue = Utility.JsonToString(series.get("FillColor"), "");
                        if (!Utility.IsNullOrEmpty(jValue))
                        {
                            nSeries.setFillColor(jValue);
                        }
                    }
                    // 填充透明度
                    nSeries.setOpacity(Utility.JsonToDouble(series.get("Opacity"), 1.00));
                    // 線條顏色
                    jValue = Utility.JsonToString(series.get("LineColor"), "");
                    if (!Utility.IsNullOrEmpty(jValue))
                    {
                        nSeries.setLineColor(jValue);
                    }
                    // 線條寬度
                    if (series.has("LineWidth"))
                    {
                        // A negative or non-numeric width leaves the series' line width unchanged.
                        jNumVal = Utility.JsonToInteger(series.get("LineWidth"), -1);
                        if (jNumVal >= 0)
                        {
                            nSeries.setLineWidth(jNumVal);
                        }
                    }

                    if (chartType == 22)
                    {
                        // 突出
                        if (series.has("Explosion"))
                        {
                            // The pie settings apply only when they are 0 or more; hole size is
                            // read only for the doughnut chart types.
                            jNumVal = Utility.JsonToInteger(series.get("Explosion"), -1);
                            if (jNumVal >= 0)
                                nSeries.setExplosion(jNumVal);
                        }
                        // 首個弧度
                        if (series.has("FirstSliceAng"))
                        {
                            jNumVal = Utility.JsonToInteger(series.get("FirstSliceAng"), -1);
                            if (jNumVal >= 0)
                                nSeries.setFirstSliceAng(jNumVal);
                        }
                        switch (chtType)
                        {
                            case DoughnutChart:
                            case DoughnutExplosionChart:
                                // 中心尺寸
                                if (series.has("HoleSize"))
                                {
                                    jNumVal = Utility.JsonToInteger(series.get("HoleSize"), -1);
                                    if (jNumVal >= 0)
                                        nSeries.setHoleSize(jNumVal);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Marker
                    switch (chtType)
                    {
                        case LineChart:
                        case LineStackedChart:
                        case LinePercentStackedChart:
                        case SymbolLineChart:
                        case SymbolLineStackedChart:
                        case SymbolLinePercentStackedChart:
                        case ScatterChart:
                            // For line and scatter series, a "Marker" object is read without a
                            // presence check.
                            jTemp = series.get("Marker").getAsJsonObject();

                            // Marker Type
                            jValue = Utility.JsonToString(jTemp.get("Type"), "");
                            if (!Utility.IsNullOrEmpty(jValue))
                            {
                                // A numeric marker type such as "3" uses the integer setter, and
                                // any other text such as "circle" uses the name setter.
                                jNumVal = Utility.ToInteger(jValue, -1);
                                if (jNumVal >= 0)
                                {
                                    nSeries.setMarkerType(jNumVal);
                                }
                                else
                                {
                                    nSeries.setMarkerType(jValue);
                                }
                            }
                            jNumVal = Utility.JsonToInteger(jTemp.get("Size"), -1);
                            if (jNumVal >= 2)
                            {
                                // 尺寸 >= 2 為有效值
                                nSeries.setMarkerSize(jNumVal);
                            }
                            // 顏色
                            jValue = Utility.JsonToString(jTemp.get("Color"), "");
                            if (!Utility.IsNullOrEmpty(jValue))
                            {
                                nSeries.setMarkerColor(jValue);
                            }
                            break;
                        default:
                            break;
                    }
                    // 顏色
                    jValue = Utility.JsonToString(series.get("Color"), "");
                    // A non-empty "Color" is applied after "FillColor" and goes through the same
                    // single-colour setter, so it replaces a single fill colour given before.
                    if (!Utility.IsNullOrEmpty(jValue))
                    {
                        nSeries.setFillColor(jValue);
                    }

                    // LineDashType
                    switch (chtType)
                    {
                        case LineChart:
                        case LineStackedChart:
                        case LinePercentStackedChart:
                        case SymbolLineChart:
                        case SymbolLineStackedChart:
                        case SymbolLinePercentStackedChart:
                            jValue = Utility.JsonToString(series.get("LineDashStyle"), "");
                            if (!Utility.IsNullOrEmpty(jValue))
                            {
                                nSeries.setLineDashType(jValue);
                            }
                            break;
                        default:
                            break;
                    }
                    // 序列標籤Label設定檔
                    if (series.has("DataLabel"))
                    {
                        serDataLabel = series.get("DataLabel").getAsJsonObject();
                        // The data label wraps the series' own label object, so these settings
                        // change the series directly.
                        nSeriesDataLabel = new ScriptSeriesDataLabel(ser.getDataLabel());
                        // 値
                        nSeriesDataLabel.showValue(Utility.JsonToBoolean(serDataLabel.get("ShowValue"), false));

                        // 類別名
                        nSeriesDataLabel.showCategoryName(Utility.JsonToBoolean(serDataLabel.get("ShowCategoryName"), false));
                        // 系列名
                        nSeriesDataLabel.showSeriesName(Utility.JsonToBoolean(serDataLabel.get("ShowSeriesName"), false));
                        // 位置
                        nSeriesDataLabel.setPosition(Utility.JsonToInteger(serDataLabel.get("Position"), 0));

                        // 顯示文字
                        if (serDataLabel.has("Text"))
                        {
                            jsonArray = serDataLabel.getAsJsonArray("Text");
                            iter = jsonArray.iterator();
                            while (iter.hasNext())
                            {
                                nSeriesDataLabel.addText(Utility.JsonToString(iter.next(), ""));
                            }
                        }
                        // 序列標籤Label格式
                        if (serDataLabel.has("Style"))
                        {
                            jTemp = serDataLabel.getAsJsonObject("Style");
                            // 填色
                            nSeriesDataLabel.getStyle().setBackgroundColor(Utility.ConvertToString(jTemp.get("BackgroundColor"), "").replaceAll("\"", ""));
                            // Alpha透明度
                            nSeriesDataLabel.getStyle().setOpacity(Utility.JsonToDouble(jTemp.get("Opacity"), 0.8));
                            // 邊線寬度
                            nSeriesDataLabel.getStyle().setBorderWidth(Utility.JsonToInteger(jTemp.get("BorderWidth"), 0));
                            // 邊線顏色
                            nSeriesDataLabel.getStyle().setBorderColor(Utility.ConvertToString(jTemp.get("BorderColor"), "").replaceAll("\"", ""));
                            // Font Tag
                            // 字型顏色
                            nSeriesDataLabel.getStyle().setFontColor(Utility.ConvertToString(jTemp.get("FontColor"), "000000").replaceAll("\"", ""));
                            // 字型大小
                            fontSize = Utility.JsonToInteger(jTemp.get("FontSize"), 0);
                            // A positive size is treated as pixels and converted to points through
                            // FontStyle; 0 or a missing size gives 11.
                            if (fontSize > 0)
                            {
                                nSeriesDataLabel.getStyle().setFontSize(FontStyle.ConvertPixelToPoint(fontSize));
                            }
                            else
                            {
                                nSeriesDataLabel.getStyle().setFontSize(11);
                            }
                            // Italic
                            nSeriesDataLabel.getStyle().setItalic(Utility.JsonToBoolean(jTemp.get("FontItalic"), false));
                            // 字型粗體
                            nSeriesDataLabel.getStyle().setBold(Utility.JsonToBoolean(jTemp.get("FontBold"), false));
                            // Font Family
                            nSeriesDataLabel.getStyle().setFontFamily(Utility.ConvertToString(jTemp.get("FontFamily"), "").replaceAll("\"", ""));
                        }
                    }
                    // Non-XY series take one number format. XY series take separate X, Y and Z
                    // formats, each only when it is not empty.
                    if (chartType != 25)
                    {
                        jValue = Utility.JsonToString(series.get("Format"), "");
                        if (!Utility.IsNullOrEmpty(jValue))
                        {
                            nSeries.setFormat(jValue);
                        }
                    }
                    else
                    {
                        jValue = Utility.JsonToString(series.get("XFormat"), "");
                        if (!Utility.IsNullOrEmpty(jValue))
                        {
                            nSeries.setXFormat(jValue);
                        }
                        jValue = Utility.JsonToString(series.get("YFormat"), "");
                        if (!Utility.IsNullOrEmpty(jValue))
                        {
                            nSeries.setYFormat(jValue);
                        }
                        jValue = Utility.JsonToString(series.get("ZFormat"), "");
                        if (!Utility.IsNullOrEmpty(jValue))
                        {
                            nSeries.setZFormat(jValue);
                        }
                    }
                }
            }

            if (jsonObject.has("Axis"))
            {
                jsonArray = jsonObject.getAsJsonArray("Axis");
                iterator = jsonArray.iterator();
                while (iterator.hasNext())
                {
                    axis = iterator.next().getAsJsonObject();
                    // The axis is chosen by its "Type" text. Min and max are set only when they
                    // parse as numbers, so a missing value leaves that bound unset here.
                    Axis.enAxisType axisType = Chart.getAxisType(Utility.JsonToString(axis.get("Type"), ""));
                    ScriptAxis nAxis = new ScriptAxis(chart.getAxis(axisType));
                    // 座標軸名稱
                    jValue = Utility.JsonToString(axis.get("Name"), "");
                    if (!Utility.IsNullOrEmpty(jValue))
                    {
                        nAxis.setAxisName(jValue);
                    }
                    // 座標軸最小值
                    jDouble = Utility.JsonToDouble(axis.get("Min"), Double.NaN);
                    if (!Double.isNaN(jDouble))
                    {
                        nAxis.setMinValue(jDouble);
                    }
                    // 座標軸最大值
                    jDouble = Utility.JsonToDouble(axis.get("Max"), Double.NaN);
                    if (!Double.isNaN(jDouble))
                    {
                        nAxis.setMaxValue(jDouble);
                    }
                }
            }
            if (jsonObject.has("Legend"))
            {
                legend = jsonObject.get("Legend").getAsJsonObject();
                // Each legend field is applied only when its key is present; "OverLay" is read as
                // text and then turned into a boolean.
                ScriptLegend nLegend = new ScriptLegend(chart.getLegend());
                // 是否啟用圖例
                if (legend.has("Enabled"))
                {
                    nLegend.setLegendEnabled(Utility.JsonToBoolean(legend.get("Enabled"), false));
                }
                // 位置
                if (legend.has("Position"))
                {
                    nLegend.setLegendPosition(Utility.JsonToInteger(legend.get("Position"), 0));
                }
                // 是否覆蓋在圖表上
                if (legend.has("OverLay"))
                {
                    jValue = Utility.JsonToString(legend.get("OverLay"), "");
                    nLegend.setLegendOverLay(Utility.ToBoolean(jValue));
                }
            }
        }
        return chart;
    }

    /**
     * Writes a JSON table starting at the anchor cell named by range. Row, column and cell indices
     * are offsets from that anchor. Row heights, column widths, styles, values, formulas and
     * merges are applied, and the returned area runs from the anchor to the furthest cell written,
     * including merged ends.
     */
    public RangeArea BindTableByJson(JsonObject jsonObject, String range) throws Exception
    {
        JsonArray jsonArray = null;
        Iterator<JsonElement> iterator = null;
        JsonObject jObject = null;
        CellRange cellRange = new CellRange(range);
        FunctionParsor parsor = FunctionParsor.Instance();
        // The area starts as the anchor cell and only grows to the right and down.
        RangeArea boundArea = new RangeArea(cellRange.getRow(), cellRange.getColumn(), cellRange.getRow(), cellRange.getColumn());
        String formatText,
          borderColor = Utility.ConvertToString(jsonObject.get("BorderColor"), "");
        int idx, colSpan, rowSpan, row, col, R, C, W;
        String formula;
        int width = -1;
        int height = -1;
        String imageBase64StrValue ="";
        double numValue;
        String strValue;
        String colorRefValue;
        KeyValueCollection styleList = new KeyValueCollection();
        ExportCellStyle style;
        int valueType = 1;

        if (jsonObject.has("Rows"))
        {
            jsonArray = jsonObject.getAsJsonArray("Rows");
            iterator = jsonArray.iterator();
            R = -1;
            while (iterator.hasNext())
            {
                jObject = iterator.next().getAsJsonObject();
                idx = Utility.JsonToInteger(jObject.get("Index"), 0);
                // Gaps between listed row indices become hidden rows. For example, with the anchor
                // at row 3 and indices 0, 1 and 4, rows 5 and 6 get height 0. The first listed
                // index never opens a gap.
                if (R >= 0 && R + 1 != idx)
                {
                    for (int r = R + 1; r < idx; r++)
                    {
                        setRowHeight(cellRange.getRow() + r, 0);
                    }
                }
                numValue = Utility.JsonToDouble(jObject.get("Height"), 0);
                if (numValue > 0)
                {
                    setRowHeight(cellRange.getRow() + idx, numValue);
                }
                R = idx;
            }
        }
        if (jsonObject.has("Columns"))
        {
            jsonArray = jsonObject.getAsJsonArray("Columns");
            iterator = jsonArray.iterator();
            C = -1;
            while (iterator.hasNext())
            {
                jObject = iterator.next().getAsJsonObject();
                idx = Utility.JsonToInteger(jObject.get("Index"), 0);
                // Columns work the same way: skipped offsets get width 0 and only positive widths
                // are set.
                if (C >= 0 && C + 1 != idx)
                {
                    for (int c = C + 1; c < idx; c++)
                    {
                        setColumnWidth(cellRange.getColumn() + c, 0);
                    }
                }
                numValue = Utility.JsonToDouble(jObject.get("Width"), 0);
                if (numValue > 0)
                {
                    setColumnWidth(cellRange.getColumn() + idx, numValue);
                }
                C = idx;
            }
        }
        if (jsonObject.has("Styles"))
        {
            // "Styles" entries are built with the table's border colour, while "xlsStyles" entries
            // are built without it. Both go into one list keyed for lookup by the cells' "S"
            // value.
            jsonArray = jsonObject.getAsJsonArray("Styles");
            iterator = jsonArray.iterator();
            while (iterator.hasNext())
            {
                jObject = iterator.next().getAsJsonObject();
                style = new ExportCellStyle(jObject, borderColor);
                styleList.Add(style);
            }
        }
        if (jsonObject.has("xlsStyles"))
        {
            jsonArray = jsonObject.getAsJsonArray("xlsStyles");
            iterator = jsonArray.iterator();
            while (iterator.hasNext())
            {
                jObject = iterator.next().getAsJsonObject();
                style = new ExportCellStyle(jObject);
                styleList.Add(style);
            }
        }
        if (jsonObject.has("Cells"))
        {
            jsonArray = jsonObject.getAsJsonArray("Cells");
            iterator = jsonArray.iterator();
            while (iterator.hasNext())
            {
                jObject = iterator.next().getAsJsonObject();
                boolean IsNumeric;
                // The short key "T" takes precedence over "IsNumeric"; the value 1 means numeric.
                if (jObject.has("T"))
                {
                    IsNumeric = Utility.JsonToInteger(jObject.get("T"), 0) == 1;
                }
                else
                {
                    IsNumeric = Utility.JsonToInteger(jObject.get("IsNumeric"), 0) == 1;
                }

                row = Utility.JsonToInteger(jObject.get("Row"), 0);
                col = Utility.JsonToInteger(jObject.get("Col"), 0);
                formula = Utility.JsonToString(jObject.get("Formula"), "");
                rowSpan = Utility.JsonToInteger(jObject.get("RowSpan"), 1);
                colSpan = Utility.JsonToInteger(jObject.get("ColSpan"), 1);

                valueType = Utility.JsonToInteger(jObject.get("ColumnType"), 1);

                R = Utility.JsonToInteger(jObject.get("R"), 0);
                C = Utility.JsonToInteger(jObject.get("C"), 0);
                W = Utility.JsonToInteger(jObject.get("W"), -1);

                // Style order: an inline "xlStyle" object first, then the "S" key looked up in the
                // list, then the cell's own fields. An unknown "S" key falls through to a default
                // style.
                if (jObject.has("xlStyle"))
                {
                    JsonObject tempJObject = jObject.get("xlStyle").getAsJsonObject();
                    style = new ExportCellStyle(tempJObject);
                }
                else
                {
                    style = null;
                    if (jObject.has("S"))
                    {
                        strValue = Utility.JsonToString(jObject.get("S"), "");
                        if (styleList.ContainsKey(strValue))
                        {
                            style = (ExportCellStyle) styleList.get(strValue);
                        }
                    }
                    else
                    {
                        style = new ExportCellStyle(jObject, borderColor);
                    }
                }
                if (style == null) style = new ExportCellStyle();
                formatText = style.Format;

                if (!Utility.IsNullOrEmpty(formula))
                {
                    CellRange formulaRange = getRange(cellRange.getRow() + row, cellRange.getColumn() + col);
                    if (formulaRange != null)
                    {
                        formulaRange.setFormula(formula);
                        // Offset
                        int offsetRow = 0;
                        int offsetCol = 0;
                        // R and C give the position the formula was written for. The offset is the
                        // current position minus that position in both branches, so a formula
                        // placed at row 12 with R 10 gets offsetRow 2. R or C of 0 means no shift
                        // in that direction.
                        if (R > 0 && formulaRange.getRow() != R)
                        {
                            if (formulaRange.getRow() < R)
                            {
                                offsetRow = (R - formulaRange.getRow()) * -1;
                            }
                            else
                            {
                                offsetRow = formulaRange.getRow() - R;
                            }
                        }
                        if (C > 0 && formulaRange.getColumn() != C)
                        {
                            if (formulaRange.getColumn() < C)
                            {
                                offsetCol = (C - formulaRange.getColumn()) * -1;
                            }
                            else
                            {
                                offsetCol = formulaRange.getColumn() - C;
                            }
                        }
                        if (offsetRow != 0 || offsetCol != 0)
                        {
                            parsor.OffsetAddressFormula(this.mWorkBook, formulaRange, offsetRow, offsetCol);
                        }
                    }
                }

                // 8: image
                if (valueType == 8)
                {
                    strValue = "";
                    
                    // The image value is an object with "Image", optional "Width" and "Height",
                    // and optional base64 text in "Image2"; quotes are stripped from each string.
                    if (jObject.get("Value").isJsonNull() == false)
                    {
                        JsonObject tempJObject = jObject.get("Value").getAsJsonObject();
                        if (tempJObject.get("Image").isJsonNull() == false)
                        {
                            strValue = tempJObject.get("Image").toString();
                            strValue = strValue.replaceAll("\"", "");
                            if( Utility.IsNullOrEmpty(tempJObject.get("Width")) == false)
                            {
                                width = Utility.ToInteger(tempJObject.get("Width").toString(), 1 );
                            }
                            if( Utility.IsNullOrEmpty(tempJObject.get("Height")) == false)
                            {
                                height = Utility.ToInteger(tempJObject.get("Height").toString(), 1 );
                            }
                            if( Utility.IsNullOrEmpty(tempJObject.get("Image2")) == false)
                            {
                                imageBase64StrValue = tempJObject.get("Image2").toString();
                                imageBase64StrValue = imageBase64StrValue.replaceAll("\"", "");
                            }
                        }
                    }

                    // The HML export type uses the base64 text in "Image2", while the others use
                    // the "Image" path or URL. An empty source writes empty text instead of an
                    // image.
                    if (getWorkBook().getExportType() == WorkBook.enExportType.HML)
                    {
                        if (Utility.IsNullOrEmpty(imageBase64StrValue))
                        {
                            setCellText(cellRange.getRow() + row, cellRange.getColumn() + col, "");
                        }
                        else
                        {
                            setCellDrawingObject(cellRange.getRow() + row, cellRange.getColumn() + col, imageBase64StrValue, 8, width, height);
                        }
                    }
                    else
                    {
                        if (Utility.IsNullOrEmpty(strValue))
                        {
                            setCellText(cellRange.getRow() + row, cellRange.getColumn() + col, "");
                        }
                        else
                        {
                            setCellDrawingObject(cellRange.getRow() + row, cellRange.getColumn() + col, strValue, 8, width, height);
                        }
                    }
                }
                else if (valueType == 11)
                {
                    // Column type 11 writes only non-empty numeric values, together with their
                    // colour reference; anything else leaves the cell unwritten.
                    strValue = Utility.JsonToString(jObject.get("Value"), "");
                    if (!Utility.IsNullOrEmpty(strValue) && IsNumeric)
                    {
                        numValue = Utility.JsonToDouble(jObject.get("Value"), 0);
                        colorRefValue = Utility.JsonToString(jObject.get("ColorValue"), "");
                        setCellValue(cellRange.getRow() + row, cellRange.getColumn() + col, numValue, valueType, colorRefValue);
                    }
                }
                else if (IsNumeric)
                {
                    // A mask turns a numeric value into formatted text. Without a mask the number
                    // is stored and the number format is chosen from the value and the style
                    // format.
                    if (style != null && !Utility.IsNullOrEmpty(style.MaskText))
                    {
                        strValue = Utility.JsonToString(jObject.get("Value"), "");
                        strValue = style.getMaskFormatString(strValue);
                        setCellText(cellRange.getRow() + row, cellRange.getColumn() + col, strValue);
                    }
                    else
                    {
                        numValue = Utility.JsonToDouble(jObject.get("Value"), 0);
                        setCellValue(cellRange.getRow() + row, cellRange.getColumn() + col, numValue);
                        formatText = FormatStyle.getLongOrDoubleFormat(style.Format, numValue);
                    }
                }
                else
                {
                    // Text values go through the mask when the style has one.
                    strValue = Utility.JsonToString(jObject.get("Value"), "");
                    if (style != null && !Utility.IsNullOrEmpty(style.MaskText))
                    {
                        strValue = style.getMaskFormatString(strValue);
                    }
                    setCellText(cellRange.getRow() + row, cellRange.getColumn() + col, strValue);
                }

                // Set Cell Style
                setCellStyle(
                  cellRange.getRow() + row,
                  cellRange.getColumn() + col,
                  style.FontStyle_2,
                  style.Border,
                  style.BackgroundColor,
                  formatText,
                  style.HorizontalAlign,
                  style.VerticalAlign,
                  CellStyle.enWrapText.Wrap);

                // Set Column Width
                if (W >= 0 && colSpan < 2)
                {
                    // Pixel widths are converted by the workbook. Only cells spanning at most one
                    // column set a column width.
                    setColumnWidth(cellRange.getColumn() + col, mWorkBook.getColumnWidthFromPixel(W));
                }
                if (colSpan > 1 || rowSpan > 1)
                {
                    // Spans of 0 or less count as 1. The whole merged area gets the same style,
                    // and the returned area grows to the merge's far corner.
                    rowSpan = Math.max(1, rowSpan);
                    colSpan = Math.max(1, colSpan);
                    CellRange fromRange = new CellRange(cellRange.getRow() + row, cellRange.getColumn() + col);

                    int nextRow = fromRange.getRow() + rowSpan - 1;
                    int nextCol = fromRange.getColumn() + colSpan - 1;
                    MergeCell(fromRange.getRow(), fromRange.getColumn(), nextRow, nextCol);
                    CellRange toRange = new CellRange(nextRow, nextCol);

                    setRangeStyle(
                      fromRange.getRangeName() + ":" + toRange.getRangeName(),
                      style.FontStyle_2,
                      style.Border,
                      style.BackgroundColor,
                      formatText,
                      style.HorizontalAlign,
                      style.VerticalAlign,
                      CellStyle.enWrapText.Wrap);
                    boundArea.setRight(Math.max(boundArea.getRight(), toRange.getColumn()));
                    boundArea.setBottom(Math.max(boundArea.getBottom(), toRange.getRow()));
                }
                else
                {
                    boundArea.setRight(Math.max(boundArea.getRight(), cellRange.getColumn() + col));
                    boundArea.setBottom(Math.max(boundArea.getBottom(), cellRange.getRow() + row));
                }
            }
        }
       return boundArea;
    }

    public void DeleteRow(int row) throws ParseException, ReferenceException
    {
        DeleteRows(row, row);
    }

    /**
     * Deletes the inclusive rows from begin to end, shifting row heights, cells, drawing areas and
     * merges. The source-column cache is cleared because the rows under each cached column change.
     */
    public void DeleteRows(int begin, int end) throws ParseException, ReferenceException
    {
        if (mColumnStyles != null) mColumnStyles.clear();
        mRowHeightList.RemoveRows(begin, end);
        mRanges.RemoveRows(begin, end);

        Vector<DrawingObject> newDrawingObjects = new Vector<>();
        DrawingObject dwo;
        for (int i = mDrawingObjects.size() - 1; i >= 0; i--)
        {
            dwo = mDrawingObjects.get(i);
            dwo.getDrawingArea().RemoveRows(begin, end);
            // A drawing whose area becomes empty is dropped from the sheet and from the workbook's
            // chart or image list; the others are kept.
            if (dwo.getDrawingArea().IsEmpty())
            {
                if (dwo instanceof Chart)
                {
                    mWorkBook.getCharts().remove(dwo);
                }
                else if (dwo instanceof Image)
                {
                    mWorkBook.getImages().remove(dwo);
                }
            }
            else
            {
                newDrawingObjects.add(dwo);
            }
        }
        mDrawingObjects = newDrawingObjects;

        KeyValueCollection nMergeList = new KeyValueCollection();
        RangeArea rngArea;
        for (int i = mMergeCells.Count() - 1; i >= 0; i--)
        {
            rngArea = (RangeArea) mMergeCells.get(i);
            rngArea.RemoveRows(begin, end);
            // Merges that become empty or shrink to a single cell are removed. The rest are
            // re-keyed with their new range name so Write and the duplicate checks match the
            // shifted address.
            if (!rngArea.IsEmpty() && !rngArea.IsSingleCell())
            {
                rngArea.Key = rngArea.getRangeName();
                nMergeList.Add(rngArea);
            }
        }
        mMergeCells = nMergeList;
    }

    /**
     * Deletes every row whose stored height is 0 or less.
     */
    public void DeleteHiddenRows() throws ParseException, ReferenceException
    {
        int idx;
        // The rows are collected first because DeleteRow changes mRowHeightList while this loop
        // would still be iterating over its keys.
        Iterator<Integer> itr = mRowHeightList.keySet().iterator();
        ArrayList<Integer> removeTargets = new ArrayList<>();
        while (itr.hasNext())
        {
            idx = itr.next();
            if (mRowHeightList.get(idx).doubleValue() <= 0)
            {
                removeTargets.add(idx);
            }
        }
        Collections.sort(removeTargets);
        // delete from the bottom so earlier indices stay valid
        for (int i = removeTargets.size() - 1; i >= 0; i--)
        {
            DeleteRow(removeTargets.get(i));
        }
    }

    public void DeleteColumn(int col) throws ParseException, ReferenceException
    {
        DeleteColumns(col, col);
    }

    /**
     * Column counterpart of DeleteRows: it shifts widths, cells, drawings and merges, and clears
     * the source-row cache instead.
     */
    public void DeleteColumns(int begin, int end) throws ParseException, ReferenceException
    {
        if (mRowStyles != null) mRowStyles.clear();
        mColumns.RemoveColumns(begin, end);
        mRanges.RemoveColumns(begin, end);

        Vector<DrawingObject> newDrawingObjects = new Vector<>();
        for (DrawingObject dwo : mDrawingObjects)
        {
            dwo.getDrawingArea().RemoveColumns(begin, end);
            if (dwo.getDrawingArea().IsEmpty())
            {
                if (dwo instanceof Chart)
                {
                    mWorkBook.getCharts().remove(dwo);
                }
                else if (dwo instanceof Image)
                {
                    mWorkBook.getImages().remove(dwo);
                }
            }
            else
            {
                newDrawingObjects.add(dwo);
            }
        }
        mDrawingObjects = newDrawingObjects;

        KeyValueCollection nMergeList = new KeyValueCollection();
        RangeArea rngArea;
        for (int i = mMergeCells.Count() - 1; i >= 0; i--)
        {
            rngArea = (RangeArea) mMergeCells.get(i);
            rngArea.RemoveColumns(begin, end);
            if (!rngArea.IsEmpty() && !rngArea.IsSingleCell())
            {
                rngArea.Key = rngArea.getRangeName();
                nMergeList.Add(rngArea);
            }
        }
        mMergeCells = nMergeList;
    }

    /**
     * Deletes every column whose stored width is 0 or less. The columns are collected first
     * because DeleteColumn changes the column list being iterated.
     */
    public void DeleteHiddenColumns() throws ParseException, ReferenceException
    {
        Iterator<ColumnList.Column> itr = mColumns.getColumns().iterator();
        ArrayList<ColumnList.Column> removeTargets = new ArrayList<>();
        ColumnList.Column col;
        while (itr.hasNext())
        {
            col = itr.next();
            if (col.getWidth() <= 0)
            {
                removeTargets.add(col);
            }
        }
        Collections.sort(removeTargets);
        // delete from the right so earlier indices stay valid
        for (int i = removeTargets.size() - 1; i >= 0; i--)
        {
            DeleteColumn(removeTargets.get(i).getIndex());
        }
    }

    /**
     * Inserts count rows at index, shifting heights, cells and drawing areas. Merges are kept and
     * re-keyed, and the source-column cache is cleared.
     */
    public void InsertRows(int index, int count) throws ParseException, ReferenceException
    {
        if (mColumnStyles != null) mColumnStyles.clear();
        mRowHeightList.InsertRows(index, count);
        mRanges.InsertRows(index, count);
        for (DrawingObject dwo : mDrawingObjects)
        {
            dwo.getDrawingArea().InsertRows(index, count);
        }

        KeyValueCollection nMergeList = new KeyValueCollection();
        RangeArea rngArea;
        for (int i = mMergeCells.Count() - 1; i >= 0; i--)
        {
            rngArea = (RangeArea) mMergeCells.get(i);
            rngArea.InsertRows(index, count);
            rngArea.Key = rngArea.getRangeName();
            nMergeList.Add(rngArea);
        }
        mMergeCells = nMergeList;
    }

    /**
     * Inserts count columns at index. Merges are re-keyed and the source-row cache is cleared.
     */
    public void InsertColumns(int index, int count) throws ParseException, ReferenceException
    {
        if (mRowStyles != null) mRowStyles.clear();
        mColumns.InsertColumns(index, count);
        mRanges.InsertColumns(index, count);
        for (DrawingObject dwo : mDrawingObjects)
        {
            dwo.getDrawingArea().InsertColumns(index, count);
        }

        KeyValueCollection nMergeList = new KeyValueCollection();
        RangeArea rngArea;
        for (int i = mMergeCells.Count() - 1; i >= 0; i--)
        {
            rngArea = (RangeArea) mMergeCells.get(i);
            rngArea.InsertColumns(index, count);
            rngArea.Key = rngArea.getRangeName();
            nMergeList.Add(rngArea);
        }
        mMergeCells = nMergeList;
    }

    /**
     * Caches of source cells by row and by column for the copy and clone methods. Each is created
     * lazily and cleared when the opposite axis shifts.
     */
    private TreeMap<Integer, ArrayList<CellRange>> mRowStyles;
    private TreeMap<Integer, ArrayList<CellRange>> mColumnStyles;

    /**
     * Table size kept for other exporters; this class only stores it and returns it.
     */
    private RangeArea mWordTableSize;

    public RangeArea getWordTableSize()
    {
        return mWordTableSize;
    }

    public void setWordTableSize(RangeArea tableRng)
    {
        mWordTableSize = tableRng;
    }

    private boolean mDisposed;

    /**
     * Runs once; later calls return at once. The debug log needs mWorkBook, so it comes before the
     * workbook link is set to null at the end. Afterwards the collections are null and the sheet
     * must not be used again.
     */
    public void Dispose()
    {
        if (mDisposed) return;
        LogManager.Debug(mWorkBook.getExecuteKey(), "WorkSheet.Dispose()");
        mDisposed = true;
        mCalculatePageSize = null;
        if (mRowStyles != null)
        {
            mRowStyles.clear();
            mRowStyles = null;
        }
        if (mColumnStyles != null)
        {
            mColumnStyles.clear();
            mColumnStyles = null;
        }
        mColumns.Dispose();
        mColumns = null;

        if (RowHeightPercentList != null)
        {
            RowHeightPercentList.clear();
            RowHeightPercentList = null;
        }
        if (mRowHeightList != null)
        {
            mRowHeightList.clear();
            mRowHeightList = null;
        }
        if (ImageShapeList != null)
        {
            for (ImageShape is : ImageShapeList)
            {
                is.Dispose();
            }
            ImageShapeList.clear();
            ImageShapeList = null;
        }
        if (HPageBreaks != null)
        {
            HPageBreaks.clear();
            HPageBreaks = null;
        }
        if (VPageBreaks != null)
        {
            VPageBreaks.clear();
            VPageBreaks = null;
        }

        mRanges.Dispose();
        mRanges = null;
        mMergeCells.Clear();
        mMergeCells = null;
        if (mDrawingObjects != null)
        {
            // Every drawing and every registered insert image is disposed before the lists are
            // cleared.
            for (DrawingObject draw : mDrawingObjects)
            {
                draw.Dispose();
            }
            mDrawingObjects.clear();
            mDrawingObjects = null;
        }
        if (mInsertImages != null)
        {
            for (Image img : mInsertImages.values())
            {
                img.Dispose();
            }
            mInsertImages.clear();
            mInsertImages = null;
        }
        mWorkBook = null;
        if (mControlRanges != null)
        {
            mControlRanges.Dispose();
            mControlRanges = null;
        }
    }
}
