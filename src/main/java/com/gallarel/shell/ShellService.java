/*
 * Lists, renames, creates and deletes folders and reports stored in MTX_FOLDER and MTX_REPORT for
 * a file-dialog front end, answering either with json-simple objects or with status text printed
 * to the JspWriter. Each public method reads its inputs from the shared HttpServletRequest and
 * builds SQL text for the database kind held in XMatrix.DBMS_DBKIND. It runs that SQL on the
 * shared Connection. What a user may see comes from one repeated subquery that takes the highest
 * AUTHORITY_NO reaching the user through group, direct-user and department rows of MTX_AUTHORITY.
 * The finally block of every two-argument or single public method closes the connection and clears
 * the field, so one instance serves one call. A one-digit langidx selects a COMMENTS<digit> column
 * of MTX_META_DICTIONARY for localized names, while x keeps the plain name columns.
 */
package com.gallarel.shell;

import com.gallarel.Data.LogManager;
import com.gallarel.common.XMatrix;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds no state between requests beyond the fields below, and each of its public methods ends by
 * closing the connection it was given, so callers build a new instance for every operation they
 * run.
 */
public class ShellService {
    /**
     * Response writer shared by all methods: the void methods print their JSON or plain status
     * here, and the list methods call clear() on it before returning their error object so no
     * partial output precedes it.
     */
    JspWriter out;
    /**
     * Single connection used for every statement of a call; each public method closes it in its
     * finally block and then sets this field to null, so a second call on the same instance has no
     * connection.
     */
    Connection conn;
    /**
     * Source of nearly every input, such as node, foldercode, dialogType, module, CODE, NAME,
     * PARENT and AUTH; only deptInfo and the language index arrive as method arguments.
     */
    HttpServletRequest request;
    /**
     * Current user's code; it is pasted into the authority subqueries, written as MODIFY_CODE or
     * OWNER_CODE and as the subject of new grants, and used to form the personal root code
     * MYDOCUMENT.<userCode>.
     */
    protected String userCode;
    
    /**
     * Static, so every instance shares one ShellUtil; its CheckFile and CheckFolder results are
     * strings, and only '1' lets the update and delete methods change rows, while '2', '0' and any
     * other text map to refusals.
     */
    protected static ShellUtil util = new ShellUtil();

    /**
     * Stores the request-scoped collaborators without checks; a null connection or request only
     * fails later, when a method first uses it.
     */
    public ShellService(JspWriter writer, Connection con, HttpServletRequest req, String userCD) {
        out = writer;
        conn = con;
        request = req;
        userCode = userCD;
    }
    
    /**
     * Delegates with x, which the two-argument form keeps as the no-language marker, so folder
     * names come from FOLDER_NAME only and no dictionary join is built.
     */
    public JSONArray getFolderTree(String deptInfo) throws Exception {
    	return this.getFolderTree(deptInfo, "x");
    }

    /**
     * Returns the direct child folders of the node parameter that the user may see, each as a tree
     * node with id, text, the full row under data and leaf false; on any failure the array instead
     * holds one object with success false and err.
     */
    @SuppressWarnings("unchecked")
    public JSONArray getFolderTree(String deptInfo, String langidx) throws Exception {
        PreparedStatement stmt = null;
        ResultSet result = null;

        // 언어셋팅  
    	if (langidx.length() > 1) {
    		// Anything longer than one character falls back to x; together with the regex below,
    		// langidx ends as either a single digit or x, and it must not be null because length()
    		// is called on it.
    		langidx = "x";
    	}
    	// The pattern needs at least one digit, so x itself and the empty string also land on x
    	// here, while a lone digit such as 3 passes and later selects column COMMENTS3.
    	if (!langidx.matches("[-+x]?\\d*\\.?\\d+")) {
    		langidx = "x";
    	}
    	// Only pasted into SQL when langidx is a digit; with x every branch below keeps
    	// FOLDER_NAME and never joins MTX_META_DICTIONARY.
    	String langfldnm = "COMMENTS"+langidx;
    	
        // Single quotes are doubled because the code is pasted inside a SQL string literal further
        // down; e.g. a node of A'B becomes A''B in the text.
        String folderCode = request.getParameter("node") == null ? "" : request.getParameter("node");
        folderCode = folderCode.replace("'", "''");

        // [MYDOCUMENT] is the placeholder for the caller's own root; e.g. user U100 gets
        // MYDOCUMENT.U100. This mapping runs after quote doubling, so userCode is inserted as
        // given.
        if (folderCode.equals("[MYDOCUMENT]")) {
        	folderCode = "MYDOCUMENT." + userCode;
        }

        // Chooses the authority threshold added to the join below: OPEN or empty requires at least
        // 1, SAVE at least 3, and any other value adds no threshold at all.
        String dialogType = request.getParameter("dialogType") == null ? "" : request.getParameter("dialogType");

        try {
            // Rebuilt from scratch for each call; the three dialect branches produce the same
            // columns and differ in quoting, aliasing and sorting.
            StringBuffer sql = new StringBuffer();

            // Kinds 31 and 7 quote the TYPE alias and return rows unsorted, while kinds 14, 15 and
            // every other kind wrap the join in SELECT A.* so the ORDER BY can refer to the outer
            // alias A.
            if (XMatrix.DBMS_DBKIND == 31 || XMatrix.DBMS_DBKIND == 7) {
            	sql.append(" SELECT  AUTH_OBJECTS.\"TYPE\" AS \"TYPE\", AUTH_OBJECTS.CODE AS CODE, AUTH_OBJECTS.NAME AS NAME, AUTH_OBJECTS.NAME2 AS NAME2");
                sql.append("       , AUTH_OBJECTS.DES AS DES, AUTH_OBJECTS.PARENT AS PARENT, AUTH_OBJECTS.PATH AS PATH , AUTH_OBJECTS.SORT_SEQ AS SORT_SEQ");
                sql.append("       , AUTH_OBJECTS.SORT_KEY AS SORT_KEY, AUTH_SUBJECTS.AUTHORITY_NO AUTH ");
                sql.append("       , PF.FOLDER_NAME AS PARENTNAME ");
                sql.append(" FROM (  ");
                // 폴더 리스트
                if (folderCode.length() > 0) {
                    sql.append("\t\tSELECT   'F' AS \"TYPE\" ");
                    sql.append("\t\t\t\t, FOLDER_CODE AS CODE ");
                    sql.append("\t\t\t\t, FOLDER_NAME AS NAME ");
                    // With a language digit, NAME2 is read from the dictionary column and is null
                    // for folders that have no dictionary row; the row loop further down then
                    // falls back to NAME.
                    if (!langidx.equals("x")) {
                    	sql.append("\t\t\t, B."+langfldnm + "\tAS\tNAME2 ");
                    } else {
                    	sql.append("\t\t\t, FOLDER_NAME\t\t\tAS\tNAME2 ");
                    }
                    sql.append("\t\t\t\t, '' AS DES ");
                    sql.append("\t\t\t\t, PARENT_FOLDER_CODE AS PARENT ");
                    sql.append("\t\t\t\t, FOLDER_PATH AS PATH ");
                    sql.append("\t\t\t\t, FOLDER_SEQ AS SORT_SEQ ");
                    // The constant sort key 'A' puts every folder row in one group, so in the
                    // sorted dialects the order is decided by FOLDER_SEQ and then the name.
                    sql.append("\t\t\t\t, 'A' AS SORT_KEY ");
                    sql.append("\t\tFROM MTX_FOLDER ");
                    if (!langidx.equals("x")) {
                    	// LEFT OUTER join keeps folders that have no dictionary entry; only NAME2
                    	// is affected for them.
                    	sql.append("        LEFT OUTER JOIN MTX_META_DICTIONARY B ON FOLDER_CODE = B.DICTIONARY_OBJECT_CODE ");
                    }
                    sql.append("\t\tWHERE 1=1 ");
                    if (folderCode.length() > 0) {
                        // Filtering on PARENT_FOLDER_CODE is what limits the result to one tree
                        // level; grandchildren need another call with the child's code as node.
                        sql.append("\t  AND PARENT_FOLDER_CODE = '" + folderCode + "' ");
                    }
                }
                sql.append(" ) AUTH_OBJECTS ");
                // INNER JOIN drops every folder that has no grant reaching this user, so folders
                // the user holds no rights on never appear in the tree.
                sql.append(" INNER JOIN( ");
                sql.append("\t\tSELECT    AUTH_OBJECT_CODE ");
                // MAX keeps the strongest grant per object across all three sources: e.g. a group
                // row giving 1 and a direct user row giving 3 yield AUTHORITY_NO 3.
                sql.append("\t\t\t\t, MAX(AUTHORITY_NO) AS AUTHORITY_NO ");
                sql.append("\t\tFROM ( ");
                sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY ");
                // First source: rows with SUBJECT_CODE G0 whose subject is any group the user is
                // linked to through MTX_GROUP_LINK.
                sql.append("\t\t\t\tWHERE SUBJECT_CODE ='G0' ");
                sql.append("\t\t\t\tAND AUTH_SUBJECT_CODE IN ( ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tSELECT A.GROUP_CODE ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tFROM MTX_GROUP A ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tINNER JOIN MTX_GROUP_LINK B ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tON A.GROUP_CODE = B.GROUP_CODE ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tAND B.USER_CODE = '" + userCode + "' )");
                sql.append("\t\t\t\tUNION ALL ");
                sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY ");
                // Second source: rows with SUBJECT_CODE U0 granted to userCode directly.
                sql.append("\t\t\t\tWHERE SUBJECT_CODE ='U0' ");
                sql.append("\t\t\t\t AND AUTH_SUBJECT_CODE  = '" + userCode + "' ");
                sql.append("\t\t\t\tUNION ALL ");
                sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY  ");
                sql.append("\t\t\t\tWHERE SUBJECT_CODE = 'O0' ");
                // Third source: deptInfo is pasted inside IN( ) as it stands, so the caller must
                // pass a ready list of quoted codes such as 'D1','D2'.
                sql.append("\t\t\t\tAND AUTH_SUBJECT_CODE IN( " + deptInfo + " ) ");
                sql.append("\t\t\t\t)AUTH ");
                // Grouping by object collapses the union to one row per folder, so a folder
                // reached through several sources still appears once.
                sql.append("\t\tGROUP BY AUTH_OBJECT_CODE ");
                sql.append(" ) AUTH_SUBJECTS ");
                sql.append(" ON AUTH_OBJECTS.CODE = AUTH_SUBJECTS.AUTH_OBJECT_CODE ");
                // The threshold sits in the join condition, so a folder whose best grant is below
                // it is dropped rather than returned with a low AUTH.
                if (dialogType.equals("OPEN") || dialogType.equals("")) {
                    sql.append(" AND AUTH_SUBJECTS.AUTHORITY_NO >= 1 ");
                } else if (dialogType.equals("SAVE")) {
                    sql.append(" AND AUTH_SUBJECTS.AUTHORITY_NO >= 3 ");
                }
                // LEFT JOIN keeps folders whose parent row is missing; PARENTNAME is then null in
                // data.
                sql.append(" LEFT  JOIN MTX_FOLDER PF   ON AUTH_OBJECTS.PARENT = PF.FOLDER_CODE ");
            } else if (XMatrix.DBMS_DBKIND == 14 || XMatrix.DBMS_DBKIND == 15) {
                // Same query as the first branch, with TYPE unquoted, MTX_FOLDER aliased as A and
                // an outer SELECT added so the ORDER BY at the end can use the outer alias.
                sql.append(" SELECT  A.*");
                sql.append(" FROM (");

                sql.append(" SELECT  AUTH_OBJECTS.TYPE, AUTH_OBJECTS.CODE, AUTH_OBJECTS.NAME, AUTH_OBJECTS.NAME2 ");
                sql.append("       , AUTH_OBJECTS.DES, AUTH_OBJECTS.PARENT, AUTH_OBJECTS.PATH , AUTH_OBJECTS.SORT_SEQ ");
                sql.append("       , AUTH_OBJECTS.SORT_KEY, AUTH_SUBJECTS.AUTHORITY_NO AUTH ");
                sql.append("       , PF.FOLDER_NAME AS PARENTNAME ");
                sql.append(" FROM (  ");
                // 폴더 리스트
                if (folderCode.length() > 0) {
                    sql.append("\t\tSELECT   'F' TYPE ");
                    sql.append("\t\t\t\t, A.FOLDER_CODE CODE ");
                    sql.append("\t\t\t\t, A.FOLDER_NAME NAME ");
                    if (!langidx.equals("x")) {
                    	sql.append("\t\t\t, B."+langfldnm + "\t\tNAME2 ");
                    } else {
                    	sql.append("\t\t\t, A.FOLDER_NAME\t\t\t\tNAME2 ");
                    }
                    sql.append("\t\t\t\t, '' DES ");
                    sql.append("\t\t\t\t, A.PARENT_FOLDER_CODE  PARENT ");
                    sql.append("\t\t\t\t, A.FOLDER_PATH  PATH ");
                    sql.append("\t\t\t\t, A.FOLDER_SEQ SORT_SEQ ");
                    sql.append("\t\t\t\t, 'A' SORT_KEY ");
                    sql.append("\t\tFROM MTX_FOLDER A ");
                    if (!langidx.equals("x")) {
                    	sql.append("        LEFT OUTER JOIN MTX_META_DICTIONARY B ON A.FOLDER_CODE = B.DICTIONARY_OBJECT_CODE ");
                    }
                    sql.append("\t\tWHERE 1=1 ");
                    if (folderCode.length() > 0) {
                        sql.append("\t  AND A.PARENT_FOLDER_CODE = '" + folderCode + "' ");
                    }
                }
                sql.append(" ) AUTH_OBJECTS ");
                sql.append(" INNER JOIN( ");
                sql.append("\t\tSELECT    AUTH_OBJECT_CODE ");
                sql.append("\t\t\t\t, MAX(AUTHORITY_NO) AUTHORITY_NO ");
                sql.append("\t\tFROM ( ");
                sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY ");
                sql.append("\t\t\t\tWHERE SUBJECT_CODE ='G0' ");
                sql.append("\t\t\t\tAND AUTH_SUBJECT_CODE IN ( ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tSELECT A.GROUP_CODE ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tFROM MTX_GROUP A ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tINNER JOIN MTX_GROUP_LINK B ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tON A.GROUP_CODE = B.GROUP_CODE ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tAND B.USER_CODE = '" + userCode + "' )");
                sql.append("\t\t\t\tUNION ALL ");
                sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY ");
                sql.append("\t\t\t\tWHERE SUBJECT_CODE ='U0' ");
                sql.append("\t\t\t\t AND AUTH_SUBJECT_CODE  = '" + userCode + "' ");
                sql.append("\t\t\t\tUNION ALL ");
                sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY  ");
                sql.append("\t\t\t\tWHERE SUBJECT_CODE = 'O0' ");
                sql.append("\t\t\t\tAND AUTH_SUBJECT_CODE IN( " + deptInfo + " ) ");
                sql.append("\t\t\t\t)AUTH ");
                sql.append("\t\tGROUP BY AUTH_OBJECT_CODE ");
                sql.append(" ) AUTH_SUBJECTS ");
                sql.append(" ON AUTH_OBJECTS.CODE = AUTH_SUBJECTS.AUTH_OBJECT_CODE ");
                if (dialogType.equals("OPEN") || dialogType.equals("")) {
                    sql.append(" AND AUTH_SUBJECTS.AUTHORITY_NO >= 1 ");
                } else if (dialogType.equals("SAVE")) {
                    sql.append(" AND AUTH_SUBJECTS.AUTHORITY_NO >= 3 ");
                }
                sql.append(" LEFT  JOIN MTX_FOLDER PF   ON AUTH_OBJECTS.PARENT = PF.FOLDER_CODE ");

                // Closes the outer derived table; its alias A is the one named in the ORDER BY.
                sql.append(" )A");
                // Rows come out sorted by SORT_KEY, then FOLDER_SEQ, then name; e.g. folders with
                // sequences 2, 1 and 1 come out as the two 1s alphabetically, then the 2.
                sql.append(" ORDER BY A.SORT_KEY ASC, A.SORT_SEQ ASC, A.NAME ASC ");
            } else {
                // Fallback for every DBMS_DBKIND not handled above; identical to the previous
                // branch except that MTX_FOLDER is not aliased.
                sql.append(" SELECT  A.*");
                sql.append(" FROM (");

                sql.append(" SELECT  AUTH_OBJECTS.TYPE, AUTH_OBJECTS.CODE, AUTH_OBJECTS.NAME, AUTH_OBJECTS.NAME2 ");
                sql.append("       , AUTH_OBJECTS.DES, AUTH_OBJECTS.PARENT, AUTH_OBJECTS.PATH , AUTH_OBJECTS.SORT_SEQ ");
                sql.append("       , AUTH_OBJECTS.SORT_KEY, AUTH_SUBJECTS.AUTHORITY_NO AUTH ");
                sql.append("       , PF.FOLDER_NAME AS PARENTNAME ");
                sql.append(" FROM (  ");
                // 폴더 리스트
                if (folderCode.length() > 0) {
                    sql.append("\t\tSELECT   'F' TYPE ");
                    sql.append("\t\t\t\t, FOLDER_CODE CODE ");
                    sql.append("\t\t\t\t, FOLDER_NAME NAME ");
                    if (!langidx.equals("x")) {
                    	sql.append("\t\t\t, B."+langfldnm + "\t\tNAME2 ");
                    } else {
                    	sql.append("\t\t\t, FOLDER_NAME\t\t\t\tNAME2 ");
                    }
                    sql.append("\t\t\t\t, '' DES ");
                    sql.append("\t\t\t\t, PARENT_FOLDER_CODE  PARENT ");
                    sql.append("\t\t\t\t, FOLDER_PATH  PATH ");
                    sql.append("\t\t\t\t, FOLDER_SEQ SORT_SEQ ");
                    sql.append("\t\t\t\t, 'A' SORT_KEY ");
                    sql.append("\t\tFROM MTX_FOLDER ");
                    if (!langidx.equals("x")) {
                    	sql.append("        LEFT OUTER JOIN MTX_META_DICTIONARY B ON FOLDER_CODE = B.DICTIONARY_OBJECT_CODE ");
                    }
                    sql.append("\t\tWHERE 1=1 ");
                    if (folderCode.length() > 0) {
                        sql.append("\t  AND PARENT_FOLDER_CODE = '" + folderCode + "' ");
                    }
                }
                sql.append(" ) AUTH_OBJECTS ");
                sql.append(" INNER JOIN( ");
                sql.append("\t\tSELECT    AUTH_OBJECT_CODE ");
                sql.append("\t\t\t\t, MAX(AUTHORITY_NO) AUTHORITY_NO ");
                sql.append("\t\tFROM ( ");
                sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY ");
                sql.append("\t\t\t\tWHERE SUBJECT_CODE ='G0' ");
                sql.append("\t\t\t\tAND AUTH_SUBJECT_CODE IN ( ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tSELECT A.GROUP_CODE ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tFROM MTX_GROUP A ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tINNER JOIN MTX_GROUP_LINK B ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tON A.GROUP_CODE = B.GROUP_CODE ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tAND B.USER_CODE = '" + userCode + "' )");
                sql.append("\t\t\t\tUNION ALL ");
                sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY ");
                sql.append("\t\t\t\tWHERE SUBJECT_CODE ='U0' ");
                sql.append("\t\t\t\t AND AUTH_SUBJECT_CODE  = '" + userCode + "' ");
                sql.append("\t\t\t\tUNION ALL ");
                sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY  ");
                sql.append("\t\t\t\tWHERE SUBJECT_CODE = 'O0' ");
                sql.append("\t\t\t\tAND AUTH_SUBJECT_CODE IN( " + deptInfo + " ) ");
                sql.append("\t\t\t\t)AUTH ");
                sql.append("\t\tGROUP BY AUTH_OBJECT_CODE ");
                sql.append(" ) AUTH_SUBJECTS ");
                sql.append(" ON AUTH_OBJECTS.CODE = AUTH_SUBJECTS.AUTH_OBJECT_CODE ");
                if (dialogType.equals("OPEN") || dialogType.equals("")) {
                    sql.append(" AND AUTH_SUBJECTS.AUTHORITY_NO >= 1 ");
                } else if (dialogType.equals("SAVE")) {
                    sql.append(" AND AUTH_SUBJECTS.AUTHORITY_NO >= 3 ");
                }
                sql.append(" LEFT  JOIN MTX_FOLDER PF   ON AUTH_OBJECTS.PARENT = PF.FOLDER_CODE ");

                sql.append(" )A");
                sql.append(" ORDER BY A.SORT_KEY ASC, A.SORT_SEQ ASC, A.NAME ASC ");
            }

            // Logs the complete statement at debug level, which shows which dialect branch and
            // which threshold were built for this request.
            LogManager.Debug("iStudio_Shell_ShellMenuService_getFolderTree_SQL : " + sql.toString());
            
            // Prepared without parameters: every value is already inside the SQL text.
            stmt = conn.prepareStatement(sql.toString());
            result = stmt.executeQuery();

            // Column labels are read from the metadata, so the loop below follows whatever aliases
            // the chosen dialect produced.
            ResultSetMetaData metaData = result.getMetaData();
            int colCount = metaData.getColumnCount();

            // One JSON node per result row; an empty result gives an empty array, not an error.
            JSONArray folderList = new JSONArray();

            while (result.next()) {
                JSONObject cParnet = new JSONObject();
                JSONObject child = new JSONObject();

                String id = "";
                String text1 = "";
                String text2 = "";
                // Every column is copied into data under its uppercased label, while CODE, NAME
                // and NAME2 are also kept aside for the node's id and text.
                for (int i = 0; i < colCount; i++) {
                    // Uppercasing makes the key names match across dialects whose drivers may
                    // report labels in different case.
                    String name = metaData.getColumnLabel(i + 1).toUpperCase();
                    if (name.equals("CODE")) {
                        id = result.getString(name);
                    } else if (name.equals("NAME")) {
                    	text1 = result.getString(name);
                    } else if (name.equals("NAME2")) {
                        text2 = result.getString(name);
                    }
                    // Runs after each column: text2 starts as empty, so only a NAME2 read as null
                    // triggers the copy, and since NAME precedes NAME2 in every select list text1
                    // is already set; e.g. NAME Sales with no dictionary row gives text Sales.
                    if (text2 == null) {
                    	text2 = text1;
                    }
                	child.put(name, result.getString(name));
                }
                // The id is the FOLDER_CODE, which can be sent back as node to load this folder's
                // children.
                cParnet.put("id", id);
                // 분기하는게 아니라면 text1을 사용한다.
                if (!langidx.equals("x")) {
                	cParnet.put("text", text2);
                } else {
                	cParnet.put("text", text1);
                }
                // data holds all columns, including AUTH and PARENTNAME, for the client to use
                // beyond the tree label.
                cParnet.put("data", child);
                // Every node is marked as expandable, whether or not it has subfolders.
                cParnet.put("leaf", false);
                folderList.add(cParnet);
            }
            // Returned from inside the try, so the finally block below still closes the result
            // set, statement and connection before the caller gets the array.
            return folderList;
        } catch (Exception e) {
            // Any failure, including SQL errors and a null langidx caught later, lands here and is
            // logged before the error array is built.
            LogManager.WriteLog("iStudio_Shell_ShellMenuService_getFolderTree_Error : " + e);
            // Clears buffered JSP output so nothing written earlier precedes the error the caller
            // will print.
            out.clear();
            JSONArray errList = new JSONArray();
            JSONObject err = new JSONObject();
            err.put("success", false);
            // String.valueOf turns a null message into the text null; single quotes are swapped
            // for double quotes in the message.
            err.put("err", String.valueOf(e.getMessage()).replace("'", "\""));
            errList.add(err);
            return errList;
        } finally {
            // Cleanup runs on both the normal and the error return; exceptions thrown while
            // closing are swallowed so they cannot replace the returned value.
            try{
                if (result != null) result.close();
                if (stmt != null) stmt.close();
                if (!conn.isClosed()) {
                	conn.close();
                } else {
                	if (conn != null) conn.close();
                }
                
                result = null;
                stmt = null;
                conn = null;
            } catch (Exception e) {}
        }
    }

    
    /**
     * Delegates with x, so FILENM comes from REPORT_NAME and no dictionary join is built.
     */
    public JSONObject getFileTree(String deptInfo) throws Exception {
    	return this.getFileTree(deptInfo, "x");
    }

    /**
     * Returns the reports of one folder, of all public or all personal folders, that the user may
     * see as an object with ITEMS and TOTAL, first creating the user's personal root folder when
     * it is requested and missing.
     */
    @SuppressWarnings("unchecked")
    public JSONObject getFileTree(String deptInfo, String langidx) throws Exception {
        PreparedStatement stmt = null;
        ResultSet result = null;
    	// 언어셋팅  
    	if (langidx.length() > 1) {
    		// Same normalization as in getFolderTree: after these two checks langidx is a single
    		// digit or x.
    		langidx = "x";
    	}
    	if (!langidx.matches("[-+x]?\\d*\\.?\\d+")) {
    		langidx = "x";
    	}
    	String langfldnm = "COMMENTS"+langidx;
    	
        // One timestamp is reused for CREATE_DATE and MODIFY_DATE of every row this call inserts.
        Timestamp times = new Timestamp(System.currentTimeMillis());

        // start and limit must be integer strings; a missing or non-numeric value makes parseInt
        // throw before the try block, so the caller receives the exception instead of an error
        // object.
        Integer.parseInt(request.getParameter("start"));
        Integer.parseInt(request.getParameter("limit"));

        // st_type matters only together with module exactly ST, where st_files excludes paths
        // ending in .mtst.
        String sttype = request.getParameter("st_type") == null ? "" : request.getParameter("st_type");

        String folderCode = request.getParameter("foldercode") == null ? "" : request.getParameter("foldercode");
        // Here the placeholder is mapped before quote doubling, the reverse of getFolderTree's
        // order; for a userCode without quotes both give the same code.
        if (folderCode.equals("[MYDOCUMENT]")) {
        	folderCode = "MYDOCUMENT." + userCode;
        }
        folderCode = folderCode.replace("'", "''");

        // Defaults to OPEN, so a request without dialogType still applies the minimum level of 1.
        String dialogType = request.getParameter("dialogType") == null ? "OPEN" : request.getParameter("dialogType");
        String keyWord = "";
        if (request.getParameter("keyword") != null) {
            // URL-decoded as UTF-8 before quote doubling; e.g. %27a decodes to 'a and then becomes
            // ''a in the SQL text.
            keyWord = URLDecoder.decode(request.getParameter("keyword"), "UTF-8");
        }
        keyWord = keyWord.replace("'", "''");
        String repName = "";
        // FileName is an exact-name filter on REPORT_NAME, unlike keyword which is matched as a
        // substring.
        if (request.getParameter("FileName") != null) {
            repName = URLDecoder.decode(request.getParameter("FileName"), "UTF-8");
        }

        repName = repName.replace("'", "''");
        // SORT
        String sortNM = request.getParameter("sortNM") == null ? "" : request.getParameter("sortNM");
        String sortKey = request.getParameter("sortKey") == null ? "" : request.getParameter("sortKey");
        // 정렬 방향은 ASC/DESC만 허용
        if (!sortKey.equalsIgnoreCase("ASC") && !sortKey.equalsIgnoreCase("DESC")) {
            // An empty direction leaves the database default order for the chosen column.
            sortKey = "";
        }

        // Builds a quoted IN list; e.g. RP,ST becomes 'RP','ST', and an absent or empty module
        // gives '' which only matches an empty MODULE_CODE.
        String module = request.getParameter("module") == null ? "" : request.getParameter("module");
        String[] modules = module.split(",");
        module = "";
        for (int i = 0; i < modules.length; i++){
        	// Each piece is quote-doubled separately before being wrapped in quotes.
        	module += "'" + modules[i].replace("'", "''") + "',";
        }
        // Removes the trailing comma; the list never has zero pieces because split on an empty
        // string returns one empty piece.
        if (module.length() > 1) {
        	module = module.substring(0, module.length()-1);
        }
        
        
        try {
            StringBuffer sql = new StringBuffer();
            // MYDOCUMENT."USERCD" FOLDER 없을 경우 생성
            sql.setLength(0);
            // Any code containing MYDOCUMENT triggers this check, including deeper personal
            // subfolders; the filter codes PUF and MYD do not contain it and skip the block.
            if (folderCode.indexOf("MYDOCUMENT") > -1) {
                sql.append(" SELECT * FROM MTX_FOLDER ");
                sql.append(" WHERE FOLDER_CODE =  '" + folderCode + "' ");
                LogManager.Debug("iStudio_Shell_getFileTree_checking_exist_parentFolder : " + sql);
                stmt = conn.prepareStatement(sql.toString());
                result = stmt.executeQuery();
                // The folder exists, so only its code is logged and nothing is written.
                if (result.next()) {
                    String code = result.getString("FOLDER_CODE");
                    LogManager.Debug("iStudio_Shell_newFolder_checking_exist_parent_code : " + code);
                } else {
                    LogManager.Debug("iStudio_Shell_newFolder_checking_not_exist_parent_code : " + folderCode);
                    stmt = null;
                    // The personal root is created at depth 1 under MYDOCUMENT with sequence 0,
                    // owned by matrixadm and named after userCode.
                    String parentMyDocsFolderName = "My Documnet (" + userCode + ")";
                    sql.setLength(0);
                    sql.append(" INSERT INTO MTX_FOLDER ( FOLDER_CODE, FOLDER_NAME, FOLDER_DEPTH, PARENT_FOLDER_CODE, FOLDER_SEQ, OWNER_CODE, CREATE_DATE, MODIFY_DATE ) VALUES ( ");
                    sql.append("?, ?, ?, ?, ?, ?, ?, ? )");
                    stmt = conn.prepareStatement(sql.toString());
                    stmt.setString(1, folderCode);
                    stmt.setString(2, parentMyDocsFolderName);
                    stmt.setInt(3, 1);
                    stmt.setString(4, "MYDOCUMENT");
                    stmt.setInt(5, 0);
                    stmt.setString(6, "matrixadm");
                    stmt.setTimestamp(7, times);
                    stmt.setTimestamp(8, times);
                    stmt.executeUpdate();
                    stmt = null;
                    sql.setLength(0);
                    // 부모 권한 삭제
                    sql.setLength(0);
                    // Clears any grants left under this code before the single new grant, so
                    // recreating the root does not leave stale or duplicate rows for it.
                    sql.append(" DELETE FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE= '" + folderCode + "' ");
                    stmt = conn.prepareStatement(sql.toString());
                    stmt.executeUpdate();
                    LogManager.Debug("iStudio_Shell_newFolder_checking_DELETE_auth  : " + folderCode);

                    // AUTH insert
                    sql.setLength(0);
                    sql.append("INSERT INTO  MTX_AUTHORITY (AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO, CREATE_DATE, MODIFY_DATE) VALUES (");
                    sql.append("?, ?, ?, ?, ?, ?, ? )");
                    LogManager.Debug("iStudio_Shell_getFileTree_checking_exist_create _parentFolder: " + sql);
                    stmt = conn.prepareStatement(sql.toString());
                    stmt.setString(1, userCode);
                    stmt.setString(2, folderCode);
                    stmt.setString(3, "U0");
                    stmt.setString(4, "F0");
                    // Grants level 7 to the user directly with SUBJECT_CODE U0 and OBJECT_CODE F0,
                    // which meets both the OPEN threshold of 1 and the SAVE threshold of 3 used
                    // below.
                    stmt.setInt(5, 7);
                    stmt.setTimestamp(6, times);
                    stmt.setTimestamp(7, times);
                    stmt.executeUpdate();
                }
                // The bootstrap statements ran on the same connection and without any commit call
                // here, so they are committed or not according to the connection's own settings.
                stmt = null;
            }

            // Kinds 31 and 7 quote TYPE and sort directly on AUTH_OBJECTS, while every other kind
            // wraps the join in SELECT A.* and sorts on the outer alias A.
            if (XMatrix.DBMS_DBKIND == 31 || XMatrix.DBMS_DBKIND == 7) {
                sql.setLength(0);

                sql.append(" SELECT  AUTH_OBJECTS.\"TYPE\" AS \"TYPE\", AUTH_OBJECTS.CODE AS CODE, AUTH_OBJECTS.NAME AS NAME");
                sql.append("\t   , AUTH_OBJECTS.FILECD AS FILECD, AUTH_OBJECTS.FILENM AS FILENM, AUTH_OBJECTS.DES AS DES ");
                sql.append("       , AUTH_OBJECTS.PARENT AS PARENT, AUTH_OBJECTS.PARENTNAME AS PARENTNAME, AUTH_OBJECTS.PARENTFOLDER AS PARENTFOLDER");
                sql.append("       , AUTH_OBJECTS.PATH AS PATH, AUTH_OBJECTS.SORT_SEQ AS SORT_SEQ, AUTH_OBJECTS.FSIZE AS FSIZE");
                sql.append("       , AUTH_OBJECTS.ACOUNT AS ACOUNT, AUTH_OBJECTS.ADATE AS ADATE, AUTH_OBJECTS.OWNER AS OWNER, AUTH_OBJECTS.MODIFIER AS MODIFIER");
                sql.append("       , AUTH_OBJECTS.CDATE AS CDATE, AUTH_OBJECTS.MDATE AS MDATE, AUTH_SUBJECTS.AUTH AS AUTH ");
                sql.append(" FROM (  ");
                // 리포트 리스트
                sql.append("\t\tSELECT    A.MODULE_CODE\t\tAS\t\t\"TYPE\" ");
                // CODE and FILECD both carry REPORT_CODE, and NAME and FILENM both start from
                // REPORT_NAME; only FILENM is replaced by the localized column when a language
                // digit is set.
                sql.append("\t\t\t\t, A.REPORT_CODE\t\tAS\t\tCODE ");
                sql.append("\t\t\t\t, A.REPORT_NAME\t\tAS\t\tNAME ");
                sql.append("\t\t\t\t, A.REPORT_CODE\t\tAS\t\tFILECD ");
                // 분기하는게 아니라면 A.REPORT_NAME을 사용한다.
                if ( !langidx.equals("x") ) {
                    // With a language digit FILENM comes from the dictionary column and is null
                    // when the report has no dictionary row; the row loop below then substitutes
                    // NAME.
                    sql.append("\t\t\t, B."+langfldnm + " AS\t\tFILENM ");
                } else {
                	sql.append("\t\t\t, A.REPORT_NAME\t\tAS\t\tFILENM ");
                }
                sql.append("\t\t\t\t, A.REPORT_DESC\t\tAS\t\tDES");
                sql.append("\t\t\t\t, A.FOLDER_CODE\t\tAS\t\tPARENT ");
                sql.append("\t\t\t\t, PF.FOLDER_NAME\tAS\t\tPARENTNAME ");
                sql.append("\t\t\t\t, PF.PARENT_FOLDER_CODE\tAS\tPARENTFOLDER ");
                sql.append("\t\t\t\t, A.REPORT_PATH\t\tAS\t\tPATH ");
                sql.append("\t\t\t\t, A.REPORT_SEQ\t\tAS\t\tSORT_SEQ ");
                sql.append("\t\t\t\t, A.REPORT_SIZE\t\tAS\t\tFSIZE ");
                sql.append("\t\t\t\t, A.ACCESS_CNT\t\tAS\t\tACOUNT ");
                sql.append("\t\t\t\t, A.ACCESS_DATE\t\tAS\t\tADATE ");
                sql.append("\t\t\t\t, A.OWNER_CODE\t\tAS\t\tOWNER ");
                sql.append("\t\t\t\t, A.MODIFY_CODE\t\tAS\t\tMODIFIER ");
                sql.append("\t\t\t\t, A.CREATE_DATE\t\tAS\t\tCDATE ");
                sql.append("\t\t\t\t, A.MODIFY_DATE\t\tAS\t\tMDATE ");
                sql.append("\t\tFROM MTX_REPORT A  ");
                // INNER JOIN on MTX_FOLDER drops reports whose folder row is missing and supplies
                // PARENTNAME and PARENTFOLDER, the latter being what the PUF and MYD filters test.
                sql.append("\t\tINNER JOIN MTX_FOLDER PF ON A.FOLDER_CODE = PF.FOLDER_CODE ");
                if ( !langidx.equals("x") ) {
                	sql.append("    LEFT OUTER JOIN MTX_META_DICTIONARY B ON A.REPORT_CODE = B.DICTIONARY_OBJECT_CODE ");
                }
                sql.append("\t\tWHERE 1=1 ");
                // With an empty folderCode no folder filter is added, so reports from every folder
                // pass this stage.
                if (folderCode.length() > 0) {
                    // PF.PARENT_FOLDER_CODE is the parent of the report's folder: for MYD, a
                    // report in MYDOCUMENT.U1 (parent MYDOCUMENT) or in a subfolder of it (parent
                    // MYDOCUMENT.U1) matches, while one two levels deeper does not.
                    if (folderCode.equals("PUF")) { // 공용 폴더 (MYDOCUMENT 제외)
                        sql.append("\t AND PF.PARENT_FOLDER_CODE NOT LIKE 'MYDOCUMENT%' ");
                    } else if (folderCode.equals("MYD")) { // 사용자 폴더 (MYDOCUMENT)
                        sql.append("\t AND PF.PARENT_FOLDER_CODE LIKE 'MYDOCUMENT%' ");
                    } else if (!folderCode.equals("")) {
                        sql.append("\t AND A.FOLDER_CODE = '" + folderCode + "' ");
                    }
                }
                // Always applied, so a request without module returns nothing unless some report
                // has an empty MODULE_CODE.
                sql.append("\tAND A.MODULE_CODE  IN ( " + module + " ) ");

                // Only when the list is exactly 'ST' and st_type is st_files; a list such as
                // 'ST','RP' never gets this filter.
                if (module.equals("'ST'") && sttype.equals("st_files")) {
                    sql.append("\tAND A.REPORT_PATH NOT LIKE '%.mtst' ");
                }

                if (repName.length() > 0) {
                    sql.append("\tAND A.REPORT_NAME = '" + repName + "' ");
                }
                // Substring search over code, name, description and owner; % and _ typed by the
                // user are not escaped and keep their LIKE meaning.
                if (keyWord.length() > 0) {
                	sql.append(" AND ( A.REPORT_CODE LIKE '%" + keyWord + "%' ");
                    sql.append("\tOR A.REPORT_NAME LIKE '%" + keyWord + "%' ");
                    sql.append("\tOR A.REPORT_DESC LIKE '%" + keyWord + "%'  ");
                    sql.append("\tOR A.OWNER_CODE LIKE '%" + keyWord + "%'  )");
                }
                sql.append(" ) AUTH_OBJECTS ");
                // Same authority subquery as in getFolderTree, except that MAX(AUTHORITY_NO) is
                // aliased AUTH here.
                sql.append(" INNER JOIN( ");
                sql.append("\t\tSELECT    AUTH_OBJECT_CODE ");
                sql.append("\t\t\t\t, MAX(AUTHORITY_NO) AUTH ");
                sql.append("\t\tFROM ( ");
                sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY ");
                sql.append("\t\t\t\tWHERE SUBJECT_CODE ='G0' ");
                sql.append("\t\t\t\tAND AUTH_SUBJECT_CODE IN ( ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tSELECT A.GROUP_CODE ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tFROM MTX_GROUP A ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tINNER JOIN MTX_GROUP_LINK B ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tON A.GROUP_CODE = B.GROUP_CODE ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tAND B.USER_CODE = '" + userCode + "' )");
                sql.append("\t\t\t\tUNION ALL ");
                sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY ");
                sql.append("\t\t\t\tWHERE SUBJECT_CODE ='U0' ");
                sql.append("\t\t\t\t AND AUTH_SUBJECT_CODE  = '" + userCode + "' ");
                sql.append("\t\t\t\tUNION ALL ");
                sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY  ");
                sql.append("\t\t\t\tWHERE SUBJECT_CODE = 'O0' ");
                sql.append("\t\t\t\tAND AUTH_SUBJECT_CODE IN( " + deptInfo + " ) ");
                sql.append("\t\t\t\t)AUTH ");
                sql.append("\t\tGROUP BY AUTH_OBJECT_CODE ");
                sql.append(" ) AUTH_SUBJECTS ");
                sql.append(" ON AUTH_OBJECTS.CODE = AUTH_SUBJECTS.AUTH_OBJECT_CODE ");
                if (dialogType.equals("OPEN") || dialogType.equals("")) {
                    // The threshold compares the alias AUTH, since this query names the maximum
                    // AUTH rather than AUTHORITY_NO.
                    sql.append(" AND AUTH_SUBJECTS.AUTH >= 1 ");
                } else if (dialogType.equals("SAVE")) {
                    sql.append(" AND AUTH_SUBJECTS.AUTH >= 3 ");
                }

                // sortNM is limited to word characters and prefixed with AUTH_OBJECTS., so it must
                // be one of the column aliases above; e.g. sortNM MDATE with sortKey desc gives
                // ORDER BY AUTH_OBJECTS.MDATE desc.
                if (sortNM != null && sortNM.matches("\\w+")) {
                    sql.append(" ORDER BY AUTH_OBJECTS." + sortNM + " " + sortKey);
                } else {
                	// Without a usable sortNM the list is sorted by name ascending, whatever
                	// sortKey holds.
                	sql.append(" ORDER BY AUTH_OBJECTS.NAME ASC ");
                }

            } else {
                sql.setLength(0);
                // The outer SELECT A.* exists only so the ORDER BY below can use the outer alias
                // A.
                sql.append(" SELECT  A.* ");
                sql.append(" FROM ( ");

                sql.append(" SELECT  AUTH_OBJECTS.TYPE, AUTH_OBJECTS.CODE, AUTH_OBJECTS.NAME ");
                sql.append("\t   , AUTH_OBJECTS.FILECD, AUTH_OBJECTS.FILENM, AUTH_OBJECTS.DES  ");
                sql.append("       , AUTH_OBJECTS.PARENT, AUTH_OBJECTS.PARENTNAME AS PARENTNAME, AUTH_OBJECTS.PARENTFOLDER ");
                sql.append("       , AUTH_OBJECTS.PATH , AUTH_OBJECTS.SORT_SEQ, AUTH_OBJECTS.FSIZE ");
                sql.append("       , AUTH_OBJECTS.ACOUNT, AUTH_OBJECTS.ADATE, AUTH_OBJECTS.OWNER, AUTH_OBJECTS.MODIFIER ");
                sql.append("       , AUTH_OBJECTS.CDATE, AUTH_OBJECTS.MDATE, AUTH_SUBJECTS.AUTH ");
                sql.append(" FROM (  ");
                // 리포트 리스트
                sql.append("\t\tSELECT    A.MODULE_CODE\t\t\t\tTYPE ");
                // Same columns as the quoted branch, with aliases written without AS.
                sql.append("\t\t\t\t, A.REPORT_CODE\t\t\t\tCODE ");
                sql.append("\t\t\t\t, A.REPORT_NAME\t\t\t\tNAME ");
                sql.append("\t\t\t\t, A.REPORT_CODE\t\t\t\tFILECD ");
                if ( !langidx.equals("x") ) {
                    sql.append("\t\t\t, B."+langfldnm + "\t\tFILENM ");
                } else {
                	sql.append("\t\t\t, A.REPORT_NAME\t\t\t\tFILENM ");
                }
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
                sql.append("\t\tFROM MTX_REPORT A  ");
                sql.append("\t\tINNER JOIN MTX_FOLDER PF ON A.FOLDER_CODE = PF.FOLDER_CODE ");
                if ( !langidx.equals("x") ) {
                	sql.append("    LEFT OUTER JOIN MTX_META_DICTIONARY B ON A.REPORT_CODE = B.DICTIONARY_OBJECT_CODE ");
                }
                sql.append("\t\tWHERE 1=1 ");
                if (folderCode.length() > 0) {
                    if (folderCode.equals("PUF")) { // 공용 폴더 (MYDOCUMENT 제외)
                        sql.append("\t AND PF.PARENT_FOLDER_CODE NOT LIKE 'MYDOCUMENT%' ");
                    } else if (folderCode.equals("MYD")) { // 사용자 폴더 (MYDOCUMENT)
                        sql.append("\t AND PF.PARENT_FOLDER_CODE LIKE 'MYDOCUMENT%' ");
                    } else if (!folderCode.equals("")) {
                        sql.append("\t AND A.FOLDER_CODE = '" + folderCode + "' ");
                    }
                }
                // As in the first branch, the module list is always applied.
                sql.append("\tAND A.MODULE_CODE  IN ( " + module + " ) ");

                if (module.equals("'ST'") && sttype.equals("st_files")) {
                    sql.append("\tAND A.REPORT_PATH NOT LIKE '%.mtst' ");
                }

                if (repName.length() > 0) {
                    sql.append("\tAND A.REPORT_NAME = '" + repName + "' ");
                }
                if (keyWord.length() > 0) {
                	sql.append(" AND ( A.REPORT_CODE LIKE '%" + keyWord + "%' ");
                    sql.append("\tOR A.REPORT_NAME LIKE '%" + keyWord + "%' ");
                    sql.append("\tOR A.REPORT_DESC LIKE '%" + keyWord + "%'  ");
                    sql.append("\tOR A.OWNER_CODE LIKE '%" + keyWord + "%'  )");
                }
                sql.append(" ) AUTH_OBJECTS ");
                sql.append(" INNER JOIN( ");
                sql.append("\t\tSELECT    AUTH_OBJECT_CODE ");
                sql.append("\t\t\t\t, MAX(AUTHORITY_NO) AUTH ");
                sql.append("\t\tFROM ( ");
                sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY ");
                sql.append("\t\t\t\tWHERE SUBJECT_CODE ='G0' ");
                sql.append("\t\t\t\tAND AUTH_SUBJECT_CODE IN ( ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tSELECT A.GROUP_CODE ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tFROM MTX_GROUP A ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tINNER JOIN MTX_GROUP_LINK B ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tON A.GROUP_CODE = B.GROUP_CODE ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tAND B.USER_CODE = '" + userCode + "' )");
                sql.append("\t\t\t\tUNION ALL ");
                sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY ");
                sql.append("\t\t\t\tWHERE SUBJECT_CODE ='U0' ");
                sql.append("\t\t\t\t AND AUTH_SUBJECT_CODE  = '" + userCode + "' ");
                sql.append("\t\t\t\tUNION ALL ");
                sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY  ");
                sql.append("\t\t\t\tWHERE SUBJECT_CODE = 'O0' ");
                sql.append("\t\t\t\tAND AUTH_SUBJECT_CODE IN( " + deptInfo + " ) ");
                sql.append("\t\t\t\t)AUTH ");
                sql.append("\t\tGROUP BY AUTH_OBJECT_CODE ");
                sql.append(" ) AUTH_SUBJECTS ");
                sql.append(" ON AUTH_OBJECTS.CODE = AUTH_SUBJECTS.AUTH_OBJECT_CODE ");
                if (dialogType.equals("OPEN") || dialogType.equals("")) {
                    sql.append(" AND AUTH_SUBJECTS.AUTH >= 1 ");
                } else if (dialogType.equals("SAVE")) {
                    sql.append(" AND AUTH_SUBJECTS.AUTH >= 3 ");
                }

                sql.append(" )A");
                // Same sort rule as the first branch, applied to the outer alias A instead of
                // AUTH_OBJECTS.
                if (sortNM != null && sortNM.matches("\\w+")) {
                    sql.append(" ORDER BY A." + sortNM + " " + sortKey);
                } else {
                	sql.append(" ORDER BY A.NAME ASC ");	
                }
            }

            // Logs the final statement, including the module list, filters and ORDER BY that were
            // built.
            LogManager.Debug("iStudio_Shell_ShellMenuService_getFileTree_SQL : " + sql.toString());

            // No parameters are bound: the statement text already carries every value.
            stmt = conn.prepareStatement(sql.toString());

            result = stmt.executeQuery();

            ResultSetMetaData metaData = result.getMetaData();
            int colCount = metaData.getColumnCount();

            JSONArray pList = new JSONArray();

            // One JSON object per report; an empty result gives an ITEMS array with no entries.
            while (result.next()) {
                JSONObject child = new JSONObject();
                for (int i = 0; i < colCount; i++){
                	// The label, not the uppercased key, is used to read the value, so the lookup
                	// follows the driver's own casing.
                	String colName = metaData.getColumnLabel(i + 1);
                	String colValue = result.getString(colName);
                	// FILENM is null when a language digit was given and the report has no
                	// dictionary row; the report name is used instead, so FILENM is never null
                	// when the report has a name.
                	if (colName.toUpperCase().equals("FILENM") && colValue == null) {
                    	colValue = result.getString("NAME");
                	}
                    // Keys are uppercased so clients see the same names from every dialect.
                    child.put(colName.toUpperCase(), colValue);
                }
                pList.add(child);
            }
            JSONObject parent = new JSONObject();
            parent.put("ITEMS", pList);
            // TOTAL is written as the constant 0; the number of rows is the length of ITEMS.
            parent.put("TOTAL", 0);

            // Returned from inside the try, so the finally block still releases the statement,
            // result set and connection first.
            return parent;
        } catch (Exception e) {
            // Unlike getFolderTree, the error object carries e.toString(), which includes the
            // exception class name, and is a single object rather than an array.
            LogManager.WriteLog("iStudio_Shell_ShellMenuService_getFileTree_Error : " + e);
            out.clear();

            JSONObject err = new JSONObject();
            err.put("success", false);
            err.put("err", e.toString());

            return err;
        } finally {
            try{
                if (result != null) result.close();
                if (stmt != null) stmt.close();
                if (!conn.isClosed()) {
                	conn.close();
                } else {
                	if (conn != null) conn.close();
                }
                
                result = null;
                stmt = null;
                conn = null;
            } catch (Exception e) {}
        }
    }
    
    /**
     * Delegates with x, so only REPORT_NAME is checked for duplicates and no dictionary row is
     * written.
     */
    public void updateFile(String deptInfo) throws Exception {
    	this.updateFile(deptInfo, "x");
    }

    /**
     * Renames a report and replaces its description once CheckFile allows it, refusing when
     * another report of the same module in the same folder already carries the name, and prints a
     * JSON status to out.
     */
    public void updateFile(String deptInfo, String langidx) throws Exception {

    	// 언어셋팅  
    	if (langidx.length() > 1) {
    		// Same normalization as elsewhere: after these checks langidx is a single digit or x.
    		langidx = "x";
    	}
    	if (!langidx.matches("[-+x]?\\d*\\.?\\d+")) {
    		langidx = "x";
    	}
    	String langfldnm = "COMMENTS"+langidx;
    	
        PreparedStatement stmt = null;
        ResultSet result = null;
        // All five values come from the request; NAME and DES must be present because their quotes
        // are doubled further down without a null check, before the try block.
        String folderCode = request.getParameter("PARENT");
        String reportCode = request.getParameter("CODE");
        String reportName = request.getParameter("NAME");
        String reportDesc = request.getParameter("DES");
        String reportType = request.getParameter("TYPE");
        if (folderCode != null) folderCode = folderCode.replace("'", "''");
        if (reportType != null) reportType = reportType.replace("'", "''");
        // reportCodeSql is the quote-doubled form pasted into SQL text, while reportCode stays raw
        // for equality checks and prepared parameters.
        String reportCodeSql = reportCode == null ? null : reportCode.replace("'", "''");

        Timestamp times = new Timestamp(System.currentTimeMillis());

        reportName = reportName.replace("'", "''");
        reportDesc = reportDesc.replace("'", "''");

        try {
        	// CheckFile receives the whole request and returns a status string; only '1' leads to
        	// database changes below.
        	String checkFile = util.CheckFile(conn, request, userCode, deptInfo);

            if (checkFile.equals("1")) {
                StringBuffer dataSQL = new StringBuffer();
                dataSQL.setLength(0);
                // checking same report code or name
                if (XMatrix.DBMS_DBKIND == 31 || XMatrix.DBMS_DBKIND == 7) {
                    // Without a language digit, a name clash means the same REPORT_NAME in the
                    // same folder for the same module.
                    if (langidx.equals("x")) {
                        dataSQL.append(" SELECT  REPORT_CODE  AS   CODE ");
                        dataSQL.append("\t\t,REPORT_NAME  AS   NAME ");
                        dataSQL.append("\t\t,FOLDER_CODE  AS  PARENT ");
                        dataSQL.append(" FROM MTX_REPORT ");
                        dataSQL.append(" WHERE FOLDER_CODE =  '" + folderCode + "' ");
                        dataSQL.append("   AND REPORT_NAME =  '" + reportName + "' ");
                        dataSQL.append("   AND MODULE_CODE =  '" + reportType + "' ");
                    } else {
                        // With a language digit, a name matching either REPORT_NAME or the
                        // localized dictionary column counts as taken.
                        dataSQL.append(" SELECT  T1.REPORT_CODE  AS   CODE ");
                        dataSQL.append("\t\t,T1.REPORT_NAME  AS   NAME ");
                        dataSQL.append("\t\t,T1.FOLDER_CODE  AS  PARENT ");
                        dataSQL.append(" FROM MTX_REPORT T1 ");
                        dataSQL.append(" LEFT OUTER JOIN MTX_META_DICTIONARY LANG ON T1.REPORT_CODE = LANG.DICTIONARY_OBJECT_CODE ");
                        dataSQL.append(" WHERE T1.FOLDER_CODE = '" + folderCode + "' ");
                        dataSQL.append("   AND T1.MODULE_CODE = '" + reportType + "' ");
                        dataSQL.append("   AND (T1.REPORT_NAME = '" + reportName + "' OR LANG." + langfldnm + "= '" + reportName + "') ");
                    }
                } else {
                    if (langidx.equals("x")) {
                        dataSQL.append(" SELECT  REPORT_CODE     CODE ");
                        dataSQL.append("\t\t,REPORT_NAME     NAME ");
                        dataSQL.append("\t\t,FOLDER_CODE     PARENT ");
                        dataSQL.append(" FROM MTX_REPORT ");
                        dataSQL.append(" WHERE FOLDER_CODE =  '" + folderCode + "' ");
                        dataSQL.append("   AND REPORT_NAME =  '" + reportName + "' ");
                        dataSQL.append("   AND MODULE_CODE =  '" + reportType + "' ");
                    } else {
                        dataSQL.append(" SELECT  T1.REPORT_CODE     CODE ");
                        dataSQL.append("\t\t,T1.REPORT_NAME     NAME ");
                        dataSQL.append("\t\t,T1.FOLDER_CODE     PARENT ");
                        dataSQL.append(" FROM MTX_REPORT T1 ");
                        dataSQL.append(" LEFT OUTER JOIN MTX_META_DICTIONARY LANG ON T1.REPORT_CODE = LANG.DICTIONARY_OBJECT_CODE ");
                        dataSQL.append(" WHERE T1.FOLDER_CODE =  '" + folderCode + "' ");
                        dataSQL.append("   AND T1.MODULE_CODE =  '" + reportType + "' ");
                        dataSQL.append("   AND (T1.REPORT_NAME = '" + reportName + "' OR LANG." + langfldnm + "= '" + reportName + "') ");
                    }
                }

                // The duplicate check is logged before it runs, so the exact filters can be
                // compared with the outcome that follows.
                LogManager.Debug("iStudio_Shell_updateFile_checkFileExist_sql : " + dataSQL);
                stmt = conn.prepareStatement(dataSQL.toString());
                result = stmt.executeQuery();

                stmt = null;
                String code = "";
                String name = "";
                // Only the first matching row is examined; further matches do not change the
                // outcome.
                if (result.next()) {
                    code = result.getString("CODE");
                    name = result.getString("NAME");
                    LogManager.Debug("iStudio_Shell_updateFile_file_exist_code : " + code);
                    LogManager.Debug("iStudio_Shell_updateFile_file_exist_name : " + name);
                    // Overwrite applies when the match is this same report under the same name,
                    // e.g. saving report R1 again as Q while R1 is already called Q; a match found
                    // only through the dictionary column has a different REPORT_NAME and ends in
                    // 1F.
                    if (code.equals(reportCode) && name.equals(reportName)) {
                        // overwrite
                        dataSQL.setLength(0);
                        // REPORT_NAME, REPORT_DESC, MODIFY_CODE and MODIFY_DATE are rewritten; the
                        // folder and module stay as they are.
                        dataSQL.append(" UPDATE MTX_REPORT SET ");
                        dataSQL.append("  REPORT_NAME\t\t\t= '" + reportName + "' ");
                        dataSQL.append(" ,REPORT_DESC\t\t\t= '" + reportDesc + "' ");
                        dataSQL.append(" ,MODIFY_CODE\t\t\t= '" + userCode + "' ");
                        dataSQL.append(" ,MODIFY_DATE\t\t\t= ? ");
                        dataSQL.append(" WHERE REPORT_CODE\t\t= '" + reportCodeSql + "' ");
                        LogManager.Debug("iStudio_Shell_updateFile_fileExist_overWrite_sql : " + dataSQL);
                        stmt = conn.prepareStatement(dataSQL.toString());
                        stmt.setTimestamp(1, times);
                        stmt.executeUpdate();

                        // Keeps the localized column in step with the new name: the existing
                        // dictionary row is updated, or a new one is inserted.
                        if (!langidx.equals("x")) {// Checking MetaDictionary
                            dataSQL.setLength(0);
                            dataSQL.append(" SELECT DICTIONARY_OBJECT_CODE FROM  MTX_META_DICTIONARY WHERE DICTIONARY_OBJECT_CODE = '" + reportCodeSql + "' ");
                            stmt = conn.prepareStatement(dataSQL.toString());
                            result = stmt.executeQuery();
                            stmt = null;

                            if (result.next()) {
                                String objCode = result.getString("DICTIONARY_OBJECT_CODE");
                                if (objCode.equals(reportCode)) {
                                    dataSQL.setLength(0);
                                    dataSQL.append(" UPDATE MTX_META_DICTIONARY SET " + langfldnm + " = '" + reportName + "' WHERE DICTIONARY_OBJECT_CODE = '" + reportCodeSql + "' ");
                                    stmt = conn.prepareStatement(dataSQL.toString());
                                    stmt.executeUpdate();
                                    LogManager.Debug("iStudio_Shell_updateFile_fileExist__update_MTX_META_DICTIONARY_sql : " + dataSQL);
                                }
                            } else {
                                dataSQL.setLength(0);
                                // A new dictionary row stores OBJECT_CODE MA and the name twice,
                                // as OBJECT_NAME and in the language column.
                                dataSQL.append("INSERT INTO  MTX_META_DICTIONARY (DICTIONARY_OBJECT_CODE, OBJECT_CODE, OBJECT_NAME, "+langfldnm+") VALUES (");
                                dataSQL.append("?, ?, ?, ? )");
                                stmt = conn.prepareStatement(dataSQL.toString());
                                stmt.setString(1, reportCode);
                                stmt.setString(2, "MA");
                                stmt.setString(3, reportName);
                                stmt.setString(4, reportName);
                                stmt.executeUpdate();
                                LogManager.Debug("iStudio_Shell_updateFile_fileExist_insert_MTX_META_DICTIONARY_sql : " + dataSQL);
                            }
                        }
                        // msg 1 reports success to the client as a number, while the refusals
                        // below send the string 1F.
                        out.print("{\"success\" : true, \"msg\" : 1}");
                    } else if (!code.equals(reportCode) && name.equals(reportName)) {// another report with the same name in the folder
                        // Another report in the folder already uses this name for the same module,
                        // so nothing is written.
                        LogManager.Debug("iStudio_Shell_updateFile_samefile_samemodule_sameparent_Exist");
                        out.print("{\"success\" : false, \"msg\" : \"1F\"}");
                    } else {
                        // Reached when the matched row is this report but matched only through the
                        // dictionary column, or when both code and name differ; the client gets
                        // the same 1F refusal.
                        LogManager.Debug("iStudio_Shell_updateFile_samefile_else");
                        out.print("{\"success\" : false, \"msg\" : \"1F\"}");
                    }
                } else {
                    // update_samefilenameNoExist
                    dataSQL.setLength(0);
                    // No clash: the same UPDATE as the overwrite branch runs; if CODE names no
                    // report, no row changes and success is still printed.
                    dataSQL.append(" UPDATE MTX_REPORT SET ");
                    dataSQL.append("  REPORT_NAME\t\t\t= '" + reportName + "' ");
                    dataSQL.append(" ,REPORT_DESC\t\t\t= '" + reportDesc + "' ");
                    dataSQL.append(" ,MODIFY_CODE\t\t\t= '" + userCode + "' ");
                    dataSQL.append(" ,MODIFY_DATE\t\t\t= ? ");
                    dataSQL.append(" WHERE REPORT_CODE\t\t= '" + reportCodeSql + "' ");
                    LogManager.Debug("iStudio_Shell_updateFile_samefilenameNoExist_sql : " + dataSQL);
                    stmt = conn.prepareStatement(dataSQL.toString());
                    stmt.setTimestamp(1, times);
                    stmt.executeUpdate();
                    stmt = null;

                    // Same dictionary upsert as in the overwrite branch, keyed on the report code.
                    if (!langidx.equals("x")) {
                        dataSQL.setLength(0);
                        dataSQL.append(" SELECT DICTIONARY_OBJECT_CODE FROM  MTX_META_DICTIONARY WHERE DICTIONARY_OBJECT_CODE = '" + reportCodeSql + "' ");
                        stmt = conn.prepareStatement(dataSQL.toString());
                        result = stmt.executeQuery();
                        LogManager.Debug("iStudio_Shell_updateFile_samefilenameNoExist_check_MTX_META_DICTIONARY : " + dataSQL);
                        stmt = null;

                        if (result.next()) {
                            String objRCode = result.getString("DICTIONARY_OBJECT_CODE");
                            LogManager.Debug("iStudio_Shell_updateFile_samefilenameNoExist_update_MTX_META_DICTIONARY_objCode : "+objRCode);
                            if (objRCode.equals(reportCode)) {
                                dataSQL.setLength(0);
                                dataSQL.append(" UPDATE MTX_META_DICTIONARY SET " + langfldnm + " = '" + reportName + "' WHERE DICTIONARY_OBJECT_CODE = '"+reportCodeSql+"' ");
                                stmt = conn.prepareStatement(dataSQL.toString());
                                stmt.executeUpdate();
                                LogManager.Debug("iStudio_Shell_updateFile_samefilenameNoExist_update_MTX_META_DICTIONARY : " + dataSQL);
                            }
                        } else {
                            dataSQL.setLength(0);
                            dataSQL.append("INSERT INTO  MTX_META_DICTIONARY (DICTIONARY_OBJECT_CODE, OBJECT_CODE, OBJECT_NAME, "+langfldnm+") VALUES (");
                            dataSQL.append("?, ?, ?, ? )");
                            stmt = conn.prepareStatement(dataSQL.toString());
                            stmt.setString(1, reportCode);
                            stmt.setString(2, "MA");
                            stmt.setString(3, reportName);
                            stmt.setString(4, reportName);
                            stmt.executeUpdate();
                            LogManager.Debug("iStudio_Shell_updateFolder_samefilenameNoExist_insert_MTX_META_DICTIONARY : " + dataSQL);
                        }
                    }
                    // Written only after the report and any dictionary change have executed
                    // without an exception.
                    out.print("{\"success\" : true, \"msg\" : 1}");
                }
            } else if (checkFile.equals("2")) {// no auth
                out.print("{\"success\" : false, \"msg\" : 2}");
            } else if (checkFile.equals("0")) {// not exist
                out.print("{\"success\" : false, \"msg\" : 0}");
            } else {
                // Any other CheckFile result is passed through verbatim as the msg string.
                out.print("{\"success\" : false, \"msg\" : \"" + checkFile + "\"}");
            }
        } catch (Exception e) {
            LogManager.WriteLog("iStudio_Shell_updateFile_ERR : " + e);
            // The exception text is inserted between double quotes as it stands.
            out.print("{\"success\" : false, \"msg\" : \"" + e.toString() + "\"}");
        } finally {
            // Cleanup runs after every branch, including the early refusals, and errors while
            // closing are ignored.
            try{
                if (result != null) result.close();
                if (stmt != null) stmt.close();
                if (!conn.isClosed()) {
                	conn.close();
                } else {
                	if (conn != null) conn.close();
                }
                
                result = null;
                stmt = null;
                conn = null;
            } catch (Exception e) {}
        }
    }


    /**
     * Delegates with x, so only FOLDER_NAME is compared and no dictionary row is written.
     */
    public void updateFolder(String deptInfo) throws Exception {
    	this.updateFolder(deptInfo, "x");
    }

    /**
     * Renames a folder once CheckFolder allows it, refusing a name already used by a sibling under
     * PARENT, and prints a JSON status to out.
     */
    public void updateFolder(String deptInfo, String langidx) throws Exception {
    	
    	// 언어셋팅  
    	if (langidx.length() > 1) {
    		// Same normalization as elsewhere: after these checks langidx is a single digit or x.
    		langidx = "x";
    	}
    	if (!langidx.matches("[-+x]?\\d*\\.?\\d+")) {
    		langidx = "x";
    	}
    	String langfldnm = "COMMENTS"+langidx;
    	
        PreparedStatement stmt = null;
        ResultSet result = null;

        // CODE and NAME default to empty strings below; PARENT is only quote-doubled when present.
        String folderCode = request.getParameter("CODE");
        String folderName = request.getParameter("NAME");
        String parentCode = request.getParameter("PARENT");
        if (parentCode != null) parentCode = parentCode.replace("'", "''");

        Timestamp times = new Timestamp(System.currentTimeMillis());

        if (folderCode == null) folderCode = "";
        if (folderName == null) folderName = "";
        folderCode = folderCode.replace("'", "''");
        folderName = folderName.replace("'", "''");

        try {
            // CheckFolder gets the quote-doubled code and returns '1', '2', '0' or another status
            // string.
            String checkFolder = util.CheckFolder(conn, folderCode, userCode, deptInfo);

            if (checkFolder.equals("1")) {
                StringBuffer dataSQL = new StringBuffer();
                dataSQL.setLength(0);

                if (XMatrix.DBMS_DBKIND == 31 || XMatrix.DBMS_DBKIND == 7) {
                    // Siblings are found by PARENT_FOLDER_CODE, so the check only covers folders
                    // with the same parent as given in PARENT.
                    if (langidx.equals("x")) {
                        dataSQL.append(" SELECT  FOLDER_CODE      AS      CODE ");
                        dataSQL.append("\t\t,FOLDER_NAME      AS     NAME ");
                        dataSQL.append("\t\t,PARENT_FOLDER_CODE  AS  PARENT ");
                        dataSQL.append(" FROM MTX_FOLDER ");
                        dataSQL.append(" WHERE PARENT_FOLDER_CODE =  '" + parentCode + "' ");
                        dataSQL.append("   AND FOLDER_NAME =  '" + folderName + "' ");
                    } else {
                        // With a language digit, a sibling whose localized column equals the name
                        // also counts as a clash.
                        dataSQL.append(" SELECT  T1.FOLDER_CODE      \tAS  CODE ");
                        dataSQL.append("\t\t,T1.FOLDER_NAME      \tAS  NAME ");
                        dataSQL.append("\t\t,T1.PARENT_FOLDER_CODE  AS  PARENT ");
                        dataSQL.append(" FROM MTX_FOLDER T1 ");
                        dataSQL.append("LEFT OUTER JOIN MTX_META_DICTIONARY LANG ON T1.FOLDER_CODE = LANG.DICTIONARY_OBJECT_CODE");
                        dataSQL.append(" WHERE PARENT_FOLDER_CODE =  '" + parentCode + "' ");
                        dataSQL.append("   AND (T1.FOLDER_NAME =  '" + folderName + "' OR LANG." + langfldnm + "= '" + folderName + "') ");
                    }
                } else {
                    if (langidx.equals("x")) {
                        dataSQL.append(" SELECT  FOLDER_CODE            CODE ");
                        dataSQL.append("\t\t,FOLDER_NAME            NAME ");
                        dataSQL.append("\t\t,PARENT_FOLDER_CODE     PARENT ");
                        dataSQL.append(" FROM MTX_FOLDER ");
                        dataSQL.append(" WHERE PARENT_FOLDER_CODE =  '" + parentCode + "' ");
                        dataSQL.append("   AND FOLDER_NAME =  '" + folderName + "' ");
                    } else {
                        dataSQL.append(" SELECT  T1.FOLDER_CODE            CODE ");
                        dataSQL.append("\t\t,T1.FOLDER_NAME            NAME ");
                        dataSQL.append("\t\t,T1.PARENT_FOLDER_CODE     PARENT ");
                        dataSQL.append(" FROM MTX_FOLDER  T1 ");
                        dataSQL.append("LEFT OUTER JOIN MTX_META_DICTIONARY LANG ON T1.FOLDER_CODE = LANG.DICTIONARY_OBJECT_CODE");
                        dataSQL.append(" WHERE PARENT_FOLDER_CODE =  '" + parentCode + "' ");
                        dataSQL.append("   AND (T1.FOLDER_NAME =  '" + folderName + "' OR LANG." + langfldnm + "= '" + folderName + "') ");
                    }
                }

                LogManager.Debug("iStudio_Shell_updateFolder_checkFolderExist_sql : " + dataSQL);
                stmt = conn.prepareStatement(dataSQL.toString());
                // The statement reference is dropped after the query while the result set is still
                // read below.
                result = stmt.executeQuery();
                stmt = null;

                String code = "";
                String name = "";
                // Only the first matching sibling is examined.
                if (result.next()) {
                    code = result.getString("CODE");
                    name = result.getString("NAME");
                    // Overwrite applies when the match is this very folder under the same name,
                    // e.g. renaming F1 to Docs while F1 is already called Docs.
                    if (code.equals(folderCode) && name.equals(folderName)) {
                        // overwrite
                        dataSQL.setLength(0);
                        // Only FOLDER_NAME and MODIFY_DATE change; the folder keeps its parent,
                        // depth and sequence.
                        dataSQL.append(" UPDATE MTX_FOLDER SET ");
                        dataSQL.append("  FOLDER_NAME\t\t = '" + folderName + "' ");
                        dataSQL.append(" ,MODIFY_DATE\t = ? ");
                        dataSQL.append(" WHERE FOLDER_CODE   = '" + folderCode + "' ");
                        LogManager.Debug("iStudio_Shell_updateFolder_folderExist_overWrite_sql : " + dataSQL);
                        stmt = conn.prepareStatement(dataSQL.toString());
                        stmt.setTimestamp(1, times);
                        stmt.executeUpdate();

                        // Localized name upsert, keyed on the folder code.
                        if (!langidx.equals("x")) {
                            dataSQL.setLength(0);
                            dataSQL.append(" SELECT DICTIONARY_OBJECT_CODE FROM  MTX_META_DICTIONARY WHERE DICTIONARY_OBJECT_CODE = '" + folderCode + "' ");
                            stmt = conn.prepareStatement(dataSQL.toString());
                            result = stmt.executeQuery();
                            LogManager.Debug("iStudio_Shell_updateFolder_folderExist_check_MTX_META_DICTIONARY_sql : " + dataSQL);
                            stmt = null;
                            if (result.next()) {
                                String objCode = result.getString("DICTIONARY_OBJECT_CODE");
                                if (objCode.equals(folderCode)) {
                                    dataSQL.setLength(0);
                                    dataSQL.append(" UPDATE MTX_META_DICTIONARY SET " + langfldnm + " = '" + folderName + "' WHERE DICTIONARY_OBJECT_CODE = '" + folderCode + "' ");
                                    stmt = conn.prepareStatement(dataSQL.toString());
                                    stmt.executeUpdate();
                                    LogManager.Debug("iStudio_Shell_updateFolder_folderExist__update_MTX_META_DICTIONARY_sql : " + dataSQL);
                                }
                            } else {
                                // A new dictionary row for a folder stores OBJECT_CODE F0, where
                                // reports use MA.
                                dataSQL.setLength(0);
                                dataSQL.append("INSERT INTO  MTX_META_DICTIONARY (DICTIONARY_OBJECT_CODE, OBJECT_CODE, OBJECT_NAME, "+langfldnm+") VALUES (");
                                dataSQL.append("?, ?, ?, ? )");
                                stmt = conn.prepareStatement(dataSQL.toString());
                                stmt.setString(1, folderCode);
                                stmt.setString(2, "F0");
                                stmt.setString(3, folderName);
                                stmt.setString(4, folderName);
                                stmt.executeUpdate();
                                LogManager.Debug("iStudio_Shell_updateFolder_folderExist_insert_MTX_META_DICTIONARY_sql : " + dataSQL);
                            }
                        }
                        // msg 1 reports success as a number, whereas the refusals below send the
                        // string 1F.
                        out.print("{\"success\" : true, \"msg\" : 1}");
                    } else if (!code.equals(folderCode) && name.equals(folderName)) {
                        // A different folder under the same parent already has the name, so
                        // nothing is written.
                        LogManager.Debug("iStudio_Shell_updateFolder_folderExist_samenamefolder_sameparent_err code : 1F ");
                        out.print("{\"success\" : false, \"msg\" : \"1F\"}");
                    } else {
                        // Reached when the matched row is this folder but found only through the
                        // dictionary column, or when code and name both differ.
                        LogManager.Debug("iStudio_Shell_updateFolder_folderExist_samenamefolder_sameparent_else_err code : 1F ");
                        out.print("{\"success\" : false, \"msg\" : \"1F\"}");
                    }
                } else {
                    // update_samefoldernameNoExist
                    dataSQL.setLength(0);
                    // No clash: same UPDATE as the overwrite branch; a CODE that names no folder
                    // changes no row and success is still printed.
                    dataSQL.append(" UPDATE MTX_FOLDER SET ");
                    dataSQL.append("  FOLDER_NAME\t\t = '" + folderName + "' ");
                    dataSQL.append(" ,MODIFY_DATE\t = ? ");
                    dataSQL.append(" WHERE FOLDER_CODE   = '" + folderCode + "' ");
                    LogManager.Debug("iStudio_Shell_updateFolder_folderNoExist_sql : " + dataSQL);
                    stmt = conn.prepareStatement(dataSQL.toString());
                    stmt.setTimestamp(1, times);
                    stmt.executeUpdate();
                    stmt = null;

                    // Same dictionary upsert as above for the no-clash path.
                    if (!langidx.equals("x")) {
                        dataSQL.setLength(0);
                        dataSQL.append(" SELECT DICTIONARY_OBJECT_CODE FROM  MTX_META_DICTIONARY WHERE DICTIONARY_OBJECT_CODE = '" + folderCode + "' ");
                        stmt = conn.prepareStatement(dataSQL.toString());
                        result = stmt.executeQuery();
                        LogManager.Debug("iStudio_Shell_updateFolder_folderNoExist_check_MTX_META_DICTIONARY : " + dataSQL);
                        stmt = null;

                        if (result.next()) {
                            String objCode = result.getString("DICTIONARY_OBJECT_CODE");
                            LogManager.Debug("iStudio_Shell_updateFolder_folderNoExist_update_MTX_META_DICTIONARY_objCode : " + objCode);
                            if (objCode.equals(folderCode)) {
                                dataSQL.setLength(0);
                                dataSQL.append(" UPDATE MTX_META_DICTIONARY SET " + langfldnm + " = '" + folderName + "' WHERE DICTIONARY_OBJECT_CODE = '" + folderCode + "' ");
                                stmt = conn.prepareStatement(dataSQL.toString());
                                stmt.executeUpdate();
                                LogManager.Debug("iStudio_Shell_updateFolder_folderNoExist_update_MTX_META_DICTIONARY : " + dataSQL);
                            }
                        } else {
                            dataSQL.setLength(0);
                            dataSQL.append("INSERT INTO  MTX_META_DICTIONARY (DICTIONARY_OBJECT_CODE, OBJECT_CODE, OBJECT_NAME, "+langfldnm+") VALUES (");
                            dataSQL.append("?, ?, ?, ? )");
                            stmt = conn.prepareStatement(dataSQL.toString());
                            stmt.setString(1, folderCode);
                            stmt.setString(2, "F0");
                            stmt.setString(3, folderName);
                            stmt.setString(4, folderName);
                            stmt.executeUpdate();
                            LogManager.Debug("iStudio_Shell_updateFolder_folderNoExist_insert_MTX_META_DICTIONARY : " + dataSQL);
                        }
                    }
                    // Printed after both the folder update and any dictionary change have run.
                    out.print("{\"success\" : true, \"msg\" : 1}");
                }
            } else if (checkFolder.equals("2")) {// no auth
                // msg 2 is the no-authority result of CheckFolder, sent as a number.
                out.print("{\"success\" : false, \"msg\" : 2}");
            } else if (checkFolder.equals("0")) {// not exist
                out.print("{\"success\" : false, \"msg\" : 0}");
            } else {
                // Other CheckFolder results are placed between single quotes in the message.
                out.print("{\"success\" : false, \"msg\" : '" + checkFolder + "'}");
            }
        } catch (Exception e) {
            LogManager.WriteLog("iStudio_Shell_updateFolder_ERR : " + e);
            // Double quotes in the message become single quotes so the text fits inside the quotes
            // printed below.
            String error = String.valueOf(e.getMessage()).replace("\"", "'").replaceAll("\"", "'");
            out.print("{\"success\" : false, \"msg\" : '" + error + "'}");
        } finally {
            try{
                if (result != null) result.close();
                if (stmt != null) stmt.close();
                if (!conn.isClosed()) {
                	conn.close();
                } else {
                	if (conn != null) conn.close();
                }
                
                result = null;
                stmt = null;
                conn = null;
            } catch (Exception e) {}
        }
    }

    /**
     * Deletes a report row and its grants when CheckFile returns '1', and prints plain text rather
     * than JSON: DEL, 2, 0, the raw check result, or an error message.
     */
    public void deleteFile(String deptInfo) throws Exception {
        PreparedStatement stmt = null;
        String reportCode = request.getParameter("CODE");
        // Quote doubling is skipped when CODE is absent.
        if (reportCode != null) reportCode = reportCode.replace("'", "''");
        try {
            // The authority and existence decision is made by CheckFile from the request, before
            // anything is deleted.
            String checkFile = util.CheckFile(conn, request, userCode, deptInfo);
            // Discards anything already buffered so the response holds only the status written
            // below.
            out.clear();
            if (checkFile.equals("1")) {
                StringBuffer sql = new StringBuffer();
                sql.setLength(0);
                // The report row goes first, then its grants; no commit or rollback is issued
                // here, so both follow the connection's own transaction settings.
                sql.append(" DELETE FROM MTX_REPORT WHERE REPORT_CODE = '" + reportCode + "' ");
                stmt = conn.prepareStatement(sql.toString());
                stmt.executeUpdate();

                sql.setLength(0);
                // Grants are removed by object code, so rows of every subject on this report go.
                sql.append(" DELETE FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE= '" + reportCode + "' ");
                stmt = conn.prepareStatement(sql.toString());
                stmt.executeUpdate();

                out.clear();
                out.print("DEL");
            } else if (checkFile.equals("2")) {// no auth
                out.clear();
                // println adds a line terminator after 2, while DEL and the raw result are printed
                // without one.
                out.println(2);
            } else if (checkFile.equals("0")) {// not exist
                out.clear();
                out.println(0);
            } else {
            	out.clear();
            	out.print(checkFile);
            }
        } catch (Exception e) {
            LogManager.WriteLog("iStudio_Shell_deleteFile_ERR : " + e);
            out.clear();
            // Single quotes in the message become double quotes and newlines are removed, keeping
            // the reply on one line.
            out.print(String.valueOf(e.getMessage()).replace("'", "\"").replaceAll("\\n", ""));
        } finally {
            // No result set is used here, so only the statement and connection are closed.
            try{
                if (stmt != null) stmt.close();
                if (!conn.isClosed()) {
                	conn.close();
                } else {
                	if (conn != null) conn.close();
                }
                
                stmt = null;
                conn = null;
            } catch (Exception e) {}
        }
    }

    /**
     * Deletes a folder and its grants when CheckFolder returns '1' and the folder has no
     * subfolders or reports; otherwise prints SUB_EXIST, NOAUTH, NOTEXIST, the raw check result or
     * an error message.
     */
    public void deleteFolder(String deptInfo) throws Exception {
        PreparedStatement stmt = null;
        ResultSet result = null;

        String folderCode = request.getParameter("CODE");
        // The quote-doubled code is used both for CheckFolder and for every statement below.
        if (folderCode != null) folderCode = folderCode.replace("'", "''");
        try {
        	String checkFolder = util.CheckFolder(conn, folderCode, userCode, deptInfo);
            out.clear();
            if (checkFolder.equals("1")) {
                // Writes 1 first; the SUB_EXIST and DEL branches clear the buffer before writing
                // their own text.
                out.print(checkFolder);
                // SUB CHECK
                StringBuffer sql = new StringBuffer();
                sql.setLength(0);
                // Here kinds 14 and 15 get the unquoted TYPE alias and every other kind the quoted
                // one, unlike the list queries, where only kinds 31 and 7 quote it.
                if (XMatrix.DBMS_DBKIND == 14 || XMatrix.DBMS_DBKIND == 15) {
                    sql.append(" SELECT AUTH_OBJECTS.TYPE AS TYPE, AUTH_OBJECTS.CODE AS CODE, AUTH_OBJECTS.NAME AS NAME, AUTH_OBJECTS.PARENT AS PARENT ");
                    sql.append(" FROM( ");
                    sql.append("       SELECT  'F'                AS   \tTYPE ");
                    sql.append("\t\t\t   ,FOLDER_CODE       AS    CODE ");
                    sql.append("\t\t\t   ,FOLDER_NAME       AS    NAME ");
                    sql.append("\t\t\t   ,PARENT_FOLDER_CODE AS   PARENT ");
                    sql.append("       FROM MTX_FOLDER ");
                    // Children are both subfolders (TYPE F) and reports (TYPE set to their module
                    // code) directly inside the folder; grants are not consulted, so a child the
                    // user cannot see still blocks deletion.
                    sql.append("       WHERE PARENT_FOLDER_CODE =  '" + folderCode + "' ");
                    sql.append("       UNION ALL ");
                    sql.append("       SELECT   MODULE_CODE      AS    \tTYPE ");
                    sql.append("\t\t\t   ,REPORT_CODE      AS     CODE ");
                    sql.append("\t\t\t   ,REPORT_NAME      AS     NAME ");
                    sql.append("\t\t\t   ,FOLDER_CODE\t\t AS\t   \tPARENT ");
                    sql.append("       FROM MTX_REPORT ");
                    sql.append("       WHERE FOLDER_CODE =  '" + folderCode + "' ");
                    sql.append(" ) AUTH_OBJECTS");
                } else {
                    sql.append(" SELECT AUTH_OBJECTS.\"TYPE\" AS \"TYPE\", AUTH_OBJECTS.CODE AS CODE, AUTH_OBJECTS.NAME AS NAME, AUTH_OBJECTS.PARENT AS PARENT ");
                    sql.append(" FROM( ");
                    sql.append("       SELECT  'F'                AS   \"TYPE\" ");
                    sql.append("\t\t\t   ,FOLDER_CODE       AS     CODE ");
                    sql.append("\t\t\t   ,FOLDER_NAME       AS     NAME ");
                    sql.append("\t\t\t   ,PARENT_FOLDER_CODE AS    PARENT ");
                    sql.append("       FROM MTX_FOLDER ");
                    sql.append("       WHERE PARENT_FOLDER_CODE =  '" + folderCode + "' ");
                    sql.append("       UNION ALL ");
                    sql.append("       SELECT   MODULE_CODE      AS    \"TYPE\" ");
                    sql.append("\t\t\t   ,REPORT_CODE      AS      CODE ");
                    sql.append("\t\t\t   ,REPORT_NAME      AS      NAME ");
                    sql.append("\t\t\t   ,FOLDER_CODE\t\t AS\t   PARENT ");
                    sql.append("       FROM MTX_REPORT ");
                    sql.append("       WHERE FOLDER_CODE =  '" + folderCode + "' ");
                    sql.append(" ) AUTH_OBJECTS");
                }

                LogManager.Debug("iStudio_Shell_deleteFolder_FolderExist_SubFolderExist_sql : " + sql.toString());

                stmt = conn.prepareStatement(sql.toString());
                result = stmt.executeQuery();

                // Dropping the reference does not close the statement; the result set read next
                // still belongs to it.
                stmt = null;
                // One child row is enough to refuse; the CODE length test keeps a row with an
                // empty code from counting.
                if (result.next()) {
                    if (result.getString("CODE").length() > 0) {
                        // folder exist sub_folder cannot delete
                        LogManager.Debug("iStudio_Shell_deleteFolder_subFolderExist_cannot delete folder");
                        out.clear();
                        out.print("SUB_EXIST");
                    }
                } else {
                    StringBuffer datasql = new StringBuffer();
                    datasql.setLength(0);
                    // The folder row is removed before its grants, both on the same connection
                    // without an explicit commit.
                    datasql.append(" DELETE FROM MTX_FOLDER WHERE FOLDER_CODE = '" + folderCode + "' ");
                    stmt = conn.prepareStatement(datasql.toString());
                    stmt.executeUpdate();
                    LogManager.Debug("iStudio_Shell_deleteFolder_delete folder success");

                    sql.setLength(0);
                    // Grants are deleted by object code, so rows of every subject on this folder
                    // go.
                    sql.append(" DELETE FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE= '" + folderCode + "' ");
                    stmt = conn.prepareStatement(sql.toString());
                    stmt.executeUpdate();
                    LogManager.Debug("iStudio_Shell_deleteFolder_delete auth success");

                    out.clear();
                    out.print("DEL");
                }
            } else if (checkFolder.equals("2")) {// no auth
                LogManager.Debug("iStudio_Shell_deleteFolder_folder exist_have not auth");
                out.clear();
                // NOAUTH and NOTEXIST are the text forms of the check results 2 and 0.
                out.print("NOAUTH");
            } else if (checkFolder.equals("0")) {// not exist
                LogManager.Debug("iStudio_Shell_deleteFolder_folder not exist");
                out.clear();
                out.print("NOTEXIST");
            } else {
                LogManager.Debug("iStudio_Shell_deleteFolder_else_err_checkFolder : " + checkFolder);
                out.clear();
                out.print(checkFolder);
            }
        } catch (Exception e) {
            LogManager.WriteLog("iStudio_Shell_deleteFolder_ERR : " + e);
            out.clear();
            // Same message cleanup as deleteFile: single quotes swapped, newlines dropped.
            out.print(String.valueOf(e.getMessage()).replace("'", "\"").replaceAll("\\n", ""));
        } finally {
            try{
                if (result != null) result.close();
                if (stmt != null) stmt.close();
                if (!conn.isClosed()) {
                	conn.close();
                } else {
                	if (conn != null) conn.close();
                }
                
                result = null;
                stmt = null;
                conn = null;
            } catch (Exception e) {}
        }
    }

    // 폴더 생성
    public void newFolder() throws Exception {
    	// Delegates with x, so no dictionary row is written for the new folder.
    	this.newFolder("x");
    }

    /**
     * Creates folder CODE named NAME under PARENT and grants the user the AUTH level on it,
     * printing a JSON status: msg 0 for an empty CODE, 1 for a name already used under the parent,
     * 2 for success.
     */
    public void newFolder(String langIdx) throws Exception {

        PreparedStatement stmt = null;
        ResultSet result = null;

        // One timestamp is shared by every row this call inserts, including the personal root when
        // it is created.
        Timestamp times = new Timestamp(System.currentTimeMillis());

        // Same normalization as the other methods: after these checks langIdx is a single digit or
        // x.
        if (langIdx.length() > 1) {
        	langIdx = "x";
        }
    	if (!langIdx.matches("[-+x]?\\d*\\.?\\d+")) {
    		langIdx = "x";
    	}
    	
    	String langfldnm = "COMMENTS"+langIdx;
    	
        // AUTH must be an integer string; parseInt throws before the try block otherwise,
        // including when AUTH is absent, so no JSON status is printed.
        String auth = request.getParameter("AUTH");
        Integer authInt = Integer.parseInt(auth);

        String parentCode = request.getParameter("PARENT");
        if (parentCode == null) parentCode = "";
        // Quote doubling runs before the [MYDOCUMENT] mapping, so the mapped code carries userCode
        // as given.
        parentCode = parentCode.replace("'", "''");
        if (parentCode.equals("[MYDOCUMENT]")) {
        	parentCode = "MYDOCUMENT." + userCode;
        }

        String nfolderName = request.getParameter("NAME") == null ? "" : request.getParameter("NAME");
        nfolderName = nfolderName.replace("'", "''");
        // The new code is kept raw: it is quote-doubled only where pasted into SQL text and passed
        // unchanged to prepared parameters.
        String nfolderCode = request.getParameter("CODE") == null ? "" : request.getParameter("CODE");

        try {
            // returns through the finally, which closes the connection as on every other path
            if (nfolderCode.isEmpty()) {
                // msg 0 for an empty CODE; nothing is queried or written.
                out.print("{\"success\" : false, \"msg\" : 0}");
                return;
            }

            StringBuffer dataSQL = new StringBuffer();
            dataSQL.setLength(0);
            // MYDOCUMENT."USERCD" FOLDER 없을 경우 생성
            if (parentCode.indexOf("MYDOCUMENT") > -1) {
                // Same personal-root bootstrap as in getFileTree, except that the grant level
                // comes from AUTH instead of 7.
                dataSQL.append(" SELECT * ");
                dataSQL.append(" FROM MTX_FOLDER ");
                dataSQL.append(" WHERE FOLDER_CODE =  '" + parentCode + "' ");
                LogManager.Debug("iStudio_Shell_newFolder_checking_exist_parent : " + dataSQL);
                stmt = conn.prepareStatement(dataSQL.toString());

                result = stmt.executeQuery();

                if (result.next()) {
                    String code = result.getString("FOLDER_CODE");
                    LogManager.Debug("iStudio_Shell_newFolder_checking_exist_parent_code : " + code);
                } else {
                    LogManager.Debug("iStudio_Shell_newFolder_checking_not_exist_parent_code : " + parentCode);
                    stmt = null;
                    // The personal root is named after userCode and placed at depth 1 under
                    // MYDOCUMENT with sequence 0.
                    String parentMyDocsFolderName = "My Documnet (" + userCode + ")";
                    dataSQL.setLength(0);
                    dataSQL.append(" INSERT INTO MTX_FOLDER ( FOLDER_CODE, FOLDER_NAME, FOLDER_DEPTH, PARENT_FOLDER_CODE, FOLDER_SEQ, OWNER_CODE, CREATE_DATE, MODIFY_DATE ) VALUES ( ");
                    dataSQL.append("?, ?, ?, ?, ?, ?, ?, ? )");
                    stmt = conn.prepareStatement(dataSQL.toString());

                    stmt.setString(1, parentCode);
                    stmt.setString(2, parentMyDocsFolderName);
                    stmt.setInt(3, 1);
                    stmt.setString(4, "MYDOCUMENT");
                    stmt.setInt(5, 0);
                    stmt.setString(6, "matrixadm");
                    stmt.setTimestamp(7, times);
                    stmt.setTimestamp(8, times);
                    stmt.executeUpdate();
                    stmt = null;

                    // 부모 권한 삭제
                    dataSQL.setLength(0);
                    // Clears earlier grants on the personal root code so only the grant inserted
                    // next remains.
                    dataSQL.append(" DELETE FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE= '" + parentCode + "' ");
                    LogManager.Debug("iStudio_Shell_newFolder_checking_not_exist_created_del_auth : " + dataSQL);
                    stmt = conn.prepareStatement(dataSQL.toString());
                    stmt.executeUpdate();

                    // AUTH insert
                    dataSQL.setLength(0);
                    dataSQL.append("INSERT INTO  MTX_AUTHORITY (AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO, CREATE_DATE, MODIFY_DATE) VALUES (");
                    dataSQL.append("?, ?, ?, ?, ?, ?, ? )");
                    LogManager.Debug("iStudio_Shell_newFolder_create_auth: " + dataSQL);
                    stmt = conn.prepareStatement(dataSQL.toString());

                    stmt.setString(1, userCode);
                    stmt.setString(2, parentCode);
                    stmt.setString(3, "U0");
                    stmt.setString(4, "F0");
                    // The personal root receives the same level the new folder will get, taken
                    // from AUTH.
                    stmt.setInt(5, authInt);
                    stmt.setTimestamp(6, times);
                    stmt.setTimestamp(7, times);
                    stmt.executeUpdate();
                }
                stmt = null;
            }

            // CHECK SAME NAME
            dataSQL.setLength(0);
            // Name check among siblings under parentCode; it runs whether or not the personal root
            // was just created.
            if (langIdx.equals("x")) {
                dataSQL.append(" SELECT  FOLDER_CODE    AS        CODE ");
                dataSQL.append("\t\t,FOLDER_NAME     AS       NAME ");
                dataSQL.append("\t\t,PARENT_FOLDER_CODE  AS   PARENT ");
                dataSQL.append(" FROM MTX_FOLDER ");
                dataSQL.append(" WHERE PARENT_FOLDER_CODE =  '" + parentCode + "' ");
                dataSQL.append("   AND FOLDER_NAME =  '" + nfolderName + "' ");
            } else {
                // With a language digit, a sibling whose localized column equals the name also
                // counts as taken.
                dataSQL.append(" SELECT  T1.FOLDER_CODE    \t\tAS   CODE ");
                dataSQL.append("\t\t,T1.FOLDER_NAME     \tAS   NAME ");
                dataSQL.append("\t\t,T1.PARENT_FOLDER_CODE  AS   PARENT ");
                dataSQL.append(" FROM MTX_FOLDER T1");
                dataSQL.append(" LEFT OUTER JOIN MTX_META_DICTIONARY LANG ON T1.FOLDER_CODE = LANG.DICTIONARY_OBJECT_CODE ");
                dataSQL.append(" WHERE T1.PARENT_FOLDER_CODE =  '" + parentCode + "' ");
                dataSQL.append("   AND ( T1.FOLDER_NAME =  '" + nfolderName + "' ");
                dataSQL.append("   \t OR  LANG." + langfldnm + " =  '" + nfolderName + "' ) ");
            }

            LogManager.Debug("iStudio_Shell_newFolder_folderSameNameChecking : " + dataSQL);
            stmt = conn.prepareStatement(dataSQL.toString());
            result = stmt.executeQuery();

            stmt = null;
            // Any row with a non-empty code refuses with msg 1, and nothing is inserted.
            if (result.next()) {
                if (result.getString("CODE").length() > 0) {
                    out.print("{\"success\" : false, \"msg\" : 1}");
                }
            } else {
                // insert folder
                dataSQL.setLength(0);
                // INSERT ... SELECT reads the parent row: depth becomes parent depth + 1 and
                // PARENT_FOLDER_CODE the parent's own code; if no folder has code parentCode, no
                // row is inserted.
                dataSQL.append(" INSERT INTO MTX_FOLDER ( FOLDER_CODE, FOLDER_NAME, FOLDER_DEPTH, PARENT_FOLDER_CODE, FOLDER_SEQ, OWNER_CODE, CREATE_DATE, MODIFY_DATE ) ");
                dataSQL.append(" SELECT   '" + nfolderCode.replace("'", "''") + "' ");
                dataSQL.append("\t\t, '" + nfolderName + "' ");
                dataSQL.append("\t\t, FOLDER_DEPTH + 1 ");
                dataSQL.append("\t\t, FOLDER_CODE ");
                // Next sequence among siblings: e.g. existing FOLDER_SEQ 1, 2 and 5 give 6; with
                // no siblings COALESCE turns the null MAX into 0 and the first child gets 1.
                dataSQL.append("\t\t, (SELECT COALESCE(MAX(FOLDER_SEQ), 0) + 1 FROM MTX_FOLDER WHERE PARENT_FOLDER_CODE = '" + parentCode + "') ");
                // The creating user becomes OWNER_CODE of the new folder.
                dataSQL.append("\t\t, '" + userCode + "' ");
                dataSQL.append("\t\t, ? ");
                dataSQL.append("\t\t, ? ");
                dataSQL.append(" FROM MTX_FOLDER ");
                dataSQL.append(" WHERE FOLDER_CODE = '" + parentCode + "' ");

                LogManager.Debug("iStudio_Shell_newFolder_create: " + dataSQL);
                stmt = conn.prepareStatement(dataSQL.toString());
                stmt.setTimestamp(1, times);
                stmt.setTimestamp(2, times);
                stmt.executeUpdate();

                stmt = null;
                // 기존 권한 삭제
                dataSQL.setLength(0);
                // Removes grants already stored under the new code so only the single row inserted
                // next remains.
                dataSQL.append(" DELETE FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE= ? ");
                stmt = conn.prepareStatement(dataSQL.toString());
                stmt.setString(1, nfolderCode);
                stmt.executeUpdate();

                // AUTH insert
                dataSQL.setLength(0);
                dataSQL.append("INSERT INTO  MTX_AUTHORITY (AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO, CREATE_DATE, MODIFY_DATE) VALUES (");
                dataSQL.append("?, ?, ?, ?, ?, ?, ? )");
                LogManager.Debug("iStudio_Shell_newFolder_create_auto: " + dataSQL);
                stmt = conn.prepareStatement(dataSQL.toString());

                stmt.setString(1, userCode);
                stmt.setString(2, nfolderCode);
                stmt.setString(3, "U0");
                stmt.setString(4, "F0");
                // Stores the AUTH value as the user's direct grant, with SUBJECT_CODE U0 and
                // OBJECT_CODE F0.
                stmt.setInt(5, authInt);
                stmt.setTimestamp(6, times);
                stmt.setTimestamp(7, times);
                stmt.executeUpdate();

                stmt = null;
                dataSQL.setLength(0);

                // MTX_META_DICTIONARY update
                if (!langIdx.equals("x")) {
                    LogManager.Debug("iStudio_Shell_newFolder_langIdx : " + langIdx);
                    // Localized name upsert as in updateFolder, but with the folder code bound as
                    // a prepared parameter.
                    dataSQL.append("SELECT DICTIONARY_OBJECT_CODE FROM  MTX_META_DICTIONARY WHERE DICTIONARY_OBJECT_CODE = ?");
                    stmt = conn.prepareStatement(dataSQL.toString());
                    stmt.setString(1, nfolderCode);
                    result = stmt.executeQuery();
                    stmt = null;

                    if (result.next()) {
                        String code = result.getString("DICTIONARY_OBJECT_CODE");
                        if (code.equals(nfolderCode)) {
                            dataSQL.setLength(0);
                            dataSQL.append(" UPDATE MTX_META_DICTIONARY SET " + langfldnm + " = '" + nfolderName + "' WHERE DICTIONARY_OBJECT_CODE = ?");
                            stmt = conn.prepareStatement(dataSQL.toString());
                            stmt.setString(1, nfolderCode);
                            stmt.executeUpdate();
                            LogManager.Debug("iStudio_Shell_newFolder_update_MTX_META_DICTIONARY : " + dataSQL.toString());
                        }
                    } else {
                        dataSQL.setLength(0);
                        dataSQL.append("INSERT INTO  MTX_META_DICTIONARY (DICTIONARY_OBJECT_CODE, OBJECT_CODE, OBJECT_NAME, "+langfldnm+") VALUES (");
                        dataSQL.append("?, ?, ?, ? )");
                        stmt = conn.prepareStatement(dataSQL.toString());
                        stmt.setString(1, nfolderCode);
                        // F0 is the dictionary OBJECT_CODE used for folders, matching
                        // updateFolder.
                        stmt.setString(2, "F0");
                        stmt.setString(3, nfolderName);
                        stmt.setString(4, nfolderName);
                        stmt.executeUpdate();
                        LogManager.Debug("iStudio_Shell_newFolder_insert_MTX_META_DICTIONARY : " + dataSQL.toString());
                    }
                }

                // msg 2 means created here, whereas in updateFile and updateFolder msg 2 reports a
                // no-authority result.
                out.print("{\"success\" : true, \"msg\" : 2}");
            }
        } catch (Exception e) {
            LogManager.WriteLog("iStudio_Shell_newFolder_ERR : " + e);
            // The exception's toString is placed between double quotes as the message.
            out.print("{\"success\" : false, \"msg\" : \"" + e + "\"}");
        } finally {
            // Unlike the other methods, the result set local is not set to null here; it is still
            // closed above.
            try{
                if (result != null) result.close();
                if (stmt != null) stmt.close();
                if (!conn.isClosed()) {
                	conn.close();
                } else {
                	if (conn != null) conn.close();
                }
                
                stmt = null;
                conn = null;
            } catch (Exception e) {}
        }
    }

    /**
     * Returns the reports that match a folder and file name for the given modules and that the
     * user holds any grant on, as ITEMS, TOTAL and success; for SAVE it first returns an empty
     * result when the name is free in the folder.
     */
    @SuppressWarnings("unchecked")
    public JSONObject checkDuplicationFile(String deptInfo) throws Exception {

        PreparedStatement stmt = null;
        ResultSet result = null;

        // dialogType must be present: a null value makes equals throw inside the try, and the
        // method then returns null.
        String dialogType = request.getParameter("dialogType");
        String folderCode = request.getParameter("foldercode");
        if (folderCode == null) folderCode = "";
        folderCode = folderCode.replace("'", "''");

        // Prefixing with an empty string turns an absent FileName into the text null, which is
        // then searched for as a report name.
        String repName = URLDecoder.decode("" + request.getParameter("FileName"), "utf-8");
        repName = repName.replace("'", "''");

        // MODULE CHECK
        String module = request.getParameter("module") == null ? "" : request.getParameter("module");
        // Same IN-list building as getFileTree; e.g. RP,ST becomes 'RP','ST', and an empty module
        // gives ''.
        String[] modules = module.split(",");
        module = "";
        for (int i = 0; i < modules.length; i++){
        	module += "'" + modules[i].replace("'", "''") + "',";
        }
        if (module.length() > 1) {
        	module = module.substring(0, module.length()-1);
        }
        
        try {
            int cnt = 0;
            StringBuffer sql = new StringBuffer();
            sql.setLength(0);
            // The SAVE pre-check counts rows by folder and name only, ignoring module and grants;
            // a zero count returns ITEMS as an empty string with TOTAL 0 and success true.
            if (dialogType.equals("SAVE")) {
                sql.append(" SELECT * FROM MTX_REPORT ");
                sql.append(" WHERE FOLDER_CODE = '" + folderCode + "' ");
                sql.append(" AND REPORT_NAME = '" + repName + "' ");
                stmt = conn.prepareStatement(sql.toString());
                result = stmt.executeQuery();

                // Rows are counted by stepping through them; only whether the count is zero
                // matters.
                while (result.next()) {
                    cnt += 1;
                }
                if (cnt == 0) {
                    JSONObject parent = new JSONObject();
                    parent.put("ITEMS", "");
                    parent.put("TOTAL", cnt);
                    parent.put("success", true);
                    return parent;
                }
            }
            // Reached for non-SAVE dialogs and for SAVE when at least one report already has the
            // name.
            sql.setLength(0);

            // Kinds 31 and 7 quote TYPE and sort directly; every other kind wraps the join in
            // SELECT A.* and sorts on alias A.
            if (XMatrix.DBMS_DBKIND == 31 || XMatrix.DBMS_DBKIND == 7) {
                sql.append(" SELECT  AUTH_OBJECTS.\"TYPE\" AS \"TYPE\", AUTH_OBJECTS.CODE AS CODE, AUTH_OBJECTS.NAME AS NAME");
                sql.append("\t   , AUTH_OBJECTS.FILECD AS FILECD, AUTH_OBJECTS.FILENM AS FILENM, AUTH_OBJECTS.DES AS DES  ");
                sql.append("       , AUTH_OBJECTS.PARENT AS PARENT, AUTH_OBJECTS.PARENTNAME AS PARENTNAME, AUTH_OBJECTS.PARENTFOLDER AS PARENTFOLDER");
                sql.append("       , AUTH_OBJECTS.PATH AS PATH, AUTH_OBJECTS.SORT_SEQ AS SORT_SEQ, AUTH_OBJECTS.FSIZE AS FSIZE ");
                sql.append("       , AUTH_OBJECTS.ACOUNT AS ACOUNT, AUTH_OBJECTS.ADATE AS ADATE, AUTH_OBJECTS.OWNER AS OWNER, AUTH_OBJECTS.MODIFIER AS  MODIFIER");
                sql.append("       , AUTH_OBJECTS.CDATE AS CDATE, AUTH_OBJECTS.MDATE AS MDATE, AUTH_SUBJECTS.AUTH AS AUTH");
                sql.append(" FROM (  ");
                // 리포트 리스트
                sql.append("\t\tSELECT    A.MODULE_CODE\t\tAS\t\t\"TYPE\" ");
                sql.append("\t\t\t\t, A.REPORT_CODE\t\tAS\t\tCODE ");
                sql.append("\t\t\t\t, A.REPORT_NAME\t\tAS\t\tNAME ");
                sql.append("\t\t\t\t, A.REPORT_CODE\t\tAS\t\tFILECD ");
                // FILENM is always REPORT_NAME here, since this method takes no language index.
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
                sql.append("\t\tFROM MTX_REPORT A  ");
                sql.append("\t\tINNER JOIN MTX_FOLDER PF ON A.FOLDER_CODE = PF.FOLDER_CODE ");
                sql.append("\t\tWHERE 1=1 ");
                // An empty foldercode searches all folders; repName is empty only when FileName is
                // present but decodes to nothing.
                if (!folderCode.equals("")) {
                    sql.append("\t AND A.FOLDER_CODE = '" + folderCode + "' ");
                }
                if (repName.length() > 0) {
                    sql.append("\t AND A.REPORT_NAME = '" + repName + "' ");
                }
                // The module list is always applied, so an absent module matches only reports with
                // an empty MODULE_CODE.
                sql.append("\t     AND A.MODULE_CODE IN ( " + module + " ) ");
                sql.append(" ) AUTH_OBJECTS ");
                sql.append(" INNER JOIN( ");
                sql.append("\t\tSELECT    AUTH_OBJECT_CODE ");
                sql.append("\t\t\t\t, MAX(AUTHORITY_NO) AUTH ");
                sql.append("\t\tFROM ( ");
                sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY ");
                sql.append("\t\t\t\tWHERE SUBJECT_CODE ='G0' ");
                sql.append("\t\t\t\tAND AUTH_SUBJECT_CODE IN ( ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tSELECT A.GROUP_CODE ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tFROM MTX_GROUP A ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tINNER JOIN MTX_GROUP_LINK B ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tON A.GROUP_CODE = B.GROUP_CODE ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tAND B.USER_CODE = '" + userCode + "' )");
                sql.append("\t\t\t\tUNION ALL ");
                sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY ");
                sql.append("\t\t\t\tWHERE SUBJECT_CODE ='U0' ");
                sql.append("\t\t\t\t AND AUTH_SUBJECT_CODE  = '" + userCode + "' ");
                sql.append("\t\t\t\tUNION ALL ");
                sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY  ");
                sql.append("\t\t\t\tWHERE SUBJECT_CODE = 'O0' ");
                sql.append("\t\t\t\tAND AUTH_SUBJECT_CODE IN( " + deptInfo + " ) ");
                sql.append("\t\t\t\t)AUTH ");
                sql.append("\t\tGROUP BY AUTH_OBJECT_CODE ");
                sql.append(" ) AUTH_SUBJECTS ");
                // No threshold is added: a report is listed if any grant reaches the user, and
                // AUTH carries the highest level found.
                sql.append(" ON AUTH_OBJECTS.CODE = AUTH_SUBJECTS.AUTH_OBJECT_CODE ");
                // Sorted by REPORT_SEQ, then name.
                sql.append(" ORDER BY AUTH_OBJECTS.SORT_SEQ ASC, AUTH_OBJECTS.NAME ASC ");
            } else {
                // Same result as the quoted branch, wrapped so the ORDER BY can use alias A.
                sql.append(" SELECT  A.*");
                sql.append(" FROM (");

                sql.append(" SELECT  AUTH_OBJECTS.TYPE, AUTH_OBJECTS.CODE, AUTH_OBJECTS.NAME ");
                sql.append("\t   , AUTH_OBJECTS.FILECD, AUTH_OBJECTS.FILENM, AUTH_OBJECTS.DES  ");
                sql.append("       , AUTH_OBJECTS.PARENT, AUTH_OBJECTS.PARENTNAME AS PARENTNAME, AUTH_OBJECTS.PARENTFOLDER ");
                sql.append("       , AUTH_OBJECTS.PATH , AUTH_OBJECTS.SORT_SEQ, AUTH_OBJECTS.FSIZE ");
                sql.append("       , AUTH_OBJECTS.ACOUNT, AUTH_OBJECTS.ADATE, AUTH_OBJECTS.OWNER, AUTH_OBJECTS.MODIFIER ");
                sql.append("       , AUTH_OBJECTS.CDATE, AUTH_OBJECTS.MDATE , AUTH_SUBJECTS.AUTH");
                sql.append(" FROM (  ");
                // 리포트 리스트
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
                sql.append("\t\tFROM MTX_REPORT A  ");
                sql.append("\t\tINNER JOIN MTX_FOLDER PF ON A.FOLDER_CODE = PF.FOLDER_CODE ");
                sql.append("\t\tWHERE 1=1 ");
                if (!folderCode.equals("")) {
                    sql.append("\t AND A.FOLDER_CODE = '" + folderCode + "' ");
                }
                if (repName.length() > 0) {
                    sql.append("\t AND A.REPORT_NAME = '" + repName + "' ");
                }
                sql.append("\t     AND A.MODULE_CODE IN ( " + module + " ) ");
                sql.append(" ) AUTH_OBJECTS ");
                sql.append(" INNER JOIN( ");
                sql.append("\t\tSELECT    AUTH_OBJECT_CODE ");
                sql.append("\t\t\t\t, MAX(AUTHORITY_NO) AUTH ");
                sql.append("\t\tFROM ( ");
                sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY ");
                sql.append("\t\t\t\tWHERE SUBJECT_CODE ='G0' ");
                sql.append("\t\t\t\tAND AUTH_SUBJECT_CODE IN ( ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tSELECT A.GROUP_CODE ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tFROM MTX_GROUP A ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tINNER JOIN MTX_GROUP_LINK B ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tON A.GROUP_CODE = B.GROUP_CODE ");
                sql.append("\t\t\t\t\t\t\t\t\t\t\tAND B.USER_CODE = '" + userCode + "' )");
                sql.append("\t\t\t\tUNION ALL ");
                sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY ");
                sql.append("\t\t\t\tWHERE SUBJECT_CODE ='U0' ");
                sql.append("\t\t\t\t AND AUTH_SUBJECT_CODE  = '" + userCode + "' ");
                sql.append("\t\t\t\tUNION ALL ");
                sql.append("\t\t\t\tSELECT * FROM MTX_AUTHORITY  ");
                sql.append("\t\t\t\tWHERE SUBJECT_CODE = 'O0' ");
                sql.append("\t\t\t\tAND AUTH_SUBJECT_CODE IN( " + deptInfo + " ) ");
                sql.append("\t\t\t\t)AUTH ");
                sql.append("\t\tGROUP BY AUTH_OBJECT_CODE ");
                sql.append(" ) AUTH_SUBJECTS ");
                sql.append(" ON AUTH_OBJECTS.CODE = AUTH_SUBJECTS.AUTH_OBJECT_CODE ");
                sql.append(" )A");
                sql.append(" ORDER BY A.SORT_SEQ ASC, A.NAME ASC ");
            }

            LogManager.Debug("iStudio_Shell_checkDuplicationFile_SQL : " + sql.toString());

            // Prepared without parameters; all values are already in the text.
            stmt = conn.prepareStatement(sql.toString());

            result = stmt.executeQuery();

            ResultSetMetaData metaData = result.getMetaData();
            int colCount = metaData.getColumnCount();

            // Unlike getFileTree, TOTAL here is the real number of listed rows.
            int totalConnt = 0;
            JSONArray pList = new JSONArray();

            while (result.next()) {
                JSONObject child = new JSONObject();
                for (int i = 0; i < colCount; i++){
                	String colName = metaData.getColumnLabel(i + 1);
                    child.put(colName.toUpperCase(), result.getString(colName));
                }
                pList.add(child);
                // Counted alongside the ITEMS entries, so TOTAL always equals the length of ITEMS.
                totalConnt += 1;
            }
            JSONObject parent = new JSONObject();
            parent.put("ITEMS", pList);
            parent.put("TOTAL", totalConnt);
            parent.put("success", true);

            return parent;
        } catch (Exception e) {
            // Any failure, including a missing dialogType, is logged and buffered output is
            // cleared.
            LogManager.WriteLog("iStudio_Shell_checkDuplicationFile_ERR : " + e);
            out.clear();
            JSONObject err = new JSONObject();
            err.put("success", false);
            err.put("err", String.valueOf(e.getMessage()).replace("'", "\""));

            // Returns null on every failure, so callers must test for null before reading ITEMS or
            // success.
            return null;
        } finally {
            // Cleanup runs on the early SAVE return, the normal return and the error return alike.
            try{
                if (result != null) result.close();
                if (stmt != null) stmt.close();
                if (!conn.isClosed()) {
                	conn.close();
                } else {
                	if (conn != null) conn.close();
                }
                
                result = null;
                stmt = null;
                conn = null;
            } catch (Exception e) {}
        }

    }
}
