/*
 * Answers an HTTP request with box style XML produced elsewhere. RunService sets encoding, content
 * type and caching headers, then writes whatever getBoxStyle returns; getBoxStyle loads a named
 * executor class by reflection, builds a new instance per call and delegates to its
 * getBoxStyleXML. Failures in either step are logged, and a failed lookup yields an empty body.
 */
package com.gallarel.canvas.report;

import com.gallarel.Data.DataException;
import com.gallarel.Data.IOLAPExcuter;
import com.gallarel.Data.LogManager;
import com.gallarel.common.XMatrix;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BoxStyleService 
{
	public void RunService(HttpServletRequest request,HttpServletResponse response )
    {
		PrintWriter writer = null;
		try
        {
			response.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);
            response.setContentType("text/xml;  charset=" + XMatrix.WEB_REQUESTCHARSET);
            // Over https the response may be cached privately; otherwise caching is turned off.
            if (XMatrix.WEB_PROTOCOL.equals("https://")) 
            {
                response.setHeader("Cache-control", "private");
                response.setHeader("Pragma", "private");
            } 
            else 
            {
                response.setHeader("Cache-Control", "no-cache");
                response.setHeader("Pragma", "No-cache");
            }
            response.setHeader("Expires", "-1;");
            writer = response.getWriter();
            writer.write(this.getBoxStyle(request, response));
            writer.flush();
            writer.close();
            // Cleared after a normal close so the finally block skips a second close; it still
            // closes the writer when an IOException cuts the write short.
            writer = null;
        	
        }
		catch(IOException ex)
		{
			LogManager.WriteLog("BoxStyleService.RunService()", ex);
		}
		finally
		{
            if (writer != null) 
            {
                writer.close();
                writer = null;
            }
		}
        return;
    }
	private final String OlapClassName = "com.gallarel.istudio.service.OLAPDataExecutorService";
	public String getBoxStyle(HttpServletRequest request,HttpServletResponse response)
	{
		try
		{
			// Resolved by name on each call; a missing public no-argument constructor or a class
			// not implementing IOLAPExcuter ends in a logged exception.
			Class<?> bizClass = Class.forName(OlapClassName);
			if(bizClass == null)
			{
				throw new DataException(OlapClassName+" Is not validate");
			}
			Constructor<?> constructor = bizClass.getConstructor();
			Object executer = constructor.newInstance();
			if(!(executer instanceof IOLAPExcuter))
			{
				throw new DataException(OlapClassName+" Is not implement IOLAPExcuter interface");
			}
			return ((IOLAPExcuter) executer).getBoxStyleXML(request, response);
			
		}catch(ClassNotFoundException ex)
		{
			LogManager.WriteLog("BoxStyleService.getBoxStyle", ex);
		}
		catch(SecurityException ex)
		{
			LogManager.WriteLog("BoxStyleService.getBoxStyle", ex);
		}
		catch(NoSuchMethodException ex)
		{
			LogManager.WriteLog("BoxStyleService.getBoxStyle", ex);
		}
		catch(IllegalArgumentException ex)
		{
			LogManager.WriteLog("BoxStyleService.getBoxStyle", ex);
		}
		catch(InstantiationException ex)
		{
			LogManager.WriteLog("BoxStyleService.getBoxStyle", ex);
		}
		catch(IllegalAccessException ex)
		{
			LogManager.WriteLog("BoxStyleService.getBoxStyle", ex);
		}
		catch(InvocationTargetException ex)
		{
			LogManager.WriteLog("BoxStyleService.getBoxStyle", ex);
		}
		catch(DataException ex)
		{
			LogManager.WriteLog("BoxStyleService.getBoxStyle", ex);
		}
		// Reached after any caught failure, so RunService writes an empty response.
		return "";
	}

}
