<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.gallarel.services.IGridService" %><%
	// IGrid design folder of a saved report for the signed-in user: copied from oldReportCode to
	// newReportCode, or (no or the same oldReportCode) cleaned of the files newReportPath doesn't name.
	if (session.getAttribute("USER_CODE") == null) { response.sendError(403, "session is not validated"); return; }
	IGridService.SaveAudReport(request.getParameter("oldReportCode"), request.getParameter("newReportCode"), request.getParameter("newReportPath"));
%>
