/*
 * Looks up a stored popup query in the MTX_SQL table (fixed report code plus a SQL id), binds
 * parameters into its SQL text and runs it on the connection its DBMS_CODE names. getPopUpModel
 * returns the stored definition and column metadata, WriteJsonTable streams the query result to a
 * JSP writer, WriteJsonTableTS returns the open ResultSet, getCommonSQL returns the connection
 * code and bound SQL without running it, and Run fills a response DataSet with one table per
 * requested id. Four methods build bind values the same way, from an "@"-separated name=value
 * string plus VS_KEYWORD and VS_USERCODE, while Run takes request parameters by prefix. Failures
 * are logged and then become a null return, a JSON error, or the HasError/getErrorMessage state.
 */
package com.gallarel.services;

import com.gallarel.Data.BizBase;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.InvalidateParameterException;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.Utility;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.collection.KeyValueItem;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;
import com.gallarel.sqlParsor.SQLUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

public class CommonPopup extends BizBase {
	/**
	 * Set to true only by Run's catch blocks and never reset here, so once set it stays true for
	 * this instance.
	 */
	private boolean mHasError;
	private String mErrorMessage;

	/**
	 * Builds a fresh DataSet holding table MTX_SQL (the query definition) and table MTX_SQL_COLUMN
	 * (its column metadata), both on the default connection. An unknown id gives tables with zero
	 * rows, not null; any exception is logged and yields null.
	 */
	public DataSet getPopUpModel(String sqlCode) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;

		DataSet dataset = null;
		try {
			dataset = new DataSet();

			Generator gen = new Generator();
			conn = gen.getConnectionDefault();

			// Read MTX_SQL information
			String sql = "  SELECT     \tSQL_ID   \t, SQL_NAME  \t,DBMS_CODE   " + "  \t,SQL_TEXT  \t, SQL_DESC  "
					+ "  \t,MODULE_TYPE  " + "  \t,ATTRIBUTE1  \t,ATTRIBUTE2  "
					+ "  FROM MTX_SQL   " + "  WHERE REPORT_CODE = '@SYS_COMMON_POPUP@'   "
					+ "  AND  SQL_ID = ?  ";

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, sqlCode);

			result = stmt.executeQuery();

			// The table name given here is the key callers use to find these rows in the returned
			// DataSet.
			DataTable table = dataset.CreateTable("MTX_SQL", result);
			table.FetchRows();

			result.close();
			stmt.close();

			// Read MTX_SQL_COLUMN information
			sql = " SELECT    COLUMN_NAME" + "\t,DATA_TYPE" + "\t,COLUMN_DESC   "
					+ " ,ATTRIBUTE1" + "\t,ATTRIBUTE2" + "\t,ATTRIBUTE3    "
					+ " ,ATTRIBUTE4" + "\t,ATTRIBUTE5 " + " FROM MTX_SQL_COLUMN " + " WHERE REPORT_CODE = '@SYS_COMMON_POPUP@'   "
					+ " AND SQL_ID = ? ";

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, sqlCode);

			result = stmt.executeQuery();

			table = dataset.CreateTable("MTX_SQL_COLUMN", result);
			table.FetchRows();

			result.close();
			stmt.close();

			result = null;
			return dataset;
		} catch (Exception e) {
			LogManager.WriteLog("CommonPopup.getPopUpModel(" + sqlCode + ")", e);
		} finally {
			try {
				if (result != null)
					result.close();
				result = null;
				if (stmt != null)
					stmt.close();
				stmt = null;
				if (conn != null)
					conn.close();
				conn = null;
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * On success all output comes from util.WriteDataTable; on any failure a JSON error with code
	 * "100" is written instead, so the caller receives one of the two.
	 */
	public void WriteJsonTable(MatrixUtil util, JspWriter out,
			String sqlCode, String keyWord, String userCode,
			String params, int limitRows) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;

		DataSet dataset = null;
		try {
			dataset = new DataSet();
			dataset.setOutType(1);

			Generator gen = new Generator();
			conn = gen.getConnectionDefault();

			// Read MTX_SQL information
			String sql = "  SELECT   DBMS_CODE, SQL_TEXT "
					+ "  FROM MTX_SQL      "
					+ "  WHERE REPORT_CODE = '@SYS_COMMON_POPUP@'   "
					+ "  AND  SQL_ID = ?  ";

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, sqlCode);

			result = stmt.executeQuery();

			DataTable table = dataset.CreateTable("MTX_SQL", result);
			table.FetchRows();

			result.close();
			stmt.close();
			// Guards getRow(0) below; the thrown exception goes to the catch, which writes the
			// JSON error.
			if (table.getRecordCount()==0)
				throw new Exception("SQL not found "+ sqlCode);
			
			String dbmsCode = table.getRow(0).getString("DBMS_CODE", "");
			sql = table.getRow(0).getString("SQL_TEXT", "");
			sql = SQLUtil.removeQueryComment(sql);
 
 			// Reserved Parameters
			KeyValueCollection binParams = new KeyValueCollection();
			// Concatenating with "" turns a null params into the text "null", which has no "=" and
			// binds nothing. Example: "A=1@B=2@C" binds A to 1 and B to 2 and drops C; "X=" splits
			// to a single element and is skipped; "D=x=y" binds D to x only.
			String[] arrParams = ("" + params).split("@");
			int len = arrParams.length;
			for (int i = 0; i < len; i++) {
				if (!Utility.IsNullOrEmpty(arrParams[i])
						&& arrParams[i].indexOf("=") >= 0) {
					String[] pValues = arrParams[i].split("=");
					if (pValues.length >= 2) {
						binParams.Add(pValues[0], pValues[1]);
					}
				}
			}
 
			// System Parameters
			if (keyWord != null)
				binParams.Add("VS_KEYWORD", keyWord);
			if (userCode != null)
				binParams.Add("VS_USERCODE", userCode);
 
 			//Sort parameters descending
			binParams.Descending();
 

			// binding query
			sql = SQLUtil.removeQueryComment(sql);
		 
			sql = SQLUtil.bindQueryParam(sql, binParams);
			LogManager.WriteLog("CommonPopup.ExecuteSQL=", sql);
 
			// When DBMS_CODE is MTXRPTY the query runs on the default connection it was read from;
			// for any other code that connection is closed and replaced, and the finally block
			// closes the replacement.
			if (!"MTXRPTY".equals(dbmsCode)) {
				try {
					conn.close();
				} catch (Exception e) {
				}
				conn = gen.getConnection(dbmsCode, userCode);
			}

			stmt = conn.prepareStatement(sql);
			result = stmt.executeQuery();
			// limitRows is passed through, so any row cap is applied inside MatrixUtil.
			util.WriteDataTable(result, out, limitRows);

			result.close();
			stmt.close();

			result = null;
			dataset = null;
		} catch (Exception e) {
			LogManager
					.WriteLog("CommonPopup.WriteResponse(" + sqlCode + ")", e);
			try {
				// The exception text reaches the client only when XMatrix.DEBUG is 3; otherwise a
				// fixed message is sent.
				if(XMatrix.DEBUG==3){
					util.WriteJsonError(out, "100", e.getMessage());	
				}else{
					util.WriteJsonError(out, "100", "An error occurred while processing in server.");
				}				
			} catch (IOException e1) {
			}
		} finally {
			try {
				if (result != null)
					result.close();
				result = null;
				if (stmt != null)
					stmt.close();
				stmt = null;
				if (conn != null)
					conn.close();
				conn = null;
			} catch (Exception e) {
			}
		}
	}
	
	
	/**
	 * Reads code, kw and params from the request and runs on the caller's connection, returning
	 * the open ResultSet, which the caller must close. The stmt and result arguments are
	 * overwritten before use. If DBMS_CODE is not MTXRPTY, the caller's connection is closed here
	 * and a new one is opened for the query.
	 */
	public ResultSet WriteJsonTableTS(Generator gen, Connection conn,PreparedStatement stmt, ResultSet result, HttpServletRequest request ,JspWriter out, String userCode) throws SQLException, Exception{
	 
		MatrixUtil util = new MatrixUtil();		
		DataSet dataset = null;
		
				String sqlCode = request.getParameter("code");
				// A missing kw becomes "", so VS_KEYWORD is always bound on this path.
				String keyWord = request.getParameter("kw") != null ? request.getParameter("kw"): "";
				String params = URLDecoder.decode(request.getParameter("params"), "utf-8");
			 
					dataset = new DataSet();
					dataset.setOutType(1);
				
					// Read MTX_SQL information
					String sql = "  SELECT   DBMS_CODE, SQL_TEXT "
							+ "  FROM MTX_SQL      "
							+ "  WHERE REPORT_CODE = '@SYS_COMMON_POPUP@'   "
							+ "  AND  SQL_ID = ?  ";
				
					stmt = conn.prepareStatement(sql);
					stmt.setString(1, sqlCode);
				
					result = stmt.executeQuery();
				
					DataTable table = dataset.CreateTable("MTX_SQL", result);
					table.FetchRows();
				
					result.close();
					stmt.close();
					
					if (table.getRecordCount()==0)
						throw new Exception("SQL not found "+ sqlCode);
					
					String dbmsCode = table.getRow(0).getString("DBMS_CODE", "");
					sql = table.getRow(0).getString("SQL_TEXT", "");
					sql = SQLUtil.removeQueryComment(sql);
		 
		 			// Reserved Parameters
					KeyValueCollection binParams = new KeyValueCollection();
					String[] arrParams = ("" + params).split("@");
					int len = arrParams.length;
					for (int i = 0; i < len; i++) {
						if (!Utility.IsNullOrEmpty(arrParams[i])
								&& arrParams[i].indexOf("=") >= 0) {
							String[] pValues = arrParams[i].split("=");
							if (pValues.length >= 2) {
								binParams.Add(pValues[0], pValues[1]);
							}
						}
					}
		 
					// System Parameters
					if (keyWord != null)
						binParams.Add("VS_KEYWORD", keyWord);
					if (userCode != null)
						binParams.Add("VS_USERCODE", userCode);
		 
		 			//Sort parameters descending
					binParams.Descending();
		 
		
					// binding query
					sql = SQLUtil.removeQueryComment(sql);
				 
					sql = SQLUtil.bindQueryParam(sql, binParams);
					LogManager.WriteLog("Tree CommonPopup.ExecuteSQL=", sql);
		 
					if (!"MTXRPTY".equals(dbmsCode)) {
						try {
							conn.close();
						} catch (Exception e) {
						}
						conn = gen.getConnection(dbmsCode, userCode);
					}
				 
					// If preparing or executing fails on a connection opened here for a
					// non-MTXRPTY code, that connection is closed before rethrowing; with MTXRPTY
					// the connection is the caller's and stays open.
					try {
						stmt = conn.prepareStatement(sql);
						result = stmt.executeQuery();
					} catch (Exception e) {
						if (!"MTXRPTY".equals(dbmsCode)) {
							try {
								conn.close();
							} catch (Exception e2) {
							}
						}
						throw e;
					}
					dataset=null;
					util=null;
					return result;
			 
		
	}
	
	/**
	 * Reads code, kw and params from the request the same way as WriteJsonTableTS; any exception,
	 * including one from decoding, is logged and gives null.
	 */
	public KeyValueItem getCommonSQL(HttpServletRequest request, String userCode) {
		try {
			String sqlCode = request.getParameter("code");
			String keyWord = request.getParameter("kw") != null ? request.getParameter("kw"): "";
			String params = URLDecoder.decode(request.getParameter("params"), "utf-8");
			
			return getCommonSQL( sqlCode, keyWord, params, userCode);			
		} catch (Exception e) {
			LogManager.WriteLog("getCommonSQL Exception", e);		
		} 
		return null;
		
	}
	/**
	 * Resolves and binds the stored SQL without executing it, returning the pair (DBMS_CODE, bound
	 * SQL) so the caller can open the matching connection. It returns null when no row matches,
	 * when either column fails the Utility emptiness check, or on any exception.
	 */
	public KeyValueItem getCommonSQL(String sqlCode, String keyWord,
			String params, String userCode) {
		
 		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;

		
		try {

			Generator gen = new Generator();
			conn = gen.getConnectionDefault();

			String sql = "  SELECT   DBMS_CODE, SQL_TEXT "
					+ "  FROM MTX_SQL      "
					+ "  WHERE REPORT_CODE = '@SYS_COMMON_POPUP@'   "
					+ "  AND  SQL_ID = ?  ";

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, sqlCode);
			result = stmt.executeQuery();
			String comboSQL = null;
			String comboConnCode = null;
			// SQL_ID is bound, so at most one row is expected; if several come back, the last one
			// wins.
			while (result.next()) {
				comboConnCode = result.getString(1);
				comboSQL = result.getString(2);
			}
			result.close();
			stmt.close();
			if (Utility.IsNullOrEmpty(comboConnCode, true)
					|| Utility.IsNullOrEmpty(comboSQL, true)) {
				return null;
			}

			comboSQL = SQLUtil.removeQueryComment(comboSQL);
			
			// Reserved Parameters
			KeyValueCollection binParams = new KeyValueCollection();
			String[] arrParams = ("" + params).split("@");
			int len = arrParams.length;
			for (int i = 0; i < len; i++) {
				if (!Utility.IsNullOrEmpty(arrParams[i])
						&& arrParams[i].indexOf("=") >= 0) {
					String[] pValues = arrParams[i].split("=");
					if (pValues.length >= 2) {
						binParams.Add(pValues[0], pValues[1]);
					}
				}
			}

			// System Parameters
			if (keyWord != null)
				binParams.Add("VS_KEYWORD", keyWord);
			if (userCode != null)
				binParams.Add("VS_USERCODE", userCode);
 			//Sort parameters descending
			binParams.Descending();

			// binding query
			comboSQL = SQLUtil.removeQueryComment(comboSQL);
			comboSQL = SQLUtil.bindQueryParam(comboSQL, binParams);

			return new KeyValueItem(comboConnCode, comboSQL);
		} catch (SQLException e) {
			LogManager.WriteLog("getCommonSQL SQL Exception", e);
		} catch (Exception e) {
			LogManager.WriteLog("getCommonSQL Exception", e);
		} finally {
			try {
				if(result!=null)
					result.close();
				if(stmt!=null)
					stmt.close();
				// The isClosed check avoids closing twice, and it is inside the try, so its own
				// SQLException is swallowed too.
				if(conn != null && !conn.isClosed())
					conn.close();
				
				result=null;
				stmt=null;
				conn=null;
			} catch (Exception e2) {
			}
		}
		return null;

	}

	
	
	
	
	
	/**
	 * Reports whether the last Run call on this instance failed; read it after Run, because Run
	 * does not throw on query errors.
	 */
	@Override
	public boolean HasError() {
		return mHasError;
	}

	/**
	 * Either the raw exception message (when XMatrix.DEBUG is 3) or a fixed text; null if Run has
	 * never failed.
	 */
	@Override
	public String getErrorMessage() {
		return mErrorMessage;
	}

	/**
	 * Runs every SQL id listed in #DATA_SOURCES# and adds one table per id, named by the id, to
	 * response. An empty list throws before any connection is opened; later failures are logged
	 * and stored in mHasError and mErrorMessage instead of thrown.
	 */
	@Override
	public void Run(DataSet response, Packet request) throws DataException,
			InvalidateParameterException {
		// Generate parameters from request
		String dataSource = request.getParam("#DATA_SOURCES#");
		if (Utility.IsNullOrEmpty(dataSource))
			throw new InvalidateParameterException(
					"Parameter [#DATA_SOURCES#] is empty");
		
		LogManager.WriteLog("CommonPopup.Run()", dataSource);

		Connection connRepository= null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		
		try {
			DataSet dataset = new DataSet();
			
			//Initialize MTXRPTY connection
			
			Generator gen = new Generator();
			connRepository = gen.getConnectionDefault();
				
			// SQL id list
			KeyValueCollection sqlList = new KeyValueCollection();
			// Parameter group
			KeyValueCollection binParams = new KeyValueCollection();
			// Ids are trimmed and blanks dropped. Example: "POP1, ,POP2" gives POP1 and POP2.
			String[] arrdataSource = dataSource.split(",");
			int i = 0;
			int len = arrdataSource.length;
			for (; i < len; i++) {
				String temp = arrdataSource[i].trim();
				if (!Utility.IsNullOrEmpty(temp)) {
					sqlList.Add(temp);
				}
			}

			i = 0;
			len = request.Params.Count();
			for (; i < len; i++) {
				KeyValueItem kvItem = request.Params.get(i);
				String temp = kvItem.Key.toUpperCase().trim();
				// The prefix test uses the upper-cased, trimmed key, but the original item is
				// added, so the bound name keeps its original case and spacing.
				if (temp.startsWith(":VS_")||
					temp.startsWith(":VN_")||
					temp.startsWith("VS_")||
					temp.startsWith("VN_")) {
					binParams.Add(kvItem);
				}
			}
			//Sort parameters descending
			binParams.Descending();
			
			String dbmsCode="";
			i = 0;
			len = sqlList.Count();
			for (; i < len; i++) {
				KeyValueItem kvItem = sqlList.get(i);
				// Read MTX_SQL information 
				String sql = "  SELECT  DBMS_CODE, SQL_TEXT "
						+ "  FROM MTX_SQL      "
						+ "  WHERE REPORT_CODE = '@SYS_COMMON_POPUP@'   "
						+ "  AND  SQL_ID = ?  ";

				// Definitions are always read on the repository connection, separate from conn,
				// which runs the queries.
				stmt = connRepository.prepareStatement(sql);
				stmt.setString(1, kvItem.Key);

				result = stmt.executeQuery();

				// This scratch dataset only holds the definition rows; query results go into
				// response below.
				DataTable table = dataset.CreateTable(kvItem.Key, result);
				table.FetchRows();

				result.close();
				stmt.close();
				// Tables already added to response for earlier ids stay there when a later id is
				// missing.
				if (table.getRecordCount()==0)
					throw new DataException("SQL not found "+ kvItem.Key);
				
				//Read sql text from single table
				sql = table.getRow(0).getString("SQL_TEXT", "");
				String temp=table.getRow(0).getString("DBMS_CODE", "");	
				
				//Open the connection if missing, reopen it when the DBMS changes
				if(conn==null){
					conn = gen.getConnection(temp,request.UserCode);
				}
				else if(!dbmsCode.equals(temp)){
					try {
						conn.close();
					} catch (Exception e) {
					}
					conn = gen.getConnection(temp,request.UserCode);
				}
				dbmsCode=temp;		
				//binding query
				sql = SQLUtil.removeQueryComment(sql);
				sql = SQLUtil.bindQueryParam(sql, binParams);				
				LogManager.WriteLog("CommonPopup.Run.ExecuteSQL=", sql);
				
				//Execute the query
				stmt = conn.prepareStatement(sql);
				result = stmt.executeQuery();

				// Naming the table after the SQL id lets the client match each result to its
				// request; a repeated id in the list runs the query again under the same name.
				table = response.CreateTable(kvItem.Key, result);
				table.FetchRows();

				result.close();
				stmt.close();
				
				
				result=null;
			}
		
			gen=null;
			binParams=null;
			sqlList=null;
			dataset=null;
			arrdataSource=null;
		}  catch (SQLException e) {
			LogManager
					.WriteLog(
							"CommonPopup.Run(" + dataSource + ")", e);
			// The three catch blocks set the same state; the message shown depends only on
			// XMatrix.DEBUG.
			mHasError = true;
			if(XMatrix.DEBUG==3){
				mErrorMessage =""+ e.getMessage();	
			}else{
				mErrorMessage = "An error occurred while processing in server.";
			}
			
		} catch(DataException e){
			LogManager
			.WriteLog(
					"CommonPopup.Run(" + dataSource + ")", e);
			mHasError = true;
			if(XMatrix.DEBUG==3){
				mErrorMessage =""+ e.getMessage();	
			}else{
				mErrorMessage = "An error occurred while processing in server.";
			}
		}
		catch(Exception e){
			LogManager
			.WriteLog(
					"CommonPopup.Run(" + dataSource + ")", e);
			mHasError = true;
			if(XMatrix.DEBUG==3){
				mErrorMessage =""+ e.getMessage();	
			}else{
				mErrorMessage = "An error occurred while processing in server.";
			}
		}
		finally {
			// Both connections are closed here: the repository one and the last query connection.
			try {
				if (result != null)
					result.close();
				result = null;
				if (stmt != null)
					stmt.close();
				stmt = null;
				if (connRepository != null)
					connRepository.close();
				connRepository = null;
				if (conn != null)
					conn.close();
				conn = null;
			} catch (Exception e) {
			}
		}
	}
}
