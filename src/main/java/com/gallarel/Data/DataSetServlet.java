/*
 * Serves GET and POST through one POST handler. It picks a service from the _WORK_TYPE_ parameter
 * and commits the log after the branch returns. Any other work type goes to processDataSet. That
 * method builds a DataSet and a Packet from the same request, checks the session, and handles
 * cancel or incomplete packets. It then creates the BizBase subclass named by #CLASS_NAME#, runs
 * it, and writes either its error or the DataSet stream. Its finally block removes the cancel
 * registration and disposes the business object, the Packet and the DataSet, whatever the outcome.
 */
package com.gallarel.Data;

import com.gallarel.canvas.report.BoxStyleService;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.common.XMatrix;
import com.gallarel.script.IDisposable;
import com.gallarel.services.Canvas5ReportService;
import com.gallarel.services.Canvas6WorkPlanService;
import com.gallarel.services.FileDialogService;
import com.gallarel.services.LogViewService;
import com.gallarel.services.MetaService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class DataSetServlet extends HttpServlet {
	private static final long serialVersionUID = -6763322902754749859L;
	public static String MAF_EXTEND_JAR_VERSION = "3.0.1.16";

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	public void destroy() {
		super.destroy();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, java.io.IOException {

		String workType = "";
		try {
			// String concatenation turns a missing parameter into "null", which matches no branch
			// and so falls through to processDataSet.
			workType = "" + request.getParameter("_WORK_TYPE_");
		} catch (Exception e) {
		}

		if ("LOGVIEW".equals(workType)) {
			LogViewService.RunService(request, response);
		} else if ("REPORT_READ".equals(workType)) {
			Canvas5ReportService.RunService(request,
					response);
		} else if ("FILE_DIALOG".equals(workType)) {
			FileDialogService.RunService(request, response);
		} else if ("META_SVC".equals(workType)) {
			MetaService.RunService(request, response);
		} else if ("WORK_PLAN".equals(workType)) {
			Canvas6WorkPlanService.RunService(request, response);
		} else if ("VARIABLE".equals(workType)) {
			com.gallarel.Data.SessionVariableManager.ReadSessionVariables(
					request, response);
		} else if ("BOXSTYLE".equals(workType)) {
			// Unlike the other branches, this service is created for each request, and RunService
			// is called on that instance.
			BoxStyleService styleService = new BoxStyleService();
			styleService.RunService(request, response);
			styleService = null;
		} else {
			processDataSet(request, response);

		}

		// Runs after every branch that returns normally; an exception thrown by a service skips
		// it.
		com.gallarel.Data.LogManager.Commit();

	}

	private void processDataSet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			java.io.IOException {

		DataSet dataSet = null;
		Packet packet = null;

		String LogInstanceKey = "";
		IDisposable disposable = null;
		String cancelKey = null;
		try {

			KeyValueCollection requestItems = null;
			// A multipart body is parsed once here, and the same fields go to both DataSet and
			// Packet, since the body stream can be consumed only once. For other requests
			// requestItems stays null.
			if (ServletFileUpload.isMultipartContent(request)) {
				requestItems = getMultiPartRequestParams(request);
			}

			dataSet = new DataSet(request, response, requestItems);

			// The session check comes before the Packet is built, and the error goes out through
			// the DataSet.
			if (Utility.IsNullOrEmpty(request.getSession().getAttribute(
					"userID"))) {
				dataSet.WriteError("session is not validated  !! (#01)");
				return;
			}

			String encUserCode = "" + request.getSession().getAttribute("userID");

			packet = new Packet(request, response, requestItems);
			LogInstanceKey = packet.CLIENT_EXCUTE_KEY;
			// A cancel request only signals CancelManager and writes no response. cancelKey is
			// still null here, so the finally block removes nothing.
			if (packet.IsCancelPacket()) {
				CancelManager.ExecuteCancel(packet.getCancelKey());
				return;
			}

			if ((packet.ErrorMessage + "").length() > 0) {
				dataSet.WriteError("Parameter parsing error "
						+ packet.ErrorMessage);
				return;
			}

			// An incomplete packet ends the request without writing any output.
			if ((packet.IsCompleted) == false)
				return;

			// A false result from matching the session user code ends with error #02.
			if (!packet.setSessionAuthUserCode(encUserCode)) {
				dataSet.WriteError("session is not validated !! (#02)");
				return;
			}

			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY,
					"DataSetServlet(Access Information)",
					"USER:" + packet.UserCode + ",IP:"
							+ request.getRemoteAddr());

			String className = packet.getParam("#CLASS_NAME#");

			if (className == null || "".equals(className)) {
				dataSet.WriteError("Parameter [#CLASS_NAME#] is null");
				return;
			}

			// load without initializing; only BizBase subclasses may be instantiated
			Class<?> bizClass = Class.forName(className, false, DataSetServlet.class.getClassLoader());

			// The type check happens before any constructor or static initializer of the named
			// class can run.
			if (bizClass != null && BizBase.class.isAssignableFrom(bizClass)) {

				// cancelKey is recorded only on this path, so the finally block cleans up a cancel
				// registration only after a business object was about to run.
				cancelKey = packet.getCancelKey();
				// Needs a public no-argument constructor; otherwise NoSuchMethodException is
				// thrown and reported to the client below.
				Constructor<?> constructor = bizClass.getConstructor();
				BizBase biz = (BizBase) constructor.newInstance();

				// Kept outside the try body so that Dispose still runs in finally if Run throws.
				if (biz instanceof IDisposable) {
					disposable = (IDisposable) biz;
				}

				biz.Run(dataSet, packet);
				// A business error replaces any output. WriteStream runs only if the business
				// object has not already finished writing the response.
				if (biz.HasError()) {
					dataSet.WriteError(biz.getErrorMessage());
				} else {
					if (dataSet.getResponseWriteEnd() == false) {
						dataSet.WriteStream();
					}
				}
				biz = null;
				constructor = null;
				bizClass = null;

			} else {
				dataSet.WriteError(className + " Is not validate");
			}

		} catch (UserCancelException e) {
			// A user cancel is only logged; no error is written to the client.
			LogManager.WriteLog(LogInstanceKey,
					"DataSetServlet.UserCnacelException", e);
		} catch (InvalidateParameterException e) {

			LogManager.WriteLog(LogInstanceKey,
					"DataSetServlet.InvalidateParameterException", e);

			if (dataSet != null) {
				dataSet.WriteError(e.getMessage());
			}
		} catch (IllegalArgumentException e) {
			LogManager.WriteLog(LogInstanceKey,
					"DataSetServlet.IllegalArgumentException", e);

			if (dataSet != null) {
				dataSet.WriteError(e);
			}
		} catch (InstantiationException e) {
			LogManager.WriteLog(LogInstanceKey,
					"DataSetServlet.InstantiationException", e);

			if (dataSet != null) {
				dataSet.WriteError(e);
			}
		} catch (IllegalAccessException e) {
			LogManager.WriteLog(LogInstanceKey,
					"DataSetServlet.IllegalAccessException", e);

			if (dataSet != null) {
				dataSet.WriteError(e);
			}
		} catch (InvocationTargetException e) {
			LogManager.WriteLog(LogInstanceKey,
					"DataSetServlet.InvocationTargetException", e);

			if (dataSet != null) {
				dataSet.WriteError(e);
			}
		} catch (ClassNotFoundException e) {
			LogManager.WriteLog(LogInstanceKey,
					"DataSetServlet.ClassNotFoundException", e);

			if (dataSet != null) {
				dataSet.WriteError(e);
			}
		} catch (SecurityException e) {
			LogManager.WriteLog(LogInstanceKey,
					"DataSetServlet.SecurityException", e);

			if (dataSet != null) {
				dataSet.WriteError(e);
			}
		} catch (NoSuchMethodException e) {
			LogManager.WriteLog(LogInstanceKey,
					"DataSetServlet.NoSuchMethodException", e);

			if (dataSet != null) {
				dataSet.WriteError(e);
			}
		} catch (Exception e) {
			// Catches all remaining exceptions: each is logged and, if a DataSet exists, written
			// to the client.
			LogManager.WriteLog(LogInstanceKey, "DataSetServlet.Exception", e);
			if (dataSet != null) {
				dataSet.WriteError(e);
			}
		} finally {

			// Each cleanup step has its own try, so a failure in one does not skip the next.
			// Packet and DataSet share one try, so if packet.Dispose throws, dataSet.Dispose is
			// skipped.
			try {
				if (cancelKey != null) {
					CancelManager.RemoveCancelObject(cancelKey);
				}
			} catch (Exception exx) {
			}
			try {
				if (disposable != null) {
					disposable.Dispose();
					disposable = null;
				}
			} catch (Exception exx) {
			}
			try {
				if (packet != null) {
					packet.Dispose();
				}
				if (dataSet != null) {
					dataSet.Dispose();
				}
			} catch (Exception exx) {
			}

			dataSet = null;
			packet = null;

		}
	}

	private KeyValueCollection getMultiPartRequestParams(
			HttpServletRequest request) {

		try {
			KeyValueCollection resultList = new KeyValueCollection();
			DiskFileItemFactory factory = new DiskFileItemFactory();

			// Parts up to 1 MB stay in memory; larger ones are written to temporary files on disk.
			factory.setSizeThreshold(1024 * 1024); // 1 MB Memory

			ServletFileUpload upload = new ServletFileUpload(factory);
			List<?> items = upload.parseRequest(request);
			Iterator<?> iter = null;

			if (items != null) {
				iter = items.iterator();
				while (iter.hasNext()) {
					FileItem item = (FileItem) iter.next();

					String name = item.getFieldName();
					// Every part, file or field, is read as text in the configured request charset
					// and stored under its field name.
					String value = Utility.ConvertToString(item.getString(
							XMatrix.WEB_REQUESTCHARSET),
							"");
					resultList.Add(name, value);

				}
			}

			return resultList;
		} catch (FileUploadException ex) {
			LogManager.WriteLog("DataSetServlet.getMultiPartRequestParams.FileUploadException",
					ex);
			// Any parsing failure returns null, and the caller then treats the request like one
			// that is not multipart.
			return null;
		} catch (UnsupportedEncodingException ex) {
			LogManager
					.WriteLog(
							"DataSetServlet.getMultiPartRequestParams.UnsupportedEncodingException",
							ex);
			return null;
		} catch (Exception ex) {
			LogManager.WriteLog(
					"DataSetServlet.getMultiPartRequestParams.Exception", ex);
			return null;
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// GET requests go through the same dispatch as POST.
		this.doPost(request, response);
	}

}
