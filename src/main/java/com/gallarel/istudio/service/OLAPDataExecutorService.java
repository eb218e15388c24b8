package com.gallarel.istudio.service;

import com.gallarel.Data.DataException;
import com.gallarel.Data.IOLAPExcuter;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.TextFileHelper;
import com.gallarel.common.XMatrix;
import com.gallarel.script.ScriptWebConnector;

import java.io.File;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * OLAP executor of the studio, loaded by name by canvas.report.BoxStyleService: the box-style XML
 * kept in the report folder, and queries posted to an OLAP server.
 */
public class OLAPDataExecutorService implements IOLAPExcuter
{
	/** the box-style file of the report folder (a Style element per style, read by BoxStyleList) */
	public static final String BOXSTYLE_FILE = "STUDIO_BOXSTYLE_MGT.xml";

	public OLAPDataExecutorService()
	{
	}

	/**
	 * Posts query and format as the form fields "query" and "format" to the OLAP server at
	 * olapAddr and returns its answer.
	 */
	@Override
	public String Execute(String olapAddr, String query, String format, HttpServletRequest aRequest, HttpServletResponse aResponse) throws DataException
	{
		try
		{
			// A null query or format is sent as empty. Both are URL-encoded as UTF-8 to match the
			// charset in the content type.
			String body = "query=" + URLEncoder.encode(Utility.ToString(query, ""), "UTF-8") + "&format="
					+ URLEncoder.encode(Utility.ToString(format, ""), "UTF-8");
			return new ScriptWebConnector().SendRequest(olapAddr, "POST", body,
					new String[] { "Content-Type=application/x-www-form-urlencoded; charset=UTF-8" });
		}
		catch (Exception ex)
		{
			// Any failure, whether of encoding or of the request, is logged and rethrown with the
			// server address.
			LogManager.WriteLog("OLAPDataExecutorService.Execute(" + olapAddr + ")", ex);
			throw new DataException("OLAP server is not available: " + olapAddr, ex);
		}
	}

	/**
	 * The text of STUDIO_BOXSTYLE_MGT.xml in the report folder (a leading byte order mark dropped).
	 */
	@Override
	public String getBoxStyleXML(HttpServletRequest request, HttpServletResponse response) throws DataException
	{
		// The file is always taken from the report folder; the request is not used.
		File file = new File(XMatrix.PATH_REPORTPATH + File.separator + BOXSTYLE_FILE);
		// A missing path, or a directory with that name, is refused before any read.
		if (!file.isFile())
		{
			throw new DataException("Box style file not found [" + BOXSTYLE_FILE + "]");
		}
		return TextFileHelper.ReadAllText(file.getPath(), true);
	}
}
