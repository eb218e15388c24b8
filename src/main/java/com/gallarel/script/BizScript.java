/*
 * Runs client-supplied JavaScript on the server and manages the .jsx script files kept under the
 * report path's SERVER_SCRIPT folder, one subfolder per report code. Run prepends a CALL_BACK
 * helper to the packet's script, compiles it and evaluates it with a ScriptBizObject bound as
 * Matrix, recording failures in mHasError and mErrorMessage instead of throwing. The static
 * methods save, read, list and delete script files; saving, deleting and schedule listing first
 * use isInsideFolder to check that the computed path stays under SERVER_SCRIPT. Both read paths
 * pass their text through parseScriptInclude, which replaces <% @includefile="..." %> tags with
 * the named file's contents.
 */
package com.gallarel.script;

import com.gallarel.Data.BizBase;
import com.gallarel.Data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.InvalidateParameterException;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;
import com.gallarel.Data.io.TextFileHelper;
import com.gallarel.common.Crypt;
import com.gallarel.common.XMatrix;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Business step for script execution; the ScriptBizObject created in Run stays referenced until
 * Dispose is called.
 */
public class BizScript extends BizBase implements IDisposable{

	/**
	 * Replaced on each Run call and released only through Dispose.
	 */
	private ScriptBizObject bizObject = null;

	
	/**
	 * Exceptions do not leave Run: each is caught, logged under the client execute key, and turned
	 * into an error message.
	 */
	@Override
	public void Run(DataSet result, Packet packet)	throws DataException {

		CompiledScript script = null;
		
		try {

			bizObject = new ScriptBizObject(result, packet);
			
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY, "RunScript", "START");
			String jscript = packet.getJScript();			
			
			// An empty script raises ScriptUserException, which the first catch turns into a #1
			// message.
			if (Utility.IsNullOrEmpty(jscript, true)) {
				throw new ScriptUserException("JScript is Empty");
			}

			ScriptEngineManager engineManager = new ScriptEngineManager();
			
			// create JavaScript engine
			ScriptEngine engine = engineManager.getEngineByName("JavaScript");

			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY, "RunScript", "Compile Start");
			
			// The prepended line defines CALL_BACK, which wraps a script function as a Java
			// IScriptCallBack; because it adds one line, line numbers in script errors are one
			// higher than in the caller's text.
			jscript = "var CALL_BACK = function(obj){return new com.gallarel.script.IScriptCallBack({\"CallBack\":obj});} \n" + jscript;
			
			
			Compilable compEngine = (Compilable) engine;
			// compile script
			script = compEngine.compile(jscript);
			Bindings bindings = engine.createBindings();
			// Matrix is the only binding put in; the script reaches the caller's DataSet and
			// packet through it.
			bindings.put("Matrix", bizObject);

			
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY, "RunScript", "JavaScript Exeucte Start");
			// execute compiled code
			script.eval(bindings);

			
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY, "RunScript", "JavaScript Object Dispose Start");
			
			
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY, "RunScript", "END");
			
		} catch (ScriptUserException e) {
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY, "BizScript.Run", e);
			mHasError = true;
			
			// A message the script object recorded itself wins; otherwise the #1, #2 or #3 prefix
			// tells which catch handled the failure.
			if (bizObject != null && bizObject.HasError()) {
				mErrorMessage = "" + bizObject.getErrorMessage();
			} else {
				mErrorMessage = "#1.ScriptUserException ::" + e.getMessage();
			}
			
		} catch (ScriptException e) {
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY, "BizScript.Run", e);
			mHasError = true;
			
			if (bizObject != null && bizObject.HasError()) {
				mErrorMessage = "" + bizObject.getErrorMessage();
			} else {
				mErrorMessage = "#2.ScriptException::" + e.getMessage();
			}
		} catch (Exception e) {
			LogManager.WriteLog(packet.CLIENT_EXCUTE_KEY, "BizScript.Run", e);
			mHasError = true;
			
			if (bizObject != null && bizObject.HasError()) {
				mErrorMessage = "" + bizObject.getErrorMessage();
			} else {
				mErrorMessage = "#3.Exception::" + e.getMessage();
			}
		}
	}

	/**
	 * Can be called more than once: the null check and reset turn later calls into no-ops, and any
	 * Dispose failure is swallowed.
	 */
	@Override
	public void Dispose() {
		
		try{
			if(bizObject != null){
				bizObject.Dispose();
				bizObject = null;
			}
		}catch(Exception exx){	}
	}

    private boolean mHasError = false;
    private String mErrorMessage;

    @Override
    public boolean HasError() {
        return mHasError;
    }

    @Override
    public String getErrorMessage() {
        return mErrorMessage;
    }

	/**
	 * Script files are named <scriptCode>.jsx inside SERVER_SCRIPT/<reportCode>.
	 */
	public static final String JS_FILE_EXTENSION	=	"jsx";
	public static final String JS_FILE_FOLDER_NAME	=	"SERVER_SCRIPT";

	/**
	 * Returns false instead of throwing for path or I/O failures; only blank codes raise
	 * InvalidateParameterException. With encrypt set, the incoming text is decrypted and stored as
	 * plain text.
	 */
	public static boolean SaveScript(String reportCode, String scriptCode, String script, boolean encrypt) throws InvalidateParameterException{

		if (Utility.IsNullOrEmpty(reportCode, true)) {
			throw new InvalidateParameterException("ReportCode is empty");
		}
		
		if (Utility.IsNullOrEmpty(scriptCode, true)) {
			throw new InvalidateParameterException("ScriptCode is empty");
		}
		
		try {
			LogManager.WriteLog("BizScript.SaveScript START");
			
			String savePath = XMatrix.PATH_REPORTPATH + File.separator + JS_FILE_FOLDER_NAME;
			LogManager.WriteLog("BizScript.SaveScript PATH#1=" + savePath );
			
			String reportFolderPath = savePath + File.separator + reportCode;
			String scriptFilePath = reportFolderPath + File.separator + scriptCode + "." + JS_FILE_EXTENSION;
			// The report folder and the file must each resolve strictly inside their parent, so
			// codes whose .. segments climb out of SERVER_SCRIPT are refused before anything is
			// written.
			if (!isInsideFolder(new File(savePath), new File(reportFolderPath))
					|| !isInsideFolder(new File(reportFolderPath), new File(scriptFilePath))) {
				LogManager.WriteLog("BizScript.SaveScript INVALID PATH=" + scriptFilePath );
				return false;
			}
			
			String scriptBody = script;
			if (encrypt) {
				Crypt crypt = new Crypt();
				scriptBody = crypt.getDecrypt(script);
				crypt = null;
			}
			
			File f = new File(savePath);
			
			// mkdir creates a single level, which is why SERVER_SCRIPT and then the report folder
			// are created in separate steps.
			if(!f.exists()){
				LogManager.WriteLog("BizScript.SaveScript CREATE FOLDER =" + savePath );
				new File(savePath).mkdir();	
			}

			
			f = new File(savePath + File.separator + reportCode);
			if(!f.exists()){
				LogManager.WriteLog("BizScript.SaveScript CREATE FOLDER =" + savePath + File.separator + reportCode );
				new File(savePath + File.separator + reportCode).mkdir();	
			}
			
			savePath = savePath + File.separator + reportCode + File.separator + scriptCode + "." + JS_FILE_EXTENSION;
			LogManager.WriteLog("BizScript.SaveScript PATH#2=" + savePath );
					
			TextFileHelper.WriteTextFile(savePath, scriptBody);

			return true;
		} catch (Exception ex) {
			LogManager.WriteLog("BizScript.SaveScript", ex);		
			
			return false;
		}
	}
	
	/**
	 * Picks between a stored file and the passed text, then expands includes; any exception yields
	 * an empty string.
	 */
	public static String ReadScript(String reportCode, String scriptCode, String script, boolean encrypt) {
		
		try {
			String scriptBody;
			
			
			// A leading @ marks a file reference; an empty inline script also falls back to the
			// report's stored file named after scriptCode.
			if(scriptCode.startsWith("@") || Utility.IsNullOrEmpty(script, true)){
				
				// Read From File
				String savePath = XMatrix.PATH_REPORTPATH + File.separator + JS_FILE_FOLDER_NAME + File.separator;
				
				File f = null;
				
				// @name is tried first as a path relative to SERVER_SCRIPT, such as
				// @common/util.jsx; if that is not a file, it becomes
				// SERVER_SCRIPT/<reportCode>/name.jsx.
				if(scriptCode.startsWith("@")){
					
					savePath = savePath + scriptCode.substring(1);
					
					f = new File(savePath);
	
					if(!f.exists() || !f.isFile()){
						
						savePath = XMatrix.PATH_REPORTPATH + File.separator + JS_FILE_FOLDER_NAME + File.separator;
						savePath = savePath + reportCode + File.separator + scriptCode.substring(1) + "." + JS_FILE_EXTENSION;
						
						f = new File(savePath);
						
					}
					
				}else{
					
					savePath = savePath + reportCode + File.separator + scriptCode + "." + JS_FILE_EXTENSION;
					
					f = new File(savePath);
				}
				
				// When no file is found, the inline text is used instead, decrypted first when
				// encrypt is set.
				if (f.exists() && f.isFile()) {
					scriptBody = TextFileHelper.ReadAllText(savePath, false);
				} else {
					if(encrypt){
						Crypt crypt = new Crypt();
						scriptBody = crypt.getDecrypt(script);
						crypt = null;
					}else {
						scriptBody = script;
					}
				}

				f = null;
				
			}else{
				if(encrypt){
					Crypt crypt = new Crypt();
					scriptBody = crypt.getDecrypt(script);
					crypt = null;
				}else {
					scriptBody = script;
				}
			}

			return parseScriptInclude(scriptBody, reportCode);
			
		} catch (Exception ex) {
			LogManager.WriteLog("BizScript.ReadScript", ex);		
			return "";
		}
	}
	
	/**
	 * Deletes the whole SERVER_SCRIPT/<reportCode> folder; a folder that does not exist still
	 * counts as success.
	 */
	public static boolean RemoveAllScripts(String reportCode) throws InvalidateParameterException {
		
		if (Utility.IsNullOrEmpty(reportCode, true)) {
			throw new InvalidateParameterException("ReportCode is empty");
		}
		
		try {
			String folderPath = XMatrix.PATH_REPORTPATH + File.separator + JS_FILE_FOLDER_NAME + File.separator + reportCode;
			
			File folder = new File(folderPath);
			
			// A reportCode of . or .. resolves to SERVER_SCRIPT itself or above it and is refused,
			// since the target must lie strictly inside the base.
			if (!isInsideFolder(new File(XMatrix.PATH_REPORTPATH + File.separator + JS_FILE_FOLDER_NAME), folder)) {
				LogManager.WriteLog("RemoveAllScripts INVALID PATH=" + folderPath);
				return false;
			}
			
			if (folder.exists() && folder.isDirectory()){
				FileSystemHelper.RemoveFolder(folderPath, "");
			}
			
			return true;
			
		} catch (Exception ex) {
			LogManager.WriteLog("RemoveAllScripts", ex);
			
			return false;
		}
	}
	/**
	 * Collects each file in the report folder whose name ends in jsx, with includes expanded, in
	 * the unsorted order File.listFiles returns; gives an empty list for a refused path or missing
	 * folder, and null on any exception.
	 */
	public static Vector<String> ReadScheduleScript(String reportCode) {
		
		try {
			Vector<String> scriptList = new Vector<String>();
			String scriptBody = "";
			
				String folderPath = XMatrix.PATH_REPORTPATH + File.separator + JS_FILE_FOLDER_NAME + File.separator + reportCode;
				
				File folder = new File(folderPath);
				
				if (!isInsideFolder(new File(XMatrix.PATH_REPORTPATH + File.separator + JS_FILE_FOLDER_NAME), folder)) {
					LogManager.WriteLog("BizScript.ReadScheduleScript INVALID PATH=" + folderPath);
					return scriptList;
				}
				
				if (folder.exists() && folder.isDirectory()){
					File[] files = folder.listFiles();
					for(int i = 0; i < files.length; i++){
						File f = files[i];
						
						// The test is a case-insensitive suffix match on jsx without the dot, so a
						// name like a.JSX is included.
						if(f.exists() && f.isFile() && f.getName().toLowerCase().endsWith(JS_FILE_EXTENSION)){
													
							scriptBody = TextFileHelper.ReadAllText(f.getAbsolutePath() , false);
							scriptList.add(parseScriptInclude(scriptBody, reportCode));
						}
					}
				}
				
																
			return scriptList;
			
		} catch (Exception ex) {
			LogManager.WriteLog("BizScript.ReadScheduleScript", ex);
			
			return null;
		}
	}
	
	/**
	 * Compares canonical paths, which resolve .. segments and symbolic links. The appended
	 * separator stops a sibling such as SERVER_SCRIPT2 from matching SERVER_SCRIPT, and rejects a
	 * target equal to the base; for example /r/S/../x resolves to /r/x, which does not start with
	 * /r/S/.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}
	
	private static String parseScriptInclude(String script, String reportCode){
		
		try{ 
			int stPos = 0;
			int edPos = 0;
			int idx = 0;
			int maxLoop = 100;
			
			if(Utility.IsNullOrEmpty(script)){
				return script;
			}
			
			String result = script;
			
			do{
				stPos = result.indexOf("<%", idx);
				
				if(stPos < 0){
					return result;
				}
				
				edPos = result.indexOf("%>", stPos);
				
				if(edPos < 0){
					return result;
				}
				
				String before = result.substring(0, stPos);
				String after = result.substring(edPos + 2, result.length());
				String body = result.substring(stPos + 2, edPos);
				
				LogManager.WriteLog("body=","\"" + body + "\"");
				
				body = getIncludeString(body, reportCode);
				
				result = before + body + after;
				
				// continue searching right after the inserted text
				idx = stPos + body.length();
				
				maxLoop--;
			}while(maxLoop > 0);
			
			return result;
			
		}catch(Exception ex){
			LogManager.WriteLog("parseScriptInclude:" + script , ex);
			// Any failure returns the input unchanged, tags included.
			return script;
		}
	}
	
	private static String getIncludeString(String text, String reportCode){
		 
		
		if(Utility.IsNullOrEmpty(text)){
			return "";
		}
		
		char[] arrchar = text.toCharArray();
		String before = "";
		String path = "";
		int doubleQuotCnt = 0;
		boolean findequal = false;
		char c ;
		
		int len = arrchar.length;
		
		// Spaces, tabs and line breaks are dropped everywhere, even inside the quoted path, and
		// every other character after the first quote is appended to path; quote characters
		// themselves are never added.
		for(int i =0; i < len; i++){
			
			c = arrchar[i];
			
			switch(c){
				case ' ':
				case '\n':
				case '\r':
				continue;
				// Forward slashes become the platform separator only after a quote has been seen;
				// before that they are dropped.
				case '/':
									
					if(doubleQuotCnt > 0){
						path += File.separator;
					}
					
					continue;
				case '=':
					findequal = true;					
					// The text before the first = must be @includefile, in any letter case, or the
					// tag yields nothing.
					if(!before.toLowerCase().equals("@includefile")){
						return "";
					}					
				continue;
				case '"':
					
					if(findequal){
						
						doubleQuotCnt++;		
					}
					
				continue;
				case '\t':
					continue;
			}
			
			if(!findequal){
				before += c;
			}else if(doubleQuotCnt > 0){
				path += c;
			}
		}
		
		if(Utility.IsNullOrEmpty(path)){
			return "";
		}
		
		String ROOT_JS_FOLDER = XMatrix.PATH_REPORTPATH + File.separator + JS_FILE_FOLDER_NAME;
		String savePath = "";
		
		// Example: "@util" maps to SERVER_SCRIPT/<reportCode>/util.jsx, "lib/a.jsx" maps to
		// SERVER_SCRIPT/lib/a.jsx, and a path starting with the separator is used as given; only
		// the @ form gets .jsx appended.
		if(path.startsWith("@")){
			savePath = ROOT_JS_FOLDER  + File.separator + reportCode + File.separator + path.substring(1) + "." + JS_FILE_EXTENSION;
		}else{
			
			if(!path.startsWith(File.separator)){
				savePath = ROOT_JS_FOLDER + File.separator;
			}
			
			savePath = savePath + path;	
		}
				
		String scriptBody = "";
		
		File f = new File(savePath);
		
		LogManager.WriteLog("Include file Path=" + savePath );
		
		// A missing include is logged and yields an empty string, so its tag simply disappears
		// from the script.
		if(f.exists() && f.isFile()){
			
			scriptBody = TextFileHelper.ReadAllText(savePath, false);
			LogManager.WriteLog("Include file founded Path=" + savePath );
		}else{
			LogManager.WriteLog("Include file Not found Path=" + savePath );
		}
		
		return scriptBody;
	}
}
