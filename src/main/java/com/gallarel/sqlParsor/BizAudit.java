/*
 * Business entry point that reads the audit parameters from the request packet and runs Audit with
 * the configured DBMS kind. It returns Audit's log table in the dataset and wraps any failure in a
 * DataException.
 */
package com.gallarel.sqlParsor;

import com.gallarel.Data.BizBase;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.Packet;
import com.gallarel.common.XMatrix;

public class BizAudit extends BizBase {

	@Override
	public void Run(DataSet dataset, Packet packet) throws DataException {
	    try {
	        new XMatrix();
	        Audit audit                     = new Audit();
	        // Only the exact value "Y" turns logging on; otherwise the returned log table has no
	        // rows.
	        audit.LogWrite                  = "Y".equals(packet.getParam("WriteLog"));
	        // The sequence that Run returns, or -1, is not passed back to the caller.
	        audit.Run(XMatrix.DBMS_DBKIND, packet.getParam("dtFrom"), packet.getParam("dtTo"), packet.UserCode, packet.getParam("AuditDesc"));
	        
	        // write Audit Log
	        dataset.AddTable(audit.getLogTable());
	        
	        audit                           = null          ;
	    }catch(Exception e) {
	    	throw new DataException("BizAudit Run Error",e);
	    }
	}

	@Override
	public boolean HasError() {
		return false;
	}

	@Override
	public String getErrorMessage() {
		return "";
	}
}
