package com.gallarel.istudio.service;

import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.IDataSourceExecuteSupport;
import com.gallarel.Data.Packet;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.common.XMatrix;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Data source executor of the DataGrid and pivot shapes, loaded by name by Excel.DataGridWriter:
 * runs the data sources of the shape's DataSourceXML, one table per DataSource named by its Name
 * (the shape's Top/Middle/BottomDataSource). The XML carries the parameter values, since the
 * caller passes no packet:
 * <pre>
 * &lt;DataSources&gt;
 *   &lt;Params&gt;&lt;Param Name="VS_DEPT" Value="10"/&gt;&lt;/Params&gt;
 *   &lt;DataSource Name="MAIN" ConnectionCode="MTXRPTY"&gt;&lt;SQL&gt;&lt;![CDATA[SELECT ... WHERE DEPT = :VS_DEPT]]&gt;&lt;/SQL&gt;&lt;/DataSource&gt;
 * &lt;/DataSources&gt;
 * </pre>
 * Parameters ending in $ are read from the session of the request, as SQLHelper.getBindingSQL does.
 */
public class DataSetExecutorService extends DataSourceExecutor implements IDataSourceExecuteSupport
{
	public DataSetExecutorService()
	{
	}

	/**
	 * dataSourceXML is the shape's DataSourceXML and cancelKey the request's cancel key (the
	 * arguments DataGridWriter passes); the caller fetches the tables and then calls Close.
	 */
	@Override
	public DataSet ExecuteDataSet(String dataSourceXML, String cancelKey, HttpServletRequest aRequest, HttpServletResponse aResponse) throws DataException
	{
		Begin(cancelKey);
		Document xmlDoc = parseXML(dataSourceXML);
		Packet packet = new Packet();
		// getSession(false) creates no session: without one there are no session values, and
		// UserCode keeps Packet's default.
		HttpSession session = aRequest != null ? aRequest.getSession(false) : null;
		if (session != null)
		{
			packet.setSession(session);
			packet.UserCode = Utility.ToString(session.getAttribute("USER_CODE"), "");
		}
		// Searched in the whole document, in document order, so a Param outside Params is read
		// too.
		NodeList nodes = xmlDoc.getElementsByTagName("Param");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element ele = (Element) nodes.item(i);
			// A Param without Name is skipped; a missing Value attribute gives "".
			if (!Utility.IsNullOrEmpty(ele.getAttribute("Name")))
			{
				packet.setParam(ele.getAttribute("Name"), ele.getAttribute("Value"));
			}
		}

		DataSet ds = new DataSet();
		nodes = xmlDoc.getElementsByTagName("DataSource");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element ele = (Element) nodes.item(i);
			String name = ele.getAttribute("Name");
			// An unnamed data source takes its position among all DataSource elements: the second
			// is DATA2.
			if (Utility.IsNullOrEmpty(name, true)) name = "DATA" + (i + 1);
			NodeList sqlNodes = ele.getElementsByTagName("SQL");
			// Only the first SQL element counts; getTextContent includes CDATA text.
			String sql = sqlNodes.getLength() > 0 ? sqlNodes.item(0).getTextContent() : "";
			if (Utility.IsNullOrEmpty(sql, true))
			{
				// An empty SQL stops the whole call, and the data sources run before it are not
				// returned.
				throw new DataException("DataSetExecutorService: SQL of DataSource " + name + " is empty");
			}
			ExecuteTable(ds, name, ele.getAttribute("ConnectionCode"), sql, packet);
		}
		return ds;
	}

	/**
	 * Runs the data sources like ExecuteDataSet and writes each table (DataTable.WriteToFile) to
	 * EXPORT/&lt;key&gt;_&lt;n&gt;.txt under the report path; returns the file names, comma-separated.
	 */
	@Override
	public String ExecuteExport(String dataSourceXML, String cancelKey, HttpServletRequest aRequest, HttpServletResponse aResponse) throws DataException
	{
		DataSet ds = ExecuteDataSet(dataSourceXML, cancelKey, aRequest, aResponse);
		// PATH_REPORTPATH has no trailing separator, so one is added.
		String folderPath = XMatrix.PATH_REPORTPATH + File.separator + "EXPORT";
		FileSystemHelper.CreateFolder(folderPath, false);
		String key = Utility.getUniqueKey("DSE");
		StringBuffer fileNames = new StringBuffer();
		for (int i = 0; i < ds.getTableCount(); i++)
		{
			// Numbered from 1 in table order: <key>_1.txt, <key>_2.txt.
			String fileName = key + "_" + (i + 1) + ".txt";
			DataTable table = ds.getTable(i);
			table.WriteToFile(folderPath + File.separator + fileName);
			// Each table is disposed once its file is written.
			table.Dispose();
			if (i > 0) fileNames.append(",");
			fileNames.append(fileName);
		}
		// "" when the XML has no DataSource.
		return fileNames.toString();
	}

	private static Document parseXML(String xml) throws DataException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// DOCTYPE is refused so the XML cannot refer to external entities.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Encoded as UTF-8 for the parser; a null string fails here and becomes the same
			// DataException.
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		}
		catch (Exception ex)
		{
			throw new DataException("DataSetExecutorService: invalid DataSourceXML", ex);
		}
	}
}
