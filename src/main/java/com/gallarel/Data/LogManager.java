/*
 * Static logging facility that formats messages with a timestamp and a tag, and sends them either
 * to standard output or to a rolling log file. Every public WriteLog, Debug and DebugPrint entry
 * point first calls check(), which loads limits from a properties file under WEB-INF, or creates
 * that file, then hands off to writeLogToFile. After each file write, checkFileSize renames an
 * oversized log to a timestamped backup and deletes the oldest files of that family beyond
 * MaxLogFileCount. Debug output is written only when XMatrix.DEBUG equals 3, and all exceptions
 * are swallowed so logging never propagates a failure to callers.
 */
package com.gallarel.Data;

import com.gallarel.common.XMatrix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * 로깅 정보를 저장하는 관리자
 */
public class LogManager
{
    /**
     * Counter behind getUniqueKey; it starts below the first key handed out.
     */
    private static int mUniqueIdx = 10000;
    public static int getUniqueKey()
    {
        // Keys cycle through 10001 to 100000: at 99999 the increment returns 100000, and the next
        // call resets to 10000 and returns 10001.
        if(mUniqueIdx>99999) mUniqueIdx=10000;
        mUniqueIdx++;
        return mUniqueIdx;
    }

    /**
     * 로그출력 사용 여부
     */
    public static boolean Enable = true;

    
    /**
     * 로깅 파일을 저장하는 경로
     */
    public static String LogFolder;
    
    /**
     * 보관할 최대 로그 파일 개수
     */
    public static int MaxLogFileCount;
    
    /**
     * 한 파일에대한 최대 크기(단위 MB, 기본 3MB)
     */
    public static int MaxFileSize;
    
    /**
     * 디버깅 출력Type (0: 콘솔)
     */
    public static int OutputType = enums.enLogOutputType.File;
    
    /**
     * 어플리케이션 생성(서비스생성) 시 초기화 하는 메소드
     * @param outType 출력 Type
     * @param logPath 로그 경로
     */
    public static void Create( int outType, String logPath)
    {
            // Sets the output mode before check() so that console mode skips file setup, and
            // otherwise loads the file settings now instead of on the first log call.
            OutputType = outType;

            check();
    }
    
    public static void setDebug(boolean isDebug)
    {
    }
    
    /**
     * Set only after file settings load without an exception, so a failed or console-mode check
     * runs again on every later log call.
     */
    private static boolean inited = false;
    
    private static void check()
    {
        try
        {
            // In console mode inited stays false, so switching OutputType to file later still
            // triggers setup on the next call.
            if(inited || OutputType == enums.enLogOutputType.Console)
            {
                return;
            }
            
            MaxLogFileCount = 10;
            // Converts the byte size to whole megabytes; for example 5242880 gives 5, while any
            // positive value under 1 MB truncates to 0.
            MaxFileSize = XMatrix.DEBUG_SIZE > 0 ? (XMatrix.DEBUG_SIZE / 1024) /1024 : 3;
  
            // The log directory is the "logs" subfolder of XMatrix.PATH_LOGERPATH; writeLogToFile
            // creates it if it is missing.
            LogFolder = XMatrix.PATH_LOGERPATH + File.separator + "logs";
            // 설정 파일이 없으면 최대로그파일 10, 최대파일크기 3MB로 생성
            String logpropertiePath = getWebInfPath() +  File.separator + "classes" + File.separator + "matrix" + File.separator + "icanvas.properties";
            PrintWriter writer = null;
            // When the properties file is absent, a default file is written, but the values
            // already assigned above stay in effect for this run.
            if(!new File(logpropertiePath).exists())
            {
                try
                {
                    writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logpropertiePath, false), "UTF-8"));
                    writer.println("##########################################");
                    writer.println("# i-AUD SYSTEM OPTION   ###########");
                    writer.println("# CREATED : " + Utility.ToFormatString(new Date(), "yyyy-MM-dd HH:mm:ss"));
                    writer.println("##########################################");
                    writer.println("icanvas.log.backup.cnt=10");
                    writer.println("icanvas.log.file.size=3");
                    writer.flush();
                    writer.close();
                    writer = null;
                }
                finally
                {
                    if(writer != null)
                    {
                        writer.close();
                        writer = null;
                    }
                }
            }
            else
            {
                // 설정값 읽어오기
                BufferedReader br = null;
                try
                {   
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(logpropertiePath), "UTF-8"));
                    String s = null;
                    while((s = br.readLine())!= null)
                    {
                        try
                        {
                            // Lower-casing makes the key match case-insensitive; the value is
                            // everything after the first '='.
                            s = s.trim().toLowerCase();
                            if(s.startsWith("#"))
                            {
                                continue;
                            }
                            else if(s.startsWith("icanvas.log.backup.cnt"))
                            {
                                // The second argument, 10, is passed to Utility.ToInteger for use
                                // when the text is not a usable number.
                                MaxLogFileCount = Utility.ToInteger(s.substring(s.indexOf("=") + 1), 10);
                            }
                            else if(s.startsWith("icanvas.log.file.size"))
                            {
                                MaxFileSize = Utility.ToInteger(s.substring(s.indexOf("=") + 1), 3);
                            }
                        }
                        catch(Exception ex){}
                    }
                }
                finally
                {
                    if(br != null)
                    {
                        try
                        {
                            br.close();
                        }
                        catch(IOException ex){}
                    }
                }
                // Only the branch that reads the file applies this floor; a size of 0 from the
                // lines above leaves rotation off in checkFileSize.
                if(MaxFileSize < 1)
                {
                    MaxFileSize = 3;
                }
            }
            inited = true;
        }
        catch(Exception ex){}
    }

    /**
     * Finds the WEB-INF directory by trying, in order: the context path as given, its URL-encoded
     * and URI-decoded form, the parent of the classpath root, and that root's encoded form. If
     * none exists, the context path is returned anyway.
     */
    private static String getWebInfPath()
    {
        try
        {
            String path = XMatrix.PATH_CONTEXTPATH + File.separator + "WEB-INF";
            File dir = new File(path);
            if(dir.exists() && dir.isDirectory())
            {
                return path;
            }
            // URLEncoder percent-escapes the whole string and URI.getPath decodes it again, giving
            // a second spelling of the same path to test.
            URI uri = new URI(URLEncoder.encode(path, "UTF-8"));
            dir = new File(uri.getPath());
            if(dir.exists() && dir.isDirectory())
            {
                return uri.getPath();
            }
            // The classpath root is normally WEB-INF/classes in a web app, so its parent is taken
            // as WEB-INF.
            path = new LogManager().getClass().getResource("/").getPath();
            dir = new File(path);
            if(dir.exists() && dir.isDirectory())
            {
                String pathP = dir.getParent();
                dir = new File(pathP);
                if(dir.exists() && dir.isDirectory())
                {
                    return pathP;
                }
            }
            uri = new URI(URLEncoder.encode(path, "UTF-8"));
            dir = new File(uri.getPath());
            if(dir.exists() && dir.isDirectory())
            {
                return dir.getParent();
            }
            // Final fallback when no candidate exists; if the URI cannot be parsed, the catch
            // below returns the plain string.
            return new URI(XMatrix.PATH_CONTEXTPATH + File.separator + "WEB-INF").getPath();
        }
        catch(Exception ex)
        {
            return XMatrix.PATH_CONTEXTPATH + File.separator + "WEB-INF";
        }
    }
    
    /**
     * Writes one log entry; the type becomes the bracketed tag and t, when not null, adds its
     * stack trace after the line.
     */
    private static void writeLogToFile(String type, String content, Throwable t)
    {
        try
        {
            // Console mode prints and returns, skipping folder creation, file output and rotation.
            if(OutputType == enums.enLogOutputType.Console)
            {
                System.out.println("[" + Utility.getFormatDate(null, "yyyy-MM-dd HH:mm:ss SSS") + "] [" + type + "]" + content);
                if(t != null)
                {
                    t.printStackTrace(System.out);
                }
                return;
            }
            String path = "";
            String folderPath = LogFolder;
            File f = new File(folderPath);
            if(!f.exists())
            {
                f.mkdirs();
            }
            path = folderPath + File.separator + "iCANVAS.log";
            PrintWriter writer = null;
            try
            {
                content =    "[" + Utility.getFormatDate(null, "yyyy-MM-dd HH:mm:ss SSS")  + "] [" + type + "] " + content;
                // The file is opened in append mode and closed after each entry, so the size check
                // below sees the flushed length.
                writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8"));
                writer.println(content);
                if(t != null)
                {
                    t.printStackTrace(writer);
                }
                writer.close();
                writer = null;
                // Rotation runs after every write, so a file can exceed the limit by at most one
                // entry before it is renamed.
                checkFileSize(path, "iCANVAS");
                if(t != null)
                {
                    // Entries with a throwable are written a second time to a separate exception
                    // log, which has its own rotation and backup count.
                    path = folderPath + File.separator + "iCANVAS_Exception.log";
                    writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8"));
                    writer.println(content);
                    t.printStackTrace(writer);
                    writer.close();
                    writer = null;
                    checkFileSize(path, "iCANVAS_Exception");
                }
            }
            catch(IOException e)
            {
            }
            finally
            {
                if(writer != null)
                {
                    writer.close();
                    writer = null;
                }
            }
        }
        catch(Exception ex){}
    }
    
    
    
    
    /**
     * Rotates the file at path when it is larger than MaxFileSize megabytes, then trims the files
     * named after fileNameHeader to MaxLogFileCount; a size or count of zero or less turns that
     * step off.
     */
    private static void checkFileSize(String path, String fileNameHeader)
    {
        try
        {
            if(MaxFileSize <= 0)
            {
                return;
            }
            File logFile = new File(path);
            // The limit is exclusive: with MaxFileSize 3 the file must exceed 3145728 bytes before
            // it is backed up.
            if(!logFile.exists() || !logFile.isFile() || logFile.length() <= 1024 * 1024 * MaxFileSize)
            {
                return;
            }
            File logFolder = logFile.getParentFile();
            
            // 파일백업
            String backFileName = logFolder.getAbsolutePath() + File.separator + fileNameHeader + "_" + Utility.ToFormatString(new Date(), "yyyyMMddHHmmss");
            // Backup names look like iCANVAS_20XXMMDDhhmmss.log; a second rotation within the same
            // second gets (1), then (2) and so on.
            String backLogPath = backFileName + ".log";
            int index = 1;
            while(new File(backLogPath).exists())
            {
            	backLogPath = backFileName + "(" + (index++) + ").log";
            }
            // After the rename the active file no longer exists, and the next writeLogToFile call
            // creates it again in append mode.
            logFile.renameTo(new File(backLogPath));
            
            // 오래된 로그 삭제
            if(MaxLogFileCount <= 0)
            {
                return;
            }
            // If the folder cannot be listed, the resulting exception is swallowed by the catch at
            // the end, and no files are deleted.
            File[] fList = logFolder.listFiles();
            File f = null;
            ArrayList<String> logFiles = new ArrayList<String>();
            for(int i = 0, len = fList.length ; i < len ; i ++)
            {
                f = fList[i];
                // Only the active log and its timestamped backups are matched. "iCANVAS" does not
                // match "iCANVAS_Exception.log" or its backups, so each family keeps its own
                // limit.
                String name = f.getName();
                if(!name.equals(fileNameHeader + ".log") && !(name.startsWith(fileNameHeader + "_") && name.length() > fileNameHeader.length() + 1 && Character.isDigit(name.charAt(fileNameHeader.length() + 1))))
                {
                    continue;
                }
                // Prefixing the modification time lets a plain string sort order the files from
                // oldest to newest.
                logFiles.add(f.lastModified() + "|" + f.getName());
            }
            
            if(logFiles.size() <= MaxLogFileCount)
            {
                return;
            }
            // String order matches age order only while all timestamps have the same number of
            // digits, as millisecond times of one era do.
            Collections.sort(logFiles);
            // Deletes the oldest entries first; for example, with a limit of 10 and 12 matching
            // files, the two oldest are removed.
            while(logFiles.size() > MaxLogFileCount)
            {
                String fileName = logFiles.get(0).substring(logFiles.get(0).indexOf("|") + 1);
                new File(logFolder.getAbsolutePath() + File.separator + fileName).delete();
                logFiles.remove(0);
            }
        }
        catch(Exception ex){}
    }
    

    public static void Commit(){}
    
    /**
     * Error 로그를 기록합니다.
     * @param key 생성건 Key
     * @param ex Throwable
     */
    public static void WriteLog(String key, Throwable ex)
    {
        try
        {
            // check() runs on every call, but after the first successful file setup it returns at
            // once.
            check();
            writeLogToFile("LOG", key, ex);
        }
        catch(Exception ex1){}
    }
    
    /**
     * Error 로그를 기록합니다.
     * @param logType 로그구분
     * @param key 생성건 Key
     * @param ex Throwable
     */
    public static void WriteLog(int logType, String key, Throwable ex)
    {
        try
        {
            check();
            writeLogToFile(logType + "", key, ex);
        }
        catch(Exception ex1){}
    }
    
    /**
     * Error 로그를 기록합니다.
     * @param logKey 로그구분
     * @param sourceName 발생장소
     * @param ex Throwable
     */
    public static void WriteLog(String logKey, String sourceName, Throwable ex)
    {
        try
        {
            check();
            writeLogToFile(logKey, sourceName, ex);
        }
        catch(Exception ex1){}
    }
    
    /**
     * Error 로그를 기록합니다.
     * @param ex Throwable
     */
    public static void WriteLog( Throwable ex)
    {
        try
        {
            check();
            writeLogToFile( "LOG", "", ex);
        }
        catch(Exception ex1){}
    }
    
    /**
     * 문자 로그를 기록합니다.
     * @param log 로그내용
     */
    public static void WriteLog(String log)
    {
        try
        {
            check();
            writeLogToFile("LOG", log, null);
        }
        catch(Exception ex1){}
    }
    
    /**
     * 문자 로그를 기록합니다.
     * @param key 생성건Key
     * @param log 로그내용
     */
    public static void WriteLog(String key, String log)
    {
        try
        {
            check();
            writeLogToFile(key, log, null);
        }
        catch(Exception ex1){}
    }
    
    /**
     * 문자 로그를 기록합니다.
     * @param logType 로그구분
     * @param key 생성건Key
     * @param log 로그내용
     */
    public static void WriteLog(int logType, String key, String log)
    {
        try
        {
            check();

            // The key is bracketed into the message text, while the numeric log type becomes the
            // tag.
            writeLogToFile(logType + "", "[" + key + "]" + log, null);
        }
        catch(Exception ex1){}
    }

    /**
     * 문자 로그를 기록합니다.
     * @param logKey 로그구분
     * @param key 생성건Key
     * @param log 로그내용
     */
    public static void WriteLog(String logKey, String key, String log)
    {
        try
        {
            check();
            writeLogToFile(logKey, "[" + key + "]" + log, null);
        }
        catch(Exception ex1){}
    }
    

    /**
     * Debug 로그를 기록합니다.
     * @param logType 로그구분
     * @param key 생성건Key
     * @param log 로그내용
     */
    public static void Debug(int logType, String key, String log)
    {
        try
        {
            // Debug output requires DEBUG level 3; at any other level nothing is written and
            // check() is not called.
            if(XMatrix.DEBUG == 3)
            {
                check();
                writeLogToFile(logType + "", "[" + key + "]" + log, null);
            }
            
        }
        catch(Exception ex1){}
    }
    
    /**
     * Debug 로그를 기록합니다.
     * @param key Key(발생장소)
     * @param log 로그내용
     */
    public static void Debug(String key, String log)
    {
        try
        {
            if(XMatrix.DEBUG == 3)
            {
                check();
                writeLogToFile(key, log, null);
            }
        }
        catch(Exception ex1){}
    }
    
    
    /**
     * Debug 로그를 기록합니다.
     * @param logKey 로그구분
     * @param key Key
     * @param log 로그내용
     */
    public static void Debug(String logKey, String key, String log)
    {
        try
        {
            if(XMatrix.DEBUG == 3)
            {
                check();
                writeLogToFile(logKey, "[" + key + "]" + log, null);
            }
        }
        catch(Exception ex1){}
    }
    
    /**
     * Debug 로그를 기록합니다.
     * @param log 로그내용
     */
    public static void Debug(String log)
    {
        try
        {
            if(XMatrix.DEBUG == 3)
            {
                check();
                writeLogToFile("DEBUG", log, null);
            }
        }
        catch(Exception ex1){}
    }
    
    
    
    /**
     * Debug 로그를 기록합니다.
     * @param logType 로그구분
     * @param log 로그내용
     */
    public static void Debug(int logType, String log)
    {
        try
        {
            if(XMatrix.DEBUG == 3)
            {
                check();
                // Unlike the three-argument form, the numeric type goes into the message under a
                // fixed DEBUG tag.
                writeLogToFile("DEBUG", "[" + logType + "] " + log, null);
            }
        }
        catch(Exception ex1){}
    }
    
    public static void DebugPrint()
    {
        Runtime runtime = Runtime.getRuntime();
        NumberFormat format = NumberFormat.getInstance();
        try
        {
            long free = runtime.freeMemory();
            long total = runtime.totalMemory();
            long max = runtime.maxMemory();
            
            // Integer division truncates to whole megabytes; for example 536870912 bytes prints as
            // 512.
            String log = "Total Memory : " + format.format(total/1048576) + "(MB), Free Memory : " + format.format(free/1048576)
                + "(MB), Max Memory : " + format.format(max/1048576) + "(MB)";
            
            check();
            writeLogToFile("LOG", "[Memory Usage] " + log, null);
        }
        catch(Exception ex1){}
        runtime = null;
        format = null;
    }
    
    public void RemoveOldLogFiles(){}
}
