<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" import="java.io.PrintWriter, com.gallarel.services.LogViewService" %><%
	// Log files for the signed-in user: cmd=list writes the LOG_FILE_LIST table as JSON, cmd=read the
	// text of path on server (the last limits lines, 2000 by default), cmd=zip the name of the zip of all
	// logs under sqlloader/ of the report folder.
	if (session.getAttribute("USER_CODE") == null) { response.sendError(403, "session is not validated"); return; }
	String cmd = "" + request.getParameter("cmd");
	if (cmd.equals("list")) {
		PrintWriter writer = new PrintWriter(out);
		writer.print("{");
		LogViewService.getFolderListTable().getTable().WriteStreamJson(writer);
		writer.print("}");
		writer.flush();
	} else if (cmd.equals("read")) {
		out.print(LogViewService.ReadLogFile(request.getParameter("server"), request.getParameter("path"), request.getParameter("limits")));
	} else if (cmd.equals("zip")) {
		out.print(LogViewService.SaveLogFileToZip());
	}
%>
