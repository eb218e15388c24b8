/*
 * Holds a worksheet shape that carries either base64 image data or a formula reference, and writes
 * it as one JSON line. The constructor fills the public fields from a Gson object. WriteJson
 * converts positions from points to pixels and emits either the image, centred on the shape's box,
 * or the formatted value of the cell the Formula points to, which getCellText resolves and
 * calculates. compareTo orders shapes by ZIndex so that callers can sort them.
 */
package com.gallarel.Excel.Shape;

import com.google.gson.JsonObject;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Excel.Address.AddressTokenizer;
import com.gallarel.Excel.CellRange;
import com.gallarel.Excel.Drawing.Size;
import com.gallarel.Excel.FormatValue;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Style.CellStyle;
import com.gallarel.Excel.WorkBook;
import com.gallarel.Excel.WorkSheet;
import com.gallarel.Excel.Writer.FileWriter;
import com.gallarel.export.studio.ImageUtility;
import com.gallarel.script.IDisposable;

public class ImageShape implements IDisposable, Comparable<ImageShape> {

    public String Name;
    public double Left;
    public double Top;
    public double Width;
    public double Height;

    public String TopLeftCell;
    public String BottomRightCell;

    public String BASE64;
    public int ZIndex;
    public double MarginBottom;
    public double MarginLeft;
    public double MarginTop;
    public double MarginRight;
    public String Formula;
    public String StyleName;

    /**
     * Set outside this class; the constructor only reads the name into StyleName, and WriteJson
     * emits a class only when this is non-null.
     */
    public CellStyle Style;

    public ImageShape(JsonObject json) {
        // Missing keys fall back to 0 or an empty string; an exception stops the filling and
        // leaves later fields at their Java defaults, with no error reported.
        try {
            Left = Utility.JsonToDouble(json.get("Left"), 0);
            Top = Utility.JsonToDouble(json.get("Top"), 0);
            Width = Utility.JsonToDouble(json.get("Width"), 0);
            Height = Utility.JsonToDouble(json.get("Height"), 0);
            ZIndex = Utility.JsonToInteger(json.get("ZIndex"), 0);

            Name = Utility.JsonToString(json.get("Name"), "");
            TopLeftCell = Utility.JsonToString(json.get("TopLeftCell"), "");
            BottomRightCell = Utility.JsonToString(json.get("BottomRightCell"), "");
            BASE64 = Utility.JsonToString(json.get("BASE64"), "");
            MarginLeft = Utility.JsonToDouble(json.get("MarginLeft"), 0);
            MarginTop = Utility.JsonToDouble(json.get("MarginTop"), 0);
            MarginRight = Utility.JsonToDouble(json.get("MarginRight"), 0);
            MarginBottom = Utility.JsonToDouble(json.get("MarginBottom"), 0);
            Formula = Utility.JsonToString(json.get("Formula"), "");
            // The style name is read from the key Style, not StyleName.
            StyleName = Utility.JsonToString(json.get("Style"), "");
        } catch (Exception e) {
        }
    }

    @Override
    public void Dispose() {
        BASE64 = null;
    }

    /**
     * Writes nothing but still returns true when both BASE64 and Formula are empty. idx marks
     * whether this is the first entry, which gets a space instead of a leading comma, so
     * successive lines form a comma-separated list.
     */
    public boolean WriteJson(WorkBook wb, WorkSheet ws, FileWriter writer, int idx, String indent) {
        try {

            JsonObject json = null;
            // Shape geometry is in points, and dividing by 0.75 gives pixels, so 72 pt becomes 96
            // px, truncated by the int cast.
            double pointsPerPixel = 0.75;

            json = new JsonObject();

            int imgLeft = 0;
            int imgTop = 0;
            int imgWidth = 0;
            int imgHeight = 0;
            int e = 0;

            if (!Utility.IsNullOrEmpty(BASE64)) {

                Size imgSize = ImageUtility.getImageSizeFormBase64(BASE64);

                imgLeft = (int)(Left / pointsPerPixel);
                imgTop = (int)(Top / pointsPerPixel);

                imgWidth = (int) imgSize.Width;
                // e first holds the shape width in pixels and is then reused for half the size
                // difference. For Left 75 pt, Width 150 pt and an image 300 px wide: left is 100
                // and e is 200, then e becomes (300-200)/2 = 50, so left becomes 50 and width 300.
                e = (int)(Width / pointsPerPixel);

                // center the image over the shape when the real image size is known
                if (imgSize.Width > 0) {
                    // Integer division drops an odd pixel, and an image smaller than the shape
                    // gives a negative e, which moves left to the right.
                    e = (imgWidth - e) / 2;
                    imgLeft -= e;

                    json.addProperty("width", imgWidth);
                } else {
                    json.addProperty("width", e);
                }

                imgHeight = (int) imgSize.Height;
                e = (int)(Height / pointsPerPixel);

                // The same centring is applied to top and height.
                if (imgHeight > 0) {
                    e =(imgHeight - e) / 2;
                    imgTop -= e;

                    json.addProperty("height", imgHeight);
                } else {
                    json.addProperty("height", e);
                }

                json.addProperty("left", imgLeft);
                json.addProperty("top", imgTop);
                json.addProperty("zIndex", ZIndex);

                json.addProperty("Name", Name);
                json.addProperty("BASE64", BASE64);

                if (idx > 0) {
                    writer.writeLine(indent + "," + json.toString());
                } else {
                    writer.writeLine(indent + " " + json.toString());
                }

                imgSize = null;

            } else if (!Utility.IsNullOrEmpty(Formula)) {

                try {

                    // Formula mode writes the shape's own pixel box, the left and top margins, and
                    // the text and colour of the referenced cell.
                    imgLeft = (int)(Left / pointsPerPixel);
                    imgTop = (int)(Top / pointsPerPixel);

                    json.addProperty("Name", Name);
                    json.addProperty("left", imgLeft);
                    json.addProperty("top", imgTop);
                    json.addProperty("zIndex", ZIndex);
                    json.addProperty("marginLeft", MarginLeft);
                    json.addProperty("marginTop", MarginTop);
                    json.addProperty("width", (int)(Width / pointsPerPixel));
                    json.addProperty("height", (int)(Height / pointsPerPixel));

                    // Gives an empty FormatValue when no address in the formula resolves, so Text
                    // is then empty.
                    FormatValue fmtValue = this.getCellText(wb, ws, Formula);

                    if (fmtValue.HasColor()) {
                        json.addProperty("fontColor", fmtValue.Color);
                    }

                    json.addProperty("Text", fmtValue.Text);
                } catch (Exception ex) {
                    // Calculation errors are logged and reported as false, without writing a line.
                    LogManager.WriteLog("ImageShape.CalculateFormula", ex);
                    return false;
                }

                if (this.Style != null) {
                    // Class names are S followed by the style index, for example S3 for index 3.
                    json.addProperty("class", "S" + this.Style.getIndex());
                }

                if (idx > 0) {
                    writer.writeLine(indent + "," + json.toString());
                } else {
                    writer.writeLine(indent + " " + json.toString());
                }
            }

            json = null;

            return true;
        } catch (Exception ex) {

        }

        // Reached only through the outer catch, so any other failure, including a writer error,
        // returns false without logging.
        return false;
    }

    /**
     * Walks the address tokens of formula, remembering the latest sheet name. It returns the
     * formatted text of the first address that maps to a range on the named sheet, or on ws when
     * the name is empty or not found. That range is calculated in a fresh FunctionContext before
     * its text is read, and the context is disposed afterwards. With no resolvable address, or on
     * any exception, it returns an empty FormatValue.
     */
    private FormatValue getCellText(WorkBook wb, WorkSheet ws, String formula) {

        try {

            AddressTokenizer tokenizer = new AddressTokenizer(formula);

            AddressTokenizer.AdressToken token = null;

            String workSheetName = null;
            CellRange rng = null;
            WorkSheet targetSheet = null;
            FunctionContext context;

            while (tokenizer.hasNext()) {

                token = tokenizer.next();

                switch (token.getTokenType()) {
                    case WorkSheetName:
                        workSheetName = token.getText();
                        break;
                    case Address:

                        rng = new CellRange(token.getText());

                        if (!Utility.IsNullOrEmpty(workSheetName)) {
                            targetSheet = wb.getWorkSheet(workSheetName);
                        }

                        if (targetSheet == null) {
                            targetSheet = ws;
                        }

                        // Looks up the stored range at the row and column parsed from the address;
                        // a null result moves on to later tokens.
                        rng = targetSheet.getHasRange(rng.getRow(), rng.getColumn());

                        if (rng != null) {

                            context = new FunctionContext(targetSheet, rng, true);

                            rng.Calculate(context, wb, targetSheet);

                            context.Dispose();

                            return rng.getJsonText();
                        }
                        break;
                }
            }
        } catch (Exception ex) {
            LogManager.WriteLog("ImageShape.getCellText", ex);
        }

        return new FormatValue("");
    }

    /**
     * Ascending by ZIndex, so sorting puts shapes with a lower ZIndex first; equal values compare
     * as 0 whatever the other fields hold.
     */
    @Override
    public int compareTo(ImageShape o) {

        if (ZIndex < o.ZIndex) {
            return -1;
        } else if (ZIndex > o.ZIndex) {
            return 1;
        } else {
            return 0;
        }
    }
}
