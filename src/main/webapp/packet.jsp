<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.gallarel.Data.BizBase, com.gallarel.Data.Packet" %><%
	// A packet (PACKET, ENC, OUT as at DataSetServlet) run on the page: Packet and its DataSet are built
	// on the page's writer, the context cleared, the packet's user checked against the session and its
	// #CLASS_NAME# (a BizBase) run; the DataSet writes the answer or the error.
	Packet packet = new Packet(request, response, out);
	packet.ClearContext(out, pageContext);
	try {
		if (!packet.setSessionAuthUserCode("" + session.getAttribute("userID"))) throw new Exception("session is not validated");
		BizBase biz = Class.forName(packet.getParam("#CLASS_NAME#"), false, BizBase.class.getClassLoader()).asSubclass(BizBase.class).getConstructor().newInstance();
		biz.Run(packet.DataSet, packet);
		if (biz.HasError()) packet.DataSet.WriteError(biz.getErrorMessage()); else packet.DataSet.WriteStream();
	} catch (Exception e) {
		packet.DataSet.WriteError(e);
	}
%>
