<%@ page contentType="application/json; charset=UTF-8" trimDirectiveWhitespaces="true" import="java.sql.Connection, com.gallarel.common.jco.Generator, com.gallarel.shell.ShellService, com.gallarel.shell.ShellUtil" %><%
	// The shell file browser for the signed-in user: cmd names the ShellService method, which reads its
	// own request parameters and closes the connection; the tree and check methods' JSON is printed.
	String user = (String) session.getAttribute("USER_CODE"), lang = "" + session.getAttribute("LANG_IDX"), cmd = "" + request.getParameter("cmd");
	if (user == null) { response.sendError(403, "session is not validated"); return; }
	Connection conn = new Generator().getConnectionDefault();
	String dept = new ShellUtil().getDeptInfo(conn, user);
	ShellService shell = new ShellService(out, conn, request, user);
	switch (cmd) {
	case "getFolderTree": out.print(shell.getFolderTree(dept, lang)); break;
	case "getFileTree": out.print(shell.getFileTree(dept, lang)); break;
	case "checkDuplicationFile": out.print(shell.checkDuplicationFile(dept)); break;
	case "updateFile": shell.updateFile(dept, lang); break;
	case "updateFolder": shell.updateFolder(dept, lang); break;
	case "deleteFile": shell.deleteFile(dept); break;
	case "deleteFolder": shell.deleteFolder(dept); break;
	case "newFolder": shell.newFolder(lang); break;
	default: conn.close(); response.sendError(400, "unknown cmd " + cmd);
	}
%>
