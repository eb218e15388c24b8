/*
 * Wraps an HttpSession so scripts read attributes as strings; a missing attribute comes back as
 * the text "null".
 */
package com.gallarel.script;

import javax.servlet.http.HttpSession;

/**
 * <p>Title: ScriptSession</p>
 * <p>说明:会话对象封装</p>
 * <p>
 */

public class ScriptSession
{	
	private HttpSession mSession;
	
	public ScriptSession(HttpSession session)
	{		
		mSession = session;	
	}
	
	public synchronized String getAttribute(String key)
	{
		return "" + mSession.getAttribute(key);
	}
}
