/*
 * Stops an execution flow on purpose by logging the action caption and throwing a DataException
 * that carries the configured Message parameter, or a fixed fallback text when that parameter is
 * absent.
 */
package com.gallarel.execution.action;

import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.InvalidateParameterException;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;

public class ThrowExceptionAction extends Action {
	@Override
	public void Execute(Packet request, DataSet response) throws DataException, InvalidateParameterException {
		LogManager.WriteLog("ACTION EXECUTE : ThrowExceptionAction " + this.Caption);
		
		// ExecuteNext is never called, so no later step runs after this action.
		String message = this.getParamString("Message", "Parameter is empty![ThrowExceptonAction]");
		throw new DataException(message);
	}
}
