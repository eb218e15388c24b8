<%@ page contentType="application/json; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.gallarel.services.bizCanvas" %><%
	// Meta report search for the signed-in user: ";"-separated keyword, page (from 1) of pageCount rows.
	String user = (String) session.getAttribute("USER_CODE");
	if (user == null) { response.sendError(403, "session is not validated"); return; }
	new bizCanvas().WriteMetaSearch(user, (String) session.getAttribute("DeptCode"), request.getParameter("keyword"), Integer.parseInt(request.getParameter("page")), Integer.parseInt(request.getParameter("pageCount")), out);
%>
