/*
 * Wraps a single JDBC connection for server-side scripts, covering connect and disconnect, manual
 * transactions, statement creation, scalar, table and update queries, and row-level DML built from
 * a script data table. Connect must run first: it opens mConn, records the connection code that
 * getDbType and the wrappers use, and decides whether SQL text needs charset conversion. Every
 * query path converts charset when needed, checks the biz object's cancel flag, and turns
 * SQLExceptions into ScriptDataBaseException, with the cause attached only in debug mode for most
 * methods. Statement and table wrappers handed to callers are collected in mDisposableList so
 * DisConnect or Dispose can release them before the connection closes.
 */
package com.gallarel.script;

import com.gallarel.Data.CancelConnection;
import com.gallarel.Data.CancelManager;
import com.gallarel.Data.DBType;
import com.gallarel.Data.DataColumn;
import com.gallarel.Data.DataSecurity;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.DataType;
import com.gallarel.Data.KeyType;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.QueryGenerator;
import com.gallarel.Data.SQLHelper;
import com.gallarel.Data.SaveMode;
import com.gallarel.Data.UserCancelException;
import com.gallarel.Data.Utility;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;
import com.gallarel.core.DatabaseInfo;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * Every public method except Dispose is synchronized on the instance, so concurrent script calls
 * on one connection run one at a time; ExecuteUpdateRow can call ExecuteUpdate because Java
 * monitors are reentrant.
 */
public class ScriptConnection implements IDisposable {
    /**
     * Stays null until Connect succeeds and is reset to null by DisConnect and Dispose; most
     * methods dereference it without a null check, so Connect must have returned true first.
     */
    private Connection mConn = null;
    private ScriptBizObject mBizObject = null;
    private String mConnectionCode;
    /**
     * Holds the statement and table wrappers this connection has handed out; they are disposed in
     * insertion order before the connection closes, so none outlive it.
     */
    private Vector<IDisposable> mDisposableList = null;
    /**
     * True only when Connect found database info whose charset flag is "1" and whose charset is
     * "US7ASCII"; it then makes every query path pass SQL through
     * SQLHelper.getDataBaseSQLByChartSet first.
     */
    public boolean IsAsciiCharSet;
    /**
     * Filled by Connect with the info for the connection code and used as input to the charset
     * conversion of SQL text.
     */
    public DatabaseInfo ConnectionInfo;

    /**
     * Only stores the biz object and creates the wrapper list; no database work happens until
     * Connect.
     */
    public ScriptConnection(ScriptBizObject biz) {
        mBizObject = biz;
        mDisposableList = new Vector<IDisposable>();
    }

    /**
     * Final teardown: unlike DisConnect it also nulls the wrapper list, the connection info and
     * the biz object, so statements, tables and transactions on this instance are no longer usable
     * afterwards.
     */
    public void Dispose() {
        if (mDisposableList != null) {
            int len = mDisposableList.size();
            for (int i = 0; i < len; i++) {
                mDisposableList.get(i).Dispose();
            }
            mDisposableList.clear();
            mDisposableList = null;
        }
        // Close errors are logged and not rethrown so Dispose always reaches the field resets
        // below; an already closed connection is skipped.
        if (mConn != null) {
            try {
                if (!mConn.isClosed()) {
                    mConn.close();
                    LogManager.WriteLog("ScriptConnection.Dispose(Connection.Close)");
                }
            } catch (SQLException e) {
                LogManager.WriteLog("ScriptConnection.Dispose(SQLException)", e);
            } catch (Exception e) {
                LogManager.WriteLog("ScriptConnection.Dispose(Exception)", e);
            }
        }
        ConnectionInfo = null;
        mConn = null;
        mBizObject = null;
    }

    /**
     * Resolves the database type from the connection code stored by Connect, passing
     * DBType.DBOracle as the second argument to QueryGenerator.getDbType; before Connect the code
     * is null.
     */
    public synchronized int getDbType() {
        return QueryGenerator.getDbType(mConnectionCode, DBType.DBOracle);
    }

    /**
     * Returns false when the Generator yields no connection and throws ScriptDataBaseException
     * when anything throws; the charset flag and ConnectionInfo are set even on the false path
     * because they are evaluated before the null check.
     */
    public synchronized boolean Connect(String code) throws ScriptDataBaseException {
        try {
            // Reset on every call so a reconnect to a different code does not keep the ASCII flag
            // from an earlier connection.
            this.IsAsciiCharSet = false;
            this.mConnectionCode = code;
            Generator gen = new Generator();
            // The code "MTXRPTY" takes the generator's default connection; any other code opens a
            // connection for that code under the requesting user's code.
            if ("MTXRPTY".equals(code)) {
                mConn = gen.getConnectionDefault();
            } else {
                mConn = gen.getConnection(code, this.mBizObject.getRequest().getUserCode());
            }
            this.ConnectionInfo = new DatabaseInfo();
            // All three conditions must hold: the info map loaded for this code, the charset flag
            // is "1", and the charset is exactly "US7ASCII"; otherwise the flag stays false.
            if ((this.ConnectionInfo.getDatabaseInfoMap(code)) && ("1".equals(this.ConnectionInfo.getCharsetFlag())) && ("US7ASCII".equals(this.ConnectionInfo.getCharset()))) {
                this.IsAsciiCharSet = true;
            }
            if (mConn == null) {
                return false;
            }
            // Registers the live connection with CancelManager under the biz object's cancel key,
            // linking this connection to that key for cancellation.
            CancelManager.RegistCancelObject(new CancelConnection(mConn, this.mBizObject.getCancelKey()));
            return true;
        } catch (Exception ex) {
            mBizObject.WriteLog("ERR", "ScriptConnection.Connect()" + ex.getMessage());
            LogManager.WriteLog("ScriptConnection.Connect(" + code + ")", ex);
            throw new ScriptDataBaseException("Database connection failed", ex);
        }
    }

    /**
     * Closes every handed-out wrapper and then the connection, but keeps the cleared wrapper list
     * and the biz object, so Connect can be called again on the same instance.
     */
    public synchronized void DisConnect() throws ScriptUserException {
        try {
            if (mDisposableList != null) {
                int len = mDisposableList.size();
                for (int i = 0; i < len; i++) {
                    mDisposableList.get(i).Dispose();
                }
                // Failures while disposing wrappers are logged and swallowed so the connection
                // below is still closed.
                mDisposableList.clear();
            }
        } catch (Exception ex) {
            mBizObject.WriteLog("ERR", "ScriptConnection.Dispose(statment)" + ex.getMessage());
            LogManager.WriteLog("ScriptConnection.DisConnect()", ex);
        }
        try {
            if (mConn != null) {
                if (!mConn.isClosed()) {
                    mConn.close();
                    LogManager.WriteLog("ScriptConnection.DisConnect(Connection.Close)");
                }
                // Nulled even when the connection was already closed, so a later call sees the
                // same state as a never-connected instance.
                mConn = null;
            }
        } catch (Exception ex) {
            mBizObject.WriteLog("ERR", "ScriptConnection.DisConnect()" + ex.getMessage());
            LogManager.WriteLog("ScriptConnection.DisConnect()", ex);
        }
    }

    /**
     * Turns off auto-commit so later statements on this connection stay uncommitted until
     * CommitTransaction or RollBackTransaction; returns false when there is no connection instead
     * of throwing.
     */
    public synchronized boolean BeginTransaction() throws ScriptDataBaseException {
        try {
            if (mConn == null) return false;
            mConn.setAutoCommit(false);
            return true;
        } catch (SQLException e) {
            mBizObject.WriteLog("ERR", "ScriptConnection.BeginTransaction()" + e.getMessage());
            LogManager.WriteLog("ScriptConnection.BeginTransaction()", e);
            // In debug mode the SQLException rides along as the cause; otherwise the cause is null
            // so only the tag reaches the caller, and the details stay in the logs.
            if (mBizObject.getRequest().getPacket().IsDebugMode())
                throw new ScriptDataBaseException("[BeginTransaction]", e);
            else {
                throw new ScriptDataBaseException("[BeginTransaction]", null);
            }
        }
    }

    /**
     * Commits all work since BeginTransaction; returns false without a connection, and auto-commit
     * is not switched back on here.
     */
    public synchronized boolean CommitTransaction() throws ScriptDataBaseException {
        try {
            if (mConn == null) {
                return false;
            }
            mConn.commit();
            return true;
        } catch (SQLException e) {
            mBizObject.WriteLog("ERR", "ScriptConnection.CommitTransaction()" + e.getMessage());
            LogManager.WriteLog("ScriptConnection.CommitTransaction()", e);
            if (mBizObject.getRequest().getPacket().IsDebugMode())
                throw new ScriptDataBaseException("[CommitTransaction]", e);
            else {
                throw new ScriptDataBaseException("[CommitTransaction]", null);
            }
        }
    }

    /**
     * Undoes all uncommitted work on the connection; returns false without a connection and
     * follows the same debug-mode cause rule as the other transaction methods.
     */
    public synchronized boolean RollBackTransaction() throws ScriptDataBaseException {
        try {
            if (mConn == null) {
                return false;
            }
            mConn.rollback();
            return true;
        } catch (SQLException e) {
            mBizObject.WriteLog("ERR", "ScriptConnection.RollBackTransaction()" + e.getMessage());
            LogManager.WriteLog("ScriptConnection.RollBackTransaction()", e);
            if (mBizObject.getRequest().getPacket().IsDebugMode())
                throw new ScriptDataBaseException("[RollBackTransaction]", e);
            else
                throw new ScriptDataBaseException("[RollBackTransaction]", null);
        }
    }

    /**
     * Returns a wrapper for a parameterized statement that the script binds and runs itself; the
     * wrapper joins mDisposableList so DisConnect or Dispose closes it.
     */
    public synchronized ScriptPreparedStatement PreparedStatement(String sql) throws ScriptDataBaseException, UserCancelException {
        try {
            // Charset conversion runs before the cancel check and before DataSecurity parsing, so
            // the security rewrite sees the already converted SQL.
            if (this.IsAsciiCharSet) {
                sql = SQLHelper.getDataBaseSQLByChartSet(this.ConnectionInfo, sql);
            }
            if (mBizObject.IsCanceled()) {
                throw new UserCancelException();
            }
            // The same DataSecurity instance that rewrites the SQL is handed to the wrapper,
            // keeping the parse state with the statement it produced.
            DataSecurity dataSecurity = new DataSecurity();
            sql = dataSecurity.parsingSql(sql);
            LogManager.Debug("ScriptConnection.PreparedStatement", sql);

            // A UserCancelException thrown above is not a SQLException, so it passes through
            // unwrapped to the caller.
            PreparedStatement stmt = mConn.prepareStatement(sql);
            ScriptPreparedStatement result = new ScriptPreparedStatement(mBizObject, stmt, mConnectionCode, this);
            result.setDataSecurity(dataSecurity);
            mDisposableList.add(result);
            return result;
        } catch (SQLException e) {
            LogManager.WriteLog("ScriptConnection.PreparedStatement()", e);
            if (mBizObject.getRequest().getPacket().IsDebugMode())
                throw new ScriptDataBaseException("[PreparedStatement]", e);
            else
                throw new ScriptDataBaseException("[PreparedStatement]", null);
        }
    }

    /**
     * Like PreparedStatement but for stored-procedure calls; the SQL is not passed through
     * DataSecurity and the wrapper gets no DataSecurity instance.
     */
    public synchronized ScrpitCallableStatement PrepareCall(String sql) throws ScriptDataBaseException, UserCancelException {
        try {
            if (this.IsAsciiCharSet) {
                sql = SQLHelper.getDataBaseSQLByChartSet(this.ConnectionInfo, sql);
            }
            if (mBizObject.IsCanceled()) {
                throw new UserCancelException();
            }

            CallableStatement stmt = mConn.prepareCall(sql);
            ScrpitCallableStatement result = new ScrpitCallableStatement(mBizObject, stmt, mConnectionCode, this);
            mDisposableList.add(result);
            return result;
        } catch (SQLException e) {
            LogManager.WriteLog("ScriptConnection.PrepareCall()", e);
            if (mBizObject.getRequest().getPacket().IsDebugMode())
                throw new ScriptDataBaseException("[PrepareCall]", e);
            else
                throw new ScriptDataBaseException("[PrepareCall]", null);
        }
    }

    /**
     * Returns the first column of the first row as an int, or -1 when the query yields no rows; a
     * query whose real value is -1 is therefore indistinguishable from an empty result.
     */
    public synchronized int ExecuteScalar(String sql) throws ScriptDataBaseException, UserCancelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            if (this.IsAsciiCharSet) {
                sql = SQLHelper.getDataBaseSQLByChartSet(this.ConnectionInfo, sql);
            }
            if (mBizObject.IsCanceled()) {
                throw new UserCancelException();
            }

            stmt = mConn.prepareStatement(sql);
            LogManager.WriteLog("ScriptResponsePacket.ExecuteScalar()", sql);
            rs = stmt.executeQuery();
            // Only the first row is read; further rows and columns are ignored.
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                return -1;
            }
        } catch (UserCancelException ex) {
            throw ex;
        } catch (Exception ex) {
            mBizObject.WriteLog("ERR", "ScriptConnection.ExecuteScalar()" + ex.getMessage());
            LogManager.WriteLog("ScriptResponsePacket.ExecuteScalar()", ex);
            if (mBizObject.getRequest().getPacket().IsDebugMode())
                throw new ScriptDataBaseException("[ExecuteScalar]", ex);
            else {
                throw new ScriptDataBaseException("[ExecuteScalar]", null);
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (Exception ex1) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * Equivalent to passing a null callback, so rows are fetched under the configured row limit.
     */
    public synchronized ScriptDataTable ExecuteDataTable(String sql) throws ScriptDataBaseException, UserCancelException {
        return ExecuteDataTable(sql, null);
    }

    /**
     * Runs the query, copies the rows into a DataTable and wraps it; with a callback the table
     * fetches rows through IScriptCallBack, otherwise it fetches under a row limit read from
     * report options.
     */
    public synchronized ScriptDataTable ExecuteDataTable(String sql, Object callback) throws ScriptDataBaseException, UserCancelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        IScriptCallBack callBackFunction = null;
        try {
            if (this.IsAsciiCharSet) {
                sql = SQLHelper.getDataBaseSQLByChartSet(this.ConnectionInfo, sql);
            }
            // Parsing happens before the cancel check here, the reverse of PreparedStatement, and
            // the DataSecurity instance is kept on the resulting table.
            DataSecurity dataSecurity = new DataSecurity();
            sql = dataSecurity.parsingSql(sql);
            if (mBizObject.IsCanceled()) {
                throw new UserCancelException();
            }

            stmt = mConn.prepareStatement(sql);
            LogManager.WriteLog("ScriptResponsePacket.ExecuteDataTable()", sql);
            rs = stmt.executeQuery();
            DataTable table = new DataTable(Utility.getUniqueKey("TABLE"), rs);
            table.setConnectionCode(this.mConnectionCode);
            table.setDataSecurity(dataSecurity);
            // A callback object that is not an IScriptCallBack fails the cast with
            // ClassCastException, which the generic catch below turns into
            // ScriptDataBaseException.
            if (callback != null) {
                callBackFunction = (IScriptCallBack) callback;
            }
            if (callBackFunction != null) {
                table.FetchRows(mBizObject, callBackFunction);
            } else {
                // The limit comes from the SERVERSCRIPT_LIMIT_ROWS report option, with 0 passed to
                // Utility.ToInteger as the fallback when the option cannot be read as an integer.
                int limitSize = Utility.ToInteger(XMatrix.getRepOption("SERVERSCRIPT_LIMIT_ROWS"), 0);
                String message = "";
                // The message identifies the user, report code and final SQL text and is passed to
                // FetchRows together with the limit.
                if (mBizObject != null) {
                    message = "USER:" + mBizObject.getRequest().getUserCode() + ", REPORT_CODE=" + mBizObject.getRequest().getReportCode() + ", SQL=" + sql;
                }
                table.FetchRows(mBizObject, limitSize, message);
            }

            // Rows must already be copied into the DataTable because the finally block closes the
            // result set once this method returns.
            ScriptDataTable scriptDataTable = new ScriptDataTable(table);
            mDisposableList.add(scriptDataTable);
            return scriptDataTable;
        } catch (UserCancelException ex) {
            throw ex;
        } catch (Exception ex) {
            mBizObject.WriteLog("ERR", "ScriptConnection.ExecuteDataTable()" + ex.getMessage());
            LogManager.WriteLog("ScriptResponsePacket.ExecuteDataTable()", ex);
            if (mBizObject.getRequest().getPacket().IsDebugMode())
                throw new ScriptDataBaseException("[ExecuteDataTable]", ex);
            else {
                throw new ScriptDataBaseException("[ExecuteDataTable]", null);
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (Exception ex1) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * Runs a single INSERT, UPDATE, DELETE or DDL string and returns the driver's update count;
     * the SQL is not passed through DataSecurity.
     */
    public synchronized int ExecuteUpdate(String sql) throws ScriptDataBaseException, UserCancelException {
        PreparedStatement stmt = null;
        try {
            if (this.IsAsciiCharSet) {
                sql = SQLHelper.getDataBaseSQLByChartSet(this.ConnectionInfo, sql);
            }
            if (mBizObject.IsCanceled()) {
                throw new UserCancelException();
            }

            stmt = mConn.prepareStatement(sql);
            return stmt.executeUpdate();

        } catch (UserCancelException ex) {
            throw ex;
        } catch (Exception ex) {
            mBizObject.WriteLog("ERR", "ScriptConnection.ExecuteUpdate()" + ex.getMessage());
            LogManager.WriteLog("ScriptResponsePacket.ExecuteScalar()", ex);
            // Unlike the other query methods, the cause is attached whether or not debug mode is
            // on.
            throw new ScriptDataBaseException("[ExecuteUpdate]", ex);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException e) {
                }
            }
        }

    }

    /**
     * Writes one script row to tableName; with useStatement false it builds a literal DML string
     * and delegates to ExecuteUpdate, with true it binds values into a parameterized statement
     * chosen by the row status "N", "U" or "D".
     */
    public synchronized int ExecuteUpdateRow(ScriptDataTable scriptTable, ScriptDataRow drRow, String tableName, boolean useStatement) throws ScriptDataBaseException, UserCancelException {
        String sql = "";
        PreparedStatement stmt = null;
        String colValue = "";
        try {
            // QG is shared by both branches; the literal branch wraps it in ScriptQueryGenerator,
            // the bound branch uses it for both the SQL text and each parameter value.
            QueryGenerator QG = new QueryGenerator(mBizObject.getRequest().getPacket());
            // Going through ExecuteUpdate gives this branch charset conversion and the cancel
            // check; a UserCancelException from there is caught by the generic catch below and
            // becomes ScriptDataBaseException.
            if (useStatement == false) {
                ScriptQueryGenerator gen = new ScriptQueryGenerator(QG);
                sql = gen.getDMLCommand(scriptTable, drRow, tableName, this.getDbType());
                LogManager.Debug("ScriptConnection.ExecuteUpdateRow", sql);
                return ExecuteUpdate(sql);
            } else {
                DataTable table = scriptTable.getTable();
                // The SQL is generated from all table columns and the row status; its placeholders
                // must line up with the bind order used below, which walks the columns in table
                // order.
                sql = QG.getBatahCommand(table.getColumns(), tableName, this.getDbType(), drRow.getRowStatus());
                LogManager.Debug("ScriptConnection.ExecuteUpdateRow", sql);
                // Update and delete bind primary key columns, so a table without one is rejected
                // before preparing; the generic catch rewraps this exception with the same
                // message.
                if (("D".equals(drRow.getRowStatus())) || ("U".equals(drRow.getRowStatus()))) {
                    if (!table.HasPrimaryKeyColumn()) {
                        throw new ScriptDataBaseException("primary key was not found in [" + table.Key + "].", null);
                    }
                }
                // In this branch the SQL is prepared as generated, without the charset conversion
                // or cancel check that ExecuteUpdate applies.
                stmt = mConn.prepareStatement(sql);
                // Insert binds every keyed column not marked UpdateOnly, in column order; for
                // example columns ID, NAME, AMT with NAME marked UpdateOnly bind ID to 1 and AMT
                // to 2.
                if ("N".equals(drRow.getRowStatus())) {
                    int statmentIndex = 0;
                    int cCnt = table.getColumnCount();
                    for (int c = 0; c < cCnt; c++) {
                        DataColumn column = table.getColumn(c);
                        // Columns with KeyType.None are never bound in any branch, and data types
                        // other than Numeric, String, DateTime8 and CLOB fall through the switch
                        // without consuming a parameter index.
                        if (column.KeyType != KeyType.None) {
                            if (column.SaveMode != SaveMode.UpdateOnly) {
                                switch (column.DataType) {
                                    case DataType.Numeric:
                                        statmentIndex++;
                                        colValue = QG.getBatchQueryValue(drRow.getData(column.Key), column, table.DbType, "N");
                                        // A "NULL" value from the query generator becomes SQL
                                        // NULL. setNull is called with Types.NULL.
                                        if ("NULL".equals(colValue)) {
                                            stmt.setNull(statmentIndex, Types.NULL);
                                            LogManager.Debug("ScriptConnection.ExecuteUpdateRow(stmt.setNull(" + column.Key + ")");
                                        } else {
                                            stmt.setDouble(statmentIndex, Utility.ToDouble(colValue, 0.0));
                                            LogManager.Debug("ScriptConnection.ExecuteUpdateRow(stmt.setDouble(" + column.Key + "," + colValue + ")");
                                        }
                                        break;
                                    case DataType.String:
                                    case DataType.DateTime8:
                                        statmentIndex++;
                                        colValue = QG.getBatchQueryValue(drRow.getData(column.Key), column, table.DbType, "N");
                                        if ("NULL".equals(colValue)) {
                                            stmt.setNull(statmentIndex, Types.NULL);
                                            LogManager.Debug("ScriptConnection.ExecuteUpdateRow(stmt.setNull(" + column.Key + ")");
                                        } else {
                                            // Only non-NULL strings go through the table's charset
                                            // conversion before binding.
                                            colValue = table.getDataBaseSQLByChartSet(colValue);
                                            stmt.setString(statmentIndex, colValue);
                                            LogManager.Debug("ScriptConnection.ExecuteUpdateRow(stmt.setString(" + column.Key + "," + colValue + ")");
                                        }
                                        break;
                                    case DataType.CLOB:
                                        statmentIndex++;
                                        // CLOB values skip getBatchQueryValue and its "NULL"
                                        // handling: the raw row string is converted and streamed
                                        // with its character length as the stream length.
                                        StringBuffer sbClob = new StringBuffer();
                                        colValue = drRow.getString(column.Key);
                                        colValue = table.getDataBaseSQLByChartSet(colValue);
                                        sbClob.append(colValue);
                                        stmt.setCharacterStream(statmentIndex, new StringReader(sbClob.toString()), sbClob.length());
                                        sbClob = null;
                                        LogManager.Debug("ScriptConnection.ExecuteUpdateRow(stmt.setCharacterStream(" + column.Key + "," + colValue + ")");
                                }
                            }
                        }
                    }
                } else if ("U".equals(drRow.getRowStatus())) {
                    // The counter is shared by both loops below, so primary key parameters
                    // continue numbering after the updated columns.
                    int statmentIndex = 0;
                    int c = 0;
                    int cCnt = table.getColumnCount();
                    for (; c < cCnt; c++) {
                        DataColumn column = table.getColumn(c);
                        // First pass binds the SET values: keyed columns that are neither primary
                        // nor InsertOnly; for example ID primary with NAME and AMT keyed binds
                        // NAME to 1, AMT to 2, then ID to 3 in the second pass.
                        if ((column.KeyType != KeyType.None) && (column.KeyType != KeyType.Primary) &&
                                (column.SaveMode != SaveMode.InsertOnly)) {
                            switch (column.DataType) {
                                case DataType.Numeric:
                                    statmentIndex++;
                                    colValue = QG.getBatchQueryValue(drRow.getData(column.Key), column, table.DbType, "U");
                                    if ("NULL".equals(colValue)) {
                                        stmt.setNull(statmentIndex, Types.NULL);
                                        LogManager.Debug("ScriptConnection.ExecuteUpdateRow(stmt.setNull(" + column.Key + ")");
                                    } else {
                                        stmt.setDouble(statmentIndex, Utility.ToDouble(colValue, 0.0));
                                        LogManager.Debug("ScriptConnection.ExecuteUpdateRow(stmt.setDouble(" + column.Key + "," + colValue + ")");
                                    }
                                    break;
                                case DataType.String:
                                case DataType.DateTime8:
                                    statmentIndex++;
                                    colValue = QG.getBatchQueryValue(drRow.getData(column.Key), column, table.DbType, "U");
                                    if ("NULL".equals(colValue)) {
                                        stmt.setNull(statmentIndex, Types.NULL);
                                        LogManager.Debug("ScriptConnection.ExecuteUpdateRow(stmt.setNull(" + column.Key + ")");
                                    } else {
                                        colValue = table.getDataBaseSQLByChartSet(colValue);
                                        stmt.setString(statmentIndex, colValue);
                                        LogManager.Debug("ScriptConnection.ExecuteUpdateRow(stmt.setString(" + column.Key + "," + colValue + ")");
                                    }
                                    break;
                                case DataType.CLOB:
                                    statmentIndex++;
                                    StringBuffer sbClob = new StringBuffer();
                                    colValue = drRow.getString(column.Key);
                                    colValue = table.getDataBaseSQLByChartSet(colValue);
                                    sbClob.append(colValue);
                                    stmt.setCharacterStream(statmentIndex, new StringReader(sbClob.toString()), sbClob.length());
                                    sbClob = null;
                                    LogManager.Debug("ScriptConnection.ExecuteUpdateRow(stmt.setCharacterStream(" + column.Key + "," + colValue + ")");
                                    break;
                            }
                        }
                    }
                    // Second pass binds the primary key columns for the WHERE clause, in column
                    // order, after all SET values.
                    c = 0;
                    for (cCnt = table.getColumnCount(); c < cCnt; c++) {
                        DataColumn column = table.getColumn(c);
                        // Primary key columns are bound here regardless of SaveMode.
                        if (column.KeyType == KeyType.Primary) {
                            switch (column.DataType) {
                                case DataType.Numeric:
                                    statmentIndex++;
                                    colValue = QG.getBatchQueryValue(drRow.getData(column.Key), column, table.DbType, "U");
                                    if ("NULL".equals(colValue)) {
                                        stmt.setNull(statmentIndex, Types.NULL);
                                        LogManager.Debug("ScriptConnection.ExecuteUpdateRow(stmt.setNull(" + column.Key + ")");
                                    } else {
                                        stmt.setDouble(statmentIndex, Utility.ToDouble(colValue, 0.0));
                                        LogManager.Debug("ScriptConnection.ExecuteUpdateRow(stmt.setDouble(" + column.Key + "," + colValue + ")");
                                    }
                                    break;
                                case DataType.String:
                                case DataType.DateTime8:
                                    statmentIndex++;
                                    colValue = QG.getBatchQueryValue(drRow.getData(column.Key), column, table.DbType, "U");
                                    if ("NULL".equals(colValue)) {
                                        stmt.setNull(statmentIndex, Types.NULL);
                                        LogManager.Debug("ScriptConnection.ExecuteUpdateRow(stmt.setNull(" + column.Key + ")");
                                    } else {
                                        colValue = table.getDataBaseSQLByChartSet(colValue);
                                        stmt.setString(statmentIndex, colValue);
                                        LogManager.Debug("ScriptConnection.ExecuteUpdateRow(stmt.setString(" + column.Key + "," + colValue + ")");
                                    }
                                    break;
                                case DataType.CLOB:
                                    statmentIndex++;
                                    StringBuffer sbClob = new StringBuffer();
                                    colValue = drRow.getString(column.Key);
                                    colValue = table.getDataBaseSQLByChartSet(colValue);
                                    sbClob.append(colValue);
                                    stmt.setCharacterStream(statmentIndex, new StringReader(sbClob.toString()), sbClob.length());
                                    sbClob = null;
                                    LogManager.Debug("ScriptConnection.ExecuteUpdateRow(stmt.setCharacterStream(" + column.Key + "," + colValue + ")");
                                    break;
                            }
                        }
                    }
                } else if ("D".equals(drRow.getRowStatus())) {
                    // Delete binds only the primary key columns, numbered from 1 in column order.
                    int statmentIndex = 0;
                    int cCnt = table.getColumnCount();
                    for (int c = 0; c < cCnt; c++) {
                        DataColumn column = table.getColumn(c);
                        if (column.KeyType == KeyType.Primary) {
                            switch (column.DataType) {
                                case DataType.Numeric:
                                    statmentIndex++;
                                    colValue = QG.getBatchQueryValue(drRow.getData(column.Key), column, table.DbType, "D");
                                    if ("NULL".equals(colValue)) {
                                        stmt.setNull(statmentIndex, Types.NULL);
                                        LogManager.Debug("ScriptConnection.ExecuteUpdateRow(stmt.setNull(" + column.Key + ")");
                                    } else {
                                        stmt.setDouble(statmentIndex, Utility.ToDouble(colValue, 0.0));
                                        LogManager.Debug("ScriptConnection.ExecuteUpdateRow(stmt.setDouble(" + column.Key + "," + colValue + ")");
                                    }
                                    break;
                                case DataType.String:
                                case DataType.DateTime8:
                                    statmentIndex++;
                                    colValue = QG.getBatchQueryValue(drRow.getData(column.Key), column, table.DbType, "D");
                                    // Here the charset conversion runs before the "NULL"
                                    // comparison, the reverse of the insert and update branches.
                                    colValue = table.getDataBaseSQLByChartSet(colValue);
                                    if ("NULL".equals(colValue)) {
                                        stmt.setNull(statmentIndex, Types.NULL);
                                        LogManager.Debug("ScriptConnection.ExecuteUpdateRow(stmt.setNull(" + column.Key + ")");
                                    } else {
                                        stmt.setString(statmentIndex, colValue);
                                        LogManager.Debug("ScriptConnection.ExecuteUpdateRow(stmt.setString(" + column.Key + "," + colValue + ")");
                                    }
                                    break;
                                case DataType.CLOB:
                                    statmentIndex++;
                                    StringBuffer sbClob = new StringBuffer();
                                    colValue = drRow.getString(column.Key);
                                    colValue = table.getDataBaseSQLByChartSet(colValue);
                                    sbClob.append(colValue);
                                    stmt.setCharacterStream(statmentIndex, new StringReader(sbClob.toString()), sbClob.length());
                                    sbClob = null;
                                    LogManager.Debug("ScriptConnection.ExecuteUpdateRow(stmt.setCharacterStream(" + column.Key + "," + colValue + ")");
                                    break;
                            }
                        }
                    }
                }
                // A row status other than "N", "U" or "D" binds nothing and executes the generated
                // SQL as is; the statement is closed here on success because this method has no
                // finally block.
                int retValue = stmt.executeUpdate();
                stmt.close();
                stmt = null;
                return retValue;
            }
        } catch (SQLException ex) {
            // On failure the statement is closed quietly before rethrowing so it does not remain
            // open on the connection.
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (Exception e) {
            }
            LogManager.WriteLog("ScriptConnection.ExecuteUpdateRow", ex);
            // Database errors always carry their message and cause, whatever the debug mode.
            throw new ScriptDataBaseException(ex.getMessage(), ex);
        } catch (Exception ex) {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (Exception e) {
            }
            LogManager.WriteLog("ScriptConnection.ExecuteUpdateRow", ex);
            // Any other failure, including the primary key check and a wrapped cancellation, is
            // rewrapped with its own message and cause.
            throw new ScriptDataBaseException(ex.getMessage(), ex);
        }
    }
}
