/*
 * Serves a session-variable exchange over a servlet request and writes the answer as a text/xml
 * body framed by <@ and @> markers, with records separated by <@r@> and fields by <@c@>.
 * ReadSessionVariables picks the path. With no DATA parameter it returns the filtered session
 * listing built by getSessionVariables. If DATA, after Utility.getDecrypt, equals iCANVAS_INIT and
 * a user is logged in, it calls writeInitServerVaribles, which runs a fixed series of queries on
 * one default connection and streams each row through Utility.getEncrypt. splitDeptCodes turns the
 * comma-separated department string into bind values for that method's department IN list.
 */
package com.gallarel.Data;

import com.gallarel.common.XMatrix;
import com.gallarel.services.MatrixUtil;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SessionVariableManager {
	public static void ReadSessionVariables(HttpServletRequest request,HttpServletResponse response){
		PrintWriter printout = null;
		try{
				
			response.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
			response.setContentType("text/xml;  charset="+XMatrix.WEB_REQUESTCHARSET);
			
			if((XMatrix.WEB_PROTOCOL).equals("https://")){
				response.setHeader("Cache-control", "private");
				response.setHeader("Pragma", "private");
			}
			else{
				response.setHeader("Cache-Control", "no-cache");
				response.setHeader("Pragma", "No-cache");
			}
			
			response.setHeader("Expires", "-1;");
			printout = response.getWriter();
			String pdata = Utility.ToString(request.getParameter("DATA"),"");
			String strUserCd = Utility.ToString(request.getSession().getAttribute("USER_CODE"),"");
			String strDeptCd = Utility.ToString(request.getSession().getAttribute("DeptCode"),"");
			// An absent or empty DATA parameter selects the listing path and writes the result of
			// getSessionVariables between the block markers.
			if(Utility.IsNullOrEmpty(pdata)){
				printout.write("<@"+getSessionVariables(request)+"@>");
				return;
			}

			pdata = Utility.getDecrypt(pdata);			
			// Any decrypted value other than the init marker ends the request with an empty body.
			if(!Utility.StringEquals(pdata, "iCANVAS_INIT"))
				return;
			
			// Init data is sent only when USER_CODE is present in the session; otherwise the
			// client gets the plain NO_AUTHORITY error frame.
			if(!Utility.IsNullOrEmpty(strUserCd)){
				String errorMessage = writeInitServerVaribles(request.getSession(),printout,strUserCd,strDeptCd);
				// A non-empty return means the helper caught an exception, and its message is sent
				// back in an <@e@> frame.
				if(!Utility.IsNullOrEmpty(errorMessage)){
					printout.write("<@e@>"+Utility.getEncrypt(errorMessage)+"</@e@>");
				}
			}else{
				printout.write("<@e@>NO_AUTHORITY</@e@>");
			}

		}catch(Exception ex){
			LogManager.WriteLog("ReadSessionVariables",ex);
			printout.write("<@e@>"+Utility.getEncrypt(ex.toString())+"</@e@>");
		}finally{
			if(printout!=null){
				printout.flush();
				printout.close();
				printout=null;
			}
		}
	}
	
	/**
	 * Returns null on success or the caught exception's message on failure, so the caller treats
	 * any non-empty result as an error. Output order is fixed: OPTION, DBMS, MTXRPTY, USER_ROLE
	 * and LANG_LIST rows, then one SESSION row per session attribute, all inside one <@ ... @>
	 * block.
	 */
	private static String writeInitServerVaribles(HttpSession session,PrintWriter printout,String strUserCd,String strDeptCd){
	
		DataBaseConnection dbConnection = null;
		PreparedStatement  preStatement = null;
		ResultSet          resultSet   = null;
		
		try{	
			
			// When the session has no department code, one is looked up from the user code through
			// MatrixUtil.SetDeptInfo.
			if(Utility.IsNullOrEmpty(strDeptCd)){
				MatrixUtil matutil = new MatrixUtil();
				strDeptCd = matutil.SetDeptInfo(strUserCd);
				matutil = null;
			}			
		
			// One ? placeholder is built per department code so the codes are bound, not
			// concatenated. For 'A','B' the list is [A, B] and deptParams is "?,?". An empty
			// string still yields one empty code, so the IN list always has at least one
			// placeholder.
			List<String> deptCodes = splitDeptCodes(strDeptCd);
			StringBuilder deptParams = new StringBuilder();
			for(int i = 0; i < deptCodes.size(); i++){
				if(i > 0){
					deptParams.append(",");
				}
				deptParams.append("?");
			}
		
			dbConnection = DataBaseConnection.getDefaultConnection();
			StringBuffer sbText = new StringBuffer();
			//OPTIONS
			sbText.append("SELECT OPTION_CODE, OPTION_VALUE FROM MTX_OPTION");
			preStatement = dbConnection.prepareStatement(sbText.toString());
			resultSet = preStatement.executeQuery();
			// The opening marker is written before the first row so every record that follows sits
			// inside the block closed at the end.
			printout.write("<@");
			while(resultSet.next()){
				// Options with a null or empty value are skipped.
				if (Utility.IsNullOrEmpty(resultSet.getString("OPTION_VALUE"))) {
					continue;
				}
				printout.write(Utility.getEncrypt("OPTION<@c@>"+ resultSet.getString("OPTION_CODE") + "<@c@>" + resultSet.getString("OPTION_VALUE")) + "<@r@>");
			}
			resultSet.close();
			preStatement.close();
			
			// SET DBMS INFO
			sbText.delete(0, sbText.length());
			// A DBMS is listed when an authority row with OBJECT_CODE D0 and AUTHORITY_NO above
			// zero grants it to one of the user's groups (G0), to the user directly (U0) or to one
			// of the departments (O0). GROUP BY collapses the duplicates that arise when several
			// grants match.
			sbText.append(" SELECT  T1.DBMS_CODE ");
			sbText.append("       , T1.DBMS_ALIAS_NAME ");
			sbText.append("       , T1.PRODUCT_NO ");
			sbText.append("       , T1.DBMS_SID ");
			sbText.append(" FROM MTX_DBMS T1 ");
			sbText.append(" INNER JOIN (       ");
			sbText.append("       SELECT * FROM MTX_AUTHORITY       ");
			sbText.append("       WHERE SUBJECT_CODE ='G0' AND AUTH_SUBJECT_CODE        ");
			sbText.append("                                                   IN (       ");
			sbText.append("                        SELECT A.GROUP_CODE  FROM MTX_GROUP A       ");
			sbText.append("                        INNER JOIN MTX_GROUP_LINK B        ");
			sbText.append("                         ON A.GROUP_CODE = B.GROUP_CODE       ");
			sbText.append("                          AND B.USER_CODE = ? ");
			sbText.append("                     )       ");
			sbText.append("         AND  OBJECT_CODE = 'D0' AND  AUTHORITY_NO > 0 ");
			sbText.append("       UNION ALL   ");
			sbText.append("       SELECT * FROM MTX_AUTHORITY       ");
			sbText.append("       WHERE SUBJECT_CODE ='U0' AND AUTH_SUBJECT_CODE = ? ");
			sbText.append("         AND  OBJECT_CODE = 'D0' AND  AUTHORITY_NO > 0 ");
			sbText.append("       UNION ALL     ");
			sbText.append("       SELECT * FROM MTX_AUTHORITY       ");
			sbText.append("       WHERE SUBJECT_CODE = 'O0' AND AUTH_SUBJECT_CODE IN ("+deptParams.toString()+") ");
			sbText.append("         AND OBJECT_CODE = 'D0' AND  AUTHORITY_NO > 0 ");
			sbText.append("   ) AUTH ON T1.DBMS_CODE =  AUTH.AUTH_OBJECT_CODE  "); 
			sbText.append(" GROUP BY T1.DBMS_CODE, T1.DBMS_ALIAS_NAME, T1.PRODUCT_NO, T1.DBMS_SID ");
			
			preStatement = dbConnection.prepareStatement(sbText.toString());
			// Bind order follows the SQL text: index 1 is the group-link user, 2 the direct user
			// grant, and 3 onward the department codes in list order. With two departments, the
			// last index is 4.
			preStatement.setString(1, strUserCd);
			preStatement.setString(2, strUserCd);
			for(int i = 0; i < deptCodes.size(); i++){
				preStatement.setString(3 + i, deptCodes.get(i));
			}
			resultSet = preStatement.executeQuery();	
			while(resultSet.next()){				
				printout.write(Utility.getEncrypt("DBMS<@c@>"+ resultSet.getString("DBMS_CODE") + "<@c@>" + resultSet.getString("DBMS_ALIAS_NAME") + "<@c@>" + resultSet.getString("PRODUCT_NO") + "<@c@>" + resultSet.getString("DBMS_SID")) + "<@r@>");
			}
			
			resultSet.close();
			preStatement.close();
			
			// SET MAXTRIEX DS FOR REPORT
			sbText.delete(0, sbText.length());
			
			sbText.append(" SELECT  T1.DBMS_CODE ");
			sbText.append("       , T1.DBMS_ALIAS_NAME ");
			sbText.append("       , T1.PRODUCT_NO ");
			sbText.append(" FROM MTX_DBMS T1 ");
			// Only the DBMS row with the fixed code MTXRPTY is sent, independent of the user's
			// grants.
			sbText.append(" WHERE T1.DBMS_CODE = 'MTXRPTY' ");
			preStatement = dbConnection.prepareStatement(sbText.toString());
			resultSet = preStatement.executeQuery();	
			while(resultSet.next()){				
				printout.write(Utility.getEncrypt("MTXRPTY<@c@>"+ resultSet.getString("DBMS_CODE") + "<@c@>" + resultSet.getString("DBMS_ALIAS_NAME") + "<@c@>" + resultSet.getString("PRODUCT_NO")) + "<@r@>");
			}
			
			resultSet.close();
			preStatement.close();
			
			//ROLE&AUTHORITY
			sbText.delete(0, sbText.length());
			// Each group the user is linked to through MTX_GROUP_LINK is sent as a USER_ROLE row.
			sbText.append(" SELECT T1.GROUP_CODE  ");
			sbText.append(" FROM MTX_GROUP T1");
			sbText.append(" INNER JOIN MTX_GROUP_LINK T2 ");
			sbText.append("             ON T1.GROUP_CODE = T2.GROUP_CODE  ");
			sbText.append("               AND T2.USER_CODE = ? ");

			preStatement = dbConnection.prepareStatement(sbText.toString());
			preStatement.setString(1, strUserCd);
			
			resultSet= preStatement.executeQuery();
			while(resultSet.next()){
				printout.write(Utility.getEncrypt("USER_ROLE<@c@>" + resultSet.getString("GROUP_CODE")) + "<@r@>");
			}				
			resultSet.close();
			preStatement.close();
			
			// LANGUAGE
			sbText.delete(0, sbText.length());
			
			sbText.append(" SELECT LANG_CODE, LANG_NAME_COLUMN FROM MTX_LANG ");
			preStatement = dbConnection.prepareStatement(sbText.toString());
			resultSet = preStatement.executeQuery();	
			while(resultSet.next()){				
				printout.write(Utility.getEncrypt("LANG_LIST<@c@>"+ resultSet.getString("LANG_CODE") + "<@c@>" + resultSet.getString("LANG_NAME_COLUMN")) + "<@r@>");
			}
			
			resultSet.close();
			preStatement.close();
			
			// END
			dbConnection.Close();
			dbConnection = null;
			
			if(session!=null){
				// Every session attribute is sent by name and string value, with a null value sent
				// as an empty string.
				Enumeration<String> enumSession = session.getAttributeNames();
				while(enumSession.hasMoreElements()){
					String strName = enumSession.nextElement().toString();					
					printout.write(Utility.getEncrypt("SESSION<@c@>"+ strName + "<@c@>" +  Utility.ToString(session.getAttribute(strName),"")) + "<@r@>");
				}				
			}
		
			printout.write("@>");
			return null;
		}catch(DataException ex){
			LogManager.WriteLog("SessionVariableManager",ex);
			return ex.getMessage();
		}catch(Exception ex){
			LogManager.WriteLog("SessionVariableManager",ex);
			return ex.getMessage();
		}finally{
							
			// Cleanup runs on success and on failure. Close errors are swallowed so they never
			// replace the result being returned.
			if( resultSet != null){
				try{
					if(!resultSet.isClosed()){
						resultSet.close();
					}
				}catch(Exception e){				
				}
				resultSet= null;
			}
			
			if(preStatement !=null){
				try{
					if(!preStatement.isClosed()){
						preStatement.close();
					}
				}catch(Exception e){					
				}
				preStatement = null;
			}
			
			if(dbConnection != null){	
				dbConnection.Close();
			}
			
		}		
		
	}
	
	/**
	 * Splits on commas, trims each token and strips one pair of surrounding single quotes, turning
	 * doubled quotes inside into single ones. For " 'A''B' , C" the result is [A'B, C]. Null or
	 * empty input gives a list with one empty code.
	 */
	private static List<String> splitDeptCodes(String strDeptCd){
		List<String> codes = new ArrayList<String>();
		String source = (strDeptCd == null) ? "" : strDeptCd;
		for(String token : source.split(",")){
			String code = token.trim();
			if(code.length() >= 2 && code.startsWith("'") && code.endsWith("'")){
				code = code.substring(1, code.length() - 1).replace("''", "'");
			}
			codes.add(code);
		}
		return codes;
	}
	
	public static String getSessionVariables(HttpServletRequest request){
		HttpSession session = null;

		Enumeration<String> enumSession = null;
		try{	
		
			session = request.getSession();
			
			if(Utility.IsNullOrEmpty(session.getAttribute("USER_CODE"))){
				return "";
			}
			enumSession = session.getAttributeNames();
			
			// A missing V parameter is treated as N, so values are sent only when the request
			// explicitly asks for them.
			boolean useValue= ("Y".equals(Utility.ConvertToString(request.getParameter("V"),"N")));	
						
			String result = "";
			String strName = "";
			String value = "";			
			
			StringBuffer xmltext = new StringBuffer();
			while(enumSession.hasMoreElements()){
				strName = enumSession.nextElement().toString();
								
				if(strName.toUpperCase().startsWith("VS_") || strName.toUpperCase().startsWith("VN_")){
					if(useValue){	
						if(session.getAttribute(strName) == null){
							value = "";
						}else {
							value = session.getAttribute(strName).toString();
						}	
						xmltext.append(strName+"<@c@>" + value +"<@r@>");
					}
					else{
						xmltext.append(strName+"<@r@>");
					}
				}else if("USER_CODE".equals(strName) || "USER_NAME".equals(strName) || "ORG_CODE".equals(strName)){
					if(useValue){
						if(session.getAttribute(strName) == null){
							value = "";
						}else {
							value = session.getAttribute(strName).toString();
						}
						xmltext.append("VS_"+strName+"<@c@>" + value +"<@r@>");
					}
					else{
						xmltext.append("VS_"+strName+"<@r@>");
					}					
				}
			}
			result += Utility.getEncrypt(xmltext.toString());
			return result;
		}catch(Exception ex){
			LogManager.WriteLog("getSessionVariables",ex);
			return "";
		}
	}
}
