/*
 * Keeps a process-wide registry of cancellable executions and a list of pending cancel keys, with
 * every method synchronized on the class. ExecuteCancel cancels the entries matching a key and
 * records that key; running code then polls CheckCanceled, which consumes it. Each remove or
 * cancel call also sweeps the whole registry, cancelling and dropping entries that report
 * IsExpired or are older than the larger of SESSION_TIME and 3600 seconds.
 */
package com.gallarel.Data;

import com.gallarel.common.XMatrix;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class CancelManager {
	
	/**
	 * Duplicates are not rejected here, and ExecuteCancel cancels every entry whose key matches.
	 */
	public static Vector<ICancelSupport> mCancelSupportList;
	/**
	 * Keys that were cancelled but not yet observed by CheckCanceled. Duplicates are allowed, and
	 * each CheckCanceled removes one of them.
	 */
	public static Vector<String> mCancelKeys;
	
	public synchronized static void RegistCancelObject(ICancelSupport cs){
		try{
			if(cs == null || Utility.IsNullOrEmpty(cs.getExecuteKey())) return;
			
			// Both vectors are created here and only here. Until the first registration, the other
			// methods return early or report no cancellation.
			if(mCancelSupportList == null){
				mCancelSupportList = new Vector<ICancelSupport>();
				mCancelKeys = new Vector<String>();
			}
			
			mCancelSupportList.add(cs);
			LogManager.WriteLog("CancelManager.RegistCancelObject("+cs.getExecuteKey()+") Remain : " + mCancelSupportList.size());
		}catch(Exception ex){
			LogManager.WriteLog("CancelManager.RegistCancelObject", ex);
		}
	}
	
	public static synchronized void RemoveCancelObject(String cancelKey){
		try{
			if(Utility.IsNullOrEmpty(cancelKey)) return;			
			if(mCancelSupportList == null) return;
			
			if(mCancelKeys != null){
				mCancelKeys.remove(cancelKey);
				// Once the pending-key list exceeds 10000 entries it is emptied outright, dropping
				// any unconsumed cancel requests.
				if(mCancelKeys.size() > 10000) mCancelKeys.clear();
			}
			
			Calendar cl = Calendar.getInstance();
			Date now = new Date();
			// The sweep age has a floor: with SESSION_TIME 600 the limit is still 3600 seconds,
			// while with 7200 it is 7200.
			int timeSecond = Math.max(XMatrix.SESSION_TIME, 3600);
			ICancelSupport cs;
			// Walks backwards so that removing index i leaves the indexes still to be visited
			// unchanged.
			for(int i = mCancelSupportList.size() - 1; i >= 0; i--){
				cs = mCancelSupportList.get(i);
				if(cancelKey.equals(cs.getExecuteKey())){
					mCancelSupportList.remove(i);
				}else if(cs.IsExpired()){
					cs.Cancel();
					mCancelSupportList.remove(i);
					LogManager.WriteLog("CancelManager.ExecuteCancel("+cancelKey+" = IsExpired)");
				}else{
					if(cs.getCreateDate() != null){
						cl.setTime(cs.getCreateDate());
						cl.add(Calendar.SECOND, timeSecond);
						if(now.compareTo(cl.getTime()) > 0){
							cs.Cancel();
							mCancelSupportList.remove(i);
							LogManager.WriteLog("CancelManager.ExecuteCancel("+cancelKey+" = TimeOut)");
						}
					}
				}
			}
			
			LogManager.WriteLog("CancelManager.RemoveCancelObject("+cancelKey+") Remain : " + mCancelSupportList.size());
		}catch(Exception ex){
			LogManager.WriteLog("CancelManager.RemoveCancelObject("+cancelKey+")", ex);
		}
	}
	
	public synchronized static void RemoveCancelObject(ICancelSupport target){
		try{
			if(mCancelSupportList == null){				
				return;
			}
			if(mCancelKeys != null && target != null){
				mCancelKeys.remove(target.getExecuteKey());
			}
			
			Calendar cl = Calendar.getInstance();
			Date now = new Date();
			int timeSecond = Math.max(XMatrix.SESSION_TIME, 3600);
			ICancelSupport cs;
			for(int i = mCancelSupportList.size() - 1; i >= 0; i--){
				cs = mCancelSupportList.get(i);
				// Matches by object identity, not by key. A null target matches nothing, but the
				// sweep still runs.
				if(target == cs){
					mCancelSupportList.remove(i);
				}else if(cs.IsExpired()){
					cs.Cancel();
					mCancelSupportList.remove(i);
					LogManager.WriteLog("CancelManager.ExecuteCancel("+cs.getExecuteKey()+" = IsExpired)");
				}else{
					if(cs.getCreateDate() != null){
						cl.setTime(cs.getCreateDate());
						cl.add(Calendar.SECOND, timeSecond);
						if(now.compareTo(cl.getTime()) > 0){
							cs.Cancel();
							mCancelSupportList.remove(i);
							LogManager.WriteLog("CancelManager.ExecuteCancel("+cs.getExecuteKey()+" = TimeOut)");
						}
					}
				}
			}
			
			LogManager.WriteLog("CancelManager.RemoveCancelObject() Remain : " + mCancelSupportList.size());
		}catch(Exception ex){
			LogManager.WriteLog("CancelManager.RemoveCancelObject()", ex);
		}
	}
	
	public synchronized static void ExecuteCancel(String cancelKey){
		try{
			if(Utility.IsNullOrEmpty(cancelKey)) return;			
			if(mCancelSupportList == null) return;
			
			// The key is recorded even when no registered object matches, so a later CheckCanceled
			// with that key still returns true once.
			mCancelKeys.add(cancelKey);
			
			Calendar cl = Calendar.getInstance();
			Date now = new Date();
			int timeSecond = Math.max(XMatrix.SESSION_TIME, 3600);
			ICancelSupport cs;
			for(int i = mCancelSupportList.size() - 1; i >= 0; i--){
				cs = mCancelSupportList.get(i);
				if(cancelKey.equals(cs.getExecuteKey())){
					cs.Cancel();
					mCancelSupportList.remove(i);
					LogManager.WriteLog("CancelManager.ExecuteCancel("+cancelKey+")");
				}else if(cs.IsExpired()){
					cs.Cancel();
					mCancelSupportList.remove(i);
					LogManager.WriteLog("CancelManager.ExecuteCancel("+cancelKey+" = IsExpired)");
				}else{
					if(cs.getCreateDate() != null){
						cl.setTime(cs.getCreateDate());
						cl.add(Calendar.SECOND, timeSecond);
						if(now.compareTo(cl.getTime()) > 0){
							cs.Cancel();
							mCancelSupportList.remove(i);							
							LogManager.WriteLog("CancelManager.ExecuteCancel("+cancelKey+" = TimeOut)");
						}
					}
				}
			}
			
			LogManager.WriteLog("CancelManager.ExecuteCancel("+cancelKey+") Remain : " + mCancelSupportList.size());
		}catch(Exception ex){
			LogManager.WriteLog("CancelManager.ExecuteCancel("+cancelKey+")", ex);
		}
	}
	
	/**
	 * Consumes the request: a matching key is removed, so only the first check sees true. A null
	 * key is never cancelled.
	 */
	public synchronized static boolean CheckCanceled(String cancelKey){
		
		if(mCancelKeys != null){
			boolean isContain = false;
			for(int i = mCancelKeys.size() - 1; i >= 0; i--){
				if(cancelKey != null && cancelKey.equals(mCancelKeys.get(i))){
					isContain = true;
					mCancelKeys.removeElementAt(i);
					break;
				}
			}
			return isContain;
		}
		
		return false;
	}
	
	/**
	 * The key is read before delegating, so cancel must not be null.
	 */
	public synchronized static boolean CheckCanceled(ICancelSupport cancel){
		
		return CheckCanceled(cancel.getExecuteKey());
	}
}
