/*
 * Writes one chart axis as DrawingML XML through ExcelWriter, choosing the element from AxisType
 * and, for X1, from the chart type passed to the third constructor. Each axis gets a random id
 * from 0 to 99999999 when it is built. Write() takes the crossing axis pare and writes its id as
 * crossAx, so both axes of a pair must exist before either is written. Min/max bounds are written
 * only after setMinValue or setMaxValue has turned off automatic scaling.
 */
package com.gallarel.Excel.Chart;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Writer.ExcelWriter;

import java.io.IOException;

public class Axis {
	/**
	 * Selects the branch Write() takes; the no-argument constructor defaults to X1.
	 */
	public enAxisType AxisType;

	public Axis() {
		AxisType = enAxisType.X1;
		mAxisId = (int) (Math.random() * 100000000);
	}

	public Axis(enAxisType t) {
		this.AxisType = t;
		mAxisId = (int) (Math.random() * 100000000);
	}

	public Axis(com.gallarel.Excel.Chart.Axis.enAxisType t, Chart.enChartType chartType) {
		this.AxisType = t;
		mAxisId = (int) (Math.random() * 100000000);
		mChatType = chartType;
	}

	public enum enAxisType {
		X1, X2, Y1, Y2
	}

	/**
	 * 该坐标轴的编号，构造时随机生成。
	 */
	private int mAxisId;

	public int getAxisId() {
		return mAxisId;
	}

	private String mName;

	public String getName() {
		return mName;
	}

	public void setName(String nm) {
		this.mName = nm;
	}

	/**
	 * Starts true, so no scaling bounds are written; either bound setter sets it to false.
	 */
	private boolean mIsAutoMinMax = true;

	public void setAutoMinMax(boolean isAuto) {
		mIsAutoMinMax = isAuto;
	}

	public double getMinValue() {
		return mMinValue;
	}

	public void setMinValue(double val) {
		mMinValue = val;
		// Setting only the minimum leaves the maximum at its Double.MAX_VALUE default, so Write()
		// emits just the min element.
		setAutoMinMax(false);
	}

	/**
	 * Double.MIN_VALUE is the smallest positive double, not the most negative one; these defaults
	 * mark a bound that was never set, and such a bound is left out of the output.
	 */
	private double mMinValue = Double.MIN_VALUE;

	public double getMaxValue() {
		return mMaxValue;
	}

	public void setMaxValue(double val) {
		mMaxValue = val;
		setAutoMinMax(false);
	}

	private double mMaxValue = Double.MAX_VALUE;

	/**
	 * 外部传进来的图表的类型
	 */
	private com.gallarel.Excel.Chart.Chart.enChartType mChatType;

	/**
	 * pare must be non-null because every branch reads its id. Within each branch, the element
	 * order follows the sequence that the chart schema fixes for catAx and valAx, so a new element
	 * must go at its schema position.
	 */
	public void Write(ExcelWriter writer, Axis pare) throws IOException {
		switch (this.AxisType) {

		case X1:
			// Scatter and bubble charts plot numbers on both axes, so their X1 is a value axis
			// with optional bounds at the bottom instead of a category axis.
			if (mChatType == Chart.enChartType.ScatterChart || mChatType == Chart.enChartType.BubbleChart) {
				writer.write("<c:valAx>");
				writer.write("<c:axId val=\"" + this.getAxisId() + "\"/>");
				writer.write("<c:scaling>");
				writer.write("<c:orientation val=\"minMax\"/>");
				if (!mIsAutoMinMax) {
					if (getMaxValue() != Double.MAX_VALUE && !Utility.IsNullOrEmpty(getMaxValue()))
						writer.write("<c:max val=\"" + getMaxValue() + "\"/>");
					if (getMinValue() != Double.MIN_VALUE && !Utility.IsNullOrEmpty(getMinValue()))
						writer.write("<c:min val=\"" + getMinValue() + "\"/>");
				}
				writer.write("</c:scaling>");
				writer.write("<c:axPos val=\"b\"/>");
				writer.write("<c:majorGridlines/>");

				writer.write("<c:tickLblPos val=\"nextTo\"/>");
				writer.write("<c:crossAx val=\"" + pare.getAxisId() + "\"/>");
				writer.write("<c:crosses val=\"autoZero\"/>");
				writer.write("<c:crossBetween val=\"between\"/>");
				writer.write("</c:valAx>");
				
			}

			else {

				writer.write("<c:catAx>");
				writer.write("<c:axId val=\"" + this.getAxisId() + "\"/>");
				writer.write("<c:scaling>");
				writer.write("<c:orientation val=\"minMax\"/>");
				writer.write("</c:scaling>");

				writer.write("<c:axPos val=\"b\"/>");
				// Only bar and radar-area charts get major gridlines on the category X axis.
				if (mChatType == Chart.enChartType.BarChart || mChatType == Chart.enChartType.RadarAreaChart) {
					writer.write("<c:majorGridlines/>");
				}
				writer.write("<c:tickLblPos val=\"nextTo\"/>");
				writer.write("<c:crossAx val=\"" + pare.getAxisId() + "\"/>");
				writer.write("<c:crosses val=\"autoZero\"/>");

				writer.write("<c:auto val=\"1\"/>");
				writer.write("<c:lblAlgn val=\"ctr\"/>");
				writer.write("<c:lblOffset val=\"100\"/>");
				writer.write("</c:catAx>");
			}

			break;
		// X2 is a secondary category axis that is written but hidden by delete=1, with no tick
		// labels and no crosses element.
		case X2:
			writer.write("<c:catAx>");
			writer.write("<c:axId val=\"" + this.getAxisId() + "\"/>");
			writer.write("<c:scaling>");
			writer.write("<c:orientation val=\"minMax\"/>");
			writer.write("</c:scaling>");
			writer.write("<c:delete val=\"1\"/>");
			writer.write("<c:axPos val=\"b\"/>");
			writer.write("<c:tickLblPos val=\"none\"/>");

			writer.write("<c:crossAx val=\"" + pare.getAxisId() + "\"/>");

			writer.write("<c:auto val=\"1\"/>");
			writer.write("<c:lblAlgn val=\"ctr\"/>");
			writer.write("<c:lblOffset val=\"100\"/>");
			writer.write("</c:catAx>");
			break;
		// Y1 is the primary value axis on the left; bar and radar-area charts also get crossing
		// major tick marks.
		case Y1:
			writer.write("<c:valAx>");
			writer.write("<c:axId val=\"" + this.getAxisId() + "\"/>");
			writer.write("<c:scaling>");
			writer.write("<c:orientation val=\"minMax\"/>");
			if (!mIsAutoMinMax) {
				if (getMaxValue() != Double.MAX_VALUE && !Utility.IsNullOrEmpty(getMaxValue()))
					writer.write("<c:max val=\"" + getMaxValue() + "\"/>");
				if (getMinValue() != Double.MIN_VALUE && !Utility.IsNullOrEmpty(getMinValue()))
					writer.write("<c:min val=\"" + getMinValue() + "\"/>");
			}
			writer.write("</c:scaling>");
			writer.write("<c:axPos val=\"l\"/>");
			writer.write("<c:majorGridlines/>");
			if (mChatType == Chart.enChartType.BarChart || mChatType == Chart.enChartType.RadarAreaChart) {
				writer.write("<c:majorTickMark val=\"cross\"/>");
			}
			writer.write("<c:tickLblPos val=\"nextTo\"/>");
			writer.write("<c:crossAx val=\"" + pare.getAxisId() + "\"/>");
			writer.write("<c:crosses val=\"autoZero\"/>");
			writer.write("<c:crossBetween val=\"between\"/>");
			writer.write("</c:valAx>");
			break;
		// Y2 sits on the right without gridlines and crosses its partner axis at its maximum
		// instead of at zero.
		case Y2:
			writer.write("<c:valAx>");
			writer.write("<c:axId val=\"" + this.getAxisId() + "\"/>");
			writer.write("<c:scaling>");
			writer.write("<c:orientation val=\"minMax\"/>");
			if (!mIsAutoMinMax) {
				if (getMaxValue() != Double.MAX_VALUE && !Utility.IsNullOrEmpty(getMaxValue()))
					writer.write("<c:max val=\"" + getMaxValue() + "\"/>");
				if (getMinValue() != Double.MIN_VALUE && !Utility.IsNullOrEmpty(getMinValue()))
					writer.write("<c:min val=\"" + getMinValue() + "\"/>");
			}
			writer.write("</c:scaling>");
			writer.write("<c:axPos val=\"r\"/>");
			writer.write("<c:tickLblPos val=\"nextTo\"/>");
			writer.write("<c:crossAx val=\"" + pare.getAxisId() + "\"/>");
			writer.write("<c:crosses val=\"max\"/>");
			writer.write("<c:crossBetween val=\"between\"/>");
			writer.write("</c:valAx>");
			break;
		}

	}
}
