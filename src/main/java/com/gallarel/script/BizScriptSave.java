/*
 * Saves every script carried in the packet's parameters for the packet's report code, one
 * key/value pair per script, through BizScript.SaveScript with encrypt set, so each value is
 * decrypted before it is stored. The first failed save ends the loop, and scripts saved before it
 * stay on disk. Errors are recorded in mHasError and mErrorMessage instead of being thrown.
 */
package com.gallarel.script;

import com.gallarel.Data.BizBase;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.InvalidateParameterException;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.UserCancelException;
import com.gallarel.collection.KeyValueItem;

public class BizScriptSave extends BizBase {
	
    @Override
    public void Run(DataSet dsOut, Packet packet) throws DataException, InvalidateParameterException, UserCancelException {
    	
        try {

        	if(packet.Params != null && packet.Params.Count() > 0){
        		
        		int len = packet.Params.Count();
        		
        		KeyValueItem item;        		
        		
        		for(int i =0; i < len  ; i++){
        			
        			item = packet.Params.get(i);
        			
        			// The #CLASS_NAME# entry is skipped, so it is never saved as a script.
        			if("#CLASS_NAME#".equals(item.Key)){
        				continue;
        			}
        			
        			if(! BizScript.SaveScript(packet.ReportCode, item.Key, item.Value, true)){
        				throw new Exception("Save report fail " + item.Key);
        			}
        		}
        	}
        	
        } catch (Exception e) {

            mHasError = true;
            
            // Debug mode exposes the exception text; otherwise a generic message is returned.
            if (packet.IsDebugMode()) {
                mErrorMessage = "Save JScript Error " + e.getMessage();
            } else {
            	mErrorMessage = "An error occurred while processing in server.[Save JScript]";
            }           
            
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY, "BizScriptSave.Run", e);
        }
    }
    
    private boolean mHasError = false;
    private String mErrorMessage;

    @Override
    public boolean HasError() {
        return mHasError;
    }

    @Override
    public String getErrorMessage() {
        return mErrorMessage;
    }
    
}
