/*
 * Runs one audit pass. It reserves a new master sequence in MTX_AUDIT_MST and loads the active
 * table/column filter rows. It then reads successful agent-log SQL within a date range and parses
 * each statement with the general SQL parser. For each statement whose tables and columns match a
 * filter, it batches one MTX_AUDIT_LOG row. Run does the whole pass on one connection with
 * auto-commit off, so the master row and the audit rows commit or roll back together.
 * parseTableColumnList walks each parsed statement tree to collect uppercase table names with
 * their column references, which Run compares against the filter patterns. Progress and
 * per-statement outcomes go into an in-memory log table through WriteLog, but only while LogWrite
 * is true.
 */
package com.gallarel.sqlParsor;

import com.gallarel.Data.DataException;
import com.gallarel.Data.DataRow;
import com.gallarel.Data.DataTable;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.collection.KeyValueItemSet;
import com.gallarel.common.jco.Generator;

import gudusoft.gsqlparser.EDbVendor;
import gudusoft.gsqlparser.TCustomSqlStatement;
import gudusoft.gsqlparser.TGSqlParser;
import gudusoft.gsqlparser.nodes.TObjectNameList;
import gudusoft.gsqlparser.nodes.TTable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Audit {
    /**
     * Gates every WriteLog call, including the FILTER and PASS dumps of each statement, so it must
     * be set before Run is called; when false the log table stays empty.
     */
    public Boolean LogWrite        = false                            ;
    /**
     * Created lazily by CreateLogTable and never cleared, so a second Run on the same instance
     * appends to the rows of the first.
     */
    private DataTable mLogTable    ;
    
    /**
     * Returns null until Run has been called at least once.
     */
    public DataTable getLogTable() {
        return this.mLogTable;
    }

    public Audit(){
        
    }

    /**
     * Returns the new master sequence, or -1 when no filter row has USE_YN 'Y' or the run does
     * not commit. A SQL or other exception is written to the log table and the work is rolled
     * back.
     */
    public int Run(int dbType, String fromDate, String toDate, String userCode, String description){
        Connection      conn        = null              ;
        PreparedStatement stmt      = null              ;
        PreparedStatement insertstmt= null              ;
        ResultSet       result      = null              ;
        DataTable       dtList      = null              ; //감사대상 TABLE / COLUMN 목록
        DataRow         drRow       = null              ;
        StringBuffer    sbQuery     = new StringBuffer();
        TGSqlParser     sqlParsor   = null              ;
        int             ret         = 0                 ;
        // First holds MAX(AUDIT_SEQ), then the new master sequence; the same value is written into
        // every audit row of this run and returned on commit.
        int             resultCode  = 1                 ;
        // Set only after conn.commit succeeds; the finally block rolls back while it is false, and
        // the return value depends on it.
        boolean         committed   = false             ;
        String          auditCode   = ""                ;
        String          sqlText     = ""                ;
        
        try{
            // Must come before the first WriteLog, which appends rows to mLogTable.
            CreateLogTable()    ;
            WriteLog("START"    , "Audit Started"                                                                                                                                                    );
            WriteLog("PARAMS"   , "dbType :" + dbType+ ", From:"+fromDate+ ", To:"+toDate+", User:"+userCode+", Desc:"+description                                                               );
            
            WriteLog("WORK"     , "Connec To Database."                                                                                                                                                   );
            //DATABASE CONNECT
            Generator gen       = new Generator()       ;
            conn                = gen.getConnectionDefault();
            // Auto-commit is off so that the master insert and the batched audit rows form one
            // transaction that the finally block can undo.
            conn.setAutoCommit(false);
            
            //GET MAX AUDIT MASTER SEQ
            sbQuery.append(" SELECT MAX(AUDIT_SEQ) FROM MTX_AUDIT_MST ");
            insertstmt          = conn.prepareStatement(sbQuery.toString());
            result              = insertstmt.executeQuery()     ;
            if (result.next()){
                // On an empty table MAX returns SQL NULL, which getInt reads as 0, so the next
                // sequence becomes 1.
                resultCode      = result.getInt(1);
            }
            result.close();
            
            //NEW MASTER SEQ CREATED
            resultCode++        ;
            // Resets a zero or negative result to 1, for example when the maximum was
            // Integer.MAX_VALUE and the increment wrapped around.
            if(resultCode <= 0) {
                resultCode      = 1                ;
            }
            insertstmt.close();

            WriteLog("WORK"     , "get Audit master  key"                                                                                                                                                   );
            
            // Insert Audit master
            sbQuery.delete(0, sbQuery.length());
            sbQuery.append(" INSERT INTO MTX_AUDIT_MST ");
            sbQuery.append("   ( AUDIT_SEQ  , DESCRIPTION ,USER_CODE ");
            sbQuery.append("   , FROM_DATE  ,TO_DATE     , AUDIT_DATE) VALUES (?,?,?,?,?,?) ");
            insertstmt          = conn.prepareStatement(sbQuery.toString());
            insertstmt.setInt(1, resultCode);
            insertstmt.setString(2, description);
            insertstmt.setString(3, userCode);
            insertstmt.setString(4, fromDate);
            insertstmt.setString(5, toDate);
            // An empty string does not split into three parts, so getSQLTimeStamp falls back to
            // the current time.
            insertstmt.setTimestamp(6, this.getSQLTimeStamp("", false));
            
            insertstmt.executeUpdate()  ;
            
            WriteLog("WORK"     , "Audit master Inserted"                                                                                                                                                   );


            //Get Audit Filter List
            sbQuery.delete(0, sbQuery.length());
            sbQuery.append(" SELECT AUDIT_ID, TABLE_NAME, COLUMN_NAME FROM  MTX_AUDIT_LIST WHERE USE_YN ='Y' ");
            stmt                = conn.prepareStatement(sbQuery.toString());
            result              = stmt.executeQuery()       ;
            
            dtList              = new DataTable("FILTER", result)   ;
            dtList.FetchRows()                                      ;
            // Returning here still runs the finally block, which rolls back the master row because
            // committed is false.
            if(dtList.getRecordCount()==0) {
                return -1;   
            }
            result.close();
            
            
            //convert to uppper
            for(int r =0; r <dtList.getRecordCount(); r++) {
                drRow           = dtList.getRow(r);
                // Filters are uppercased and trimmed so that they compare directly with the
                // uppercase names from parseTableColumnList; a null value becomes the text "null".
                drRow.setData("TABLE_NAME", (""+drRow.getData("TABLE_NAME")).toUpperCase().trim());
                drRow.setData("COLUMN_NAME",(""+drRow.getData("COLUMN_NAME")).toUpperCase().trim());
            }
            
            WriteLog("WORK"     , "GET AUDIT LIST : " + dtList.getRecordCount()+"rows"                                                                                                                                                );

            //Create Agent Log QUERY
            sbQuery.delete(0, sbQuery.length());
            sbQuery.append(" SELECT MODULE_CODE, USER_CODE, IP_ADDR ");
            sbQuery.append("         , OBJECT_CODE AS DBMS_CODE  ");
            sbQuery.append("         , SQL_TEXT  ");
            sbQuery.append("         , LOG_ATTR1 AS REPORT_CODE  ");
            sbQuery.append("  FROM MTX_AGENT_LOG  ");
            sbQuery.append("  WHERE LOGTYPE_CODE ='190' AND LOG_RESULT ='Success' ");
            sbQuery.append("   AND  LOG_START_TIME  BETWEEN ? AND  ? ");
            
            //query executed
            stmt                = conn.prepareStatement(sbQuery.toString());
            // The range runs from the start of the From day to the end of the To day.
            Timestamp frstamp   = this.getSQLTimeStamp(fromDate, false);
            Timestamp tostamp   = this.getSQLTimeStamp(toDate, true);
            stmt.setTimestamp(1, frstamp);
            stmt.setTimestamp(2, tostamp);
            
            result              = stmt.executeQuery();
            WriteLog("WORK",    "READ AGENT LOG LIST START");
            
            //SqlParsor Init
            EDbVendor vender    = ParsorHelper.getDataBaseVender(dbType);
            // One parser serves every log row; each loop pass overwrites its sqltext and re-parses
            // it.
            sqlParsor           = new TGSqlParser(vender    );
            
            //Audit Insert Query
            sbQuery.delete(0, sbQuery.length());
            sbQuery.append(" INSERT INTO MTX_AUDIT_LOG ");
            sbQuery.append(" (AUDIT_SEQ    , AUDIT_ID  , REPORT_CODE ");
            sbQuery.append("   ,USER_CODE  , IP_ADDR   , DBMS_CODE ");
            sbQuery.append("   ,LOG_SQL    , LOG_DATE)  ");
            sbQuery.append(" VALUES(?,?,?,?,?,?,?,?)  ");
            // Prepared once and filled per matching row through addBatch; everything is sent by a
            // single executeBatch after the read loop.
            insertstmt          = conn.prepareStatement(sbQuery.toString());
            insertstmt.setFetchSize(2000);
            
            //Agent Log Row List
            while (result.next()){
                //SQL TEXT CREATE
                sqlText         = ""                ;
                try {
                    // Reads the column as a Clob line by line, re-adding a newline after each
                    // line. Any failure here is swallowed and leaves sqlText empty for the
                    // getString fallback below.
                    Clob clob           = result.getClob("SQL_TEXT");
                    BufferedReader reader = new BufferedReader(clob.getCharacterStream());
                    StringBuffer sqlBuffer = new StringBuffer();
                    String read         = ""                ;
                    while ((read = reader.readLine()) != null){
                        sqlBuffer.append(read + "\n");
                    }
                    sqlText             = sqlBuffer.toString();                    
                }catch (Exception e) {
                }
                if (sqlText.equals("")){
                    // Fallback when the Clob read failed or produced nothing; getString may return
                    // null, which the next check handles.
                    sqlText             = result.getString("SQL_TEXT")  ;
                }
                if(sqlText ==null || sqlText.equals("")) {
                    // Rows with no SQL text are skipped without parsing or logging.
                    continue;
                }
                
                //SQL Parsing
                sqlParsor.sqltext   = sqlText           ;
                // A return value of 0 means the parse succeeded; any other value is logged as
                // ERROR further down and the row is not audited.
                ret                 = sqlParsor.parse() ;
                
                
                //Parse OK
                if(ret == 0){
                    // Built fresh for each log row; it merges the tables and columns of every
                    // statement in the parsed text.
                    KeyValueCollection tableColumns = new KeyValueCollection();
                    
                    //Collect to table List
                    for(int statementIndex = 0; statementIndex < sqlParsor.sqlstatements.size(); statementIndex++){
                        TCustomSqlStatement sqlTree = sqlParsor.sqlstatements.get(statementIndex);
                        this.parseTableColumnList(sqlTree, tableColumns);
                    }
                    
                    //compare to Audit Table/column List
                    Boolean     filterAable     = false;
                    auditCode   = ""                ;
                    TABLE_LOOP:
                    for(int tableIndex =0; tableIndex < tableColumns.Count(); tableIndex++    ) {
                        KeyValueItemSet tableSet    = (KeyValueItemSet)tableColumns.get(tableIndex);
                        String          tableName   = tableSet.Value                ;

                        FILTER_LOOP:
                        for(int r =0; r <dtList.getRecordCount(); r++) {
                            drRow           = dtList.getRow(r);
                            
                            //Filter table ,column Get
                            String tName    = drRow.getString("TABLE_NAME", "");
                            String cName    = drRow.getString("COLUMN_NAME","");
                            
                            //table name compare 
                            if(tName.equals("*")) {
                                filterAable = true  ;
                            }else if(tName.startsWith("*") && tName.endsWith("*")) {
                                String conName = tName.substring(1,tName.length()-1)  ;
                                filterAable= tableName.indexOf(conName) >= 0    ;
                            }else if(tName.startsWith("*") ) {   //Ends With
                                String endofName = tName.substring(1);
                                filterAable= tableName.endsWith(endofName);
                            }else if(tName.endsWith("*") ) {   //starts with
                                String startofName = tName.substring(0,tName.length()-1);
                                filterAable= tableName.startsWith(startofName);
                            }else {
                                filterAable=tableName.equals(tName);
                            }
                            // When the table does not match, filterAable is false here, so a
                            // filter list that ends without a match leaves it false.
                            if(!filterAable)continue FILTER_LOOP;
                            
                            //Column compare
                            filterAable     = cName.equals("*") ;
                            COLUMN_LOOP:
                            for(int c = 0; c < tableSet.Items.Count(); c++){
                                String columnName   = tableSet.Items.get(c).Value;
                                if(columnName == null) columnName = "";
                                
                                if(cName.equals("*")) {
                                    filterAable = true  ;
                                }else if(cName.startsWith("*") && cName.endsWith("*")) {
                                    String conName  = cName.substring(1,cName.length()-1)  ;
                                    filterAable     = columnName.indexOf(conName) >= 0;
                                }else if(cName.startsWith("*") ) {   //Ends With
                                    String endofName= cName.substring(1);
                                    filterAable= columnName.endsWith(endofName);
                                }else if(cName.endsWith("*") ) {   //starts with
                                    String startofName = cName.substring(0,cName.length()-1);
                                    filterAable= columnName.startsWith(startofName);
                                }else {
                                    filterAable=columnName.equals(cName);
                                }
                                if(filterAable) {
                                    break COLUMN_LOOP;
                                }
                            }
                            // The first filter row, in result order, whose table and column both
                            // match decides the AUDIT_ID; later filter rows and tables are not
                            // checked.
                            if(filterAable) {
                                auditCode = drRow.getString("AUDIT_ID","");
                                break FILTER_LOOP;
                            }
                        }
                        if(filterAable)break TABLE_LOOP;
                    }
                    // At most one audit row is added per agent-log row, however many filters would
                    // match it.
                    if(filterAable) {
                        insertstmt.setInt(1, resultCode);
                        insertstmt.setString(2, auditCode);
                        // String concatenation turns a null column into the text "null" rather
                        // than a SQL NULL.
                        insertstmt.setString(3, ""+result.getString("REPORT_CODE"));
                        insertstmt.setString(4, ""+result.getString("USER_CODE")   );
                        insertstmt.setString(5, ""+result.getString("IP_ADDR")     );
                        insertstmt.setString(6, ""+result.getString("DBMS_CODE")   );
                        StringReader reader = new StringReader(sqlText);
                        // The length passed is the character count of sqlText, matching what the
                        // StringReader will supply.
                        insertstmt.setCharacterStream( 7, reader, sqlText.length());
                        // LOG_DATE records when the row was built, not when the agent log entry
                        // was written.
                        insertstmt.setTimestamp(8, this.getSQLTimeStamp("", false));
                        insertstmt.addBatch()                   ;
                        
                        if(LogWrite) {
                            StringBuffer     bufferLog = new StringBuffer();                             
                            for(int logIndex = 0; logIndex < tableColumns.Count(); logIndex++    ) {
                                KeyValueItemSet tableSet    = (KeyValueItemSet)tableColumns.get(logIndex);
                                bufferLog.append("\n--------"+tableSet.Value+"--------");
                                for(int c = 0; c < tableSet.Items.Count(); c++){
                                     bufferLog.append("\n     "+tableSet.Items.get(c).Value);
                                }
                             }
                            
                            WriteLog("FILTER"     , " LOG("+auditCode+")\n\n"+sqlText+"\n\n" + bufferLog.toString()                                                                                                                                                   );
                        }
                    }else {
                        // Unmatched statements are only logged as PASS, with their collected
                        // tables and columns, and nothing is inserted.
                        if(LogWrite) {
                           StringBuffer     bufferLog = new StringBuffer();                                                                                 
                           for(int logIndex = 0; logIndex < tableColumns.Count(); logIndex++    ) {
                               KeyValueItemSet tableSet    = (KeyValueItemSet)tableColumns.get(logIndex);
                               bufferLog.append("\n--------"+tableSet.Value+"--------");
                               for(int c = 0; c < tableSet.Items.Count(); c++){
                                    bufferLog.append("\n     "+tableSet.Items.get(c).Value);
                               }
                            }

                           
                           WriteLog("PASS"     , sqlText+"\n\n" + bufferLog.toString()                                                                                                                                                   );
                        }
                    }
                }else{
                    // Parse failures are logged with the parser message and the SQL and are not
                    // audited; the loop goes on to the next row.
                    WriteLog("ERROR", sqlParsor.getErrormessage()+"\n\n"+sqlText                                                                                                                                                   );
                }
            }
            // Sends every batched audit row at once, before the commit that also makes the master
            // row permanent.
            insertstmt.executeBatch()   ;
            
            WriteLog("WORK",    "READ AGENT LOG LIST END");

            conn.commit();
            committed = true;
            conn.setAutoCommit(true);
            
            WriteLog("WORK",    "COMMIT DATA");
        } catch (SQLException e) {
            WriteLog("ERROR" , "SQL EXCEPTION  " + e.getMessage());
        }catch (IOException e) {
            WriteLog("ERROR" , "IO EXCEPTION  " + e.getMessage());
        }catch (DataException e) {
            WriteLog("ERROR" , "DATA EXCEPTION  " + e.getMessage());
        }catch (Exception e) {
            WriteLog("ERROR" , "ETC EXCEPTION  " + e.getMessage());
        }finally{
            try {
                // Undoes the master insert and any sent audit rows on every path that did not
                // reach the commit, including the early return for an empty filter list.
                if(!committed && conn != null) {
                    try { conn.rollback(); } catch(SQLException re) {}
                }
                sqlParsor       = null  ;
                dtList          = null  ;
                drRow           = null  ;
                sbQuery         = null  ;
                sqlText         = null  ;
                if(result != null) {
                    result.close();
                }
                if(stmt != null) {
                    stmt.close();
                }
                if(insertstmt != null) {
                    insertstmt.close();
                }
                if(!conn.isClosed()) {
                    conn.close();
                }else{
                    if(conn != null) {
                        conn.close();
                    }
                }
                result          = null;
                stmt            = null;
                conn            = null;
                insertstmt      = null;
            }catch(Exception e) {}
        }
        // Returns -1 for an empty filter list and for every exception path, and the new sequence
        // otherwise.
        return committed ? resultCode : -1;
    }

    
    /**
     * 구분자(-)로 나뉜 날짜 스트링을 Timestamp 객체로 만듭니다. 형식이 맞지 않으면 현재 시각을 사용합니다.
     * @param dateTime      구분(-) 날짜 스트링 Ex) 2013-12-09
     * @param endOfDay      true: the last millisecond of that day (the next midnight less 1 ms,
     *                      through the lenient Calendar); false: its midnight
     * @return              입력받은 날짜의 Timestamp 객체
     */
    private Timestamp getSQLTimeStamp(String dateTime, boolean endOfDay) {
        // Starts from the current time, which stays in effect unless the input splits into exactly
        // three parts on '-'. Integer.parseInt throws NumberFormatException for non-numeric parts.
        Calendar cal        = Calendar.getInstance();
        String[] dates      = dateTime.split("-");
        if(dates.length == 3) {
            int year        = Integer.parseInt(dates[0])    ;
            int month       = Integer.parseInt(dates[1]) - 1;
            int day         = Integer.parseInt(dates[2])    ;
            // With endOfDay true, "2013-12-09" sets 2013-12-10 00:00:00, and the -1 millisecond
            // below lets the lenient Calendar roll back to 2013-12-09 23:59:59.999. Month is
            // zero-based, hence the -1 above.
            cal.set(year, month, endOfDay ? day + 1 : day, 0, 0, 0);
            cal.set(Calendar.MILLISECOND, endOfDay ? -1 : 0);
        }
        
        return new Timestamp(cal.getTimeInMillis());
    }
    
    /**
     * Appends one row (time, type, text) to mLogTable when LogWrite is true, and does nothing
     * otherwise. CreateLogTable must have run first.
     */
    private void WriteLog(String type, String log) {
        if(!this.LogWrite)return;
        Date logDate        = new Date();
        // A new formatter is built on every call; the timestamp is local time to the second.
        SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String logDateString= transFormat.format(logDate);
        
        DataRow drRow       = mLogTable.AppendRow();
        drRow.setData("LOG_TIME", logDateString);
        drRow.setData("LOG_TYPE", type);
        drRow.setData("LOG_DATA", log);
    }
    

    /**
     * Creates the three-column log table only once per instance; a DataException from AddColumn is
     * swallowed, which can leave a partly built table.
     */
    private void CreateLogTable() {
        try {
            if(mLogTable == null) {
                mLogTable = new DataTable()        ;
                mLogTable.Key = "LOG";
                mLogTable.AddColumn("LOG_TIME",false);
                mLogTable.AddColumn("LOG_TYPE",false);
                mLogTable.AddColumn("LOG_DATA",false);
            }
        }catch(DataException e) {}
    }

    /*******************************************************************************
     * 재귀호출로 Table, col을 List로 만드는 함수...
     ******************************************************************************/
    private void parseTableColumnList(TCustomSqlStatement stmt, KeyValueCollection list) {
        // Merges the base tables of one statement, with their referenced columns, into list under
        // the uppercase table name as the key. It then recurses into nested statements so that
        // their tables join the same list.
        for(int i = 0; i < stmt.tables.size(); i++) {
            TTable table        = stmt.tables.getTable(i)  ;
            
            // Tables the parser does not mark as base tables are ignored, along with their column
            // references.
            if(table.isBaseTable() == false) {
                continue;
            }
            
            // For SQL Server, the trigger pseudo-tables "deleted" and "inserted" are skipped in
            // any case.
            if(stmt.dbvendor == EDbVendor.dbvmssql ){
                if(stmt.tables.getTable(i).getFullName().equalsIgnoreCase("deleted") ||
                   stmt.tables.getTable(i).getFullName().equalsIgnoreCase("inserted")){
                    continue;
                }
            }
            
            String tableName    = table.getFullName();
            if(tableName ==null) {
                tableName = "";
            }
            tableName           =tableName.trim().toUpperCase();
            
            TObjectNameList columnList = table.getObjectNameReferences();
            
            // Strips at most one leading and one trailing double quote after trimming and
            // uppercasing, so "\"emp\"" becomes EMP.
            if(tableName.startsWith("\"")) { tableName = tableName.substring(1); }
            if(tableName.endsWith("\""  )) { tableName = tableName.substring(0, tableName.length()-1); }
            
            
            KeyValueItemSet tableColumnSet    = null;
            
            // A table seen again, in this or another statement of the same text, reuses its
            // existing entry, so its columns accumulate under one key.
            if(list.ContainsKey(tableName) == false) {
                tableColumnSet    = new KeyValueItemSet(tableName, tableName);
                tableColumnSet.Items = new KeyValueCollection();
                list.Add(tableColumnSet);
            }else {
                tableColumnSet = (KeyValueItemSet)list.get(tableName);
            }
            
            
            for(int j = 0; j < columnList.size(); j++) {
                String columnName = columnList.getObjectName(j).getColumnNameOnly();
                // A null column name is kept as an empty string, which only a "*" or "*"
                // wildcard-style filter can match.
                if(columnName ==null) {
                    columnName = "";
                }else {
                    columnName =columnName.trim().toUpperCase();
                    if(columnName.startsWith("\"")) { columnName = columnName.substring(1); }
                    if(columnName.endsWith("\""  )) { columnName = columnName.substring(0, columnName.length()-1); }
                }
                
                // Duplicate column names are added once per table.
                if(tableColumnSet.Items.ContainsKey(columnName) == false) {
                    tableColumnSet.Items.Add(columnName, columnName);
                }
            }
        }
        
        // Depth-first recursion; it ends when a statement has no nested statements.
        for(int i = 0; i < stmt.getStatements().size(); i++){
            this.parseTableColumnList(stmt.getStatements().get(i), list);
        }
    }
}
