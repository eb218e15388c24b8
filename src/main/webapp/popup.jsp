<%@ page contentType="application/json; charset=UTF-8" trimDirectiveWhitespaces="true" import="java.io.PrintWriter, java.sql.Connection, java.sql.ResultSet, com.gallarel.Data.Utility, com.gallarel.common.jco.Generator, com.gallarel.services.CommonPopup, com.gallarel.services.MatrixUtil, com.gallarel.shell.ShellUtil" %><%
	// Common popup SQL (MTX_SQL of @SYS_COMMON_POPUP@, id code) for the signed-in user: cmd=model writes
	// its MTX_SQL and MTX_SQL_COLUMN rows, cmd=table its rows bound with params "A=1@B=2" and kw (at most
	// limitRows), cmd=tableTS the same through WriteJsonTableTS as a MatrixDataTable of ShellUtil.
	String user = (String) session.getAttribute("USER_CODE"), cmd = "" + request.getParameter("cmd");
	if (user == null) { response.sendError(403, "session is not validated"); return; }
	CommonPopup popup = new CommonPopup();
	if (cmd.equals("model")) {
		PrintWriter writer = new PrintWriter(out);
		popup.getPopUpModel(request.getParameter("code")).WriteStreamJson(writer);
		writer.flush();
	} else if (cmd.equals("table")) {
		popup.WriteJsonTable(new MatrixUtil(), out, request.getParameter("code"), request.getParameter("kw"), user, request.getParameter("params"), Utility.ToInteger(request.getParameter("limitRows"), 0));
	} else if (cmd.equals("tableTS")) {
		Generator gen = new Generator();
		Connection conn = gen.getConnectionDefault();
		try {
			ResultSet rs = popup.WriteJsonTableTS(gen, conn, null, null, request, out, user);
			try {
				new ShellUtil().WriteDataTable(rs, out);
			} finally {
				rs.getStatement().getConnection().close();
			}
		} finally {
			conn.close();
		}
	}
%>
