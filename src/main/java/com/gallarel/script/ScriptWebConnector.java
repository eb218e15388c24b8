/*
 * Sends HTTP or HTTPS requests built from a URL, a method, a body string and header strings, and
 * either returns the response as text or saves or uploads a file under the report folder named by
 * XMatrix.PATH_REPORTPATH. SendRequest picks executeHttps or executeHttp by the URL's prefix,
 * while DownLoadFile and UploadFile open their own connections. Every path uses a 10 s connect
 * timeout and the shared serviceReadTimeout, or 10 s when that is not positive. Only a 200 or 201
 * status counts as success. On failure the exception is logged, the connection is disconnected and
 * the same exception is rethrown.
 */
package com.gallarel.script;

import com.gallarel.Data.InvalidateParameterException;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.common.XMatrix;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class ScriptWebConnector {
	/**
	 * Read timeout in milliseconds for every request this instance makes. A value of 0 or below
	 * makes each request use 10000 ms instead.
	 */
	private int serviceReadTimeout = 0;
	
	/**
	 * Because this method is synchronized, a change waits while a synchronized SendRequest or
	 * UploadFile call on this instance is still running.
	 */
	public synchronized void setReadTimeout(int millisecond)
	{
		serviceReadTimeout = millisecond;
	}
	
	/**
	 * Throws IOException unless filePath, once canonicalised, lies strictly below baseFolder.
	 * Canonicalising removes ".." segments, so "reports/../etc/x" is tested as "etc/x". The folder
	 * itself also fails, because its canonical path has no trailing separator.
	 */
	private static void ensureInsideFolder(String baseFolder, String filePath) throws IOException
	{
		String base = new File(baseFolder).getCanonicalPath();
		String target = new File(filePath).getCanonicalPath();
		// The separator is appended so that a sibling folder does not match:
		// "/reports2/x".startsWith("/reports/") is false, while
		// "/reports2/x".startsWith("/reports") would be true.
		if(!base.endsWith(File.separator))
			base += File.separator;
		if(!target.startsWith(base))
			throw new IOException("File path is outside of the report folder: " + filePath);
	}
	
	/**
	 * The "https" prefix is matched without regard to case, and any other URL goes to executeHttp.
	 * The two paths differ on null data: executeHttp encodes data before connecting, so it fails
	 * for any method, while executeHttps reads data only for POST and PUT.
	 */
	public synchronized String SendRequest(String targetUrl,String method,String data,String[] headers)throws Exception
	{
		if(Utility.IsNullOrEmpty(targetUrl))
			throw new InvalidateParameterException("URL is Empty");
		
		if(targetUrl.toLowerCase().startsWith("https"))
			return executeHttps(targetUrl,method,data,headers);
		else
			return executeHttp(targetUrl,method,data,headers);
	}
	
	private String executeHttps(String targetUrl,String method,String data,String[] headers)throws Exception
	{
		HttpsURLConnection con = null;
		BufferedReader bufferReader = null;
		OutputStream outStream = null;

		try 
		{
			URL url = new URL(targetUrl);

			con = (HttpsURLConnection)url.openConnection();
			
			con.setConnectTimeout(10000);
			if(serviceReadTimeout > 0)
				con.setReadTimeout(serviceReadTimeout);
			else
				con.setReadTimeout(10000);
			
			// A null or empty method becomes POST, which writes a body, so data must then be
			// non-null.
			if(Utility.IsNullOrEmpty(method))
				method = "POST";
			con.setRequestMethod(method);
			con.setRequestProperty("Accept-Charset","UTF-8");

			if(headers != null)
			{
				for(int i=0; i < headers.length; i++)
				{
					if(Utility.IsNullOrEmpty(headers[i]))
						continue;

					// Each header is split at its first '=', or at its first ':' when it has no
					// '='. "Accept: text/plain" gives the name "Accept" and the value "
					// text/plain", with the leading space kept. "X=a:b" gives the name "X" and the
					// value "a:b". An entry with no separator, or with one at index 0, is skipped.
					// Only the header name is logged.
					int idx = headers[i].indexOf('=');
					if(idx < 0)
						idx = headers[i].indexOf(':');

					if(idx > 0)
					{
						con.addRequestProperty(headers[i].substring(0,idx),headers[i].substring(idx+1));
						LogManager.WriteLog("ScriptWebConnector.HEADERS:"+headers[i].substring(0,idx));
					}
				}
			}
			
			con.setDoInput(true);
			con.setUseCaches(false);
			con.setDefaultUseCaches(false);
			
			// Only POST and PUT send a body, in any letter case, and other methods ignore data.
			// setDoOutput must come first, or getOutputStream refuses to open.
			if(method.toUpperCase().equals("POST") || method.toUpperCase().equals("PUT"))
			{
				con.setDoOutput(true);
				outStream = con.getOutputStream();
				outStream.write(data.getBytes("UTF-8"));
				LogManager.WriteLog("ScriptWebConnector.BODY:"+data);
				outStream.flush();
				outStream.close();
				outStream = null;
			}

			// Any status other than 200 or 201 is raised as a MalformedURLException carrying the
			// code and the URL. The handler below then logs it and rethrows it, so callers see
			// HTTP errors under that type.
			if(con.getResponseCode() != HttpURLConnection.HTTP_OK && con.getResponseCode() != HttpURLConnection.HTTP_CREATED)
				throw new MalformedURLException("HTTP Error("+con.getResponseCode()+")" + targetUrl);

			// The reader uses EUC-KR only when the Content-Type contains "EUC-KR" in any letter
			// case. Every other response is read as UTF-8, including one that declares a different
			// charset.
			if(con.getContentType() != null && con.getContentType().toUpperCase().indexOf("EUC-KR") != -1)
				bufferReader = new BufferedReader(new InputStreamReader(con.getInputStream(),"EUC-KR"));
			else
				bufferReader = new BufferedReader(new InputStreamReader(con.getInputStream(),"UTF-8"));

			String inputText = "";
			StringBuilder sbText = new StringBuilder();

			// readLine strips line endings, so each line is ended again with CRLF. A non-empty
			// result therefore always ends in CRLF, whatever line endings the server sent.
			while((inputText = bufferReader.readLine()) != null)
			{
				sbText.append(inputText + "\r\n");
			}
			bufferReader.close();
			bufferReader = null;
			
			if(con != null)
			{
				try{con.disconnect();}catch(Exception ex){}
				con = null;
			}

			LogManager.WriteLog("ScriptWebConnector.RESPONSE:"+sbText.toString());
			return sbText.toString();
		}
		catch(MalformedURLException ex)
		{
			// The three handlers differ only in the tag they log. Each one disconnects, ignoring
			// any error from that, and rethrows the original exception unchanged.
			if(con != null)
			{
				try{con.disconnect();}catch(Exception exx){}
			}
			con = null;
			LogManager.WriteLog("ScriptWebConnector.MalformedURLException",ex);
			throw ex;
		}
		catch(IOException ioex)
		{
			if(con != null)
			{
				try{con.disconnect();}catch(Exception exx){}
			}
			con = null;

			LogManager.WriteLog("ScriptWebConnector.IOException",ioex);
			throw ioex;
		}
		catch(Exception ex)
		{
			if(con != null)
			{
				try{con.disconnect();}catch(Exception exx){}
			}
			con = null;

			LogManager.WriteLog("ScriptWebConnector.Exception",ex);
			throw ex;
		}
	}

	/**
	 * Plain HTTP counterpart of executeHttps, with two differences. The body is encoded before the
	 * connection opens, and the body and response are logged through LogManager.Debug rather than
	 * WriteLog.
	 */
	private String executeHttp(String targetUrl,String method,String data,String[] headers)throws Exception
	{
		HttpURLConnection con = null;
		BufferedReader bufferReader = null;
		OutputStream outStream = null;

		try 
		{
			URL url = new URL(targetUrl);
			// Encoding happens here, before any connection exists, so null data throws
			// NullPointerException for every method, including GET.
			byte[] bytes = data.getBytes("UTF-8");
			
			con = (HttpURLConnection)url.openConnection();
			con.setConnectTimeout(10000);
			
			if(serviceReadTimeout > 0)
				con.setReadTimeout(serviceReadTimeout);
			else
				con.setReadTimeout(10000);
			
			if(Utility.IsNullOrEmpty(method))
				method = "POST";
			
			con.setRequestMethod(method);
			con.setRequestProperty("Accept-Charset","UTF-8");
			
			if(headers != null)
			{
				for(int i=0; i < headers.length; i++)
				{
					if(Utility.IsNullOrEmpty(headers[i]))
						continue;

					int idx = headers[i].indexOf('=');
					if(idx < 0)
						idx = headers[i].indexOf(':');

					if(idx > 0)
					{
						con.addRequestProperty(headers[i].substring(0,idx),headers[i].substring(idx+1));
						LogManager.WriteLog("ScriptWebConnector.HEADERS:"+headers[i].substring(0,idx));
					}
				}
			}
			con.setDoInput(true);
			con.setUseCaches(false);
			con.setDefaultUseCaches(false);

			// Same rule as the HTTPS path: only POST and PUT write the pre-encoded bytes.
			if(method.toUpperCase().equals("POST") || method.toUpperCase().equals("PUT"))
			{
				con.setDoOutput(true);
				LogManager.Debug("ScriptWebConnector.BODY:"+data);
				outStream = con.getOutputStream();
				outStream.write(bytes);
				outStream.flush();
				outStream.close();
				outStream = null;
				bytes = null;
			}

			if(con.getResponseCode() != HttpURLConnection.HTTP_OK && con.getResponseCode() != HttpURLConnection.HTTP_CREATED)
				throw new MalformedURLException("HTTP Error("+con.getResponseCode()+")" + targetUrl);

			if (con.getContentType() != null && con.getContentType().toUpperCase().indexOf("EUC-KR") != -1)
				bufferReader = new BufferedReader(new InputStreamReader(con.getInputStream(), "EUC-KR"));
			else
				bufferReader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));

			String inputText = "";
			StringBuilder sbText = new StringBuilder();

			while((inputText = bufferReader.readLine()) != null)
			{
				sbText.append(inputText + "\r\n");
			}
			bufferReader.close();
			bufferReader = null;

			LogManager.Debug("ScriptWebConnector.RESPONSE:"+sbText.toString());
			if(con != null)
			{
				try{con.disconnect();}catch(Exception ex){}
			}
			con = null;
			return sbText.toString();			
		}
		catch(MalformedURLException ex)
		{
			if(con != null)
			{
				try{con.disconnect();}catch(Exception exx){}
			}
			con = null;

			LogManager.WriteLog("ScriptWebConnector.MalformedURLException",ex);
			throw ex;
		}
		catch(IOException ioex)
		{
			if(con != null)
			{
				try{con.disconnect();}catch(Exception exx){}
			}
			con = null;

			LogManager.WriteLog("ScriptWebConnector.IOException",ioex);
			throw ioex;
		}
		catch(Exception ex)
		{
			if(con != null)
			{
				try{con.disconnect();}catch(Exception exx){}
			}
			con = null;

			LogManager.WriteLog("ScriptWebConnector.Exception",ex);
			throw ex;
		}
	}

	/**
	 * Sends the request the same way as SendRequest, then streams the 200 or 201 response body
	 * byte for byte into filePath, taken relative to the report folder. A null data throws before
	 * connecting, whatever the method.
	 */
	public void DownLoadFile(String targetUrl,String filePath,String method,String data,String[] headers)throws Exception
	{
		HttpURLConnection con = null;
		OutputStream outStream = null;
		InputStream inputStream = null;

		try 
		{
			URL url = new URL(targetUrl);
			byte[] bytes = data.getBytes("UTF-8");
			
			// Both branches yield an HttpURLConnection. The HTTPS cast just confirms that an https
			// URL produced an HTTPS connection.
			if(targetUrl.toLowerCase().startsWith("https"))
				con = (HttpsURLConnection)url.openConnection();
			else
				con = (HttpURLConnection)url.openConnection();
			con.setConnectTimeout(10000);
			
			if(serviceReadTimeout > 0)
				con.setReadTimeout(serviceReadTimeout);
			else
				con.setReadTimeout(10000);
			
			if(Utility.IsNullOrEmpty(method))
				method = "POST";
			
			con.setRequestMethod(method);
			con.setRequestProperty("Accept-Charset","UTF-8");

			if(headers != null)
			{
				for(int i=0; i < headers.length; i++)
				{
					if(Utility.IsNullOrEmpty(headers[i]))
						continue;

					int idx = headers[i].indexOf('=');
					if(idx < 0)
						idx = headers[i].indexOf(':');

					if(idx > 0)
					{
						con.addRequestProperty(headers[i].substring(0,idx),headers[i].substring(idx+1));
						LogManager.WriteLog("ScriptWebConnector.HEADERS:"+headers[i].substring(0,idx));
					}
				}
			}
			con.setDoInput(true);
			con.setUseCaches(false);
			con.setDefaultUseCaches(false);

			if(method.toUpperCase().equals("POST") || method.toUpperCase().equals("PUT"))
			{
				con.setDoOutput(true);
				LogManager.WriteLog("ScriptWebConnector.BODY:"+data);
				outStream = con.getOutputStream();
				outStream.write(bytes);
				outStream.flush();
				outStream.close();
				outStream = null;
				bytes = null;
			}

			if(con.getResponseCode() != HttpURLConnection.HTTP_OK && con.getResponseCode() != HttpURLConnection.HTTP_CREATED)
				throw new MalformedURLException("HTTP Error("+con.getResponseCode()+")" + targetUrl);
			
			// The response stream is opened before the target path is checked. An out-of-folder
			// path therefore fails only after the server has answered.
			inputStream = con.getInputStream();
			
			// The path is always resolved under the report folder. "sub/a.pdf" becomes
			// PATH_REPORTPATH/sub/a.pdf, while "../x" canonicalises outside the folder, so
			// ensureInsideFolder throws an IOException, which the handler below logs and rethrows.
			filePath = XMatrix.PATH_REPORTPATH + File.separator + filePath;
			ensureInsideFolder(XMatrix.PATH_REPORTPATH + File.separator, filePath);
			FileSystemHelper.RemoveFile(filePath);
			
			FileOutputStream outputStream = new FileOutputStream(filePath);

			// Copies raw bytes in 1 KB chunks until read returns -1, so binary content is saved
			// without any charset decoding.
			int bytesRead = -1;
			byte[] buffer = new byte[1024];
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}

			outputStream.close();
			inputStream.close();
			
			if(con != null)
			{
				try{con.disconnect();}catch(Exception ex){}
			}
			con = null;
		}
		catch(MalformedURLException ex)
		{
			if(con != null)
			{
				try{con.disconnect();}catch(Exception exx){}
			}
			con = null;

			LogManager.WriteLog("ScriptWebConnector.MalformedURLException",ex);
			throw ex;
		}
		catch(IOException ioex)
		{
			if(con != null)
			{
				try{con.disconnect();}catch(Exception exx){}
			}
			con = null;

			LogManager.WriteLog("ScriptWebConnector.IOException",ioex);
			throw ioex;
		}
		catch(Exception ex)
		{
			if(con != null)
			{
				try{con.disconnect();}catch(Exception exx){}
			}
			con = null;

			LogManager.WriteLog("ScriptWebConnector.Exception",ex);
			throw ex;
		}
	}

	/**
	 * Sends a multipart/form-data POST and returns the response text, decoded as in SendRequest.
	 * The body holds one part per "name=value" entry in postData, followed by the file's bytes
	 * under fileFieldName. When the API-key header checked below is present, the file bytes are
	 * written bare, with no part header and no closing boundary.
	 */
	public synchronized String UploadFile(String targetUrl,String fileFieldName,String filePath,String[] postData,String[] headers)throws InvalidateParameterException,IOException
	{
		HttpURLConnection con = null;
		DataOutputStream outStream = null;
		String boundary ;
		// Caps each file read, and so each buffer, at 1 MiB.
		int maxBufferSize = 1024 * 1024;
		boolean IsRESTAPI = false;

		try 
		{
			if(Utility.IsNullOrEmpty(filePath))
				throw new InvalidateParameterException("FilePath is Empty");
			
			// When the report folder is set, filePath is resolved under it and must stay inside
			// it. When the folder is null or empty, filePath is used exactly as given, with no
			// check.
			if(!Utility.IsNullOrEmpty(XMatrix.PATH_REPORTPATH))
			{
				filePath = XMatrix.PATH_REPORTPATH +File.separator+ filePath;
				ensureInsideFolder(XMatrix.PATH_REPORTPATH, filePath);
			}
			
			// The boundary is "--" followed by the token declared in Content-Type, because
			// substring(2) strips those two dashes. Each delimiter line is therefore "--" plus the
			// token, as multipart requires, and the closing line adds a further "--". The UUID
			// supplies 32 upper-case hex characters once its dashes are removed.
			boundary = "------------CORE-" +UUID.randomUUID().toString().toUpperCase().replaceAll("-", "")+'-';

			URL url = new URL(targetUrl);

			con = (HttpURLConnection)url.openConnection();
			con.setConnectTimeout(10000);
			
			if(serviceReadTimeout > 0)
				con.setReadTimeout(serviceReadTimeout);
			else
				con.setReadTimeout(10000);
			
			con.setRequestMethod("POST");
			con.setRequestProperty("Accept-Charset","UTF-8");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("User-Agent", "i-CANVAS Multipart HTTP Client 1.0"); 
			
			boolean hasContent_Type = false;
			
			if(headers != null)
			{
				for(int i=0; i < headers.length; i++)
				{
					if(Utility.IsNullOrEmpty(headers[i]))
						continue;

					// Here only '=' separates name and value, so a "Name:value" entry is skipped.
					// The name checks are case-sensitive: "content-type=..." is sent, but it does
					// not stop the default Content-Type below.
					int idxOfEqual = headers[i].indexOf('=');

					if(idxOfEqual > 0)
					{
						con.addRequestProperty(headers[i].substring(0,idxOfEqual),headers[i].substring(idxOfEqual+1));
						if("Content-Type".equals(headers[i].substring(0,idxOfEqual)))
							hasContent_Type = true;
						else if("X-Redmine-API-Key".equals(headers[i].substring(0,idxOfEqual)))
							IsRESTAPI = true;
						LogManager.WriteLog("ScriptWebConnector.HEADERS:"+headers[i].substring(0,idxOfEqual));
					}
				}
			}
			
			// A caller's Content-Type replaces the multipart type, but the body is still framed
			// with this boundary unless the API-key header was also given.
			if(!hasContent_Type)
			{
				con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary.substring(2)); 
			}
			
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setDefaultUseCaches(false);

			outStream = new DataOutputStream(con.getOutputStream());

			if(postData != null)
			{
				for(int i=0; i < postData.length; i++)
				{
					if(Utility.IsNullOrEmpty(postData[i]))
						continue;

					int idxOfEqual = postData[i].indexOf('=');

					// Each text field becomes one part: the delimiter line, a Content-Disposition
					// line with the name, a blank line, then the UTF-8 value. "title=Q1" gives a
					// part named title whose body is Q1. writeBytes keeps only the low byte of
					// each char, so it writes only the ASCII boundary and CRLFs, while names and
					// values go through getBytes("UTF-8").
					if(idxOfEqual > 0)
					{
						outStream.writeBytes(boundary+"\r\n");
						outStream.write(("Content-Disposition: form-data; name=\"" +postData[i].substring(0,idxOfEqual)+"\"\r\n").getBytes("UTF-8"));
						outStream.writeBytes("\r\n");
						outStream.write(postData[i].substring(idxOfEqual+1).getBytes("UTF-8"));
						outStream.writeBytes("\r\n");
						LogManager.WriteLog("ScriptWebConnector.POST_DATA:"+postData[i].substring(0,idxOfEqual) +"=" + postData[i].substring(idxOfEqual+1));
					}
				}
			}
			
			if(!IsRESTAPI)
			{
				outStream.writeBytes(boundary+"\r\n");
				// The file part always carries filename "0" and the type application/octet-stream,
				// whatever the file is called on disk.
				outStream.write(("Content-Disposition: form-data; name=\"" +fileFieldName+"\"; filename=\"0\"\r\n").getBytes("UTF-8"));
				outStream.writeBytes("Content-Type: application/octet-stream\r\n");
				outStream.writeBytes("\r\n");
			}

			File file = new File(filePath);
			FileInputStream fileInputStream;
			fileInputStream = new FileInputStream(file);

			// Each chunk size follows available(), capped at maxBufferSize. The loop ends when a
			// read returns 0 or less, so for an empty file the buffer is zero-length and the loop
			// never runs.
			int bytesAvailable = fileInputStream.available();
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];
			int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

			while (bytesRead > 0) {
				outStream.write(buffer, 0, bufferSize);
				bytesAvailable = fileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			}

			// The CRLF ends the file part's content, and the delimiter with a trailing "--" closes
			// the multipart body.
			if(!IsRESTAPI)
			{
				outStream.writeBytes("\r\n");
				outStream.writeBytes(boundary+"--\r\n");
			}
			outStream.flush();
			outStream.close();
			outStream = null;

			// Writing the body does not check the status; this line does, using the same 200 or
			// 201 rule as the other methods.
			if(con.getResponseCode() != HttpURLConnection.HTTP_OK && con.getResponseCode() != HttpURLConnection.HTTP_CREATED)
				throw new MalformedURLException("HTTP Error("+con.getResponseCode()+")" + targetUrl);
			
			BufferedReader bufferReader = null;
			if (con.getContentType() != null && con.getContentType().toUpperCase().indexOf("EUC-KR") != -1)
				bufferReader = new BufferedReader(new InputStreamReader(con.getInputStream(), "EUC-KR"));
			else
				bufferReader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));

			String inputText = "";
			StringBuilder sbText = new StringBuilder();

			while((inputText = bufferReader.readLine()) != null)
			{
				sbText.append(inputText + "\r\n");
			}
			bufferReader.close();
			bufferReader = null;

			fileInputStream.close();
			
			if(con != null)
			{
				try{con.disconnect();}catch(Exception ex){}
				con = null;
			}
			LogManager.WriteLog("ScriptWebConnector.RESPONSE:"+sbText.toString());
			return sbText.toString();
		} 
		catch(IOException e)
		{
			LogManager.WriteLog("ScriptWebConnector.Upload",e);
			if(con != null)
			{
				try{
					con.disconnect();
				}
				catch(Exception ex){
					LogManager.WriteLog("HttpURLConnection.Disconnect Error", ex);
				}
			}
			throw e;
		}
	}
}
