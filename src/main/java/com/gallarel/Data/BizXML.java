/*
 * Loads one or more query results into the caller's DataSet. For each comma-separated name in
 * TABLE_NAMES it reads SQL from the XML_NAME query file, executes it, and stores the rows as a
 * table of that name. Failures surface only as exceptions, so HasError and getErrorMessage always
 * report no error.
 */
package com.gallarel.Data;

import com.gallarel.common.jco.Generator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class BizXML extends BizBase{	
	@Override
	public void Run(DataSet dataset, Packet packet) throws DataException, InvalidateParameterException, UserCancelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try{
			String conn_code = packet.getParam("DBMS");
			if(conn_code == null || "".equals(conn_code)){
				throw new InvalidateParameterException("Parameter [DBMS] is null");
			}
			
			Generator gen = new Generator();
			// The MTXRPTY code selects the default connection; any other code is resolved together
			// with the caller's user code.
			if("MTXRPTY".equals(conn_code)){
				conn = gen.getConnectionDefault();
			}else{
				conn = gen.getConnection(conn_code, packet.UserCode);
			}		
			
			String xml_name = packet.getParam("XML_NAME");
			String tableNames = packet.getParam("TABLE_NAMES");	
			if(xml_name == null || "".equals(xml_name)){
				throw new InvalidateParameterException("Parameter [XML_NAME] is null");
			}
			if(tableNames == null || "".equals(tableNames)){
				throw new InvalidateParameterException("Parameter [TABLE_NAMES] is null");
			}
			
			String[] keys = tableNames.split(",");
			for(int i = 0; i < keys.length; i++){				
				// Names are trimmed and empty entries are skipped, so "A, ,B" loads tables A and
				// B.
				String key = keys[i].trim();
				if("".equals(key)) continue;
				
				String sql = QueryReader.ReadFromXmlFile(xml_name, key);
				stmt = conn.prepareStatement(sql);
				
				ResultSet result = stmt.executeQuery();
				DataTable table = dataset.CreateTable(key, result);
				table.FetchRows();
				result.close();
				result = null;
			}
		}catch(InvalidateParameterException ipe){
			throw ipe;
		}catch(UserCancelException uce){
			throw uce;
		}catch(Exception e){
			throw new DataException("BizXML Run Error", e);
		}finally{
			try{
				if(stmt != null){
					stmt.close();
				}
				stmt = null;
				if(conn != null){
					conn.close();
				}
				conn = null;
			}catch(Exception d_e){ }
		}
	}


	public boolean HasError() {
		return false;
	}

	public String getErrorMessage() {
		return "";
	}	
}
