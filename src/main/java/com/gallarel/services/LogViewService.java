/*
 * Serves a web log viewer over the files under XMatrix.PATH_LOGERPATH/logs and relays the same
 * requests to an i-OLAP and an i-META server whose URLs come from configuration. RunService is the
 * HTTP entry point. After a session role check it dispatches on CMD_TYPE to list folders as XML
 * (0), send a file's text (1) or delete a file (2), forwarding to a remote URL when the SVR
 * parameter names one. getFolderListTable, ReadLogFile and SaveLogFileToZip give script callers
 * the same listing as a parent-coded table, the same text read, and a zip of every listed file.
 * Local listings walk the folder tree recursively, remote listings are parsed from a reply
 * delimited by <@r@> and <@c@>, and both remote callers turn every failure into an empty string.
 */
package com.gallarel.services;

import com.gallarel.Data.DataException;
import com.gallarel.Data.DataRow;
import com.gallarel.Data.DataSetServlet;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Data.io.StreamHelper;
import com.gallarel.Data.io.TextFileHelper;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.common.XMatrix;
import com.gallarel.script.ScriptDataRow;
import com.gallarel.script.ScriptDataTable;
import com.gallarel.script.ScriptInvokeResult;
import com.gallarel.script.ScriptUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.Queue;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds no fields; every member is static, and the only settings it shares are the XMatrix paths
 * and repository options, which are read again on each call.
 */
public class LogViewService
{

    /**
     * Resolves the i-OLAP base URL. It first asks ApplicationConfig.getConfigString for
     * "olap.url", invoking that class by name through ScriptUtility. A call error, a thrown
     * exception or an empty value all fall through to the OLAP_DAEMON repository option.
     */
    private static String getOLAPUrl()
    {
        try
        {
            ScriptUtility util = new ScriptUtility();
            // The second argument, "", is passed as the default value to getConfigString; an empty
            // result here counts as no setting.
            ScriptInvokeResult result = util.InvokeStaticMethod("com.gallarel.service.olap.ApplicationConfig", "getConfigString",
                    new Object[] { "olap.url", "" });
            if (!result.HasError())
            {
                String value = Utility.ToString(result.getValue(), "");
                if (!Utility.IsNullOrEmpty(value))
                {
                    return value;
                }
            }
        }
        catch (Exception e)
        {

        }

        // Reached on every path where the configured value was unusable.
        return XMatrix.getRepOption("OLAP_DAEMON");
    }

    /**
     * An empty METACUBEURL makes both listings leave out the i-META server entirely.
     */
    private static String getMetaUrl()
    {
        return XMatrix.getRepOption("METACUBEURL");
    }

    /**
     * Writes a small status file into the logs folder with the extension jar version, the local
     * host address and the class-path root. Any failure, such as an unresolvable host name, is
     * swallowed so that the listing which follows still runs.
     */
    private static void writeVersionFile()
    {
        try
        {
            String path = XMatrix.PATH_LOGERPATH + File.separator + "logs";
            // The name ends in "txt", so the listing that runs right after this call picks the
            // file up as a viewable entry.
            TextFileHelper.WriteTextFile(path + File.separator + "maf-extend-version.txt",
                    "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n" + "++++ Version   : "
                            + DataSetServlet.MAF_EXTEND_JAR_VERSION + "\n" + "++++ SERVER IP : "
                            + Inet4Address.getLocalHost().getHostAddress() + "\n" + "++++ RUN PATH  : "
                            + new File(new DataSetServlet().getClass().getResource("/").getPath()));
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Handles one log-viewer request. It checks USER_ROLE in the session, then runs the CMD_TYPE
     * command either against the local logs folder or by relaying it to the server named in SVR.
     * Every branch closes its writer and sets it to null, so the finally block closes it only when
     * an exception interrupted that branch.
     */
    public static void RunService(HttpServletRequest request, HttpServletResponse response)
    {
        String path = XMatrix.PATH_LOGERPATH + File.separator + "logs";
        // A missing or non-numeric CMD_TYPE gets the fallback 0 and so requests the folder
        // listing; values other than 0, 1 and 2 fall through every branch and write nothing.
        int cmdType = Utility.ToInteger(request.getParameter("CMD_TYPE"), 0);
        PrintWriter writer = null;
        try
        {
            // only the admin roles 1 and 2 may use the log view
            String role = "" + request.getSession().getAttribute("USER_ROLE");
            // USER_ROLE may hold several roles joined by ';'. For example, "5;2" is granted on its
            // second entry, and the loop stops at the first match.
            String[] roleList = role.split(";");
            boolean hasAdminRole = false;
            for (int i = 0; i < roleList.length; i++)
            {
                if (Utility.StringEquals(roleList[i], "1"))
                {
                    hasAdminRole = true;
                    break;
                }
                else if (Utility.StringEquals(roleList[i], "2"))
                {
                    hasAdminRole = true;
                    break;
                }
            }
            if (!hasAdminRole)
            {
                // The denial goes out as the response body with the caller's User-Agent appended,
                // and the method returns before any command runs.
                WriteErrorToClient(response, "LogViewService.WriteLogToClient()\n" + "access denied :"
                        + request.getHeader("User-Agent"));
                return;
            }

            if (cmdType == 0)
            {
                // The version file is refreshed before the walk so that it appears in the listing
                // being built.
                writeVersionFile();
                File root = new File(path);
                // If the logs folder is missing or is not a directory, nothing is written and the
                // client receives an empty body.
                if (root.exists() && root.isDirectory())
                {
                    String xmlText = getFolderListXML(root);
                    response.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
                    response.setContentType("text/xml;  charset=" + XMatrix.WEB_REQUESTCHARSET);

                    // On https the headers allow private caching; otherwise they forbid caching.
                    // The same block repeats in each command branch and in WriteErrorToClient.
                    if (XMatrix.WEB_PROTOCOL.equals("https://"))
                    {
                        response.setHeader("Cache-control", "private");
                        response.setHeader("Pragma", "private");
                    }
                    else
                    {
                        response.setHeader("Cache-Control", "no-cache");
                        response.setHeader("Pragma", "No-cache");
                    }
                    response.setHeader("Expires", "-1;");

                    writer = response.getWriter();
                    writer.write(xmlText);
                    writer.flush();
                    writer.close();
                    writer = null;
                }

            }
            else if (cmdType == 1)
            {
                // A missing FILE_PATH becomes the text "null", and LIMIT_ROWS falls back to 0,
                // which writeTextFile treats as the whole file.
                String filePath = "" + request.getParameter("FILE_PATH");
                int limitRows = Utility.ToInteger(request.getParameter("LIMIT_ROWS"), 0);
                response.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
                response.setContentType("text/xml;  charset=" + XMatrix.WEB_REQUESTCHARSET);

                if (XMatrix.WEB_PROTOCOL.equals("https://"))
                {
                    response.setHeader("Cache-control", "private");
                    response.setHeader("Pragma", "private");
                }
                else
                {
                    response.setHeader("Cache-Control", "no-cache");
                    response.setHeader("Pragma", "No-cache");
                }
                response.setHeader("Expires", "-1;");

                // The writer is opened before choosing between local and remote so that every
                // outcome below writes to the same stream.
                writer = response.getWriter();

                String svr = Utility.ToString(request.getParameter("SVR"), "");
                // An empty SVR or "MATRIX" means this server; any other value is relayed to a
                // remote server.
                if (!Utility.IsNullOrEmpty(svr) && !svr.equals("MATRIX"))
                {
                    // Names other than "i-OLAP" and "i-META" leave url empty. The empty url then
                    // goes to readRemoteServerHttp, whose failure handling returns an empty reply.
                    String url = "";
                    String reqText;
                    if ("i-OLAP".equals(svr))
                    {
                        url = "" + getOLAPUrl();
                    }
                    else if ("i-META".equals(svr))
                    {
                        url = "" + getMetaUrl();
                    }
                    if (url.toLowerCase().startsWith("https:"))
                    {
                        // The relay body repeats CMD_TYPE=1 with the same row limit and the UTF-8
                        // encoded path. The remote answer is copied to the client unchanged, so
                        // the client cannot tell whether the reply came from this server or
                        // another.
                        reqText = readRemoteServerHttps(url, "_WORK_TYPE_=LOGVIEW&CMD_TYPE=1&FILE_PATH="
                                + URLEncoder.encode(filePath, "UTF-8") + "&LIMIT_ROWS=" + limitRows);
                    }
                    else
                    {
                        reqText = readRemoteServerHttp(url, "_WORK_TYPE_=LOGVIEW&CMD_TYPE=1&FILE_PATH="
                                + URLEncoder.encode(filePath, "UTF-8") + "&LIMIT_ROWS=" + limitRows);
                    }
                    writer.write(reqText);
                }
                else if (isInsideFolder(path, filePath))
                {
                    // The requested path is appended to the logs folder as given. For example,
                    // ".../logs" plus "/app/server.log" reads .../logs/app/server.log.
                    writeTextFile(path + filePath, limitRows, writer);
                }
                else
                {
                    // Only the last name segment of the requested path is echoed back, not the
                    // full path.
                    writer.write("File Not found " + new File(filePath).getName());
                }
                writer.flush();
                writer.close();
                writer = null;

            }
            else if (cmdType == 2)
            {
                // Deletes one log file, locally or on the server named by SVR.
                String filePath = "" + request.getParameter("FILE_PATH");

                response.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
                response.setContentType("text/xml;  charset=" + XMatrix.WEB_REQUESTCHARSET);

                if (XMatrix.WEB_PROTOCOL.equals("https://"))
                {
                    response.setHeader("Cache-control", "private");
                    response.setHeader("Pragma", "private");
                }
                else
                {
                    response.setHeader("Cache-Control", "no-cache");
                    response.setHeader("Pragma", "No-cache");
                }
                response.setHeader("Expires", "-1;");

                writer = response.getWriter();

                String svr = Utility.ToString(request.getParameter("SVR"), "");
                if (!Utility.IsNullOrEmpty(svr) && !svr.equals("MATRIX"))
                {
                    String url = "";
                    String reqText;
                    if ("i-OLAP".equals(svr))
                    {
                        url = "" + getOLAPUrl();
                    }
                    else if ("i-META".equals(svr))
                    {
                        url = "" + getMetaUrl();
                    }
                    if (url.toLowerCase().startsWith("https:"))
                    {
                        // Deletion reads no rows, so LIMIT_ROWS is always sent as 0 on this relay.
                        reqText = readRemoteServerHttps(url, "_WORK_TYPE_=LOGVIEW&CMD_TYPE=2&FILE_PATH="
                                + URLEncoder.encode(filePath, "UTF-8") + "&LIMIT_ROWS=0");
                    }
                    else
                    {
                        reqText = readRemoteServerHttp(url, "_WORK_TYPE_=LOGVIEW&CMD_TYPE=2&FILE_PATH="
                                + URLEncoder.encode(filePath, "UTF-8") + "&LIMIT_ROWS=0");
                    }
                    writer.write(reqText);
                }
                else
                {
                    // The file is removed only when it resolves inside the logs folder and exists.
                    // Every local case replies "<@OK@>", so the reply does not show whether a file
                    // was actually removed.
                    File textFile = new File(path + filePath);
                    if (isInsideFolder(path, filePath) && textFile.exists())
                        textFile.delete();
                    textFile = null;
                    writer.write("<@OK@>");
                }

                writer.flush();
                writer.close();
                writer = null;
            }

        }
        catch (IOException e)
        {
            // Only IOException is caught here; the client gets a fixed message without the
            // exception detail.
            WriteErrorToClient(response, "LogViewService error (IOException)");
        }
        finally
        {
            // Closes a writer left open when an exception escaped between getWriter and the
            // branch's own close.
            if (writer != null)
            {
                writer.close();
                writer = null;
            }
        }
    }

    /**
     * Resolves both the base folder and base+filePath to canonical form, which drops "." and ".."
     * segments and resolves symbolic links, then requires the target to start with the base plus a
     * separator. With base /srv/logs, "/app/x.log" gives /srv/logs/app/x.log and passes, while
     * "/../conf/a.txt" gives /srv/conf/a.txt and fails. An empty filePath resolves to the base
     * itself, which lacks the trailing separator and is rejected.
     */
    private static boolean isInsideFolder(String basePath, String filePath)
    {
        try
        {
            String base = new File(basePath).getCanonicalPath();
            String target = new File(basePath + filePath).getCanonicalPath();
            // The trailing separator keeps a sibling such as /srv/logs2/x from passing as a child
            // of base /srv/logs.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        }
        catch (IOException e)
        {
            // A path that cannot be resolved counts as outside the folder.
            return false;
        }
    }

    /**
     * Sends msg as the whole response body with the same charset and caching headers as the normal
     * replies. Any exception while writing is swallowed, so the caller cannot learn whether the
     * message reached the client.
     */
    private static void WriteErrorToClient(HttpServletResponse response, String msg)
    {
        PrintWriter writer = null;
        try
        {
            response.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
            response.setContentType("text/xml;  charset=" + XMatrix.WEB_REQUESTCHARSET);

            if (XMatrix.WEB_PROTOCOL.equals("https://"))
            {
                response.setHeader("Cache-control", "private");
                response.setHeader("Pragma", "private");
            }
            else
            {
                response.setHeader("Cache-Control", "no-cache");
                response.setHeader("Pragma", "No-cache");
            }
            response.setHeader("Expires", "-1;");

            writer = response.getWriter();
            writer.write(msg);
            writer.flush();
            writer.close();
            writer = null;
        }
        catch (Exception ex)
        {
        }
        finally
        {
            if (writer != null)
            {
                writer.close();
                writer = null;
            }
        }
    }

    /**
     * Builds a Document element that holds one Server element per source: "MATRIX" for the local
     * tree, then i-OLAP and i-META when their URLs qualify. Each Server element contains nested
     * File elements whose Type is Folder or File and whose Path is relative to that server's log
     * root. The DOM is serialized with indentation and UTF-8 declared, and any exception returns
     * "" instead.
     */
    private static String getFolderListXML(File root)
    {
        DocumentBuilderFactory docFactory = null;
        DocumentBuilder docBuilder = null;
        Document doc = null;

        TransformerFactory transformerFactory = null;
        Transformer transformer = null;
        DOMSource source = null;
        StringWriter sw = null;
        StreamResult result = null;

        try
        {
            docFactory = DocumentBuilderFactory.newInstance();
            // Turns on the parser feature that rejects DOCTYPE declarations. setFeature throws if
            // the parser does not recognise the feature, and that sends the whole method to its
            // empty-string result.
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            docBuilder = docFactory.newDocumentBuilder();

            doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("Document");
            doc.appendChild(rootElement);

            Element fileNode = null;
            // listFiles gives null when root cannot be listed; the resulting exception also ends
            // in "", which is why RunService checks that the folder exists first.
            File[] files = root.listFiles();

            Element serverNode = doc.createElement("Server");
            serverNode.setAttribute("Name", "Matrix Server");
            serverNode.setAttribute("Type", "Server");
            // The local server node has an empty Path because every local file Path below is
            // already relative to the logs folder.
            serverNode.setAttribute("Path", "");
            serverNode.setAttribute("Server", "MATRIX");
            rootElement.appendChild(serverNode);

            int len = files.length;
            for (int i = 0; i < len; i++)
            {
                File file = files[i];
                // Top-level paths start with the separator, e.g. "/app", and deeper levels extend
                // that in readSubDirectories.
                String path = File.separator + file.getName();
                if (file.isDirectory())
                {
                    fileNode = doc.createElement("File");
                    fileNode.setAttribute("Name", file.getName());
                    fileNode.setAttribute("Type", "Folder");
                    fileNode.setAttribute("Path", path);
                    fileNode.setAttribute("Server", "MATRIX");
                    serverNode.appendChild(fileNode);

                    readSubDirectories(file, fileNode, doc, path);
                }
                else if (file.isFile() && (file.getName().endsWith("log") || file.getName().endsWith("txt")))
                {
                    fileNode = doc.createElement("File");
                    fileNode.setAttribute("Name", file.getName());
                    fileNode.setAttribute("Type", "File");
                    fileNode.setAttribute("Path", path);
                    fileNode.setAttribute("Server", "MATRIX");
                    serverNode.appendChild(fileNode);
                }
            }
            // i-OLAP is listed only when its URL begins with "http", compared case-insensitively;
            // i-META below needs only a non-empty URL.
            String url = getOLAPUrl();
            String reqText = "";
            if (!Utility.IsNullOrEmpty(url) && url.toLowerCase().startsWith("http"))
            {

                serverNode = doc.createElement("Server");
                serverNode.setAttribute("Name", "i-OLAP");
                serverNode.setAttribute("Type", "Server");
                // For remote servers the Path attribute holds the server's base URL rather than a
                // folder path.
                serverNode.setAttribute("Path", url);
                serverNode.setAttribute("Server", "i-OLAP");
                rootElement.appendChild(serverNode);

                if (url.toLowerCase().startsWith("https:"))
                {
                    reqText = readRemoteServerHttps(url, "_WORK_TYPE_=LOGVIEW&CMD_TYPE=0");
                }
                else if (url.toLowerCase().startsWith("http:"))
                {
                    reqText = readRemoteServerHttp(url, "_WORK_TYPE_=LOGVIEW&CMD_TYPE=0");
                }
                // An empty reply from a failed call splits into a single row without column
                // markers, so the server node stays without children.
                readRemoteServerFolders(doc, serverNode, "i-OLAP", reqText);
            }

            url = getMetaUrl();
            if (!Utility.IsNullOrEmpty(url))
            {

                serverNode = doc.createElement("Server");
                serverNode.setAttribute("Name", "i-META");
                serverNode.setAttribute("Type", "Server");
                serverNode.setAttribute("Path", url);
                serverNode.setAttribute("Server", "i-META");
                rootElement.appendChild(serverNode);

                if (url.toLowerCase().startsWith("https:"))
                {
                    reqText = readRemoteServerHttps(url, "_WORK_TYPE_=LOGVIEW&CMD_TYPE=0");
                }
                else if (url.toLowerCase().startsWith("http:"))
                {
                    reqText = readRemoteServerHttp(url, "_WORK_TYPE_=LOGVIEW&CMD_TYPE=0");
                }
                readRemoteServerFolders(doc, serverNode, "i-META", reqText);
            }

            // Serializes the whole DOM into a string; the ENCODING property sets the declared
            // encoding in the XML header.
            transformerFactory = TransformerFactory.newInstance();
            transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            source = new DOMSource(doc);
            sw = new StringWriter();
            result = new StreamResult(sw);

            transformer.transform(source, result);
            return sw.getBuffer().toString();
        }
        catch (Exception ex)
        {
            return "";
        }
        finally
        {
            docFactory = null;
            docBuilder = null;
            doc = null;

            transformerFactory = null;
            transformer = null;
            source = null;
            sw = null;
            result = null;

        }
    }

    /**
     * Depth-first walk that appends a File element under parentNode for each subfolder and each
     * log or txt file, recursing into every folder with its accumulated path. For example,
     * parentPath "/app" and folder "old" give "/app/old". An unreadable folder makes listFiles
     * return null, and the exception propagates up to getFolderListXML.
     */
    private static void readSubDirectories(File root, Element parentNode, Document doc, String parentPath)
    {
        File[] files = root.listFiles();
        int len = files.length;
        for (int i = 0; i < len; i++)
        {
            File file = files[i];
            String path = parentPath + File.separator + file.getName();

            if (file.isDirectory())
            {
                Element fileNode = doc.createElement("File");
                fileNode.setAttribute("Name", file.getName());
                fileNode.setAttribute("Type", "Folder");
                fileNode.setAttribute("Path", path);
                fileNode.setAttribute("Server", "MATRIX");
                parentNode.appendChild(fileNode);

                readSubDirectories(file, fileNode, doc, path);
            }
            else if (file.isFile() && (file.getName().endsWith("log") || file.getName().endsWith("txt")))
            {
                Element fileNode = doc.createElement("File");
                fileNode.setAttribute("Name", file.getName());
                fileNode.setAttribute("Type", "File");
                fileNode.setAttribute("Path", path);
                fileNode.setAttribute("Server", "MATRIX");
                parentNode.appendChild(fileNode);
            }

        }
    }

    // text: rows split by <@r@>, columns (name, path, type) split by <@c@>
    private static void readRemoteServerFolders(Document doc, Element serverNode, String server, String text)
    {
        // Rows without the column marker, with fewer than three columns, or whose third column is
        // neither "Folder" nor "File" are skipped.
        try
        {
            String[] rows = text.split("<@r@>");
            Element fileNode = null;
            // folders holds every folder element created so far from this reply, paired with its
            // path, so that later rows can nest under it.
            Element folderNode = serverNode;
            KeyValueCollection folders = new KeyValueCollection();
            LogViewFolderNode folderItem = null;
            int len = rows.length;
            for (int i = 0; i < len; i++)
            {
                if (rows[i].indexOf("<@c@>") >= 0)
                {
                    String[] cols = rows[i].split("<@c@>");
                    if (cols.length >= 3)
                    {
                        if ("Folder".equals(cols[2]))
                        {
                            fileNode = doc.createElement("File");
                            fileNode.setAttribute("Name", cols[0]);
                            fileNode.setAttribute("Type", "Folder");
                            fileNode.setAttribute("Path", cols[1]);
                            fileNode.setAttribute("Server", server);

                            // folderNode starts at the server node and is overwritten on each
                            // match, so the parent is the last-added folder whose path is a prefix
                            // of this row's path. With folders "/a" then "/a/b", a row
                            // "/a/b/c.log" matches both and lands under "/a/b". The reply must
                            // list each folder before its contents, because a folder not yet seen
                            // cannot be chosen.
                            folderNode = serverNode;
                            int cntX = folders.Count();
                            for (int x = 0; x < cntX; x++)
                            {
                                folderItem = (LogViewFolderNode) folders.get(x);
                                if (cols[1].startsWith(folderItem.Key))
                                {
                                    folderNode = folderItem.FolderNode;
                                }
                            }
                            folderNode.appendChild(fileNode);
                            // A folder is registered only after its own lookup, so it never
                            // matches itself; file rows are not registered and can never be
                            // parents.
                            folderItem = new LogViewFolderNode(cols[1], fileNode);
                            folders.Add(folderItem);

                        }
                        else if ("File".equals(cols[2]))
                        {
                            fileNode = doc.createElement("File");
                            fileNode.setAttribute("Name", cols[0]);
                            fileNode.setAttribute("Type", "File");
                            fileNode.setAttribute("Path", cols[1]);
                            fileNode.setAttribute("Server", server);

                            // Same parent search as the folder branch, but the file is not added
                            // to folders.
                            folderNode = serverNode;
                            int cntX = folders.Count();
                            for (int x = 0; x < cntX; x++)
                            {
                                folderItem = (LogViewFolderNode) folders.get(x);
                                if (cols[1].startsWith(folderItem.Key))
                                {
                                    folderNode = folderItem.FolderNode;
                                }
                            }
                            folderNode.appendChild(fileNode);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Streams a log file's text straight into the response writer, either all of it or only its
     * last limitRows lines, decoding the file as UTF-8. readLine strips the original line endings,
     * so every line is written with "\r\n".
     */
    private static void writeTextFile(String path, int limitRows, PrintWriter writer)
    {
        File textFile = new File(path);
        if (!textFile.exists())
        {
            writer.write("File Not found " + textFile.getName());
            return;
        }
        if (textFile.isDirectory())
        {
            writer.write("text read fail!! [" + textFile.getName() + "] is Directory");
            return;
        }
        textFile = null;

        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            String s = null;
            if (limitRows > 0)
            {
                // keep only the last limitRows lines
                Queue<String> list = new LinkedList<String>();
                while ((s = br.readLine()) != null)
                {
                    list.offer(s);
                    if (list.size() > limitRows)
                        list.remove();
                }

                while (!list.isEmpty())
                {
                    writer.write(list.remove() + "\r\n");
                }
            }
            else
            {
                // A limit of 0 or less copies the whole file line by line.
                while ((s = br.readLine()) != null)
                {
                    writer.write(s + "\r\n");
                }
            }
        }
        catch (Exception e)
        {
            // The exception text goes into the same body, after any lines already written.
            writer.write("LogViewService.writeTextFile__" + e.getMessage());
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {

                }
            }
        }
    }

    /**
     * POSTs data as a form body to _url over HTTPS with 10-second connect and read timeouts and
     * returns the reply text, with each line ended by "\r\n". Every failure path writes a log
     * entry naming the URL and returns "", so callers receive an empty result rather than an
     * exception.
     */
    private static String readRemoteServerHttps(String _url, String data)
    {
        HttpsURLConnection con = null;
        BufferedReader bufferReader = null;
        OutputStream outStream = null;
        try
        {
            URL url = new URL(_url);
            // The cast throws for a plain http URL, and the generic handler below turns that into
            // ""; the callers choose this method only for "https:" URLs.
            con = (HttpsURLConnection) url.openConnection();
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setDefaultUseCaches(false);
            con.setRequestMethod("POST");

            outStream = con.getOutputStream();
            // The request body is sent and its stream closed before the status is read, because
            // getResponseCode completes the request.
            outStream.write(data.getBytes("UTF-8"));
            outStream.flush();
            outStream.close();
            outStream = null;

            try
            {
                // MalformedURLException extends IOException, so a non-200 status thrown here is
                // caught by the inner IOException handler just below, logged as an IOException and
                // turned into "".
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new java.net.MalformedURLException("HTTP Error(" + con.getResponseCode() + ")" + _url);
                // The reply is decoded as EUC-KR only when the Content-Type header mentions that
                // charset; otherwise it is decoded as UTF-8. A missing header makes getContentType
                // return null, and that exception lands in the generic handler.
                if (con.getContentType().toUpperCase().indexOf("EUC-KR") != -1)
                {
                    bufferReader = new BufferedReader(new InputStreamReader(con.getInputStream(), "EUC-KR"));
                }
                else
                {
                    bufferReader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                }

                String text;

                StringBuffer buffer = new StringBuffer();
                while ((text = bufferReader.readLine()) != null)
                {
                    buffer.append(text + "\r\n");
                }
                bufferReader.close();
                bufferReader = null;

                return buffer.toString();
            }
            catch (java.io.IOException ex)
            {
                LogManager.WriteLog("LogViewService.readRemoteServerHttp Fail IOException(" + _url + ")");
                con = null;
                outStream = null;
                bufferReader = null;
                return "";
            }
        }
        catch (java.net.MalformedURLException ex)
        {
            // The outer handlers cover failures before the response stage: a malformed URL, a
            // connect or write failure, or any other exception.
            LogManager.WriteLog("LogViewService.readRemoteServerHttp Fail MalformedURLException(" + _url + ")");
            con = null;
            outStream = null;
            bufferReader = null;
            return "";
        }
        catch (java.io.IOException ex)
        {
            LogManager.WriteLog("LogViewService.readRemoteServerHttp Fail IOException2(" + _url + ")");
            con = null;
            outStream = null;
            bufferReader = null;
            return "";
        }
        catch (Exception ex)
        {
            LogManager.WriteLog("LogViewService.readRemoteServerHttp Fail Exception(" + _url + ")");
            con = null;
            outStream = null;
            bufferReader = null;
            return "";
        }
        finally
        {
            con = null;
            outStream = null;
            bufferReader = null;
        }
    }

    /**
     * Plain-HTTP counterpart of readRemoteServerHttps with the same timeouts, form POST, charset
     * choice and empty-string failure result; its log messages use the same text.
     */
    private static String readRemoteServerHttp(String _url, String data)
    {
        HttpURLConnection con = null;
        BufferedReader bufferReader = null;
        OutputStream outStream = null;

        try
        {
            URL url = new URL(_url);

            // The body is encoded to UTF-8 before the connection opens, so an encoding failure
            // never opens a connection.
            byte[] bytes = data.getBytes("UTF-8");
            // The cast also accepts an https URL, since HttpsURLConnection extends
            // HttpURLConnection. An empty url from an unknown server name fails at new URL above
            // instead.
            con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setDefaultUseCaches(false);

            outStream = con.getOutputStream();
            outStream.write(bytes);
            outStream.flush();
            outStream.close();
            outStream = null;
            bytes = null;

            try
            {
                // As in the HTTPS version, this exception is caught by the inner IOException
                // handler below.
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new java.net.MalformedURLException("HTTP Error(" + con.getResponseCode() + ")" + _url);
                }

                if (con.getContentType().toUpperCase().indexOf("EUC-KR") != -1)
                {
                    bufferReader = new BufferedReader(new InputStreamReader(con.getInputStream(), "EUC-KR"));
                }
                else
                {
                    bufferReader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                }

                String text;

                StringBuffer buffer = new StringBuffer();

                while ((text = bufferReader.readLine()) != null)
                {
                    buffer.append(text + "\r\n");
                }
                bufferReader.close();
                bufferReader = null;
                return buffer.toString();
            }
            catch (java.io.IOException ex)
            {
                LogManager.WriteLog("LogViewService.readRemoteServerHttp Fail IOException(" + _url + ")");
                con = null;
                outStream = null;
                bufferReader = null;
                return "";
            }
        }
        catch (java.net.MalformedURLException ex)
        {
            LogManager.WriteLog("LogViewService.readRemoteServerHttp Fail MalformedURLException(" + _url + ")");
            con = null;
            outStream = null;
            bufferReader = null;
            return "";
        }
        catch (java.io.IOException ex)
        {
            LogManager.WriteLog("LogViewService.readRemoteServerHttp Fail IOException2(" + _url + ")");
            con = null;
            outStream = null;
            bufferReader = null;
            return "";
        }
        catch (Exception ex)
        {
            LogManager.WriteLog("LogViewService.readRemoteServerHttp Fail Exception(" + _url + ")");
            con = null;
            outStream = null;
            bufferReader = null;
            return "";
        }
        finally
        {
            con = null;
            outStream = null;
            bufferReader = null;
        }
    }

    /**
     * Builds the same three-source listing as getFolderListXML, but as a flat LOG_FILE_LIST table
     * whose rows form a tree through CODE and P_CODE. Each server row's P_CODE equals its own
     * CODE, and each folder or file row points at its parent's CODE. It returns null after logging
     * when anything throws, for example when the logs folder is missing and listFiles gives null.
     */
    public static ScriptDataTable getFolderListTable()
    {
        DataTable result = null;
        DataRow nRow = null;
        try
        {
            writeVersionFile();
            result = new DataTable("LOG_FILE_LIST");
            // IMG_NAME doubles as the row kind: "LOG_SEVER", "LOG_FOLDER" or "LOG_FILE". The
            // remote parent search and SaveLogFileToZip filter rows by these exact strings.
            result.AddColumn("IMG_NAME", false);
            result.AddColumn("CODE", false);
            result.AddColumn("NAME", false);
            result.AddColumn("PATH", false);
            result.AddColumn("P_CODE", false);
            result.AddColumn("SERVER", false);

            String logPathRoot = XMatrix.PATH_LOGERPATH + File.separator + "logs";
            File root = new File(logPathRoot);
            File[] files = root.listFiles();

            nRow = result.AppendRow();
            nRow.setData("IMG_NAME", "LOG_SEVER");
            nRow.setData("CODE", "MATRIX_SERVER");
            nRow.setData("NAME", "Matrix Server");
            nRow.setData("PATH", "");
            // A P_CODE equal to the row's own CODE marks a top-level server row.
            nRow.setData("P_CODE", "MATRIX_SERVER");
            nRow.setData("SERVER", "MATRIX");

            int len = files.length;
            for (int i = 0; i < len; i++)
            {
                File file = files[i];
                String path = File.separator + file.getName();
                if (file.isDirectory())
                {
                    // Folder and file codes come from getUniqueKey with "FLD" and "FLE" prefixes;
                    // a folder's code is passed down as the parent code for everything beneath it.
                    String tmp = Utility.getUniqueKey("FLD");
                    nRow = result.AppendRow();
                    nRow.setData("IMG_NAME", "LOG_FOLDER");
                    nRow.setData("CODE", tmp);
                    nRow.setData("NAME", file.getName());
                    nRow.setData("PATH", path);
                    nRow.setData("P_CODE", "MATRIX_SERVER");
                    nRow.setData("SERVER", "MATRIX");

                    readSubDirectories(file, result, path, tmp);
                }
                else if (file.isFile() && (file.getName().endsWith("log") || file.getName().endsWith("txt")))
                {
                    String tmp = Utility.getUniqueKey("FLE");
                    nRow = result.AppendRow();
                    nRow.setData("IMG_NAME", "LOG_FILE");
                    nRow.setData("CODE", tmp);
                    nRow.setData("NAME", file.getName());
                    nRow.setData("PATH", path);
                    nRow.setData("P_CODE", "MATRIX_SERVER");
                    nRow.setData("SERVER", "MATRIX");
                }
            }

            // Unlike the XML listing, the i-OLAP row is added for any non-empty URL. If the URL
            // has neither scheme, reqText stays "" and the server row gets no children.
            String url = getOLAPUrl();
            String reqText = "";
            if (!Utility.IsNullOrEmpty(url))
            {
                nRow = result.AppendRow();
                nRow.setData("IMG_NAME", "LOG_SEVER");
                nRow.setData("CODE", "i-OLAP");
                nRow.setData("NAME", "i-OLAP");
                nRow.setData("PATH", "");
                nRow.setData("P_CODE", "i-OLAP");
                nRow.setData("SERVER", "i-OLAP");

                if (url.toLowerCase().startsWith("https:"))
                {
                    reqText = readRemoteServerHttps(url, "_WORK_TYPE_=LOGVIEW&CMD_TYPE=0");
                }
                else if (url.toLowerCase().startsWith("http:"))
                {
                    reqText = readRemoteServerHttp(url, "_WORK_TYPE_=LOGVIEW&CMD_TYPE=0");
                }

                // Arguments are table, server name, reply text and then the parent code; remote
                // rows default to the server row's code.
                readRemoteServerFolders(result, "i-OLAP", reqText, "i-OLAP");
            }
            url = getMetaUrl();
            if (!Utility.IsNullOrEmpty(url))
            {
                nRow = result.AppendRow();
                nRow.setData("IMG_NAME", "LOG_SEVER");
                nRow.setData("CODE", "i-META");
                nRow.setData("NAME", "i-META");
                nRow.setData("PATH", "");
                nRow.setData("P_CODE", "i-META");
                nRow.setData("SERVER", "i-META");

                if (url.toLowerCase().startsWith("https:"))
                {
                    reqText = readRemoteServerHttps(url, "_WORK_TYPE_=LOGVIEW&CMD_TYPE=0");
                }
                else if (url.toLowerCase().startsWith("http:"))
                {
                    reqText = readRemoteServerHttp(url, "_WORK_TYPE_=LOGVIEW&CMD_TYPE=0");
                }
                readRemoteServerFolders(result, "i-META", reqText, "i-META");
            }
            // Wrapped for script callers; SaveLogFileToZip reads this wrapper row by row.
            return new ScriptDataTable(result);
        }
        catch (Exception ex)
        {
            LogManager.WriteLog("getFolderListTable", ex);
            return null;
        }
    }

    /**
     * Table counterpart of the DOM walk: each subfolder and each log or txt file becomes a row
     * whose P_CODE is pCode, and folders recurse with their own fresh code. An unreadable folder's
     * null listing throws, and getFolderListTable turns that into a null result.
     */
    private static void readSubDirectories(File root, DataTable table, String parentPath, String pCode)
    {
        File[] files = root.listFiles();
        int len = files.length;
        DataRow nRow;
        for (int i = 0; i < len; i++)
        {
            File file = files[i];
            String path = parentPath + File.separator + file.getName();

            if (file.isDirectory())
            {
                String tmp = Utility.getUniqueKey("FLD");
                nRow = table.AppendRow();
                nRow.setData("IMG_NAME", "LOG_FOLDER");
                nRow.setData("CODE", tmp);
                nRow.setData("NAME", file.getName());
                nRow.setData("PATH", path);
                nRow.setData("P_CODE", pCode);
                nRow.setData("SERVER", "MATRIX");

                readSubDirectories(file, table, path, tmp);
            }
            else if (file.isFile() && (file.getName().endsWith("log") || file.getName().endsWith("txt")))
            {
                String tmp = Utility.getUniqueKey("FLE");
                nRow = table.AppendRow();
                nRow.setData("IMG_NAME", "LOG_FILE");
                nRow.setData("CODE", tmp);
                nRow.setData("NAME", file.getName());
                nRow.setData("PATH", path);
                nRow.setData("P_CODE", pCode);
                nRow.setData("SERVER", "MATRIX");
            }
        }
    }

    /**
     * Appends one row per remote folder or file parsed from the delimited reply. Each row starts
     * under pCode and is then re-parented to the nearest earlier folder row of the same server
     * whose path prefixes its own.
     */
    private static void readRemoteServerFolders(DataTable table, String server, String text, String pCode)
    {
        try
        {
            String[] rows = text.split("<@r@>");
            DataRow nRow;
            int len = rows.length;
            for (int i = 0; i < len; i++)
            {
                if (rows[i].indexOf("<@c@>") >= 0)
                {
                    String[] cols = rows[i].split("<@c@>");
                    if (cols.length >= 3)
                    {
                        if ("Folder".equals(cols[2]))
                        {
                            String tmp = Utility.getUniqueKey("FLD");
                            nRow = table.AppendRow();
                            nRow.setData("IMG_NAME", "LOG_FOLDER");
                            nRow.setData("CODE", tmp);
                            nRow.setData("NAME", cols[0]);
                            nRow.setData("PATH", cols[1]);
                            nRow.setData("P_CODE", pCode);
                            nRow.setData("SERVER", server);

                            // parent is the nearest earlier folder of this server whose path is a prefix
                            int cntX = table.getRecordCount() - 1, x = cntX - 1;
                            DataRow row;
                            while (x >= 0)
                            {
                                row = table.getRow(x);
                                // Requiring the same SERVER and a LOG_FOLDER kind keeps local
                                // MATRIX rows, the other remote server's rows and file rows from
                                // being chosen as parents.
                                if (server.equals(row.getString("SERVER", ""))
                                        && "LOG_FOLDER".equals(row.getString("IMG_NAME", ""))
                                        && cols[1].startsWith(row.getString("PATH", "")))
                                {
                                    nRow.setData("P_CODE", row.getString("CODE", ""));
                                    break;
                                }
                                x--;
                            }
                        }
                        else if ("File".equals(cols[2]))
                        {
                            // Same parent search as the folder branch, written as a for loop.
                            String tmp = Utility.getUniqueKey("FLE");
                            nRow = table.AppendRow();
                            nRow.setData("IMG_NAME", "LOG_FILE");
                            nRow.setData("CODE", tmp);
                            nRow.setData("NAME", cols[0]);
                            nRow.setData("PATH", cols[1]);
                            nRow.setData("P_CODE", pCode);
                            nRow.setData("SERVER", server);
                            DataRow row;
                            int cntX = table.getRecordCount() - 1;
                            for (int x = cntX - 1; x >= 0; x--)
                            {
                                row = table.getRow(x);
                                if (server.equals(row.getString("SERVER", ""))
                                        && "LOG_FOLDER".equals(row.getString("IMG_NAME", ""))
                                        && cols[1].startsWith(row.getString("PATH", "")))
                                {
                                    nRow.setData("P_CODE", row.getString("CODE", ""));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // The failure is logged and parsing stops; rows already appended stay in the table.
            LogManager.WriteLog("readRemoteServerFolders", ex);
        }
    }

    /**
     * Returns a log's text for script callers. A "MATRIX" path is read from the local logs folder;
     * other server names are asked through the same CMD_TYPE=1 relay that RunService uses. A null
     * server throws on the equals check.
     */
    public static String ReadLogFile(String server, String path, String limits) throws DataException,
            UnsupportedEncodingException
    {
        // 2000 is the fallback argument given for the limits text; SaveLogFileToZip passes "0" to
        // get whole files.
        int limitRows = Utility.ConvertToInteger(limits, 2000);
        String logPathRoot = XMatrix.PATH_LOGERPATH + File.separator + "logs";
        if (server.equals("MATRIX"))
        {
            if (!isInsideFolder(logPathRoot, path))
            {
                // Uses the same text as a missing file, so a path outside the folder and an absent
                // file give the same result.
                return "File Not found ";
            }
            return getLogFileText(logPathRoot + path, limitRows);
        }

        String url = "";
        String reqText;
        // Server names other than "i-OLAP" and "i-META" leave url empty; the HTTP branch then
        // fails and returns "".
        if ("i-OLAP".equals(server))
        {
            url = "" + getOLAPUrl();
        }
        else if ("i-META".equals(server))
        {
            url = "" + getMetaUrl();
        }
        if (url.toLowerCase().startsWith("https:"))
        {
            reqText = readRemoteServerHttps(url, "_WORK_TYPE_=LOGVIEW&CMD_TYPE=1&FILE_PATH="
                    + URLEncoder.encode(path, "UTF-8") + "&LIMIT_ROWS=" + limitRows);
        }
        else
        {
            reqText = readRemoteServerHttp(url, "_WORK_TYPE_=LOGVIEW&CMD_TYPE=1&FILE_PATH="
                    + URLEncoder.encode(path, "UTF-8") + "&LIMIT_ROWS=" + limitRows);
        }
        return reqText;
    }

    /**
     * Returns a log file's text, or only its last limitRows lines when limitRows is positive,
     * decoding the file as UTF-8 and ending each line with "\r\n". Problems come back as message
     * text rather than exceptions, and the directory message includes the full path.
     */
    private static String getLogFileText(String path, int limitRows)
    {

        File textFile = new File(path);
        if (!textFile.exists())
        {
            return "File Not found ";
        }
        if (textFile.isDirectory())
        {
            return "text read fail!! [" + path + "] is Directory";
        }
        textFile = null;

        BufferedReader br = null;
        // The initial capacity only pre-sizes the buffer; the buffer grows past it as needed.
        StringBuffer sbText = new StringBuffer(10000);

        try
        {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            String s = null;
            if (limitRows > 0)
            {
                Queue<String> list = new LinkedList<String>();
                while ((s = br.readLine()) != null)
                {
                    list.offer(s);
                    if (list.size() > limitRows)
                        list.remove();
                }

                while (!list.isEmpty())
                {
                    sbText.append(list.remove() + "\r\n");
                }
            }
            else
            {
                while ((s = br.readLine()) != null)
                {
                    sbText.append(s + "\r\n");
                }
            }
            return sbText.toString();
        }
        catch (Exception e)
        {
            return "LogViewService.writeTextFile__" + e.getMessage();
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {

                }
            }
        }
    }

    /**
     * Zips every LOG_FILE row of getFolderListTable, local and remote, each read in full, into a
     * new archive under PATH_REPORTPATH/sqlloader, and returns only the archive's file name.
     * Exceptions reach the caller.
     */
    public static String SaveLogFileToZip() throws Exception
    {
        ZipEntry entry = null;
        ScriptDataTable fileList = null;
        FileOutputStream outStream = null;
        ZipOutputStream zipStream = null;
        // The archive name is "LOG" plus a unique key plus ".zip"; this bare name is also the
        // return value.
        String resultPath = Utility.getUniqueKey("LOG") + ".zip";
        ScriptDataRow drRow = null;
        try
        {
            fileList = getFolderListTable();
            // getFolderListTable signals failure with null, which is turned into an exception
            // here.
            if (fileList == null)
                throw new Exception("Log File List Read Fail");
            String zipPath = FileSystemHelper.PathCombine(XMatrix.PATH_REPORTPATH, "sqlloader");
            zipPath = FileSystemHelper.PathCombine(zipPath, resultPath);

            FileSystemHelper.CreateFolder(zipPath, true);
            outStream = new FileOutputStream(zipPath);
            zipStream = new ZipOutputStream(outStream);
            // Sets the encoding used for entry names, so folder and file names with non-ASCII
            // characters are stored as UTF-8.
            zipStream.setEncoding("UTF-8");
            int len = fileList.getRowCount();
            String server, path, logText;
            byte[] bytes;
            for (int r = 0; r < len; r++)
            {
                drRow = fileList.getRow(r);
                if ("LOG_FILE".equals(drRow.getString("IMG_NAME")))
                {
                    server = drRow.getString("SERVER");
                    path = drRow.getString("PATH");
                    // "0" disables the row limit; remote rows go through ReadLogFile's relay to
                    // their own server.
                    logText = ReadLogFile(server, path, "0");
                    // Only an empty result, such as a failed remote call, is skipped. Message
                    // texts like "File Not found " are non-empty and get stored as that entry's
                    // content.
                    if (!Utility.IsNullOrEmpty(logText))
                    {
                        // The entry name joins the server name and the row's path, so a local
                        // "/app/server.log" becomes "MATRIX/app/server.log" with the local
                        // separator.
                        entry = new ZipEntry(drRow.getString("SERVER") + path);
                        // Each putNextEntry closes the previous entry, so the single closeEntry
                        // after the loop finishes the last one.
                        zipStream.putNextEntry(entry);
                        bytes = StreamHelper.toByteArray(logText);
                        zipStream.write(bytes);
                    }
                }
            }
            zipStream.closeEntry();
            zipStream.flush();
            zipStream.close();
            zipStream = null;
            outStream.flush();
            outStream.close();
            outStream = null;

            entry = null;
            bytes = null;
            fileList = null;
            drRow = null;

            // The caller gets only the file name and must combine it with the sqlloader folder to
            // locate the archive.
            return resultPath;
        }
        catch (FileNotFoundException e)
        {
            // Each handler passes the exception to the caller unchanged.
            throw e;
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw e;
        }
    }
}
