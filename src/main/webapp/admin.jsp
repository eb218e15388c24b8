<%@ page contentType="text/plain; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" import="com.gallarel.mgt5.AdminHelper, com.gallarel.Data.DataRow, com.gallarel.Data.DataTable, com.gallarel.script.ScriptDataTable" %><%
// The administration jobs of AdminHelper for a signed-in session: job names the method, the other
// parameters are its arguments; the version, package and backup jobs take the session's user and
// the caller's address. Answer: OK (or the method's text / table as JSON), else the error text.
String user = (String) session.getAttribute("USER_CODE");
if (user == null) {
	response.sendError(403, "session is not validated");
	return;
}
String job = "" + request.getParameter("job"), ip = request.getRemoteAddr(), comment = request.getParameter("comment");
String code = request.getParameter("code"), seq = request.getParameter("seq"), file = request.getParameter("file");
ScriptDataTable table = null;
if (job.equals("MakeReportVersion") || job.equals("MakeDownLoadVersion")) {
	// the selected reports or folders (MODULE_CODE F0): REPORT_CODE, REPORT_NAME, MODULE_CODE repeated
	DataTable rows = new DataTable();
	for (String column : new String[] { "REPORT_CODE", "REPORT_NAME", "MODULE_CODE", "CHK_STS" }) rows.AddColumn(column, false);
	String[] codes = request.getParameterValues("REPORT_CODE");
	for (int i = 0; codes != null && i < codes.length; i++) {
		DataRow row = rows.AppendRow();
		row.setData("REPORT_CODE", codes[i]);
		row.setData("REPORT_NAME", request.getParameterValues("REPORT_NAME")[i]);
		row.setData("MODULE_CODE", request.getParameterValues("MODULE_CODE")[i]);
		row.setData("CHK_STS", "Y");
	}
	table = new ScriptDataTable(rows);
}
Object result;
switch (job) {
case "UpdateMatrixOptions": AdminHelper.UpdateMatrixOptions(); result = null; break;
case "ConnectionCreate": result = AdminHelper.ConnectionCreate(code); break;
case "ConnectionTest": result = "" + AdminHelper.ConnectionTest(code); break;
case "getLicenseList": result = AdminHelper.getLicenseList(); break;
case "UpdateLicense": result = AdminHelper.UpdateLicense(request.getParameter("module"), request.getParameter("key")); break;
case "getEncryptUserPassword": result = AdminHelper.getEncryptUserPassword(request.getParameter("text")); break;
case "UpdateLogMode": result = AdminHelper.UpdateLogMode(request.getParameter("mode")); break;
case "getLogSetting": result = AdminHelper.getLogSetting(); break;
case "MakeReportVersion": result = AdminHelper.MakeReportVersion(table, user, ip, comment); break;
case "ApplyReportVersion": result = AdminHelper.ApplyReportVersion(code, request.getParameter("version"), user, ip, comment, request.getParameter("backup")); break;
case "MakeDownLoadVersion": result = AdminHelper.MakeDownLoadVersion(table, user, ip, comment); break;
case "ReadUploadVersionFile": result = AdminHelper.ReadUploadVersionFile(file, user, ip, comment); break;
case "ApplyUploadVersionFile": result = AdminHelper.ApplyUploadVersionFile(seq, request.getParameter("auth"), user, ip, comment); break;
case "BackupFullSystem": result = AdminHelper.BackupFullSystem(user, ip, comment); break;
case "UploadFullBackupFile": result = AdminHelper.UploadFullBackupFile(file, user, ip, comment); break;
case "ResotreFullBackup": result = AdminHelper.ResotreFullBackup(seq, request.getParameter("auth"), user, ip, comment); break;
case "BackupImages": result = AdminHelper.BackupImages(user, ip, comment); break;
case "UploadBackupImageFile": result = AdminHelper.UploadBackupImageFile(file, user, ip, comment); break;
case "ResotreImageBackup": result = AdminHelper.ResotreImageBackup(seq, user, ip, comment); break;
case "BackupRepositoryTables": result = AdminHelper.BackupRepositoryTables(file, user, ip, comment, request.getParameter("tables")); break;
case "UploadRepositoryTables": result = AdminHelper.UploadRepositoryTables(file, user, ip, comment); break;
case "RestoreRepositoryTables": result = AdminHelper.RestoreRepositoryTables(seq, user, ip, comment); break;
default:
	response.sendError(400, "unknown job " + job);
	return;
}
if (result instanceof ScriptDataTable) {
	java.io.PrintWriter writer = new java.io.PrintWriter(out);
	writer.print("{");
	((ScriptDataTable) result).getTable().WriteStreamJson(writer);
	writer.print("}");
	writer.flush();
} else {
	out.print(result == null ? "OK" : result);
}
%>
