package com.gallarel.istudio.service;

import com.gallarel.Data.DataException;
import com.gallarel.Data.IOLAPExcuter;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.TextFileHelper;
import com.gallarel.common.XMatrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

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
	 * olapAddr (http or https URL, 10 s timeouts) and returns its answer, read in the charset of
	 * its Content-Type (UTF-8 when none is given).
	 */
	@Override
	public String Execute(String olapAddr, String query, String format, HttpServletRequest aRequest, HttpServletResponse aResponse) throws DataException
	{
		if (Utility.IsNullOrEmpty(olapAddr, true))
		{
			throw new DataException("OLAPDataExecutorService.Execute: the OLAP server address is empty");
		}
		HttpURLConnection con = null;
		try
		{
			byte[] body = ("query=" + URLEncoder.encode(Utility.ToString(query, ""), "UTF-8") + "&format="
					+ URLEncoder.encode(Utility.ToString(format, ""), "UTF-8")).getBytes(StandardCharsets.UTF_8);
			con = (HttpURLConnection) new URL(olapAddr.trim()).openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.setDoOutput(true);
			con.setUseCaches(false);
			try (OutputStream out = con.getOutputStream())
			{
				out.write(body);
			}
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new DataException("OLAP server error (HTTP " + con.getResponseCode() + ") " + olapAddr);
			}
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			try (InputStream in = con.getInputStream())
			{
				in.transferTo(buffer);
			}
			return buffer.toString(getCharset(con.getContentType()));
		}
		catch (DataException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			LogManager.WriteLog("OLAPDataExecutorService.Execute(" + olapAddr + ")", ex);
			throw new DataException("OLAP server is not available: " + olapAddr, ex);
		}
		finally
		{
			if (con != null)
			{
				con.disconnect();
			}
		}
	}

	private static Charset getCharset(String contentType)
	{
		String type = Utility.ToString(contentType, "");
		int idx = type.toLowerCase().indexOf("charset=");
		if (idx >= 0)
		{
			try
			{
				return Charset.forName(type.substring(idx + 8).split(";")[0].replace("\"", "").trim());
			}
			catch (Exception ex)
			{
			}
		}
		return StandardCharsets.UTF_8;
	}

	/**
	 * The text of STUDIO_BOXSTYLE_MGT.xml in the report folder (a leading byte order mark dropped).
	 */
	@Override
	public String getBoxStyleXML(HttpServletRequest request, HttpServletResponse response) throws DataException
	{
		File file = new File(XMatrix.PATH_REPORTPATH + File.separator + BOXSTYLE_FILE);
		if (!file.isFile())
		{
			throw new DataException("Box style file not found [" + BOXSTYLE_FILE + "]");
		}
		return TextFileHelper.ReadAllText(file.getPath(), true);
	}
}
