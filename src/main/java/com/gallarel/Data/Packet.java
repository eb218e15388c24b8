/*
 * Turns one web request into a parsed work packet. The request-taking constructors read the
 * request or a supplied parameter collection at once. The packet text comes from the PACKET
 * parameter, decrypted unless ENC says false, or it is built from chunks appended to a file on SID
 * #024 requests and read back on #025. Parse then sends it to the JSON or XML reader, which fill
 * UserCode, ReportCode, Params, DataSet tables, script details and an ExecutePlan. The HTTP
 * session holds the user's role string and a comma-separated cancel-key list shared across
 * requests. setCancel adds keys to that list and IsCanceled removes them. Dispose closes the
 * connection group and releases the references.
 */
package com.gallarel.Data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gallarel.Data.io.TextFileHelper;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.collection.KeyValueItem;
import com.gallarel.common.Crypt;
import com.gallarel.common.XMatrix;
import com.gallarel.execution.ExecutePlan;
import com.gallarel.script.BizScript;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * 
 * Web들어오는 XMLPacket Data를 Parsing하는 Class
 * 
 */
public class Packet implements ICancelStatusSupport
{

	/**
	 * Created in every constructor. Dispose closes it and sets it to null, so getConnectionList
	 * returns null after disposal.
	 */
	private DataBaseConnectionGroup mConnectionList;

	public DataBaseConnectionGroup getConnectionList()
	{
		return this.mConnectionList;
	}

	/**
	 * Builds an empty packet without parsing anything. Request, response and session stay null and
	 * IsCompleted is left null, because only the request constructors assign it.
	 */
	public Packet()
	{
		// A fresh unique key used to tag log lines. setCancelKey may replace it with the client's
		// hashcode.
		CLIENT_EXCUTE_KEY = Utility.getUniqueKey("EXE");
		UserCode = "";
		Params = new KeyValueCollection();

		DataSet = new DataSet();
		// Gives the DataSet the same key so that its log lines can be matched with this packet's
		// log lines.
		DataSet.CLIENT_EXCUTE_KEY = CLIENT_EXCUTE_KEY;

		mConnectionList = new DataBaseConnectionGroup();

	}

	/**
	 * Parses during construction. Any exception is logged and swallowed, so construction never
	 * throws, and fields assigned before the failing step keep their values.
	 */
	public Packet(HttpServletRequest req, HttpServletResponse res)
	{
		try
		{
			CLIENT_EXCUTE_KEY = Utility.getUniqueKey("EXE");

			mConnectionList = new DataBaseConnectionGroup();

			this.mRequest = req;
			this.mResponse = res;
			this.mSession = mRequest.getSession();

			UserCode = "";
			Params = new KeyValueCollection();
			DataSet = new DataSet(req, res);
			IsCompleted = false;

			// Must run before Parse: a non-empty hashcode becomes CLIENT_EXCUTE_KEY, so every log
			// line written during parsing carries the client's key.
			this.setCancelKey(mRequest.getParameter("hashcode"));
			this.SID = mRequest.getParameter("SID");

			this.Parse();

			// The session's USER_ROLE value is turned into text and split on semicolons. For
			// example, "SD;WD" gives the roles SD and WD.
			String userRoles = "" + mSession.getAttribute("USER_ROLE");

			if (!Utility.IsNullOrEmpty(userRoles))
			{
				mUserRoles = userRoles.split(";");
			}

			// The DataSet was created before setCancelKey may have changed the key, so it is
			// synced again here.
			DataSet.CLIENT_EXCUTE_KEY = CLIENT_EXCUTE_KEY;

		}
		catch (Exception ex)
		{
			LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet.Create", ex);
		}
	}
	
	/**
	 * Same as the request constructor, but hashcode, SID, ENC, EXT and PACKET are taken from
	 * reqeustParams first and from the request only when the collection lacks the key.
	 */
	public Packet(HttpServletRequest req, HttpServletResponse res, KeyValueCollection reqeustParams)
	{
		try
		{
			CLIENT_EXCUTE_KEY = Utility.getUniqueKey("EXE");

			mConnectionList = new DataBaseConnectionGroup();

			this.mRequest = req;
			this.mResponse = res;
			this.mSession = mRequest.getSession();

			UserCode = "";
			Params = new KeyValueCollection();
			DataSet = new DataSet(req, res, reqeustParams);
			IsCompleted = false;

			this.setCancelKey(getRequestParamValue(reqeustParams,"hashcode"));
			this.SID = getRequestParamValue(reqeustParams,"SID");

			this.Parse(reqeustParams);

			String userRoles = "" + mSession.getAttribute("USER_ROLE");

			if (!Utility.IsNullOrEmpty(userRoles))
			{
				mUserRoles = userRoles.split(";");
			}

			DataSet.CLIENT_EXCUTE_KEY = CLIENT_EXCUTE_KEY;

		}
		catch (Exception ex)
		{
			LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet.Create", ex);
		}
	}
	
	/**
	 * Passes the JSP writer to the DataSet. It does not load USER_ROLE, so mUserRoles stays null
	 * and HasRole always returns false for this packet.
	 */
	public Packet(HttpServletRequest req, HttpServletResponse res, JspWriter jspWriter)
	{
		try
		{
			CLIENT_EXCUTE_KEY = Utility.getUniqueKey("EXE");

			mConnectionList = new DataBaseConnectionGroup();

			this.mRequest = req;
			this.mResponse = res;
			this.mSession = mRequest.getSession();

			UserCode = "";
			Params = new KeyValueCollection();
			DataSet = new DataSet(req, res, jspWriter);
			IsCompleted = false;

			this.setCancelKey(mRequest.getParameter("hashcode"));
			this.SID = mRequest.getParameter("SID");

			this.Parse();

			DataSet.CLIENT_EXCUTE_KEY = CLIENT_EXCUTE_KEY;

		}
		catch (Exception ex)
		{
			LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet.Create", ex);
		}
	}

	/**
	 * Uses the given session instead of asking the request for one. Like the JSP variant, it loads
	 * no roles.
	 */
	public Packet(HttpServletRequest req, HttpServletResponse res, HttpSession session)
	{
		try
		{
			CLIENT_EXCUTE_KEY = Utility.getUniqueKey("EXE");

			mConnectionList = new DataBaseConnectionGroup();

			this.mRequest = req;
			this.mResponse = res;
			this.mSession = session;
			
			UserCode = "";
			Params = new KeyValueCollection();
			DataSet = new DataSet(req, res);
			IsCompleted = false;

			this.setCancelKey(mRequest.getParameter("hashcode"));
			this.SID = mRequest.getParameter("SID");

			this.Parse();

			DataSet.CLIENT_EXCUTE_KEY = CLIENT_EXCUTE_KEY;

		}
		catch (Exception ex)
		{
			LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet.Create", ex);
		}
	}

	/**
	 * Stays null unless a constructor found USER_ROLE. Dispose sets it back to null.
	 */
	private String[] mUserRoles = null;
	private ExecutePlan mExecutePlan;
	private HttpServletRequest mRequest;
	private HttpServletResponse mResponse;
	private HttpSession mSession;

	/**
	 * Exact, case-sensitive match against each role. A null role makes equals throw, and the catch
	 * turns that into false.
	 */
	public boolean HasRole(String role)
	{
		try
		{

			if (mUserRoles != null)
			{
				for (int i = 0; i < mUserRoles.length; i++)
				{
					if (role.equals(mUserRoles[i])) return true;
				}
				return false;
			}
			else
			{
				return false;
			}

		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Debug output is on when the global XMatrix level is 3, or when the user holds role SD or WD.
	 */
	public boolean IsDebugMode()
	{

		if (XMatrix.DEBUG == 3) return true;
		if (HasRole("SD")) return true;
		if (HasRole("WD")) return true;
		return false;
	}

	/**
	 * Throws away the writer's buffered output, then pushes a new body on the page context so that
	 * later writes go to the new body content.
	 */
	public void ClearContext(JspWriter jspWriter, PageContext context) throws IOException
	{
		jspWriter.clear();
		context.pushBody();
	}

	public ExecutePlan getExecutePlan()
	{
		return mExecutePlan;
	}

	/**
	 * A key in the collection wins over the request parameter of the same name. Null comes back
	 * when neither source has the key, and also on any exception, for example when there is no
	 * request.
	 */
	private String getRequestParamValue(KeyValueCollection requestParams, String key) 
	{
		try 
		{
			if (requestParams!=null && requestParams.ContainsKey(key)) return requestParams.get(key).Value;
			else
				return mRequest.getParameter(key);
		} 
		catch (Exception ex) 
		{
			return null;
		}
	}

	/**
	 * Packet Parsing
	 */
	public void Parse()
	{
		// Reads all packet fields straight from the request.
		this.Parse(null);
	}
	
	/**
	 * Packet Parsing
	 */
	public void Parse(KeyValueCollection requestParams)
	{
		// SID picks the mode: #009 cancels, #024 stores one chunk, #025 reads all stored chunks,
		// and any other value reads a single PACKET parameter.
		LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #1", "Packet::Start Parse()");

		// 패킷데이터 받기
		String xmlText = "";
		// Concatenation turns a missing ENC into the text "null", which is not "false", so
		// decryption happens unless the client sends false in any letter case.
		String enc = "" + getRequestParamValue(requestParams, "ENC");
		String sid = "" + getRequestParamValue(requestParams, "SID");
		String path = "";

		// A cancel request adds this packet's cancel key to the session list and marks the packet
		// complete without parsing.
		if (Utility.StringEquals("#009", sid))
		{
			setCancel(this.getCancelKey());
			IsCompleted = true;
			return;
		}

		// 대용량을 clinet에서 나누어서 보낸후 서버에서 받은후 패킷데이터 합치기
		if (sid.equals("#024"))
		{

			// #024 : 받은 Data를 파일에 Append한다.
			// #025 : 파일에서 Text를 읽어와서 처리한다.
			path = "" + getRequestParamValue(requestParams, "EXT");
			// The text of one chunk of a large packet that the client sent in pieces.
			String pktStr = "" + getRequestParamValue(requestParams, "PACKET");

			// An empty chunk is only logged. IsCompleted keeps the value it had before.
			if (Utility.IsNullOrEmpty(pktStr))
			{
				LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet Is Empty", "EXT(#024)");
				return;
			}

			LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #1", "EXT(#024)=" + path);

			// Each chunk is decrypted before it is appended, so the file holds plain text and the
			// #025 branch does not decrypt again.
			if (!enc.toLowerCase().equals("false"))
			{
				Crypt crypt = new Crypt();
				pktStr = crypt.getDecrypt(pktStr);
				crypt = null;
			}

			// The file path comes from the client's EXT parameter. Chunks are added in the order
			// the requests arrive.
			TextFileHelper.AppendText(path, pktStr);

			// False tells the caller that more chunks are expected. The method returns without
			// parsing.
			IsCompleted = false;
			return;
		}
		else if (sid.equals("#025"))
		{
			path = "" + getRequestParamValue(requestParams, "EXT");
			LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #1", "EXT(#025)=" + path);

			if (!"".equals(path) && TextFileHelper.FileExists(path))
			{
				xmlText = TextFileHelper.ReadAllText(path);
				LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #1", "PACKET(#025)");
			}
			IsCompleted = true;
		}
		else
		{
			// Single-request packet: the whole text arrives in the PACKET parameter.
			xmlText = "" + getRequestParamValue(requestParams, "PACKET");
			if (Utility.IsNullOrEmpty(xmlText))
			{
				LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet Is Empty", "EXT(#01)");
				return;
			}
			if (!enc.toLowerCase().equals("false"))
			{
				Crypt crypt = new Crypt();
				xmlText = crypt.getDecrypt(xmlText);
				crypt = null;
			}
			IsCompleted = true;
		}

		// Nothing to parse, for example after #025 found no file.
		if ("".equals(xmlText)) return;

		// A failed parse is only logged. Callers learn of it from ErrorMessage or from tables that
		// are missing.
		if (this.parsePacket(xmlText))
		{
			LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet.Parse()", "Parse Completed");
			TextFileHelper.RemoveOldFiles();
		}
		else
		{
			LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet.Parse()", "Parse Completed Error" + this.ErrorMessage);
		}
	}

	/**
	 * Copies each session attribute whose name starts with VS_ or VN_, in any letter case, into
	 * Params. Existing keys are overwritten and new ones added. Null attributes are skipped. The
	 * attribute values must be Strings, because the cast throws otherwise. A session must be set.
	 */
	public void UpdateParamBySessionVariables()
	{
		HttpSession session = mSession;
		Enumeration<String> names = session.getAttributeNames();

		String name = "";
		while (names.hasMoreElements())
		{
			name = names.nextElement().toString();
			if (name.toUpperCase().startsWith("VS_") || name.toUpperCase().startsWith("VN_"))
			{
				if (Params.ContainsKey(name) && session.getAttribute(name) != null)
				{
					Params.get(name).Value = (String) session.getAttribute(name);
				}
				else if (session.getAttribute(name) != null)
				{
					Params.Add(new KeyValueItem(name, (String) session.getAttribute(name)));
				}
			}
		}
	}

	/**
	 * Appends the key to the comma-separated session list. For example, "a1" followed by "b2"
	 * gives "a1,b2". Duplicates are kept, and a null or empty key is ignored.
	 */
	public void setCancel(String hashCode)
	{
		try
		{
			if (Utility.IsNullOrEmpty(hashCode)) return;
			String cancelKeys = (String) mSession.getAttribute("USER_CANCEL_KEY_LIST");

			if (!Utility.IsNullOrEmpty(cancelKeys))
			{
				mSession.setAttribute("USER_CANCEL_KEY_LIST", cancelKeys + "," + hashCode);
			}
			else
			{
				mSession.setAttribute("USER_CANCEL_KEY_LIST", hashCode);
			}
		}
		catch (Exception ex)
		{
			LogManager.WriteLog("Packet.setCancel", ex);
		}
	}

	/**
	 * Checking also removes the key. For example, the list "a1,b2,a1" checked for "a1" returns
	 * true and leaves "b2". The session is rewritten only when the list changed, and any exception
	 * yields false.
	 */
	public boolean IsCanceled(String hashCode)
	{
		try
		{
			if (Utility.IsNullOrEmpty(hashCode)) return false;

			String cancelKeys = (String) mSession.getAttribute("USER_CANCEL_KEY_LIST");
			if (Utility.IsNullOrEmpty(cancelKeys)) return false;
			String items[] = cancelKeys.split(",");
			boolean isCanceled = false;

			// 확인된 키는 목록에서 제거한다.
			String newCode = "";
			int len = items.length;
			for (int i = 0; i < len; i++)
			{
				if (items[i].equals(hashCode))
				{
					isCanceled = true;
				}
				else
				{
					if (!Utility.IsNullOrEmpty(newCode))
					{
						newCode += "," + items[i];
					}
					else
					{
						newCode = items[i];
					}
				}
			}

			if (!Utility.StringEquals(newCode, cancelKeys))
			{
				mSession.setAttribute("USER_CANCEL_KEY_LIST", newCode);
			}

			return isCanceled;
		}
		catch (Exception ex)
		{
			LogManager.WriteLog("Packet.IsCanceled", ex);
			return false;
		}
	}

	/**
	 * Because the check removes the key, a second call returns false unless setCancel adds the key
	 * again.
	 */
	@Override
	public boolean IsCanceled()
	{
		return this.IsCanceled(this.getCancelKey());
	}

	/**
	 * Decrypts the given code, compares it with the UserCode that came from the packet, then
	 * replaces UserCode with the decrypted value whatever the result. If decryption throws, the
	 * method returns false and UserCode is left as it was.
	 */
	public Boolean setSessionAuthUserCode(String encUserCode)
	{
		Boolean result = false;

		try
		{
			Crypt crypt = new Crypt();
			String userCode = crypt.getDecrypt(encUserCode);
			crypt = null;

			result = this.UserCode.equals(userCode);
			UserCode = userCode; // 복호화된 Code를 설정한다.

		}
		catch (Exception e)
		{
			result = false;
		}

		return result;
	}

	/**
	 * Replaced in every constructor and by setCancelKey. Log lines and the DataSet use it as the
	 * request's key.
	 */
	public String CLIENT_EXCUTE_KEY = "KEY";
	/**
	 * False while chunks are still pending. True after a cancel, a #025 read or a single-request
	 * packet. Left null by the no-argument constructor.
	 */
	public Boolean IsCompleted;

	/**
	 * Set by the parse routines when they fail. Dispose sets it to null.
	 */
	public String ErrorMessage = "";
	/**
	 * Inline script text taken from the first CDATA section of an XML JScript element. The JSON
	 * reader never sets it.
	 */
	private String mJScript;
	private String mJScriptCode;
	/**
	 * True only when the XML attribute Encryped is exactly "true", or when the JSON field says so.
	 */
	private boolean mEncryped;

	public String UserCode;
	public String ReportCode;
	/**
	 * Filled by the parsers, by setParam and by UpdateParamBySessionVariables. Dispose does not
	 * clear it.
	 */
	public KeyValueCollection Params;

	public DataSet DataSet;

	public HttpServletRequest getRequest()
	{
		return mRequest;
	}

	public HttpServletResponse getResponse()
	{
		return mResponse;
	}

	public HttpSession getSession()
	{
		return mSession;
	}
	
	public void setSession(HttpSession value)
	{
		mSession = value;
	}

	/**
	 * Surrounding whitespace is trimmed first. For example, "  {...}  " goes to the JSON reader,
	 * and anything not wrapped in braces is read as XML.
	 */
	public Boolean parsePacket(String packet)
	{
		try
		{
			packet = packet.trim();
			if (packet.startsWith("{") && packet.endsWith("}")) 
			{
				return this.parsePacketJson(packet);
			}
			else
			{
				LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #6", "parsePacket XML Started");
				DocumentBuilder docBuilder = null;
				Document xDoc = null;
				NodeList nodes = null;
				Node node = null;
				ByteArrayInputStream stream = null;

				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// With this Xerces feature, any DOCTYPE declaration fails the parse, and the catch
				// below then returns false.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				docBuilder = factory.newDocumentBuilder();
							
				stream = new ByteArrayInputStream(packet.getBytes("utf-8"));
			    // stream에서 xml 문서를 읽어들여, document 객체를 생성한다.
				xDoc = docBuilder.parse(stream);

				// normalize merges adjacent text nodes, so getTextContent on Key, Value and Data
				// elements returns each value whole.
				xDoc.getDocumentElement().normalize();
				// The document's first child node is taken as the root, so the packet must start
				// with its root element.
				nodes = xDoc.getChildNodes();
				node = nodes.item(0);
				nodes = node.getChildNodes();

				// read info from node
				String nodeName;

				int iLen = nodes.getLength();
				// Children with other names, such as whitespace text, are skipped. A repeated
				// AuthInfo or ExecuteInfo overwrites the earlier value, and a repeated ParamSet
				// adds more parameters.
				for (int i = 0; i < iLen; i++)
				{
					node = nodes.item(i);
					nodeName = node.getNodeName();

					if ("AuthInfo".equals(nodeName))
					{
						this.UserCode = ((Element) node).getAttribute("UserCode");
					}
					else if ("ExecuteInfo".equals(nodeName))
					{
						this.ReportCode = ((Element) node).getAttribute("ReportCode");
					}
					else if ("ParamSet".equals(nodeName))
					{
						parseParamSet(node);
					}
					else if ("DataSet".equals(nodeName))
					{
						// Only the first DataTables child is read. The break stops at that
						// element.
						if (node.hasChildNodes())
						{
							int jLen = node.getChildNodes().getLength();
							for (int j = 0; j < jLen; j++)
							{
								if ("DataTables".equals(node.getChildNodes().item(j).getNodeName()))
								{
									parseDataSet(node.getChildNodes().item(j));
									break;
								}
							}
						}
					}
					else if ("JScript".equals(nodeName))
					{
						this.mJScriptCode = ((Element) node).getAttribute("Code");
						this.mEncryped = "true".equals(((Element) node).getAttribute("Encryped"));
						this.mJScript = "";
						// Only the first CDATA child counts as script text. Plain text children
						// are ignored, so mJScript stays empty without a CDATA section.
						Node child = node.getFirstChild();
						while (child != null)
						{
							if (child.getNodeType() == Node.CDATA_SECTION_NODE)
							{
								CharacterData cd = (CharacterData) child;
								this.mJScript = cd.getData();
								break;
							}
							child = child.getNextSibling();
						}
					}
					else if ("ExecutePlan".equals(nodeName))
					{
						// A later ExecutePlan element replaces the plan built from an earlier one.
						mExecutePlan = new ExecutePlan();
						this.mExecutePlan.Deserialize(node);
					}
				}

				xDoc = null;
				stream.close();
				stream = null;
				docBuilder = null;

				LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #7", "parsePacket XML End");
				return true;
			}
		}
		catch (Exception error)
		{
			LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #7", "Packet Parsing fail!!\n" + error.getMessage());
			LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet.parsePacket()", error);
			ErrorMessage = "Packet.Parse Error! " + error.getMessage();
			return false;
		}
	}
	
	/**
	 * AuthInfo, ExecuteInfo and ParamSet are required: Gson returns null for a missing member, and
	 * the null pointer error ends up in the catch, which returns false. Fields assigned before the
	 * failure keep their values. DataSet, JScript and ExecutePlan are optional.
	 */
	public Boolean parsePacketJson(String json)
	{
		try
		{
			json = json.trim();
			LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #6", "parsePacket JSON Started");
			
			JsonObject jPacket = null;
			JsonObject jObject = null;
			JsonObject jColumn = null;
			JsonObject jRow = null;
			JsonObject jDataSet = null;
		
			JsonArray jArray = null;
			JsonArray jColumnArray = null;
			JsonArray jRowArray = null;
			JsonArray jDataArray = null;
			
			// A top-level value that is not a JSON object throws here and is reported as a parse
			// error.
			jPacket = new JsonParser().parse(json).getAsJsonObject();
						
			jObject = jPacket.get("AuthInfo").getAsJsonObject();
			
			this.UserCode = Utility.JsonToString(jObject.get("UserCode"),"");
			
			jObject = jPacket.get("ExecuteInfo").getAsJsonObject();
			this.ReportCode = Utility.JsonToString(jObject.get("ReportCode"),"");
			
			jArray = jPacket.get("ParamSet").getAsJsonArray();
			
			for(JsonElement jEle :jArray)
			{
				if (jEle==null || jEle.isJsonNull()) continue;
				
				jObject = jEle.getAsJsonObject();
				
				String key = Utility.JsonToString(jObject.get("Key"),"");
				String value = Utility.JsonToString(jObject.get("Value"),"");
				// Unlike the XML reader, an empty Key is still added here.
				Params.Add(key,value);
				
				// The log shows at most the first 100 characters of a long value.
				if (value.length()>100)
				{
					LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #6-1-x", "parseParamSet add("+key+" , "+value.substring(0,100)+"...more...)");
				}
				else
				{
					LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #6-1-x","parseParamSet add("+key+" , "+value+")");
				}
				
			}
			
			if (jPacket.has("DataSet"))
			{
				jDataSet = jPacket.get("DataSet").getAsJsonObject();
				if (jDataSet.has("DataTables"))
				{
					jArray = jDataSet.get("DataTables").getAsJsonArray();
					for(JsonElement jEle :jArray)
					{
						if (jEle==null || jEle.isJsonNull()) continue;
						String nCode;
						int idxCol;
						
						jObject = jEle.getAsJsonObject();
						
						nCode = Utility.JsonToString(jObject.get("Name"),"");
						
						// Each helper's second argument is its fallback. For example, a table
						// without DBType falls back to DBType.DBOracle.
						DataTable table = this.DataSet.CreateTable(nCode);
						table.TableName = Utility.JsonToString(jObject.get("TableName"),"");
						table.DbType = Utility.JsonToInteger(jObject.get("DBType"),DBType.DBOracle);
						table.DMLType = Utility.JsonToInteger(jObject.get("DMLType"),DMLType.Default);
						table.setConnectionCode( Utility.JsonToString(jObject.get("ConnectionCode"),""));

						
						LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #6-2", "CreateTable=" + table.Key);

						// Every table needs both Columns and Rows arrays. If either is missing,
						// the whole packet parse fails.
						jColumnArray = jObject.get("Columns").getAsJsonArray();
						// Column names in their declared order. Row values below are matched to
						// these names by position.
						Vector<String> columns = new Vector<String>();
						for(JsonElement jCol :jColumnArray)
						{
							if (jCol==null || jCol.isJsonNull()) continue;
							
							jColumn = jCol.getAsJsonObject();
							
							DataColumn col = new DataColumn();
							col.Key = Utility.JsonToString(jColumn.get("Name"),"");
							col.Value = Utility.JsonToString(jColumn.get("Caption"),"");
							col.KeyType = Utility.JsonToInteger(jColumn.get("KeyType"),KeyType.NotNull);
							col.SaveMode = Utility.JsonToInteger(jColumn.get("SaveMode"),SaveMode.All);
							col.setDataType(Utility.JsonToInteger(jColumn.get("DataType"),DataType.String));
							columns.add(col.Key);
							
							table.AddColumn(col);
						}
						
						jRowArray = jObject.get("Rows").getAsJsonArray();
						
						for(JsonElement jrow :jRowArray)
						{
							if (jrow==null || jrow.isJsonNull()) continue;
							
							jRow = jrow.getAsJsonObject();
							
							DataRow nRow = table.AppendRow();
							nRow.setRowStatus(Utility.JsonToString(jRow.get("RowState"),""));
							
						
							jDataArray = jRow.get("Datas").getAsJsonArray();
							idxCol = 0;
							
							// For example, with columns [A,B], the Datas
							// [{"Value":1},{},{"Value":3}] give A="1" and B=null, and the third
							// value is dropped by the break. A null entry in this array is not
							// skipped, so it fails the parse.
							for(JsonElement jdata :jDataArray)
							{
								JsonObject jData = jdata.getAsJsonObject();
								if (idxCol >= columns.size()) break;
								if (jData.has("Value"))
									nRow.addColumn(columns.get(idxCol), Utility.JsonToString(jData.get("Value"),""));
								else
									nRow.addColumn(columns.get(idxCol), null);
								idxCol++;
							}
							
						}
							

						LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #6-2","TableName=" + table.Key + ", Rows=" + table.getRecordCount());

					}
				}
			}
			
			if (jPacket.has("JScript"))
			{
				// The JSON JScript carries only Code and Encryped. The inline script text stays
				// unset.
				jObject = jPacket.get("JScript").getAsJsonObject();
				this.mJScriptCode = Utility.JsonToString(jObject.get("Code"),"");
				this.mEncryped = Utility.JsonToBoolean(jObject.get("Encryped"),false);
			}
			
			if (jPacket.has("ExecutePlan"))
			{
				mExecutePlan = new ExecutePlan();
				this.mExecutePlan.Deserialize(jPacket.get("ExecutePlan").getAsJsonObject());
			}
			
			LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #7", "parsePacket JSON End");
			
			return true;
		}
		catch (Exception error)
		{
			LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #7", "Packet JSON Parsing fail!!\n" + error.getMessage());
			LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet.parseJSONPacket()", error);
			ErrorMessage = "Packet.JSONParse Error! " + error.getMessage();
			return false;
		}
	}

	public String getJScript()
	{
		try
		{
			// BizScript receives the report code, script code, inline text and encryption flag.
			// Any exception is logged and turned into an empty script.
			return BizScript.ReadScript(this.ReportCode, this.mJScriptCode, this.mJScript, mEncryped);
		}
		catch (Exception ex)
		{
			LogManager.WriteLog("Packet.getJScript()", ex);
			return "";
		}
	}

	public void setJScriptCode(String code)
	{
		mJScriptCode = code;
	}

	/**
	 * Reads each Parameter element's Key and Value children. If a child repeats, the last one
	 * wins. A missing Value becomes "", and a Parameter with an empty or missing Key is skipped.
	 */
	private void parseParamSet(Node paramsetNode)
	{
		LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #6-1", "parseParamSet Started");

		NodeList nodes = paramsetNode.getChildNodes();
		NodeList childNodes = null;
		Node node = null, cNode = null;

		int iLen = nodes.getLength();
		int cLen;
		String key, value;

		for (int i = 0; i < iLen; i++)
		{
			node = nodes.item(i);

			if ("Parameter".equals(node.getNodeName()))
			{
				childNodes = node.getChildNodes();
				cLen = childNodes.getLength();

				key = "";
				value = "";

				for (int j = 0; j < cLen; j++)
				{
					cNode = childNodes.item(j);

					if ("Key".equals(cNode.getNodeName()))
					{
						key = ((Element) cNode).getTextContent();
					}
					else if ("Value".equals(cNode.getNodeName()))
					{
						value = ((Element) cNode).getTextContent();
					}
				}

				if (!"".equals(key))
				{
					Params.Add(key, value);

					if (value.length()>100)
					{
						LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #6-1-x", "parseParamSet add("+key+" , "+value.substring(0,100)+"...more...)");
					}
					else
					{
						LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #6-1-x","parseParamSet add("+key+" , "+value+")");
					}
				}
			}
		}

		LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #6-1-2", "parseParamSet End");
	}

	/**
	 * Errors inside this method are caught below, so parsePacket still goes on and returns true.
	 * Tables created before the error stay in the DataSet.
	 */
	private void parseDataSet(Node datTablesNode)
	{
		try
		{

			LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #6-2", "parseDataSet Start");

			NodeList nodes = datTablesNode.getChildNodes();
			NodeList tableChildrens = null;
			NodeList nodeChildrens = null;
			NodeList datas = null;

			Node node = null;
			Node cNode = null;
			Node nd1 = null;
			Node nd2 = null;
			Node nd3 = null;

			int iLen = nodes.getLength(), rLen, r, jLen, j, cLen,c;
			int xLen,x,idxOfColumn;
			String gridName;

			for (int i = 0; i < iLen; i++)
			{
				node = nodes.item(i);

				if ("DataTable".equals(node.getNodeName()))
				{
					// Per DOM, an absent attribute comes back as an empty string, so the
					// converters below then fall back to their defaults.
					gridName = ((Element) node).getAttribute("Name");

					DataTable nTable = DataSet.CreateTable(gridName);
					nTable.TableName = ((Element) node).getAttribute("TableName");
					nTable.setConnectionCode(((Element) node).getAttribute("ConnectionCode"));
					nTable.DbType = Utility.ConvertToInteger(((Element) node).getAttribute("DBType"), DBType.DBOracle);
					nTable.DMLType = Utility.ConvertToInteger(((Element) node).getAttribute("DMLType"), DMLType.Default);
					
					LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #6-2", "CreateTable=" + gridName);

					tableChildrens = node.getChildNodes();

					jLen = tableChildrens.getLength();
					// Children are handled in document order. Columns must come before Rows,
					// because each row value takes its column name from the table by index.
					for (j = 0; j < jLen; j++)
					{
						cNode = tableChildrens.item(j);
						if ("Columns".equals(cNode.getNodeName()))
						{
							nodeChildrens = cNode.getChildNodes();
							cLen = nodeChildrens.getLength();

							for (c = 0; c < cLen; c++)
							{
								nd2 = nodeChildrens.item(c);
								if ("Column".equals(nd2.getNodeName()))
								{
									DataColumn col = new DataColumn();
									col.Key = ((Element) nd2).getAttribute("Name");
									col.Value = ((Element) nd2).getAttribute("Caption");
									
									col.KeyType = Utility.ConvertToInteger(((Element) nd2).getAttribute("KeyType"), KeyType.NotNull);
									col.SaveMode = Utility.ConvertToInteger(((Element) nd2).getAttribute("SaveMode"), SaveMode.All);
									col.setDataType(Utility.ConvertToInteger(((Element) nd2).getAttribute("DataType"),DataType.String));
									
									LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #6-2", "AddColumn=" + col.Key);

									nTable.AddColumn(col);
								}
							}
						}
						else if ("Rows".equals(cNode.getNodeName()))
						{
							nodeChildrens = cNode.getChildNodes();
							DataRow newRow;
							rLen = nodeChildrens.getLength();
							for (r = 0; r < rLen; r++)
							{
								nd1 = nodeChildrens.item(r);
								
								if ("Row".equals(nd1.getNodeName()))
								{
									newRow = nTable.AppendRow();
									
									newRow.setRowStatus( ((Element) nd1).getAttribute("RowState"));

									if (nd1.hasChildNodes()) // Datas까지 유무
									{
										xLen = nd1.getChildNodes().getLength();  
										for(x=0; x< xLen; x++)   
										{ 
											nd2 = nd1.getChildNodes().item(x);
											if ("Datas".equals(nd2.getNodeName()))
											{
												datas = nd2.getChildNodes();
												 
												// Values are matched by position. For example, the
												// second Data element is stored under the table's
												// second column name, and an empty Data element
												// contributes "".
												idxOfColumn = 0;
												cLen = datas.getLength();
												for(c=0; c<cLen; c++)  
												{  
													nd3 = datas.item(c);
													
													if ("Data".equals(nd3.getNodeName()))  
													{
														if (idxOfColumn >= cLen) break;
														newRow.addColumn(nTable.getColumn(idxOfColumn).Key, ((Element) nd3).getTextContent());
														idxOfColumn++;
													}
												}
											}
										}
									}
								}
							}

							LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #6-2", "TableName=" + nTable.Key + ", Rows=" + nTable.getRecordCount());

						}
					}
				}
			}

			LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #6-3", "parseDataSet End TableCount=" + this.DataSet.getTableCount());

		}
		catch (Exception e)
		{
			ErrorMessage = "Packet.ParseDataSet Error! " + e.getMessage();
			LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet #6-3", "parseDataSet ERROR : " + ErrorMessage);
			LogManager.WriteLog(CLIENT_EXCUTE_KEY, "Packet.parseDataSet()", e);
		}
	}

	/**
	 *  bizparam의 key로 값을 반환한다.
	 * @param key
	 * @return 파라미터값
	 */
	public String getParam(String key)
	{
		// Returns null both when Params is null and when the key is absent.
		if(Params==null) return null;
		if (Params.ContainsKey(key)) return Params.get(key).Value;
		return null;
	}

	/**
	 *  bizparam의 key로 값을 반환한다.
	 * @param key
	 * @param defaultValue 키가 없는 경우 돌려줄 디폴트값
	 * @return 파라미터값
	 */
	public String getParamEx(String key, String defaultValue)
	{
		// Returns defaultValue both when Params is null and when the key is absent.
		if(Params==null) return defaultValue;
		if (Params.ContainsKey(key)) return Params.get(key).Value;
		return defaultValue;
	}
	
	/**
	 *  bizparam의 key1, key2로 값을 반환한다.
	 *  key1이 없으면 key2로 값을 반환한다.
	 *  
	 * @param key1
	 * @param key2
	 * @return 파라미터값
	 */
	public String getParam(String key1, String key2)
	{
		if(Params==null) return null;
		
		// key1 is preferred. key2 is consulted only when key1 is absent, even if key1's value is
		// empty.
		if(Params.ContainsKey(key1)) return Params.get(key1).Value;
		else if (Params.ContainsKey(key2)) return Params.get(key2).Value;
		return null;
	}

	/**
	 *  bizparam의 index로 값을 반환한다
	 * @param idx
	 * @return 파라미터값
	 */
	public String getParam(int idx)
	{
		if(Params==null) return null;
		// Positional lookup. For example, with 3 parameters, idx 3 returns null.
		if (Params.Count() > idx) return Params.get(idx).Value;
		return null;
	}

	/**
	 *  bizparam 값을 셋팅한다.
	 * @param name
	 * @param value
	 */
	public void setParam(String name, String value)
	{
		// Creates the collection if it is null. An existing item is updated in place, so its
		// position stays the same.
		if (Params == null) Params = new KeyValueCollection();
		if (Params.ContainsKey(name))
		{
			KeyValueItem item = Params.get(name);
			item.Value = value;
		}
		else
		{
			Params.Add(name, value);
		}
	}

	private String mCancelKey = "";

	public String getCancelKey()
	{
		return mCancelKey;
	}

	/**
	 * A null or empty key is stored as the cancel key but leaves the log key unchanged.
	 */
	public void setCancelKey(String key)
	{
		mCancelKey = key;
		if (!Utility.IsNullOrEmpty(key)) CLIENT_EXCUTE_KEY = key;
	}

	public String SID = "";

	public boolean IsCancelPacket()
	{
		// SID is set by the request constructors. "#009" is the same cancel code that Parse
		// handles.
		return Utility.StringEquals("#009", SID);
	}

	public DataTable getTable(int idx)
	{
		// idx 번째 테이블을 반환한다.
		if (DataSet != null) return DataSet.getTable(idx);
		return null;
	}

	public DataTable getTable(String key)
	{
		// key에 해당하는 테이블을 반환한다.
		if (DataSet != null) return DataSet.getTable(key);
		return null;
	}

	public DataSet getDataSet()
	{
		return DataSet;
	}

	/**
	 * Closes connections first, then disposes the plan and the DataSet and sets the references to
	 * null. Afterwards, getRequest, getSession, getDataSet and getTable return null. Params,
	 * UserCode, ReportCode and SID are kept.
	 */
	public void Dispose()
	{
		if (mConnectionList!=null) 
		{
			mConnectionList.Close();
			mConnectionList = null;	
		}
		
		mUserRoles = null;

		if (mExecutePlan != null)
		{
			mExecutePlan.Dispose();
			mExecutePlan = null;
		}
		
		if (mSession != null) 
		{
			mSession = null;
		}
		
		if (mRequest != null) 
		{
			mRequest = null;
		}
		
		if (mResponse != null ) 
		{
			mResponse = null;
		}


		if (this.DataSet != null)
		{
			this.DataSet.Dispose();
			DataSet = null;
		}
		
		ErrorMessage = null;
		this.mJScriptCode = null;
		this.mJScript = null;
	}
}
