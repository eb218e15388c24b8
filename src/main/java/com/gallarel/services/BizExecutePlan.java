/*
 * Runs the execute plan carried by a packet and records failure and message for callers to read
 * through HasError and getErrorMessage after Run. Version 1 plans run their ExecuteList, version 2
 * their Actions; any other version runs nothing and reports no error.
 */
package com.gallarel.services;

import com.gallarel.Data.BizBase;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.Packet;
import com.gallarel.Data.UserCancelException;
import com.gallarel.Data.Utility;
import com.gallarel.execution.ExecutePlan;

public class BizExecutePlan extends BizBase {
	private boolean mHasError;
	private String mErrorMessage;
	@Override
	public void Run(DataSet dataset, Packet packet) throws DataException,UserCancelException  {
		try {

			mHasError = false;
	        mErrorMessage = null;
	        
			ExecutePlan plan = packet.getExecutePlan();

			if (plan == null) {
				mHasError = true;
				mErrorMessage = "BizExecutePlan:: Not found plan.[BizExecutePlan]";
				return;
			}

			if (plan.Version == 1) {
				if (plan.ExecuteList == null) {
					mHasError = true;
					mErrorMessage = "BizExecutePlan:: Not found plan.[ExecuteList]";
					return;
				}

				mErrorMessage = plan.Execute(packet, dataset);
			} else if (plan.Version == 2) {
				if (plan.Actions == null) {
					mHasError = true;
					mErrorMessage = "BizExecutePlan:: Not found plan.[Actions]";
					return;
				}
				
				mErrorMessage = plan.ExecuteAction(packet, dataset);
			}
			
			// Any non-empty message returned by the plan marks the run as failed.
			if(!Utility.IsNullOrEmpty(getErrorMessage())) {
				mHasError = true;
			}
		}
		 catch(UserCancelException e) {
				throw e;
			}
		catch(DataException e) {
			throw e;
		}
		catch (Exception e) {
			// Other exceptions become the error message; cancellation and data errors are rethrown
			// above without setting it.
			mHasError = true;
	        mErrorMessage = e.getMessage();
		}
		finally {
			if (mHasError) {
				// Outside debug mode the detailed message is replaced with a generic one.
				if (!packet.IsDebugMode()) {
					mErrorMessage = "An error occurred while processing in server.[BizExecutePlan]";
				}
			}
		}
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
