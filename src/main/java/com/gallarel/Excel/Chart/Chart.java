/*
 * Models a chart drawing object and writes it as DrawingML chart XML, either as a spreadsheet part
 * under xl/charts or as a word-processing part under word/charts. Static helpers turn loose,
 * case-insensitive names into chart, group and axis enums, and fall back to defaults on unknown
 * input. Callers add series through CreateSeries. At write time the series are bucketed by chart
 * type plus secondary-axis flag. For each bucket, CreateInstance builds a type-specific subclass,
 * which is given that bucket's series, the shared legend and the bucket's axes, and then writes
 * its plot group through WriteChart. Axis pairs and the legend follow.
 */
package com.gallarel.Excel.Chart;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Excel.Chart.charts.AreaChart;
import com.gallarel.Excel.Chart.charts.BarChart;
import com.gallarel.Excel.Chart.charts.BubbleChart;
import com.gallarel.Excel.Chart.charts.ColumnChart;
import com.gallarel.Excel.Chart.charts.DoughnutChart;
import com.gallarel.Excel.Chart.charts.LineChart;
import com.gallarel.Excel.Chart.charts.PieChart;
import com.gallarel.Excel.Chart.charts.RadarChart;
import com.gallarel.Excel.Chart.charts.ScatterChart;
import com.gallarel.Excel.Chart.charts.SymbolLineChart;
import com.gallarel.Excel.Drawing.DrawingObject;
import com.gallarel.Excel.Drawing.RangeArea;
import com.gallarel.Excel.Writer.ExcelWriter;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.collection.KeyValueItem;
import com.gallarel.script.IDisposable;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public abstract class Chart extends DrawingObject implements IDisposable{

	/**
	 * Trims and lowercases the input, then compares it with the lowercased full and short names,
	 * so " Bar " becomes "bar" and maps to BarChart. Any unrecognised name falls back to
	 * ColumnChart. A null argument fails at trim() with a NullPointerException.
	 */
	public static enChartType getChartType(String typeName) {
		String tName = typeName.trim().toLowerCase();
		if ("ColumnChart".toLowerCase().equals(tName) || ("Column".toLowerCase().equals(tName))) {
			return enChartType.ColumnChart;
		} else if ("ColumnStackedChart".toLowerCase().equals(tName) || ("ColumnStacked".toLowerCase().equals(tName))) {
			return enChartType.ColumnStackedChart;
		} else if ("ColumnPercentStackedChart".toLowerCase().equals(tName)
				|| ("ColumnPercentStacked".toLowerCase().equals(tName))) {
			return enChartType.ColumnPercentStackedChart;
		} else if ("LineChart".toLowerCase().equals(tName) || ("Line".toLowerCase().equals(tName))) {
			return enChartType.LineChart;
		} else if ("LineStackedChart".toLowerCase().equals(tName) || ("LineStacked".toLowerCase().equals(tName))) {
			return enChartType.LineStackedChart;
		} else if ("LinePercentStackedChart".toLowerCase().equals(tName)
				|| ("LinePercentStacked".toLowerCase().equals(tName))) {
			return enChartType.LinePercentStackedChart;
		} else if ("SymbolLineChart".toLowerCase().equals(tName) || ("SymbolLine".toLowerCase().equals(tName))) {
			return enChartType.SymbolLineChart;
		} else if ("SymbolLineStackedChart".toLowerCase().equals(tName)
				|| ("SymbolLineStacked".toLowerCase().equals(tName))) {
			return enChartType.SymbolLineStackedChart;
		} else if ("SymbolLinePercentStackedChart".toLowerCase().equals(tName)
				|| ("SymbolLinePercentStacked".toLowerCase().equals(tName))) {
			return enChartType.SymbolLinePercentStackedChart;
		} else if ("AreaChart".toLowerCase().equals(tName) || ("Area".toLowerCase().equals(tName))) {
			return enChartType.AreaChart;
		} else if ("AreaStackedChart".toLowerCase().equals(tName) || ("AreaStacked".toLowerCase().equals(tName))) {
			return enChartType.AreaStackedChart;
		} else if ("AreaPercentStackedChart".toLowerCase().equals(tName)
				|| ("AreaPercentStacked".toLowerCase().equals(tName))) {
			return enChartType.AreaPercentStackedChart;
		} else if ("PieChart".toLowerCase().equals(tName) || ("Pie".toLowerCase().equals(tName))) {
			return enChartType.PieChart;
		} else if ("PieExplosionChart".toLowerCase().equals(tName) || ("PieExplosion".toLowerCase().equals(tName))) {
			return enChartType.PieExplosionChart;
		} else if ("BarChart".toLowerCase().equals(tName) || ("Bar".toLowerCase().equals(tName))) {
			return enChartType.BarChart;
		} else if ("BarStackedChart".toLowerCase().equals(tName) || ("BarStacked".toLowerCase().equals(tName))) {
			return enChartType.BarStackedChart;
		} else if ("BarPercentStackedChart".toLowerCase().equals(tName)
				|| ("BarPercentStacked".toLowerCase().equals(tName))) {
			return enChartType.BarPercentStackedChart;
		} else if ("DoughnutChart".toLowerCase().equals(tName) || ("Doughnut".toLowerCase().equals(tName))) {
			return enChartType.DoughnutChart;
		} else if ("DoughnutExplosionChart".toLowerCase().equals(tName)
				|| ("DoughnutExplosion".toLowerCase().equals(tName))) {
			return enChartType.DoughnutExplosionChart;
		} else if ("ScatterChart".toLowerCase().equals(tName) || ("Scatter".toLowerCase().equals(tName))) {
			return enChartType.ScatterChart;
		} else if ("BubbleChart".toLowerCase().equals(tName) || ("Bubble".toLowerCase().equals(tName))) {
			return enChartType.BubbleChart;
		} else if ("RadarChart".toLowerCase().equals(tName) || ("PolygonChart".toLowerCase().equals(tName))
				|| ("Polygon".toLowerCase().equals(tName))|| ("Polar".toLowerCase().equals(tName))
				|| ("Radar".toLowerCase().equals(tName))) {
			return enChartType.RadarChart;
		} else if ("RadarAreaChart".toLowerCase().equals(tName) || ("RadarArea".toLowerCase().equals(tName))) {
			return enChartType.RadarAreaChart;
		} else if ("RadarLineChart".toLowerCase().equals(tName) || ("RadarLine".toLowerCase().equals(tName))) {
			return enChartType.RadarLineChart;
		} else {
			return enChartType.ColumnChart;
		}
	}

	/**
	 * Only the radar marker and radar filled aliases are recognised here; every other name,
	 * including "stacked", yields Default.
	 */
	public static enChartGroupType getChartGroupType(String gTypeName) {
		String tName = gTypeName.trim().toLowerCase();
		if (tName.equals("radarmarker") || tName.equals("radarchartline")) {
			return enChartGroupType.RadarMarker;
		} else if (tName.equals("radarfilled") || tName.equals("radarchartarea")) {
			return enChartGroupType.RadarFilled;
		}

		return enChartGroupType.Default;
	}

	/**
	 * A bare "x" or "y" maps to the primary axis, and any unknown name falls back to X1, so a
	 * misspelt axis silently lands on the primary X axis.
	 */
	public static Axis.enAxisType getAxisType(String typeName) {
		String tName = typeName.trim().toLowerCase();
		if ("x1axis".toLowerCase().equals(tName) || ("xaxis".toLowerCase().equals(tName))
				|| ("x1".toLowerCase().equals(tName)) || ("x".toLowerCase().equals(tName))) {
			return Axis.enAxisType.X1;
		} else if ("x2axis".toLowerCase().equals(tName) || ("x2".toLowerCase().equals(tName))) {
			return Axis.enAxisType.X2;
		} else if ("y1axis".toLowerCase().equals(tName) || ("yaxis".toLowerCase().equals(tName))
				|| ("y1".toLowerCase().equals(tName)) || ("y".toLowerCase().equals(tName))) {
			return Axis.enAxisType.Y1;
		} else if ("y2axis".toLowerCase().equals(tName) || ("y2".toLowerCase().equals(tName))) {
			return Axis.enAxisType.Y2;
		} else {
			return Axis.enAxisType.X1;
		}
	}

	/**
	 * Stacked and percent-stacked variants share one subclass with their base type, and the exact
	 * type is passed to the constructor unchanged.
	 */
	public static Chart CreateInstance(enChartType type, RangeArea area) {

		switch (type) {
		case ColumnChart:
		case ColumnStackedChart:
		case ColumnPercentStackedChart:
			return new ColumnChart(type, area);
		case LineChart:
		case LineStackedChart:
		case LinePercentStackedChart:
			return new LineChart(type, area);
		case SymbolLineChart:
		case SymbolLineStackedChart:
		case SymbolLinePercentStackedChart:
			return new SymbolLineChart(type, area);
		case AreaChart:
		case AreaStackedChart:
		case AreaPercentStackedChart:
			return new AreaChart(type, area);
		case PieChart:
		case PieExplosionChart:
			return new PieChart(type, area);
		case DoughnutChart:
		case DoughnutExplosionChart:
			return new DoughnutChart(type, area);
		case ScatterChart:
			return new ScatterChart(type, area);
		case BubbleChart:
			return new BubbleChart(type, area);
		case RadarChart:
		case RadarLineChart:
		case RadarAreaChart:
			return new RadarChart(type, area);
		case BarChart:
		case BarStackedChart:
		case BarPercentStackedChart:
			return new BarChart(type, area);
		}

		// Every enChartType constant has a case above, so this return is reached only because Java
		// requires one after a switch on an enum.
		return new BarChart(type, area);
	}

	public Chart() {

	}

	public enum enChartType {
		BarChart, BarStackedChart, BarPercentStackedChart, ColumnChart, ColumnStackedChart, ColumnPercentStackedChart, LineChart, LineStackedChart, LinePercentStackedChart, SymbolLineChart, SymbolLineStackedChart, SymbolLinePercentStackedChart, AreaChart, AreaStackedChart, AreaPercentStackedChart, PieChart, PieExplosionChart, DoughnutChart, DoughnutExplosionChart, ScatterChart, BubbleChart, RadarChart, RadarLineChart, RadarAreaChart
	}

	public enum enChartGroupType {
		Default, Stacked, PercentStacked, RadarMarker, RadarFilled
	}

	/**
	 * Public dimensions and a Base64 image string that the getters below expose to the
	 * DrawingObject side.
	 */
	public int mWidth;
	public int mHeight;
	public String mImgBase64Str;

	@Override
	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int w) {
		mWidth = Utility.ToInteger(w, 100);
	}

	@Override
	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int h) {
		mHeight = Utility.ToInteger(h, 100);
	}

	@Override
	public String getImageBase64Str() {
		return mImgBase64Str;
	}

	public void setImageBase64Str(String val) {
		mImgBase64Str = val;
	}
	
	/**
	 * This default type is used only by CreateSeries(); grouping at write time reads each Series'
	 * own ChartType instead.
	 */
	public enChartType ChartType;
	public enChartGroupType GroupType;

	/**
	 * Write and WriteWord call Legend.Write unconditionally, so this field must be set before
	 * writing.
	 */
	public Legend Legend;

	public Legend getLegend() {
		return Legend;
	}

	/** Axis */
	public Axis AxisX1;

	public Axis AxisY1;

	public Axis AxisX2;

	public Axis AxisY2;

	/**
	 * Returns the field that matches the requested axis, or null when that field is unset; X1 and
	 * any other value go through the default branch.
	 */
	public Axis getAxis(Axis.enAxisType type) {
		Axis ax = null;
		switch (type) {
		case X2:
			if (AxisX2 != null) {
				ax = AxisX2;
			}
			break;
		case Y1:
			if (AxisY1 != null) {
				ax = AxisY1;
			}
			break;
		case Y2:
			if (AxisY2 != null) {
				ax = AxisY2;
			}
			break;
		default:
			if (AxisX1 != null) {
				ax = AxisX1;
			}
			break;
		}
		return ax;
	}

	/**
	 * Created lazily by the CreateSeries overloads, so it stays null until the first series is
	 * added; writing calls Series.size() and therefore needs it non-null.
	 */
	public Vector<Series> Series;

	@Override
	public String getDrawingTypeName() {
		return "Chart";
	}

	@Override
	public void WriteDrawingRels(ExcelWriter writer, int index) throws IOException {
		// The relationship id rId<index> must match the r:id that WriteTwoCellAnchor writes with
		// the same index, and the target file name must match the entry that Write creates.
		writer.write("<Relationship Id=\"rId" + index
				+ "\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart\" Target=\"../charts/chart"
				+ this.getFileIndex() + ".xml\"/>");
	}

	@Override
	public void Write(ExcelWriter writer) throws IOException {

		String pathSep = File.separator;

		// The part name is built from getFileIndex(), which ties it to the target written by
		// WriteDrawingRels.
		writer.BeginEntry("xl" + pathSep + "charts" + pathSep + "chart" + this.getFileIndex() + ".xml");
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
		writer.write("<c:chartSpace xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\" ");
		writer.write(" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" ");
		writer.write(
				" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">");

		// The chart language is fixed; no field controls it.
		writer.write("<c:lang val=\"ko-KR\"/>");
		writer.write("<c:chart>");
		
		writer.write("<c:autoTitleDeleted val=\"1\"/>");// 자동 제목 삭제

		writer.write("<c:plotArea>");
		writer.write("<c:layout/>");

		// Series 별로 구분
		KeyValueCollection chartsList = getChartsTypeListGroupBYSeries();
		int len = chartsList.Count();
		for (int i = 0; i < len; i++) {
			NameSeriesItem item = (NameSeriesItem) chartsList.get(i);
			Chart chart = Chart.CreateInstance(item.ChartType, this.getDrawingArea());
			chart.Series = item.Series;
			chart.Legend = Legend;
			chart.AxisX1 = item.AxisX;
			chart.AxisY1 = item.AxisY;
			chart.WriteChart(writer);
		}

		// Axes are written only in complete pairs, so a primary axis without its partner is left
		// out. Each axis is given its partner, and the secondary pair is written Y before X.
		if (AxisX1 != null && AxisY1 != null) {
			AxisX1.Write(writer, AxisY1);
			AxisY1.Write(writer, AxisX1);
		}
		if (AxisX2 != null && AxisY2 != null) {
			AxisY2.Write(writer, AxisX2);
			AxisX2.Write(writer, AxisY2);
		}

		writer.write("</c:plotArea>");
		
		Legend.Write(writer);
		
		writer.write("<c:plotVisOnly val=\"1\"/>");

		writer.write("</c:chart>");
		// Print settings appear only in the spreadsheet output; WriteWord omits this block.
		writer.write("<c:printSettings>");
		writer.write("<c:headerFooter/>");
		writer.write(
				"<c:pageMargins b=\"0.75\" l=\"0.7\" r=\"0.7\" t=\"0.75\" header=\"0.3\" footer=\"0.3\"/>");
		writer.write("<c:pageSetup/>");
		writer.write("</c:printSettings>");
		writer.write("</c:chartSpace>");
	}

	@Override
	public void WriteWord(ExcelWriter writer) throws IOException {

		String pathSep = File.separator;

		// Mirrors Write, with the same grouping, axis and legend steps, but places the part under
		// word/charts and ends without printSettings.
		writer.BeginEntry("word" + pathSep + "charts" + pathSep + "chart" + this.getFileIndex() + ".xml");
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
		writer.write("<c:chartSpace xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\" ");
		writer.write(" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" ");
		writer.write(
				" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">");

		writer.write("<c:lang val=\"ko-KR\"/>");
		writer.write("<c:chart>");
		
		writer.write("<c:autoTitleDeleted val=\"1\"/>");// 자동 제목 삭제

		writer.write("<c:plotArea>");
		writer.write("<c:layout/>");

		// Series 별로 구분
		KeyValueCollection chartsList = getChartsTypeListGroupBYSeries();
		int len = chartsList.Count();
		for (int i = 0; i < len; i++) {
			NameSeriesItem item = (NameSeriesItem) chartsList.get(i);
			Chart chart = Chart.CreateInstance(item.ChartType, this.getDrawingArea());
			chart.Series = item.Series;
			chart.Legend = Legend;
			chart.AxisX1 = item.AxisX;
			chart.AxisY1 = item.AxisY;
			chart.WriteChart(writer);
		}

		if (AxisX1 != null && AxisY1 != null) {
			AxisX1.Write(writer, AxisY1);
			AxisY1.Write(writer, AxisX1);
		}
		if (AxisX2 != null && AxisY2 != null) {
			AxisY2.Write(writer, AxisX2);
			AxisX2.Write(writer, AxisY2);
		}

		writer.write("</c:plotArea>");

		Legend.Write(writer);

		writer.write("<c:plotVisOnly val=\"1\"/>");

		writer.write("</c:chart>");
		writer.write("</c:chartSpace>");

	}

	@Override
	public void WriteWordChartRels(ExcelWriter writer, int index) throws IOException {

		String pathSep = File.separator;
		// Writes a rels part with a single external oleObject relationship whose target is empty,
		// using the caller's index as its id.
		writer.BeginEntry("word" + pathSep + "charts" + pathSep + "chart" + pathSep + "_rels" + pathSep + "chart" + this.getFileIndex() + ".xml.rels");
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
		writer.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
		writer.write("<Relationship Id=\"rId" + index + "\"  Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject\"  Target=\"\" TargetMode=\"External\"/>");
		writer.write("</Relationships>");
	}

	/**
	 * Subclasses write their own plot-group XML inside c:plotArea, using the Series, Legend,
	 * AxisX1 and AxisY1 that Write assigns to them.
	 */
	public abstract void WriteChart(ExcelWriter writer) throws IOException;

	/**
	 * A bucket keyed by chart type name plus the secondary-axis flag, holding that bucket's series
	 * in order and the axis pair they plot against.
	 */
	private class NameSeriesItem extends KeyValueItem {

		public enChartType ChartType;
		public Vector<Series> Series;
		public Axis AxisX;
		public Axis AxisY;

		public NameSeriesItem(String key, enChartType type) {
			super(key);
			this.ChartType = type;
			this.Series = new Vector<Series>();
		}
	}

	/**
	 * Example: series [Column, primary], [Line, secondary], [Column, primary] give the keys
	 * "ColumnChartfalse", "LineCharttrue" and "ColumnChartfalse". The result is two buckets: the
	 * first holds series 0 and 2, the second holds series 1.
	 */
	private KeyValueCollection getChartsTypeListGroupBYSeries() {

		KeyValueCollection collection = new KeyValueCollection();
		Series ser;
		NameSeriesItem item;

		int i = 0, len = Series.size();
		int idx = 0;
		// The secondary axes are cleared on each call, so a chart whose series no longer use them
		// writes no X2/Y2 pair.
		AxisX2 = null;
		AxisY2 = null;
		while (i < len) {
			ser = Series.get(i);
			item = new NameSeriesItem(ser.ChartType.name() + ser.getUseSecondaryAsix(), ser.ChartType);

			if (ser.getUseSecondaryAsix()) {
				// The first secondary-axis series creates X2 and Y2 together, and every later
				// secondary series reuses the same pair.
				if (AxisX2 == null) {
					// Axis
					AxisX2 = new Axis(Axis.enAxisType.X2);
					AxisY2 = new Axis(Axis.enAxisType.Y2);
				}
				item.AxisX = AxisX2;
				item.AxisY = AxisY2;

			} else {
				item.AxisX = AxisX1;
				item.AxisY = AxisY1;
			}

			// When the key already exists, the freshly built item is discarded and the stored
			// bucket receives the series.
			if (collection.ContainsKey(item.Key)) {
				item = (NameSeriesItem) collection.get(item.Key);
			} else {
				collection.Add(item);
			}
			item.Series.add(ser);
			// Index and order number are the series' position in the full Series list, not within
			// its bucket, so in the example above they run 0, 1, 2.
			ser.setIndex(idx);
			ser.setOrderNo(idx);
			idx += 1;
			i += 1;
		}

		return collection;
	}

	/**
	 * RadarChart and RadarLineChart become RadarChart with the RadarMarker group, and
	 * RadarAreaChart becomes RadarChart with RadarFilled. Other types keep ChartType through the
	 * one-argument Series constructor. ChartType must be set first, or equals throws.
	 */
	public Series CreateSeries() {
		if (ChartType.equals(enChartType.RadarChart) || ChartType.equals(enChartType.RadarLineChart)) {
			return CreateSeries(enChartType.RadarChart, enChartGroupType.RadarMarker);
		} else if (ChartType.equals(enChartType.RadarAreaChart)) {
			return CreateSeries(enChartType.RadarChart, enChartGroupType.RadarFilled);
		}

		return CreateSeries(ChartType);
	}

	/**
	 * Appends the new series to Series, creating the vector on first use, and returns the series
	 * so the caller can fill it in.
	 */
	public Series CreateSeries(enChartType chtType) {
		Series ser = new Series(chtType);
		if (Series == null) {
			Series = new Vector<Series>();
		}
		Series.add(ser);

		return ser;
	}

	public Series CreateSeries(enChartType chtType, enChartGroupType gType) {
		Series ser = new Series(chtType, gType);
		if (Series == null) {
			Series = new Vector<Series>();
		}
		Series.add(ser);

		return ser;
	}

	/**
	 * The shape id is index + 1 and the shape name is "Chart <index>". r:id must equal the rId
	 * that WriteDrawingRels writes for the same index. Position comes from the drawing area
	 * written first, while the xfrm offsets and extents stay zero.
	 */
	@Override
	public void WriteTwoCellAnchor(ExcelWriter writer, int index) throws IOException {
		writer.write("<xdr:twoCellAnchor>");
		this.getDrawingArea().Write(writer);
		writer.write("<xdr:graphicFrame macro=\"\">");
		writer.write("<xdr:nvGraphicFramePr>");
		writer.write("<xdr:cNvPr id=\"" + (index + 1) + "\" name=\"Chart " + index + "\"/>");
		writer.write("<xdr:cNvGraphicFramePr/>");
		writer.write("</xdr:nvGraphicFramePr>");
		writer.write("<xdr:xfrm>");
		writer.write("<a:off x=\"0\" y=\"0\"/>");
		writer.write("<a:ext cx=\"0\" cy=\"0\"/>");
		writer.write("</xdr:xfrm>");
		writer.write("<a:graphic>");
		writer.write("<a:graphicData uri=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">");
		writer.write(
				"<c:chart xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\" ");
		writer.write(
				" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" r:id=\"rId"
						+ index + "\"/>");
		writer.write("</a:graphicData>");
		writer.write("</a:graphic>");
		writer.write("</xdr:graphicFrame>");
		writer.write("<xdr:clientData/>");
		writer.write("</xdr:twoCellAnchor>");
	}

	@Override
	public void Dispose() {
		// After Dispose, both Series and Legend are null, so Write or WriteWord would fail on this
		// instance.
		LogManager.Debug("Chart.Dispose()");
		if (Series != null) {
			
			for (Series ser : Series) {
				ser.Dispose();
			}
			
			Series.clear();
			Series = null;
		}
		
		Legend = null;
		
		AxisX1 = null;
		AxisY1 = null;
	}
}
