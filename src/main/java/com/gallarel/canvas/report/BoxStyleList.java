/*
 * Loads box styles from an XML string and looks them up by name. Parse turns each Style element
 * under the document's first child into a BoxStyleItem, fills its colors and font settings from
 * Background and Font children, and stores it in mStyleList, which getStyle then searches.
 */
package com.gallarel.canvas.report;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.collection.KeyValueItem;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BoxStyleList 
{
	private KeyValueCollection mStyleList;
	public BoxStyleList()
	{
		mStyleList = new KeyValueCollection();
	}
	/**
	 * Tries a direct key lookup, then scans for the first item whose Key or Value matches through
	 * Utility.StringEquals, so a style is found by its Name or StyleName attribute; null if none
	 * matches.
	 */
	public BoxStyleItem getStyle(String styleName)
	{
		if(mStyleList.ContainsKey(styleName))
		{
			return (BoxStyleItem)mStyleList.get(styleName);
		}
		else
		{
			Iterator<KeyValueItem> itrList = mStyleList.getIterator();
			KeyValueItem itm;
			while(itrList.hasNext())
			{
				itm = itrList.next();
				if(Utility.StringEquals(itm.Key, styleName, true)||Utility.StringEquals(itm.Value, styleName, true))
				{
					return (BoxStyleItem)itm;
				}
			}
			return null;
		}
	}
	public void Parse(String xml)
	{
		DocumentBuilder docBuilder = null;
		org.w3c.dom.Document xDoc = null;
		NodeList nodes = null;
		NodeList subNodes = null;
		Node node = null;
		Node subNode = null;
		ByteArrayInputStream stream = null;
		Element ele = null;
		String tmp = "";
		String tmp2 = "";
		// Replaced before parsing, so earlier styles are lost even if this parse fails; styles
		// added before a failure are kept.
		mStyleList = new KeyValueCollection();
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// Any DOCTYPE declaration makes parsing fail, which is then logged.
			factory
					.setFeature(
							"http://apache.org/xml/features/disallow-doctype-decl",
							true);
			docBuilder = factory.newDocumentBuilder();
			stream = new ByteArrayInputStream(xml.getBytes("utf-8"));
			xDoc = docBuilder.parse(stream);
			xDoc.getDocumentElement().normalize();
			nodes = xDoc.getChildNodes();
			node = nodes.item(0);
			// Only element children named Style are used; text between them fails the name check.
			nodes = node.getChildNodes();
			int len = nodes.getLength();
			for (int i = 0; i < len; i++) 
			{
				node = nodes.item(i);
				String nodeName = node.getNodeName();
				if ("Style".equals(nodeName)) 
				{
					ele = (Element) node;
					tmp = ele.getAttribute("Name");
					tmp2 = ele.getAttribute("StyleName");
					// For <Style Name="Title" StyleName="T1"> the item gets key Title and value
					// T1; a missing attribute gives an empty string.
					BoxStyleItem style = new BoxStyleItem(tmp,tmp2);
					mStyleList.Add(style);
					
					subNodes = node.getChildNodes();
					int max = subNodes.getLength();
					for(int x=0;x<max;x++)
					{
						subNode = subNodes.item(x);
						if(subNode.getNodeType() == Node.ELEMENT_NODE)
						{
							if("Background".equals(subNode.getNodeName()))
							{
								ele = (Element) subNode;
								// Set only when all four ColorR, ColorG, ColorB and ColorA are
								// present; otherwise the color stays null.
								if(ele.hasAttribute("ColorR")&&ele.hasAttribute("ColorG")&&ele.hasAttribute("ColorB")&&ele.hasAttribute("ColorA"))
								{
									style.setBackgroundColor(Utility.ToInteger(ele.getAttribute("ColorR"), 0), Utility.ToInteger(ele.getAttribute("ColorG"), 0), Utility.ToInteger(ele.getAttribute("ColorB"), 0), Utility.ToDouble(ele.getAttribute("ColorA"), 0));
								}
							}
							else if ("Font" .equals(subNode.getNodeName()))
							{
								ele = (Element) subNode;
								
								// Flags are only set to true, never cleared, so absent or other
								// values leave them false.
								if (ele.hasAttribute("Bold")&&Utility.StringEquals("true", ele.getAttribute("Bold"),true))
								{
									style.Bold=true;
								}
								if (ele.hasAttribute("Bold")&&Utility.StringEquals("true", ele.getAttribute("Bold"),true))
								{
									style.Bold=true;
								}
								if (ele.hasAttribute("Italic")&&Utility.StringEquals("true", ele.getAttribute("Italic"),true))
								{
									style.Italic=true;
								}
								if (ele.hasAttribute("UnderLine")&&Utility.StringEquals("true", ele.getAttribute("UnderLine"),true))
								{
									style.UnderLine=true;
								}
								// Assigned every time, so a missing alignment attribute leaves an
								// empty string.
								style.FontSize = Utility.ToInteger(ele.getAttribute("Size"), 0);
								style.HorizontalAlignment = ele.getAttribute("HorizontalAlignment");
								style.VerticalAlignment = ele.getAttribute("VerticalAlignment");
								
								// A Family of inherit leaves FontFamily unassigned.
								if(!Utility.StringEquals("inherit", ele.getAttribute("Family"),true))
								{
									style.FontFamily = ele.getAttribute("Family");
								}
								
								if(ele.hasAttribute("ColorR")&&ele.hasAttribute("ColorG")&&ele.hasAttribute("ColorB")&&ele.hasAttribute("ColorA"))
								{
									style.setFontColor(Utility.ToInteger(ele.getAttribute("ColorR"), 0), Utility.ToInteger(ele.getAttribute("ColorG"), 0), Utility.ToInteger(ele.getAttribute("ColorB"), 0), Utility.ToDouble(ele.getAttribute("ColorA"), 0));
								}
							}
						}
					}
				}
			}
			if (stream != null) 
				stream.close();
		}
		catch (Exception ex) 
		{
			// Logged and swallowed, so callers cannot tell a partial or empty list from a full
			// one.
			LogManager.WriteLog("BoxStyleList.Parse()", ex);
		}
		finally
		{
			docBuilder = null;
			xDoc = null;
			nodes = null;
			node = null;
			stream = null;
			ele=null;
		}
	}
}
