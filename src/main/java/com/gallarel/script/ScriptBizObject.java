/*
 * Exposes server-side services to a script that runs for one request. It wraps the incoming Packet
 * and the result DataSet into request and response packets, and hands out helpers for the session,
 * JSON parsing, DML execution, query generation, logging, workbooks and text files. Connections
 * and text readers and writers go onto a disposal list, and Dispose releases them in reverse order
 * before dropping the packets and the workbook. ThrowException records an error flag and message
 * that the host can read after the script fails. File paths from a script are resolved against the
 * report directory and refused if they land outside it.
 */
package com.gallarel.script;

import com.gallarel.Data.CancelManager;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.ICancelStatusSupport;
import com.gallarel.Data.LogManager;
import com.gallarel.Data.Packet;
import com.gallarel.Data.QueryGenerator;
import com.gallarel.Data.UserCancelException;
import com.gallarel.Excel.WorkBook;
import com.gallarel.common.XMatrix;
import com.gallarel.script.excel.ScriptWorkBook;
import com.gallarel.script.io.ScriptTextFileReader;
import com.gallarel.script.io.ScriptTextFileWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Vector;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class ScriptBizObject implements IDisposable, ICancelStatusSupport {
    private ScriptRequestPacket mReqeuestPacket;
    private ScriptResponsePacket mResponsePacket;
    private DataSet mDataSet = null;
    private Packet mPacket = null;
    /**
     * Resources handed out to the script. AppendDisposableObject fills this list, and Dispose
     * empties it in reverse order of addition.
     */
    private Vector<IDisposable> mDisposableList = null;

    /**
     * The packet's UserCode is copied onto the response. The disposal list must exist from here
     * on, because AppendDisposableObject adds to it without a null check.
     */
    public ScriptBizObject(DataSet result, Packet packet) {
        mReqeuestPacket = new ScriptRequestPacket(packet);
        mResponsePacket = new ScriptResponsePacket(result, packet);
        mResponsePacket.UserCode = packet.UserCode;
        mDataSet = result;
        mPacket = packet;
        this.mDisposableList = new Vector<IDisposable>();
    }

    public void Dispose() {
        LogManager.Debug(this.mPacket.CLIENT_EXCUTE_KEY, "Call ScriptBizObject. Dispose");
        if (this.mDisposableList != null) {
            // Walks backwards so the last resource handed out is released first. Each item sits in
            // its own try, so one failing Dispose does not stop the rest.
            for (int i = this.mDisposableList.size() - 1; i >= 0; i--) {
                try {
                    IDisposable item = this.mDisposableList.get(i);
                    if (item != null) {
                        item.Dispose();
                        try {
                            LogManager.Debug(this.mPacket.CLIENT_EXCUTE_KEY, "Dispose:" + item.getClass().getName());
                        } catch (Exception ex1) {
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
        if (this.mReqeuestPacket != null) {
            this.mReqeuestPacket.Dispose();
            this.mReqeuestPacket = null;
        }
        if (this.mResponsePacket != null) {
            this.mResponsePacket.Dispose();
            this.mResponsePacket = null;
        }
        // After this, mPacket and the disposal list are null, so calls made after Dispose that
        // reach them, such as IsCanceled or AppendDisposableObject, cannot run.
        this.mIGridWorkBook = null;
        this.mDataSet = null;
        this.mPacket = null;
        this.mDisposableList = null;
    }

    /**
     * A null object is still added, and Dispose skips it later. The debug log is wrapped so that a
     * logging failure cannot undo or interrupt the registration.
     */
    public void AppendDisposableObject(IDisposable obj) {
        this.mDisposableList.add(obj);
        try {
            if (obj != null) {
                LogManager.Debug(this.mPacket.CLIENT_EXCUTE_KEY, "AppendDisposableObject", obj.getClass().getName());
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean IsCanceled() {
        return this.mPacket.IsCanceled(this.mPacket.getCancelKey());
    }

    public String getCancelKey() {
        return this.mPacket.getCancelKey();
    }


    public synchronized ScriptRequestPacket getRequest() {
        return this.mReqeuestPacket;
    }

    /**
     * Hands the text to the engine's JSON.parse as a bound value, so it is read as JSON data and
     * never evaluated as code. Returns null when the engine rejects the text, and also silently on
     * any other failure, such as no engine being found.
     */
    public synchronized Object JsonParse(String jScript) {
        try {
            ScriptEngine engine = new ScriptEngineManager().getEngineByName("JavaScript");
            engine.put("__jsonText", jScript);
            CompiledScript script = ((Compilable) engine).compile("JSON.parse(__jsonText)");
            return script.eval();
        } catch (ScriptException e) {
            LogManager.WriteLog(this.mPacket.CLIENT_EXCUTE_KEY, "ScriptBizObject.JsonParse(" + jScript + ")", e);
            return null;
        } catch (Exception e) {
        }
        return null;
    }

    public synchronized ScriptResponsePacket getResponse() {
        return this.mResponsePacket;
    }

    public synchronized ScriptSession getSession() {
        return mReqeuestPacket.getSession();
    }

    public synchronized ScriptUtility getUtility() {
        return new ScriptUtility(this);
    }

    public synchronized ScriptWebConnector getHttpConnector() {
        return new ScriptWebConnector();
    }

    public synchronized ScriptFileSystemObject getFileSystemObject() {
        return new ScriptFileSystemObject();
    }

    /**
     * Each call yields a new connection, registered so that Dispose closes it with the rest. The
     * utility, HTTP connector and file system helpers above are not registered.
     */
    public synchronized ScriptConnection getConnection() {
        ScriptConnection conn = new ScriptConnection(this);
        this.AppendDisposableObject(conn);
        return conn;
    }

    /**
     * Joins path onto the report directory and compares canonical forms, so ".." segments or links
     * that resolve outside the directory throw FileNotFoundException, as does any IOException
     * while resolving. With a report directory /r, "a/b.txt" passes, while "../x" resolves to /x
     * and fails. The returned value is the joined, non-canonical string.
     */
    static String resolveReportPath(String path) throws FileNotFoundException {
        String base = XMatrix.PATH_REPORTPATH + File.separator;
        String newPath = base + path;
        String basePath;
        String targetPath;
        try {
            basePath = new File(base).getCanonicalPath();
            targetPath = new File(newPath).getCanonicalPath();
        } catch (IOException e) {
            throw new FileNotFoundException(path);
        }
        // The separator is appended before the prefix test so that a sibling such as /reports2
        // does not count as inside /reports. The equals test lets the base directory itself
        // through.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new FileNotFoundException(path);
        }
        return newPath;
    }

    /**
     * Registered with CancelManager under this request's cancel key, and with the disposal list so
     * that Dispose releases it.
     */
    public synchronized ScriptTextFileReader getTextFileReader(String path, String encoding) throws UnsupportedEncodingException, FileNotFoundException {
        String newPath = resolveReportPath(path);
        ScriptTextFileReader reader = new ScriptTextFileReader(newPath, encoding, mPacket.getCancelKey());
        CancelManager.RegistCancelObject(reader);
        this.AppendDisposableObject(reader);
        return reader;
    }

    /**
     * Same path check and the same two registrations as the reader above.
     */
    public synchronized ScriptTextFileWriter getTextFileWriter(String path, String encoding) throws UnsupportedEncodingException, FileNotFoundException {
        String newPath = resolveReportPath(path);
        ScriptTextFileWriter writer = new ScriptTextFileWriter(newPath, encoding, mPacket.getCancelKey());
        CancelManager.RegistCancelObject(writer);
        this.AppendDisposableObject(writer);
        return writer;
    }

    /**
     * Runs the result DataSet's DML through the packet's DataSet, and a UserCancelException passes
     * straight through. A SQLException is logged and replaced by a ScriptDataBaseException. The
     * SQL cause is passed on only in debug mode, and its text then shows only when XMatrix.DEBUG
     * is 3.
     */
    public synchronized String ExecuteDML() throws ScriptDataBaseException, UserCancelException {
        try {
            return this.mPacket.getDataSet().ExecuteDML(this.mPacket, this.mDataSet);
        } catch (SQLException e) {
            LogManager.WriteLog(this.mPacket.CLIENT_EXCUTE_KEY, "ExecuteDML", e);
            if (this.mPacket.IsDebugMode()) {
                throw new ScriptDataBaseException("[ExecuteDML]", e);
            }
            throw new ScriptDataBaseException("[ExecuteDML]", null);
        }
    }

    public synchronized ScriptQueryGenerator getQueryGenerator() {
        return new ScriptQueryGenerator(new QueryGenerator(this.mPacket));
    }

    public synchronized void WriteLog(String log) {
        this.WriteLog("", log);
    }

    /**
     * Tags the entry with the request's execute key while a packet exists, which is no longer the
     * case after Dispose. Logging errors are swallowed.
     */
    public synchronized void WriteLog(String logType, String log) {
        try {
            if (this.mPacket != null) {
                LogManager.WriteLog(this.mPacket.CLIENT_EXCUTE_KEY, logType, log);
            } else {
                LogManager.WriteLog(logType, log);
            }
        } catch (Exception ignored) {
        }
    }

    private boolean mHasError = false;
    private String mErrorMessage;

    public boolean HasError() {
        return this.mHasError;
    }

    public String getErrorMessage() {
        return this.mErrorMessage;
    }

    /**
     * The flag and message are set before throwing, so the host can still read them through
     * HasError and getErrorMessage after the exception unwinds the script.
     */
    public synchronized void ThrowException(String message) throws ScriptUserException {
        this.mHasError = true;
        this.mErrorMessage = message;
        throw new ScriptUserException(message);
    }

    private WorkBook mIGridWorkBook;

    /**
     * Wraps whatever setWorkBook stored, which is null before the first call and after Dispose.
     * Each call makes a new wrapper.
     */
    public synchronized ScriptWorkBook getWorkBook() {
        return new ScriptWorkBook(this.mIGridWorkBook);
    }

    public void setWorkBook(WorkBook wb) {
        this.mIGridWorkBook = wb;
    }
}
