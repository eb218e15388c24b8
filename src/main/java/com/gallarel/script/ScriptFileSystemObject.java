/*
 * Gives scripts file operations confined to the report root: every public method except
 * PathCombine runs its script path through getValidatePath. That method joins the path onto
 * XMatrix.PATH_REPORTPATH with PathCombine and rejects any result outside that root. Most boolean
 * methods catch failures, log them through LogManager and return false, while getFileInfo,
 * getFiles, getFolders and the zip methods throw ScriptUserException instead. All public methods
 * are synchronized on the instance, so one object runs one file operation at a time. Zipping and
 * unzipping go to FileSystemHelper only after every path involved has been validated.
 */
package com.gallarel.script;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.common.XMatrix;
import com.gallarel.script.io.ScriptFileInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

public class ScriptFileSystemObject {
	/**
	 * Rejects any path containing "./", ".\" or ":" before combining, so relative segments and
	 * drive or scheme prefixes never reach File; the check after combining only accepts results
	 * whose normalised path (a trailing ".." resolved) lies in the report root.
	 */
	private File getValidatePath(String path) throws ScriptUserException {
		if (path.contains("./") || path.contains(".\\") || path.contains(":")) {
			throw new ScriptUserException("Invalid path character.", path);
		}
		
		// The script path is always treated as relative to the report root; PathCombine drops one
		// leading separator from it, so "/a.txt" still lands inside the root.
		String newPath = PathCombine(XMatrix.PATH_REPORTPATH, path);
		File f = new File(newPath);
		// Path.startsWith compares whole name elements, so with a root of "/rep" a result of
		// "/report2/x" fails the check even though the plain strings share a prefix.
		if (f.getAbsoluteFile().toPath().normalize().startsWith(new File(XMatrix.PATH_REPORTPATH).getAbsoluteFile().toPath().normalize()) == false) {
			throw new ScriptUserException("The path is not accessible.", path);
		}
		else {
			return f;
		}
	}
	
	/**
	 * Joins two path pieces, stripping at most one File.separator from the end of pathA and one
	 * from the start of pathB before inserting a single one. Example with "/": ("/rep/",
	 * "/a/b.txt") gives "/rep/a/b.txt", while ("/rep//", "b") gives "/rep//b".
	 */
	public synchronized String PathCombine(String pathA, String pathB)
	{
		if (pathA.endsWith(File.separator))
		{
			// pathA 끝의 구분자 제거
			pathA = pathA.substring(0, pathA.length() - 1);
		}

		if (pathB.startsWith(File.separator))
		{
			// pathB 앞의 구분자 제거
			pathB = pathB.substring(1);
		}

		return pathA + File.separator + pathB;
	}
	
	/**
	 * Creates the folder together with any missing parents, and an already existing path counts as
	 * success. A rejected path or a thrown error is logged and yields false.
	 */
	public synchronized boolean CreateFolder(String path) 
    {
		File f = null;
        try
        {
        	f = getValidatePath(path);
        	if ( !f.exists() )
        	{
        		File d = new File(f.getAbsolutePath());
        		d.mkdirs();
        	}
        }
        catch (Exception ex)
        {
        	// 폴더 생성 실패
        	LogManager.WriteLog("ScriptUtility.CreateFolder(" + path + ")", ex);
            return false;
        }

        f = null;
        return true;
    }
	
	/**
	 * A path rejected by getValidatePath is logged and reported as false, which is the same answer
	 * given for a missing file.
	 */
	public synchronized boolean Exists(String path)
	{
		try
		{
			File f = getValidatePath(path);
			return f.exists();
		}
		catch (Exception ex)
		{
        	LogManager.WriteLog("ScriptUtility.Exists(" + path + ")", ex);
            return false;
		}
	}
	
	public synchronized boolean IsDirectory(String path)
	{
		try
		{
			File f = getValidatePath(path);
			if ( !f.exists() )
			{
				return false;
			}
			return f.isDirectory();
		}
		catch (Exception ex)
		{
        	LogManager.WriteLog("ScriptUtility.Exists(" + path + ")", ex);
            return false;
		}
	}
	
	public synchronized boolean IsFile(String path)
	{
		try
		{
			File f = getValidatePath(path);
			if ( !f.exists() )
			{
				return false;
			}
			return f.isFile();
		}
		catch (Exception ex)
		{
        	LogManager.WriteLog("ScriptUtility.Exists(" + path + ")", ex);
            return false;
		}
	}
	
	/**
	 * Renames only when the source is an existing regular file and the target does not exist. A
	 * directory at the target is logged and gives false, while an existing file at the target
	 * leaves both files as they are and still returns true.
	 */
	public synchronized boolean RenameFile(String source, String newname)
	{
		File sFile = null;
		File tFile = null;
		
		try
		{
			sFile = getValidatePath(source);			
			// Both paths are validated before any existence check, so a target outside the report
			// root fails the whole call even when the source is fine.
			tFile = getValidatePath(newname);
			
			if (sFile.exists() == false || sFile.isFile() == false)
			{
				// ERROR 원본 파일이 없음
				LogManager.WriteLog("ScriptUtility.RenameFile() File not found [" + source + "]");
				return false;
			}

			if (tFile.exists() == true && tFile.isDirectory() == true)
			{
				// ERROR 같은 이름의 Directory가 있음.
				LogManager.WriteLog("ScriptUtility.RenameFile() target path is directory [" + newname + "]");
				return false;
			}

			if (tFile.exists() == false)
			{
				// 변경 파일명과 같은 이름이 없음. 변경 해주자
				sFile.renameTo(tFile);
			}			
		}
		catch (Exception ex)
		{
        	LogManager.WriteLog("ScriptUtility.RenameFile(" + source + ", " + newname + ")", ex);
			return false;
		}		
		
		tFile = null;
		sFile = null;
	    return true;
	}
	
	/**
	 * Unlike the boolean helpers, a rejected path reaches the caller as ScriptUserException.
	 */
	public synchronized ScriptFileInfo getFileInfo(String path) throws ScriptUserException
	{
		File file = getValidatePath(path);
    	return new ScriptFileInfo(file);
	}
	
	/**
	 * Lists the names, not full paths, of the non-hidden regular files directly inside the folder,
	 * without descending into subfolders. A missing folder, or a path that is not a directory,
	 * raises ScriptUserException.
	 */
	public synchronized String[] getFiles(String folder) throws ScriptUserException
	{
		Vector<String> files = new Vector<String>();
		try
		{
			File folderPath = getValidatePath(folder);
			if (folderPath.exists() == false || folderPath.isDirectory() == false)
			{
				// ERROR 폴더 부재
				throw new ScriptUserException("ScriptUtility.getFiles() folder not found [" + folder + "]");
			}
			
			File[] subFiles = folderPath.listFiles();

			int len = subFiles.length;
			for (int i = 0; i < len; i++)
			{
				if (subFiles[i].isHidden() == false && subFiles[i].isFile())
					files.add(subFiles[i].getName());					
			}

			folderPath = null;
		}
		catch (ScriptUserException e)
		{
			// ScriptUserException is rethrown unchanged so the generic handler below does not wrap
			// it a second time.
			throw e;			
		}
		catch (Exception ex)
		{
			throw new ScriptUserException("getFiles(" + folder + ")", ex);
		}
		
		String[] result = new String [files.size()];
		return files.toArray(result);
	}
	
	/**
	 * Same walk as getFiles, but it keeps the non-hidden directories instead of the files.
	 */
	public synchronized String[] getFolders(String folder) throws ScriptUserException
	{
		Vector<String> files = new Vector<String> ();
		try
		{
			File folderPath = getValidatePath(folder);
			if (folderPath.exists() == false || folderPath.isDirectory() == false)
			{
				// ERROR 폴더 부재
				throw new ScriptUserException("ScriptUtility.getFiles() folder not found [" + folder + "]");
			}

			File[] subFiles = folderPath.listFiles();

			int len = subFiles.length;
			for (int i = 0; i < len; i++)
			{
				if (subFiles[i].isHidden() == false && subFiles[i].isDirectory())
					files.add(subFiles[i].getName());					
			}
		
			folderPath = null;
		}
		catch (ScriptUserException e)
		{
			throw e;			
		}
		catch (Exception ex)
		{
			throw new ScriptUserException("getFolders(" + folder + ")", ex);			
		}
		
		String[] result = new String [files.size()];
		return files.toArray(result);
	}
	
	public synchronized boolean ZipFiles(String[] files, String zipPath) throws ScriptUserException
	{
		// Every path, archive first, is validated before FileSystemHelper runs. One rejected entry
		// therefore throws before the helper is called.
		String newZipPath = getValidatePath(zipPath).getAbsolutePath();
		String[] newFiels = new String[files.length];
		for (int i = 0; i< files.length; i++)
			newFiels[i] = getValidatePath(files[i]).getAbsolutePath();
		
		return FileSystemHelper.ZipFiles(newFiels, newZipPath);
	}
	
	/**
	 * The fileNames array is passed to FileSystemHelper as given; only the source files and the
	 * archive path are checked against the report root.
	 */
	public synchronized boolean ZipFiles(String[] files, String[] fileNames, String zipPath) throws ScriptUserException
	{
		String newZipPath = getValidatePath(zipPath).getAbsolutePath();
		String[] newFiels = new String[files.length];
		for (int i = 0; i< files.length; i++)
			newFiels[i] = getValidatePath(files[i]).getAbsolutePath();
		
		return FileSystemHelper.ZipFiles(newFiels, fileNames, newZipPath);
	}

	/**
	 * Both the archive and the destination folder must lie inside the report root. The returned
	 * array keeps the order of the Vector that FileSystemHelper returns.
	 */
	public synchronized String[] UnZipFile(String zipPath, String targetFolder) throws ScriptUserException {
		String newZipPath = getValidatePath(zipPath).getAbsolutePath();
		String newFolder = getValidatePath(targetFolder).getAbsolutePath();
		
		Vector<String> unzipFiles = FileSystemHelper.UnZipFile(newZipPath, newFolder);
		return unzipFiles.toArray(new String[unzipFiles.size()]);
	}
	
	/**
	 * A regular file is deleted, while a directory is deleted only when it is empty; otherwise an
	 * exception is raised, logged and false returned. A path that does not exist returns true.
	 */
	public synchronized boolean DeleteFile(String filePath) 
    {
		File sFile = null;
		
        try
        {
    		sFile = getValidatePath(filePath);
            
    		if ( sFile.exists() )
    		{
    			if ( sFile.isFile() )
    			{
                    sFile.delete();
    			}
    			else if (sFile.isDirectory())
    			{
    				File[] files = sFile.listFiles();
    				if (files != null && files.length > 0)
    				{
    					// 경고하기.
    					throw new Exception("Delete fail [" + sFile.getName() + "] has childrens");
    				}

    				sFile.delete();
    			}
    		}
    	}
        catch (Exception ex)
        {
        	LogManager.WriteLog("ScriptFileSystemObject.DeleteFile(" + filePath + ")", ex);
            return false;
        }
        
        sFile = null;
        return true;
    }
	
	/**
	 * Forwards to CopyFIle, which does the work.
	 */
	public synchronized boolean CopyFile(String source, String target)
	{
		return CopyFIle(source, target);
	}
	
	/**
	 * Copies one regular file byte by byte, removing an existing target file first. A missing
	 * source, or a directory at the target, is logged and returns false.
	 */
	public synchronized boolean CopyFIle(String source, String target)
	{
		File sFile = null;
		File tFile = null;
		
		FileInputStream fis = null;
	    FileOutputStream fos = null;
	    int data = 0;
	    
		try
		{
			sFile = getValidatePath(source);			
			tFile = getValidatePath(target);
			
			if (sFile.exists() == false || sFile.isFile() == false)
			{
				// ERROR 원본 파일이 없음
				LogManager.WriteLog("ScriptUtility.CopyFIle() File not found [" + source + "]");
				return false;
			}

			if (tFile.exists() == true && tFile.isDirectory() == true)
			{
				// ERROR 같은 이름의 Directory가 있음.
				LogManager.WriteLog("ScriptUtility.CopyFIle() target path is directory [" + target + "]");
				return false;
			}

			if (tFile.exists() == true && tFile.isFile() == true)
			{
				// 같은 이름이 있음. 삭제 처리하자.
				tFile.delete();
			}			

			try
			{
			    // 원본 파일을 읽음
			    fis = new FileInputStream(sFile.getAbsolutePath());
			 
			    // 대상 파일로 출력
			    fos = new FileOutputStream(tFile.getAbsolutePath());
			 
			    // 원본에서 한 바이트씩 읽음
			    // 읽었을때 파일의 끝이면 -1을 반환함
			    while((data = fis.read()) != -1) 
			    {
			        // 대상 파일에 읽은 바이트값을 씀
			        fos.write(data);
			    }
			    
			    fis.close();
			    fos.close();
			}
			catch(Exception e) 
			{
				// Whichever streams were opened are closed before the exception is rethrown to the
				// outer handler, which logs it and returns false.
				if (fis != null)
				{
					fis.close();
				}
				
				if (fos != null)
				{
					fos.close();
				}
				throw e;
			}
		}
		catch (Exception ex)
		{
			LogManager.WriteLog("ScriptFileSystemObject.CopyFIle()", ex);			
			return false;
		}		
	    
	    fis = null;
	    fos = null;
	    
	    sFile = null;
	    tFile = null;
	    
	    return true;
	}
	
	
	/**
	 * Deletes only an empty directory; a non-empty one throws inside the try and yields false. A
	 * missing path or a regular file returns true without anything being deleted.
	 */
	public synchronized boolean DeleteFolder(String path)
	{
		try
		{
			File sFile = getValidatePath(path);			
			
			if (sFile.exists() && sFile.isDirectory())
			{
				File[] list = sFile.listFiles();
				if (list != null && list.length > 0)
				{
					// 경고
					throw new Exception("Child file exists." + path);
				}
				else
				{
					// 삭제				
					sFile.delete();
				}
			}

		}
		catch (Exception ex)
		{
			LogManager.WriteLog("ScriptFileSystemObject.DeleteFolder(Exception)", ex);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reads the whole file as UTF-8, line by line, and rebuilds it with "\n" after every line, so
	 * line endings are normalised and a trailing newline is always present: a file holding
	 * "a\r\nb" comes back as "a\nb\n". Any failure, including a rejected path, returns an empty
	 * string without logging.
	 */
	public synchronized String ReadTextFile(String path)
	{
		BufferedReader br = null;
		
		try
		{
			File sFile = getValidatePath(path);
				
			br= new BufferedReader(new InputStreamReader(new FileInputStream(sFile.getAbsolutePath()), "UTF-8"));
			StringBuffer sbText = new StringBuffer();
			String s = null;
			
			while((s = br.readLine()) != null)
			{
				sbText.append(s + "\n");
			}

			// A UTF-8 byte order mark decodes to the single char U+FEFF at the start, so dropping
			// one char removes it.
			String UTF8_BOM = "\uFEFF";
			String text = sbText.toString();
			
			if (text.startsWith(UTF8_BOM))
			{
			    text = text.substring(1);
			}
			
			return text;
    	}
        catch (Exception e)
        {
            // 파일 읽기 실패
        }
        finally
		{
        	if (br != null)
        		try { br.close(); } catch(IOException e){}
		}

        return "";
	}
	
	/**
	 * Appends the text in UTF-8 to the end of the file, because the stream is opened in append
	 * mode, and creates the file if it is absent. Failures return false without logging.
	 */
	public synchronized boolean WriteTextFile(String path, String text)
	{
		PrintWriter writer = null;
		try
		{
			File sFile = getValidatePath(path);
			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(sFile.getAbsolutePath(), true), "UTF-8"));
			writer.write(text);
			writer.flush();
			writer.close();
			// Clearing writer after the close keeps the finally block from closing it a second
			// time.
			writer = null;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (writer != null)
				try
				{
					writer.close();
					writer = null;
				}
				catch (Exception e)
				{
				}
		}

		return true;
	}
}
