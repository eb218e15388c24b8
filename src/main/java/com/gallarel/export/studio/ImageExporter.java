/*
 * Base for exporters that turn an image into a document file. Callers add key-value variables with
 * AddVariables, and subclasses read them by index in CreateFile. A helper reads one zip entry as
 * UTF-8 text for subclasses that work on zipped templates.
 */
package com.gallarel.export.studio;

import com.gallarel.Data.LogManager;
import com.gallarel.collection.KeyValueCollection;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public abstract class ImageExporter{
	/**
	 * Shared with subclasses, which read entries by index through Count and get.
	 */
	protected KeyValueCollection mVariables = new KeyValueCollection();
	public abstract boolean CreateFile(String imagePath, String outPath, String templatePath) throws Exception ;
	
	public void AddVariables(String key, String value){
		mVariables.Add(key, value);
	}
	public void RemoveVariables(String key){
		mVariables.RemoveKey(key);
	}
	/**
	 * The key argument is not used; every variable is removed.
	 */
	public void ClearVariables(String key){
		mVariables.Clear();
	}
	
	/**
	 * Lines are concatenated without their line breaks. The content is decoded as UTF-8. On
	 * any error an empty string is returned and no exception is thrown.
	 */
	protected String ReadZipContentToString(ZipFile zipFile, ZipEntry entry) {
		InputStream stream = null;
		BufferedReader br = null;

		try {
			stream = zipFile.getInputStream(entry);
			br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

			StringBuffer sbText = new StringBuffer(1200);
			String text;
			while ((text = br.readLine()) != null) {
				sbText.append(text);
			}
			// The stream and reader are closed and nulled on success, so the finally block closes
			// only what is still open after a failure.
			stream.close();
			stream = null;
			br.close();
			br = null;
			return sbText.toString();
		} catch (Exception ex) {
			LogManager.WriteLog("PPTImageExporter.readZipContentToString()", ex);
			// An empty string stands for any read or decode failure, so callers cannot tell it
			// apart from an empty entry.
			return "";
		} finally {
			if (stream != null) {
				try {
					stream.close();
					stream = null;
				} catch (Exception e) {
				}
			}
			if (br != null) {
				try {
					br.close();
					br = null;
				} catch (Exception e) {
				}
			}
		}

	}
}
