/*
 * Builds an area plot and writes it as a c:areaChart element through an ExcelWriter. The
 * constructors create a legend, an empty series list and X1/Y1 axes, then map the requested
 * ChartType to a grouping. WriteChart emits the grouping, each series in list order, and the two
 * axis ids.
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

public class AreaChart extends Chart 
{
	public AreaChart()
	{
		super();
		Legend=new Legend();
		Series = new Vector<Series>();
		AxisX1 = new Axis(Axis.enAxisType.X1); 
		AxisY1 = new Axis(Axis.enAxisType.Y1);
	}
	
	public AreaChart(enChartType ChartType,RangeArea ClientArea)
	{
		// Runs the no-argument constructor first, so the legend, series list and axes exist before
		// the drawing area and type are applied.
		this();
		this.setDrawingArea(ClientArea);
		this.ChartType = ChartType;

		// A ChartType other than the three area types leaves GroupType at whatever the base class
		// set.
		switch(ChartType)
		{
			case AreaChart:
				this.GroupType = enChartGroupType.Default; 
				break;
			case AreaStackedChart:
				this.GroupType = enChartGroupType.Stacked; 
				break;
			case AreaPercentStackedChart:
				this.GroupType = enChartGroupType.PercentStacked; 
				break;
		}
	}	
	
	@Override
	public void WriteChart(ExcelWriter Stream) throws IOException 
	{
		Stream.write("<c:areaChart>");
		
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
				Stream.write("<c:grouping val=\"standard\"/>");
				break;
		}
		
		// Series
		for (Series ser: this.Series)
		{
			ser.Write(Stream);
		}
			
		// c:axId
		Stream.write("<c:axId val=\"" + this.AxisX1.getAxisId() + "\"/>");

		Stream.write("<c:axId val=\"" + this.AxisY1.getAxisId() + "\"/>");

		// c:end of areaChart
		Stream.write("</c:areaChart>");
		
	}

}
