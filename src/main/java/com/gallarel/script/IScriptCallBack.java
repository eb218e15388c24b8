/*
 * Java target of the CALL_BACK helper that BizScript prepends, wrapping script functions.
 */
package com.gallarel.script;

public interface IScriptCallBack {

	String CallBack(Object request);
}
