/*
 * A business handler whose Run does nothing; the error fields are never assigned, so HasError
 * returns false and getErrorMessage returns null.
 */
package com.gallarel.export.studio;

import com.gallarel.Data.BizBase;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.Packet;

public class PPTFileExporter extends BizBase{
	
	private boolean mHasError;
	private String mErrorMessage;
	
	@Override
	public void Run(DataSet response, Packet request) throws DataException {
		
	}
	
	@Override
	public boolean HasError() {
		return mHasError;
	}
	@Override
	public String getErrorMessage() {
		return mErrorMessage;
	}
}
