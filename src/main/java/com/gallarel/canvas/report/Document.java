/*
 * Looks up a report's stored SQL in the MTX_SQL table through the default connection and packages
 * it with its DBMS code. Both methods match rows by the request's ReportCode and by dataName as
 * either SQL_NAME or SQL_ID, decrypt the text when ISENCRYPT says so, and close the statement,
 * result set and connection on every path. getDataSourceSQL also requires a DBMS code and binds
 * request values into the SQL; getDataSourceInfo returns the raw row values.
 */
package com.gallarel.canvas.report;

import com.gallarel.Data.DataBaseConnection;
import com.gallarel.Data.DataException;
import com.gallarel.Data.Packet;
import com.gallarel.Data.SQLHelper;
import com.gallarel.Data.Utility;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Document
{
	/**
	 * Throws DataException when no row gives a DBMS code, and wraps any SQLException in
	 * DataException.
	 */
	public static DataSourceInfo getDataSourceSQL(Packet request,String dataName) throws DataException
	{
		DataBaseConnection conn = null;
		PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
        	String sql;
        	boolean enc = false;
        	String dbmsCode = null;

            conn = DataBaseConnection.getDefaultConnection();
            
            sql = "SELECT SQL_TEXT, ISENCRYPT, DBMS_CODE FROM " +
    		"MTX_SQL " +
            " WHERE REPORT_CODE = ? " +
            " AND ( SQL_NAME = ? " +
            " OR SQL_ID = ? )";
              
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, request.ReportCode);
            stmt.setString(2, dataName);
            stmt.setString(3, dataName);
             
            rs = stmt.executeQuery();
            // If several rows match, each overwrites the last, so the final row returned wins.
            while (rs.next())
            {
            	sql = rs.getString(1);
            	// ISENCRYPT is passed through Utility.ToString with n as the fallback and compared
            	// with y; only a match marks the text for decryption.
            	enc = Utility.StringEquals(Utility.ToString(rs.getString(2),"n"), "y",true);
            	dbmsCode = rs.getString(3);
            }

            rs.close();
            stmt.close();
            // Checked before decryption and binding, so a missing or empty DBMS_CODE, including no
            // matching row, aborts with DataException.
            if(Utility.IsNullOrEmpty(dbmsCode))
            {
            	throw new DataException("DataSource not found");
            }
            sql=enc?Utility.getDecrypt(sql):sql;
            // Binding works on the decrypted text, filling it from the request packet.
            sql=SQLHelper.getBindingSQL(sql, request);
            conn.Close();
            // Nulled so the finally block does not close the connection a second time; statement
            // and result set are closed again there, which JDBC treats as a no-op.
            conn = null;
            return new DataSourceInfo(dbmsCode,sql);
        }
        catch (DataException ex)
        {
        	// Cleans up and rethrows the DataException unchanged; the finally block then runs its
        	// own cleanup too.
        	if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception ex2)
                {
                }
            }
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception ex2)
                {
                }
            }
            if (conn != null)
            {
                conn.Close();
            }
            throw ex;
        }
        catch (SQLException ex)
        {
        	if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception ex2)
                {
                }
            }
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception ex2)
                {
                }
            }
            if (conn != null)
            {
                conn.Close();
            }
        	// Keeps the SQLException as the cause so the database error stays visible to callers.
        	throw new DataException(ex.getMessage(),ex);
        }
        finally
        {
            // Close errors are swallowed here so they never hide the result or the exception
            // already in flight.
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception ex2)
                {
                }
            }
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception ex2)
                {
                }
            }
            if (conn != null)
            {
                conn.Close();
            }
        }
	}
	/**
	 * 获取数据源信息
	 * @param request 请求对象
	 * @param dataName 数据源名称或编号
	 * @return 数据源信息（服务器编号及SQL）
	 * @throws DataException
	 */
	public static DataSourceInfo getDataSourceInfo(Packet request,String dataName) throws DataException
	{
		DataBaseConnection conn = null;
		PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
        	String sql;
        	boolean enc = false;
        	String dbmsCode = null;

            conn = DataBaseConnection.getDefaultConnection();
            
            sql = "SELECT SQL_TEXT, ISENCRYPT, DBMS_CODE FROM " +
    		"MTX_SQL " +
            " WHERE REPORT_CODE = ? " +
            " AND ( SQL_NAME = ? " +
            " OR SQL_ID = ? )";
              
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, request.ReportCode);
            stmt.setString(2, dataName);
            stmt.setString(3, dataName);
             
            rs = stmt.executeQuery();
            // Reset so that, with no matching row, the method returns a DataSourceInfo whose SQL
            // and code are both null instead of the query text.
            sql = null;
            while (rs.next())
            {
            	sql = rs.getString(1);
            	enc = Utility.StringEquals(Utility.ToString(rs.getString(2),"n"), "y",true);
            	dbmsCode = rs.getString(3);
            }

            rs.close();
            stmt.close();

            // Unlike getDataSourceSQL, no request values are bound; the SQL comes back as stored,
            // decrypted if flagged.
            sql=enc?Utility.getDecrypt(sql):sql;
            conn.Close();
            conn = null;
            return new DataSourceInfo(dbmsCode,sql);
        }
        catch (SQLException ex)
        {
        	if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception ex2)
                {
                }
            }
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception ex2)
                {
                }
            }
            if (conn != null)
            {
                conn.Close();
            }
        	throw new DataException(ex.getMessage(),ex);
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception ex2)
                {
                }
            }
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception ex2)
                {
                }
            }
            if (conn != null)
            {
                conn.Close();
            }
        }
	}
}
