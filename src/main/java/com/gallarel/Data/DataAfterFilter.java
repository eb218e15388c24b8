/*
 * Applies a list of keyword filter beans to a data row, one bean per column. chkTargetColumn must
 * run first: it assigns column names to beans without a valid one and builds the target set that
 * filter and hasFilterColumn read. filter then walks the columns in collection order and combines
 * each bean's match with the previous one.
 */
package com.gallarel.Data;

import com.gallarel.collection.KeyValueCollection;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataAfterFilter {
	private List<DataAfterFilterBean> filters;
	private Set<String> targetColumns;	
	
	public DataAfterFilter(List<DataAfterFilterBean> filterList) {
		this.filters = filterList;
	}
	
	private void setTargetColumns() {
		this.targetColumns = new HashSet<String>();
		
		for(int i=0; i<filters.size(); i++) {
			DataAfterFilterBean bean = filters.get(i);
			this.targetColumns.add(bean.getColumnName());
		}
	}
	
	public Set<String> getTargetColumns() {
		return this.targetColumns;
	}
	
	public boolean hasFilterColumn(String colName) {
		return targetColumns.contains(colName);
	}
	
	/**
	 * For each column that has a bean, the first bean naming that column is used. A bean after the
	 * first is evaluated only when its IsAnd equals the previous bean's match result; otherwise it
	 * is skipped. The returned flag comes from the last evaluated bean alone. For example, an AND
	 * bean that matches, followed by an OR bean, skips the OR bean and returns true.
	 */
	public boolean filter(KeyValueCollection col, DataRow row) {
		boolean ret_flag = true;
		DataAfterFilterBean bean = null;
		boolean ret = false;
		
		int filterCnt = 0;
		boolean beforeFlag = true;
		
		for(int idx = 0; idx < col.Count(); idx++) {
			String colName = col.get(idx).Key;
			String value = row.getString(colName, "");
			
			if(hasFilterColumn(colName)) {
				bean = null;
				
				for(int i=0; i<filters.size(); i++) {
					bean = filters.get(i);
					
					if(colName.equals(bean.getColumnName())) break;
					bean = null;
				}
				if(bean != null) {
					// The first bean seeds the previous result with its own IsAnd. On its own, an
					// AND bean gives true && match and an OR bean gives false || match, so either
					// way the result is its own match.
					if(filterCnt <= 0) {
						beforeFlag = bean.IsAnd();
					}else if( (!bean.IsAnd() && beforeFlag) || (bean.IsAnd() && !beforeFlag) ) {
						continue;
					}
					
					ret = bean.filter(value);
					if(!bean.IsAnd()) {
						if(beforeFlag || ret) ret_flag = true;
						else		    ret_flag = false; 
					}else {
						if(beforeFlag && ret) ret_flag = true;
						else					ret_flag = false;						
					}
					
					filterCnt++;
					beforeFlag = ret;
				}
			}
		}
		
		return ret_flag;
	}
	
	/** 
	 * 필터 bean의 컬럼명이 비어 있거나 key 컬럼에 없으면 key 컬럼명으로 맞춘 뒤 대상 컬럼을 다시 구성한다.
	 * @param columns
	 */
	public void chkTargetColumn(KeyValueCollection columns) {
		if(this.filters.size() <= 0) return;
		
		DataAfterFilterBean bean = null;
		String columnName="";
		
		if(columns.Count() == 1) {			
			for(int idx = 0; idx < this.filters.size(); idx++) {
				bean = this.filters.get(idx);
				columnName = bean.getColumnName();
				
				if(columnName == "" || !columns.ContainsKey(columnName)) {
					bean.setColumnName(columns.get(0).Key);
				}
			}
			
		}else if(columns.Count() >= 2) {
			// Only the first bean's SearchColumnOption is read, and an empty value means 0.
			String searchColumnOption = filters.get(0).getSearchColumnOption();
			if(Utility.IsNullOrEmpty(searchColumnOption)) searchColumnOption = "0";
			
			// 컬럼은 두개 이상이나 필터 bean이 하나인 경우
			if(this.filters.size() == 1) {
				bean = this.filters.get(0);
				columnName = bean.getColumnName();
				
				if(columnName == "" || !columns.ContainsKey(columnName)) {
					// Option 0 turns one bean into two OR beans that search the first two columns;
					// option 1 points the bean at the second column only.
					if("0".equals(searchColumnOption)) {
						bean.setColumnName(columns.get(0).Key);
						
						
						bean.setIsAnd("False");
						bean = new DataAfterFilterBean(bean);
						bean.setColumnName(columns.get(1).Key);
						
						this.filters.add(bean);
					}else if("1".equals(searchColumnOption)) {
						bean.setColumnName(columns.get(1).Key);
					}
				}
				
			}else if(this.filters.size() == 2) {
				for(int idx = 0; idx < this.filters.size(); idx++) {
					bean = this.filters.get(idx);
					columnName = bean.getColumnName();
					
					if(columnName == "" || !columns.ContainsKey(columnName)) {
						if("0".equals(searchColumnOption)) {
							bean.setColumnName(columns.get(idx).Key);
						}else if("1".equals(searchColumnOption)) {
							bean.setColumnName(columns.get(1).Key);
						}
					}
				}
			}
		}
		
		setTargetColumns();
	}
}
