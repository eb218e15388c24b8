/*
 * Serves report and folder maintenance requests. Run reads a numeric command from the request
 * packet. It then dispatches to backup, restore or listing of stored report file versions, or to
 * deleting, renaming, creating and checking folders and reports. Every public operation opens its
 * own default connection, and the folder, report, authority and category changes run inside a
 * transaction that is rolled back when an exception is caught. Backup, restore and listing write
 * failures into the shared mErrorMessage field, while the other operations return a status string
 * that Run copies into that field, so HasError and getErrorMessage are meaningful only after Run.
 * Permission checks count MTX_AUTHORITY rows reached through the user, the user's groups or a
 * department list, and optional dictionary updates depend on the DIALOG_LANG_PROCESS_TYPE option.
 */
package com.gallarel.services;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gallarel.Data.BizBase;
import com.gallarel.Data.DataBaseConnection;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.InvalidateParameterException;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.QueryGenerator;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.collection.KeyValueItem;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * Holds per-request state in two fields: the packet from the last Run call, and the error text
 * that HasError reports. Calls made on one instance therefore share both values.
 */
public class ReportVersionHistory extends BizBase {
    /**
     * Assigned by Run before dispatch. When a backup, restore or listing method is called directly
     * and this is still null, those methods fall back on XMatrix.DEBUG == 3 to decide whether to
     * expose the raw exception text.
     */
    private Packet mPacket;

    /**
     * Status strings returned by the folder, report and validation methods and compared against in
     * Run. SPLITTER is not a status; it is the separator that UpdateAuthority and UpdateCategory
     * use to cut their packed data strings.
     */
    public final static class ERROR_RESULTS {
        /**
         * String.split treats its argument as a regular expression, so this works only while the
         * separator is a character with no special regex meaning.
         */
        public final static String SPLITTER                 = "§";
        public final static String OK                       = "OK";
        public final static String NG                       = "NG";
        public final static String NO_AUTHORITY             = "NO_AUTHORITY";
        public final static String NOT_EMPTY                = "NOT_EMPTY";
        public final static String FOLDER_EXIST             = "FOLDER_EXIST"; 
        public final static String FILE_EXIST               = "FILE_EXIST";
        public final static String FILE_NOT_EXIST           = "FILE_NOT_EXIST";
    }
    
	/**
	 * Dispatches on _BACKUP_CMD_: 1 backup, 2 restore, 3 list, 5 delete folder, 6 delete report, 7
	 * rename folder, 8 rename report, 9 create folder, 10 duplicate report check. Any other value,
	 * including a missing one, runs nothing and leaves ret empty, so no error is recorded.
	 */
	@Override
	public void Run(DataSet response, Packet request) throws DataException, InvalidateParameterException{
		try{
			String cmd = request.getParam("_BACKUP_CMD_");
			String reportCode = request.getParam("_REPORT_CODE_");
			String comment = request.getParam("_BACKUP_COMMENT_");
			// Stored before any operation runs, so the backup, restore and list methods can read
			// the debug flag through it.
			mPacket = request;
			String ret = "";
	    	// With the literal on the left, a null command matches no branch instead of throwing.
	    	if	("1".equals(cmd)) {  //BACKUP
	    		BackupReport(reportCode,comment,request.UserCode);
	    	}else if("2".equals(cmd)){  //RESTORE
	    		// The version parameter is the SEQ number written by an earlier backup;
	    		// RestoreReport looks that SEQ up in MTX_CM_REPORT_LIST.
	    		int version = Utility.ConvertToInteger(request.getParam("_BACKUP_VERSION_")); 
	    		RestoreReport(reportCode,version,request.UserCode);
	    	}else if("3".equals(cmd)){  //LIST
	    		BackupList(response,request,reportCode);
	    	}
			else if	("5".equals(cmd)) {   //DELETE FOLDER
				// The two flags are true only for the exact lower-case string y. DeptCode comes
				// from the session and may be null; when an authority check is requested, the
				// callee fills it from the user code.
				ret = DeleteFolder(request.getParam("_CODE_")
		                  ,request.UserCode
		                  ,(String)request.getSession().getAttribute("DeptCode")		                
		                  ,("y".equals(request.getParam("_UPDATE_LANG_")))
		                  ,("y".equals(request.getParam("_CHECK_AUTH_"))));
			}
			else if	("6".equals(cmd)) {   //DELETE REPORT
				// Same parameter mapping as the folder delete, except that _CODE_ is a report code
				// here.
				ret = DeleteReport(request.getParam("_CODE_")
		                  ,request.UserCode
		                  ,(String)request.getSession().getAttribute("DeptCode")		                
		                  ,("y".equals(request.getParam("_UPDATE_LANG_")))         
		                  ,("y".equals(request.getParam("_CHECK_AUTH_"))));
			}	
			else if	("7".equals(cmd)) {   //UPDATE FOLDER NAME
				// The language index comes from the session, and _UPDATE_LANG_ is read here as a
				// number with 0 as the ToInteger default. The delete commands read it as a y flag
				// instead.
				ret = UpdateFolderName(request.getParam("_CODE_")
		                  ,request.getParam("_NAME_")
		                  ,request.UserCode
		                  ,(String)request.getSession().getAttribute("DeptCode")
		                  ,Utility.ToInteger(request.getSession().getAttribute("LANG_IDX"), 0) 
		                  ,Utility.ToInteger(request.getParam("_UPDATE_LANG_"), 0) 
		                  ,("y".equals(request.getParam("_CHECK_AUTH_"))) );
			}
			else if	("8".equals(cmd)) {   //UPDATE REPORT NAME
				// The trailing null moduleCode means that, for requests coming through Run, the
				// duplicate-name query is not narrowed by module.
				ret = UpdateReportName(request.getParam("_CODE_")
		                  ,request.getParam("_NAME_")
		                  ,request.getParam("_DESC_")
		                  ,request.UserCode
		                  ,(String)request.getSession().getAttribute("DeptCode")
		                  ,Utility.ToInteger(request.getSession().getAttribute("LANG_IDX"), 0) 
		                  ,Utility.ToInteger(request.getParam("_UPDATE_LANG_"), 0) 
		                  ,("y".equals(request.getParam("_CHECK_AUTH_")))
		                  ,null);
			}
			else if	("9".equals(cmd)) {   //CREATE FOLDER
				// Integer.parseInt throws NumberFormatException when _PARENT_AUTH_ is missing or
				// not numeric. The outer catch then turns that into the generic or debug error
				// message.
				ret = CreateFolder(request.getParam("_PARENT_CODE_")
		                  ,request.getParam("_NAME_")
		                  ,Integer.parseInt(request.getParam("_PARENT_AUTH_"))
		                  ,request.UserCode
		                  ,(String)request.getSession().getAttribute("DeptCode")
		                  ,Utility.ToInteger(request.getSession().getAttribute("LANG_IDX"), 0) 
		                  ,Utility.ToInteger(request.getParam("_UPDATE_LANG_"), 0) 
		                  ,("y".equals(request.getParam("_CHECK_AUTH_"))) );
			}
			else if	("10".equals(cmd)) {   //HAS REPORT
				// _UPDATE_LANG_ goes through Integer.parseInt here, so this command fails unless
				// that parameter is a plain integer. HasReport binds only the first
				// comma-separated entry of _MODULE_TYPE_.
				ret = HasReport(request.getParam("_FOLDER_CODE_")
		                  ,request.getParam("_REPORT_NAME_")
		                  ,request.getParam("_MODULE_TYPE_")
		                  ,request.UserCode
		                  ,(String)request.getSession().getAttribute("DeptCode")
		                  ,Utility.ToInteger(request.getSession().getAttribute("LANG_IDX"), 0)
		                  ,Integer.parseInt(request.getParam("_UPDATE_LANG_"))
		                  ,("y".equals(request.getParam("_CHECK_AUTH_")))
		                  ,request.getParam("_USE_RETURN_"));
			}
			
			if(Utility.IsNullOrEmpty(ret)){
				// Backup, restore and list (cmds 1-3) leave their own failure in mErrorMessage.
			}else if(ERROR_RESULTS.NO_AUTHORITY.equals(ret)){
				mErrorMessage = ERROR_RESULTS.NO_AUTHORITY;
			}
			else if(ERROR_RESULTS.NOT_EMPTY.equals(ret)){
				mErrorMessage = ERROR_RESULTS.NOT_EMPTY;
			}
			
			else if("HAS_REPORT".equals(ret) || ret.split(";").length == 2){
			  // Covers the plain duplicate flag and the form returned when _USE_RETURN_ is y. For
			  // example, HAS_REPORT;R001 splits on the semicolon into two parts. Any ret that
			  // splits into exactly two parts is copied through unchanged.
			  mErrorMessage = ret;
			}
			
			else{
			  // Reached for every other non-empty status, such as FILE_EXIST, FOLDER_EXIST, the
			  // two HAS_REPORT_NO_ results and exception messages. Outside debug mode all of them
			  // become the single code SHELL_DELETE_FOLDER_ERROR, whichever command produced them.
			  if(request.IsDebugMode())
			      mErrorMessage = ret;
			    else
			        mErrorMessage = "SHELL_DELETE_FOLDER_ERROR";
			}
			
		}catch(Exception ex){
			// Catches what Run itself throws, such as the parseInt failures. The operation methods
			// catch their own exceptions and return or store a message instead.
			LogManager.WriteLog("ReportVersionHistory.Run()", ex);
			if(!request.IsDebugMode())
				mErrorMessage = "An error occurred while processing in server.[ReportVersionHistory]";
			else
				mErrorMessage = ex.getMessage();
			
			// In debug mode an exception whose message is null or empty would leave no error, and
			// HasError would report success. The fixed fallback text prevents that.
			if(Utility.IsNullOrEmpty(mErrorMessage))
				mErrorMessage = "Report Version manage error";
		}
	}
	
	/**
	 * Any non-empty message counts as an error, so a status that Run copied in, such as
	 * HAS_REPORT, also makes this return true.
	 */
	@Override
	public boolean HasError() {
		return (!Utility.IsNullOrEmpty(mErrorMessage));
	}

	/**
	 * Starts empty, and nothing in this class resets it to empty. On a reused instance a message
	 * from an earlier call therefore stays visible.
	 */
	private String mErrorMessage = "";	
	@Override
	public String getErrorMessage() {
		return mErrorMessage;
	}
    
    /**
     * <pre> 
     * 리포트 백업 
     * </pre> 
     * @param reportCode
     * @param comment
     */
	public void BackupReport(String reportCode,String comment,String userCode) {
		DataBaseConnection conn = null;
		PreparedStatement stmt  = null;
		ResultSet result = null;
		String sql = "";
		String oldPath="";
		String newPath = "";
		int reportSeq;
		try { 
			conn = DataBaseConnection.getDefaultConnection(); 

			// If several rows match, the loop keeps the last path. No row leaves oldPath empty,
			// which raises the exception below.
			sql = " SELECT REPORT_PATH"
					+ " FROM MTX_REPORT "
					+ " WHERE REPORT_CODE = ? ";
			
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, reportCode);
			result = stmt.executeQuery();
			while(result.next()){
				oldPath = result.getString(1);
			}
			result.close(); result = null;
			stmt.close(); stmt = null;

			if(Utility.IsNullOrEmpty(oldPath))
				throw new Exception("Report infomation not found("+reportCode+")");

			//gather up the file name
			String path=  XMatrix.PATH_REPORTPATH + File.separator + oldPath;
			
			// Paths in MTX_REPORT are relative to XMatrix.PATH_REPORTPATH. The existence check
			// runs before a sequence number is taken, so a missing file leads to no copy and no
			// list row.
			if(!FileSystemHelper.FileExists(path))
				throw new IOException("File not found ["+reportCode+"]");

			// The next version is MAX(SEQ)+1 per report. With versions 1, 2 and 3 stored,
			// reportSeq becomes 4. With none stored, MAX returns NULL, the getObject test keeps 0,
			// and the first backup gets 1.
			sql = " SELECT MAX(SEQ)"
					+ " FROM MTX_CM_REPORT_LIST  "
					+ " WHERE REPORT_CODE = ? ";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, reportCode);
			result = stmt.executeQuery();
			reportSeq = 0;
			while(result.next()){
				if(result.getObject(1) != null)
					reportSeq = result.getInt(1);
			}
			reportSeq++;
			result.close(); result = null;
			stmt.close(); stmt = null;
			
			// The copy sits next to the original: for report file x.rpt at version 4 it is
			// x.rpt.4.ver in the same directory.
			newPath = path+"."+reportSeq+".ver";
			LogManager.WriteLog("BackupReport.CopyFile ", path+"=>"+newPath);
			
			// CopyFile signals failure through its return value. That is turned into an exception
			// here, so no list row is inserted for a copy that was not made.
			if(!FileSystemHelper.CopyFile(path, newPath))
				throw new IOException("File Copy fail");
			
			// The size is measured on the absolute copy before newPath is reassigned. The value
			// stored as REPORT_PATH is the relative form, matching how MTX_REPORT stores paths and
			// how RestoreReport rebuilds them.
			long fileSize = new File(newPath).length();
			newPath = oldPath+"."+reportSeq+".ver";
			
			// The creation time is a database-specific expression built by QueryGenerator for
			// conn.DbType, so it is written into the SQL text instead of being bound as a
			// parameter.
			sql = "INSERT INTO MTX_CM_REPORT_LIST (REPORT_CODE, SEQ, CM_DESC, REPORT_PATH, REPORT_SIZE, CREATE_USER, CREATE_DATE) " 
					+" VALUES(?, ?, ?, ?, ?,?, "+QueryGenerator.getDateTimeNow(conn.DbType) +")";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, reportCode);
			stmt.setInt(2, reportSeq);
			stmt.setString(3, comment);
			stmt.setString(4, newPath);
			stmt.setLong(5,  fileSize);
			stmt.setString(6, userCode);
			stmt.executeUpdate();
			stmt.close();stmt = null;
			conn.Close(); 
			
		}catch (Exception e){  
			// The debug decision uses the request packet when Run supplied one, and otherwise
			// XMatrix.DEBUG == 3. Outside debug mode the generic text below is set only if no
			// message is stored yet.
			if(mPacket != null ? mPacket.IsDebugMode() : XMatrix.DEBUG == 3)
				mErrorMessage = e.getMessage();
			if(Utility.IsNullOrEmpty(mErrorMessage))
				mErrorMessage = "BackupReport("+reportCode+") error ";
			LogManager.WriteLog("BackupReport("+reportCode+")", e);
		} finally {
			try { if(result != null) result.close(); result = null; }catch (Exception ign) { } 
			try { if(stmt != null) stmt.close(); stmt = null; }catch (Exception ign) { } 
			if(conn != null) conn.Close();
		}         
	}
    
	/**
	 * <pre> 
	 * 리포트 복원 
	 * </pre> 
	 * @param reportCode
	 * @param version
	 */
	public void RestoreReport(String reportCode,int version,String userCode) {
		DataBaseConnection conn = null;
		PreparedStatement stmt  = null;
		ResultSet result = null;
		String sql = "";
		String oldPath ="";
		String newPath = "";
		
		try { 
			conn = DataBaseConnection.getDefaultConnection(); 
			sql = " SELECT REPORT_PATH"
					+ " FROM MTX_REPORT "
					+ " WHERE REPORT_CODE = ? ";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, reportCode);
			result = stmt.executeQuery();
			while(result.next()){
				oldPath = result.getString(1);
			}
			result.close(); result = null;
			stmt.close(); stmt = null;
			// The live path is made absolute with the same base directory that BackupReport used.
			oldPath = XMatrix.PATH_REPORTPATH + File.separator + oldPath;  
			
			//gather up the file name
			sql = " SELECT REPORT_PATH"
					+ " FROM MTX_CM_REPORT_LIST  "
					+ " WHERE REPORT_CODE = ?"
					+ "   AND   SEQ = ? ";
			// The version row holds the relative path of the .ver copy written by BackupReport.
			// For example, version 4 of x.rpt resolves to x.rpt.4.ver under PATH_REPORTPATH.
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, reportCode);
			stmt.setInt(2, version);
			result = stmt.executeQuery();
			String path= "";
			while(result.next()){
				if(result.getObject(1) != null)
					path = result.getString(1);
			}
			result.close(); result = null;
			stmt.close(); stmt = null;
			
			newPath = XMatrix.PATH_REPORTPATH + File.separator + path;
			// This check runs before either copy, so a lost .ver file leaves the live report
			// untouched.
			if(!FileSystemHelper.FileExists(newPath))	{
				LogManager.WriteLog("RestoreReport File not found", "PATH="+newPath+", REPORT_CODE="+reportCode+", SEQ="+version);
				throw new Exception("File not found ");
			}
			
			LogManager.WriteLog("RestoreReport.CopyFile  ", oldPath+"=>"+oldPath+"_AUTO_BACKUP");
			// This copy is made before the overwrite below, so the file being replaced is kept
			// beside it under the _AUTO_BACKUP suffix.
			FileSystemHelper.CopyFile(oldPath, oldPath+"_AUTO_BACKUP");
			LogManager.WriteLog("RestoreReport.CopyFile  ", newPath+"=>"+oldPath);
			
			// Copies the stored version over the live path. The .ver file itself is left in place,
			// so the same version can be restored again.
			if(!FileSystemHelper.CopyFile(newPath, oldPath))
				throw new IOException("File Copy fail");
			
			conn.Close(); 
		}catch (Exception e){  
			if(mPacket != null ? mPacket.IsDebugMode() : XMatrix.DEBUG == 3)
				mErrorMessage = e.getMessage();
			if(Utility.IsNullOrEmpty(mErrorMessage))
				mErrorMessage = "RestoreReport("+reportCode+") error ";
			LogManager.WriteLog("RestoreReport("+reportCode+")", e);
		} finally {
			try { if(result != null) result.close(); result = null; }catch (Exception ign) { } 
			try { if(stmt != null) stmt.close(); stmt = null; }catch (Exception ign) { } 
			if(conn != null) conn.Close();
		}         
	
    }
	 
	/**
	 * Loads every stored version of one report into a DATA_LIST table of the response, newest SEQ
	 * first, joined with MTX_REPORT for the report name. Because of the inner join, a report with
	 * no versions or no MTX_REPORT row yields an empty table.
	 */
	private void BackupList(DataSet response, Packet request,String reportCode){
		DataBaseConnection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		String sql = "";
		try{
			conn = DataBaseConnection.getDefaultConnection();
			 sql = "  SELECT B.REPORT_CODE, B.REPORT_NAME"
			     + "          , A.SEQ AS REPORT_VERSION"
			     + "          , A.REPORT_SIZE    \t   , A.CREATE_USER    \t   , A.CREATE_DATE    \t   , A.CM_DESC"
			     + "    FROM MTX_CM_REPORT_LIST A"
			     + "    INNER JOIN MTX_REPORT B ON A.REPORT_CODE = B.REPORT_CODE"
			     + "    WHERE A.REPORT_CODE = ?"
			     + "    ORDER BY A.SEQ DESC  ";
			stmt   = conn.prepareStatement(sql);
			stmt.setString(1, reportCode);
			result = stmt.executeQuery();
			DataTable table = response.CreateTable("DATA_LIST", result);
			table.FetchRows();
			result.close(); result = null;
			stmt.close(); stmt = null;
			// Setting conn to null after closing it keeps the finally block from closing the same
			// connection again.
			conn.Close();  conn = null;
		}catch (Exception e){  
			if(mPacket != null ? mPacket.IsDebugMode() : XMatrix.DEBUG == 3)
				mErrorMessage = e.getMessage();
			if(Utility.IsNullOrEmpty(mErrorMessage))
				mErrorMessage = "BackupList("+reportCode+") error ";
			LogManager.WriteLog("BackupList("+reportCode+")", e);
		} finally {
			try { if(result != null) result.close(); result = null; }catch (Exception ign) { } 
			try { if(stmt != null) stmt.close(); stmt = null; }catch (Exception ign) { } 
			if(conn != null) conn.Close();
		} 
	}
	
	/**
	 * Splits a comma-separated list, trims each item, and strips one pair of surrounding single
	 * quotes while undoubling embedded quotes, so the values can be bound as parameters. For 'A',
	 * 'B''C' ,D the items become A, B'C and D. A lone quote stays, because an item needs at least
	 * two characters to be unwrapped.
	 */
	private static String[] splitCodeList(String codes){
		String[] items = codes.split(",");
		for(int i = 0; i < items.length; i++){
			String item = items[i].trim();
			if(item.length() >= 2 && item.startsWith("'") && item.endsWith("'"))
				item = item.substring(1, item.length() - 1).replace("''", "'");
			items[i] = item;
		}
		return items;
	}

	/**
	 * Builds a comma-separated run of count question marks for an IN clause. For example, 3 gives
	 * ?, ?, ? and 0 gives an empty string.
	 */
	private static String placeholders(int count){
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < count; i++){
			if(i > 0) sb.append(", ");
			sb.append('?');
		}
		return sb.toString();
	}

	/**
	 * Counts MTX_AUTHORITY rows on objectCode that are held directly by the user (U0), through a
	 * group linked to the user (G0), or by a department in deptCode (O0). Only authority numbers
	 * containing the requested bit are counted. It returns true when at least one row qualifies;
	 * SQL errors are rethrown, so the caller's own catch rolls back or reports them.
	 */
	private boolean checkAuthority(DataBaseConnection conn, String objectCode,  String userCode, String deptCode, int auth) throws Exception{
		PreparedStatement stmt = null;
		ResultSet result = null;  
		try{  		 
			StringBuffer sbText = new StringBuffer(); 
			sbText.append(" SELECT COUNT(*) CNT ");
			sbText.append(" FROM (     ");
			sbText.append(" \t \tSELECT * FROM MTX_AUTHORITY     ");
			sbText.append(" \t\tWHERE SUBJECT_CODE ='G0' AND AUTH_SUBJECT_CODE      ");
			sbText.append(" \t\tIN (     ");
			sbText.append(" \t\t\tSELECT A.GROUP_CODE  FROM MTX_GROUP A     ");
			sbText.append(" \t\t\tINNER JOIN MTX_GROUP_LINK B      ");
			sbText.append(" \t\t\tON A.GROUP_CODE = B.GROUP_CODE     ");
			sbText.append(" \t\t\tAND B.USER_CODE = ? ");
			sbText.append(" \t\t)  AND AUTH_OBJECT_CODE = ?   ");
			sbText.append(" \t\tUNION ALL     ");
			sbText.append(" \t\tSELECT * FROM MTX_AUTHORITY     ");
			sbText.append(" \t\tWHERE SUBJECT_CODE ='U0' AND AUTH_SUBJECT_CODE  =  ? ");
			sbText.append(" \t\t  AND AUTH_OBJECT_CODE = ? ");
			sbText.append(" \t\tUNION ALL   ");
			sbText.append(" \t\tSELECT * FROM MTX_AUTHORITY     ");
			// deptCode is pasted into the SQL text as given rather than bound, so it must already
			// be a valid SQL value list for the IN clause.
			sbText.append(" \t\tWHERE SUBJECT_CODE = 'O0' AND AUTH_SUBJECT_CODE IN  ( "+deptCode+" )");
			sbText.append(" \t\t  AND AUTH_OBJECT_CODE = ?  ");
			// AUTHORITY_NO is treated as a bit set over 1 to 7. Each list holds exactly the
			// numbers that contain the requested bit, so auth 2 accepts 2, 3, 6 and 7 (binary 010,
			// 011, 110, 111). Callers in this class pass only 2 or 4.
			if(auth == 1){
				sbText.append(" ) AUTH WHERE AUTH.AUTHORITY_NO IN( 1,3, 5, 7) ");
			}else if(auth == 2) {
				sbText.append(" ) AUTH WHERE AUTH.AUTHORITY_NO IN( 2,3, 6, 7) ");
			}else if(auth == 4) {
				sbText.append(" ) AUTH WHERE AUTH.AUTHORITY_NO IN( 4,5 , 6, 7) ");
			}
			
			stmt = conn.prepareStatement(sbText.toString());		
			// Parameter order follows the three union branches: user and object for the group
			// branch, user and object for the direct branch, then object alone for the department
			// branch.
			stmt.setString(1, userCode);stmt.setString(2, objectCode);
			stmt.setString(3, userCode);stmt.setString(4, objectCode);
			stmt.setString(5, objectCode);
			result = stmt.executeQuery();  
			int authCnt = 0;
			// COUNT(*) without GROUP BY returns exactly one row, so the loop reads a single value.
			while(result.next()){
				authCnt = result.getInt(1);
			}
			result.close();
			stmt.close();
			if(authCnt <1){
				return false;
			}else{
				return true;
			}
		}catch (Exception e){   
			throw e;
		} finally {
			try { if(result != null) result.close(); }catch (Exception ign){ }
			try { if(stmt != null) stmt.close(); }catch (Exception ign) { }			
		}

	}

	/**
	 * Deletes one folder, its authority rows and, when enabled, its dictionary row, but only if it
	 * holds no reports and no child folders. Returns an empty string on success, NO_AUTHORITY or
	 * NOT_EMPTY as status codes, or the exception message after rollback.
	 */
	public String DeleteFolder(String folderCode,  String userCode, String deptCode,  boolean updatelang,boolean chkAuth) {
		DataBaseConnection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null; 
		try{
			if(Utility.IsNullOrEmpty(folderCode))
				{throw new Exception("The parameter is invalid.[folderCode]");}
			conn = DataBaseConnection.getDefaultConnection();
			conn.BeginTransaction();
			StringBuffer sbText = new StringBuffer();          
            // Authority is checked for bit 2 on the folder itself. An empty department list is
            // first filled from the user through MatrixUtil.SetDeptInfo.
            if(chkAuth){
                 if(Utility.IsNullOrEmpty(deptCode)){
                              MatrixUtil util = new MatrixUtil();
                              deptCode = util.SetDeptInfo(userCode);
                 } 
                 // Returning here leaves the transaction uncommitted, but nothing has been written
                 // yet; the finally block closes the connection.
                 if(!checkAuthority(conn,folderCode ,userCode,  deptCode, 2))
                 {return "NO_AUTHORITY";}
            }
                
			sbText.delete(0, sbText.length());
			// Two COUNT rows come back, one for reports in the folder and one for child folders,
			// and they are summed. For example, 2 reports and 1 subfolder give 3, so the delete is
			// refused with NOT_EMPTY.
			sbText.append(" SELECT COUNT(*) AS CNT FROM MTX_REPORT WHERE FOLDER_CODE = ? ");
                                                sbText.append(" UNION ALL ");
                                                sbText.append(" SELECT COUNT(*) AS CNT FROM MTX_FOLDER WHERE PARENT_FOLDER_CODE = ? ");
                                                stmt = conn.prepareStatement(sbText.toString());
                                                stmt.setString(1, folderCode);stmt.setString(2, folderCode); 
			LogManager.Debug("DeleteFolder:CODE="+folderCode, sbText.toString());
			result = stmt.executeQuery(); 
			int subCnt=0;
                                                while(result.next()){
                                                               subCnt +=  result.getInt("CNT");
                                                }
                                                result.close();
                                                stmt.close();
                                                if(subCnt>0){
                                                               return "NOT_EMPTY";
                                                }

                //LanguageProcess Option 에 따른 수정
                int languageOption = Utility.ToInteger(XMatrix.getRepOption("DIALOG_LANG_PROCESS_TYPE"), 0);        
                // A negative DIALOG_LANG_PROCESS_TYPE option turns the dictionary delete off even
                // when the caller asked for it. An option value of 0 leaves the caller's choice in
                // force.
                if(languageOption < 0)updatelang = false;
                if(updatelang){

					sbText.delete(0, sbText.length());	
					sbText.append("  DELETE FROM MTX_META_DICTIONARY ");
					sbText.append("  WHERE DICTIONARY_OBJECT_CODE = ? ");
					LogManager.Debug("DeleteFolder:CODE=["+folderCode+"]", sbText.toString());
					stmt = conn.prepareStatement(sbText.toString());
					stmt.setString(1, folderCode);
					stmt.executeUpdate();
					stmt.close();
				}
			
			sbText.delete(0, sbText.length());	
			// Authority rows are removed before the folder row, all in one transaction, so a
			// failure at any step also rolls back the earlier deletes.
			sbText.append("  DELETE FROM MTX_AUTHORITY ");
			sbText.append("  WHERE AUTH_OBJECT_CODE = ? ");
			LogManager.Debug("DeleteFolder:CODE=["+folderCode+"]", sbText.toString());
			stmt = conn.prepareStatement(sbText.toString());
			stmt.setString(1, folderCode);
			stmt.executeUpdate();
			stmt.close();
			
			sbText.delete(0, sbText.length());	
			sbText.append("  DELETE FROM MTX_FOLDER ");
			sbText.append("  WHERE FOLDER_CODE = ? ");
			LogManager.Debug("DeleteFolder:CODE=["+folderCode+"]", sbText.toString());
			stmt = conn.prepareStatement(sbText.toString());
			stmt.setString(1, folderCode);
			stmt.executeUpdate();
			stmt.close();			
			
			conn.CommitTransaction();
			return "";
		}catch (Exception e){ 
			LogManager.WriteLog("DeleteFolder", e);
			// Errors from the rollback itself are swallowed, so the caller receives the original
			// exception message.
			if(conn != null){ try{ conn.RollBackTransaction(); }catch(Exception ig1){ } }
			return e.getMessage();
		} finally {
			try { if(result != null) result.close(); }catch (Exception ign){ }
			try { if(stmt != null) stmt.close(); }catch (Exception ign) { }
			if(conn != null) conn.Close();
		}
	}
	
	/**
	 * Removes a report and its related rows. It first delegates to ResourceBizControl through
	 * reflection. Only when that attempt throws does it delete the rows itself, inside the catch
	 * block below, and then commit. A failure reported in the delegate's JSON result is returned
	 * as that result's message.
	 */
	public String DeleteReport(String reportCode,  String userCode, String deptCode,  boolean updatelang, boolean chkAuth) {
		DataBaseConnection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		try{
			if(Utility.IsNullOrEmpty(reportCode))
			{throw new Exception("The parameter is invalid.[Code]");}
			conn = DataBaseConnection.getDefaultConnection();
			conn.BeginTransaction();
			StringBuffer sbText = new StringBuffer();

			 // The same permission rule as folder deletion applies: bit 2 on the report itself,
			 // with the department list filled from the user when empty.
			 if(chkAuth){
	                 if(Utility.IsNullOrEmpty(deptCode)){
	                              MatrixUtil util = new MatrixUtil();
	                              deptCode = util.SetDeptInfo(userCode);
	                 } 
	                 if(!checkAuthority(conn,reportCode ,userCode,  deptCode, 2))
	                 {return "NO_AUTHORITY";}
	            }
			 
		        try{
		            sbText.delete(0, sbText.length());
		            String moduleCode = "";
		            // The module code is read first because it is passed to the delegated call. An
		            // unknown report leaves it empty.
		            sbText.append(" SELECT MODULE_CODE FROM MTX_REPORT WHERE REPORT_CODE = ? ");
		            stmt = conn.prepareStatement(sbText.toString());
		            stmt.setString(1, reportCode);
		            result = stmt.executeQuery();
		            while(result.next()) {moduleCode = result.getString(1);}
		            result.close();
		            stmt.close(); result = null; stmt = null;

		            //ResourceBizControl 호출
		            Class<?> cls = Class.forName("com.gallarel.admin.resource.ResourceBizControl");
		            Object instance = cls.newInstance();
		             
		            // getMethod looks up setAttribute by its exact (String, String) signature. If
		            // the signature does not match, it throws NoSuchMethodException and the direct
		            // delete runs.
		            Class[] arguments = new Class[2]; 
		            arguments[0] = String.class;  
		            arguments[1] = String.class;  
		            Method method = cls.getMethod("setAttribute", arguments);

		            method.invoke(instance, "SID", "#R02");
		            method.invoke(instance, "UID", userCode);
		            method.invoke(instance, "sqlparams", reportCode); 
		            method.invoke(instance, "module", moduleCode);
		            method.invoke(instance, "logtype", "120");
		            method.invoke(instance, "rtntype", "1");
		            
		            arguments = new Class[1]; 
		            arguments[0] = int.class;
		            method = cls.getMethod("execute", arguments);
		            // execute receives -1 and returns an object whose string form is parsed as
		            // JSON. A null return is treated as success.
		            Object ret = method.invoke(instance, -1);
		            instance = null; 

		            if(ret !=null){
		                String json = ret.toString();
		                LogManager.WriteLog("DeleteReport Code:"+reportCode + ", BIZ Call(com.gallarel.admin.resource.ResourceBizControl)", "RESULT="+json);
		                JsonObject jObject = new JsonParser().parse(json).getAsJsonObject(); 
		                // Result is compared after lower-casing, so Fail or FAIL also count. The
		                // delegate's Message text becomes the return value, which Run treats as an
		                // error.
		                if("fail".equals(Utility.JsonToString(jObject.get("Result"),"").toLowerCase())){
		                    return Utility.JsonToString(jObject.get("Message"),"");
		                }
		            }
		        }catch(Exception ex){
		            //ResourceBizControl 호출 실패 시 관련 데이터를 직접 삭제
		            LogManager.WriteLog("DeleteReport Code:"+reportCode + ", BIZ Call(com.gallarel.admin.resource.ResourceBizControl)", ex);
					// Direct path, reached only when the delegated call throws. Authority and
					// category links are removed first, inside the transaction opened above.
					sbText.delete(0, sbText.length());	
					sbText.append("  DELETE FROM MTX_AUTHORITY ");
					sbText.append("  WHERE AUTH_OBJECT_CODE = ? ");
					LogManager.Debug("DeleteReport Code:"+reportCode+", SQL=", sbText.toString());
					stmt = conn.prepareStatement(sbText.toString());
					stmt.setString(1, reportCode);
					stmt.executeUpdate();
					stmt.close();
					
					sbText.delete(0, sbText.length());	
					sbText.append("  DELETE FROM MTX_CATS_REPORT ");
					sbText.append("  WHERE REPORT_CODE = ? ");
					LogManager.Debug("DeleteReport Code:"+reportCode+", SQL=", sbText.toString());
					stmt = conn.prepareStatement(sbText.toString());
					stmt.setString(1, reportCode);
					stmt.executeUpdate();
					stmt.close();

					//LanguageProcess Option 에 따른 수정
					 int languageOption = Utility.ToInteger(XMatrix.getRepOption("DIALOG_LANG_PROCESS_TYPE"), 0);
				        // Same option rule as DeleteFolder: a negative DIALOG_LANG_PROCESS_TYPE
				        // disables the dictionary delete.
				        if(languageOption < 0)updatelang = false;
				    
					if(updatelang){
						sbText.delete(0, sbText.length());	
						sbText.append("  DELETE FROM MTX_META_DICTIONARY ");
						sbText.append("  WHERE DICTIONARY_OBJECT_CODE = ? ");
						LogManager.Debug("DeleteReport Code:"+reportCode+", SQL=", sbText.toString());
						stmt = conn.prepareStatement(sbText.toString());
						stmt.setString(1, reportCode);
						stmt.executeUpdate();
						stmt.close();
					}
					
					//Report 파일 삭제
					try{
						// The file path has to be read before the MTX_REPORT row is deleted below,
						// because that row is its only source. A failure in this block is only
						// logged, so the database rows are still removed.
						sbText.delete(0, sbText.length());	
						sbText.append("  SELECT REPORT_PATH FROM MTX_REPORT ");
						sbText.append("  WHERE REPORT_CODE = ? ");
						LogManager.Debug("DeleteReport Code:"+reportCode+", SQL=", sbText.toString());
						stmt = conn.prepareStatement(sbText.toString());
						stmt.setString(1, reportCode);
						result = stmt.executeQuery();
						String filePath = "";
						while(result.next()){
							filePath = result.getString(1);
						}
						filePath = XMatrix.PATH_REPORTPATH + File.separator + filePath;
	
						LogManager.Debug("DeleteReport Code:"+reportCode+", RemoveFile=", filePath);
						FileSystemHelper.RemoveFile(filePath);
	
						stmt.close(); result.close();			
	
					}catch(Exception ex1){
						//Report파일 삭제 실패시 로그만 남기고 에러처리는 하지 않음.
						LogManager.WriteLog("DeleteReport.RemoveFile", ex1);
					}
	
					// This delete is not wrapped in its own try, so a failure here jumps to the
					// outer catch and rolls back everything done on this path.
					sbText.delete(0, sbText.length());	
					sbText.append("  DELETE FROM MTX_REPORT ");
					sbText.append("  WHERE REPORT_CODE = ? ");
					LogManager.Debug("DeleteReport Code:"+reportCode+", SQL=", sbText.toString());
					stmt = conn.prepareStatement(sbText.toString());
					stmt.setString(1, reportCode);
					stmt.executeUpdate();
					stmt.close();
			
			         // The remaining tables are cleaned best-effort. Each try logs its failure and
			         // moves on, so a failed delete does not prevent the commit.
			         try{ 
			             sbText.delete(0, sbText.length());	
			             sbText.append("  DELETE FROM MTX_REPORT_USER_OPTION ");
			             sbText.append("  WHERE REPORT_CODE = ? ");
			             LogManager.Debug("DeleteReport Code:"+reportCode+", SQL="+sbText.toString());
			             stmt = conn.prepareStatement(sbText.toString());
			             stmt.setString(1, reportCode);
			             stmt.executeUpdate();
			             stmt.close();
			            }catch(Exception ex1){
			            	LogManager.WriteLog("DELETE (MTX_REPORT_USER_OPTION)", ex1);
			            }
			            try{ 
			             sbText.delete(0, sbText.length());                 
			             sbText.append("  DELETE FROM MTX_PORTAL_BOOKMARK_R ");
			             sbText.append("  WHERE REPORT_CODE = ? ");
			             LogManager.Debug("DeleteReport Code:"+reportCode+", SQL="+sbText.toString());
			             stmt = conn.prepareStatement(sbText.toString());
			             stmt.setString(1, reportCode);
			             stmt.executeUpdate();
			             stmt.close();
			            }catch(Exception ex1){
			            	LogManager.WriteLog("DELETE (MTX_PORTAL_BOOKMARK_R)", ex1);
			            }            
			            
			            // These three deletes share one try, so if the MTX_SQL delete fails, the
			            // column and parameter tables are not attempted. The log entry uses
			            // sbText, which still holds the statement that failed.
			            try{
						sbText.delete(0, sbText.length());	
						sbText.append("  DELETE FROM MTX_SQL ");
						sbText.append("  WHERE REPORT_CODE = ? ");
						LogManager.Debug("DeleteReport Code:"+reportCode+", SQL="+sbText.toString());
						stmt = conn.prepareStatement(sbText.toString());
						stmt.setString(1, reportCode);
						stmt.executeUpdate();
						stmt.close();
						sbText.delete(0, sbText.length());	
						sbText.append("  DELETE FROM MTX_SQL_COLUMN ");
						sbText.append("  WHERE REPORT_CODE = ? ");
						LogManager.Debug("DeleteReport Code:"+reportCode+", SQL="+sbText.toString());
						stmt = conn.prepareStatement(sbText.toString());
						stmt.setString(1, reportCode);
						stmt.executeUpdate();
						stmt.close();
						sbText.delete(0, sbText.length());	
						sbText.append("  DELETE FROM MTX_SQL_PARAM ");
						sbText.append("  WHERE REPORT_CODE = ? ");
						LogManager.Debug("DeleteReport Code:"+reportCode+", SQL="+sbText.toString());
						stmt = conn.prepareStatement(sbText.toString());
						stmt.setString(1, reportCode);
						stmt.executeUpdate();
						stmt.close();
			            }catch(Exception ex1){
			            	LogManager.WriteLog("DeleteReport Code:"+reportCode + ", SQL=" + sbText.toString(), ex1);
			            }
			        
			            // One try likewise covers the next four tables, including the
			            // MTX_LANG_DICT_LINK rows keyed by LINK_OBJECT_CODE. A failure skips only
			            // the rest of this group.
			            try{
						sbText.delete(0, sbText.length());	
						sbText.append("  DELETE FROM MTX_SQL_REPORT ");
						sbText.append("  WHERE REPORT_CODE = ? ");
						LogManager.Debug("DeleteReport Code:"+reportCode+", SQL="+sbText.toString());
						stmt = conn.prepareStatement(sbText.toString());
						stmt.setString(1, reportCode);
						stmt.executeUpdate();
						stmt.close();
						sbText.delete(0, sbText.length());	
						sbText.append("  DELETE FROM MTX_SQL_ATTR_META ");
						sbText.append("  WHERE REPORT_CODE = ? ");
						LogManager.Debug("DeleteReport Code:"+reportCode+", SQL="+sbText.toString());
						stmt = conn.prepareStatement(sbText.toString());
						stmt.setString(1, reportCode);
						stmt.executeUpdate();
						stmt.close();
						sbText.delete(0, sbText.length());	
						sbText.append("  DELETE FROM MTX_META_USE_REPORT ");
						sbText.append("  WHERE REPORT_CODE = ? ");
						LogManager.Debug("DeleteReport Code:"+reportCode+", SQL="+sbText.toString());
						stmt = conn.prepareStatement(sbText.toString());
						stmt.setString(1, reportCode);
						stmt.executeUpdate();
						stmt.close();
						sbText.delete(0, sbText.length());	
						sbText.append("  DELETE FROM MTX_LANG_DICT_LINK ");
						sbText.append("  WHERE LINK_OBJECT_CODE = ? ");
						LogManager.Debug("DeleteReport Code:"+reportCode+", SQL="+sbText.toString());
						stmt = conn.prepareStatement(sbText.toString());
						stmt.setString(1, reportCode);
						stmt.executeUpdate();
						stmt.close();
			            }catch(Exception ex1){
			            	LogManager.WriteLog("DeleteReport Code:"+reportCode + ", SQL=" + sbText.toString(), ex1);
			            }
					// The commit on the direct path happens after all best-effort groups have run.
					conn.CommitTransaction();
					return "";
		        }

			// Reached when the delegated call returned without a fail result.
			return "";
		}catch (Exception e){ 
			LogManager.WriteLog("DeleteReport Code:"+reportCode, e);
			if(conn != null){ try{ conn.RollBackTransaction(); }catch(Exception ig1){ } }
                                               return e.getMessage();
		} finally {
			try { if(result != null) result.close(); }catch (Exception ign){ }
			try { if(stmt != null) stmt.close(); }catch (Exception ign) { }
			if(conn != null) conn.Close();
		}
	}
	
    /**
     * Renames a folder after checking that no folder under the same parent already uses the name,
     * either as FOLDER_NAME or, when dictionary handling is on, in the language column. Returns an
     * empty string on success, NO_AUTHORITY, FILE_EXIST, or the exception message after rollback.
     */
    public String UpdateFolderName(String folderCode,String folderName,  String userCode, String deptCode, int langIdx, int updatelang, boolean chkAuth) {
        DataBaseConnection conn = null;
        PreparedStatement stmt = null;
        ResultSet result = null;
        
        try{
            //LanguageProcess Option 에 따른 수정
            int languageOption = Utility.ToInteger(XMatrix.getRepOption("DIALOG_LANG_PROCESS_TYPE"), 0);
            // Dictionary handling needs both a positive language index and a non-negative option.
            // Otherwise updatelang becomes 0, and only FOLDER_NAME is compared and written.
            if(langIdx < 1 || languageOption < 0)updatelang = 0;            

            if(Utility.IsNullOrEmpty(folderCode)){ 
                throw new Exception("The parameter is invalid.[folderCode]");}
			if(Utility.IsNullOrEmpty(folderName)) {
				throw new Exception("The parameter is invalid.[folderName]");}
                                          
            Timestamp times = new Timestamp(System.currentTimeMillis());
            conn = DataBaseConnection.getDefaultConnection();
            conn.BeginTransaction();
            StringBuffer sbText = new StringBuffer();

            if(chkAuth){
                 if(Utility.IsNullOrEmpty(deptCode)){
                              MatrixUtil util = new MatrixUtil();
                              deptCode = util.SetDeptInfo(userCode);
                 } 
                 if(!checkAuthority(conn,folderCode ,userCode,  deptCode, 2))
                 {return "NO_AUTHORITY";}
            }

			//LanguageProcess Option 에 따른 수정
               
               sbText.delete(0, sbText.length());
               // langIdx picks a column by name, so 3 gives LANG.COMMENTS3; being an int, it adds
               // only digits to the SQL. The sibling set is found through the folder's own
               // PARENT_FOLDER_CODE and includes the folder itself, so submitting its current name
               // also counts as a match.
               if(updatelang>0 && langIdx>0){
                  sbText.append("  SELECT COUNT(*) AS CNT FROM MTX_FOLDER T1 ");
                  sbText.append("   LEFT OUTER JOIN MTX_META_DICTIONARY LANG ON T1.FOLDER_CODE = LANG.DICTIONARY_OBJECT_CODE ");
                  sbText.append("  WHERE T1.PARENT_FOLDER_CODE = (");
                  sbText.append("     SELECT PARENT_FOLDER_CODE FROM MTX_FOLDER WHERE FOLDER_CODE= ? ");
                  sbText.append("   )");
                  sbText.append("   AND (T1.FOLDER_NAME = ?  OR LANG.COMMENTS"+langIdx+" = ? )");
                  LogManager.Debug("UpdateFolderName:CODE=["+folderCode+"],NAME=["+folderName+"]", sbText.toString());
                  stmt = conn.prepareStatement(sbText.toString());
                  stmt.setString(1, folderCode);stmt.setString(2, folderName);
                  stmt.setString(3, folderName);
               }else{
                  sbText.append("  SELECT COUNT(*) AS CNT FROM MTX_FOLDER  ");
                  sbText.append("  WHERE PARENT_FOLDER_CODE = (");
                  sbText.append("     SELECT PARENT_FOLDER_CODE FROM MTX_FOLDER WHERE FOLDER_CODE= ? ");
                  sbText.append("   )");
                  sbText.append("   AND FOLDER_NAME = ? ");
                  LogManager.Debug("UpdateFolderName::CODE=["+folderCode+"],NAME=["+folderName+"]", sbText.toString());
                  stmt = conn.prepareStatement(sbText.toString());
                  stmt.setString(1, folderCode);stmt.setString(2, folderName);
               }
               result = stmt.executeQuery(); 
               while(result.next())
               {
                  // Any positive count returns FILE_EXIST before the update, so nothing has been
                  // written at that point.
                  if(result.getInt(1) > 0)return "FILE_EXIST";
               }
               stmt.close(); result.close();
               
            sbText.delete(0, sbText.length());
            // FOLDER_NAME and MODIFY_DATE are updated whatever updatelang is; the dictionary step
            // below only adds the translated name.
            sbText.append(" UPDATE MTX_FOLDER ");
            sbText.append(" SET  FOLDER_NAME = ? ");sbText.append("    , MODIFY_DATE = ? ");
            sbText.append(" WHERE  FOLDER_CODE = ? ");
            LogManager.Debug("UpdateFolderName:CODE=["+folderCode+"],NAME=["+folderName+"]", sbText.toString());
            stmt = conn.prepareStatement(sbText.toString());
            stmt.setString(1, folderName);stmt.setTimestamp(2, times);stmt.setString(3, folderCode);
            stmt.executeUpdate();
            stmt.close(); 
          //LanguageProcess Option 에 따른 수정
            if(updatelang>0) {
               // updatelang 1 only updates an existing dictionary row. Value 2 also inserts one
               // with object type F0 when none exists, writing the name as both OBJECT_NAME and
               // the language column.
               sbText.delete(0, sbText.length());
               sbText.append("SELECT COUNT(*) AS CNT FROM  MTX_META_DICTIONARY WHERE DICTIONARY_OBJECT_CODE = ? ");
               LogManager.Debug("UpdateFolderName:CODE=["+folderCode+"],NAME=["+folderName+"]", sbText.toString());
               stmt = conn.prepareStatement(sbText.toString());
               stmt.setString(1, folderCode);
               result = stmt.executeQuery(); 
               boolean isUpdate = false;
               while(result.next()) if(result.getInt(1) > 0) isUpdate = true;
               stmt.close(); result.close();
               if(isUpdate && langIdx>0){
                  sbText.delete(0, sbText.length());
                  sbText.append(" UPDATE  MTX_META_DICTIONARY SET COMMENTS"+langIdx+" = ? WHERE DICTIONARY_OBJECT_CODE = ? ");
                  LogManager.Debug("UpdateFolderName:CODE=["+folderCode+"],NAME=["+folderName+"]", sbText.toString());
                  stmt = conn.prepareStatement(sbText.toString());
                  stmt.setString(1, folderName);stmt.setString(2, folderCode);
                  stmt.executeUpdate();
                  stmt.close(); 
               }else if(updatelang==2 && langIdx>0){
                  sbText.delete(0, sbText.length());
                  sbText.append(" INSERT INTO MTX_META_DICTIONARY ");
                  sbText.append(" ( DICTIONARY_OBJECT_CODE, OBJECT_CODE, OBJECT_NAME, COMMENTS"+langIdx+" )");
                  sbText.append(" VALUES( ?, 'F0', ? , ?) ");
                  LogManager.Debug("UpdateFolderName:CODE=["+folderCode+"],NAME=["+folderName+"]", sbText.toString());
                  stmt = conn.prepareStatement(sbText.toString());
                  stmt.setString(1, folderCode);stmt.setString(2, folderName);stmt.setString(3, folderName);
                  stmt.executeUpdate();
                  stmt.close(); 
               }
            }
            conn.CommitTransaction();
            return "";
        }catch (Exception e){
            LogManager.WriteLog("UpdateFolderName", e);
            if(conn != null){ try{ conn.RollBackTransaction(); }catch(Exception ig1){ } }
            return e.getMessage();
        } finally {
            try { if(result != null) result.close(); }catch (Exception ign){ }
            try { if(stmt != null) stmt.close(); }catch (Exception ign) { }
            if(conn != null) conn.Close();
        }
    }

    
    /**
     *
     * <pre>
     * comment :rename
     * </pre>
     * @param code
     * @param name
     * @param desc
     * @param userCode
     * @param deptCode
     * @param langIdx
     * @param updatelang
     * @param chkAuth
     * @param moduleCode
     * @return
     */
    public String UpdateReportName(String code,String name,String desc,  String userCode, String deptCode, int langIdx, int updatelang, boolean chkAuth, String moduleCode) {
		DataBaseConnection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		try{
			// Code and name are required. desc may be null and is written as given, replacing the
			// stored REPORT_DESC.
			if(Utility.IsNullOrEmpty(code)) {throw new Exception("The parameter is invalid.[reportCde]");}
			if(Utility.IsNullOrEmpty(name)) {throw new Exception("The parameter is invalid.[reportName]");}
                                          
			Timestamp times = new Timestamp(System.currentTimeMillis());
			
			conn = DataBaseConnection.getDefaultConnection();
			conn.BeginTransaction();
			StringBuffer sbText = new StringBuffer();

            
            if(chkAuth){
                if(Utility.IsNullOrEmpty(deptCode)){
                    MatrixUtil util = new MatrixUtil();
                    deptCode = util.SetDeptInfo(userCode);
                } 
                if(!checkAuthority(conn,code ,userCode,  deptCode, 2))
                {return "NO_AUTHORITY";}
            }
                                
		 //LanguageProcess Option 에 따른 수정
			int languageOption = Utility.ToInteger(XMatrix.getRepOption("DIALOG_LANG_PROCESS_TYPE"), 0);
			// Unlike UpdateFolderName, langIdx is not reset here. Each dictionary step below tests
			// langIdx > 0 on its own.
			if(languageOption < 0)updatelang = 0;

			sbText.delete(0, sbText.length());	
			// Grouping by REPORT_CODE returns one row, with its code, for each report in the same
			// folder whose name matches. A non-empty moduleCode limits the match to that module
			// and adds one more parameter: the fourth in the language query, the third in the
			// plain one.
			if(updatelang>0 && langIdx > 0){
				sbText.append("  SELECT COUNT(*) AS CNT, T1.REPORT_CODE AS CODE, T1.REPORT_DESC AS DES  FROM MTX_REPORT T1 ");
				sbText.append("   LEFT OUTER JOIN MTX_META_DICTIONARY LANG ON T1.REPORT_CODE = LANG.DICTIONARY_OBJECT_CODE ");
				sbText.append("  WHERE T1.FOLDER_CODE = (");
				sbText.append("     SELECT FOLDER_CODE FROM MTX_REPORT WHERE REPORT_CODE = ? ");
				sbText.append("   )");
				sbText.append("   AND (T1.REPORT_NAME = ?  OR LANG.COMMENTS"+langIdx+" = ? )");
                 if(!Utility.IsNullOrEmpty(moduleCode)){
                     sbText.append("   AND T1.MODULE_CODE = ?  ");
                 }
                 sbText.append("   GROUP BY T1.REPORT_CODE, T1.REPORT_DESC ");
				
				LogManager.Debug("UpdateReportName:CODE=["+code+"],NAME=["+name+"]", sbText.toString());
				stmt = conn.prepareStatement(sbText.toString());
				stmt.setString(1, code);stmt.setString(2, name);
				stmt.setString(3, name);
                 if(!Utility.IsNullOrEmpty(moduleCode)){
                     stmt.setString(4, moduleCode);
                 }
			}else{
				sbText.append("  SELECT COUNT(*) AS CNT, T1.REPORT_CODE AS CODE, T1.REPORT_DESC AS DES  FROM MTX_REPORT  T1 ");
				sbText.append("  WHERE T1.FOLDER_CODE = (");
				sbText.append("     SELECT FOLDER_CODE FROM MTX_REPORT WHERE REPORT_CODE = ? ");
				sbText.append("   )");
				sbText.append("   AND T1.REPORT_NAME = ? ");
                 if(!Utility.IsNullOrEmpty(moduleCode)){
                     sbText.append("   AND T1.MODULE_CODE = ?  ");
                 }
                 sbText.append("   GROUP BY T1.REPORT_CODE, T1.REPORT_DESC ");

				LogManager.Debug("UpdateReportName:CODE=["+code+"],NAME=["+name+"]", sbText.toString());
				stmt = conn.prepareStatement(sbText.toString());
				stmt.setString(1, code);stmt.setString(2, name);
                 if(!Utility.IsNullOrEmpty(moduleCode)){
                     stmt.setString(3, moduleCode);
                 }
			}
			result = stmt.executeQuery(); 
			while(result.next())
            {
				// A match whose code equals the report's own code is skipped, so keeping the
				// current name is allowed. The found code is upper-cased before the comparison.
				// For example, with code R001 a row for R001 passes, while a row for R002 returns
				// FILE_EXIST.
				if(result.getInt("CNT") > 0) {
					String id = result.getString("CODE").toUpperCase();
					if(!id.equals(code))
						return "FILE_EXIST";
				}

            }
			stmt.close(); result.close();
			//LanguageProcess Option 에 따른 수정 END

                                                sbText.delete(0, sbText.length());
                                                // Name, description, modifying user and time are
                                                // written together in one statement.
                                                sbText.append(" UPDATE MTX_REPORT ");
                                                sbText.append(" SET  REPORT_NAME = ? ");sbText.append("     ,REPORT_DESC = ? ");
                                                sbText.append("     ,MODIFY_CODE = ? ");
                                                sbText.append("     ,MODIFY_DATE = ? ");
                                                sbText.append(" WHERE  REPORT_CODE = ? ");
                                                LogManager.Debug("UpdateReportName:CODE=["+code+"],NAME=["+name+"],DESC=["+desc+"],MODIFY_CODE=["+userCode+"]", sbText.toString());
                                                stmt = conn.prepareStatement(sbText.toString());
                                                stmt.setString(1, name);stmt.setString(2, desc);stmt.setString(3, userCode);stmt.setTimestamp(4, times);stmt.setString(5, code);
                                                stmt.executeUpdate();
                                                stmt.close(); 
			//LanguageProcess Option 에 따른 수정
			  if(updatelang>0 && langIdx > 0) {
			     // Same dictionary rule as for folders. Value 1 updates an existing row; value 2
			     // may also insert one, with object type R0.
			     sbText.delete(0, sbText.length());
			     sbText.append("SELECT COUNT(*) AS CNT FROM  MTX_META_DICTIONARY WHERE DICTIONARY_OBJECT_CODE = ? ");
			     LogManager.Debug("UpdateReportName:CODE=["+code+"],NAME=["+name+"]", sbText.toString());
			     stmt = conn.prepareStatement(sbText.toString());
			     stmt.setString(1, code);
			     result = stmt.executeQuery(); 
			     boolean isUpdate = false;
			     while(result.next())if(result.getInt("CNT") > 0) isUpdate = true;
			     stmt.close(); result.close();
			     if(isUpdate && langIdx > 0){
			        sbText.delete(0, sbText.length());
			        sbText.append(" UPDATE  MTX_META_DICTIONARY SET COMMENTS"+langIdx+" = ? WHERE DICTIONARY_OBJECT_CODE = ? ");
			        LogManager.Debug("UpdateReportName:CODE=["+code+"],NAME=["+name+"]", sbText.toString());
			        stmt = conn.prepareStatement(sbText.toString());
			        stmt.setString(1, name);stmt.setString(2, code);
			        stmt.executeUpdate();
			        stmt.close(); 
			     }else if(updatelang==2 && langIdx > 0){
			        sbText.delete(0, sbText.length());
			        sbText.append(" INSERT INTO MTX_META_DICTIONARY ");
			        sbText.append(" ( DICTIONARY_OBJECT_CODE, OBJECT_CODE, OBJECT_NAME, COMMENTS"+langIdx+" )");
			        sbText.append(" VALUES( ?, 'R0', ? , ?) ");
			        LogManager.Debug("UpdateReportName:CODE=["+code+"],NAME=["+name+"]", sbText.toString());
			        stmt = conn.prepareStatement(sbText.toString());
			        stmt.setString(1, code);stmt.setString(2, name);stmt.setString(3, name);
			        stmt.executeUpdate();
				    stmt.close(); 
			     }
			  }
			//LanguageProcess Option 에 따른 수정 END
			conn.CommitTransaction();
			return "";
		}catch (Exception e){
			LogManager.WriteLog("UpdateReportName", e);
			if(conn != null){ try{ conn.RollBackTransaction(); }catch(Exception ig1){ } }
			return e.getMessage();
		} finally {
			try { if(result != null) result.close(); }catch (Exception ign){ }
			try { if(stmt != null) stmt.close(); }catch (Exception ign) { }
			if(conn != null) conn.Close();
		}
	}

	
	/**
	 * Creates a child folder under parentFolderCode with a new FLD code. It grants the creating
	 * user a direct U0 authority row carrying the number passed as parentAuth, and can optionally
	 * record the name in the dictionary. Returns an empty string on success, NO_AUTHORITY,
	 * FOLDER_EXIST, or the exception message after rollback.
	 */
	public String CreateFolder(String parentFolderCode,String folderName,int parentAuth,  String userCode, String deptCode, int langIdx, int updatelang, boolean chkAuth) {
		DataBaseConnection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		Timestamp times = new Timestamp(System.currentTimeMillis());   
	    int cnt = 0;
		try{
			if(Utility.IsNullOrEmpty(parentFolderCode)){ 
				throw new Exception("The parameter is invalid.[parentFolderCode]");}
			if(Utility.IsNullOrEmpty(folderName)){ 
				throw new Exception("The parameter is invalid.[folderName]");}
			
			//FLD + generated code
			MatrixUtil util = new MatrixUtil();
        	// The code is generated before the connection opens: FLD followed by the upper-cased
        	// value from MatrixUtil.newCodeGenerate.
        	String newfolderCode = "FLD"+util.newCodeGenerate().toUpperCase();
        	
        	conn = DataBaseConnection.getDefaultConnection();
        	conn.BeginTransaction();
        	StringBuffer sbText = new StringBuffer();
        	
        	//AUTHORITY CHECK BLOCK ************START
            if(chkAuth){
                if(Utility.IsNullOrEmpty(deptCode)){
                    deptCode = util.SetDeptInfo(userCode);
                } 
                // Creating requires bit 4 on the parent folder, so numbers 4, 5, 6 and 7 are
                // accepted. Renames and deletes in this class ask for bit 2 instead.
                if(!checkAuthority(conn,parentFolderCode ,userCode,  deptCode, 4))
                {return "NO_AUTHORITY";}
            }
          //AUTHORITY CHECK BLOCK ************END
            
			//LanguageProcess Option 에 따른 수정
				          
            sbText.delete(0, sbText.length());
            int languageOption = Utility.ToInteger(XMatrix.getRepOption("DIALOG_LANG_PROCESS_TYPE"), 0);
            // -1 has the same effect here as 0. Both the language-aware duplicate check and the
            // dictionary write below need updatelang above 0.
            if(languageOption < 0)updatelang = -1;
            if(updatelang>0 && langIdx > 0){
               sbText.append("  SELECT COUNT(*) AS CNT FROM MTX_FOLDER T1 ");
               sbText.append("   LEFT OUTER JOIN MTX_META_DICTIONARY LANG ON T1.FOLDER_CODE = LANG.DICTIONARY_OBJECT_CODE ");
               sbText.append("  WHERE T1.PARENT_FOLDER_CODE = ?");
               sbText.append("   AND (T1.FOLDER_NAME = ?  OR LANG.COMMENTS"+langIdx+" = ? )");
               LogManager.Debug("CreateFolder:CODE=["+parentFolderCode+"],NAME=["+folderName+"]", sbText.toString());
               stmt = conn.prepareStatement(sbText.toString());
               stmt.setString(1, parentFolderCode);stmt.setString(2, folderName);
               stmt.setString(3, folderName);
            }else{
               sbText.append("  SELECT COUNT(*) AS CNT FROM MTX_FOLDER  ");
               sbText.append("  WHERE PARENT_FOLDER_CODE = ? ");
               sbText.append("   AND FOLDER_NAME = ? ");
               LogManager.Debug("CreateFolder:CODE=["+parentFolderCode+"],NAME=["+folderName+"]", sbText.toString());
               stmt = conn.prepareStatement(sbText.toString());
               stmt.setString(1, parentFolderCode);stmt.setString(2, folderName);
            }
            result = stmt.executeQuery(); 
            cnt = 0;
            while(result.next())
            {
               cnt = result.getInt(1);
            }
            stmt.close(); result.close();
            
            // For example, an existing child of the same parent with the requested name gives a
            // positive count and returns FOLDER_EXIST before anything is inserted.
            if(cnt > 0)return "FOLDER_EXIST";
            
          //LanguageProcess Option 에 따른 수정 END
        	sbText.delete(0, sbText.length());	
        	// Inserting through a SELECT on the parent row derives depth and order. A parent at
        	// depth 2 whose children have FOLDER_SEQ 1 and 3 gives the new folder depth 3 and
        	// FOLDER_SEQ 4. With no children, COALESCE turns the NULL maximum into 0, so the first
        	// child gets 1. If the parent row is absent, the SELECT yields no row to insert.
        	sbText.append(" INSERT INTO MTX_FOLDER ( FOLDER_CODE, FOLDER_NAME, FOLDER_DEPTH, PARENT_FOLDER_CODE, FOLDER_SEQ, OWNER_CODE, CREATE_DATE, MODIFY_DATE ) ");
        	sbText.append(" SELECT   ? ");
        	sbText.append("\t\t, ? ");
        	sbText.append("\t\t, FOLDER_DEPTH + 1 ");
        	sbText.append("\t\t, FOLDER_CODE ");
        	sbText.append("\t\t, (SELECT COALESCE(MAX(FOLDER_SEQ), 0) + 1 FROM MTX_FOLDER WHERE PARENT_FOLDER_CODE = ?) ");
        	sbText.append("\t\t, ? ");
        	sbText.append("\t\t, ? ");
        	sbText.append("\t\t, ? ");
        	sbText.append(" FROM MTX_FOLDER ");
        	sbText.append(" WHERE FOLDER_CODE = ? ");
        	LogManager.Debug("CreateFolder:PARENT=["+parentFolderCode+"],CODE=["+newfolderCode+"],NAME=["+folderName+"]", sbText.toString());
        	stmt = conn.prepareStatement(sbText.toString());
            	// Parameter 3 feeds the sequence subquery and parameter 7 the outer WHERE clause;
            	// both carry the parent code.
            	stmt.setString(1, newfolderCode);
            	stmt.setString(2, folderName);
            	stmt.setString(3, parentFolderCode);
            	stmt.setString(4, userCode);
            	stmt.setTimestamp(5, times);
            	stmt.setTimestamp(6, times);
            	stmt.setString(7, parentFolderCode);
            	stmt.executeUpdate();
        	stmt.close(); 
        	
        	//AUTH DATA INSERT
        	sbText.delete(0, sbText.length());
            // The new row makes the creating user (U0) the subject and the new folder (F0) the
            // object, with parentAuth copied in as AUTHORITY_NO.
            sbText.append("INSERT INTO  MTX_AUTHORITY (AUTH_SUBJECT_CODE, AUTH_OBJECT_CODE, SUBJECT_CODE, OBJECT_CODE, AUTHORITY_NO, CREATE_DATE, MODIFY_DATE) VALUES (");
            sbText.append("?, ?, ?, ?, ?, ?, ? )");
            LogManager.Debug("CreateFolder:CODE=["+newfolderCode+"],AUTH =["+parentAuth+"]", sbText.toString());
			stmt = conn.prepareStatement(sbText.toString());
            stmt.setString(1, userCode);
            stmt.setString(2, newfolderCode);   
            stmt.setString(3, "U0");
            stmt.setString(4, "F0");
            stmt.setInt(5, parentAuth);
            stmt.setTimestamp(6, times);
            stmt.setTimestamp(7, times);
            stmt.executeUpdate();
            stmt.close();
          //LanguageProcess Option 에 따른 수정 
            if(updatelang>0 && langIdx > 0)
            {
               sbText.delete(0, sbText.length());
               sbText.append("SELECT COUNT(*) AS CNT FROM  MTX_META_DICTIONARY WHERE DICTIONARY_OBJECT_CODE = ? ");
               LogManager.Debug("CreateFolder:CODE=["+newfolderCode+"],NAME=["+folderName+"]", sbText.toString());
               stmt = conn.prepareStatement(sbText.toString());
               stmt.setString(1, newfolderCode);
               result = stmt.executeQuery(); 
               boolean isUpdate = false;
               while(result.next())if(result.getInt(1) > 0) isUpdate = true;
               stmt.close(); result.close();
               // The enclosing condition already guarantees langIdx > 0, so updatelang alone
               // decides between update and, for value 2, insert.
               if(isUpdate){
                  sbText.delete(0, sbText.length());
                  sbText.append(" UPDATE  MTX_META_DICTIONARY SET COMMENTS"+langIdx+" = ? WHERE DICTIONARY_OBJECT_CODE = ? ");
                  LogManager.Debug("CreateFolder:CODE=["+newfolderCode+"],NAME=["+folderName+"]", sbText.toString());
                  stmt = conn.prepareStatement(sbText.toString());
                  stmt.setString(1, folderName);
                  stmt.setString(2, newfolderCode);
                  stmt.executeUpdate();
                  stmt.close(); 
               }else if(updatelang==2){
                  sbText.delete(0, sbText.length());
                  sbText.append(" INSERT INTO MTX_META_DICTIONARY ");
                  sbText.append(" ( DICTIONARY_OBJECT_CODE, OBJECT_CODE, OBJECT_NAME, COMMENTS"+langIdx+" )");
                  sbText.append(" VALUES( ?, 'F0', ? , ?) ");
                  LogManager.Debug("CreateFolder:CODE=["+newfolderCode+"],NAME=["+folderName+"]", sbText.toString());
                  stmt = conn.prepareStatement(sbText.toString());
                  stmt.setString(1, newfolderCode);stmt.setString(2, folderName);stmt.setString(3, folderName);
                  stmt.executeUpdate();
                  stmt.close(); 
               }
            }
          //LanguageProcess Option 에 따른 수정 END
        	
			conn.CommitTransaction();
			return "";
		}catch (Exception e){ 
			LogManager.WriteLog("CreateFolder", e);
			if(conn != null){ try{ conn.RollBackTransaction(); }catch(Exception ig1){ } }
			return e.getMessage();
		} finally {
			try { if(result != null) result.close(); }catch (Exception ign){ }
			try { if(stmt != null) stmt.close(); }catch (Exception ign) { }
			if(conn != null) conn.Close();
		}
	}
	
    /**
    *
    * <pre>
    * comment :open validate
    * </pre>
    * @param folderCode
    * @param reportCode
    * @param reportName
    * @param moduleCodes
    * @param userCode
    * @param deptCode
    * @param langIdx
    * @param checkAuth
    * @return
    */
    public KeyValueItem OpenValidateFileName(String folderCode, String reportCode, String reportName, String moduleCodes,
         String userCode, String deptCode, int langIdx, boolean checkAuth) {
        // Looks for a report with the given name in a folder for any of the given modules, without
        // writing anything, so no transaction is opened. Results are NO_AUTHORITY, FILE_EXIST with
        // the matching code, FILE_NOT_EXIST, or NG with the exception message.
        DataBaseConnection conn = null;
        PreparedStatement stmt = null;
        ResultSet result = null;  
        try{
            if(Utility.IsNullOrEmpty(folderCode)){
                throw new Exception("The parameter is invalid.[folderCode]");
            }
            if(Utility.IsNullOrEmpty(reportName)){
                throw new Exception("The parameter is invalid.[reportName]");
            }
            if(Utility.IsNullOrEmpty(moduleCodes)){
                throw new Exception("The parameter is invalid.[moduleCodes]");
            }
              
            conn = DataBaseConnection.getDefaultConnection();
            StringBuffer sbText = new StringBuffer();
            
          // The department list is resolved even when checkAuth is false; it is used only in the
          // authority SQL.
          if(Utility.IsNullOrEmpty(deptCode)){
                MatrixUtil util = new MatrixUtil();
                deptCode = util.SetDeptInfo(userCode);
          }  
          //보고서 코드가 주어진 경우
            if (reportCode != null && !Utility.IsNullOrEmpty(reportCode)) {
                if(checkAuth && !checkAuthority(conn,reportCode ,userCode,  deptCode, 2))
                {return new KeyValueItem(ERROR_RESULTS.NO_AUTHORITY);}
                return new KeyValueItem(ERROR_RESULTS.FILE_EXIST, reportCode);//중복 보고서명 존재          
            }
            
          //동일보고서명 체크
            sbText.delete(0, sbText.length());
            int languageOption = Utility.ToInteger(XMatrix.getRepOption("DIALOG_LANG_PROCESS_TYPE"), 0);
            // A negative language option forces the plain name query by setting langIdx to -1.
            if(languageOption < 0)langIdx = -1;
            // Module codes are split and bound one parameter each. For example, 'M1','M2' becomes
            // MODULE_CODE IN (?, ?) with M1 and M2 bound.
            String[] moduleList = splitCodeList(moduleCodes);
            if(langIdx > 0){
                sbText.append(" SELECT \tT1.REPORT_CODE  FROM MTX_REPORT T1 ");
                sbText.append(" LEFT OUTER JOIN MTX_META_DICTIONARY T2 ON T1.REPORT_CODE = T2.DICTIONARY_OBJECT_CODE  ");
                sbText.append(" WHERE T1.FOLDER_CODE = ? ");
                sbText.append("  AND  T1.MODULE_CODE IN (" + placeholders(moduleList.length) + ")");
                sbText.append("  AND  ( T1.REPORT_NAME = ? ");
                sbText.append("       OR T2.COMMENTS" + langIdx + " = ? ) ");
            }else{
                 sbText.append(" SELECT \tT1.REPORT_CODE  FROM MTX_REPORT T1 ");
                 sbText.append(" WHERE T1.FOLDER_CODE = ? ");
                 sbText.append("  AND  T1.MODULE_CODE IN (" + placeholders(moduleList.length) + ")");
                 sbText.append("  AND  T1.REPORT_NAME = ? ");
            }
            LogManager.Debug("OpenValidateFileName (Check Report Name duplication SQL) =" + sbText.toString());
            stmt = conn.prepareStatement(sbText.toString());
            // Binding follows the SQL text: folder, each module, the name, then the name again for
            // the language column when langIdx is positive. With two modules that makes 4 or 5
            // parameters.
            int paramIdx = 1;
            stmt.setString(paramIdx++, folderCode);
            for(String module : moduleList) stmt.setString(paramIdx++, module);
            stmt.setString(paramIdx++, reportName);
            if(langIdx > 0) stmt.setString(paramIdx++, reportName);
            result = stmt.executeQuery();
            // reportCode is reused to hold the match. When several reports match, the last row
            // read wins; with no row it stays null, which leads to FILE_NOT_EXIST.
            reportCode = null;
            while(result.next()) {
                reportCode = result.getString(1);
            }
            result.close();
            stmt.close(); 
            
            if(!Utility.IsNullOrEmpty(reportCode)) { //- 중복된 보고서이며
                if(checkAuth) {
                     
                    //권한체크
                    sbText.delete(0, sbText.length());
                    // Written out instead of calling checkAuthority, but it asks the same
                    // question. The AUTHORITY_NO filter 2, 3, 6, 7 sits inside each union branch
                    // rather than after them.
                    sbText.append(" SELECT  COUNT(*) AS CNT ");
                    sbText.append("   FROM (       ");
                    sbText.append("       SELECT * FROM MTX_AUTHORITY       ");
                    sbText.append("       WHERE SUBJECT_CODE ='G0'          ");
                    sbText.append("         AND AUTH_SUBJECT_CODE   IN (       ");
                    sbText.append("                        SELECT A.GROUP_CODE  FROM MTX_GROUP A       ");
                    sbText.append("                        INNER JOIN MTX_GROUP_LINK B        ");
                    sbText.append("                        ON A.GROUP_CODE = B.GROUP_CODE       ");
                    sbText.append("                        AND B.USER_CODE = ? ");
                    sbText.append("             )       ");
                    sbText.append("         AND AUTH_OBJECT_CODE = ? ");
                    sbText.append("         AND AUTHORITY_NO IN (2,3,6,7)  ");
                    sbText.append("       UNION ALL   ");
                    sbText.append("       SELECT * FROM MTX_AUTHORITY       ");
                    sbText.append("       WHERE SUBJECT_CODE ='U0'          ");
                    sbText.append("         AND AUTH_SUBJECT_CODE = ? ");
                    sbText.append("         AND AUTH_OBJECT_CODE = ? ");
                    sbText.append("         AND AUTHORITY_NO IN (2,3,6,7)  ");
                    sbText.append("       UNION ALL     ");
                    sbText.append("       SELECT * FROM MTX_AUTHORITY       ");
                    sbText.append("       WHERE SUBJECT_CODE = 'O0'         ");
                    sbText.append("         AND AUTH_SUBJECT_CODE IN ("+deptCode+") ");
                    sbText.append("         AND AUTH_OBJECT_CODE = ? ");
                    sbText.append("         AND AUTHORITY_NO IN (2,3,6,7)  ");
                    sbText.append("   ) AUTH  ");
                    LogManager.Debug("OpenValidateFileName(Report Authority SQL) =" + sbText.toString());
                    stmt = conn.prepareStatement(sbText.toString());
                    stmt.setString(1, userCode);
                    stmt.setString(2, reportCode);
                    stmt.setString(3, userCode);
                    stmt.setString(4, reportCode);
                    stmt.setString(5, reportCode);
                    result = stmt.executeQuery();
                    int cnt = 0;
                    while(result.next()) {
                        cnt = result.getInt(1);
                     }
                    result.close();
                    // A count of zero means no direct, group or department row grants bit 2 on the
                    // matched report.
                    if(cnt <= 0) { return new KeyValueItem(ERROR_RESULTS.NO_AUTHORITY); }                
                    stmt.close(); 
                }
                return new KeyValueItem(ERROR_RESULTS.FILE_EXIST, reportCode);//중복 보고서명 존재        
            }else{ 
                return new KeyValueItem(ERROR_RESULTS.FILE_NOT_EXIST);
            }
            
            } catch (Exception e) {
                LogManager.WriteLog("OpenValidateFileName", e);
                return new KeyValueItem(ERROR_RESULTS.NG, e.getMessage());
            } finally {
                try {if (result != null) result.close();}catch (Exception ign) {}
                try {if (stmt != null) stmt.close();}catch (Exception ign) {}
                if (conn != null) conn.Close();
            }
    }  
	/**
	 * Runs the same duplicate-name search as OpenValidateFileName. The difference is that it first
	 * requires bit 2 on the target folder when checkAuth is set, and when nothing matches it
	 * returns an empty KeyValueItem instead of FILE_NOT_EXIST.
	 */
	public KeyValueItem SaveValidateFileName(String folderCode, String reportCode, String reportName, String moduleCodes, 
			String userCode, String deptCode, int langIdx, boolean checkAuth) {
		DataBaseConnection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null; 
		
		try{
			if(Utility.IsNullOrEmpty(folderCode)) { 
				throw new Exception("The parameter is invalid.[folderCode]");
			}
			
			if(Utility.IsNullOrEmpty(reportName)){
				throw new Exception("The parameter is invalid.[reportName]");
			}
			
			if(Utility.IsNullOrEmpty(moduleCodes)){
				throw new Exception("The parameter is invalid.[moduleCodes]");
			}
			
			new Generator();
			conn = DataBaseConnection.getDefaultConnection();
			StringBuffer sbText = new StringBuffer();
			
			if(Utility.IsNullOrEmpty(deptCode)){
        		MatrixUtil util = new MatrixUtil();
        		deptCode = util.SetDeptInfo(userCode);
        	}
		  // The folder check runs before the reportCode shortcut, so even an explicit report code
		  // is refused when the user lacks bit 2 on the folder.
		  if(checkAuth && !checkAuthority(conn,folderCode ,userCode,  deptCode, 2))
		  {return new KeyValueItem(ERROR_RESULTS.NO_AUTHORITY);}
		  
		  if (reportCode != null && !Utility.IsNullOrEmpty(reportCode)){  
			if(checkAuth && !checkAuthority(conn,reportCode ,userCode,  deptCode, 2))
			{return new KeyValueItem(ERROR_RESULTS.NO_AUTHORITY);}
			return new KeyValueItem(ERROR_RESULTS.FILE_EXIST, reportCode);//중복 보고서명 존재          
		  }
		/*********************************동일 보고서명 체크*************************************/
		sbText.delete(0, sbText.length());
		int languageOption = Utility.ToInteger(XMatrix.getRepOption("DIALOG_LANG_PROCESS_TYPE"), 0);
		
		if(languageOption < 0)langIdx = -1;
		// Same binding scheme as OpenValidateFileName: one parameter per module, then the name
		// once or twice depending on langIdx.
		String[] moduleList = splitCodeList(moduleCodes);
		if(langIdx > 0){
			sbText.append(" SELECT \tT1.REPORT_CODE  FROM MTX_REPORT T1 ");
			sbText.append(" LEFT OUTER JOIN MTX_META_DICTIONARY T2 ON T1.REPORT_CODE = T2.DICTIONARY_OBJECT_CODE  ");
			sbText.append(" WHERE T1.FOLDER_CODE = ? ");
			sbText.append("  AND  T1.MODULE_CODE IN (" + placeholders(moduleList.length) + ")");
			sbText.append("  AND  ( T1.REPORT_NAME = ? ");
			sbText.append("       OR T2.COMMENTS" + langIdx + " = ? ) ");
		}
		else{
			 sbText.append(" SELECT \tT1.REPORT_CODE  FROM MTX_REPORT T1 ");
			 sbText.append(" WHERE T1.FOLDER_CODE = ? ");
			 sbText.append("  AND  T1.MODULE_CODE IN (" + placeholders(moduleList.length) + ")");
			 sbText.append("  AND  T1.REPORT_NAME = ? ");
		}
																				   
		LogManager.Debug("ReportVersionHistory.SaveValidateFileName (Check Report Name duplication SQL) =" + sbText.toString());

		stmt = conn.prepareStatement(sbText.toString());
		int paramIdx = 1;
		stmt.setString(paramIdx++, folderCode);
		for(String module : moduleList) stmt.setString(paramIdx++, module);
		stmt.setString(paramIdx++, reportName);
		if(langIdx > 0) stmt.setString(paramIdx++, reportName);
		result = stmt.executeQuery(); 
		reportCode = null;
		while(result.next()){
			reportCode = result.getString(1);
		}
		result.close();
		stmt.close();
																																	   
		/** 
		* 기존 보고서 파일 덮어쓰기 진행함. 기존에 보고서 파일이 있고, 리소스 ID 및 REPORT_CODE 그대로 사용
		*/
		if(!Utility.IsNullOrEmpty(reportCode))
		{
			// A matching report is returned as FILE_EXIST only if the user also holds bit 2 on it;
			// checkAuthority is used here instead of an inline query.
			if(checkAuth && !checkAuthority(conn,reportCode ,userCode,  deptCode, 2))
			{return new KeyValueItem(ERROR_RESULTS.NO_AUTHORITY);}
			
			return new KeyValueItem(ERROR_RESULTS.FILE_EXIST, reportCode);//중복 보고서명 존재          
		}
		/*********************************동일 보고서명 체크 END*************************************/
		
			return new KeyValueItem();
		
	} catch (Exception e) {
		LogManager.WriteLog("SaveValidateFileName", e);
		return new KeyValueItem(ERROR_RESULTS.NG, e.getMessage());
	} finally {
		try {if (result != null) result.close();}catch (Exception ign) {}
		try {if (stmt != null) stmt.close();}catch (Exception ign) {}
		if (conn != null) conn.Close();
	}
}
	
	/**
	 *
	 * <pre>
	 * comment :
	 * </pre>
	 * @param folderCode
	 * @param reportName
	 * @param moduleCode
	 * @param userCode
	 * @param deptCode
	 * @param langIdx
	 * @param updatelang
	 * @param chkAuth
	 * @param useReturn
	 * @return HAS_REPORT ,HAS_REPORT_NO_WRITE_AUTH ,HAS_REPORT_NO_FOLDER_WRITE_AUTH
	 */
	public String HasReport(String folderCode,String reportName,String moduleCode,  String userCode, String deptCode, int langIdx,int updatelang,boolean chkAuth, String useReturn) {
		// Only the first comma-separated module is bound below. This split runs before the try, so
		// a null moduleCode raises NullPointerException to the caller instead of returning a
		// message.
		String[] moduleCodes = moduleCode.split(",");
		// The language column name, such as LANG.COMMENTS2 for langIdx 2, is built up front and
		// used only when langIdx is 1 or more.
		String langfldnm = "LANG.COMMENTS" + langIdx;
		DataBaseConnection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		try{
			if(Utility.IsNullOrEmpty(folderCode)) {throw new Exception("The parameter is invalid.[folderCode]");}
			if(Utility.IsNullOrEmpty(reportName)) {throw new Exception("The parameter is invalid.[reportName]");}
			if(Utility.IsNullOrEmpty(moduleCode)) {throw new Exception("The parameter is invalid.[moduleCode]");}
			   
			conn = DataBaseConnection.getDefaultConnection();
			StringBuffer sbText = new StringBuffer();
		 //AUTHORITY CHECK BLOCK ************START
            if(chkAuth){
                // All the work happens on this chkAuth path; when chkAuth is false the method
                // returns an empty string, which Run treats as no error. An empty department list
                // is filled from the user first.
                if(Utility.IsNullOrEmpty(deptCode)){
                	MatrixUtil util = new MatrixUtil();
                    deptCode = util.SetDeptInfo(userCode);
                } 
                // One query returns up to three kinds of row, told apart by CODE_NAME: HAS_REPORT
                // rows, one per matching report code, plus one FLD_AUTH row and one REP_AUTH row,
                // each carrying MAX(AUTHORITY_NO).
                if(langIdx < 1){  //1 이상이면 다국어 사용					
                 	sbText.append(" SELECT  'HAS_REPORT'    AS CODE_NAME  ");
                 	sbText.append("        , COUNT(REPORT_CODE)  AS CODE_VALUE  ");
                 	sbText.append("        , REPORT_CODE    AS REPORT_CODE  ");   
                 	sbText.append(" FROM MTX_REPORT WHERE FOLDER_CODE = ? ");
                 	sbText.append("                  AND  REPORT_NAME = ? ");
                 	sbText.append("                  AND  MODULE_CODE = ? ");
					// Because of the GROUP BY, no HAS_REPORT row comes back when nothing matches,
					// so rCnt keeps its initial 0.
					sbText.append("   GROUP BY REPORT_CODE ");	
                }else{
                	sbText.append(" SELECT  'HAS_REPORT'    AS CODE_NAME  ");
                 	sbText.append("        , COUNT(REPORT_CODE)  AS CODE_VALUE  ");
                 	sbText.append("        , REPORT_CODE    AS REPORT_CODE  ");   
                 	sbText.append(" FROM MTX_REPORT T1 "); 
                	sbText.append(" LEFT OUTER JOIN MTX_META_DICTIONARY LANG ON T1.REPORT_CODE = LANG.DICTIONARY_OBJECT_CODE  ");
                	sbText.append(" WHERE T1.FOLDER_CODE = ? ");
                 	sbText.append("     AND  (T1.REPORT_NAME = ? OR  "+langfldnm +"= ?  ) ");         	
                 	sbText.append("     AND   T1.MODULE_CODE = ? ");                    
					 	sbText.append("   GROUP BY REPORT_CODE ");						   
                }
                sbText.append(" UNION ALL ");
                // Folder authority is the highest AUTHORITY_NO on folderCode among the group,
                // direct and department rows. With no rows, MAX is NULL, which getInt reads as 0.
                sbText.append(" SELECT  'FLD_AUTH'      AS CODE_NAME    ");
                sbText.append("        , MAX(AUTHORITY_NO) AS CODE_VALUE   ");
                sbText.append("        , ''                AS REPORT_CODE   ");
                sbText.append("   FROM (       ");
                sbText.append("       SELECT * FROM MTX_AUTHORITY       ");
                sbText.append("       WHERE SUBJECT_CODE ='G0' AND AUTH_SUBJECT_CODE        ");
                sbText.append("                                                   IN (       ");
                sbText.append("                        SELECT A.GROUP_CODE  FROM MTX_GROUP A       ");
                sbText.append("                        INNER JOIN MTX_GROUP_LINK B        ");
                sbText.append("                         ON A.GROUP_CODE = B.GROUP_CODE       ");
                sbText.append("                          AND B.USER_CODE = ? ");
                sbText.append("                     )       ");
                sbText.append("       UNION ALL   ");
                sbText.append("       SELECT * FROM MTX_AUTHORITY       ");
                sbText.append("     WHERE SUBJECT_CODE ='U0' AND AUTH_SUBJECT_CODE = ? ");
                sbText.append("       UNION ALL     ");
                sbText.append("       SELECT * FROM MTX_AUTHORITY       ");
                sbText.append("       WHERE SUBJECT_CODE = 'O0' AND AUTH_SUBJECT_CODE IN ("+deptCode+") ");
                sbText.append("   ) AUTH  ");
                sbText.append(" WHERE AUTH_OBJECT_CODE = ? ");         
                                                
                //REPORT AUTH CHECK     
                sbText.append(" UNION ALL ");
                // Report authority uses the same subjects but takes the highest number over every
                // report in the folder that matches the name and module. With two matching
                // reports, the larger value decides.
                sbText.append(" SELECT  'REP_AUTH'      AS CODE_NAME    ");
                sbText.append("        , MAX(AUTHORITY_NO) AS CODE_VALUE   ");
                sbText.append("        , ''                AS REPORT_CODE   ");
                sbText.append("   FROM (       ");
                sbText.append("       SELECT * FROM MTX_AUTHORITY       ");
                sbText.append("       WHERE SUBJECT_CODE ='G0' AND AUTH_SUBJECT_CODE        ");
                sbText.append("                                                   IN (       ");
                sbText.append("                        SELECT A.GROUP_CODE  FROM MTX_GROUP A       ");
                sbText.append("                        INNER JOIN MTX_GROUP_LINK B        ");
                sbText.append("                         ON A.GROUP_CODE = B.GROUP_CODE       ");
                sbText.append("                          AND B.USER_CODE = ? ");
                sbText.append("                     )       ");
                sbText.append("       UNION ALL   ");
                sbText.append("       SELECT * FROM MTX_AUTHORITY       ");
                sbText.append("     WHERE SUBJECT_CODE ='U0' AND AUTH_SUBJECT_CODE = ? ");
                sbText.append("       UNION ALL     ");
                sbText.append("       SELECT * FROM MTX_AUTHORITY       ");
                sbText.append("       WHERE SUBJECT_CODE = 'O0' AND AUTH_SUBJECT_CODE IN ("+deptCode+") ");
                sbText.append("   ) AUTH  ");
                sbText.append(" WHERE AUTH_OBJECT_CODE IN ( ");
                if(langIdx < 1){  //1 이상이면 다국어 사용             
					  	sbText.append("          SELECT  REPORT_CODE  ");
					  	sbText.append("          FROM MTX_REPORT WHERE FOLDER_CODE = ? ");
					  	sbText.append("                           AND  REPORT_NAME = ? ");
					  	sbText.append("                           AND  MODULE_CODE = ? ");					  
				  }else{
					  	sbText.append("     SELECT  T1.REPORT_CODE  ");
                   	sbText.append("     FROM MTX_REPORT T1 ");
					  	sbText.append(" LEFT OUTER JOIN MTX_META_DICTIONARY LANG ON T1.REPORT_CODE = LANG.DICTIONARY_OBJECT_CODE  ");
                   	sbText.append(" WHERE T1.FOLDER_CODE = ? ");
                   	sbText.append("     AND  (T1.REPORT_NAME = ? OR "+langfldnm +" = ? ) ");
                   	sbText.append("     AND  T1.MODULE_CODE = ? ");
				  }
                sbText.append("  ) ");
                stmt = conn.prepareStatement(sbText.toString());            
                // Binding follows the text order: 3 for HAS_REPORT, 3 for FLD_AUTH and 5 for
                // REP_AUTH make 11 when langIdx is below 1. Each report-name condition then gains
                // a language parameter, making 13.
                int paramIdx = 1;
                //HAS_REPORT
                stmt.setString(paramIdx++, folderCode);
                stmt.setString(paramIdx++, reportName);
                if(langIdx >= 1) stmt.setString(paramIdx++, reportName);
                stmt.setString(paramIdx++, moduleCodes[0]);
                //FLD_AUTH
                stmt.setString(paramIdx++, userCode);
                stmt.setString(paramIdx++, userCode);
                stmt.setString(paramIdx++, folderCode);
                //REP_AUTH
                stmt.setString(paramIdx++, userCode);
                stmt.setString(paramIdx++, userCode);
                stmt.setString(paramIdx++, folderCode);
                stmt.setString(paramIdx++, reportName);
                if(langIdx >= 1) stmt.setString(paramIdx++, reportName);
                stmt.setString(paramIdx++, moduleCodes[0]);
                LogManager.Debug("HasReport:FolderCode="+folderCode+"ReportName="+reportName+", ModuleCode= "+moduleCodes[0]+",USER="+userCode+", DEPT=" +deptCode);
                LogManager.Debug("HasReport:SQL=" + sbText.toString());
                result = stmt.executeQuery();    
                String returnMsg ="";
                String colName = "";
                String reportCode = "";
                Integer rCnt = 0;
                Integer fAuth = 0;
                Integer rAuth = 0;
                
                while(result.next()){
                        colName = result.getString("CODE_NAME").toUpperCase();
                        if(colName.equals("HAS_REPORT")){
                                rCnt = result.getInt("CODE_VALUE");
                                // Any positive count becomes the 9999 flag. The code kept is that
                                // of the last HAS_REPORT row read.
                                if(rCnt > 0)rCnt = 9999;
                                reportCode = result.getString("REPORT_CODE");
                        }else if(colName.equals("FLD_AUTH")){
                                fAuth = result.getInt("CODE_VALUE");
                                // Authority numbers map to flags: exactly 1 gives 1111, any number
                                // with bit 2 set (2, 3, 6, 7) gives 7777, and anything else gives
                                // 0. For example, a maximum of 6 gives 7777, while 5 gives 0
                                // because 5 & 2 is 0. The report flag below uses the same mapping.
                                if(fAuth == 1){fAuth = 1111;}
                                else if((fAuth & 2) != 0){fAuth = 7777;}
                                else {fAuth = 0;}   
                        }else if(colName.equals("REP_AUTH")){
                                rAuth = result.getInt("CODE_VALUE");
                                if(rAuth == 1){rAuth = 1111;}
                                else if((rAuth & 2) != 0){rAuth = 7777;}
                                else {rAuth = 0;}   
                        }
                }
                // Only 7777 counts in this decision, so 1111 behaves like 0. With a match, both
                // flags at 7777 give HAS_REPORT (plus ;code when useReturn is y); the folder flag
                // without the report flag gives HAS_REPORT_NO_WRITE_AUTH; and a missing folder
                // flag gives HAS_REPORT_NO_FOLDER_WRITE_AUTH. Without a match, returnMsg stays
                // empty.
                if(rCnt ==9999){
                      if(fAuth==7777){
                        if(rAuth ==7777){
                        	//useReturn 이 "y" 이면 기존 리포트 코드를 함께 반환
                        	if(useReturn!=null && "y".equals(useReturn))
                        		returnMsg = "HAS_REPORT;"+reportCode;
                        	else
                        		returnMsg = "HAS_REPORT";
                        } else {
                            returnMsg = "HAS_REPORT_NO_WRITE_AUTH";
                        }
                      } else{
                    returnMsg = "HAS_REPORT_NO_FOLDER_WRITE_AUTH";
                      }
                }
                result.close();
                stmt.close();
                return returnMsg;
            }
             //AUTHORITY CHECK BLOCK ************END   
            return "";
        }catch (Exception e){
            LogManager.WriteLog("HasReport", e);
            // Exception text is returned as the status, and Run shows it only in debug mode.
            return e.getMessage();
        } finally {
             try { if(result != null) result.close(); }catch (Exception ign){ }
             try { if(stmt != null) stmt.close(); }catch (Exception ign) { }
             if(conn != null) conn.Close();
        }
    }
	

    /**
     *
     * <pre>
     * comment : update report authority
     * </pre>
     * @param code
     * @param moduleCode (not used)
     * @param authData
     * @param userCode
     * @param deptCode
     * @param chkAuth
     * @param moduelType
     * @return
     */
    public String UpdateAuthority(String code, String moduleCode, String authData, String userCode,String deptCode, boolean chkAuth, String moduelType) {
        // Replaces every authority row of one object code with the triples packed in authData,
        // inside one transaction. A failure rolls back both the delete and the inserts.
        DataBaseConnection conn = null;
        PreparedStatement stmt = null;
        try{
            if(Utility.IsNullOrEmpty(code)) {throw new Exception("The parameter is invalid.[reportCde]");}
            Timestamp times = new Timestamp(System.currentTimeMillis());
            conn = DataBaseConnection.getDefaultConnection();
            conn.BeginTransaction();
            // Any object type other than F0, including null, is stored as R0.
            if(!"F0".equals(moduelType)){    moduelType = "R0";}
            StringBuffer sbText = new StringBuffer();
            if(chkAuth){
                 if(Utility.IsNullOrEmpty(deptCode)){
                              MatrixUtil util = new MatrixUtil();
                             deptCode = util.SetDeptInfo(userCode);
                 }
                 if(!checkAuthority(conn,code ,userCode,  deptCode, 2)){return "NO_AUTHORITY";}  
            }
            sbText.delete(0, sbText.length());
            // Existing rows for the code are deleted first, so an authData with no valid triple
            // leaves the object with no authority rows at all.
            sbText.append("  DELETE FROM MTX_AUTHORITY WHERE AUTH_OBJECT_CODE = ? ");
            LogManager.Debug("UpdateAuthority=["+code+"]", sbText.toString());
            stmt = conn.prepareStatement(sbText.toString());
            stmt.setString(1, code);
            stmt.executeUpdate();  stmt.close(); 
                    
            // authData is a flat list split on the separator and read three items at a time:
            // authority number, subject type, subject code. For 2§U0§USER1§0§G0§GRP1, the first
            // triple is inserted and the second is skipped because its number is 0. A trailing
            // incomplete triple is ignored.
            String[] datas = authData.split(ReportVersionHistory.ERROR_RESULTS.SPLITTER);
            int idx = 0;
            int authNo = 0;
            String subjectType = "";
            String subjectCode = "";
            
            sbText.delete(0, sbText.length());
            sbText.append(" INSERT INTO  MTX_AUTHORITY (");
            sbText.append("\tAUTH_SUBJECT_CODE \t\t,AUTH_OBJECT_CODE \t\t,SUBJECT_CODE ");	 
            sbText.append("\t,OBJECT_CODE \t\t,AUTHORITY_NO \t\t,CREATE_DATE ");
            sbText.append("\t,MODIFY_DATE ) VALUES (?,?,?,?,?,?,?) "); 
               
            stmt = conn.prepareStatement(sbText.toString());
            
            int len = datas.length;
            for(int i=0; i< len; i++){
				// idx is the position within the current triple and is reset to 0 on the third
				// item. The continue for a non-positive number comes after that reset, so the next
				// triple still starts at position 1.
				if(++idx ==1){
					authNo = Utility.ToInteger(datas[i], 0);
				}else if(idx ==2){
					subjectType = datas[i];
				}else if(idx ==3){
					idx = 0;
					subjectCode = datas[i];
					if(authNo <=0 ) continue;
					stmt.clearParameters();
					stmt.setString(1, subjectCode);               
					stmt.setString(2, code);
					stmt.setString(3, subjectType);
					stmt.setString(4, moduelType);
					stmt.setInt(5,authNo);
					stmt.setTimestamp(6, times);
					stmt.setTimestamp(7, times);                
					stmt.addBatch();
				}
                 
            }
            // All inserts go to the database in one batch; when no triple qualified, nothing was
            // added to it.
            stmt.executeBatch(); stmt.close();
            conn.CommitTransaction();
            return "";
        }catch (Exception e){
            LogManager.WriteLog("UpdateAuthority", e);
            if(conn != null){ try{ conn.RollBackTransaction(); }catch(Exception ig1){ } }
            return e.getMessage();
        } finally {
            try { if(stmt != null) stmt.close(); }catch (Exception ign) { }
            if(conn != null) conn.Close();
        }                                
    }   

    /**
     *
     * <pre>
     * comment : modify category
     * </pre> 
     * @param code
     * @param authData
     * @param userCode
     * @param deptCode
     * @param chkAuth
     * @return
     */
    public String UpdateCategory(String code, String authData, String userCode,String deptCode, boolean chkAuth) {
        // Replaces the category links of a report with the category codes packed in authData,
        // split on the separator. Empty items are skipped, and each link gets REPORT_SEQ 10000.
        DataBaseConnection conn = null;
        PreparedStatement stmt = null;
        try{
            if(Utility.IsNullOrEmpty(code)) {throw new Exception("The parameter is invalid.[reportCde]");}
            Timestamp times = new Timestamp(System.currentTimeMillis());
            conn = DataBaseConnection.getDefaultConnection();
            conn.BeginTransaction();

            StringBuffer sbText = new StringBuffer();
            if(chkAuth){
                 if(Utility.IsNullOrEmpty(deptCode)){
                              MatrixUtil util = new MatrixUtil();
                             deptCode = util.SetDeptInfo(userCode);
                 }
                 if(!checkAuthority(conn,code ,userCode,  deptCode, 2)){return "NO_AUTHORITY";}  
            }
            sbText.delete(0, sbText.length());
            // Links are deleted before the inserts, so the call sets the complete category list
            // rather than adding to it.
            sbText.append("  DELETE FROM MTX_CATS_REPORT WHERE REPORT_CODE = ? ");
            LogManager.Debug("UpdateCategory=["+code+"]", sbText.toString());
            stmt = conn.prepareStatement(sbText.toString());
            stmt.setString(1, code);
            stmt.executeUpdate();  stmt.close(); 

            // For C1§§C2 the split gives C1, an empty item and C2, and only C1 and C2 are
            // inserted.
            String[] datas = authData.split(ReportVersionHistory.ERROR_RESULTS.SPLITTER);
            sbText.delete(0, sbText.length());
            sbText.append(" INSERT INTO MTX_CATS_REPORT ( ");
            sbText.append(" \tCATS_CODE \t\t,REPORT_CODE \t\t,REPORT_SEQ "); 
            sbText.append("  \t,CREATE_DATE    ,MODIFY_DATE ");
            sbText.append(" ) VALUES (?,?,?,?,?)  "); 
            stmt = conn.prepareStatement(sbText.toString());
            int len = datas.length;
			for(int i=0; i< len; i++){
				if (!Utility.IsNullOrEmpty(datas[i])){
					stmt.clearParameters();
					stmt.setString(1, datas[i]);               
					stmt.setString(2, code);
					stmt.setInt(3,10000);
					stmt.setTimestamp(4, times);
					stmt.setTimestamp(5, times);
					
					stmt.addBatch();
				}
			}
			stmt.executeBatch(); stmt.close();
			conn.CommitTransaction();
			return "";
		}catch (Exception e){
			LogManager.WriteLog("UpdateAuthority", e);
			if(conn != null){ try{ conn.RollBackTransaction(); }catch(Exception ig1){ } }
			return e.getMessage();
		} finally {
			try { if(stmt != null) stmt.close(); }catch (Exception ign) { }
			if(conn != null) conn.Close();
		}
	}   
}
