/*
 * Builds a line plot and writes it as c:lineChart. The constructors create the legend, series list
 * and X1/Y1 axes, then map the line ChartTypes to a grouping. WriteChart emits the grouping, each
 * series, a marker flag and the two axis ids, in that order.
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

public class LineChart extends Chart 
{
	public LineChart()
	{

		super();
		Legend=new Legend();
		Series = new Vector<Series>();
		AxisX1 = new Axis(Axis.enAxisType.X1); 
		AxisY1 = new Axis(Axis.enAxisType.Y1);
	}
	
	public LineChart(enChartType ChartType,RangeArea ClientArea)
	{
		// The no-argument setup must run first so the axes exist when WriteChart reads their ids.
		this();
		this.setDrawingArea(ClientArea);
		this.ChartType = ChartType;

		// Types other than the three line variants leave GroupType unchanged.
		switch(ChartType)
		{
		case LineChart:
			this.GroupType = enChartGroupType.Default; 
			break;
		case LineStackedChart:
			this.GroupType = enChartGroupType.Stacked; 
			break;
		case LinePercentStackedChart:
			this.GroupType = enChartGroupType.PercentStacked; 
			break;
		}
}
	
	
	@Override
	public void WriteChart(ExcelWriter Stream) throws IOException 
	{
		Stream.write("<c:lineChart>");
		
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
				// Default becomes standard for lines, as for areas, not clustered as for bars.
				Stream.write("<c:grouping val=\"standard\"/>");
				break;
		}
			

        // Series
		for(Series ser:this.Series)
			ser.Write(Stream);
			
        // c:marker
		Stream.write("<c:marker val=\"1\"/>");
			
			
        // c:axId
		Stream.write("<c:axId val=\""  + this.AxisX1.getAxisId() + "\"/>");
		Stream.write("<c:axId val=\""  + this.AxisY1.getAxisId() + "\"/>");
			
			
        // c:end of lineChart
		Stream.write("</c:lineChart>");

	}

}
