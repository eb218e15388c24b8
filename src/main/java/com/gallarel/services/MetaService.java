/*
 * Deletes a signed-in user's test reports in the META_TEST folder when RunService is called with a
 * servlet request. It reads a user code and an optional report code, decrypting both when the enc
 * parameter is "true", and rejects the call unless the user code equals the session's USER_CODE.
 * On one connection it then selects the report paths and removes those files under the report
 * root, deletes the matching MTX_AUTHORITY rows, and finally deletes the MTX_REPORT rows, in that
 * order. Failures are logged and sent to the client between NG markers.
 */
package com.gallarel.services;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.common.Crypt;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MetaService
{

    public MetaService()
    {

    }

    private static void writeResponse(String strCode, String strName, PrintWriter pw)
    {
        pw.write("<@RESULT_START@>");

        pw.write("CODE=" + strCode);

        pw.write("<@r@>NAME=" + strName);

        pw.write("<@RESULT_END@>");
    }

    /**
     * Sets the same XML content type and cache headers as RunService, then writes an NG result
     * carrying strError; if that setup throws, the exception message is written as the NAME
     * instead.
     */
    private static void writeError(HttpServletRequest request, HttpServletResponse response, String strError)
    {
        PrintWriter pw = null;
        try
        {
            response.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
            response.setContentType("text/xml;  charset=" + XMatrix.WEB_REQUESTCHARSET);
            // Over https the response is marked private rather than no-cache; in both cases
            // Expires is set as well.
            if (XMatrix.WEB_PROTOCOL.equals("https://"))
            {
                response.setHeader("Cache-control", "private");
                response.setHeader("Pragma", "private");
            }
            else
            {
                response.setHeader("Cache-Control", "no-cache");
                response.setHeader("Pragma", "No-cache");
            }
            response.setHeader("Expires", "-1;");

            pw = response.getWriter();

            writeResponse("NG", strError, pw);
        }
        catch (Exception pex)
        {
            LogManager.WriteLog("MetaService", pex);
            writeResponse("NG", pex.getMessage(), pw);
        }
        finally
        {
            pw.flush();
            pw.close();
            pw = null;
        }
    }

    /**
     * On success nothing is written to the body, so the client gets an empty response; only a
     * failure produces the NG block.
     */
    public static void RunService(HttpServletRequest request, HttpServletResponse response)
    {
        Connection cnn        = null;
        PreparedStatement cmd = null;
        ResultSet rs          = null;
        PrintWriter pw = null;
        try
        {
            response.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
            response.setContentType("text/xml;  charset=" + XMatrix.WEB_REQUESTCHARSET);
            if (XMatrix.WEB_PROTOCOL.equals("https://"))
            {
                response.setHeader("Cache-control", "private");
                response.setHeader("Pragma", "private");
            }
            else
            {
                response.setHeader("Cache-Control", "no-cache");
                response.setHeader("Pragma", "No-cache");
            }
            response.setHeader("Expires","-1;");
            pw = response.getWriter();

            String userCode    = request.getParameter("ucode");
            String reportCode  = request.getParameter("id");
            // enc defaults to "false" when the parameter is absent, so the codes are used as sent
            // unless the client passes exactly "true".
            String enc = Utility.ConvertToString(request.getParameter("enc"), "false");
            if("true".equals(enc))
            {
                Crypt crypt = new Crypt();
                userCode   = crypt.getDecrypt(userCode);
                // An empty report code is not decrypted and stays empty, which widens every later
                // step to all of the user's META_TEST reports.
                if(!Utility.IsNullOrEmpty(reportCode))reportCode = crypt.getDecrypt(reportCode);
                crypt = null;
            }
            // only the signed-in user's own test reports are removed
            String sessionUserCode = Utility.ToString(request.getSession().getAttribute("USER_CODE"), "");
            // The check uses the code after decryption, so an encrypted ucode must decrypt to the
            // session value; an empty session value always fails.
            if (Utility.IsNullOrEmpty(sessionUserCode) || !sessionUserCode.equals(userCode))
            {
                throw new Exception("session is not validated.[MetaService::UserCode]");
            }
            LogManager.WriteLog("MetaService.RunService()", "REMOVE TEMP META TEST FILES USER =" + userCode + ",ReportCode=" + reportCode);

            Generator gen = new Generator();
            cnn = gen.getConnectionDefault();
            StringBuffer sbText = new StringBuffer();

            // TEXT 1: 물리파일 삭제
            sbText.append(" SELECT REPORT_PATH FROM MTX_REPORT ");
            sbText.append(" WHERE FOLDER_CODE = 'META_TEST' ");
            sbText.append("   AND OWNER_CODE = ?   ");
            // With a report code the statement has two placeholders, otherwise one; the setString
            // calls below must follow the same condition.
            if(!Utility.IsNullOrEmpty(reportCode)) sbText.append("  AND REPORT_CODE = ?   ");
            cmd = cnn.prepareStatement(sbText.toString());
            cmd.setString(1, userCode);
            if(!Utility.IsNullOrEmpty(reportCode)) cmd.setString(2, reportCode);
            rs  = cmd.executeQuery();

            while (rs.next())
            {
                String reportPath = rs.getString("REPORT_PATH");
                // Each file removal has its own try, so a failing path is logged and the loop goes
                // on with the remaining rows and the database deletes.
                try
                {
                    String filePath = XMatrix.PATH_REPORTPATH + File.separator + reportPath;
                    FileSystemHelper.RemoveFile(filePath);
                }
                catch(Exception rEx) { LogManager.WriteLog("remove temp Meta Report fail", rEx);}
            }
            rs.close(); cmd.close();
            sbText.delete(0, sbText.length());

            // TEXT 2: Authority DB 삭제 (before the report rows it selects are deleted)
            sbText.append(" DELETE FROM  MTX_AUTHORITY ");
            sbText.append(" WHERE AUTH_SUBJECT_CODE = ? ");
            sbText.append("   AND AUTH_OBJECT_CODE IN (    ");
            sbText.append("            SELECT REPORT_CODE FROM MTX_REPORT ");
            sbText.append("             WHERE FOLDER_CODE = 'META_TEST' ");
            sbText.append("             AND OWNER_CODE = ?   ");
            if(!Utility.IsNullOrEmpty(reportCode)) sbText.append("         AND REPORT_CODE = ?   ");
            sbText.append("       ) ");
            sbText.append("   AND SUBJECT_CODE     = 'U0'   ");
            sbText.append("   AND OBJECT_CODE      = 'R0'   ");
            cmd = cnn.prepareStatement(sbText.toString());
            // userCode is bound twice, as the authority subject and as the report owner inside the
            // subquery, and the optional report code takes index 3.
            cmd.setString(1, userCode);
            cmd.setString(2, userCode);
            if(!Utility.IsNullOrEmpty(reportCode)) cmd.setString(3, reportCode);
            cmd.executeUpdate();cmd.close();
            sbText.delete(0, sbText.length());

            // TEXT 3: REPORT DB 삭제
            sbText.append(" DELETE FROM  MTX_REPORT ");
            sbText.append(" WHERE FOLDER_CODE = 'META_TEST' ");
            sbText.append("   AND OWNER_CODE = ?   ");
            if(!Utility.IsNullOrEmpty(reportCode)) sbText.append("  AND REPORT_CODE = ?   ");
            cmd = cnn.prepareStatement(sbText.toString());
            cmd.setString(1, userCode);
            if(!Utility.IsNullOrEmpty(reportCode)) cmd.setString(2, reportCode);
            cmd.executeUpdate();
            // rs was already closed after the first step; nulling the handles keeps the finally
            // block from closing them a second time.
            cmd.close(); rs = null; cmd = null;
            cnn.close(); cnn = null;
        }
        catch (Exception exp)
        {
            LogManager.WriteLog("MetaService.RunService()", exp);

            pw.write("<@RESULT_NG_START@>");
            // The exception text reaches the client only when DEBUG is 3; at any other level a
            // fixed message is written.
            if (XMatrix.DEBUG == 3)
                pw.write(exp.getMessage());
            else
                pw.write("An error occurred while processing in server.");
            pw.write("<@RESULT_NG_END@>");
        }
        finally
        {
            // Each close sits in its own try, so a failure closing one resource does not stop the
            // others from being released.
            try{
                if (rs != null) rs.close();
            }catch(Exception eex){}
            try
            {
                if (cmd != null) cmd.close();
            } catch (Exception eex)
            {
            }
            try
            {
                if (cnn != null)
                {
                    if (!cnn.isClosed())
                        cnn.close();
                    else
                    {
                        if (cnn != null)
                            cnn.close();
                    }
                }
            } catch (Exception ex)
            {
            }
            // The writer is flushed and closed on both the success and failure paths, after the
            // database resources are handled.
            pw.flush();
            pw.close();
            pw = null;
        }
    }
}
