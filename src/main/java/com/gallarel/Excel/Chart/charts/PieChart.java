/*
 * Writes a pie plot as c:pieChart with no axes: each series, varyColors on, then an optional
 * firstSliceAng taken from the first series.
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

public class PieChart extends Chart
{
	public PieChart()
	{
		super();
		Legend=new Legend();
		Series = new Vector<Series>();
	}
	
	public PieChart(enChartType ChartType,RangeArea ClientArea)
	{
		// Repeats the field setup from the no-argument constructor rather than chaining to it.
		super();
		
		Legend=new Legend();
		Series = new Vector<Series>();
		this.setDrawingArea(ClientArea);
		this.ChartType = ChartType;
	}
	
	@Override
	public void WriteChart(ExcelWriter Stream) throws IOException 
	{
		Stream.write("<c:pieChart>");
		
		for (Series ser: this.Series)
		{
			ser.Write(Stream);
		}
			
		Stream.write("<c:varyColors val=\"1\"/>");
		
		
		// An empty series list skips the angle. Otherwise only the first series' angle is used,
		// and only if it is non-empty.
		if (Series.size() > 0)
		{
			if (!Utility.IsNullOrEmpty(Series.get(0).getFirstSliceAng()))
				Stream.write("<c:firstSliceAng val=\"" + Series.get(0).getFirstSliceAng() + "\"/>");
			
		}
			
		Stream.write("</c:pieChart>");
	}

}
