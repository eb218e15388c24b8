/*
 * Holds one filter's settings as strings and matches a single cell value against its keyword.
 * Boolean options are read case-insensitively as "true", with null meaning false. The first filter
 * call prepares the keyword once, upper-casing it and splitting it into OR or AND terms. The
 * upper-cased keyword, the split terms and the split mode stay fixed from that call on.
 */
package com.gallarel.Data;

public class DataAfterFilterBean {
	private String Type;
	private String ColumnName;
	private String Operator;
	private String UseUpperCase;
	private String UseAndFilter;
	private String UseOrFilter;
	private String Keyword;
	private String IsAnd;	
	private String SearchColumnOption;

	public DataAfterFilterBean() {
	}
	
	/**
	 * Copies only the settings. The lazily prepared filter state is not copied, so the copy
	 * prepares its own on first use.
	 */
	public DataAfterFilterBean(DataAfterFilterBean bean) {
		this.Type=bean.getType();
		this.ColumnName=bean.getColumnName();
		this.Operator=bean.getOperator();
		this.UseUpperCase=bean.getUseUpperCase();
		this.UseAndFilter=bean.getUseAndFilter();
		this.UseOrFilter=bean.getUseOrFilter();
		this.Keyword=bean.getKeyword();
		this.IsAnd=bean.getIsAnd();
		this.SearchColumnOption=bean.getSearchColumnOption();
	}
	
	public boolean isString(){
		return Type.equals("0");
	}
	
	public String getType() {
		return Type;
	}
	public void setType(String type) {
		Type = type;
	}
	public String getColumnName() {
		return ColumnName;
	}
	public void setColumnName(String columnName) {
		ColumnName = columnName;
	}
	public String getOperator() {
		return Operator;
	}
	public void setOperator(String operator) {
		Operator = operator;
	}
	
	public String getKeyword() {
		return Keyword;
	}
	public void setKeyword(String keyword) {
		Keyword = keyword;
	}
	public String getUseUpperCase() {
		return UseUpperCase;
	}
	public void setUseUpperCase(String useUpperCase) {
		UseUpperCase = useUpperCase;
	}
	
	/**
	 * The UseUpperCase, UseAndFilter, UseOrFilter and IsAnd methods are boolean views of the
	 * string fields of the same names.
	 */
	public boolean UseUpperCase() {
		if(UseUpperCase == null) return false;
		
		return "true".equals(UseUpperCase.toLowerCase());
	}
	public String getUseAndFilter() {
		return UseAndFilter;
	}

	public void setUseAndFilter(String useAndFilter) {
		UseAndFilter = useAndFilter;
	}
	
	public boolean UseAndFilter() {
		if(UseAndFilter == null) return false;
		
		return "true".equals(UseAndFilter.toLowerCase());
	}
	public String getUseOrFilter() {
		return UseOrFilter;
	}

	public void setUseOrFilter(String useOrFilter) {
		UseOrFilter = useOrFilter;
	}
	
	public boolean UseOrFilter() {
		if(UseOrFilter == null) return false;
		
		return "true".equals(UseOrFilter.toLowerCase());
	}
	
	public String getIsAnd() {
		return IsAnd;
	}	
	public void setIsAnd(String isAnd) {
		IsAnd = isAnd;
	}
	
	public boolean IsAnd() {
		if(IsAnd == null) return false;		
		
		return "true".equals(IsAnd.toLowerCase());
	}
	
	
	// ***********************************************************************************************
	// after-filter
	// ***********************************************************************************************
	private boolean initFlag = false;
	final String andDelimiter = " ";
	final String orDelimiter = ",";
	private String[] andFilters;
	private String[] orFilters;
	boolean andFilter = false;
	boolean orFilter = false;
	
	private void initAfterFilter() {
		initFlag = true;
		
		if(UseUpperCase()) Keyword = Keyword.toUpperCase();
		
		
		// OR splitting wins when both modes are enabled. The delimiter must appear after position
		// 0: "ab,cd" splits into ab and cd, while ",cd" is not OR-split.
		if(UseOrFilter() && Keyword.indexOf(orDelimiter) > 0) {
			orFilters = Keyword.split(orDelimiter);
			orFilter = true;
		}
		else if(UseAndFilter() && Keyword.indexOf(andDelimiter) > 0) {
			andFilters = Keyword.split(andDelimiter);
			andFilter = true;
		}
	}
	
	private boolean checkFilter(String data) {
		// Only the like operator tests anything, as a substring match; any other operator accepts
		// every value.
		if("like".equals(getOperator().toLowerCase())) {
			if(data.indexOf(Keyword) < 0) return false;
		}
		return true;
	}
	
	private boolean checkAndFilter(String data) {
		if(andFilters == null) return false;
		
		boolean ret_flag = true;
		String tmp = "";
		
		for(int i = 0; i < andFilters.length; i++) {
			tmp = andFilters[i];
			// Terms are trimmed, so "ab  cd" yields an empty term, and an empty term matches every
			// value.
			tmp = tmp.trim();
			
			if("like".equals(getOperator().toLowerCase())) {
				if(data.indexOf(tmp) < 0) {					
					ret_flag = false;
					break;
				}
			}
		}
		
		return ret_flag;
	}
	
	private boolean checkOrFilter(String data) {
		if(orFilters == null) return false;
		
		boolean ret_flag = false;
		String tmp = "";
		
		for(int i = 0; i < orFilters.length; i++) {
			tmp = orFilters[i];
			tmp = tmp.trim();
			
			if("like".equals(getOperator().toLowerCase())) {
				// A single occurring term is enough: with the terms ab and cd, "xxcd" passes.
				if(data.indexOf(tmp) >= 0) {					
					ret_flag = true;
					break;
				}
			}
		}
		
		return ret_flag;
	}
	
	public boolean filter(String data) {
		
		if(!initFlag) initAfterFilter();
		
		// Upper-casing the data here and the keyword at init makes like matching case-insensitive.
		if(UseUpperCase()) data = data.toUpperCase();
		
		// Neither split was applied, so the whole keyword is matched as one string.
		if(!andFilter && !orFilter) {
			if(!checkFilter(data)) return false;
		}else {
			if(UseOrFilter() && orFilters != null && orFilters.length > 0) {
				if(!checkOrFilter(data)) return false;
			}
			else if(UseAndFilter() && andFilters != null && andFilters.length > 0) {				
				if(!checkAndFilter(data)) return false;
			}
		}
		
		return true;
	}
	
	public String getSearchColumnOption() {
		return SearchColumnOption;
	}
	public void setSearchColumnOption(String searchColumnOption) {
		SearchColumnOption = searchColumnOption;
	}	
}
