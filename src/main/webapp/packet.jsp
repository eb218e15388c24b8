<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.gallarel.Data.*, com.gallarel.script.IDisposable" %><%
	// A packet (PACKET, ENC, OUT as at DataSetServlet) run on the page with the servlet's checks in its order:
	// the session's user, the parse error, the packet's user, #CLASS_NAME# (a BizBase); it runs on a DataSet of
	// the page's own, which writes the answer or the error. The packet's connections are released at the end.
	DataSet dataSet = new DataSet(request, response, out);
	dataSet.ClearContext(out, pageContext);
	Packet packet = null;
	BizBase biz = null;
	try {
		if (Utility.IsNullOrEmpty(session.getAttribute("userID"))) { dataSet.WriteError("session is not validated  !! (#01)"); return; }
		packet = new Packet(request, response, out);
		if ((packet.ErrorMessage + "").length() > 0) { dataSet.WriteError("Parameter parsing error " + packet.ErrorMessage); return; }
		if (!packet.IsCompleted) return;
		if (!packet.setSessionAuthUserCode("" + session.getAttribute("userID"))) { dataSet.WriteError("session is not validated !! (#02)"); return; }
		String className = packet.getParam("#CLASS_NAME#");
		if (Utility.IsNullOrEmpty(className)) { dataSet.WriteError("Parameter [#CLASS_NAME#] is null"); return; }
		Class<?> bizClass = Class.forName(className, false, BizBase.class.getClassLoader());
		if (!BizBase.class.isAssignableFrom(bizClass)) { dataSet.WriteError(className + " Is not validate"); return; }
		biz = (BizBase) bizClass.getConstructor().newInstance();
		biz.Run(dataSet, packet);
		if (biz.HasError()) dataSet.WriteError(biz.getErrorMessage()); else if (!dataSet.getResponseWriteEnd()) dataSet.WriteStream();
	} catch (Exception e) {
		dataSet.WriteError(e);
	} finally {
		if (packet != null) CancelManager.RemoveCancelObject(packet.getCancelKey());
		if (biz instanceof IDisposable) ((IDisposable) biz).Dispose();
		if (packet != null) packet.Dispose();
		dataSet.Dispose();
	}
%>
