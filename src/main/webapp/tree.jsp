<%@ page contentType="application/json; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.gallarel.collection.KeyValueItem, com.gallarel.services.CommonPopup, com.gallarel.services.MultTreeService" %><%
	// Tree JSON of a common popup SQL (code, kw, params as popup.jsp) for the signed-in user; param names
	// its columns: PARENT@c@col@r@CHILD@c@col@r@CAPTION@c@col@r@VALUE@c@col[@r@IMAGE@c@col][@r@TOOLTIP@c@col].
	String user = (String) session.getAttribute("USER_CODE");
	if (user == null) { response.sendError(403, "session is not validated"); return; }
	KeyValueItem source = new CommonPopup().getCommonSQL(request, user);
	if (source == null) { response.sendError(404, "no SQL " + request.getParameter("code")); return; }
	MultTreeService tree = new MultTreeService();
	tree.Calculate(request.getParameter("param"), source.Key, source.Value, user);
	tree.SerializeJs(out);
%>
