/*
 * Lets scripts fill a chart Series by editing its public lists and calling its setters, each under
 * the wrapper's lock. Each add method creates its target list on first use, and each Clear method
 * replaces a list with a new empty Vector instead of emptying the old one. Numbers go to ValueList
 * or to the X, Y or Z list picked by a selector, while string values go to LabelValueList.
 * Depending on the overload, colors may lose a leading # or their quotes before they are stored.
 */
package com.gallarel.script.excel;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Chart.Series;

import java.util.Vector;

public class ScriptSeries {

	private Series _series;

	public ScriptSeries(Series ser) {
		_series = ser;
	}

	public Series getSeries() {
		return _series;
	}

	public synchronized int getChartType() {
		return _series.ChartType.ordinal();
	}

	public synchronized void setUseSecondaryAsix(boolean value) {
		_series.setUseSecondaryAsix(value);
	}

	public synchronized boolean getUseSecondaryAsix() {
		return _series.getUseSecondaryAsix();
	}

	public synchronized void setLabelRange(String range) {
		_series.setLabelRange(range);
	}

	public synchronized void setLabelText(String text) {
		_series.setLabelText(text);
	}

	public synchronized String getLabelText() {
		return _series.getLabelText();
	}

	public synchronized void setCategoryRange(String range) {
		_series.setCategoryRange(range);
	}

	/**
	 * Because the list is replaced rather than emptied, any list object already obtained elsewhere
	 * keeps its old items.
	 */
	public synchronized void ClearCategory() {
		_series.CategoryList = new Vector<String>();

	}

	public synchronized void addCategory(String category) {
		if (_series.CategoryList == null)
			_series.CategoryList = new Vector<String>();
		_series.CategoryList.add(category);

	}

	/**
	 * Each element is joined with an empty string, so 5 becomes "5" and a null element becomes
	 * "null".
	 */
	public synchronized void addCategoryArray(Object[] categoryList) {
		if (_series.CategoryList == null)
			_series.CategoryList = new Vector<String>();
		String TmpStr;
		for (int i = 0; i < categoryList.length; i++) {
			TmpStr = categoryList[i] + "";
			_series.CategoryList.add(TmpStr);
		}

	}

	/**
	 * Adds one category and one value, so lists filled only through this method stay aligned by
	 * index.
	 */
	public synchronized void addCategoryValue(String category, double value) {
		addCategory(category);
		addValue(value);
	}

	public synchronized void setValueRange(String range) {
		_series.setValueRange(range);
	}

	public synchronized void ClearValues() {
		_series.ValueList = new Vector<Double>();
	}

	public synchronized void addValue(double value) {
		if (_series.ValueList == null)
			_series.ValueList = new Vector<Double>();
		_series.ValueList.add(value);

	}

	/**
	 * A string value goes to LabelValueList, not ValueList, so addValue("3") does not add a
	 * numeric point.
	 */
	public synchronized void addValue(String value) {
		if (_series.LabelValueList == null)
			_series.LabelValueList = new Vector<String>();
		_series.LabelValueList.add(value);

	}

	/**
	 * Only an exact uppercase X, Y or Z selects a list; "x" or any other string adds nothing and
	 * raises no error, while a null selector throws NullPointerException.
	 */
	public synchronized void addValue(double value, String isXYZ) {
		if (isXYZ.equals("X")) {
			if (_series.XValueList == null)
				_series.XValueList = new Vector<Double>();
			_series.XValueList.add(value);
		} else if (isXYZ.equals("Y")) {
			if (_series.YValueList == null)
				_series.YValueList = new Vector<Double>();
			_series.YValueList.add(value);
		} else if (isXYZ.equals("Z")) {
			if (_series.ZValueList == null)
				_series.ZValueList = new Vector<Double>();
			_series.ZValueList.add(value);
		}

	}

	/**
	 * Selectors 0, 1 and 2 pick X, Y and Z; any other number adds nothing, unlike addValueArray,
	 * which sends such selectors to ValueList.
	 */
	public synchronized void addValue(double value, int isXYZ) {
		if (isXYZ == 0) {
			if (_series.XValueList == null)
				_series.XValueList = new Vector<Double>();
			_series.XValueList.add(value);
		} else if (isXYZ == 1) {
			if (_series.YValueList == null)
				_series.YValueList = new Vector<Double>();
			_series.YValueList.add(value);
		} else if (isXYZ == 2) {
			if (_series.ZValueList == null)
				_series.ZValueList = new Vector<Double>();
			_series.ZValueList.add(value);
		}
	}

	/**
	 * Each element is converted with Utility.ConvertToDouble, with 0 as the second argument, and
	 * then appended.
	 */
	public synchronized void addValueArray(Object[] values) {
		if (_series.ValueList == null)
			_series.ValueList = new Vector<Double>();
		double TmpVal;
		for (int i = 0; i < values.length; i++) {
			TmpVal = Utility.ConvertToDouble(values[i], 0);
			_series.ValueList.add(TmpVal);
		}
	}

	/**
	 * Selectors 0, 1 and 2 fill X, Y and Z; any other number, such as 3 or -1, falls through to
	 * ValueList.
	 */
	public synchronized void addValueArray(Object[] values, int isXYZ) {
		double TmpVal = 0;
		if (isXYZ == 0) {
			if (_series.XValueList == null)
				_series.XValueList = new Vector<Double>();
			for (int i = 0; i < values.length; i++) {
				TmpVal = Utility.ConvertToDouble(values[i], 0);
				_series.XValueList.add(TmpVal);
			}
		} else if (isXYZ == 1) {
			if (_series.YValueList == null)
				_series.YValueList = new Vector<Double>();
			for (int i = 0; i < values.length; i++) {
				TmpVal = Utility.ConvertToDouble(values[i], 0);
				_series.YValueList.add(TmpVal);
			}
		} else if (isXYZ == 2) {
			if (_series.ZValueList == null)
				_series.ZValueList = new Vector<Double>();
			for (int i = 0; i < values.length; i++) {
				TmpVal = Utility.ConvertToDouble(values[i], 0);
				_series.ZValueList.add(TmpVal);
			}
		} else {
			if (_series.ValueList == null)
				_series.ValueList = new Vector<Double>();
			for (int i = 0; i < values.length; i++) {
				TmpVal = Utility.ConvertToDouble(values[i], 0);
				_series.ValueList.add(TmpVal);
			}
		}
	}

	public synchronized void setFillColor(String color) {
		_series.setFillColor(color);
	}

	public synchronized void setOpacity(double op) {
		_series.setOpacity(op);
	}

	public synchronized void setLineColor(String color) {
		_series.setLineColor(color);
	}

	public synchronized void setLineWidth(int w) {
		_series.setLineWidth(w);
	}

	/**
	 * Removes every double quote and every # anywhere in the text, so the quoted text "#FF0000"
	 * becomes FF0000 and A#B becomes AB.
	 */
	public synchronized void addFillColors(String col) {
		if (_series.FillColors == null)
			_series.FillColors = new Vector<String>();
		String TempColor = col;
		TempColor = TempColor.replaceAll("\"", "");
		TempColor = TempColor.replace("#", "");
		_series.FillColors.add(TempColor);

	}

	/**
	 * Unlike the single-color form, this removes only one leading # and keeps quotes: #FF0000
	 * becomes FF0000, and ##A becomes #A.
	 */
	public synchronized void addFillColors(Object[] cols) {
		if (_series.FillColors == null)
			_series.FillColors = new Vector<String>();
		String TempColor;
		for (int i = 0; i < cols.length; i++) {
			TempColor = cols[i] + "";
			if (TempColor.startsWith("#"))
				TempColor = TempColor.substring(1);
			_series.FillColors.add(TempColor);
		}
	}

	/**
	 * Stores the color exactly as given; only the array form strips a leading #.
	 */
	public synchronized void addLineColors(String col) {
		if (_series.LineColors == null)
			_series.LineColors = new Vector<String>();
		_series.LineColors.add(col);

	}

	public synchronized void addLineColors(Object[] cols) {
		if (_series.LineColors == null)
			_series.LineColors = new Vector<String>();
		String TempColor;
		for (int i = 0; i < cols.length; i++) {
			TempColor = cols[i] + "";
			if (TempColor.startsWith("#"))
				TempColor = TempColor.substring(1);
			_series.LineColors.add(TempColor);
		}
	}

	public synchronized void setExplosion(int size) {
		_series.setExplosion(size);
	}

	public synchronized void setFirstSliceAng(int ang) {
		_series.setFirstSliceAng(ang);
	}

	public synchronized void setHoleSize(int size) {
		_series.setHoleSize(size);
	}

	public synchronized void setMarkerType(int type) {
		_series.setMarkerType(type);
	}

	public synchronized void setMarkerType(String typeStr) {
		_series.setMarkerType(typeStr);
	}

	public synchronized void setMarkerSize(int size) {
		_series.setMarkerSize(size);
	}

	public synchronized void setMarkerColor(String color) {
		_series.setMarkerColor(color);
	}

	public synchronized void setLineDashType(String type) {
		_series.setLineDashType(type);
	}

	public synchronized void setLineDashType(int type) {
		_series.setLineDashType(type);
	}

	/**
	 * Returns a new wrapper around the series' data label on each call.
	 */
	public synchronized ScriptSeriesDataLabel getDataLabel() {
		return new ScriptSeriesDataLabel(_series.getDataLabel());
	}

	public synchronized void setFormat(String fmt) {
		_series.setFormat(fmt);
	}

	public synchronized void setXFormat(String fmt) {
		_series.setXFormat(fmt);
	}

	public synchronized void setYFormat(String fmt) {
		_series.setYFormat(fmt);
	}

	public synchronized void setZFormat(String fmt) {
		_series.setZFormat(fmt);
	}

}
