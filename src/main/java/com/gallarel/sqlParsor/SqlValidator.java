/*
 * Parses SQL text from the packet with the General SQL Parser and records each distinct base table
 * and referenced column in a RESULT table of the dataset. Run reads the SQL and a numeric database
 * type, builds the DEPTH, TABLE_NAME and COLUMN_NAME columns, then calls Validate. Validate parses
 * the SQL and walks each top-level statement through the recursive parseTableColumnList. A shared
 * key collection keeps repeated table and column pairs out of the rows. A parse failure is stored
 * in mErrorMessage and surfaces as a DataException from Run.
 */
package com.gallarel.sqlParsor;

import com.gallarel.Data.BizBase;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataRow;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.Packet;
import com.gallarel.collection.KeyValueCollection;

import gudusoft.gsqlparser.EDbVendor;
import gudusoft.gsqlparser.TCustomSqlStatement;
import gudusoft.gsqlparser.TGSqlParser;
import gudusoft.gsqlparser.nodes.TObjectNameList;
import gudusoft.gsqlparser.nodes.TTable;

public class SqlValidator extends BizBase{

	private String mErrorMessage;

	@Override
	public void Run(DataSet dataset, Packet packet) throws DataException {
		try {
			// Get sql parameter
			String sql = packet.getParam("#SQL#");
			String dbType = packet.getParam("#DB_TYPE#");
			// Vendor code 1 is used when #DB_TYPE# is absent or not an integer, since the parse
			// error is swallowed.
			int idbType = 1;
			if(dbType != null) {
				try {
					idbType = Integer.parseInt(dbType);
				} catch(Exception ex) {}
			}
			DataTable dtTable = dataset.CreateTable("RESULT");
			dtTable.AddColumn("DEPTH", true);
			dtTable.AddColumn("TABLE_NAME", false);
			dtTable.AddColumn("COLUMN_NAME", false);
			// Holds "TABLE;COLUMN" keys so each pair gets one row across all statements and
			// depths.
			KeyValueCollection uniqueList = new KeyValueCollection();
			if(Validate(sql, idbType, uniqueList, dtTable)==false) {
				// This exception is caught just below and rewrapped as "SqlValidator Run Error"
				// with it as the cause.
				throw new DataException("Error !!" + mErrorMessage);
			}
			uniqueList.Clear();
			uniqueList = null;
		} catch(Exception ex) {
			throw new DataException("SqlValidator Run Error", ex);
		}
	}

	public Boolean Validate(String sql,int dbType, KeyValueCollection result, DataTable dtList) {
		TGSqlParser sqlParsor = null; 
		try {
			EDbVendor vender = ParsorHelper.getDataBaseVender(dbType);
			//--Create parsor 
			sqlParsor = new TGSqlParser(vender);
			sqlParsor.sqltext = sql;
			
			//--Parse
			int ret = sqlParsor.parse();
			// A return of 0 means success; any other value leaves the parser's error text for Run
			// to report.
			if(ret==0) {
				for(int i=0;i<sqlParsor.sqlstatements.size();i++) {
					TCustomSqlStatement sqlTree = sqlParsor.sqlstatements.get(i);
					parseTableColumnList(sqlTree, result, dtList, 0);			
				}
				return true;
				
			} else {
				mErrorMessage = sqlParsor.getErrormessage();
				return false;
			}
		} catch(Exception ex) {
			mErrorMessage = ex.getMessage();
			return false;
		} finally {
			sqlParsor = null;
		}
	}
	private void parseTableColumnList(TCustomSqlStatement stmt, KeyValueCollection result, DataTable dtList, int depth) {
		for(int i=0;i<stmt.tables.size();i++) {
			TTable table = stmt.tables.getTable(i);
			if(table.isBaseTable()==false) continue;
			//--제외 항목 -> deleted, inserted
			if(stmt.dbvendor==EDbVendor.dbvmssql) {
				if(stmt.tables.getTable(i).getFullName().equalsIgnoreCase("deleted") || 
						stmt.tables.getTable(i).getFullName().equalsIgnoreCase("inserted")) continue;
			}
			//--Get table name
			String tableName = table.getFullName();
			if(tableName==null) tableName = "";
			tableName = tableName.trim().toUpperCase();
			TObjectNameList columnList = table.getObjectNameReferences();
			// One leading and one trailing quote are removed after upper-casing, so "\"emp\""
			// becomes EMP.
			if(tableName.startsWith("\"")) tableName = tableName.substring(1);
			if(tableName.endsWith("\"")) tableName = tableName.substring(0, tableName.length()-1);
			//-- Get table's column name
			for(int j=0;j<columnList.size();j++) {
				String columnName = columnList.getObjectName(j).getColumnNameOnly();
				// A null column name still yields a row, keyed like "EMP;".
				if(columnName==null) columnName = "";
				else {
					columnName = columnName.trim().toUpperCase();
					if(columnName.startsWith("\"")) columnName = columnName.substring(1);
					if(columnName.endsWith("\"")) columnName = columnName.substring(0, columnName.length()-1);
				}
				String key = tableName + ";" + columnName;
				if(result.ContainsKey(key)==false) {
					result.Add(key);
					DataRow drRow = dtList.AppendRow();
					drRow.setData("DEPTH", depth);
					drRow.setData("TABLE_NAME", tableName);
					drRow.setData("COLUMN_NAME", columnName);
				}
			}
		}
		// Nested statements are visited with depth plus one, so top-level rows carry DEPTH 0.
		for(int i=0;i<stmt.getStatements().size();i++) {
			parseTableColumnList(stmt.getStatements().get(i) , result, dtList, depth + 1);
		}
	}
	@Override
	public boolean HasError() {
		// Always reports no error; failures reach callers only as Run's exception.
		return false;
	}

	@Override
	public String getErrorMessage() {
		return "";
	}
}
