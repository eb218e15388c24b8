package com.gallarel.script.excel;

import com.gallarel.Excel.Chart.series.DataLabel;

/**
 * 系列数据标签样式
 * 
 *
 */
public class ScriptSeriesDataLabelStyle {
	
	//系列数据标签样式实例
	private DataLabel.DataLabelStyle _dataLabelStyle;

	/**
	 * Holds the label's style object directly, so changes made here show up on the owning data
	 * label.
	 */
	public ScriptSeriesDataLabelStyle(DataLabel.DataLabelStyle dls) {
		this._dataLabelStyle = dls;
	}
	
	/**
	 * 设置背景色
	 * @param col 颜色值
	 */
	public synchronized void setBackgroundColor(String col) {
		_dataLabelStyle.setBackgroundColor(col);
	}
	
	/**
	 * 设置透明度
	 * @param op 透明度：0-1
	 */
	public synchronized void setOpacity(double op) {
		// The range 0-1 is documented but not checked here; the value is passed on unchanged.
		_dataLabelStyle.setOpacity(op);
	}
	
	/**
	 * 设置边框宽度
	 * @param w 边框宽度
	 */
	public synchronized void setBorderWidth(int w) {
		_dataLabelStyle.setBorderWidth(w);
	}
	
	/**
	 * 设置边框颜色
	 * @param col 颜色值
	 */
	public synchronized void setBorderColor(String col) {
		_dataLabelStyle.setBorderColor(col);
	}
	
	/**
	 * 设置字体颜色
	 * @param col 颜色值
	 */
	public synchronized void setFontColor(String col) {
		_dataLabelStyle.setFontColor(col);
	}
	
	/**
	 * 设置字体大小
	 * @param size 字体大小
	 */
	public synchronized void setFontSize(int size) {
		_dataLabelStyle.setFontSize(size);
	}
	
	/**
	 * 设置是否是斜体
	 * @param isItalic 是否斜体
	 */
	public synchronized void setItalic(boolean isItalic) {
		_dataLabelStyle.setIsItalic(isItalic);
	}
	
	/**
	 * 设置是否是粗体
	 * @param isBold 是否粗体
	 */
	public synchronized void setBold(boolean isBold) {
		_dataLabelStyle.setIsBold(isBold);
	}
	
	/**
	 * 设置字体
	 * @param ff 字体
	 */
	public synchronized void setFontFamily(String ff) {
		// The wrapped method name is spelled setFontFamliy and must be called with that exact
		// spelling.
		_dataLabelStyle.setFontFamliy(ff);
	}
}
