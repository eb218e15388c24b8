<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.gallarel.Excel.Convertor.HTMLTableConverter" %><%
	// An exported HTML file (path below the report folder) served to the signed-in user, then deleted
	// (del other than y keeps it).
	if (session.getAttribute("USER_CODE") == null) { response.sendError(403, "session is not validated"); return; }
	HTMLTableConverter.WriteHTMLToPage(request, response);
%>
