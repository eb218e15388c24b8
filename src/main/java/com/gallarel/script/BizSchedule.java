/*
 * Servlet handlers for scheduled report scripts. Cancel passes a schedule code to CancelManager.
 * RunScript loads every stored server script for a report code, evaluates each one in its own
 * JavaScript engine with one shared ScriptBizObject bound as Matrix, and writes the first row of
 * the first result table back as a small JSON object. When a schedule code is given it becomes the
 * packet's cancel key, the same code Cancel hands to CancelManager, and that key is removed once a
 * result has been written.
 */
package com.gallarel.script;

import com.gallarel.Data.CancelManager;
import com.gallarel.Data.DataRow;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.Data.InvalidateParameterException;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.Utility;
import com.gallarel.common.XMatrix;

import java.io.PrintWriter;
import java.util.Vector;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BizSchedule {

	
	/**
	 * Rejects a missing or empty scheduleCode with InvalidateParameterException before anything is
	 * logged or cancelled; Utility.ToString first maps a null parameter to the empty default.
	 */
	public static void Cancel(HttpServletRequest request, HttpServletResponse response) throws InvalidateParameterException{

		String scheduleCode = Utility.ToString(request.getParameter("scheduleCode"), "");
		
		if(Utility.IsNullOrEmpty(scheduleCode)){
			throw new InvalidateParameterException("Parameter [scheduleCode] does not exist.");
		}
		
		LogManager.WriteLog("BizSchedule.Cancel(" + scheduleCode +")");
		
		CancelManager.ExecuteCancel(scheduleCode);
	}
	/**
	 * Answers with JSON of the form {"Code":n, "Value":"..."}; failures are written into that body
	 * with code -1 instead of being thrown to the container.
	 */
	public static void RunScript(HttpServletRequest request, HttpServletResponse response) {

		CompiledScript script = null;
		ScriptBizObject bizObject = null;
		PrintWriter writer = null;
		
		try {
			response.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
			response.setContentType("application/json;  charset=" + XMatrix.WEB_REQUESTCHARSET);
			
			// Over https the response is marked private rather than no-cache; both branches also
			// send the Expires header below.
			if(XMatrix.WEB_PROTOCOL.equals("https://")){
				response.setHeader("Cache-control", "private");
				response.setHeader("Pragma", "private");
			}else{
				response.setHeader("Cache-Control", "no-cache"); // HTTP 1.1
				response.setHeader("Pragma", "No-cache"); // HTTP 1.0
			}
			response.setHeader("Expires", "-1;"); // Prevents caching at the
			// proxy server
			
			writer = response.getWriter();
			
			Packet packet = new Packet(request, response);
			DataSet result = new DataSet(request, response);

			String reportCode = request.getParameter("reportCode");
			String scheduleCode = request.getParameter("scheduleCode");

			if(Utility.IsNullOrEmpty(reportCode)){
				throw new InvalidateParameterException("Parameter [reportCode] does not exist.");
			}
			
			if(!Utility.IsNullOrEmpty(scheduleCode)){
				packet.setCancelKey(scheduleCode);
			}
			
			packet.ReportCode = reportCode;
			bizObject = new ScriptBizObject(result, packet);
			
			// Each entry is one stored .jsx file's text with include tags already expanded.
			Vector<String> scriptList = BizScript.ReadScheduleScript(reportCode);
			
			int len = scriptList.size();
			for(int i =0 ; i < len ; i++){
				
				
				String jscript = scriptList.get(i);
				
				if(!Utility.IsNullOrEmpty(jscript)){
					try{
						
						// A new engine and bindings per script keep one script's variables out of
						// the next, while all scripts share the same bizObject and therefore the
						// same result DataSet.
						ScriptEngineManager engineManager = new ScriptEngineManager();
						// create JavaScript engine
						ScriptEngine engine = engineManager.getEngineByName("JavaScript");
						
						Compilable compEngine = (Compilable) engine;
						// compile script
						script = compEngine.compile(jscript);
						Bindings bindings = engine.createBindings();
						bindings.put("Matrix", bizObject);
						
						// execute compiled code
						script.eval(bindings);
						
					} catch (Exception ex){
						// A failing script is logged and skipped so the remaining scripts still
						// run; such failures never reach the outer catch.
						LogManager.WriteLog("BizSchedule.RunScript" , ex);
					}
					
				}
			}
			
			// Release Object
			bizObject.Dispose();
			// Clearing the reference means the outer catch neither disposes it a second time nor
			// reads its error state for failures after this point.
			bizObject = null;

			
			// Only row 0 of table 0 is used, column 0 as Code and column 1 as Value; for example a
			// row ("0", "done") is written as {"Code":0, "Value":"done" }.
			if (result.getTableCount() < 1) {
				WriteError(writer, "-1", "Schedule Script result is Empty");
			} else {
				DataTable table = result.getTable(0);
				
				DataRow drRow = table.getRow(0);
				
				WriteResult(writer, drRow.getString(0, ""), drRow.getString(1, ""));
			}
			
			// Reached only on success; the cancel key set from scheduleCode is dropped from
			// CancelManager.
			CancelManager.RemoveCancelObject(packet.getCancelKey());
			
		} catch (Exception e) {

			// Dispose failures are swallowed here so the original exception is still logged and
			// reported.
			try {
				if (bizObject != null) {
					bizObject.Dispose();
				}
			} catch (Exception ex) {
			}
			
			LogManager.WriteLog("BizSchedule.RunScript", e);


			// A message the script object recorded itself takes precedence over the exception's
			// message.
			if (bizObject != null && bizObject.HasError()) {
				WriteError(writer, "-1", bizObject.getErrorMessage());
			} else {
				WriteError(writer, "-1", e.getMessage());
			}
		}
	}

	/**
	 * Code is written without quotes, so callers pass a numeric string; the message is escaped
	 * through DataSet.toJS.
	 */
	private static void WriteError(PrintWriter writer, String code, String message) {
		writer.print("{\"Code\":" + code + ", \"Value\":\"" + DataSet.toJS(message) + "\" }");
	}

	/**
	 * Same JSON shape as WriteError, carrying the code and value produced by the scripts.
	 */
	private static void WriteResult(PrintWriter writer, String code, String result) {

		writer.print("{\"Code\":" + code + ", \"Value\":\"" + DataSet.toJS(result) + "\" }");
	}
}
