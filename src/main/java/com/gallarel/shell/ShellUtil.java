/*
 * Checks a user's access to reports and folders through a JDBC connection supplied by the caller,
 * and writes query results to a JSP page as a script constructor call. getDeptInfo builds a
 * quoted, comma-separated list holding the user's organization and then its parents. CheckFile and
 * CheckFolder take a list in that format as deptInfo and turn it back into bind values through
 * bindList. Each combines group, user and organization grants into the highest authority number
 * for one report or one folder. That number becomes the code "1", "2" or "0", and a failure comes
 * back as a message string instead of an exception. WriteDataTable stands apart and reads the
 * given ResultSet from its current position; the class has no fields, so calls share no state.
 */
package com.gallarel.shell;

import com.gallarel.Data.LogManager;
import com.gallarel.common.XMatrix;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

public class ShellUtil {
	/**
	 * ROOT 조직정보를 알수있게 ***초기 조회 상위 한번호출***
	 * @param conn
	*/
	public String getDeptInfo( Connection conn ,String useruid)
	{		

		PreparedStatement pstmt		= null;
		ResultSet rs				= null;	

		//==========================================================

		int rsCount				= 0;
		
		// dept collects the quoted codes that are returned, while tmpDept holds the unquoted code
		// of the current level, which is bound into the next parent lookup.
		String dept = "";
		String tmpDept = null;
		
		//==========================================================
		
		try
		{
			//========================================================== 해당 조직 정보를 조회
						
			String deptSQL = "SELECT ORG_CODE FROM MTX_USER WHERE USER_CODE = ? ";
			
			pstmt = conn.prepareStatement(deptSQL);
			pstmt.setString(1, useruid);
			rs = pstmt.executeQuery();
			
			// Only the first row is used. If the user has no row, dept stays empty and tmpDept
			// stays null, so the parent walk starts from null.
			if(rs.next())
			{
				dept = quote(rs.getString("ORG_CODE"));
				tmpDept = rs.getString("ORG_CODE");
			}
			rs.close();
			pstmt.close();
			
			//========================================================== 최상위 부모 조직  정보를 조회
		
			// walk up the parent chain, at most 24 levels
			int maxCnt = 24;
			do{
				// The counter is decremented before the check, so a start of 24 allows exactly 24
				// lookups (values 23 down to 0) before the loop breaks.
				if( --maxCnt < 0 )
				{
					break;
				}
				
				deptSQL = "SELECT PARENT_ORG_CODE FROM MTX_ORG WHERE ORG_CODE = ?";
				
				pstmt = conn.prepareStatement(deptSQL);
				pstmt.setString(1, tmpDept);
				rs = pstmt.executeQuery();
				
				rsCount = 0;
				// Every row found is appended, and the last one becomes the next key. The walk
				// stops on the first pass with no row. A top-level row still matches, so its own
				// PARENT_ORG_CODE is appended too, and a NULL becomes 'null' through quote.
				// Example: a user in O3 whose parents are O2 and then O1 gives 'O3','O2','O1' plus
				// that top-level value.
				while(rs.next())
				{
					dept += "," + quote(rs.getString("PARENT_ORG_CODE"));
					tmpDept = rs.getString("PARENT_ORG_CODE");
					rsCount++;
				}
				
				// The statement and result set are closed before the next pass.
				rs.close();
				pstmt.close();
				// Clearing both references stops the finally block from closing them a second time
				// when the loop ends here.
				pstmt = null;
				rs = null;
				
			}while(rsCount != 0);
			
			return dept;
						
		}catch(Exception ex)
		{			
			// Any failure throws away the partial list and gives an empty string.
			return "";
		}
		finally
		{
			try
			{
				// Closes whatever the try block left open. Close errors are ignored, so the value
				// already returned stands.
				if (rs != null) rs.close();
				if (pstmt != null) pstmt.close();
			}
			catch (Exception e) { }
		}
		
	}
	
	
	/**
	 * 데이터 테이블 데이터 출력
	 * @param result ResultSet
	 * @param out JspWriter
	 * @throws SQLException
	 * @throws IOException
	*/
    public void WriteDataTable(ResultSet result, JspWriter out) throws SQLException, IOException 
    {
        try
        {
	            ResultSetMetaData rsmd = result.getMetaData();
	            int colCount=rsmd.getColumnCount();
	            // clear() discards anything already buffered for the page, so the body holds only
	            // the table script. It throws IOException if the buffer has already been flushed.
	            out.clear();
	            out.print("new MatrixDataTable([");
		        // The header is one [label, "200"] pair per column in result order; for example,
		        // columns NAME and CODE give [["NAME","200"],["CODE","200"]].
		        for(int idx=0;idx < colCount;idx++)
		        {
	    	        String colName=rsmd.getColumnLabel(idx+1);
	    	        if(idx< colCount-1){
	    	        	out.print("[\""+colName+"\",\"200\"],");
	    	        }else{
	    	        	out.print("[\""+colName+"\",\"200\"]");
	    	        }
		        }
		        out.print("]");
		        out.print(",[");
		        
		        String strRecord = "";
		        // Each row is built in strRecord and printed only when the next row starts (with a
		        // trailing comma) or after the loop (without one), so commas fall only between
		        // rows. With no rows the data array is [].
		        while(result.next())
		        {
		        	if(strRecord.equals("")==false){out.print(strRecord + ",");}
		        	strRecord="[";
		    	        for(int idx=0;idx < colCount;idx++)
		    	        {
		    	        	String colName=rsmd.getColumnLabel(idx+1);
		    	        	// Values are looked up by column label, the same label written in the
		    	        	// header.
		    	        	String colValue = result.getString(colName);
		    		        
		    		        if(colValue != null)
		    		        {
		    		        	//# 특수문자 처리
		    		        	colValue = colValue.replaceAll("\"", "");
		    		        	// Double quotes are removed rather than escaped, each backslash is
		    		        	// doubled and line breaks are escaped, so every value stays inside its
		    		        	// own quoted string. Null values are written as "".
		    		        	colValue = colValue.replaceAll("\\\\", "\\\\\\\\");
		    		        	// This runs after backslashes are doubled, so the backslashes it
		    		        	// inserts are not doubled again. A real line break becomes the two
		    		        	// characters backslash and n.
		    		        	colValue = colValue.replace("\r", "\\r").replace("\n", "\\n");
		    		        }
		    		        else
		    		        {
		    		        	colValue = "";
		    		        }

		    	  	        if(idx < colCount - 1)
		    	  	        {
		    	  	        	strRecord += "\"" + colValue + "\",";
		    	  	        }
		    	  	        else
		    	  	        {
		    	  	        	strRecord += "\"" + colValue + "\"";
		    	  	        }
		    	        }
			        strRecord+="]";
		        }
		        if(strRecord.equals("")==false){out.print(strRecord);}
		        
		        out.print("]);");
        }
        catch(SQLException ex)
        {
        	// Both handlers rethrow unchanged, so the caller sees the failure, and whatever was
        	// already printed stays in the writer.
        	throw ex;
        }
        catch(IOException iox)
        {
        	throw iox;
        }
    }



    /**
	 * 파일 관한 권한 체크 (보고서 전용)
	 * @param conn
	 * @param useruid    사용자 CODE
	 * @param deptInfo	      부서 정보
	 * @param request
	 * @return String
	*/
	public String CheckFile(Connection conn, javax.servlet.http.HttpServletRequest request ,String useruid ,String deptInfo)
	{
		PreparedStatement stmt = null;
		ResultSet result = null;

		// PARENT, CODE and TYPE come straight from the request. A missing PARENT makes the equals
		// calls below throw, which ends in the error string.
		String folderCode = request.getParameter("PARENT");
		String repCode = request.getParameter("CODE");
		String module = request.getParameter("TYPE");

		try
		{
			StringBuffer sql = new StringBuffer();
			sql.setLength(0);
			// bind values, in the order their placeholders appear
			List<String> params = new ArrayList<String>();

			//# 받을 data Set
			//-- AUTH_OBJECTS.TYPE, AUTH_OBJECTS.CODE, AUTH_OBJECTS.NAME,
			//-- AUTH_OBJECTS.FILECD, AUTH_OBJECTS.FILENM, AUTH_OBJECTS.DES,
			//-- AUTH_OBJECTS.PARENT, AUTH_OBJECTS.PARENTNAME, AUTH_OBJECTS.PARENTFOLDER, AUTH_OBJECTS.PATH, AUTH_OBJECTS.SORT_SEQ ,
			//-- AUTH_OBJECTS.ACOUNT, AUTH_OBJECTS.ADATE, AUTH_OBJECTS.OWNER, AUTH_OBJECTS.MODIFIER,
			//-- AUTH_OBJECTS.CDATE, AUTH_OBJECTS.MDATE, A.AUTH
			
			if(XMatrix.DBMS_DBKIND == 31 || XMatrix.DBMS_DBKIND == 7)
			{
				// When XMatrix.DBMS_DBKIND is 31 or 7, columns get explicit AS aliases, TYPE is
				// double-quoted, and no outer SELECT A.* wraps the query. Otherwise the same
				// columns sit inside a derived table that is closed and ordered at the end.
				sql.append(" SELECT  AUTH_OBJECTS.\"TYPE\" AS \"TYPE\", AUTH_OBJECTS.CODE AS CODE, AUTH_OBJECTS.NAME AS NAME");
				sql.append("\t   , AUTH_OBJECTS.FILECD AS FILECD, AUTH_OBJECTS.FILENM AS FILENM, AUTH_OBJECTS.DES AS DES  ");
				sql.append("       , AUTH_OBJECTS.PARENT AS PARENT, AUTH_OBJECTS.PARENTNAME AS PARENTNAME, AUTH_OBJECTS.PARENTFOLDER AS PARENTFOLDER");
				sql.append("       , AUTH_OBJECTS.PATH AS PATH , AUTH_OBJECTS.SORT_SEQ AS SORT_SEQ, AUTH_OBJECTS.FSIZE AS FSIZE ");
				sql.append("       , AUTH_OBJECTS.ACOUNT AS ACOUNT, AUTH_OBJECTS.ADATE AS ADATE, AUTH_OBJECTS.OWNER AS OWNER, AUTH_OBJECTS.MODIFIER AS MODIFIER ");
				sql.append("       , AUTH_OBJECTS.CDATE AS CDATE, AUTH_OBJECTS.MDATE AS MDATE, AUTH_SUBJECTS.AUTH AS AUTH ");
			} 
			else
			{
			//# 객체 권한
			sql.append(" SELECT  A.*");
			sql.append(" FROM (");
			sql.append(" SELECT  AUTH_OBJECTS.TYPE, AUTH_OBJECTS.CODE, AUTH_OBJECTS.NAME ");
			sql.append("\t   , AUTH_OBJECTS.FILECD, AUTH_OBJECTS.FILENM, AUTH_OBJECTS.DES  ");
			sql.append("       , AUTH_OBJECTS.PARENT, AUTH_OBJECTS.PARENTNAME AS PARENTNAME, AUTH_OBJECTS.PARENTFOLDER ");
			sql.append("       , AUTH_OBJECTS.PATH , AUTH_OBJECTS.SORT_SEQ, AUTH_OBJECTS.FSIZE ");
			sql.append("       , AUTH_OBJECTS.ACOUNT, AUTH_OBJECTS.ADATE, AUTH_OBJECTS.OWNER, AUTH_OBJECTS.MODIFIER ");
			sql.append("       , AUTH_OBJECTS.CDATE, AUTH_OBJECTS.MDATE, AUTH_SUBJECTS.AUTH ");
			}
			sql.append(" FROM (  ");
			if(XMatrix.DBMS_DBKIND == 31 || XMatrix.DBMS_DBKIND == 7)
			{
				sql.append("\t\tSELECT    A.MODULE_CODE\t\tAS\t\t\"TYPE\" ");
				sql.append("\t\t\t\t, A.REPORT_CODE\t\tAS\t\tCODE ");
				sql.append("\t\t\t\t, A.REPORT_NAME\t\tAS\t\tNAME ");
				sql.append("\t\t\t\t, A.REPORT_CODE\t\tAS\t\tFILECD ");
				sql.append("\t\t\t\t, A.REPORT_NAME\t\tAS\t\tFILENM ");
				sql.append("\t\t\t\t, A.REPORT_DESC\t\tAS\t\tDES");
				sql.append("\t\t\t\t, A.FOLDER_CODE\t\tAS\t\tPARENT ");
				sql.append("\t\t\t\t, PF.FOLDER_NAME\tAS\t\tPARENTNAME ");
				sql.append("\t\t\t\t, PF.PARENT_FOLDER_CODE\t AS\tPARENTFOLDER ");
				sql.append("\t\t\t\t, A.REPORT_PATH\t\tAS\t\tPATH ");
				sql.append("\t\t\t\t, A.REPORT_SEQ\t\tAS\t\tSORT_SEQ ");
				sql.append("\t\t\t\t, A.REPORT_SIZE\t\tAS\t\tFSIZE ");
				sql.append("\t\t\t\t, A.ACCESS_CNT\t\tAS\t\tACOUNT ");
				sql.append("\t\t\t\t, A.ACCESS_DATE\t\tAS\t\tADATE ");
				sql.append("\t\t\t\t, A.OWNER_CODE\t\tAS\t\tOWNER ");
				sql.append("\t\t\t\t, A.MODIFY_CODE\t\tAS\t\tMODIFIER ");
				sql.append("\t\t\t\t, A.CREATE_DATE\t\tAS\t\tCDATE ");
				sql.append("\t\t\t\t, A.MODIFY_DATE\t\tAS\t\tMDATE ");
			}
			else
			{
			sql.append("\t\tSELECT    A.MODULE_CODE\t\t\t\tTYPE ");
			sql.append("\t\t\t\t, A.REPORT_CODE\t\t\t\tCODE ");
			sql.append("\t\t\t\t, A.REPORT_NAME\t\t\t\tNAME ");
			sql.append("\t\t\t\t, A.REPORT_CODE\t\t\t\tFILECD ");
			sql.append("\t\t\t\t, A.REPORT_NAME\t\t\t\tFILENM ");
			sql.append("\t\t\t\t, A.REPORT_DESC\t\t\t\tDES");
			sql.append("\t\t\t\t, A.FOLDER_CODE\t\t\t\tPARENT ");
			sql.append("\t\t\t\t, PF.FOLDER_NAME\t\t\tPARENTNAME ");
			sql.append("\t\t\t\t, PF.PARENT_FOLDER_CODE\t\tPARENTFOLDER ");
			sql.append("\t\t\t\t, A.REPORT_PATH\t\t\t\tPATH ");
			sql.append("\t\t\t\t, A.REPORT_SEQ\t\t\t\tSORT_SEQ ");
			sql.append("\t\t\t\t, A.REPORT_SIZE\t\t\t\tFSIZE ");
			sql.append("\t\t\t\t, A.ACCESS_CNT\t\t\t\tACOUNT ");
			sql.append("\t\t\t\t, A.ACCESS_DATE\t\t\t\tADATE ");
			sql.append("\t\t\t\t, A.OWNER_CODE\t\t\t\tOWNER ");
			sql.append("\t\t\t\t, A.MODIFY_CODE\t\t\t\tMODIFIER ");
			sql.append("\t\t\t\t, A.CREATE_DATE\t\t\t\tCDATE ");
			sql.append("\t\t\t\t, A.MODIFY_DATE\t\t\t\tMDATE ");
			}
			sql.append("\t\tFROM MTX_REPORT A  ");
			sql.append("\t\tINNER JOIN MTX_FOLDER PF ON A.FOLDER_CODE = PF.FOLDER_CODE ");
			sql.append("\t\tWHERE 1=1 ");
			// PUF keeps folders whose parent code does not start with MYDOCUMENT, and MYD keeps
			// only those that do. An empty code adds no folder filter, and any other value must
			// equal FOLDER_CODE exactly.
			if(folderCode.equals("PUF")){
				sql.append("\t AND PF.PARENT_FOLDER_CODE NOT LIKE 'MYDOCUMENT%' ");
			}else if(folderCode.equals("MYD")){
				sql.append("\t AND PF.PARENT_FOLDER_CODE LIKE 'MYDOCUMENT%' ");				
			}else{
				if(folderCode.equals("")==false) {
					sql.append("\t AND A.FOLDER_CODE = ? ");
					params.add(folderCode);
				}
			}
			// Bind order follows the text: the optional folder code, then report code, module,
			// user code twice, and finally the deptInfo values.
			sql.append("\t\t AND A.REPORT_CODE = ? ");
			params.add(repCode);
			sql.append("\t     AND A.MODULE_CODE = ? ");
			params.add(module);
			sql.append(" ) AUTH_OBJECTS ");
			
			sql.append(" INNER JOIN( ");
			sql.append("\t\tSELECT    AUTH_OBJECT_CODE ");
			// AUTH is the highest AUTHORITY_NO the user holds for each object from any source:
			// groups linked to the user (G0), direct user grants (U0) and grants to any
			// organization in deptInfo (O0). Example: a group grant of 2 and a user grant of 4
			// give AUTH 4.
			sql.append("\t\t\t\t, MAX(AUTHORITY_NO) AUTH ");
			sql.append("\t\tFROM ( ");
			sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY ");
			sql.append("\t\t\t\tWHERE SUBJECT_CODE ='G0' ");
			sql.append("\t\t\t\tAND AUTH_SUBJECT_CODE IN ( ");
			sql.append("\t\t\t\t\t\t\t\t\t\t\tSELECT A.GROUP_CODE ");
			sql.append("\t\t\t\t\t\t\t\t\t\t\tFROM MTX_GROUP A ");
			sql.append("\t\t\t\t\t\t\t\t\t\t\tINNER JOIN MTX_GROUP_LINK B ");
			sql.append("\t\t\t\t\t\t\t\t\t\t\tON A.GROUP_CODE = B.GROUP_CODE ");
			sql.append("\t\t\t\t\t\t\t\t\t\t\tAND B.USER_CODE = ? )");
			params.add(useruid);
			sql.append("\t\t\t\tUNION ALL ");
			sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY ");
			sql.append("\t\t\t\tWHERE SUBJECT_CODE ='U0' ");
			sql.append("\t\t\t\t AND AUTH_SUBJECT_CODE  = ? ");
			params.add(useruid);
			sql.append("\t\t\t\tUNION ALL ");
			sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY  ");
			sql.append("\t\t\t\tWHERE SUBJECT_CODE = 'O0' ");
			// bindList adds one placeholder per quoted code and appends the values to params at
			// this point, so they follow the two user-code binds.
			sql.append("\t\t\t\tAND AUTH_SUBJECT_CODE IN( "+bindList(deptInfo, params)+" ) ");
			sql.append("\t\t\t\t)AUTH ");
			sql.append("\t\tGROUP BY AUTH_OBJECT_CODE ");
			sql.append(" ) AUTH_SUBJECTS ");
			sql.append(" ON AUTH_OBJECTS.CODE = AUTH_SUBJECTS.AUTH_OBJECT_CODE ");
			// The inner join drops objects whose best grant is below 1, so any row returned has
			// AUTH of at least 1.
			sql.append(" AND AUTH_SUBJECTS.AUTH >= 1 ");

			if(XMatrix.DBMS_DBKIND == 31 || XMatrix.DBMS_DBKIND == 7)
			{
				sql.append(" ORDER BY AUTH_OBJECTS.SORT_SEQ ASC, AUTH_OBJECTS.NAME ASC ");
			} 
			else
			{
			sql.append(" )A");
			sql.append(" ORDER BY A.SORT_SEQ ASC, A.NAME ASC ");
			}
			stmt = conn.prepareStatement(sql.toString());
			// Values are bound in the order they were added, which matches the order of their
			// placeholders in the SQL text.
			for(int i = 0; i < params.size(); i++){
				stmt.setString(i + 1, params.get(i));
			}
			result = stmt.executeQuery();

			// Only the first row (lowest SORT_SEQ, then NAME) decides: AUTH of 3 or more gives
			// "1", 1 or 2 gives "2", and no row gives "0". A non-integer AUTH makes parseInt
			// throw, which is reported as an error string.
			if(result.next()){
				String auth = result.getString("AUTH");
				int Auth = Integer.parseInt(auth);
				if(Auth >= 3){
					return "1";
				}else{
					return "2";
				}
			}else{
				return "0";
			}

		}
		catch (Exception e)
		{
			LogManager.WriteLog("iStudio_Shell_Util_CheckFile_ERR : " + e);
			// Single quotes in the message become double quotes, line feeds are removed, and "err
			// : " goes in front. A null message becomes "null".
			return "err : " + String.valueOf(e.getMessage()).replace("'", "\"").replace("\n", "");
		}
		finally
		{
			try
			{
				if (result != null) result.close();
				if (stmt != null) stmt.close();
				stmt = null;
				result = null;
			}
			catch (Exception e) { }
		}


	}

	/**
	 * 폴더 관한 권한 체크
	 * @param folderCode
	 * @param useruid	  사용자 CODE
	 * @param deptInfo	  부서 정보
	 * @return String
	*/
	public String CheckFolder(Connection conn, String folderCode ,String useruid ,String deptInfo)
	{
		PreparedStatement stmt = null;
		ResultSet result = null;



		try
		{
			StringBuffer sql = new StringBuffer();
			sql.setLength(0);
			// bind values, in the order their placeholders appear
			List<String> params = new ArrayList<String>();
			//# 받을 data Set
			// AUTH_OBJECTS.TYPE, AUTH_OBJECTS.CODE, AUTH_OBJECTS.NAME, AUTH_OBJECTS.DES
			// AUTH_OBJECTS.PARENT, AUTH_OBJECTS.PATH , AUTH_OBJECTS.SORT_SEQ
			// AUTH_OBJECTS.SORT_KEY, AUTH_SUBJECTS.AUTHORITY_NO, PF.FOLDER_NAME
			

			//# 객체 권한
			if(XMatrix.DBMS_DBKIND == 31 || XMatrix.DBMS_DBKIND == 7)
			{
				sql.append(" SELECT  AUTH_OBJECTS.\"TYPE\" AS \"TYPE\", AUTH_OBJECTS.CODE AS CODE, AUTH_OBJECTS.NAME AS NAME");
				sql.append("       , AUTH_OBJECTS.DES AS DES, AUTH_OBJECTS.PARENT AS PARENT, AUTH_OBJECTS.PATH AS PATH, AUTH_OBJECTS.SORT_SEQ AS SORT_SEQ");
				sql.append("       , AUTH_OBJECTS.SORT_KEY AS SORT_KEY, AUTH_SUBJECTS.AUTHORITY_NO AS AUTH ");
				sql.append("       , PF.FOLDER_NAME AS PARENTNAME ");
			} 
			else
			{
			sql.append(" SELECT  A.*");
			sql.append(" FROM (");
			sql.append(" SELECT  AUTH_OBJECTS.TYPE, AUTH_OBJECTS.CODE, AUTH_OBJECTS.NAME ");
			sql.append("       , AUTH_OBJECTS.DES, AUTH_OBJECTS.PARENT, AUTH_OBJECTS.PATH , AUTH_OBJECTS.SORT_SEQ ");
			sql.append("       , AUTH_OBJECTS.SORT_KEY, AUTH_SUBJECTS.AUTHORITY_NO AUTH ");
			sql.append("       , PF.FOLDER_NAME AS PARENTNAME ");
			}
			sql.append(" FROM (  ");
			// With a non-empty folderCode, the object set is that single folder row, typed 'F' and
			// given SORT_KEY 'A'.
			if(folderCode.length() > 0 ){
				if(XMatrix.DBMS_DBKIND == 31 || XMatrix.DBMS_DBKIND == 7)
				{
					sql.append("\t\tSELECT   'F' AS \"TYPE\" ");
					sql.append("\t\t\t\t, FOLDER_CODE AS CODE ");
					sql.append("\t\t\t\t, FOLDER_NAME AS NAME ");
					sql.append("\t\t\t\t, '' AS DES ");
					sql.append("\t\t\t\t, PARENT_FOLDER_CODE  AS PARENT ");
					sql.append("\t\t\t\t, FOLDER_PATH  AS PATH ");
					sql.append("\t\t\t\t, FOLDER_SEQ AS SORT_SEQ ");
					sql.append("\t\t\t\t, 'A' AS SORT_KEY ");
				}
				else
				{
				sql.append("\t\tSELECT   'F' TYPE ");
				sql.append("\t\t\t\t, FOLDER_CODE CODE ");
				sql.append("\t\t\t\t, FOLDER_NAME NAME ");
				sql.append("\t\t\t\t, '' DES ");
				sql.append("\t\t\t\t, PARENT_FOLDER_CODE  PARENT ");
				sql.append("\t\t\t\t, FOLDER_PATH  PATH ");
				sql.append("\t\t\t\t, FOLDER_SEQ SORT_SEQ ");
				sql.append("\t\t\t\t, 'A' SORT_KEY ");
				}
				sql.append("\t\tFROM MTX_FOLDER ");
				sql.append("\t\tWHERE 1=1 ");
				if(folderCode.length() > 0 ) {
					sql.append("\t  AND FOLDER_CODE = ? ");
					params.add(folderCode);
				}
			}
			sql.append(" ) AUTH_OBJECTS ");
			
			sql.append(" INNER JOIN( ");
			sql.append("\t\tSELECT    AUTH_OBJECT_CODE ");
			if(XMatrix.DBMS_DBKIND == 31 || XMatrix.DBMS_DBKIND == 7)
			{
				sql.append("\t\t\t\t, MAX(AUTHORITY_NO) AS AUTHORITY_NO ");
			}
			else
			{
			sql.append("\t\t\t\t, MAX(AUTHORITY_NO) AUTHORITY_NO ");
			}
			sql.append("\t\tFROM ( ");
			sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY ");
			sql.append("\t\t\t\tWHERE SUBJECT_CODE ='G0' ");
			sql.append("\t\t\t\tAND AUTH_SUBJECT_CODE IN ( ");
			sql.append("\t\t\t\t\t\t\t\t\t\t\tSELECT A.GROUP_CODE ");
			sql.append("\t\t\t\t\t\t\t\t\t\t\tFROM MTX_GROUP A ");
			sql.append("\t\t\t\t\t\t\t\t\t\t\tINNER JOIN MTX_GROUP_LINK B ");
			sql.append("\t\t\t\t\t\t\t\t\t\t\tON A.GROUP_CODE = B.GROUP_CODE ");
			sql.append("\t\t\t\t\t\t\t\t\t\t\tAND B.USER_CODE = ? )");
			params.add(useruid);
			sql.append("\t\t\t\tUNION ALL ");
			sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY ");
			sql.append("\t\t\t\tWHERE SUBJECT_CODE ='U0' ");
			sql.append("\t\t\t\t AND AUTH_SUBJECT_CODE  = ? ");
			params.add(useruid);
			sql.append("\t\t\t\tUNION ALL ");
			sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY  ");
			sql.append("\t\t\t\tWHERE SUBJECT_CODE = 'O0' ");
			// deptInfo is parsed exactly as in CheckFile. A malformed list throws SQLException,
			// which reaches the catch below.
			sql.append("\t\t\t\tAND AUTH_SUBJECT_CODE IN( "+bindList(deptInfo, params)+" ) ");
			sql.append("\t\t\t\t)AUTH ");
			sql.append("\t\tGROUP BY AUTH_OBJECT_CODE ");
			sql.append(" ) AUTH_SUBJECTS ");
			sql.append(" ON AUTH_OBJECTS.CODE = AUTH_SUBJECTS.AUTH_OBJECT_CODE ");
			sql.append(" AND AUTH_SUBJECTS.AUTHORITY_NO >= 1 ");
			// The parent folder name comes through a LEFT JOIN, so a folder whose PARENT has no
			// MTX_FOLDER row is still returned, with PARENTNAME null.
			sql.append(" LEFT  JOIN MTX_FOLDER PF   ON AUTH_OBJECTS.PARENT = PF.FOLDER_CODE ");
			if(XMatrix.DBMS_DBKIND == 31 || XMatrix.DBMS_DBKIND == 7)
			{
			} 
			else
			{
			sql.append(" )A");
			}
			// ORDER BY is added only in the wrapped form. For DBMS_DBKIND 31 or 7 the rows come
			// back with no ORDER BY.
			if(XMatrix.DBMS_DBKIND == 31 || XMatrix.DBMS_DBKIND == 7)
			{
				
			} 
			else
			{
			sql.append(" ORDER BY A.SORT_KEY ASC, A.SORT_SEQ ASC, A.NAME ASC ");
			}
			stmt = conn.prepareStatement(sql.toString());
			for(int i = 0; i < params.size(); i++){
				stmt.setString(i + 1, params.get(i));
			}
			result = stmt.executeQuery();

			// Same mapping as CheckFile: AUTH of 3 or more gives "1", 1 or 2 gives "2", and no row
			// gives "0".
			if(result.next()){
				String auth = result.getString("AUTH");
				int Auth = Integer.parseInt(auth);
				if(Auth >= 3){
					return "1";
				}else{
					return "2";
				}
			}else{
				return "0";
			}

		}
		catch (Exception e)
		{
			LogManager.WriteLog("iStudio_Shell_Util_CheckFolder_ERR : " + e);
			// The message goes through the same quote and line-feed replacement but gets no "err :
			// " prefix.
			return String.valueOf(e.getMessage()).replace("'", "\"").replace("\n", "");
		}
		finally
		{
			try
			{
				if (result != null) result.close();
				if (stmt != null) stmt.close();
				stmt = null;
				result = null;
			}
			catch (Exception e) { }
		}


	}

	/**
	 * Turns a value into a SQL string literal by doubling embedded single quotes: O'K becomes
	 * 'O''K', and null becomes 'null' through String.valueOf. bindList reads this form back.
	 */
	private static String quote(String value)
	{
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Parses a list of quoted literals, adds each unquoted value to params, and returns one
	 * placeholder per value joined by ", ". Example: 'D1', 'O''K' returns "?, ?" and adds D1 and
	 * O'K. A null list returns the SQL keyword null and adds nothing.
	 */
	private static String bindList(String list, List<String> params) throws SQLException
	{
		if (list == null) return "null";
		StringBuilder marks = new StringBuilder();
		int i = 0, n = list.length();
		while (i < n) {
			char c = list.charAt(i);
			// Commas and whitespace between items are skipped, so repeated separators are
			// accepted. Any other character outside quotes throws SQLException.
			if (c == ',' || Character.isWhitespace(c)) { i++; continue; }
			if (c != '\'') throw new SQLException("Invalid value list");
			StringBuilder value = new StringBuilder();
			i++;
			while (true) {
				// Reaching the end of the input before the closing quote throws, so a literal
				// without its closing quote is never accepted.
				if (i >= n) throw new SQLException("Invalid value list");
				char d = list.charAt(i++);
				if (d == '\'') {
					// A doubled quote inside a literal stands for one quote character, while a
					// single quote ends the literal.
					if (i < n && list.charAt(i) == '\'') { value.append('\''); i++; }
					else break;
				} else {
					value.append(d);
				}
			}
			// The separator goes only before the second and later placeholders, so one value gives
			// a single "?".
			if (marks.length() > 0) marks.append(", ");
			marks.append('?');
			params.add(value.toString());
		}
		return marks.toString();
	}

}
