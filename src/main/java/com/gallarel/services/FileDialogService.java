/*
 * Serves the file dialog of a report tool over HTTP. RunService sets the response headers and
 * checks the caller through the session or an encrypted data parameter. It then runs at most one
 * handler, chosen by the cmd parameter. Each handler reads its own request parameters, decrypts
 * them when asked, fills the user, department and language from the session where the caller gave
 * none, and hands the work to a new ReportVersionHistory. The error state or status string that
 * comes back becomes a CODE and NAME pair in the marker format that writeResponse produces.
 */
package com.gallarel.services;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.collection.KeyValueItem;
import com.gallarel.common.Crypt;
import com.gallarel.common.XMatrix;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * All members are static and there are no fields, so requests share no state here. Each handler
 * builds its own Crypt and ReportVersionHistory for the one call.
 */
public class FileDialogService
{
   private static void writeResponse (String code, String name, PrintWriter writer)
   {
      writer.write("<@RESULT_START@>");
      writer.write("CODE="+ code);
      writer.write("<@r@>NAME="+ name);
      writer.write("<@RESULT_END@>");
   }

   private static void writeResponse (String code, String name, KeyValueCollection values, PrintWriter writer)
   {
      writer.write("<@RESULT_START@>");
      writer.write("CODE="+ code);
      writer.write("<@r@>NAME="+ name);

      if (values != null)
      { 
         int len = values.Count();

         // Reads the collection by index from 0 to Count()-1, in stored order. With one pair
         // REPORT_CODE=R1 the body becomes
         // <@RESULT_START@>CODE=OK<@r@>NAME=<@r@>REPORT_CODE=R1<@RESULT_END@>.
         for (int i = 0; i < len; i++)
         {
            writer.write("<@r@>"+ values.get(i).Key + "="+ values.get(i).Value);
         }
      }

      writer.write("<@RESULT_END@>");
   }

   /**
    * Sets the charset, content type and cache headers. RunService calls this before any handler
    * asks for the writer, because the servlet API ignores setCharacterEncoding once getWriter has
    * been called.
    */
   private static void BeginWrite(HttpServletRequest request, HttpServletResponse response)
   {
      response.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
      response.setContentType("text/xml;  charset=" + XMatrix.WEB_REQUESTCHARSET);

      // The choice depends on the configured XMatrix.WEB_PROTOCOL string, not on the scheme of the
      // incoming request. That setting alone decides between private caching and no caching.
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
   }

   /**
    * Entry point for one request. It checks that the caller is known, takes the user code,
    * language index and department path from the encrypted data parameter, and passes these four
    * values to the handler picked by cmd. A missing or unmatched cmd matches no branch, so the
    * reply carries only the headers and an empty body.
    */
   public static void RunService(HttpServletRequest request, HttpServletResponse response)
   {
	  BeginWrite(request, response);

      // A missing cmd becomes the empty string, which matches none of the commands below.
      String command = Utility.ConvertToString(request.getParameter("cmd"), "");
      String userAgent = Utility.ToString(request.getHeader("User-Agent"), "");
      String userCode = null, deptPath = null;
      int authLanguageIndex = -1;

      // First gate: a User-Agent containing MatrixCore skips the session test here. Any other
      // caller with no userID in the session gets the #01 error, and no handler runs.
      if (userAgent.indexOf("MatrixCore") < 0 && Utility.IsNullOrEmpty(request.getSession().getAttribute("userID")))
      {
         writeError(request, response, "session is not validated  !! (#01)");
         return;
      }

      // Decrypted, data is expected to read userCode§langIndex§deptPath. When it is absent or does
      // not decrypt to that shape, the three values stay null, -1 and null.
      String authInfo = Utility.ConvertToString(request.getParameter("data"), "");
      Crypt crypt = new Crypt();
      authInfo = crypt.getDecrypt(authInfo);
      crypt = null;  

      // split with the default limit drops trailing empty parts. So "U1§2§" yields two items and
      // is ignored, while "U1§2§D1" fills all three values. A non-numeric middle part becomes -1.
      if (! Utility.IsNullOrEmpty(authInfo) && authInfo.indexOf("§") >= 0)
      {
         String[] items = authInfo.split("§");

         if (items.length == 3)
         {
            userCode = items[0];
            authLanguageIndex = Utility.ToInteger(items[1], -1);
            deptPath = items[2];
         }    
      }

      // Second gate: the request goes on if the session has a userID or data gave a user code. A
      // MatrixCore caller with no session must therefore send a well-formed data triple.
      if (Utility.IsNullOrEmpty(request.getSession().getAttribute("userID")) && Utility.IsNullOrEmpty(userCode))
      {
         writeError(request, response, "session is not validated  !! (#01)");
         return;
      }

      // 폴더명 수정 
      if ("RENAME_FOLDER".equals(command))
      {
         UpdateFolderName(request, response, userCode, deptPath, authLanguageIndex);
      }
      // 리포트명 수정 
      else if ("RENAME_REPORT".equals(command))
      {
         UpdateReportName(request, response, userCode, deptPath, authLanguageIndex);
      }
      // 폴더 삭제 
      else if ("DELETE_FOLDER".equals(command))
      {
         DeleteFolder(request, response, userCode, deptPath, authLanguageIndex);
      }
      // 리포트 삭제 
      else if ("DELETE_REPORT".equals(command))
      {
         DeleteReport(request, response, userCode, deptPath, authLanguageIndex);
      }
      // 리포트 백업 
      else if ("BACKUP_REPORT".equals(command))
      {
         BackupReport(request, response, userCode, deptPath, authLanguageIndex);
      }
      // 리포트 복원 (백업본으로 되돌리기)
      else if ("RESTORE_REPORT".equals(command))
      {
         RestoreReport(request, response, userCode, deptPath, authLanguageIndex);
      }
      // 폴더 신규 생성 
      else if ("CREATE_FOLDER".equals(command))
      {
         CreateFolder(request, response, userCode, deptPath, authLanguageIndex);
      }
      // 리포트 저장 체크 
      else if ("CHK_SAVE_NAME".equals(command))
      {
         SaveValidateFileName(request, response, userCode, deptPath, authLanguageIndex);
      }
      // 리포트 오픈 체크 
      else if ("CHK_OPEN_NAME".equals(command))
      {
         OpenValidateFileName(request, response, userCode, deptPath, authLanguageIndex);
      }
      // 리포트 권한 설정 
      else if ("UPDATE_AUTHORITY".equals(command))
      {
         UpdateAuthority(request, response, userCode, deptPath, authLanguageIndex);
      }
      // 리포트 카타고리 설정 
      else if ("UPDATE_CATEGORY".equals(command))
      {
         UpdateCategory(request, response, userCode, deptPath, authLanguageIndex);
      }
   }

   /**
    * Sends an NG reply carrying the given message, then closes the writer. If getting or using the
    * writer throws, the exception is logged and a generic message is attempted instead.
    */
   private static void writeError(HttpServletRequest request, HttpServletResponse response, String error)
   {
	   PrintWriter writer = null;

      try
      {
         writer = response.getWriter();
         writeResponse("NG", error, writer);
      }
      catch(Exception e)
      {
         LogManager.WriteLog("FileDialogService.writeError", e);
         writeResponse("NG", "An error occurred while processing in server.", writer);
      }
      finally
      {
         // Flushing and closing in finally ends the response body, so nothing more can be written
         // for this request.
         writer.flush(); 
         writer.close(); 
         writer = null; 
      }
   }

   /**
    * Stores a backup of a report with a comment through ReportVersionHistory.BackupReport. Unlike
    * most handlers, its session fallback is the userID attribute, which it decrypts, rather than
    * USER_CODE.
    */
   private static void BackupReport(HttpServletRequest request, HttpServletResponse response, String authUserCode, String deptPath, int langIndex)
   {
      ReportVersionHistory backup;
	  PrintWriter writer = null;
	  
      try
      {
         writer = response.getWriter();

         String code = Utility.ToString(request.getParameter("code"), "");
         String reportCode = Utility.ToString(request.getParameter("_REPORT_CODE_"), "");
         // The backup comment falls back to the name parameter when _BACKUP_COMMENT_ is absent.
         String comment = Utility.ToString(request.getParameter("_BACKUP_COMMENT_"), request.getParameter("name"));
         String enc = request.getParameter("enc");

         Crypt crypt = new Crypt();

         // Only code and comment are decrypted under enc=true. _REPORT_CODE_ is always used as
         // sent, and it takes priority over code whenever it is non-empty.
         if ("true".equals(enc))
         {
           code = crypt.getDecrypt(code);  
           comment = crypt.getDecrypt(comment);
         }

         if (Utility.IsNullOrEmpty(reportCode))
         {
            reportCode = code; 
         }

         // A user code that came from data is used as is. The session userID is decrypted first,
         // the same way RestoreReport does it.
         String userCode = Utility.IsNullOrEmpty(authUserCode) ? crypt.getDecrypt(Utility.ToString(request.getSession().getAttribute("userID"), "")) : authUserCode; 
         crypt = null;  

         backup = new ReportVersionHistory();
         backup.BackupReport(reportCode, comment, userCode);

         // ReportVersionHistory signals failure through HasError and getErrorMessage rather than
         // through a return value, and that message becomes the NAME of the NG reply.
         if (backup.HasError())
         {
            writeResponse("NG", backup.getErrorMessage(), writer);
         }
         else
         {
            writeResponse("OK", "", writer); 
         }
      }
      catch(Exception e)
      {
         LogManager.WriteLog("FileDialogService.BackupReport", e);

         // When XMatrix.DEBUG is 3, the exception text is sent to the client. At any other level
         // the client only sees the generic message, while the full exception still goes to the
         // log.
         if (XMatrix.DEBUG == 3)
         {
            writeResponse("NG", e.getMessage(), writer);
         }
         else
         {
            writeResponse("NG", "An error occurred while processing in server.", writer); 
         }
      }
      finally
      {
         writer.flush(); 
         writer.close(); 
         writer = null; 
      }

      backup = null;
   }

   /**
    * Rolls a report back to a stored backup version through ReportVersionHistory.RestoreReport.
    * Unlike the other handlers, it decrypts code and name unconditionally, with no enc test, and
    * it reads its session fallback from the encrypted userID.
    */
   private static void RestoreReport(HttpServletRequest request, HttpServletResponse response, String authUserCode, String deptPath, int langIndex)
   {
      ReportVersionHistory backup;
	  PrintWriter writer = null;
	  
      try
      {
         writer = response.getWriter();

         String code = Utility.ToString(request.getParameter("code"), "");
         String name = Utility.ToString(request.getParameter("name"), "");
         String reportCode = Utility.ToString(request.getParameter("_REPORT_CODE_"), "");
         // A missing or non-numeric _BACKUP_VERSION_ becomes -1, which triggers the fallback
         // below.
         int version = Utility.ToInteger(request.getParameter("_BACKUP_VERSION_"), -1);

         Crypt crypt = new Crypt();
         String userCode = Utility.IsNullOrEmpty(authUserCode) ? crypt.getDecrypt(Utility.ToString(request.getSession().getAttribute("userID"), "")) : authUserCode; 

         code = crypt.getDecrypt(code);
         name = crypt.getDecrypt(name);

         if (Utility.IsNullOrEmpty(reportCode))
         {
            reportCode = code; 
         }
 
         // The version then comes from the decrypted name read as a number. For example, with no
         // _BACKUP_VERSION_ and a name that decrypts to "3", version 3 is restored. A non-numeric
         // name leaves -1, which is passed on as is.
         if (version < 0)
         {
            version = Utility.ToInteger(name, -1); 
         }

         crypt = null; 
         backup = new ReportVersionHistory();
         backup.RestoreReport(reportCode, version, userCode);

         if (backup.HasError())
         {
            writeResponse("NG", backup.getErrorMessage(), writer);
         }
         else
         {
            writeResponse("OK", "", writer); 
         }
      }
      catch(Exception e)
      {
         LogManager.WriteLog("FileDialogService.RestoreReport", e);

         if (XMatrix.DEBUG == 3)
         {
            writeResponse("NG", e.getMessage(), writer);
         }
         else
         {
            writeResponse("NG", "An error occurred while processing in server.", writer); 
         }
      }
      finally
      {
         writer.flush(); 
         writer.close(); 
         writer = null; 
      }

      backup = null; 
   }

   /**
    * Deletes a folder by code. ReportVersionHistory.DeleteFolder returns an empty string on
    * success or a status keyword. Each known keyword gets its own CODE, so the client can tell a
    * permission refusal or a non-empty folder apart from other failures.
    */
   public static void DeleteFolder(HttpServletRequest request, HttpServletResponse response, String authUserCode, String deptPath, int langIndex)
   {
	  PrintWriter writer = null;

      try
      {
         writer = response.getWriter();

         String code = Utility.ToString(request.getParameter("code"), "");
         String userCode = Utility.IsNullOrEmpty(authUserCode) ? Utility.ToString(request.getSession().getAttribute("USER_CODE"), "") : authUserCode; 
         String deptCode = Utility.IsNullOrEmpty(deptPath) ? Utility.ToString(request.getSession().getAttribute("DeptCode"), "") : deptPath; 
         // Any updatelang above 0 sets IsUpdateLang to true. A missing or non-numeric value
         // becomes 0 and therefore false.
         int updateLang = Utility.ToInteger(request.getParameter("updatelang"), 0); 
         String chkAuth = "y";  // 폴더/파일 권한 체크 (the client can't turn it off)
         String enc = Utility.ToString(request.getParameter("enc"), "false");

         boolean IsUpdateLang = (updateLang > 0);
         
         // The empty check runs on the parameter as sent, before any decryption.
         if (Utility.IsNullOrEmpty(code))
         {
            throw(new Exception("The parameter is invalid.[FileDialogService::Code]"));
         }

         if ("true".equals(enc))
         {
            Crypt crypt = new Crypt();
            code = crypt.getDecrypt(code);
            crypt = null; 
         }

         ReportVersionHistory backup = new ReportVersionHistory(); 
         // chkAuth is fixed to "y", so the permission-check flag passed here is always true.
         String ret = backup.DeleteFolder(code, userCode, deptCode, IsUpdateLang, "y".equals(chkAuth));

         // HasError is tested before ret, so an error state wins even when a status string was
         // also returned.
         if (backup.HasError())
         {
            writeResponse("NG", backup.getErrorMessage(), writer);
         }
         else if (Utility.IsNullOrEmpty(ret))
         {
            writeResponse("OK", "", writer); 
         }
         else if ("NO_AUTHORITY".equals(ret))
         {
            writeResponse("NO_AUTHORITY", "You have no authority.", writer); 
         }
         else if ("NOT_EMPTY".equals(ret))
         {
            writeResponse("NOT_EMPTY", "Only empty folders can be deleted.", writer); 
         }
         else
         {
            // Any other non-empty ret is an unlisted status. Its text reaches the client only at
            // DEBUG level 3; otherwise the generic message is sent.
            if (XMatrix.DEBUG == 3)
            {
               writeResponse("NG", ret, writer);
            }
            else
            {
               writeResponse("NG", "An error occurred while processing in server.", writer); 
            }
         }
      }
      catch(Exception e)
      {
         LogManager.WriteLog("FileDialogService.DeleteFolder", e);

         if (XMatrix.DEBUG == 3)
         {
            writeResponse("NG", e.getMessage(), writer);
         }
         else
         {
            writeResponse("NG", "An error occurred while processing in server.", writer); 
         }
      }
      finally
      {
         writer.flush(); 
         writer.close(); 
         writer = null; 
      }
   }

   /**
    * Creates a folder from code and name through ReportVersionHistory.CreateFolder. Besides the
    * usual statuses, it maps FOLDER_EXIST to a reply of its own.
    */
   public static void CreateFolder(HttpServletRequest request, HttpServletResponse response, String authUserCode, String deptPath, int langIndex)
   {
    PrintWriter writer = null;

      try
      {
         writer = response.getWriter();

         String code = Utility.ToString(request.getParameter("code"), "");
         String name = Utility.ToString(request.getParameter("name"), "");
         String userCode = Utility.IsNullOrEmpty(authUserCode) ? Utility.ToString(request.getSession().getAttribute("USER_CODE"), "") : authUserCode; 
         String deptCode = Utility.IsNullOrEmpty(deptPath) ? Utility.ToString(request.getSession().getAttribute("DeptCode"), "") : deptPath; 
         // A langIndex of 0 or less, including the -1 left when data was missing, falls back to
         // the session's LANG_IDX, else 0. For example, -1 with LANG_IDX 2 gives 2.
         int langIdx = (langIndex > 0) ? langIndex : Utility.ToInteger(request.getSession().getAttribute("LANG_IDX"), 0); 
         int updateLang = Utility.ToInteger(request.getParameter("updatelang"), 0); 
         String chkAuth = "y";  // 폴더/파일 권한 체크 (the client can't turn it off)
         String enc = Utility.ToString(request.getParameter("enc"), "false");
         
         if (Utility.IsNullOrEmpty(code))
         {
            throw(new Exception("The parameter is invalid.[FileDialogService::Code]"));
         }

         if ("true".equals(enc))
         {
            Crypt crypt = new Crypt();
            code = crypt.getDecrypt(code);
            name = crypt.getDecrypt(name);
            crypt = null; 
         }

         ReportVersionHistory backup = new ReportVersionHistory(); 
         // updateLang is passed here as the raw integer, unlike DeleteFolder and DeleteReport,
         // which turn it into a boolean first.
         String ret = backup.CreateFolder(code, name, 7, userCode, deptCode, langIdx, updateLang, "y".equals(chkAuth));

         if (backup.HasError())
         {
            writeResponse("NG", backup.getErrorMessage(), writer);
         }
         else if (Utility.IsNullOrEmpty(ret))
         {
            writeResponse("OK", "", writer); 
         }
         else if ("NO_AUTHORITY".equals(ret))
         {
            writeResponse("NO_AUTHORITY", "You have no authority.", writer); 
         }
         else if ("NOT_EMPTY".equals(ret))
         {
            writeResponse("NOT_EMPTY", "Only empty folders can be deleted.", writer); 
         }
         else if ("FOLDER_EXIST".equals(ret))
         {
            writeResponse("FOLDER_EXIST", "The file already exists in the same directory.", writer); 
         }
         else
         {
            if (XMatrix.DEBUG == 3)
            {
               writeResponse("NG", ret, writer);
            }
            else
            {
               writeResponse("NG", "An error occurred while processing in server.", writer); 
            }
         }
      }
      catch(Exception e)
      {
         LogManager.WriteLog("FileDialogService.CreateFolder", e);

         if (XMatrix.DEBUG == 3)
         {
            writeResponse("NG", e.getMessage(), writer);
         }
         else
         {
            writeResponse("NG", "An error occurred while processing in server.", writer); 
         }
      }
      finally
      {
         writer.flush(); 
         writer.close(); 
         writer = null; 
      }
   }

   /**
    * Checks whether a report name can be saved in a folder. ReportVersionHistory returns a
    * KeyValueItem whose Key is the status and whose Value carries either a report code or an error
    * text.
    */
   public static void SaveValidateFileName (HttpServletRequest request, HttpServletResponse response, String authUserCode, String deptPath, int langIndex)
   {
    PrintWriter writer = null;

      try
      {
         writer = response.getWriter();

         String folderCode = Utility.ToString(request.getParameter("code"), "");
         String reportName = Utility.ToString(request.getParameter("name"), "");
         String ext = Utility.ToString(request.getParameter("ext"), "");
         String userCode = Utility.IsNullOrEmpty(authUserCode) ? Utility.ToString(request.getSession().getAttribute("USER_CODE"), "") : authUserCode; 
         String deptCode = Utility.IsNullOrEmpty(deptPath) ? Utility.ToString(request.getSession().getAttribute("DeptCode"), "") : deptPath; 
         int langIdx = (langIndex > 0) ? langIndex : Utility.ToInteger(request.getSession().getAttribute("LANG_IDX"), 0); 
         int updateLang = Utility.ToInteger(request.getParameter("updatelang"), 0); 
         String enc = Utility.ToString(request.getParameter("enc"), "false");
         String chkAuth = "y";  // 폴더/파일 권한 체크 (the client can't turn it off)
      
         // The language index is kept only when updatelang is 1 or more. Otherwise 0 is passed,
         // whatever langIndex or the session held.
         if (updateLang < 1)
         {
            langIdx = 0; 
         }

         if (Utility.IsNullOrEmpty(folderCode))
         {
            throw(new Exception("The parameter is invalid.[FileDialogService::Code]"));
         }

         if ("true".equals(enc))
         {
            Crypt crypt = new Crypt();
            folderCode = crypt.getDecrypt(folderCode);
            reportName = crypt.getDecrypt(reportName);
            ext = crypt.getDecrypt(ext);
            crypt = null; 
         }

         String reportCode = "", moduleCode = "";

         // ext packs reportCode§moduleCode. split with limit -1 keeps empty parts, so "R1§" gives
         // two items with an empty moduleCode, and "§M1" gives an empty reportCode with moduleCode
         // M1. Any other number of parts leaves both values empty.
         if (!Utility.IsNullOrEmpty(ext) && ext.indexOf("§") >= 0)
         {
            String[] items = ext.split("§", -1);

            if (items.length == 2)
            {
               reportCode = items[0].trim(); 
               moduleCode = items[1].trim(); 
            }
         }

         // An empty moduleCode falls back to the md parameter wrapped in single quotes. For
         // example, md=M1 becomes 'M1', and a missing md becomes ''. A moduleCode taken from ext
         // is passed without quotes.
         if (Utility.IsNullOrEmpty(moduleCode))
         {
            moduleCode = "'"+ Utility.ToString(request.getParameter("md"), "") +"'"; 
         }

         ReportVersionHistory backup = new ReportVersionHistory(); 
         KeyValueItem ret = backup.SaveValidateFileName(folderCode, reportCode, reportName, moduleCode, userCode, deptCode, langIdx, ("y".equals(chkAuth)));

         if (backup.HasError())
         {
            writeResponse("NG", backup.getErrorMessage(), writer);
         }
         else if (Utility.IsNullOrEmpty(ret.Key))
         {
            writeResponse("OK", "", writer); 
         }
         else if ("NO_AUTHORITY".equals(ret.Key))
         {
            writeResponse("NO_AUTHORITY", "You have no authority.", writer); 
         }
         else if ("FILE_EXIST".equals(ret.Key))
         {
            KeyValueCollection values = new KeyValueCollection(); 
            values.Add("REPORT_CODE", ret.Value); 
            writeResponse("OK", "", values, writer);
         }
         else
         {
            // For an unlisted status, the text shown at DEBUG level 3 is ret.Value, not the Key.
            if (XMatrix.DEBUG == 3)
            {
               writeResponse("NG", ret.Value, writer);
            }
            else
            {
               writeResponse("NG", "An error occurred while processing in server.", writer); 
            }
         }
      }
      catch(Exception e)
      {
         LogManager.WriteLog("FileDialogService.SaveValidateFileName", e);

         if (XMatrix.DEBUG == 3)
         {
            writeResponse("NG", e.getMessage(), writer);
         }
         else
         {
            writeResponse("NG", "An error occurred while processing in server.", writer); 
         }
      }
      finally
      {
         writer.flush(); 
         writer.close(); 
         writer = null; 
      }
   }

   /**
    * Checks a report name for opening. Parameters are handled the same way as in
    * SaveValidateFileName, with two differences: an empty moduleCode has no md fallback and stays
    * empty, and FILE_NOT_EXIST gets a separate answer.
    */
   public static void OpenValidateFileName (HttpServletRequest request, HttpServletResponse response, String authUserCode, String deptPath, int langIndex)
   {
    PrintWriter writer = null;

      try
      {
         writer = response.getWriter();

         String folderCode = Utility.ToString(request.getParameter("code"), "");
         String reportName = Utility.ToString(request.getParameter("name"), "");
         String ext = Utility.ToString(request.getParameter("ext"), "");
         String userCode = Utility.IsNullOrEmpty(authUserCode) ? Utility.ToString(request.getSession().getAttribute("USER_CODE"), "") : authUserCode; 
         String deptCode = Utility.IsNullOrEmpty(deptPath) ? Utility.ToString(request.getSession().getAttribute("DeptCode"), "") : deptPath; 
         int langIdx = (langIndex > 0) ? langIndex : Utility.ToInteger(request.getSession().getAttribute("LANG_IDX"), 0); 
         int updateLang = Utility.ToInteger(request.getParameter("updatelang"), 0); 
         String enc = Utility.ToString(request.getParameter("enc"), "false");
         String chkAuth = "y";  // 폴더/파일 권한 체크 (the client can't turn it off)
      
         if (updateLang < 1)
         {
            langIdx = 0; 
         }

         if (Utility.IsNullOrEmpty(folderCode))
         {
            throw(new Exception("The parameter is invalid.[FileDialogService::Code]"));
         }

         if ("true".equals(enc))
         {
            Crypt crypt = new Crypt();
            folderCode = crypt.getDecrypt(folderCode);
            reportName = crypt.getDecrypt(reportName);
            ext = crypt.getDecrypt(ext);
            crypt = null; 
         }

         String reportCode = "", moduleCode = "";

         if (!Utility.IsNullOrEmpty(ext) && ext.indexOf("§") >= 0)
         {
            String[] items = ext.split("§", -1);

            if (items.length == 2)
            {
               reportCode = items[0].trim(); 
               moduleCode = items[1].trim(); 
            }
         }

         ReportVersionHistory backup = new ReportVersionHistory(); 
         KeyValueItem ret = backup.OpenValidateFileName(folderCode, reportCode, reportName, moduleCode, userCode, deptCode, langIdx, ("y".equals(chkAuth)));

         if (backup.HasError())
         {
            writeResponse("NG", backup.getErrorMessage(), writer);
         }
         else if (Utility.IsNullOrEmpty(ret.Key))
         {
            writeResponse("OK", "", writer); 
         }
         else if ("NO_AUTHORITY".equals(ret.Key))
         {
            writeResponse("NO_AUTHORITY", "You have no authority.", writer); 
         }
         else if ("FILE_EXIST".equals(ret.Key))
         {
            KeyValueCollection values = new KeyValueCollection(); 
            values.Add("REPORT_CODE", ret.Value); 
            writeResponse("OK", "", values, writer);
         }
         else if ("FILE_NOT_EXIST".equals(ret.Key))
         {
            writeResponse("FILE_NOT_EXIST", "File not found", writer); 
         }
         else
         {
            if (XMatrix.DEBUG == 3)
            {
               writeResponse("NG", ret.Value, writer);
            }
            else
            {
               writeResponse("NG", "An error occurred while processing in server.", writer); 
            }
         }
      }
      catch(Exception e)
      {
         LogManager.WriteLog("FileDialogService.OpenValidateFileName", e);

         if (XMatrix.DEBUG == 3)
         {
            writeResponse("NG", e.getMessage(), writer);
         }
         else
         {
            writeResponse("NG", "An error occurred while processing in server.", writer); 
         }
      }
      finally
      {
         writer.flush(); 
         writer.close(); 
         writer = null; 
      }
   }

   /**
    * Deletes a report by code through ReportVersionHistory.DeleteReport. Only success,
    * NO_AUTHORITY and an error state are told apart; every other status string ends as NG.
    */
   public static void DeleteReport(HttpServletRequest request, HttpServletResponse response, String authUserCode, String deptPath, int langIndex)
   {
	   PrintWriter writer = null;

      try
      {
         writer = response.getWriter();

         String reportCode = Utility.ToString(request.getParameter("code"), "");
         String userCode = Utility.IsNullOrEmpty(authUserCode) ? Utility.ToString(request.getSession().getAttribute("USER_CODE"), "") : authUserCode; 
         String deptCode = Utility.IsNullOrEmpty(deptPath) ? Utility.ToString(request.getSession().getAttribute("DeptCode"), "") : deptPath; 
         int updateLang = Utility.ToInteger(request.getParameter("updatelang"), 0); 
         boolean chkAuth = true;  // 폴더/파일 권한 체크 (the client can't turn it off)
         String enc = Utility.ToString(request.getParameter("enc"), "false");

         // Same rule as in DeleteFolder: only an updatelang above 0 counts as true.
         boolean IsUpdateLang = (updateLang > 0);
         
         if (Utility.IsNullOrEmpty(reportCode))
         {
            throw(new Exception("The parameter is invalid.[FileDialogService::Code]"));
         }

         if ("true".equals(enc))
         {
            Crypt crypt = new Crypt();
            reportCode = crypt.getDecrypt(reportCode);
            crypt = null; 
         }

         ReportVersionHistory backup = new ReportVersionHistory(); 
         String ret = backup.DeleteReport(reportCode, userCode, deptCode, IsUpdateLang, chkAuth);

         if (backup.HasError())
         {
            writeResponse("NG", backup.getErrorMessage(), writer);
         }
         else if (Utility.IsNullOrEmpty(ret))
         {
            writeResponse("OK", "", writer); 
         }
         else if ("NO_AUTHORITY".equals(ret))
         {
            writeResponse("NO_AUTHORITY", "You have no authority.", writer); 
         }
         else
         {
            if (XMatrix.DEBUG == 3)
            {
               writeResponse("NG", ret, writer);
            }
            else
            {
               writeResponse("NG", "An error occurred while processing in server.", writer); 
            }
         }
      }
      catch(Exception e)
      {
         LogManager.WriteLog("FileDialogService.DeleteReport", e);

         if (XMatrix.DEBUG == 3)
         {
            writeResponse("NG", e.getMessage(), writer);
         }
         else
         {
            writeResponse("NG", "An error occurred while processing in server.", writer); 
         }
      }
      finally
      {
         writer.flush(); 
         writer.close(); 
         writer = null; 
      }
   }

   /**
    * Renames a folder. Both code and name must be non-empty as sent, before decryption. A
    * FILE_EXIST result from ReportVersionHistory.UpdateFolderName is passed through with its own
    * code.
    */
   public static void UpdateFolderName (HttpServletRequest request, HttpServletResponse response, String authUserCode, String deptPath, int langIndex)
   {
      String ret;
	  PrintWriter writer = null;
	  
      try
      {
         writer = response.getWriter();

         String folderCode = Utility.ToString(request.getParameter("code"), "");
         String folderName = Utility.ToString(request.getParameter("name"), "");
         String userCode = Utility.IsNullOrEmpty(authUserCode) ? Utility.ToString(request.getSession().getAttribute("USER_CODE"), "") : authUserCode; 
         String deptCode = Utility.IsNullOrEmpty(deptPath) ? Utility.ToString(request.getSession().getAttribute("DeptCode"), "") : deptPath; 
         int updateLang = Utility.ToInteger(request.getParameter("updatelang"), 0); 
         boolean chkAuth = true;  // 폴더/파일 권한 체크 (the client can't turn it off)
         String enc = Utility.ToString(request.getParameter("enc"), "false");
         // The language fallback is the same as in CreateFolder. Unlike the validation handlers,
         // langIdx is not reset by updatelang here; both values go to ReportVersionHistory.
         int langIdx = (langIndex > 0) ? langIndex : Utility.ToInteger(request.getSession().getAttribute("LANG_IDX"), 0); 

         if (Utility.IsNullOrEmpty(folderCode))
         {
            throw(new Exception("The parameter is invalid.[FileDialogService::Code]"));
         }
         
         if (Utility.IsNullOrEmpty(folderName))
         {
            throw(new Exception("The parameter is invalid.[FileDialogService::Name]"));
         }

         if ("true".equals(enc))
         {
            Crypt crypt = new Crypt();
            folderCode = crypt.getDecrypt(folderCode);
            folderName = crypt.getDecrypt(folderName);
            crypt = null; 
         }

         ReportVersionHistory backup = new ReportVersionHistory(); 
         ret = backup.UpdateFolderName(folderCode, folderName, userCode, deptCode, langIdx, updateLang, chkAuth);

         if (backup.HasError())
         {
            writeResponse("NG", backup.getErrorMessage(), writer);
         }
         else if (Utility.IsNullOrEmpty(ret))
         {
            writeResponse("OK", "", writer); 
         }
         else if ("NO_AUTHORITY".equals(ret))
         {
            writeResponse("NO_AUTHORITY", "You have no authority.", writer); 
         }
         else if ("FILE_EXIST".equals(ret))
         {
            writeResponse("FILE_EXIST", "The file already exists in the same directory.", writer);
         }
         else
         {
            if (XMatrix.DEBUG == 3)
            {
               writeResponse("NG", ret, writer);
            }
            else
            {
               writeResponse("NG", "An error occurred while processing in server.", writer); 
            }
         }
      }
      catch(Exception e)
      {
         LogManager.WriteLog("FileDialogService.UpdateFolderName", e);

         if (XMatrix.DEBUG == 3)
         {
            writeResponse("NG", e.getMessage(), writer);
         }
         else
         {
            writeResponse("NG", "An error occurred while processing in server.", writer); 
         }
      }
      finally
      {
         writer.flush(); 
         writer.close(); 
         writer = null; 
      }
   }

   /**
    * Renames a report and updates its description. The md module code is never decrypted, even
    * when enc is true.
    */
   public static void UpdateReportName (HttpServletRequest request, HttpServletResponse response, String authUserCode, String deptPath, int langIndex)
   {
      String ret;
	  PrintWriter writer = null;
	  
      try
      {
         writer = response.getWriter();

         String reportCode = Utility.ToString(request.getParameter("code"), "");
         String reportName = Utility.ToString(request.getParameter("name"), "");
         String moduleCode = Utility.ToString(request.getParameter("md"), "");
         String userCode = Utility.IsNullOrEmpty(authUserCode) ? Utility.ToString(request.getSession().getAttribute("USER_CODE"), "") : authUserCode; 
         String deptCode = Utility.IsNullOrEmpty(deptPath) ? Utility.ToString(request.getSession().getAttribute("DeptCode"), "") : deptPath; 
         int langIdx = (langIndex > 0) ? langIndex : Utility.ToInteger(request.getSession().getAttribute("LANG_IDX"), 0); 
         int updateLang = Utility.ToInteger(request.getParameter("updatelang"), 0); 
         boolean chkAuth = true;  // 폴더/파일 권한 체크 (the client can't turn it off)
         String enc = Utility.ToString(request.getParameter("enc"), "false");
         // Here ext holds the description, not the reportCode§moduleCode pair used by the
         // validation handlers. It may be empty.
         String reportDesc = Utility.ToString(request.getParameter("ext"), "");   
         
         if (Utility.IsNullOrEmpty(reportCode))
         {
            throw(new Exception("The parameter is invalid.[FileDialogService::Code]"));
         }
         
         if (Utility.IsNullOrEmpty(reportName))
         {
            throw(new Exception("The parameter is invalid.[FileDialogService::Name]"));
         }

         if ("true".equals(enc))
         {
            Crypt crypt = new Crypt();
            reportCode = crypt.getDecrypt(reportCode);
            reportName = crypt.getDecrypt(reportName);
            reportDesc = crypt.getDecrypt(reportDesc);
            crypt = null; 
         }

         ReportVersionHistory backup = new ReportVersionHistory(); 
         // moduleCode is passed last, after chkAuth, while reportDesc follows reportName.
         ret = backup.UpdateReportName(reportCode, reportName, reportDesc, userCode, deptCode, langIdx, updateLang, chkAuth, moduleCode);

         if (backup.HasError())
         {
            writeResponse("NG", backup.getErrorMessage(), writer);
         }
         else if (Utility.IsNullOrEmpty(ret))
         {
            writeResponse("OK", "", writer); 
         }
         else if ("NO_AUTHORITY".equals(ret))
         {
            writeResponse("NO_AUTHORITY", "You have no authority.", writer); 
         }
         else if ("FILE_EXIST".equals(ret))
         {
            writeResponse("FILE_EXIST", "The file already exists in the same directory.", writer);
         }
         else
         {
            if (XMatrix.DEBUG == 3)
            {
               writeResponse("NG", ret, writer);
            }
            else
            {
               writeResponse("NG", "An error occurred while processing in server.", writer); 
            }
         }
      }
      catch(Exception e)
      {
         LogManager.WriteLog("FileDialogService.UpdateReportName", e);

         if (XMatrix.DEBUG == 3)
         {
            writeResponse("NG", e.getMessage(), writer);
         }
         else
         {
            writeResponse("NG", "An error occurred while processing in server.", writer); 
         }
      }
      finally
      {
         writer.flush(); 
         writer.close(); 
         writer = null; 
      }
   }

   /**
    * Sets access values on an object. The name parameter carries a module code, and md carries the
    * module type, which defaults to R0 when absent.
    */
   public static void UpdateAuthority (HttpServletRequest request, HttpServletResponse response, String authUserCode, String deptPath, int langIndex)
   {
      String ret;
	  PrintWriter writer = null;
	  
      try
      {
         writer = response.getWriter();

         String authObjectCode = Utility.ToString(request.getParameter("code"), "");
         String moduleCode = Utility.ToString(request.getParameter("name"), "");
         String moduleType = Utility.ToString(request.getParameter("md"), "R0");
         String userCode = Utility.IsNullOrEmpty(authUserCode) ? Utility.ToString(request.getSession().getAttribute("USER_CODE"), "") : authUserCode; 
         String deptCode = Utility.IsNullOrEmpty(deptPath) ? Utility.ToString(request.getSession().getAttribute("DeptCode"), "") : deptPath; 
         boolean chkAuth = true;  // 폴더/파일 권한 체크 (the client can't turn it off)
         String enc = Utility.ToString(request.getParameter("enc"), "false");
         String authValues = Utility.ToString(request.getParameter("ext"), "");
         
         if (Utility.IsNullOrEmpty(authObjectCode))
         {
            throw(new Exception("The parameter is invalid.[FileDialogService::Code]"));
         }

         // Only the object code and the ext values are decrypted; name and md are always used as
         // sent.
         if ("true".equals(enc))
         {
            Crypt crypt = new Crypt();
            authObjectCode = crypt.getDecrypt(authObjectCode);
            authValues = crypt.getDecrypt(authValues);
            crypt = null; 
         }

         ReportVersionHistory backup = new ReportVersionHistory(); 
         ret = backup.UpdateAuthority(authObjectCode, moduleCode, authValues, userCode, deptCode, chkAuth, moduleType);

         if (backup.HasError())
         {
            writeResponse("NG", backup.getErrorMessage(), writer);
         }
         else if (Utility.IsNullOrEmpty(ret))
         {
            writeResponse("OK", "", writer); 
         }
         else if ("NO_AUTHORITY".equals(ret))
         {
            writeResponse("NO_AUTHORITY", "You have no authority.", writer); 
         }
         else
         {
            if (XMatrix.DEBUG == 3)
            {
               writeResponse("NG", ret, writer);
            }
            else
            {
               writeResponse("NG", "An error occurred while processing in server.", writer); 
            }
         }
      }
      catch(Exception e)
      {
         LogManager.WriteLog("FileDialogService.UpdateAuthority", e);

         if (XMatrix.DEBUG == 3)
         {
            writeResponse("NG", e.getMessage(), writer);
         }
         else
         {
            writeResponse("NG", "An error occurred while processing in server.", writer); 
         }
      }
      finally
      {
         writer.flush(); 
         writer.close(); 
         writer = null; 
      }
   }

   /**
    * Sets category values, read from ext, on a report. It follows the same flow as UpdateAuthority
    * but has no module parameters.
    */
   public static void UpdateCategory (HttpServletRequest request, HttpServletResponse response, String authUserCode, String deptPath, int langIndex)
   {
      String ret;
	  PrintWriter writer = null;
	  
      try
      {
         writer = response.getWriter();

         String reportCode = Utility.ToString(request.getParameter("code"), "");
         String userCode = Utility.IsNullOrEmpty(authUserCode) ? Utility.ToString(request.getSession().getAttribute("USER_CODE"), "") : authUserCode; 
         String deptCode = Utility.IsNullOrEmpty(deptPath) ? Utility.ToString(request.getSession().getAttribute("DeptCode"), "") : deptPath; 
         boolean chkAuth = true;  // 폴더/파일 권한 체크 (the client can't turn it off)
         String enc = Utility.ToString(request.getParameter("enc"), "false");
         String authValues = Utility.ToString(request.getParameter("ext"), "");
         
         // Only the report code is required. A missing ext is passed on as an empty string.
         if (Utility.IsNullOrEmpty(reportCode))
         {
            throw(new Exception("The parameter is invalid.[FileDialogService::Code]"));
         }

         if ("true".equals(enc))
         {
            Crypt crypt = new Crypt();
            reportCode = crypt.getDecrypt(reportCode);
            authValues = crypt.getDecrypt(authValues);
            crypt = null; 
         }

         ReportVersionHistory backup = new ReportVersionHistory(); 
         ret = backup.UpdateCategory(reportCode, authValues, userCode, deptCode, chkAuth);

         // ret follows the same convention as the other handlers: an empty string means success,
         // NO_AUTHORITY gets its own reply, and anything else becomes NG.
         if (backup.HasError())
         {
            writeResponse("NG", backup.getErrorMessage(), writer);
         }
         else if (Utility.IsNullOrEmpty(ret))
         {
            writeResponse("OK", "", writer); 
         }
         else if ("NO_AUTHORITY".equals(ret))
         {
            writeResponse("NO_AUTHORITY", "You have no authority.", writer); 
         }
         else
         {
            if (XMatrix.DEBUG == 3)
            {
               writeResponse("NG", ret, writer);
            }
            else
            {
               writeResponse("NG", "An error occurred while processing in server.", writer); 
            }
         }
      }
      catch(Exception e)
      {
         LogManager.WriteLog("FileDialogService.UpdateCategory", e);

         if (XMatrix.DEBUG == 3)
         {
            writeResponse("NG", e.getMessage(), writer);
         }
         else
         {
            writeResponse("NG", "An error occurred while processing in server.", writer); 
         }
      }
      finally
      {
         // Closing in finally ends the reply whether the work succeeded, returned a status or
         // threw.
         writer.flush(); 
         writer.close(); 
         writer = null; 
      }
   }
}
