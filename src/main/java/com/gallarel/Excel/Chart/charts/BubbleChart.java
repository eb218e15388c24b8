/*
 * Writes a bubble plot as c:bubbleChart: each series, then a fixed bubbleScale of 100 and
 * showNegBubbles of 0, then the X and Y axis ids. No grouping is used. The Y axis is made in the
 * no-argument constructor, and the X axis is built from the ChartType in the two-argument one.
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

public class BubbleChart extends Chart 
{
	public BubbleChart()
	{
		super();
		Legend=new Legend();
		Series = new Vector<Series>();
		AxisY1 = new Axis(Axis.enAxisType.Y1);
	}
	
	public BubbleChart(enChartType ChartType,RangeArea ClientArea)
	{
		this();
		this.setDrawingArea(ClientArea);
		this.ChartType = ChartType;
		// WriteChart reads AxisX1, which in this class only this constructor assigns. It is
		// created after this() so the chart type can be passed to the axis.
		AxisX1 = new Axis(Axis.enAxisType.X1,ChartType);
	}
	
	@Override
	public void WriteChart(ExcelWriter Stream) throws IOException 
	{
		
		Stream.write("<c:bubbleChart>");
		
		// Series
        for (Series ser: this.Series)
        {
        	ser.Write(Stream);
        }
        
        // c:bubbleScale
        Stream.write("<c:bubbleScale val=\"100\"/>");

        // c:showNegBubbles
        Stream.write("<c:showNegBubbles val=\"0\"/>");
        
        // c:axId
        Stream.write("<c:axId val=\"" + this.AxisX1.getAxisId() + "\"/>");
        Stream.write("<c:axId val=\"" + this.AxisY1.getAxisId() + "\"/>");

        // c:end of bubbleChart
        Stream.write("</c:bubbleChart>");
	}

}
