/*
 * Runs the DML held by the packet's DataSet against the given dataset and records the outcome in
 * instance fields instead of throwing. User cancellation is the exception: it is recorded and then
 * rethrown.
 */
package com.gallarel.Data;

public class BizExecuteDML extends BizBase{
	
	private boolean mHasError;
	private String  mErrorMessage;
	
	public void Run(DataSet dataset, Packet packet)throws DataException, InvalidateParameterException, UserCancelException {
		DataSet in_ds = null;
		try {
			// Reset here so one instance can be reused; the error state reflects only the latest
			// Run.
			mHasError = false;
			mErrorMessage = null;
			
			in_ds = packet.getDataSet();
			String errormsg = in_ds.ExecuteDML(packet, dataset);
			// Any non-empty result counts as an error, and so does a null one.
			if(!"".equals(errormsg)){
				mHasError = true;
				if(packet.IsDebugMode()){
					mErrorMessage = "BizExecuteDML"+errormsg;
				}else{
					mErrorMessage = "An error occurred while processing in server.";
				}
			}
		}catch(UserCancelException uce){
			mHasError = true;
			mErrorMessage = uce.getMessage();
			throw uce;
		}catch(Exception e){
			mHasError = true;
			if(packet.IsDebugMode()){
				mErrorMessage = "BizExecuteDML"+e.getMessage();
			}else{
				mErrorMessage = "An error occurred while processing in server.";
			}
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY, "BizExecuteDML", e);
		}finally{
			in_ds = null;
		}
		
	}
	public boolean HasError() {
		return mHasError;
	}
	public String getErrorMessage() {
		return mErrorMessage;
	}
}
