/*
 * Builds a vertical column plot, written as c:barChart with barDir "col". The constructors mirror
 * the bar chart: shared setup of legend, series list and X1/Y1 axes, then a mapping from ChartType
 * to GroupType. WriteChart emits direction, grouping, series, overlap for stacked groupings, and
 * the axis ids.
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

public class ColumnChart extends Chart 
{
	public ColumnChart()
	{
		super();
		Legend=new Legend();
		Series = new Vector<Series>();
		AxisX1 = new Axis(Axis.enAxisType.X1); 
		AxisY1 = new Axis(Axis.enAxisType.Y1);
	}
	
	public ColumnChart(enChartType ChartType,RangeArea ClientArea)
	{
		// Shared setup runs first so the axes and series list exist before the type is set.
		this();
		this.setDrawingArea(ClientArea);
		this.ChartType = ChartType;

		// Only the three column types set GroupType; any other value leaves it as the base class
		// set it.
		switch(ChartType)
		{
		case ColumnChart:
			this.GroupType = enChartGroupType.Default; 
			break;
		case ColumnStackedChart:
			this.GroupType = enChartGroupType.Stacked; 
			break;
		case ColumnPercentStackedChart:
			this.GroupType = enChartGroupType.PercentStacked; 
			break;
		}

	}
	
	
	
	@Override
	public void WriteChart(ExcelWriter Stream) throws IOException 
	{
		Stream.write("<c:barChart>");
		// The "col" direction is the only difference from the bar writer's output.
		Stream.write("<c:barDir val=\"col\"/>");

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
				Stream.write("<c:grouping val=\"clustered\"/>");
				break;
		}


		// Series
		for (Series ser:this.Series)
		{
			ser.Write(Stream);
		}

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
