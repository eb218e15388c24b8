/*
 * Serves JSON lists for a metadata browser: authorised database connections, the schemas and
 * tables of one connection, a keyword search over those tables, and the columns of one entity,
 * chosen by the "cmd" request parameter. RunService checks the session, decrypts the SID and
 * ENTITY_CODE parameters, has a private builder produce SQL, binds parameters in the order that
 * builder placed its placeholders, and passes the rows to writeResponse. writeResponse adds
 * encrypted copies of DBMS_SID and ENTITY_CODE to each row using the same Crypt class that
 * RunService decrypts with. Failures reach the client through writeError as a JSON object whose
 * TYPE is "ERROR".
 */
package com.gallarel.services;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.common.Crypt;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds no state: every method is static, and each request creates its own Crypt, connection and
 * statements.
 */
public class Canvas6WorkPlanService {

	/**
	 * Writes {"TYPE":"ERROR","MSG":errorCode} with the same headers that writeResponse uses; if
	 * building or writing fails, the exception message replaces errorCode in MSG. The finally
	 * block closes the writer, so nothing can be written to the response after this call.
	 */
	private static void writeError(HttpServletRequest request, HttpServletResponse response, String errorCode)
	{
		PrintWriter writer = null;
		JSONObject root = null;
		
		try
		{
			root = new JSONObject();
			
			response.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
			response.setContentType("application/json;  charset="+XMatrix.WEB_REQUESTCHARSET);
			// The cache headers depend on the configured protocol: https marks the response
			// private, and plain http asks for no caching.
			if(XMatrix.WEB_PROTOCOL.equals("https://")){
				response.setHeader("Cache-control", "private");
				response.setHeader("Pragma", "private");
			}else{ // http://
				response.setHeader("Cache-Control", "no-cache");
				response.setHeader("Pragma", "No-cache");
			}
			response.setHeader("Expires","-1;");
			
			writer = response.getWriter(); // Get the writer
			
			root.put("TYPE", "ERROR");
			root.put("MSG", errorCode);
			writer.write(root.toJSONString());
			root.clear();
		}
		catch ( Exception e)
		{
			LogManager.WriteLog("Canvas6WorkPlanService.RunService.writeError", e);
			root.put("TYPE", "ERROR");
			root.put("MSG", e.getMessage());
			writer.write(root.toJSONString());
			root.clear();
		}
		finally
		{
			writer.flush();
			writer.close();
			
			writer = null;
			root = null;
		}
	}
	
	/**
	 * Streams the whole result set as {"TYPE":type,"MSG":"SUCCESS","ITEMS":[one object per row]},
	 * so type echoes the command, for example "TABLE". Output is written only after every row has
	 * been read, so a failure while reading rows leaves nothing written and the catch block sends
	 * the error object alone.
	 */
	private static void writeResponse(String type, ResultSet result, HttpServletResponse response)
	{
		PrintWriter writer = null;
		JSONObject root = null;

		try
		{
			response.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
			response.setContentType("application/json;  charset="+XMatrix.WEB_REQUESTCHARSET);
			if(XMatrix.WEB_PROTOCOL.equals("https://")){
				response.setHeader("Cache-control", "private");
				response.setHeader("Pragma", "private");
			}else{ // http://
				response.setHeader("Cache-Control", "no-cache");
				response.setHeader("Pragma", "No-cache");
			}
			response.setHeader("Expires","-1;");
			
			writer = response.getWriter(); // Get the writer

			Crypt crypt = new Crypt();
			ResultSetMetaData metaData = result.getMetaData();
			int colCount = metaData.getColumnCount();
			
			root = new JSONObject();
			JSONArray itemsList = new JSONArray();
			while (result.next()) 
			{
				JSONObject child = new JSONObject();
				// JDBC columns are numbered from 1, hence the c + 1 below; every column of the row
				// is copied.
				for (int c = 0; c < colCount; c ++) 
				{
					String colName = metaData.getColumnLabel(c + 1);
					// The value is fetched by the label exactly as the driver returned it, and the
					// key is upper-cased only afterwards, so clients see "ATTR_NAME" whatever case
					// the driver uses.
					String colValue = result.getString(colName);
					colName = colName.toUpperCase();
					child.put(colName, colValue);
					
					// The checks run on the upper-cased name, so they match a label in any case. A
					// row with DBMS_SID "X" gets both "DBMS_SID":"X" and "DBMS_ENC_SID" holding
					// the encrypted form of "X".
					if (colName.equals("DBMS_SID"))
					{
						String encValue = crypt.getEncrypt(colValue);
						child.put("DBMS_ENC_SID", encValue);
					}else if (colName.equals("ENTITY_CODE")){
						String encValue = crypt.getEncrypt(colValue);
						child.put("ENTITY_ENC_CODE", encValue);
					}else if (colName.equals("ATTR_NAME")){
						// ATTR_NAME overwrites the value stored just above: it is upper-cased, or
						// set to "" when null, so COLUMNS items never carry a null name.
						if(colValue!=null){
							 child.put(colName,colValue.toUpperCase());	
						}else {
							child.put(colName,"");	
						}
					}

				}
				itemsList.add(child);
			}

			root.put("TYPE", type);
			root.put("MSG", "SUCCESS");
			root.put("ITEMS", itemsList);
			writer.write(root.toJSONString());
			root.clear();
			writer.flush();
			writer.close();
		}
		catch ( Exception e)
		{
			// The log tag carries the command type, which shows which list failed.
			LogManager.WriteLog("Canvas6WorkPlanService.RunService.writeResponse."+type, e);
			root.clear();
			root.put("TYPE", "ERROR");
			root.put("MSG", e.getMessage());
			writer.write(root.toJSONString());
			root.clear();
			writer.flush();
			writer.close();
		}
	}

    /**
     * Entry point for the cmd values CONN, SCHEMA, TABLE and COLUMNS. For SCHEMA and TABLE it
     * first looks up a linked DBMS SID, then builds the main query, binds parameters and hands the
     * open result set to writeResponse. It closes the result set, statement and connection itself
     * in the finally block.
     */
    public static void RunService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
		// A session without userID gets error code "-98" before any parameter is read or any
		// connection is opened.
		if(Utility.IsNullOrEmpty(request.getSession().getAttribute("userID")))
		{
			writeError(request, response, "-98");
			return;			
		}
    	
		// The request encoding only affects parameters read after it is set, so it comes before
		// the getParameter calls below.
		request.setCharacterEncoding("UTF-8");

		Crypt crypt = new Crypt();
		String userCode = Utility.ConvertToString(request.getSession().getAttribute("USER_CODE"), "");
		String deptCode = Utility.ConvertToString(request.getSession().getAttribute("DeptCode"), "");
		String command = Utility.ConvertToString(request.getParameter("cmd"), "");
		String sid = Utility.ConvertToString(request.getParameter("SID"), "");
		// SID and ENTITY_CODE arrive encrypted and are decrypted here; an absent parameter is
		// decrypted from "".
		sid = crypt.getDecrypt(sid);

		String entityCode = Utility.ConvertToString(request.getParameter("ENTITY_CODE"), "");
		entityCode = crypt.getDecrypt(entityCode);

		String keyWord = "";
		// The keyword goes through URLDecoder on top of the container's own parameter decoding, so
		// "+" becomes a space and %XX sequences are decoded a second time. Without a keyword,
		// keyWord stays "" and the TABLE search adds no LIKE filter.
		if(request.getParameter("keyword")!=null) {
			keyWord = URLDecoder.decode(request.getParameter("keyword"), "UTF-8");
		}
		
		LogManager.WriteLog("Canvas6WorkPlanService.RunService()", "userCode="+userCode+", deptCode="+deptCode+", command="+command+", sid="+sid+", entityCode="+entityCode+", keyWord="+keyWord);

	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet result = null;
	    try
	    {
			Generator gen = new Generator();
			conn = gen.getConnectionDefault();
			
			String sql = null;
			String toSid = null;

			    // Link lookup for SCHEMA and TABLE: each MTX_META_LINK row whose TO_DBMS_SID
			    // equals sid is scanned, and the last non-empty DBMS_SID becomes toSid. If no row
			    // matches, or the lookup throws (it is only logged), toSid stays null and the main
			    // query uses sid alone.
			    if (command.equals("SCHEMA") || command.equals("TABLE")) {
				    try {
				    	sql = getMetaLinkSQL(sid);
						stmt = conn.prepareStatement(sql);
						stmt.setString(1, sid);
						result = stmt.executeQuery();
		
						while (result.next()) {
							if(!Utility.IsNullOrEmpty(result.getString("DBMS_SID"))){
								toSid = result.getString("DBMS_SID");	
							}	
						} 
			
						// These are closed here because stmt and result are reassigned for the
						// main query below, and the finally block closes only the last objects
						// assigned.
						stmt.close();
		    			result.close();
			    	} catch (Exception ex) {
			    		LogManager.WriteLog("MTX_META_LIST Table Search", ex);
		   			}
		   	    }
		   	    
				// Picks the SQL builder for the command; sid and toSid are not embedded in the SQL
				// but only decide how many placeholders the builders emit.
				if (command.equals("CONN"))
				{
					sql = getDBMSListForMetaSchema(userCode, deptCode);
				}
				else if ( command.equals("SCHEMA"))
				{
					sql = getSchemaList(sid, toSid, userCode, deptCode);
				}
				else if ( command.equals("TABLE"))
				{
					sql = getSearchSchemaList(sid, toSid, userCode, deptCode, keyWord);
				}
				else if ( command.equals("COLUMNS"))
				{
					sql = getMetaAttrList(entityCode);
				}
			
				LogManager.Debug("Canvas6WorkPlanService.RunService::"+command+"::"+sql);
				stmt = conn.prepareStatement(sql);
				// Binding must follow placeholder order. The loop runs once for each of the two
				// UNION ALL branches, and each branch has one placeholder, or two when toSid is
				// non-empty (the same IsNullOrEmpty test the builders use). Example: SCHEMA with a
				// toSid binds sid, toSid, sid, toSid; TABLE without a toSid and keyword "emp"
				// binds sid, sid, "%emp%", "%emp%".
				int paramIndex = 1;
				if (command.equals("SCHEMA") || command.equals("TABLE"))
				{
					for (int i = 0; i < 2; i++)
					{
						stmt.setString(paramIndex++, sid);
						if (!Utility.IsNullOrEmpty(toSid)) {
							stmt.setString(paramIndex++, toSid);
						}
					}
					// The LIKE placeholders come after the second branch's DBMS_SID placeholders,
					// matching where getSearchSchemaList appends them.
					if (command.equals("TABLE") && keyWord.length() > 0)
					{
						stmt.setString(paramIndex++, "%" + keyWord + "%");
						stmt.setString(paramIndex++, "%" + keyWord + "%");
					}
				}
				else if (command.equals("COLUMNS"))
				{
					// COLUMNS has one placeholder; CONN binds none, because its builder writes the
					// user and department values straight into the SQL text.
					stmt.setString(paramIndex++, entityCode);
				}
				result = stmt.executeQuery();
				
				writeResponse(command, result, response);
	    }
	    catch ( Exception e)
	    {
			LogManager.WriteLog("Canvas6WorkPlanService.RunService.writeError", e);
			writeError(request, response, "ERR_COMM");				
	    }
	    finally 
	    {
	    	   // Closes in reverse order of opening and ignores close errors, so a failed close
	    	   // cannot replace the response already written.
	    	   try { if (result != null) result.close();} catch (Exception ex) {}
	    	   try { if (stmt != null) stmt.close();} catch (Exception ex) {}
	    	   try {
	    		   if (conn != null) {
	    			   if(!conn.isClosed()) conn.close();
	    			   else if (conn != null) conn.close();
	    		   }
	    	   }catch (Exception ex) {}
	    }			
    }

    /**
     * Selects MTX_META_LINK rows whose TO_DBMS_SID matches the single placeholder, which
     * RunService binds to the decrypted sid; RunService reads only DBMS_SID from them.
     */
    private static String getMetaLinkSQL(String sid)
    {
   	    StringBuffer sql = new StringBuffer();		   	 
  	    sql.append(" SELECT  DBMS_SID ");
  	    sql.append("   , SCHEMA_NAME ");
  	    sql.append("   , OWNER_NAME ");
  	    sql.append("   , TO_DBMS_SID ");
  	    sql.append("   , TO_SCHEMA_NAME ");
  	    sql.append("   , TO_OWNER_NAME ");
  	    sql.append(" FROM MTX_META_LINK ");
  	    sql.append(" WHERE TO_DBMS_SID = ? ");
  	    return sql.toString();
    }
    
    /**
     * Lists the DBMS entries the user holds any authority on, through three subject kinds: 'G0'
     * rows for groups the user belongs to via MTX_GROUP_LINK, 'U0' rows for the user code, and
     * 'O0' rows for the department codes. Each object keeps its highest AUTHORITY_NO, and the
     * inner join drops DBMS entries with no authority row. depts is placed unquoted inside IN (
     * ... ), so it must already be a non-empty SQL list of quoted codes.
     */
    private static String getDBMSListForMetaSchema(String usercode, String depts)
    {
    	StringBuffer sql = new StringBuffer();
    	sql.append(" SELECT   AUTH_OBJECT.DBMS_CODE        ");
    	sql.append("       ,  AUTH_OBJECT.DBMS_NAME        ");
    	sql.append("       ,  AUTH_OBJECT.DBMS_ALIAS_NAME  ");
    	sql.append("       ,  AUTH_OBJECT.PRODUCT_NO       ");
    	sql.append("       ,  AUTH_OBJECT.DBMS_SID       ");
    	sql.append(" \t   ,  MAX(AUTH_SUBJECTS.AUTHORITY_NO) AS AUTHORITY_NO  ");
    	sql.append("  FROM MTX_DBMS AUTH_OBJECT                       ");
    	sql.append("      INNER JOIN (   ");
    	sql.append(" \t\t\tSELECT AUTH_OBJECT_CODE     ");
    	sql.append(" \t\t\t     , MAX(AUTHORITY_NO) AUTHORITY_NO ");
    	sql.append(" \t\t\tFROM (     ");
    	sql.append(" \t\t\t\t \tSELECT * FROM MTX_AUTHORITY     ");
    	sql.append(" \t\t\t\t\tWHERE SUBJECT_CODE ='G0' AND AUTH_SUBJECT_CODE      ");
    	sql.append(" \t\t\t\t\tIN (     ");
    	sql.append(" \t\t\t\t\t\tSELECT A.GROUP_CODE  FROM MTX_GROUP A     ");
    	sql.append(" \t\t\t\t\t\tINNER JOIN MTX_GROUP_LINK B      ");
    	sql.append(" \t\t\t\t\t\tON A.GROUP_CODE = B.GROUP_CODE     ");
    	sql.append(" \t\t\t\t\t\tAND B.USER_CODE = '" + usercode + "'   ");
    	sql.append(" \t\t\t\t\t)     ");
    	sql.append(" \t\t\t\t\tUNION ALL     ");
    	sql.append(" \t\t\t\t\tSELECT * FROM MTX_AUTHORITY     ");
    	sql.append(" \t\t\t\t\tWHERE SUBJECT_CODE ='U0' AND AUTH_SUBJECT_CODE  = '" + usercode + "'   ");
    	sql.append(" \t\t\t\t\tUNION ALL   ");
    	sql.append(" \t\t\t\t\tSELECT * FROM MTX_AUTHORITY     ");
    	sql.append(" \t\t\t\t\tWHERE SUBJECT_CODE = 'O0' AND AUTH_SUBJECT_CODE IN ( " + depts + " )   ");
    	sql.append(" \t\t\t) AUTH     ");
    	sql.append(" \t\t\tGROUP BY AUTH_OBJECT_CODE   ");
    	sql.append(" \t\t)  AUTH_SUBJECTS \t   ");
    	sql.append("      ON AUTH_OBJECT.DBMS_CODE = AUTH_SUBJECTS.AUTH_OBJECT_CODE ");
    	sql.append("      GROUP BY AUTH_OBJECT.DBMS_CODE       "); 
    	sql.append("            ,  AUTH_OBJECT.DBMS_NAME       ");
    	sql.append("            ,  AUTH_OBJECT.DBMS_ALIAS_NAME ");
    	sql.append("            ,  AUTH_OBJECT.PRODUCT_NO      ");
    	sql.append("            ,  AUTH_OBJECT.DBMS_SID      ");

    	return sql.toString();
    }
    
    /**
     * Returns schema rows (TYPE_NO 8, ORDER_SQ '0', icon /schema.png) followed by table-like rows
     * (TYPE_NO 1, 3 or 33, ORDER_SQ '1') for sid, plus toSid when one is present. Only objects
     * with an MTX_META_AUTHORITY row at AUTHORITY_NO 2 or 3 for the user's groups, the user or the
     * departments survive the inner join. Because the string '0' sorts before '1', schemas come
     * first, each group ordered by logical name.
     */
    private static String getSchemaList(String sid, String toSid, String usercode, String depts)
    {
    	StringBuffer sql = new StringBuffer();
    	sql.append("SELECT  V.P_ENTITY_CODE     ");
    	sql.append("      , V.ENTITY_CODE    ");
    	sql.append("      , V.TYPE_NO     ");
    	sql.append("      , V.ENTITY_NAME    ");
		sql.append("      , V.ENTITY_COMMENTS    ");
    	sql.append("      , V.IMAGE_NAME           ");
    	sql.append("FROM(               ");
    	sql.append("    SELECT '0' AS ORDER_SQ      ");
        sql.append("          , A.SCHEMA_NAME AS P_ENTITY_CODE     ");
        // For schema rows both P_ENTITY_CODE and ENTITY_CODE hold the schema name, while the
        // authority join still uses the object's real ENTITY_CODE through AUTH_OBJECT_CODE.
        sql.append("          , A.SCHEMA_NAME AS ENTITY_CODE    ");
        sql.append("          , A.TYPE_NO AS TYPE_NO     ");
        sql.append("          , A.ENTITY_LOGICALNAME AS ENTITY_NAME    ");
		sql.append("          , A.ENTITY_COMMENTS AS ENTITY_COMMENTS    ");
        sql.append("          , '/schema.png' AS IMAGE_NAME ");
        sql.append("          , A.ENTITY_CODE AS AUTH_OBJECT_CODE ");
        sql.append("    FROM MTX_META_OBJECT A    ");
        
		// One placeholder, or two through IN (?,?) when toSid is present; RunService counts them
		// with the same test.
		if(!Utility.IsNullOrEmpty(toSid)){
			sql.append("    WHERE A.DBMS_SID IN (?,?) AND TYPE_NO = 8    \n");
		}else{
			sql.append("    WHERE A.DBMS_SID =? AND TYPE_NO = 8    \n");
		}
		
    	sql.append("    UNION ALL    ");
    	sql.append("    SELECT '1' AS ORDER_SQ    ");
        sql.append("          , A.SCHEMA_NAME AS P_ENTITY_CODE     ");
        sql.append("          , A.ENTITY_CODE AS ENTITY_CODE    ");
        sql.append("          , A.TYPE_NO AS TYPE_NO     ");
        sql.append("          , A.ENTITY_LOGICALNAME AS ENTITY_NAME    ");
		sql.append("          , A.ENTITY_COMMENTS AS ENTITY_COMMENTS    ");
        sql.append("          , '/table.png' AS IMAGE_NAME ");
        sql.append("          , A.ENTITY_CODE AS AUTH_OBJECT_CODE ");
        sql.append("    FROM MTX_META_OBJECT A    ");
        
		if(!Utility.IsNullOrEmpty(toSid)){
			sql.append("    WHERE A.DBMS_SID IN (?,?) AND TYPE_NO IN (1,3, 33)   \n");
		}else{
			sql.append("    WHERE A.DBMS_SID =? AND TYPE_NO IN (1,3, 33)  \n");
		}
		
    	sql.append(") V    ");
		sql.append("  INNER JOIN (   ");
		sql.append(" \t\t\tSELECT AUTH_OBJECT_CODE     ");
		sql.append(" \t\t\t     , MAX(AUTHORITY_NO) AUTHORITY_NO ");
		sql.append(" \t\t\tFROM (     ");
		sql.append(" \t\t\t\t \tSELECT * FROM MTX_META_AUTHORITY     ");
		sql.append(" \t\t\t\t\tWHERE SUBJECT_CODE ='G0'  ");
		sql.append(" \t\t\t\t\t AND  AUTHORITY_NO IN (2,3) ");
		sql.append(" \t\t\t\t\tAND AUTH_SUBJECT_CODE  IN (    ");
		sql.append(" \t\t\t\t\t\tSELECT A.GROUP_CODE  FROM MTX_GROUP A     ");
		sql.append(" \t\t\t\t\t\tINNER JOIN MTX_GROUP_LINK B      ");
		sql.append(" \t\t\t\t\t\tON A.GROUP_CODE = B.GROUP_CODE     ");
		sql.append(" \t\t\t\t\t\tAND B.USER_CODE = '" + usercode + "'     ");
		sql.append(" \t\t\t\t\t)     ");
		sql.append(" \t\t\t\t\tUNION ALL     ");
		sql.append(" \t\t\t\t\tSELECT * FROM MTX_META_AUTHORITY     ");
		sql.append(" \t\t\t\t\tWHERE SUBJECT_CODE ='U0' AND AUTH_SUBJECT_CODE  = '" + usercode + "'   ");
		sql.append(" \t\t\t\t\t  AND  AUTHORITY_NO IN (2,3) ");
		sql.append(" \t\t\t\t\tUNION ALL   ");
		sql.append(" \t\t\t\t\tSELECT * FROM MTX_META_AUTHORITY     ");
		sql.append(" \t\t\t\t\tWHERE SUBJECT_CODE = 'O0' AND AUTH_SUBJECT_CODE IN ( " + depts + " )   ");
		sql.append(" \t\t\t\t\t AND  AUTHORITY_NO IN (2,3) ");
		sql.append(" \t\t\t) AUTH     ");
		sql.append(" \t\t\tGROUP BY AUTH_OBJECT_CODE   ");
		sql.append(" \t\t)  AUTH_SUBJECTS \t   ");
		sql.append("      ON V.AUTH_OBJECT_CODE = AUTH_SUBJECTS.AUTH_OBJECT_CODE ");
    	sql.append("ORDER BY V.ORDER_SQ ASC , V.ENTITY_NAME ASC    ");

    	return sql.toString();
    }
    
    /**
     * Same query as getSchemaList, with an optional filter on the table-like branch only, so
     * schema rows are returned whatever the keyword is. A non-empty keyword adds two LIKE
     * placeholders that RunService binds as "%keyword%". For example, "emp" keeps tables whose
     * logical name or comments contain "emp".
     */
    private static String getSearchSchemaList(String sid, String toSid, String usercode, String depts, String keyWord)
    {
    	StringBuffer sql = new StringBuffer();
    	sql.append("SELECT  V.P_ENTITY_CODE     ");
    	sql.append("      , V.ENTITY_CODE    ");
    	sql.append("      , V.TYPE_NO     ");
    	sql.append("      , V.ENTITY_NAME    ");
		sql.append("      , V.ENTITY_COMMENTS    ");
    	sql.append("      , V.IMAGE_NAME           ");
    	sql.append("FROM(               ");
    	sql.append("    SELECT '0' AS ORDER_SQ      ");
        sql.append("          , A.SCHEMA_NAME AS P_ENTITY_CODE     ");
        sql.append("          , A.SCHEMA_NAME AS ENTITY_CODE    ");
        sql.append("          , A.TYPE_NO AS TYPE_NO     ");
        sql.append("          , A.ENTITY_LOGICALNAME AS ENTITY_NAME    ");
		sql.append("          , A.ENTITY_COMMENTS AS ENTITY_COMMENTS    ");
        sql.append("          , '/schema.png' AS IMAGE_NAME ");
        sql.append("          , A.ENTITY_CODE AS AUTH_OBJECT_CODE ");
        sql.append("    FROM MTX_META_OBJECT A    ");
        
		if(!Utility.IsNullOrEmpty(toSid)){
			sql.append("    WHERE A.DBMS_SID IN( ?, ?) AND TYPE_NO = 8    \n");
		}else{
			sql.append("    WHERE A.DBMS_SID =? AND TYPE_NO = 8    \n");
		}
		
    	sql.append("    UNION ALL    ");
    	sql.append("    SELECT '1' AS ORDER_SQ    ");
        sql.append("          , A.SCHEMA_NAME AS P_ENTITY_CODE     ");
        sql.append("          , A.ENTITY_CODE AS ENTITY_CODE    ");
        sql.append("          , A.TYPE_NO AS TYPE_NO     ");
        sql.append("          , A.ENTITY_LOGICALNAME AS ENTITY_NAME    ");
		sql.append("          , A.ENTITY_COMMENTS AS ENTITY_COMMENTS    ");
        sql.append("          , '/table.png' AS IMAGE_NAME ");
        sql.append("          , A.ENTITY_CODE AS AUTH_OBJECT_CODE ");
        sql.append("    FROM MTX_META_OBJECT A    ");
        
		if(!Utility.IsNullOrEmpty(toSid)){
			sql.append("    WHERE A.DBMS_SID IN( ?, ?) AND TYPE_NO IN (1,3, 33)   \n");
		}else{
			sql.append("    WHERE A.DBMS_SID =? AND TYPE_NO IN (1,3, 33)   \n");
		}
		
		// keyWord is never null here, because RunService defaults it to "".
		if(keyWord.length()>0)
		{
			sql.append("    AND (   A.ENTITY_LOGICALNAME LIKE ?    ");
			sql.append("         OR A.ENTITY_COMMENTS LIKE ?   )    ");
		}
		
    	sql.append(") V    ");
		sql.append("  INNER JOIN (   ");
		sql.append(" \t\t\tSELECT AUTH_OBJECT_CODE     ");
		sql.append(" \t\t\t     , MAX(AUTHORITY_NO) AUTHORITY_NO ");
		sql.append(" \t\t\tFROM (     ");
		sql.append(" \t\t\t\t \tSELECT * FROM MTX_META_AUTHORITY     ");
		sql.append(" \t\t\t\t\tWHERE SUBJECT_CODE ='G0'  ");
		sql.append(" \t\t\t\t\t AND  AUTHORITY_NO IN (2,3) ");
		sql.append(" \t\t\t\t\tAND AUTH_SUBJECT_CODE  IN (    ");
		sql.append(" \t\t\t\t\t\tSELECT A.GROUP_CODE  FROM MTX_GROUP A     ");
		sql.append(" \t\t\t\t\t\tINNER JOIN MTX_GROUP_LINK B      ");
		sql.append(" \t\t\t\t\t\tON A.GROUP_CODE = B.GROUP_CODE     ");
		sql.append(" \t\t\t\t\t\tAND B.USER_CODE = '" + usercode + "'     ");
		sql.append(" \t\t\t\t\t)     ");
		sql.append(" \t\t\t\t\tUNION ALL     ");
		sql.append(" \t\t\t\t\tSELECT * FROM MTX_META_AUTHORITY     ");
		sql.append(" \t\t\t\t\tWHERE SUBJECT_CODE ='U0' AND AUTH_SUBJECT_CODE  = '" + usercode + "'   ");
		sql.append(" \t\t\t\t\t  AND  AUTHORITY_NO IN (2,3) ");
		sql.append(" \t\t\t\t\tUNION ALL   ");
		sql.append(" \t\t\t\t\tSELECT * FROM MTX_META_AUTHORITY     ");
		sql.append(" \t\t\t\t\tWHERE SUBJECT_CODE = 'O0' AND AUTH_SUBJECT_CODE IN ( " + depts + " )   ");
		sql.append(" \t\t\t\t\t AND  AUTHORITY_NO IN (2,3) ");
		sql.append(" \t\t\t) AUTH     ");
		sql.append(" \t\t\tGROUP BY AUTH_OBJECT_CODE   ");
		sql.append(" \t\t)  AUTH_SUBJECTS \t   ");
		sql.append("      ON V.AUTH_OBJECT_CODE = AUTH_SUBJECTS.AUTH_OBJECT_CODE ");
    	sql.append("ORDER BY V.ORDER_SQ ASC , V.ENTITY_NAME ASC    ");

    	return sql.toString();
    }
    
    /**
     * Lists the columns of one entity in ATTR_SEQ order, with one placeholder for the decrypted
     * ENTITY_CODE; writeResponse upper-cases ATTR_NAME in the output.
     */
    private static String getMetaAttrList(String entityCode)
    {
    	StringBuffer sql = new StringBuffer();    	
    	sql.append(" SELECT ATTR_NAME ");
    	sql.append("      , ATTR_TYPE ");
    	sql.append("      , ATTR_KEY_YESNO ");
    	sql.append("      , ATTR_LENGTH ");
    	sql.append("      , ATTR_ISNULL ");
    	sql.append("      , ATTR_COMMENTS ");
    	sql.append(" FROM MTX_META_ATTR ");
    	sql.append(" WHERE ENTITY_CODE = ? ");
    	sql.append(" ORDER BY ATTR_SEQ ASC ");
    	return sql.toString();
    }
}
