/*
 * Builds a radar plot and writes it as c:radarChart with a radarStyle, each series and the X/Y
 * axis ids. The constructors create the legend, series list and axes, and set GroupType to a radar
 * variant.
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

public class RadarChart extends Chart 
{
	public RadarChart()
	{
		super();
		Legend=new Legend();
		Series = new Vector<Series>();
		AxisX1 = new Axis(Axis.enAxisType.X1); 
		AxisY1 = new Axis(Axis.enAxisType.Y1);
		// RadarMarker is set here, so a chart built without a type still has a radar grouping.
		this.GroupType = enChartGroupType.RadarMarker;

	}
	
	public RadarChart(enChartType ChartType,RangeArea ClientArea)
	{
		this();
		this.setDrawingArea(ClientArea);
		this.ChartType = ChartType;

		// since Markers chart is default
		switch(ChartType)
		{
		case RadarAreaChart:
			this.GroupType = enChartGroupType.RadarFilled; 
			break;

		default: 
			this.GroupType = enChartGroupType.RadarMarker; 
			break;
		}
	}
	
	@Override
	public void WriteChart(ExcelWriter Stream) throws IOException 
	{
		Stream.write("<c:radarChart>");
		
		// radarStyle
		Stream.write("<c:radarStyle val=\"filled\"/>");
		
		// Series
		for(Series ser:this.Series)
		{
			ser.Write(Stream);
		}
			

		// c:axId
		Stream.write("<c:axId val=\""  + this.AxisX1.getAxisId() + "\"/>");
		Stream.write("<c:axId val=\"" + this.AxisY1.getAxisId() + "\"/>");
		

		// c:end of radarChart
		Stream.write("</c:radarChart>");
	}

}
