/*
 * Serves a stored report file to a user who holds read authority, writing it as one text response
 * split by <@...@> markers. RunService checks the request code and session, unions the group, user
 * and department grants to find a read bit, then looks up the report path and streams the header,
 * body and body-end markers. When a language index is in the session, getUseLanguageList gathers
 * dictionary codes from the XML through the DOM, findLanguageCodeInScript and
 * findLanguageCodeInXML, and matching dictionary rows are appended. One connection, statement and
 * result slot are reused across the three queries, and any failure is written as a RESULT_NG
 * block.
 */
package com.gallarel.services;

import com.gallarel.Data.DataBaseConnection;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.TextFileHelper;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.common.Crypt;
import com.gallarel.common.XMatrix;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Canvas5ReportService {

    /**
     * Writes its whole result to the response writer and never throws. On success the output is
     * the report name, the body (possibly encrypted) and optional dictionary rows; on failure it
     * is only an error block, possibly after a partial header.
     */
    public static void RunService(HttpServletRequest request, HttpServletResponse response) {

        // Declared outside the try so the finally block can close whatever is still open on every
        // path.
        DataBaseConnection conn = null;
        PreparedStatement stmt = null;
        ResultSet result = null;
        PrintWriter writer = null;

        try {
            // 응답 기본 셋팅.
            response.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
            response.setContentType("text/xml;  charset=" + XMatrix.WEB_REQUESTCHARSET);

            // The Cache-control header value depends on whether the configured protocol is https;
            // in both cases Expires is set below.
            if (XMatrix.WEB_PROTOCOL.equals("https://")) {
                // HTTPS에서는 Cache-control: private(Private Information) 설정.
                response.setHeader("Cache-control", "private");
                response.setHeader("Pragma", "private");
            } else {
                response.setHeader("Cache-Control", "no-cache");
                response.setHeader("Pragma", "No-cache");
            }
            response.setHeader("Expires", "-1;");

            // The writer is taken before any checks so that the catch blocks can write the error
            // markers.
            writer = response.getWriter();

            String reportCode = request.getParameter("code");
            // Objects.toString with a null default turns a missing attribute into null, so the
            // empty check below treats a missing session value as invalid.
            String userCode = Objects.toString(request.getSession().getAttribute("USER_CODE"), null);
            String deptCode = Objects.toString(request.getSession().getAttribute("DeptCode"), null);
            // -1 is the fallback passed to ToInteger; only values above 0 later trigger the
            // dictionary lookup.
            int langIdx = Utility.ToInteger(request.getSession().getAttribute("LANG_IDX"), -1);

            if (Utility.IsNullOrEmpty(reportCode)) {
                throw new Exception("The parameter is invalid.[ReportService::ReportCode]"); //파라미터가 유효하지 않습니다.
            }

            if (Utility.IsNullOrEmpty(userCode)) { // 세션체크
                throw new Exception("session is not validated.[ReportService::UserCode]"); // 세션이 유효하지 않습니다.
            }

            // When the session has no department, MatrixUtil supplies it from the user code. The
            // value is then placed directly inside the IN list of the department branch.
            if (Utility.IsNullOrEmpty(deptCode)) {
                MatrixUtil util = new MatrixUtil();
                deptCode = util.SetDeptInfo(userCode);
            }

            conn = DataBaseConnection.getDefaultConnection();

            // One buffer builds all three queries and is cleared with delete between them.
            StringBuffer sbText = new StringBuffer();

            // 보고서 읽기 권한 체크.
            // Authority flag가 1이면 읽기권한을 가짐.
            sbText.append(" \t\t\tSELECT AUTHORITY_NO AUTHORITY_NO ");
            sbText.append(" \t\t\tFROM (     ");
            sbText.append(" \t\t\t\t \tSELECT * FROM MTX_AUTHORITY     ");
            sbText.append(" \t\t\t\t\tWHERE SUBJECT_CODE ='G0' AND AUTH_SUBJECT_CODE      ");
            sbText.append(" \t\t\t\t\tIN (     ");
            sbText.append(" \t\t\t\t\t\tSELECT A.GROUP_CODE  FROM MTX_GROUP A     ");
            sbText.append(" \t\t\t\t\t\tINNER JOIN MTX_GROUP_LINK B      ");
            sbText.append(" \t\t\t\t\t\tON A.GROUP_CODE = B.GROUP_CODE     ");
            sbText.append(" \t\t\t\t\t\tAND B.USER_CODE = ? "); // USER_CODE
            sbText.append(" \t\t\t\t\t)  AND AUTH_OBJECT_CODE = ?   "); // REPORT_CODE

            sbText.append(" \t\t\t\t\tUNION ALL     ");

            sbText.append(" \t\t\t\t\tSELECT * FROM MTX_AUTHORITY     ");
            sbText.append(" \t\t\t\t\tWHERE SUBJECT_CODE ='U0' AND AUTH_SUBJECT_CODE  =  ? "); // USER_CODE
            sbText.append(" \t\t\t\t\t  AND AUTH_OBJECT_CODE = ? "); // REPORT_CODE

            sbText.append(" \t\t\t\t\tUNION ALL   ");

            sbText.append(" \t\t\t\t\tSELECT * FROM MTX_AUTHORITY     ");
            // deptCode is text inside the SQL rather than a bound parameter, so it must already be
            // a comma-separated list of quoted codes. This is why the query has only five
            // placeholders.
            sbText.append(" \t\t\t\t\tWHERE SUBJECT_CODE = 'O0' AND AUTH_SUBJECT_CODE IN  ( " + deptCode + " )");
            sbText.append(" \t\t\t\t\t  AND AUTH_OBJECT_CODE = ?  "); // REPORT_CODE

            sbText.append(" \t\t\t) AUTH  ");

            stmt = conn.prepareStatement(sbText.toString());

            // The order of the bindings follows the placeholders: user and report for the group
            // branch, user and report for the user branch, then report for the department branch.
            stmt.setString(1, userCode);
            stmt.setString(2, reportCode);
            stmt.setString(3, userCode);
            stmt.setString(4, reportCode);
            stmt.setString(5, reportCode);

            LogManager.Debug("ReportService.GetReportAuthority:REPORT_CODE=" + reportCode + ", USER=" + userCode + ", DEPT=" + deptCode, sbText.toString());

            result = stmt.executeQuery();

            int authorityNo = 0;
            boolean hasAuthority = false;

            // Any row with bit 0 set grants read access. For example, AUTHORITY_NO 5 (binary 101)
            // passes and 4 (binary 100) does not. The loop stops at the first match.
            while (result.next()) {
                authorityNo = result.getInt("AUTHORITY_NO");
                if (((authorityNo & 0x0001) == 0x0001)) {// Authority flag가 1이면 읽기권한을 가짐.
                    hasAuthority = true;
                    break;
                }
            }

            // Closed here because the same variables are reassigned to the next query; the finally
            // block only sees the last ones.
            result.close();
            stmt.close();

            if (!hasAuthority) {
                throw new Exception("You have no authority to read this file."); // 파일을 읽기할 권한이없습니다.
            }

            sbText.delete(0, sbText.length());
            sbText.append(" SELECT  REPORT_PATH, REPORT_NAME  ");
            sbText.append("   FROM  MTX_REPORT  ");
            sbText.append(" WHERE   REPORT_CODE = ? ");

            stmt = conn.prepareStatement(sbText.toString());
            stmt.setString(1, reportCode);

            result = stmt.executeQuery();

            String reportPath = null;
            String reportName = null;
            // With several rows for one code the last one wins; with no row, reportPath stays null
            // and the next check throws.
            while (result.next()) {
                reportPath = result.getString("REPORT_PATH");
                reportName = result.getString("REPORT_NAME");
            }
            result.close();
            stmt.close();

            if (reportPath == null) {
                throw new Exception("The report does not exist.[]"); // 보고서가 존재하지 않습니다.
            }

            String reportFullPath = XMatrix.PATH_REPORTPATH + File.separator + reportPath;

            if (!new File(reportFullPath).exists() && !new File(reportFullPath).isFile()) {
                throw new Exception("File not found [reportCode]");
            }

            // The header goes out before the file is read, so a read failure leaves the report
            // name followed by the error block.
            writer.write("<@REPORT_HEAD_START@>" + reportName + "<@REPORT_BODY_START@>");
            String xmlContent = TextFileHelper.ReadAllText(reportFullPath, false);

            // The plain content is kept in xmlContent, so the language scan below works on
            // unencrypted XML even when the body is encrypted.
            if (Utility.StringEquals(XMatrix.getRepOption("ENCRYPT_CANVAS_REPORT"), "y", true)) {
                Crypt crypt = new Crypt();
                writer.write(crypt.getEncrypt(xmlContent));
                crypt = null;
            } else {
                writer.write(xmlContent);
            }
            writer.write("<@REPORT_BODY_END@>");

            // Dictionary rows are only sent for a positive language index, and only if at least
            // one code was found.
            if (langIdx > 0) {
                KeyValueCollection langList = getUseLanguageList(xmlContent);

                if (langList.Count() > 0) {
                    writer.write("<@USAGE_LNAGUAGE_CODES@>");

                    sbText.delete(0, sbText.length());
                    sbText.append(" SELECT ");
                    sbText.append("       DICTIONARY_OBJECT_CODE AS CODE ");
                    // The index chooses the column suffix; for example, langIdx 2 reads COMMENTS2
                    // and TOOLTIP2.
                    sbText.append("       ,  COMMENTS" + langIdx + " AS NAME ");
                    sbText.append("       ,  TOOLTIP" + langIdx + " AS TOOLTIP ");
                    sbText.append(" FROM MTX_META_DICTIONARY ");
                    sbText.append(" WHERE  DICTIONARY_OBJECT_CODE IN ( ");

                    int len = langList.Count();
                    for (int i = 0; i < len; i++) {
                        // Each code is quoted with its single quotes doubled. The trailing comma
                        // is closed by the literal '' appended next, so codes A and B give IN
                        // ('A','B', '').
                        sbText.append("'" + langList.get(i).Key.replaceAll("'", "''") + "',");
                    }

                    sbText.append(" '' ) ");

                    LogManager.Debug("ReportService.getLanguages[" + reportCode + "]", sbText.toString());

                    stmt = conn.prepareStatement(sbText.toString());
                    result = stmt.executeQuery();

                    while (result.next()) {

                        String CODE = result.getString("CODE");
                        String NAME = result.getString("NAME");
                        String TOOLTIP = result.getString("TOOLTIP");
                        // A null tooltip is sent as empty so the row keeps its three fields.
                        TOOLTIP = TOOLTIP == null ? "" : TOOLTIP;

                        // Rows with an empty or null name are dropped; the others are written as
                        // CODE<@c@>NAME<@c@>TOOLTIP<@r@>.
                        if (NAME != null && !"".equals(NAME)) {
                            writer.write(CODE + "<@c@>" + NAME + "<@c@>" + TOOLTIP + "<@r@>");
                        }
                    }
                }
            }

            // Nulled after closing so the finally block does not close the connection a second
            // time.
            conn.Close();
            conn = null;

        } catch (SQLException e) {
            LogManager.WriteLog("Canvas5ReportService.ReportService()", e);
            writer.write("<@RESULT_NG_START@>");
            if (XMatrix.DEBUG == 3) {
                writer.write(e.getMessage());
            } else {
                writer.write("An error occurred while processing in server.");
            }
            writer.write("<@RESULT_NG_END@>");
            // The return still runs the finally block, which flushes and closes the writer.
            return;
        } catch (Exception e) {
            LogManager.WriteLog("Canvas5ReportService.ReportService()", e);
            writer.write("<@RESULT_NG_START@>");
            if (XMatrix.DEBUG == 3) {
                writer.write(e.getMessage());
            } else {
                writer.write("An error occurred while processing in server.");
            }
            writer.write("<@RESULT_NG_END@>");
            return;
        } finally {
            // Each close has its own try so that a failure in one does not skip the remaining
            // ones.
            try {
                if (result != null) {
                    result.close();
                }
            } catch (Exception e) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
            try {
                if (conn != null) {
                    conn.Close();
                }
            } catch (Exception e) {
            }

            writer.flush();
            writer.close();
            writer = null;
        }
    }

    /**
     * Builds the code collection in three passes: children of UsageLanguageList elements,
     * .getLanguage calls in JScript text, and a raw text scan of the whole XML. An exception is
     * logged and whatever was collected up to then is returned.
     */
    private static KeyValueCollection getUseLanguageList(String xml) {
        KeyValueCollection result = new KeyValueCollection();
        try {
            DocumentBuilder docBuilder = null;
            DocumentBuilderFactory docFactory = null;
            Document xDoc = null;

            NodeList nodes = null;
            NodeList subNodes = null;
            Node node = null;

            ByteArrayInputStream stream = null;

            docFactory = DocumentBuilderFactory.newInstance();
            // With this feature, a document containing a DOCTYPE makes parse throw, so the method
            // returns the empty collection.
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            docBuilder = docFactory.newDocumentBuilder();

            // The string is encoded as UTF-8 bytes before parsing, so the parser reads it as
            // UTF-8.
            stream = new ByteArrayInputStream(xml.getBytes("utf-8"));
            xDoc = docBuilder.parse(stream);
            xDoc.getDocumentElement().normalize();

            nodes = xDoc.getChildNodes();

            // The first child of the document is taken as the root, and only its direct children
            // are examined.
            node = nodes.item(0);
            nodes = node.getChildNodes();

            int iLen = nodes.getLength();
            String nodeName;
            String code;

            for (int i = 0; i < iLen; i++) {

                node = nodes.item(i);
                nodeName = node.getNodeName();
                // The text content of each child is added as one code.
                if ("UsageLanguageList".equals(nodeName)) {

                    if (node.hasChildNodes()) {
                        subNodes = node.getChildNodes();

                        int jLen = subNodes.getLength();
                        for (int j = 0; j < jLen; j++) {
                            node = subNodes.item(j);
                            code = node.getTextContent();
                            result.Add(code);
                        }
                    }

                } else if ("JScript".equals(nodeName)) {
                    // Script text is searched for language calls by findLanguageCodeInScript
                    // rather than by XML structure.
                    findLanguageCodeInScript(result, node.getTextContent());
                }

            }

            xDoc = null;

            // close the stream
            stream.close();
            stream = null;

            docBuilder = null;

            // 직접 입력 텍스트 검사
            findLanguageCodeInXML(result, xml);

        } catch (Exception error) {
            LogManager.WriteLog("Canvas5ReportService.getUseLanguageList", error);
        }

        return result;
    }

    /**
     * For each ".getLanguage" in the text, the method skips to a "(" and takes the text between
     * the next two quote characters. For example, x.getLanguage("LBL01") adds LBL01.
     */
    private static void findLanguageCodeInScript(KeyValueCollection list, String text) {
        try {
            int idx = 0;
            String code;

            if (Utility.IsNullOrEmpty(text, true)) {
                return;
            }

            while (true) {
                int st = text.indexOf(".getLanguage", idx);
                if (st < 0) {
                    break;
                }

                // 12 is the length of ".getLanguage", so the scan of nextText starts right after
                // the name.
                idx = st + 12;

                String nextText = text.substring(idx);
                boolean findBrace = false;

                int nameStIdx = -1;
                int nameEdIdx = -1;

                int len = nextText.length();
                for (int i = 0; i < len; i++) {
                    // Characters before the first "(" are ignored, and any later "(" only keeps
                    // findBrace set.
                    if ("(".equals(nextText.substring(i, i + 1))) {
                        findBrace = true;
                    } else {
                        if (findBrace) {

                            if (nameStIdx == -1) {
                                if ("\"".equals(nextText.substring(i, i + 1))
                                        || "'".equals(nextText.substring(i, i + 1))) {
                                    nameStIdx = i + 1;
                                }
                            } else {
                                if ("\"".equals(nextText.substring(i, i + 1))
                                        || "'".equals(nextText.substring(i, i + 1))) {
                                    // The closing quote may be either kind, whichever comes first
                                    // after the opening one.
                                    nameEdIdx = i;

                                    code = nextText.substring(nameStIdx, nameEdIdx);
                                    list.Add(code);
                                    // nameEdIdx is relative to nextText, which starts at idx, so
                                    // the next search resumes at the closing quote's absolute
                                    // position.
                                    idx += nameEdIdx;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LogManager.WriteLog("Canvas5ReportService.findLanguageCodeInScript", ex);
        }

    }

    /**
     * XML 문서에 읽어들인 LanguageCode 텍스트를 분류하여 저장함.
     *
     * @param list	: 랭귀지 코드를 저장한 컬렉션 개체
     * @param text	: XML Document
     */
    public static void findLanguageCodeInXML(KeyValueCollection list, String text) {
        try {
            int idx = 0;
            String code;
            int ed;

            if (Utility.IsNullOrEmpty(text, true)) {
                return;
            }

            while (true) {
                // The match covers the end of any tag whose name ends in LanguageCode. For
                // example, in <LanguageCode>LBL01</LanguageCode> st points at "LanguageCode>".
                int st = text.indexOf("LanguageCode>", idx);
                if (st < 0) {
                    break;
                }

                // 13 is the length of "LanguageCode>", so idx lands on the first content
                // character.
                idx = st + 13;

                ed = text.indexOf("<", idx);
                // Empty content (ed equal to idx) or a missing "<" (ed -1) adds nothing. idx has
                // already moved past the match, so the loop still advances.
                if (ed > idx) {
                    code = text.substring(idx, ed);
                    list.Add(code);
                    idx = ed;
                }
            }
        } catch (Exception ex) {
            LogManager.WriteLog("Canvas5ReportService.findLanguageCodeInXML", ex);
        }

    }

}
