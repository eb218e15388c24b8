/*
 * Holds named DataTable objects for one web request and moves them in two directions: out to the
 * HTTP response, and into databases. Output goes either through a ResponseWriter or as a JSON
 * object written to the response's PrintWriter, chosen by the output mode taken from the request's
 * "OUT" value. ExecuteDML walks each table, takes one transactional connection per connection code
 * from the Packet's connection group, and issues per-row, batched or merge statements according to
 * the table's DMLType. It then commits every connection, or rolls all of them back on the first
 * failure. Every log entry is tagged with an execution key read from the request's "hashcode"
 * parameter, or generated when that is absent.
 */
package com.gallarel.Data;

import com.gallarel.collection.KeyValueCollection;
import com.gallarel.collection.KeyValueItem;
import com.gallarel.common.XMatrix;
import com.gallarel.script.ScriptUserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class DataSet {
	/**
	 * Created lazily by WriteStream and WriteError when null. WriteStream sets it back to null
	 * after flushing, so the next call builds a fresh writer.
	 */
	private ResponseWriter mResponseWriter;
	/**
	 * Tables keyed by DataTable.Key. The collection's index order is what getTable(int), every
	 * WriteStream variant and ExecuteDML iterate over. It is null after Dispose.
	 */
	private KeyValueCollection mTables;
	private HttpServletRequest mRequest;
	private HttpServletResponse mResponse;
	/**
	 * No request or response is attached here. The execution key keeps its field default and the
	 * output mode stays 0.
	 */
	public DataSet(){
		mTables= new KeyValueCollection();
	}
	public DataSet(HttpServletRequest req,HttpServletResponse res){
		mTables= new KeyValueCollection();
		mRequest =req;
		mResponse=res;
		if(req!=null){
			// Field initializers run before any constructor body, so these assignments are not
			// undone by the declarations further down.
			CLIENT_EXCUTE_KEY=req.getParameter("hashcode");
			// A missing or non-numeric OUT value is converted with a default of 0, which selects
			// ResponseWriter output.
			mOutType=Utility.ToInteger(req.getParameter("OUT"),0);
		}		
		// With no "hashcode" parameter, a generated key with prefix "EXE" is used, so this
		// request's log lines can still be grouped together.
		if(Utility.IsNullOrEmpty(CLIENT_EXCUTE_KEY)){
			CLIENT_EXCUTE_KEY=Utility.getUniqueKey("EXE");
		}
	}
	public DataSet(HttpServletRequest req,HttpServletResponse res,KeyValueCollection requestParams){
		mTables= new KeyValueCollection();
		mRequest =req;
		mResponse=res;
		if(req!=null){
			CLIENT_EXCUTE_KEY=req.getParameter("hashcode");
		}
		
		if(Utility.IsNullOrEmpty(CLIENT_EXCUTE_KEY)){
			CLIENT_EXCUTE_KEY=Utility.getUniqueKey("EXE");
		}
		
		// An OUT entry in requestParams takes precedence over the request parameter. When that
		// entry is absent, req is read directly, so req must not be null on that path.
		if(requestParams!=null && requestParams.ContainsKey("OUT")){
			mOutType=Utility.ToInteger(requestParams.get("OUT").Value,0);
		}else{
			mOutType=Utility.ToInteger(req.getParameter("OUT"),0);
		}		
	}
	
	public DataSet(HttpServletRequest req,HttpServletResponse res,JspWriter jspWriter){
		mTables= new KeyValueCollection();
		mRequest =req;
		mResponse=res;
		// OUT is read from req before the null check below, so this constructor needs a non-null
		// req.
		mOutType=Utility.ToInteger(req.getParameter("OUT"),0);
		if(req!=null){
			CLIENT_EXCUTE_KEY=req.getParameter("hashcode");
		}
		
		if(Utility.IsNullOrEmpty(CLIENT_EXCUTE_KEY)){
			CLIENT_EXCUTE_KEY=Utility.getUniqueKey("EXE");
		}
	}

	/**
	 * Discards whatever the JSP has buffered so far. pushBody then redirects the page's own later
	 * output into a new body content, so it does not reach the response. An IOException from
	 * clear() is logged and not rethrown.
	 */
	public void ClearContext(JspWriter jspWriter,PageContext context){
		try {
			jspWriter.clear();	
			context.pushBody();
		} catch (IOException e) {
			LogManager.WriteLog(CLIENT_EXCUTE_KEY,"DataSet.ClearContext()",e);
		}
	}
	
	/**
	 * Tag passed to every LogManager call, so all log lines for one request can be grouped.
	 */
	public String  CLIENT_EXCUTE_KEY="";
	/**
	 * Only the value 1 selects JSON output; every other value uses ResponseWriter.
	 */
	private int mOutType=0; //1:JSON
	
	public void setOutType(int val){
		mOutType=val;
	}

	/** 사용자 지정 responpe-writer **/
	public void setWriter(ResponseWriter writer){
		mResponseWriter=writer;
	}

	/**
	 * Any table already stored under the same name is removed first, so the returned table is
	 * always new and empty. A caller still holding the old instance keeps a table that no longer
	 * belongs to this set.
	 */
	public DataTable CreateTable(String name) throws DataException{
		if (mTables.ContainsKey(name)){
			mTables.RemoveKey(name);
		}

		DataTable dt=new DataTable(name);
		mTables.Add(dt);
		return dt;
	}

	
	/**
	 * Same replacement rule as CreateTable(String), but the new table is filled from rs by the
	 * DataTable constructor.
	 */
	public DataTable CreateTable(String name,ResultSet rs) throws DataException{
		if (mTables.ContainsKey(name)){
			mTables.RemoveKey(name);
		}

		DataTable dt=new DataTable(name,rs);
		mTables.Add(dt);
		return dt;

	}

	public void ClearTables(){
		mTables.Clear();
	}
	public void RemoveTable(String name){
		mTables.RemoveKey(name);
	}
	/**
	 * Unlike CreateTable, this keeps the existing table when the key is already present, and the
	 * argument is then ignored without any signal.
	 */
	public void AddTable(DataTable table){
		if (!mTables.ContainsKey(table.Key)){
			mTables.Add(table);
		}
	}
	
	/**
	 * An index at or past the table count yields null instead of throwing.
	 */
	public DataTable getTable(int idx){
		if (mTables.Count()>idx){
			return (DataTable)mTables.get(idx);
		}
		return null;
	}

	/**
	 * A missing key yields null.
	 */
	public DataTable getTable(String key){
		if (mTables.ContainsKey(key)){
			return (DataTable)mTables.get(key);
		}
		return null;
	}
	
	public int getTableCount(){
        // mTables is null only after Dispose; the count is then reported as 0.
        if(mTables==null){
        	return 0;
        }
        return mTables.Count();
	}

	/**
	 * Writes every table to the response in the mode chosen by mOutType. In JSON mode, the
	 * PrintWriter overload first resets the response and sets JSON headers, then WriteStreamJson
	 * emits the body. Otherwise, headers go out through the ResponseWriter, each table writes
	 * itself, and the writer is flushed and dropped.
	 */
	public void WriteStream() throws IOException,SQLException,DataException
	{
		if(mOutType==1){
			WriteStream(null);
			WriteStreamJson(mResponse.getWriter());
		}else{
			if (mResponseWriter==null){
				try{
					mResponseWriter=new ResponseWriter(mRequest,mResponse);
				}catch(Exception ex){
					LogManager.WriteLog(CLIENT_EXCUTE_KEY,"DataSet.WriteStream().Error",ex);
				}
			}
			mResponseWriter.WriteHeaders();

			// With no tables, a one-column, one-row placeholder table holding a fixed marker value
			// is written. The client therefore always receives at least one table.
			if (mTables.Count()==0){
				LogManager.WriteLog(CLIENT_EXCUTE_KEY,"DataSet.WriteStream()::DummyTable Write");
				DataTable dummy = new DataTable();
				dummy.AddColumn("DATA", false);
				DataRow drRow = dummy.AppendRow();
				drRow.setData("DATA","「N」");
				dummy.WriteStream(mResponseWriter);
			}else{
				DataTable table = null;
				for(int idx=0;idx<mTables.Count();idx++){
					table=getTable(idx);
					if (table!=null){
						LogManager.WriteLog(CLIENT_EXCUTE_KEY,"DataSet.WriteStream()","Write Table="+table.Key+", Rows="+table.getRecordCount());
						table.WriteStream(mResponseWriter);
					}
				}
			}
			// Dropping the writer after the flush means a second WriteStream call builds a new
			// ResponseWriter rather than reusing the flushed one.
			mResponseWriter.Flush();
			mResponseWriter = null;
		}
	}

	
	private boolean usePasing=false;
	private int totalCount=0;
	public void setUsePasing(boolean flag){
		usePasing=flag;
	}
	public void setTotalCount(int totcnt){
		totalCount=totcnt;
	}

	

	/**
	 * Quote character that WriteStreamJson puts around the "items" key and each table key.
	 */
	public static char WRITER_DQ='\"';
	public static String WRITER_NULL_STRING = "null";
	/**
	 * Escapes a string for use inside a double-quoted JSON or JavaScript literal. A null input
	 * yields an empty string. Example: the input a"b/c followed by a newline becomes a\"b\/c\n.
	 * Only the eight characters in the switch are rewritten; any other control character passes
	 * through unchanged. Escaping '/' keeps a literal "</" sequence out of the output.
	 */
	public static String toJS(String str){
		if(str==null){
			return "";
		}
		StringBuffer paramStringBuffer = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);

			switch (c)
			{
			case '\b':
				paramStringBuffer.append("\\b");
				break;
			case '\t':
				paramStringBuffer.append("\\t");
				break;
			case '\n':
				paramStringBuffer.append("\\n");
				break;
			case '\f':
				paramStringBuffer.append("\\f");
				break;
			case '\r':
				paramStringBuffer.append("\\r");
				break;
			case '"':
				paramStringBuffer.append("\\\"");
				break;
			case '/':
				paramStringBuffer.append("\\/");
				break;
			case '\\':
				paramStringBuffer.append("\\\\");
				break;
			default:
				paramStringBuffer.append(c);
			}

		}
		return paramStringBuffer.toString();
	}
	
	
	public void WriteStream(PrintWriter printWriter) throws IOException,DataException{
		// reset() clears buffered content, status and headers. It throws IllegalStateException
		// once the response is committed; that exception is swallowed here, and the headers are
		// still attempted.
		try{mResponse.reset();}catch(Exception ex){}
		// Prepares the response for a JSON body: the request charset, a JSON content type with
		// that charset, an Expires header, and cache headers. Every failure is swallowed, so these
		// headers are applied on a best-effort basis.
		try{
			mRequest.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
			mResponse.setContentType ("application/json;  charset="+XMatrix.WEB_REQUESTCHARSET);
			mResponse.setHeader("Expires","-1;");
			
			// Over HTTPS the response is marked private; otherwise it is marked no-cache.
			if (XMatrix.WEB_PROTOCOL.equals("https://")){
				mResponse.setHeader("Cache-control","private");
				mResponse.setHeader("Pragma","private");
			}else{
				mResponse.setHeader("Cache-Control", "no-cache");
				mResponse.setHeader("Pragma", "No-cache");  
			}
		}catch(Exception ex){}
	}	
	
	
	
	
	/**
	 * Emits {"items": {"K1": {...}, "K2": {...}}}, where each inner body comes from
	 * DataTable.WriteStreamJson. The "#SERVER_LOG#" table that WriteDMLLog fills is never
	 * included.
	 */
	public void WriteStreamJson(PrintWriter printWriter) throws IOException,DataException{
		char dq=WRITER_DQ;
	
		printWriter.print("{");
		printWriter.print(dq+"items"+dq+": {");
		if (mTables.Count()>0){
			DataTable table = null;
			int cntOfPrinted=0;
			for(int idx=0;idx<mTables.Count();idx++){
				table=getTable(idx);
				if (table!=null && !"#SERVER_LOG#".equals(table.Key)){
					// The separator is printed only after at least one table has been written.
					// Example: for tables [#SERVER_LOG#, A, B], A gets no leading comma and B is
					// preceded by ", ".
					if(cntOfPrinted!=0){
						printWriter.print(", ");
					}
					printWriter.print(dq+table.Key+dq+": {");
					table.WriteStreamJson(printWriter);
					printWriter.print("} ");
					cntOfPrinted++;
				}
			}
		}
		printWriter.print("}");
		printWriter.print("}");
	}	
	
	
	/**
	 * Writes every table in delimited form, in index order, to the given writer.
	 * RecodeLimitException from a table stops the loop and propagates to the caller.
	 */
	public void WriteStreamDelimeter(PrintWriter printWriter) throws IOException,DataException,RecodeLimitException{
		if (mTables.Count()>0){
			DataTable table = null;
			int len=mTables.Count();
			for(int idx=0;idx<len;idx++){
				table=getTable(idx);
				if (table!=null){
					table.WriteStreamDelimeter(printWriter);
				}
			}
		}
	}

	/**
	 * Same traversal as the PrintWriter overload, but this one declares no checked exceptions.
	 */
	public void WriteStreamDelimeter(OutputStream stream){
		if (mTables.Count()>0){
			DataTable table = null;
			int len=mTables.Count();
			for(int idx=0;idx<len;idx++){
				table=getTable(idx);
				if (table!=null){
					table.WriteStreamDelimeter(stream);
				}
			}
		}
	}
	/**
	 * A NullPointerException often carries no message, so a fixed text is sent in its place. Any
	 * exception raised while writing the error falls back to writing "unknown exception".
	 */
	public void WriteError(Exception e) throws IOException{
		try{
			if(e instanceof NullPointerException){
				WriteError("Null Pointer Exception");
			}else if(e instanceof ScriptUserException ){
				WriteError(e.getMessage());
			}else
				WriteError(e.getMessage());
		}catch(Exception ex){
			WriteError("unknown exception");
		}
	}

	
	/**
	 * Cuts off everything up to and including the first "Exception:" (10 characters), then trims
	 * the rest. Example: "java.io.IOException: disk full" finds "Exception:" at index 10, so
	 * substring(20) gives " disk full", which trims to "disk full".
	 */
	public void WriteError(String msg) throws IOException{
		try {
			if(!Utility.IsNullOrEmpty(msg,true)){
				int idx =msg.indexOf("Exception:");
				if(idx>=0){
					
					msg=msg.substring(idx+10);
					msg=msg.trim();
				}

			}
			// In JSON mode the response is reset, and the error is written as a retCode/retMsg
			// object. Otherwise the ResponseWriter reports it, being created first when needed.
			if(mOutType==1){
				WriteStream(null);
				WriteError(mResponse.getWriter(),msg);
			}else{
				if (mResponseWriter==null){
					try{
						mResponseWriter=new ResponseWriter(mRequest,mResponse);
					}catch(Exception ex){
						LogManager.WriteLog(CLIENT_EXCUTE_KEY,"DataSet.WriteError()",ex);
					}
				}
				mResponseWriter.WriteError(msg);
			}
		} catch (DataException e) {
			LogManager.WriteLog(CLIENT_EXCUTE_KEY,"DataSet.WriteError()",e);
		}
		
	}
	/**
	 * Writes {"retCode":"-99", "retMsg":"..."} with the message escaped by toJS. It applies the
	 * same "Exception:" stripping as the public overload but without trimming. A null message
	 * becomes an empty retMsg.
	 */
	private void WriteError(PrintWriter printWriter,String msg) throws IOException{
		if(!Utility.IsNullOrEmpty(msg,true)){
			int idx =msg.indexOf("Exception:");
			if(idx>=0){
				msg=msg.substring(idx+10);
			}
		}
		printWriter.print("{\"retCode\":\"-99\", \"retMsg\":\""+toJS(msg)+"\"}");
		
	}

	/**
	 * Saves the changed rows of every table in one transaction that spans all connections used.
	 * Success returns "". A user cancel rolls back and is rethrown. Any other failure rolls back,
	 * is logged, and has its message returned instead of thrown. Rows with status "D" or "U"
	 * require the table to have a primary-key column.
	 */
	public String  ExecuteDML(Packet pkt,DataSet logSet) throws SQLException,UserCancelException{
		String sql="";	
		PreparedStatement stmt=null;
		// One connection group serves every table. A commit or rollback at the end therefore
		// applies to all connections opened during this call.
		DataBaseConnectionGroup connectionList = pkt.getConnectionList();
		StringBuffer sbClob=null;
		try{
			DataBaseConnection item=null;
			LogManager.WriteLog(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML()","Start");
			int len=mTables.Count();
			for(int idx=0;idx<len;idx++){
				DataTable table = getTable(idx);
				boolean hasPKColumn=table.HasPrimaryKeyColumn();
				WriteDMLLog(logSet,"DBG","Read Table Start :"+table.Key+", TABLE:"+table.TableName+", Connection:"+table.getConnectionCode());
				// Throwing a plain Exception sends control to the outer catch, which rolls back
				// and returns this message.
				if (Utility.IsNullOrEmpty(table.getConnectionCode())){
					throw new Exception("Missing connection infomation.");
				}
				// DbType is resolved again from the connection code, with the table's current
				// value passed along. Later SQL generation and the merge branch use the resolved
				// value.
				table.DbType=QueryGenerator.getDbType(table.getConnectionCode(),table.DbType);
				item = connectionList.getConnection(table.getConnectionCode());

				// BeginTransaction runs only for a newly created connection. A later table on the
				// same connection code reuses it, inside the transaction already open.
				if(item==null){
					item = connectionList.CreateConnection(table.getConnectionCode(),pkt.UserCode,pkt.getCancelKey());
					WriteDMLLog(logSet,"DBG","Connection Created :"+table.getConnectionCode());
					WriteDMLLog(logSet,"DBG","Begin Transaction :"+table.getConnectionCode());
					item.BeginTransaction();
				}
				
				// One statement per row. GetDMLCommand embeds the values in the SQL text, except
				// CLOB columns, which are bound as character streams. The binding order is column
				// iteration order, starting at parameter 1.
				if(table.DMLType==DMLType.Default){
					WriteDMLLog(logSet,"DBG","Begin DML(SQL) ("+table.TableName+") Total:"+table.getRecordCount());
					try{
						
						for(int r=0;r<table.getRecordCount();r++){
							// Cancellation is checked before every row, so a cancel stops the
							// table part-way through, and the outer handler rolls everything back.
							if(pkt.IsCanceled(pkt.getCancelKey())){
								throw new UserCancelException();
							}
							DataRow drRow = table.getRow(r);
							if(!hasPKColumn && 
									("D".equals(drRow.getRowStatus()) || "U".equals(drRow.getRowStatus())) ){
								throw new DataException("primary key was not found in ["+table.Key+"].");
							}
							sql=table.GetDMLCommand(r,table.TableName, table.DbType,pkt);
							// When the packet carries "#DEBUG#", SQL text goes into logSet's
							// server-log table; otherwise it goes only to the debug log.
							if(pkt.getParam("#DEBUG#")!=null){
								WriteDMLLog(logSet,"DBG","ExecuteUpdate:"+sql);	
							}else{
								LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML().ExecuteUpdate",sql);	
							}
							// The charset conversion is applied to the whole SQL text, and
							// separately to each CLOB value before it is bound.
							sql=table.getDataBaseSQLByChartSet(sql);
							stmt = item.prepareStatement(sql);
							int clobIndex=1;
							boolean ispass=false;
							Iterator<KeyValueItem> col = table.getColumns().getIterator();
							while(col.hasNext()){
								DataColumn column = ((DataColumn)col.next());
								
								ispass=false;
								// Only CLOB columns that have a KeyType are bound. For a "D" row,
								// non-primary CLOBs are skipped, so only key CLOBs fill that
								// statement's placeholders.
								if(column.KeyType!=KeyType.None && column.DataType==DataType.CLOB){
									if("D".equals(drRow.getRowStatus()) && column.KeyType!=KeyType.Primary ){
										ispass=true;
									}
									if(!ispass){
										sbClob = new StringBuffer();
										String temp=table.getRow(r).getString(column.Key,"");
										temp=table.getDataBaseSQLByChartSet(temp);
										sbClob.append(temp);
										stmt.setCharacterStream(clobIndex,new StringReader(sbClob.toString()),sbClob.length());
										sbClob=null;
										clobIndex++;
									}
								}
							}
							
							stmt.executeUpdate();
							stmt.close();
							stmt=null;			
						}
					}catch(UserCancelException ex){
						throw ex;
					}catch(DataException ex){
						throw ex;
					}catch(SQLException ex){
						throw new DataException("SQL Error "+ex.getMessage()+sql,ex);
					}catch(Exception ex){
						throw new DataException("SQL Error "+ex.getMessage() +sql,ex);
					}
					
					

				}else if(table.DMLType==DMLType.Batch){//batch mode
					PreparedStatement insertstmt=null;
					PreparedStatement updatestmt=null;
					PreparedStatement deletestmt=null;
					try{
						WriteDMLLog(logSet,"DBG","Begin DML(Batch) ("+table.TableName+") Total:"+table.getRecordCount());
						int statmentIndex=0;
						String colValue="";
						String insertSQL=table.GetBatchDMLCommand(table.TableName, table.DbType,pkt,"N");
						String updateSQL=table.GetBatchDMLCommand(table.TableName, table.DbType,pkt,"U");
						String deleteSQL=table.GetBatchDMLCommand(table.TableName, table.DbType,pkt,"D");
						int cntOfI=0;
						int cntOfU=0;
						int cntOfD=0;
						insertSQL = table.getDataBaseSQLByChartSet(insertSQL);
						updateSQL = table.getDataBaseSQLByChartSet(updateSQL);
						deleteSQL = table.getDataBaseSQLByChartSet(deleteSQL);
						
						insertstmt = item.prepareStatement(insertSQL);
						updatestmt = item.prepareStatement(updateSQL);
						deletestmt = item.prepareStatement(deleteSQL);
						insertstmt.setFetchSize(2000);
						updatestmt.setFetchSize(2000);
						deletestmt.setFetchSize(2000);
						
						WriteDMLLog(logSet,"DBG","Execute Batch SQL (N):"+insertSQL);
						WriteDMLLog(logSet,"DBG","Execute Batch SQL (U):"+updateSQL);
						WriteDMLLog(logSet,"DBG","Execute Batch SQL (D):"+deleteSQL);
						
						// Converts each cell to its bound form. The returned text "NULL" means a
						// SQL NULL is bound instead of the value.
						com.gallarel.Data.QueryGenerator QG = new com.gallarel.Data.QueryGenerator(pkt);
						
						
						for(int r=0;r<table.getRecordCount();r++){
							if(pkt.IsCanceled(pkt.getCancelKey())){
								throw new UserCancelException();
							}
							DataRow drRow = table.getRow(r);
							if(!hasPKColumn && ("D".equals(drRow.getRowStatus()) || "U".equals(drRow.getRowStatus()) )){
								throw new DataException("primary key was not found in ["+table.Key+"].");
							}
							if("N".equals(drRow.getRowStatus())){
								statmentIndex = 0;
								// statmentIndex advances only for String, DateTime8, Numeric and
								// CLOB columns. Placeholders in GetBatchDMLCommand's text have to
								// line up with exactly these columns, in column order.
								int cCnt=table.getColumnCount();
								for(int c=0;c<cCnt;c++){
									DataColumn column = table.getColumn(c);
									if(column.KeyType==KeyType.None){
										continue;
									}
									if(column.SaveMode==SaveMode.UpdateOnly){
										continue;
									}
									switch(column.DataType){
									case DataType.String:
									case DataType.DateTime8:
										statmentIndex++;	
										colValue=QG.getBatchQueryValue(drRow.getData(column.Key), column, table.DbType,"N");
										if("NULL".equals(colValue)){
											insertstmt.setNull(statmentIndex, 0);
											LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML(insertstmt.setNull("+column.Key+")");
										}else{
											colValue = table.getDataBaseSQLByChartSet(colValue);
											insertstmt.setString(statmentIndex,colValue);
											LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML(insertstmt.setString("+column.Key+","+colValue+")");
										}
										break;
									case DataType.Numeric:	
										statmentIndex++;		
										colValue=QG.getBatchQueryValue(drRow.getData(column.Key), column, table.DbType,"N");
										if("NULL".equals(colValue)){
											insertstmt.setNull(statmentIndex, 0);
											LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML(insertstmt.setNull("+column.Key+")");
										}else{
											insertstmt.setDouble(statmentIndex,Utility.ToDouble(colValue, 0));
											LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML(insertstmt.setDouble("+column.Key+","+colValue+")");
										}
										break;
									case DataType.CLOB:
										statmentIndex++;	
										sbClob = new StringBuffer();
										colValue = drRow.getString(column.Key,"");
										colValue = table.getDataBaseSQLByChartSet(colValue);
										sbClob.append(colValue);
										
										
										insertstmt.setCharacterStream(statmentIndex,new StringReader(sbClob.toString()),sbClob.length());
										sbClob=null;
										LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML(insertstmt.setCharacterStream("+column.Key+","+colValue+")");
										break;
									}
									
								} 
								insertstmt.addBatch();
								cntOfI++;
								if(cntOfI%2000==1){
									insertstmt.executeBatch();
									insertstmt.clearBatch();
									cntOfI=0;
									LogManager.WriteLog("DataSet.ExecuteDML(Insert statement.execute & clear batch)");
								}
								
							}else if("U".equals(drRow.getRowStatus())){
								statmentIndex = 0;
								int cCnt = table.getColumnCount();
								for(int c=0;c<cCnt;c++){
									DataColumn column = table.getColumn(c);
									if(column.KeyType==KeyType.None  || column.KeyType==KeyType.Primary){
										continue;
									}
									if(column.SaveMode==SaveMode.InsertOnly){
										continue;
									}
									switch(column.DataType){
									case DataType.String:
									case DataType.DateTime8:
										statmentIndex++;	
										colValue=QG.getBatchQueryValue(drRow.getData(column.Key), column, table.DbType,"U");
										if("NULL".equals(colValue)){
											updatestmt.setNull(statmentIndex, 0);
											LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML(updatestmt.setNull("+column.Key+")");
										}else{
											colValue = table.getDataBaseSQLByChartSet(colValue);
											updatestmt.setString(statmentIndex,colValue);
											LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML(updatestmt.setString("+column.Key+","+colValue+")");
										}
										break;
									case DataType.Numeric:	
										statmentIndex++;		
										colValue=QG.getBatchQueryValue(drRow.getData(column.Key), column, table.DbType,"U");
										if("NULL".equals(colValue)){
											updatestmt.setNull(statmentIndex, 0);
											LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML(updatestmt.setNull("+column.Key+")");
										}else{
											updatestmt.setDouble(statmentIndex,Utility.ToDouble(colValue, 0));
											LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML(updatestmt.setDouble("+column.Key+","+colValue+")");
										}
										break;		
									case DataType.CLOB:
										statmentIndex++;
										sbClob = new StringBuffer();
										colValue = drRow.getString(column.Key,"");
										colValue = table.getDataBaseSQLByChartSet(colValue);
										sbClob.append(colValue);
																				
										updatestmt.setCharacterStream(statmentIndex,new StringReader(sbClob.toString()),sbClob.length());
										sbClob=null;
										LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML(updatestmt.setCharacterStream("+column.Key+","+colValue+")");
										break;	
									}
									
								} 
								/** key columns (KeyType 3) **/
								for(int c=0;c<cCnt;c++){
									// The primary columns are bound after the SET values, so they
									// fill the trailing WHERE placeholders. Example: with columns
									// A (primary), B and C, B binds to 1, C to 2 and A to 3.
									DataColumn column = table.getColumn(c);
									if(column.KeyType!=KeyType.Primary){
										continue;
									}
									switch(column.DataType){
									case DataType.String:
									case DataType.DateTime8:
										statmentIndex++;	
										colValue=QG.getBatchQueryValue(drRow.getData(column.Key), column, table.DbType,"U");
										if("NULL".equals(colValue)){
											updatestmt.setNull(statmentIndex, 0);
											LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML(updatestmt.setNull("+column.Key+")");
										}else{
											colValue = table.getDataBaseSQLByChartSet(colValue);
											updatestmt.setString(statmentIndex,colValue);
											LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML(updatestmt.setString("+column.Key+","+colValue+")");
										}
										break;
									case DataType.Numeric:	
										statmentIndex++;		
										colValue=QG.getBatchQueryValue(drRow.getData(column.Key), column, table.DbType,"U");
										if("NULL".equals(colValue)){
											updatestmt.setNull(statmentIndex, 0);
											LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML(updatestmt.setNull("+column.Key+")");
										}else{
											updatestmt.setDouble(statmentIndex,Utility.ToDouble(colValue, 0));
											LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML(updatestmt.setDouble("+column.Key+","+colValue+")");
										}
										break;	
									case DataType.CLOB:
										statmentIndex++;
										sbClob = new StringBuffer();
										colValue = drRow.getString(column.Key,"");
										colValue = table.getDataBaseSQLByChartSet(colValue);
										sbClob.append(colValue);
																				
										updatestmt.setCharacterStream(statmentIndex,new StringReader(sbClob.toString()),sbClob.length());
										sbClob=null;
										LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML(updatestmt.setCharacterStream("+column.Key+","+colValue+")");
										break;	
									}
								} 
								updatestmt.addBatch();
								cntOfU++;
								if(cntOfU%2000==1){
									updatestmt.executeBatch();
									updatestmt.clearBatch();
									cntOfU=0;
									LogManager.WriteLog("DataSet.ExecuteDML(Update statement.execute & clear batch)");
								}
								
								
							}else if("D".equals(drRow.getRowStatus())){
								statmentIndex = 0;
								int cCnt = table.getColumnCount();
								for(int c=0;c<cCnt;c++){
									DataColumn column = table.getColumn(c);
									if(column.KeyType!=KeyType.Primary){
										continue;
									}
									
									switch(column.DataType){
									case DataType.String:
									case DataType.DateTime8:
										statmentIndex++;	
										colValue=QG.getBatchQueryValue(drRow.getData(column.Key), column, table.DbType,"D");
										if("NULL".equals(colValue)){
											deletestmt.setNull(statmentIndex, 0);
											LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML(deletestmt.setNull("+column.Key+")");
										}else{
											colValue = table.getDataBaseSQLByChartSet(colValue);
											deletestmt.setString(statmentIndex,colValue);
											LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML(deletestmt.setString("+column.Key+","+colValue+")");
										}
										break;
									case DataType.Numeric:	
										statmentIndex++;		
										colValue=QG.getBatchQueryValue(drRow.getData(column.Key), column, table.DbType,"D");
										if("NULL".equals(colValue)){
											deletestmt.setNull(statmentIndex, 0);
											LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML(deletestmt.setNull("+column.Key+")");
										}else{
											deletestmt.setDouble(statmentIndex,Utility.ToDouble(colValue, 0));
											LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML(deletestmt.setDouble("+column.Key+","+colValue+")");
										}
										break;
									case DataType.CLOB:
										statmentIndex++;
										sbClob = new StringBuffer();
										colValue = drRow.getString(column.Key,"");
										colValue = table.getDataBaseSQLByChartSet(colValue);
										sbClob.append(colValue);
																				
										deletestmt.setCharacterStream(statmentIndex,new StringReader(sbClob.toString()),sbClob.length());
										sbClob=null;
										LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML(deletestmt.setCharacterStream("+column.Key+","+colValue+")");
										break;		
									}
									
								} 
								deletestmt.addBatch();
								cntOfD++;
								if(cntOfD%2000==1){
									deletestmt.executeBatch();
									deletestmt.clearBatch();
									cntOfD=0;
									LogManager.WriteLog("DataSet.ExecuteDML(Delete statement.execute & clear batch)");
								}

							}
						}
						
						// Whatever is still queued is executed in this order: deletes first, then
						// inserts, then updates. Each statement is then closed.
						if(deletestmt!=null){
							deletestmt.executeBatch();
							deletestmt.close();
						}
						
						if(insertstmt!=null){
							insertstmt.executeBatch();
							insertstmt.close();
						}
						if(updatestmt!=null){
							updatestmt.executeBatch();	
							updatestmt.close();	
						}
						
						
						
						
						insertstmt=null;
						updatestmt=null;
						deletestmt=null;
						
					}catch(UserCancelException ex){
						throw ex;
					}catch(DataException ex){
						throw ex;
					}catch(Exception ex){
						
						throw new DataException("SQL Error "+ex.getMessage() +sql,ex);
					}
				}else if(table.DMLType==DMLType.Merge){
					WriteDMLLog(logSet,"DBG","Begin DML(Merge) ("+table.TableName+") Total:"+table.getRecordCount());
					switch(table.DbType){
						case DBType.DBOracle:
						case DBType.DBSQLServer:
						case DBType.DBSQLServer2005:
						case DBType.DBSQLServer2008:
							for(int r=0;r<table.getRecordCount();r++){
								try{
									if(pkt.IsCanceled(pkt.getCancelKey())){
										throw new UserCancelException();
									}
									DataRow drRow = table.getRow(r);
									if(!hasPKColumn && ("D".equals(drRow.getRowStatus()) || "U".equals(drRow.getRowStatus()))) {
										throw new DataException("primary key was not found in ["+table.Key+"].");
									}
									sql=table.GetMergeCommand(r,table.TableName, table.DbType,pkt);
									sql = table.getDataBaseSQLByChartSet(sql);
									stmt = item.prepareStatement(sql);
									stmt.executeUpdate();
									stmt.close();
									stmt=null;
									if(pkt.getParam("#DEBUG#")!=null){
										WriteDMLLog(logSet,"DBG","ExecuteUpdate(Merge):"+sql);	
									}else{
										LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML().ExecuteUpdate(Merge)",sql);	
									}
								}catch(DataException ex){
									throw ex;
								}catch(Exception ex){
									throw new DataException("SQL Error "+ex.getMessage()+sql,ex);
								}
								
							}
							break;
						default:
							// A "D" row runs its delete directly. Any other row first counts
							// matching rows; a positive count turns it into "U", anything else
							// into "N", and GetDMLCommand then builds the update or insert. The
							// rewritten status stays on the row after this call.
							ResultSet resultset=null;
							int rowcount=0;
							for(int r=0;r<table.getRecordCount();r++){
								try{
									if(pkt.IsCanceled(pkt.getCancelKey())){
										throw new UserCancelException();
									}
									DataRow drRow = table.getRow(r);
									if(!hasPKColumn && ("D".equals(drRow.getRowStatus()) || "U".equals(drRow.getRowStatus()) )){
										throw new DataException("primary key was not found in ["+table.Key+"].");
									}
									if("D".equals(drRow.getRowStatus())){
										sql=table.GetDMLCommand(r,table.TableName, table.DbType,pkt);
										if(pkt.getParam("#DEBUG#")!=null){
											WriteDMLLog(logSet,"DBG","ExecuteUpdate:"+sql);	
										}else{
											LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML().ExecuteUpdate",sql);	
										}
										sql = table.getDataBaseSQLByChartSet(sql);
										stmt = item.prepareStatement(sql);
										stmt.executeUpdate();
										stmt.close();
										stmt=null;
									}else{
										sql=table.GetRecordCountCommand(r,table.TableName, table.DbType,pkt);
										sql = table.getDataBaseSQLByChartSet(sql);
										stmt = item.prepareStatement(sql);
										resultset = stmt.executeQuery();
										if(pkt.getParam("#DEBUG#")!=null){
											WriteDMLLog(logSet,"DBG","ExecuteUpdate:#1 "+sql);	
										}else{
											LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML().getRecordCount",sql);	
										}
										rowcount=0;
										// If several rows come back, the last value wins. No rows
										// leaves 0, and a non-numeric value maps to -1; both lead
										// to an insert. Example: a count of 1 turns an "N" row
										// into an update.
										while(resultset.next()){
											rowcount =getIntValue(resultset.getObject(1),-1);
										}
										resultset.close();
										resultset=null;
										stmt.close();
										stmt=null;
										if(rowcount>0){
											table.getRow(r).setRowStatus("U");
										}else{
											table.getRow(r).setRowStatus("N");
										}
										sql=table.GetDMLCommand(r,table.TableName, table.DbType,pkt);
										if(pkt.getParam("#DEBUG#")!=null){
											WriteDMLLog(logSet,"DBG","ExecuteUpdate:#2 "+sql);	
										}else{
											LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML().ExecuteUpdate",sql);	
										}
										sql = table.getDataBaseSQLByChartSet(sql);
										stmt = item.prepareStatement(sql);
										int clobIndex=1;
										boolean ispass=false;
										Iterator<KeyValueItem> col = table.getColumns().getIterator();
										while(col.hasNext()){
											DataColumn column = ((DataColumn)col.next());
											ispass=false;
											if(column.KeyType!=KeyType.None && column.DataType==DataType.CLOB){
												if("D".equals(drRow.getRowStatus()) && column.KeyType!=KeyType.Primary ){
													ispass=true;
												}
												if(!ispass){
													sbClob = new StringBuffer();
													String temp=table.getRow(r).getString(column.Key,"");
													temp=table.getDataBaseSQLByChartSet(temp);
													sbClob.append(temp);
													stmt.setCharacterStream(clobIndex,new StringReader(sbClob.toString()),sbClob.length());
													sbClob=null;
													clobIndex++;

												}
											}
										}
										stmt.executeUpdate();
										stmt.close();
										stmt=null;
									}			
								}catch(UserCancelException ex){
									throw ex;
								}catch(DataException ex){
									throw ex;
								}catch(Exception ex){
									throw new DataException("SQL Error "+ex.getMessage()+sql,ex);
								}
							}
							break;
					}
				}

				
				WriteDMLLog(logSet,"DBG","End DML ("+table.TableName+")");
			}
			
			// Reached only after every table succeeded. All connections are committed, then
			// closed. Each row's statement is closed and nulled inside the loops.
			connectionList.CommitTransaction();
			connectionList.Close();
			if(stmt!=null){
				stmt.close();
			}

		}catch(UserCancelException ex){
			connectionList.RollBackTransaction();
			connectionList.Close();
			if(stmt!=null){
				stmt.close();
			}
			stmt=null;
			throw ex;
		}catch(Exception e){
			connectionList.RollBackTransaction();
			connectionList.Close();
			if(stmt!=null){
				stmt.close();
			}
			stmt=null;
			LogManager.WriteLog(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML().Error",e);
			return e.getMessage();
		}
		stmt=null;
		return "";
	}

	
	/**
	 * Reads a driver-returned value as an int. Null gives defValue, and any Number is truncated
	 * through intValue(). Other objects are parsed from their text as a double, then truncated.
	 * Example: "12.9" gives 12, and "abc" gives defValue.
	 */
	public int getIntValue(Object columnValue, int defValue){
		if(columnValue==null){
			return defValue;
		}
		if(columnValue instanceof BigDecimal){
			BigDecimal decimal =((BigDecimal)columnValue);
			return decimal.intValue();
		}
		if(columnValue instanceof Double ){
			return ((Double)columnValue).intValue(); 
		}else if(columnValue instanceof Integer){
			return ((Integer)columnValue).intValue();
		}
		if(columnValue instanceof Number ){
			return ((Number)columnValue).intValue(); 
		}
		try{
			Number dbl=Double.parseDouble(""+columnValue);
			return dbl.intValue();
		}catch(Exception ex){}
		
		return defValue;
	}

	/**
	 * Appends a timestamped row to logSet's "#SERVER_LOG#" table, creating it with three columns
	 * on first use, and mirrors the text to the debug log. A null logSet returns before anything
	 * is recorded.
	 */
	private void WriteDMLLog(DataSet logSet,String type,String log){
		try{
			if(logSet==null){
				return;
			}
			DataTable dtLog=logSet.getTable("#SERVER_LOG#");
			if (dtLog==null){
				dtLog=logSet.CreateTable("#SERVER_LOG#");
				dtLog.AddColumn("LOG_TIME", false);
				dtLog.AddColumn("LOG_TYPE", false);
				dtLog.AddColumn("LOG_DATA", false);
			}			

			Date logDate = new Date();
			// Timestamps use the server's default time zone, with second precision.
			SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String logDateString = transFormat.format(logDate);

			DataRow drRow = dtLog.AppendRow();
			drRow.setData("LOG_TIME",logDateString);
			drRow.setData("LOG_TYPE",type);
			drRow.setData("LOG_DATA",log);
			LogManager.Debug(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML()",log);
		}catch(DataException e){
			LogManager.WriteLog(CLIENT_EXCUTE_KEY,"DataSet.ExecuteDML().Error",e);
		}
	}
	
	/**
	 * Set to true after WriteJsonResponse finishes, including when it failed. Callers read it to
	 * learn that the response has already been written.
	 */
	private boolean mResponseWriteEnd;
	public boolean getResponseWriteEnd(){
		return mResponseWriteEnd;
	}
	public void setResponseWriteEnd(boolean value){
		mResponseWriteEnd=value;
	}
	
	/**
	 * Resets the response, sets JSON headers, and copies the file to it line by line as UTF-8.
	 * Each line is re-terminated with println's separator, and the writer is closed afterwards. On
	 * failure it logs and tries to append an error object; a failure there is ignored. The reader
	 * is closed in every case.
	 */
	public void WriteJsonResponse(File f){
		BufferedReader br=null;
		try{
			WriteStream(null);
			PrintWriter writer = mResponse.getWriter();
	        br = new BufferedReader(new InputStreamReader(new FileInputStream(f),"UTF-8"));
			
	        String s = null;
	        while((s=br.readLine()) != null){
	        	writer.println(s);
	        }
	        writer.flush();
	        writer.close();
		}catch(Exception ex){
			LogManager.WriteLog("DataSet.WriteJsonResponse(file)",ex);
			try{
				WriteError(mResponse.getWriter(),ex.getMessage());
			}catch(Exception exx){
				
			}
		}finally{
			if(br!=null) try {br.close();} catch (IOException ex) {}
		}
		mResponseWriteEnd=true;
	}
	
	/**
	 * Returns the response's own writer. After WriteStream(null) it receives a JSON body under the
	 * headers set there.
	 */
	public PrintWriter  getResponseWriter() throws IOException{
		return mResponse.getWriter() ;
	}
	
	/**
	 * Disposes the writer and every table, then drops the request and response. Afterwards mTables
	 * is null, so getTableCount returns 0 and most other methods can no longer be used on this
	 * instance.
	 */
	public void Dispose(){
		if (mResponseWriter!=null){
			mResponseWriter.Dispose();
			mResponseWriter=null;
		}
		
		if(mTables!=null){
			int len=mTables.Count();
			for(int i=0;i<len;i++){
				((DataTable)mTables.get(i)).Dispose();
			}
			mTables.Clear();			
			mTables=null;
		}
		mRequest=null;
		mResponse=null;
	}

}
