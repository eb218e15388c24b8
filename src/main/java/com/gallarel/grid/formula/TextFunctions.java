/*
 * String formula functions for the grid. Each one turns its arguments into text by concatenating
 * them with an empty string and returns a neutral value for null text. Each also wraps its work in
 * a catch-all that logs through LogManager under the method's name and returns the same neutral
 * value: an empty string, 0, or -1 for Find. As a result, out-of-range indexes come back as that
 * neutral value and not as an exception.
 */
package com.gallarel.grid.formula;

import com.gallarel.Data.DataRow;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;

public class TextFunctions  extends Functions{
	public TextFunctions(DataRow dataRow) {
		super(dataRow);
	}
	
	/**
	 * Lengths count UTF-16 units. A size at or above the length returns the whole text, and a
	 * negative size makes substring throw, so the result is empty.
	 */
	public String Left(Object text,Object size) {
		try {
			if(text == null) return "";
			String oriText = "" + text;
			int len = Utility.ConvertToInteger(size);
			if(oriText.length() <= len) return oriText; 
			return oriText.substring(0, len);
		}catch(Exception ex) {
			LogManager.WriteLog("TextFunctions.Left()",ex);
			return "";
		}
	}
	
	/**
	 * Takes the last len characters: "abcdef" with 2 becomes substring(4,6), which is "ef". A
	 * negative size ends in the catch block and returns empty.
	 */
	public String Right(Object text,Object size) {
		try {
			if(text == null) return "";
			String oriText = "" + text;
			int len = Utility.ConvertToInteger(size);
			if(oriText.length() <= len) return oriText; 
			return oriText.substring(oriText.length()-len, oriText.length());
		}catch(Exception ex) {
			LogManager.WriteLog("TextFunctions.Right()",ex);
			return "";
		}
	}
	
	public int Len(Object text) {
		try {
			if(text == null) return 0;
			String oriText = "" + text;
			return oriText.length(); 
		}catch(Exception ex) {
			LogManager.WriteLog("TextFunctions.Len()",ex);
			return 0;
		}
	}
	
	/**
	 * Case mapping uses the JVM's default locale.
	 */
	public String Lower(Object text) {
		try {
			if(text == null) return "";
			String oriText = "" + text;
			return oriText.toLowerCase(); 
		}catch(Exception ex) {
			LogManager.WriteLog("TextFunctions.Lower()",ex);
			return "";
		}
	}
	
	public String Upper(Object text) {
		try {
			if(text == null) return "";
			String oriText = "" + text;
			return oriText.toUpperCase(); 
		}catch(Exception ex) {
			LogManager.WriteLog("TextFunctions.Upper()",ex);
			return "";
		}
	}
	
	/**
	 * A null findText becomes the text "null" through concatenation and is searched for literally.
	 * startIndex is zero-based, and String.indexOf treats a negative start as 0.
	 */
	public int Find(Object text,Object findText,Object startIndex) {
		try {
			if(text == null) return -1;
			String oriText = "" + text;
			String findtext = "" + findText;
			int index = Utility.ConvertToInteger(startIndex);
			return oriText.indexOf(findtext, index); 
		}catch(Exception ex) {
			LogManager.WriteLog("TextFunctions.Find()",ex);
			return -1;
		}
	}
	
	public int Find(Object text,Object findText) {
		return Find(text,findText,0);
	}
	
	/**
	 * The start is zero-based and the count is clipped at the end of the text, so "abcdef" with 2
	 * and 10 gives "cdef". A start past the end, or a negative start or count, throws and yields
	 * empty.
	 */
	public String Mid(Object text,Object startIndex,Object nCount) {
		try {
			if(text == null) return "";
			String oriText = "" + text;
			int index = Utility.ConvertToInteger(startIndex);
			int cnt = Utility.ConvertToInteger(nCount);
			if(index+cnt > oriText.length()) {
				return oriText.substring(index,oriText.length());
			}else {
				return oriText.substring(index,index + cnt); 
			}
		}catch(Exception ex) {
			LogManager.WriteLog("TextFunctions.Mid()",ex);
			return "";
		}
	}
	
	/**
	 * As in Find, a null oldText or newText is turned into the text "null" before replacing.
	 */
	public String Replace(Object text,Object oldText,Object newText) {
		try {
			if(text == null) return "";
			String oriText = "" + text;
			// replace treats oldText and newText as literal text, so characters such as "." or "$"
			// have no special meaning.
			return oriText.replace(oldText+"", newText+""); 
		}catch(Exception ex) {
			LogManager.WriteLog("TextFunctions.Replace()",ex);
			return "";
		}
	}
	
	public String Trim(Object text) {
		try {
			if(text == null) return "";
			return (text+"").trim(); 
		}catch(Exception ex) {
			LogManager.WriteLog("TextFunctions.Trim()",ex);
			return "";
		}
	}
}
