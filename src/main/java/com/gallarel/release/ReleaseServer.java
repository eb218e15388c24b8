/*
 * Serves release operations chosen by the CMD request parameter, all working on files under a
 * RELEASE_PATH folder inside the report path. Each request needs a session userID. Results are
 * written to the response as text or XML, with <@OK@> or <@NG@> markers signalling success or
 * failure, and FileHashHelper does the manifest, compare and unzip work.
 */
package com.gallarel.release;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Data.io.TextFileHelper;
import com.gallarel.common.XMatrix;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReleaseServer
{
	public static void RunService(HttpServletRequest request, HttpServletResponse response)
	{
		PrintWriter writer = null;
		String ret = null;
		try
		{
			// P01 usually names a file inside the release folder, and P02 carries a flag or text
			// depending on CMD.
			String command = request.getParameter("CMD");
			String param1 = request.getParameter("P01");
			String param2 = request.getParameter("P02");
			
			LogManager.WriteLog("RELEASE SERVICE CALL",command +"/"+ param1 +"/"+ param1);
			
	        // The encoding is set before getWriter, because a writer's charset is fixed once it
	        // has been obtained.
	        response.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
			response.setContentType("text/xml;  charset="+ XMatrix.WEB_REQUESTCHARSET);
			
			if(XMatrix.WEB_PROTOCOL.equals("https://")==true)
			{
				response.setHeader("Cache-control", "private");
				response.setHeader("Pragma", "private");
			}
			else
			{
				response.setHeader("Cache-Control", "no-cache");
	        response.setHeader("Pragma", "No-cache");
		}
			response.setHeader("Expires", "-1;");	//Set to expire far in the past. 
			
			writer = response.getWriter();
			
	        // This check runs after the writer exists, so a "no authority" failure still reaches
	        // the client as an NG response.
	        if(Utility.IsNullOrEmpty(request.getSession().getAttribute("userID") ))
	        {
	        		throw new Exception("no authority");
	        }
	        
			String releasePath = FileSystemHelper.PathCombine(XMatrix.PATH_REPORTPATH,"RELEASE_PATH");

			if(Utility.StringEquals(command,"100")==true)	/** 릴리즈 파일 비교 */
			{
				// Command 100 compares live files against the stored manifest P01. P02 of "Y" or
				// "y" requests a backup zip whose name carries only the date, so a second run on
				// the same day replaces the earlier zip.
				String xmlPath = combineReleasePath(releasePath,param1);
				String zipFilePath = "";
				
				if(Utility.StringEquals("Y",param2)==true || Utility.StringEquals("y",param2)==true)
				{
					zipFilePath = FileSystemHelper.PathCombine(releasePath, "BACKUP_"+Utility.getFormatDate(new Date(),"yyyy-MM-dd") +".zip" );
				}
				
				ret = FileHashHelper.CompareFileHash(XMatrix.PATH_CONTEXTPATH,XMatrix.PATH_REPORTPATH,xmlPath,zipFilePath,writer);
				if(Utility.IsNullOrEmpty(ret,true) == false)
				{
					throw new Exception(ret);
				}
			}
			else if(Utility.StringEquals(command,"200")==true)	/** UNZIP & FILE COMPARE */
			{
				// Command 200 unzips the uploaded file P01 into a timestamped folder. It builds a
				// manifest from that folder, using its "reports" subfolder as the report path,
				// then compares the live server against that manifest.
				String uploadPath = combineReleasePath(releasePath,param1);
				String unzipPath = FileSystemHelper.PathCombine(releasePath, "UNZIP_"+Utility.getFormatDate(new Date(),"yyyyMMddHHmmss"));
				String xmlFilePath = FileSystemHelper.PathCombine(releasePath,"READ_ZIP_" + Utility.getFormatDate(new Date(), "yyyyMMddHHmmss") +".xml");
				
				
				FileSystemHelper.CreateFolder(unzipPath,false);
				
				LogManager.WriteLog("FileHashHelper.UnZipRelaseFile",uploadPath);
				
				/** 압축 파일 풀기 */
				ret = FileHashHelper.UnZipRelaseFile(uploadPath,unzipPath);
				if(Utility.IsNullOrEmpty(ret,true) == false)
				{					
					throw new Exception("[File Unzip Fail] \n" + ret);
				}
				
				LogManager.WriteLog("FileHashHelper.ReadServerSource",xmlFilePath);
				
				/** FILE CHECKSUM FILE CREATE */
				ret = FileHashHelper.ReadServerSource(unzipPath,FileSystemHelper.PathCombine(unzipPath,"reports"),xmlFilePath);
				if(Utility.IsNullOrEmpty(ret,true) == false)
				{					
					throw new Exception("[File Checksum File Create Fail] \n" + ret);
				}
				
				String zipFilePath = "";
				
				if(Utility.StringEquals("Y",param2)==true || Utility.StringEquals("y",param2)==true)
				{
					zipFilePath = FileSystemHelper.PathCombine(releasePath, "BACKUP_"+Utility.getFormatDate(new Date(),"yyyy-MM-dd_HHmmss") +".zip");
				}
				
				LogManager.WriteLog("FileHashHelper.CompareFileHash",zipFilePath);
				
				ret = FileHashHelper.CompareFileHash(XMatrix.PATH_CONTEXTPATH,XMatrix.PATH_REPORTPATH,xmlFilePath,zipFilePath,writer);
				if(Utility.IsNullOrEmpty(ret,true) == false)
				{
					throw new Exception(ret);
				}
			}
			else if(Utility.StringEquals(command,"300")==true)	/** FILE HASH LIST CREATE */
			{
				// Command 300 writes a manifest of the live server with P01 as the Writer and P02
				// as the release note; on failure the partial file is removed and NG is written.
				FileSystemHelper.CreateFolder(releasePath,false);
				String xmlFilePath = FileSystemHelper.PathCombine(releasePath,"RELEASE_INFO_" + Utility.getFormatDate(new Date(), "yyyy-MM-dd_HHmmss") +".xml");
				
				String msg = FileHashHelper.ReadServerSource(XMatrix.PATH_CONTEXTPATH,XMatrix.PATH_REPORTPATH,xmlFilePath,param1,param2);
				if(msg!=null)
				{
					FileSystemHelper.RemoveFile(xmlFilePath);
					writer.write("<@NG@>" + msg);
				}
				else
				{
					writer.write("<@OK@>");
				}
				
				
			}		
			else if(Utility.StringEquals(command,"400")==true)	/** 기존 릴리즈 파일 목록 */
			{
				// Command 400 lists only plain file names, each followed by <@N@>, and writes
				// nothing when the folder is missing.
				File releaseFolder = new File(releasePath);
				if(releaseFolder.exists()==true)
				{
					File[] files = releaseFolder.listFiles();
					for(int i=0; i<files.length; i++)
					{
						if(files[i].isFile()==true)
						{
							writer.write(files[i].getName() +"<@N@>");
						}
					}
				}
			}					
			else if(Utility.StringEquals(command,"500")==true)	/** 릴리즈 파일 삭제/읽기 */
			{
				String targetPath = combineReleasePath(releasePath,param1);
				LogManager.WriteLog("RELEASE SERVICE (500) TargetPath=",targetPath);
				
				// Command 500 deletes the file for "X" and returns its text for "R"; any other P02
				// value writes nothing.
				if("X".equals(param2)==true)
				{
					FileSystemHelper.RemoveFile(targetPath);
					writer.write("<@OK@>");
				}
				else if("R".equals(param2)==true)
				{
					if(new File(targetPath).exists()==false) throw new Exception("File not found " + targetPath);			
					writer.write( TextFileHelper.ReadAllText(targetPath,false) );
				}
				
			}
			
			if(writer!=null) { writer.flush(); writer.close(); writer = null; }
		}
		catch(Exception ex)
		{
			try
			{
				if(writer!=null)
				{
					writer.write("<@NG@>" +  ex.toString() );
					writer.flush();
					writer.close();
					writer = null;
				}
			}
			catch(Exception ee)
			{
				//ignore
			}
			LogManager.WriteLog("ReleaseServer.doProcess",ex);
		}
		
	}	
	
	/**
	 * Applies the same canonical containment rule as FileHashHelper.checkWithinFolder, so
	 * "../x.xml" is rejected; the error reports the given name rather than the full path.
	 */
	private static String combineReleasePath(String basePath, String name) throws Exception
	{
		String path = FileSystemHelper.PathCombine(basePath,name);
		File base = new File(basePath).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if(target.toPath().startsWith(base.toPath()) == false) throw new Exception("Invalid path [" + name + "]");
		return path;
	}
}
