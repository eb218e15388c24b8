/*
 * Builds a horizontal bar plot and writes it as c:barChart with barDir "bar". The no-argument
 * constructor creates the legend, series list and X1/Y1 axes. The two-argument one then maps
 * ChartType to GroupType. WriteChart emits the direction, the grouping, each series, an overlap
 * for stacked groupings and finally the axis ids.
 */
package com.gallarel.Excel.Chart.charts;

import com.gallarel.Excel.Chart.Axis;
import com.gallarel.Excel.Chart.Chart;
import com.gallarel.Excel.Chart.Legend;
import com.gallarel.Excel.Chart.Series;
import com.gallarel.Excel.Drawing.RangeArea;
import com.gallarel.Excel.Writer.ExcelWriter;

import java.io.IOException;
import java.util.Vector;

public class BarChart extends Chart 
{
	public BarChart()
	{
		super();
		Legend = new Legend();
		Series = new Vector<com.gallarel.Excel.Chart.Series>();
		AxisX1 = new Axis(Axis.enAxisType.X1); 
		AxisY1 = new Axis(Axis.enAxisType.Y1);
	}
	
	public BarChart(enChartType ChartType,RangeArea ClientArea)
	{
		// Chaining to this() gives the shared setup before the area and type are stored.
		this();
		this.setDrawingArea(ClientArea);
		this.ChartType = ChartType;

		switch(ChartType)
		{
		case BarChart:
			this.GroupType = enChartGroupType.Default; 
			break;
		case BarStackedChart:
			this.GroupType = enChartGroupType.Stacked; 
			break;
		case BarPercentStackedChart:
			this.GroupType = enChartGroupType.PercentStacked; 
			break;

		// Any other chart type keeps the GroupType set by the base class.
		default: break;
		}
	}
	
	
	
	@Override
	public void WriteChart(ExcelWriter Stream) throws IOException
	{
		Stream.write("<c:barChart>");
		Stream.write("<c:barDir val=\"bar\"/>");

		// c:grouping
		switch(this.GroupType)
		{
			case Stacked:
				Stream.write("<c:grouping val=\"stacked\"/>");
				break;
			case PercentStacked:
				Stream.write("<c:grouping val=\"percentStacked\"/>");
				break;
			case Default:
				// Default maps to clustered here, while the area and line writers map it to
				// standard.
				Stream.write("<c:grouping val=\"clustered\"/>");
				break;
		}


		// Series
		for(Series ser:this.Series)
			ser.Write(Stream);

		// c:overlap
		if(this.GroupType == enChartGroupType.Stacked || this.GroupType == enChartGroupType.PercentStacked)
			Stream.write("<c:overlap val=\"100\"/>");

		// c:axId
		Stream.write("<c:axId val=\""  + this.AxisX1.getAxisId() + "\"/>");
		Stream.write("<c:axId val=\"" + this.AxisY1.getAxisId() + "\"/>");

		// c:end of barChart
		Stream.write("</c:barChart>");
	}

}
