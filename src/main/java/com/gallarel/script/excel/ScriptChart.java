/*
 * Wraps a Chart for scripts and hands out new wrappers for its series, axes and legend. Integer
 * arguments from scripts select enum constants by their position in values(), so the numbers
 * follow declaration order.
 */
package com.gallarel.script.excel;

import com.gallarel.Excel.Chart.Axis;
import com.gallarel.Excel.Chart.Chart;

public class ScriptChart {

	private Chart mChart;
	private int mType;

	public ScriptChart(Chart chart) {
		mChart = chart;
	}

	public ScriptChart(Chart chart, int type) {
		mChart = chart;
		mType = type;
	}

	public Chart getChart() {
		return mChart;
	}

	/**
	 * Reports the enum ordinal, which is the same position numbering that CreateSeries(int) uses
	 * for types outside 21 to 23.
	 */
	public synchronized int getChartType() {
		return mChart.ChartType.ordinal();
	}

	public synchronized ScriptSeries CreateSeries() {
		return new ScriptSeries(mChart.CreateSeries());
	}

	public synchronized int getSeriesCount() {
		return mChart.Series.size();
	}

	/**
	 * Each call wraps the series in a new ScriptSeries, and that class's synchronized methods lock
	 * on the wrapper, so two wrappers of the same series hold separate locks.
	 */
	public synchronized ScriptSeries getSeries(int idx) {
		return new ScriptSeries(mChart.Series.get(idx));
	}

	/**
	 * Types 21–23 all map to RadarChart (chart type ordinal 21). Types 21 and 22 use group
	 * RadarMarker (ordinal 3), and type 23 uses RadarFilled (ordinal 4). Any other type indexes
	 * the enum directly and throws when out of range.
	 */
	public synchronized ScriptSeries CreateSeries(int type) {
		Chart.enChartType[] chartTypes = Chart.enChartType.values();
		if (type == 21 || type == 22 || type == 23) {
			if (type == 21) {
				return new ScriptSeries(mChart.CreateSeries(Chart.enChartType.RadarChart,
						Chart.enChartGroupType.RadarMarker));
			} else if (type == 22) {
				return new ScriptSeries(mChart.CreateSeries(Chart.enChartType.RadarChart,
						Chart.enChartGroupType.RadarMarker));
			} else {
				return new ScriptSeries(mChart.CreateSeries(Chart.enChartType.RadarChart,
						Chart.enChartGroupType.RadarFilled));
			}
		} else {
			return new ScriptSeries(mChart.CreateSeries(chartTypes[type]));
		}
	}

	/**
	 * The type is a position in Axis.enAxisType.values(); a negative or too large number throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public synchronized ScriptAxis CreateAxis(int type) {
		Axis.enAxisType[] atype = Axis.enAxisType.values();
		return new ScriptAxis(mChart.getAxis(atype[type]));
	}

	public synchronized ScriptLegend CreateLegend() {
		return new ScriptLegend(mChart.getLegend());
	}
}
