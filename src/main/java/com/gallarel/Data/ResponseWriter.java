/*
 * Builds a delimited text stream in a StringBuffer and hands it to an Output whenever it reaches
 * 4096 characters. Callers append values, attributes and end-of-element markers, separated by row
 * and column tokens, and call CheckSize or Flush to push the data out. WriteHeaders runs once: it
 * resets the response, points Output at the servlet stream and sets download headers. WriteError
 * flushes, sends headers, then writes an error marker. Dispose drops every reference.
 */
package com.gallarel.Data;

import com.gallarel.common.Output;
import com.gallarel.common.XMatrix;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * 响应流写入
 */
public class ResponseWriter {
	/**
	 * Written by WriteData in place of null, so a reader can tell null apart from an empty string.
	 */
	public final static String NULL_KEY="「N」";

	/**
	 * 构造函数
	 */
	public ResponseWriter(){
	}

	/**
	 * 构造函数
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public ResponseWriter(HttpServletRequest request,
			HttpServletResponse response)throws Exception{
		this(request, response, null);
	}
	/**
	 * 构造函数
	 * @param request
	 * @param response
	 * @param writer
	 * @throws Exception
	 */
	public ResponseWriter(HttpServletRequest request,
			HttpServletResponse response, JspWriter writer)throws Exception{		
		this.mRequest=request;
		this.mResponse=response;		
		this.mOutput=new Output(); 
		// The buffer starts at the flush threshold, so it needs no regrowth before a flush.
		this.mBuffer=new StringBuffer(this.mFlushSize);	
	}


	/**
	 * Counted in characters. With 4000 buffered, a 200-character Write gives 4200, which is at
	 * least 4096, so all 4200 characters go out in one write.
	 */
	private int mFlushSize=4096;//4K 
	private StringBuffer mBuffer=null;
	private HttpServletResponse mResponse=null;
	private HttpServletRequest mRequest=null;
	private Output mOutput = null;

	/**
	 * 写字符串
	 * @param text
	 * @throws IOException
	 */
	public void Write(String text) throws IOException {		
		this.mBuffer.append(text);
		// Only Write checks the size; the other Write methods append without checking, so callers
		// must use CheckSize.
		if (this.mBuffer.length() >= this.mFlushSize) {
			this.mOutput.write(mBuffer.toString());
			this.mBuffer = new StringBuffer(this.mFlushSize);
		}
	}
	
	/**
	 * 开始写元素
	 * @param elementName
	 */
	public void WriteStartElement(String elementName){
	}
	
	/**
	 * 结束写元素
	 * @param elementName
	 * @throws IOException 
	 */
	public void WriteEndElement(String elementName) throws IOException{		
		// WriteStartElement appends nothing, so this end marker is the only element boundary in
		// the stream.
		this.mBuffer.append("<@");
		this.mBuffer.append(elementName);
		this.mBuffer.append("@>");
	}
	
	/**
	 * 写属性
	 * @param name
	 * @param value
	 * @throws IOException 
	 */
	public void WriteAttribute(String name,String value) throws IOException{
		// Name and value are joined by a bar, with no separator before or after the pair.
		this.mBuffer.append(name);
		this.mBuffer.append("|");
		this.mBuffer.append(value);
	}
	
	/**
     * 写数据
     * @param value
     * @throws IOException
     */
    public void WriteData(Object value) throws IOException{
    	if(value == null){
    		this.mBuffer.append(ResponseWriter.NULL_KEY);
    	}else
    	{
    		this.mBuffer.append(value.toString());
    	}
    }
	
	/**
     * 写行分隔号
     * @throws IOException
     */
    public void WriteRowDelimeter() throws IOException{
    	this.mBuffer.append("「Ⓡ」");
    }
	
	/**
     * 写列分隔号
     * @throws IOException
     */
    public void WriteColumnDelimeter()throws IOException
    {
    	this.mBuffer.append("「Ⓒ」");
    }
	/**
     * 检查缓存大小
     * @throws IOException
     */
    public void CheckSize() throws IOException
    {
        if (this.mBuffer.length() >= mFlushSize)
        {
        	this.mOutput.write(this.mBuffer.toString());
        	this.mBuffer = new StringBuffer(this.mFlushSize);
        }
    }



	/**
     * 输出错误信息
     * @param error
	 * @throws IOException 
     */
    public void WriteError(String error) throws IOException 
    {
		// Data already buffered is flushed first; the error marker then goes straight to Output
		// and skips the buffer.
		this.Flush();
        this.WriteHeaders();
        this.mOutput.write("<@e@>" + error);
    }

	/**
     * 输出缓存内容
	 * @throws IOException 
     */
    public void Flush() throws IOException 
    {    
        if (this.mBuffer.length() >= 0){
        	this.mOutput.write(this.mBuffer.toString());            
            this.mBuffer = new StringBuffer(this.mFlushSize);
        }
    }
	
	/**
	 * Set at the end of WriteHeaders so that later calls, such as the one from WriteError, return
	 * early.
	 */
	private Boolean mWriteHeaders = false;
	/**
	 *  输出头信息
	 * @throws IOException
	 */
	public void WriteHeaders() throws IOException{		
		//判断头是否已经输出		
		if (mWriteHeaders){
			return;
		}
		// reset clears any status and headers set on the response earlier; the servlet API rejects
		// it once the response is committed.
		this.mResponse.reset();
		
		//将响应输出流设为写入目标
		try{
			// Failures here are logged and swallowed, so the headers below are still set.
			ServletOutputStream sos = this.mResponse.getOutputStream();
			this.mOutput.setOutput(sos);
		}catch(IOException ex){
			LogManager.WriteLog("ResponseWriter.WriteHeaders(IOException)",ex);
		}catch(Exception ee){
			LogManager.WriteLog("ResponseWriter.WriteHeaders(Exception)",ee);
		}
		
		this.mRequest.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
		
	     this.mResponse.setContentType("application/octet-stream; charset="
	    		+ XMatrix.WEB_REQUESTCHARSET);
		
		// Over https, responses may be cached privately; otherwise caching is turned off.
		if (XMatrix.WEB_PROTOCOL.equals("https://")){
			this.mResponse.setHeader("Cache-control", "private");
			this.mResponse.setHeader("Pragma", "private");
		}else{
			this.mResponse.setHeader("Cache-Control", "no-cache");
			this.mResponse.setHeader("Pragma", "No-cache");
		}
		this.mResponse.setHeader("Expires", "-1;");
		this.mResponse.setHeader("Content-Disposition",
				"attachment; filename=MATRIX.DATA;");	
		//标记头已输出
		mWriteHeaders=true;
	}
	
	
	/**
	 * Any later Write call hits a null buffer.
	 */
	public void Dispose() {
		this.mBuffer = null;
		this.mResponse = null;
		this.mRequest = null;
		this.mOutput = null;		
	}
}
