/*
 * Writes a scatter plot as c:scatterChart: a fixed lineMarker style, each series, then the X and Y
 * axis ids. The Y axis comes from the no-argument constructor. The X axis is built from the
 * ChartType in the two-argument one.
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

public class ScatterChart  extends Chart 
{

	public ScatterChart()
	{
		super();
		Legend=new Legend();
		Series = new Vector<Series>();
		AxisY1 = new Axis(Axis.enAxisType.Y1);
	}
	
	public ScatterChart(enChartType ChartType,RangeArea ClientArea)
	{
		this();
		this.setDrawingArea(ClientArea);
		this.ChartType = ChartType;
		// WriteChart reads AxisX1, which in this class only this constructor assigns, after this()
		// has run.
		AxisX1 = new Axis(Axis.enAxisType.X1,ChartType);
	}
	
	@Override
	public void WriteChart(ExcelWriter Stream) throws IOException 
	{
		
		Stream.write("<c:scatterChart>");
		
		// c:scatterStyle
		Stream.write("<c:scatterStyle val=\"lineMarker\"/>");

		// Series
        for (Series ser: this.Series)
        	ser.Write(Stream);
        
        // c:axId
        Stream.write("<c:axId val=\"" + this.AxisX1.getAxisId() + "\"/>");
        Stream.write("<c:axId val=\"" + this.AxisY1.getAxisId() + "\"/>");

        // c:end of scatterChart
        Stream.write("</c:scatterChart>");
	}

}
