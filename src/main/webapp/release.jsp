<%@ page contentType="text/xml; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.gallarel.release.ReleaseServer" %><%
	// Release files of RELEASE_PATH below the report folder: CMD 100-500 with P01, P02 (ReleaseServer
	// checks the session and writes the answer).
	ReleaseServer.RunService(request, response);
%>
