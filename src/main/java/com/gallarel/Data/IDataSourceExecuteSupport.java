package com.gallarel.Data;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IDataSourceExecuteSupport {
	
	/**
	 * SELECT 쿼리를 실행하고 DataSet로 반환한다.
	 */
	public DataSet ExecuteDataSet(String dsName, String queryText, HttpServletRequest aRequest, HttpServletResponse aResponse) throws DataException;
	
	/**
	 * 데이터를 파일로 저장한다.
	 * 
	 * @param queryText
	 * @throws DataException
	 */
	public String ExecuteExport(String dsName, String queryText, HttpServletRequest aRequest, HttpServletResponse aResponse) throws DataException;
	
	public void Close();
}
