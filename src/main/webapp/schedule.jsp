<%@ page contentType="application/json; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.gallarel.script.BizSchedule" %><%
	// Start of the scheduler jobs: cmd=cancel stops the run of scheduleCode, otherwise the server
	// scripts of reportCode run (BizSchedule.RunScript writes the answer).
	if ("cancel".equals(request.getParameter("cmd"))) {
		BizSchedule.Cancel(request, response);
	} else {
		BizSchedule.RunScript(request, response);
	}
%>
