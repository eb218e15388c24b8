/*
 * Holds the settings and data of one chart series and writes them as a DrawingML c:ser element
 * through an ExcelWriter. Callers fill in either cell ranges or in-memory lists for the label,
 * categories and values, add fill, line, marker, dash, opacity and data-label styling, and then
 * call Write for the series. Whenever both are present, in-memory lists take precedence over
 * ranges. ChartType is set at construction and picks which value elements, shape properties and
 * marker or explosion elements are written. Color getters clean up stored hex strings when read,
 * numeric setters clamp their input, and Dispose empties and releases the lists and the data
 * label.
 */
package com.gallarel.Excel.Chart;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.CellRange;
import com.gallarel.Excel.Chart.series.DataLabel;
import com.gallarel.Excel.Writer.ExcelWriter;

import java.io.IOException;
import java.util.Vector;

public class Series {
	/**
	 * Written as the c:idx value, the first child of c:ser.
	 */
	private int mIndex;
	private boolean mUseSecondaryAsix;
	/**
	 * Written as the c:order value right after the index.
	 */
	private int mOrderNo;
	private String mLabelRange;
	private String mLabelText;

	private String mCategoryRange;

	/**
	 * In-memory category labels. When the list is non-empty, Write writes them as a c:strLit and
	 * ignores mCategoryRange.
	 */
	public Vector<String> CategoryList;
	/**
	 * Shared by every numeric element in Write: c:val for category charts and, for scatter and
	 * bubble charts, the fallback reference of xVal, yVal and bubbleSize alike.
	 */
	private String mValueRange;

	/**
	 * In-memory values for category charts. Entries that are NaN are left out of the output but
	 * still count toward ptCount.
	 */
	public Vector<Double> ValueList;

	// XYChart X Value list
	public Vector<Double> XValueList;
	// XYChart Y Value list
	public Vector<Double> YValueList;
	// bubble Chart size Value list
	public Vector<Double> ZValueList;
	// label value list
	public Vector<String> LabelValueList;

	/**
	 * Hex fill color kept without '#' or quotes. Bubble, radar and non-pie charts use it for the
	 * series fill; line charts write their shape properties only when it is set.
	 */
	private String mFillColor;
	/**
	 * Per-point fill colors. Only pie and doughnut charts read them, writing one c:dPt per entry.
	 */
	public Vector<String> FillColors;

	/**
	 * Radar and radar-line types get the RadarMarker group and radar-area gets RadarFilled. Every
	 * other type leaves ChartGroupType null, and only the radar branch of Write reads it.
	 */
	public Series(Chart.enChartType chartType) {
		ChartType = chartType;
		mDataLabel = new DataLabel();
		if (chartType == Chart.enChartType.RadarChart || chartType == Chart.enChartType.RadarLineChart) {
			ChartGroupType = Chart.enChartGroupType.RadarMarker;
		} else if (chartType == Chart.enChartType.RadarAreaChart) {
			ChartGroupType = Chart.enChartGroupType.RadarFilled;
		}
	}

	/**
	 * Takes the group type as given, with no radar defaulting, so a radar series built here with
	 * any other group type writes no c:spPr.
	 */
	public Series(Chart.enChartType chartType, Chart.enChartGroupType chartTypeGroup) {
		ChartType = chartType;
		ChartGroupType = chartTypeGroup;
		mDataLabel = new DataLabel();
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int value) {
		mIndex = value;
	}

	public boolean getUseSecondaryAsix() {
		return mUseSecondaryAsix;
	}

	public void setUseSecondaryAsix(boolean value) {
		mUseSecondaryAsix = value;
	}

	public int getOrderNo() {
		return mOrderNo;
	}

	public void setOrderNo(int value) {
		mOrderNo = value;
	}

	/// <summary>
	/// get label text or set range in excel sheet
	/// </summary>
	public String getLabelRange() {
		return mLabelRange;
	}

	/**
	 * The range is stored in the form CellRange.getAbsoluteRangeName returns. Write uses it only
	 * when the label text is empty.
	 */
	public void setLabelRange(String value) {
		mLabelRange = CellRange.getAbsoluteRangeName(value);
	}

	/// <summary>
	/// get label text or set range in excel sheet
	/// </summary>
	public String getLabelText() {
		return mLabelText;
	}

	/**
	 * A non-empty label text is written as a literal c:v and takes precedence over the label
	 * range.
	 */
	public void setLabelText(String value) {
		mLabelText = value;
	}

	/// <summary>
	/// get category range in excel sheet
	/// </summary>
	public String getCategoryRange() {
		return mCategoryRange;
	}

	/**
	 * Used as a c:strRef only when CategoryList is null or empty.
	 */
	public void setCategoryRange(String value) {
		mCategoryRange = CellRange.getAbsoluteRangeName(value);
	}

	/// <summary>
	/// get value range in excel sheet
	/// </summary>
	public String getValueRange() {
		return mValueRange;
	}

	/**
	 * Used as a c:numRef only when the matching in-memory list is null or empty.
	 */
	public void setValueRange(String value) {
		mValueRange = CellRange.getAbsoluteRangeName(value);
	}

	/**
	 * Strips one leading '#' and writes the result back into the field, then returns the color
	 * only if exactly six characters remain. For example "#FFAA00" becomes "FFAA00", while "FFF"
	 * returns "" and leaves the field as "FFF".
	 */
	public String getFillColor() {
		if (Utility.IsNullOrEmpty(mFillColor))
			return "";
		if (mFillColor.startsWith("#"))
			mFillColor = mFillColor.substring(1);
		if (mFillColor.length() != 6)
			return "";
		return mFillColor;
	}

	/**
	 * color must not be null, because replace is called on it. Every '#' and every double quote is
	 * removed, so "\"#00FF00\"" is stored as 00FF00.
	 */
	public void setFillColor(String color) {
		mFillColor = color.replace("#", "").replaceAll("\"", "");
	}

	/**
	 * NaN means unset, and getExcelOpacity then returns the default its caller passes.
	 */
	private double mOpacity = Double.NaN;

	public double getOpacity() {
		return mOpacity;
	}

	public void setOpacity(double op) {
		mOpacity = op;
	}

	/**
	 * Converts the 0 to 1 opacity into the 0 to 100000 scale of a:alpha after clamping. For
	 * example 0.35 gives 35000, 1.7 gives 100000 and -0.2 gives 0. NaN or infinite opacity returns
	 * value, the per-element default such as 70000 for fills.
	 */
	public int getExcelOpacity(int value) {
		if (Double.isNaN(mOpacity) || Double.isInfinite(mOpacity))
			return value;
		try {
			return (int) (100000 * Math.max(0, Math.min(1, mOpacity))); // from 0 to 100000
		} catch (Exception e) {
			return value;
		}
	}

	private String mLineColor;
	/**
	 * Per-point outline colors for pie and doughnut charts, read at the same index as FillColors.
	 * When used, the list needs at least as many entries as FillColors.
	 */
	public Vector<String> LineColors;

	/**
	 * setLineColor stores the raw string, so the '#' is stripped here, on read. The same
	 * six-character rule as getFillColor applies.
	 */
	public String getLineColor() {
		if (Utility.IsNullOrEmpty(mLineColor))
			return "";
		if (mLineColor.startsWith("#"))
			mLineColor = mLineColor.substring(1);
		if (mLineColor.length() != 6)
			return "";
		return mLineColor;
	}

	public void setLineColor(String color) {
		mLineColor = color;
	}

	private int mLineWidth = 1;// default is 1px,

	public int getLineWidth() {
		return mLineWidth;
	}

	/**
	 * Negative widths are stored as 0. Write multiplies the width by 12700 to get the a:ln w
	 * value, so width 2 becomes 25400.
	 */
	public void setLineWidth(int w) {
		if (w <= 0)
			w = 0;
		mLineWidth = w;
	}

	private int mExplosion = 0;

	public int getExplosion() {
		return mExplosion;
	}

	/**
	 * Clamped to 0..400. For example 500 is stored as 400 and -5 as 0.
	 */
	public void setExplosion(int size) {
		if (size <= 0)
			size = 0;
		if (size >= 400)
			size = 400;
		mExplosion = size;
	}

	private int mFirstSliceAng = 0;

	public int getFirstSliceAng() {
		return mFirstSliceAng;
	}

	/**
	 * Clamped to 0..360, with 360 itself kept. Write never emits this value.
	 */
	public void setFirstSliceAng(int ang) {
		if (ang <= 0)
			ang = 0;
		if (ang >= 360)
			ang = 360;
		mFirstSliceAng = ang;
	}

	private int mHoleSize = 50;

	public int getHoleSize() {
		return mHoleSize;
	}

	/**
	 * Clamped to 0..90 with a default of 50. Write never emits this value.
	 */
	public void setHoleSize(int size) {
		if (size <= 0)
			size = 0;
		if (size >= 90)
			size = 90;
		mHoleSize = size;
	}

	private int mMakerSize = 5;
	private String mMakerColor;

	public int getMarkerSize() {
		return mMakerSize;
	}

	/**
	 * Values of 1 or less become 2 and values of 72 or more become 72. So 0 stores 2 and 100
	 * stores 72.
	 */
	public void setMarkerSize(int size) {
		if (size <= 1)
			size = 2;
		if (size >= 72)
			size = 72;
		mMakerSize = size;
	}

	/**
	 * Same normalization as getFillColor: the '#' is removed from the stored field, and anything
	 * other than six characters reads as "".
	 */
	public String getMarkerColor() {
		if (Utility.IsNullOrEmpty(mMakerColor))
			return "";
		if (mMakerColor.startsWith("#"))
			mMakerColor = mMakerColor.substring(1);
		if (mMakerColor.length() != 6)
			return "";
		return mMakerColor;
	}

	public void setMarkerColor(String color) {
		mMakerColor = color;
	}

	public enum enMakerSymbolType {
		None, // No marker symbol
		Auto, // MS Excel draws markers for items in predefined colors
		Circle, // Circular markers
		Diamond, // Diamond markers
		Square, // Square markers
		Triangle; // Triangular markers
	}

	/**
	 * Holds the lowercase symbol name written into c:symbol, with "auto" as the default.
	 */
	private String mMakerSymbolType = "auto";

	/// <summary>
	/// get enMakerSymbolType directly from excel.
	/// </summary>
	public String getMakerSymbolType() {
		return mMakerSymbolType;
	}

	/**
	 * type indexes enMakerSymbolType.values() in declaration order, so 0 is none and 5 is
	 * triangle. Any index outside 0..5 throws ArrayIndexOutOfBoundsException.
	 */
	public void setMarkerType(int type) {
		enMakerSymbolType[] markers = enMakerSymbolType.values();
		switch (markers[type]) {
		/// <summary>
		/// No marker symbol
		/// </summary>
		case None:
			mMakerSymbolType = "none";
			break;
		/// <summary>
		/// MS Excel draws markers for items in predefined colors
		/// </summary>
		case Auto:
			mMakerSymbolType = "auto";
			break;
		/// <summary>
		/// Circular markers
		/// </summary>
		case Circle:
			mMakerSymbolType = "circle";
			break;
		/// <summary>
		/// Diamond markers
		/// </summary>
		case Diamond:
			mMakerSymbolType = "diamond";
			break;
		/// <summary>
		/// Square markers
		/// </summary>
		case Square:
			mMakerSymbolType = "square";
			break;

		/// <summary>
		/// Triangluar markers
		/// </summary>
		case Triangle:
			mMakerSymbolType = "triangle";
			break;
		}
	}

	/**
	 * Matching ignores case and surrounding spaces, and a blank string means none. An unrecognized
	 * name keeps the previous symbol, and a null argument throws on trim.
	 */
	public void setMarkerType(String typeStr) {
		String name = typeStr.trim().toLowerCase();
		if (name.equals("") || name.equals("none")) {
			mMakerSymbolType = "none";
		} else if (name.equals("auto")) {
			mMakerSymbolType = "auto";
		} else if (name.equals("circle")) {
			mMakerSymbolType = "circle";
		} else if (name.equals("diamond")) {
			mMakerSymbolType = "diamond";
		} else if (name.equals("square")) {
			mMakerSymbolType = "square";
		} else if (name.equals("triangle")) {
			mMakerSymbolType = "triangle";
		}
	}

	public enum enLineDashType {
		Solid,
		SysDash, SysDot, DashDot, LgDashDotDot, Dash, LgDash,
		LgDashDot;
	}

	/**
	 * Starts as Solid, and no setter assigns null.
	 */
	private enLineDashType mlineDashType = enLineDashType.Solid;

	public enLineDashType getLineDashType() {
		return mlineDashType;
	}

	/**
	 * Matching ignores case and surrounding spaces. An unrecognized name leaves the current dash
	 * type unchanged.
	 */
	public void setLineDashType(String type) {
		type = type.trim().toLowerCase();
		if (type.equals("solid")) {
			mlineDashType = enLineDashType.Solid;
		} else if (type.equals("sysdash")) {
			mlineDashType = enLineDashType.SysDash;
		} else if (type.equals("sysdot")) {
			mlineDashType = enLineDashType.SysDot;
		} else if (type.equals("dashdot")) {
			mlineDashType = enLineDashType.DashDot;
		} else if (type.equals("lgdashdotdot")) {
			mlineDashType = enLineDashType.LgDashDotDot;
		} else if (type.equals("dash")) {
			mlineDashType = enLineDashType.Dash;
		} else if (type.equals("lgdash")) {
			mlineDashType = enLineDashType.LgDash;
		} else if (type.equals("lgdashdot")) {
			mlineDashType = enLineDashType.LgDashDot;
		}
	}

	/**
	 * type indexes enLineDashType.values(). Index 0 (Solid) reaches the default branch and still
	 * ends as Solid, and an index outside 0..7 throws ArrayIndexOutOfBoundsException.
	 */
	public void setLineDashType(int type) {
		enLineDashType[] markers = enLineDashType.values();
		switch (markers[type]) {
		case SysDash:
			mlineDashType = enLineDashType.SysDash;
			break;
		case SysDot:
			mlineDashType = enLineDashType.SysDot;
			break;
		case DashDot:
			mlineDashType = enLineDashType.DashDot;
			break;
		case LgDashDotDot:
			mlineDashType = enLineDashType.LgDashDotDot;
			break;
		case Dash:
			mlineDashType = enLineDashType.Dash;
			break;
		case LgDash:
			mlineDashType = enLineDashType.LgDash;
			break;
		case LgDashDot:
			mlineDashType = enLineDashType.LgDashDot;
			break;
		default:
			mlineDashType = enLineDashType.Solid;
			break;
		}
	}

	/**
	 * Maps the enum to the camel-case preset name written in a:prstDash, for example LgDashDotDot
	 * to "lgDashDotDot". Solid is the default branch.
	 */
	public String getConvertedLineDashType(enLineDashType type) {
		String typeNm = "solid";
		switch (type) {
		case SysDash:
			typeNm = "sysDash";
			break;
		case SysDot:
			typeNm = "sysDot";
			break;
		case DashDot:
			typeNm = "dashDot";
			break;
		case LgDashDotDot:
			typeNm = "lgDashDotDot";
			break;
		case Dash:
			typeNm = "dash";
			break;
		case LgDash:
			typeNm = "lgDash";
			break;
		case LgDashDot:
			typeNm = "lgDashDot";
			break;
		default:
			typeNm = "solid";
			break;
		}
		return typeNm;
	}

	/**
	 * Decides the layout of Write. Scatter and bubble charts write xVal/yVal, while all other
	 * types write cat/val.
	 */
	public Chart.enChartType ChartType;
	public Chart.enChartGroupType ChartGroupType;

	/**
	 * Created by both constructors and set to null only by Dispose.
	 */
	private DataLabel mDataLabel;

	public DataLabel getDataLabel() {
		return mDataLabel;
	}

	/**
	 * Number format code for c:val literals. When empty, Write uses #,##0.00.
	 */
	private String mFormat;

	public String getFormat() {
		return mFormat;
	}

	public void setFormat(String fmt) {
		mFormat = fmt;
	}

	private String mXFormat;

	public String getXFormat() {
		return mXFormat;
	}

	public void setXFormat(String fmt) {
		mXFormat = fmt;
	}

	private String mYFormat;

	public String getYFormat() {
		return mYFormat;
	}

	public void setYFormat(String fmt) {
		mYFormat = fmt;
	}

	private String mZFormat;

	public String getZFormat() {
		return mZFormat;
	}

	public void setZFormat(String fmt) {
		mZFormat = fmt;
	}

	/**
	 * Writes, in this sequence, the index, order, series name, data labels, value elements, shape
	 * properties, and then explosion or marker. Each value element prefers its in-memory list over
	 * its range. If both are empty, the element is still written but left empty.
	 */
	public void Write(ExcelWriter writer) throws IOException {
		int bold = 0, italic = 0;
		// Shared by every per-point label and the group-level label block. It is never cleared
		// within one call, so once any label shows a category or series name, each later label and
		// the group block also write the separator.
		boolean tmpFlag = false;
		writer.write("<c:ser>");

		writer.write("<c:idx val=\"" + getIndex() + "\"/>");
		writer.write("<c:order val=\"" + getOrderNo() + "\"/>");

		writer.write("<c:tx>");
		// Literal text wins over the range. With neither set, an empty c:tx is written.
		if (!Utility.IsNullOrEmpty(getLabelText())) {
			writer.write("<c:v>" + ExcelWriter.getNodeText(getLabelText()) + "</c:v>");
		} else if (!Utility.IsNullOrEmpty(getLabelRange())) {
			writer.write("<c:strRef>");
			writer.write("<c:f>" + ExcelWriter.getNodeText(getLabelRange()) + "</c:f>");
			writer.write("</c:strRef>");
		}
		writer.write("</c:tx>");

		// set DataLabel
		if (!Utility.IsNullOrEmpty(getDataLabel())) {
			DataLabel dl = getDataLabel();
			writer.write("<c:dLbls>");
			// Each TextList entry becomes its own c:dLbl, and the loop position i is used as the
			// point index.
			if (dl.TextList != null && dl.TextList.size() > 0) {
				int len = dl.TextList.size();
				for (int i = 0; i < len; i++) {
					/// 1.dLbl--DataLabel Kind:<c:dLbl>
					/// 2.idx --index Kind:<c:idx val=”1”/>
					writer.write("<c:dLbl>");
					writer.write("<c:idx val=\"" + i + "\"/>");
					writer.write("<c:layout/>");
					writer.write("<c:tx>");// c:tx-- Data Label and Trendline Name Kind:<c:tx>
					writer.write("<c:rich>");
					writer.write("<a:bodyPr/>");
					writer.write("<a:lstStyle/>");
					writer.write("<a:p>");
					writer.write("<a:r>");
					writer.write("<a:t>" + ExcelWriter.getNodeText(dl.TextList.get(i)) + "</a:t>");
					writer.write("</a:r>");
					writer.write("</a:p>");
					writer.write("</c:rich>");
					writer.write("</c:tx>");
					// Position codes 0 to 7 map to ctr, inEnd, inBase, outEnd, l, r, t and b. Any
					// other code falls back to ctr, and chart types rejected by
					// isDataLabelWriteChart get no c:dLblPos.
					if (isDataLabelWriteChart(ChartType)) {
						switch (dl.getPositionType()) {
						case 0: /* center */
							writer.write("<c:dLblPos val=\"ctr\"/>");
							break;
						case 1:
							writer.write("<c:dLblPos val=\"inEnd\"/>");
							break;
						case 2:
							writer.write("<c:dLblPos val=\"inBase\"/>");
							break;
						case 3:
							writer.write("<c:dLblPos val=\"outEnd\"/>");
							break;
						case 4:
							writer.write("<c:dLblPos val=\"l\"/>");
							break;
						case 5:
							writer.write("<c:dLblPos val=\"r\"/>");
							break;
						case 6:
							writer.write("<c:dLblPos val=\"t\"/>");
							break;
						case 7:
							writer.write("<c:dLblPos val=\"b\"/>");
							break;
						default:
							writer.write("<c:dLblPos val=\"ctr\"/>");
							break;
						}
					}
					if (dl.ShowValue) {
						writer.write("<c:showVal val=\"1\"/>");
					}
					if (dl.ShowCategoryName) {
						writer.write("<c:showCatName val=\"1\"/>");
						tmpFlag = true;
					}
					if (dl.ShowSeriesName) {
						writer.write("<c:showSerName val=\"1\"/>");
						tmpFlag = true;
					}
					if (tmpFlag) {
						writer.write("<c:separator>\n</c:separator>");
					}
					writer.write("</c:dLbl>");
				}
			}
			// Shape properties for the label box. The background alpha comes from the series
			// opacity, with 80000 as the default.
			if (!Utility.IsNullOrEmpty(dl.getStyle())) {
				DataLabel.DataLabelStyle dls = dl.getStyle();
				writer.write("<c:spPr>");
				if (!Utility.IsNullOrEmpty(dls.getBackgroundColor())) {
					writer.write("<a:solidFill>");
					writer.write("<a:srgbClr val=\"" + dls.getBackgroundColor() + "\">");
					writer.write("<a:alpha val=\"" + getExcelOpacity(80000) + "\"/>");
					writer.write("</a:srgbClr>");
					writer.write("</a:solidFill>");
				}
				int w = 0;
				// Only positive border widths produce an a:ln. Utility.ConvertToInteger turns the
				// width into whole units before the times-12700 scaling.
				if (dls.getBorderWidth() > 0) {
					w = Utility.ConvertToInteger(dls.getBorderWidth(), 1);
					w = w * 12700;
					writer.write("<a:ln w=\"" + w + "\">");
					if (!Utility.IsNullOrEmpty(dls.getBorderColor())) {
						writer.write("<a:solidFill>");
						writer.write("<a:srgbClr val=\"" + dls.getBorderColor() + "\"/>");
						writer.write("</a:solidFill>");
					}
					writer.write("</a:ln>");
				}
				writer.write("</c:spPr>");
				// c:txPr is written when any font property is set. Font color is written
				// unconditionally inside it, even when only bold or italic triggered the block.
				if (!Utility.IsNullOrEmpty(dls.getFontColor()) || !Utility.IsNullOrEmpty(dls.getFontFamliy())
						|| !Utility.IsNullOrEmpty(dls.getFontSize()) || dls.getIsBold() || dls.getIsItalic()) {
					writer.write("<c:txPr>");
					writer.write("<a:bodyPr/>");
					writer.write("<a:lstStyle/>");
					writer.write("<a:p>");
					writer.write("<a:pPr>");
					if (dls.getIsBold()) {
						bold = 1;
					}
					if (dls.getIsItalic()) {
						italic = 1;
					}
					// Appending "00" to the size gives hundredths of a point, so 12 becomes "1200"
					// for the sz attribute.
					String tmp = dls.getFontSize() + "00";
					writer.write("<a:defRPr sz=\"" + tmp + "\" b=\"" + bold + "\" i=\"" + italic + "\">");
					writer.write("<a:solidFill>");// Default Run Properties
					writer.write("<a:srgbClr val=\"" + dls.getFontColor() + "\"/>");
					writer.write("</a:solidFill>");
					if (!Utility.IsNullOrEmpty(dls.getFontFamliy())) {
						writer.write("<a:latin typeface=\"" + dls.getFontFamliy() + "\" />");
						writer.write("<a:ea typeface=\"" + dls.getFontFamliy() + "\" />");

					}
					writer.write("</a:defRPr>");
					writer.write("</a:pPr>");
					writer.write("</a:p>");
					writer.write("</c:txPr>");
				}
			}
			// Group-level settings repeat the per-label ones and apply to all labels of the
			// series.
			if (isDataLabelWriteChart(ChartType)) {
				switch (dl.getPositionType()) {
				case 0: /* center */
					writer.write("<c:dLblPos val=\"ctr\"/>");
					break;
				case 1:
					writer.write("<c:dLblPos val=\"inEnd\"/>");
					break;
				case 2:
					writer.write("<c:dLblPos val=\"inBase\"/>");
					break;
				case 3:
					writer.write("<c:dLblPos val=\"outEnd\"/>");
					break;
				case 4:
					writer.write("<c:dLblPos val=\"l\"/>");
					break;
				case 5:
					writer.write("<c:dLblPos val=\"r\"/>");
					break;
				case 6:
					writer.write("<c:dLblPos val=\"t\"/>");
					break;
				case 7:
					writer.write("<c:dLblPos val=\"b\"/>");
					break;
				default:
					writer.write("<c:dLblPos val=\"ctr\"/>");
					break;
				}
			}
			if (dl.ShowValue) {
				writer.write("<c:showVal val=\"1\"/>");
			}
			if (dl.ShowCategoryName) {
				writer.write("<c:showCatName val=\"1\"/>");
				tmpFlag = true;
			}
			if (dl.ShowSeriesName) {
				writer.write("<c:showSerName val=\"1\"/>");
				tmpFlag = true;
			}
			if (tmpFlag) {
				writer.write("<c:separator>\n</c:separator>");
			}
			writer.write("</c:dLbls>");
		}// end dataLabel wrting.

		// Scatter and bubble charts take numeric x and y values instead of categories. Both axes
		// fall back to the same value range when their lists are empty.
		if (ChartType.equals(Chart.enChartType.ScatterChart) || ChartType.equals(Chart.enChartType.BubbleChart)) {
			// 1.<c:xVal> Add Range&Literal for X value . Singular. Specifies the x-axis values for the scatter series.
			// Must include either the c:numRef or c:numLit element (not both).
			writer.write("<c:xVal>");
			// ptCount is the list size and each point keeps its list position as idx. With no X
			// format set, #,##0.00 is used.
			if (XValueList != null && XValueList.size() > 0) {
				writer.write("<c:numLit>");
				writer.write("<c:ptCount val=\"" + XValueList.size() + "\"/>");
				if (Utility.IsNullOrEmpty(getXFormat())) {
					writer.write("<c:formatCode>#,##0.00</c:formatCode>");
				} else {
					writer.write("<c:formatCode>" + getXFormat() + "</c:formatCode>");
				}
				int len = XValueList.size();
				for (int i = 0; i < len; i++) {
					writer.write("<c:pt idx=\"" + i + "\"><c:v>" + Utility.getNumberToString(XValueList.get(i))
							+ "</c:v></c:pt>");
				}
				writer.write("</c:numLit>");
			} else if (!Utility.IsNullOrEmpty(getValueRange())) {// c:f -- Range of Values
				writer.write("<c:numRef>");
				writer.write("<c:f>" + ExcelWriter.getNodeText(getValueRange()) + "</c:f>");
				writer.write("</c:numRef>");
			}
			writer.write("</c:xVal>");
			// yVal--Y Axis Values <c:yVal> Add Range&Literal for Y value . Singular. Specifies the y-axis values for
			// the scatter series.
			writer.write("<c:yVal>");
			if (YValueList != null && YValueList.size() > 0) {
				writer.write("<c:numLit>");
				writer.write("<c:ptCount val=\"" + YValueList.size() + "\"/>");
				if (Utility.IsNullOrEmpty(getYFormat())) {
					writer.write("<c:formatCode>#,##0.00</c:formatCode>");
				} else {
					writer.write("<c:formatCode>" + getYFormat() + "</c:formatCode>");
				}
				int len = YValueList.size();
				for (int i = 0; i < len; i++) {
					writer.write("<c:pt idx=\"" + i + "\"><c:v>" + Utility.getNumberToString(YValueList.get(i))
							+ "</c:v></c:pt>");
				}
				writer.write("</c:numLit>");
			} else if (!Utility.IsNullOrEmpty(getValueRange())) {// c:f -- Range of Values
				writer.write("<c:numRef>");
				writer.write("<c:f>" + ExcelWriter.getNodeText(getValueRange()) + "</c:f>");
				writer.write("</c:numRef>");
			}
			writer.write("</c:yVal>");
			// bubbleSize--bubbleSize of bubbleChart
			// <c:bubbleSize> Add Range&Literal for z value . Singular.Specifies the bubble sizes for the bubble series.
			if (ChartType.equals(Chart.enChartType.BubbleChart)) {
				writer.write("<c:bubbleSize>");
				if (ZValueList != null && ZValueList.size() > 0) {
					writer.write("<c:numLit>");
					writer.write("<c:ptCount val=\"" + ZValueList.size() + "\"/>");
					if (Utility.IsNullOrEmpty(getZFormat())) {
						writer.write("<c:formatCode>#,##0.00</c:formatCode>");
					} else {
						writer.write("<c:formatCode>" + getZFormat() + "</c:formatCode>");
					}
					int len = ZValueList.size();
					for (int i = 0; i < len; i++) {
						writer.write("<c:pt idx=\"" + i + "\"><c:v>" + Utility.getNumberToString(ZValueList.get(i))
								+ "</c:v></c:pt>");
					}
					writer.write("</c:numLit>");
				} else if (!Utility.IsNullOrEmpty(getValueRange())) {// c:f -- Range of Values
					writer.write("<c:numRef>");
					writer.write("<c:f>" + ExcelWriter.getNodeText(getValueRange()) + "</c:f>");
					writer.write("</c:numRef>");
				}
				writer.write("</c:bubbleSize>");
			}
		} else {
			// cat--Categories Kind:<c:cat> cat contains c:strRef or c:ref + c:strCache <c:f> --range of values
			writer.write("<c:cat>");
			// Category labels are escaped through ExcelWriter.getNodeText, unlike the numeric
			// points.
			if (CategoryList != null && CategoryList.size() > 0) {
				writer.write("<c:strLit>");
				writer.write("<c:ptCount val=\"" + CategoryList.size() + "\"/>");
				int len = CategoryList.size();
				for (int i = 0; i < len; i++) {
					writer.write("<c:pt idx=\"" + i + "\"><c:v>" + ExcelWriter.getNodeText(CategoryList.get(i))
							+ "</c:v></c:pt>");
				}
				writer.write("</c:strLit>");
			} else if (!Utility.IsNullOrEmpty(getCategoryRange())) {// c:f -- Range of Values
				writer.write("<c:strRef>");
				writer.write("<c:f>" + ExcelWriter.getNodeText(getCategoryRange()) + "</c:f>");
				writer.write("</c:strRef>");
			}
			writer.write("</c:cat>");
			// Values--value,contain Kind:<c:val> ,numRef contains <c:f> and <c:numCache>
			// c:f --range of values
			writer.write("<c:val>");
			if (ValueList != null && ValueList.size() > 0) {
				writer.write("<c:numLit>");
				writer.write("<c:ptCount val=\"" + ValueList.size() + "\"/>");
				if (Utility.IsNullOrEmpty(getFormat())) {
					writer.write("<c:formatCode>#,##0.00</c:formatCode>");
				} else {
					writer.write("<c:formatCode>" + getFormat() + "</c:formatCode>");
				}
				int len = ValueList.size();
				for (int i = 0; i < len; i++) {
					// NaN points are skipped, but idx keeps the list position. For [1.0, NaN,
					// 3.0], ptCount is 3 and points idx 0 and idx 2 are written.
					if (!Double.isNaN(ValueList.get(i))) {
						writer.write("<c:pt idx=\"" + i + "\"><c:v>" + Utility.getNumberToString(ValueList.get(i))
								+ "</c:v></c:pt>");
					}
				}
				writer.write("</c:numLit>");
			} else if (!Utility.IsNullOrEmpty(getValueRange())) {// c:f -- Range of Values
				writer.write("<c:numRef>");
				writer.write("<c:f>" + ExcelWriter.getNodeText(getValueRange()) + "</c:f>");
				writer.write("</c:numRef>");
			}
			writer.write("</c:val>");
		}
		String markerColor;
		// Chooses the c:spPr content by chart type. w, declared in the ScatterChart case, is
		// assigned in the later cases.
		switch (ChartType) {
		case PieChart:
		case PieExplosionChart:
		case DoughnutChart:
		case DoughnutExplosionChart:
			// Pie and doughnut charts color each point from FillColors and write no series-wide
			// fill. With FillColors empty, nothing is written here.
			if (FillColors != null && FillColors.size() > 0) {
				int len = FillColors.size();
				for (int i = 0; i < len; i++) {
					writer.write("<c:dPt>");
					writer.write("<c:idx val=\"" + i + "\"/>");
					writer.write("<c:spPr>");
					writer.write("<a:solidFill>");
					writer.write("<a:srgbClr val=\"" + FillColors.get(i) + "\" >");
					writer.write("<a:alpha val=\"" + getExcelOpacity(70000) + "\"/>");
					writer.write("</a:srgbClr>");
					writer.write("</a:solidFill>");

					// The outline color comes from the series line color, then from LineColors at
					// the same index, and otherwise from the point's own fill color.
					if (!Utility.IsNullOrEmpty(getLineColor())) {
						int w = Utility.ConvertToInteger(getLineWidth(), 1);
						w = w * 12700;
						writer.write("<a:ln w=\"" + w + "\">");
						writer.write("<a:solidFill>");
						writer.write("<a:srgbClr val = \"" + getLineColor() + "\" />");
						writer.write("</a:solidFill>");
						writer.write("</a:ln>");
					} else if (LineColors != null && LineColors.size() > 0) {
						int w = Utility.ConvertToInteger(getLineWidth(), 1);
						w = w * 12700;
						writer.write("<a:ln w=\"" + w + "\">");
						writer.write("<a:solidFill>");
						writer.write("<a:srgbClr val = \"" + LineColors.get(i) + "\" />");
						writer.write("</a:solidFill>");
						writer.write("</a:ln>");
					} else {
						int w = Utility.ConvertToInteger(getLineWidth(), 1);
						w = w * 12700;
						writer.write("<a:ln w=\"" + w + "\">");
						writer.write("<a:solidFill>");
						writer.write("<a:srgbClr val = \"" + FillColors.get(i) + "\" />");
						writer.write("</a:solidFill>");
						writer.write("</a:ln>");
					}
					writer.write("</c:spPr>");
					writer.write("</c:dPt>");
				}
			}
			break;
		// Scatter series get a line with noFill, so no connecting line is drawn between points.
		case ScatterChart:
			writer.write("<c:spPr>");
			int w; // declared here because the cases below also assign it
			writer.write("<a:ln >");
			writer.write("<a:noFill />");
			writer.write("</a:ln>");
			writer.write("</c:spPr>");
			break;
		// Bubbles get the series fill, with 70000 as the default alpha, no outline and an empty
		// effect list.
		case BubbleChart:
			writer.write("<c:spPr>");
			writer.write("<a:solidFill>");
			writer.write("<a:srgbClr val = \"" + getFillColor() + "\" >");
			writer.write("<a:alpha val=\"" + getExcelOpacity(70000) + "\"/>");
			writer.write("</a:srgbClr>");
			writer.write("</a:solidFill>");

			writer.write("<a:ln>");
			writer.write("<a:noFill />");
			writer.write("</a:ln>");
			writer.write("<a:effectLst/>");
			writer.write("</c:spPr>");
			break;
		case RadarChart:
		case RadarLineChart:
		case RadarAreaChart:
			// Marker radar draws only an outline in the fill color, with 100000 as the default
			// alpha. Filled radar fills the area with 70000 as the default alpha and draws no
			// outline.
			if (ChartGroupType==Chart.enChartGroupType.RadarMarker) {
				writer.write("<c:spPr>");
				writer.write("<a:noFill/>");
				w = Utility.ConvertToInteger(getLineWidth(), 1);
				w = w * 12700;
				writer.write("<a:ln w=\""+w+"\">");
				writer.write("<a:solidFill>");
				writer.write("<a:srgbClr val=\"" + getFillColor() + "\" >");
				writer.write("<a:alpha val=\"" + (getExcelOpacity(100000)) + "\"/>");
				writer.write("</a:srgbClr>");
				writer.write("</a:solidFill>");
				writer.write("</a:ln>");
				writer.write("</c:spPr>");
			} else if (ChartGroupType==Chart.enChartGroupType.RadarFilled) {
				writer.write("<c:spPr>");
				writer.write("<a:solidFill>");
				writer.write("<a:srgbClr val=\"" + getFillColor() + "\">");
				writer.write("<a:alpha val=\"" + (getExcelOpacity(70000)) + "\"/>");
				writer.write("</a:srgbClr>");
				writer.write("</a:solidFill>");
				
				w = Utility.ConvertToInteger(getLineWidth(), 1);
				w = w * 12700;
				writer.write("<a:ln w=\""+w+"\">");
				writer.write("<a:noFill/>");
				writer.write("</a:ln>");
				writer.write("</c:spPr>");
			}
			break;
		case LineChart:
		case LineStackedChart:
		case LinePercentStackedChart:
		case SymbolLineChart:
		case SymbolLineStackedChart:
		case SymbolLinePercentStackedChart:
			// Line charts write c:spPr only when a fill color is set. A line color adds a full
			// outline, while a dash type alone adds a bare a:ln carrying the preset.
			if (!Utility.IsNullOrEmpty(getFillColor())) {
				writer.write("<c:spPr>");
				writer.write("<a:solidFill>");
				writer.write("<a:srgbClr val=\"" + getFillColor() + "\"/>");
				writer.write("</a:solidFill>");
				if (!Utility.IsNullOrEmpty(getLineColor())) {
					w = Utility.ConvertToInteger(getLineWidth(), 1);
					w = w * 12700;
					writer.write("<a:ln w=\"" + w + "\" >");
					writer.write("<a:solidFill>");
					writer.write("<a:srgbClr val = \"" + getLineColor() + "\"  >");
					writer.write("<a:alpha val=\"" + (getExcelOpacity(100000)) + "\"/>");
					writer.write("</a:srgbClr>");
					writer.write("</a:solidFill>");

					if (!Utility.IsNullOrEmpty(getLineDashType())) {
						writer.write("<a:prstDash val=\"" + getConvertedLineDashType(getLineDashType()) + "\"/>");
					}
					writer.write("</a:ln>");
				} else if (!Utility.IsNullOrEmpty(getLineDashType())) {
					writer.write("<a:ln>");
					writer.write("<a:prstDash val=\"" + getConvertedLineDashType(getLineDashType()) + "\"/>");
					writer.write("</a:ln>");
				}
				writer.write("</c:spPr>");

			}
			break;
		// Bar, area and other types get a translucent fill, with 70000 as the default alpha, plus
		// an optional outline when a line color is set.
		default:
			if (!Utility.IsNullOrEmpty(getFillColor())) {
				writer.write("<c:spPr>");
				writer.write("<a:solidFill>");
				writer.write("<a:srgbClr val=\"" + getFillColor() + "\" >");
				writer.write("<a:alpha val=\"" + (getExcelOpacity(70000)) + "\"/>");
				writer.write("</a:srgbClr>");
				writer.write("</a:solidFill>");
				if (!Utility.IsNullOrEmpty(getLineColor())) {
					w = Utility.ConvertToInteger(getLineWidth(), 1);
					w = w * 12700;
					writer.write("<a:ln w=\"" + w + "\" >");
					writer.write("<a:solidFill>");
					writer.write("<a:srgbClr val = \"" + getLineColor() + "\"  >");
					writer.write("<a:alpha val=\"" + (getExcelOpacity(100000)) + "\"/>");
					writer.write("</a:srgbClr>");
					writer.write("</a:solidFill>");
					writer.write("</a:ln>");
				}
				writer.write("</c:spPr>");
			}
			break;
		}

		// explosion for exploded pie/doughnut charts, markers for scatter and line charts
		switch (ChartType) {
		// Exploded pie and doughnut charts write c:explosion, falling back to 25 when
		// Utility.IsNullOrEmpty reports the explosion as empty.
		case PieExplosionChart:
		case DoughnutExplosionChart:
			if (!Utility.IsNullOrEmpty(getExplosion())) {
				writer.write("<c:explosion val=\"" + getExplosion() + "\"/>");
			} else // default explosion is 25
			{
				writer.write("<c:explosion val=\"25\"/>");
			}
			break;
		case ScatterChart:
		case LineChart:
		case LineStackedChart:
		case LinePercentStackedChart:
		case SymbolLineChart:
		case SymbolLineStackedChart:
		case SymbolLinePercentStackedChart:
			// getMarkerColor is read once, so its six-character check decides whether the marker
			// gets c:spPr at all.
			markerColor = getMarkerColor();
			writer.write("<c:marker>");
			if (!Utility.IsNullOrEmpty(getMakerSymbolType())) {
				writer.write("<c:symbol val=\"" + getMakerSymbolType() + "\"/>");
			}
			// The fallback size of 4 is used only when Utility.IsNullOrEmpty rejects the stored
			// size.
			if (!Utility.IsNullOrEmpty(getMarkerSize())) {
				writer.write("<c:size val=\"" + getMarkerSize() + "\"/>");
			} else {
				writer.write("<c:size val=\"4\"/>");
			}
			if (!Utility.IsNullOrEmpty(markerColor)) {
			writer.write("<c:spPr>");
			writer.write("<a:solidFill>");
			writer.write("<a:srgbClr val = \"" + markerColor + "\" >");
			writer.write("<a:alpha val=\"" + (getExcelOpacity(70000)) + "\"/>");
			writer.write("</a:srgbClr>");
			writer.write("</a:solidFill>");
			writer.write("<a:ln>");
			writer.write("<a:solidFill>");
			writer.write("<a:srgbClr val = \"" + markerColor + "\"  >");
			writer.write("<a:alpha val=\"" + (getExcelOpacity(100000)) + "\"/>");
			writer.write("</a:srgbClr>");
			writer.write("</a:solidFill>");
			writer.write("</a:ln>");
			writer.write("</c:spPr>");
			}
			writer.write("</c:marker>");
			break;
		default:
			break;
		}
		writer.write("</c:ser>");
	}

	/**
	 * Doughnut, radar and area types return false, and Write then leaves out every c:dLblPos. All
	 * other types return true.
	 */
	private boolean isDataLabelWriteChart(Chart.enChartType type) {
		boolean needWrite = true;
		switch (type) {
		case DoughnutChart:
		case DoughnutExplosionChart:
		case RadarChart:
		case RadarLineChart:
		case RadarAreaChart:
		case AreaChart:
		case AreaStackedChart:
		case AreaPercentStackedChart:
			needWrite = false;
			break;
		default:
			break;
		}
		return needWrite;
	}

	/**
	 * Clears and nulls every list and disposes the data label. Afterwards, getDataLabel returns
	 * null. Any exception raised along the way is swallowed.
	 */
	public void Dispose() {
		try {
			if (CategoryList != null) {
				CategoryList.clear();
				CategoryList = null;
			}
			if (ValueList != null) {
				ValueList.clear();
				ValueList = null;
			}
			if (XValueList != null) {
				XValueList.clear();
				XValueList = null;
			}
			if (YValueList != null) {
				YValueList.clear();
				YValueList = null;
			}
			if (YValueList != null) {
				YValueList.clear();
				YValueList = null;
			}
			if (ZValueList != null) {
				ZValueList.clear();
				ZValueList = null;
			}
			if (LabelValueList != null) {
				LabelValueList.clear();
				LabelValueList = null;
			}
			if (FillColors != null) {
				FillColors.clear();
				FillColors = null;
			}
			if (LineColors != null) {
				LineColors.clear();
				LineColors = null;
			}
			if (mDataLabel != null) {
				mDataLabel.Dispose();
				mDataLabel = null;
			}
		} catch (Exception e) {
		}
	}
}
