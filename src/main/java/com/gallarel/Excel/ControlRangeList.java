/*
 * A Vector of ControlRange entries whose Dispose disposes each entry and then empties the list.
 */
package com.gallarel.Excel;

import com.gallarel.Data.LogManager;
import com.gallarel.script.IDisposable;

import java.util.Vector;

public class ControlRangeList extends Vector<ControlRange> implements IDisposable
{
	
	private static final long serialVersionUID = 8240507288415046538L;

	@Override
	public void Dispose() {
		LogManager.Debug("ControlRangeList.Dispose()");
		for(ControlRange ctl: this){
			ctl.Dispose();
		}
		this.clear();
	}
}
