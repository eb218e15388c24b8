/*
 * Lists the folders and reports the current user may open for a file dialog, and creates one
 * DataTable per requested execute type. Run copies request and session values into fields, then
 * for each type asks getSQLforGrid or getSQLforTree to build the SQL text. As the builders append
 * each '?' they push its value into the shared sqlParams list, which bindParams then binds in
 * order. Each builder clears that list first, so binding must directly follow its build. The root
 * tree query first calls setMyDocument, which creates the user's personal folder and its grant if
 * missing; failures are kept in mError and mErrorMessage.
 */
package com.gallarel.services;

import com.gallarel.Data.BizBase;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.Utility;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class BizCanvas6FileDialog extends BizBase
{
	private String userCode= "";
	private String deptCode= "";	
	private String publicCode= "";
	private String parentCode= "";
	private String folderCode= "";
	private String keyword= "";
	private int shell_auth=0;
	private String sttype= "";
	private String moduleCode= "";
	/**
	 * Module codes split from the request, kept apart because Run reuses moduleCode to hold the
	 * matching placeholder list.
	 */
	private String[] moduleCodes= new String[0];
	/**
	 * Bind values in placeholder order, shared by the builders and bindParams, and refilled from
	 * empty by each builder.
	 */
	private List<String> sqlParams= new ArrayList<String>();
	/**
	 * Stays -1 until Run reads the session; only a value above 0 switches name columns to the
	 * dictionary column.
	 */
	private int langIndex= -1;
	/**
	 * Dictionary column built from the language index, e.g. index 2 gives B.COMMENTS2; used only
	 * when langIndex is above 0.
	 */
	private String langfldnm= "";
	
	/**
	 * Set in Run's catch block and read through HasError; it is never reset within this class.
	 */
	private boolean mError;
	private String mErrorMessage;
	
	@Override
	public void Run(DataSet response, Packet request) throws DataException 
	{	
		// Either a single type or a comma-separated list such as FOLDER_TREE_ROOT,MAIN_GRID, each
		// run as its own query.
		String exeType= request.getParam("_EXE_TYPE_");		
		this.userCode= request.UserCode;
		this.deptCode= request.getSession().getAttribute("DeptCode") +"";
		this.publicCode= request.getParam("VS_PUBLIC_CODE");
		this.parentCode= request.getParam("VS_PCODE");
		this.folderCode= request.getParam("VS_FOLDER_CODE");
		this.keyword= request.getParam("VS_REPORT_KEYWORD");
		// Parsed before the try block, so a non-numeric value throws out of Run instead of setting
		// mError.
		this.shell_auth=Integer.parseInt(request.getParam("VS_SHELL_AUTH"));
		this.sttype= request.getParam("VS_ST_TYPE");
		this.moduleCode= request.getParam("VS_MODULE_CODE");
		// one bind placeholder per module code for use in an IN ( ... ) list
		this.moduleCodes=moduleCode.split(",");
		// Worked example: "A,B" gives moduleCodes {"A","B"} and moduleCode "?,?,", cut to "?,?"
		// below; an empty string splits to {""}, giving one placeholder bound to "".
		moduleCode="";
		for(int i =0; i<moduleCodes.length;i++ ) {
			moduleCode += "?,";
		}		
		// Drops the trailing comma; every non-empty list yields at least "?," so the guard holds
		// whenever a placeholder was added.
		if(moduleCode.length()>1) moduleCode=moduleCode.substring(0,moduleCode.length()-1);
		
		this.langIndex= Utility.ToInteger(request.getSession().getAttribute("LANG_IDX"), 0);
		// The prefix names the dictionary table joined as B in every query, so this text is valid
		// only inside those joins.
		this.langfldnm = "B.COMMENTS"+this.langIndex;
				
		Connection conn= null;
		PreparedStatement stmt=null;
		ResultSet rs= null;
		
		try 
		{
			Generator gen= new Generator();
			conn= gen.getConnectionDefault();
			
			StringBuffer sql= new StringBuffer();
			DataTable dt = null;	
			// The list branch runs every type in turn on the same connection, adding each table to
			// the response.
			if(exeType.indexOf(",")>-1){
				String[] type=exeType.split(",");					
				for(int i =0; i<type.length;i++ ) {
					LogManager.Debug("BIMATRIX_SHELL_EXECUTE_TYPE :: "+ type[i]+":: START");
					// The builders append to the buffer they receive, so it is emptied before each
					// type to avoid joining two statements.
					sql.setLength(0);
							
					// MAIN_GRID builds the combined folder and report list; any other name goes to
					// the tree builder, which appends nothing for names it does not know.
					if(type[i].equals("MAIN_GRID"))
						sql= getSQLforGrid(sql);
					else
						sql= getSQLforTree(sql, type[i], conn);
					
					LogManager.Debug("BIMATRIX_SHELL_"+type[i]+"_SQL :: " + sql.toString());
					
					stmt= conn.prepareStatement(sql.toString());
					// Binding has to follow the build at once, because the next builder call
					// clears sqlParams for its own placeholders.
					bindParams(stmt);
					rs= stmt.executeQuery();		
					// The table takes the execute type as its name, e.g. a MAIN_GRID query fills a
					// table named MAIN_GRID.
					dt = response.CreateTable(type[i], rs);
					dt.FetchRows();
					response.AddTable(dt);
					// Closed at the end of each pass so the next type can reuse the variable.
					stmt.close(); stmt= null;	
					LogManager.Debug("BIMATRIX_SHELL_EXECUTE_TYPE :: "+ type[i]+":: END");
				}
				
			}else{
				LogManager.Debug("BIMATRIX_SHELL_EXECUTE_TYPE :: "+ exeType+":: START");
				sql.setLength(0);
				
				// Same choice as in the list branch: MAIN_GRID or a tree type.
				if(exeType.equals("MAIN_GRID"))
					sql= getSQLforGrid(sql);
				else
					sql= getSQLforTree(sql, exeType, conn);
				
				LogManager.Debug("BIMATRIX_SHELL_"+exeType+"_SQL :: " + sql.toString());
				
				stmt= conn.prepareStatement(sql.toString());
				bindParams(stmt);
				rs= stmt.executeQuery();		
				dt = response.CreateTable(exeType, rs);
				dt.FetchRows();
				LogManager.Debug("BIMATRIX_SHELL_EXECUTE_TYPE :: "+ exeType+":: END");
				stmt.close(); stmt= null;	
			}
									 				
		}
		catch(Exception e)
		{
			// Run does not rethrow, so callers learn of a failure only through HasError and
			// getErrorMessage.
			mError= true;
			mErrorMessage= e.getMessage();
		}
		finally
		{
			// The connection is closed on every path, and any exception raised while closing is
			// ignored.
			try{ if(null != conn){if(!conn.isClosed()) conn.close(); else if(null != conn) conn.close();} }catch(Exception e){}
		}					
	}
	
	@Override
	public boolean HasError() {
		// True once any exception was caught in Run's main block.
		return mError;
	}
	@Override
	public String getErrorMessage() {
		return mErrorMessage;
	}
	
	// binds the values collected while building the SQL, in placeholder order
	private void bindParams(PreparedStatement stmt) throws SQLException
	{
		// JDBC parameter indices start at 1, so list entry i binds to placeholder i+1; the list
		// size must equal the number of '?' in the text.
		for(int i =0; i<sqlParams.size();i++ ) {
			stmt.setString(i+1, sqlParams.get(i));
		}
	}
	
	/**
	 * Builds a UNION ALL of two subqueries, folders tagged F0 and reports tagged R0, that emit the
	 * same columns in the same order so rows line up. Both join a grant subquery giving the
	 * highest authority number per object across the user's groups, the user and the department
	 * list.
	 */
	private StringBuffer getSQLforGrid(StringBuffer sql)
	{					
		new XMatrix();		
		// Starts the bind list empty so only this statement's values are bound.
		sqlParams.clear();
		sql.append(" SELECT * FROM ( ");
		sql.append(" SELECT  ");
		sql.append("         'F0'                           AS  \"AUTH_TYPE\"       ");
		sql.append("        ,'F0'                           AS  \"MODULE_CODE\"     ");
		sql.append("        ,'F0'                           AS  \"IMAGE_NAME\"      ");
		sql.append("        , AUTH_SUBJECTS.AUTHORITY_NO     AS  \"AUTH_NO\"      ");
		sql.append("        , T1.FOLDER_CODE                 AS  \"REPORT_CODE\"     ");
		sql.append("        , T1.FOLDER_NAME                 AS  \"REPORT_NAME\"     ");		
		// REPORT_NAME2 always exists; without a language column it repeats the folder name so both
		// halves keep the same column count.
		if(this.langIndex  > 0 ){
			sql.append(", " + this.langfldnm + "              AS  \"REPORT_NAME2\"    ");
		}else{
			sql.append("    , T1.FOLDER_NAME                 AS  \"REPORT_NAME2\"    ");
		}
		sql.append("        , T1.FOLDER_DESC                 AS  \"REPORT_DESC\"     ");
		sql.append("        , ''                             AS  \"REPORT_PATH\"     ");
		sql.append("        , T1.FOLDER_SEQ                  AS  \"REPORT_SEQ\"      ");
		// A literal fills REPORT_SIZE because folders have no size but the report half selects one
		// in this position.
		if(XMatrix.DBMS_DBKIND==31)	sql.append("        , 0                          AS  \"REPORT_SIZE\"     ");
		else sql.append("        , NULL                       AS  \"REPORT_SIZE\"     ");
		sql.append("        , T1.PARENT_FOLDER_CODE          AS  \"FOLDER_CODE\"     ");
		sql.append("        , T3.FOLDER_NAME                 AS  \"FOLDER_NAME\"     ");
		sql.append("        , T1.OWNER_CODE                  AS  \"OWNER_CODE\"      ");
		sql.append("        , ''                             AS  \"MODIFY_CODE\"     ");
		sql.append("        , T1.CREATE_DATE                 AS  \"CREATE_DATE\"     ");
		sql.append("        , T1.MODIFY_DATE                 AS  \"MODIFY_DATE\"     "); 
		sql.append(" FROM MTX_FOLDER T1  ");
		// Grant subquery: rows for groups linked to the user (G0), for the user (U0) and for the
		// departments (O0); MAX keeps the highest, e.g. a group grant of 3 and a user grant of 7
		// give 7.
		sql.append(" INNER JOIN( SELECT   AUTH_OBJECT_CODE  ");
		sql.append("                    , MAX(AUTHORITY_NO) AUTHORITY_NO  ");
		sql.append("             FROM ( ");
		sql.append("                    SELECT * FROM MTX_AUTHORITY  ");
		sql.append("                    WHERE SUBJECT_CODE ='G0'  ");
		sql.append("                    AND AUTH_SUBJECT_CODE IN (  ");
		sql.append("                                                SELECT A.GROUP_CODE  ");
		sql.append("                                                FROM MTX_GROUP A  ");
		sql.append("                                                INNER JOIN MTX_GROUP_LINK B  ");
		sql.append("                                                ON A.GROUP_CODE = B.GROUP_CODE  ");
		sql.append("                                                AND B.USER_CODE = ? )  ");
		// Each value is added right after its '?' is appended, which keeps list order equal to
		// placeholder order.
		sqlParams.add(userCode);
		sql.append("                    UNION ALL  ");
		sql.append("                    SELECT * FROM MTX_AUTHORITY  ");
		sql.append("                    WHERE SUBJECT_CODE ='U0'  ");
		sql.append("                    AND AUTH_SUBJECT_CODE  = ?  ");
		sqlParams.add(userCode);
		sql.append("                    UNION ALL  ");
		sql.append("                    SELECT * FROM MTX_AUTHORITY  ");
		sql.append("                    WHERE SUBJECT_CODE = 'O0'  ");
		sql.append("                    AND AUTH_SUBJECT_CODE IN( "+deptCode+"  )  ");
		sql.append("             ) AUTH  ");
		sql.append("             GROUP BY AUTH_OBJECT_CODE  ");
		sql.append(" ) AUTH_SUBJECTS  ");
		sql.append(" ON T1.FOLDER_CODE = AUTH_SUBJECTS.AUTH_OBJECT_CODE  ");
		// Folders whose highest grant is 0 or below are dropped by this inner join condition.
		sql.append(" AND AUTH_SUBJECTS.AUTHORITY_NO >  0");
		sql.append(" LEFT OUTER JOIN   MTX_USER T2              ON T1.OWNER_CODE = T2.USER_CODE  ");
		sql.append(" LEFT OUTER JOIN   MTX_FOLDER T3            ON T1.PARENT_FOLDER_CODE = T3.FOLDER_CODE  ");
		sql.append(" LEFT OUTER JOIN   MTX_META_DICTIONARY B    ON T1.FOLDER_CODE = B.DICTIONARY_OBJECT_CODE  ");
		sql.append(" WHERE 1=1  ");
		
		// Only a non-empty folder code narrows to that parent; an empty one lists every granted
		// folder.
		if(folderCode.length() > 0){
			sql.append(" AND T1.PARENT_FOLDER_CODE = ?  ");
			sqlParams.add(folderCode);
		}
		// The keyword matches as a substring, e.g. "sales" is bound as "%sales%"; each branch adds
		// three LIKE values.
		if(keyword.length() > 0)
		{
			sql.append(" AND (   T1.FOLDER_NAME LIKE ?  ");
			sqlParams.add("%"+keyword+"%");
			sql.append("      OR T1.FOLDER_DESC LIKE ?  ");
			sqlParams.add("%"+keyword+"%");
			// Without a language column the third test repeats FOLDER_NAME so the placeholder
			// count stays at three either way.
			if(this.langIndex > 0){
				sql.append("  OR "+ this.langfldnm +" LIKE ? ) ");
				sqlParams.add("%"+keyword+"%");
			}else{
				sql.append("  OR T1.FOLDER_NAME LIKE ?   ) ");
				sqlParams.add("%"+keyword+"%");
			}						
		}		
		sql.append(" ) FOLDER ");
		sql.append(" UNION ALL ");
		// Report half: same column order as the folder half, filtered by module and optionally by
		// folder.
		sql.append(" SELECT * FROM ( ");
		sql.append(" SELECT ");
		sql.append("        'R0'                           AS  \"AUTH_TYPE\"        ");
		sql.append("        ,T1.MODULE_CODE                AS  \"MODULE_CODE\"      ");
		sql.append("        ,T1.MODULE_CODE                AS  \"IMAGE_NAME\"       ");
		sql.append("        ,AUTH_SUBJECTS.AUTHORITY_NO    AS  \"AUTH_NO\"          ");
		sql.append("        ,T1.REPORT_CODE                AS  \"REPORT_CODE\"      ");
		sql.append("        ,T1.REPORT_NAME                AS  \"REPORT_NAME\"      ");		
		if(this.langIndex  > 0 ){
			sql.append(","+this.langfldnm+"             AS  \"REPORT_NAME2\"     ");
		}else{
			sql.append("    ,T1.REPORT_NAME                AS  \"REPORT_NAME2\"      ");
		}		
		sql.append("        ,T1.REPORT_DESC                AS  \"REPORT_DESC\"      ");
		sql.append("        ,T1.REPORT_PATH                AS  \"REPORT_PATH\"      ");
		sql.append("        ,T1.REPORT_SEQ                 AS  \"REPORT_SEQ\"       ");
		sql.append("        ,T1.REPORT_SIZE                AS  \"REPORT_SIZE\"      ");
		sql.append("        ,T1.FOLDER_CODE                AS  \"FOLDER_CODE\"      ");
		sql.append("        ,T3.FOLDER_NAME                AS  \"FOLDER_NAME\"      ");
		sql.append("        ,T1.OWNER_CODE                 AS  \"OWNER_CODE\"       ");
		sql.append("        ,T1.MODIFY_CODE                AS  \"MODIFY_CODE\"      ");
		sql.append("        ,T1.CREATE_DATE                AS  \"CREATE_DATE\"      ");
		sql.append("        ,T1.MODIFY_DATE                AS  \"MODIFY_DATE\"      "); 
		sql.append(" FROM MTX_REPORT T1 ");
		sql.append(" INNER JOIN( SELECT   AUTH_OBJECT_CODE  ");
		sql.append("                    , MAX(AUTHORITY_NO) AUTHORITY_NO ");
		sql.append("             FROM ( ");
		sql.append("                    SELECT * FROM MTX_AUTHORITY  ");
		sql.append("                    WHERE SUBJECT_CODE ='G0'  ");
		// A shell_auth of 1 keeps only authority numbers 1, 3, 5 and 7, a value of 3 keeps 3 and
		// 7, and any other value adds no filter; the same test repeats for each grant source.
		if ( shell_auth == 1 ) { 
			sql.append("                AND  AUTHORITY_NO IN (1,3,5,7 )  ");
		}
		else if ( shell_auth == 3 ) {
			sql.append("                AND  AUTHORITY_NO IN (3,7 )  ");
		}
		sql.append("                    AND AUTH_SUBJECT_CODE IN (  ");
		sql.append("                                                SELECT A.GROUP_CODE  ");
		sql.append("                                                FROM MTX_GROUP A  ");
		sql.append("                                                INNER JOIN MTX_GROUP_LINK B  ");
		sql.append("                                                ON A.GROUP_CODE = B.GROUP_CODE  ");
		sql.append("                                                AND B.USER_CODE = ? )  ");
		sqlParams.add(userCode);
		sql.append("                    UNION ALL  ");
		sql.append("                    SELECT * FROM MTX_AUTHORITY  ");
		sql.append("                    WHERE SUBJECT_CODE ='U0'  ");
		if ( shell_auth == 1 ) { 
			sql.append("                AND  AUTHORITY_NO IN (1,3,5,7 )  ");
		}
		else if ( shell_auth == 3 ) {
			sql.append("                AND  AUTHORITY_NO IN (3,7 )  ");
		}
		sql.append("                    AND AUTH_SUBJECT_CODE  = ?  ");
		sqlParams.add(userCode);
		sql.append("                    UNION ALL  ");
		sql.append("                    SELECT * FROM MTX_AUTHORITY  ");
		sql.append("                    WHERE SUBJECT_CODE = 'O0'  ");
		if ( shell_auth == 1 ) { 
			sql.append("                AND  AUTHORITY_NO IN (1,3,5,7 )  ");
		}
		else if ( shell_auth == 3 ) {
			sql.append("                AND  AUTHORITY_NO IN (3,7 )  ");
		}
		sql.append("                    AND AUTH_SUBJECT_CODE IN( "+deptCode+"  )  ");
		sql.append("             ) AUTH  ");
		sql.append("             GROUP BY AUTH_OBJECT_CODE  ");
		sql.append(" ) AUTH_SUBJECTS  ");
		// Unlike the folder half, this join has no AUTHORITY_NO > 0 condition, so any matching
		// grant row admits the report.
		sql.append(" ON T1.REPORT_CODE = AUTH_SUBJECTS.AUTH_OBJECT_CODE  ");
		sql.append(" LEFT OUTER JOIN   MTX_USER T2              ON T1.OWNER_CODE = T2.USER_CODE  ");
		sql.append(" LEFT OUTER JOIN   MTX_FOLDER T3            ON T1.FOLDER_CODE = T3.FOLDER_CODE  ");
		sql.append(" LEFT OUTER JOIN   MTX_META_DICTIONARY B  ON T1.REPORT_CODE = B.DICTIONARY_OBJECT_CODE  ");
		sql.append(" WHERE 1=1 ");			
		// moduleCode holds the placeholders made in Run, and the loop binds moduleCodes in the
		// same order, e.g. "?,?" bound to "A" then "B".
		sql.append(" AND T1.MODULE_CODE IN ( "+ moduleCode +")");
		for(int i =0; i<moduleCodes.length;i++ ) {
			sqlParams.add(moduleCodes[i]);
		}
		if(folderCode.length() > 0) {
			sql.append(" AND T1.FOLDER_CODE = ?  ");
			sqlParams.add(folderCode);
		}
		// moduleCode holds the bind placeholders here, so compare the codes themselves
		if(moduleCodes.length == 1 && "ST".equals(moduleCodes[0]) && "st_files".equals(sttype))
			sql.append(" AND T1.REPORT_PATH NOT LIKE '%.mtst' ");
		// Same three-value keyword match as the folder half, against report name, description and
		// the name column.
		if(keyword.length() > 0)
		{
			sql.append(" AND (   T1.REPORT_NAME LIKE ? ");
			sqlParams.add("%"+keyword+"%");
			sql.append("	  OR T1.REPORT_DESC LIKE ?  ");
			sqlParams.add("%"+keyword+"%");
			if ( this.langIndex > 0) {
				sql.append("  OR "+ this.langfldnm  +" LIKE ? ) ");
				sqlParams.add("%"+keyword+"%");
			}
			else {
				sql.append("  OR T1.REPORT_NAME LIKE ?  ) ");
				sqlParams.add("%"+keyword+"%");
			}			
		}		
		sql.append(" ) REPORT ");
		
		return sql;
	}
	
	/**
	 * Builds one of two folder-tree queries and returns the buffer; a type other than these two
	 * leaves it as received.
	 */
	private StringBuffer getSQLforTree(StringBuffer sql, String exeType, Connection conn)
	{			
		LogManager.Debug("BIMATRIX_SHELL_MAKE_SQL :: " + exeType);
		sqlParams.clear();
		if(exeType.equals("FOLDER_TREE_ROOT"))
		{
			// Runs before the query so the personal folder matched by the second placeholder
			// exists and carries a grant.
			setMyDocument(conn); 
			sql.append(" SELECT * FROM (  ");
			sql.append("  SELECT AUTH_OBJECTS.CODE, AUTH_OBJECTS.NAME, AUTH_OBJECTS.NAME2,  ");
			sql.append("         AUTH_OBJECTS.\"TYPE\" AS \"TYPE\", AUTH_OBJECTS.IMAGE, AUTH_OBJECTS.IMAGE_ON,  ");
			sql.append("         AUTH_OBJECTS.FOLDER_DEPTH, AUTH_OBJECTS.PARENT, AUTH_OBJECTS.SORT_SEQ, AUTH_SUBJECTS.AUTHORITY_NO AUTH ");
			sql.append("  FROM ( ");
			sql.append("         SELECT FOLDER_CODE CODE,  ");
			sql.append("                FOLDER_NAME AS NAME,  ");
			if(this.langIndex  > 0 ){
				sql.append("                "+ this.langfldnm +" NAME2,  ");
			}else{
				sql.append("                FOLDER_NAME NAME2,  ");
			}
			sql.append("                'Y' AS \"TYPE\",  ");
			sql.append("                'SHELL_ROOT.png' IMAGE,  ");
			sql.append("                'SHELL_ROOT.png' IMAGE_ON,  ");
			sql.append("                FOLDER_DEPTH,  ");
			sql.append("                PARENT_FOLDER_CODE PARENT,  ");
			sql.append("                FOLDER_SEQ SORT_SEQ  ");
			sql.append("         FROM MTX_FOLDER  ");
			sql.append("         LEFT OUTER JOIN MTX_META_DICTIONARY B ON FOLDER_CODE = B.DICTIONARY_OBJECT_CODE  ");
			sql.append("         WHERE  1=1  ");
			// AND binds tighter than OR, so this reads (1=1 AND code = public folder) OR (code =
			// personal folder AND code <> 'MYORG').
			sql.append("         AND FOLDER_CODE = ?  ");
			sqlParams.add(publicCode);
			sql.append("         OR FOLDER_CODE = ?  ");
			sqlParams.add("MYDOCUMENT."+userCode);
			sql.append("         AND FOLDER_CODE <> 'MYORG'  ");
			sql.append("  ) AUTH_OBJECTS  ");
			// A LEFT JOIN keeps the root folders even without a positive grant; such rows come
			// back with a null AUTH.
			sql.append("  LEFT JOIN( SELECT AUTH_OBJECT_CODE  ");
			sql.append("                   , MAX(AUTHORITY_NO) AUTHORITY_NO  ");
			sql.append("              FROM (  ");
			sql.append("                     SELECT * FROM MTX_AUTHORITY  ");
			sql.append("                     WHERE SUBJECT_CODE ='G0'  ");
			sql.append("                     AND AUTH_SUBJECT_CODE IN (  ");
			sql.append("                                                SELECT A.GROUP_CODE  ");
			sql.append("                                                FROM MTX_GROUP A  ");
			sql.append("                                                INNER JOIN MTX_GROUP_LINK B  ");
			sql.append("                                                ON A.GROUP_CODE = B.GROUP_CODE  ");
			sql.append("                                                AND B.USER_CODE = ? )  ");
			sqlParams.add(userCode);
			sql.append("                     UNION ALL ");
			sql.append("                     SELECT * FROM MTX_AUTHORITY ");
			sql.append("                     WHERE SUBJECT_CODE ='U0' ");
			sql.append("                     AND AUTH_SUBJECT_CODE = ? ");
			sqlParams.add(userCode);
			sql.append("                     UNION ALL ");
			sql.append("                     SELECT * FROM MTX_AUTHORITY ");
			sql.append("                     WHERE SUBJECT_CODE ='O0' ");
			sql.append("                     AND AUTH_SUBJECT_CODE IN ( "+deptCode+" ) ");
			sql.append("              ) AUTH  ");
			sql.append("              GROUP BY AUTH_OBJECT_CODE  ");
			sql.append("  ) AUTH_SUBJECTS  ");
			sql.append("  ON AUTH_OBJECTS.CODE = AUTH_SUBJECTS.AUTH_OBJECT_CODE   ");
			sql.append("  AND AUTH_SUBJECTS.AUTHORITY_NO > 0 ");
			sql.append("  LEFT  JOIN MTX_FOLDER PF  ");
			sql.append("  ON AUTH_OBJECTS.PARENT = PF.FOLDER_CODE  ");
			// Rows are sorted by folder sequence, then by name for equal sequences.
			sql.append("  )A   ORDER BY A.SORT_SEQ ASC, A.NAME ASC  ");
		}
		else if(exeType.equals("FOLDER_TREE_CHILD"))
		{
			// Child query: folders whose parent is parentCode, shown with folder.png and
			// folder_open.png icons instead of the root icon.
			sql.append(" SELECT A.* FROM (  ");
			sql.append("  SELECT AUTH_OBJECTS.CODE, AUTH_OBJECTS.NAME, AUTH_OBJECTS.NAME2,  ");
			sql.append("         AUTH_OBJECTS.\"TYPE\" AS \"TYPE\", AUTH_OBJECTS.IMAGE, AUTH_OBJECTS.IMAGE_ON,  ");
			sql.append("         AUTH_OBJECTS.FOLDER_DEPTH, AUTH_OBJECTS.PARENT, AUTH_OBJECTS.SORT_SEQ, AUTH_SUBJECTS.AUTHORITY_NO AUTH ");
			sql.append("  FROM ( ");
			sql.append("         SELECT FOLDER_CODE CODE,  ");
			sql.append("                FOLDER_NAME AS NAME,  ");
			if(this.langIndex  > 0 ){
				sql.append("                "+ this.langfldnm +" NAME2,  ");
			}else{
				sql.append("                FOLDER_NAME NAME2,  ");
			}
			sql.append("                'Y' AS \"TYPE\",  ");
			sql.append("                'folder.png' IMAGE,  ");
			sql.append("                'folder_open.png' IMAGE_ON,  ");
			sql.append("                FOLDER_DEPTH,  ");
			sql.append("                PARENT_FOLDER_CODE PARENT,  ");
			sql.append("                FOLDER_SEQ SORT_SEQ  ");
			sql.append("         FROM MTX_FOLDER  ");
			sql.append("         LEFT OUTER JOIN MTX_META_DICTIONARY B ON FOLDER_CODE = B.DICTIONARY_OBJECT_CODE  ");
			sql.append("         WHERE  1=1  ");
			sql.append("         AND PARENT_FOLDER_CODE = ?  ");
			sqlParams.add(parentCode);
			sql.append("  ) AUTH_OBJECTS  ");
			// Inner join here, so a child folder appears only with a grant above 0 from a group,
			// the user or a department.
			sql.append("  INNER JOIN( SELECT AUTH_OBJECT_CODE  ");
			sql.append("                   , MAX(AUTHORITY_NO) AUTHORITY_NO  ");
			sql.append("              FROM (  ");
			sql.append("                     SELECT * FROM MTX_AUTHORITY  ");
			sql.append("                     WHERE SUBJECT_CODE ='G0'  ");
			sql.append("                     AND AUTH_SUBJECT_CODE IN (  ");
			sql.append("                                                SELECT A.GROUP_CODE  ");
			sql.append("                                                FROM MTX_GROUP A  ");
			sql.append("                                                INNER JOIN MTX_GROUP_LINK B  ");
			sql.append("                                                ON A.GROUP_CODE = B.GROUP_CODE  ");
			sql.append("                                                AND B.USER_CODE = ? )  ");
			sqlParams.add(userCode);
			sql.append("                     UNION ALL ");
			sql.append("                     SELECT * FROM MTX_AUTHORITY ");
			sql.append("                     WHERE SUBJECT_CODE ='U0' ");
			sql.append("                     AND AUTH_SUBJECT_CODE = ? ");
			sqlParams.add(userCode);
			sql.append("                     UNION ALL ");
			sql.append("                     SELECT * FROM MTX_AUTHORITY ");
			sql.append("                     WHERE SUBJECT_CODE ='O0' ");
			sql.append("                     AND AUTH_SUBJECT_CODE IN ( "+deptCode+" ) ");
			sql.append("              ) AUTH  ");
			sql.append("              GROUP BY AUTH_OBJECT_CODE  ");
			sql.append("  ) AUTH_SUBJECTS  ");
			sql.append("  ON AUTH_OBJECTS.CODE = AUTH_SUBJECTS.AUTH_OBJECT_CODE   ");
			sql.append("  AND AUTH_SUBJECTS.AUTHORITY_NO > 0 ");
			sql.append("  LEFT  JOIN MTX_FOLDER PF  ");
			sql.append("  ON AUTH_OBJECTS.PARENT = PF.FOLDER_CODE  ");
			sql.append("  )A   ORDER BY A.SORT_SEQ ASC, A.NAME ASC  ");
		}
		
		return sql;
	}
	/**
	 * Ensures a personal folder with code "MYDOCUMENT." plus the user code exists; if not, inserts
	 * it under MYDOCUMENT, clears any grants on that code and grants the user authority 7 as
	 * subject U0 on object type F0. Failures are only logged, so the root query still runs.
	 */
	private void setMyDocument(Connection conn) {
		PreparedStatement stmt=null;
		ResultSet rs=null;
		StringBuffer sql = new StringBuffer(); 
		try {
			String myDocumentCode = "MYDOCUMENT."+userCode;
			sql.setLength(0);
			sql.append(" SELECT COUNT(*) FROM MTX_FOLDER ");
			sql.append(" WHERE FOLDER_CODE =  ? ");			
			stmt= conn.prepareStatement(sql.toString());
			stmt.setString(1, myDocumentCode);
			rs = stmt.executeQuery();
			boolean hasMyFolder=false;
			// COUNT(*) yields a single row; any count above 0 means the folder already exists.
			while (rs.next()) {
				if(rs.getInt(1)>0) hasMyFolder=true;
			}
			rs.close(); rs=null;
			stmt.close(); stmt=null;
			
			if(hasMyFolder) {
				LogManager.Debug("BIMATRIX_SHELL_MYDOCUMENT_EXIST_USERCODE :: "+userCode);
			}
			else{
				// One timestamp is used for both create and modify dates of the new folder and its
				// grant.
				Timestamp times = new Timestamp(System.currentTimeMillis());
				LogManager.Debug("BIMATRIX_SHELL_MYDOCUMENT_NOT_EXIST_USERCODE :: "+userCode);
				sql.setLength(0);
				sql.append(" INSERT INTO MTX_FOLDER ( FOLDER_CODE, FOLDER_NAME, FOLDER_DEPTH, PARENT_FOLDER_CODE, FOLDER_SEQ, OWNER_CODE, CREATE_DATE, MODIFY_DATE ) VALUES ( ");
				sql.append("?, ?, ?, ?, ?, ?, ?, ? )");
				stmt = conn.prepareStatement(sql.toString());
				stmt.setString(1, myDocumentCode);
				stmt.setString(2, "My Documnet ("+userCode+")");
				stmt.setInt(3, 1);
				stmt.setString(4, "MYDOCUMENT");
				stmt.setInt(5, 1);
				stmt.setString(6,"matrixadm");
				stmt.setTimestamp(7, times);
				stmt.setTimestamp(8, times);
				stmt.executeUpdate();
				stmt.close(); stmt=null;
				
				sql.setLength(0);
				// Old grant rows for this code are removed first, so after the insert below the
				// new user grant is the only one.
				sql.append(" DELETE FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE= ? ");
				stmt= conn.prepareStatement(sql.toString());
				stmt.setString(1, myDocumentCode);
				stmt.executeUpdate();
				stmt.close();stmt= null;
				LogManager.Debug("BIMATRIX_SHELL_MYDOCUMENT_DELETE_AUTH : "+myDocumentCode);
				sql.setLength(0);
				sql.append("INSERT INTO  MTX_AUTHORITY (AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO, CREATE_DATE, MODIFY_DATE) VALUES (");
				sql.append("?, ?, ?, ?, ?, ?, ? )");
				LogManager.Debug("BIMATRIX_SHELL_MYDOCUMENT_CREATE_AUTH : "+sql);
				stmt= conn.prepareStatement(sql.toString());
				stmt.setString(1, userCode);
				stmt.setString(2, myDocumentCode);
				stmt.setString(3, "U0");
				stmt.setString(4, "F0");
				stmt.setInt(5, 7);
				stmt.setTimestamp(6, times);
				stmt.setTimestamp(7, times);
				stmt.executeUpdate();
				stmt.close(); stmt= null;
			}			
		}
		catch(Exception e)
		{
			// The exception is swallowed here, so Run goes on to build and run the root tree
			// query.
			LogManager.Debug("BIMATRIX_SHELL_setMyDocument err : "+e.getStackTrace());
		}
		finally
		{
			// Statement and result set are closed on every path; errors while closing are ignored.
			try{ if(null != rs) {rs.close(); rs= null;} }catch(Exception e){}
			try{ if(null != stmt) {stmt.close(); stmt= null;} }catch(Exception e){}
		}
	}
}
