/*
 * Reads one SQL statement from an XML file in the sql_files folder under XMatrix.PATH_REPORTPATH.
 * The file is parsed with DOCTYPE declarations refused, and every DataSource element is visited in
 * document order. The first one that matches the optional key and has a CDATA section directly
 * inside its first SQL element supplies the returned text; when none does, the result is an empty
 * string. A missing file raises QueryReadException, and I/O, parser-setup and SAX errors are
 * wrapped in one with the original message appended.
 */
package com.gallarel.Data;

import com.gallarel.common.XMatrix;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class QueryReader
{
	/**
	 * Without a key, the first DataSource holding CDATA SQL wins.
	 */
	public static String ReadFromXmlFile(String fileName) throws QueryReadException
	{
		return ReadFromXmlFile(fileName, null);
	}
	
	public static String ReadFromXmlFile(String fileName, String key) throws QueryReadException
	{
		File file = null;
		DocumentBuilder docBuilder = null;
		try
		{
			String fullPath = XMatrix.PATH_REPORTPATH + File.separator + "sql_files" + File.separator + fileName;
			file = new File(fullPath);
			if(file.exists() == false)
			{
				throw new QueryReadException("file not found " + fullPath);
			}
			
			// With the feature set below, a document containing a DOCTYPE fails to parse with a
			// SAXException, reported as XML Parsing Fail..(SAX). A parser that does not know the
			// feature raises ParserConfigurationException.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// DOCTYPE 선언을 금지하여 외부 엔티티 참조를 차단 한다.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

			docBuilder = factory.newDocumentBuilder();

			Document xmlDoc = docBuilder.parse(file);
			
			// DataSource 부터 매칭이 일치한 Key를 가진 SQL를 가져온다.
			NodeList nodes = xmlDoc.getElementsByTagName("DataSource");
	
			for(int i = 0; i < nodes.getLength(); i++)
			{
		        Element element = (Element)nodes.item(i);
		        
		        // A null or empty key accepts every DataSource in turn; otherwise the Key
		        // attribute must equal key exactly, case included.
		        if((key != null) && (key.length() > 0))
		        {
		        	if(element.hasAttribute("Key") == false)
		        	{
		        		continue;
		        	}
		        	
		        	if(key.equals(element.getAttribute("Key")) == false)
		        	{
		        		continue;
		        	}
		        	// Matching된 Key를 가진 노드 아래의 SQL를 가져온다.
		    		NodeList subNodes = element.getElementsByTagName("SQL");
		    		// getElementsByTagName also finds SQL elements nested deeper, in document
		    		// order; only the first one is read.
		    		if(subNodes.getLength() > 0)
		    		{
		    			Element childEle = (Element)subNodes.item(0);
		    			Node child = childEle.getFirstChild();
		    			
		    			// Only direct CDATA children count, and plain text or comment nodes are
		    			// skipped. SQL written without CDATA therefore leaves this DataSource
		    			// unmatched, and the loop moves on to the next one.
		    			while(child != null)
		    		    {
		    		        if (child.getNodeType() == Node.CDATA_SECTION_NODE)
		    		        {	
		    		        	CharacterData cd = (CharacterData)child;
		    		        	return cd.getData();
		    		        }
		    		        child = child.getNextSibling();
		    		    }
		    		}
		        }
		        else
		        {
	        		// DataSource 노드 아래의 SQL를 가져온다.
		    		NodeList subNodes = element.getElementsByTagName("SQL");
		    		if(subNodes.getLength() > 0)
		    		{
		    			Element childEle = (Element)subNodes.item(0);
		    			Node child = childEle.getFirstChild();
		    			
		    			while(child != null)
		    		    {
		    		        if (child.getNodeType() == Node.CDATA_SECTION_NODE)
		    		        {	
		    		        	CharacterData cd = (CharacterData)child;
		    		        	return cd.getData();
		    		        }
		    		        child = child.getNextSibling();
		    		    }
		    		}
		        }
	      	}
			
			xmlDoc = null;
		}
		catch(QueryReadException ex)
		{
			throw ex;
		}
		catch(IOException ex)
		{
			throw new QueryReadException("File I/O Faill..", ex);
		}
		catch(ParserConfigurationException e)
		{
			throw new QueryReadException("XML Parsing Fail..", e);
		}
		catch(SAXException e)
		{
			throw new QueryReadException("XML Parsing Fail..(SAX)", e);
		}
		finally
		{
			docBuilder = null;
			file = null;
		}
		
		// Reached when no DataSource matched or none had CDATA SQL.
		return "";
	}
}
