/*
 * Writes a doughnut plot as c:doughnutChart with no axes. Series come first, then varyColors on,
 * then an optional firstSliceAng and holeSize whose values come from the first series only.
 */
package com.gallarel.Excel.Chart.charts;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Chart.Chart;
import com.gallarel.Excel.Chart.Legend;
import com.gallarel.Excel.Chart.Series;
import com.gallarel.Excel.Drawing.RangeArea;
import com.gallarel.Excel.Writer.ExcelWriter;

import java.io.IOException;
import java.util.Vector;

public class DoughnutChart extends Chart 
{
	public DoughnutChart()
	{
		super();
		Legend=new Legend();
		Series = new Vector<Series>();
		
	}
	
	public DoughnutChart(enChartType ChartType,RangeArea ClientArea)
	{
		// Repeats the no-argument setup instead of calling this(); this chart type creates no
		// axes.
		super();
		Legend=new Legend();
		Series = new Vector<Series>();
		this.setDrawingArea(ClientArea);
		this.ChartType = ChartType;
	}
	
	@Override
	public void WriteChart(ExcelWriter Stream) throws IOException 
	{
		Stream.write("<c:doughnutChart>");
		
		for (Series ser: this.Series)
		{
			ser.Write(Stream);
		}
			
		Stream.write("<c:varyColors val=\"1\"/>");
		
		
		// With an empty series list neither setting is written. With several series only index 0
		// is read, so values on later series have no effect.
		if (Series.size() > 0)
		{
			if (!Utility.IsNullOrEmpty(Series.get(0).getFirstSliceAng()))
				Stream.write("<c:firstSliceAng val=\"" + Series.get(0).getFirstSliceAng() + "\"/>");
			
			// The hole size is written only when present; for example, a value of "50" gives
			// holeSize val="50".
			if (!Utility.IsNullOrEmpty(Series.get(0).getHoleSize()))
				Stream.write("<c:holeSize val=\"" + Series.get(0).getHoleSize() + "\"/>");
			
		}
			
		Stream.write("</c:doughnutChart>");
	}

}
