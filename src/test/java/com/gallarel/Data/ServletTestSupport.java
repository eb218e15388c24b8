package com.gallarel.Data;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import java.util.List;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Serves src/main/webapp (its web.xml and JSP pages) in an embedded Jetty for the tests, and posts forms to it
 * with a session cookie of its own.
 */
public class ServletTestSupport {

	/**
	 * One server for every test in the JVM, started on the first getBase call.
	 */
	private static Server mServer;
	private static URI mBase;

	/**
	 * Each test instance has its own cookie store, so a sign-in holds only for the test that made
	 * it.
	 */
	protected final HttpClient mClient = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	/**
	 * Synchronized so that first calls from several threads, such as the cancel test's async post,
	 * start only one server.
	 */
	protected static synchronized URI getBase() throws Exception {
		if (mServer == null) {
			// Port 0 lets the system choose a free port; getURI then reports it.
			mServer = new Server(new InetSocketAddress("localhost", 0));
			WebAppContext context = new WebAppContext("src/main/webapp", "/");
			// Classes come from the test classpath first rather than from the webapp.
			context.setParentLoaderPriority(true);
			// JSP pages are compiled by Jasper, started as the container does
			context.setAttribute("org.eclipse.jetty.containerInitializers",
					List.of(new ContainerInitializer(new JettyJasperInitializer(), null)));
			context.addBean(new ServletContainerInitializersStarter(context), true);
			mServer.setHandler(context);
			mServer.start();
			mBase = mServer.getURI();
		}
		return mBase;
	}

	protected HttpResponse<String> send(String path, String... params) throws Exception {
		return sendAs(null, path, params);
	}

	/** Sends with the given User-Agent header, or the client's own when it is null. */
	protected HttpResponse<String> sendAs(String userAgent, String path, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		// Params are key, value pairs; a trailing odd key is dropped. Only values are URL-encoded,
		// so keys must already be form-safe.
		for (int i = 0; i + 1 < params.length; i += 2) {
			form.append(form.length() > 0 ? "&" : "").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		HttpRequest.Builder request = HttpRequest.newBuilder(getBase().resolve(path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString()));
		if (userAgent != null) {
			request.header("User-Agent", userAgent);
		}
		return mClient.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	protected String post(String... params) throws Exception {
		// Only the body is returned; the status is ignored.
		return send("DataSetServlet", params).body();
	}

	protected void signIn(String userCode) throws Exception {
		// The answer is ignored; a failed sign-in shows only in later refusals.
		send("SignIn", "USER_CODE", userCode);
	}

	/** An XML packet of user admin running className with the given parameters and tables. */
	protected static String packet(String className, String params, String tables) {
		return "<Packet><AuthInfo UserCode=\"admin\"/><ExecuteInfo ReportCode=\"RPT0001\"/><ParamSet>"
				+ "<Parameter><Key>#CLASS_NAME#</Key><Value>" + className + "</Value></Parameter>" + params
				+ "</ParamSet><DataSet><DataTables>" + tables + "</DataTables></DataSet></Packet>";
	}

	protected static String param(String key, String value) {
		return "<Parameter><Key>" + key + "</Key><Value>" + value + "</Value></Parameter>";
	}
}
