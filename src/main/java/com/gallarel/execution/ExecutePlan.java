/*
 * Loads a named plan of database steps from XML or JSON and runs it against the connections held
 * by a request Packet. Version 1 plans fill ExecuteList with Execute steps. Execute runs those
 * steps in order: raw SQL or procedures go through executeQuery, and a grid DataTable goes through
 * the default, batch, merge or mixed DML paths. Version 2 plans fill Actions with objects built by
 * ActionFactory, and ExecuteAction starts them from the first one. Both entry points commit the
 * request's connection group when they succeed, and roll back and close it when they fail.
 * Deserialize must run first, because the run methods read only the list it fills.
 */
package com.gallarel.execution;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.gallarel.Data.DMLType;
import com.gallarel.Data.DataBaseConnection;
import com.gallarel.Data.DataBaseConnectionGroup;
import com.gallarel.Data.DataColumn;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataRow;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.DataType;
import com.gallarel.Data.InvalidateParameterException;
import com.gallarel.Data.KeyType;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.QueryGenerator;
import com.gallarel.Data.SQLHelper;
import com.gallarel.Data.SaveMode;
import com.gallarel.Data.UserCancelException;
import com.gallarel.Data.Utility;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.collection.KeyValueItem;
import com.gallarel.common.Crypt;
import com.gallarel.common.jco.Generator;
import com.gallarel.execution.action.Action;
import com.gallarel.execution.action.ActionFactory;
import com.gallarel.script.ScriptDataTable;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class ExecutePlan.
 *
 */
public class ExecutePlan {
	
	/**
	 * Instantiates a new execute plan.
	 */
	public ExecutePlan() {}
	
	/**
	 * Instantiates a new execute plan.
	 *
	 * @param name the name
	 */
	public ExecutePlan(String name) {
		this.Name = name;
	}
	
	/** The name. */
	public String Name;

	/**
	 * enQueryType.
	 *
	 */
	public int QueryType = enQueryType.DEFAULT;
	
	/** The version. */
	public int Version = 1;
	
	/** The execute list. */
	public ArrayList<Execute> ExecuteList;	
	
	/** The actions. */
	public ArrayList<Action> Actions;
	
	
	/**
	 * Deserialize.
	 *
	 * @param node the node
	 */
	public void Deserialize(Node node) {
		// The cast requires an element node. Version decides which list is built: 1 builds
		// ExecuteList, 2 builds Actions, and any other value builds neither. A plan with neither
		// list makes Execute return its empty-list message and makes ExecuteAction return "".
		Element ele = (Element)node;		
		this.Name = ele.getAttribute("Name");
		this.QueryType = Utility.ToInteger(ele.getAttribute("QueryType"), enQueryType.DEFAULT);
		this.Version = Utility.ToInteger(ele.getAttribute("Version"), 1);
		if(this.Version == 1) {
			// The list is created even when there are no children. An empty version 1 plan
			// therefore reaches Execute's loop with zero steps and still commits the connection
			// group.
			ExecuteList = new ArrayList<Execute> ();
			if(node.hasChildNodes()) {
				NodeList nodes = node.getChildNodes();
				if(nodes == null)
					return;
				int len = nodes.getLength();
				Execute exe = null;			
				for(int i=0;i<len;i++) {
					Node cNode = nodes.item(i);
					// Only direct children named Execute are read. Text nodes and other elements
					// are skipped. Each step receives the plan's QueryType so it can read its SQL
					// fields in that mode.
					if("Execute".equals(cNode.getNodeName())) {
						exe = new Execute();
						exe.Deserialize(cNode, this.QueryType);
						ExecuteList.add(exe);
					}
				}
			}
		}
		else if(this.Version == 2) {
			Actions = new ArrayList<Action>();
			if(node.hasChildNodes()) {
				NodeList nodes = node.getChildNodes();
				if(nodes == null)
					return;
				
				int len = nodes.getLength();
				Action action = null;
				String name;
				for(int i=0;i<len;i++) {
					Node cNode = nodes.item(i);
					// The Name attribute picks the action class through ActionFactory. When the
					// factory returns null the child is dropped without any error, so Actions
					// keeps document order but holds only recognised actions.
					if("Action".equals(cNode.getNodeName())) {
						ele = (Element)cNode;
						name = ele.getAttribute("Name");
						action = ActionFactory.getAction(name);
						if(action != null) {
							action.Deserialize(cNode, this.QueryType);
							Actions.add(action);
						}
					}
				}
			}
			
		}
	}
	
	
	/**
	 * Deserialize from json object.
	 *
	 * @param jObject the j object
	 */
	public void Deserialize(JsonObject jObject) {
		// Mirrors the XML reader with the same defaults. It reads an "ExecuteList" array for
		// version 1 and an "Actions" array for version 2. Gson's getAsJsonArray and
		// getAsJsonObject throw IllegalStateException when the member is not an array or an entry
		// is not an object.
		JsonArray jArray = null;
		this.Name = Utility.JsonToString(jObject.get("Name"), "");
		this.QueryType = Utility.JsonToInteger(jObject.get("QueryType"), enQueryType.DEFAULT);
		this.Version = Utility.JsonToInteger(jObject.get("Version"), 1);
		if(this.Version == 1) {
			ExecuteList = new ArrayList<Execute>();
			if(jObject.has("ExecuteList")) {
				jArray = jObject.get("ExecuteList").getAsJsonArray();
				Execute exe = null;
				for(JsonElement jEle : jArray) {
					// JSON null entries are skipped, so an array such as [null, {...}] yields one
					// step.
					if(jEle == null || jEle.isJsonNull())
						continue;
					exe = new Execute();
					exe.Deserialize(jEle.getAsJsonObject(), this.QueryType);
					ExecuteList.add(exe);
				}
			}
		}
		else if(this.Version == 2) {
			Actions = new ArrayList<Action>();
			if(jObject.has("Actions")) {
				jArray = jObject.get("Actions").getAsJsonArray();
				Action action = null;
				String tmp;
				JsonObject jAction;
				for(JsonElement jEle : jArray) {
					if(jEle == null || jEle.isJsonNull())
						continue;
					jAction = jEle.getAsJsonObject();
					// An action without a Name is looked up as "". It is kept only if the factory
					// returns an object for that name.
					tmp = Utility.JsonToString(jAction.get("Name"), "");
					action = ActionFactory.getAction(tmp);
					if(action != null) {
						action.Deserialize(jAction, this.QueryType);
						Actions.add(action);
					}
					
				}	
			}
		}
	}
			
	/**
	 * Gets the SQL list.
	 *
	 * @param reportCode the report code
	 * @return the SQL list
	 */
	public KeyValueCollection getSQLList(String reportCode)
	{
		// Reads every SQL_ID, SQL_TEXT and ISENCRYPT row for one report code. It uses a default
		// connection from Generator, which is separate from the request's connection group. It
		// returns a map from id to SQL text. Any exception is logged and turned into a null
		// return, and Execute then leaves the step's SQL fields unchanged.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		KeyValueCollection resultCollection = null;
		try
		{					
			Generator gen = new Generator();
			conn = gen.getConnectionDefault();
			String sql = "SELECT SQL_ID, SQL_TEXT, ISENCRYPT FROM MTX_SQL  WHERE REPORT_CODE = ? ";			
			// The query text goes through the same charset conversion as other SQL before it is
			// prepared. The fixed first argument selects that conversion.
			sql = SQLHelper.getDataBaseSQLByChartSet("MTXRPTY", sql);
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, reportCode);
			rs = stmt.executeQuery();
			// The whole result set is copied into a DataTable. ScriptDataTable then gives typed
			// access by row index and column name.
			DataTable table = new DataTable("DATA", rs);
			table.FetchRows();
			ScriptDataTable sTable = new ScriptDataTable(table);			
			resultCollection = new KeyValueCollection();
			String key;
			String sql_text;
			String enc;
			Crypt crypt = new Crypt();
			int len = sTable.getRowCount();
			for(int i=0;i<len;i++)
			{
				key = sTable.getString(i, "SQL_ID");
				sql_text = sTable.getString(i, "SQL_TEXT");
				enc = sTable.getString(i, "ISENCRYPT");
				// The flag is compared without regard to case. For example "y" or "Y" sends the
				// text through Crypt.getDecrypt, while "N", "" or null stores it as read.
				if(enc != null && "Y".equals(enc.toUpperCase()))
				{
					sql_text = crypt.getDecrypt(sql_text);
				}
				resultCollection.Add(key, sql_text);
			}	
			sTable = null;	
			return resultCollection;
		}
		catch(SQLException e)
		{
			LogManager.WriteLog("ExecutePlan.getSQLList Error ", e);
			return null;
		}
		catch(Exception e)
		{
			LogManager.WriteLog("ExecutePlan.getSQLList Error ", e);
			return null;
		}
		finally 
		{
			// Statement, result set and connection are always closed here, on success or failure,
			// because this method opened the connection itself. Errors while closing are ignored
			// so they do not hide the result.
			if(stmt != null) { if(stmt != null) try { stmt.close(); } catch(Exception ex) { } stmt = null; }
			if(rs != null) { if(rs != null) try { rs.close(); } catch(Exception ex) { } rs = null; }	
			try
			{
				if(conn != null && !conn.isClosed())
				{
					conn.close();
					conn = null;
				}
			}
			catch(Exception ex) { }
		}
	}
	
	/**
	 * Execute.
	 *
	 * @param request the request
	 * @param response the response
	 * @return the string
	 * @throws DataException the data exception
	 * @throws UserCancelException the user cancel exception
	 */
	public String Execute(Packet request, DataSet response) throws DataException, UserCancelException {
		// Runs the version 1 steps in list order. Each step that needs a connection opens a
		// transaction in the request's connection group, and one commit at the end covers all
		// steps. It returns null on success and the exception message on any failure except a user
		// cancel, which is rethrown. Either way the group is rolled back and closed first.
		DataBaseConnectionGroup connList = null;
		try {
			Execute exe = null;					
			DataBaseConnection connItem = null;
			
			// A null list means the plan was not read as version 1. No connection is touched in
			// that case.
			if(ExecuteList == null)
				return "Execution List is Empty";
			
			connList = request.getConnectionList();
			KeyValueCollection SQLLIST = null;
			// In SQL_CODE mode the steps' SQLInsert, SQLUpdate and SQLDelete hold SQL_ID values
			// rather than SQL. The lookup table is loaded once per call.
			if(this.QueryType == enQueryType.SQL_CODE)
				SQLLIST = getSQLList(request.ReportCode);
			
			int len = ExecuteList.size();
			for(int i=0;i<len;i++) {
				exe = ExecuteList.get(i);
				
				// Cancellation is checked before each step, so steps already run are rolled back
				// by the cancel handler below.
				if(request.IsCanceled(request.getCancelKey())) 
					throw new UserCancelException();
								
				// Each id is replaced by its text, and any id that is empty or absent is set to
				// null. For example SQLInsert "INS01" becomes its stored SQL when INS01 is in the
				// table, and becomes null when it is not. The replacement is written into the
				// Execute object itself.
				if(this.QueryType == enQueryType.SQL_CODE && SQLLIST != null)
				{
					if(!Utility.IsNullOrEmpty(exe.SQLInsert) && SQLLIST.ContainsKey(exe.SQLInsert))
						exe.SQLInsert = SQLLIST.get(exe.SQLInsert).Value;
					else
						exe.SQLInsert = null;
					
					if(!Utility.IsNullOrEmpty(exe.SQLUpdate) && SQLLIST.ContainsKey(exe.SQLUpdate))
						exe.SQLUpdate = SQLLIST.get(exe.SQLUpdate).Value;
					else
						exe.SQLUpdate = null;
					
					if(!Utility.IsNullOrEmpty(exe.SQLDelete) && SQLLIST.ContainsKey(exe.SQLDelete))
						exe.SQLDelete = SQLLIST.get(exe.SQLDelete).Value;
					else
						exe.SQLDelete = null;
				}
				
				// connItem stays null for steps whose IsConnectionWork is false, and the executors
				// below then receive null.
				connItem = null;
				if(exe.IsConnectionWork()) {
					
					if(Utility.IsNullOrEmpty(exe.ConnectionCode)) 
						throw new DataException("[" + exe.Name + "].[ConnectionCode] does not exist.");
					
					// The connection is created per step from the step's ConnectionCode, the user
					// and the cancel key. The transaction is begun before the step runs so that
					// the final commit or rollback of the group covers its statements.
					connItem = connList.CreateConnection(exe.ConnectionCode, request.UserCode, request.getCancelKey());
					LogManager.WriteLog(request.CLIENT_EXCUTE_KEY, "ExcutePlan", "Create Connection :[" + exe.Name + "]/" + exe.ConnectionCode);
					
					connItem.BeginTransaction();
					LogManager.WriteLog(request.CLIENT_EXCUTE_KEY, "ExcutePlan", "Begin Transaction :[" + exe.Name + "]/" + exe.ConnectionCode);
				}
				
				// SQL and Procedure steps run their own statements. Table steps write the grid
				// named by DataControl. Any other ExecutionType does nothing.
				if(exe.ExecutionType == enExecuteType.SQL ||
						exe.ExecutionType == enExecuteType.Procedure) {
					executeQuery(request, response, exe, connItem);
				}
				else if(exe.ExecutionType == enExecuteType.Table) {
					if(Utility.IsNullOrEmpty(exe.DataControl)) 
						throw new DataException("[executeQuery.DataControl #1] does not exist.");				
					
					DataTable table = request.getTable(exe.DataControl);
					if(table == null) 
						throw new DataException("[executeQuery.DataControl #2] does not exist.");
					
					// With UseExecuteCommandType every row goes through executeDMLMix, which can
					// remap each row's status. Otherwise DMLType picks one path, and an unknown
					// DMLType writes nothing.
					if(exe.UseExecuteCommandType) {
						executeDMLMix(request, response, connItem, table, exe);
					}
					else {
						if(exe.DMLType == DMLType.Default) {
							executeTableDMLDefault(request, response, connItem, table, exe);
						}
						else if(exe.DMLType == DMLType.Batch) {
							executeTableDMLBatch(request, response, connItem, table, exe);
						}
						else if(exe.DMLType == DMLType.Merge) {
							executeTableDMLMerge(request, response, connItem, table, exe);
						}
					}
				}
			}
			
			// Reached only when every step finished. The commit and close act on the whole group
			// at once.
			connList.CommitTransaction();
			connList.Close();
		}
		catch(UserCancelException ex) {
			// A cancel rolls back every step in the group and is rethrown, so the caller sees a
			// cancellation rather than a message.
			connList.RollBackTransaction();
			connList.Close();
			throw ex;
		}
		catch(Exception ex) {
			// Every other failure, including wrapped cancels from the table paths, is rolled back
			// and reported as the returned message.
			connList.RollBackTransaction();
			connList.Close();
			return ex.getMessage();
		}
		return null;
	}
	
	/**
	 * Execute action.
	 *
	 * @param request the request
	 * @param response the response
	 * @return the string
	 * @throws DataException the data exception
	 * @throws UserCancelException the user cancel exception
	 * @throws InvalidateParameterException the invalidate parameter exception
	 */
	public String ExecuteAction(Packet request, DataSet response) throws DataException, UserCancelException, InvalidateParameterException {
		// An absent or empty action list returns "" without touching any connection. The actions
		// are linked by MakeActionLinkedList, and only the first action's Execute is called here.
		DataBaseConnectionGroup connList = null;
		try {
			if(this.Actions == null || this.Actions.size() == 0)
				return "";
		
			connList = request.getConnectionList();
			ActionFactory.MakeActionLinkedList(this.Actions, null);
			Actions.get(0).Execute(request, response);
			
			// The commit covers everything the actions did on the group's connections. The return
			// value is "" on success, unlike Execute, which returns null.
			if(connList != null) {
				connList.CommitTransaction();
				connList.Close();	
			}
			return "";
		}
		catch(DataException ex) {
			// Each declared exception type, and any RuntimeException, is handled the same way:
			// rollback, close, rethrow.
			if(connList != null) {
				connList.RollBackTransaction();
				connList.Close();
			}
			throw ex;
		}
		catch(InvalidateParameterException ex) {	
			if(connList != null) {
				connList.RollBackTransaction();
				connList.Close();
			}
			throw ex;
		}
		catch(UserCancelException ex) {
			if(connList != null) {
				connList.RollBackTransaction();
				connList.Close();
			}
			throw ex;
		}
		catch(RuntimeException ex) {
			if(connList != null) {
				connList.RollBackTransaction();
				connList.Close();
			}
			throw ex;
		}
	}
		
		
	/**
	 * Creates the table scheme from execution.
	 *
	 * @param exe the exe
	 * @param connItem the conn item
	 * @return the data table
	 * @throws DataException the data exception
	 */
	private DataTable createTableSchemeFromExecution(Execute exe, DataBaseConnection connItem) throws DataException {
		// Builds an empty DataTable that describes the target table. The logical name comes from
		// exe.Name, the physical name from TableName, and DbType from the step's connection.
		// Columns are added in exe.Columns order, and every later parameter binding follows that
		// order.
		DataTable table = new DataTable(exe.Name);
		table.TableName = exe.TableName;
		table.setConnectionCode(exe.ConnectionCode);
		table.DbType = connItem.DbType;
		DataColumn col = null;
		for(ExecuteDataColumn eCol : exe.Columns) {
			col = new DataColumn(eCol.Name, eCol.Caption);
			col.KeyType = eCol.KeyType;
			col.SaveMode = eCol.SaveMode;
			col.setDataType(eCol.DataType);
			// UserDefined marks columns whose value comes from a UserDefine expression rather than
			// the grid.
			if(!Utility.IsNullOrEmpty(eCol.UserDefine, true)) 
				col.UserDefined = true;
			else
				col.UserDefined = false;
			table.AddColumn(col);
		}
		return table;
	}
	
	/**
	 * Clone row.
	 *
	 * @param request the request
	 * @param response the response
	 * @param exe the exe
	 * @param table the table
	 * @param drRow the dr row
	 * @param sortedColumns the sorted columns
	 * @param conItem the con item
	 * @return the data row
	 * @throws DataException the data exception
	 */
	private DataRow cloneRow(Packet request, DataSet response, Execute exe, DataTable table, DataRow drRow, KeyValueCollection sortedColumns, DataBaseConnection conItem) throws DataException {
		// Copies one grid row into a row of the schema table built above, keeping its row status.
		// Each configured column takes either the grid value under GridColumnName or its
		// UserDefine expression. The expression is filled first with that grid row's values
		// through getRowBindingSQL and then with request parameters through
		// SQLHelper.getBindingSQL.
		DataRow drNewRow = new DataRow(table);
		drNewRow.setRowStatus(drRow.getRowStatus());
		String value = null;
		for(ExecuteDataColumn eCol : exe.Columns) {
			// For primary keys of update and delete rows, a UserDefine is evaluated only when it
			// is wrapped in double parentheses. For example " ((X)) " is bound, while plain "X" is
			// ignored and the grid value is used.
			if(eCol.KeyType == KeyType.Primary && ("U".equals(drRow.getRowStatus()) || "D".equals(drRow.getRowStatus()))) {
				if(!Utility.IsNullOrEmpty(eCol.UserDefine, true) && eCol.UserDefine.trim().startsWith("((") &&
						eCol.UserDefine.trim().endsWith("))")) { 
					value = eCol.UserDefine;
					value = getRowBindingSQL(request, response, conItem, value, sortedColumns, drRow, true);
					value = SQLHelper.getBindingSQL(value, request);
					drNewRow.addColumn(eCol.Name, value);
				}
				else
					drNewRow.addColumn(eCol.Name, drRow.getData(eCol.GridColumnName));
			}
			else {
				// Non-key columns, and key columns of insert or other rows, use any non-blank
				// UserDefine.
				if(!Utility.IsNullOrEmpty(eCol.UserDefine, true)) {
					value = eCol.UserDefine;
					value = getRowBindingSQL(request, response, conItem, value, sortedColumns, drRow, true);
					value = SQLHelper.getBindingSQL(value, request);
					drNewRow.addColumn(eCol.Name, value);
				}
				else
					drNewRow.addColumn(eCol.Name, drRow.getData(eCol.GridColumnName));
			}
		}
		return drNewRow;
	}
	
	
	/**
	 * Maps the row status D, U or N to the command type configured on the step for that status.
	 * Any other status, such as an unchanged row, maps to None.
	 */
	private enExecuteCommandType getExecuteRowCommandType(Execute exe, DataRow drRow) {
		if("D".equals(drRow.getRowStatus()))
			return exe.DeleteCommadType;
		else if("U".equals(drRow.getRowStatus()))
			return exe.UpdataCommadType;
		else if("N".equals(drRow.getRowStatus()))
			return exe.InsertCommadType;
		else
			return enExecuteCommandType.None;
	}
	
	/**
	 * Gets the execute row status.
	 *
	 * @param exe the exe
	 * @param drRow the dr row
	 * @return the execute row status
	 */
	private String getExecuteRowStatus(Execute exe, DataRow drRow) {
		// Turns the configured command type back into a status letter, so configuration can
		// redirect rows. For example, with UpdataCommadType set to Insert, a "U" row becomes "N".
		// None gives "", which executeDMLMix skips. Any other type, such as Merge, keeps the row's
		// own status.
		enExecuteCommandType cmdType = this.getExecuteRowCommandType(exe, drRow);
		switch(cmdType) {
		case Update :
			return "U";
		case Insert:
			return "N";
		case Delete:
			return "D";
		case None:
			return "";
		default:
			return drRow.getRowStatus();
		}
	}
	
	/**
	 * Execute table DML default.
	 *
	 * @param request the request
	 * @param response the response
	 * @param item the item
	 * @param gridTable the grid table
	 * @param exe the exe
	 * @throws DataException the data exception
	 */
	public void executeTableDMLDefault(Packet request, DataSet response, DataBaseConnection item, DataTable gridTable, Execute exe) throws DataException  {
		// Writes each grid row with its own statement, built from that row's values and run
		// immediately. The step must have columns, and rows with status U or D need at least one
		// primary key column. Any failure, a cancel included, is rethrown as DataException.
		DataRow drRow = null;
		KeyValueCollection sortedColumns = null;
		DataTable nTable = null;
		boolean hasPKColumn = false;
		try {
			if(exe.Columns == null || exe.Columns.size() < 1) 
				throw new DataException("[Execution.Columns] is empty.");	
			
			for(ExecuteDataColumn col : exe.Columns) {
				if(col.KeyType == KeyType.Primary) {
					hasPKColumn = true;
					break;
				}
			}
			
			nTable = this.createTableSchemeFromExecution(exe, item);
			sortedColumns = new KeyValueCollection();
			// sortedColumns holds the grid's columns for getRowBindingSQL, called from cloneRow.
			// Descending is applied before any binding, because substitution there is plain text
			// replacement and the order decides which name is replaced first.
			int len = gridTable.getColumnCount();
			
			for(int i=0;i<len;i++)
				sortedColumns.Add(gridTable.getColumn(i));
			
			sortedColumns.Descending();
			int rCnt = gridTable.getRecordCount();					
			for(int r=0;r<rCnt;r++) {
				drRow = this.cloneRow(request, response, exe, nTable, gridTable.getRow(r), sortedColumns, item);
				
				if(!hasPKColumn) {
					if("D".equals(drRow.getRowStatus()) ||
							"U".equals(drRow.getRowStatus())) {
						throw new DataException("primary key was not found in [" + exe.Name + "].");
					}
				}
				
				// The catch below also wraps UserCancelException into DataException. A cancel here
				// therefore reaches Execute as a returned message.
				if(request.IsCanceled(request.getCancelKey())) 
					throw new UserCancelException();
				
				this.executeTableDMLDefaultRow(request, response, item, nTable, drRow, drRow.getRowStatus());		
			}	
		}
		catch(Exception ex) {
			throw new DataException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Execute table DML default row.
	 *
	 * @param request the request
	 * @param response the response
	 * @param item the item
	 * @param nTable the n table
	 * @param drRow the dr row
	 * @param rowStatus the row status
	 * @throws DataException the data exception
	 */
	private void executeTableDMLDefaultRow(Packet request, DataSet response, DataBaseConnection item, DataTable nTable, DataRow drRow, String rowStatus) throws DataException {
		// Asks the schema table for the complete statement for one row and status. Only CLOB
		// columns are bound as parameters, numbered from 1 in column order among columns whose
		// KeyType is not None. The statement text must carry exactly that many placeholders in
		// that order.
		String sql = "";
		PreparedStatement stmt = null;
		DataColumn column = null;
		StringBuffer sbClob = null;
		int clobIndex = 1;
		try {
			sql = nTable.GetDMLCommand(drRow, nTable.TableName, nTable.DbType, request, rowStatus);
			LogManager.Debug(request.CLIENT_EXCUTE_KEY, "ExecutePlan(Default)", sql);							
			sql = nTable.getDataBaseSQLByChartSet(sql);
			stmt = item.prepareStatement(sql);
			
			Iterator<KeyValueItem> columns = nTable.getColumns().getIterator();
			while(columns.hasNext()) {
				column = (DataColumn)columns.next();									
				if(column.KeyType != KeyType.None && column.DataType == DataType.CLOB)
				{
					sbClob = new StringBuffer();
					String temp = drRow.getString(column.Key, "");
					// The CLOB text gets the same charset conversion as the SQL, and a missing
					// value is bound as "" rather than null.
					temp = nTable.getDataBaseSQLByChartSet(temp);
					sbClob.append(temp);
					stmt.setCharacterStream(clobIndex, new StringReader(sbClob.toString()), sbClob.length());
					sbClob = null;
					clobIndex++;
				}
			}				
			stmt.executeUpdate();
			stmt.close();
			stmt = null;								
		}
		catch(Exception ex) {
			if(stmt != null) { try{ stmt.close(); } catch(Exception e) { } }
			LogManager.WriteLog("ExecutePlan(Default)", ex);
			// The failing SQL is appended to the message so the caller sees which row's statement
			// failed.
			throw new DataException("ExecutePlan(Default) " + ex.getMessage() + "\r\n" + sql, ex);
		}
	}
	
	/**
	 * ExecuteTableDMLBatch DataTable .
	 *
	 * @param request the request
	 * @param response the response
	 * @param item the item
	 * @param gridTable the grid table
	 * @param exe the exe
	 * @throws DataException the data exception
	 */
	public void executeTableDMLBatch(Packet request, DataSet response, DataBaseConnection item, DataTable gridTable, Execute exe) throws DataException  {
		// Prepares one insert, one update and one delete statement from the schema, adds each row
		// to the batch that matches its status, and runs the batches at the end. Rows with any
		// other status are not written. Deletes run first, then inserts, then updates, so a key
		// deleted and added again in the same grid does not clash with itself.
		String insertSQL = "";
		String updateSQL = "";
		String deleteSQL = "";
		DataRow drRow = null;		
		PreparedStatement insertstmt = null;		
		PreparedStatement updatestmt = null;
		PreparedStatement deletestmt = null;
		KeyValueCollection sortedColumns = null;
		DataTable nTable = null;
		DataColumn column = null;
		boolean hasPKColumn = false;
						
		try {
			
			if(exe.Columns == null || exe.Columns.size() < 1) 
				throw new DataException("[Execution.Columns] is empty.");		
			
			for(ExecuteDataColumn col : exe.Columns) {
				if(col.KeyType == KeyType.Primary) {
					hasPKColumn = true;
					break;
				}
			}
			
			nTable = this.createTableSchemeFromExecution(exe, item);
			sortedColumns = new KeyValueCollection();
			int len = gridTable.getColumnCount();
			
			for(int i=0;i<len;i++)
				sortedColumns.Add(gridTable.getColumn(i));
			
			sortedColumns.Descending();
			
			// The batch commands take no row, so each statement is the same for every row and row
			// values arrive only through the parameters bound in executeTableDMLBatchRow.
			insertSQL = nTable.GetBatchDMLCommand(nTable.TableName, nTable.DbType, request, "N");
			updateSQL = nTable.GetBatchDMLCommand(nTable.TableName, nTable.DbType, request, "U");
			deleteSQL = nTable.GetBatchDMLCommand(nTable.TableName, nTable.DbType, request, "D");
			insertSQL = nTable.getDataBaseSQLByChartSet(insertSQL);
			updateSQL = nTable.getDataBaseSQLByChartSet(updateSQL);
			deleteSQL = nTable.getDataBaseSQLByChartSet(deleteSQL);
			
			LogManager.Debug(request.CLIENT_EXCUTE_KEY, "ExecutePlan(AddBatch)(INSERT)", insertSQL);	
			LogManager.Debug(request.CLIENT_EXCUTE_KEY, "ExecutePlan(AddBatch)(UPDATE)", updateSQL);								
			LogManager.Debug(request.CLIENT_EXCUTE_KEY, "ExecutePlan(AddBatch)(DELETE)", deleteSQL);
			
			insertstmt = item.prepareStatement(insertSQL);
			updatestmt = item.prepareStatement(updateSQL);
			deletestmt = item.prepareStatement(deleteSQL);						
			
			insertstmt.setFetchSize(2000);
			updatestmt.setFetchSize(2000);
			deletestmt.setFetchSize(2000);	
									
			int rCnt = gridTable.getRecordCount();					
			for(int r=0;r<rCnt;r++) {
				drRow = this.cloneRow(request, response, exe, nTable, gridTable.getRow(r), sortedColumns, item);
				
				if(!hasPKColumn) {
					if("D".equals(drRow.getRowStatus()) ||
							"U".equals(drRow.getRowStatus())) {
						throw new DataException("primary key was not found in [" + exe.Name + "].");
					}
				}				
				
				// As in the default path, the catch below wraps this cancel into DataException.
				if(request.IsCanceled(request.getCancelKey())) 
					throw new UserCancelException();
				
				if("N".equals(drRow.getRowStatus())) {
					this.executeTableDMLBatchRow(request, response, item, nTable, drRow, drRow.getRowStatus(), insertstmt);
				}
				else if("U".equals(drRow.getRowStatus())) {
					this.executeTableDMLBatchRow(request, response, item, nTable, drRow, drRow.getRowStatus(), updatestmt);
				}
				else if("D".equals(drRow.getRowStatus())) {
					this.executeTableDMLBatchRow(request, response, item, nTable, drRow, drRow.getRowStatus(), deletestmt);
				}					
			}
			
			// All three statements were prepared, so all three are executed and closed even when
			// no row used them.
			if(deletestmt != null) {
				deletestmt.executeBatch();
				deletestmt.close();
			}
			if(insertstmt != null) {
				insertstmt.executeBatch();
				insertstmt.close();
			}
			if(updatestmt != null) {
				updatestmt.executeBatch();
				updatestmt.close();
			}			
		}
		catch(Exception ex) {
			// On failure every statement is closed before the error is wrapped. The surrounding
			// transaction is rolled back by the caller.
			LogManager.WriteLog("ExecutePlan(AddBatch)", ex);
			if(insertstmt != null) { try{ insertstmt.close(); } catch(Exception e) { } }
			if(updatestmt != null) { try{ updatestmt.close(); } catch(Exception e) { } }
			if(deletestmt != null) { try{ deletestmt.close(); } catch(Exception e) { } }
			throw new DataException(ex.toString(), ex);
		}
		
		insertstmt = null;		
		updatestmt = null;
		deletestmt = null;
	}

	
	/**
	 * Execute table DML batch row.
	 *
	 * @param request the request
	 * @param response the response
	 * @param item the item
	 * @param nTable the n table
	 * @param drRow the dr row
	 * @param rowStatus the row status
	 * @param stmt the stmt
	 * @throws DataException the data exception
	 */
	private void executeTableDMLBatchRow(Packet request, DataSet response, DataBaseConnection item, DataTable nTable, DataRow drRow, String rowStatus, PreparedStatement stmt) throws DataException {
		// Binds one row to a prepared batch statement by position and adds it to the batch. The
		// position order must match GetBatchDMLCommand. Insert binds columns whose KeyType is not
		// None, skipping UpdateOnly columns. Update binds non-key columns, skipping InsertOnly
		// columns, followed by the primary keys. Delete binds only primary keys. Column types
		// without a case here are neither bound nor counted.
		StringBuffer debugString = new StringBuffer(1024);
		int statmentIndex = 0;
		DataColumn column = null;
		String colValue = "";
		StringBuffer sbClob = null;		
		QueryGenerator QG = new QueryGenerator(request);
		try {						
			debugString.delete(0, debugString.length());
			debugString.append("RowStatus=" + rowStatus + ", ");
			// Example for an insert with columns A (Primary, Numeric), B (String, UpdateOnly) and
			// C (CLOB): A is bound at 1 and C at 2, while B is skipped.
			if("N".equals(rowStatus)) {								
				statmentIndex = 0;						
				int cCnt = nTable.getColumnCount();
				for(int c=0;c<cCnt;c++) {
					column = nTable.getColumn(c);
					
					if(column.KeyType == KeyType.None || column.SaveMode == SaveMode.UpdateOnly)
						continue;
					
					debugString.append(column.Key + "=" + drRow.getString(column.Key, "") + ", ");
					switch(column.DataType) {
					case DataType.Numeric :
						statmentIndex++;
						// getBatchQueryValue returns the literal text "NULL" for values bound as
						// SQL NULL. Any other text is parsed as a double, with 0.0 when parsing
						// fails, so "12.5" binds 12.5.
						colValue = QG.getBatchQueryValue(drRow.getData(column.Key), column, nTable.DbType, "N");								
						if("NULL".equals(colValue)) {
							stmt.setNull(statmentIndex, Types.NULL);	
							LogManager.Debug("ExecutePlan.executeTableDMLBatchRow(stmt.setNull(" + column.Key + ")");
						}
						else {
							stmt.setDouble(statmentIndex, Utility.ToDouble(colValue, 0.0));
							LogManager.Debug("ExecutePlan.executeTableDMLBatchRow(stmt.setDouble(" + column.Key + "," + colValue + ")");
						}
						break;
					case DataType.String :
					case DataType.DateTime8 :
						statmentIndex++;
						colValue = QG.getBatchQueryValue(drRow.getData(column.Key), column, nTable.DbType, "N");	
						if("NULL".equals(colValue)) {
							stmt.setNull(statmentIndex, Types.NULL);
							LogManager.Debug("ExecutePlan.executeTableDMLBatchRow(stmt.setNull(" + column.Key + ")");
						}
						else {
							// String and DateTime8 values are bound as strings after the same
							// charset conversion as the SQL.
							colValue = nTable.getDataBaseSQLByChartSet(colValue);
							stmt.setString(statmentIndex, colValue);
							LogManager.Debug("ExecutePlan.executeTableDMLBatchRow(stmt.setString(" + column.Key + "," + colValue + ")");
						}
						break;
					case DataType.CLOB :									
						statmentIndex++;
						sbClob = new StringBuffer();								
						// CLOB values skip getBatchQueryValue. The raw row text is streamed, with
						// "" for a missing value, so a CLOB is never bound as NULL.
						colValue = drRow.getString(column.Key, "");	
						colValue = nTable.getDataBaseSQLByChartSet(colValue);
						sbClob.append(colValue);
						stmt.setCharacterStream(statmentIndex, new StringReader(sbClob.toString()), sbClob.length());								
						break;
					}
				}						
				LogManager.Debug("ExecutePlan(AddBatch)", debugString.toString());
				stmt.addBatch();							
			}
			else if("U".equals(rowStatus)) {
				statmentIndex = 0;						
				int cCnt = nTable.getColumnCount();
				for(int c=0;c<cCnt;c++)
				{
					column = nTable.getColumn(c);
					
					// This condition selects columns that are neither None nor Primary. Their
					// SaveMode then excludes InsertOnly columns from updates.
					if(column.KeyType != KeyType.None && column.KeyType != KeyType.Primary)
					{
						if(column.SaveMode != SaveMode.InsertOnly)
						{
							debugString.append(column.Key + "=" + drRow.getString(column.Key, "") + ", ");
							switch(column.DataType) {
							case DataType.Numeric :
								statmentIndex++;
								colValue = QG.getBatchQueryValue(drRow.getData(column.Key), column, nTable.DbType, "U");
								if("NULL".equals(colValue))
								{
									stmt.setNull(statmentIndex, Types.NULL);
									LogManager.Debug("ExecutePlan.executeTableDMLBatchRow(stmt.setNull(" + column.Key + ")");
								}
								else
								{
									stmt.setDouble(statmentIndex, Utility.ToDouble(colValue, 0.0));
									LogManager.Debug("ExecutePlan.executeTableDMLBatchRow(stmt.setDouble(" + column.Key + "," + colValue + ")");
								}		
								break;
							case DataType.String :
							case DataType.DateTime8 :
								statmentIndex++;
								colValue = QG.getBatchQueryValue(drRow.getData(column.Key), column, nTable.DbType, "U");	
								if("NULL".equals(colValue))
								{
									stmt.setNull(statmentIndex, Types.NULL);
									LogManager.Debug("ExecutePlan.executeTableDMLBatchRow(stmt.setNull(" + column.Key + ")");
								}
								else
								{
									colValue = nTable.getDataBaseSQLByChartSet(colValue);
									stmt.setString(statmentIndex, colValue);
									LogManager.Debug("ExecutePlan.executeTableDMLBatchRow(stmt.setString(" + column.Key + "," + colValue + ")");
								}			
								break;									
							case DataType.CLOB :
								statmentIndex++;
								sbClob = new StringBuffer();								
								colValue = drRow.getString(column.Key, "");	
								colValue = nTable.getDataBaseSQLByChartSet(colValue);
								sbClob.append(colValue);
								stmt.setCharacterStream(statmentIndex, new StringReader(sbClob.toString()), sbClob.length());												
								break;
							}	
						}
					}
				}
				
				// The second pass appends primary keys after all SET columns and continues the
				// same index. Save mode is not checked for key columns.
				for(int c=0;c<cCnt; c++) {
					column = nTable.getColumn(c);
					if(column.KeyType == KeyType.Primary)	{
						switch(column.DataType)
						{
						case DataType.Numeric :
							statmentIndex++;
							colValue = QG.getBatchQueryValue(drRow.getData(column.Key), column, nTable.DbType, "U");
							if("NULL".equals(colValue)) {
								stmt.setNull(statmentIndex, Types.NULL);
								LogManager.Debug("ExecutePlan.executeTableDMLBatchRow(stmt.setNull(" + column.Key + ")");
							}
							else {
								stmt.setDouble(statmentIndex, Utility.ToDouble(colValue, 0.0));
								LogManager.Debug("ExecutePlan.executeTableDMLBatchRow(stmt.setDouble(" + column.Key + "," + colValue + ")");
							}
							break;
						case DataType.String :
						case DataType.DateTime8 :
							statmentIndex++;
							colValue = QG.getBatchQueryValue(drRow.getData(column.Key), column, nTable.DbType, "U");	
							if("NULL".equals(colValue)) {
								stmt.setNull(statmentIndex, Types.NULL);
								LogManager.Debug("ExecutePlan.executeTableDMLBatchRow(stmt.setNull(" + column.Key + ")");
							}
							else {
								colValue = nTable.getDataBaseSQLByChartSet(colValue);
								stmt.setString(statmentIndex, colValue);
								LogManager.Debug("ExecutePlan.executeTableDMLBatchRow(stmt.setString(" + column.Key + "," + colValue + ")");
							}
							break;
						case DataType.CLOB :
							statmentIndex++;
							sbClob = new StringBuffer();								
							colValue = drRow.getString(column.Key, "");	
							colValue = nTable.getDataBaseSQLByChartSet(colValue);
							sbClob.append(colValue);
							stmt.setCharacterStream(statmentIndex, new StringReader(sbClob.toString()), sbClob.length());		
							break;
						}
					}
				}
				LogManager.Debug("ExecutePlan(AddBatch)", debugString.toString());
				stmt.addBatch();			
				
			}
			else if("D".equals(rowStatus)) {
				// A delete binds primary keys only, so a row with two key columns uses positions 1
				// and 2.
				statmentIndex = 0;
				int cCnt = nTable.getColumnCount();
				for(int c=0;c<cCnt;c++) {
					column = nTable.getColumn(c);
					
					if(column.KeyType == KeyType.Primary)
					{
						debugString.append(column.Key + "=" + drRow.getString(column.Key, "") + ", ");
						switch(column.DataType) {
						case DataType.Numeric :
							statmentIndex++;
							colValue = QG.getBatchQueryValue(drRow.getData(column.Key), column, nTable.DbType, "D");
							if("NULL".equals(colValue))
							{
								stmt.setNull(statmentIndex, Types.NULL);
								LogManager.Debug("ExecutePlan.executeTableDMLBatchRow(stmt.setNull(" + column.Key + ")");
							}
							else
							{
								stmt.setDouble(statmentIndex, Utility.ToDouble(colValue, 0.0));
								LogManager.Debug("ExecutePlan.executeTableDMLBatchRow(stmt.setDouble(" + column.Key + "," + colValue + ")");
							}
							break;
						case DataType.String :
						case DataType.DateTime8 :
							statmentIndex++;
							colValue = QG.getBatchQueryValue(drRow.getData(column.Key), column, nTable.DbType, "D");	
							if("NULL".equals(colValue))
							{
								stmt.setNull(statmentIndex, Types.NULL);
								LogManager.Debug("ExecutePlan.executeTableDMLBatchRow(stmt.setNull(" + column.Key + ")");
							}
							else
							{
								colValue = nTable.getDataBaseSQLByChartSet(colValue);
								stmt.setString(statmentIndex, colValue);
								LogManager.Debug("ExecutePlan.executeTableDMLBatchRow(stmt.setString(" + column.Key + "," + colValue + ")");
							}
							break;					
						case DataType.CLOB :
							statmentIndex++;
							sbClob = new StringBuffer();								
							colValue = drRow.getString(column.Key, "");	
							colValue = nTable.getDataBaseSQLByChartSet(colValue);
							sbClob.append(colValue);
							stmt.setCharacterStream(statmentIndex, new StringReader(sbClob.toString()), sbClob.length());		
							break;
						}
					}
				}						
				LogManager.Debug("ExecutePlan(AddBatch)", debugString.toString());
				stmt.addBatch();
			}
		}
		catch(Exception ex) {
			// Binding errors are wrapped with the original cause. The caller's catch closes the
			// statements.
			throw new DataException("ExecutePlan(AddBatch) " + ex.getMessage(), ex);
		}
	}
		
	/**
	 * Execute DML mix.
	 *
	 * @param request the request
	 * @param response the response
	 * @param item the item
	 * @param gridTable the grid table
	 * @param exe the exe
	 * @throws DataException the data exception
	 */
	public void executeDMLMix(Packet request, DataSet response, DataBaseConnection item, DataTable gridTable, Execute exe) throws DataException  {
		// Chooses each row's command through the step's per-status command types, then runs it in
		// the style set by DMLType. A row whose command type is Merge always goes through
		// executeTableDMLMergeRow with "N", whatever DMLType is. Batch statements are prepared
		// only when DMLType is Batch. Otherwise they stay null and the final executeBatch blocks
		// are skipped.
		DataRow drRow = null;
		KeyValueCollection sortedColumns = null;
		DataTable nTable = null;
		boolean hasPKColumn = false;
		enExecuteCommandType rowCmdType;
		String rowStatus;
		
		PreparedStatement insertstmt = null;
		PreparedStatement updatestmt = null;
		PreparedStatement deletestmt = null;
		String sql;
		
		try {
			if(exe.Columns == null || exe.Columns.size() < 1) {
				throw new DataException("[Execution.Columns] is empty.");
			}
			
			for(ExecuteDataColumn col : exe.Columns) {
				if(col.KeyType == KeyType.Primary) {
					hasPKColumn = true;
					break;
				}
			}
			
			nTable = this.createTableSchemeFromExecution(exe, item);
			sortedColumns = new KeyValueCollection();
			int len = gridTable.getColumnCount();
			for(int i=0;i<len;i++) {
				sortedColumns.Add(gridTable.getColumn(i));
			}
			
			sortedColumns.Descending();
			if(exe.DMLType == DMLType.Batch) {
				sql = nTable.getDataBaseSQLByChartSet(nTable.GetBatchDMLCommand(nTable.TableName, nTable.DbType, request, "N"));			
				insertstmt = item.prepareStatement(sql);
				insertstmt.setFetchSize(2000);
				LogManager.Debug(request.CLIENT_EXCUTE_KEY, "ExecutePlan(AddBatch)/(INSERT)", sql);
				sql = nTable.getDataBaseSQLByChartSet(nTable.GetBatchDMLCommand(nTable.TableName, nTable.DbType, request, "U"));
				updatestmt = item.prepareStatement(sql);							
				updatestmt.setFetchSize(2000);
				LogManager.Debug(request.CLIENT_EXCUTE_KEY, "ExecutePlan(AddBatch)/(UPDATE)", sql);
				sql = nTable.getDataBaseSQLByChartSet(nTable.GetBatchDMLCommand(nTable.TableName, nTable.DbType, request, "D"));
				deletestmt = item.prepareStatement(sql);									
				deletestmt.setFetchSize(2000);
				LogManager.Debug(request.CLIENT_EXCUTE_KEY, "ExecutePlan(AddBatch)/(DELETE)", sql);
			}
			
			int rCnt = gridTable.getRecordCount();
			for(int r=0;r<rCnt;r++) {
				drRow = this.cloneRow(request, response, exe, nTable, gridTable.getRow(r), sortedColumns, item);
				rowCmdType = this.getExecuteRowCommandType(exe, drRow);
				rowStatus = this.getExecuteRowStatus(exe,drRow);
				
				// Rows whose status maps to no command are skipped. These include unchanged rows
				// and statuses configured as None.
				if(rowCmdType == enExecuteCommandType.None || "".equals(rowStatus)) {
					continue;
				}
				
				// The key check uses the translated status. For example, a "U" row configured to
				// insert passes even when the step has no primary key.
				if(!hasPKColumn) {
					if("D".equals(rowStatus) ||
							"U".equals(rowStatus)) {
						throw new DataException("primary key was not found in [" + exe.Name + "].");
					}
				}
				
				if(exe.DMLType == DMLType.Default) {					
					switch(rowCmdType) {
					case Merge :
						this.executeTableDMLMergeRow(request, response, item, nTable, drRow, "N");
						break;
					default:
						// In default mode the row is written with its translated status, so a
						// redirected row runs the other DML kind.
						this.executeTableDMLDefaultRow(request, response, item, nTable, drRow, rowStatus);
						break;					
					}
				}
				else if(exe.DMLType == DMLType.Batch) {
					switch(rowCmdType) {
					case Merge :
						this.executeTableDMLMergeRow(request, response, item, nTable, drRow, "N");
						break;
					default:
						if("N".equals(rowStatus)) {
							this.executeTableDMLBatchRow(request, response, item, nTable, drRow, rowStatus, insertstmt);
						}
						else if("U".equals(rowStatus)) {
							this.executeTableDMLBatchRow(request, response, item, nTable, drRow, rowStatus, updatestmt);
						}
						else if("D".equals(rowStatus)) {
							this.executeTableDMLBatchRow(request, response, item, nTable, drRow, rowStatus, deletestmt);
						}					
						break;					
					}
				
				}
				else if(exe.DMLType == DMLType.Merge) {
					switch(rowCmdType) {
					case Merge :
						this.executeTableDMLMergeRow(request, response, item, nTable, drRow, "N");
						break;
					default:
						// In merge mode the translated status is passed on. When merge SQL is not
						// supported, executeTableDMLMergeRow replaces it with its own existence
						// check.
						this.executeTableDMLMergeRow(request, response, item, nTable, drRow, rowStatus);
						break;					
					}		
				}
			}
			
			// The batches run in the same order as executeTableDMLBatch: deletes, then inserts,
			// then updates.
			if(deletestmt != null) {
				deletestmt.executeBatch();
				deletestmt.close();
				deletestmt = null;
			}
			if(insertstmt != null) {
				insertstmt.executeBatch();
				insertstmt.close();
				insertstmt = null;
			}
			if(updatestmt != null) {
				updatestmt.executeBatch();
				updatestmt.close();
				updatestmt = null;
			}
		}
		catch(Exception ex) {
			if(insertstmt != null) { try{insertstmt.close(); }catch(Exception e) {}}
			if(updatestmt != null) { try{updatestmt.close(); }catch(Exception e) {}}
			if(deletestmt != null) { try{deletestmt.close(); }catch(Exception e) {}}
			throw new DataException(ex.getMessage(), ex);
		}		
	}
		
	/**
	 * Execute table DML merge.
	 *
	 * @param request the request
	 * @param response the response
	 * @param item the item
	 * @param gridTable the grid table
	 * @param exe the exe
	 * @throws DataException the data exception
	 */
	public void executeTableDMLMerge(Packet request, DataSet response, DataBaseConnection item, DataTable gridTable, Execute exe) throws DataException  {				
		// Sends every grid row, whatever its status, to executeTableDMLMergeRow. Here cancellation
		// is checked before cloning rather than after. Rows with status U or D still need a
		// primary key column, and wrapped cancels reach Execute as messages.
		DataRow drRow = null;
		KeyValueCollection sortedColumns = null;
		DataTable nTable = null;
		boolean hasPKColumn = false;
		
		try {
			if(exe.Columns == null || exe.Columns.size() < 1) {
				throw new DataException("[Execution.Columns] is empty.");
			}
			
			for(ExecuteDataColumn col : exe.Columns) {
				if(col.KeyType == KeyType.Primary) {
					hasPKColumn = true;
					break;
				}
			}
			
			nTable = this.createTableSchemeFromExecution(exe, item);
			sortedColumns = new KeyValueCollection();
			int len = gridTable.getColumnCount();
			for(int i=0;i<len;i++) {
				sortedColumns.Add(gridTable.getColumn(i));
			}
			
			sortedColumns.Descending();
			int rCnt = gridTable.getRecordCount();
			for(int r=0;r<rCnt;r++) {
				
				if(request.IsCanceled(request.getCancelKey())) {
					throw new UserCancelException();
				}
				
				drRow = this.cloneRow(request, response, exe, nTable, gridTable.getRow(r), sortedColumns, item);
				
				if(!hasPKColumn) {
					if("D".equals(drRow.getRowStatus()) ||
							"U".equals(drRow.getRowStatus())) {
						throw new DataException("primary key was not found in [" + exe.Name + "].");
					}
				}
				this.executeTableDMLMergeRow(request, response, item, nTable, drRow, drRow.getRowStatus());
			}
		}
		catch(Exception ex) {
			throw new DataException(ex.getMessage(), ex);
		}		
	}
		
	
	/**
	 * Execute table DML merge row.
	 *
	 * @param request the request
	 * @param response the response
	 * @param item the item
	 * @param nTable the n table
	 * @param drRow the dr row
	 * @param rowStatus the row status
	 * @throws DataException the data exception
	 */
	private void executeTableDMLMergeRow(Packet request, DataSet response, DataBaseConnection item, DataTable nTable, DataRow drRow, String rowStatus) throws DataException {	
		// Writes one row as an insert-or-update. When the database type supports merge SQL, one
		// statement from GetMergeCommand runs with no CLOB parameters. Otherwise a count query
		// decides the status, and the row is written like executeTableDMLDefaultRow, with the same
		// CLOB binding by position.
		String sql = "";
		PreparedStatement stmt = null;
		ResultSet resultset = null;
		int recordCount = 0;
		int clobIndex = 1;
		DataColumn column = null;
		StringBuffer sbClob = null;
		
		try {
			if(QueryGenerator.SupportMergeSQL(nTable.DbType)) {
				sql = nTable.GetMergeCommand(drRow, nTable.TableName, nTable.DbType, request, rowStatus);			
				LogManager.Debug(request.CLIENT_EXCUTE_KEY, "ExecutePlan(Merge)", sql);
				sql = nTable.getDataBaseSQLByChartSet(sql);
				stmt = item.prepareStatement(sql);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
			else {
				sql = nTable.GetRecordCountCommand(drRow, nTable.TableName, nTable.DbType, request);			
				LogManager.Debug(request.CLIENT_EXCUTE_KEY, "ExecutePlan(Merge)", sql);
				sql = nTable.getDataBaseSQLByChartSet(sql);
				stmt = item.prepareStatement(sql);
				resultset = stmt.executeQuery();												
				// The count is read from the first column, and a later row would overwrite an
				// earlier one. A value that cannot be read as an int gives -1.
				while(resultset.next()) {
					recordCount = response.getIntValue(resultset.getObject(1), -1);
				}
				resultset.close();
				resultset = null;
				stmt.close();
				stmt = null;
				
				// Example: a count of 1 or more updates the row. A count of 0, or -1 when no
				// usable count was read, inserts it. The rowStatus passed in is ignored on this
				// path.
				if(recordCount > 0) {
					rowStatus = "U";
				}
				else {
					rowStatus = "N";
				}

				sql = nTable.GetDMLCommand(drRow, nTable.TableName, nTable.DbType, request, rowStatus);
				LogManager.Debug(request.CLIENT_EXCUTE_KEY, "ExecutePlan(Merge)", sql);
				
				sql = nTable.getDataBaseSQLByChartSet(sql);
				stmt = item.prepareStatement(sql);
								
				Iterator<KeyValueItem> columns = nTable.getColumns().getIterator();
				while(columns.hasNext()) {
					column = (DataColumn)columns.next();									
					if(column.KeyType != KeyType.None && column.DataType == DataType.CLOB) {
						sbClob = new StringBuffer();
						String temp = drRow.getString(column.Key, "");
						temp = nTable.getDataBaseSQLByChartSet(temp);
						sbClob.append(temp);
						stmt.setCharacterStream(clobIndex, new StringReader(sbClob.toString()), sbClob.length());
						clobIndex++;
					}
				}
								
				stmt.executeUpdate();
				stmt.close();
				stmt = null;								
			}
		}
		catch(Exception ex) {
			if(resultset != null) { try{ resultset.close(); resultset = null; }catch(Exception e) {} }
			if(stmt != null) { try{ stmt.close(); }catch(Exception e) {} }
			LogManager.WriteLog("ExecutePlan(Merge)", ex);
			throw new DataException("ExecutePlan(Merge) " + ex.getMessage() + "\r\n" + sql, ex);
		}
	}
	
	/**
	 * Execute query.
	 *
	 * @param request the request
	 * @param response the response
	 * @param exe the exe
	 * @param conItem the con item
	 * @throws DataException the data exception
	 */
	public void executeQuery(Packet request, DataSet response, Execute exe, DataBaseConnection conItem) throws DataException {
		// Runs a step's own SQL. With Once, SQLInsert is bound once with request values and run.
		// With RowByRow, each changed row of the DataControl grid chooses its insert, update or
		// delete SQL, passes an optional filter, and is bound with its own values. Any other
		// option runs nothing. conItem must be non-null, because its Key and statements are used.
		PreparedStatement stmt = null;
		DataTable table = null;
		QueryGenerator queryGen = null;
		
		try {
			
			if(exe == null)
				throw new DataException("[executeQuery.Execute Object] does not exist.");			
						
			String sql = "";
			queryGen = new QueryGenerator(request);
			if(exe.ExecutionOption == enExecuteOption.Once) {								
				// In Once mode all binding and charset conversion happen on the whole text before
				// it is split.
				sql = SQLHelper.getBindingSQL(exe.SQLInsert, request);
				sql = queryGen.getSpecialVariableBinding(sql, conItem.Key);
				sql = SQLHelper.getDataBaseSQLByChartSet(conItem.Key, sql);				
				
				// The text is split at each "<@r@>" marker and the pieces run in order. For
				// example "A<@r@>B" runs A then B, and empty pieces such as the one after a
				// trailing marker are skipped.
				String[] sqlArray = sql.split("<@r@>");
				for(int i=0;i<sqlArray.length;i++) {
					sql = sqlArray[i];
					if(Utility.IsNullOrEmpty(sql)) 
						continue;
					
					if(SQLHelper.IsProcedure(sql)) {
						LogManager.Debug(request.CLIENT_EXCUTE_KEY, "ExecutePlan.executeQuery #1 row=" + i, sql);
						// Procedure calls go through prepareCall. If that returns null, the piece
						// is run as a plain prepared statement instead.
						stmt = conItem.prepareCall(sql);
						if(stmt != null) {
							stmt.executeUpdate();
							stmt.close();							
						}
						else {
							stmt = conItem.prepareStatement(sql);
							if(stmt == null) 
								throw new DataException(" statement make fail !! ExecutePlan.executeQuery #1 row=" + i);
							stmt.executeUpdate();
							stmt.close();							
						}
					}
					else {
						LogManager.Debug(request.CLIENT_EXCUTE_KEY, "ExecutePlan.executeQuery #2 row=" + i, sql);
						stmt = conItem.prepareStatement(sql);
						stmt.executeUpdate();
						stmt.close();						
					}
				}					
			}
			else if(exe.ExecutionOption == enExecuteOption.RowByRow) {
				if(Utility.IsNullOrEmpty(exe.DataControl)) 
					throw new DataException("[executeQuery.DataControl #1] does not exist.");				
				
				table = request.getTable(exe.DataControl);
				if(table == null) 
					throw new DataException("[executeQuery.DataControl #2] does not exist.");
				
				KeyValueCollection sortedColumns = new KeyValueCollection();
				
				// The grid's columns feed both the filters and getRowBindingSQL. They are sorted
				// descending in the same way as in the DML paths.
				for(int i=0, len = table.getColumnCount();i<len;i++) {
					sortedColumns.Add(table.getColumn(i));
				}
				
				sortedColumns.Descending();
				DataRow drRow = null;				
				
				for(int r=0, len = table.getRecordCount(); r<len ; r++) {
					drRow = table.getRow(r);

					if("N".equals(drRow.getRowStatus()))					
					{
						// A filter that returns false skips only this row. The other rows still
						// run.
						if(exe.InsertFilter != null)
						{
							if(!exe.InsertFilter.CheckFilter(request, response, conItem, sortedColumns, drRow))
								continue;
						}
						sql = exe.SQLInsert;
					}
					else if("U".equals(drRow.getRowStatus()))
					{
						if(exe.UpdateFilter != null)
						{
							if(!exe.UpdateFilter.CheckFilter(request, response, conItem, sortedColumns, drRow))					
								continue;						
						}
						sql = exe.SQLUpdate;
					}
					else if("D".equals(drRow.getRowStatus()))
					{
						if(exe.DeleteFilter != null)
						{
							if(!exe.DeleteFilter.CheckFilter(request, response, conItem, sortedColumns, drRow))						
								continue;							
						}
						sql = exe.SQLDelete;
					}
					else
					{
						// unchanged rows have no statement to run
						continue;
					}
					
					// Row values are substituted before the split, as quoted literals for text
					// types. Request binding, special variables and charset conversion then run
					// separately on each piece.
					sql = ExecutePlan.getRowBindingSQL(request, response, conItem, sql, sortedColumns, drRow, true);
					
					String[] sqlArray = sql.split("<@r@>");
					for(int i=0;i<sqlArray.length;i++) {
						sql = sqlArray[i];
						if(Utility.IsNullOrEmpty(sql, true))
							continue;					
						
						if(SQLHelper.IsProcedure(sql))
						{												
							sql = SQLHelper.getBindingSQL(sql, request);
							sql = queryGen.getSpecialVariableBinding(sql, conItem.Key);
							sql = SQLHelper.getDataBaseSQLByChartSet(conItem.Key, sql);							
							LogManager.Debug(request.CLIENT_EXCUTE_KEY, "ExecutePlan.executeQuery #3 row=" + r, sql);
							// Each failure below is logged with its SQL and rethrown as
							// DataException. The outer catch passes DataException through
							// unchanged.
							stmt = conItem.prepareCall(sql);
							if(stmt != null)
							{
								try
								{
									stmt.executeUpdate();
									stmt.close();
									stmt = null;
								}
								catch(Exception ex)
								{
									if(stmt != null) { try{ if(stmt != null) { stmt.close(); stmt = null; } }catch(Exception e) {} }
									LogManager.WriteLog(request.CLIENT_EXCUTE_KEY, "ExecuterPlan.executeQuery(#3) ERROR:" + sql, ex);
									throw new DataException("executeQuery Error (#3)", ex);
								}
							}
							else
							{
								stmt = conItem.prepareStatement(sql);
								if(stmt == null)
									throw new Exception(" statement make fail !! ExecutePlan.executeQuery #3 row=" + r);
								try
								{
									stmt.executeUpdate();
									stmt.close();
									stmt = null;
								}
								catch(Exception ex)
								{
									if(stmt != null) { try{ if(stmt != null) { stmt.close(); stmt = null; } }catch(Exception e) {} }
									LogManager.WriteLog(request.CLIENT_EXCUTE_KEY, "ExecuterPlan.executeQuery(#3-1) ERROR:" + sql, ex);
									throw new DataException("executeQuery Error (#3-1)", ex);
								}
							}
						}
						else
						{
							sql = SQLHelper.getBindingSQL(sql, request);
							sql = queryGen.getSpecialVariableBinding(sql, conItem.Key);
							sql = SQLHelper.getDataBaseSQLByChartSet(conItem.Key, sql);
							
							LogManager.Debug(request.CLIENT_EXCUTE_KEY, "ExecutePlan.executeQuery #4 row=" + r, sql);
							stmt = conItem.prepareStatement(sql);
							if(stmt == null)
								throw new DataException(" statement make fail !! ExecutePlan.executeQuery #4 row=" + r);
							try
							{
								stmt.executeUpdate();
								stmt.close();
								stmt = null;
							}
							catch(Exception ex)
							{
								if(stmt != null) { try{ if(stmt != null && !stmt.isClosed()) { stmt.close(); } stmt = null; }catch(Exception e) {} }
								LogManager.WriteLog(request.CLIENT_EXCUTE_KEY, "ExecuterPlan.executeQuery(#4) ERROR:" + sql, ex);
								throw new DataException("executeQuery Error (#4)");
							}
						}
					}
				}
			}
			
			// The statements above are already closed on success, so stmt is normally null here.
			if(stmt != null) { try{ stmt.close(); }catch(SQLException e) { } stmt = null; }	
		}
		catch(DataException ex) {			
			if(stmt != null) { try{ stmt.close(); } catch(SQLException e) { } stmt = null; }
			throw ex;
		}
		catch(Exception ex) {			
			if(stmt != null) { try{ stmt.close(); } catch(SQLException e) { } stmt = null; }
			throw new DataException(ex.getMessage(), ex);
		}
	}
	
	
	
	/**
	 * getRowBindingSQL.
	 *
	 * @param request the request
	 * @param response the response
	 * @param connItem the conn item
	 * @param sql the sql
	 * @param sortedColumns the sorted columns
	 * @param row the row
	 * @param replaceString the replace string
	 * @return the string
	 */
	public static String getRowBindingSQL(Packet request, DataSet response, DataBaseConnection connItem, String sql, KeyValueCollection sortedColumns, DataRow row, boolean replaceString){
		// Replaces each ":COLUMN" token in the SQL with that column's value from the row,
		// formatted by getBatchQueryValue in insert mode. Replacement is plain text, so ":CODE"
		// also matches the start of ":CODE_NM", and the order of sortedColumns decides which token
		// is replaced first. Columns whose key does not appear in the text are skipped.
		String result = sql;
		DataColumn col;
		QueryGenerator queryGen = new QueryGenerator(request);
		String colData;
		int len = sortedColumns.Count();
		
		for(int i=0;i<len;i++)
		{
			col = (DataColumn)sortedColumns.get(i);
			if(result.indexOf(col.Key) >= 0)
			{
				colData = queryGen.getBatchQueryValue(row.getData(col.Key), col, connItem.DbType, "N");			
				// With replaceString, Numeric values are written bare when they are "NULL" or a
				// number, and quoted otherwise. Text types are quoted with single quotes doubled,
				// so x'y becomes 'x''y'. Other types are left unreplaced. Without replaceString
				// the raw value is inserted.
				if(replaceString)
				{
					switch(col.DataType)
					{
					case DataType.Numeric :
						// Example: a Numeric value " 10.5 " is written as 10.5, while "1,000"
						// fails the number test and is written as '1,000'.
						if("NULL".equals(colData) || isNumericLiteral(colData))
							result = Utility.ReplaceAll(result, ":" + col.Key, colData.trim());
						else
							result = Utility.ReplaceAll(result, ":" + col.Key, "'" + String.valueOf(colData).replaceAll("'", "''") + "'");
						break;
					case DataType.String :
					case DataType.DateTime8 :
					case DataType.UserCode :
					case DataType.CLOB :
						if("NULL".equals(colData))
							result = Utility.ReplaceAll(result, ":" + col.Key, colData);
						else
							result =  Utility.ReplaceAll(result, ":" + col.Key, "'" + colData.replaceAll("'", "''") + "'"); 
						break;
					}
				}
				else
					result = Utility.ReplaceAll(result, ":" + col.Key, colData); 
			}
		}	
		return result;
	}
	
	/**
	 * Accepts any text that BigDecimal can parse after trimming. For example "10", "-3.5" and
	 * "1E3" pass, while null, "", "1,000" and "abc" fail.
	 */
	private static boolean isNumericLiteral(String value) {
		if(value == null)
			return false;
		try {
			new java.math.BigDecimal(value.trim());
			return true;
		}
		catch(NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * Disposes every step or action and drops both lists. After this, Execute returns its
	 * empty-list message and ExecuteAction returns "" until the plan is deserialized again.
	 */
	public void Dispose()
	{
		if(this.ExecuteList != null)
		{
			for(Execute exe : this.ExecuteList)
				exe.Dispose();
			ExecuteList.clear();
			ExecuteList = null;
		}
		
		if(this.Actions != null)
		{
			for(Action ac : this.Actions)
				ac.Dispose();
			Actions.clear();
			Actions = null;
		}
	}
}
