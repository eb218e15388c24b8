package com.gallarel.Data;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * OLAP 을 실행하기 위한 인터페이스이다. 파라미터로 OLAP의 주소값과 쿼리, format을 받는다.
 * 
 * 이 interface를 implement한 방식이 OLAP을 실제로 동작시키게 된다.
 */
public interface IOLAPExcuter {	
	
	/**
	 * execute olap 
	 * @param olapAddr
	 * @param query
	 * @param format
	 * @throws DataException 
	 */
	String Execute(String olapAddr, String query, String format,HttpServletRequest aRequest, HttpServletResponse aResponse) throws DataException;
	
	//box style XML을 반환한다
	public String getBoxStyleXML(HttpServletRequest request, HttpServletResponse response) throws DataException;
}
