/*
 * Gives scripts a synchronized wrapper over a chart series DataLabel. The show flags and the
 * position are written straight into the label, custom label texts are appended to its TextList,
 * and style changes go through a separate style wrapper.
 */
package com.gallarel.script.excel;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Chart.series.DataLabel;

import java.util.Vector;

/**
 * 系列数据标签
 * 
 *
 */
public class ScriptSeriesDataLabel {
	
	//系列数据标签实例
	private DataLabel _dataLabel;

	public ScriptSeriesDataLabel(DataLabel dl) {
		this._dataLabel = dl;
	}
	
	/**
	 * 是否显示值
	 * @param isShow
	 */
	public synchronized void showValue(boolean isShow) {
		_dataLabel.ShowValue = isShow;
	}
	
	/**
	 * 是否显示类别项
	 * @param isShow
	 */
	public synchronized void showCategoryName(boolean isShow) {
		_dataLabel.ShowCategoryName = isShow;
	}
	
	/**
	 * 是否显示系列项
	 * @param isShow
	 */
	public synchronized void showSeriesName(boolean isShow) {
		_dataLabel.ShowSeriesName = isShow;
	}
	
	/**
	 * 设置标签的显示位置
	 * @param pos 标签的显示位置
	 */
	public synchronized void setPosition(int pos) {
		_dataLabel.setPositionType(pos);
	}
	
	/**
	 * 添加一个自定义标签项
	 * @param value 标签值
	 */
	public synchronized void addText(String value) {
		// TextList is created on first use, so later calls append to the same list.
		if(_dataLabel.TextList == null) {
			_dataLabel.TextList = new Vector<String>();
		}
		_dataLabel.TextList.add(value);
	}
	
	/**
	 * 添加一系列自定义标签项
	 * @param values 标签值数组
	 */
	public synchronized void addTextArray(Object[] values) {
		if(_dataLabel.TextList == null) {
			_dataLabel.TextList = new Vector<String>();
		}
		// Each element becomes a string through Utility.ConvertToString, with "" as the fallback,
		// and is appended after any existing texts. A null array throws NullPointerException.
		for(int i=0; i<values.length; i++) {
			_dataLabel.TextList.add(Utility.ConvertToString(values[i],""));
		}
	}
	
	/**
	 * 获取数据标签样式
	 * @return 数据标签样式
	 */
	public synchronized ScriptSeriesDataLabelStyle getStyle() {
		// A new wrapper is built on each call around the style that the label returns.
		return new ScriptSeriesDataLabelStyle(_dataLabel.getStyle());
	}
}
