package com.gallarel.Excel;

import com.gallarel.Data.LogManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class FileUtility 
{
	/**
	 * Joins every line of the entry into one string. Line breaks are dropped, and the text is
	 * decoded as UTF-8. Any failure is logged and returns an empty string.
	 */
	public static String ReadZipContentToString(ZipFile zipFile, ZipEntry entry)
	{
		InputStream stream = null;
		BufferedReader br = null;
		try
		{
			stream = zipFile.getInputStream(entry);
			br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			StringBuffer sbText = new StringBuffer(1024);
			String text;   
			while ((text = br.readLine()) != null)
	        {   
	            sbText.append(text);
	        }   
			// Closed here on success and nulled, so the finally block does not close them again.
			stream.close();
			stream = null;
			br.close();
			br = null;
			return sbText.toString();
		}
		catch(Exception ex)
		{
			LogManager.WriteLog("FileUtility.readZipContentToString()", ex);
		}
		finally
		{
			if(stream != null)
			{
				try
				{
					stream.close();
					stream = null;
				}
				catch(Exception ex_)
				{
					LogManager.WriteLog("FileUtility.readZipContentToString() - finally", ex_);
				}
			}
			if(br != null)
			{
				try
				{
					br.close();
					br = null;
				}
				catch(Exception ex_)
				{
					LogManager.WriteLog("FileUtility.readZipContentToString() - finally", ex_);
				}
			}
		}
		return "";
	}

}
