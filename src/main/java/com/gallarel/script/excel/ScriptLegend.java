package com.gallarel.script.excel;

import com.gallarel.Excel.Chart.Legend;

/**
 * Script wrapper over a chart Legend.
 */
public class ScriptLegend {

	private Legend _legend;

	public ScriptLegend(Legend leg) {
		_legend = leg;
	}

	public Legend getLegend() {
		return _legend;
	}

	/**
	 * 범례를 Draw 할 것인지를 설정한다.
	 */
	public synchronized void setLegendEnabled(boolean enable) {
		_legend.setLegendEnabled(enable);
	}

	/**
	 * 범례 OverLay 값을 설정한다.
	 */
	public synchronized void setLegendOverLay(int over) {
		_legend.setLegendOverLay(over);
	}

	/**
	 * 범례 OverLay 여부를 설정한다. (true 이면 1, false 이면 0)
	 */
	public synchronized void setLegendOverLay(boolean over) {
		int ol = 0;
		if (over)
			ol = 1;
		_legend.setLegendOverLay(ol);
	}

	/**
	 * 범례 위치 설정
	 */
	public synchronized void setLegendPosition(int p) {
		Legend.enLegendPosition[] ls = Legend.enLegendPosition.values();
		// p is an enLegendPosition ordinal. An out-of-range value throws
		// ArrayIndexOutOfBoundsException.
		_legend.Position = ls[p];
	}
}
