package com.gallarel.Data;

public interface IGridExecuteSupport {
	
	/**
	 * SELECT 쿼리를 실행하고 DataSet로 반환한다.
	 */
	public DataSet ExecuteDataSet(String queryText, Packet packet) throws DataException;
	
	public void Close();
}
