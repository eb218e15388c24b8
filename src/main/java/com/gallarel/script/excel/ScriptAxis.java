/*
 * Wraps a chart Axis for scripts and passes each setting straight to it under the wrapper's lock.
 * The constructor re-applies the axis's current name through setAxisName.
 */
package com.gallarel.script.excel;

import com.gallarel.Excel.Chart.Axis;

public class ScriptAxis {

	private Axis _axis;

	public ScriptAxis(Axis ax) {
		_axis = ax;
		setAxisName(getAxis().getName());
	}

	public Axis getAxis() {
		return _axis;
	}

	public synchronized void setAxisName(String name) {
		_axis.setName(name);
	}

	public synchronized void setAutoMinMax(boolean isAuto) {
		_axis.setAutoMinMax(isAuto);
	}

	public synchronized void setMinValue(double min) {
		_axis.setMinValue(min);
	}

	public synchronized void setMaxValue(double max) {
		_axis.setMaxValue(max);
	}

}
