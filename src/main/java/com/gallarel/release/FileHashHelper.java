/*
 * Builds an XML manifest of a folder tree that records each file's byte hash and, for text-like
 * files, a hash of its text. It also compares such a manifest with live folders, reporting missing
 * or changed entries and optionally zipping the changed local files, and it unpacks a zip into a
 * folder. ReadServerSource writes the manifest through readFolders and the recursive
 * readSubFolders. CompareFileHash parses a manifest and walks it with the recursive
 * compareSubFolders. checkWithinFolder keeps every resolved path under its base folder, both while
 * comparing and while unzipping.
 */
package com.gallarel.release;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Data.io.TextFileHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileHashHelper
{
	/** CHECK FILE HASH EXCLUDES FILES 처리   **/
	private static boolean checkIgnoreFile(String fileName)
	{
		// Names are lowercased first, so matching ignores case but must equal a whole entry:
		// "Thumbs.db" is skipped, "a.gitignore" is kept.
		String[] excludesFiels = new String[] {"matrix.properties","thumbs.db",".gitignore",".git" };
		String lowerName = fileName.toLowerCase();
		for(int i=0; i<excludesFiels.length; i++)
		{
			if(lowerName.equals(excludesFiels[i])) return true;
		}
		return false;
	}
	/** SERVER FILE HASH CHECK */
	public static String ReadServerSource(String contextRootPath,String reportPath,String outFilePath)
	{
		// Uses "System" as the Writer attribute and an empty release note.
		return ReadServerSource(contextRootPath,reportPath,outFilePath,"System","");
	}
	/** SERVER FILE HASH CHECK */
	public static String ReadServerSource(String contextRootPath,String reportPath,String outFilePath,String auth, String description)
	{
		PrintWriter writer = null;
		try
		{
			
			LogManager.WriteLog("START SERVER FILE HASH CHECK", "");
			
			FileSystemHelper.CreateFolder(outFilePath, true);
			// The stream below opens in append mode, so without this delete a second run would add
			// a second XML document after the old one.
			if(new File(outFilePath).exists()) new File(outFilePath).delete();
			
			File reportFolder = null;
			// A missing report folder leaves reportFolder null, which yields an empty Reports
			// section and excludes nothing from Application.
			if(new File(reportPath).exists())
			{
				reportFolder = new File(reportPath);
			}
			
			/** CREATE FILE HASH LIST */
			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outFilePath,true), "UTF-8"));
			
			// outFilePath is passed so the manifest skips itself when it is written inside the
			// scanned tree.
			readFolders(contextRootPath,reportFolder,writer,outFilePath,auth,description);
			
			writer.flush();
			writer.close();
			writer = null;
			return null;
		}
		catch(Exception ex)
		{
			// Closes the writer so the file handle is released before the error message is
			// returned.
			if(writer!=null) { try { writer.close(); } catch(Exception ee) { } writer = null; }
			LogManager.WriteLog("FileHashHelper.ReadServerSource", ex);
			return ex.getMessage();
		}
	}
	/** 리포트 파일 및 폴더 필터링 설정   **/
	private static String[] REPORT_FILES = {"ADM_REPORTS","admin","binary","iPortal","Localization","MATRIX_CONFERENCE_MENU","MATRIX_TEMPLATE_MENU","SERVER_SCRIPT","SYSTEM_TEMPLATE","STUDIO_BOXSTYLE_MGT.xml","studio-ver.txt" };
	
	/** 폴더 읽기 */
	private static void readFolders(String contextPath,File reportPath,PrintWriter writer,String outputFilePath,String auth, String description) throws Exception
	{
		File f = new File(contextPath);
		if(!f.exists()) throw new FileNotFoundException("Folder not found. ["+contextPath+"]");
		if(!f.isDirectory()) throw new FileNotFoundException("["+ contextPath +"] is not Folder");
		
		// listFiles gives no fixed order, so entry order in the manifest follows the file system
		// listing.
		File[] childrens = f.listFiles();
		
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		
		// Attribute values are escaped, but the description is written raw inside the CDATA block.
		writer.write("<Document "+" Writer=\"" + xmlAttributeEscape( auth ) + "\" ");
		writer.write(" Created=\"" + Utility.getFormatDate(new Date(), "yyyyMMdd_HHmmss") + "\">\n");
		writer.write("<ReleaseNote><![CDATA[\n");
		writer.write(description);
		writer.write("]]></ReleaseNote>\n");
		writer.write("<Application>\n");

		/** APPLICATION FILE & FOLDER */
		if(childrens!=null && childrens.length>0)
		{
			for(int i=0; i<childrens.length; i++)
			{
				f = childrens[i];
				// Each top-level file gets Hash from the whole file and TextHash from
				// getTextFileContentHash, which is empty for non-text extensions.
				if(f.isFile())
				{
					if( checkIgnoreFile(f.getName()) == true ) continue;
					if(f.getAbsolutePath().equals(outputFilePath)==true) continue;
					
					writer.write("<File"+" Type=\"File\" ");
					writer.write("Name=\"" + xmlAttributeEscape( f.getName() ) + "\" ");
					writer.write("Hash=\"" + xmlAttributeEscape( Utility.getFileHash(f.getAbsolutePath()) ) + "\" ");
					writer.write("TextHash=\"" + xmlAttributeEscape( getTextFileContentHash(f) ) + "\" ");
					writer.write(" />\n");
					
				}
				else if(f.isDirectory())
				{
					if( checkIgnoreFile(f.getName()) == true ) continue;
					// The report folder is left out of Application and written later in its own
					// Reports section; readSubFolders receives reportPath too, so it is excluded
					// at any depth.
					if(reportPath!=null && f.getAbsolutePath().equals(reportPath.getAbsolutePath()) ) continue;

					writer.write("<File"+" Type=\"Folder\" ");
					writer.write("Name=\"" + xmlAttributeEscape( f.getName() ) + "\" ");
					writer.write(">\n");
					
					readSubFolders(f,reportPath,writer);
					
					writer.write("</File>\n");
					
				}
			}
		}
		writer.write("</Application>\n");
		/** REPORT FILE & FOLDER */
		writer.write("<Reports>\n");
		
		if(reportPath!=null)
		{
			childrens = reportPath.listFiles();
			if(childrens!=null && childrens.length>0)
			{
				for(int i=0; i<childrens.length; i++)
				{
					f = childrens[i];
					
					boolean isAvaliableFile = false;

					// Folders qualify only when their exact, case-sensitive name is in
					// REPORT_FILES, while every plain file directly in the report folder
					// qualifies.
					if(f.isDirectory() == true)
					{
						for(int x=0; x<REPORT_FILES.length; x++)
						{
							if(f.getName().equals( REPORT_FILES[x] ) )
							{
								isAvaliableFile = true;
								break;
							}
						}
					}
					else if(f.isFile()==true)
					{
						isAvaliableFile = true;
					}
					
					if( isAvaliableFile == false )
					{
						continue;
					}
				
					if(f.isFile())
					{
						// Qualifying files still pass the same output-file and ignore-name filters
						// as the Application files.
						if(f.getAbsolutePath().equals(outputFilePath)==true) continue;
						if( checkIgnoreFile(f.getName()) == true ) continue;
						
						writer.write("<File"+" Type=\"File\" ");
						writer.write("Name=\"" + xmlAttributeEscape(f.getName())+"\" ");
						writer.write("Hash=\"" + xmlAttributeEscape(Utility.getFileHash(f.getAbsolutePath())) + "\" ");
						writer.write("TextHash=\"" + xmlAttributeEscape( getTextFileContentHash(f) ) + "\" ");
						writer.write(" />\n");
					}
					else if(f.isDirectory())
					{
						writer.write("<File"+" Type=\"Folder\" ");
						writer.write("Name=\"" + xmlAttributeEscape(f.getName())+"\" ");
						writer.write(">\n");
						
						// reportPath is null here because the walk is already inside the report
						// folder.
						readSubFolders(f,null,writer);
						
						writer.write("</File>\n");
					}
				}
			}
		}
		
		
		
		writer.write("</Reports>\n");
		writer.write("</Document>");
		
	}
	/**
	 * Walks depth-first, writing nested Folder elements. Nested folders are filtered only by the
	 * report path and the exact name "logs", not by checkIgnoreFile, and the output file is not
	 * excluded at this level.
	 */
	private static void readSubFolders(File folder,File reportPath,PrintWriter writer) throws Exception
	{
		LogManager.WriteLog("START SERVER FILE HASH CHECK", "READ_FOLDER="+folder.getAbsolutePath());
		
		File[] childrens = folder.listFiles();
		// The caller has already written the opening and closing tags, so an empty or unlistable
		// folder appears as an empty Folder element.
		if(childrens==null || childrens.length==0) return;
		
		File f = null;
		for(int i=0; i<childrens.length; i++)
		{
			f = childrens[i];
			if(f.isFile())
			{
				if( checkIgnoreFile(f.getName()) == true ) continue;
				
				writer.write("<File"+" Type=\"File\" ");
				writer.write("Name=\"" + xmlAttributeEscape(f.getName())+"\" ");
				writer.write("Hash=\"" + xmlAttributeEscape(Utility.getFileHash(f.getAbsolutePath())) + "\" ");
				writer.write("TextHash=\"" + xmlAttributeEscape( getTextFileContentHash(f) ) + "\" ");
				writer.write(" />\n");
			}
			else if(f.isDirectory())
			{
				if(reportPath!=null && f.getAbsolutePath().equals(reportPath.getAbsolutePath()) ) continue;
				if( "logs".equals(f.getName()) == true ) continue;
				
				writer.write("<File"+" Type=\"Folder\" ");
				writer.write("Name=\"" + xmlAttributeEscape(f.getName()) + "\" ");
				writer.write(">\n");
				
				readSubFolders(f,reportPath,writer);
				
				writer.write("</File>\n");
			}
		}
		
		
		
	}
	/** SOURCE FILE HASH 파일과 서버의 파일 비교 **/
	public static String CompareFileHash(String contextRootPath,String reportPath,String xmlPath, String zipFilePath, PrintWriter writer)
	{
		DocumentBuilder docBuilder = null;
		Document xDoc = null;
		NodeList nodes = null;
		Node node = null;
		ByteArrayInputStream stream = null;
		Element ele = null;
		String tmp = null;
		ZipOutputStream zipStream = null;
		
		try
		{
			LogManager.WriteLog("START", "FileHashHelper.CompareFileHash");
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Any manifest containing a DOCTYPE fails to parse, and its message is returned.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			docBuilder = factory.newDocumentBuilder();

			tmp = TextFileHelper.ReadAllText(xmlPath, false);
			stream = new ByteArrayInputStream(tmp.getBytes("utf-8"));
			
			xDoc = docBuilder.parse(stream);
			xDoc.getDocumentElement().normalize();
			nodes = xDoc.getChildNodes();
			// The document's first child is taken as the root element, and its children are
			// scanned for the two sections.
			node = nodes.item(0);
			nodes = node.getChildNodes();
			
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			// Records the platform separator, because the Path values written below use it.
			writer.write("<Document FileSeprator=\"" + File.separator + "\" ");
			
			if(Utility.IsNullOrEmpty(zipFilePath)==false)
			{
				File f = new File(zipFilePath);
				// An older zip with the same name is deleted before the new one is opened.
				if(f.exists()==true) f.delete();

				zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFilePath)));
			
				// Only the zip's file name is written, not its folder.
				writer.write(" BackUpFile=\"" + new File(zipFilePath).getName()  + "\" ");
			}
			writer.write(">\n");
			
			int len = nodes.getLength();
			// Text nodes between elements are skipped by the name checks below.
			for(int i=0; i<len; i++)
			{
				node = nodes.item(i);
				String nodeName = node.getNodeName();
				if("Application".equals( nodeName ))
				{
					writer.write("<Application>\n");
					// Application entries are resolved against the context root. Reports entries
					// are resolved against reportPath, and their zip entries get a "reports"
					// prefix.
					compareSubFolders(node,contextRootPath,contextRootPath,writer,zipStream,false);
					writer.write("</Application>\n");
				}
				else if("Reports".equals( nodeName ))
				{
					writer.write("<Reports>\n");
					compareSubFolders(node,reportPath,reportPath,writer,zipStream,true);
					writer.write("</Reports>\n");
				}
			}
			
			writer.write("</Document>\n");
			
			if(stream!=null) stream.close();
			
			docBuilder = null;
			xDoc = null;
			nodes = null;
			node = null;
			stream = null;
			ele = null;
			
			if(zipStream!=null)
			{
				// Closing the ZipOutputStream writes the zip's central directory; without this the
				// backup could not be read.
				zipStream.flush();
				zipStream.close();
				zipStream = null;
			}	
			return null;
		}
		catch(Exception ex)
		{
			if(stream!=null) { try { stream.close(); } catch(IOException e2) { } }
			if(zipStream!=null) { try { zipStream.close(); } catch(IOException e2) { } zipStream = null; }
			
			docBuilder = null;
			xDoc = null;
			nodes = null;
			node = null;
			stream = null;
			ele = null;

			LogManager.WriteLog("FileHashHelper.CompareFileHash",ex);
			return ex.getMessage();
		}
	}
	
	/**
	 * The first call receives a section node, which has no Type attribute, so getAttribute returns
	 * "" and the folder branch runs. rootPath stays fixed while folderPath grows with each nested
	 * Name. rootPath is cut from absolute paths to form Path: with root "/ctx", file
	 * "/ctx/img/a.png" becomes "/img/a.png".
	 */
	private static void compareSubFolders(Node node,String rootPath, String folderPath,PrintWriter writer,ZipOutputStream zipStream,boolean isReportFolder) throws IOException
	{
		Element ele =(Element) node;
		NodeList nodes = null;
		
		String type = ele.getAttribute("Type");
		String name = ele.getAttribute("Name");
		String hash = "";
		String textHash = "";
		
		if("File".equals(type))
		{
			hash = ele.getAttribute("Hash");
			textHash = ele.getAttribute("TextHash");
			
			String filePath = FileSystemHelper.PathCombine(folderPath, name );
			// A Name resolving outside rootPath, such as "../x", throws IOException, which stops
			// the whole comparison.
			checkWithinFolder(rootPath, filePath);
			File f = new File( filePath );
			
			if(f.exists() == false)
			{
				writer.write("<File ");
				writer.write("Name=\"" + xmlAttributeEscape( f.getName() ) + "\" ");
				writer.write("Path=\"" + xmlAttributeEscape( f.getAbsolutePath() .substring(rootPath.length()) ) + "\" ");
				writer.write("Type=\"FILE_NOT_FOUND\" ");
				writer.write(" />\n");
				
				LogManager.WriteLog("FileNotFound", f.getAbsolutePath());
			}
			else
			{
				String fHash = Utility.getFileHash(f.getAbsolutePath());
				// Equal byte hashes mean unchanged and nothing is written. If they differ but both
				// the stored and the local text hashes are non-empty and equal, the file still
				// counts as unchanged. Any other case is reported as UPDATED.
				if(hash.equals(fHash) == false)
				{
					if(Utility.IsNullOrEmpty(textHash, true) == false)
					{
						String fHash2 = getTextFileContentHash(f);
						if( (Utility.IsNullOrEmpty(fHash2, true) == false) && Utility.StringEquals(fHash2,textHash) == true)
							{
							return;
							}
					}
					writer.write("<File ");
					writer.write("Name=\"" + xmlAttributeEscape( f.getName() ) + "\" ");
					writer.write("Path=\"" + xmlAttributeEscape( f.getAbsolutePath() .substring(rootPath.length()) ) + "\" ");
					writer.write("Type=\"UPDATED\" ");
					writer.write(" />\n");
					
					LogManager.WriteLog("File Updated", f.getAbsolutePath());
					
					// The local file, the copy about to be replaced, is what goes into the backup
					// zip.
					if(zipStream!=null)
					{
						int BUFFER = 2048;

						FileInputStream fi = new FileInputStream(f);
					    BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);

					    // Entry names are root-relative paths that keep the platform separator.
					    String zipFilePath = f.getAbsolutePath() .substring(rootPath.length());

						ZipEntry entry = null;
					    if(isReportFolder==true)
					    {
					    	entry = new ZipEntry( FileSystemHelper.PathCombine("reports",zipFilePath)  );
					    }
					    else
					    {
					    	entry = new ZipEntry(zipFilePath);
					    }
					    // putNextEntry closes the previous entry itself, so consecutive files need
					    // no closeEntry call.
					    zipStream.putNextEntry(entry);
					    
					    byte readByte[] = new byte[BUFFER];
						int count;
					    while ((count = origin.read(readByte, 0, BUFFER)) != -1)
					    {
						  zipStream.write(readByte, 0, count);
					    }
					    origin.close();	
					    origin = null;
					}
				}
			}
		}
		else
		{
			// folderPath is reassigned so child nodes are resolved inside this folder.
			folderPath = FileSystemHelper.PathCombine(folderPath,name) ;
			checkWithinFolder(rootPath, folderPath);
			File f = new File(folderPath);
			// A missing folder is reported once, and none of its children are visited.
			if(f.exists()==false)
			{
				writer.write("<File ");
				writer.write("Name=\"" + xmlAttributeEscape( f.getName() ) + "\" ");
				writer.write("Path=\"" + xmlAttributeEscape( f.getAbsolutePath() .substring(rootPath.length()) ) + "\" ");
				writer.write("Type=\"FOLDER_NOT_FOUND\" ");
				writer.write(" />\n");
				
				LogManager.WriteLog("FOLDER_NOT_FOUND", f.getAbsolutePath());
				return ;
			}
			
			nodes = node.getChildNodes();
			int len = nodes.getLength();
			for(int i=0; i<len; i++)
			{
				node = nodes.item(i);
				
				String nodeName = node.getNodeName();
				// Only File elements recurse, so whitespace text nodes are ignored.
				if("File".equals( nodeName ))
				{
					compareSubFolders(node,rootPath,folderPath,writer,zipStream,isReportFolder);
				}
			}
			
		}
		
	}
	
	/** 릴리즈 파일 압축 해제 **/
	public static String UnZipRelaseFile(String zipFilePath,String unZipFolderPath)
	{
		FileInputStream fis = null;
		ZipInputStream zis = null;
		try
		{
			FileSystemHelper.RemoveFolder(unZipFolderPath, "ReleaseServer.UnZipFile");
			
		    int BUFFER = 2048;

		    // 압축풀기
		    BufferedOutputStream dest = null;
		    fis = new FileInputStream(zipFilePath);
		    zis = new ZipInputStream(new BufferedInputStream(fis));
		    ZipEntry entry;
		    
		    String path = "";
		    String name = "";
		    
		    while ((entry = zis.getNextEntry()) != null)
		    {
		    	// quoteReplacement is needed because a backslash separator would otherwise be read
		    	// by replaceAll as an escape in the replacement string.
		    	name = entry.getName().replaceAll("/", Matcher.quoteReplacement(File.separator));
		    	path = FileSystemHelper.PathCombine(unZipFolderPath,name);
		    	// Entries resolving outside the target folder, such as "../x", throw, and
		    	// extraction stops there.
		    	checkWithinFolder(unZipFolderPath,path);
		    	LogManager.WriteLog("ReleaseServer.UnZipReleaseFile",path);
		    	
		    	// Runs for every entry before the directory check, so directory entries need
		    	// nothing more.
		    	FileSystemHelper.CreateFolder(path,true);
		    	if (entry.isDirectory()) continue;

				FileOutputStream fos = new FileOutputStream(FileSystemHelper.PathCombine(unZipFolderPath,name));
				int count;
				byte data[] = new byte[BUFFER];
				dest = new BufferedOutputStream(fos, BUFFER);
				// read returns -1 at the end of the current entry, not the archive, so this loop
				// copies exactly one entry.
				while ((count = zis.read(data, 0, BUFFER)) != -1)
				{
					dest.write(data, 0, count);
				}
				dest.flush();
				dest.close();
		    }
		    LogManager.WriteLog("ReleaseServer.UnZipReleaseFile","Completed");
		    // Closing zis also closes the wrapped FileInputStream.
		    if(zis!=null) zis.close();
		    zis = null;
		    fis = null;
		    
			return null;
		}
		catch(Exception e)
		{
			LogManager.WriteLog("ReleaseServer.UnZipReleaseFile",e);
			if(zis!=null) { try { zis.close(); } catch(IOException ee) { } }
			zis = null;
			return e.getMessage();
		}
	}
	
	/** PATH MUST STAY INSIDE BASE FOLDER */
	private static void checkWithinFolder(String basePath, String path) throws IOException
	{
		File base = new File(basePath).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if(target.toPath().startsWith(base.toPath()) == false) throw new IOException("Invalid path [" + path + "]");
	}
	
	/** XML ATTRIBUTE ENCODING */
	private static String xmlAttributeEscape(String paramString )
	{
		return Utility.getXmlEscapeAttribute(paramString);
	}
	
	
	/** GET TEXT FILE CONTENT HASH  **/
	private static String getTextFileContentHash(File file)
	{
		String fName = file.getName().toLowerCase();
		if(	  (fName.endsWith(".xml") == true)
				|| (fName.endsWith(".js") == true)
				|| (fName.endsWith(".jsp") == true)
				|| (fName.endsWith(".htm") == true)
				|| (fName.endsWith(".html") == true)
				|| (fName.endsWith(".css") == true)
				|| (fName.endsWith(".txt") == true)
				|| (fName.endsWith(".properties") == true)
				|| (fName.endsWith(".json") == true)
				|| (fName.endsWith(".svg") == true)
				|| (fName.endsWith(".jspf") == true)
				|| (fName.endsWith(".mtsd") == true)
				|| (fName.endsWith(".mtw") == true)
				|| (fName.endsWith(".jsx") == true)
				|| (fName.endsWith(".php") == true)
				|| (fName.endsWith(".bat") == true)
				|| (fName.endsWith(".yml") == true)
				|| (fName.endsWith(".md") == true)
				|| (fName.endsWith(".htc") == true)
			  )
		{
			String text = TextFileHelper.ReadAllText(file.getAbsolutePath(),false);
			if(Utility.IsNullOrEmpty(text)==false)
			{
				return Utility.getCommandHash(text);
			}
			return "";
		}
		else if(fName.endsWith(".dl_") == true)
		{
			String text = TextFileHelper.ReadAllText(file.getAbsolutePath(),false);
			if(Utility.IsNullOrEmpty(text) == false)
			{
				if(text.startsWith("<")==true)
				{
					return Utility.getCommandHash(text);
				}
			}
			return "";
		}
		return "";
		
	}
}
